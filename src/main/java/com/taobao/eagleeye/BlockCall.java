/*
 * Recognizes a fixed set of class and method pairs: each constant stores a fully qualified class
 * name and a method name, and the static lookup compares a given pair against every constant.
 * Callers pass plain strings, so no classes named here need to be loaded.
 */
package com.taobao.eagleeye;

enum BlockCall {
    NET_SOCKET_READ_0("java.net.SocketInputStream","socketRead0"),
    NET_SOCKET_WRITE_0("java.net.SocketOutputStream","socketWrite0"),
    NET_SOCKET_RECEIVE_0("java.net.PlainDatagramSocketImpl","receive0"),
    NET_SOCKET_AVAILABLE("java.net.PlainSocketImpl","socketAvailable"),
    NET_SOCKET_CONNECT("java.net.PlainSocketImpl","socketConnect"),
    NET_SOCKET_ACCEPT("java.net.PlainSocketImpl","socketAccept"),

    NIO_EPOLL_WAIT("sun.nio.ch.EPollArrayWrapper","epollWait"),
    NIO_INTERRUPT("sun.nio.ch.EPollArrayWrapper","interrupt"),
    NIO_ACCEPT0("sun.nio.ch.ServerSocketChannelImpl","accept0"),
    NIO_WRITE0("sun.nio.ch.FileDispatcherImpl","write0"),
    NIO_READ0("sun.nio.ch.FileDispatcherImpl","read0"),
    NIO_CONNECT("sun.nio.ch.Net","connect"),
    NIO_CURRENT("sun.nio.ch.NativeThread","current"),

    TOMCAT_ACCEPT("org.apache.tomcat.jni.Socket","accept"),
    TOMCAT_SENDBB("org.apache.tomcat.jni.Socket","sendbb"),

    TOMCAT_POLL("org.apache.tomcat.jni.Poll","poll"),

    MISC_PARK("sun.misc.Unsafe","park"),
    MISC_UNPARK("sun.misc.Unsafe","unpark"),
    ;

    /**
     * Set once by the constructor and never reassigned; both fields are non-null for every
     * constant listed.
     */
    private String classFQN;
    private String methodName;
    BlockCall(String classFQN, String methodName){
        this.classFQN=classFQN;
        this.methodName=methodName;
    }
    /**
     * Both strings must match exactly and case-sensitively; a null argument yields false.
     */
    public boolean equalsWith(String classFQN,String methodName){
        return this.classFQN.equals(classFQN) && this.methodName.equals(methodName);
    }

    /**
     * Linear scan returning on the first match; ("sun.misc.Unsafe","park") gives true, while
     * ("sun.misc.Unsafe","parkNanos") gives false.
     */
    public static boolean isBlockCall(String classFQN,String methodName){
        for(BlockCall blockCall:BlockCall.values()){
            if(blockCall.equalsWith(classFQN,methodName)){
                return true;
            }
        }
        return false;
    }
}
