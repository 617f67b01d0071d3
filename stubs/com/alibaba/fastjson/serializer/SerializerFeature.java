/*
 * Replacement for fastjson's SerializerFeature: EagleEye only passes an empty array of them.
 */
package com.alibaba.fastjson.serializer;

public enum SerializerFeature {
}
