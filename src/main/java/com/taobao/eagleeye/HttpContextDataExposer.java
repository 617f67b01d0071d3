package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

/**
 * Reads the status code of a response, in the way the servlet version at hand allows
 */
interface HttpContextDataExposer {

    String getStatusCode(HttpServletResponse httpResponse);
}
