/*
 * Holds one interceptor's configuration: a name, an RPC type, the target service description,
 * named business metrics and an ordered list of rules. Rules added through addRule raise the
 * interceptor-level beforeExec, afterExec and afterException flags, so callers can test those
 * flags instead of scanning every rule. The service-field setters create the Service object on
 * first use, so they can be called in any order without building it first.
 */
package com.taobao.eagleeye.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EagleEyeInterceptor {
    private String name;
    private int rpcType = 255;
    private Service service;
    private Map<String, BizMetric> bizMetrics;
    /**
     * Set by addRule when any added rule needs that phase; addRule never clears them, only the
     * setters can.
     */
    private boolean beforeExec;
    private boolean afterExec;
    private boolean afterException;
    private List<Rule> rules;

    public EagleEyeInterceptor() {
    }

    public EagleEyeInterceptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRpcType() {
        return rpcType;
    }

    public void setRpcType(int rpcType) {
        this.rpcType = rpcType;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Map<String, BizMetric> getBizMetrics() {
        return bizMetrics;
    }

    public void setBizMetrics(Map<String, BizMetric> bizMetrics) {
        this.bizMetrics = bizMetrics;
    }

    public void addBizMetric(BizMetric bizMetric) {
        if(bizMetrics == null) {
            bizMetrics = new HashMap<String,BizMetric>();
        }

        // Keyed by the metric's name, so adding a second metric with the same name replaces the
        // first.
        bizMetrics.put(bizMetric.getName(), bizMetric);
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    /**
     * Appends the rule in order (duplicates kept) and ORs its phase flags into this interceptor's;
     * a rule with all three false leaves the flags unchanged. setRules bypasses this, so the flags
     * then reflect only rules added here or explicit setter calls.
     */
    public void addRule(Rule rule) {
        if(rules == null) {
            rules = new ArrayList<Rule>();
        }

        rules.add(rule);

        if(rule.isBeforeExec()) {
            beforeExec = true;
        }

        if(rule.isAfterExec()) {
            afterExec = true;
        }

        if(rule.isAfterException()) {
            afterException = true;
        }
    }

    /**
     * Builds a Rule from the same arguments and passes it to addRule, so the flag update there
     * still applies.
     */
    public void addRule(String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        addRule(new Rule(condition, beforeExec, afterExec, afterException, actions));
    }

    public boolean isBeforeExec() {
        return beforeExec;
    }

    public void setBeforeExec(boolean beforeExec) {
        this.beforeExec = beforeExec;
    }

    public boolean isAfterExec() {
        return afterExec;
    }

    public void setAfterExec(boolean afterExec) {
        this.afterExec = afterExec;
    }

    public boolean isAfterException() {
        return afterException;
    }

    public void setAfterException(boolean afterException) {
        this.afterException = afterException;
    }

    /**
     * Each of these setters forwards to the Service, creating one first if none has been set.
     */
    public void setClassName(String className) {
        if(service == null) {
            service = new Service();
        }

        service.setClassName(className);
    }

    public void setServiceName(String serviceName) {
        if(service == null) {
            service = new Service();
        }

        service.setServiceName(serviceName);
    }

    public void setMethodName(String methodName) {
        if(service == null) {
            service = new Service();
        }

        service.setMethodName(methodName);
    }

    public void addParamTypes(String paramType) {
        if(service == null) {
            service = new Service();
        }

        service.addParamTypes(paramType);
    }

    public void setReturnValue(String returnValue) {
        if(service == null) {
            service = new Service();
        }

        service.setReturnValue( returnValue);
    }

    public void setTraceName(String traceName) {
        if(service == null) {
            service = new Service();
        }

        service.setTraceName(traceName);
    }
}
