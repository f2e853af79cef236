/*
 * Drives the music player screen for one bound Video: its cover, blurred background, names, lyric
 * line and portrait or landscape layout. bind() is the entry point; on a new video id it loads the
 * cover through Glide and hands the result to showArt, which sizes the art and derives an accent
 * colour and a scrim alpha from the cover for the other controls. On a track switch the names and
 * the old cover swing out first, and a cover that arrives meanwhile waits in mPendingArt. mVideoId
 * is the shared guard: async lyric results for any other id are dropped. The static helpers fetch
 * lyrics, keep them as local .lrc files and delete them.
 */
package com.valvitra.mobile.ui.playback;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.games.GamesPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MeeTunePlayerSkin {
    // Videos whose maxres cover is known to be missing; their art loads hqdefault directly.
    private static final Set<String> NO_MAXRES = Collections.synchronizedSet(new HashSet<>());

    private final View mRoot;
    private final ImageView mBg;
    private final ImageView mArt;
    private final TextView mTitle;
    private final TextView mFormat;
    private final ImageView mPlay;
    /**
     * When true, applyLand also resizes and showArt also tints the glacier controls.
     */
    private final boolean mGlacier;

    /**
     * True while the bound item plays as a video song; it keeps the art square and picks which
     * kind-change branch in bind runs.
     */
    private boolean mVideoSong;
    /**
     * When set, a later bind of the same video that now has a title reloads the canvas.
     */
    private boolean mCanvasNoName;
    // Direction of the next track swing: 1 or -1.
    private int mDir = 1;
    private GamesPage mGamesPage;
    private boolean mGamesHint;
    private View mButtonRow;
    /**
     * Id of the bound video; bind compares against it to detect a new track, and lyric callbacks
     * compare against it to drop stale results.
     */
    private String mVideoId;
    private boolean mNextArtFetched;
    private Video mVideo;
    private boolean mLand;
    private int mLandWidth;
    /**
     * While non-null, a track switch in bind skips the swing-out animation.
     */
    private Rect mFrom;
    private final TextView mLine;
    private final View mLineRow;
    private final View mControlsColumn;
    private final View mPage;
    /**
     * True once lyrics came from a kept file or a fetch returned, even when that result was null.
     */
    private boolean mLyricsAsked;
    /**
     * Set with an uptime timestamp at the start of every lyric load.
     */
    private boolean mLyricsHeld;
    private long mLyricsHeldAt;
    private long mLyricsOffset;
    private Lyrics mLyrics;
    /**
     * Art rest value: 20dp in landscape, 0 in portrait, set in applyLand.
     */
    private float mArtRest;
    /**
     * Weak maps keyed by view, so entries go when a view is collected; bind treats a text ring
     * present in SWINGS as still swinging.
     */
    private static final Map<Object, ValueAnimator> SWINGS = new WeakHashMap<>();
    /**
     * Last swing position per view; showArt treats a magnitude of at least 0.99 as swung fully
     * away.
     */
    private static final Map<Object, Float> SWUNG = new WeakHashMap<>();

    /**
     Set while the old cover swings out on a track change; a cover that arrives meanwhile is
     parked in mPendingArt and shown when the swing ends — see {@link #bind(Video)}.
     */
    private boolean mArtLeaving;
    private Drawable mPendingArt;

    public interface LyricsResult {
        void accept(List<String> lines, long[] times);
    }

    /**
     * Any non-zero mode hides the format space in applyLand.
     */
    private int mMode = 0;
    // Height-to-width ratio of the shown cover, at most 1.
    private float mArtShape = 1.0F;
    // Alpha of the scrim over the background.
    private float mDim = 0.25F;
    /**
     * Starts at -1, which as an ARGB int is opaque white, until a cover supplies an accent.
     */
    private int mAccent = -1;
    /**
     * May be null; showArt only tints it when set.
     */
    private EqBars mQueueBars;

    /**
     Re-lays the player for portrait or landscape: runs when the orientation flips, and in
     landscape also when the width changes.
     */
    private void applyLand() {
        boolean land = mRoot.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int width = mRoot.getWidth();
        // Width 0 means the root is not laid out yet. In portrait the method runs only on a flip;
        // in landscape it also runs on a width change, e.g. 1600 to 2000 px.
        if (width == 0 || (land == mLand && (!land || width == mLandWidth))) return;
        // Flip-only work sits in the block below; a width-only change just redoes the page and
        // column split.
        boolean flipped = land != mLand;
        mLand = land;
        mLandWidth = width;

        float dp = mRoot.getResources().getDisplayMetrics().density;
        androidx.core.graphics.Insets bars = bars();
        int half = width / 2;

        // Hides the mode control's grandparent in landscape and shows it again in portrait.
        if (flipped) {
            ((View) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_mode).getParent().getParent())
                    .setVisibility(land ? View.GONE : View.VISIBLE);
            showExtras();

            mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_format_space)
                    .setVisibility(land || mMode != 0 ? View.GONE : View.INVISIBLE);

            // Landscape uses smaller transport buttons than portrait.
            int sidePx = Math.round((land ? 64 : 96) * dp);
            // At density 3 the middle button is 372 px in portrait and 252 px in landscape.
            int midPx = Math.round((land ? 84 : 124) * dp);

            sizeView(mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous), sidePx);
            sizeView(mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next), sidePx);
            sizeView(mPlay, midPx);
            for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
                // Each child of the button row is a group whose first child is the icon that gets
                // sized.
                sizeView(((ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i)).getChildAt(0),
                        Math.round((land ? 40 : 48) * dp));
            }
            ((ViewGroup.MarginLayoutParams) mButtonRow.getLayoutParams()).topMargin =
                    Math.round((land ? 10 : 16) * dp);

            if (mGlacier) {
                sizeGlacier(land);
            }
            // The top margin was changed directly on the layout params, so a layout must be
            // requested.
            mButtonRow.requestLayout();
            ((FadeImage) mArt).setFeather(!land);
            ((FadeImage) mArt).setFade(land ? 0f : 1f);
            mArtRest = land ? 20f * dp : 0f;
            mArt.invalidateOutline();
            if (!land) {
                // Back in portrait: undo the landscape handle offset and art placement.
                mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle).setTranslationX(0f);
                ViewGroup.MarginLayoutParams artLp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
                artLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                artLp.leftMargin = 0;
                mArt.setLayoutParams(artLp);
            }
        }

        // Landscape: page on the left half, controls column on the right half.
        FrameLayout.LayoutParams pageLp = (FrameLayout.LayoutParams) mPage.getLayoutParams();
        pageLp.width = !land ? ViewGroup.LayoutParams.MATCH_PARENT : half;
        pageLp.gravity = Gravity.START;
        pageLp.leftMargin = land ? bars.left : 0;
        mPage.setLayoutParams(pageLp);

        FrameLayout.LayoutParams columnLp = (FrameLayout.LayoutParams) mControlsColumn.getLayoutParams();
        // Example: width 2000, half 1000, right inset 48 gives a 952 px column with a 48 px right
        // margin.
        columnLp.width = land ? width - half - bars.right : ViewGroup.LayoutParams.MATCH_PARENT;
        columnLp.gravity = land ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
        columnLp.rightMargin = land ? bars.right : 0;
        mControlsColumn.setLayoutParams(columnLp);

        // Posted so fitArt runs after the new layout params have been laid out.
        mRoot.post(this::fitArt);
        padPage();
    }

    // Gives a view a square size in pixels.
    private static void sizeView(View view, int dp) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = dp;
        lp.height = dp;
        view.setLayoutParams(lp);
    }

    // System bar insets combined with the display cutout.
    private androidx.core.graphics.Insets bars() {
        android.view.WindowInsets raw = mRoot.getRootWindowInsets();
        // No insets are available before the view is attached.
        if (raw == null) return androidx.core.graphics.Insets.NONE;
        androidx.core.view.WindowInsetsCompat insets = androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(raw);
        // Takes the larger value per side, e.g. a top bar of 24 and a top cutout of 32 give 32.
        return androidx.core.graphics.Insets.max(
                insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()),
                insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout()));
    }

    /**
     Landscape art placement: the art fills the left half below the handle, centered in the
     space left, and the handle is moved over its middle.
     */
    private void fitLandArt() {
        int column0 = mRoot.getWidth();
        int top = mRoot.getHeight();
        if (column0 == 0 || top == 0) return;
        float dp = mRoot.getResources().getDisplayMetrics().density;
        androidx.core.graphics.Insets bars = bars();

        int artLeft = bars.left;
        // Space for the art: half the root width minus the left inset.
        int length = column0 / 2 - artLeft;
        View handle = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle);
        // The art starts 14dp below the handle's bottom, including the handle's current vertical
        // translation.
        int artTop = handle.getTop() + Math.round(handle.getTranslationY()) + handle.getHeight()
                + Math.round(14 * dp);
        // Vertical room left above the bottom inset and a 12dp margin.
        int gap = top - artTop - (bars.bottom + Math.round(12 * dp));
        // Art width, capped by the vertical room and by length less 56dp, never negative. Example
        // at density 1: root 1600x720, no insets, handle bottom 40 give artTop 54, gap 654, length
        // 800, array 654.
        int array = Math.max(0, Math.min(gap, length - Math.round(56 * dp)));
        // Used as the art height: array times mArtShape, so a 0.5625 shape on 654 gives 368.
        int artWidth = Math.round(array * mArtShape);
        artTop += Math.max(0, (gap - artWidth) / 2);
        artLeft += (length - array) / 2;
        // Shifts the handle so its centre lines up with the art's horizontal centre.
        handle.setTranslationX(artLeft + array / 2f - (handle.getLeft() + handle.getWidth() / 2f));

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
        // Params are set only on a change, which avoids a needless layout pass when nothing moved.
        if (lp.width != array || lp.height != artWidth
                || lp.leftMargin != artLeft || lp.topMargin != artTop) {
            lp.width = array;
            lp.height = artWidth;
            lp.leftMargin = artLeft;
            lp.topMargin = artTop;
            mArt.setLayoutParams(lp);
        }
    }

    // Tints the info pill and the format label from the cover accent.
    private void tintInfoPill(int accent) {
        GlassView pill = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_info);
        // One accent value gets a fixed fill; any other keeps its RGB with alpha 0x26.
        int fill = accent == 0xfff2f2f2
                ? 0x17ffffff : (accent & 0x00ffffff) | 0x26000000;

        float dp = mRoot.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable plate = new android.graphics.drawable.GradientDrawable();
        plate.setCornerRadius(8f * dp);
        // RGB of the accent only; the plate uses it at alpha 0x2e and the stroke at 0x80, at least
        // 1 px wide.
        int halo = accent & 0x00ffffff;
        plate.setColor(0x2e000000 | halo);
        plate.setStroke(Math.max(1, Math.round(dp * 0.75f)), 0x80000000 | halo);
        mFormat.setBackground(plate);

        int from = pill.getTint();
        // Skips the animation when the pill already has this tint.
        if (from == fill) return;
        ValueAnimator t = ValueAnimator.ofArgb(from, fill).setDuration(600);
        t.addUpdateListener(a -> pill.setTint((Integer) a.getAnimatedValue()));
        t.start();
    }

    public void applyAmbient() {
        // The background shows only when the ambient setting is on; INVISIBLE keeps its layout
        // space.
        boolean on = MeeTune.ambient(mRoot.getContext());
        int visible = on ? View.VISIBLE : View.INVISIBLE;
        mBg.setVisibility(visible);
        // The scrim follows the background's visibility.
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_scrim).setVisibility(visible);
    }

    /**
     Sets the scrim alpha from the cover's mean luma on a 16x16 sample: 0.25 for dark covers,
     darker for bright ones, at most 0.6.
     */
    private void dimForCover(Drawable art) {
        Bitmap sample = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Drawing the sample changes the drawable's bounds, so they are saved and restored
        // afterwards to keep its on-screen size.
        android.graphics.Rect bounds = art.copyBounds();
        art.setBounds(0, 0, 16, 16);
        art.draw(new Canvas(sample));
        art.setBounds(bounds);
        float sum = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                int c = sample.getPixel(x, y);
                // Weighted luma of each pixel, in 0..1.
                sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c)
                        + 0.0722f * Color.blue(c)) / 255f;
            }
        sample.recycle();
        float luma = sum / 256f;
        // Covers with luma up to 0.6 get 0.25; luma 0.8 gives 1 - 0.45/0.8 = 0.4375, and luma 1
        // gives 0.55.
        float dim = Math.max(0.25f, luma > 0.6f ? Math.min(0.6f, 1f - 0.45f / luma) : 0.25f);
        mDim = dim;
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_scrim).animate()
                .alpha(mDim).setDuration(700).start();
    }

    private void showArt(Drawable art) {
        // A null can arrive from a swing that ended before any cover loaded.
        if (art == null) return;
        // Video songs keep a square art; other covers may be wider than tall.
        int aw = art.getIntrinsicWidth(), ah = art.getIntrinsicHeight();
        // Example: a 1280x720 cover gives 0.5625, while a 500x800 cover is capped at 1.
        mArtShape = mVideoSong || aw <= 0 || ah <= 0 ? 1f : Math.min(1f, (float) ah / aw);
        mArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mArt.setImageDrawable(art);
        // Runs after mArtShape changes so the art is resized to the new shape.
        fitArt();
        ambient(art);

        // The cover's accent tints the rest of the player.
        int accent = accent(art);
        dimForCover(art);
        ((EqBars) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_eq)).setColor(accent);
        mAccent = accent;
        if (mQueueBars != null) {
            mQueueBars.setColor(accent);
        }
        if (mGamesPage != null) {
            mGamesPage.setAccent(accent);
        }
        tintInfoPill(accent);
        if (mGlacier) {
            tintGlacier(accent);
        }
        // An art that is swung fully away swings back in with the new cover.
        Float banked = SWUNG.get(mArt);
        if (banked != null && Math.abs(banked) >= 0.99f) {
            // Places the art on the mDir side, then swings it back to rest in 440 ms.
            place(mArt, mDir, artDist(), 24f);
            swing(mArt, 0f, 440, artDist(), 24f, null);
        }
    }

    private RequestManager images() {
        // The application context keeps the loads from being bound to an activity lifecycle.
        return Glide.with(mArt.getContext().getApplicationContext());
    }

    void bind(Video item) {
        if (item == null) return;
        mVideo = item;
        // Needs both ids, so the very first bind is never a switch.
        boolean switched = mVideoId != null && item.videoId != null && !item.videoId.equals(mVideoId);

        View smoothHint = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_smooth_hint);
        smoothHint.setVisibility(MeeTune.showSmoothHint(mRoot.getContext()) ? View.VISIBLE : View.GONE);
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_smooth_hint_close)
                .setOnClickListener(v -> {
                    MeeTune.closeSmoothHint(v.getContext());
                    smoothHint.setVisibility(View.GONE);
                });

        Runnable announce = () -> showNames(item);
        View textRing = (View) mTitle.getParent();

        if (switched && mFrom == null) {
            // The switch direction is saved and mDir reset to 1; mDir holds the direction only
            // during the art swing, and the swing's end callback resets it.
            int direction = mDir;
            mDir = 1;
            // The names swing out, change, and swing back in from the other side.
            float out = mRoot.getWidth() * 0.3f;
            // Over 200 ms the names move 30% of the root width toward -direction, change, reappear
            // on the +direction side and swing back to rest in 560 ms.
            swing(textRing, -direction, 200, out, 0, () -> {
                announce.run();
                place(textRing, direction, out, 0);
                swing(textRing, 0, 560, out, 0, null);
            });

            // The old cover swings out; the new one is shown when the swing ends.
            ImageView pushArt = mArt;
            float pushDepth = 9000f * pushArt.getResources().getDisplayMetrics().density;
            pushArt.setCameraDistance(pushDepth);
            mArtLeaving = true;
            // Clears any parked cover from an earlier switch so only this track's cover is shown
            // when the swing ends.
            mPendingArt = null;
            mDir = direction;
            float away = artDist();
            swing(mArt, -direction, 240, away, 24f,
                    () -> {
                        mArtLeaving = false;
                        Drawable pending = mPendingArt;
                        mPendingArt = null;
                        // If nothing has arrived yet, showArt returns on null, and the later load
                        // shows the cover directly because mArtLeaving is false by then.
                        showArt(pending);
                        mDir = 1;
                    });
        } else if (!SWINGS.containsKey(textRing)) {
            announce.run();
        }

        // Same video whose kind changed between a video song and a regular track.
        if (item.videoId != null && item.videoId.equals(mVideoId) && !mVideoSong && MeeTune.isVideoSong(item)) {
            // Same video became a video song.
            startVideoSong();
            swapFormat();
        } else if (item.videoId != null && item.videoId.equals(mVideoId) && mVideoSong && !MeeTune.isVideoSong(item)) {
            // Same video is no longer a video song.
            dropVideo();
            reloadCanvas(item);
            swapFormat();
        }
        // Reloads the canvas once a title is known for the same non-video song.
        if (mCanvasNoName && item.videoId != null && item.videoId.equals(mVideoId) && !mVideoSong
                && item.getTitle() != null) {
            reloadCanvas(item);
        }

        // Per-track work (head art, lyrics, cover, like check) runs only once per new video id.
        if (item.videoId != null && !item.videoId.equals(mVideoId)) {
            mVideoId = item.videoId;
            mNextArtFetched = false;
            images().load(MeeTune.art(item))
                    .into((ImageView) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_head_art));
            fetchLyrics(item);

            if (MeeTune.isVideoSong(item)) {
                startVideoSong();
            } else {
                dropVideo();
                reloadCanvas(item);
            }
            loadBestPart(item.videoId);
            if (mRoot.getContext() instanceof Activity) {
                MeeTune.learn((Activity) mRoot.getContext(), item);
                MeeTune.checkLike((Activity) mRoot.getContext(), item.videoId, this::update);
                MeeTune.remember(mRoot.getContext(), item);
            }

            swapFormat();

            // Give the views their own copies of the current drawables before the new load.
            mArt.setImageDrawable(ownCopy(mArt));
            mBg.setImageDrawable(ownCopy(mBg));

            // Cover: maxres (or hqdefault when maxres is known missing), hqdefault on error,
            // mqdefault as thumbnail for YouTube images.
            String primary = NO_MAXRES.contains(item.videoId)
                    ? "https://i.ytimg.com/vi/" + item.videoId + "/hqdefault.jpg" : MeeTune.art(item);
            String fallback = "https://i.ytimg.com/vi/" + item.videoId + "/hqdefault.jpg";
            RequestManager manager = images();
            // A failed primary load falls back to the hqdefault image.
            RequestBuilder<Drawable> request = manager.load(primary)
                    .error(manager.load(fallback));
            // A low-resolution thumbnail is requested only for YouTube image hosts, since
            // MeeTune.art may return another host.
            RequestBuilder<Drawable> targeted = primary.startsWith("https://i.ytimg.com/")
                    ? request.thumbnail(manager.load("https://i.ytimg.com/vi/" + item.videoId + "/mqdefault.jpg"))
                    : request;
            targeted.into(new CustomViewTarget<ImageView, Drawable>(mArt) {
                // Left empty so the view keeps its current drawable when the request is cleared.
                @Override
                protected void onResourceCleared(Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(Drawable error) {
                    // On failure the view's current drawable, which is the copy of the old cover,
                    // is shown again so that colours are still derived from it.
                    if (mArtLeaving) {
                        mPendingArt = mArt.getDrawable();
                    } else {
                        showArt(mArt.getDrawable());
                    }
                }

                @Override
                public void onResourceReady(Drawable art, Transition<? super Drawable> transition) {
                    // During a swing-out the cover is parked; the swing's end callback shows it.
                    if (mArtLeaving) {
                        mPendingArt = art;
                    } else {
                        showArt(art);
                    }
                }
            });
        }
    }

    /**
     Clears the lyric line and loads this video's lyrics: a kept file first, else a fetch whose
     result is dropped if another video is bound by then.
     */
    private void fetchLyrics(Video item) {
        // The requested id is captured so the callback can check it against mVideoId.
        String extra = item.videoId;
        mLine.animate().cancel();
        mLine.setText(null);
        mLine.setAlpha(0f);
        ((ViewGroup) mLineRow).getChildAt(1).setAlpha(0f);
        mGamesHint = false;
        endPlainHint();
        mLyricsHeld = true;
        mLyricsHeldAt = android.os.SystemClock.uptimeMillis();
        mLyrics = null;
        mLyricsAsked = false;
        mLyricsOffset = 0;

        // A kept .lrc file wins, and no network fetch is made for it.
        Lyrics kept = keptLyrics(mRoot.getContext(), item);
        if (kept != null) {
            mLyricsAsked = true;
            mLyrics = kept;
            showLyrics();
            return;
        }
        // Runs first with mLyricsAsked false, before the fetch is sent.
        showLyrics();

        Lyrics.fetch(extra, item.getTitle() != null ? item.getTitle() : "",
                item.getAuthor() != null ? item.getAuthor() : "",
                result -> {
                    // A result for a video that is no longer bound is dropped.
                    if (!extra.equals(mVideoId)) return;
                    mLyricsAsked = true;
                    // A null result still marks the lyrics as asked, leaving mLyrics null.
                    mLyrics = result != null ? result.lyrics(result.shown) : null;
                    showLyrics();
                });

    }

    // Fetches one video's lyrics and hands its lines and times (null when none) to the result.
    public static void findLyrics(String videoId, String title, String author, LyricsResult result) {
        Lyrics.fetch(videoId, title != null ? title : "", author != null ? author : "", hit -> {
            Lyrics lyrics = hit != null ? hit.lyrics(hit.shown) : null;
            // Empty lyrics count as none, so the result gets two nulls.
            boolean has = lyrics != null && !lyrics.lines.isEmpty();
            result.accept(has ? lyrics.lines : null, has ? lyrics.times : null);
        });
    }

    private static File lyricsFile(Context context, String videoId) {
        // One file per video id under the app's files directory.
        return new File(context.getFilesDir(), "meetune_lyrics/" + videoId + ".lrc");
    }

    /**
     Fetches a video's lyrics and saves them as a local .lrc file: a first line of "T" (timed)
     or "U" (untimed) plus the source, then one line per lyric, with [mm:ss.SSS] stamps when timed.
     */
    public static void keepLyrics(Context context, Video video) {
        if (video == null || video.videoId == null) return;
        File out = lyricsFile(context.getApplicationContext(), video.videoId);
        Lyrics.fetch(video.videoId, video.getTitle() != null ? video.getTitle() : "",
                video.getAuthor() != null ? video.getAuthor() : "", hit -> {
                    Lyrics lyrics = hit != null ? hit.lyrics(hit.shown) : null;
                    // Nothing is written when there are no lyrics.
                    if (lyrics == null || lyrics.lines.isEmpty()) return;
                    StringBuilder body = new StringBuilder(lyrics.times != null ? "T" : "U")
                            .append(lyrics.source != null ? lyrics.source : "").append('\n');
                    for (int i = 0; i < lyrics.lines.size(); i++) {
                        if (lyrics.times != null)
                            body.append(String.format(Locale.ROOT, "[%02d:%02d.%03d]",
                                    lyrics.times[i] / 60000, lyrics.times[i] / 1000 % 60, lyrics.times[i] % 1000));
                        // Newlines inside a lyric become spaces so each lyric stays on one line.
                        body.append(lyrics.lines.get(i).replace('\n', ' ')).append('\n');
                    }
                    // Writes on the lyrics pool, overwriting any earlier file; write errors are
                    // ignored and leave no result.
                    Lyrics.POOL.execute(() -> {
                        out.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            fos.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        } catch (IOException ignored) {
                        }
                    });
                });
    }

    public static void forgetLyrics(Context context, String videoId) {
        // The result of the delete is ignored, so a missing file has no effect.
        lyricsFile(context.getApplicationContext(), videoId).delete();
    }

}
