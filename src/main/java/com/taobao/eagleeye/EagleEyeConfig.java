/*
 * Holds process-wide switches for tracing, statistics, sampling and log pushing as static fields,
 * and updates them from application-level and global-level configuration text. updateAppConfig and
 * updateGlobalConfig turn the text into Properties and pass it to the synchronized updateConfig.
 * updateConfig reads every key and stores each value in an app slot or a global slot. The update*
 * helpers then recompute the public effective field: an AND of both slots for most switches, an OR
 * for message delay, a priority rule for sampling, header adding and log format, and a union for
 * the sets. JVM system properties are read once, when the class loads. Separate entry points
 * replace the interceptor rule lists, the scenario mapping and, from JSON, the log push settings.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.metrics.StringUtils;
import com.taobao.eagleeye.epm.EpmSwitch;
import com.taobao.eagleeye.push.LogPushController;
import com.taobao.eagleeye.push.PushConfig;
import com.taobao.eagleeye.push.PushInfoConfig;
import com.taobao.eagleeye.push.PushPathConfig;
import com.taobao.eagleeye.push.StatDimension;
import com.taobao.eagleeye.push.StatDimensionApps;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;
import com.taobao.eagleeye.rtdistribution.RtDistributionProperty;
import com.taobao.eagleeye.rule.EagleEyeInterceptor;
import com.taobao.eagleeye.rule.RuleConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动态配置管理
 */
public class EagleEyeConfig {

    /**
     * 逗号分隔符
     */
    private static final String             COMMA_SEPARATOR                         = ",";

    /**
     * 分号分隔符
     */
    private static final String             SEMICOLON_SEPARATOR                     = ";";

    /**
     * 竖线分隔符
     */
    private static final String             VERTICAL_SEPARATOR                      = "\\|";

    /**
     * scenario映射最大个数
     */
    private static Integer                  SCENARIO_MAX_SIZE                       = 256;

    /**
     * JVM参数中的dump开关
     */
    private static final String             KEY_EAGLEEYE_DUMP_FROM_JVM_PARAM        = "EAGLEEYE.DUMP.ENABLE";
    /**
     * Computed once during class initialisation. The key constant it reads is a compile-time
     * constant, so field order does not matter. A later config cannot change this value; it can
     * only stop it being used, through enableDumpConfigFromJvm.
     */
    private static final boolean            eagleeyeDumpFromJvmParam                = getDumpConig();

    /**
     * 设置时区，通过 -DEAGLEEYE.TRACE.LOG.TIMEZONE=Etc/GMT-8 指定，未设置时为null
     */
    private static final String             KEY_TRACE_LOG_TIMEZONE                     = "EAGLEEYE.TRACE.LOG.TIMEZONE";
    /**
     * Fixed at class load. An empty property is turned into null, so callers only need a null
     * check to know the time zone was not set.
     */
    public static final String              TRACE_LOG_TIMEZONE = getTraceLogTimeZone();

    /**
     * 是否开启ttl，由JVM参数控制，默认关闭
     */
    private static final String            KEY_EAGLEEYE_TTL_ENABLE        = "EAGLEEYE.TTL.ENABLE";
    /**
     * Public and not final, but inside this class it is only set at class load from the JVM
     * property. Only a case-insensitive "true" turns it on.
     */
    public static boolean                 eagleeyeTtlEnable             = getTtlConig();

    /**
     * Key read from application configuration only. Its value decides whether the JVM dump flag
     * above is honoured.
     */
    private static final String             KEY_ENABLE_DUMP_CONFIG_FROM_JVM         = "enable.dump.config.from.jvm";

    /**
     * 是否采用JVM参数中的dump配置，默认为true
     */
    private static boolean                  enableDumpConfigFromJvm                 = true;

    /**
     * Key for the dump switch; only the application branch of updateConfig applies it.
     */
    private static final String             KEY_DUMP                                = "dump";

    /**
     * 应用配置中的dump开关，默认为false
     */
    private static boolean                  dump                                    = false;

    /**
     * Key for the request charset; only the application branch applies it, and an absent or empty
     * value stores null.
     */
    private static final String             FILTER_REQUEST_CHARSET                  = "filter.request.charset";



    /**
     * True when the application config turned dump on, or when the JVM flag is on and the app has
     * not set enable.dump.config.from.jvm=false. Example: with -DEAGLEEYE.DUMP.ENABLE=TRUE and the
     * app setting that key to false, the result is false unless dump=true is also configured.
     */
    public static boolean isDump() {
        return dump || (eagleeyeDumpFromJvmParam && enableDumpConfigFromJvm);
    }




    /**
     * Reads the JVM property on each call, but the only caller here is the TRACE_LOG_TIMEZONE
     * initialiser, so it runs once.
     */
    private static String getTraceLogTimeZone(){
        String timezone = EagleEyeCoreUtils.getSystemProperty(KEY_TRACE_LOG_TIMEZONE);
        if (timezone == null || timezone.isEmpty()){
            return null;
        }
        return timezone;
    }


    /**
     * 过滤request的字符集
     */
    public static String                    filterRequestCharset                    = null;

    /**
     * 服务名和场景的映射关系
     */
	private static Map<String, String>      scenarioMapping                         = new ConcurrentHashMap<String, String>(
            SCENARIO_MAX_SIZE);

    /**
     * 是否统计QPS数据，默认关闭
     */
    public static final String              KEY_ENABLE_RECORD_QPS_STAT              = "enable.record.qps.stat";
    /**
     * Effective value read by callers; recomputed by updateEnableRecordQps, never set directly by
     * updateConfig.
     */
    public static boolean                   enableRecordQps                         = false;
    /**
     * Both slots start false, so QPS stats are on only after both the global and the app config
     * set the key to true.
     */
    private static boolean                  enableRecordQps_global                  = false;
    private static boolean                  enableRecordQps_app                     = false;
    /**
     * Both the global and the app path call this, each after writing its own slot, so the result
     * always reflects the newest value of each side.
     */
    private static void updateEnableRecordQps() {
        enableRecordQps = enableRecordQps_global && enableRecordQps_app;
        EagleEye.selfLog("[INFO] Set enableRecordQps to " + enableRecordQps);
    }

