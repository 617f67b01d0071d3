/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): a command set a module offers.
 */
package com.taobao.pandora.pandolet.domain;

import java.util.Map;

public interface Pandolet {

    String getName();

    /**
     * @return metric name to the name of the method that gives the metric's value
     */
    Map<String, String> getMetricMethods();
}
