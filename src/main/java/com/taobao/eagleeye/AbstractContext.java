/*
 * Holds what a trace, an RPC and a local call share: the trace and rpc ids fixed at construction,
 * the start time stamped there, names, remote peer fields, the elapsed span and the sampling flag.
 * Four concurrent maps carry attached data. EagleEye.startRpc and startLocal hand a child the
 * parent's userData map by reference, so the whole trace reads and writes one map. The
 * localAttributes, attachments and scenarios maps are created fresh for each context. addScenario
 * ties two maps together by also storing the scenario's name as the local attribute "sn".
 */
package com.taobao.eagleeye;

import com.taobao.eagleeye.rule.Scenario;
import com.taobao.eagleeye.utils.ScenarioUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a trace, an RPC and a local call have in common: ids, names, timing, result, and the data attached to them
 */
abstract class AbstractContext extends BaseContext {

    final String traceId;

    final String rpcId;

    /**
     * EagleEye sets this at trace start, server receive and RPC end; startLocal sets 40 for every
     * local call.
     */
    int rpcType;

    String traceName;

    String serviceName;

    String methodName;

    String sourceTraceName;

    String sourceServiceName;

    String sourceMethodName;

    String remoteIp = "";

    String remoteAppName;

    String remoteGroupName;

    String remoteUnit;

    String remoteIdc;

    /**
     * EagleEye's end and endLocal set span1 to logTime minus this, in milliseconds: started at
     * 1000 and ended at 1250 gives 250.
     */
    long startTime;

    int span1;

    /**
     * Starts true; EagleEye overwrites it from isSampled or from the parent, and a context left
     * false writes no trace log line.
     */
    boolean traceSampled = true;

    /**
     * user data travels with the trace (shared by its RPC and local contexts)
     */
    Map<String, String> userData = new ConcurrentHashMap<String, String>();

    private final Map<String, String> localAttributes = new ConcurrentHashMap<String, String>();

    private final Map<String, Object> attachments = new ConcurrentHashMap<String, Object>();

    private final Map<String, Scenario> scenarios = new ConcurrentHashMap<String, Scenario>();

    AbstractContext(String traceId, String rpcId) {
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.startTime = System.currentTimeMillis();
    }

    public String getTraceId() {
        return traceId;
    }

    public int getRpcType() {
        return rpcType;
    }

    public String getTraceName() {
        return traceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getRemoteAppName() {
        return remoteAppName;
    }

    public String getRemoteGroupName() {
        return remoteGroupName;
    }

    public String getRemoteUnit() {
        return remoteUnit;
    }

    public String getRemoteIdc() {
        return remoteIdc;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeSpan1() {
        return span1;
    }

    public boolean isTraceSampled() {
        return traceSampled;
    }

    /**
     * The guard matters because ConcurrentHashMap.get throws NullPointerException on a null key.
     */
    public String getUserData(String key) {
        return key == null ? null : userData.get(key);
    }

    public String getLocalAttribute(String key) {
        return key == null ? null : localAttributes.get(key);
    }

    /**
     * ConcurrentHashMap rejects null values, so a null value clears the key instead. endLocal
     * relies on this: a null bizResultCode removes "rc".
     */
    public void putLocalAttribute(String key, String value) {
        if (value == null) {
            localAttributes.remove(key);
        } else {
            localAttributes.put(key, value);
        }
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    public void putAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public Object removeAttachment(String key) {
        return attachments.remove(key);
    }

    /**
     * @return the scenarios of this context, by the scenario's name(subName)
     */
    public Map<String, Scenario> getScenarios() {
        // This is the live map, so changes made through it change this context.
        return scenarios;
    }

    /**
     * adds the scenario under its name(subName), which also becomes the context's "sn" stat column
     */
    void addScenario(Scenario scenario) {
        // A later scenario with the same name replaces the earlier one, and "sn" always holds the
        // name added last.
        String name = ScenarioUtils.getScenarioName(scenario);
        scenarios.put(name, scenario);
        putLocalAttribute("sn", name);
    }
}
