package com.taobao.eagleeye.push;

/**
 * A service and method the temporary push counts
 */
public class StatDimension {
    private String serviceName;
    private String methodName;

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }
}
