/*
 * Names the kinds of section a settings entry can declare as its type.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    public enum ModuleType {
        MUSIC,
        LIVE
    }
}
