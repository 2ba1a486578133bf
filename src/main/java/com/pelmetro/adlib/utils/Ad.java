/*
 * Builds a value object from one catalog <ad> element. Each text field is the text of the first
 * descendant with that tag, or null when the tag is absent, and the two dates are parsed with a
 * SimpleDateFormat made from the pattern the caller passes. The url field is never read from the
 * element and stays null until setUrl is called.
 */
package com.pelmetro.adlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One ad of the ad catalog, read from its &lt;ad&gt; element: the children name (the media file,
 * relative to the catalog), sectionPreview, startDate and endDate (in the catalog's date format),
 * preRollBanner (the banner's text) and sponsor. A missing or blank date is null: no bound.
 */
public class Ad {

    private String name;
    private String url;
    private String sectionPreview;
    private Date startDate;
    private Date endDate;
    private String preRollBanner;
    private String sponsor;

    /**
     * @throws ParseException when a date does not match dateFormat
     */
    public Ad(Element ad, String dateFormat) throws ParseException {
        name = getText(ad, "name");
        sectionPreview = getText(ad, "sectionPreview");
        preRollBanner = getText(ad, "preRollBanner");
        sponsor = getText(ad, "sponsor");
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        String start = getText(ad, "startDate");
        String end = getText(ad, "endDate");
        // Whitespace-only text counts as blank, so it gives null rather than a ParseException;
        // otherwise the trimmed text must match the pattern from its start, and DateFormat.parse
        // may leave trailing text unused.
        startDate = start == null || start.trim().length() == 0 ? null : format.parse(start.trim());
        endDate = end == null || end.trim().length() == 0 ? null : format.parse(end.trim());
    }

    private static String getText(Element ad, String tag) {
        NodeList nodes = ad.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, not only direct children; the first match
        // in document order is used, and a tag that is present but empty gives an empty string,
        // not null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSectionPreview() {
        return sectionPreview;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPreRollBanner() {
        return preRollBanner;
    }

    public String getSponsor() {
        return sponsor;
    }
}
