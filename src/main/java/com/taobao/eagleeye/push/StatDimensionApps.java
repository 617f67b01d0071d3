package com.taobao.eagleeye.push;

import java.util.HashMap;
import java.util.List;

/**
 * The temporary push: where its stats go, and the services and methods it counts, by application
 */
public class StatDimensionApps {
    private String statlogHost;
    private int statlogPort;
    private String statlogUrl;
    private HashMap<String, List<StatDimension>> stats;

    public String getStatlogHost() {
        return statlogHost;
    }

    public int getStatlogPort() {
        return statlogPort;
    }

    public String getStatlogUrl() {
        return statlogUrl;
    }

    public HashMap<String, List<StatDimension>> getStats() {
        return stats;
    }
}
