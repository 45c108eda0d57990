/*
 * Tests SlowSqlFilter against a Druid pool on H2 and an in-process GreenMail SMTP server. Each
 * test registers an H2 SLEEP alias so statements run for a known time. It then checks the lines
 * the filter keeps in its map and the mail it sends. Unless a test overrides them, the settings
 * are a 200 ms threshold, a count of 2 and a 1000 ms interval. Mail is only asserted after the
 * filter's executor has been shut down and awaited, because sending runs on that worker thread.
 */
package com.ralbero.monitor.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ralbero.monitor.common.MailUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import javax.mail.internet.MimeMessage;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SlowSqlFilterTest {
    /**
     * The rule starts a fresh SMTP server on the test port before each test and stops it
     * afterwards.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own filter and
     * executor.
     */
    private final SlowSqlFilter filter = new SlowSqlFilter();

    private DruidDataSource dataSource;

    @Before
    public void setUp() throws Exception {
        MailUtils mailUtils = new MailUtils();
        mailUtils.setHost("127.0.0.1");
        mailUtils.setPort(ServerSetupTest.SMTP.getPort());
        mailUtils.setFrom("monitor@localhost");
        mailUtils.setTo("dba@localhost,ops@localhost");
        filter.setMailUtils(mailUtils);
        filter.setSlowSqlTime(200);
        filter.setMaxSlowSqlCount(2);
        filter.setTimeInterval(1000);
        dataSource = SlowSqlFilterExample.dataSource(filter);
        // Maps SLEEP onto Thread.sleep(long), so CALL SLEEP(250) blocks for about 250 ms.
        execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
    }

    @After
    public void tearDown() throws InterruptedException {
        // A mail the worker still sends must land in this test's server, not the next one's.
        awaitWorker();
        dataSource.close();
    }

    private void execute(String... sqls) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    private void awaitWorker() throws InterruptedException {
        filter.singleThreadExecutor.shutdown();
        // shutdown lets tasks already queued run to completion. The assertion fails if they are
        // still running after 10 seconds.
        assertTrue(filter.singleThreadExecutor.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void keepsStatementsOfAtLeastSlowSqlTimeFromEveryExecuteCall() throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Each execute style is used once, with a distinct duration so each kept line can be
            // matched. SELECT 1 stays under 200 ms and must not be kept, which the size check of 4
            // confirms.
            statement.execute("CALL SLEEP(250)");
            statement.executeQuery("CALL SLEEP(251)").close();
            statement.executeUpdate("CALL SLEEP(252)");
            statement.addBatch("CALL SLEEP(253)");
            statement.executeBatch();
            statement.executeQuery("SELECT 1").close();
        }
        String lines = filter.getMap().values().toString();
        for (int ms = 250; ms <= 253; ms++) {
            // A kept line carries the SQL text between a comma and ",use time :".
            assertTrue(lines, lines.contains(",CALL SLEEP(" + ms + "),use time :"));
        }
        assertEquals(4, filter.getMap().size());
    }

    @Test
    public void keepsAtMost1000LinesWhenConnectionsRunAtOnce() throws Exception {
        // A threshold of 0 makes every statement count as slow, and the 60 s interval keeps all of
        // them inside the window. That gives 8 threads × 5000 selects = 40000 lines, which must be
        // cut down to exactly 1000.
        filter.setSlowSqlTime(0);
        filter.setTimeInterval(60000);
        final String[] selects = new String[5000];
        Arrays.fill(selects, "SELECT 1");
        ExecutorService connections = Executors.newFixedThreadPool(8);
        for (int t = 0; t < 8; t++) {
            connections.submit(() -> {
                execute(selects);
                return null;
            });
        }
        connections.shutdown();
        assertTrue(connections.awaitTermination(1, TimeUnit.MINUTES));
        assertEquals(1000, filter.getMap().size());
    }

    @Test
    public void mailsOnceWhenMoreThanMaxSlowSqlCountFallInTheInterval() throws Exception {
        // Waits one full 1000 ms interval after setUp before running the slow statements.
        Thread.sleep(1000);
        // Three statements of 250 ms or more within 1000 ms exceed the count of 2.
        execute("CALL SLEEP(250)", "CALL SLEEP(251)", "CALL SLEEP(252)");
        awaitWorker();
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // One mail, one copy for each of the two recipients.
        assertEquals(2, mails.length);
        assertEquals("长sql监控结果", mails[0].getSubject());
        // The body comes back as a String because it was sent as text/html.
        String body = (String) mails[0].getContent();
        for (int ms = 250; ms <= 252; ms++) {
            assertTrue(body, body.contains("CALL SLEEP(" + ms + ")"));
        }
    }

    @Test
    public void dropsEntriesOlderThanTheIntervalAndMailsNothingWhenFewRemain() throws Exception {
        // Two slow statements do not exceed the count of 2. After a full interval they are older
        // than the window, so the third arrives alone: one entry is left and no mail is sent.
        execute("CALL SLEEP(250)", "CALL SLEEP(251)");
        Thread.sleep(1000);
        execute("CALL SLEEP(252)");
        awaitWorker();
        assertEquals(1, filter.getMap().size());
        assertTrue(filter.getMap().values().toString().contains("CALL SLEEP(252)"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
