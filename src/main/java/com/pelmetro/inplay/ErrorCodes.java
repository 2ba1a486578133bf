/*
 * Defines eighteen numbered player errors, each as a message string and an int code that share a
 * suffix, so INT_0007 pairs with INT_0007_MESSAGE. The int codes run from 1 to 18 with no gaps.
 * INShowErrorCodes.getLogByErrorCode switches on these int values to group them into broader
 * categories, and the message strings play no part in that mapping.
 */
package com.pelmetro.inplay;

public class ErrorCodes {

    /**
     * Holds no state; every member is a static constant.
     */
    public ErrorCodes() {
    }

    /**
     * Human-readable text for each code, matched by suffix to the int constants below. Keep the
     * two lists in step when adding a code.
     */
    public static final String INT_0001_MESSAGE = "Root device detected";
    public static final String INT_0002_MESSAGE = "Debug mode turned on";
    public static final String INT_0003_MESSAGE = "Ad content not found";
    public static final String INT_0004_MESSAGE = "DRM content not found";
    public static final String INT_0005_MESSAGE =
        "An Internet connection is not available and no attempt can be made to renew rights.";
    public static final String INT_0006_MESSAGE =
        "Failed to process DRM information. Please check Internet connection, portal and licence server information";
    public static final String INT_0007_MESSAGE = "Acquire rights failed";
    public static final String INT_0008_MESSAGE = "Unknown DRM error";
    public static final String INT_0009_MESSAGE = "Rights not installed";
    public static final String INT_0010_MESSAGE =
        "Response from the server cannot be handled by the DRM plug-in (agent)";
    public static final String INT_0011_MESSAGE = "Failed to load content, check Internet connection";
    public static final String INT_0012_MESSAGE = "Failed to load subtitles, check Internet connection";
    public static final String INT_0013_MESSAGE = "Protected content not supported on this device";
    public static final String INT_0014_MESSAGE = "This device does not support the required DRM scheme";
    public static final String INT_0015_MESSAGE = "Unknown playback error";
    public static final String INT_0016_MESSAGE = "This player is not supported by the system";
    public static final String INT_0017_MESSAGE = "NON DRM Content not found";
    public static final String INT_0018_MESSAGE = "Provisioning Failed";

    /**
     * The values must stay distinct because getLogByErrorCode uses them as case labels, and
     * duplicate labels would not compile.
     */
    public static final int INT_0001 = 1;
    public static final int INT_0002 = 2;
    public static final int INT_0003 = 3;
    public static final int INT_0004 = 4;
    public static final int INT_0005 = 5;
    public static final int INT_0006 = 6;
    public static final int INT_0007 = 7;
    public static final int INT_0008 = 8;
    public static final int INT_0009 = 9;
    public static final int INT_0010 = 10;
    public static final int INT_0011 = 11;
    public static final int INT_0012 = 12;
    public static final int INT_0013 = 13;
    public static final int INT_0014 = 14;
    public static final int INT_0015 = 15;
    public static final int INT_0016 = 16;
    public static final int INT_0017 = 17;
    public static final int INT_0018 = 18;

}
