// Stand-in for EasyPrefs (com.pixplicity.easyprefs), which no registry serves: static access to one
// SharedPreferences file, set up once by the Builder from the Application's onCreate.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Only string, int, long and boolean values and remove and clear are offered here, each write
 * applied asynchronously; the EasyPrefs library also has float, double, string-set and contains
 * accessors.
 */
public final class Prefs {

    private static SharedPreferences prefs;

    private Prefs() {
    }

    private static SharedPreferences get() {
        if (prefs == null) {
            throw new IllegalStateException("Prefs is not built: call new Prefs.Builder()...build() in Application.onCreate");
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        get().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        get().edit().remove(key).apply();
    }

    public static void clear() {
        get().edit().clear().apply();
    }

    public static final class Builder {
        private Context context;
        private String name;
        private int mode = Context.MODE_PRIVATE;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPrefsName(String name) {
            this.name = name;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** The file Android's PreferenceManager uses: "<package>_preferences". */
        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            if (context == null) {
                throw new IllegalStateException("Prefs.Builder needs a context");
            }
            String file = useDefault ? context.getPackageName() + "_preferences"
                    : name != null ? name : context.getPackageName();
            prefs = context.getSharedPreferences(file, mode);
        }
    }
}
