package com.taobao.eagleeye.push;

import java.util.List;

/**
 * The push configuration: when it was made, the pushes by application, and the temporary stat dimensions
 */
public class PushInfoConfig {
    private long timestamp;
    private List<PushConfig> generalApps;
    private StatDimensionApps tempDimensions;

    public long getTimestamp() {
        return timestamp;
    }

    public List<PushConfig> getGeneralApps() {
        return generalApps;
    }

    public StatDimensionApps getTempDimensions() {
        return tempDimensions;
    }
}
