/*
 * Keeps the ordered set of context listeners in an AtomicReference to a list that this class
 * replaces rather than edits in place. Each change copies the current list, edits the copy, sorts
 * it by priority and publishes it with compareAndSet, retrying if another thread won the race.
 * Listeners are keyed by their class simple name, so adding one whose simple name is already
 * present replaces the old one. Listeners can be added as objects, by built-in class name, or from
 * a source snippet that is wrapped in a generated DynamicContextRule subclass, compiled and
 * loaded; the last two paths report through a Result instead of throwing.
 */
package com.taobao.eagleeye;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class EagleEyeContextListenerController {

    private static AtomicReference<ArrayList<EagleEyeContextListener>> listeners = new AtomicReference<ArrayList<EagleEyeContextListener>>(new ArrayList<EagleEyeContextListener>());

    /**
     * Registers the defaults one by one, but their final order comes from priority sorting;
     * ContainerIdIntercepter is added only when its container id is configured.
     */
    static final void addDefaultListeners() {
        // Thread cpu time
        addListener(ThreadCpuTimeIntercepter.getInstance());

        // Adding rpc stat log intercepter
        addListener(RpcStatLogIntercepter.getInstance());

        // Adding container id intercepter
        if (ContainerIdIntercepter.isContainerIdConfiged()) {
            addListener(ContainerIdIntercepter.getInstance());
        }

        // Soft dump listener
        addListener(SoftDumpIntercepter.getInstance());

        // Resample dump listener
        addListener(ResampleDumpInterceptor.getInstance());
    }

    public static boolean addListener(EagleEyeContextListener listener) {
        final String name = listener.getClass().getSimpleName();

        // A listener with no source gets a label naming its class, so listings still show where it
        // came from.
        if (listener.getSource() == null) {
            listener.setSource("<Built-in: " + listener.getClass().getName() + ">");
        }

        EagleEyeContextListener replacedListener = null;
        boolean replaced;
        ArrayList<EagleEyeContextListener> olds;
        ArrayList<EagleEyeContextListener> news;
        do {
            olds = listeners.get();
            // Works on a copy so that readers holding the published list never see a half-made
            // change. If compareAndSet fails, the loop restarts from the newer list and recomputes
            // replaced and replacedListener.
            news = new ArrayList<EagleEyeContextListener>(olds);

            replaced = false;
            replacedListener = null;
            for (int i = 0; i < olds.size(); i++) {
                EagleEyeContextListener l = olds.get(i);
                if (l.getClass().getSimpleName().equals(name)) {
                    news.set(i, listener);
                    replacedListener = l;
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                news.add(listener);
            }

            // Sorting on every change keeps the published list in ascending priority order.
            Collections.sort(news, ContextListenerPriorityComparator.instance);
        } while (!listeners.compareAndSet(olds, news));

        // The callbacks run after the new list is published and outside the retry loop, so each
        // fires at most once per call. The displaced listener is told of its removal and the new
        // one of its registration, unless the same object was already in the list, in which case
        // neither fires.
        if (replacedListener != null && !listener.equals(replacedListener)) {
            replacedListener.afterListenerRemoval();
        }

        EagleEye.selfLog("[INFO] " + (replaced ? "Replaced" : "Added") + " listener successfully, " + "name=" + name + ", source=" + listener.getSource());

        if (!listener.equals(replacedListener)) {
            listener.afterListenerRegister();
        }

        return replaced;
    }

    public static boolean removeListener(String name) {
        ArrayList<EagleEyeContextListener> olds;
        ArrayList<EagleEyeContextListener> news;
        EagleEyeContextListener removed;
        do {
            olds = listeners.get();
            news = new ArrayList<EagleEyeContextListener>(olds);

            removed = null;
            for (int i = 0; i < olds.size(); i++) {
                EagleEyeContextListener l = olds.get(i);
                if (l.getClass().getSimpleName().equals(name)) {
                    news.remove(i);
                    removed = l;
                    break;
                }
            }
            // Nothing matched, so it returns false without publishing a new list.
            if (removed == null) {
                return false;
            }
        } while (!listeners.compareAndSet(olds, news));
        removed.afterListenerRemoval();
        EagleEye.selfLog("[INFO] Removed listener successfully, " + "name=" + name);
        return true;
    }

    public static boolean removeListener(EagleEyeContextListener listener) {
        return removeListener(listener.getClass().getSimpleName());
    }

    private static class ContextListenerPriorityComparator implements Comparator<EagleEyeContextListener> {

        static ContextListenerPriorityComparator instance = new ContextListenerPriorityComparator();

        /**
         * Orders by ascending priority with nulls first; for priorities 5 and 10 the result is -5,
         * so the priority-5 listener comes first.
         */
        public int compare(EagleEyeContextListener a, EagleEyeContextListener b) {
            return a == null ? (b == null ? 0 : Integer.MIN_VALUE) : (b == null ? Integer.MAX_VALUE : (a.priority - b.priority));
        }

    }

    /**
     * Outcome of the name- and source-based add paths: a success flag plus a message for the
     * caller, taken from the exception on failure.
     */
    static class Result {

        boolean success;
        String  message;

    }

    /**
     * Returns the published list itself, not a copy; later changes publish new lists, so this
     * class leaves the returned one as it is.
     */
    public static List<EagleEyeContextListener> getListeners() {
        return listeners.get();
    }

    public static Result addBuiltInListener(String className) {
        // The simple name is the text after the last dot, so "a.b.Foo" gives "Foo". The class is
        // loaded with EagleEye's own class loader, with no compiling.
        int lastd = className.lastIndexOf('.');
        String name = lastd == -1 ? className : className.substring(lastd + 1);
        return addListener00(name, className, null, EagleEye.class.getClassLoader());
    }

    public static Result addListener(String name, String source) {
        // The snippet becomes the body of process(...) in a generated class named name, followed
        // by an extra ";", so a snippet without a trailing semicolon still ends its statement.
        String sourceCode = "package com.taobao.eagleeye;\n" + "public class " + name + " extends DynamicContextRule {\n" + "  protected void process(RpcContext_inner ctx, LocalContext_inner lctx, int callSite) throws Exception {\n" + "    " + source + "\n" + "    ;\n" + "  }\n" + "}\n";
        return addListener0(name, source, sourceCode);
    }

    private static Result addListener0(String name, String source, String sourceCode) {
        final String className = "com.taobao.eagleeye." + name;
        try {
            long startTime = System.currentTimeMillis();
            // Compile time is measured and logged, and any Throwable from compiling becomes a
            // failed Result instead of propagating.
            ClassLoader classLoader = RuntimeJavaCompiler.compile(className, sourceCode, EagleEye.class.getClassLoader());
            long costMills = System.currentTimeMillis() - startTime;
            EagleEye.selfLog("[INFO] Compiled listener " + name + " in " + costMills + " ms");

            return addListener00(name, className, source, classLoader);
        } catch (Throwable t) {
            Result result = new Result();
            result.success = false;
            result.message = t.getMessage();
            EagleEye.selfLog("[WARN] Fail to compile listener, name=" + name + ", source=" + source, t);
            return result;
        }
    }

    private static Result addListener00(String name, String className, String source, ClassLoader classLoader) {
        Result result = new Result();
        try {
            Class<?> clazz = classLoader.loadClass(className);
            // Classes that do not implement EagleEyeContextListener are rejected before
            // instantiation. A no-argument constructor is required, and setAccessible lets a
            // non-public one be used.
            if (EagleEyeContextListener.class.isAssignableFrom(clazz)) {
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                EagleEyeContextListener listener = (EagleEyeContextListener) ctor.newInstance();
                listener.setSource(source);
                // The self-check requires the loaded class's simple name to equal name, because
                // addListener keys on that name; a mismatch is reported and nothing is registered.
                if (name.equals(listener.getClass().getSimpleName())) {
                    boolean replaced = addListener(listener);

                    result.success = true;
                    result.message = (replaced ? "Replaced" : "Added") + " listener successfully, " + "name=" + name + ", source=" + listener.getSource();
                } else {
                    result.success = false;
                    result.message = "Listener " + name + " self-check failed";
                    EagleEye.selfLog("[WARN] Fail to add listener (self-check failed), name=" + name + ", source=" + listener.getSource());
                }
            } else {
                result.success = false;
                result.message = "Cannot cast listener " + name + " to EagleEyeContextListener";
                EagleEye.selfLog("[WARN] Fail to add listener (not a EagleEyeContextListener), name=" + name + ", source=" + source);
            }
        } catch (Throwable t) {
            result.success = false;
            result.message = t.getMessage();
            EagleEye.selfLog("[WARN] Fail to add listener, name=" + name + ", source=" + source, t);
        }
        return result;
    }

}
