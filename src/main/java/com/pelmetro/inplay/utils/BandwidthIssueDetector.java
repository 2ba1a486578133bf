/*
 * Turns a burst of reported bandwidth problems into a single notification to listeners. Each
 * onBandwidthIssue call records an elapsed-realtime timestamp, unless a report already went out
 * within reportTimeout. checkLimits then drops timestamps older than timeLimit and, when more than
 * countLimit remain, reportBandwidthIssue notifies every live listener and clears the list.
 * Listeners are held through WeakReference so registering does not keep them alive, and cleared
 * entries are pruned whenever the list is walked. All state is static and shared process-wide.
 */
package com.pelmetro.inplay.utils;

import android.os.SystemClock;

import com.pelmetro.logger.InShow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BandwidthIssueDetector {
    private static final long DEFAULT_TIME_LIMIT = 10000;
    private static final int DEFAULT_COUNT_LIMIT = 5;
    private static final long DEFAULT_REPORT_TIMEOUT = 30000;
    private static final String TAG = "BandwidthIssueDetector";

    private static Logger logger = InShow.getLogger(BandwidthIssueDetector.class);

    /**
     * Entries whose referent has been collected are removed lazily by getNextListener during any
     * walk of this list.
     */
    private static List<WeakReference<BandwidthIssueListener>> listeners = new ArrayList<>();
    /**
     * Starts at 0, so issues arriving within the first reportTimeout of device uptime are ignored,
     * because current minus 0 is still below the timeout.
     */
    private static long lastReport;

    public static void addBandwidthIssueListener(BandwidthIssueListener listener) {
        if (listener == null) return;
        // Identity check, so the same listener object is registered at most once.
        if (hasListener(listener)) return;
        listeners.add(new WeakReference<>(listener));
    }

    public static void removeBandwidthIssueListener(BandwidthIssueListener listener) {
        if (listener == null) return;
        Iterator<WeakReference<BandwidthIssueListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // Compared by identity; getNextListener may remove stale entries through this same
            // iterator, which keeps the walk consistent.
            if (listener == getNextListener(iterator)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Timestamps, in elapsedRealtime milliseconds, of issues still inside the sliding window.
     */
    private static List<Long> bandwidthIssues = new ArrayList<>();
    private static long timeLimit = DEFAULT_TIME_LIMIT;
    private static long countLimit = DEFAULT_COUNT_LIMIT;
    private static long reportTimeout = DEFAULT_REPORT_TIMEOUT;

    public static void setTimeLimit(long timeLimit) {
        BandwidthIssueDetector.timeLimit = timeLimit;
    }

    public static void setCountLimit(int countLimit) {
        BandwidthIssueDetector.countLimit = countLimit;
    }

    public static void setReportTimeout(long reportTimeout) {
        BandwidthIssueDetector.reportTimeout = reportTimeout;
    }

    public static void onBandwidthIssue() {
        logger.warn(TAG + " onBandwidthIssue");
        final long current = getTimeMillis();
        long reportTimeDiff = current - lastReport;
        // Cooldown after a report: with the default 30000, an issue 20000 ms after the last report
        // is discarded without being recorded.
        if (reportTimeDiff < reportTimeout) return;
        bandwidthIssues.add(current);
        checkLimits();
    }

    private static void checkLimits() {
        Iterator<Long> iterator = bandwidthIssues.iterator();
        final long current = getTimeMillis();
        while (iterator.hasNext()) {
            final Long issue = iterator.next();
            long timeDiff = current - issue;
            // Sliding window: at current 50000 with timeLimit 10000, an issue at 39000 (diff
            // 11000) is dropped and one at 40000 (diff 10000) is kept.
            if (timeDiff > timeLimit) {
                iterator.remove();
            }
        }
        // Strictly greater, so the default countLimit of 5 needs six issues within timeLimit
        // before a report fires.
        if (bandwidthIssues.size() > countLimit) {
            // Stamped before notifying, so issues raised from inside a listener callback already
            // fall in the cooldown.
            lastReport = current;
            reportBandwidthIssue();
        }
    }

    private static void reportBandwidthIssue() {
        final Iterator<WeakReference<BandwidthIssueListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final BandwidthIssueListener listener = getNextListener(iterator);
            // A null here means the reference was cleared, and getNextListener has already removed
            // its entry.
            if (listener == null) continue;
            listener.onBandwidthIssue();
        }
        logger.warn(TAG + " reportBandwidthIssue");
        // Clearing makes the next report need a full new burst of issues rather than reusing old
        // ones.
        bandwidthIssues.clear();
    }

    private static boolean hasListener(BandwidthIssueListener listener) {
        if (listener == null) return false;
        final Iterator<WeakReference<BandwidthIssueListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (listener == getNextListener(iterator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the iterator and returns the referent, removing the entry when it is null; the
     * caller must have checked hasNext and must pass an iterator that supports remove.
     */
    private static BandwidthIssueListener getNextListener(Iterator<WeakReference<BandwidthIssueListener>> iterator) {
        WeakReference<BandwidthIssueListener> weak = iterator.next();
        BandwidthIssueListener listener = weak.get();
        if (listener == null) {
            iterator.remove();
        }
        return listener;
    }

    private static long getTimeMillis() {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so window and
        // cooldown arithmetic stays valid.
        return SystemClock.elapsedRealtime();
    }

    public interface BandwidthIssueListener {
        void onBandwidthIssue();
    }
}
