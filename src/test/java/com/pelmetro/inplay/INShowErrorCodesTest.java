/*
 * Checks that INShowErrorCodes.getLogByErrorCode maps a detailed ErrorCodes value to its category
 * line, written as the category code and text followed by the detailed number in parentheses.
 */
package com.pelmetro.inplay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class INShowErrorCodesTest {

    @Test
    public void detailedCodesFallIntoTheirCategories() {
        assertEquals("INShow_700: Miscellaneous errors from the validator.(1)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0001));
        assertEquals("INShow_300: Errors parsing or processing audio or video streams.(17)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0017));
        assertEquals("INShow_100: Errors from the network stack.(12)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0012));
        assertEquals("INShow_600: Errors related to DRM.(18)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0018));
        assertEquals("INShow_400: Errors parsing the Manifest.(14)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0014));
        // A listed code that belongs to no category and a bare 42 both fall back to category 0,
        // and each still keeps its own number.
        assertEquals("INShow_0: Unknown error.(15)", INShowErrorCodes.getLogByErrorCode(ErrorCodes.INT_0015));
        assertEquals("INShow_0: Unknown error.(42)", INShowErrorCodes.getLogByErrorCode(42));
    }
}
