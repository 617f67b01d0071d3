/*
 * Converts EagleEye scenarios between Scenario objects, a compact "name(sub)=number" text form and
 * generated EagleEye call statements. scenarioToString and stringToScenario are paired: the number
 * holds the ttl above three low flag bits for stat, dump and force. Temporary-scenario helpers
 * build and split "name=ttl" strings at the first "=". The toJavaCode methods emit single
 * statements ending in a newline.
 */
package com.taobao.eagleeye.utils;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.rule.Scenario;

public class ScenarioUtils {
    public static final String SPLITER_OF_SCENARIO = ",";
    public static final String EMPTY_STRING = "";
    public static final String SPLITER_BETWEEN_SCENARIO_AND_VALUE = "=";

    public static char LEFT_BRACKET = '(';
    public static char RIGHT_BRACKET = ')';

    /**
     * name(subname) -> String
     */
    public static String getScenarioName(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);
        // A null scenario or name yields an empty string; a sub-name is appended in parentheses.
        if (scenario == null || scenario.getName() == null) {
            return EMPTY_STRING;
        }
        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        return s.toString();
    }

    /**
     * scenario to name(subname)=configs
     */
    public static String scenarioToString(Scenario scenario) {
        // The scenario and its name must be present; nothing here checks for null.
        StringBuilder s = new StringBuilder(16);
        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        s.append("=");
        int config = scenario.getTtl();
        // A negative ttl is stored as 0.
        if (config < 0) {
            config = 0;
        }

        // Packs ttl<<3 | stat<<2 | dump<<1 | force; e.g. ttl 5, stat and force set, dump unset: 5
        // -> 10 -> 11 -> 22 -> 44 -> 45.
        config <<= 1;
        if (scenario.isStat()) {
            config++;
        }

        config <<= 1;
        if (scenario.isDump()) {
            config++;
        }

        config <<= 1;
        if (scenario.isForce()) {
            config++;
        }

        s.append(config);
        return s.toString();
    }

    public static Scenario stringToScenario(String s) {
        Scenario scenario = new Scenario();
        // Exactly one "=" with a non-empty name is accepted; "a=" or "a=1=2" gives null.
        String[] str = s.split(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (str == null || str.length != 2 || str[0].isEmpty()) {
            return null;
        }
        String name = str[0];
        // A name is split into name and sub-name only if it ends with ')' and has a '(' after
        // index 0; "(x)" is kept whole.
        if (name != null && name.charAt(name.length() - 1) == RIGHT_BRACKET) {
            int index = name.indexOf(LEFT_BRACKET);
            if (index > 0) {
                scenario.setName(name.substring(0, index));
                scenario.setSubName(name.substring(index + 1, name.length() - 1));
            } else {
                scenario.setName(name);
                scenario.setSubName(null);
            }
        } else {
            scenario.setName(name);
            scenario.setSubName(null);
        }
        try {
            // A non-numeric value is caught and yields null.
            int config = Integer.parseInt(str[1]);
            if ((config & 1) == 1) {
                scenario.setForce(true);
            }
            if ((config & 2) == 2) {
                scenario.setDump(true);
            }
            if ((config & 4) == 4) {
                scenario.setStat(true);
            }
            // 2040 masks bits 3 to 10, so 45 gives (40)>>3 = 5; a ttl round-trips only within
            // 0..255.
            scenario.setTtl((config & 2040) >> 3);
        } catch (Exception e) {
            return null;
        }
        return scenario;
    }

    /**
     * name=ttl(without parentheses)
     */
    public static String generateTemporaryScenario(String name, String ttlString) {
        return name + SPLITER_BETWEEN_SCENARIO_AND_VALUE + ttlString;
    }

    /**
     * XXX=ttl
     */
    public static String getTemporaryScenarioName(String tsn) {
        // Everything before the first "=", or null with no "=".
        if (tsn == null) {
            return null;
        }
        int index = tsn.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        return tsn.substring(0, index);
    }

    /**
     * XXX=ttl
     */
    public static String getTemporaryScenarioTTL(String tsn) {
        // Everything after the first "="; tsn must not be null.
        int index = tsn.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        return tsn.substring(index + 1);
    }

    public static String toJavaCodeStringByName(String scenarioName){
        // A null or empty name yields an empty string instead of a statement.
        if(scenarioName==null||(scenarioName!=null&&scenarioName.isEmpty())){
            return EMPTY_STRING;
        }
        return "EagleEye.scenario(\""+scenarioName+"\");\n";
    }


    public static String toJavaCodeString(Scenario scenario) {
        // Temporary scenarios pass only name, ttl, dump and force; the other two forms differ only
        // in whether a quoted sub-name comes second.
        if (scenario.isTemporary()) {
            return "EagleEye.setTemporaryScenario(\"" + scenario.getName() + "\"," + scenario.getTtl() + "," + scenario.isDump() + "," + scenario.isForce() + ");\n";
        }
        if (scenario.getSubName() != null) {
            return "EagleEye.addScenario(\"" + scenario.getName() + "\",\"" + scenario.getSubName() + "\"," + scenario.isDownward() + "," + scenario.getTtl() + "," + scenario.isSelf() + "," + scenario.isStat() + "," + scenario.isDump() + "," + scenario.isForce() + ");\n";
        }

        return "EagleEye.addScenario(\"" + scenario.getName() + "\"," + scenario.isDownward() + "," + scenario.getTtl() + "," + scenario.isSelf() + "," + scenario.isStat() + "," + scenario.isDump() + "," + scenario.isForce() + ");\n";
    }

    public static String toJavaCodeStringWithParamAsName(String name,String subName){
        // Only name is quoted; subName is inserted as a Java expression, as parseActionToJavaCode
        // supplies.
        return "EagleEye.scenario(\""+name+"\","+subName+");\n";
    }



    /**
     * Uses the same eight-argument order that toJavaCodeString writes for a scenario with a
     * sub-name.
     */
    private static void testEagleEyeAddScenario() {
        EagleEye.addScenario("", "", false, 0, false, false, false, false);
    }

    /**
     * Uses the same argument order that toJavaCodeString writes for a temporary scenario.
     */
    private static void testEagleEyeSetTemporaryScenario() {
        EagleEye.setTemporaryScenario("", 100, true, true);
    }
}
