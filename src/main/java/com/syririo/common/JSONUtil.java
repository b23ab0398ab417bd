package com.syririo.common;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * JSON to and from objects with Gson; JSON names are the field names.
 */
public class JSONUtil {

    private static final Gson gson = new Gson();

    public static <T> T objectFromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T objectFromJson(InputStream in, Class<T> clazz) {
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), clazz);
    }

    public static String jsonFromObject(Object object) {
        return gson.toJson(object);
    }
}
