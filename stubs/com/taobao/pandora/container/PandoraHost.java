/*
 * Stand-in for the Pandora container's part (the host program is not rebuilt here): loads the EagleEye module
 * the way the container does and serves its pandolets as commands read from standard input, one a line:
 *     <pandolet> <service> [name=value ...]
 * "quit" or the end of input stops the module.
 */
package com.taobao.pandora.container;

import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.PandoraService;
import com.taobao.pandora.api.service.loader.ClassLoaderService;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletSupport;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the three pandolets and the EagleEye service by reflection, hands the service a context
 * that serves a class loader and a registry resolving PandoletService, then runs init and start,
 * answers standard-input lines through call and finally stops the service.
 */
public class PandoraHost {
    static final String MODULE = "eagleeye";
    static final String SERVICE_CLASS = "com.taobao.eagleeye.EagleEyePandoraService";
    static final String[] PANDOLET_CLASSES = {"com.taobao.eagleeye.EagleEyeControlPandolet",
            "com.taobao.eagleeye.MetricsControlPandolet", "com.taobao.eagleeye.TraceLogPandolet"};

    final Map<String, PandoletSupport> pandolets = new LinkedHashMap<String, PandoletSupport>();
    final PandoraService service;
    final Context context;

    public PandoraHost() throws Exception {
        final PandoletService pandoletService = new PandoletService() {
            @Override
            public List<Pandolet> findPandolets(String moduleName) {
                return MODULE.equals(moduleName) ? new ArrayList<Pandolet>(pandolets.values())
                        : Collections.<Pandolet>emptyList();
            }

            @Override
            public ResponseBuilder createResponseBuilder() {
                return new ResponseBuilder();
            }
        };
        for (String className : PANDOLET_CLASSES) {
            // Each pandolet is given the shared PandoletService and stored under getName(), the
            // word a command line must start with.
            PandoletSupport pandolet = (PandoletSupport) Class.forName(className).newInstance();
            pandolet.pandoletService = pandoletService;
            pandolets.put(pandolet.getName(), pandolet);
        }
        final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
        services.put(ClassLoaderService.class, new ClassLoaderService() {
            @Override
            public ClassLoader getBizClassLoader() {
                return PandoraHost.class.getClassLoader();
            }
        });
        services.put(RegistryService.class, new RegistryService() {
            @Override
            public <T> ServiceReference<T> findServiceReference(Class<T> serviceClass) {
                Object found = serviceClass == PandoletService.class ? pandoletService : null;
                return found == null ? null : new ServiceReference<T>(serviceClass.cast(found));
            }
        });
        context = new Context() {
            @Override
            public <T> T getService(Class<T> serviceClass) {
                return serviceClass.cast(services.get(serviceClass));
            }

            @Override
            public List<Module> getModules() {
                return Collections.singletonList(new Module(MODULE));
            }
        };
        service = (PandoraService) Class.forName(SERVICE_CLASS).newInstance();
    }

    public void init() throws Exception {
        service.init(context);
    }

    public void start() throws Exception {
        service.start(context);
    }

    public void stop() throws Exception {
        service.stop(context);
    }

    /**
     * runs one command line and returns what it answered
     */
    public String call(String line) {
        String[] words = line.trim().split("\\s+");
        PandoletSupport pandolet = pandolets.get(words[0]);
        if (pandolet == null || words.length < 2) {
            return "unknown pandolet or no command: " + line.trim() + " (pandolets: " + pandolets.keySet() + ")";
        }
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            // eq > 0 skips words with no '=' or an empty name; a=b=c gives name a and value b=c.
            if (eq > 0) {
                params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        for (Method method : pandolet.getClass().getMethods()) {
            if (method.getName().equals(words[1]) && method.isAnnotationPresent(Service.class)) {
                try {
                    Object result = method.invoke(pandolet, arguments(method, params));
                    return result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
                } catch (InvocationTargetException e) {
                    return "error: " + e.getCause();
                } catch (Exception e) {
                    return "error: " + e;
                }
            }
        }
        return "unknown command " + words[1] + " of " + words[0];
    }

    private static Object[] arguments(Method method, Map<String, String> params) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String value = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Parameter) {
                    value = params.get(((Parameter) annotation).name());
                }
            }
            // A parameter left off arrives as null: a boolean becomes false, while an int makes
            // parseInt throw, which call answers as an error.
            if (types[i] == boolean.class) {
                args[i] = Boolean.parseBoolean(value);
            } else if (types[i] == int.class) {
                args[i] = Integer.parseInt(value);
            } else {
                args[i] = value;
            }
        }
        return args;
    }

    public static void main(String[] args) throws Exception {
        PandoraHost host = new PandoraHost();
        host.init();
        host.start();
        PrintStream out = System.out;
        out.println("pandolets: " + host.pandolets.keySet() + "; type <pandolet> <service> [name=value ...], or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            if (!line.trim().isEmpty()) {
                out.println(host.call(line));
            }
        }
        host.stop();
        out.println("stopped");
        System.exit(0);
    }
}
