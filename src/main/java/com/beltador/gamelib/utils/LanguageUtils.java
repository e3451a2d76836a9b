/*
 * Stores the chosen display language as an integer code in preferences and applies it to a
 * context's Resources configuration. Codes become locales through LOCAL_MAP, and a null entry or
 * an unknown code falls back to the device's system locale. Setting a code saves it first, then
 * rewrites the configuration, then optionally passes the same code by reflection to a static
 * setLanguage(int) in another SDK class.
 */
package com.beltador.gamelib.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.os.ConfigurationCompat;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class LanguageUtils {
    public static String LOCAL_LANGUAGE = "my_local_language";
    public final static int LOCAL_SYSTEM = 0;
    public final static int LOCAL_EN = 1;
    public final static int LOCAL_CN = 2;
    public final static int LOCAL_TW = 3;
    public final static int LOCAL_KOREA = 4;
    public final static int LOCAL_JAPAN = 5;
    public final static int LOCAL_VN = 6;
    /**
     * Its keys are the valid codes. LOCAL_SYSTEM maps to null, so typeValid(0) is true while
     * getLocale(0) resolves to the system locale.
     */
    public static final HashMap<Integer, Locale> LOCAL_MAP = new HashMap<>();

    static {
        LOCAL_MAP.put(LOCAL_SYSTEM, null);
        LOCAL_MAP.put(LOCAL_EN, Locale.US);
        LOCAL_MAP.put(LOCAL_CN, Locale.CHINA);
        LOCAL_MAP.put(LOCAL_TW, Locale.TAIWAN);
        LOCAL_MAP.put(LOCAL_KOREA, Locale.KOREA);
        LOCAL_MAP.put(LOCAL_JAPAN, Locale.JAPAN);
        LOCAL_MAP.put(LOCAL_VN, new Locale("vi", "VN"));
    }

    public static Locale getLocale() {
        int typeLocal = PCPrefer.getInt(LOCAL_LANGUAGE, LOCAL_SYSTEM);
        return getLocale(typeLocal);
    }

    public static Locale getSystemLocal(Context context) {
        // Reads the system-wide configuration rather than the context's, so it reports the device
        // language even after setLanguage has overridden this app's resources.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    /**
     * 设置流程：有缓存且缓存有效时，使用缓存的语言。
     **/
    public static void setLanguage(Context context, boolean sync) {
        // -1 is not a key, so with no stored code nothing is applied here, whereas getLocale()
        // defaults to the system locale.
        int typeLocal = PCPrefer.getInt(LOCAL_LANGUAGE, -1);
        if (typeValid(typeLocal)) {
            setLanguage(context, typeLocal, sync);
        }
    }

    public static boolean typeValid(int type) {
        return LOCAL_MAP.containsKey(type);
    }

    public static Locale getLocale(int type) {
        final Locale locale = LOCAL_MAP.get(type);
        // Both LOCAL_SYSTEM and codes outside the map land here, so getLocale(42) returns the
        // system locale.
        if (locale == null) {
            return getSystemLocal(PCSDK.getInstance().getApplication());
        }
        return locale;
    }

    public static void setLanguage(Context context, int typeLocal) {
        setLanguage(context, typeLocal, true);
    }

    public static void setLanguage(Context context, int typeLocal, boolean sync) {
        // The code is saved before anything else, even when it is outside LOCAL_MAP. Such a code
        // applies the system locale now, but setLanguage(context, sync) skips it on the next read.
        PCPrefer.setInt(LOCAL_LANGUAGE, typeLocal);
        final Locale locale = getLocale(typeLocal);
        setLanguage(context, locale.getLanguage(), locale.getCountry());
        if (sync) {
            try {   // to syncronize AiHelp
                Class<?> aClass = Class.forName("com.beltador.aihelp.AiHelpSDK");
                Method setLanguage = aClass.getMethod("setLanguage", int.class);
                // Static call with a null target. Any exception from loading or invoking is caught
                // and only logged, and the locale already applied stays.
                setLanguage.invoke(null, typeLocal);
            } catch (Exception e) {
                e.printStackTrace();
                PGLog.d(e.getMessage());
            }
        }
    }

    public static void setLanguage(Context context, String language) {
        setLanguage(context, language, "");
    }

    public static void setLanguage(Context context, String language, String country) {
        if (context == null) {
            context = PCSDK.getInstance().getApplication();
        }
        Locale myLocale = new Locale(language);
        // An empty country keeps a language-only locale, e.g. ("vi", "") gives vi.
        if (!TextUtils.isEmpty(country)) {
            myLocale = new Locale(language, country);
        }
        PGLog.d("set configuration local: " + myLocale);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // apply locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above the locale list is replaced with a single entry so it agrees with the
            // primary locale. updateConfiguration then changes the existing Resources object in
            // place.
            conf.setLocale(myLocale);
            LocaleList localeList = new LocaleList(myLocale);
            conf.setLocales(localeList);
            context.createConfigurationContext(conf);
            res.updateConfiguration(conf, dm);
        } else {
            conf.setLocale(myLocale);
            res.updateConfiguration(conf, dm);
        }

    }

}
