/*
 * Provides one shared, lazily filled copy of the platform's named system fonts, read by reflection
 * from Typeface's private sSystemFontMap. getSystemFontManager creates the single instance on its
 * first call. getSSystemFontMap loads the map the first time it is asked for, and after that it
 * returns the same map object.
 */
package com.pelmetro.inplay.utils;

import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class SystemFontManager {

    private static SystemFontManager mSystemFontManager;

    /**
     * Null until first requested; after loading it never becomes null again.
     */
    private LinkedHashMap<String, Typeface> mSSystemFontMap;

    private SystemFontManager(){
        mSSystemFontMap = null;
    }

    public static SystemFontManager getSystemFontManager(){
        if(mSystemFontManager == null){
            mSystemFontManager = new SystemFontManager();
        }
        return mSystemFontManager;
    }

    public LinkedHashMap<String, Typeface> getSSystemFontMap(){
        if(mSSystemFontMap == null){
            loadSSystemFontMap();
        }
        return mSSystemFontMap;
    }

    private void loadSSystemFontMap() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The field is static, so any Typeface serves as the target and the instance
                // passed to get is ignored.
                Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                Field f = Typeface.class.getDeclaredField("sSystemFontMap");
                f.setAccessible(true);
                Map<String, Typeface> fontMap = (Map<String, Typeface>) f.get(typeface);
                // The copy keeps the platform map's iteration order; a null source makes the copy
                // constructor throw, which lands in the catch.
                mSSystemFontMap = new LinkedHashMap<>(fontMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Below Lollipop, or after any reflection failure, the result is an empty map, so callers
        // never get null.
        if(mSSystemFontMap == null){
            mSSystemFontMap = new LinkedHashMap<>();
        }

    }
}
