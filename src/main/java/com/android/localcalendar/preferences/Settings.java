/*
 * Process-wide holder for app preferences: getInstance() lazily builds a single Settings under a
 * lock. That instance keeps the "account created" flag in a private SharedPreferences file and
 * derives the calendar account name from device properties.
 */
package com.android.localcalendar.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;

public class Settings {
    private String series;
    private String model;
    private String modelName;
    public static final String SHARED_PREFS_NAME = "pref_main_settings";
    public static final String KEY_ACCOUNT_CREATED = "account_created";
    private SharedPreferences mSpref = null;
    private static Settings sMe = null;
    private Context mContext;
    private static Object mLock = new Object();

    /**
     * Creates a new instance of class containing settings.
     * @param context Required to access preferences.
     */
    public Settings(Context context) {
        // Holding the application context keeps the shared singleton from pinning whichever
        // activity or receiver created it.
        mContext = context.getApplicationContext();
        mSpref = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
    public String getModelName() {
        series = SystemProperties.get("ro.lenovo.series");
        model  = Build.MODEL;
        // A non-empty series property wins, otherwise Build.MODEL is used; a null property passes
        // the first test but fails the second, so it also falls back to the model.
        if(!"".equals(series) && series!=null){
            modelName = series;
        }else{
            modelName = model;
        }
        return modelName;
    }
    /**
     * Retrieves the instance to the settings.
     * @param context The context to use for retrieving preferences.
     * @return The settings instance.
     */
    public static Settings getInstance(Context context) {
        synchronized (mLock) {
            if (null == sMe) {
                sMe = new Settings(context);
            }
            return sMe;
        }
    }
    public void setAccountCreated() {
        SharedPreferences.Editor editor = mSpref.edit();
        editor.putBoolean(KEY_ACCOUNT_CREATED, true);
        // commit() writes synchronously, so the flag is on disk before the caller continues.
        editor.commit();
    }

    public boolean accountHasCreated() {
          return mSpref.getBoolean(KEY_ACCOUNT_CREATED, false);
   }
}
