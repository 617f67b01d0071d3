package com.taobao.eagleeye;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The EagleEye API: tracing, stat logs and the self log
 */
public final class EagleEye {

    /**
     * the folder of every EagleEye log: -DEAGLEEYE.LOG.PATH, else ~/logs/eagleeye/; always ends with a separator
     */
    public static final String EAGLEEYE_LOG_DIR = locateEagleEyeLogDir();

    /**
     * where the EagleEye class was loaded from
     */
    public static final String CLASS_LOCATION = getEagleEyeLocation();

    public static final String LOCAL_IP_ADDRESS = EagleEyeCoreUtils.getLocalAddress();

    private static final EagleEyeAppender selfAppender = new EagleEyeAppender(EAGLEEYE_LOG_DIR + "eagleeye-self.log",
            200L * 1024 * 1024, 1);

    private static final BaseContextEncoder selfLogEncoder = new SelfLogEncoder();

    private EagleEye() {}

    private static String locateEagleEyeLogDir() {
        String dir = EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.LOG.PATH");
        if (EagleEyeCoreUtils.isBlank(dir)) {
            dir = System.getProperty("user.home") + File.separator + "logs" + File.separator + "eagleeye" + File.separator;
        }
        dir = dir.trim();
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        return dir;
    }

    private static String getEagleEyeLocation() {
        try {
            return EagleEye.class.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable t) {
            return "unknown location";
        }
    }

    /**
     * writes one line to the self log, eagleeye-self.log
     */
    public static void selfLog(String log) {
        selfLog(log, null);
    }

    /**
     * writes one line and the stack trace of the throwable to the self log
     */
    public static void selfLog(String log, Throwable e) {
        BaseContext ctx = new BaseContext();
        ctx.logTime = System.currentTimeMillis();
        ctx.callBackMsg = log;
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ctx.resultCode = sw.toString();
        }
        try {
            selfLogEncoder.encode(ctx, selfAppender);
        } catch (Throwable t) {
            // the self log has nowhere else to report
        }
    }
}
