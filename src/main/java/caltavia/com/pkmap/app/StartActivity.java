/*
 * Launcher that records itself in the static instance, opens the private pkmap_settings
 * preferences, starts MainActivity and finishes at once. getValue and setValue then read and write
 * string settings there for the rest of the app, so StartActivity must have been created before
 * anyone calls getInstance.
 */
package caltavia.com.pkmap.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Launcher: keeps its instance, which holds every setting of the app in its SharedPreferences,
 * and opens MainActivity.
 */
public class StartActivity extends Activity {
    public static StartActivity instance;
    public SharedPreferences settings;

    public static StartActivity getInstance() {
        if (instance == null) throw new NullPointerException("App instance hasn't registered");
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        settings = getApplicationContext().getSharedPreferences("pkmap_settings", MODE_PRIVATE);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The default comes before the key, the reverse of SharedPreferences.getString.
     */
    public String getValue(String defaultValue, String key) {
        return settings.getString(key, defaultValue);
    }

    public void setValue(String value, String key) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        settings.edit().putString(key, value).apply();
    }
}
