/*
 * Exposes EagleEye switches, sampling, index export and listener management as Pandolet services,
 * each method delegating to EagleEye or EagleEyeContextListenerController. The turn* and set*
 * methods return true once the delegated call returns, so that result only confirms the call
 * completed.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.List;

public class EagleEyeControlPandolet extends PandoletSupport {

    @Service
    public String getEagleEyeClassLocation() {
        return EagleEye.CLASS_LOCATION;
    }

    @Service
    public boolean isBizOff() {
        return EagleEye.isBizOff();
    }

    @Service
    public boolean turnBizOff() {
        EagleEye.turnBizOff();
        return true;
    }

    @Service
    public boolean turnBizOn() {
        EagleEye.turnBizOn();
        return true;
    }

    @Service
    public boolean isRpcOff() {
        return EagleEye.isRpcOff();
    }

    @Service
    public boolean turnRpcOff() {
        EagleEye.turnRpcOff();
        return true;
    }

    @Service
    public boolean turnRpcOn() {
        EagleEye.turnRpcOn();
        return true;
    }

    @Service
    public boolean isLogDumpEnabled() {
        return EagleEye.isLogDumpEnabled();
    }

    @Service
    public boolean setLogDumpEnabled(@Parameter(name = "enable") boolean enable) {
        EagleEye.setLogDumpEnabled(enable);
        return true;
    }

    @Service
    public int getSamplingInterval() {
        return EagleEye.getSamplingInterval();
    }

    @Service
    public boolean setSamplingInterval(@Parameter(name = "interval") int interval) {
        // The interval is passed on as given; the 1 to 9999 check made by the config script's
        // setSamplingInterval command is not applied here.
        EagleEye.setSamplingInterval(interval);
        return true;
    }

    @Service
    public String exportIndexes() {
        return EagleEye.exportIndexes();
    }
    
    @Service
    public boolean removeListener(@Parameter(name = "name") String name) {
        // Returns false when no registered listener has that class simple name.
        return EagleEyeContextListenerController.removeListener(name);
    }
    
    @Service
    public PandoletResponse listListeners() {
        List<EagleEyeContextListener> listeners = EagleEyeContextListenerController.getListeners();
        ResponseBuilder builder = pandoletService.createResponseBuilder();
        
        // Sets the numeric status code and then the status text. Each listener then adds one entry
        // keyed by its class simple name with its source as the value, in the list's priority
        // order.
        builder.status(200).status("success");
        
        for (EagleEyeContextListener listener: listeners) {
            builder.name(listener.getClass().getSimpleName()).stringValue(listener.getSource());
        }
        
        return builder.build();
    }

    /**
     * Returns the fixed name "EagleEyeControl" for this set of services.
     */
    public String getName() {
        return "EagleEyeControl";
    }

}
