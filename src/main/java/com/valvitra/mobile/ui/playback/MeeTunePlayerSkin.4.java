/*
 * Drives the look of a music playback screen. It blurs the artwork into a cross-fading backdrop,
 * sizes and places the art between the top bars and the controls, and swings art views sideways
 * with fade and blur. It also switches an info line between the audio format and the current
 * output device. swapFormat marks a swap pending and blurs the pill out, and the end of that blur
 * clears mFormatLeaving. Swing progress and running swings sit in two static weak maps keyed by
 * view, so a new swing on a view cancels the old one and starts from where it stopped.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.Format;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.SheetGlass;
import com.valvitra.mobile.ui.meetune.MeeTuneCanvas;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Music-style skin over the playback screen: ambient backdrop, artwork framing,
 * the format pill and the output device line.
 */
public final class MeeTunePlayerSkin {
    // How long the output device stays named before the format line returns.
    private static final long FORMAT_SPAN = 10000;
    // Share of the art's width it travels when swung.
    private static final float ART_LEFT = 0.62f;
    /**
     * May be null; output() then returns null, and showOutput falls back to the device name
     * setting.
     */
    private final AudioManager mAudio;

    private final View mRoot;

    /**
     * mBg shows the blurred backdrop built by ambient; mArt is the artwork that fitArt sizes and
     * that artDist measures.
     */
    private final ImageView mBg, mArt;
    /**
     * Holds the codec name; swapFormat treats empty text as nothing shown yet.
     */
    private final TextView mFormat;
    private Video mVideo;
    /**
     * When set, showFormat leaves out "On phone" and fitArt skips placing the art against the
     * title rows.
     */
    private boolean mVideoSong;
    // A format swap in progress: the old line still blurring out (leaving) and a
    // new one waiting to come in (pending).
    private boolean mFormatPending, mFormatLeaving;
    /**
     * The Format last written by showFormat; null after a clear or after the placeholder.
     */
    private Format mShownFormat;
    /**
     * Posted only by showDevice(true) and removed at the start of every showDevice call, so only
     * the latest device reveal times out.
     */
    private final Runnable mShowFormat = () -> showDevice(false);
    /**
     * Any value other than 0 makes fitArt jump to a new frame instead of easing.
     */
    private int mMode;
    // Set to ease the next art fit instead of jumping to it.
    private boolean mArtGlide;

    /**
     * Height over width of the art; fitArt takes full height as avail times this, so 1 gives a
     * square.
     */
    private float mArtShape = 1f;
    /**
     * Target height and top margin of the running ease; the update listener reads them every
     * frame, and fitArt compares against them to let a matching ease run on.
     */
    private final int[] mArtFitTo = new int[2];
    private ValueAnimator mArtFit;

    /**
     * When set, fitArt hands over to fitLandArt.
     */
    private boolean mLand;

    /**
     * When not null, fitArt can stretch the art across the full width between the bars and the
     * title rows.
     */
    private MeeTuneCanvas.Clip mCanvasClip;

