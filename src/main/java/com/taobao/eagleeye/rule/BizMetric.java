package com.taobao.eagleeye.rule;

/**
 * A value a rule reads: its name, where it comes from (value), its kind and the type it is converted to
 */
public class BizMetric {
    private String name;
    private String value;
    private BizMetricType bizMetricType;
    private DataType destinationType;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public BizMetricType getBizMetricType() {
        return bizMetricType;
    }

    public DataType getDestinationType() {
        return destinationType;
    }
}
