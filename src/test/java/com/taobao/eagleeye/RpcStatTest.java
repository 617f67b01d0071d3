/*
 * Tests how finished client calls, server calls, traces and local calls become stat log lines and
 * fast-compass metrics, and also covers parameter dumps and the EPM switch. Each test drives
 * EagleEye's start/end API and then calls StatLogController.flushAll to write the interval. It
 * then counts matching lines through TestLogs or reads the compass counts. The tomcat path switch
 * is set in the static block and the container id in @BeforeClass, both ahead of every test.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.Properties;

import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.taobao.eagleeye.epm.EpmSwitch;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcStatTest {

    static {
        TestLogs.useOwnFolder(RpcStatTest.class);
        System.setProperty("com.taobao.eagleeye.tomcat_path_switch", "true");
    }

    @BeforeClass
    public static void configureContainerId() {
        System.setProperty("EAGLEEYE.CONTAINER.ID", "cid-1");
    }

    /**
     * This plays the client side of one call: start, send, then end with the given result code and
     * rpc type.
     */
    private static void clientCall(String service, String method, String resultCode, int rpcType) {
        EagleEye.startRpc(service, method);
        EagleEye.rpcClientSend();
        EagleEye.endRpc(resultCode, rpcType);
    }

    /**
     * The count sits in bits 38 and up of each packed value, so value >> 38 is summed over all the
     * category's entries. For example, a value of (3L << 38) plus anything in the low bits adds 3.
     * A missing category gives 0.
     */
    private static long count(Map<String, Map<Long, Long>> perCategory, String category) {
        long count = 0;
        if (perCategory.get(category) != null) {
            for (long value : perCategory.get(category).values()) {
                count += value >> 38;
            }
        }
        return count;
    }

    @Test
    public void theContainerIdIsPutIntoTheUserDataOfAClientCall() {
        EagleEye.startTrace(null, null, "/cid", 0, null);
        EagleEye.startRpc("com.example.Cid", "m");
        EagleEye.rpcClientSend();
        // After rpcClientSend, the "ci" user data holds the container id set in
        // configureContainerId.
        assertEquals("cid-1", EagleEye.getUserData("ci"));
        EagleEye.endTrace("200");
    }

    @Test
    public void finishedCallsAreCountedByRpcTypeInTheirStatLogsAndMetrics() {
        EagleEye.startTrace(null, null, "/rpcstat/trace", 0, null);
        // Types 1, 4, 5, 3 and 13 land in the hsf, tddl, tair, notify and metaq logs. Types 25 and
        // 91 both land in eagleeye-custom.log, labelled HTTP and UNKNOWN.
        clientCall("com.example.Hsf:1.0", "get", "00", 1);
        clientCall("com.example.Hsf:1.0", "get", "01", 1);
        clientCall("db", "select", "00", 4);
        clientCall("get", "tair-group", "1", 5);
        clientCall("topic", "send", "00", 3);
        // The method "topic:tag:key" is logged as "topic:tag".
        clientCall("mq", "topic:tag:key", "00", 13);
        clientCall("http://example.com/api", "GET", "200", 25);
        clientCall("custom-svc", "call", "00", 91);
        EagleEye.startLocal("loc", "com.example.Local", "work", null);
        EagleEye.endLocal("00", null, null, null);
        // dpath_env shows up as "blue" in the trace line and as a tag on a tomcat metric.
        EagleEye.putUserData("dpath_env", "blue");
        EagleEye.endTrace("200");
        // A second trace with an https URL, so the per-path metric is tagged "shop.example/pay"
        // without the scheme.
        EagleEye.startTrace(null, null, "https://shop.example/pay", 0, null);
        EagleEye.endTrace("200");
        // The caller's "ci=cid-7" shows up as /cid-7 in the server-side hsf line.
        EagleEye.rpcServerRecv(null, "0.1", "ci=cid-7", "com.example.Served:1.0", "serve", 2);
        EagleEye.rpcServerSend("00");
        StatLogController.flushAll();

        assertEquals(1, TestLogs.lines("eagleeye-trace.log", "|,/rpcstat/trace,200,,,blue,|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-hsf.log", "|;@clnt;;com.example.Hsf:1.0;get;00;;;|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-hsf.log", "|;@clnt;;com.example.Hsf:1.0;get;01;;;|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-hsf.log", "|;@srvr;/cid-7;com.example.Served:1.0;serve;00;;;|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-tddl.log", "|,,db,select,,00,,|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-tair.log", "|,,get,tair-group,null,1,,|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-notify.log", "|,,topic,send,00,,|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-metaq.log", "|,,mq,topic:tag,00,,|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-custom.log", "|91;HTTP;;;http://example.com/api;GET;;200;;;|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-custom.log", "|91;UNKNOWN;;;custom-svc;call;;00;;;|1,").size());
        assertEquals(1, TestLogs.lines("eagleeye-local.log", "|,,com.example.Local,work,00,,,|1,").size());

        Map<String, Map<Long, Long>> hsf = MetricManager.getFastCompass("hsf", new MetricName("middleware.hsf.consumer"))
                .getCountAndRtPerCategory(0);
        // Result "00" counts as a success and "01" as an error in the consumer compass.
        assertEquals(1, count(hsf, "success"));
        assertEquals(1, count(hsf, "error"));
        Map<String, Map<Long, Long>> tomcat = MetricManager.getFastCompass("tomcat",
                new MetricName("middleware.tomcat.http.request")).getCountAndRtPerCategory(0);
        // Both 200 traces count, so there are 2 tomcat successes.
        assertEquals(2, count(tomcat, "success"));
        assertEquals(1, count(MetricManager.getFastCompass("tomcat", new MetricName("middleware.tomcat.http.request.path",
                java.util.Collections.singletonMap("path", "shop.example/pay"), null)).getCountAndRtPerCategory(0), "success"));
        assertEquals(1, count(MetricManager.getFastCompass("tomcat", new MetricName("middleware.tomcat.http.request",
                java.util.Collections.singletonMap("dpath_env", "blue"), null)).getCountAndRtPerCategory(0), "success"));
        assertEquals(1, count(MetricManager.getFastCompass("tair", new MetricName("middleware.tair.read"))
                .getCountAndRtPerCategory(0), "success"));
        assertEquals(1, count(MetricManager.getFastCompass("local", MetricName.build("middleware.local.class.method")
                .tagged("service", "com.example.Local", "method", "work")).getCountAndRtPerCategory(0), "success"));
    }

    @Test
    public void failedCallsWithKeptParametersAreDumpedWithinTheTokenBudget() {
        AtpTraceClient.setEnableForceLogDump(true);
        // Twelve failing traces keep parameters, but only 10 reach eagleeye-dump.log.
        for (int i = 0; i < 12; i++) {
            EagleEye.startTrace(null, null, "/dump/failed", 0, null);
            AtpTraceClient.dumpParams(EagleEye.getRpcContext(), new Object[]{"q=" + i});
            EagleEye.endTrace("500");
        }
        EagleEye.startTrace(null, null, "/dump/forced", 0, null);
        // The "dump" user data forces a dump even though the trace ends with 200.
        EagleEye.putUserData("dump", "1");
        AtpTraceClient.dumpParams(EagleEye.getRpcContext(), new Object[]{"forced"});
        EagleEye.endTrace("200");
        EagleEye.startTrace(null, null, "/dump/ok", 0, null);
        // A successful trace without that flag is not dumped.
        AtpTraceClient.dumpParams(EagleEye.getRpcContext(), new Object[]{"fine"});
        EagleEye.endTrace("200");

        assertEquals(10, TestLogs.lines("eagleeye-dump.log", "|params|/dump/failed|[\"q=").size());
        assertEquals(1, TestLogs.lines("eagleeye-dump.log", "|params|/dump/forced|[\"forced\"]|[]").size());
        assertEquals(0, TestLogs.lines("eagleeye-dump.log", "/dump/ok").size());
    }

    @Test
    public void epmCountsEntriesWhileItsSwitchIsOn() {
        Properties on = new Properties();
        on.setProperty("epm.enable", "true");
        EpmSwitch.updateAppConfig(on);
        EagleEye.startTrace(null, null, "/epm/on", 0, null);
        EagleEye.endTrace("200");
        // Empty properties turn EPM off, so /epm/off gets no line.
        EpmSwitch.updateAppConfig(new Properties());
        EagleEye.startTrace(null, null, "/epm/off", 0, null);
        EagleEye.endTrace("200");
        StatLogController.flushAll();
        assertEquals(1, TestLogs.lines("eagleeye-epm.log", "|0,/epm/on,200|1,").size());
        assertEquals(0, TestLogs.lines("eagleeye-epm.log", "/epm/off").size());
    }
}
