/*
 * Status-code exposer that always returns null, so callers get no status.
 */
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerImplV2 implements HttpContextDataExposer {
    @Override
    public String getStatusCode(HttpServletResponse r) {
        return null;
    }
}
