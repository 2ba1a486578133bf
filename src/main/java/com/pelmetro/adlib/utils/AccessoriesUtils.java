/*
 * Static helpers with two separate jobs: fetching and parsing an XML ad catalog from a URL into
 * its <ad> elements, and reading or changing the audio route and music-stream volume through the
 * AudioManager system service. Each audio method looks the AudioManager up again from the given
 * Context, so no state is held between calls.
 */
package com.pelmetro.adlib.utils;

import android.content.Context;
import android.media.AudioManager;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * The ad catalog's reading and the device's audio accessories (headset, music volume).
 */
public class AccessoriesUtils {

    /**
     * The &lt;ad&gt; elements of the ad catalog at this URL; throws when it cannot be fetched or read.
     */
    public static NodeList getAdNode(URL catalogUrl) throws Exception {
        // Try-with-resources closes the stream whether parsing returns or throws; the parsed
        // document is already fully in memory when the NodeList is returned.
        try (InputStream in = catalogUrl.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("ad");
        }
    }

    /**
     * A wired or Bluetooth (A2DP) headset is where the sound goes.
     */
    public static boolean isHeadsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    public static int getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setVolume(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 change the level without showing the system volume panel; the value is passed on
        // as given, with no check against the stream's maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
