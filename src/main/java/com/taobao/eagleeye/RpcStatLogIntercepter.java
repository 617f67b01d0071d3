/*
 * Turns finished trace, RPC, server-send and local-call events into aggregated stat log rows. Each
 * listener hook picks a recorder from the context's rpc type. Each recorder builds a key from
 * shared helpers (flow-test token, app info, biz result code, scenario, dpath) and adds the call's
 * span1 to one or more StatLoggers. A recorder writes a main row, may feed the short-lived
 * temporary push through statSecondsPush, adds a per-second count when
 * EagleEyeConfig.enableRecordQps is on, and adds one scenarioStat row per stat-enabled scenario
 * when enableScenario is on. All loggers are built once behind the static singleton, while config
 * and DynamicMonitorProcesser flags are read again on every event, so a flag change applies from
 * the next call.
 */
package com.taobao.eagleeye;

import com.taobao.eagleeye.rule.Scenario;
import com.taobao.eagleeye.utils.ScenarioUtils;
import com.taobao.eagleeye.epm.EpmIntercepter;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;
import com.taobao.eagleeye.push.dynamic.MultiDimensionStatLogBuilder;

import java.util.Map;

/**
 * Listener whose public entry points are getInstance and the four hooks; it keeps no per-call
 * state, so all varying input comes from the context passed in and from static config.
 */
final class RpcStatLogIntercepter extends EagleEyeContextListener {
    /**
     * Type string written as the first key element of custom rows for rpc type 25 in afterEndRpc,
     * in place of the number the context carries.
     */
    private final static String TYPE_CUSTOM_CLIENT = "91";
    /**
     * Rpc name paired with TYPE_CUSTOM_CLIENT on that same route, replacing the rpcName local
     * attribute lookup done in statCustomRpc.
     */
    private final static String HTTP_RPC_NAME = "HTTP";

    /**
     * Built eagerly when the class loads, so every logger exists before the first hook runs; the
     * constructor is private and this field is its only caller.
     */
    private final static RpcStatLogIntercepter singleton = new RpcStatLogIntercepter();

    /**
     * Tag passed by statHsfClient; statHsf compares against this exact constant by reference to
     * choose the scenario type string.
     */
    public static final String HSF_CLIENT = "@clnt";
    public static final String HSF_SERVER = "@srvr";
    /**
     * Joins the fields of the v2 app info string built in getAppInfo.
     */
    public static final char APP_INFO_SEPARATOR = ':';

    /**
     * Each main logger takes rows from one recorder, while qpsStat collects per-second rows from
     * the local, notify, tddl, tair, hsf and metaq recorders, each led by a literal naming its
     * source, and scenarioStat takes scenario rows from every recorder.
     */
    private final StatLogger traceStat;
    private final StatLogger hsfStat;
    private final StatLogger tddlStat;
    private final StatLogger tairStat;
    private final StatLogger notifyStat;
    private final StatLogger metaqStat;
    private final StatLogger localStat;
    private final StatLogger qpsStat;
    private final StatLogger traceQpsStat;
    private final StatLogger customStat;
    private final StatLogger customQpsStat;
    private final StatLogger scenarioStat;
    /**
     * Static rather than per-instance; it is assigned in the constructor and read by
     * statSecondsPush, so it is set once the singleton has been built.
     */
    public static StatLogger tempPushStat;

