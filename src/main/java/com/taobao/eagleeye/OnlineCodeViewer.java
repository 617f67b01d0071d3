package com.taobao.eagleeye;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.loader.ClassLoaderService;

/**
 * OnlineCode: viewing the application's code online. Holds its switch, its arguments and the class loader it
 * looks classes up in.
 */
final class OnlineCodeViewer {
    private static final OnlineCodeViewer singleton = new OnlineCodeViewer();

    private volatile boolean enabled = false;
    private volatile String arguments;
    private volatile ClassLoader bizClassLoader;

    private OnlineCodeViewer() {}

    static OnlineCodeViewer getSingleton() {
        return singleton;
    }

    void enableOnlineCode() {
        enabled = true;
        EagleEye.selfLog("[INFO] OnlineCode enabled");
    }

    void disableOnlineCode() {
        enabled = false;
        EagleEye.selfLog("[INFO] OnlineCode disabled");
    }

    void processArguments(String arguments) {
        this.arguments = arguments;
        EagleEye.selfLog("[INFO] OnlineCode arguments: " + arguments);
    }

    /**
     * takes the application's class loader from the Pandora context
     */
    void initClassLoaders(Context context) {
        ClassLoaderService service = context.getService(ClassLoaderService.class);
        if (service != null) {
            bizClassLoader = service.getBizClassLoader();
            EagleEye.selfLog("[INFO] OnlineCode looks classes up in " + bizClassLoader);
        }
    }
}
