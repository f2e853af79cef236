/*
 * Shows a darkened, blurred playlist cover in a host view placed behind the playlist header.
 * setCover() loads the image with Glide, blurring through RenderEffect on API 31+ and through the
 * TinyBlur transformation below that. follow() sizes and shifts the host on each scroll to track
 * the header, and clear() resets it all for reuse.
 */
package com.valvitra.mobile.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.valvitra.mobile.ui.playback.AmbientGlow;

import java.security.MessageDigest;

/**
 * The darkened, blurred playlist cover behind a playlist's header. On API 31+ the image blurs
 * through {@link RenderEffect}; older devices load a small bitmap and blur it with AmbientGlow.
 */
final class PlaylistBackdrop {

    private final View mHost;
    private final ImageView mImage;
    private String mUrl;

    PlaylistBackdrop(View host, ImageView image) {
        mHost = host;
        mImage = image;
        // The semi-transparent black filter is drawn over the image's own pixels, darkening the
        // cover so header text stays readable.
        mImage.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= 31) {
            // The blur radius is 32dp in pixels, with edges clamped so the blur does not fade to
            // transparent at the borders.
            float bleed = 32 * mHost.getResources().getDisplayMetrics().density;
            mImage.setRenderEffect(RenderEffect.createBlurEffect(bleed, bleed, Shader.TileMode.CLAMP));
        }
    }

    void setCover(String url) {
        // Skips reloading the same URL, and skips destroyed activities because Glide refuses to
        // start a load for one.
        if (TextUtils.equals(mUrl, url) || destroyed()) {
            return;
        }
        mUrl = url;
        if (Build.VERSION.SDK_INT >= 31) {
            // A blurred image needs little detail, so the cover is loaded at only 320x180.
            Glide.with(mImage).load(url).override(320, 180).centerCrop().into(mImage);
        } else {
            // Decoded at 96x54, then TinyBlur shrinks it to 48x27 before blurring.
            Glide.with(mImage).asBitmap().load(url).override(96, 54).transform(new TinyBlur()).into(mImage);
        }
    }

    /** Shows or hides the backdrop and keeps it aligned with the header; without a header view it
     * shifts up by scrollY. */
    void follow(View artwork, int bandHeightPx, int scrollY, boolean edgeVisible) {
        mHost.setVisibility(edgeVisible ? View.VISIBLE : View.GONE);
        if (!edgeVisible) {
            return;
        }
        if (artwork != null) {
            // Tall enough to cover the header plus 120dp below it.
            int needed = artwork.getHeight() + bandHeightPx + Math.round(120
                    * mHost.getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams host = mHost.getLayoutParams();
            // The host grows to artwork height plus band plus 120dp; for example, artwork 600px,
            // band 80px and density 2 give 600 + 80 + 240 = 920px. It never shrinks back.
            if (needed > bandHeightPx && host.height != needed) {
                host.height = needed;
                mHost.setLayoutParams(host);
            }
            // Places the host's top one band height above the artwork, so the image also sits
            // behind the top bar.
            mHost.setTranslationY(artwork.getTop() - bandHeightPx);
        } else {
            // Adds up the scroll deltas, so scrollY must be the change since the last call.
            mHost.setTranslationY(mHost.getTranslationY() - scrollY);
        }
    }

    void clear() {
        // Resetting the URL lets a later setCover() with the same URL load again.
        mUrl = null;
        if (!destroyed()) {
            Glide.with(mImage).clear(mImage);
        }
        mImage.setImageDrawable(null);
        mHost.setTranslationY(0);
        mHost.setVisibility(View.GONE);
    }

    private boolean destroyed() {
        Context context = mImage.getContext();
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    /** Scales the cover down to 48x27 and blurs it; used below API 31. */
    private static final class TinyBlur extends BitmapTransformation {

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // A pooled 48x27 bitmap receives the whole source, scaled with filtering, before
            // AmbientGlow blurs it in place.
            Bitmap small = pool.get(48, 27, Bitmap.Config.ARGB_8888);
            new Canvas(small).drawBitmap(toTransform, null, new Rect(0, 0, 48, 27),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            AmbientGlow.blur(small);
            return small;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // A fixed key tells Glide's disk cache that results depend only on this
            // transformation; with equals() and hashCode() below, every TinyBlur instance counts
            // as the same transformation for caching.
            messageDigest.update("meetube-playlist-cover-blur-v1".getBytes(CHARSET));
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TinyBlur;
        }

        @Override
        public int hashCode() {
            return "com.valvitra.mobile.ui.channel.PlaylistBackdrop$TinyBlur".hashCode();
        }
    }
}
