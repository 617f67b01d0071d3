/*
 * Tests EagleEye's web entry points: traces started and ended from servlet requests, the client
 * address, scenarios taken from the app config or added through the API, and rule interceptors
 * loaded from the app rule config. Requests and responses are JDK dynamic proxies that answer only
 * the few methods used, wrapped in the APM request and response wrappers. Each test runs requests
 * through EagleEyeRequestTracer.startTrace and endTrace. It then checks user data or scenarios on
 * the context and the lines in eagleeye.log, eagleeye-scenario.log or eagleeye-trace.log. The stat
 * logs are read only after StatLogController.flushAll.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import org.junit.Test;

public class WebTraceTest {

    static {
        // Runs at class load, so this class writes to a log folder of its own before EagleEye
        // starts.
        TestLogs.useOwnFolder(WebTraceTest.class);
    }

    /**
     * a request of the url (with its query) and headers, from 10.0.0.9
     */
    static HttpServletRequest request(final String url, final String query, final Map<String, String> headers) {
        // getHeader is an exact HashMap lookup, so a header is found only under the spelling used
        // as the map key. Every method not handled here returns null. A caller of a method with a
        // primitive return type would get a NullPointerException from the proxy.
        return (HttpServletRequest) Proxy.newProxyInstance(WebTraceTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getHeader")) {
                            return headers.get(args[0]);
                        } else if (name.equals("getQueryString")) {
                            return query;
                        } else if (name.equals("getRequestURL")) {
                            return new StringBuffer(url);
                        } else if (name.equals("getRemoteAddr")) {
                            return "10.0.0.9";
                        }
                        return null;
                    }
                });
    }

    /**
     * Only getStatus answers; it returns the fixed status that the tracer records as the result
     * code.
     */
    static HttpServletResponse response(final int status) {
        return (HttpServletResponse) Proxy.newProxyInstance(WebTraceTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getStatus") ? status : null;
                    }
                });
    }

    private static EagleEyeHttpRequest wrap(HttpServletRequest request) {
        EagleEyeHttpRequest wrapped = new EagleEyeHttpRequest();
        wrapped.setHttpServletRequest(request);
        return wrapped;
    }

    @Test
    public void webRequestsAreTracedWithTheirIdsAndUserData() {
        Map<String, String> headers = new HashMap<String, String>();
        // These headers supply the trace id, the rpc id and the user data of the incoming request.
        headers.put("EagleEye-TraceId", "0a0b0c0d1700000000000100017");
        headers.put("EagleEye-RpcId", "0.3");
        headers.put("EagleEye-UserData", "from=header");
        // The query parameter tb_eagleeyex_color becomes user data "color", URL-decoded from
        // "red%20x" to "red x". The assertion after it shows tb_eagleeyex_t gives no user data
        // "t".
        EagleEyeHttpRequest wrapped = wrap(request("http://shop/web/new", "a=1&tb_eagleeyex_color=red%20x&tb_eagleeyex_t=1", headers));
        EagleEyeRequestTracer.startTrace(wrapped);
        assertEquals("red x", EagleEye.getUserData("color"));
        assertEquals(null, EagleEye.getUserData("t"));
        EagleEyeRequestTracer.endTrace(new EagleEyeHttpResponse(response(200)));
        List<String> lines = TestLogs.lines("eagleeye.log", "0a0b0c0d1700000000000100017|");
        assertEquals(1, lines.size());
        // Expected fields: rpc id 0.3 from the header, type 0, the URL as trace name, empty
        // service and method, then status 200 as the result.
        assertTrue(lines.get(0), lines.get(0).contains("|0.3|0|http://shop/web/new|||200||"));
        assertTrue(lines.get(0), lines.get(0).contains("from=header") && lines.get(0).contains("color=red x"));

        // This request has no headers; its trace id comes only from the tb_eagleeye_traceid query
        // parameter. It goes through the overloads that take the raw request and response.
        HttpServletRequest plain = request("http://shop/web/old", "tb_eagleeye_traceid=0a0b0c0d1700000000000200017", new HashMap<String, String>());
        EagleEyeRequestTracer.startTrace(EagleEyeRequestTracer.getTraceId(plain), plain, response(404));
        EagleEyeRequestTracer.endTrace(plain, response(404));
        assertEquals(1, TestLogs.lines("eagleeye.log", "0a0b0c0d1700000000000200017|").size());
        assertTrue(TestLogs.lines("eagleeye.log", "0a0b0c0d1700000000000200017|").get(0).contains("|http://shop/web/old|||404|"));

        // With no id in headers or query, a new trace id is generated, and it must pass
        // isValidTraceId.
        EagleEyeRequestTracer.startTrace(wrap(request("http://shop/web/none", null, new HashMap<String, String>())));
        String generated = EagleEye.getRpcContext().getTraceId();
        EagleEyeRequestTracer.endTrace(new EagleEyeHttpResponse(response(200)));
        assertTrue(EagleEyeCoreUtils.isValidTraceId(generated));
        assertEquals(1, TestLogs.lines("eagleeye.log", generated + "|").size());
    }

    @Test
    public void remoteAddressPrefersTheFirstForwardedAddress() {
        Map<String, String> headers = new HashMap<String, String>();
        // Only the first address of the comma-separated list is used.
        headers.put("X-Forwarded-For", "1.2.3.4, 5.6.7.8");
        assertEquals("1.2.3.4", EagleEyeRequestTracer.getRemoteAddress(request("http://x/", null, headers)));
        // The value "unknown" is skipped, so the result falls back to getRemoteAddr, which answers
        // 10.0.0.9.
        headers.put("X-Forwarded-For", "unknown");
        assertEquals("10.0.0.9", EagleEyeRequestTracer.getRemoteAddress(request("http://x/", null, headers)));
    }

    @Test
    public void scenariosComeFromTheMappingOfUrlsAndServicesAndTheApiAndStatScenariosAreCounted() {
        // Entries are separated by ';', and each is a URL or service key, a comma, then a scenario
        // name. The URL maps to mappedScn and the service to orderScn.
        EagleEyeConfig.updateAppConfig("scenario=http://shop/web/mapped,mappedScn;com.example.OrderService:1.0.0,orderScn");
        EagleEyeRequestTracer.startTrace(wrap(request("http://shop/web/mapped", null, new HashMap<String, String>())));
        // A sub name is folded into the key as "apiScn(sub)"; scenario("ruleLike", 42) below gives
        // the key "ruleLike(42)".
        EagleEye.addScenario("apiScn", "sub", false, 2, true, true, false, false);
        EagleEye.addScenario("plainScn", false, 2, true, false, false, false);
        EagleEye.setTemporaryScenario("tempScn", 3, true, false);
        EagleEye.scenario("ruleLike", 42);
        RpcContext_inner ctx = EagleEye.getRpcContext();
        assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("mappedScn", "apiScn(sub)", "plainScn",
                "tempScn", "ruleLike(42)")), new java.util.TreeSet<String>(ctx.getScenarios().keySet()));
        assertTrue(ctx.getScenarios().get("tempScn").isTemporary());
        EagleEyeRequestTracer.endTrace(new EagleEyeHttpResponse(response(200)));
        EagleEye.rpcServerRecv(null, "0.1", null, "com.example.OrderService:1.0.0", "create", 2);
        EagleEye.rpcServerSend("00");
        // The stat logs are flushed here so the scenario lines can be read straight away.
        StatLogController.flushAll();
        assertEquals(1, TestLogs.lines("eagleeye-scenario.log", "|0;;http://shop/web/mapped;200;;mappedScn;").size());
        assertEquals(1, TestLogs.lines("eagleeye-scenario.log", "com.example.OrderService:1.0.0;create;00;;orderScn").size());
        assertEquals(1, TestLogs.lines("eagleeye-scenario.log", "|0;;http://shop/web/mapped;200;;apiScn(sub);").size());
        // plainScn has false where apiScn has true in the argument after "2, true", and it writes
        // no scenario line.
        assertEquals(0, TestLogs.lines("eagleeye-scenario.log", "plainScn").size());
    }

    @Test
    public void appliedRulesRunOnTheMatchingRequestsBeforeAndAfterThem() {
        String url = "http://shop/web/rule";
        // Five interceptors are configured. r1 always adds ruleScn before its URL runs. r2 reads n
        // from the query as an INT and adds neqScn when n is not 5. r3 adds afterScn after
        // execution. r4 compares c with "blue sky" and runs an action written as Java code that
        // puts user data. r5 acts after the server method com.example.Rule m, with rpc type 2.
        EagleEyeConfig.updateAppRuleConfig("{\"eagleEyeInterceptors\":[{\"name\":\"r1\",\"rpcType\":0,"
                + "\"service\":{\"traceName\":\"" + url + "\"},\"beforeExec\":true,"
                + "\"rules\":[{\"condition\":\"1\",\"beforeExec\":true,\"actions\":[\"sn(ruleScn)\"]}]},"
                + "{\"name\":\"r2\",\"rpcType\":0,\"service\":{\"traceName\":\"http://shop/web/neq\"},\"beforeExec\":true,"
                + "\"bizMetrics\":{\"n\":{\"name\":\"n\",\"value\":\"queryStringParams.n\",\"destinationType\":\"INT\"}},"
                + "\"rules\":[{\"condition\":\"p(n)!=5\",\"beforeExec\":true,\"actions\":[\"sn(neqScn)\"]}]},"
                + "{\"name\":\"r3\",\"rpcType\":0,\"service\":{\"traceName\":\"http://shop/web/after\"},\"afterExec\":true,"
                + "\"rules\":[{\"condition\":\"1\",\"afterExec\":true,\"actions\":[\"sn(afterScn)\"]}]},"
                + "{\"name\":\"r4\",\"rpcType\":0,\"service\":{\"traceName\":\"http://shop/web/quote\"},\"beforeExec\":true,"
                + "\"bizMetrics\":{\"c\":{\"name\":\"c\",\"value\":\"queryStringParams.c\"}},\"rules\":[{\"condition\":"
                + "\"p(c)~=\\\"blue sky\\\"\",\"beforeExec\":true,\"actions\":[\"sn(quoteScn)\","
                + "\"String note = \\\"saw \\\" + p(c); EagleEye.putUserData(\\\"note\\\", note);\"]}]},"
                + "{\"name\":\"r5\",\"rpcType\":2,\"service\":{\"serviceName\":\"com.example.Rule\",\"methodName\":\"m\"},"
                + "\"afterExec\":true,\"rules\":[{\"condition\":\"1\",\"afterExec\":true,\"actions\":[\"sn(srvScn)\"]}]}]}");
        // Trace handlers are kept in a map keyed by trace name, here the full URL.
        assertNotNull(EagleEyeInterceptorHandler.getTraceEagleEyeInterceptorHandlers().get(url));

        final List<String> scenarios = new ArrayList<String>();
        // The listener collects each trace's scenario names at its end, in request order, for the
        // assertion after the loop.
        EagleEyeContextListenerController.addListener(new EagleEyeContextListener() {
            @Override
            public void afterEndTrace(RpcContext_inner context) {
                scenarios.addAll(context.getScenarios().keySet());
            }
        });
        // Expected outcomes, in order: rule gets ruleScn and other gets none. neq gets neqScn with
        // n=4, none with n=5, neqScn with "flag&n=4" (a bare flag does not stop n being read), and
        // none with no query. after gets afterScn, and quote gets quoteScn because "blue%20sky"
        // decodes to the compared text.
        String[][] requests = {{url, null}, {"http://shop/web/other", null}, {"http://shop/web/neq", "n=4"},
                {"http://shop/web/neq", "n=5"}, {"http://shop/web/neq", "flag&n=4"}, {"http://shop/web/neq", null},
                {"http://shop/web/after", null}, {"http://shop/web/quote", "c=blue%20sky"}};
        for (String[] request : requests) {
            EagleEyeRequestTracer.startTrace(wrap(request(request[0], request[1], new HashMap<String, String>())));
            EagleEyeRequestTracer.endTrace(new EagleEyeHttpResponse(response(200)));
        }
        assertEquals(java.util.Arrays.asList("ruleScn", "neqScn", "neqScn", "afterScn", "quoteScn"), scenarios);
        // All four neq requests are logged whether or not their rule fired.
        assertEquals(4, TestLogs.lines("eagleeye.log", "|http://shop/web/neq|||200|").size());
        // The r4 action code ran: it built "saw " plus the decoded c and put it into the user data
        // as note.
        assertTrue(TestLogs.lines("eagleeye.log", "|http://shop/web/quote|||200|").get(0).contains("note=saw blue sky"));
        EagleEye.rpcServerRecv(null, "0.1", null, "com.example.Rule", "m", 2);
        // The server handler is looked up by the key "service@method".
        EagleEyeInterceptorHandler.handleServerEagleEyeInterceptorAfterExec("com.example.Rule@m", EagleEye.getRpcContext(), null);
        assertTrue(EagleEye.getRpcContext().getScenarios().containsKey("srvScn"));
        EagleEye.rpcServerSend("00");
        assertTrue(EagleEyeInterceptorHandler.getClasspathFromImport("import org.junit.Test;").contains("junit"));
        StatLogController.flushAll();
        // The trace stat log is comma-separated: URL, status, an empty field, then the scenario.
        assertEquals(1, TestLogs.lines("eagleeye-trace.log", ",http://shop/web/after,200,,afterScn,").size());
    }
}
