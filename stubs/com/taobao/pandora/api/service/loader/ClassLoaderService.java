/*
 * Stand-in for the Pandora container (a host program that is not rebuilt here): gives the application's (biz) class loader.
 */
package com.taobao.pandora.api.service.loader;

public interface ClassLoaderService {

    ClassLoader getBizClassLoader();
}
