/*
 * Exposes the trace-logger registry from TraceLogController as a Pandolet service named
 * "TraceLog", with operations to list logger names, describe one logger's appender and list every
 * logger's output location. Each operation reads the registry at call time; responses are built
 * with the response builder from the inherited pandoletService.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.Map;
import java.util.Set;

/**
 * Pandolet of TraceLog
 */
public class TraceLogPandolet extends PandoletSupport {

    @Override
    public String getName() {
        return "TraceLog";
    }

    @Service
    public String[] getAvailableLoggers(){
        Set<String> trans = TraceLogController.getAllTraceLoggers().keySet();
        // Copies the key set into an array at call time, so loggers registered afterwards are not
        // included.
        return trans.toArray(new String[trans.size()]);
    }

    @Service
    public PandoletResponse getLoggerConfig(@Parameter(name = "loggerName") String loggerName){
        // A blank or whitespace-only name fails with an exception rather than a 404 response.
        if (loggerName == null || loggerName.trim().isEmpty()) throw new IllegalStateException("request parameter logger-name is either null or empty");
        ResponseBuilder builder = pandoletService.createResponseBuilder();
        // The name is looked up as given, not trimmed, so " foo" will not match "foo".
        TraceLogger logger =  TraceLogController.getAllTraceLoggers().get(loggerName);
        // status is called twice: once with the numeric code, then with the message text.
        if (logger == null) return builder.status(404).status("logger not found").build();
        return builder.status(200)
                .status("success")
                .name("loggerName")
                .stringValue(new String[]{logger.getLoggerName()})
                .name("appenderClass")
                .stringValue(new String[]{logger.getAppender().getClass().getName()})
                .name("outputLocation")
                .stringValue(new String[]{logger.getAppender().getOutputLocation()})
                .build();
    }
    
    @Service
    public PandoletResponse getAllLoggerLocations(){
        Map<String, TraceLogger> loggerMap = TraceLogController.getAllTraceLoggers();
        ResponseBuilder builder = pandoletService.createResponseBuilder();
        builder.status(200).status("success");
        // Each logger adds one name/value pair of its name and output location; with no loggers
        // the response carries only the success status.
        for (Map.Entry<String , TraceLogger> entry : loggerMap.entrySet()){
            builder.name(entry.getKey())
                    .stringValue(new String[]{entry.getValue().getAppender().getOutputLocation()});
        }
        return builder.build();
    }
}
