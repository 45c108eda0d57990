/*
 * Watches every statement Druid runs through its after-execute callbacks and stores each one that
 * took at least slowSqlTime milliseconds in a shared synchronized map, keyed by System.nanoTime at
 * completion. Once the map holds more than maxSlowSqlCount entries, a check is queued on one
 * worker thread. The check runs at most once per timeInterval, drops entries older than the
 * interval and, if enough remain, renders the template loaded in the constructor and mails it
 * through mailUtils.
 */
package com.ralbero.monitor.datasource;

import com.alibaba.druid.filter.FilterEventAdapter;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;
import com.ralbero.monitor.common.FiFoMap;
import com.ralbero.monitor.common.FreeMarkers;
import com.ralbero.monitor.common.IoUtils;
import com.ralbero.monitor.common.MailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *拦截器  数据源 慢sql监控，超过阀值数量时发送邮件
 */
public class SlowSqlFilter extends FilterEventAdapter {
    /**
     * Lets only one check body proceed at a time; the finally block of every queued task clears it
     * again.
     */
    private final AtomicBoolean lockToken = new AtomicBoolean(false);

    /**
     * A single worker, so queued checks run one after another and never in parallel with each
     * other.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    private String emailTemplateStr = "";

    // 邮件标题
    private String emailSubject = "长sql监控结果";

    // 邮件发送
    private MailUtils mailUtils;

    // 监控时间区间内慢sql超过maxSlowSqlCount 会发邮件
    private long maxSlowSqlCount = 20;

    // 慢sql阀值（毫秒）
    private long slowSqlTime = 30000;

    //监控时间区间（毫秒）
    private long timeInterval = 300000;

    /**
     * Wall-clock time of the last check that passed the interval test; it starts at construction,
     * so the first mail can come one interval after creation at the earliest.
     */
    private long lastcheck = System.currentTimeMillis();

    /**
     * Loads the mail template from the classpath; on an IOException the stack trace is printed and
     * emailTemplateStr keeps its empty default.
     */
    public SlowSqlFilter(){
        InputStream inputStream = null;
        try {
            inputStream = SlowSqlFilter.class.getResource("/monitor_template/email.ftl").openStream();
            emailTemplateStr = IoUtils.inputStreamToString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(inputStream != null){
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 存储map，各连接的线程与检查线程共用，所以同步
     */
    private Map<Long, String>  map = Collections.synchronizedMap(new FiFoMap(1000));

    /**
     * Every execute callback below sends its statement down the same logSlowSql path.
     */
    @Override
    protected void statementExecuteAfter(StatementProxy statement, String sql, boolean result) {
        logSlowSql(statement, sql);
    }

    @Override
    protected void statementExecuteBatchAfter(StatementProxy statement, int[] result) {
        // The batch callback has no sql argument, so the statement's batch sql is recorded.
        logSlowSql(statement, statement.getBatchSql());
    }

    @Override
    protected void statementExecuteUpdateAfter(StatementProxy statement, String sql, int updateCount) {
        logSlowSql(statement, sql);
    }

    @Override
    protected void statementExecuteQueryAfter(StatementProxy statement, String sql, ResultSetProxy resultSet) {
        logSlowSql(statement, sql);
    }

    @Override
    public void destroy() {
        // Druid destroys its filters when the data source closes: queued checks still run, then the worker ends.
        singleThreadExecutor.shutdown();
    }

    /**
     * slow sql store
     * @param statement sql的元数据信息
     * @param sql  sql全量的
     */
    private void logSlowSql(StatementProxy statement, String sql){
        //使用时间（毫秒）
        final long nowNano = System.nanoTime();
        // Nanoseconds are turned into milliseconds, e.g. 31000000000 ns becomes 31000 ms, which
        // reaches the default threshold of 30000.
        long usetime=(nowNano - statement.getLastExecuteStartNano()) / (1000 * 1000);
        if (usetime >= this.slowSqlTime)
        {
            // 开始时间由当前时间减去耗时得到，纳秒计时不是日历时间
            map.put(nowNano, new Date(System.currentTimeMillis() - usetime) + "," + sql + ",use time :" + usetime + "ms");
            // A task is queued only when the stored count exceeds the limit; with the default of
            // 20, the 21st stored entry queues the first task.
            if(map.size() > this.maxSlowSqlCount){
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // True only when more than timeInterval ms have passed since
                            // lastcheck; with the default 300000, a task that runs four minutes
                            // after the last check does nothing.
                            boolean  checkFlag = System.currentTimeMillis() - timeInterval > lastcheck;
                            if(checkFlag){
                                if(lockToken.compareAndSet(false, true)){
                                    // Keys are nanoTime values, so the cutoff is in nanoseconds:
                                    // 300000 ms times 1000000 puts it 300 s before this statement
                                    // finished.
                                    long time = nowNano - timeInterval * 1000000;
                                    lastcheck = System.currentTimeMillis();
                                    Set<Long> keySet = new HashSet<Long>();
                                    // Iterating a synchronizedMap's key set needs the map's own
                                    // lock; copying the keys first lets the removals below run
                                    // without holding it.
                                    synchronized (map) {
                                        for (Long key:map.keySet()) {
                                            keySet.add(key);
                                        }
                                    }
                                    // 移除监控时间区间之前的记录
                                    for (Long key:keySet) {
                                        if(key < time){
                                            map.remove(key);
                                        }
                                    }
                                    // Counted again after pruning, so only entries inside the
                                    // interval decide whether mail is sent.
                                    if(map.size() > maxSlowSqlCount){
                                        Map tmap = new HashMap();
                                        // The template gets the filter itself under f, so it can
                                        // read properties such as the thresholds, and the
                                        // remaining sql lines under sqls.
                                        tmap.put("f",SlowSqlFilter.this);
                                        tmap.put("sqls",new ArrayList<String>(map.values()));
                                        String htmlcontent = FreeMarkers.renderString(emailTemplateStr, tmap);
                                        mailUtils.sendMail(emailSubject, htmlcontent);
                                    }
                                }
                            }
                        } finally {
                            // Runs after every task, whether the check was skipped, completed or
                            // threw.
                            lockToken.set(false);
                        }
                    }
                });
            }
        }
    }

    public long getMaxSlowSqlCount() {
        return maxSlowSqlCount;
    }

    public void setMaxSlowSqlCount(long maxSlowSqlCount) {
        this.maxSlowSqlCount = maxSlowSqlCount;
    }

    public long getSlowSqlTime() {
        return slowSqlTime;
    }

    public void setSlowSqlTime(long slowSqlTime) {
        this.slowSqlTime = slowSqlTime;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * Returns the live shared map, not a copy.
     */
    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void setEmailTemplateStr(String emailTemplateStr) {
        this.emailTemplateStr = emailTemplateStr;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public MailUtils getMailUtils() {
        return mailUtils;
    }

    /**
     * Must be set before a check reaches the point of sending mail.
     */
    public void setMailUtils(MailUtils mailUtils) {
        this.mailUtils = mailUtils;
    }
}
