package com.taobao.eagleeye;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dumps: the parameters of a traced call, kept until the call ends and written when the soft dump asks for it,
 * and the snapshots of the thread profiler
 */
final class AtpTraceClient {
    private static final TraceLogger dumpLogger = TraceLogController.createLoggerIfNotExists(new TraceLoggerBuilder("eagleeye-dump"));

    private static volatile boolean enableForceLogDump = false;

    private AtpTraceClient() {}

    static void setEnableForceLogDump(boolean enable) {
        enableForceLogDump = enable;
    }

    static boolean getEnableForceLogDump() {
        return enableForceLogDump;
    }

    /**
     * keeps the parameters of the traced call as the "_DUMP_ARGS" attachment (type, name, data, params),
     * when dumps are configured or forced
     */
    static void dumpParams(RpcContext_inner ctx, Object[] params) {
        if (ctx == null || !(EagleEyeConfig.isDump() || enableForceLogDump)) {
            return;
        }
        ctx.putAttachment("_DUMP_ARGS", new Object[]{"params", ctx.getTraceName(), params, new Object[0]});
    }

    /**
     * writes one dump line: time|traceId|rpcId|type|name|data|params
     */
    static void doHardDump(AbstractContext ctx, String type, String name, Object data, Object... params) {
        StringBuilder sb = new StringBuilder(256);
        appendHead(sb, '|', ctx, type, name);
        sb.append(JSON.toJSONString(data)).append('|').append(JSON.toJSONString(params)).append("\r\n");
        dumpLogger.getAppender().append(sb.toString());
    }

    /**
     * writes one line to the logger: time|traceId|rpcId|type|name|props|item;item;... where each item holds the
     * {@link JSONDumpField} fields of one object of the list. With onlySampled, a context that is not sampled
     * writes nothing.
     */
    static void doHardDump(TraceLogger logger, boolean onlySampled, char itemDelimiter, char delimiter,
                           AbstractContext ctxOrNull, String type, String name, List<?> data, Map<String, ?> props) {
        if (onlySampled && ctxOrNull != null && !ctxOrNull.isTraceSampled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(1024);
        appendHead(sb, delimiter, ctxOrNull, type, name);
        sb.append(JSON.toJSONString(props)).append(delimiter);
        for (int i = 0; i < data.size(); i++) {
            if (i > 0) {
                sb.append(itemDelimiter);
            }
            sb.append(JSON.toJSONString(dumpFields(data.get(i))));
        }
        sb.append("\r\n");
        logger.getAppender().append(sb.toString());
    }

    private static void appendHead(StringBuilder sb, char delimiter, AbstractContext ctx, String type, String name) {
        sb.append(System.currentTimeMillis()).append(delimiter)
                .append(ctx != null ? ctx.traceId : "").append(delimiter)
                .append(ctx != null ? ctx.rpcId : "").append(delimiter)
                .append(type).append(delimiter)
                .append(name).append(delimiter);
    }

    private static Map<String, Object> dumpFields(Object item) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JSONDumpField dumpField = field.getAnnotation(JSONDumpField.class);
                if (dumpField != null) {
                    try {
                        field.setAccessible(true);
                        fields.put(dumpField.name(), field.get(item));
                    } catch (IllegalAccessException e) {
                        // not readable, left out
                    }
                }
            }
        }
        return fields;
    }
}
