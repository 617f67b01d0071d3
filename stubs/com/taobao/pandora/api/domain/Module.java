/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): a module the container loaded.
 */
package com.taobao.pandora.api.domain;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