    // Names the current audio output; the headset mark shows only for an external one.
    private void showOutput() {
        Context context = mRoot.getContext();
        AudioDeviceInfo info = output();
        // An external output's product name comes first, then the global device_name setting, then
        // the string resource.
        CharSequence name = info != null ? info.getProductName() : null;
        if (name == null || name.length() == 0) {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        ((TextView) mRoot.findViewById(R.id.meetune_player_device))
                .setText(name == null || name.length() <= 0 ? context.getString(R.string.meetune_this_phone) : name);
        // The headset mark follows output() alone, so it stays hidden even when a name came from
        // the setting.
        mRoot.findViewById(R.id.meetune_player_headset).setVisibility(info != null ? View.VISIBLE : View.GONE);
    }

    // Swaps the format block and the device line; the device line falls back to
    // the format after FORMAT_SPAN.
    private void showDevice(boolean device) {
        View block = mRoot.findViewById(R.id.meetune_player_format_block);
        View deviceLine = mRoot.findViewById(R.id.meetune_player_device);
        // Drops any earlier timer so a previous reveal cannot flip the line back early.
        mRoot.removeCallbacks(mShowFormat);
        View incoming = device ? deviceLine : block;
        View outgoing = device ? block : deviceLine;
        outgoing.animate().cancel();
        outgoing.animate().alpha(0).translationY(outgoing.getResources().getDisplayMetrics().density * -6)
                .setDuration(160).withEndAction(() -> outgoing.setVisibility(View.INVISIBLE)).start();
        // Cancelling matters when a quick reversal makes the view that was just fading out come
        // in; a cancelled ViewPropertyAnimator skips its end action, so it will not be hidden
        // again.
        incoming.animate().cancel();
        incoming.setVisibility(View.VISIBLE);
        incoming.setAlpha(0);
        // Starts 6 dp below and rises for 220 ms after an 80 ms delay, overlapping the end of the
        // 160 ms exit, which drifts 6 dp up and ends INVISIBLE so the layout keeps its space.
        incoming.setTranslationY(incoming.getResources().getDisplayMetrics().density * 6);
        incoming.animate().alpha(1).translationY(0).setDuration(220).setStartDelay(80).start();
        // Only the move to the device line schedules a return.
        if (device) mRoot.postDelayed(mShowFormat, FORMAT_SPAN);
    }

    private void swapFormat() {
        mFormatPending = true;
        // Empty codec text means no format has been shown yet.
        if (mFormat.length() == 0) {
            // Nothing shown yet: put up a placeholder and blur it out at once.
            mFormat.setText("AUDIO");
            ((TextView) mRoot.findViewById(R.id.meetune_player_format_sub)).setText("160 kbps  \u00b7  48 kHz  \u00b7  Stereo");
            // The placeholder is not a real format, so nothing is recorded as shown.
            mShownFormat = null;
            // A zero span puts the pill straight into its blurred state; mFormatLeaving is not
            // raised on this path.
            blurPill(true, 0);
            return;
        }
        // Stays true until the 220 ms blur-out ends.
        mFormatLeaving = true;
        blurPill(true, 220);
    }

    private void blurPill(boolean out) {
        // Defaults: 220 ms to leave, 380 ms to return.
        blurPill(out, out ? 220 : 380);
    }

    // Fades, shrinks and blurs the info pill out, or brings it back in.
    private void blurPill(boolean out, long span) {
        // The pill is the first child of the info group.
        View pill = ((ViewGroup) mRoot.findViewById(R.id.meetune_player_info)).getChildAt(0);
        float density = pill.getResources().getDisplayMetrics().density;
        // p runs 0 to 1 going out and 1 to 0 coming in; at p = 1 alpha is 0.15, scale 0.94 and
        // blur 14 dp, or 42 px at density 3.
        ValueAnimator a = ValueAnimator.ofFloat(out ? 0 : 1, out ? 1 : 0);
        a.setDuration(span);
        a.setInterpolator(out ? new AccelerateInterpolator() : new DecelerateInterpolator(1.6f));
        a.addUpdateListener(an -> {
            float p = (Float) an.getAnimatedValue();
            pill.setAlpha(1 - 0.85f * p);
            float s = 1 - 0.06f * p;
            pill.setScaleX(s);
            pill.setScaleY(s);
            if (Build.VERSION.SDK_INT >= 31) {
                float blur = density * 14 * p;
                // A radius under half a pixel removes the effect, so a settled pill carries none.
                pill.setRenderEffect(blur < 0.5f ? null : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL));
            }
        });
        // Only the out direction clears mFormatLeaving, and onAnimationEnd also runs after a
        // cancel.
        if (out) {
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    mFormatLeaving = false;
                }
            });
        }
        a.start();
    }

    // The codec named plain, with bitrate, sample rate and channels on the line below.
    private void showFormat(Format format) {
        TextView sub = (TextView) mRoot.findViewById(R.id.meetune_player_format_sub);
        if (format == null) {
            // A null format clears both lines and leaves mShownFormat as it was.
            mFormat.setText(null);
            sub.setText(null);
            return;
        }
        // Falls back to the codecs string, so "mp4a.40.2" still reaches the AAC branch through its
        // prefix.
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.codecs;
        String codec;
        if ("audio/opus".equals(mime)) {
            codec = "OPUS";
        } else if ("audio/eac3-joc".equals(mime)) {
            codec = "DOLBY ATMOS";
        } else if ("audio/eac3".equals(mime) || "audio/ac3".equals(mime)) {
            codec = "DOLBY";
        } else if ("audio/mp4a-latm".equals(mime) || (mime != null && mime.startsWith("mp4a"))) {
            codec = "AAC";
        } else {
            // Unknown types lose "audio/" and are upper-cased, so "audio/flac" shows as "FLAC";
            // with no type at all the text is "AUDIO".
            codec = mime != null ? mime.replace("audio/", "").toUpperCase(Locale.US) : "AUDIO";
        }
        mFormat.setText(codec);
        mShownFormat = format;
        List<String> parts = new ArrayList<>();
        if (format.bitrate > 0) {
            // Bits per second to rounded kbps: 129500 becomes 130 kbps.
            parts.add(Math.round(format.bitrate / 1000f) + " kbps");
        }
        if (format.sampleRate > 0) {
            float khz = format.sampleRate / 1000f;
            // Whole kilohertz print bare: 48000 gives "48 kHz" and 44100 gives "44.1 kHz".
            parts.add((khz == Math.round(khz) ? String.valueOf(Math.round(khz))
                    : String.format(Locale.US, "%.1f", khz)) + " kHz");
        }
        // A count of 0 or less adds nothing; 6 reads "5.1", 8 reads "7.1", and any other count
        // above 2 reads "N ch".
        if (format.channelCount == 1) {
            parts.add("Mono");
        } else if (format.channelCount == 2) {
            parts.add("Stereo");
        } else if (format.channelCount > 2) {
            parts.add(format.channelCount == 6 ? "5.1" : format.channelCount == 8 ? "7.1" : format.channelCount + " ch");
        }
        Video video = mVideo;
        if (video != null && video.localUri != null && !mVideoSong) {
            parts.add("On phone");
        }
        // With no parts the line is empty.
        sub.setText(TextUtils.join("  \u00b7  ", parts));
    }

    // The art's dominant colour, read from a 24x24 rendering.
    public static int accent(Drawable art) {
        // The art is drawn into a fixed 24x24 square whatever its aspect, and its bounds are put
        // back afterwards so its use elsewhere is not disturbed.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = art.copyBounds();
        art.setBounds(0, 0, 24, 24);
        art.draw(canvas);
        art.setBounds(bounds);
        int[] pixels = new int[24 * 24];
        bitmap.getPixels(pixels, 0, 24, 0, 0, 24, 24);
        bitmap.recycle();
        return accent(pixels);
    }

    // Pixels are weighed by saturation and brightness into twelve 30-degree hue
    // buckets; the heaviest bucket's mean hue, saturation and brightness win.
    static int accent(int[] pixels) {
        float[] weight = new float[12];
        float[] sat = new float[12];
        float[] val = new float[12];
        float[] cos = new float[12];
        float[] sin = new float[12];
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            // Weight is saturation times (brightness + 0.3): a grey pixel weighs 0, and a fully
            // saturated black pixel weighs 0.3.
            float w = hsv[1] * (hsv[2] + 0.3f);
            // Pixels under 0.12 do not count.
            if (!(w < 0.12f)) {
                // The min keeps the index inside the twelve buckets.
                int bucket = Math.min(11, (int) (hsv[0] / 30));
                weight[bucket] += w;
                sat[bucket] += hsv[1] * w;
                val[bucket] += hsv[2] * w;
                // Hue is summed as a weighted unit vector, and atan2 later turns the sum back into
                // a mean angle.
                cos[bucket] += (float) Math.cos(Math.toRadians(hsv[0])) * w;
                sin[bucket] += (float) Math.sin(Math.toRadians(hsv[0])) * w;
            }
        }
        int best = 0;
        // On a tie the lower bucket wins.
        for (int k = 1; k < 12; k++) {
            if (weight[k] > weight[best]) {
                best = k;
            }
        }
        // Too little colour anywhere: a pale neutral.
        if (weight[best] < pixels.length * 0.06f) {
            return 0xFFF2F2F2;
        }
        float hue = (float) Math.toDegrees(Math.atan2(sin[best], cos[best]));
        // A negative angle is moved into 0 to 360; saturation is capped at 0.75 and brightness
        // floored at 0.95, so the accent is always light.
        return Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, Math.min(sat[best] / weight[best], 0.75f),
                Math.max(val[best] / weight[best], 0.95f)});
    }

    private AudioDeviceInfo output() {
        if (mAudio == null) return null;
        // From API 33 it asks which devices carry media music; older releases, or an empty answer,
        // fall back to every output device.
        List<AudioDeviceInfo> devs = Build.VERSION.SDK_INT < 33 ? null : mAudio.getAudioDevicesForAttributes(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        if (devs == null || devs.isEmpty()) devs = Arrays.asList(mAudio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        // External outputs in order of preference: Bluetooth, then USB and wired.
        for (int k : new int[]{8, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE})
            for (AudioDeviceInfo d : devs) if (d.getType() == k) return d;
        return null;
    }

    // Gives every glass button in the tree a blurred backdrop and a pill outline.
    private static void frostButtons(View view, View backdrop) {
        // Each GlassView is blurred against the same backdrop, loses its elevation and is clipped
        // to a pill whose radius is half its height.
        if (view instanceof GlassView) {
            Glass.blur(view, backdrop);
            view.setElevation(0);
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
                }
            });
            view.setClipToOutline(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Every group along the way stops clipping, so a child is not cut off by its parent's
            // bounds or padding.
            group.setClipChildren(false);
            group.setClipToPadding(false);
            for (int i = 0; i < group.getChildCount(); i++) {
                frostButtons(group.getChildAt(i), backdrop);
            }
        }
    }

    /**
     * The running swing per view; weak keys let views that are gone be released.
     */
    private static final Map<Object, ValueAnimator> SWINGS = new WeakHashMap<>();
    /**
     * The last progress placed per view, read by swing as its start point.
     */
    private static final Map<Object, Float> SWUNG = new WeakHashMap<>();

    // Places a view along its swing: p is the progress (0 at home), d the
    // sideways travel and r the turn in degrees.
    private static void place(View v, float p, float d, float r) {
        // Remembered so a new swing starts from where this one left the view.
        SWUNG.put(v, p);
        // Progress past 1 either way keeps translating, but fade, shrink and blur stop at their
        // limits.
        float e = Math.min(1, Math.abs(p));
        // The sign of p picks the side; at p = 0.5 with d = 200 and r = 30 the view moves 100 px,
        // turns -15 degrees, scales to 0.92 and shows at half alpha.
        v.setTranslationX(p * d);
        v.setRotationY(-p * r);
        float s = 1 - 0.16f * e;
        v.setScaleX(s);
        v.setScaleY(s);
        v.setAlpha(1 - e);
        if (Build.VERSION.SDK_INT >= 31) {
            float blur = 32 * v.getResources().getDisplayMetrics().density * e;
            v.setRenderEffect(blur < 0.5f ? null : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP));
        }
    }
    private static void swing(View v, float to, long span, float d, float r, Runnable end) {
        // Cancelling the old swing lets its listener see the cut, so its end action is skipped.
        ValueAnimator old = SWINGS.remove(v);
        if (old != null) old.cancel();
        Float at = SWUNG.get(v);
        // With nothing remembered the swing starts from home.
        final ValueAnimator a = ValueAnimator.ofFloat(at != null ? at : 0, to).setDuration(span);
        // Coming home overshoots a little; leaving accelerates away.
        a.setInterpolator(to == 0 ? new android.view.animation.OvershootInterpolator(1.1f) : new AccelerateInterpolator(1.4f));
        a.addUpdateListener(an -> place(v, (float) an.getAnimatedValue(), d, r));
        a.addListener(new android.animation.AnimatorListenerAdapter() {
            // Set on cancel so a swing that was taken over neither settles the view nor runs its
            // end action.
            private boolean mCut;
            @Override public void onAnimationCancel(android.animation.Animator anim) { mCut = true; }
            @Override public void onAnimationEnd(android.animation.Animator anim) {
                // Removes only its own entry, so a newer swing's entry stays.
                if (SWINGS.get(v) == anim) SWINGS.remove(v);
                if (!mCut) {
                    // Settle exactly at home, then hand over.
                    if (to == 0) {
                        place(v, 0, d, r);
                        SWUNG.remove(v);
                    }
                    if (end != null) end.run();
                }
            }
        });
        SWINGS.put(v, a);
        a.start();
    }

    /** How far the art travels sideways when swung. */
    private float artDist() {
        // For a 300 px wide art view that is 186 px.
        return mArt.getWidth() * ART_LEFT;
    }

    // Longest edge of a rasterized copy of the art.
    private static final int COPY_EDGE = 512;

    // A private copy of the view's art: a readable software bitmap is copied as is,
    // anything else is rasterized into a new bitmap no longer than COPY_EDGE.
    private static Drawable ownCopy(ImageView view) {
        Drawable art = view.getDrawable();
        int w = art == null ? 0 : art.getIntrinsicWidth();
        int h = art == null ? 0 : art.getIntrinsicHeight();
        // Art that is null or has no intrinsic size is returned as it is, not copied.
        if (w <= 0 || h <= 0) return art;
        if (art instanceof BitmapDrawable) {
            Bitmap src = ((BitmapDrawable) art).getBitmap();
            // Recycled bitmaps, bitmaps with no config and hardware bitmaps are rasterized instead
            // of copied.
            if (src != null && !src.isRecycled() && src.getConfig() != null
                    && (Build.VERSION.SDK_INT < 26 || src.getConfig() != Bitmap.Config.HARDWARE)) {
                return new BitmapDrawable(view.getResources(), src.copy(src.getConfig(), false));
            }
        }
        // Only scales down: 1000x800 art becomes 512x410.
        float s = Math.min(1, COPY_EDGE / (float) Math.max(w, h));
        Bitmap copy = Bitmap.createBitmap(Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copy);
        Rect bounds = art.copyBounds();
        art.setBounds(0, 0, copy.getWidth(), copy.getHeight());
        art.draw(canvas);
        art.setBounds(bounds);
        return new BitmapDrawable(view.getResources(), copy);
    }

    private void ambient(Drawable art) { ambient(art, 700); }

    // Blurs the art into the backdrop on a small canvas at the view's aspect,
    // cross-fading from the previous backdrop over span ms.
    private void ambient(Drawable src, int span) {
        int w = src.getIntrinsicWidth(), h = src.getIntrinsicHeight();
        // Art with no intrinsic size, such as a plain colour, leaves the backdrop unchanged.
        if (w <= 0 || h <= 0) return;
        int cw = 72;
        // The canvas is 72 wide and takes mBg's aspect, so 1080x2340 gives 156 rows; 156 is also
        // used before mBg is measured.
        int ch = mBg.getWidth() > 0 ? Math.max(1, Math.round(mBg.getHeight() * (float) cw / mBg.getWidth())) : 156;
        Bitmap in = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        // Centre-crop the art onto the canvas.
        Rect clip = src.copyBounds();
        // The larger scale covers the canvas, with the overflow split evenly: 500x500 art on
        // 72x156 scales to 156x156 at left -42.
        float s = Math.max(cw / (float) w, ch / (float) h);
        int rw = Math.round(w * s), rh = Math.round(h * s);
        int left = (cw - rw) / 2, top = (ch - rh) / 2;
        src.setBounds(left, top, left + rw, top + rh);
        src.draw(new Canvas(in));
        src.setBounds(clip);
        // Blurring this small bitmap keeps the work cheap.
        SheetGlass.blur(in, 5);
        Drawable now = new BitmapDrawable(mBg.getResources(), in);
        Drawable was = mBg.getDrawable();
        // During a running transition its newer layer becomes the old layer, so transitions never
        // nest.
        if (was instanceof TransitionDrawable) was = ((TransitionDrawable) was).getDrawable(1);
        // The first backdrop appears at once with no fade.
        if (was == null) {
            mBg.setImageDrawable(now);
            return;
        }
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{was, now});
        // Fade the old backdrop out while the new one fades in.
        td.setCrossFadeEnabled(true);
        mBg.setImageDrawable(td);
        td.startTransition(span);
    }

    /** Sizes and places the art between the top bars and the controls. */
    private void fitArt() {
        if (mLand) {
            fitLandArt();
            return;
        }
        int avail = ((View) mArt.getParent()).getWidth();
        // Waits until the parent has a width.
        if (avail == 0) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
        float density = mRoot.getResources().getDisplayMetrics().density;
        int full = Math.round(avail * mArtShape);
        View bp = mRoot.findViewById(R.id.meetune_player_controls);
        // The art may reach a little below the top of the controls; a taller
        // shape is narrowed to fit.
        int h = bp.getTop() + Math.round(density * 56);
        int w;
        if (bp.getTop() > 0 && full > h) {
            w = Math.min(avail, Math.round(h / mArtShape));
        } else {
            h = full;
            w = avail;
        }
        int side = (avail - w) / 2;
        // Art wider than tall is centred in the space above the controls.
        int top = h < w && bp.getTop() > h ? (bp.getTop() - h) / 2 : 0;
        if ((h < w || mCanvasClip != null) && !mVideoSong) {
            // The line to clear is the top of the first visible row above the title.
            View anchor = mRoot.findViewById(R.id.meetune_player_best_part);
            if (anchor.getVisibility() == View.GONE) anchor = mRoot.findViewById(R.id.meetune_player_title_row);
            // The anchor's top inside the controls is added to the controls' top, less 6 dp, to
            // get the line to clear.
            int clear = bp.getTop() + anchor.getTop() - Math.round(density * 6);
            // Never higher than 28 dp below the top bars.
            int min = bars().top + Math.round(density * 28);
            if (canvasTall() && mRoot.getHeight() > 0) {
                h = mRoot.getHeight();
                w = avail;
                side = 0;
                top = 0;
            } else if (mCanvasClip != null && clear > min) {
                h = clear - min;
                w = avail;
                side = 0;
                top = min;
            } else if (clear > h) {
                // Otherwise the art's bottom rests on the clear line.
                top = clear - h;
            }
        }
        // -1 is MATCH_PARENT.
        if (w == avail) w = -1;
        // Width and side margins are only written on a change, to avoid needless layout passes.
        if (lp.width != w || lp.leftMargin != side) {
            lp.width = w;
            lp.leftMargin = side;
            lp.rightMargin = side;
            mArt.setLayoutParams(lp);
        }
        boolean lean = mArtGlide;
        // The glide request covers this one fit only.
        mArtGlide = false;
        // An ease already heading to the same frame carries on; otherwise it gives way.
        if (mArtFit != null) {
            // Returns before touching height or margin, leaving the running ease to finish.
            if (mArtFitTo[0] == h && mArtFitTo[1] == top) return;
            mArtFit.cancel();
            mArtFit = null;
        }
        layout:
        {
            if (lp.height == h && lp.topMargin == top) break layout;
            // Jumps straight to the frame unless a glide was asked for, the art is on screen and
            // measured, and mMode is 0.
            if (!lean || !mArt.isShown() || mArt.getHeight() <= 0 || mMode != 0) {
                lp.height = h;
                lp.topMargin = top;
                mArt.setLayoutParams(lp);
                break layout;
            }
            // Starts from the set height, or from the measured height when the set height is not
            // positive.
            final int fh = lp.height > 0 ? lp.height : mArt.getHeight(), ft = lp.topMargin;
            mArtFitTo[0] = h;
            mArtFitTo[1] = top;
            (mArtFit = ValueAnimator.ofFloat(0, 1).setDuration(400)).setInterpolator(Motion.EMPHASIZED);
            mArtFit.addUpdateListener(an -> {
                float p = (float) an.getAnimatedValue();
                // Reads the target each frame so a changed target is followed smoothly.
                lp.height = Math.round(fh + (mArtFitTo[0] - fh) * p);
                lp.topMargin = Math.round(ft + (mArtFitTo[1] - ft) * p);
                mArt.setLayoutParams(lp);
            });
            mArtFit.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator anim) {
                    // Cancelled out of: never clear the NEW ease's pointer.
                    if (mArtFit == anim) mArtFit = null;
                }
            });
            mArtFit.start();
        }
    }
}
