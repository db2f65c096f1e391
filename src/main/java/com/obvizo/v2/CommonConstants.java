/*
 * Holds a shared constant: the link scheme used to reopen the app.
 */
package com.obvizo.v2;

public class CommonConstants {

    // The app's own link scheme; links to a section item append "#!section=…&item=…".
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "gbv2://app/";
}
