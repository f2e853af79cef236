/*
 * Builds a picker of eight game tiles and swaps it for a play area when one is tapped. The tile's
 * factory creates a GameView, which is inserted into the field and started with updateRound as its
 * callback. updateRound copies the game's score, best, paused, over and won fields into the HUD
 * and the overlay, and paintCard colours that overlay from the accent. The accent is stored here
 * and copied into each new game, so setAccent repaints both the picker and a running game.
 * closeGame reverses the swap, and both the tile tap and closeGame run the listener set through
 * setOnSelectionChanged afterwards.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.function.Supplier;

/** The mini-games page: a picker of game tiles (tap one to play it in place) plus a play area
 *  with score, best score and an overlay for the paused and finished states. Only one game runs
 *  at a time; the palette follows the accent set via {@link #setAccent}. */
public final class GamesPage extends LinearLayout {
    /**
     * Surface and ink are resolved once from theme attributes when the view is constructed; every
     * backdrop, tint and contrast check on this page uses them.
     */
    private final int surface = MaterialColors.getColor(this, R.attr.colorSurface);
    private final int ink = MaterialColors.getColor(this, R.attr.colorOnSurface);
    /**
     * Holds the accent after setAccent's contrast adjustment, not the raw argument; each new game
     * copies it at tap time.
     */
    private int accent;
    private LinearLayout tiles;
    private View picker;
    private FrameLayout field;
    private TextView title;
    private TextView hint;
    private View scores;
    private View pause;
    private View overlay;
    private View card;
    private TextView result;
    private TextView resultScore;
    private TextView resume;
    private TextView restart;
    @Nullable private Runnable onSelectionChanged;
    /**
     * The game on stage, or null while the picker shows; the pause, resume and restart listeners
     * and updateRound all read it when they run.
     */
    @Nullable private GameView game;
    public GamesPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tiles = findViewById(R.id.game_tiles);
        picker = findViewById(R.id.game_picker);
        picker.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        picker.setClipToOutline(true);
        field = findViewById(R.id.game_field);
        title = findViewById(R.id.game_title);
        hint = findViewById(R.id.game_hint);
        scores = findViewById(R.id.game_scores);
        pause = findViewById(R.id.game_pause);
        overlay = findViewById(R.id.game_overlay);
        result = findViewById(R.id.game_result);
        resultScore = findViewById(R.id.game_result_score);
        resume = findViewById(R.id.game_resume);
        restart = findViewById(R.id.game_restart);
        card = findViewById(R.id.game_card);
        // These lambdas read the field each time they are clicked, so they act on whichever game
        // is current rather than one captured here.
        pause.setOnClickListener(v -> game.pause());
        resume.setOnClickListener(v -> game.resumeRound());
        restart.setOnClickListener(v -> game.restart());
        Context context = getContext();
        // Call order here fixes the tile order in the picker; each factory builds a new view on
        // every tap, so replaying a game starts from a fresh instance.
        addTile(R.string.meetune_game_2048, R.string.meetune_2048_sub,
                R.string.meetune_2048_hint, R.drawable.ic_game_merge,
                () -> new MergeView(context));
        addTile(R.string.meetune_game_flappy, R.string.meetune_flappy_sub,
                R.string.meetune_flappy_hint, R.drawable.ic_game_flappy,
                () -> new FlappyView(context));
        addTile(R.string.meetune_game_snake, R.string.meetune_snake_sub,
                R.string.meetune_snake_hint, R.drawable.ic_game_snake,
                () -> new SnakeView(context));
        addTile(R.string.meetune_game_runner, R.string.meetune_runner_sub,
                R.string.meetune_runner_hint, R.drawable.ic_game_runner,
                () -> new RunnerView(context));
        addTile(R.string.meetune_game_blocks, R.string.meetune_blocks_sub,
                R.string.meetune_blocks_hint, R.drawable.ic_game_blocks,
                () -> new BlocksView(context));
        addTile(R.string.meetune_game_bricks, R.string.meetune_bricks_sub,
                R.string.meetune_bricks_hint, R.drawable.ic_game_bricks,
                () -> new BricksView(context));
        addTile(R.string.meetune_game_mines, R.string.meetune_mines_sub,
                R.string.meetune_mines_hint, R.drawable.ic_game_mines,
                () -> new MinesView(context));
        addTile(R.string.meetune_game_pairs, R.string.meetune_pairs_sub,
                R.string.meetune_pairs_hint, R.drawable.ic_game_pairs,
                () -> new PairsView(context));
    }

    /** Adds a game tile (stacked two per row). */
    private void addTile(int name, int subtitle, int info, int icon,
                         Supplier<GameView> factory) {
        // Takes the last row, or null while tiles is empty; a new row is started when there is
        // none or the last one already holds two tiles, so eight tiles give four rows.
        LinearLayout row = (LinearLayout) tiles.getChildAt(tiles.getChildCount() - 1);
        if (row == null || row.getChildCount() == 2) {
            row = new LinearLayout(getContext());
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            tiles.addView(row, -1, -2);
        }
        View tile = LayoutInflater.from(getContext())
                .inflate(R.layout.meetune_game_tile, row, false);
        row.addView(tile);
        // The backdrop is a 10% ink tint with 12 dp corners, and clipToOutline clips the tile to
        // that rounded shape.
        tile.setBackground(rounded(GameView.tint(ink, 0.1f), 12));
        tile.setClipToOutline(true);
        ((ImageView) tile.findViewById(R.id.game_icon)).setImageResource(icon);
        ((TextView) tile.findViewById(R.id.game_name)).setText(name);
        ((TextView) tile.findViewById(R.id.game_subtitle)).setText(subtitle);
        tile.setOnClickListener(v -> {
            // The accent is set before start so the game's first frame already uses the page
            // palette.
            game = factory.get();
            game.accent = accent;
            game.setContentDescription(getResources().getString(info));
            title.setText(name);
            hint.setText(info);
            picker.setVisibility(GONE);
            hint.setVisibility(VISIBLE);
            scores.setVisibility(VISIBLE);
            field.setVisibility(VISIBLE);
            // Index 0 places the game beneath any children the field already holds, so those stay
            // drawn on top of it.
            field.addView(game, 0, new FrameLayout.LayoutParams(-1, -1));
            game.start(this::updateRound);
            // Runs after game is assigned, so the wrapper built in setOnSelectionChanged sees a
            // non-null game and labels back as returning to the picker.
            onSelectionChanged.run();
        });
    }

    /** Notified when the picker/game choice changes, for the host's back button. */
    public void setOnSelectionChanged(@NonNull Runnable listener) {
        // The wrapper relabels the back button from the current game value before calling the host
        // listener, so its description matches the state the host has just switched to.
        onSelectionChanged = () -> {
            View back = findViewById(R.id.game_back);
            Resources res = getResources();
            back.setContentDescription(res.getString(game != null
                    ? R.string.meetune_games_return_picker : R.string.meetune_games_return_song));
            listener.run();
        };
    }

    public void setOnBack(@NonNull Runnable listener) {
        findViewById(R.id.game_back).setOnClickListener(v -> listener.run());
    }

    /** Re-palettes the page to the given accent, leaning it towards the ink until it contrasts
     *  with the surface. */
    public void setAccent(int argb) {
        accent = argb;
        // Each pass moves the accent 20% of the way toward ink until the contrast with surface
        // reaches 3:1; the accent != ink test ends the loop if blending lands exactly on ink,
        // which matters when ink itself falls short of 3:1.
        while (ColorUtils.calculateContrast(accent, surface) < 3
                && accent != ink) {
            accent = GameView.blend(accent, ink, 0.2f);
        }
        // Walks rows and tiles the same way addTile built them, recolouring each icon and giving
        // it an 18% accent backdrop.
        for (int r = 0; r < tiles.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) tiles.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                ImageView icon = row.getChildAt(i).findViewById(R.id.game_icon);
                icon.setColorFilter(accent);
                icon.setBackground(rounded(GameView.tint(accent, 0.18f), 10));
            }
        }
        // A running game takes the new accent and redraws; the card is repainted only while the
        // overlay shows, because updateRound calls paintCard whenever it next appears.
        if (game != null) {
            game.accent = accent;
            game.invalidate();
            if (overlay.getVisibility() == VISIBLE) paintCard();
        }
    }

    @NonNull
    private GradientDrawable rounded(int fill, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        // The radius is given in dp and converted with the display density, e.g. 12 dp at density
        // 2.0 gives 24 px.
        g.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        g.setColor(fill);
        return g;
    }

    /** Copies the round state into the HUD and shows the overlay <em>whenever</em> the round is
     *  over <em>or</em> paused (the pause button hides itself then). On Android 12+ the game
     *  blurs behind it. */
    private void updateRound() {
        Resources res = getResources();
        stat(findViewById(R.id.game_score), R.string.meetune_games_score, game.score);
        stat(findViewById(R.id.game_best), R.string.meetune_games_best, game.best());
        // Paused and over both show the overlay; paused is tested first for the title, so a paused
        // game reads Paused even if it has also won.
        boolean active = game.paused || game.over;
        pause.setVisibility(active ? INVISIBLE : VISIBLE);
        overlay.setVisibility(active ? VISIBLE : GONE);
        if (active) {
            result.setText(game.paused ? R.string.meetune_games_paused
                    : game.won ? R.string.meetune_games_won : R.string.meetune_games_over);
            // Produces text such as "Score 128  ·  Best 512" from the localized labels.
            resultScore.setText(res.getString(R.string.meetune_games_score) + " " + game.score
                    + "  ·  " + res.getString(R.string.meetune_games_best) + " " + game.best());
            // Must stay before paintCard, which picks the primary button from resume's visibility;
            // hidden resume makes restart the accent pill.
            resume.setVisibility(game.paused ? VISIBLE : GONE);
            paintCard();
        }
        // RenderEffect exists only from API 31, so older devices show the overlay without blur;
        // passing null removes the blur once the round is active again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            game.setRenderEffect(active
                    ? RenderEffect.createBlurEffect(blur(), blur(), Shader.TileMode.CLAMP) : null);
        }
    }

    /** The blur radius behind the overlay in px. */
    private float blur() {
        // 14 dp converted to px, e.g. 42 px at density 3.0.
        return 14 * getResources().getDisplayMetrics().density;
    }

    /** Colours the overlay scrim, the result card and its two buttons; the visible primary
     *  action gets the accent pill, the other one an outlined neutral pill. */
    private void paintCard() {
        // The scrim is the surface blended 30% toward the accent at alpha 110 of 255, letting the
        // blurred game show through.
        overlay.setBackgroundColor(ColorUtils.setAlphaComponent(
                GameView.blend(surface, accent, 0.3f), 110));
        // The card blends less accent but is more opaque (alpha 175), with a 1 dp outline in 18%
        // ink.
        GradientDrawable f = rounded(ColorUtils.setAlphaComponent(
                GameView.blend(surface, accent, 0.22f), 175), 24);
        f.setStroke(Math.round(getResources().getDisplayMetrics().density), GameView.tint(ink, 0.18f));
        card.setBackground(f);
        resultScore.setTextColor(GameView.tint(ink, 0.7f));
        // The neutral style is also applied to a hidden resume button, so it is already styled
        // when it next appears.
        TextView action = resume.getVisibility() == VISIBLE ? resume : restart;
        TextView other = action == resume ? restart : resume;
        int fill = accent;
        // White text is used only when it reaches 3:1 contrast against the accent fill; otherwise
        // black.
        int content = ColorUtils.calculateContrast(Color.WHITE, fill) >= 3
                ? Color.WHITE : Color.BLACK;
        action.setBackground(pill(fill, content));
        action.setTextColor(content);
        GradientDrawable e = rounded(GameView.tint(ink, 0.12f), 21);
        e.setStroke(Math.round(getResources().getDisplayMetrics().density), GameView.tint(ink, 0.2f));
        // With a null mask the ripple is bounded by the outlined drawable itself.
        other.setBackground(new RippleDrawable(
                ColorStateList.valueOf(GameView.tint(ink, 0.2f)), e, null));
        other.setTextColor(ink);
    }

    private Drawable pill(int fill, int content) {
        // The ripple is 25% of the content colour, so it shows against the accent fill in either
        // the white or black case.
        return new RippleDrawable(ColorStateList.valueOf(GameView.tint(content, 0.25f)),
                rounded(fill, 21), null);
    }

    private void stat(@NonNull TextView view, int label, int value) {
        String text = getResources().getString(label);
        // Label on the first line and value on the second; only the label is shrunk to 70% and
        // faded to alpha 179 of 255.
        SpannableString s = new SpannableString(text + "\n" + value);
        s.setSpan(new RelativeSizeSpan(0.7f), 0, text.length(), 0);
        s.setSpan(new ForegroundColorSpan(ColorUtils.setAlphaComponent(ink, 179)),
                0, text.length(), 0);
        view.setText(s);
    }

    /** Whether a game is on stage. */
    public boolean hasGame() {
        return game != null;
    }

    /** Pauses the running game, if any. */
    public void pauseGame() {
        // Does nothing when no game is on stage.
        if (game != null) game.pause();
    }

    /** Exits the running game to the picker, pausing it first. */
    public void closeGame() {
        // With no game on stage the picker is already showing, so there is nothing to undo.
        if (game == null) return;
        pauseGame();
        field.removeView(game);
        // game is cleared before the listener runs, so the back button is relabelled as returning
        // to the song.
        game = null;
        field.setVisibility(GONE);
        hint.setVisibility(GONE);
        scores.setVisibility(GONE);
        // Hidden explicitly because updateRound may have left it visible or invisible.
        pause.setVisibility(GONE);
        title.setText(R.string.meetune_games);
        picker.setVisibility(VISIBLE);
        onSelectionChanged.run();
    }
}
