/*
 * Replacement for APM's request wrapper (outside code): hands on what EagleEye reads of the request it wraps.
 */
package com.alibaba.apm.common.wrapper;

import javax.servlet.http.HttpServletRequest;

public class EagleEyeHttpRequest {
    private HttpServletRequest httpServletRequest;

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public String getRemoteIp() {
        return httpServletRequest.getRemoteAddr();
    }

    public String getUrl() {
        return httpServletRequest.getRequestURL().toString();
    }

    public String getHeader(String name) {
        return httpServletRequest.getHeader(name);
    }

    public String getQueryString() {
        return httpServletRequest.getQueryString();
    }
}
