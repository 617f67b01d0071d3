/*
 * Shared base for middleware metric reporters: each subclass implements reportMetrics, builds
 * MetricName keys from a context and passes them to one of the protected recorders. The recorders
 * look up a FastCompass, Compass or ClusterHistogram from MetricManager by group and name and
 * record the context's span1 into it. Success or error is decided by comparing the context's
 * resultCode with a success code that the caller supplies. The class also holds the metric names,
 * tag keys, group names and code sets the reporters use. Static URL helpers cut a host or path out
 * of a URL and can mask segments with "*" according to the shared HOST_PATTERN and PATH_PATTERN
 * arrays.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.ClusterHistogram;
import com.alibaba.metrics.Compass;
import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.ReservoirType;
import com.alibaba.metrics.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class MetricStatFunc {

    /**
     * Implementations in this package build their MetricName keys from ctx and hand them to
     * setCompassQuantity with a group name and the success code "00".
     */
    public abstract void reportMetrics(AbstractContext ctx);

    protected void setCompassQuantity(AbstractContext ctx, String groupName, String successCode,
                                      MetricName... metricNames) {
        // A blank success code makes the whole call a no-op, so nothing is recorded for any name.
        if (EagleEyeCoreUtils.isBlank(successCode)) {
            return;
        }
        // A blank resultCode counts as success, and only a non-blank code that differs from
        // successCode is an error: with successCode "00", a resultCode of "00" or null records
        // SUCCESS, while "01" records ERROR.
        if (!StringUtils.isBlank(ctx.resultCode) && !successCode.equals(ctx.resultCode)) {
            for (MetricName metricName : metricNames) {
                // Null names are skipped, which lets callers pass an optional name, such as an
                // absent dpath metric, as null.
                if (metricName != null) {
                    FastCompass compass = MetricManager.getFastCompass(groupName, metricName);
                    // record takes the span and a result label, and the label is always one of the
                    // two constants SUCCESS or ERROR.
                    compass.record(ctx.span1, ERROR);
                }
            }
        } else {
            for (MetricName metricName : metricNames) {
                if (metricName != null) {
                    FastCompass compass = MetricManager.getFastCompass(groupName, metricName);
                    compass.record(ctx.span1, SUCCESS);
                }
            }
        }
    }

    /**
     * This overload records into a Compass that uses a BUCKET reservoir, and it passes span1 as
     * milliseconds.
     */
    protected void setCompassQuantity(LocalContext_inner ctx, String groupName, String successCode,
                                      MetricName... metricNames) {
        // The same no-op rule applies to a blank success code.
        if (EagleEyeCoreUtils.isBlank(successCode)) {
            return;
        }
        // Here only an exact match is a success, so a null or blank resultCode takes the failure
        // branch, unlike the AbstractContext overload.
        if (successCode.equals(ctx.resultCode)) {
            for (MetricName metricName : metricNames) {
                Compass compass = MetricManager.getCompass(groupName, metricName, ReservoirType.BUCKET);
                compass.update(ctx.span1, TimeUnit.MILLISECONDS, true, null, null);
            }
        } else {
            for (MetricName metricName : metricNames) {
                Compass compass = MetricManager.getCompass(groupName, metricName, ReservoirType.BUCKET);
                // On failure the context's resultCode itself is passed to the compass as the error
                // code, so "01" and "02" are kept apart.
                compass.update(ctx.span1, TimeUnit.MILLISECONDS, false, ctx.resultCode, null);
            }
        }
    }

    protected void setClusterQuantity(AbstractContext ctx, String groupName, String successCode,
                                      MetricName... metricNames) {

        // A null context records nothing; otherwise every call records its span, whatever the
        // result code.
        if (ctx == null) {
            return;
        }
        for (MetricName metricName : metricNames) {
            // Each name gets a histogram built on the shared NOTIFY_METAQ_BUCKET boundaries.
            ClusterHistogram ch = MetricManager.getClusterHistogram(groupName, metricName, NOTIFY_METAQ_BUCKET);
            ch.update(ctx.span1);
        }
    }

    /* HSF */
    public static final String SERVICE = "service";
    /**
     * SERVICE, METHOD and DPATH are tag keys; the HSF reporters tag the per-method metric with
     * service and method, and use DPATH both as the EagleEye user-data key they read and as the
     * tag key they write.
     */
    public static final String METHOD = "method";
    public static final String DPATH = "dpath_env";

    public static final String HSF_GROUP = "hsf";

    public static final String HSF_PROVIDER_SERVICE_METHOD = "middleware.hsf.provider.service.method";
    public static final String HSF_CONSUMER_SERVICE_METHOD = "middleware.hsf.consumer.service.method";
    public static final String HSF_PROVIDER_SERVICE = "middleware.hsf.provider.service";
    public static final String HSF_CONSUMER_SERVICE = "middleware.hsf.consumer.service";
    public static final String HSF_PROVIDER = "middleware.hsf.provider";
    public static final String HSF_CONSUMER = "middleware.hsf.consumer";

    /**
     * The HSF reporters put these in place of a null service or method name, so those tag values
     * are never null.
     */
    public static final String HSF_CONSUMER_SERVICE_NULL = "hsf_consumer_service_null";
    public static final String HSF_PROVIDER_SERVICE_NULL = "hsf_provider_service_null";
    public static final String HSF_CONSUMER_METHOD_NULL = "hsf_consumer_method_null";
    public static final String HSF_PROVIDER_METHOD_NULL = "hsf_provider_method_null";

    /* NOTIFY */
    public static final String NOTIFY_GROUP_ID = "group_id";
    public static final String NOTIFY_TOPIC = "topic";

    public static final String NOTIFY_GROUP = "notify";
    public static final String NOTIFY_METHOD_SPLIT = ":";

    public static final String NOTIFY_SEND = "middleware.notify.send";
    public static final String NOTIFY_RECEIVE = "middleware.notify.receive";
    public static final String NOTIFY_SEND_CLUSTER = "middleware.notify.send.cluster";
    public static final String NOTIFY_RECEIVE_CLUSTER = "middleware.notify.receive.cluster";
    public static final String NOTIFY_SEND_GROUPID = "middleware.notify.send.group_id";
    public static final String NOTIFY_RECEIVE_GROUPID = "middleware.notify.receive.group_id";
    public static final String NOTIFY_SEND_TOPIC = "middleware.notify.send.topic";
    public static final String NOTIFY_RECEIVE_TOPIC = "middleware.notify.receive.topic";
    public static final String NOTIFY_SEND_TOPIC_CLUSTER = "middleware.notify.send.topic.cluster";
    public static final String NOTIFY_RECEIVE_TOPIC_CLUSTER = "middleware.notify.receive.topic.cluster";

    public static final String NOTIFY_SEND_PREFIX = "send";
    public static final String NOTIFY_RECEIVE_PREFIX = "recv";

    public static final String NOTIFY_GROUP_NULL = "notify_group_null";
    public static final String NOTIFY_TOPIC_NULL = "notify_topic_null";

    /* METAQ */
    public static final String METAQ_GROUP_ID = "group_id";
    /**
     * The tag key string here is the same as NOTIFY_GROUP_ID, "group_id".
     */
    public static final String METAQ_TOPIC = "topic";
    public static final String METAQ_GROUP = "metaq";
    public static final String METAQ_METHOD_SPLIT = ":";

    public static final String METAQ_SEND = "middleware.metaq-clnt.send";
    public static final String METAQ_RECEIVE = "middleware.metaq-clnt.receive";
    public static final String METAQ_SEND_CLUSTER = "middleware.metaq-clnt.send.cluster";
    public static final String METAQ_RECEIVE_CLUSTER = "middleware.metaq-clnt.receive.cluster";
    public static final String METAQ_SEND_GROUPID = "middleware.metaq-clnt.send.group_id";
    public static final String METAQ_RECEIVE_GROUPID = "middleware.metaq-clnt.receive.group_id";
    public static final String METAQ_SEND_TOPIC = "middleware.metaq-clnt.send.topic";
    public static final String METAQ_RECEIVE_TOPIC = "middleware.metaq-clnt.receive.topic";
    public static final String METAQ_SEND_TOPIC_CLUSTER = "middleware.metaq-clnt.send.topic.cluster";
    public static final String METAQ_RECEIVE_TOPIC_CLUSTER = "middleware.metaq-clnt.receive.topic.cluster";
    public static final String METAQ_SEND_SERVICE_NAME = "MQSend";
    public static final String METAQ_RECEIVE_SERVICE_NAME = "MQRecv";

    public static final String METAQ_GROUP_NULL = "metaq_group_null";
    public static final String METAQ_TOPIC_NULL = "metaq_topic_null";

    /* TDDL */
    public static final String TDDL_TABLE = "table";
    public static final String TDDL_GROUP = "tddl";
    public static final String TDDL_SERVICE_SPLIT = ":";
    public static final String TDDL_QUERY = "QUERY";
    public static final String TDDL_UPDATE = "UPDATE";
    public static final String TDDL_INSERT = "INSERT";
    public static final String TDDL_DELETE = "DELETE";

    public static final String TDDL_READ = "middleware.tddl.read";
    public static final String TDDL_WRITE = "middleware.tddl.write";

    public static final String TDDL_READ_TABLE = "middleware.tddl.read.table";
    public static final String TDDL_WRITE_TABLE = "middleware.tddl.write.table";

    public static final String TDDL_TABLE_NULL = "tddl_table_null";

    /* TAIR */
    public static final String TAIR_GROUP_ID = "group";
    public static final String TAIR_GROUP = "tair";

    /**
     * Both sets are filled once in the static block below, and lookups are exact string matches,
     * so "0" is in TAIR_OK_CODE_SET but "00" is not.
     */
    public static final Set<String> TAIR_OK_CODE_SET = new HashSet<String>();
    public static final Set<String> TAIR_SUCCESS_CODE_SET = new HashSet<String>();
    static {
        TAIR_OK_CODE_SET.add("0");
        TAIR_OK_CODE_SET.add("-3966");
        TAIR_OK_CODE_SET.add("-3969");
        TAIR_OK_CODE_SET.add("-5201");
        TAIR_OK_CODE_SET.add("-5202");

        TAIR_SUCCESS_CODE_SET.add("1");
        TAIR_SUCCESS_CODE_SET.add("2");
        TAIR_SUCCESS_CODE_SET.add("3");
        TAIR_SUCCESS_CODE_SET.add("-10");
        TAIR_SUCCESS_CODE_SET.add("-13");
        TAIR_SUCCESS_CODE_SET.add("-20004");
        TAIR_SUCCESS_CODE_SET.add("-20005");
        TAIR_SUCCESS_CODE_SET.add("-3974");
        TAIR_SUCCESS_CODE_SET.add("-3975");
        TAIR_SUCCESS_CODE_SET.add("-3976");
        TAIR_SUCCESS_CODE_SET.add("-3983");
        TAIR_SUCCESS_CODE_SET.add("-3988");
        TAIR_SUCCESS_CODE_SET.add("-3993");
        TAIR_SUCCESS_CODE_SET.add("-3997");
        TAIR_SUCCESS_CODE_SET.add("-3998");
        TAIR_SUCCESS_CODE_SET.add("-4101");
        TAIR_SUCCESS_CODE_SET.add("-5115");
        TAIR_SUCCESS_CODE_SET.add("-5119");
        TAIR_SUCCESS_CODE_SET.add("-6000");
    }

    public static final String TAIR_READ = "middleware.tair.read";
    public static final String TAIR_WRITE = "middleware.tair.write";
    public static final String TAIR_READ_GROUP = "middleware.tair.read.group";
    public static final String TAIR_WRITE_GROUP = "middleware.tair.write.group";

    /**
     * Operation names are split into read and write sets, and membership is case-sensitive, so
     * "get" is a read while "GET" is in neither set.
     */
    public static final Set<String> TAIR_READ_CODE = new HashSet<String>();
    public static final Set<String> TAIR_WRITE_CODE = new HashSet<String>();
    static {
        Collections.addAll(TAIR_READ_CODE, "get", "mget", "getRange", "prefixGet", "prefixGets");
        Collections.addAll(TAIR_WRITE_CODE, "put", "delete", "mdelete", "invalid", "minvalid", "incr", "decr",
                "setCount", "prefixPut", "prefixPuts", "prefixDelete", "prefixDeletes", "prefixInvalid", "prefixIncr",
                "prefixDecr");
    }

    public static final String TAIR_GROUP_NULL = "tair_group_null";
    public static final String TAIR_HIT_FIELD = "hit";

    /* TOMCAT */
    public static final String TOMCAT_REQUEST = "middleware.tomcat.http.request";
    public static final String TOMCAT_REQUEST_PATH = "middleware.tomcat.http.request.path";
    public static final String TOMCAT_GROUP = "tomcat";
    public static final String TOMCAT_PATH = "path";
    public static final int TOMCAT_ERROR_CODE = 400;
    public static final String TOMCAT_ILLEGAL_PATH = "illegal_path";

    /**
     * The system property is read once when the class initialises; any value other than "true",
     * ignoring case, yields false, and later changes to the property have no effect.
     */
    public static final boolean TOMCAT_PATH_SWITCH = Boolean.parseBoolean(System.getProperty("com.taobao.eagleeye.tomcat_path_switch", "false"));

    /**
     * These are shared, mutable masking patterns read by getHostFromPath and getUrlFromPath, where
     * a "*" at index i masks segment i; a null or empty array turns masking off.
     */
    public static String[] HOST_PATTERN = null;
    public static String[] PATH_PATTERN = null;

    /**
     * The lengths are kept apart from the arrays and bound how many pattern entries are consulted,
     * so each must not exceed its array's length or the helpers index past the array end.
     */
    public static int HOST_PATTERN_LENGTH = 0;
    public static int PATH_PATTERN_LENGTH = 0;

    public static final String LOCAL = "middleware.local";
    public static final String LOCAL_GROUP = "local";

    public static final String LOCAL_CLASS = "middleware.local.class";
    public static final String LOCAL_CLASS_METHOD = "middleware.local.class.method";

    /**
     * SUCCESS and ERROR are the labels that setCompassQuantity hands to FastCompass.record.
     */
    public static final String SUCCESS = "success";
    public static final String HIT = "hit";
    public static final String ERROR = "error";

    /**
     * Every histogram made by setClusterQuantity shares these bucket boundaries, so editing them
     * changes all of those histograms at once.
     */
    public static final long NOTIFY_METAQ_BUCKET[] = {
        10, 20, 50, 75, 100, 150, 200, 250, 300, 350, 400,
        500};



    /**
     * Returns null for a blank url; otherwise it returns the text between the scheme and the next
     * "/", masked by HOST_PATTERN.
     */
    public static String getHostFromPath(String url) {
        String host = null;
        if (EagleEyeCoreUtils.isNotBlank(url)) {
            // The first "http" anywhere in the string marks the scheme, and without one the host
            // is taken from index 0.
            int start = url.indexOf("http");
            if (start < 0) {
                start = 0;
            } else {
                start += url.startsWith("https", start) ? 8 : 7;
            }
            int end = url.indexOf("/", start);
            if (end < 0) {
                end = url.length();
            }
            host = url.substring(start, end);
        }
        if (HOST_PATTERN != null && HOST_PATTERN.length > 0) {
            String[] hostChips = null;
            if (EagleEyeCoreUtils.isNotBlank(host)) {
                hostChips = host.split("\\.");
                int length = hostChips.length;
                for (int i = 0; i < length; i++) {
                    // A label is replaced only when its index is within HOST_PATTERN_LENGTH and
                    // that pattern entry is "*", and other entries leave the label as is: pattern
                    // {"*","b"} with length 2 turns "a.b.com" into "*.b.com".
                    if (i <= HOST_PATTERN_LENGTH - 1 && "*".equals(HOST_PATTERN[i])) {
                        hostChips[i] = "*";
                    }
                }
                // The labels are joined without a leading dot; a null or blank host skips this
                // block and is returned unchanged.
                host = stringJoinerWithoutPrefix(".", hostChips);
            }
        }
        return host;
    }

    /**
     * Returns the URL path with any query cut off and a leading slash, optionally trimmed and
     * masked by PATH_PATTERN; a blank url gives null.
     */
    public static String getUrlFromPath(String url) {
        String path = null;
        if (EagleEyeCoreUtils.isNotBlank(url)) {
            int start = url.indexOf("http");
            if (start < 0) {
                // Without a scheme the first character is taken to be the leading "/" and is
                // dropped by start + 1 below, so "/a/b" gives "a/b".
                start = 0;
            } else {
                start = url.indexOf("/", 8);
            }

            // The query is cut at the first "?", which is index 18 in that example, so the path
            // becomes "a/b/c".
            int end = url.indexOf("?");
            if (end < 0) {
                end = url.length();
            }
            path = start < 0 ? "" : url.substring(start + 1, end); // no slash after the host: no path
        }
        if (PATH_PATTERN != null && PATH_PATTERN.length > 0) {
            String[] pathChips = null;
            if (EagleEyeCoreUtils.isNotBlank(path)) {
                pathChips = path.split("/");
                int length = pathChips.length;
                // Only the first PATH_PATTERN_LENGTH segments are kept, and one extra slot holds
                // "*" when later segments were cut off.
                int minLength = length > PATH_PATTERN_LENGTH ? PATH_PATTERN_LENGTH : length;
                String[] result = new String[minLength + 1];

                for (int i = 0; i < length && i < minLength; i++) {
                    // A "*" entry masks the segment, and any other entry keeps the segment as
                    // written.
                    if ("*".equals(PATH_PATTERN[i])) {
                        result[i] = "*";
                    } else {
                        result[i] = pathChips[i];
                    }
                }
                if (length > minLength) {
                    result[minLength] = "*";
                }
                // stringJoiner supplies the leading slash; a blank path skips this block and comes
                // back as "" or null with no slash.
                path = stringJoiner("/", result);
            }
        } else if (path != null) {
            path = "/" + path;
        }
        return path;
    }

    public static String stringJoiner(String split, String[] chips) {
        StringBuilder sb = new StringBuilder();
        if (chips != null && chips.length > 0) {
            for (String chip : chips) {
                if (chip != null) {
                    sb.append(split).append(chip);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Puts split only between elements and appends every element through StringBuilder.append:
     * {"*","b","com"} with "." gives "*.b.com", and null or empty input gives "".
     */
    public static String stringJoinerWithoutPrefix(String split, String[] chips) {
        StringBuilder sb = new StringBuilder();
        if (chips != null && chips.length > 0) {
            int length = chips.length;
            for (int i = 0; i < length - 1; i++) {
                sb.append(chips[i]).append(split);
            }
            sb.append(chips[length - 1]);
        }
        return sb.toString();
    }
}
