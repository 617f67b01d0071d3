/*
 * Stand-in for the JVM patch's holder: the patched JVM reads the installed hook from this field.
 */
package jvm;

public class EagleEyeHolder {

    public static volatile IEagleEye instance;
}
