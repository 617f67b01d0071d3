/*
 * Builds a Java source line that adds an HTTP header to the request in params[0], only for rpc
 * type 25 with a comma-separated action.
 */
package com.taobao.eagleeye.utils;

import com.taobao.eagleeye.rule.EagleEyeInterceptor;

public class ActionUtils {
    public static String EMPTY_STRING="";

    public static String addHeader(EagleEyeInterceptor interceptor,String action){
        if(interceptor.getRpcType()==25&&action.contains(",")){
            // For example, action "a,b" yields addHeader(a,b); any text after a second comma is
            // dropped.
            return "((org.apache.http.HttpRequest)params[0]).addHeader("+action.split(",")[0]+","+action.split(",")[1]+");\n";
        }else{
            return EMPTY_STRING;
        }
    }

}
