/*
 * Keeps the user's consent in private SharedPreferences through static methods only. There is one
 * global authorized flag plus one "media_" + enum-name flag for each media capability. A media
 * grant counts only while the global flag is true, and revoking consent erases every media flag in
 * the same write. Writes use commit, so they complete before returning and report whether they
 * succeeded.
 */
package com.cocos.game.privacy;

import android.content.Context;
import android.content.SharedPreferences;

public final class CocosPrivacyAuthorizationStore {

    public enum MediaCapability {
        RECORDING,
        IMAGE_UPLOAD,
        CAMERA,
        PHOTO_LIBRARY
    }

    private static final String PREFERENCES_NAME = "qyj_native_privacy_authorization";
    private static final String AUTHORIZED_KEY = "authorized";

    private CocosPrivacyAuthorizationStore() {
    }

    public static boolean isPrivacyAuthorized(Context context) {
        return getPreferences(context).getBoolean(AUTHORIZED_KEY, false);
    }

    /**
     * Tells apart never asked from explicitly refused: after setPrivacyAuthorized(false) this is
     * true while isPrivacyAuthorized is false.
     */
    public static boolean hasPrivacyAuthorizationSetting(Context context) {
        return getPreferences(context).contains(AUTHORIZED_KEY);
    }

    public static boolean setPrivacyAuthorized(Context context, boolean authorized) {
        SharedPreferences.Editor editor = getPreferences(context).edit().putBoolean(AUTHORIZED_KEY, authorized);
        // Revoking removes all media grants in the same commit, so consenting again later does not
        // bring old media grants back.
        if (!authorized) {
            for (MediaCapability capability : MediaCapability.values()) {
                editor.remove("media_" + capability.name());
            }
        }
        return editor.commit();
    }

    public static boolean isMediaAuthorized(Context context, MediaCapability capability) {
        // Both flags are required; e.g. media_CAMERA stored true while authorized is false still
        // yields false.
        return isPrivacyAuthorized(context) && getPreferences(context).getBoolean("media_" + capability.name(), false);
    }

    public static boolean authorizeMedia(Context context, MediaCapability capability) {
        // Without prior consent nothing is written and false is returned, so media grants can only
        // be recorded after consent.
        if (!isPrivacyAuthorized(context)) {
            return false;
        }
        return getPreferences(context).edit()
                .putBoolean("media_" + capability.name(), true)
                .commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The application context is used so that every Context resolves to the same preferences
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
