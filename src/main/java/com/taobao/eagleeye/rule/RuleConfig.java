/*
 * Top-level container for a rule configuration: an ordered list of interceptors, scenarios keyed
 * by name, and a string-to-string map of scenario sub-names. Each add method creates its
 * collection lazily, so every getter returns null until the first add or set.
 */
package com.taobao.eagleeye.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleConfig {

    private List<EagleEyeInterceptor> eagleEyeInterceptors;
    private Map<String, Scenario> scenarios;
    private Map<String, String> scenarioSubNameMapping;

    public List<EagleEyeInterceptor> getEagleEyeInterceptors() {
        return eagleEyeInterceptors;
    }

    public void setEagleEyeInterceptors(List<EagleEyeInterceptor> eagleEyeInterceptors) {
        this.eagleEyeInterceptors = eagleEyeInterceptors;
    }

    public Map<String, Scenario> getScenarios() {
        return scenarios;
    }

    public void setScenarios(Map<String, Scenario> scenarios) {
        this.scenarios = scenarios;
    }

    public Map<String, String> getScenarioSubNameMapping() {
        return scenarioSubNameMapping;
    }

    public void setScenarioSubNameMapping(Map<String, String> scenarioSubNameMapping) {
        this.scenarioSubNameMapping = scenarioSubNameMapping;
    }

    public void addScenario(Scenario scenario) {
        if (scenarios == null) {
            scenarios = new HashMap<String, Scenario>();
        }

        // Keyed by scenario name: a scenario with an existing name replaces the old one.
        scenarios.put(scenario.getName(), scenario);
    }

    public void addEagleEyeInterceptor(EagleEyeInterceptor interceptor) {
        if (eagleEyeInterceptors == null) {
            eagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        }

        // Appended in order with no check for duplicates.
        eagleEyeInterceptors.add(interceptor);
    }

    public void addScenarioSubNameMapping(String key, String value) {
        if (scenarioSubNameMapping == null) {
            scenarioSubNameMapping = new HashMap<String, String>();
        }

        // A repeated key overwrites its earlier value.
        scenarioSubNameMapping.put(key, value);
    }
}
