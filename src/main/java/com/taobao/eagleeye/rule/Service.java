/*
 * Describes what a rule intercepts as plain fields filled one by one through setters, with
 * parameter types appended in call order.
 */
package com.taobao.eagleeye.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * What a rule intercepts: an entry (traceName), a service method, or a class's method, with its parameter and
 * return types
 */
public class Service {
    private String traceName;
    private String serviceName;
    private String methodName;
    private String className;
    private List<String> paramTypes;
    private String returnValue;

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The list is created on the first add, so a Service with no parameter types keeps paramTypes
     * null rather than empty; duplicates and order are kept.
     */
    public void addParamTypes(String paramType) {
        if (paramTypes == null) {
            paramTypes = new ArrayList<String>();
        }
        paramTypes.add(paramType);
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }
}
