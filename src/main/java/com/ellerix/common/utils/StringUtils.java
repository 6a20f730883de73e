/*
 * Null-safe check that a string has at least one character.
 */
package com.ellerix.common.utils;

/**
 * @desc 字符串工具
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
