/*
 * Drives EagleEye's trace context through its public API and checks both the listener callbacks
 * and the lines written to eagleeye.log. The API covered includes root traces, local calls, client
 * and server RPCs, and hand-over to another thread. It also covers the sampling and on/off
 * switches, user data, indexes, the JVM hook and listener priority. RecordingListener turns each
 * callback into a string, so one assertEquals checks the whole order of events. The static block
 * gives the class its own log folder. The @After method removes that listener and clears this
 * thread's context, so a test's leftovers don't reach the next test.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jvm.EagleEyeHolder;
import org.junit.After;
import org.junit.Test;

public class TraceContextTest {

    static {
        // Runs when the class loads, ahead of every test, so the folder is set before EagleEye
        // starts, as useOwnFolder requires.
        TestLogs.useOwnFolder(TraceContextTest.class);
    }

    /**
     * Some entries carry a value from the context, so a wrong value shows up as well as a wrong
     * order. For example, endTrace records the result code, startRpc the rpc id and endRpc the rpc
     * type.
     */
    static class RecordingListener extends EagleEyeContextListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void afterStartTrace(RpcContext_inner c) {
            calls.add("startTrace");
        }

        @Override
        public void afterEndTrace(RpcContext_inner c) {
            calls.add("endTrace " + c.getResultCode());
        }

        @Override
        public void afterStartRpc(RpcContext_inner c) {
            calls.add("startRpc " + c.rpcId);
        }

        @Override
        public void afterRpcClientSend(RpcContext_inner c) {
            calls.add("clientSend");
        }

        @Override
        public void afterEndRpc(RpcContext_inner c) {
            calls.add("endRpc " + c.getRpcType());
        }

        @Override
        public void afterRpcServerRecv(RpcContext_inner c) {
            calls.add("serverRecv");
        }

        @Override
        public void afterRpcServerSend(RpcContext_inner c) {
            calls.add("serverSend");
        }

        @Override
        public void afterStartLocal(RpcContext_inner c, LocalContext_inner l) {
            calls.add("startLocal " + l.getServiceName());
        }

        @Override
        public void afterEndLocal(RpcContext_inner c, LocalContext_inner l) {
            calls.add("endLocal " + l.getResultCode());
        }

        @Override
        public void beforeEagleEyeShutdown() {
            calls.add("shutdown");
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * calls list. Only tests that call addListener register it.
     */
    private final RecordingListener listener = new RecordingListener();

    @After
    public void removeListener() {
        // Removal runs even for tests that never added the listener. Clearing the context keeps a
        // trace that a test left open from carrying into the next test run on this thread.
        EagleEyeContextListenerController.removeListener(listener);
        EagleEye.clearRpcContext();
    }

    @Test
    public void traceWithLocalCallClientRpcAndHandOverWritesTheTraceLog() throws Exception {
        EagleEyeContextListenerController.addListener(listener);
        String traceId = EagleEye.generateTraceId(null);
        EagleEye.startTrace(traceId, null, "/ctx/test", 0, new Object[0]);
        EagleEye.putUserData("who", "me");
        EagleEye.startLocal("loc", "com.example.Dao", "find", new Object[0]);
        EagleEye.endLocal("00", null, null, null);
        // The expected "startRpc 0.1" shows that the first client call under the root rpc id 0
        // gets the child id 0.1.
        EagleEye.startRpc("com.example.Service:1.0", "hello");
        EagleEye.rpcClientSend();
        EagleEye.endRpc("00", 1);

        // An array lets the anonymous Runnable hand its results back, since it can only capture
        // effectively final locals.
        final String[] seen = new String[2];
        // The wrapper receives this thread's current context, and the assertions below show the
        // other thread reads the same user data and trace id.
        Thread other = new Thread(new EagleEyeRunnableWrapper(new Runnable() {
            @Override
            public void run() {
                seen[0] = EagleEye.getUserData("who");
                seen[1] = RpcContext_inner.get().getTraceId();
            }
        }, EagleEye.currentRpcContext()));
        other.start();
        // Join before asserting and before endTrace, so seen is filled and the other thread runs
        // while the trace is still open.
        other.join();
        EagleEye.endTrace("200");

        assertEquals(Arrays.asList("startTrace", "startLocal com.example.Dao", "endLocal 00", "startRpc 0.1",
                "clientSend", "endRpc 1", "endTrace 200"), listener.calls);
        assertEquals("me", seen[0]);
        assertEquals(traceId, seen[1]);
        assertNull(EagleEye.getRpcContext());

        // Exactly two lines carry the trace id: the client call (rpc id 0.1, type 1, service,
        // method, result 00) and the root trace (rpc id 0, type 0, result 200). The local call
        // adds no line of its own. Both lines end with the user data who=me.
        List<String> lines = TestLogs.lines("eagleeye.log", traceId);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(traceId + "\\|[-0-9 :.]+\\|\\d+\\|0\\.1\\|1\\|/ctx/test\\|com\\.example\\.Service:1\\.0\\|hello\\|00\\|\\|who=me"));
        assertTrue(lines.get(1), lines.get(1).matches(traceId + "\\|[-0-9 :.]+\\|\\d+\\|0\\|0\\|/ctx/test\\|\\|\\|200\\|\\|who=me"));
    }

    @Test
    public void serverCallIsLoggedAndTheInvalidTraceIdReplaced() {
        EagleEyeContextListenerController.addListener(listener);
        // The arguments are an invalid trace id, rpc id 0.2, no user data, the service, the method
        // and rpc type 2; the log line below shows 0.2 and 2 in that order.
        EagleEye.rpcServerRecv("not a trace id!", "0.2", null, "com.example.Served", "serve", 2);
        // This is the id the context really uses; the assertion below checks that it replaced the
        // invalid one.
        String traceId = EagleEye.getRpcContext().getTraceId();
        EagleEye.rpcServerSend("00");
        assertFalse("not a trace id!".equals(traceId));
        assertEquals(Arrays.asList("serverRecv", "serverSend"), listener.calls);
        // Appending "|" counts only lines where the id is a whole field. The line below it has an
        // empty trace name between the type and the service.
        assertEquals(1, TestLogs.lines("eagleeye.log", traceId + "|").size());
        assertTrue(TestLogs.lines("eagleeye.log", traceId).get(0).contains("|0.2|2||com.example.Served|serve|00|"));
    }

    @Test
    public void switchesSamplingAndUserData() {
        EagleEye.turnRpcOff();
        // While RPC is switched off, startTrace leaves no context at all.
        EagleEye.startTrace(null, null, "/off", 0, null);
        assertNull(EagleEye.getRpcContext());
        EagleEye.turnRpcOn();

        // An interval of 0 is stored as 1.
        EagleEye.setSamplingInterval(0);
        assertEquals(1, EagleEye.getSamplingInterval());
        EagleEye.setSamplingInterval(2);
        int sampled = 0;
        // Clearing after each start makes every iteration a fresh root trace. The bounds 50 to 150
        // expect about 100 of 200 traces sampled at interval 2 and allow some variation.
        for (int i = 0; i < 200; i++) {
            EagleEye.startTrace(null, null, "/sampled", 0, null);
            sampled += EagleEye.getRpcContext().isTraceSampled() ? 1 : 0;
            EagleEye.clearRpcContext();
        }
        assertTrue("sampled " + sampled, sampled > 50 && sampled < 150);
        // After the high-priority setter sets 3, the plain setter with 5 no longer changes the
        // result.
        EagleEye.setSamplingIntervalHighPriority(3);
        EagleEye.setSamplingInterval(5);
        assertEquals(3, EagleEye.getSamplingInterval());

        EagleEye.startTrace(null, null, "/ud", 0, null);
        RpcContext_inner ctx = EagleEye.getRpcContext();
        // The pairs are separated by '&' and split at '='. "broken" has no '=' and gets no entry,
        // while a and b are readable both through EagleEye and through the context.
        ctx.importPrintableUserData("a=1&b=two&broken");
        assertEquals("1", EagleEye.getUserData("a"));
        assertEquals("two", ctx.getUserData("b"));
        assertNull(ctx.getUserData("broken"));
    }

    @Test
    public void indexesAreWrittenAndExported() {
        // One call both writes a "|idx-1|9|name" line to eagleeye.log and adds "idx-1=name" to the
        // exported text.
        EagleEye.index(9, "idx-1", "some/long/trace/name");
        assertTrue(EagleEye.exportIndexes().contains("idx-1=some/long/trace/name"));
        assertEquals(1, TestLogs.lines("eagleeye.log", "|idx-1|9|some/long/trace/name").size());
        // An index made while biz is off is missing from the export.
        EagleEye.turnBizOff();
        EagleEye.index(9, "idx-2", "other");
        EagleEye.turnBizOn();
        assertFalse(EagleEye.exportIndexes().contains("idx-2"));
    }

    @Test
    public void jvmHookHandsTheContextOver() {
        EagleEye.startTrace(null, null, "/hook", 0, null);
        // The JVM hook exports the context object itself; assertSame below shows that importing it
        // back installs that very object.
        Object exported = EagleEyeHolder.instance.exportRpcContext();
        EagleEyeHolder.instance.clearRpcContext();
        assertNull(EagleEye.getRpcContext());
        EagleEyeHolder.instance.importRpcContext(exported);
        assertSame(exported, EagleEye.getRpcContext());
    }

    @Test
    public void listenersRunByPriorityAndShutdownIsAnnounced() {
        final List<String> order = new ArrayList<String>();
        // Late is added first but has the larger priority value. The assertion expects Early
        // (priority 1) to run first, so lower values run earlier.
        class Late extends EagleEyeContextListener {
            Late() {
                priority = 900;
            }

            @Override
            public void afterStartTrace(RpcContext_inner context) {
                order.add("late");
            }
        }
        class Early extends EagleEyeContextListener {
            Early() {
                priority = 1;
            }

            @Override
            public void afterStartTrace(RpcContext_inner context) {
                order.add("early");
            }
        }
        EagleEyeContextListenerController.addListener(new Late());
        EagleEyeContextListenerController.addListener(new Early());
        EagleEyeContextListenerController.addListener(listener);
        EagleEye.startTrace(null, null, "/order", 0, null);
        assertEquals(Arrays.asList("early", "late"), order);
        // Removal by the name "Late" succeeds once; the second call finds nothing and returns
        // false.
        assertTrue(EagleEyeContextListenerController.removeListener("Late"));
        assertFalse(EagleEyeContextListenerController.removeListener("Late"));
        // Shutdown announces itself to every registered listener through beforeEagleEyeShutdown.
        EagleEye.shutdown();
        assertTrue(listener.calls.contains("shutdown"));
    }
}
