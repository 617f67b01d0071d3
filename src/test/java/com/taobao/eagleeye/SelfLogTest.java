package com.taobao.eagleeye;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class SelfLogTest {

    static {
        TestLogs.useOwnFolder(SelfLogTest.class);
    }

    @Test
    public void selfLogWritesIntoTheConfiguredFolder() throws Exception {
        String dir = System.getProperty("EAGLEEYE.LOG.PATH");
        assertTrue(EagleEye.EAGLEEYE_LOG_DIR.startsWith(new File(dir).getPath()));
        EagleEye.selfLog("[INFO] self log test line");
        EagleEye.selfLog("[WARN] self log with error", new IllegalArgumentException("boom"));
        List<String> lines = EagleEyeCoreUtils.readLinesFromFile(new File(EagleEye.EAGLEEYE_LOG_DIR, "eagleeye-self.log"));
        String all = lines.toString();
        assertTrue(all, all.matches(".*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[INFO\\] self log test line.*"));
        assertTrue(all, all.contains("java.lang.IllegalArgumentException: boom"));
    }
}
