/*
 * Reads assets/settings.json once, on first use, and answers per-section questions from it.
 * getSection caches the sections object under the class lock and returns an empty object for an
 * unknown id, so each getter falls back to its default: a null type and false flags.
 * GBApplication.onCreate must have run first, because the file is opened through its context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * The app's settings, read once from assets/settings.json: gbsettings → sections → section id.
 */
public class Settings {

    private static JSONObject sSections;

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // Delimiting by start of input (\A) makes the whole stream one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // sSections stays null on failure, so the next call reads the file again.
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    /**
     * The section's type, or null for an unknown section.
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type", null);
        // Root-locale casing turns "live" into LIVE on every device; a type that names no
        // ModuleType makes valueOf throw IllegalArgumentException.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }
}
