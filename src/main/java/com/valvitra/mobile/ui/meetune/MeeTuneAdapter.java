/*
 * Renders MeeTune's pages in one RecyclerView. rows() flattens MusicApi shelves into Rows: a page
 * header, a shelf title (with its "more" link), a horizontal strip of tiles, or one song per row
 * in list mode. The adapter builds every view in code; taps play through MeeTune, long presses
 * and the overflow open MeeTuneLibrary's card menu or MeeTuneSongMenu, and links to other pages
 * go to the Host (the screen). The row list is owned by the adapter; the screen replaces it with
 * setRows or appends with addRows. dp() is the shared dp-to-pixels helper of the package.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rows of MeeTune's home, pages and search results. */
public final class MeeTuneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** What the screen does for the adapter. */
    interface Host {
        /** Opens a page: a YouTube Music browse id or one of MeeTune's own "meetune:" ids. */
        void open(String browseId, String params);

        /** Extra song menu rows for the page shown, e.g. removing a song from a phone playlist. */
        MeeTuneSongMenu.Row[] extras(MusicApi.Item song);

        /** What plays after a song tapped on the page shown, or null for the rest of its list. */
        List<MusicApi.Item> after(MusicApi.Item song);
    }

    /** One row: a page header, a shelf title, a strip of tiles, or a song. */
    static final class Row {
        /**
         * View type constants returned by getItemViewType. onCreateViewHolder builds a
         * HorizontalScrollView for STRIP and a LinearLayout for every other type. onBindViewHolder
         * sends any type other than HEADER, TITLE or STRIP to song().
         */
        static final int HEADER = 0, TITLE = 1, STRIP = 2, SONG = 3;
        final int type;
        /**
         * Every row keeps its shelf. Titles read its title, strapline and "see all" link, strips
         * draw its items, and a tapped song queues the rest of shelf.items after itself.
         */
        final MusicApi.Shelf shelf;
        /** The header's or the song's item; null for titles and strips. */
        final MusicApi.Item item;
        /** The first row of a screen, drawn without the gap above it. */
        boolean first;

        Row(int type, MusicApi.Shelf shelf, MusicApi.Item item) {
            this.type = type;
            this.shelf = shelf;
            this.item = item;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(context, 10) is round(27.5) =
     * 28.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The rows for the shelves, in a list that may be changed. With {@code list}, shelves of songs
     * become one numbered row per song (pages and results); otherwise every shelf is a strip of
     * tiles (home). {@code first} marks the rows as the top of a screen.
     */
    static List<Row> rows(List<MusicApi.Shelf> shelves, boolean list, boolean first) {
        // Example in list mode: a header shelf followed by a titled shelf of three songs gives
        // HEADER, TITLE, SONG, SONG, SONG. Without list, the second shelf gives TITLE, STRIP. A
        // header shelf must hold at least one item, because items.get(0) is read.
        List<Row> rows = new ArrayList<>();
        for (MusicApi.Shelf shelf : shelves) {
            if (shelf.header) {
                rows.add(new Row(Row.HEADER, shelf, shelf.items.get(0)));
                continue;
            }
            if (shelf.title != null || shelf.strapline != null) {
                rows.add(new Row(Row.TITLE, shelf, null));
            }
            if (list && shelf.allSongs()) {
                for (int i = 0; i < shelf.items.size(); i++) {
                    // The number is written onto the item itself and restarts at 1 for each shelf.
                    // song() shows it only when the item has no art.
                    shelf.items.get(i).number = i + 1;
                    rows.add(new Row(Row.SONG, shelf, shelf.items.get(i)));
                }
            } else if (!shelf.items.isEmpty()) {
                rows.add(new Row(Row.STRIP, shelf, null));
            }
        }
        // Only title() reads the flag: it cuts the title's top padding from 22dp to 4dp. A header
        // placed first ignores it.
        if (first && !rows.isEmpty()) {
            rows.get(0).first = true;
        }
        return rows;
    }

    private final Activity mActivity;
    private final Host mHost;
    /**
     * The adapter's own copy of the rows. setRows and addRows copy the given rows into it rather
     * than keeping the caller's list.
     */
    private final List<Row> mRows = new ArrayList<>();
    /**
     * Text colours are resolved once, when the adapter is built, and reused on every bind.
     */
    private final int mInk, mInkSoft;

    MeeTuneAdapter(Activity activity, Host host) {
        mActivity = activity;
        mHost = host;
        mInk = ContextCompat.getColor(activity, R.color.mobile_color_on_surface);
        mInkSoft = ContextCompat.getColor(activity, R.color.mobile_color_on_surface_secondary);
    }

    /**
     * Null empties the list. notifyDataSetChanged rebinds every visible row.
     */
    void setRows(List<Row> rows) {
        mRows.clear();
        if (rows != null) {
            mRows.addAll(rows);
        }
        notifyDataSetChanged();
    }

    /**
     * The new rows take positions at through at + rows.size() - 1, so only those are inserted. The
     * header's play and shuffle buttons read pageSongs when the header is bound, so songs added
     * here reach them only when the header is bound again. Null rows are not accepted here, unlike
     * setRows.
     */
    void addRows(List<Row> rows) {
        int at = mRows.size();
        mRows.addAll(rows);
        notifyItemRangeInserted(at, rows.size());
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Holders hold only the container. Each bind empties it and rebuilds its children, so
        // views are never kept between rows.
        View view;
        if (type == Row.STRIP) {
            HorizontalScrollView scroll = new HorizontalScrollView(mActivity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            scroll.setPadding(dp(10), 0, dp(10), 0);
            // This single child is the tile row that onBindViewHolder takes back with
            // getChildAt(0). LinearLayout lays out horizontally by default.
            scroll.addView(new LinearLayout(mActivity));
            view = scroll;
        } else {
            LinearLayout box = new LinearLayout(mActivity);
            // The header stacks art, texts and buttons in a centred column. Titles and songs lay
            // out in a vertically centred line.
            box.setOrientation(type == Row.HEADER ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            box.setGravity(type == Row.HEADER ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
            view = box;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = mRows.get(position);
        View view = holder.itemView;
        switch (row.type) {
            case Row.HEADER: header((LinearLayout) view, row.item); break;
            case Row.TITLE: title((LinearLayout) view, row); break;
            case Row.STRIP: strip((LinearLayout) ((HorizontalScrollView) view).getChildAt(0), row.shelf); break;
            default: song((LinearLayout) view, row); break;
        }
    }

    // -- rows ---------------------------------------------------------------

    private void header(LinearLayout box, MusicApi.Item item) {
        // The box is a reused holder view. Its children, padding and long-click listener are all
        // set again on every bind.
        box.removeAllViews();
        box.setPadding(dp(20), dp(16), dp(20), dp(8));
        if (item.art != null || item.icon != 0) {
            ImageView art = art(item, item.round);
            box.addView(art, new LinearLayout.LayoutParams(dp(180), dp(180)));
        }
        box.addView(text(item.title, 22, mInk, true, 2), wrap(dp(12)));
        if (item.subtitle != null && !item.subtitle.isEmpty()) {
            box.addView(text(item.subtitle, 14, mInkSoft, false, 2), wrap(dp(4)));
        }
        // Meta is shown unless it equals the subtitle. It also shows when the subtitle is null.
        if (item.meta != null && !item.meta.equals(item.subtitle)) {
            box.addView(text(item.meta, 12, mInkSoft, false, 2), wrap(dp(2)));
        }
        // The song list is captured here. Play starts its first song and queues the rest, so a
        // one-song page queues an empty list.
        List<MusicApi.Item> songs = pageSongs();
        LinearLayout buttons = new LinearLayout(mActivity);
        buttons.setGravity(Gravity.CENTER);
        if (!songs.isEmpty()) {
            buttons.addView(button(mActivity.getString(R.string.meetune_play), v ->
                    MeeTune.play(mActivity, songs.get(0), 0L, songs.subList(1, songs.size()))));
            buttons.addView(button(mActivity.getString(R.string.meetune_shuffle), v -> {
                // Shuffle works on a copy, so the captured list stays in page order for later taps
                // on Play.
                List<MusicApi.Item> mixed = new ArrayList<>(songs);
                Collections.shuffle(mixed);
                MeeTune.play(mActivity, mixed.get(0), 0L, mixed.subList(1, mixed.size()));
            }));
        }
        // && binds tighter than ||, so saving happens in one of two ways. It goes to the account
        // when the item has a saveId and the user is signed in. Otherwise it goes to a phone copy,
        // when phoneSave is set and browseId is non-null. Each tap asks for the opposite of the
        // current state.
        boolean account = item.saveId != null && MusicApi.signedIn(mActivity);
        if (account || item.phoneSave && item.browseId != null) {
            boolean saved = account ? item.saved : MeeTuneLibrary.isSaved(mActivity, item.browseId);
            buttons.addView(button(mActivity.getString(saved ? R.string.meetune_saved : R.string.meetune_save),
                    v -> save(item, account, !saved)));
        }
        if (buttons.getChildCount() > 0) {
            box.addView(buttons, wrap(dp(14)));
        }
        // A phone playlist's header opens its pin, rename and delete menu.
        if (MeeTuneLibrary.isPlaylist(item.browseId)) {
            box.setOnLongClickListener(v -> {
                MeeTuneLibrary.cardMenu(mActivity, v, item);
                return true;
            });
        } else if (item.own && MusicApi.signedIn(mActivity)) {
            // The account's own playlist: rename or delete it on YouTube Music.
            box.setOnLongClickListener(v -> {
                ownMenu(v, item);
                return true;
            });
        } else {
            // The reused box would otherwise keep a menu listener from a playlist header it showed
            // earlier.
            box.setOnLongClickListener(null);
        }
    }

    /** Rename and delete for the account's own playlist, as MeeTuneLibrary.cardMenu for a phone one; a deleted one's page closes. */
    private void ownMenu(View anchor, MusicApi.Item item) {
        LinearLayout root = new LinearLayout(mActivity);
        PopupWindow popup = MeeTuneSongMenu.glassPopup(mActivity, root, 250, 28);
        MeeTuneSongMenu.row(root, R.drawable.ic_menu_edit, mActivity.getString(R.string.meetune_rename), null, () -> {
            popup.dismiss();
            // MeeTune.run hands the block's result to the callback. A null result counts as
            // failure, so the title is only changed after the rename returns.
            MeeTuneLibrary.askName(mActivity, item.title, name -> MeeTune.run(mActivity, () -> {
                MusicApi.renamePlaylist(mActivity, item.saveId, name);
                return name;
            }, (renamed, e) -> {
                if (renamed == null) {
                    MobileSnackbar.show(mActivity, R.string.meetune_rate_failed);
                    return;
                }
                item.title = renamed;
                // Redraws position 0. This assumes the header is the adapter's first row.
                notifyItemChanged(0);
            }));
        });
        MeeTuneSongMenu.row(root, R.drawable.ic_meetune_delete, mActivity.getString(R.string.meetune_delete_playlist), null,
                () -> {
                    popup.dismiss();
                    MeeTune.run(mActivity, () -> {
                        MusicApi.deletePlaylist(mActivity, item.saveId);
                        return true;
                    }, (deleted, e) -> {
                        if (deleted == null) {
                            MobileSnackbar.show(mActivity, R.string.meetune_rate_failed);
                            return;
                        }
                        // After the delete, going back closes the page of the playlist that no
                        // longer exists.
                        mActivity.onBackPressed();
                    });
                });
        MeeTuneSongMenu.place(mActivity, popup, anchor, false);
    }

    /** Saves the page to the account's library, or a copy on the phone, and redraws the header. */
    private void save(MusicApi.Item item, boolean account, boolean keep) {
        // A phone save is written at once. An account save goes through MeeTune.run, and the
        // header is only redrawn when a result comes back.
        if (!account) {
            MeeTuneLibrary.setSaved(mActivity, item.browseId, item, keep);
            notifyItemChanged(0);
            return;
        }
        MeeTune.run(mActivity, () -> MusicApi.save(mActivity, item.saveId, keep), (saved, e) -> {
            if (saved == null) {
                MobileSnackbar.show(mActivity, R.string.meetune_rate_failed);
                return;
            }
            // Storing the returned state lets the rebound header label its button Saved or Save
            // from item.saved.
            item.saved = saved;
            notifyItemChanged(0);
        });
    }

    /** All songs of the page, in order, for the header's play and shuffle. */
    private List<MusicApi.Item> pageSongs() {
        // Songs from every shelf are collected in row order. Items that are not playable are
        // skipped.
        List<MusicApi.Item> songs = new ArrayList<>();
        for (Row row : mRows) {
            if (row.type == Row.SONG && row.item.playable()) {
                songs.add(row.item);
            }
        }
        return songs;
    }

    private void title(LinearLayout box, Row row) {
        box.removeAllViews();
        box.setPadding(dp(20), row.first ? dp(4) : dp(22), dp(12), dp(8));
        LinearLayout texts = new LinearLayout(mActivity);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (row.shelf.strapline != null) {
            texts.addView(text(row.shelf.strapline, 12, mInkSoft, false, 1));
        }
        if (row.shelf.title != null) {
            texts.addView(text(row.shelf.title, 20, mInk, true, 2));
        }
        // Zero width with weight 1 makes the texts take all the free space, which pushes "see all"
        // to the right edge.
        box.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (row.shelf.moreBrowseId != null) {
            TextView more = text(mActivity.getString(R.string.meetune_see_all), 14, mInk, true, 1);
            more.setPadding(dp(12), dp(8), dp(8), dp(8));
            more.setOnClickListener(v -> {
                Haptics.click(v);
                mHost.open(row.shelf.moreBrowseId, row.shelf.moreParams);
            });
            box.addView(more);
        }
    }

    private void strip(LinearLayout strip, MusicApi.Shelf shelf) {
        strip.removeAllViews();
        // Mood-only shelves get wider tiles, 150dp instead of 140dp.
        int size = shelf.allMoods() ? 150 : 140;
        for (MusicApi.Item item : shelf.items) {
            LinearLayout tile = new LinearLayout(mActivity);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setPadding(dp(6), dp(4), dp(6), dp(8));
            if (item.kind == MusicApi.MOOD) {
                TextView mood = text(item.title, 14, mInk, true, 2);
                mood.setGravity(Gravity.CENTER_VERTICAL);
                mood.setPadding(dp(14), 0, dp(10), 0);
                GradientDrawable fill = new GradientDrawable();
                fill.setCornerRadius(dp(10));
                // Keeps the mood colour's RGB and forces its alpha to 0x66. For example,
                // 0xFF3366CC becomes 0x663366CC. A colour of exactly 0 falls back to translucent
                // white, 0x33FFFFFF.
                fill.setColor(item.color != 0 ? item.color & 0x00FFFFFF | 0x66000000 : 0x33FFFFFF);
                mood.setBackground(fill);
                tile.addView(mood, new LinearLayout.LayoutParams(dp(size), dp(56)));
            } else {
                tile.addView(art(item, item.round), new LinearLayout.LayoutParams(dp(size), dp(size)));
                TextView name = text(item.title, 14, mInk, false, 2);
                name.setId(R.id.meetune_title);
                tile.addView(name, new LinearLayout.LayoutParams(dp(size), ViewGroup.LayoutParams.WRAP_CONTENT));
                if (item.subtitle != null && !item.subtitle.isEmpty()) {
                    TextView sub = text(item.subtitle, 12, mInkSoft, false, 1);
                    sub.setId(R.id.meetune_subtitle);
                    tile.addView(sub, new LinearLayout.LayoutParams(dp(size), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            tile.setOnClickListener(v -> tap(v, item));
            // When menu() returns false, the long press is left unconsumed.
            tile.setOnLongClickListener(v -> menu(v, item));
            strip.addView(tile);
        }
    }

    private void song(LinearLayout box, Row row) {
        MusicApi.Item item = row.item;
        box.removeAllViews();
        box.setPadding(dp(16), dp(6), dp(4), dp(6));
        FrameLayout front = new FrameLayout(mActivity);
        // A song with art shows the art. One without shows its list number, with the now-playing
        // mark as the number's foreground instead.
        if (item.art != null) {
            front.addView(art(item, false), new FrameLayout.LayoutParams(dp(48), dp(48)));
        } else {
            TextView number = text(String.valueOf(item.number), 15, mInkSoft, false, 1);
            number.setGravity(Gravity.CENTER);
            number.setForeground(MeeTunePlaying.on(mActivity, item.videoId));
            front.addView(number, new FrameLayout.LayoutParams(dp(48), dp(48)));
        }
        box.addView(front);
        LinearLayout texts = new LinearLayout(mActivity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, dp(8), 0);
        TextView name = text(item.title, 15, mInk, false, 1);
        name.setId(R.id.meetune_title);
        texts.addView(name);
        // Builds the subtitle. The explicit mark goes in front and the download speed is appended
        // after a bullet. With a null subtitle and only a speed, the text starts with a space.
        String sub = item.subtitle != null ? item.subtitle : "";
        if (item.explicit) {
            sub = "\uD83C\uDD74 " + sub;
        }
        if (item.downloadSpeed != null) {
            sub = sub + " \u2022 " + item.downloadSpeed;
        }
        // With no subtitle, no explicit mark and no speed, no second line is added.
        if (!sub.isEmpty()) {
            TextView subtitle = text(sub, 13, mInkSoft, false, 1);
            subtitle.setId(R.id.meetune_subtitle);
            texts.addView(subtitle);
        }
        box.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (item.duration != null) {
            box.addView(text(item.duration, 13, mInkSoft, false, 1));
        }
        // A 44dp overflow button that opens the same menu as a long press on the row.
        TextView more = text("\u22EE", 20, mInk, true, 1);
        more.setGravity(Gravity.CENTER);
        more.setContentDescription(mActivity.getString(R.string.meetune_more_options));
        more.setOnClickListener(v -> menu(v, item));
        box.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        box.setOnClickListener(v -> {
            Haptics.click(v);
            // A song in a list plays with the rest of its list queued after it, unless the page has its own order.
            List<MusicApi.Item> songs = row.shelf.items;
            // indexOf compares with equals and finds the first match. If the item is missing from
            // its shelf, at is -1 and the whole shelf is queued. The queue is copied so it does
            // not stay a view of shelf.items.
            int at = songs.indexOf(item);
            List<MusicApi.Item> after = mHost.after(item);
            MeeTune.play(mActivity, item, 0L,
                    after != null ? after : new ArrayList<>(songs.subList(at + 1, songs.size())));
        });
        box.setOnLongClickListener(v -> menu(v, item));
    }

    // -- taps ---------------------------------------------------------------

    private void tap(View view, MusicApi.Item item) {
        // A tile that is neither playable nor has a browseId gives only the haptic tick.
        Haptics.click(view);
        if (item.playable()) {
            MeeTune.play(mActivity, item);
        } else if (item.browseId != null) {
            mHost.open(item.browseId, item.params);
        }
    }

    /** Phone playlists and saved albums get their card menu, songs the song menu. */
    private boolean menu(View anchor, MusicApi.Item item) {
        // The card menu takes priority: phone playlists and saved items get it even when playable.
        // A tile that is neither gets no menu and no long-press haptic.
        if (item.browseId != null && (MeeTuneLibrary.isPlaylist(item.browseId)
                || MeeTuneLibrary.isSaved(mActivity, item.browseId))) {
            Haptics.longPress(anchor);
            MeeTuneLibrary.cardMenu(mActivity, anchor, item);
            return true;
        }
        if (!item.playable()) {
            return false;
        }
        Haptics.longPress(anchor);
        // Links in the song menu open their page through the host with null params. The host adds
        // the page's own extra rows.
        MeeTuneSongMenu.show(mActivity, anchor, item, id -> mHost.open(id, null), mHost.extras(item));
        return true;
    }

    // -- views --------------------------------------------------------------

    private ImageView art(MusicApi.Item item, boolean round) {
        ImageView art = new ImageView(mActivity);
        art.setId(R.id.meetune_art);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Square corners of 8dp. With round set, the radius is half the width, which makes a
        // square view a circle.
        float corner = dp(8);
        art.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current size, so it still fits after
                // layout changes the size.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        round ? view.getWidth() / 2f : corner);
            }
        });
        // Without clipping to the outline, the image would draw past the rounded corners.
        art.setClipToOutline(true);
        // A song's art carries the now-playing mark, which shows while that song plays.
        art.setForeground(MeeTunePlaying.on(mActivity, item.videoId));
        if (item.art != null) {
            Glide.with(art).load(item.art).into(art);
        } else {
            // Items without an art URL get a glyph card: their own icon, or the playlist glyph
            // when icon is 0.
            art.setImageDrawable(new MeeTuneGlyphCard(mActivity,
                    item.icon != 0 ? item.icon : R.drawable.ic_meetune_card_playlist));
        }
        return art;
    }

    /**
     * setTextSize with no unit takes sp. Text longer than the given number of lines ends in an
     * ellipsis.
     */
    private TextView text(String value, int sp, int color, boolean bold, int lines) {
        TextView view = new TextView(mActivity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(bold ? AppFont.bold(mActivity) : AppFont.regular(mActivity));
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private TextView button(String label, View.OnClickListener onClick) {
        TextView button = text(label, 14, mInk, true, 1);
        button.setPadding(dp(18), dp(9), dp(18), dp(9));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(20));
        // The button takes the ink colour's RGB with alpha 0x26, about 15 percent opacity, so it
        // tints with the theme's text colour.
        fill.setColor(mInk & 0x00FFFFFF | 0x26000000);
        button.setBackground(fill);
        button.setOnClickListener(v -> {
            Haptics.click(v);
            onClick.onClick(v);
        });
        // The params are set on the button itself, so the header's addView keeps the 4dp gaps
        // between buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, dp(4), 0);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Header lines are spaced by a top margin alone, and keep their own size.
     */
    private LinearLayout.LayoutParams wrap(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        return lp;
    }

    /**
     * Shortcut for the static dp, using the activity's display density.
     */
    private int dp(int value) {
        return dp(mActivity, value);
    }
}
