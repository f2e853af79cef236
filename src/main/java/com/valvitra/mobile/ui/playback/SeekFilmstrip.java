/*
 * Shows the storyboard frame for a playback position while the seek bar is dragged. prepare
 * fetches a video's storyboard description on an io thread and stores it on the main thread,
 * update records the position and redraws, and onDraw picks the frame from the position while
 * sheet lazily fetches and caches the sheet bitmap that holds it, redrawing when it arrives.
 * prepare must run first, since onDraw draws nothing without a storyboard. mBoard and mVideoId are
 * also compared inside load callbacks, so results for an earlier video are dropped.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

/**
 * Filmstrip peek shown while dragging the seek bar: the video's storyboard
 * images, drawn maintaining aspect ratio.
 */
public final class SeekFilmstrip extends View {
    /**
     * Translucent shade drawn over the whole strip when live or dimmed.
     */
    private static final int DIM = 0x38000000;

    private final float mDp = getResources().getDisplayMetrics().density;
    /**
     * Also the placeholder fill for missing cells, so every temporary recolour below is set back
     * to the 0xFF1A1A1A base afterwards.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Loaded sheet bitmaps keyed by group index; emptied by prepare when the video changes.
     */
    private final SparseArray<Bitmap> mSheets = new SparseArray<>();
    /**
     * Groups whose load has started, with any non-null value as the marker, so each sheet is
     * requested at most once per prepared video.
     */
    private final SparseArray<Object> mLoading = new SparseArray<>();
    private final Rect mSrc = new Rect();
    private final RectF mDst = new RectF();
    private MediaItemStoryboard mBoard;
    private MediaItemStoryboard.Size mSize;
    private Disposable mFetch;
    /** Set when detaching cancelled a storyboard fetch still in flight, so attaching restarts it. */
    private boolean mRefetch;
    private String mVideoId;
    private long mPosition;
    private boolean mLive;
    /** Dark shade over the strip by default; toggled via {@link #setDimmed}. */
    private boolean mDimmed = true;

    public SeekFilmstrip(Context context) {
        this(context, null);
    }

