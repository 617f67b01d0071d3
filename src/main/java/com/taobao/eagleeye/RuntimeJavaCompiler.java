/*
 * Compiles one Java source string in memory with the JDK's system compiler and returns a class
 * loader that defines the resulting classes on demand. The compiler reads the source from a
 * string. Every class file it writes is captured into a byte buffer keyed by class name. A child
 * loader of the caller's loader then turns those buffers into classes in findClass. A runtime
 * without a compiler fails with IllegalStateException, and a failed compile throws
 * IllegalArgumentException carrying the compiler's output.
 */
package com.taobao.eagleeye;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles Java source in memory with the JDK's compiler and loads the classes it makes
 */
final class RuntimeJavaCompiler {

    private RuntimeJavaCompiler() {}

    /**
     * @return a class loader, child of parentLoader, that holds the compiled className
     */
    static ClassLoader compile(String className, String sourceCode, ClassLoader parentLoader) throws Exception {
        // The extra classpath is empty, which leaves a trailing path separator on the full
        // classpath.
        return compileWithClasspath(className, sourceCode, parentLoader, "");
    }

    /**
     * compiles against EagleEye's own classes, java.class.path and the given classpath
     */
    static ClassLoader compileWithClasspath(String className, final String sourceCode, ClassLoader parentLoader,
                                            String classpath) throws Exception {
        // getSystemJavaCompiler returns null when the runtime ships no compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("no Java compiler in this runtime");
        }
        final Map<String, ByteArrayOutputStream> classBytes = new ConcurrentHashMap<String, ByteArrayOutputStream>();
        StandardJavaFileManager standardManager = compiler.getStandardFileManager(null, null, Charset.forName("UTF-8"));
        // Each class the compiler emits gets its own buffer under its binary name, nested and
        // anonymous classes such as Outer$Inner included, so the returned loader can define them
        // all.
        JavaFileManager fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standardManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
                                                       FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classBytes.put(name, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject source = new SimpleJavaFileObject(
                URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return sourceCode;
            }
        };
        // The location of EagleEye's own jar or class directory goes first, so the compiled source
        // can refer to EagleEye's classes, followed by the JVM's classpath and the caller's.
        String fullClasspath = new File(EagleEye.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
                + File.pathSeparator + System.getProperty("java.class.path") + File.pathSeparator + classpath;
        StringWriter errors = new StringWriter();
        // The compiler's text output goes to the errors writer and ends up in the exception
        // message on failure.
        Boolean success = compiler.getTask(errors, fileManager, null, Arrays.asList("-classpath", fullClasspath),
                null, Collections.singletonList(source)).call();
        // The file manager is closed before the result is checked, so it is released on failure
        // too.
        fileManager.close();
        // call() returns a Boolean; anything other than TRUE counts as a failed compile.
        if (!Boolean.TRUE.equals(success)) {
            throw new IllegalArgumentException("fail to compile " + className + ": " + errors);
        }
        // ClassLoader asks parentLoader first, so findClass runs only for names the parent cannot
        // load; if the parent already knows a compiled class's name, the parent's version wins.
        return new ClassLoader(parentLoader) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream out = classBytes.get(name);
                if (out == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = out.toByteArray();
                // loadClass checks already-loaded classes before calling findClass, so under
                // normal loading each buffer is defined once.
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
    }
}
