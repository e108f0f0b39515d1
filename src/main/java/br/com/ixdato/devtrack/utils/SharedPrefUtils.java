/*
 * Static helpers that keep login and app state in private SharedPreferences files. Single values
 * (token, username, project reference, network, offline flag, previous version) share one file.
 * Three maps (completed DFU, completed configurations, portal calibrations) each get their own
 * file, so a map getter can read back every key in its file. Every write goes through apply(),
 * which updates the in-memory copy at once and saves to disk in the background, so a read right
 * after a save sees the new value.
 */
package br.com.ixdato.devtrack.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefUtils {

    /**
     * These are file names. Renaming any of them, or any key below, leaves values saved under the
     * old name unread.
     */
    private static final String PREFERENCES = "preferences";
    private static final String DFU_PREFERENCES = "dfuPreferences";
    private static final String CONFIG_PREFERENCES = "configPreferences";
    private static final String PORTAL_CALIBRATION_PREFERENCES = "portalCalibrationPreferences";
    private static final String TOKEN = "token";
    private static final String USERNAME = "username";
    private static final String PROJECT_URL = "projectUrl";
    /**
     * The stored key is literally upper-case, unlike its neighbours. Changing its spelling loses
     * the network saved on existing installs.
     */
    private static final String NETWORK = "NETWORK";
    private static final String OFFLINE_MODE = "offlineMode";
    private static final String PREVIOUS_VERSION = "previousVersion";

    /**
     * Passing null behaves like removeToken, because putString with a null value removes the key.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TOKEN, token);
        editor.apply();
    }

    /**
     * Unlike the other string getters, this returns null rather than an empty string when nothing
     * is saved, so callers must null-check.
     */
    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TOKEN, null);
    }

    public static void removeToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(TOKEN);
        editor.apply();
    }

    public static void saveUsername(Context context, String username) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USERNAME, username);
        editor.apply();
    }

    public static String getUsername(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no username was ever saved.
        return sharedPreferences.getString(USERNAME, "");
    }

    public static void saveProjectReference(Context context, String projectUrl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PROJECT_URL, projectUrl);
        editor.apply();
    }

    public static String getProjectReference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PROJECT_URL, "");
    }

    public static void saveNetwork(Context context, String network) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NETWORK, network);
        editor.apply();
    }

    public static String getNetwork(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(NETWORK, "");
    }

    /**
     * Saving merges rather than replaces. With {a=1, b=2} stored, saving {b=5} leaves {a=1, b=5}.
     * Only an empty map clears the file, so a single key cannot be dropped this way. A null value
     * throws NullPointerException when it is unboxed for putLong.
     */
    public static void saveCompletedDfu(Context context, Map<String, Long> dfuMap) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DFU_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (dfuMap.size() > 0) {
            for (String key : dfuMap.keySet()) {
                editor.putLong(key, dfuMap.get(key));
            }
        } else {
            editor.clear();
        }
        editor.apply();
    }

    /**
     * Every entry in the DFU file becomes a map entry. Each value goes through toString and
     * Long.parseLong, so a stored long round-trips unchanged, while a non-numeric entry would
     * throw NumberFormatException. When the file is empty, this returns an empty map rather than
     * null.
     */
    public static Map<String, Long> getCompletedDfu(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DFU_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, Long> dfuMap = new HashMap<>();
        if (sharedPreferences.getAll().size() > 0) {
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                dfuMap.put(entry.getKey(), Long.parseLong(entry.getValue().toString()));
            }
        }
        return dfuMap;
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void saveOfflineMode(Context context, Boolean isOffline) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(OFFLINE_MODE, isOffline);
        editor.apply();
    }

    public static Boolean getOfflineMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to online (false) until a value has been saved.
        return sharedPreferences.getBoolean(OFFLINE_MODE, false);
    }

    /**
     * Same merge-or-clear rule as saveCompletedDfu, applied to its own configuration file.
     */
    public static void saveCompletedConfigurations(Context context, Map<String, Long> configMap) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (configMap.size() > 0) {
            for (String key : configMap.keySet()) {
                editor.putLong(key, configMap.get(key));
            }
        } else {
            editor.clear();
        }
        editor.apply();
    }

    /**
     * Reads the configuration file the same way getCompletedDfu reads the DFU file, with the same
     * parsing and empty-map behaviour.
     */
    public static Map<String, Long> getCompletedConfigurations(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, Long> configMap = new HashMap<>();
        if (sharedPreferences.getAll().size() > 0) {
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                configMap.put(entry.getKey(), Long.parseLong(entry.getValue().toString()));
            }
        }
        return configMap;
    }

    public static void savePreviousVersion(Context context, String version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREVIOUS_VERSION, version);
        editor.apply();
    }

    public static String getPreviousVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no previous version was recorded, such as on first run.
        return sharedPreferences.getString(PREVIOUS_VERSION, "");
    }

    /**
     * Keys missing from the map keep their stored values, and an empty map wipes the calibration
     * file. A null Boolean value throws NullPointerException on unboxing.
     */
    public static void saveNewPortalCalibration(Context context, Map<String, Boolean> calibrationMap) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PORTAL_CALIBRATION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (calibrationMap.size() > 0) {
            for (String key : calibrationMap.keySet()) {
                editor.putBoolean(key, calibrationMap.get(key));
            }
        } else {
            editor.clear();
        }
        editor.apply();
    }

    /**
     * Each value is cast to Boolean, so a non-boolean entry in this file would throw
     * ClassCastException.
     */
    public static Map<String, Boolean> getNewPortalCalibrations(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PORTAL_CALIBRATION_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, Boolean> calibrationMap = new HashMap<>();
        if (sharedPreferences.getAll().size() > 0) {
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                calibrationMap.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        // Returns an empty map, never null, when no calibration has been saved.
        return calibrationMap;
    }
}