    private RpcStatLogIntercepter() {
        // traceStat, traceQpsStat, notifyStat, metaqStat, qpsStat and customQpsStat are built with
        // skipWhenFull(true), while hsfStat, tddlStat, tairStat, localStat, customStat and
        // scenarioStat leave it unset; the three per-second loggers also use a 10-second interval.
        traceStat = EagleEye.statLoggerBuilder("eagleeye-trace").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(20000).skipWhenFull(true)
                .buildSingleton();
        traceQpsStat = EagleEye.statLoggerBuilder("eagleeye-qps-trace").intervalSeconds(10)
                .maxFileSizeMB(10).maxBackupIndex(1).maxEntryCount(20000).skipWhenFull(true)
                .buildSingleton();

        // A semicolon key delimiter is set here and on qpsStat, customStat, customQpsStat,
        // scenarioStat and tempPushStat; the remaining loggers keep the builder default.
        hsfStat = EagleEye.statLoggerBuilder("eagleeye-hsf").maxFileSizeMB(25).maxBackupIndex(1)
                .maxEntryCount(40000).keyDelimiter(';')
                .buildSingleton();
        tddlStat = EagleEye.statLoggerBuilder("eagleeye-tddl").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(40000)
                .buildSingleton();
        tairStat = EagleEye.statLoggerBuilder("eagleeye-tair").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(40000)
                .buildSingleton();
        notifyStat = EagleEye.statLoggerBuilder("eagleeye-notify").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(20000).skipWhenFull(true)
                .buildSingleton();
        metaqStat = EagleEye.statLoggerBuilder("eagleeye-metaq").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(20000).skipWhenFull(true)
                .buildSingleton();
        localStat = EagleEye.statLoggerBuilder("eagleeye-local").maxFileSizeMB(10)
                .maxBackupIndex(1).maxEntryCount(40000)
                .buildSingleton();
        qpsStat = EagleEye.statLoggerBuilder("eagleeye-qps").intervalSeconds(10)
                .maxFileSizeMB(10).maxBackupIndex(1).maxEntryCount(60000).skipWhenFull(true).keyDelimiter(';')
                .buildSingleton();
        customStat = EagleEye.statLoggerBuilder("eagleeye-custom").maxFileSizeMB(25)
                .maxBackupIndex(1).maxEntryCount(60000)
                .keyDelimiter(';')
                .buildSingleton();
        customQpsStat = EagleEye.statLoggerBuilder("eagleeye-qps-custom").intervalSeconds(10)
                .maxFileSizeMB(10).maxBackupIndex(1).maxEntryCount(60000).skipWhenFull(true)
                .keyDelimiter(';')
                .buildSingleton();

        // Shared by every recorder's scenario loop and given the largest file size here, 100 MB;
        // the first key element tells the sources apart.
        scenarioStat = EagleEye.statLoggerBuilder("eagleeye-scenario").maxFileSizeMB(100)
                .maxBackupIndex(1).maxEntryCount(60000).keyDelimiter(';')
                .buildSingleton();
        // Built through MultiDimensionStatLogBuilder instead of EagleEye.statLoggerBuilder and
        // stored in the static field; statSecondsPush writes to it only while a temporary push is
        // active.
        tempPushStat = new MultiDimensionStatLogBuilder("eagleeye-temppush")
                .maxEntryCount(60000).keyDelimiter(';')
                .buildSingleton();
        // Logs the QPS switch as read at construction; the hooks read
        // EagleEyeConfig.enableRecordQps again on each call, so this line may not match later
        // behaviour.
        EagleEye.selfLog("[INFO] RpcStatLogIntercepter enableRecordQps: " + EagleEyeConfig.enableRecordQps);
    }

    /**
     * Returns the eagerly built instance; there is no lazy path, so callers need no locking to get
     * it.
     */
    public static RpcStatLogIntercepter getInstance() {
        return singleton;
    }

    /**
     * Caps a name at 128 characters before it goes into a key: a 200-character name becomes its
     * first 128 characters, a name of 128 or fewer is kept, and null stays null.
     */
    private String reduceTraceName(String name) {
        String traceName;
        if (name != null && name.length() > 128) {
            traceName = name.substring(0, 128);
        } else {
            traceName = name;
        }
        return traceName;
    }

