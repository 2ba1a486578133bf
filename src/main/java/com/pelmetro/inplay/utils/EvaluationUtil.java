/*
 * Reports whether this is an evaluation build and whether that evaluation has expired, comparing
 * the current time against a cutoff parsed once, at class load, from Constants.EVAL_EXPIRED_DATE.
 */
package com.pelmetro.inplay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EvaluationUtil {
    public static final String LOG_TAG = "EvaluationUtil";
    private static final long MIN_TIMESTAMP;

    static {
        long minTimestamp = 0;
        try {
            // Parsed in the device's default time zone, so the cutoff is local midnight at the
            // start of that day.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            minTimestamp = dateFormat.parse(Constants.EVAL_EXPIRED_DATE).getTime();
        } catch (ParseException e) {
            // A malformed constant fails class initialization instead of silently leaving a zero
            // cutoff.
            throw new AssertionError(e);
        }
        MIN_TIMESTAMP = minTimestamp;

    }

    public static boolean isEval() {
        return Constants.IS_EVAL;
    }

    public static boolean isExpiredEval() {
        // Short-circuits, so a non-evaluation build never counts as expired, whatever the clock
        // says.
        return Constants.IS_EVAL && System.currentTimeMillis() > MIN_TIMESTAMP;
    }
}
