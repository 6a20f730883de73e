/*
 * Maps response codes to their descriptions in a fixed static table; getName returns null for any
 * code not registered.
 */
package com.ellerix.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 响应码及其描述
 */
public class CodeConstants {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("500", "系统内部错误");
    }

    public static String getName(String code) {
        return NAMES.get(code);
    }
}
