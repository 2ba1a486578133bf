/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.util.MimeTypes;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an MPD: periods, adaptation sets (type from contentType or mimeType), representations
 * (Format and BaseURL resolved against the manifest URI and the BaseURLs above them) and Widevine
 * PSSH boxes from ContentProtection/cenc:pssh.
 */
public class DashManifestParser {
    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot parse the manifest " + uri + ": " + e.getMessage(), e);
        }
        if (!"MPD".equals(mpd.getLocalName())) {
            throw new IOException("Not an MPD: " + uri);
        }
        String base = resolve(uri.toString(), baseUrl(mpd));
        String thumbsUrl = null;
        List<Period> periods = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            String periodBase = resolve(base, baseUrl(period));
            List<AdaptationSet> adaptationSets = new ArrayList<>();
            for (Element set : children(period, "AdaptationSet")) {
                AdaptationSet adaptationSet = parseAdaptationSet(set, resolve(periodBase, baseUrl(set)));
                if ("image".equals(set.getAttribute("contentType")) && thumbsUrl == null) {
                    thumbsUrl = baseUrl(set) != null ? resolve(periodBase, baseUrl(set))
                            : adaptationSet.representations.isEmpty() ? null : adaptationSet.representations.get(0).baseUrl;
                }
                adaptationSets.add(adaptationSet);
            }
            // Unlike the library, this parser reads no period id or start and no SegmentBase,
            // SegmentList or SegmentTemplate, so each period carries only its adaptation sets.
            periods.add(new Period(adaptationSets));
        }
        if (periods.isEmpty()) {
            throw new IOException("The manifest has no period: " + uri);
        }
        // A static MPD without mediaPresentationDuration still parses here with C.TIME_UNSET,
        // whereas the library derives the duration from the periods or fails with a
        // ParserException.
        return new DashManifest(parseDuration(mpd.getAttribute("mediaPresentationDuration")),
                "dynamic".equals(mpd.getAttribute("type")), periods, thumbsUrl,
                parseDuration(mpd.getAttribute("minBufferTime")));
    }

    private AdaptationSet parseAdaptationSet(Element set, String base) {
        String mimeType = attr(set, "mimeType");
        String codecs = attr(set, "codecs");
        String language = attr(set, "lang");
        String label = attr(set, "label");
        for (Element labelElement : children(set, "Label")) {
            label = labelElement.getTextContent().trim();
        }
        List<DrmInitData.SchemeData> setSchemes = parseContentProtections(set, mimeType);
        List<Representation> representations = new ArrayList<>();
        for (Element representation : children(set, "Representation")) {
            String repMimeType = attr(representation, "mimeType") != null ? attr(representation, "mimeType") : mimeType;
            String repCodecs = attr(representation, "codecs") != null ? attr(representation, "codecs") : codecs;
            String repBase = resolve(base, baseUrl(representation));
            List<DrmInitData.SchemeData> schemes = new ArrayList<>(setSchemes);
            schemes.addAll(parseContentProtections(representation, repMimeType));
            Format format = new Format(attr(representation, "id"), label, repMimeType, sampleMimeType(repMimeType, repCodecs),
                    repCodecs, parseInt(attr(representation, "bandwidth")),
                    attr(representation, "lang") != null ? attr(representation, "lang") : language, repBase,
                    schemes.isEmpty() ? null : new DrmInitData(schemes.toArray(new DrmInitData.SchemeData[0])));
            representations.add(new Representation(format, repBase));
        }
        return new AdaptationSet(trackType(attr(set, "contentType"), mimeType, codecs), representations);
    }

    private static List<DrmInitData.SchemeData> parseContentProtections(Element parent, String mimeType) {
        List<DrmInitData.SchemeData> schemes = new ArrayList<>();
        for (Element protection : children(parent, "ContentProtection")) {
            String scheme = protection.getAttribute("schemeIdUri").toLowerCase();
            if (!scheme.startsWith("urn:uuid:")) continue;
            for (Element pssh : children(protection, "pssh")) {
                byte[] data = Base64.getMimeDecoder().decode(pssh.getTextContent().trim());
                schemes.add(new DrmInitData.SchemeData(UUID.fromString(scheme.substring(9)), mimeType, data, false));
            }
        }
        return schemes;
    }

    private static int trackType(String contentType, String mimeType, String codecs) {
        if (contentType != null) {
            switch (contentType) {
                case "video": return C.TRACK_TYPE_VIDEO;
                case "audio": return C.TRACK_TYPE_AUDIO;
                case "text": return C.TRACK_TYPE_TEXT;
                default: return C.TRACK_TYPE_UNKNOWN;
            }
        }
        // When mimeType and codecs appear only on the Representation elements, the set is given
        // TRACK_TYPE_UNKNOWN here and so reaches no renderer, whereas the library also derives the
        // type from each representation's format.
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mimeType.startsWith("text/") || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || (codecs != null && (codecs.startsWith("stpp") || codecs.startsWith("wvtt")))) return C.TRACK_TYPE_TEXT;
        return C.TRACK_TYPE_UNKNOWN;
    }

    private static String sampleMimeType(String mimeType, String codecs) {
        if (codecs != null) {
            String codec = codecs.split(",")[0].trim();
            if (codec.startsWith("avc1") || codec.startsWith("avc3")) return MimeTypes.VIDEO_H264;
            if (codec.startsWith("hev1") || codec.startsWith("hvc1")) return "video/hevc";
            if (codec.startsWith("mp4a")) return "audio/mp4a-latm";
            if (codec.startsWith("ec-3")) return "audio/eac3";
            if (codec.startsWith("ac-3")) return "audio/ac3";
            if (codec.startsWith("wvtt")) return MimeTypes.TEXT_VTT;
            if (codec.startsWith("stpp")) return MimeTypes.APPLICATION_TTML;
        }
        // Codecs outside this list, such as vp09 or opus, give null here, while the library's
        // MimeTypes.getMediaMimeType maps them to their sample MIME types.
        return mimeType != null && (mimeType.startsWith("text/") || MimeTypes.APPLICATION_TTML.equals(mimeType)) ? mimeType : null;
    }

    /** ISO 8601 duration (xs:duration) in ms; C.TIME_UNSET for an empty or unreadable value. */
    static long parseDuration(String value) {
        Matcher matcher = value == null ? null : XS_DURATION.matcher(value.trim());
        if (matcher == null || !matcher.matches()) return C.TIME_UNSET;
        double seconds = 0;
        double[] unit = {0, 365.25 * 86400, 30.4375 * 86400, 86400, 3600, 60, 1};
        for (int group = 2; group <= 7; group++) {
            if (matcher.group(group) != null) seconds += Double.parseDouble(matcher.group(group)) * unit[group - 1];
        }
        // Unlike the library's Util.parseXsDuration, which truncates to whole milliseconds and
        // reads a value the pattern rejects as a bare number of seconds (throwing if that fails
        // too), this rounds, and any value the pattern rejects gives C.TIME_UNSET.
        long ms = Math.round(seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }

    private static String resolve(String base, String reference) {
        if (reference == null) return base;
        try {
            return URI.create(base).resolve(reference.trim()).toString();
        } catch (IllegalArgumentException e) {
            return base.substring(0, base.lastIndexOf('/') + 1) + reference.trim();
        }
    }

    private static String baseUrl(Element parent) {
        List<Element> baseUrls = children(parent, "BaseURL");
        return baseUrls.isEmpty() ? null : baseUrls.get(0).getTextContent().trim();
    }

    private static String attr(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? Format.NO_VALUE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Format.NO_VALUE;
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) elements.add((Element) node);
        }
        return elements;
    }
}
