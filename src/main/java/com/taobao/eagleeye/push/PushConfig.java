package com.taobao.eagleeye.push;

import java.util.List;

/**
 * The pushes of a set of applications
 */
public class PushConfig {
    private List<String> apps;
    private List<PushPathConfig> paths;

    public List<String> getApps() {
        return apps;
    }

    public List<PushPathConfig> getPaths() {
        return paths;
    }
}
