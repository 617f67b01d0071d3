/*
 * Turns interceptor rules into compiled handler objects and routes traced calls through them.
 * updateEagleEyeInterceptors sorts the application and global rule lists from EagleEyeConfig by
 * RPC type into trace, server, client and custom groups. For the first three it generates Java
 * source per rule, compiles it at run time against a classpath taken from the loader that sees the
 * servlet API, and instantiates it. Each group fills a new map that replaces the published one in
 * a single volatile write. The handle methods look up the handler for the call's key and then the
 * one under "*", and act only while rule handling is enabled.
 */
package com.taobao.eagleeye;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.taobao.eagleeye.handler.ClientEagleEyeInterceptorHandler;
import com.taobao.eagleeye.handler.ServerEagleEyeInterceptorHandler;
import com.taobao.eagleeye.handler.TraceEagleEyeInterceptorHandler;
import com.taobao.eagleeye.rule.EagleEyeInterceptor;
import com.taobao.eagleeye.rule.EagleEyeInterceptorConvertor;
import com.taobao.eagleeye.rule.RuleConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class EagleEyeInterceptorHandler {
    /**
     * Key under which a rule applies to every call of its kind; its handler runs after the call's
     * own handler, if any.
     */
    private final static String COMMON_SERVICE = "*";

    /**
     * Trace handlers keyed by trace name; the handler maps are never put into after publication
     * here, only replaced whole, so a reader sees either the old map or a complete new one.
     */
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceEagleEyeInterceptorHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    /**
     * Server and client maps use the key serviceName@methodName, so the service argument of the
     * handle methods must be in that form to match.
     */
    private static volatile Map<String, ServerEagleEyeInterceptorHandler> serverEagleEyeInterceptorHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
    private static volatile Map<String, ClientEagleEyeInterceptorHandler> clientEagleEyeInterceptorHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
    private static volatile List<EagleEyeInterceptor> customEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();

    /**
     * Returns null after logging if the text cannot be parsed as a RuleConfig, so callers must
     * check for null.
     */
    public static RuleConfig parseRuleConfig(String text) {
        try {
            return JSON.parseObject(text, new TypeReference<RuleConfig>() {
            });
        } catch (Exception e) {
           EagleEye.selfLog("[ERROR] parse rule config error!",e);
        }
        return null;
    }

    /**
     * 更新拦截器对象集合
     *
     */
    public static void updateEagleEyeInterceptors() {
        // The four groups are built from scratch on each call, so rules removed from the config
        // disappear from the next published maps.
        List<EagleEyeInterceptor> traceEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> serverEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> clientEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> newCustomEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();

        // Application rules are grouped before global ones; since HashMap.put keeps the last
        // value, a global rule with the same key as an application rule ends up owning that key.
        for (EagleEyeInterceptor eagleEyeInterceptor : EagleEyeConfig.appInterceptors) {
            // Types 2 and 92 go to the server group, 0 to trace, 40 to custom, and any other
            // value, including unknown ones, to the client group.
            switch (eagleEyeInterceptor.getRpcType()) {
                // 服务端
                case 2:
                case 92: {
                    serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                // 链路入口
                case 0: {
                    traceEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                // 自定义
                case 40: {
                    newCustomEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                default: {
                    clientEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
            }
        }

        for (EagleEyeInterceptor eagleEyeInterceptor : EagleEyeConfig.globaleInterceptors) {
            switch (eagleEyeInterceptor.getRpcType()) {
                // 服务端
                case 2:
                case 92: {
                    serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                // 链路入口
                case 0: {
                    traceEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                // 自定义
                case 40: {
                    newCustomEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
                default: {
                    clientEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                }
            }
        }


        // Each group is compiled in its own try block: one failing rule abandons that group's new
        // map, leaving its previous map in effect, while the other groups still update.
        try {
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor eagleEyeInterceptor : traceEagleEyeInterceptors) {
                String className = generateClassName(EagleEyeInterceptorConvertor.TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME, eagleEyeInterceptor);
                String fullClassName = "com.taobao.eagleeye.handler." + className;
                // The generated source must declare a class with exactly this simple name in the
                // handler package, since the loader is then asked for fullClassName.
                String sourceCode = EagleEyeInterceptorConvertor.toTraceJavaCode(eagleEyeInterceptor, className);

                // The classpath is recomputed for every rule and lists the entries visible to the
                // loader of HttpServletRequest; see getRegularImport.
                String classPaths=getRegularImport();
                ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, EagleEye.class.getClassLoader(),classPaths);
                Class<?> clazz = classLoader.loadClass(fullClassName);
                // The no-argument constructor is looked up as declared and made accessible, so it
                // need not be public in the generated source; if it is missing, the exception
                // aborts the group.
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                // A generated class that is not a TraceEagleEyeInterceptorHandler fails this cast
                // with ClassCastException, which the catch below turns into a log entry.
                TraceEagleEyeInterceptorHandler traceInterceptorHandler = (TraceEagleEyeInterceptorHandler) ctor.newInstance();
                // The generated class name is stored on the handler so getAllInterceptorsMapping
                // can show which compiled class serves each key.
                traceInterceptorHandler.setName(className);
                // A rule whose trace name is "*" becomes the common trace handler, run for every
                // trace entry.
                tmpTraceEagleEyeInterceptorHandlers.put(eagleEyeInterceptor.getService().getTraceName(), traceInterceptorHandler);
            }
            // Published only after every trace rule compiled, in one write of the volatile field.
            traceEagleEyeInterceptorHandlers = tmpTraceEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Generate trace interceptor handler error.",e);

        }

        try {
            Map<String, ServerEagleEyeInterceptorHandler> tmpServerEagleEyeInterceptorHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor eagleEyeInterceptor : serverEagleEyeInterceptors) {
                // Server rules follow the same steps as trace rules, with server source generation
                // and a different class name prefix.
                String className = generateClassName(EagleEyeInterceptorConvertor.SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME, eagleEyeInterceptor);
                String fullClassName = "com.taobao.eagleeye.handler." + className;
                String sourceCode = EagleEyeInterceptorConvertor.toServerJavaCode(eagleEyeInterceptor, className);

                String classPaths=getRegularImport();
                ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, EagleEye.class.getClassLoader(),classPaths);
                Class<?> clazz = classLoader.loadClass(fullClassName);
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                ServerEagleEyeInterceptorHandler serverInterceptorHandler = (ServerEagleEyeInterceptorHandler) ctor.newInstance();
                serverInterceptorHandler.setName(className);
                // Key example: service name com.example.Foo and method bar give
                // com.example.Foo@bar.
                tmpServerEagleEyeInterceptorHandlers.put(eagleEyeInterceptor.getService().getServiceName() + '@' + eagleEyeInterceptor.getService().getMethodName(), serverInterceptorHandler);
            }
            serverEagleEyeInterceptorHandlers = tmpServerEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Generate server interceptor handler error.",e);
        }

        try {
            Map<String, ClientEagleEyeInterceptorHandler> tmpClientEagleEyeInterceptorHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor interceptor : clientEagleEyeInterceptors) {
                String className = generateClassName(EagleEyeInterceptorConvertor.CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME, interceptor);
                String fullClassName = "com.taobao.eagleeye.handler." + className;
                String sourceCode = EagleEyeInterceptorConvertor.toClientJavaCode(interceptor, className);

                String classPaths=getRegularImport();
                ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, EagleEye.class.getClassLoader(),classPaths);
                Class<?> clazz = classLoader.loadClass(fullClassName);
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                ClientEagleEyeInterceptorHandler clientInterceptorHandler = (ClientEagleEyeInterceptorHandler) ctor.newInstance();
                clientInterceptorHandler.setName(className);
                tmpClientEagleEyeInterceptorHandlers.put(interceptor.getService().getServiceName() + '@' + interceptor.getService().getMethodName(), clientInterceptorHandler);
            }
            clientEagleEyeInterceptorHandlers = tmpClientEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Generate client interceptor handler error.",e);

        }

        // The custom list is published even when empty, so an update without custom rules drops
        // the previous ones; the plugin is only called when there are rules.
        setCustomInterceptors(newCustomEagleEyeInterceptors);
        if(!newCustomEagleEyeInterceptors.isEmpty()) {
            try {
                // The scene plugin is found by name at run time, so this class does not need it at
                // compile time; if it is absent or the call fails, only a warning is logged and
                // the rest of the update stands.
                Class<?> c = Class.forName("com.taobao.eagleeye.scene.ScenePlugin");
                Class[] parameterTypes = {List.class};
                Method method = c.getDeclaredMethod("dynamicUpdateRules", parameterTypes);
                // dynamicUpdateRules is invoked as a static method; its return value is only
                // logged as the number of updated interceptors.
                Object num = method.invoke(null, newCustomEagleEyeInterceptors);
                EagleEye.selfLog("[INFO] invoke dynamicUpdateRules, update "+num+" interceptors.");
            } catch (Exception e) {
                EagleEye.selfLog("[WARN] invoke dynamicUpdateRules failed.",e);
            }
        }
    }

    /**
     * 生成拦截器handler类名称
     *
     * @param string 类名前缀
     * @param interceptor eagle拦截器
     * @return 完整类名称
     */
    private static String generateClassName(String string, EagleEyeInterceptor interceptor) {
        // Example: prefix P and hash code -42 give P42; rules with equal hash codes in one group
        // get the same class name.
        return string+String.valueOf(Math.abs(interceptor.hashCode()));
    }

    /**
     * 获取已匹配的拦截器handler
     *
     * @param traceName 拦截入口 即：瓶颈的display
     * @return 已匹配的拦截器handler
     */
    private static TraceEagleEyeInterceptorHandler getTraceEagleEyeInterceptorHandler(String traceName) {
        // Returns null whenever rule handling is disabled in EagleEyeConfig, which makes every
        // handle method a no-op.
        if(EagleEyeConfig.ruleEnable&&traceEagleEyeInterceptorHandlers.containsKey(traceName)) {
            return traceEagleEyeInterceptorHandlers.get(traceName);
        }
        return null;
    }

    /**
     * Runs the handler registered for this trace name first, then the common "*" handler; an
     * exception from the first propagates and the second does not run.
     */
    public static void handleTraceEagleEyeInterceptorBeforeExec(String traceName, RpcContext_inner ctx, HttpServletRequest httpRequest) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);

        if(traceEagleEyeInterceptorHandler!=null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx,httpRequest);
        }

        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(traceEagleEyeInterceptorHandler!=null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx,httpRequest);
        }
    }

    /**
     * Same order as beforeExec: the specific handler's afterExec, then the common handler's.
     */
    public static void handleTraceEagleEyeInterceptorAfterExec(String traceName, RpcContext_inner ctx, String resultCode) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);

        if(traceEagleEyeInterceptorHandler!=null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx,resultCode);
        }

        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(traceEagleEyeInterceptorHandler!=null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx,resultCode);
        }
    }

    /**
     * 获取已匹配的拦截器handler
     *
     * @param service 服务名
     * @return 已匹配的拦截器handler
     */
    private static ServerEagleEyeInterceptorHandler getServerEagleEyeInterceptorHandler(String service) {
        if (EagleEyeConfig.ruleEnable && serverEagleEyeInterceptorHandlers.containsKey(service)) {
            return serverEagleEyeInterceptorHandlers.get(service);
        }

        return null;
    }

    /**
     * 执行拦截器的beforeExec方法
     *
     * @param service 服务名
     * @param params  参数
     */
    public static void handleServerEagleEyeInterceptorBeforeExec(String service, RpcContext_inner ctx, Object... params) {
        // params is passed on as the same varargs array to the specific and then the common server
        // handler.
        ServerEagleEyeInterceptorHandler serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(service);

        if(serverEagleEyeInterceptorHandler!=null) {
            serverEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }

        serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(serverEagleEyeInterceptorHandler!=null) {
            serverEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }
    }

    /**
     * 执行拦截器的afterExec方法
     *
     * @param service   服务名
     * @param returnObj 返回值
     */
    public static void handleServerEagleEyeInterceptorAfterExec(String service, RpcContext_inner ctx, Object returnObj) {
        // Both handlers receive the same returnObj; this method returns void, so handlers cannot
        // replace the call's result through it.
        ServerEagleEyeInterceptorHandler serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(service);

        if(serverEagleEyeInterceptorHandler!=null) {
            serverEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }

        serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(serverEagleEyeInterceptorHandler!=null) {
            serverEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }
    }

    /**
     * 获取已匹配的拦截器handler
     *
     * @param service 服务名
     * @return 已匹配的拦截器handler
     */
    private static ClientEagleEyeInterceptorHandler getClientEagleEyeInterceptorHandler(String service) {
        if (EagleEyeConfig.ruleEnable && clientEagleEyeInterceptorHandlers.containsKey(service)) {
            return clientEagleEyeInterceptorHandlers.get(service);
        }

        return null;
    }

    /**
     * 执行拦截器的beforeExec方法
     *
     * @param service 服务名
     * @param params  参数
     */
    public static void handleClientEagleEyeInterceptorBeforeExec(String service, RpcContext_inner ctx, Object... params) {
        // Client calls mirror the server flow, keyed the same way but looked up in the client map.
        ClientEagleEyeInterceptorHandler clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(service);

        if(clientEagleEyeInterceptorHandler!=null) {
            clientEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }

        clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(clientEagleEyeInterceptorHandler!=null) {
            clientEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }
    }

    /**
     * 执行拦截器的afterExec方法
     *
     * @param service   服务名
     * @param returnObj 返回值
     */
    public static void handleClientEagleEyeInterceptorAfterExec(String service, RpcContext_inner ctx, Object returnObj) {
        ClientEagleEyeInterceptorHandler clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(service);

        if(clientEagleEyeInterceptorHandler!=null) {
            clientEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }

        clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(COMMON_SERVICE);

        if(clientEagleEyeInterceptorHandler!=null) {
            clientEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }
    }

    public static List<EagleEyeInterceptor> getCustomEagleEyeInterceptors() {
        return customEagleEyeInterceptors;
    }

    /**
     * Replaces the list reference; the list given is used as is, so later changes to it by the
     * caller show through.
     */
    public static void setCustomInterceptors(List<EagleEyeInterceptor> customEagleEyeInterceptors) {
        EagleEyeInterceptorHandler.customEagleEyeInterceptors = customEagleEyeInterceptors;
    }

    /**
     * 获取拦截器处理逻辑中 依赖的classpath
     *
     * @param headSourceCode 拦截器处理逻辑源码
     * @return 拦截器处理逻辑中 依赖的classpath
     */
    public static String getClasspathFromImport(String headSourceCode){
        // Collects the code locations of the classes named in a source header's import lines,
        // joined by the platform path separator. Example: the line "import com.foo.Bar;" becomes
        // com.foo.Bar once the keyword, spaces and semicolons are removed. Only lines starting
        // exactly with "import" count, so indented lines are ignored; duplicates collapse in the
        // set, whose iteration order fixes the output order.
        String[] packages = null;
        Set<String> packageNameSet = new HashSet<String>();
        if (EagleEyeCoreUtils.isNotBlank(headSourceCode)) {
            packages = headSourceCode.split("\n");
        }
        if (packages != null && packages.length > 0) {
            for (String packageName : packages) {
                if (EagleEyeCoreUtils.isNotBlank(packageName) && packageName.startsWith("import")) {
                    packageNameSet.add(packageName.replaceFirst("import", " ").replaceAll(" ", "").replaceAll(";", ""));
                }
            }
        }
        StringBuilder classpath = new StringBuilder();
        for (String packageName : packageNameSet) {
            try {
                // java.* classes are skipped; any other name that cannot be loaded or has no code
                // source location is logged and left out, and the loop goes on.
                if (!packageName.startsWith("java.")) {
                    Class importedClass = Class.forName(packageName);
                    if (importedClass != null) {
                        classpath.append(importedClass.getProtectionDomain().getCodeSource().getLocation().getFile()).append(File.pathSeparator);
                    }
                }
            } catch (Throwable e) {
                EagleEye.selfLog("[ERROR] error when compiling!", e);
            }
        }
        // The result ends with a path separator, or is empty when nothing was resolved.
        return classpath.toString();
    }

    /**
     * 规则变量在java代码内不再显式import，而是采用此种方式，使用反射对所有的classpath统一设置
     * 此处以测试HttpServletRequest为例，不同的jar，不同的类，可以对测试类进行相应的替换
     */
    public  static String getRegularImport(){
        // Builds the compile classpath from the URLs of the loader that loaded HttpServletRequest,
        // each followed by the path separator, e.g. /lib/a.jar:/lib/b.jar: on Unix; if the class
        // cannot be loaded, the result is an empty string.
        StringBuilder sb=new StringBuilder();
        Class clazz=null;
        try {
            clazz=Class.forName("javax.servlet.http.HttpServletRequest");
        } catch (ClassNotFoundException e) {
            EagleEye.selfLog("[ERROR]",e);
        }
        if(clazz!=null) {
            // A null loader, as for a class from the bootstrap loader, is not a URLClassLoader, so
            // getURLs falls back to java.class.path.
            for (URL url : getURLs(clazz.getClassLoader())) {
                sb.append(url.getFile()).append(File.pathSeparator);
            }
        }
        return sb.toString();

    }

    /**
     * the URLs of a URLClassLoader; any other loader (the JDK 9+ application loader) is read from java.class.path
     */
    private static URL[] getURLs(ClassLoader classLoader) {
        // A URLClassLoader reports its URLs directly; any other loader is not queried, and the
        // system class path is used instead.
        if (classLoader instanceof URLClassLoader) {
            return ((URLClassLoader) classLoader).getURLs();
        }
        List<URL> urls = new ArrayList<URL>();
        // An empty or missing property splits into one empty entry, which File resolves to the
        // current working directory.
        for (String path : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            try {
                urls.add(new File(path).toURI().toURL());
            } catch (Exception e) {
                EagleEye.selfLog("[WARN] bad classpath entry " + path, e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    /**
     * Unlike getURLs, a null loader yields an empty string rather than the system class path.
     */
    public static String getClasspathFormClassLoader(ClassLoader classLoader){
        StringBuffer sb=new StringBuffer();
        if(classLoader!=null){
            URL[] urls =getURLs(classLoader);
            if(urls!=null&&urls.length>0){
                for(URL url:urls){
                    sb.append(url.getFile()).append(File.pathSeparator);
                }
            }
        }
        return sb.toString();
    }



    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlers() {
        return traceEagleEyeInterceptorHandlers;
    }

    public static Map<String, ServerEagleEyeInterceptorHandler> getServerEagleEyeInterceptorHandlers() {
        return serverEagleEyeInterceptorHandlers;
    }

    public static Map<String, ClientEagleEyeInterceptorHandler> getClientEagleEyeInterceptorHandlers() {
        return clientEagleEyeInterceptorHandlers;
    }

    /**
     * Drops all compiled handlers and custom rules by swapping in empty containers; the rule lists
     * in EagleEyeConfig are untouched, so the next updateEagleEyeInterceptors rebuilds everything
     * from them.
     */
    public static void clear(){
        traceEagleEyeInterceptorHandlers=new HashMap<String, TraceEagleEyeInterceptorHandler>();
        serverEagleEyeInterceptorHandlers=new HashMap<String, ServerEagleEyeInterceptorHandler>();
        clientEagleEyeInterceptorHandlers=new HashMap<String, ClientEagleEyeInterceptorHandler>();
        customEagleEyeInterceptors=new ArrayList<EagleEyeInterceptor>();
        EagleEye.selfLog("[INFO] Clear all rules.");
    }

    /**
     * Produces a text dump: a header line per group, then key=className lines, with custom rules
     * listed by name only. Each map is read when its loop starts, so an update running at the same
     * time can leave sections from different generations, and HashMap order leaves line order
     * within a section unspecified.
     */
    public static String getAllInterceptorsMapping() {
        StringBuffer sb=new StringBuffer();
        sb.append("TraceEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String, TraceEagleEyeInterceptorHandler> one:traceEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=").append(one.getValue().getName()).append("\n");
        }
        sb.append("ServerEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String, ServerEagleEyeInterceptorHandler> one:serverEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=").append(one.getValue().getName()).append("\n");
        }
        sb.append("ClientEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String, ClientEagleEyeInterceptorHandler> one:clientEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=").append(one.getValue().getName()).append("\n");
        }
        sb.append("CustomEagleEyeInterceptors:").append("\n");
        for(EagleEyeInterceptor one:customEagleEyeInterceptors){
            sb.append(one.getName()).append("\n");
        }
        return sb.toString();
    }
}
