/*
 * Tests that a log push config applied through EagleEyeConfig makes EagleEye send log files and
 * metrics over HTTP to a local PushReceiver, and that temp dimensions turn on per-second stat
 * lines for the services they list. Each push test builds a JSON config that points at the
 * receiver's port and applies it. It then polls the receiver's collected bodies until enough
 * arrive, and closes the receiver at the end. The static block gives the class its own log folder
 * before any test runs. project.name is set to the same app name that every config lists under
 * generalApps.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import collector.PushReceiver;
import com.alibaba.metrics.integrate.MetricsIntegrateUtils;
import com.google.gson.Gson;
import com.taobao.eagleeye.push.LogPushController;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogPushTest {

    static {
        TestLogs.useOwnFolder(LogPushTest.class);
    }

    @BeforeClass
    public static void nameTheApp() {
        System.setProperty("project.name", "push-app");
    }

    private static String pushConfig(int port, String... paths) {
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            sb.append(sb.length() > 0 ? "," : "").append("{\"filePath\":\"").append(path)
                    .append("\",\"host\":\"127.0.0.1\",\"port\":").append(port).append(",\"urlPath\":\"/push\"}");
        }
        return "{\"timestamp\":" + System.currentTimeMillis() + ",\"generalApps\":[{\"apps\":[\"push-app\"],\"paths\":["
                + sb + "]}]}";
    }

    /**
     * the non-empty bodies received, waiting up to 15 s until there are at least count of them
     */
    private static List<String> await(PushReceiver receiver, int count) throws InterruptedException {
        List<String> bodies = new ArrayList<String>();
        // This makes 150 tries with 100 ms sleeps, about 15 s in all. If fewer than count bodies
        // arrive, it returns what it has, so the caller's assertion shows the shortfall.
        for (int i = 0; i < 150; i++) {
            // The list is rebuilt on every try from the receiver's current bodies, so a body is
            // never counted twice.
            bodies.clear();
            for (String body : receiver.getBodies()) {
                if (!body.isEmpty()) {
                    bodies.add(body);
                }
            }
            if (bodies.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return bodies;
    }

    private static void append(File file, String text) throws Exception {
        // The stream opens in append mode, so text lands after what an earlier push already sent;
        // the incremental checks rely on this.
        FileOutputStream out = new FileOutputStream(file, true);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void aLogFileIsPushedAndThenOnlyWhatWasAppended() throws Exception {
        // The receiver is made with 0, and the port it really listens on is read back through
        // getPort for the config.
        PushReceiver receiver = new PushReceiver(0);
        File file = new File(EagleEye.EAGLEEYE_LOG_DIR + "push-test.log");
        // The line is written before the config exists, so the first push must pick up content
        // already in the file.
        append(file, "first line\n");
        assertTrue(EagleEyeConfig.updateLogPush(pushConfig(receiver.getPort(), "push-test.log")));
        assertEquals("[first line\n]", await(receiver, 1).toString());
        append(file, "second line\n");
        // The second body holds only the appended line, not the whole file again.
        assertEquals("[first line\n, second line\n]", await(receiver, 2).toString());

        // An empty generalApps list drops the push. After the 5.5 s wait, SOURCE_MESSAGES must be
        // empty, and a line appended later must bring no new body.
        assertTrue(EagleEyeConfig.appUpdateLogPush("{\"timestamp\":" + System.currentTimeMillis() + ",\"generalApps\":[]}"));
        Thread.sleep(5500);
        assertTrue(LogPushController.SOURCE_MESSAGES.isEmpty());
        int received = receiver.getBodies().size();
        append(file, "third line\n");
        Thread.sleep(5500);
        assertEquals(received, receiver.getBodies().size());
        receiver.close();
    }

    @Test
    public void everyNamedFileIsPushedEachPeriodAndOneCreatedAfterTheConfigToo() throws Exception {
        PushReceiver receiver = new PushReceiver(0);
        List<String> expected = new ArrayList<String>();
        for (String name : new String[]{"one", "two", "three"}) {
            append(new File(EagleEye.EAGLEEYE_LOG_DIR + name + ".log"), name + " 1\n");
            expected.add(name + " 1\n");
        }
        // later.log does not exist yet when the config is applied.
        assertTrue(EagleEyeConfig.updateLogPush(pushConfig(receiver.getPort(), "one.log", "two.log", "three.log", "later.log")));
        // Only the three existing files have content, so three bodies are awaited.
        await(receiver, 3);
        for (String name : new String[]{"one", "two", "three", "later"}) {
            append(new File(EagleEye.EAGLEEYE_LOG_DIR + name + ".log"), name + " 2\n");
            expected.add(name + " 2\n");
        }
        // Seven bodies: three first lines plus four appended ones, including one from later.log.
        List<String> bodies = await(receiver, 7);
        // Both lists are sorted because the files are not pushed in any fixed order.
        java.util.Collections.sort(bodies);
        java.util.Collections.sort(expected);
        assertEquals(expected, bodies);
        receiver.close();
    }

    @Test
    public void theMetricsArePushedAsJson() throws Exception {
        MetricsIntegrateUtils.registerAllMetrics(new Properties());
        EagleEye.startRpc("com.example.Pushed:1.0", "call");
        EagleEye.endRpc("00", 1);
        PushReceiver receiver = new PushReceiver(0);
        EagleEyeConfig.updateLogPush(pushConfig(receiver.getPort(), "Momery_metrics"));
        // The first body is parsed as JSON. Gson turns numbers into Double, which is why the count
        // is read through Number.
        Map<?, ?> metrics = new Gson().fromJson(await(receiver, 1).get(0), Map.class);
        assertTrue(metrics.toString(), ((Number) metrics.get("jvm.thread.count")).intValue() > 0);
        assertTrue(metrics.containsKey("system.cpu.count"));
        assertTrue(metrics.containsKey("middleware.hsf.consumer.bucket_count"));
        assertTrue(metrics.containsKey("middleware.hsf.provider.bucket_count"));
        assertTrue(metrics.containsKey("middleware.tomcat.http.request.success_bucket_count"));
        receiver.close();
    }

    @Test
    public void tempDimensionsTurnOnPerSecondStatsOfTheListedServices() {
        // The config carries no general paths, only tempDimensions listing com.example.Temp#call
        // for push-app.
        assertTrue(EagleEyeConfig.updateLogPush("{\"timestamp\":" + System.currentTimeMillis() + ",\"generalApps\":[],"
                + "\"tempDimensions\":{\"statlogHost\":\"127.0.0.1\",\"statlogPort\":1,\"statlogUrl\":\"/stat\","
                + "\"stats\":{\"push-app\":[{\"serviceName\":\"com.example.Temp\",\"methodName\":\"call\"}]}}}"));
        assertTrue(DynamicMonitorProcesser.isTempPushEnable);
        EagleEye.startRpc("com.example.Temp:1.0", "call");
        EagleEye.endRpc("00", 1);
        EagleEye.startRpc("com.example.Other:1.0", "call");
        EagleEye.endRpc("00", 1);
        StatLogController.flushAll();
        // Only the listed service gets a line in eagleeye-temppush.log; com.example.Other gets
        // none.
        assertEquals(1, TestLogs.lines("eagleeye-temppush.log", "|2;HSF;@clnt;com.example.Temp;call;00;").size());
        assertEquals(0, TestLogs.lines("eagleeye-temppush.log", "com.example.Other").size());

        // An empty stats map turns temp push back off.
        assertTrue(EagleEyeConfig.updateLogPush("{\"timestamp\":" + System.currentTimeMillis() + ",\"generalApps\":[],"
                + "\"tempDimensions\":{\"stats\":{}}}"));
        assertFalse(DynamicMonitorProcesser.isTempPushEnable);
    }
}
