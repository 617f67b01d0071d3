package com.taobao.eagleeye;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what EagleEye wrote into the log folder of the tests
 */
final class TestLogs {

    private TestLogs() {}

    /**
     * gives the test class (its own JVM) a log folder of its own, under the one the build names; call it before
     * EagleEye starts
     */
    static void useOwnFolder(Class<?> testClass) {
        // The simple class name is appended to the path the build sets; with no property set, the
        // path starts with the text "null".
        System.setProperty("EAGLEEYE.LOG.PATH", System.getProperty("EAGLEEYE.LOG.PATH") + testClass.getSimpleName() + "/");
    }

    /**
     * @return the lines of the log file (relative to the log folder) that contain the marker
     */
    static List<String> lines(String file, String marker) {
        List<String> found = new ArrayList<String>();
        List<String> all = EagleEyeCoreUtils.readLinesFromFile(new File(EagleEye.EAGLEEYE_LOG_DIR + file));
        // When the read gives null, for example for a missing file, the empty list is returned.
        if (all != null) {
            for (String line : all) {
                if (line.contains(marker)) {
                    found.add(line);
                }
            }
        }
        return found;
    }
}
