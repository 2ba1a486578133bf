/*
 * Maps the detailed codes from ErrorCodes onto a coarser set of category codes spaced by hundreds,
 * and formats a one-line log message from them. Each category pairs an int with a short
 * description. getLogByErrorCode picks the pair for a detailed code and appends the original
 * number, so the detail survives in the log line.
 */
package com.pelmetro.inplay;

public class INShowErrorCodes {

    /**
     * Holds no state; the class is used only through its static members.
     */
    public INShowErrorCodes() {
    }

    /**
     * Fallback for any code the switch does not list, which includes 15 and any value outside 1 to
     * 18.
     */
    public static final int INT_UNKNOWN_ERROR_CODE = 0;
    public static final String INT_UNKNOWN_ERROR_MSG = "Unknown error.";

    public static final int INT_NETWORK_ERROR_CODE = 100;
    public static final String INT_NETWORK_ERROR_MSG = "Errors from the network stack.";

    /**
     * getLogByErrorCode never chooses the text, streaming, cast or storage categories; they exist
     * here only as constants.
     */
    public static final int INT_TEXT_ERROR_CODE = 200;
    public static final String INT_TEXT_ERROR_MSG = "Errors parsing text streams.";

    public static final int INT_MEDIA_ERROR_CODE = 300;
    public static final String INT_MEDIA_ERROR_MSG = "Errors parsing or processing audio or video streams.";

    public static final int INT_MANIFEST_ERROR_CODE = 400;
    public static final String INT_MANIFEST_ERROR_MSG = "Errors parsing the Manifest.";

    public static final int INT_STREAMING_ERROR_CODE = 500;
    public static final String INT_STREAMING_ERROR_MSG = "Errors related to streaming.";

    public static final int INT_DRM_ERROR_CODE = 600;
    public static final String INT_DRM_ERROR_MSG = "Errors related to DRM.";

    public static final int INT_PLAYER_ERROR_CODE = 700;
    public static final String INT_PLAYER_ERROR_MSG = "Miscellaneous errors from the validator.";

    public static final int INT_CAST_ERROR_CODE = 800;
    public static final String INT_CAST_ERROR_MSG = "Errors related to cast.";

    public static final int INT_STORAGE_ERROR_CODE = 900;
    public static final String INT_STORAGE_ERROR_MSG = "Errors in the database storage (offline).";

    /**
     * Starts every string that getLogByErrorCode builds.
     */
    private static final String PREFIX = "INShow_";

    /**
     * For example, 7 falls into the DRM group and yields INShow_600: Errors related to DRM.(7).
     * Code 15 has no case and yields INShow_0: Unknown error.(15). There is no space before the
     * parenthesis.
     */
    public static String getLogByErrorCode(int aErrorCode) {
        String tReturnMessage = INT_UNKNOWN_ERROR_MSG;
        int tErrorCode = INT_UNKNOWN_ERROR_CODE;
        switch (aErrorCode) {
            case ErrorCodes.INT_0001:
            case ErrorCodes.INT_0002:
            case ErrorCodes.INT_0016:
                tErrorCode = INT_PLAYER_ERROR_CODE;
                tReturnMessage = INT_PLAYER_ERROR_MSG;
                break;
            case ErrorCodes.INT_0003:
            case ErrorCodes.INT_0004:
            case ErrorCodes.INT_0017:
                tErrorCode = INT_MEDIA_ERROR_CODE;
                tReturnMessage = INT_MEDIA_ERROR_MSG;
                break;
            case ErrorCodes.INT_0005:
            case ErrorCodes.INT_0011:
            case ErrorCodes.INT_0012:
                tErrorCode = INT_NETWORK_ERROR_CODE;
                tReturnMessage = INT_NETWORK_ERROR_MSG;
                break;
            case ErrorCodes.INT_0006:
            case ErrorCodes.INT_0007:
            case ErrorCodes.INT_0008:
            case ErrorCodes.INT_0009:
            case ErrorCodes.INT_0010:
            case ErrorCodes.INT_0013:
            case ErrorCodes.INT_0018:
                tErrorCode = INT_DRM_ERROR_CODE;
                tReturnMessage = INT_DRM_ERROR_MSG;
                break;
            case ErrorCodes.INT_0014:
                tErrorCode = INT_MANIFEST_ERROR_CODE;
                tReturnMessage = INT_MANIFEST_ERROR_MSG;
                break;

            default:
                tErrorCode = INT_UNKNOWN_ERROR_CODE;
                tReturnMessage = INT_UNKNOWN_ERROR_MSG;
                break;
        }
        return PREFIX + tErrorCode + ": " + tReturnMessage + "(" + aErrorCode + ")";
    }

}