    /**
     * Only "true", in any letter case, counts; values such as "1" or "yes" give false.
     */
    private static boolean getDumpConig() {
        String dump = EagleEyeCoreUtils.getSystemProperty(KEY_EAGLEEYE_DUMP_FROM_JVM_PARAM);
        if (dump != null && dump.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as the dump flag: only a case-insensitive "true" enables TTL.
     */
    private static boolean getTtlConig() {
        String ttl = EagleEyeCoreUtils.getSystemProperty(KEY_EAGLEEYE_TTL_ENABLE);
        if (ttl != null && ttl.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * 是否开启场景统计数据，默认开启
     */
    public static final String              KEY_ENABLE_SCENARIO_STAT                = "enable.scenario.stat";
    /**
     * Both slots default to true, so scenario stats stay on until either source sets the key to
     * false.
     */
    public static boolean                   enableScenario                          = true;
    private static boolean                  enableScenario_global                   = true;
    private static boolean                  enableScenario_app                      = true;
    /**
     * A config that omits the key leaves its slot unchanged, so a false from an earlier update
     * persists until a later config sets the key again.
     */
    private static void updateEnableScenario() {
        enableScenario = enableScenario_global && enableScenario_app;
        EagleEye.selfLog("[INFO] Set enableScenario to " + enableScenario);
    }

    /**
     * 是否开场景QPS统计，默认关闭
     */
    public static final String              KEY_ENABLE_SCENARIO_QPS_STAT            = "enable.scenario.qps.stat";
    /**
     * Off by default; both the global and the app config must set the key to true.
     */
    public static boolean                   enableScenarioQps                       = false;
    private static boolean                  enableScenarioQps_global                = false;
    private static boolean                  enableScenarioQps_app                   = false;
    private static void updateEnableScenarioQps() {
        enableScenarioQps = enableScenarioQps_global && enableScenarioQps_app;
        EagleEye.selfLog("[INFO] Set enableScenarioQps to " + enableScenarioQps);
    }

    /**
     * 是否开启 rt 分布统计,默认关
     */
    public static final String              KEY_ENABLE_RT_DISTRIBUTION              = "enable.rt.distribution";
    /**
     * Set only from application config; global config does not touch it.
     */
    private static boolean                  enableRtDistribution                    = false;

    /**
     * When true, rtDistribution accepts every call as soon as the feature is enabled, and the
     * service list is ignored.
     */
    public static final String              KEY_RT_DISTRIBUTION_FOR_ALL             = "rt.distribution.for.all";
    private static boolean                  rtDistributionForAll                    = false;

    public static final String              KEY_RT_DISTRIBUTION_SERVICE             = "rt.distribution.service";

    /**
     * Null means no per-service list, in which case only rtDistributionForAll can accept a call.
     * Replaced as a whole on each app update.
     */
    private static Set<RtDistributionProperty>           rtDistributionService                   = null;

    /**
     * Applied through updateRtDistributionFastMode, which writes a static field shared with
     * RtDistributionProperty.
     */
    public static final String              KEY_RT_DISTRIBUTION_FAST_MODE           = "rt.distribution.fast.mode";

    /**
     * rt 分布 统计的 桶
     */
    public static final String              KEY_RT_DISTRIBUTION_BUCKET              = "rt.distribution.bucket";

    /**
     * Writes into RtDistributionProperty, so the mode is shared by every property instance rather
     * than stored here.
     */
    private static void updateRtDistributionFastMode(boolean fastMode) {
        RtDistributionProperty.fastMode = fastMode;
    }

    /**
     * Applied only from global config. A value without a comma, such as "100", is ignored and the
     * previous thresholds stay. "10,50,200" becomes int[]{10,50,200}. Items are not trimmed, so
     * "10, 50" throws NumberFormatException on " 50". In the global branch of updateConfig that
     * throw skips the rest of the branch.
     */
    private static void updateRtDistributionBucket(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (value.contains(COMMA_SEPARATOR)) {
            String[] array = value.split(COMMA_SEPARATOR);
            int[] bucketThresholds = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                bucketThresholds[i] = Integer.parseInt(array[i]);
            }
            EagleEyeCoreUtils.bucketThresholds = bucketThresholds;
        }
    }



    /**
     * Builds a lookup key from the context according to its RPC type. Type 5 uses service, method
     * and callBackMsg; types 0 and 90 use traceName; every other type uses service and method. The
     * feature switch is then checked, then the for-all flag, then membership in the configured
     * set.
     */
    public static boolean rtDistribution(RpcContext_inner ctx) {
        if (ctx == null) {
            return false;
        }

        RtDistributionProperty rtDistributionProperty = null;
        if (ctx.getRpcType() == 5) {
            rtDistributionProperty = new RtDistributionProperty(ctx.serviceName, ctx.methodName, ctx.callBackMsg);
        } else if (ctx.getRpcType() == 0 || ctx.getRpcType() == 90) {
            rtDistributionProperty = new RtDistributionProperty(ctx.traceName);
        } else {
            rtDistributionProperty = new RtDistributionProperty(ctx.serviceName, ctx.methodName);
        }

        if (!enableRtDistribution) {
            return false;
        }
        if (rtDistributionForAll) {
            return true;
        }
        // HashSet membership uses RtDistributionProperty's equals and hashCode. The key built
        // above must therefore equal what RtDistributionProperty.parse produced from the
        // rt.distribution.service list.
        if (rtDistributionService != null && rtDistributionService.contains(rtDistributionProperty)) {
            return true;
        }
        return false;
    }

    /**
     * ${KEY_SAMPLE}与${KEY_SAMPLE_FORCE} 的组合如下：
     * 1.全局KEY_SAMPLE_FORCE 为true，全局KEY_SAMPLE有值   -> 强制生效全局的KEY_SAMPLE配置
     * 2.KEY_SAMPLE_FORCE 为false，应用KEY_SAMPLE有值  -> 应用配置覆盖全局的KEY_SAMPLE配置
     * 3.KEY_SAMPLE_FORCE 为false，应用KEY_SAMPLE无值  -> 使用全局的KEY_SAMPLE配置
     *
     * 最终通过setSamplingIntervalHighPriority设置
     */
    public static final String              KEY_SAMPLE_FORCE          = "sample.force";

    /**
     * Integer sample interval, accepted from both global and app config. updateSample decides
     * which one takes effect.
     */
    public static final String              KEY_SAMPLE          = "sample";

    /**
     * Volatile because updateSample reads these fields while updates run under the class lock.
     */
    private static volatile boolean globalSampleForce     = false;
    /**
     * Null means the app config did not set a sample; the app branch writes it on every app
     * update, so omitting the key brings back the global value.
     */
    private static volatile Integer appSample     = null;
    /**
     * Starts at 1 and changes only when a global config contains the sample key.
     */
    private static volatile Integer globalSample     = 1;

    /**
     * Example: global sample=10 without force and app sample=100 gives 100. With sample.force=true
     * in the same global config it gives 10. With no app sample it gives 10.
     */
    private static void updateSample() {
        if (globalSampleForce) {
            EagleEye.setSamplingIntervalHighPriority(globalSample);
            EagleEye.selfLog("[INFO] Force the sample to " + globalSample);
        } else if (appSample != null) {
            EagleEye.setSamplingIntervalHighPriority(appSample);
            EagleEye.selfLog("[INFO] Set sample with app sample: " + appSample);
        } else {
            EagleEye.setSamplingIntervalHighPriority(globalSample);
            EagleEye.selfLog("[INFO] Set sample with global sample: " + globalSample);
        }
    }

    /**
     * 是否向Http响应自动增加Header，默认关闭
     */
    public static final String              KEY_ADD_HEADER_ENABLE          = "add.header.enable";
    /**
     * Effective switch read by callers; only updateAddHeaderEnable writes it.
     */
    public static boolean                   addHeaderEnable                = false;
    /**
     * Null means the global config did not set the key. The global branch writes it on every
     * update, so omitting the key resets it to null.
     */
    private static Boolean                  addHeaderEnableGlobal          = null;
    /**
     * Null when the app config omits the key; rewritten on every app update.
     */
    private static Boolean                  addHeaderEnableApp             = null;
    /**
     * Equivalent rule: a global false always wins. Otherwise an explicit app value decides, and if
     * the app is also unset the result is true only when the global value is true.
     */
    private static void updateAddHeaderEnable() {
        // 如果全局开关关闭，则结果为关闭
        // 如果全局开关开启或未配置，则由应用开关决定
        if (addHeaderEnableGlobal == null) {
            // 如果全局为空
            if (addHeaderEnableApp == null) {
                // 如果应用也为空，那么直接false
                addHeaderEnable = false;
            } else {
                // 如果应用不为空
                if (addHeaderEnableApp) {
                    // 如果应用打开，则结果为打开
                    addHeaderEnable = true;
                } else {
                    // 如果应用关闭，则结果为关闭
                    addHeaderEnable = false;
                }
            }
        } else {
            if (addHeaderEnableGlobal) {
                // 如果全局打开
                // 查看应用情况
                if (addHeaderEnableApp == null) {
                    // The global switch is on and the app has not spoken, so the global value is
                    // used.
                    addHeaderEnable = true;
                } else {
                    // 如果应用不为空
                    if (addHeaderEnableApp) {
                        // 如果应用打开，则结果为打开
                        addHeaderEnable = true;
                    } else {
                        // 如果应用关闭，则结果为关闭
                        addHeaderEnable = false;
                    }
                }
            } else {
                // A global false overrides any app setting, including an app true.
                addHeaderEnable = false;
            }
        }
        EagleEye.selfLog("[INFO] Update addHeaderEnable:" + addHeaderEnable + ".");
    }

    /**
     * 需要向Http响应中添加Header的URL列表，多个用逗号分隔
     */
    public static final String              KEY_URL_LIST_NEED_TO_ADD_HEADER = "url.list.need.to.add.header";
    /**
     * Effective list, rebuilt as the union of the global and app lists. Matching is on exact
     * strings, since parseSetConfig does not trim items.
     */
    public static Set<String>               urlListNeedToAddHeader          = new HashSet<String>();
    private static Set<String>              urlListNeedToAddHeaderGlobal    = null;
    private static Set<String>              urlListNeedToAddHeaderApp       = null;
    /**
     * Builds a fresh set and swaps it in with one assignment, so this method never changes a set
     * after publishing it. Example: global {"/a"} and app {"/a","/b"} give {"/a","/b"}. A null
     * slot, meaning the key was absent, adds nothing.
     */
    public static void updateUrlListNeedToAddHeader() {
        Set<String> urlListNeedToAddHeaderTemp = new HashSet<String>();
        if (urlListNeedToAddHeaderGlobal != null) {
            urlListNeedToAddHeaderTemp.addAll(urlListNeedToAddHeaderGlobal);
        }
        if (urlListNeedToAddHeaderApp != null) {
            urlListNeedToAddHeaderTemp.addAll(urlListNeedToAddHeaderApp);
        }

        urlListNeedToAddHeader = urlListNeedToAddHeaderTemp;

        EagleEye.selfLog("[INFO] Update urlListNeedToAddHeader:" + urlListNeedToAddHeader + ".");
    }

    /**
     * 默认的Flush Interval
     */
    public static int                         DEFAULT_AWAKE_INTERVAL                  = 1;
    /**
     * Set by the app branch: true while the flush interval is the default, false once a longer
     * interval is configured.
     */
    private static boolean                  awakeStrategyEnable                     = true;
    /**
     * Key for the flush interval, read in updateConfig and applied only from app config.
     */
    private static final String             KEY_AWAKE_INTERVAL                      = "flush.interval";
    /**
     * Applied only from app config. Values below DEFAULT_AWAKE_INTERVAL are raised to it before
     * being stored.
     */
    private static int                      awakeInterval                           = 1;

    /**
     * 是否生成 临时场景统计日志 默认开启
     */
    public static final String              KEY_IS_TEMPORARY_SCENARIO_STAT_ENABLE   = "temporary.scenario.stat.enable";
    /**
     * AND of the app and global slots; both start true, so either side setting false turns it off.
     */
    public static boolean                   isTemporaryScenarioStatEnable           = true;
    private static boolean                  isTemporaryScenarioStatEnable_app       = true;
    private static boolean                  isTemporaryScenarioStatEnable_global    = true;
    /**
     * Called only when the incoming config actually contains the key, so an absent key leaves the
     * previous slot value in place.
     */
    private static void updateIsTemporaryScenarioStatEnable() {
        isTemporaryScenarioStatEnable = isTemporaryScenarioStatEnable_app && isTemporaryScenarioStatEnable_global;
        EagleEye.selfLog("[INFO] Set isTemporaryScenarioStatEnable to " + isTemporaryScenarioStatEnable);
    }

    /**
     * 是否统计健康检查,默认关闭
     */
    public static boolean                   isHealthCheckEnable                     = false;
    /**
     * edas默认的健康检查,屏蔽
     */
    public static String                    edasHealthCheckURI                      = "/edas_default_health_check.htm";

    // ------------------------------------------------------------------------------------------------------------------------
    // 以下是结果码统计的开关

    /**
     * 是否自定义结果码统计开关，默认打开
     */
    public static final String              KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR                     = "enable.biz.code.stat.when.result.rpc.error";
    /**
     * AND of the app and global values; updateBizCodeConfig recomputes it.
     */
    public static boolean                   enableBizCodeStatWhenResultRpcError                                = true;
    private static boolean                  enableBizCodeStatWhenResultRpcErrorForApp                          = true;
    /**
     * Rewritten on every global update; an absent key brings back the default true.
     */
    private static boolean                  enableBizCodeStatWhenResultRpcErrorForGlobal                       = true;

    /**
     * 作用域全集，默认打开
     */
    public static final String              KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR                        = "all.biz.code.stat.when.result.rpc.error";
    /**
     * Taken only from the app value; global config has no slot for this switch.
     */
    public static boolean                   allBizCodeStatWhenResultRpcError                                   = true;
    private static boolean                  allBizCodeStatWhenResultRpcErrorForApp                             = true;

    /**
     * 收敛结果码统计的key，用”，“分割
     */
    public static final String              KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR                       = "list.biz.code.stat.when.result.rpc.error";
    /**
     * Union of the app and global lists. Each slot is rewritten on every update of its side, and
     * an absent key gives an empty set.
     */
    public static Set<String>               listBizCodeStatWhenResultRpcError                                  = new HashSet<String>();
    private static Set<String>              listBizCodeStatWhenResultRpcErrorForApp                            = new HashSet<String>();
    private static Set<String>              listBizCodeStatWhenResultRpcErrorForGlobal                         = new HashSet<String>();

    /**
     * 是否统计失败Biz结果码开关，默认打开
     */
    public static final String              KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_FAILED                        = "enable.biz.code.stat.when.result.failed";
    /**
     * AND of the app and global values, both defaulting to true.
     */
    public static boolean                   enableBizCodeStatWhenResultFailed                                  = true;
    private static boolean                  enableBizCodeStatWhenResultFailedForApp                            = true;
    private static boolean                  enableBizCodeStatWhenResultFailedForGlobal                         = true;

    /**
     * 是否统计所有失败的Biz结果码开关，默认关闭
     */
    public static final String              KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_FAILED                           = "all.biz.code.stat.when.result.failed";
    /**
     * App-only, like allBizCodeStatWhenResultRpcError; defaults to false.
     */
    public static boolean                   allBizCodeStatWhenResultFailed                                     = false;
    private static boolean                  allBizCodeStatWhenResultFailedForApp                               = false;

    /**
     * 是否统计特定Biz的结果码,默认为空
     */
    public static final String              KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_FAILED                          = "list.biz.code.stat.when.result.failed";
    /**
     * Union of the app and global lists, rebuilt in updateBizCodeConfig.
     */
    public static Set<String>               listBizCodeStatWhenResultFailed                                    = new HashSet<String>();
    private static Set<String>              listBizCodeStatWhenResultFailedForApp                              = new HashSet<String>();
    private static Set<String>              listBizCodeStatWhenResultFailedForGlobal                           = new HashSet<String>();

    /**
     * 统计配置更新
     */
    private static void updateBizCodeConfig() {
        // 开关更新：
        // 应用与全局都打开时为true，否则为false
        enableBizCodeStatWhenResultRpcError = enableBizCodeStatWhenResultRpcErrorForApp
                && enableBizCodeStatWhenResultRpcErrorForGlobal;
        // Both slots are written on every update of their side, so an absent key returns that side
        // to its default before this AND is taken.
        EagleEye.selfLog("Update enableBizCodeStatWhenResultRpcError:" + enableBizCodeStatWhenResultRpcError);

        // Copied straight from the app slot; global updates recompute it but cannot change it.
        allBizCodeStatWhenResultRpcError = allBizCodeStatWhenResultRpcErrorForApp;
        EagleEye.selfLog("Update allBizCodeStatWhenResultRpcError:" + allBizCodeStatWhenResultRpcError);

        // Union built in a new set and then swapped in. Example: app {"a","b"} and global
        // {"b","c"} give {"a","b","c"}.
        Set<String> listBizCodeStatWhenResultRpcErrorTemp = new HashSet<String>();
        listBizCodeStatWhenResultRpcErrorTemp.addAll(listBizCodeStatWhenResultRpcErrorForApp);
        listBizCodeStatWhenResultRpcErrorTemp.addAll(listBizCodeStatWhenResultRpcErrorForGlobal);
        listBizCodeStatWhenResultRpcError = listBizCodeStatWhenResultRpcErrorTemp;
        EagleEye.selfLog("Update listBizCodeStatWhenResultRpcError:" + listBizCodeStatWhenResultRpcErrorTemp);

        enableBizCodeStatWhenResultFailed = enableBizCodeStatWhenResultFailedForApp
                && enableBizCodeStatWhenResultFailedForGlobal;
        EagleEye.selfLog("Update enableBizCodeStatWhenResultFailed:" + enableBizCodeStatWhenResultFailed);

        // App-only, like the RPC-error variant above.
        allBizCodeStatWhenResultFailed = allBizCodeStatWhenResultFailedForApp;
        EagleEye.selfLog("Update allBizCodeStatWhenResultFailed:" + allBizCodeStatWhenResultFailed);

        // Same union-and-swap as the RPC-error list, for failed results.
        Set<String> listBizCodeStatWhenResultFailedTemp = new HashSet<String>();
        listBizCodeStatWhenResultFailedTemp.addAll(listBizCodeStatWhenResultFailedForApp);
        listBizCodeStatWhenResultFailedTemp.addAll(listBizCodeStatWhenResultFailedForGlobal);
        listBizCodeStatWhenResultFailed = listBizCodeStatWhenResultFailedTemp;
        EagleEye.selfLog("Update listBizCodeStatWhenResultFailed:" + listBizCodeStatWhenResultFailedTemp);
    }

    /**
     * 是否开启source详情，默认开启
     */
    public static boolean                   enableSourceDetail                      = true;
    /**
     * App-only key; an absent key restores the default true on each app update.
     */
    public static final String              KEY_ENABLE_SOURCE_DETAIL                = "enable.source.detail";

    /**
     * 动态增强
     * */
    public static final String              KEY_DYNAMICALLY_ENHANCE                 = "dynamically.enhance";

    /**
     * 是否传递消息延迟时间，默认关闭
     */
    public static final String              KEY_ENABLE_MESSAGE_DELAY_STAT           = "enable.message.delay.stat";
    /**
     * Unlike most switches here, this is an OR: either the global or the app config setting true
     * turns it on.
     */
    public static boolean                   enableMessageDelayStat                  = false;
    private static boolean                  enableMessageDelayStat_global           = false;
    private static boolean                  enableMessageDelayStat_app              = false;
    private static void updateEnableMessageDelayStat() {
        // Both slots are rewritten on every update and default to false, so a config omitting the
        // key switches its own side off.
        enableMessageDelayStat = enableMessageDelayStat_global || enableMessageDelayStat_app;
        EagleEye.selfLog("[INFO] Set enableMessageDelayStat to " + enableMessageDelayStat);
    }

    /**
     * 处理UserData由下游应用向上游应用传递的逻辑 收集.
     */
    public static final String              KEY_UPSTREAM_USER_DATA           = "upstream.userdata";
    /**
     * Union of the global and app sets, read by isUpstreamUserData. Starts empty, so nothing
     * matches until a config sets the key.
     */
    private static Set<String>                 upstreamUserDataSet           = new HashSet<String>();
    /**
     * Null when the last global config omitted the key; updateUpstreamUserDataSet then adds
     * nothing from this side.
     */
    private static Set<String>  upstreamUserDataSetGlobal              = null;
    private static Set<String>  upstreamUserDataSetApp              = null;

    /**
     * upstreamUserDataSet = upstreamUserDataSetApp + upstreamUserDataSetGlobal
     */
    private static void updateUpstreamUserDataSet() {
        // Builds the union in a new set and then swaps the reference. Example: global {"k1"} and
        // app {"k2"} give {"k1","k2"}.
        Set<String> upstreamUserDataSetTemp = new HashSet<String>();
        if (upstreamUserDataSetGlobal != null) {
            upstreamUserDataSetTemp.addAll(upstreamUserDataSetGlobal);
        }
        if (upstreamUserDataSetApp != null) {
            upstreamUserDataSetTemp.addAll(upstreamUserDataSetApp);
        }
        upstreamUserDataSet = upstreamUserDataSetTemp;

        EagleEye.selfLog("[INFO] Update upstreamUserDataSet:" + upstreamUserDataSet + ".");
    }

    /**
     * 是否使用v2版本的format格式
     */
    public static final String  KEY_LOG_FORMAT_VERSION      = "log.format.version";
    /**
     * Effective flag. An app value wins; otherwise the global value applies; if neither is set it
     * stays false.
     */
    public static boolean                  isV2LogFormat                  = false;
    /**
     * Tri-state: null means not configured, true means "v2", false means any other non-empty
     * value.
     */
    private static Boolean              isV2LogFormatGlobal              = null;
    private static Boolean              isV2LogFormatApp              = null;

    /**
     * v2日志格式的版本取值；应用配置优先于全局配置，都未配置时不开启
     */
    private static final String VALUE_LOG_FORMAT_VERSION_2 = "v2";
    /**
     * Example: app unset and global "v2" give true; app "v1" and global "v2" give false, because
     * an explicit app value always wins.
     */
    private static void updateLogFormatVersion() {
        if (isV2LogFormatApp == null) {
            // 如果应用 = null
            if (isV2LogFormatGlobal == null) {
                // 全局 = null
                isV2LogFormat = false;
                EagleEye.selfLog("[INFO] Update isV2LogFormat: false, isV2LogFormatApp:" + isV2LogFormatApp
                        + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
            } else {
                // 全局 = true或者false
                isV2LogFormat = isV2LogFormatGlobal;
                EagleEye.selfLog("[INFO] Update isV2LogFormat:" + isV2LogFormatGlobal + ", isV2LogFormatApp:"
                        + isV2LogFormatApp + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
            }
        } else {
            // 应用 = true或者false
            isV2LogFormat = isV2LogFormatApp;
            EagleEye.selfLog("[INFO] Update isV2LogFormat:" + isV2LogFormatApp + ", isV2LogFormatApp:" + isV2LogFormatApp
                    + ", isV2LogFormatGlobal:" + isV2LogFormatGlobal);
        }
    }

    /******************************************************************************************************
     * 以下是配置更新内容
     ******************************************************************************************************/

    /**
     * 动态更新应用配置
     */
    public static void updateAppConfig(String config) {
        // This class is updated first, then EpmSwitch and ScenarioConfig receive the same parsed
        // Properties for their own keys. An empty or null config yields empty Properties, which
        // resets the app slots that are rewritten on every update.
        Properties prop = str2Prop(config);
        updateConfig(prop, false);
        EpmSwitch.updateAppConfig(prop);
        ScenarioConfig.updateConfig(prop, false);
    }

    /**
     * 动态更新全局配置
     */
    public static void updateGlobalConfig(String config) {
        // Same sequence as updateAppConfig but with isGlobal=true, so values land in the global
        // slots and app-only keys are ignored here.
        Properties prop = str2Prop(config);
        updateConfig(prop, true);
        EpmSwitch.updateGlobalConfig(prop);
        ScenarioConfig.updateConfig(prop, true);
    }

    /**
     * 更新日志链路配置
     */
    public static void updateLogChainConfig(String config) {
        // Passes the raw text through together with this host's IP address; this class keeps no
        // log-chain state.
        ScenarioConfig.updateLogChainConfig(config, EagleEye.LOCAL_IP_ADDRESS);
    }

    /**
     * The switcher text is stored before initLogChainSwitcher runs, so the re-initialisation reads
     * the new value.
     */
    public static void updateLogChainSwitch(String config) {
        ScenarioConfig.logchainSwitcher = config;
        ScenarioConfig.initLogChainSwitcher();
    }

    /**
     * Uses shouldSleep=true as the default for the two-argument form.
     */
    public static void updateAppRuleConfig(String config) {
        updateAppRuleConfig(config, true);
    }

    /**
     * Replaces the app rule list as a whole; unparsable or empty input gives an empty list. The
     * field is assigned before EagleEyeInterceptorHandler is asked to refresh.
     */
    public static void updateAppRuleConfig(String config, boolean shouldSleep) {
        appInterceptors = parseInterceptors(config);
        EagleEyeInterceptorHandler.updateEagleEyeInterceptors();
    }

    public static void updateGlobalRuleConfig(String config) {
        updateGlobalRuleConfig(config, true);
    }

    /**
     * Same as the app variant but for the global list held in globaleInterceptors.
     */
    public static void updateGlobalRuleConfig(String config, boolean shouldSleep) {
        globaleInterceptors = parseInterceptors(config);
        EagleEyeInterceptorHandler.updateEagleEyeInterceptors();
    }

    /**
     * the interceptors of the app and of the global rule config, and whether rules run at all
     */
    public static volatile List<EagleEyeInterceptor> appInterceptors = new ArrayList<EagleEyeInterceptor>();
    /**
     * Volatile so that a new list assigned by the update methods is seen by other threads without
     * locking.
     */
    public static volatile List<EagleEyeInterceptor> globaleInterceptors = new ArrayList<EagleEyeInterceptor>();
    public static volatile boolean ruleEnable = true;

    /**
     * Never returns null: a null RuleConfig or a null interceptor list both become a new empty
     * list, so the two interceptor fields are never set to null here.
     */
    private static List<EagleEyeInterceptor> parseInterceptors(String config) {
        RuleConfig ruleConfig = EagleEyeInterceptorHandler.parseRuleConfig(config);
        if (ruleConfig == null || ruleConfig.getEagleEyeInterceptors() == null) {
            return new ArrayList<EagleEyeInterceptor>();
        }
        return ruleConfig.getEagleEyeInterceptors();
    }

    /********************************************************************************************
     * 以下是配置解析、更新处理代码块
     ********************************************************************************************/

    private synchronized static void updateConfig(Properties prop, boolean isGlobal) {
        // 处理OnlineCode配置
        processOnlineCodeConfig(prop, isGlobal);
        // 处理场景配置
        parseScenarioConfig(prop);

        // 从prop中获取配置信息
        // sample 应用为null时通过全局配置进行设置
        Integer sample = parseIntegerConfig(prop, KEY_SAMPLE, null);
        // Defaults to false when absent, so a global config that sets sample without sample.force
        // also clears an earlier force.
        Boolean globalSampleForceConfig = parseBooleanConfig(prop, KEY_SAMPLE_FORCE, false);
        // 读取flush间隔，小于默认值时强制为默认值
        int awakeIntervalFromCfg = parseIntConfig(prop, KEY_AWAKE_INTERVAL, DEFAULT_AWAKE_INTERVAL);
        // Applies to the parsed flush interval. Example: flush.interval=0 or -5 is logged and
        // raised to 1; a non-numeric value already fell back to 1 in parseIntConfig.
        if (awakeIntervalFromCfg < DEFAULT_AWAKE_INTERVAL) {
            EagleEye.selfLog("[WARN] flushInterval is illegal:" + awakeIntervalFromCfg + ", force to:"
                    + DEFAULT_AWAKE_INTERVAL);
            awakeIntervalFromCfg = DEFAULT_AWAKE_INTERVAL;
        }

        // 是否开启dump
        boolean dump = parseBooleanConfig(prop, KEY_DUMP, false);
        // 是否采用JVM参数中的dump配置
        boolean enableDumpConfigFromJvmFromCfg = parseBooleanConfig(prop, KEY_ENABLE_DUMP_CONFIG_FROM_JVM, true);
        // 是否打印临时自定义统计
        Boolean temporaryScenarioStatEnable = parseBooleanConfig(prop, KEY_IS_TEMPORARY_SCENARIO_STAT_ENABLE, null);
        // 是否打印QPS统计打印
        Boolean enableRecordQpsFromCfg = parseBooleanConfig(prop, KEY_ENABLE_RECORD_QPS_STAT, null);
        // 是否打印场景统计数据
        Boolean enableScenarioFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SCENARIO_STAT, null);
        // 是否开场景QPS统计
        Boolean enableScenarioQpsFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SCENARIO_QPS_STAT, null);
        // 设定filter统计服务端数据的时候，获取request参数的字符集,默认为null
        String filterRequestCharsetFromCfg = parseStringConfig(prop, FILTER_REQUEST_CHARSET, null);

        // 是否自动增加header
        Boolean addHeaderEnableFromCfg = parseBooleanConfig(prop, KEY_ADD_HEADER_ENABLE, null);
        // 需要增加header的URL列表
        Set<String> urlListNeedToAddHeaderFromCfg = parseSetConfig(prop, KEY_URL_LIST_NEED_TO_ADD_HEADER, null);



        // 是否开启 rt 分布 统计
        Boolean enableRtDistributionFromCfg = parseBooleanConfig(prop, KEY_ENABLE_RT_DISTRIBUTION, false);
        // 是否对所有服务 为 收集 分布信息
        Boolean rtDistributionForAllFromCfg = parseBooleanConfig(prop, KEY_RT_DISTRIBUTION_FOR_ALL, false);

        // Read on both paths but applied only in the app branch.
        Boolean rtDistributionFastModeFromCfg = parseBooleanConfig(prop, KEY_RT_DISTRIBUTION_FAST_MODE, false);

        // 为哪个接口统计分布 如果 rtDistributionForAllFromCfg = true 该值无效
        Set<RtDistributionProperty> rtDistributionServiceFromCfg = parseRtDistributionProperty(prop, KEY_RT_DISTRIBUTION_SERVICE, null);
        // rt 分布 的桶
        String rtDistributionBucketCfg = parseStringConfig(prop, KEY_RT_DISTRIBUTION_BUCKET, null);

        // 结果码统计配置
        boolean enableBizCodeStatWhenResultRpcErrorFromCfg = parseBooleanConfig(prop,
                KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, true);
        // Defaults to true. The global branch ignores it, because this switch has no global slot.
        boolean allBizCodeStatWhenResultRpcErrorFromCfg = parseBooleanConfig(prop,
                KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, true);
        Set<String> listBizCodeStatWhenResultRpcErrorFromCfg = parseSetConfig(prop,
                KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_RPC_ERROR, new HashSet<String>());
        boolean enableBizCodeStatWhenResultFailedFromCfg = parseBooleanConfig(prop,
                KEY_ENABLE_BIZ_CODE_STAT_WHEN_RESULT_FAILED, true);
        boolean allBizCodeStatWhenResultFailedFromCfg = parseBooleanConfig(prop,
                KEY_ALL_BIZ_CODE_STAT_WHEN_RESULT_FAILED, false);
        Set<String> listBizCodeStatWhenResultFailedFromCfg = parseSetConfig(prop,
                KEY_LIST_BIZ_CODE_STAT_WHEN_RESULT_FAILED, new HashSet<String>());

        // 是否开启source详情
        boolean enableSourceDetailFromCfg = parseBooleanConfig(prop, KEY_ENABLE_SOURCE_DETAIL, true);

        // 是否启用动态增强
        boolean dynamicallyEnhanceFromCfg = parseBooleanConfig(prop, KEY_DYNAMICALLY_ENHANCE, false);

        // 是否开启消息延迟统计，默认关闭
        boolean enableMessageDelayStatFromCfg = parseBooleanConfig(prop, KEY_ENABLE_MESSAGE_DELAY_STAT, false);

        // 需要向上游传递的userdata, Set类型
        Set<String> upstreamUserDataSetGlobalFromCfg = parseSetConfig(prop, KEY_UPSTREAM_USER_DATA, null);

        // 读取日志格式的版本号
        String logFormatVersionFromCfg = parseStringConfig(prop, KEY_LOG_FORMAT_VERSION, null);

        // Global branch. Four Boolean switches change only when their key is present, and sample
        // only when sample is set. Header, URL-list, biz-code, message-delay, upstream and
        // log-format slots are rewritten on every call, so an absent key resets them.
        if (isGlobal) {
            // Throwable is caught so that one bad value, such as a malformed bucket list, cannot
            // abort the whole update. Steps already applied stay, later steps in the branch are
            // skipped, and ConfigServer.processConfig still runs.
            try {
                // 处理全局配置逻辑
                if (temporaryScenarioStatEnable != null) {
                    // 如果配置存在
                    isTemporaryScenarioStatEnable_global = temporaryScenarioStatEnable;
                    // 更新temporaryScenarioStatEnable
                    updateIsTemporaryScenarioStatEnable();
                }
                if (enableRecordQpsFromCfg != null) {
                    // 如果配置存在
                    enableRecordQps_global = enableRecordQpsFromCfg;
                    // 更新enableRecordQps_global
                    updateEnableRecordQps();
                }
                if (enableScenarioFromCfg != null) {
                    // 如果不为空，表明配置刷入过
                    enableScenario_global = enableScenarioFromCfg;
                    // 更新
                    updateEnableScenario();
                }

                if (enableScenarioQpsFromCfg != null) {
                    // 如果不为空，表明配置刷入过
                    enableScenarioQps_global = enableScenarioQpsFromCfg;
                    // 更新
                    updateEnableScenarioQps();
                }
                // Force is applied only together with a sample value; a global config without
                // sample leaves both the global sample and force unchanged.
                if (sample != null) {
                    globalSample = sample;
                    globalSampleForce = globalSampleForceConfig;
                    updateSample();
                }
                // Null when the key is absent, which updateAddHeaderEnable treats as unset rather
                // than as false.
                addHeaderEnableGlobal = addHeaderEnableFromCfg;
                updateAddHeaderEnable();
                urlListNeedToAddHeaderGlobal = urlListNeedToAddHeaderFromCfg;
                updateUrlListNeedToAddHeader();
                // Bucket thresholds come only from global config; a null value is a no-op inside
                // the helper.
                updateRtDistributionBucket(rtDistributionBucketCfg);
                EagleEye.selfLog("[INFO] Set rtDistributionBucket: " + rtDistributionBucketCfg);

                // The all* switches are missing here on purpose of the data model: they exist only
                // for the app.
                enableBizCodeStatWhenResultRpcErrorForGlobal = enableBizCodeStatWhenResultRpcErrorFromCfg;
                listBizCodeStatWhenResultRpcErrorForGlobal = listBizCodeStatWhenResultRpcErrorFromCfg;
                enableBizCodeStatWhenResultFailedForGlobal = enableBizCodeStatWhenResultFailedFromCfg;
                listBizCodeStatWhenResultFailedForGlobal = listBizCodeStatWhenResultFailedFromCfg;
                updateBizCodeConfig();

                // 更新消息延迟统计
                enableMessageDelayStat_global = enableMessageDelayStatFromCfg;
                // Recomputes the OR using this update's global value and the last app value.
                updateEnableMessageDelayStat();

                // 更新向上游传递的UserData
                upstreamUserDataSetGlobal = upstreamUserDataSetGlobalFromCfg;
                updateUpstreamUserDataSet();

                // 更新日志格式
                if (null == logFormatVersionFromCfg || logFormatVersionFromCfg.isEmpty()) {
                    // An absent or empty version clears the global slot, letting the app value, or
                    // the default false, decide.
                    isV2LogFormatGlobal = null;
                } else {
                    if (VALUE_LOG_FORMAT_VERSION_2.equals(logFormatVersionFromCfg)) {
                        isV2LogFormatGlobal = true;
                    } else {
                        isV2LogFormatGlobal = false;
                    }
                }
                updateLogFormatVersion();
            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] Fail to update global config.", e);
            }
        } else {
            // App branch. Most values are written whether or not the key is present, so each app
            // config describes the full app state; the four Boolean switches and dump are the
            // exceptions.
            try {
                // 处理app配置逻辑
                if (temporaryScenarioStatEnable != null) {
                    isTemporaryScenarioStatEnable_app = temporaryScenarioStatEnable;
                    updateIsTemporaryScenarioStatEnable();
                }
                if (enableRecordQpsFromCfg != null) {
                    enableRecordQps_app = enableRecordQpsFromCfg;
                    // 更新enableRecordQps
                    updateEnableRecordQps();
                }
                if (enableScenarioFromCfg != null) {
                    enableScenario_app = enableScenarioFromCfg;
                    updateEnableScenario();
                }
                if (enableScenarioQpsFromCfg != null) {
                    // 如果不为空，表明配置刷入过
                    enableScenarioQps_app = enableScenarioQpsFromCfg;
                    // 更新
                    updateEnableScenarioQps();
                }
                // Always overwritten, including with null when the key is absent, so dropping
                // sample from app config hands control back to the global sample.
                appSample = sample;
                updateSample();

                awakeInterval = awakeIntervalFromCfg;
                EagleEye.selfLog("[INFO] Set awakeInterval: " + awakeIntervalFromCfg);
                // Example: flush.interval=5 stores 5 and turns the awake strategy off; an absent
                // key stores 1 and turns it on.
                if (awakeIntervalFromCfg > DEFAULT_AWAKE_INTERVAL) {
                    awakeStrategyEnable = false;
                    EagleEye.selfLog("[INFO] Set isAwakeStrategyEnable to false.");
                } else {
                    awakeStrategyEnable = true;
                    EagleEye.selfLog("[INFO] Set isAwakeStrategyEnable to true.");
                }

                // Only a true value is written; false or an absent key leaves the current dump
                // value untouched.
                if (dump) {
                    EagleEyeConfig.dump = dump;
                    EagleEye.selfLog("[INFO] Update App dump:" + dump + ".");
                }

                // Always written; an absent key gives true, so the JVM dump flag is honoured
                // unless the app says otherwise.
                EagleEyeConfig.enableDumpConfigFromJvm = enableDumpConfigFromJvmFromCfg;
                EagleEye.selfLog("[INFO] Update App enableDumpConfigFromJvm:" + enableDumpConfigFromJvm + ".");

                // 读取用于过滤request的字符集（参数）
                EagleEyeConfig.filterRequestCharset = filterRequestCharsetFromCfg;

                // 更新应用的自动增加Header开关与列表
                addHeaderEnableApp = addHeaderEnableFromCfg;
                updateAddHeaderEnable();
                urlListNeedToAddHeaderApp = urlListNeedToAddHeaderFromCfg;
                updateUrlListNeedToAddHeader();

                // 更新 rt 分布
                enableRtDistribution = enableRtDistributionFromCfg;
                // Together with the for-all flag and the service set below, this fixes what
                // rtDistribution returns.
                EagleEye.selfLog("[INFO] Update App enableRtDistribution:" + enableRtDistribution + ".");

                rtDistributionForAll = rtDistributionForAllFromCfg;
                EagleEye.selfLog("[INFO] Update App rtDistributionForAll:" + rtDistributionForAll + ".");

                // Null when the key is absent, which leaves only the for-all flag able to enable
                // collection.
                rtDistributionService = rtDistributionServiceFromCfg;
                EagleEye.selfLog("[INFO] Update App rtDistributionService:" + rtDistributionService + ".");

                // The absent default false is written into the shared static on every app update.
                updateRtDistributionFastMode(rtDistributionFastModeFromCfg);
                EagleEye.selfLog("[INFO] Update App rtDistributionFastMode:" + rtDistributionFastModeFromCfg + ".");

                enableBizCodeStatWhenResultRpcErrorForApp = enableBizCodeStatWhenResultRpcErrorFromCfg;
                allBizCodeStatWhenResultRpcErrorForApp = allBizCodeStatWhenResultRpcErrorFromCfg;
                listBizCodeStatWhenResultRpcErrorForApp = listBizCodeStatWhenResultRpcErrorFromCfg;
                enableBizCodeStatWhenResultFailedForApp = enableBizCodeStatWhenResultFailedFromCfg;
                allBizCodeStatWhenResultFailedForApp = allBizCodeStatWhenResultFailedFromCfg;
                listBizCodeStatWhenResultFailedForApp = listBizCodeStatWhenResultFailedFromCfg;
                // Recomputes all six effective biz-code values from the new app slots and the last
                // global slots.
                updateBizCodeConfig();

                EagleEyeConfig.enableSourceDetail = enableSourceDetailFromCfg;
                EagleEye.selfLog("[INFO] Update enableSourceDetail:" + enableSourceDetail + ".");

                // Written into ScenarioConfig, not into this class, and only from app config.
                ScenarioConfig.dynamicallyEnhance = dynamicallyEnhanceFromCfg;
                EagleEye.selfLog("[INFO] Update ScenarioConfig dynamicallyEnhance:" + dynamicallyEnhanceFromCfg + ".");

                // 更新消息延迟统计
                enableMessageDelayStat_app = enableMessageDelayStatFromCfg;
                updateEnableMessageDelayStat();

                // 更新upstreamUserDataSetApp, 即只看app配置
                upstreamUserDataSetApp = upstreamUserDataSetGlobalFromCfg;
                // The set parsed from the same key is stored in the app slot here and in the
                // global slot on the global path.
                updateUpstreamUserDataSet();

                // 更新日志格式
                if (null == logFormatVersionFromCfg || logFormatVersionFromCfg.isEmpty()) {
                    isV2LogFormatApp = null;
                } else {
                    if (VALUE_LOG_FORMAT_VERSION_2.equals(logFormatVersionFromCfg)) {
                        isV2LogFormatApp = true;
                    } else {
                        isV2LogFormatApp = false;
                    }
                }
                // App value wins when non-null, so this can override a global "v2" setting.
                updateLogFormatVersion();
            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] Fail to update app config.", e);
            }
        }

        // Runs after either branch and outside its try, so ConfigServer sees the same Properties
        // even when the branch failed partway.
        ConfigServer.processConfig(prop, isGlobal);
    }

    /**
     * Absent or empty gives the default, which may be null. A non-integer, including one with
     * spaces such as " 5", is logged and also gives the default.
     */
    private static Integer parseIntegerConfig(Properties prop, String key, Integer defaultValue) {
        String value = prop.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
            return defaultValue;
        }
    }

