/*
 * Replacement for fastjson's JSON facade (an outside library that is not taken here):
 * only the calls EagleEye makes, with Gson doing the work.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;

public abstract class JSON {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        return GSON.fromJson(text, type.getType());
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static byte[] toJSONBytes(Object object, SerializerFeature... features) {
        return GSON.toJson(object).getBytes(Charset.forName("UTF-8"));
    }
}