    /**
     * Records the end of a trace. Custom types go only to statCustomRpc; all others write a
     * traceStat row, a temporary push, an optional per-second count and per-scenario rows. Both
     * branches then run EpmIntercepter.exeEagleEye and StatMetrics.metricsReporter.
     */
    @Override
    public void afterEndTrace(RpcContext_inner rpcContext) {
        // Truncated once here and reused for every row; source trace names are truncated
        // separately inside the scenario loop.
        String traceName = reduceTraceName(rpcContext.traceName);
        // Custom types skip traceStat entirely and pass the trace name as the service with an
        // empty method.
        if (isCustomRpc(rpcContext.getRpcType())) {
            statCustomRpc(rpcContext, getAppInfo(rpcContext), traceName, "");
        } else {
            String flowTestToken = getFlowTestToken(rpcContext);
            String bizResultCode = getBizResultCode(rpcContext);
            String scenario = getScenario(rpcContext);
            String dpath = getDpathValue(rpcContext);

            String appInfo = getAppInfo(rpcContext);
            // rtDistribution picks countAndSumWithDetail or countAndSum; the key is the same in
            // both, and only the method called on the row differs.
            if (EagleEyeConfig.rtDistribution(rpcContext)) {
                traceStat.stat(flowTestToken, traceName, rpcContext.resultCode, bizResultCode, scenario, dpath, appInfo)
                        .countAndSumWithDetail(rpcContext.span1);
            } else {
                traceStat.stat(flowTestToken, traceName, rpcContext.resultCode, bizResultCode, scenario, dpath, appInfo)
                        .countAndSum(rpcContext.span1);
            }

            // Type 0 and name TRACE label trace rows in the temporary push; no tag or service is
            // passed, and bizResultCode fills the callBackMsg slot.
            statSecondsPush(0, "TRACE", null, null, traceName,
                    rpcContext.resultCode, rpcContext.span1, bizResultCode, flowTestToken, appInfo, scenario, dpath);

            if (EagleEyeConfig.enableRecordQps) {
                // Same key as traceStat with the literal trace in front, counted per second
                // instead of summed.
                traceQpsStat.stat("trace", flowTestToken, traceName,
                        rpcContext.resultCode, bizResultCode, scenario, dpath, appInfo).perSecondCount();
            }

            // Scenario rows are skipped when the feature is off or the context has no scenarios;
            // null and empty maps are both checked before iterating.
            if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                    && !rpcContext.getScenarios().isEmpty()) {
                for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                    // Only scenarios flagged isStat produce a row; the rest are passed over.
                    if (scenarioEntry.getValue().isStat()) {
                        // Source fields are filled only for scenarios asking for source detail;
                        // otherwise empty strings keep the same number of key elements.
                        String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                        String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                        String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                        if (EagleEyeConfig.rtDistribution(rpcContext)) {
                            // First key 0 marks rows from this trace hook in the shared
                            // scenarioStat logger.
                            scenarioStat.stat("0", flowTestToken, traceName, rpcContext.resultCode, bizResultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath, appInfo).countAndSumWithDetail(rpcContext.span1);
                        } else {
                            scenarioStat.stat("0", flowTestToken, traceName, rpcContext.resultCode, bizResultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath, appInfo).countAndSum(rpcContext.span1);
                        }
                    }
                }
            }
        }

        // Runs for custom and non-custom traces alike, after all stat rows are written.
        EpmIntercepter.exeEagleEye(rpcContext);
        StatMetrics.metricsReporter(rpcContext);
    }

    /**
     * Records the client side of an outgoing call. Types 90 to 99 and type 25 are recorded by
     * statCustomRpc and return at once, so StatMetrics.metricsReporter is not called for them. The
     * switch sends types 1, 4, 5, 13 and 3 to their recorders, and any other type writes nothing
     * here but still reaches metricsReporter.
     */
    @Override
    public void afterEndRpc(RpcContext_inner rpcContext) {
        int rpcType = rpcContext.getRpcType();
        if (isCustomRpc(rpcType)) {
            statCustomRpc(rpcContext, getAppInfo(rpcContext), rpcContext.getServiceName(), rpcContext.getMethodName());
            return;// Avoid continuing to do other statistics
        } else if (rpcType == 25) {
            statCustomRpc(rpcContext, getAppInfo(rpcContext), rpcContext.getServiceName(), rpcContext.getMethodName(), TYPE_CUSTOM_CLIENT, HTTP_RPC_NAME);

            return;
        }
        switch (rpcType) {
            case 1:
                statHsfClient(hsfStat, rpcContext);
                break;
            case 4:
                statTddl(tddlStat, rpcContext);
                break;
            case 5:
                statTair(tairStat, rpcContext);
                break;
            case 13:
                statMetaQ(metaqStat, rpcContext);
                break;
            case 3:
                statNotify(notifyStat, rpcContext);
                break;
        }
        StatMetrics.metricsReporter(rpcContext);
    }

    /**
     * Records the server side after a response is sent. Custom types return early as in
     * afterEndRpc; type 2 goes to statHsfServer, and 13 and 3 reuse statMetaQ and statNotify, so
     * both sides land in one logger with the same key layout.
     */
    @Override
    public void afterRpcServerSend(RpcContext_inner rpcContext) {
        int rpcType = rpcContext.getRpcType();
        if (isCustomRpc(rpcType)) {
            statCustomRpc(rpcContext, getAppInfo(rpcContext), rpcContext.getServiceName(), rpcContext.getMethodName());
            return;// Avoid continuing to do other statistics
        }
        switch (rpcType) {
            case 2:
                statHsfServer(hsfStat, rpcContext);
                break;
            case 13:
                statMetaQ(metaqStat, rpcContext);
                break;
            case 3:
                statNotify(notifyStat, rpcContext);
                break;
        }
        StatMetrics.metricsReporter(rpcContext);
    }

    /**
     * Records local calls; only a local context of type 40 writes rows, but
     * StatMetrics.metricsReporter runs for every local context. The rpcContext argument is not
     * read.
     */
    @Override
    public void afterEndLocal(RpcContext_inner rpcContext, LocalContext_inner localCtx) {
        if (localCtx.getRpcType() == 40) {
            String bizResultCode = getBizResultCode(localCtx);
            String flowTestToken = getFlowTestToken(localCtx);
            // getAppInfo's result serves as the component type key element for local rows.
            String componentType = getAppInfo(localCtx);
            String scenario = getScenario(localCtx);
            String dpath = getDpathValue(localCtx);
            // Local rows key on the local context's service and method names, with the flow-test
            // token first.
            localStat.stat(flowTestToken, componentType, localCtx.serviceName, localCtx.methodName, localCtx.resultCode, bizResultCode, scenario, dpath)
                    .countAndSum(localCtx.span1);
            if (EagleEyeConfig.enableRecordQps) {
                // Per-second local rows go to the shared qpsStat logger with the leading literal
                // local; unlike the main row they leave out scenario and dpath.
                qpsStat.stat("local", flowTestToken, componentType, localCtx.serviceName, localCtx.methodName, localCtx.resultCode, bizResultCode)
                        .perSecondCount();
            }

            if (EagleEyeConfig.enableScenario && localCtx.getScenarios() != null
                    && !localCtx.getScenarios().isEmpty()) {
                for (Map.Entry<String, Scenario> scenarioEntry : localCtx.getScenarios().entrySet()) {
                    if (scenarioEntry.getValue().isStat()) {
                        String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(localCtx.sourceTraceName) : "";
                        String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? localCtx.sourceServiceName : "";
                        String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? localCtx.sourceMethodName : "";
                        // Type string 40 matches the type tested above; there is no rtDistribution
                        // branch here, so local scenario rows always use countAndSum.
                        scenarioStat.stat("40", flowTestToken, componentType, localCtx.serviceName, localCtx.methodName, localCtx.resultCode, bizResultCode,
                                ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath).countAndSum(localCtx.span1);
                    }
                }
            }
        }
        StatMetrics.metricsReporter(localCtx);
    }

    /**
     * Records notify calls from both the client and server hooks. The main row and each scenario
     * row choose among four forms: rtDistribution picks the detail variant, and a non-null
     * getDelay0 with enableMessageDelayStat adds the two delay values as extra sums.
     */
    private void statNotify(StatLogger statLogger, RpcContext_inner rpcContext) {
        String flowTestToken = getFlowTestToken(rpcContext);
        String appInfo = getAppInfo(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            // Delay sums need delay0 set and the switch on; with delay0 null the row falls back to
            // span1 alone even when the switch is on.
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, scenario, dpath)
                        .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, scenario, dpath)
                        .countAndSumWithDetail(rpcContext.span1);
            }
        } else {
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, scenario, dpath)
                        .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, scenario, dpath)
                        .countAndSum(rpcContext.span1);
            }
        }

        // Type 3 and name NOTIFY label the push row, and the callback message fills its
        // callBackMsg slot.
        statSecondsPush(3, "NOTIFY", null, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, rpcContext.callBackMsg, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            // The notify per-second row keeps scenario and dpath in its key, led by the literal
            // notify.
            qpsStat.stat("notify", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, scenario, dpath)
                    .perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            // First key 3 matches the switch case that routes here.
                            scenarioStat.stat("3", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat("3", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSumWithDetail(rpcContext.span1);
                        }
                    } else {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat("3", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat("3", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSum(rpcContext.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records calls routed by type 4, adding a callback-message index element to every key.
     */
    private void statTddl(StatLogger statLogger, RpcContext_inner rpcContext) {
        String flowTestToken = getFlowTestToken(rpcContext);
        // A null callback message becomes empty, so the index element is always present in the
        // key.
        String index = EagleEyeCoreUtils.defaultIfNull(rpcContext.callBackMsg, "");
        String appInfo = getAppInfo(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, index, rpcContext.resultCode, scenario, dpath)
                    .countAndSumWithDetail(rpcContext.span1);
        } else {
            statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName, index, rpcContext.resultCode, scenario, dpath)
                    .countAndSum(rpcContext.span1);
        }

        // The index fills the push callBackMsg slot, so the push gets the defaulted value rather
        // than the raw callBackMsg.
        statSecondsPush(4, "TDDL", null, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, index, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("tddl", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                    index, rpcContext.resultCode, scenario, dpath).perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        // Type string 4 tags these rows in scenarioStat.
                        scenarioStat.stat("4", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                index, rpcContext.resultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSumWithDetail(rpcContext.span1);
                    } else {
                        scenarioStat.stat("4", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                index, rpcContext.resultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSum(rpcContext.span1);
                    }
                }
            }
        }
    }

    /**
     * Records calls routed by type 5, with the raw callBackMsg as an extra key element; unlike
     * statTddl, no empty default is applied to it.
     */
    private void statTair(StatLogger statLogger, RpcContext_inner rpcContext) {
        String flowTestToken = getFlowTestToken(rpcContext);
        String appInfo = getAppInfo(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                    rpcContext.callBackMsg, rpcContext.resultCode, scenario, dpath).countAndSumWithDetail(rpcContext.span1);
        } else {
            statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                    rpcContext.callBackMsg, rpcContext.resultCode, scenario, dpath).countAndSum(rpcContext.span1);
        }

        // Type 5 and name TAIR label the push row.
        statSecondsPush(5, "TAIR", null, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, rpcContext.callBackMsg, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("tair", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                    rpcContext.callBackMsg, rpcContext.resultCode, scenario, dpath).perSecondCount();
        }
        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        // Type string 5 tags these rows in scenarioStat.
                        scenarioStat.stat("5", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                rpcContext.callBackMsg, rpcContext.resultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSumWithDetail(rpcContext.span1);
                    } else {
                        scenarioStat.stat("5", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                rpcContext.callBackMsg, rpcContext.resultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSum(rpcContext.span1);
                    }
                }
            }
        }
    }

    /**
     * Client variant: passes the HSF_CLIENT tag and makes no EPM call.
     */
    private void statHsfClient(StatLogger statLogger, RpcContext_inner rpcContext) {
        statHsf(statLogger, rpcContext, HSF_CLIENT);
    }

    /**
     * Server variant also runs EpmIntercepter.exeEagleEye after the stat rows, as afterEndTrace
     * does for traces.
     */
    private void statHsfServer(StatLogger statLogger, RpcContext_inner rpcContext) {
        statHsf(statLogger, rpcContext, HSF_SERVER);
        EpmIntercepter.exeEagleEye(rpcContext);
    }

    /**
     * Shared by both variants. The tag is the second key element of the main and per-second rows
     * and is also the push tag, so client and server rows for the same method stay apart in
     * hsfStat.
     */
    private void statHsf(StatLogger statLogger, RpcContext_inner rpcContext, String tag) {
        String bizResultCode = getBizResultCode(rpcContext);
        String flowTestToken = getFlowTestToken(rpcContext);
        String appInfo = getAppInfo(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            statLogger.stat(flowTestToken, tag, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, bizResultCode, scenario, dpath)
                    .countAndSumWithDetail(rpcContext.span1);
        } else {
            statLogger.stat(flowTestToken, tag, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, bizResultCode, scenario, dpath)
                    .countAndSum(rpcContext.span1);
        }

        // Type 2 and name HSF for both variants; the tag tells them apart in the push row.
        statSecondsPush(2, "HSF", tag, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, bizResultCode, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("hsf", flowTestToken, tag, appInfo, rpcContext.serviceName, rpcContext.methodName, rpcContext.resultCode, bizResultCode, scenario, dpath)
                    .perSecondCount();
        }
        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        // The reference comparison holds because statHsfClient passes the
                        // HSF_CLIENT constant itself: client rows get 1 and server rows 2, the
                        // same numbers as the hook cases that reach them. The tag itself is left
                        // out of scenario keys.
                        scenarioStat.stat(tag == HSF_CLIENT ? "1" : "2", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                rpcContext.resultCode, bizResultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSumWithDetail(rpcContext.span1);
                    } else {
                        scenarioStat.stat(tag == HSF_CLIENT ? "1" : "2", flowTestToken, appInfo, rpcContext.serviceName, rpcContext.methodName,
                                rpcContext.resultCode, bizResultCode, ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                .countAndSum(rpcContext.span1);
                    }
                }
            }
        }
    }

    /**
     * Records message calls keyed by a shortened method, the text before the second colon of
     * methodName. Example: A:B:C gives idx1 1 and idx2 3, so method is A:B. A null name, a name
     * starting with a colon, or one with fewer than two colons returns before any row is written.
     */
    private void statMetaQ(StatLogger statLogger, RpcContext_inner rpcContext) {
        final String prefix = rpcContext.methodName;
        if (prefix == null) {
            return;
        }
        int idx1 = prefix.indexOf(':');
        // idx1 of 0 means a leading colon, and -1 means no colon at all.
        if (idx1 <= 0) {
            return;
        }
        int idx2 = prefix.indexOf(':', idx1 + 1);
        // indexOf returns -1 when there is no second colon, which is below idx1.
        if (idx2 <= idx1) {
            return;
        }
        String method = prefix.substring(0, idx2);

        String flowTestToken = getFlowTestToken(rpcContext);
        String appInfo = getAppInfo(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode, scenario, dpath)
                        .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode, scenario, dpath)
                        .countAndSumWithDetail(rpcContext.span1);
            }
        } else {
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode, scenario, dpath)
                        .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                statLogger.stat(flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode, scenario, dpath)
                        .countAndSum(rpcContext.span1);
            }
        }

        // The push row gets the full methodName, not the shortened method used by the other rows;
        // statSecondsPush trims it only for names starting with http.
        statSecondsPush(13, "METAQ", null, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, rpcContext.callBackMsg, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            qpsStat.stat("metaq", flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode, scenario, dpath)
                    .perSecondCount();
        }

        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            // Type string 13 tags these rows in scenarioStat.
                            scenarioStat.stat("13", flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat("13", flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSumWithDetail(rpcContext.span1);
                        }
                    } else {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat("13", flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat("13", flowTestToken, appInfo, rpcContext.serviceName, method, rpcContext.resultCode,
                                    ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSum(rpcContext.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the remote-peer key element. In v2 format it is the local app, group, unit and idc,
     * then either the remote app, group, unit and idc or, when the remote app name is null or
     * empty, the remote ip, all joined by colons: a:g:u:i:ra:rg:ru:ri or a:g:u:i:ip. In the older
     * format it is remoteIp, plus a slash and the rci attribute when that is non-empty, e.g.
     * ip/c1.
     */
    private final String getAppInfo(AbstractContext rpcContext) {
        if (EagleEyeConfig.isV2LogFormat) {
            StringBuffer appInfo = new StringBuffer();
            appInfo.append(EagleEye.appName).append(APP_INFO_SEPARATOR).append(EagleEye.groupName).append(APP_INFO_SEPARATOR)
                    .append(EagleEye.unit).append(APP_INFO_SEPARATOR).append(EagleEye.idc).append(APP_INFO_SEPARATOR);

            // Remote group, unit and idc are appended without null checks, and StringBuffer.append
            // writes a null value as the text null.
            if (rpcContext.getRemoteAppName() != null && !rpcContext.getRemoteAppName().isEmpty()) {
                appInfo.append(rpcContext.getRemoteAppName());
                appInfo.append(APP_INFO_SEPARATOR).append(rpcContext.getRemoteGroupName());
                appInfo.append(APP_INFO_SEPARATOR).append(rpcContext.getRemoteUnit());
                appInfo.append(APP_INFO_SEPARATOR).append(rpcContext.getRemoteIdc());
            } else {
                appInfo.append(rpcContext.getRemoteIp());
            }
            return appInfo.toString();
        }

        // Reads the remoteIp field directly, while the v2 branch calls getRemoteIp().
        String remoteIp = rpcContext.remoteIp;
        String remoteContainerId = rpcContext.getLocalAttribute("rci");
        if (remoteContainerId != null && remoteContainerId.length() > 0) {
            return remoteIp + '/' + remoteContainerId;
        } else {
            return remoteIp;
        }
    }

    /**
     * User data t, or empty when absent, so the key always has this element.
     */
    private final String getFlowTestToken(AbstractContext rpcContext) {
        return EagleEyeCoreUtils.defaultIfNull(rpcContext.getUserData("t"), "");
    }

    /**
     * Returns the rc local attribute only when the result code and config allow it, else empty.
     * Example: rc E7 with resultCode 02, the rpc-error switch on and the all-flag off returns E7
     * only if listBizCodeStatWhenResultRpcError contains E7. Any result code other than 01 or 02,
     * or a switch that is off, returns empty.
     */
    private final String getBizResultCode(AbstractContext rpcContext) {
        final String bizResultCode = rpcContext.getLocalAttribute("rc");
        if (bizResultCode == null) {
            return "";
        }
        // 02 is paired with the WhenResultRpcError settings and 01 below with the WhenResultFailed
        // settings; calling equals on the literal tolerates a null resultCode.
        if ("02".equals(rpcContext.resultCode)
                && EagleEyeConfig.enableBizCodeStatWhenResultRpcError) {
            if (EagleEyeConfig.allBizCodeStatWhenResultRpcError) {
                return bizResultCode;
            } else {
                if (EagleEyeConfig.listBizCodeStatWhenResultRpcError.contains(bizResultCode)) {
                    return bizResultCode;
                } else {
                    return "";
                }
            }
        } else if ("01".equals(rpcContext.resultCode)
                && EagleEyeConfig.enableBizCodeStatWhenResultFailed) {
            if (EagleEyeConfig.allBizCodeStatWhenResultFailed) {
                return bizResultCode;
            } else {
                if (EagleEyeConfig.listBizCodeStatWhenResultFailed.contains(bizResultCode)) {
                    return bizResultCode;
                } else {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * sn local attribute, defaulted to empty.
     */
    private final String getScenario(AbstractContext rpcContext) {
        return EagleEyeCoreUtils.defaultIfNull(rpcContext.getLocalAttribute("sn"), "");
    }

    /**
     * dpath_env user data, defaulted to empty; recorders pass it to statSecondsPush as its
     * temporaryScenario argument.
     */
    private final String getDpathValue(AbstractContext rpcContext) {
        return EagleEyeCoreUtils.defaultIfNull(rpcContext.getUserData("dpath_env"), "");
    }

    /**
     * Inclusive range: 90 and 99 are custom, 89 and 100 are not; type 25 lies outside it and is
     * handled separately in afterEndRpc.
     */
    private final boolean isCustomRpc(int rpcType) {
        return rpcType >= 90 && rpcType <= 99;
    }

    /**
     * Records custom rows into customStat, customQpsStat and scenarioStat. A null rpcTypeStr
     * becomes the context's rpc type as text (type 93 gives "93"), and a null rpcName becomes the
     * rpcName local attribute or UNKNOWN. These two lead every key, followed by token, app info,
     * the caller's service and method, opType, result code, biz code, scenario and dpath.
     */
    private final void statCustomRpc(RpcContext_inner rpcContext, String appInfo, String service, String method, String rpcTypeStr, String rpcName) {
        if (rpcTypeStr == null) {
            rpcTypeStr = Integer.toString(rpcContext.getRpcType());
        }
        if (rpcName == null) {
            rpcName = EagleEyeCoreUtils.defaultIfNull(rpcContext.getLocalAttribute("rpcName"), "UNKNOWN");
        }
        String flowTestToken = getFlowTestToken(rpcContext);
        String opType = EagleEyeCoreUtils.defaultIfNull(rpcContext.getLocalAttribute("opType"), "");
        // getResultCode() is used for these keys, while statSecondsPush below receives the
        // resultCode field.
        String resultCode = rpcContext.getResultCode();
        String bizResultCode = getBizResultCode(rpcContext);
        String scenario = getScenario(rpcContext);
        String dpath = getDpathValue(rpcContext);
        if (EagleEyeConfig.rtDistribution(rpcContext)) {
            // The same four-way choice as statNotify: detail or plain, with or without delay sums.
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                customStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode, scenario, dpath)
                        .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                customStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode, scenario, dpath)
                        .countAndSumWithDetail(rpcContext.span1);
            }
        } else {
            if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                customStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode, scenario, dpath)
                        .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
            } else {
                customStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode, scenario, dpath)
                        .countAndSum(rpcContext.span1);
            }
        }

        // Type 2 and name CUSTOM, with rpcName as the tag; the push takes the serviceName and
        // methodName fields from the context rather than the service and method arguments.
        statSecondsPush(2, "CUSTOM", rpcName, rpcContext.serviceName, rpcContext.methodName,
                rpcContext.resultCode, rpcContext.span1, bizResultCode, flowTestToken, appInfo, scenario, dpath);
        if (EagleEyeConfig.enableRecordQps) {
            // The per-second row uses the full customStat key layout.
            customQpsStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode, scenario, dpath)
                    .perSecondCount();
        }
        if (EagleEyeConfig.enableScenario && rpcContext.getScenarios() != null
                && !rpcContext.getScenarios().isEmpty()) {
            for (Map.Entry<String, Scenario> scenarioEntry : rpcContext.getScenarios().entrySet()) {
                if (scenarioEntry.getValue().isStat()) {
                    String sourceTraceName = scenarioEntry.getValue().isSourceDetail() ? reduceTraceName(rpcContext.sourceTraceName) : "";
                    String sourceServiceName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceServiceName : "";
                    String sourceMethodName = scenarioEntry.getValue().isSourceDetail() ? rpcContext.sourceMethodName : "";
                    if (EagleEyeConfig.rtDistribution(rpcContext)) {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            // Custom scenario rows use rpcTypeStr as their type string, so they
                            // share scenarioStat with the other sources under their own type text.
                            scenarioStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode,
                                            ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSumWithDetail(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode,
                                            ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSumWithDetail(rpcContext.span1);
                        }
                    } else {
                        if (rpcContext.getDelay0() != null && EagleEyeConfig.enableMessageDelayStat) {
                            scenarioStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode,
                                            ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndMultiSum(rpcContext.span1, rpcContext.getDelay0(), rpcContext.getDelay1());
                        } else {
                            scenarioStat.stat(rpcTypeStr, rpcName, flowTestToken, appInfo, service, method, opType, resultCode, bizResultCode,
                                            ScenarioUtils.getScenarioName(scenarioEntry.getValue()), sourceTraceName, sourceServiceName, sourceMethodName, dpath)
                                    .countAndSum(rpcContext.span1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Default form used by the custom hooks; passing nulls makes the six-argument form derive the
     * type text and rpc name from the context.
     */
    private final void statCustomRpc(RpcContext_inner rpcContext, String appInfo, String service, String method) {
        statCustomRpc(rpcContext, appInfo, service, method, null, null);
    }

    /**
     * Writes one row to tempPushStat while a temporary push is enabled and less than 1800000 ms
     * old. Service names are cut at the first colon (svc:1.0 becomes svc) and http method names at
     * the first question mark (httpGet?id=7 becomes httpGet). With isAll every call is recorded;
     * otherwise both the service and method filters must pass. Callers pass app info as remoteIp
     * and dpath as temporaryScenario.
     */
    private void statSecondsPush(int rpcType, String rpcName, String tag, String serviceName, String methodName, String resultCode, int span1, String callBackMsg, String flowTestToken, String remoteIp, String scenario, String temporaryScenario) {
        // Any Throwable is caught and dropped, so a failure here does not reach the calling hook
        // or undo rows already written.
        try {
            // temporary push expires 30 minutes after it was switched on
            if (!DynamicMonitorProcesser.isTempPushEnable
                    || System.currentTimeMillis() - DynamicMonitorProcesser.timestamp > 1800000L) {
                return;
            }
            if (serviceName != null) {
                int sharpIndex = serviceName.indexOf(":");
                if (sharpIndex > -1) {
                    serviceName = serviceName.substring(0, sharpIndex);
                }
            }
            if(methodName != null) {
                // startsWith is case-sensitive, so a name beginning with HTTP in capitals is not
                // trimmed.
                boolean isHttpRpce = methodName.startsWith("http");
                if(isHttpRpce) {
                    int questIndex = methodName.indexOf("?");
                    if(questIndex > -1){
                        methodName = methodName.substring(0, questIndex);
                    }
                }
            }
            if (DynamicMonitorProcesser.isAll) {

                // rpcType is turned into text by string concatenation for the first key element.
                tempPushStat.stat(rpcType + "", rpcName, tag, serviceName, methodName, resultCode, callBackMsg, flowTestToken, remoteIp, scenario, temporaryScenario).countAndSum(span1);
                return;
            }
            boolean isServiceName = false;
            boolean isMethodName = false;
            // Null and empty names count as matches, so a row with no service is filtered on its
            // method alone; a trace row, which has a null service, is recorded when its trace name
            // is in methodNames.
            if (DynamicMonitorProcesser.serviceNames.contains(serviceName) || serviceName == null || "".equals(serviceName)) {
                isServiceName = true;
            }
            if (DynamicMonitorProcesser.methodNames.contains(methodName) || methodName == null || "".equals(methodName)) {
                isMethodName = true;
            }
            // Both filters must pass; a listed service whose method is not in methodNames writes
            // nothing.
            if (isServiceName && isMethodName) {

                tempPushStat.stat(rpcType + "", rpcName, tag, serviceName, methodName, resultCode, callBackMsg, flowTestToken, remoteIp, scenario, temporaryScenario).countAndSum(span1);
            }
        } catch (Throwable e) {

        }
    }
}