    /**
     * Returns a primitive, so defaultValue is unboxed on fallback and must not be null; the only
     * caller passes DEFAULT_AWAKE_INTERVAL.
     */
    private static int parseIntConfig(Properties prop, String key, Integer defaultValue) {
        String value = prop.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
            return defaultValue;
        }
    }

    /**
     * Boolean.parseBoolean maps a case-insensitive "true" to true and any other text, such as
     * "yes" or "1", to false. Only an absent or empty value returns defaultValue, which may be
     * null.
     */
    private static Boolean parseBooleanConfig(Properties prop, String key, Boolean defaultValue) {
        String value = prop.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] " + key + " is illegal:" + value);
            return defaultValue;
        }
    }

    /**
     * Returns the raw value, or null when the key is absent or empty.
     */
    private static String parseStringConfig(Properties prop, String key, Boolean defaultValue) {
        String value = prop.getProperty(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Absent gives defaultValue; any present value, even empty, gives a new set. "".split(",")
     * yields one empty item, so RtDistributionProperty.parse is then called with "".
     */
    private static Set<RtDistributionProperty> parseRtDistributionProperty(Properties prop, String key,
                                        Set<RtDistributionProperty> defaultValue) {
        String value = prop.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        Set<RtDistributionProperty> res = new HashSet<RtDistributionProperty>();
        for (String one : value.split(COMMA_SEPARATOR)) {
            res.add(RtDistributionProperty.parse(one));
        }
        return res;
    }


    /**
     * Items are not trimmed: "a, b" gives {"a"," b"}. String.split drops trailing empty items, so
     * "a,b," gives {"a","b"}; an empty value gives {""}. An absent key returns defaultValue, which
     * callers use to signal "unset".
     */
    private static Set<String> parseSetConfig(Properties prop, String key, Set<String> defaultValue) {
        String value = prop.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return new HashSet<String>(Arrays.asList(value.split(COMMA_SEPARATOR)));
    }

    /**
     * Same splitting as parseSetConfig but keeps order and duplicates; Arrays.asList returns a
     * fixed-size list.
     */
    @SuppressWarnings("unused")
    private static List<String> parseListConfig(Properties prop, String key, List<String> defaultValue) {
        String value = prop.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Arrays.asList(value.split(COMMA_SEPARATOR));
    }

    /**
     * parse scenario
     */
    private static void parseScenarioConfig(Properties prop) {
        // Only the exact lowercase "false" matches. It swaps in a new empty map and returns, so a
        // scenario key in the same config is ignored.
        String scenarioEnable = prop.getProperty("scenarioEnable");
        if (scenarioEnable != null && scenarioEnable.equals("false")) {
            scenarioMapping = new ConcurrentHashMap<String, String>(SCENARIO_MAX_SIZE);
            EagleEye.selfLog("[INFO] Scenario enable is false, clear all scenarios.");
            return;
        }

        // An absent scenario key leaves the current mapping as it is; entries are added or
        // overwritten by later configs but are removed only by scenarioEnable=false.
        String scenario = prop.getProperty("scenario");
        if (scenario == null || scenario.isEmpty()) {
            return;
        }

        // Format "service,scenario;service,scenario". Example: "s1,a;bad;,b;s2,c" maps s1→a and
        // s2→c. "bad" has no comma and ",b" has an empty service name, so both are logged and
        // skipped. Extra parts are ignored, so "s,a,x" maps s→a.
        String[] scenarioList = scenario.split(SEMICOLON_SEPARATOR);
        for (String one : scenarioList) {
            // The cap is checked before each entry, so once 256 entries exist even an overwrite of
            // an existing service stops the loop.
            if (scenarioMapping.size() >= SCENARIO_MAX_SIZE) {
                EagleEye.selfLog("[WARN] Scenario config reached the max size.");
                break;
            }
            if (!one.contains(COMMA_SEPARATOR)) {
                EagleEye.selfLog("[WARN] Scenario config is illegal, content:" + one);
                continue;
            }
            String[] oneConfig = one.split(COMMA_SEPARATOR);
            // A value like "s," splits into a single item, because trailing empties are dropped,
            // and is rejected here even though it contains a comma.
            if (oneConfig.length < 2) {
                EagleEye.selfLog("[WARN] Scenario config is illegal, content:" + one);
                continue;
            }
            if (oneConfig[0] == null || oneConfig[0].isEmpty()) {
                EagleEye.selfLog("[WARN] Service name is null, content:" + one);
                continue;
            }
            if (oneConfig[1] == null || oneConfig[1].isEmpty()) {
                EagleEye.selfLog("[WARN] Scenario name is null, content:" + one);
                continue;
            }
            scenarioMapping.put(oneConfig[0], oneConfig[1]);
        }

        EagleEye.selfLog("[INFO] Finish updating scenario config, size: " + scenarioMapping.size());
    }

    /******************************************************************************************************
     * OnlineCode
     ******************************************************************************************************/
    /**
     * 处理OnlineCode配置
     */
    private static void processOnlineCodeConfig(Properties prop, boolean isGlobal) {
        // The on/off switch is applied before the arguments, so arguments from the same app config
        // reach the viewer after it has been enabled or disabled.
        processOnlineCodeSwitcher(prop);
        processOnlineCodeArguments(prop, isGlobal);
    }

    /**
     * 处理OnlineCode开关配置
     */
    private static void processOnlineCodeSwitcher(Properties prop) {
        // An absent key leaves the viewer unchanged; any value other than a case-insensitive
        // "true" disables it.
        String flagStr = prop.getProperty("enableOnlineCode");
        if (flagStr == null) {
            return;
        }
        boolean enable = Boolean.parseBoolean(flagStr);
        if (enable) {
            OnlineCodeViewer.getSingleton().enableOnlineCode();
        } else {
            OnlineCodeViewer.getSingleton().disableOnlineCode();
        }
    }

    /**
     * 处理OnlineCode参数配置
     */
    private static void processOnlineCodeArguments(Properties prop, boolean isGlobal) {
        // Arguments from global config are always ignored; only application config can pass them
        // to the viewer.
        String flagStr = prop.getProperty("onlineCodeArguments");
        // OnlineCode参数只能在应用级别生效
        if (isGlobal || flagStr == null) {
            return;
        }
        EagleEye.selfLog("[INFO] OnlineCode arguments receive value: " + flagStr);
        OnlineCodeViewer.getSingleton().processArguments(flagStr);
    }

    /**
     * Null or empty text gives empty Properties, so every key reads as absent. An IOException is
     * logged and whatever was loaded so far is returned; other exceptions from Properties.load
     * propagate to the caller.
     */
    private static Properties str2Prop(String content) {
        Properties prop = new Properties();
        if (null == content || content.isEmpty()) {
            return prop;
        }
        try {
            prop.load(new StringReader(content));
        } catch (IOException e) {
            EagleEye.selfLog("[ERROR] Can't parse the config, content:" + content, e);
        }
        return prop;
    }

    /**
     * Returns the live map, not a copy, so callers see later additions from parseScenarioConfig.
     */
    public static Map<String, String> getScenarioMapping() {
        return scenarioMapping;
    }

    /**
     * The given map becomes the target that later scenario updates write into, and the 256-entry
     * cap is counted against its size.
     */
    public static void setScenarioMapping(Map<String, String> scenarioMapping) {
        EagleEyeConfig.scenarioMapping = scenarioMapping;
    }

    /**
     * Set only in the app branch of updateConfig; true until an app config raises the flush
     * interval above the default.
     */
    public static boolean isAwakeStrategyEnable() {
        return awakeStrategyEnable;
    }

    /**
     * App-only value, never below DEFAULT_AWAKE_INTERVAL because updateConfig raises smaller
     * values.
     */
    public static int getAwakeInterval() {
        return awakeInterval;
    }

    /**
     * temp push function
     */
    public synchronized static boolean updateLogPush(String configInfo) {
        EagleEye.selfLog("receive updateLogPush configInfo : " + configInfo);
        // Becomes false only when JSON parsing throws or the outer catch fires. A parse that
        // yields null returns true with nothing changed.
        boolean result = true;

        try {
            PushInfoConfig pushInfoConfigObject = null;
            try {
                // Parsing is wrapped separately so that a bad JSON text is logged and leaves
                // pushInfoConfigObject null, which skips every update below.
                pushInfoConfigObject = JSON.parseObject(configInfo, PushInfoConfig.class);
            } catch (Throwable e) {
                EagleEye.selfLog("parse updateLogPush json error!", e);
                result = false;
            }
            if (pushInfoConfigObject != null) {
                Map<String, PushPathConfig> tempPathConfig = new ConcurrentHashMap<String, PushPathConfig>();
                // load push objects
                List<PushConfig> generalApps = pushInfoConfigObject.getGeneralApps();
                // A null getGeneralApps list throws here; the outer catch then returns false, and
                // the push source is not replaced.
                for (PushConfig pushConfig : generalApps) {
                    // The current app is identified by the project.name system property and
                    // compared with each listed app name.
                    String currentAppName = EagleEyeCoreUtils.getSystemProperty("project.name");
                    List<String> apps = pushConfig.getApps();
                    for (String appName : apps) {
                        if (StringUtils.equals(appName, currentAppName)) {
                            EagleEye.selfLog("Match push rules.." + ":" + JSON.toJSONString(pushConfig.getPaths()));
                            // 获取时间戳
                            DynamicMonitorProcesser.timestamp = pushInfoConfigObject.getTimestamp();
                            EagleEye.selfLog("refresh timestamp:" + DynamicMonitorProcesser.timestamp);

                            List<PushPathConfig> pushPathConfigs = pushConfig.getPaths();
                            if (pushPathConfigs != null) {
                                for (PushPathConfig pushPathConfig : pushPathConfigs) {
                                    try {
                                        // Keyed by file path, so a later entry with the same path
                                        // replaces an earlier one; a failure on one entry is
                                        // swallowed so that the others are still kept.
                                        tempPathConfig.put(pushPathConfig.getFilePath(), pushPathConfig);
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                            // Stops scanning this PushConfig's app names after the first match.
                            // The outer loop continues, so path lists from several matching
                            // PushConfigs are merged.
                            break;
                        }
                    }
                }
                // temp push logic
                StatDimensionApps statDimensionApps = pushInfoConfigObject.getTempDimensions();
                // When tempDimensions is absent, DynamicMonitorProcesser keeps its previous
                // temp-push state.
                if (statDimensionApps != null) {
                    // Host, port and URL are copied whenever tempDimensions exists, even if this
                    // app has no entry in it.
                    DynamicMonitorProcesser.statlogHost = statDimensionApps.getStatlogHost();
                    DynamicMonitorProcesser.statlogPort = statDimensionApps.getStatlogPort();
                    DynamicMonitorProcesser.statlogUrl = statDimensionApps.getStatlogUrl();
                    HashMap<String, List<StatDimension>> appMaps = statDimensionApps.getStats();
                    String currentAppName = EagleEyeCoreUtils.getSystemProperty("project.name");
                    // Only the entry keyed by this app's project.name counts. Example: stats
                    // {"appA":[...]} with project.name=appB clears temp push.
                    if (appMaps != null && appMaps.get(currentAppName) != null) {
                        List<StatDimension> statDimensions = appMaps.get(currentAppName);
                        EagleEye.selfLog("[INFO] match temp push.." + JSON.toJSONString(statDimensions));
                        // 配置推送条目
                        Set<String> serviceSet = new HashSet<String>();
                        Set<String> methodSet = new HashSet<String>();
                        // Service and method names go into separate sets, so pairings are lost.
                        // Example: (A,m1) and (B,m2) give services {A,B} and methods {m1,m2}.
                        for (StatDimension statDimension : statDimensions) {
                            serviceSet.add(statDimension.getServiceName());
                            methodSet.add(statDimension.getMethodName());
                        }
                        // Both sets are assigned before isTempPushEnable is set to true, in that
                        // order.
                        DynamicMonitorProcesser.serviceNames = serviceSet;
                        DynamicMonitorProcesser.methodNames = methodSet;
                        DynamicMonitorProcesser.isTempPushEnable = true;
                    } else {
                        // Empty sets are assigned before the switch is turned off, mirroring the
                        // enable path.
                        EagleEye.selfLog("[INFO] clear temp push..");
                        // 清空推送
                        Set<String> serviceSet = new HashSet<String>();
                        Set<String> methodSet = new HashSet<String>();
                        DynamicMonitorProcesser.serviceNames = serviceSet;
                        DynamicMonitorProcesser.methodNames = methodSet;
                        DynamicMonitorProcesser.isTempPushEnable = false;
                    }
                }
                // Runs even when no app matched, in which case the push sources are replaced with
                // an empty map; setUpdated is called after the sources are swapped.
                LogPushController.updateLogPushSource(tempPathConfig);
                LogPushController.setUpdated();
            }
        } catch (Throwable e) {
            EagleEye.selfLog("update push config error!", e);
            result = false;
        }

        return result;

    }

    /**
     * 应用级推送配置更新，与updateLogPush相同
     */
    public synchronized static boolean appUpdateLogPush(String configInfo) {
        // Both methods lock the class monitor, and Java monitors are reentrant, so calling
        // updateLogPush from here cannot deadlock.
        return updateLogPush(configInfo);
    }

    /**
     * Exact-match lookup in the current union of global and app keys; an empty set, the starting
     * state, always returns false.
     */
    public static boolean isUpstreamUserData(String key) {
        if (upstreamUserDataSet.contains(key)) {
            return true;
        }
        return false;
    }
}
