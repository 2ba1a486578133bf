/*
 * Gathers device facts for security and environment checks: whether ADB is enabled, three root
 * heuristics, the Android ID, airplane mode, touch exploration and a named system feature. It also
 * offers an MD5 hex helper and a version string. isDeviceRooted combines the root checks; the last
 * one runs a shell command through the nested ExecShell and treats any output line as a sign of
 * su.
 */
package com.pelmetro.inplay.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class SecurityUtils {

    private static String version = "4.8.10";

    /**
     * Runs a fixed command from SHELL_CMD as a child process and collects its standard output line
     * by line.
     */
    public static class ExecShell {
        private static String LOG_TAG = "com.pelmetro.inplay.utils.SecurityUtils$ExecShell";

        public enum SHELL_CMD {
            /**
             * which prints the path of su when su is on the search path, so any output is read as
             * a sign of root.
             */
            check_su_binary(new String[] { "/system/xbin/which", "su" });

            String[] command;

            SHELL_CMD(String[] command) {
                this.command = command;
            }
        }

        public ArrayList<String> executeCommand(SHELL_CMD shellCmd){
            String line = null;
            ArrayList<String> fullResponse = new ArrayList<String>();
            Process localProcess = null;
            try{
                // Failing to start the process returns null rather than an empty list.
                localProcess = Runtime.getRuntime().exec(shellCmd.command);
            }catch (Exception e) {
                return null;
            }
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(localProcess.getOutputStream()));
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(localProcess.getInputStream()));
            try{
                // Reads until the process closes its output; a read error keeps the lines gathered
                // so far.
                while ((line = in.readLine()) != null) {
                    Log.d(LOG_TAG, "--> Line received: " + line);
                    fullResponse.add(line);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                // The process is destroyed after reading, whether or not the read failed.
                localProcess.destroy();
            }
            Log.d(LOG_TAG, "--> Full response was: " + fullResponse);
            return fullResponse;
        }
    }

    public static boolean isDevelopmentModeEnabled(Context context) {
        boolean result = false;

        // Above API 17 Settings.Global is read, and Settings.Secure otherwise; an unset value
        // defaults to 0, which means off.
        if (Build.VERSION.SDK_INT > 17) {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                result = true;
            }
        } else {
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
                result = true;
            }
        }

        if (result) {
            Log.e(Integer.toString(2), "Debug mode turned on");
        }

        return result;
    }

    /**
     * Returns "N/A" only for a null context; otherwise it returns the secure ANDROID_ID value as
     * the platform gives it.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "N/A";
        }
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static String getINPLAYVer() {
        return version;
    }

    public static boolean isDeviceRooted() {
        // Short-circuits left to right, so the shell command in checkRootMethod3 runs only when
        // the build-tag check and the file check both fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    public static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // Builds signed with test keys carry "test-keys" in Build.TAGS; null tags count as not
        // rooted.
        boolean result = buildTags != null && buildTags.contains("test-keys");

        if (result) {
            Log.e(Integer.toString(1), "Root device detected");
        }

        return result;
    }

    public static boolean checkRootMethod2() {
        try {
            boolean rooted = new File("/system/app/Superuser.apk").exists();
            if (rooted) {
                Log.e(Integer.toString(1), "Root device detected");
            }
            return rooted;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkRootMethod3() {
        SecurityUtils.ExecShell executer = new SecurityUtils.ExecShell();
        ArrayList<String> result = executer.executeCommand(ExecShell.SHELL_CMD.check_su_binary);

        // A null result (the process could not start) and empty output both mean not rooted.
        boolean rooted = result != null && !result.isEmpty();
        if (rooted) {
            Log.e(Integer.toString(2), "Root device detected");
        }
        return rooted;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the text's platform-default-charset bytes, or
     * null if MD5 is unavailable.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps a leading
                // zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
         }
            return sb.toString();
         } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isExploreByTouchEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing accessibility service is treated as touch exploration being off.
        if(accessibilityManager == null){
            return false;
        }
        return accessibilityManager.isTouchExplorationEnabled();
    }

    public static boolean isChromeBook(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }
}
