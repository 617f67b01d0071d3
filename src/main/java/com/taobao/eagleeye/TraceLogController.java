/*
 * Keeps one shared registry of trace loggers keyed by logger name, creating each logger from its
 * builder the first time that name is asked for. Readers get a read-only view of the same
 * registry.
 */
package com.taobao.eagleeye;

import java.util.Collections;
import java.util.Map;

/**
 * utility class for managing trace-loggers
 */
class TraceLogController {

    private final static Map<String , TraceLogger> traceLoggers = new NonBlockingHashMap<String, TraceLogger>();

    static TraceLogger createLoggerIfNotExists(TraceLoggerBuilder builder){
        String loggerName = builder.getLoggerName();
        TraceLogger traceLogger = traceLoggers.get(loggerName);
        // Lock-free lookup first; the lock is taken only on a miss, and the name is checked again
        // inside it so two racing callers cannot both build and register a logger for one name.
        if (traceLogger == null) {
            //Lock can be reentrant, it is ok.
            synchronized (TraceLogController.class) {
                if ((traceLogger = traceLoggers.get(loggerName)) == null) {
                    traceLogger = builder.create();
                    traceLoggers.put(loggerName, traceLogger);
                    EagleEye.selfLog("[INFO] created traceLogger[" + traceLogger.getLoggerName() + "]: " + traceLogger.getAppender());
                }
            }
        }
        return traceLogger;
    }

    static Map<String, TraceLogger> getAllTraceLoggers(){
        // Unmodifiable wrapper over the live map, so later registrations show through to callers.
        return Collections.unmodifiableMap(traceLoggers);
    }

    private TraceLogController(){}
}
