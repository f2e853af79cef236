/*
 * Shows a five-page swipeable introduction in a full-screen dialog the first time maybeShow runs,
 * and records in private shared preferences that it was seen once the dialog is dismissed.
 * maybeShow refuses a finishing activity, a stored seen flag, or a tour already open per the
 * static sShowing flag. Inside show, a horizontal RecyclerView snapped by a PagerSnapHelper pages
 * through the parallel resource arrays. A shared current-page cell and the sync runnable keep the
 * dots, the next/start button and skip in step with both swipes and taps. reset clears the flag so
 * the tour can show again.
 */
package com.valvitra.mobile.joytube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * First-run tour: five pages in a full-screen dialog. Shown once; never again after it is
 * dismissed.
 */
public final class JoytubeOnboarding {
    private static final String PREFS = "joytube";
    /**
     * Key of the seen flag; a different key would make every install see the tour again, since the
     * old key is no longer read.
     */
    private static final String SEEN = "onboarding_seen_v1";

    /**
     * IMAGES, TITLES and TEXTS are read by the same index, so all three must keep the same length;
     * IMAGES.length sets the page count, the number of dots and which page is last.
     */
    private static final int[] IMAGES = {
            R.drawable.joytube_onboarding_1,
            R.drawable.joytube_onboarding_2,
            R.drawable.joytube_onboarding_3,
            R.drawable.joytube_onboarding_4,
            R.drawable.joytube_onboarding_5
    };

    private static final int[] TITLES = {
            R.string.joytube_onboarding_title_1,
            R.string.joytube_onboarding_title_2,
            R.string.joytube_onboarding_title_3,
            R.string.joytube_onboarding_title_4,
            R.string.joytube_onboarding_title_5
    };

    private static final int[] TEXTS = {
            R.string.joytube_onboarding_text_1,
            R.string.joytube_onboarding_text_2,
            R.string.joytube_onboarding_text_3,
            R.string.joytube_onboarding_text_4,
            R.string.joytube_onboarding_text_5
    };

    // Keeps a second tour from opening while one is shown.
    private static boolean sShowing;

    private JoytubeOnboarding() {
    }

    /** Show the tour unless it was already seen or is showing. */
    public static void maybeShow(Activity activity) {
        // sShowing is checked first, so a second call while the dialog is open returns at once;
        // the flag is cleared when the dialog is dismissed or its window goes away.
        if (sShowing || activity.isFinishing() || prefs(activity).getBoolean(SEEN, false)) {
            return;
        }
        sShowing = true;
        show(activity);
    }

    /** Forget that the tour was seen. */
    public static void reset(Context context) {
        // apply updates the in-memory preferences at once, so a maybeShow right after already sees
        // the flag gone.
        prefs(context).edit().remove(SEEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void show(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.JoytubeOnboarding);
        View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.joytube_onboarding, null);
        dialog.setContentView(root);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        // Full bleed: the window goes edge to edge.
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }

        // The decor does not fit the system windows, so the content is inset by hand.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Padding equal to the system bars and cutout keeps the pager and buttons out from
            // under them; e.g. a 24 px status bar and a 48 px navigation bar give top 24 and
            // bottom 48.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        RecyclerView pager = root.findViewById(R.id.joytube_onboarding_pager);
        LinearLayout dots = root.findViewById(R.id.joytube_onboarding_dots);
        TextView skip = root.findViewById(R.id.joytube_onboarding_skip);
        TextView next = root.findViewById(R.id.joytube_onboarding_next);

        LinearLayoutManager layout = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layout);
        pager.setAdapter(new Pages());

        PagerSnapHelper snap = new PagerSnapHelper();
        snap.attachToRecyclerView(pager);

        // Page index shared by the scroll listener, the next button and sync; it is held in an
        // array so the lambdas can write it.
        final int[] current = {0};
        final Runnable sync = () -> {
            // On the last page the button reads "start" and skip is hidden.
            for (int i = 0; i < dots.getChildCount(); i++) {
                dots.getChildAt(i).setSelected(i == current[0]);
            }
            boolean last = current[0] == IMAGES.length - 1;
            next.setText(last ? R.string.joytube_onboarding_start : R.string.joytube_onboarding_next);
            skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        };

        int dotSize = activity.getResources().getDimensionPixelSize(R.dimen.joytube_onboarding_dot);
        // One dot per page, each dotSize square with half a dot of margin on either side, so the
        // centres sit two dot sizes apart; e.g. a 12 px dot gives 6 px margins and a 24 px pitch.
        for (int i = 0; i < IMAGES.length; i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMarginStart(dotSize / 2);
            lp.setMarginEnd(dotSize / 2);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.joytube_onboarding_dot);
            dots.addView(dot);
        }

        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // Follow the snapped page once scrolling has settled.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // findSnapView returns the child at the snap point, so a swipe that settles
                    // back on the same page leaves current unchanged.
                    View snapped = snap.findSnapView(layout);
                    if (snapped != null) {
                        current[0] = layout.getPosition(snapped);
                        sync.run();
                    }
                }
            }
        });

        // Runs once before showing so the first dot is selected and the buttons match page 0,
        // because no scroll event fires until the user moves.
        sync.run();

        skip.setOnClickListener(v -> dialog.dismiss());
        // The index is advanced and synced right away rather than when the scroll settles, so
        // rapid taps step one page each; the idle callback then confirms the same position.
        next.setOnClickListener(v -> {
            if (current[0] >= IMAGES.length - 1) {
                dialog.dismiss();
            } else {
                int target = current[0] + 1;
                current[0] = target;
                pager.smoothScrollToPosition(target);
                sync.run();
            }
        });

        // A destroyed activity removes the dialog window without dismissing it, so the flag is
        // also cleared when the content leaves its window.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                sShowing = false;
            }
        });

        dialog.setOnDismissListener(d -> {
            sShowing = false;
            // Any dismissal, back press included, marks the tour as seen.
            prefs(activity).edit().putBoolean(SEEN, true).apply();
        });

        dialog.show();
    }

    /**
     * Binds the image, title and text at each position; page views are inflated against the parent
     * for its layout params but are not attached to it.
     */
    private static final class Pages extends RecyclerView.Adapter<Pages.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.joytube_onboarding_page, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.image.setImageResource(IMAGES[position]);
            holder.title.setText(TITLES[position]);
            holder.text.setText(TEXTS[position]);
        }

        @Override
        public int getItemCount() {
            return IMAGES.length;
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView text;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.joytube_onboarding_image);
                title = itemView.findViewById(R.id.joytube_onboarding_title);
                text = itemView.findViewById(R.id.joytube_onboarding_text);
            }
        }
    }
}
