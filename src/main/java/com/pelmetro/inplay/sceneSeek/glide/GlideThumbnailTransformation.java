/*
 * A Glide BitmapTransformation that crops a fixed rectangle out of the decoded bitmap; the four
 * numbers are copied from a ThumbnailDetail at construction. The disk cache key, equals and
 * hashCode all derive from those same four numbers, so two transformations for the same tile share
 * cached results and different tiles never do.
 */
package com.pelmetro.inplay.sceneSeek.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.pelmetro.inplay.sceneSeek.model.ThumbnailDetail;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Cuts the tile a thumbnail names out of its sprite image; a thumbnail without a tile keeps the
 * whole image. The image must be loaded at its original size, so that the tile's pixels apply.
 */
public class GlideThumbnailTransformation extends BitmapTransformation {

    private static final String ID = "com.pelmetro.inplay.sceneSeek.glide.GlideThumbnailTransformation";

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public GlideThumbnailTransformation(ThumbnailDetail thumbnailDetail) {
        x = thumbnailDetail.getX();
        y = thumbnailDetail.getY();
        width = thumbnailDetail.getWidth();
        height = thumbnailDetail.getHeight();
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A negative width or height is the no-tile marker, so the image passes through unchanged;
        // outWidth and outHeight are ignored either way. Bitmap.createBitmap throws
        // IllegalArgumentException for a tile reaching past the bitmap's edges.
        if (width < 0 || height < 0) {
            return toTransform;
        }
        return Bitmap.createBitmap(toTransform, x, y, width, height);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The ID prefix keeps these keys apart from other transformations' keys. The commas keep
        // the numbers distinct: x=1,y=23 and x=12,y=3 give different keys.
        messageDigest.update((ID + x + "," + y + "," + width + "," + height).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideThumbnailTransformation)) {
            return false;
        }
        GlideThumbnailTransformation other = (GlideThumbnailTransformation) o;
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return (ID + x + "," + y + "," + width + "," + height).hashCode();
    }
}
