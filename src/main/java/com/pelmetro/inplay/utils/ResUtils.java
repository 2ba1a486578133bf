/*
 * Resolves resource ids by name at runtime through reflection on the app's generated R class. Each
 * public method fixes one resource type (id, layout, string, drawable or dimen) and delegates to
 * getResourceIdByName, which returns 0 when the class, type or field can't be found.
 */
package com.pelmetro.inplay.utils;

import android.content.Context;

public class ResUtils {

    public static int getResourceId(Context context, String id) {
        return getResourceIdByName(context.getPackageName(), "id", id);
    }

    public static int getResourceLayout(Context context, String layout) {
        return getResourceIdByName(context.getPackageName(), "layout", layout);
    }

    public static int getResourceString(Context context, String name) {
        return getResourceIdByName(context.getPackageName(), "string", name);
    }

    public static int getResourceDrawable(Context context, String name) {
        return getResourceIdByName(context.getPackageName(), "drawable", name);
    }

    public static int getResourceDimension(Context context, String name) {
        return getResourceIdByName(context.getPackageName(), "dimen", name);
    }

    /**
     * Example: package p, type layout and name main loads p.R, picks the nested class p.R$layout
     * by the part after '$', then reads its static int field main. The type match is exact and
     * case-sensitive.
     */
    private static int getResourceIdByName(String packageName, String className, String name) {
        Class r = null;
        int id = 0;
        try {
            // Uses the context's package name, so R must live in that package; if it doesn't,
            // ClassNotFoundException is caught and 0 is returned.
            r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class resourceTypeClass = null;

            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    resourceTypeClass = classes[i];

                    break;
                }
            }

            if (resourceTypeClass != null) {
                // The field is static, so the object passed to getInt is ignored.
                id = resourceTypeClass.getField(name).getInt(resourceTypeClass);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Android never uses 0 as a resource id, so callers can test for it as "not found".
        return id;
    }

}
