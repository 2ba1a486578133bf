/*
 * Immutable: all five values are set once in the constructor and only read afterwards, by
 * WebVttParser, which creates it, and GlideThumbnailTransformation, which crops with it. The
 * constructor checks nothing; the parser gives 0,0 for x and y when there is no tile.
 */
package com.pelmetro.inplay.sceneSeek.model;

/**
 * One thumbnail of a WebVTT thumbnail track: the image it names and, when the cue gives
 * "#xywh=x,y,w,h", the tile of that image (a sprite) to show. Without a tile the width and height
 * are -1 and the whole image is shown.
 */
public class ThumbnailDetail {

    private final String url;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ThumbnailDetail(String url, int x, int y, int width, int height) {
        this.url = url;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The image name as the track gives it, relative to the track's address. */
    public String getUrl() {
        return url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
