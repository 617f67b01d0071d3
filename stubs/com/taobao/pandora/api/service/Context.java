/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): what the container hands a module: its services and the modules.
 */
package com.taobao.pandora.api.service;

import com.taobao.pandora.api.domain.Module;

import java.util.List;

public interface Context {

    <T> T getService(Class<T> serviceClass);

    List<Module> getModules();
}
