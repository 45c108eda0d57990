/*
 * Runs a command-line demo. It builds MailUtils and a SlowSqlFilter from system properties and
 * attaches the filter to an in-memory H2 DruidDataSource. It then executes each line from standard
 * input as SQL on one shared statement. After input ends it closes the pool, waits on the filter's
 * executor and prints every line the filter kept.
 */
package com.ralbero.monitor.datasource;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.ralbero.monitor.common.MailUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * 示例：Druid数据源（H2内存库）挂上stat与慢sql监控，从标准输入逐行读取sql执行，结束后打印记录的慢sql。
 * 邮件服务器与阀值由系统属性设置，默认值对应本机的GreenMail（端口3025）。
 */
public class SlowSqlFilterExample {
    public static void main(String[] args) throws Exception {
        MailUtils mailUtils = new MailUtils();
        mailUtils.setHost(System.getProperty("mail.host", "127.0.0.1"));
        // Integer.getInteger reads a property such as -Dmail.port=25. It falls back to 3025 when
        // the property is absent or not a number, and Long.getLong below behaves the same way.
        mailUtils.setPort(Integer.getInteger("mail.port", 3025));
        mailUtils.setFrom(System.getProperty("mail.from", "monitor@localhost"));
        mailUtils.setTo(System.getProperty("mail.to", "dba@localhost"));
        SlowSqlFilter filter = new SlowSqlFilter();
        filter.setMailUtils(mailUtils);
        // Unless overridden, the thresholds are 100, 2 and 1000.
        filter.setSlowSqlTime(Long.getLong("slowSqlTime", 100));
        filter.setMaxSlowSqlCount(Long.getLong("maxSlowSqlCount", 2));
        filter.setTimeInterval(Long.getLong("timeInterval", 1000));
        DruidDataSource dataSource = dataSource(filter);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The loop stops at end of input, for example the end of a piped file. If a statement
            // throws, main exits before the pool is closed and before anything is printed.
            for (String sql; (sql = in.readLine()) != null; ) {
                statement.execute(sql);
            }
        }
        dataSource.close();
        // The boolean result is ignored, so after one minute the map is printed whether or not the
        // executor has finished.
        filter.singleThreadExecutor.awaitTermination(1, TimeUnit.MINUTES);
        for (Object line : filter.getMap().values()) {
            System.out.println(line);
        }
    }

    /**
     * stat过滤器记录语句开始时间，慢sql监控依赖它，所以两者一起挂上
     */
    static DruidDataSource dataSource(SlowSqlFilter filter) throws SQLException {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl("jdbc:h2:mem:monitor");
        dataSource.setFilters("stat");
        // The filter instance itself is registered, so the caller can later read its map and its
        // executor.
        dataSource.setProxyFilters(Collections.<Filter>singletonList(filter));
        return dataSource;
    }
}
