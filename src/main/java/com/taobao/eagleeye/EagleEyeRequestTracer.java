package com.taobao.eagleeye;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for initiating trace context.<br>
 * usage: <br>
 * EagleEyeRequestTracer.startTrace(eagleEyeHttpRequest);<br>
 * try{<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;...<br>
 * }finally{<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;EagleEyeRequestTracer.endTrace(eagleEyeHttpResponse);<br>
 * }
 * 
 */
public class EagleEyeRequestTracer {
    static private final String[] IP_HEADERS = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
            "X-Real-IP", "NS-Client-IP" };

    private static final String LOCAL_TRACE_ID_PREFIX = EagleEye.generateTraceId(null).substring(0, 8);

    private final static boolean checkIP(String ip) {
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            return false;
        }

        return true;
    }

    /**
     * get remote address from header (X-Forwarded-For/Proxy-Client-IP/WL-Proxy-Client-IP/X-Real-IP/NS-Client-IP)
     * or from remoteAddr
     * 
     * @param request
     * @return remote address
     */
    final public static String getRemoteAddress(HttpServletRequest request) {
        String ip = null;
        boolean valid = false;

        for (String header : IP_HEADERS) {
            ip = request.getHeader(header);
            valid = checkIP(ip);
            if (valid) {
                break;
            }
        }

        if (!valid) {
            ip = request.getRemoteAddr();
        }

        int index = ip.indexOf(',');
        if (index != -1) {
            String ip2 = ip.substring(0, index).trim();
            if (checkIP(ip2)) {
                ip = ip2;
            }
        }

        return ip;
    }

    public static final String EAGLEEYE_TRACEID_PARAM_KEY = "tb_eagleeye_traceid";

    public static final String EAGLEEYE_USERDATA_PARAM_KEY = "tb_eagleeyex_";

    public static final String EAGLEEYE_TRACEID_HEADER_KEY = "EagleEye-TraceId";

    public static final String EAGLEEYE_RPCID_HEADER_KEY = "EagleEye-RpcId";

    public static final String EAGLEEYE_USERDATA_HEADER_KEY = "EagleEye-UserData";

    public static final String EAGLEEYE_URL_CLASSIFIER_KEY = "i";

    public static final String EAGLEEYE_ROOT_CLASSIFIER_KEY = "r";

    /**
     * get traceId from threadContext
     * 
     * @return traceId
     */
    final public static String getThreadLocalTraceId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return null != ctx ? ctx.traceId : null;
    }

    /**
     * get traceId from the "remote" tags in sequence:
     *   1. threadContext
     *   2. tb_eagleeye_traceid of the query param
     *   3. EagleEye-TraceId of the http header
     *   4. generated
     * @param request
     * @return traceId
     */
    final public static String getTraceId(HttpServletRequest request) {
        return getTraceId(request, null);
    }

    /**
     * get traceId from the "remote" tags in sequence:
     *   1. threadContext
     *   2. tb_eagleeye_traceid of the query param
     *   3. EagleEye-TraceId of the http header
     *   4. generated
     * @param httpRequest
     * @param ip
     * @return traceId
     */
    final public static String getTraceId(HttpServletRequest httpRequest, String ip) {
        String traceId = getThreadLocalTraceId();
        if (!EagleEyeCoreUtils.isBlank(traceId)) {
            return traceId;
        }

        try {
            traceId = getParamFromUrl(httpRequest.getQueryString(), EAGLEEYE_TRACEID_PARAM_KEY);
            if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
                return traceId;
            }

            traceId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
            if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
                return traceId;
            }
        } catch (Throwable e) {
        }

        return TraceIdGenerator.generate(ip);
    }

    /**
     * get traceId from the "remote" tags in sequence, ignoring the threadContext:
     *   1. tb_eagleeye_traceid of the query param
     *   2. EagleEye-TraceId of the http header
     *   3. generated
     * @param eagleEyeHttpRequest
     * @param ip
     * @return traceId
     */
    final public static String getTraceId(EagleEyeHttpRequest eagleEyeHttpRequest, String ip) {
        return getTraceId(eagleEyeHttpRequest, ip, true);
    }

    /**
     * get traceId from the "remote" tags in sequence:
     *   1. threadContext, unless ignoreCurrentThreadLocal is set
     *   2. tb_eagleeye_traceid of the query param
     *   3. EagleEye-TraceId of the http header
     *   4. generated
     * @param eagleEyeHttpRequest
     * @param ip
     * @param ignoreCurrentThreadLocal
     * @return traceId
     */
    final public static String getTraceId(EagleEyeHttpRequest eagleEyeHttpRequest, String ip,
            boolean ignoreCurrentThreadLocal) {
        String traceId = getThreadLocalTraceId();
        if (!EagleEyeCoreUtils.isBlank(traceId) && !ignoreCurrentThreadLocal) {
            return traceId;
        }

        try {
            traceId = getParamFromUrl(eagleEyeHttpRequest.getQueryString(), EAGLEEYE_TRACEID_PARAM_KEY);
            if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
                return traceId;
            }

            traceId = EagleEyeCoreUtils.trim(eagleEyeHttpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
            if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
                return traceId;
            }
        } catch (Throwable e) {
        }

        return TraceIdGenerator.generate(ip);
    }

    static final String getParamFromUrl(String query, String key) {
        if (query != null) {
            int index0 = query.indexOf(key);
            int index1 = index0 + key.length() + 1;
            if (index0 != -1 && index1 < query.length() && query.charAt(index1 - 1) == '=' && query.charAt(index1) != '&') {
                int index2 = query.indexOf('&', index1);
                if (index2 != -1) {
                    return query.substring(index1, index2);
                } else {
                    return query.substring(index1);
                }

            }
        }

        return null;
    }

    /**
     * This method SHOULD be invoked at the beginning of processing a (web service) request.
     * Typically, it is invoked in some filter.
     * 
     * @param traceId
     * @param httpRequest
     * @param httpResponse
     * @see #endTrace(HttpServletRequest, HttpServletResponse)
     */
    @Deprecated
    final public static void startTrace(String traceId, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        String requestUrl = getRequestUrl(httpRequest);

        String incomingRpcId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));

        String queryString = httpRequest.getQueryString();

        startTraceInner(traceId, incomingRpcId, requestUrl, queryString, httpRequest, httpResponse);
    }

    /**
     * This method SHOULD be invoked at the beginning of processing a (web service) request.
     * Typically, it is invoked in some filter.
     * 
     * @param eagleEyeHttpRequest
     * @see #endTrace(EagleEyeHttpResponse)
     */
    public static void startTrace(EagleEyeHttpRequest eagleEyeHttpRequest) {
        startTrace(eagleEyeHttpRequest, true);
    }

    /**
     * This method SHOULD be invoked at the beginning of processing a (web service) request.
     * Typically, it is invoked in some filter.
     *
     * @param eagleEyeHttpRequest
     * @param ignoreCurrentThreadLocal
     * @see #endTrace(EagleEyeHttpResponse)
     */
    public static void startTrace(EagleEyeHttpRequest eagleEyeHttpRequest, boolean ignoreCurrentThreadLocal) {
        String traceId = getTraceId(eagleEyeHttpRequest, eagleEyeHttpRequest.getRemoteIp(), ignoreCurrentThreadLocal);

        String requestUrl = eagleEyeHttpRequest.getUrl();

        String incomingRpcId = EagleEyeCoreUtils.trim(eagleEyeHttpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));

        String queryString = eagleEyeHttpRequest.getQueryString();

        startTraceInner(traceId, incomingRpcId, requestUrl, queryString, eagleEyeHttpRequest);
    }

    final private static String getRequestUrl(HttpServletRequest httpRequest) {
        final StringBuffer sb = httpRequest.getRequestURL();
        String url;
        if (sb != null) {
            url = sb.toString();
        } else {
            url = httpRequest.getRequestURI();
        }
        return url;
    }

    @Deprecated
    final static public void startTraceInner(String traceId, String incomingRpcId, String requestUrl, String queryString,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        EagleEye.startTrace(traceId, incomingRpcId, requestUrl, 0, new Object[0]);
        RpcContext_inner ctx = RpcContext_inner.get();

        // FEATURE: importPrintableUserData
        if (null != ctx && EagleEye.isUserDataEnabled()) {
            String printableUserData = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_USERDATA_HEADER_KEY));
            ctx.importPrintableUserData(printableUserData);
        }

        processUserData(requestUrl, queryString);

        if (traceId != null && !traceId.startsWith(LOCAL_TRACE_ID_PREFIX)) {
            RpcContext_inner rpcContext = EagleEye.getRpcContext();
            if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
                rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
            }
        }

        if (null != ctx) {
            ctx.handleScenario();
        }

        /*对拦截器的支持**/
        if(ctx!=null && httpRequest!=null){
            EagleEyeHttpRequest     eagleEyeHttpRequest=new EagleEyeHttpRequest();
            eagleEyeHttpRequest.setHttpServletRequest(httpRequest);
            //对入口方法的拦截器的处理
            EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec(requestUrl,ctx,eagleEyeHttpRequest.getHttpServletRequest());

            if(JStackPlusConfig.isEnableRecordParams()){
                ctx.enterParams=new Object[]{httpRequest.getQueryString()};
            }

            //dump params
            AtpTraceClient.dumpParams(ctx,new Object[]{httpRequest.getQueryString()});
        }
    }

    final static public void startTraceInner(String traceId, String incomingRpcId, String requestUrl, String queryString,
                                             EagleEyeHttpRequest eagleEyeHttpRequest) {
        EagleEye.startTrace(traceId, incomingRpcId, requestUrl, 0, new Object[0]);
        RpcContext_inner ctx = RpcContext_inner.get();

        // FEATURE: importPrintableUserData
        if (null != ctx && EagleEye.isUserDataEnabled()) {
            String printableUserData = EagleEyeCoreUtils.trim(eagleEyeHttpRequest.getHeader(EAGLEEYE_USERDATA_HEADER_KEY));
            ctx.importPrintableUserData(printableUserData);
        }

        processUserData(requestUrl, queryString);

        if (traceId != null && !traceId.startsWith(LOCAL_TRACE_ID_PREFIX)) {
            RpcContext_inner rpcContext = EagleEye.getRpcContext();
            if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
                rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
            }
        }

        if (null != ctx) {
            ctx.handleScenario();
        }

        /*对拦截器的支持**/
        if(ctx!=null && eagleEyeHttpRequest!=null){
            //对入口方法的拦截器的处理
            EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec(requestUrl,ctx,eagleEyeHttpRequest.getHttpServletRequest());

            if(JStackPlusConfig.isEnableRecordParams()){
                ctx.enterParams=new Object[]{eagleEyeHttpRequest.getQueryString()};
            }

            //dump params
            AtpTraceClient.dumpParams(ctx,new Object[]{eagleEyeHttpRequest.getQueryString()});
        }
    }

    final private static void processUserData(String url, String queryString) {
        if (!EagleEye.isUserDataEnabled()) {
            return;
        }

        if (null != url) {
            EagleEye.traceName(url, null);
        }

        parseQueryString(queryString);
    }

    static void parseQueryString(String queryString) {
        if (null != queryString && queryString.length() >= EAGLEEYE_USERDATA_PARAM_KEY.length() + 2) {
            int offset = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY);
            int count = 0;
            while (offset != -1 && count < 64) { // limit the number of user data entries taken from the query
                offset += EAGLEEYE_USERDATA_PARAM_KEY.length();
                int index = queryString.indexOf('=', offset);
                if (index <= offset) {
                    break;
                }
                String name = queryString.substring(offset, index);

                String value;
                int nextOffset = queryString.indexOf('&', index + 1);
                if (nextOffset != -1) {
                    value = queryString.substring(index + 1, nextOffset);
                    offset = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY, nextOffset + 1);
                } else {
                    value = queryString.substring(index + 1);
                    offset = -1;
                }
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    //ignore
                }

                // the "t" key is only accepted when cluster test is enabled
                if (name.length() != 1 || name.charAt(0) != 't') {
                    EagleEye.putUserData(name, value);
                    count++;
                } else if (EagleEye.isClusterTestEnabled()) {
                    EagleEye.putUserData(name, value);
                    count++;
                }
            }
        }
    }

    /**
     * This method SHOULD be invoked at the ending of processing a (web service) request.
     * Typically, it is invoked in some filter.
     * The status code of the response is used as the result.
     *   
     * @param request
     * @param response
     * @see #startTrace(String, HttpServletRequest, HttpServletResponse)
     */
    @Deprecated
    final public static void endTrace(HttpServletRequest request, HttpServletResponse response) {
        HttpContextDataExposer exposer = getDataExposer(response);
        String statusCode = exposer.getStatusCode(response);
        endTrace(request, response, statusCode);
    }

    /**
     * This method SHOULD be invoked at the ending of processing a (web service) request.
     * Typically, it is invoked in some filter.
     * The status code of the response is used as the result.
     *   
     * @param eagleEyeHttpResponse
     * @see #startTrace(EagleEyeHttpRequest)
     */
    public static void endTrace(EagleEyeHttpResponse eagleEyeHttpResponse) {
        endTrace(eagleEyeHttpResponse, eagleEyeHttpResponse.getStatusCode());
    }

    /**
     * @deprecated You should not use this method any more.
     *   
     * @param httpRequest
     * @param httpResponse
     * @param statusCode
     */
    @Deprecated
    final public static void endTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            String statusCode) {
        EagleEye.endTrace(statusCode);
    }

    /**
     * This method SHOULD be invoked at the ending of processing a (web service) request.
     * Typically, it is invoked in some filter.
     *
     * @param eagleEyeHttpResponse
     * @param result
     */
    final public static void endTrace(EagleEyeHttpResponse eagleEyeHttpResponse, String result) {
        EagleEye.endTrace(result);
    }

    private static HttpContextDataExposer exposer = null;

    final public static HttpContextDataExposer getDataExposer(HttpServletResponse httpResponse) {
        HttpContextDataExposer theExposer = exposer;
        if (null == theExposer) {
            exposer = theExposer = HttpContextDataExposerFactory.createDataExposer(httpResponse);
        }
        return theExposer;
    }

}
