/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): what a module's service throws to the container.
 */
package com.taobao.pandora.common.exception;

public class PandoraException extends Exception {
    private static final long serialVersionUID = 1L;
}
