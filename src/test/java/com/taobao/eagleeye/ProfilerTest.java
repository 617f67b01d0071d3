/*
 * Tests the thread profiler and the snapshot watchers. The tests cover slow requests profiled into
 * eagleeye-stat-snapshot.log, one sample per service per window, global thread-count and stat
 * snapshots, and stack dumps written by StackTraceInterceptor. The profiler is enabled once before
 * the tests. The snapshots arrive asynchronously, so each check polls its log file through await
 * instead of reading it once.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfilerTest {

    static {
        TestLogs.useOwnFolder(ProfilerTest.class);
    }

    @BeforeClass
    public static void enableProfiler() {
        ThreadProfilerConfig.setEnableThreadProfiler(true);
    }

    /**
     * the lines of the file holding the marker, waiting up to 5 s for at least one
     */
    private static List<String> await(String file, String marker) throws InterruptedException {
        // The file is read once before any sleep, then up to 50 more times at 100 ms intervals.
        // The result can still be empty.
        List<String> lines = TestLogs.lines(file, marker);
        for (int i = 0; i < 50 && lines.isEmpty(); i++) {
            Thread.sleep(100);
            lines = TestLogs.lines(file, marker);
        }
        return lines;
    }

    /**
     * The trace id is taken before the sleep, while the trace is still the thread's current
     * context. The sleep stands in for the request's work time.
     */
    private static String request(String url, long sleepMillis) throws InterruptedException {
        EagleEye.startTrace(null, null, url, 0, null);
        String traceId = EagleEye.getRpcContext().getTraceId();
        Thread.sleep(sleepMillis);
        EagleEye.endTrace("200");
        return traceId;
    }

    @Test
    public void aSlowRequestIsProfiledByTheScheduledInterceptor() throws Exception {
        assertTrue(EagleEyeContextListenerController.getListeners().contains(ThreadProfilerInterceptor.getInstance()));
        // A one-element array lets the anonymous listener pass the "st" user data seen at trace
        // end back to the test.
        final String[] st = new String[1];
        EagleEyeContextListenerController.addListener(new EagleEyeContextListener() {
            @Override
            public void afterEndTrace(RpcContext_inner context) {
                st[0] = context.getUserData("st");
            }
        });
        GeneralServiceStatSnapshotWatcher general = GeneralServiceStatSnapshotWatcher.getInstance();
        // The slow URL is added to the watched set only when that set exists.
        if (general.hasWatchServiceSet != null) {
            general.hasWatchServiceSet.add("http://prof/slow");
        }
        // a recorder that the scan drops as too old (an idle pooled thread) does not keep its thread from being profiled
        EagleEye.startTrace(null, null, "http://prof/old", 0, null);
        RpcContext_inner old = EagleEye.getRpcContext();
        EagleEye.endTrace("200");
        // Pushing startTime back four minutes makes the recorder look stale. It is fed in and
        // scanned once before the real slow request.
        old.startTime -= 4 * 60 * 1000;
        ThreadProfilerInterceptor.getInstance().afterStartTrace(old);
        ThreadProfilerInterceptor.getInstance().run();
        // The 1600 ms sleep keeps the request running long enough to be profiled.
        String traceId = request("http://prof/slow", 1600);
        List<String> lines = await("eagleeye-stat-snapshot.log", "|" + traceId + "|0|InteractionStatSnapshot|http://prof/slow|");
        assertEquals(1, lines.size());
        // The snapshot line must carry stt 3 and a java.lang.Thread frame from the sleep. The
        // listener must also have seen "st" set to "3".
        assertTrue(lines.get(0), lines.get(0).contains("\"stt\":3") && lines.get(0).contains("\"cn\":\"java.lang.Thread\""));
        assertEquals("3", st[0]);
    }

    @Test
    public void eachServiceIsSampledOncePerWindow() throws Exception {
        // The general watcher runs once before the two requests to the same service.
        GeneralServiceStatSnapshotWatcher.getInstance().run();
        String first = request("http://prof/general", 300);
        await("eagleeye-stat-snapshot.log", "|" + first + "|");
        String second = request("http://prof/general", 300);
        // The first request has exactly one snapshot. After a further 300 ms, the second request
        // of the same service still has none.
        assertEquals(1, await("eagleeye-stat-snapshot.log", "|" + first + "|0|InteractionStatSnapshot|").size());
        Thread.sleep(300);
        assertEquals(0, TestLogs.lines("eagleeye-stat-snapshot.log", "|" + second + "|").size());
    }

    @Test
    public void globalSnapshotsWriteEveryThread() throws Exception {
        // Setting the anomaly threshold to 1 makes a single monitor run report a
        // ThreadCountAnomaly that includes the main thread.
        ThreadProfilerConfig.setAnomalyThreadCount(1);
        new ScheduleThreadCountMonitor().run();
        List<String> single = await("eagleeye-single-snapshot.log", "|GlobalSingleSnapshot||");
        assertEquals(1, single.size());
        assertTrue(single.get(0), single.get(0).contains("\"type\":\"ThreadCountAnomaly\"")
                && single.get(0).contains("\"tn\":\"main\""));

        // The user passed to requestWatch appears in the GlobalStatSnapshot line.
        GlobalStatSnapshotWatcher.getInstance().requestWatch(3, "tester");
        List<String> stat = await("eagleeye-stat-snapshot.log", "|GlobalStatSnapshot|");
        assertEquals(1, stat.size());
        assertTrue(stat.get(0), stat.get(0).contains("\"user\":\"tester\""));
    }

    @Test
    public void stackTraceInterceptorDumpsARequestThatAsksForIt() throws Exception {
        assertTrue(EagleEyeContextListenerController.addBuiltInListener("com.taobao.eagleeye.StackTraceInterceptor").success);
        // The user data string "stackTrace=10" is what asks for the dump. The 400 ms sleep makes
        // the dumped stack show Thread.sleep in TIMED_WAITING.
        EagleEye.rpcServerRecv(null, "0.1", "stackTrace=10", "com.prof.Stack", "call", 2);
        String traceId = EagleEye.getRpcContext().getTraceId();
        Thread.sleep(400);
        EagleEye.rpcServerSend("00");
        List<String> lines = await("eagleeye-dump.log", "|" + traceId + "|0.1|StackTrace|com.prof.Stack#call|");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("java.lang.Thread.sleep(Native Method)\"") && lines.get(0).contains("\"methodName\":\"[TIMED_WAITING]\""));

        // a served thread that ends without its answer still gets the stack it showed dumped
        final String[] gone = new String[1];
        // This thread receives a call and returns without ever calling rpcServerSend.
        Thread served = new Thread(new Runnable() {
            @Override
            public void run() {
                EagleEye.rpcServerRecv(null, "0.2", "stackTrace=10", "com.prof.Gone", "call", 2);
                gone[0] = EagleEye.getRpcContext().getTraceId();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        });
        served.start();
        // join ensures the thread has ended before the dump log is polled.
        served.join();
        assertEquals(1, await("eagleeye-dump.log", "|" + gone[0] + "|0.2|StackTrace|com.prof.Gone#call|").size());
    }
}