    public SeekFilmstrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFill.setColor(0xFF1A1A1A);
        setClickable(false);
    }

    public void setDimmed(boolean dimmed) {
        mDimmed = dimmed;
        invalidate();
    }

    /** Pre-fetch for a video about to be dragged, so the first peek has frames. */
    public void prepare(String videoId) {
        // Preparing the same video again keeps the storyboard and the loaded sheets.
        if (videoId == null || videoId.equals(mVideoId)) {
            return;
        }
        mVideoId = videoId;
        mRefetch = false;
        mBoard = null;
        mSize = null;
        mSheets.clear();
        mLoading.clear();
        // Disposing the previous fetch keeps an older video's storyboard from arriving after the
        // new one.
        if (mFetch != null) {
            mFetch.dispose();
        }
        mFetch = YouTubeMediaItemService.instance().getStoryboardObserve(videoId) //
                .subscribeOn(Schedulers.io()) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(board -> {
                    // A failed fetch leaves mBoard and mSize null, so the strip stays blank.
                    mBoard = board;
                    mSize = board.getGroupSize();
                    invalidate();
                }, e -> {
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRefetch) {
            mRefetch = false;
            String id = mVideoId;
            mVideoId = null;
            prepare(id);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mFetch != null && !mFetch.isDisposed()) {
            mFetch.dispose();
            mRefetch = true;
        }
        super.onDetachedFromWindow();
    }

    /** Live has no recorded timeline: the strip shows only a flat shade. */
    public void setLive(boolean live) {
        if (mLive != live) {
            mLive = live;
            invalidate();
        }
    }

    public void update(long positionMs) {
        mPosition = positionMs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (mLive) {
            mFill.setColor(DIM);
            canvas.drawRect(0, 0, w, h, mFill);
            // Back to the placeholder colour that draw() relies on.
            mFill.setColor(0xFF1A1A1A);
            return;
        }
        MediaItemStoryboard.Size s = mSize;
        // Guards the divisions below: the frame index divides by the per-cell duration and the
        // scale by the cell height.
        if (s == null || s.getDurationEachMS() <= 0 || s.getHeight() <= 0) {
            return;
        }
        // Fit the cell into the view, centred.
        float scale = Math.min(w / s.getWidth(), h / s.getHeight());
        // A 160x90 cell in a 320x240 view scales by min(2, 2.67) = 2, giving a 320x180 card at
        // left 0, top 30.
        float cardW = s.getWidth() * scale;
        float cardH = s.getHeight() * scale;
        float left = (w - cardW) / 2f;
        float top = (h - cardH) / 2f;
        // Integer frame index: 12500 ms with 2000 ms per cell gives frame 6.
        int frame = (int) (mPosition / s.getDurationEachMS());
        // Nothing is drawn until the frame's sheet is loaded.
        if (!hasFrame(s, frame)) {
            return;
        }
        // Black backdrop behind the letterboxed card, then the frame, then the shade on top.
        mFill.setColor(Color.BLACK);
        canvas.drawRect(0, 0, w, h, mFill);
        mFill.setColor(0xFF1A1A1A);
        draw(canvas, s, frame, left, top, cardW, cardH);
        mFill.setColor(mDimmed ? DIM : Color.TRANSPARENT);
        canvas.drawRect(0, 0, w, h, mFill);
        mFill.setColor(0xFF1A1A1A);
    }

    /** Whether this frame's storyboard sheet is loaded; starts loading it if not. */
    private boolean hasFrame(MediaItemStoryboard.Size s, int frame) {
        // Cells per sheet, at least 1 so an empty grid cannot divide by zero; with a 5x5 grid,
        // frame 30 falls in sheet 1.
        int perSheet = Math.max(1, s.getColCount() * s.getRowCount());
        // A null from sheet() means the load has just started or is still in flight; its arrival
        // invalidates and redraws.
        return sheet(frame / perSheet) != null;
    }

    private void draw(Canvas canvas, MediaItemStoryboard.Size s, int frame,
            float left, float top, float w, float h) {
        mDst.set(left, top, left + w, top + h);
        // Fully off-screen: skip.
        if (mDst.right < 0 || mDst.left > getWidth()) {
            return;
        }
        int perSheet = Math.max(1, s.getColCount() * s.getRowCount());
        Bitmap sheet = sheet(frame / perSheet);
        // Position within the sheet, read row by row: index 5 on a 5-column grid is column 0, row
        // 1.
        int index = frame % perSheet;
        if (sheet == null) {
            canvas.drawRect(mDst, mFill);
            return;
        }
        int col = index % s.getColCount();
        int row = index / s.getColCount();
        // Source rectangle of that cell in sheet pixels; a sheet smaller than the full grid fails
        // the bounds check below.
        mSrc.set(col * s.getWidth(), row * s.getHeight(),
                (col + 1) * s.getWidth(), (row + 1) * s.getHeight());
        // A cell outside the sheet's bounds gets a plain fill instead.
        if (mSrc.right > sheet.getWidth() || mSrc.bottom > sheet.getHeight()) {
            canvas.drawRect(mDst, mFill);
            return;
        }
        canvas.drawBitmap(sheet, mSrc, mDst, mBitmap);
    }

    /** Storyboard sheets, loaded once each and cached by group index. */
    private Bitmap sheet(int group) {
        Bitmap cached = mSheets.get(group);
        // A cached sheet is returned at once; without a storyboard no load can start.
        if (cached != null || mBoard == null) {
            return cached;
        }
        if (mLoading.get(group) != null) {
            return null;
        }
        // Captured so the callback can tell whether the view has since moved on to another video
        // or storyboard.
        final MediaItemStoryboard board = mBoard;
        final String videoId = mVideoId;
        String url = board.getGroupUrl(group);
        if (url == null) {
            return null;
        }
        mLoading.put(group, this);
        Glide.with(getContext().getApplicationContext()).asBitmap().load(url) //
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Ignore a stale load that lands after the video changed.
                        if (board == mBoard && Objects.equals(videoId, mVideoId)) {
                            mSheets.put(group, resource);
                            invalidate();
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                    }
                });
        // Null while loading; the caller draws nothing or a fill until onResourceReady stores the
        // bitmap and invalidates.
        return null;
    }
}
