/*
 * Stand-in for the JVM patch's hook interface: a patched JVM asks it for the context to carry into new threads.
 */
package jvm;

public interface IEagleEye {

    Object exportRpcContext();

    void importRpcContext(Object ctx);

    void clearRpcContext();
}
