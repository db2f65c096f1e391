/*
 * Checks that a string has text other than whitespace; null gives false.
 */
package com.obvizo.v2.core.common.utils;

public class Utils {

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
