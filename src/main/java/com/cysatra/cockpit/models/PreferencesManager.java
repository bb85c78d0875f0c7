package com.cysatra.cockpit.models;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's stored settings in the "cockpit" preferences file. The access token
 * is stored there by sign-in, which is not part of this app.
 */
public class PreferencesManager {

    private final SharedPreferences preferences;

    public PreferencesManager(Application application) {
        preferences = application.getSharedPreferences("cockpit", Context.MODE_PRIVATE);
    }

    /**
     * Null when no one has signed in.
     */
    public String getAccessToken() {
        return preferences.getString("access_token", null);
    }

    public void setOnboardingShown(boolean shown) {
        preferences.edit().putBoolean("onboarding_shown", shown).apply();
    }
}
