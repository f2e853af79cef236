/*
 * Runs a question-and-answer chat about one video against the Gemini generateContent API, using
 * the viewer's own key, either in a bottom sheet or in a panel. Both create and bindPanel go
 * through bind, which picks the remembered or saved Session, wires the views into a Chat and shows
 * the key setup, the history or the starter cards. A question goes through ask, which builds the
 * request with contents on Lyrics.POOL and sends it through call and callModels. callModels tries
 * the models in the order route ranks them, and the answer is posted back to the main thread to be
 * stored and rendered with tappable times. Model timings and busy marks are static, so every chat
 * shares them.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “Ask this video”: you supply your own Gemini key.
 *
 * Videos with captions go as their timed transcript, where every line already carries its time.
 * Videos without go as their link, which lets the model watch the frames; on long videos only
 * the part around the viewer's place is sent.
 */
public final class AskSheet {
    /**
     * The key lives in the app's default shared preferences under this name. An empty value means
     * no key, and the sheet then shows its setup state.
     */
    private static final String PREF_KEY = "gemini_api_key";
    /**
     * These are the candidate models, which route reorders for each request. The sort is stable,
     * so models with equal scores keep this order, and with no timings yet the first one is tried
     * first.
     */
    private static final String[] MODELS = {"gemini-flash-latest", "gemini-2.5-flash", "gemini-flash-lite-latest"};
    /**
     * A model that answered 429, 404 or 5xx, or timed out, sinks to the bottom of route's order
     * for this long in elapsed realtime.
     */
    private static final long BUSY_MS = 60_000;
    /**
     * The %s takes the model name, formatted in callModels with Locale.US.
     */
    private static final String MODEL_URL =
            "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent";
    /**
     * The setup state's link opens this page through an ACTION_VIEW intent.
     */
    private static final String KEY_PAGE = "https://aistudio.google.com/apikey";
    /** The stretch of a video without captions that Gemini watches, around where the viewer is. */
    private static final long WATCH_MS = 600_000;
    /** The most characters of transcript sent; longer ones are cut around where the viewer is. */
    private static final int MAX_TRANSCRIPT = 100_000;

    /**
     * Sent as the systemInstruction of every request, the suggested-questions request included.
     * The (m:ss) citations it asks for are what render's TIME pattern turns into seek links.
     */
    private static final String RULES = "You answer questions about one YouTube video. You are given its "
            + "title, description and transcript, where each line starts with its time, or the video itself. "
            + "Be concise: short paragraphs, '- ' bullets for lists, **bold** for the key terms. After each "
            + "claim cite where in the video it comes from as times in parentheses, like (1:23) or (1:23 - "
            + "2:05), using the transcript's times. If the video does not cover the question, say so in one "
            + "line. Answer in the language of the question unless asked for another.";

    /** The open chat, so the sheet can reopen it on the same video. */
    private static Session sSession;
    /**
     * Built lazily by client() and shared by all chats. Each request derives its own builder from
     * it with shorter timeouts.
     */
    private static OkHttpClient sClient;
    /** Average latency per model, for choosing the model */
    private static final Map<String, Long> sAverageMs = new HashMap<>();
    /** Model temporarily throttled, until when */
    private static final Map<String, Long> sBusyUntil = new HashMap<>();

    private AskSheet() {
    }

    /**
     * Returns the stored key, or an empty string when none was saved. Callers test the result with
     * TextUtils.isEmpty.
     */
    public static String key(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(PREF_KEY, "");
    }

    /**
     * The value is trimmed before it is stored, so surrounding spaces or a pasted newline are
     * dropped. apply writes in the background.
     */
    public static void setKey(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString(PREF_KEY, value.trim()).apply();
    }

    /** Drop the remembered conversation. */
    static void forget() {
        // Only the in-memory session is dropped. A saved chat file stays on disk, and bind loads
        // it again the next time this video opens.
        sSession = null;
    }

    /**
     * Show the chat in a bottom sheet, docked under {@code dock} when one is given,
     * otherwise as a standalone sheet.
     */
    static BottomSheetDialog create(Activity activity, String videoId, CharSequence title,
                                    CharSequence description, MediaSubtitle track, View dock,
                                    TranscriptSheet.Playback playback) {
        // Haptics.watch wraps the dialog before anything is set on it, and its result is the
        // dialog used from here on.
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));
        View view = LayoutInflater.from(activity).inflate(R.layout.sheet_mobile_ask, null);
        // When docked, the content keeps its layout size, and the view and the dock are then
        // handed to DescriptionSheet.fillUnder.
        if (dock != null) {
            dialog.setContentView(view);
        } else {
            // Standalone: full width and height, at least three fifths of the screen tall.
            dialog.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
            view.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels * 3 / 5);
        }
        // getWindow can return null, so both window settings are skipped when there is no window.
        Window window = dialog.getWindow();
        if (window != null) {
            // A dim amount of zero leaves the player behind the sheet undarkened.
            window.setDimAmount(0);
            // Keep the keyboard from resizing the window.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // fillUnder and leaveVideoFree run only in the docked case. leaveVideoFree also needs the
        // window, hence the second null check.
        if (dock != null) {
            DescriptionSheet.fillUnder(dialog, view, dock);
            if (window != null) {
                LyricsSheet.leaveVideoFree(window, dock);
            }
        } else {
            // Without a dock, a tap outside does not close the chat.
            dialog.setCanceledOnTouchOutside(false);
        }
        // With collapsing skipped and the sheet opened expanded, it shows at full height, and
        // dragging it down hides it rather than stopping halfway.
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // For a dialog, the close button's action is dismiss.
        Chat chat = bind(activity, view, dialog::dismiss, videoId, title, description, track, playback);
        // Dismissal only clears the Chat's open flag. A request already running still finishes and
        // stores its answer in the Session, but leaves the discarded views alone.
        dialog.setOnDismissListener(d -> chat.open = false);

        return dialog;
    }

    /** Fill the playback column's chat tab and return what marks the chat closed. */
    static Runnable bindPanel(Activity activity, CommentsPanelLayout frame, String videoId, CharSequence title,
                              CharSequence description, MediaSubtitle track, TranscriptSheet.Playback playback) {
        // The panel's sheet view is bound the same way as the dialog's, except that closing goes
        // through frame.close.
        Chat chat = bind(activity, frame.getSheet(), frame::close, videoId, title, description, track, playback);
        // The caller runs this when the panel's chat is closed, which stands in for the dialog's
        // dismiss listener.
        return () -> chat.open = false;
    }

    /**
     * Both hosts share this method. It picks the session, wires the views into a new Chat and
     * chooses which of the three states to show.
     */
    private static Chat bind(Activity activity, View view, Runnable close, String videoId,
                             CharSequence title, CharSequence description, MediaSubtitle track,
                             TranscriptSheet.Playback playback) {
        // The in-memory session is reused only for the same video id. Any other id loads from
        // disk, or starts empty, and replaces sSession, so the previous video's unsaved
        // conversation is gone.
        Session session = sSession != null && videoId.equals(sSession.videoId) ? sSession : load(activity, videoId);
        sSession = session;

        // A null title or description becomes an empty string, so the briefing built in contents
        // never reads "null".
        Chat chat = new Chat(activity, session, title == null ? "" : title.toString(),
                description == null ? "" : description.toString(), track, playback);
        chat.list = view.findViewById(R.id.ask_sheet_list);
        chat.scroll = view.findViewById(R.id.ask_sheet_scroll);
        chat.input = view.findViewById(R.id.ask_sheet_input);
        chat.save = view.findViewById(R.id.ask_sheet_save);
        // The save button toggles persistence for the whole session. paintSave hides it until
        // there is an exchange to keep.
        chat.save.setOnClickListener(v -> toggleSave(chat));
        paintSave(chat);
        // The sheet opens with an empty input.
        chat.input.setText(null);
        chat.input.setHint(R.string.mobile_ask_hint);
        view.findViewById(R.id.ask_sheet_close).setOnClickListener(v -> close.run());

        // Tapping the input opens the separate composer instead of typing in place. A question
        // only reaches send through the composer's onSend.
        chat.input.setOnClickListener(v -> compose(chat));

        // Without a key, the setup state wins even over a saved chat. With a key, a session that
        // already has exchanges shows them; otherwise the starter cards show.
        if (TextUtils.isEmpty(key(activity))) {
            showSetup(chat);
        } else if (session.shown.length() > 0) {
            showHistory(chat);
        } else {
            showStart(chat);
        }

        return chat;
    }

    /** Open the dedicated writer for the question. */
    private static void compose(Chat chat) {
        // The input pill fades while the writer is open.
        View pill = (View) chat.input.getParent();
        // The pill is the input's parent view. It fades and narrows slightly here, and onClosed
        // restores its alpha and scale.
        pill.animate().alpha(0).scaleX(0.96f).setDuration(120).start();
        // The current hint and text seed the composer, so a half-written question survives closing
        // and reopening it.
        new CommentComposer(chat.activity, chat.input.getHint(), chat.input.getText(), null, null,
                new CommentComposer.Callback() {
            @Override
            public void onSend(CommentComposer composer, String text) {
                // The input is the hand-off, since send reads the question back from it. The text
                // must therefore be set before send runs.
                chat.input.setText(text);
                composer.finish();
                send(chat);
            }

            @Override
            public void onClosed(CommentComposer composer, String text) {
                // A null text leaves the input as it was. Blank text clears it so the hint shows
                // again.
                if (text != null) {
                    chat.input.setText(text.trim().isEmpty() ? null : text);
                }
                pill.animate().alpha(1).scaleX(1).setDuration(180).start();
            }
        }).withoutAvatar().show();
    }

    private static void send(Chat chat) {
            // Surrounding spaces are dropped. An empty question, or one sent while an answer is
            // still pending, is ignored.
            String question = chat.input.getText().toString().trim();
            if (question.isEmpty() || chat.busy) {
                return;
            }
            // The input is cleared before branching, so neither a key nor a question stays visible
            // in it.
            chat.input.setText(null);
            // In the setup state whatever was typed is stored as the key. A wrong key only shows
            // up later, when ask turns the API's error into its message.
            if (TextUtils.isEmpty(key(chat.activity))) {
                // The setup state takes a key instead of a question.
                setKey(chat.activity, question);
                chat.input.setHint(R.string.mobile_ask_hint);
                hideKeyboard(chat.input);
                showStart(chat);
                return;
            }
            hideKeyboard(chat.input);
            // A typed question is both the bubble text and the prompt. Cards, by contrast, may
            // pass a label that differs from the prompt.
            ask(chat, question, question);
    }

    /**
     * Replaces the list with the setup text and a link to the key page. It also swaps the input
     * hint, so the next send is taken as a key.
     */
    private static void showSetup(Chat chat) {
        Context context = chat.activity;
        chat.list.removeAllViews();

        TextView setup = text(context, context.getString(R.string.mobile_ask_setup), 15);
        chat.list.addView(setup);

        TextView link = text(context, context.getString(R.string.mobile_ask_get_key), 15);
        link.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_link));
        link.setTypeface(Typeface.DEFAULT_BOLD);
        link.setPadding(0, dp(context, 12), 0, dp(context, 12));
        link.setOnClickListener(v -> {
            try {
                // Any failure to start a viewer, such as no app for the link, is swallowed, and
                // the tap then does nothing.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KEY_PAGE)));
            } catch (Exception ignored) {
            }
        });
        chat.list.addView(link);

        chat.input.setHint(R.string.mobile_ask_key_hint);
    }

    /**
     * Rebuilds the list with the fixed cards, followed by the suggested questions once they are
     * known. Tapping any card calls ask with that card's prompt.
     */
    private static void showStart(Chat chat) {
        Context context = chat.activity;
        chat.list.removeAllViews();

        card(chat, R.drawable.ic_ask_summary, context.getString(R.string.mobile_ask_summarize), context.getString(R.string.mobile_ask_summarize_prompt));
        card(chat, R.drawable.ic_ask_points, context.getString(R.string.mobile_ask_points), context.getString(R.string.mobile_ask_points));
        // The translate card appears only when language returns a name, that is for a caption
        // language override or a non-English device.
        String lang = language(context);
        if (lang != null) {
            card(chat, R.drawable.ic_ask_translate, context.getString(R.string.mobile_ask_summarize_in, lang),
                    context.getString(R.string.mobile_ask_summarize_in_prompt, lang));
        }

        // The questions are generated once per session.
        if (chat.session.questions != null) {
            questionCards(chat, chat.session.questions);
            return;
        }

        where(chat);
        // where has just read the playback place on the main thread, because contents reads
        // positionMs on the pool thread.
        Lyrics.POOL.execute(() -> {
            JSONArray questions = null;
            try {
                JSONArray contents = contents(chat);
                // This request is a throwaway user turn appended to the full conversation. It
                // never enters session.turns, so it appears neither in later requests nor in the
                // history.
                contents.put(turn("user", "Write 3 short questions (at most 8 words each) a viewer might "
                        + "ask about this video, in " + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)
                        + ". Reply with only a JSON array of strings."));
                // With json set to true the model is asked for application/json output. A reply
                // that is not a JSON array throws here and leaves questions null.
                questions = new JSONArray(call(chat, contents, true).trim());
            } catch (Exception e) {
                Log.w("AskSheet", "questions failed: " + e);
            }
            JSONArray result = questions;
            // A failure leaves session.questions null, so the next showStart on this session tries
            // again.
            chat.main.post(() -> {
                if (result == null) {
                    return;
                }
                chat.session.questions = result;
                // The result is kept even when the chat was closed or a question was asked. The
                // cards are added only if the chat is open and no exchange has started yet.
                if (chat.open && chat.session.shown.length() == 0) {
                    questionCards(chat, result);
                }
            });
        });
    }

    private static void questionCards(Chat chat, JSONArray questions) {
        // At most three questions are shown, and blank ones are skipped. optString turns a
        // non-string entry into its text form.
        for (int i = 0; i < Math.min(3, questions.length()); i++) {
            String question = questions.optString(i).trim();
            if (!question.isEmpty()) {
                card(chat, R.drawable.ic_ask_question, question, question);
            }
        }
    }

    /** The questions and answers of a reopened chat, scrolled to the last question. */
    private static void showHistory(Chat chat) {
        chat.list.removeAllViews();
        View lastBubble = null;
        // shown and turns line up: exchange i is shown[i], with its prompt at turns[2i] and its
        // answer at turns[2i+1]. For example, the third question's answer sits at turns[5].
        for (int i = 0; i < chat.session.shown.length(); i++) {
            View[] pair = exchange(chat, chat.session.shown.optString(i));
            JSONObject modelTurn = chat.session.turns.optJSONObject(i * 2 + 1);
            JSONArray parts = modelTurn == null ? null : modelTurn.optJSONArray("parts");
            JSONObject part = parts == null ? null : parts.optJSONObject(0);
            // A missing answer turn renders as empty text rather than failing.
            showAnswer(chat, (TextView) pair[1], part == null ? "" : part.optString("text"));
            lastBubble = pair[0];
        }
        View bubble = lastBubble;
        // The scroll is posted so that getTop is read after layout. It leaves the last question
        // 8dp below the top edge. bind only calls this method when shown is non-empty, so bubble
        // is set.
        chat.scroll.post(() -> chat.scroll.scrollTo(0, bubble.getTop() - dp(chat.activity, 8)));
    }

    /** The captions' or the device's language for the translate card, or null when it is English by default. */
    private static String language(Context context) {
        // An empty override means none was chosen, and the device locale is used. English is
        // skipped only in that case, so an explicit English caption choice still gets a card. A
        // French device with no override gives "French".
        String override = DualCaptions.language(context);
        Locale locale = override.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(override);
        if (override.isEmpty() && "en".equals(locale.getLanguage())) {
            return null;
        }
        String name = locale.getDisplayLanguage(Locale.ENGLISH);
        // A tag with no known display name yields an empty string, which also hides the card.
        return name.isEmpty() ? null : name;
    }

    /**
     * Builds one tappable row: a 22dp icon, then the bold label filling the rest of the width.
     * Taps are ignored while an answer is pending.
     */
    private static void card(Chat chat, int icon, String label, String prompt) {
        Activity activity = chat.activity;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_ask_card);
        card.setPadding(dp(activity, 18), dp(activity, 16), dp(activity, 18), dp(activity, 16));

        ImageView drop = new ImageView(activity);
        drop.setImageResource(icon);
        card.addView(drop, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));

        TextView title = text(activity, label, 15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(dp(activity, 16));
        card.addView(title, textParams);

        card.setOnClickListener(v -> {
            if (!chat.busy) {
                ask(chat, label, prompt);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, 10);
        chat.list.addView(card, params);
    }

    /** One question out loud, one answer back, into the open chat. */
    private static void ask(Chat chat, String display, String prompt) {
        Context context = chat.activity;
        // Before the first exchange the list holds only cards, so they are cleared. Later
        // questions are appended below the earlier ones.
        if (chat.session.shown.length() == 0) {
            // First question: the cards leave.
            chat.list.removeAllViews();
        }
        // busy blocks both send and the cards until the main-thread callback below clears it, on
        // success and on failure alike.
        chat.busy = true;

        View[] pair = exchange(chat, display);
        View bubble = pair[0];
        TextView holder = (TextView) pair[1];
        View mark = pair[2];
        Animator pulse = think(mark);
        // The scroll is posted so the new bubble is laid out before its top is read.
        chat.scroll.post(() -> chat.scroll.smoothScrollTo(0, bubble.getTop() - dp(context, 8)));

        where(chat);
        // contents and call run on Lyrics.POOL, so the blocking network call stays off the main
        // thread.
        Lyrics.POOL.execute(() -> {
            String answer = null;
            String problem = null;
            try {
                JSONArray contents = contents(chat);
                contents.put(turn("user", prompt));
                // call may fall back to a text-only document, or move through other models, before
                // it returns or throws.
                answer = call(chat, contents, false);
            } catch (GeminiException e) {
                // A 429 or a 504 gives the busy message, and a local timeout also arrives here as
                // 504 from callModels. Any other HTTP error shows the API's own message when there
                // is one, else the bad-key text. Non-HTTP errors, such as an unreadable reply,
                // give the generic failure.
                problem = e.code == 429 || e.code == 504
                        ? context.getString(R.string.mobile_ask_busy)
                        : (!TextUtils.isEmpty(e.reason) ? "Gemini: " + e.reason : context.getString(R.string.mobile_ask_bad_key));
                Log.w("AskSheet", "ask failed: " + e.getMessage());
            } catch (Exception e) {
                problem = context.getString(R.string.mobile_ask_failed);
                Log.w("AskSheet", "ask failed: " + e);
            }

            String result = answer;
            String failure = problem;
            chat.main.post(() -> {
                chat.busy = false;
                pulse.cancel();
                if (result != null) {
                    // Turns are appended under their own lock because contents copies them on pool
                    // threads. The user turn holds the prompt that was sent, not the label shown,
                    // so later requests repeat what the model actually saw.
                    synchronized (chat.session.turns) {
                        chat.session.turns.put(turn("user", prompt));
                        chat.session.turns.put(turn("model", result));
                    }
                    // The shown entry is added alongside the two turns, which keeps the pairing
                    // showHistory relies on. A failed question adds nothing, so it is gone on
                    // reopening.
                    chat.session.shown.put(display);
                    // A saved session is rewritten whole after every answer.
                    if (chat.session.saved) {
                        write(context, chat.session);
                    }
                }
                // Once the chat is closed, the answer stays in the session but no view is touched.
                if (!chat.open) {
                    return;
                }
                if (result == null) {
                    holder.setText(failure);
                    return;
                }
                showAnswer(chat, holder, result);
                paintSave(chat);
            });
        });
    }

    /**
     * Runs a 1.6-second spin and a 0.8-second shrink-and-fade that reverses, both repeating until
     * the caller cancels the set.
     */
    private static Animator think(View mark) {
        // A spin with a pulse while the answer is on its way.
        ObjectAnimator spin = ObjectAnimator.ofFloat(mark, View.ROTATION, 0f, 360f);
        spin.setDuration(1600);
        spin.setRepeatCount(ObjectAnimator.INFINITE);
        spin.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(mark,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.6f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.6f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.55f));
        pulse.setDuration(800);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(spin, pulse);
        // On cancel, ease the mark back to rest instead of stopping it mid-turn.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mark.animate().rotation(0f).scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(200).start();
            }
        });
        set.start();
        return set;
    }

    /** Returns {question bubble, answer body, thinking mark}. */
    private static View[] exchange(Chat chat, String question) {
        // Adds the right-aligned question bubble, then the thinking mark, then the answer body.
        // The body starts as the thinking text and is later replaced by the rendered answer or an
        // error.
        Context context = chat.activity;
        TextView bubble = text(context, question, 15);
        bubble.setBackgroundResource(R.drawable.bg_ask_bubble);
        bubble.setTextIsSelectable(true);
        bubble.setHighlightColor(selection(context));
        bubble.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        // The bubble takes at most four fifths of the screen width.
        bubble.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 4 / 5);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
        bubbleParams.gravity = Gravity.END;
        // A little air opens each new exchange after the first.
        bubbleParams.topMargin = dp(context, chat.list.getChildCount() > 0 ? 24 : 4);
        bubbleParams.bottomMargin = dp(context, 16);
        chat.list.addView(bubble, bubbleParams);

        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.ic_watch_ask);
        chat.list.addView(mark, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));

        TextView holder = text(context, context.getString(R.string.mobile_ask_thinking), 15);
        holder.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary));
        holder.setLineSpacing(0, 1.25f);
        // Web addresses in the text become links.
        holder.setAutoLinkMask(Linkify.WEB_URLS);
        holder.setTextIsSelectable(true);
        holder.setHighlightColor(selection(context));
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(-1, -2);
        replyParams.topMargin = dp(context, 10);
        chat.list.addView(holder, replyParams);

        return new View[]{bubble, holder, mark};
    }

    /**
     * Switches from the secondary thinking color to the normal text color and renders the
     * markdown. Each time link seeks the player through playback.seek.
     */
    private static void showAnswer(Chat chat, TextView holder, String answer) {
        Activity activity = chat.activity;
        holder.setTextColor(ContextCompat.getColor(activity, R.color.mobile_color_on_surface));
        holder.setText(render(answer, ContextCompat.getColor(activity, R.color.mobile_color_link),
                ContextCompat.getColor(activity, R.color.mobile_color_on_surface), dp(activity, 10), chat.playback::seek));
    }

    /** The link color at about 30% alpha, for text selection. */
    private static int selection(Context context) {
        // Keeps the RGB of the link color and replaces its alpha with 0x4d, which is 77 of 255.
        // For example, 0xff3366cc becomes 0x4d3366cc.
        return (ContextCompat.getColor(context, R.color.mobile_color_link) & 0x00ffffff) | 0x4d000000;
    }

    private static File file(Context context, String videoId) {
        // Saved chats live in the ask folder under the app's files directory, one JSON file per
        // video. Every character outside letters, digits, underscore and hyphen becomes an
        // underscore, so the id cannot form a path.
        return new File(new File(context.getFilesDir(), "ask"), videoId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    /**
     * With no file, this returns an empty unsaved session. A readable file fills turns and shown
     * and marks the session saved. Any read or parse error is logged, and the session is returned
     * unsaved.
     */
    private static Session load(Context context, String videoId) {
        Session session = new Session(videoId);
        File source = file(context, videoId);
        if (!source.isFile()) {
            return session;
        }
        try {
            // The whole file is read into one array sized from its length.
            byte[] raw = new byte[(int) source.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
                in.readFully(raw);
            }
            JSONObject stored = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            // Both arrays are fetched before anything is copied, so a file lacking either key
            // leaves the session empty.
            JSONArray turns = stored.getJSONArray("turns");
            JSONArray shown = stored.getJSONArray("shown");
            for (int i = 0; i < turns.length(); i++) {
                session.turns.put(turns.get(i));
            }
            for (int i = 0; i < shown.length(); i++) {
                session.shown.put(shown.get(i));
            }
            session.saved = true;
        } catch (Exception e) {
            Log.w("AskSheet", "saved chat unreadable: " + e);
        }
        return session;
    }

    /**
     * The whole conversation is rewritten each time. Any failure is only logged.
     */
    private static void write(Context context, Session session) {
        try {
            File target = file(context, session.videoId);
            // mkdirs creates the ask folder on the first save.
            target.getParentFile().mkdirs();
            JSONObject stored = new JSONObject().put("turns", session.turns).put("shown", session.shown);
            try (FileOutputStream fos = new FileOutputStream(target)) {
                fos.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("AskSheet", "save failed: " + e);
        }
    }

    /**
     * Saving writes the file at once, and unsaving deletes it. The in-memory session stays until
     * another video or forget replaces it, and a snackbar confirms the new state.
     */
    private static void toggleSave(Chat chat) {
        Activity activity = chat.activity;
        chat.session.saved = !chat.session.saved;
        if (chat.session.saved) {
            write(activity, chat.session);
        } else {
            file(activity, chat.session.videoId).delete();
        }
        paintSave(chat);
        MobileSnackbar.show(activity, chat.session.saved ? R.string.mobile_ask_saved : R.string.mobile_ask_unsaved);
    }

    private static void paintSave(Chat chat) {
        // Nothing to keep until there is a chat to keep.
        chat.save.setVisibility(chat.session.shown.length() > 0 ? View.VISIBLE : View.GONE);
        // A filled bookmark, together with an "unsave" description, marks a saved session.
        chat.save.setImageResource(chat.session.saved ? R.drawable.ic_mobile_bookmark_filled : R.drawable.ic_mobile_bookmark);
        chat.save.setContentDescription(chat.activity.getString(chat.session.saved
                ? R.string.mobile_ask_unsave : R.string.mobile_ask_save));
    }

    /**
     * The conversation to send: the video's document, built once and rebuilt when the viewer
     * leaves the part it covers, then the turns so far.
     */
    private static JSONArray contents(Chat chat) throws Exception {
        // The session lock serialises building and trimming the document. A question and the
        // suggestions request can run on the pool at the same time.
        synchronized (chat.session) {
            // A negative position is read as 0.
            long position = Math.max(chat.positionMs, 0);
            // The window follows the viewer: jumping out forces the next question to build the
            // part around the new place.
            if (chat.session.video != null && chat.session.fromMs >= 0
                    && (position < chat.session.fromMs || position > chat.session.toMs)) {
                // A document covering the whole video, with fromMs at -1, is never dropped here.
                chat.session.video = null;
            }

            if (chat.session.video == null) {
                // Both ends reset to -1, meaning the whole video. Only the trimmed branches below
                // set a span.
                chat.session.fromMs = chat.session.toMs = -1;
                String timed = null;
                if (chat.track != null) {
                    try {
                        // A failed transcript fetch falls through to the video-link branch, just
                        // as if there were no captions.
                        timed = TranscriptSheet.timedText(chat.track);
                    } catch (Exception e) {
                        Log.w("AskSheet", "transcript failed: " + e);
                    }
                }
                String briefing = "Title: " + chat.title + "\n\nDescription:\n" + chat.description;
                JSONArray parts = new JSONArray();
                if (!TextUtils.isEmpty(timed)) {
                    String sampled = "";
                    if (timed.length() > MAX_TRANSCRIPT) {
                        // Too long: keep the part around the viewer's place, estimated from
                        // how far into the video they are.
                        int length = timed.length();
                        // Example: a 250,000-character transcript of a 60-minute video, with the
                        // viewer at 30:00, gives center 125,000, start 75,000 and end 175,000.
                        // Without a duration the center is 0, and the first 100,000 characters are
                        // kept.
                        int center = chat.durationMs > 0
                                ? (int) (length * Math.min(1.0, (double) position / chat.durationMs)) : 0;
                        // The clamp keeps the window inside the text. Near the end, start becomes
                        // length minus 100,000.
                        int start = Math.max(0, Math.min(center - MAX_TRANSCRIPT / 2, length - MAX_TRANSCRIPT));
                        int end = start + MAX_TRANSCRIPT;
                        // Cut at whole lines.
                        start = start == 0 ? 0 : timed.indexOf('\n', start) + 1;
                        end = end >= length ? length : Math.max(start, timed.lastIndexOf('\n', end));
                        timed = timed.substring(start, end);
                        if (chat.durationMs > 0) {
                            // The covered time span, estimated from the character positions.
                            chat.session.fromMs = chat.durationMs * start / length;
                            chat.session.toMs = chat.durationMs * end / length;
                        }
                        sampled = "\n\nThe video is long: this is only the part of its transcript around "
                                + "where the viewer is now (" + clock(position) + "). If a question needs another part, say so.";
                    }
                    parts.put(new JSONObject().put("text", briefing + sampled + "\n\nTranscript:\n" + timed));
                } else if (!chat.session.refused) {
                    // watched makes callModels ask for low media resolution and makes call use
                    // 60-second timeouts.
                    chat.session.watched = true;
                    JSONObject video = new JSONObject()
                            .put("fileData", new JSONObject().put("fileUri", "https://www.youtube.com/watch?v=" + chat.session.videoId));
                    String sampled = "";
                    if (chat.durationMs > WATCH_MS) {
                        // Gemini watches ten minutes around the viewer's place.
                        long start = Math.max(0, Math.min(position - WATCH_MS / 2, chat.durationMs - WATCH_MS));
                        chat.session.fromMs = start;
                        chat.session.toMs = start + WATCH_MS;
                        video.put("videoMetadata", new JSONObject()
                                .put("startOffset", start / 1000 + "s")
                                .put("endOffset", chat.session.toMs / 1000 + "s"));
                        sampled = "\n\nThe video is " + clock(chat.durationMs) + " long: you see only "
                                + clock(start) + " to " + clock(chat.session.toMs) + ", around where the viewer is now ("
                                + clock(position) + "). Cite times of the whole video. If a question needs another part, say so.";
                    }
                    // The video part comes before the text part in the same user turn.
                    parts.put(video);
                    parts.put(new JSONObject().put("text", briefing + sampled));
                } else {
                    parts.put(new JSONObject().put("text", briefing));
                }
                // The document stays cached in the session until the viewer leaves its span, a
                // refusal trims it, or the session is replaced.
                chat.session.video = new JSONObject().put("role", "user").put("parts", parts);
            }
        }

        JSONArray contents = new JSONArray();
        contents.put(chat.session.video);
        // A fixed model reply follows the document. The stored turns begin with a user turn, so
        // user and model keep alternating.
        contents.put(turn("model", "I have the video. Ask away."));
        // Turns are copied under their lock because the main thread may be appending to them.
        synchronized (chat.session.turns) {
            for (int i = 0; i < chat.session.turns.length(); i++) {
                contents.put(chat.session.turns.get(i));
            }
        }
        return contents;
    }

    /** Remember the viewer's place in the video, for the contents to read. */
    private static void where(Chat chat) {
        chat.positionMs = chat.playback.positionMs();
        chat.durationMs = chat.playback.durationMs();
    }

    /**
     * Example: 83,000 ms gives "1:23" and 3,725,000 ms gives "1:02:05". Locale.US keeps ASCII
     * digits.
     */
    private static String clock(long ms) {
        Locale locale = Locale.US;
        long total = ms / 1000;
        return total >= 3600 ? String.format(locale, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                : String.format(locale, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Putting strings cannot raise the checked JSONException here, so it is rethrown unchecked to
     * keep callers free of it.
     */
    private static JSONObject turn(String role, String text) {
        try {
            return new JSONObject().put("role", role).put("parts", new JSONArray().put(new JSONObject().put("text", text)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A 400 while the video link is in the document is taken as the link being refused. The video
     * part is stripped, refused is set so later rebuilds skip it, and the request is sent once
     * more. Any other error, or a 400 without a link, passes through.
     */
    private static String call(Chat chat, JSONArray contents, boolean json) throws Exception {
        try {
            return callModels(chat, contents, json);
        } catch (GeminiException e) {
            if (e.code != 400 || !chat.session.watched) {
                throw e;
            }
            Log.w("AskSheet", "video link refused, asking from the title and description");
            // Keep only the text parts of the document and ask again.
            synchronized (chat.session) {
                JSONArray parts = chat.session.video.getJSONArray("parts");
                JSONArray brief = new JSONArray();
                for (int i = 0; i < parts.length(); i++) {
                    if (parts.getJSONObject(i).has("text")) {
                        brief.put(parts.getJSONObject(i));
                    }
                }
                chat.session.video.put("parts", brief);
                chat.session.watched = false;
                chat.session.refused = true;
                // The trimmed document covers the whole video again, so moving in the video no
                // longer rebuilds it.
                chat.session.fromMs = chat.session.toMs = -1;
            }
            // Index 0 of the outgoing contents holds the document, and it is set to the trimmed
            // one.
            contents.put(0, chat.session.video);
            return callModels(chat, contents, json);
        }
    }

    private static String callModels(Chat chat, JSONArray contents, boolean json) throws Exception {
        // Every request uses temperature 0.4. JSON output is requested only for the suggested
        // questions.
        JSONObject generation = new JSONObject().put("temperature", 0.4);
        if (json) {
            generation.put("responseMimeType", "application/json");
        }
        if (chat.session.watched) {
            generation.put("mediaResolution", "MEDIA_RESOLUTION_LOW");
        }
        JSONObject body = new JSONObject()
                .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", RULES))))
                .put("contents", contents)
                .put("generationConfig", generation);

        // last holds the latest failure, to be thrown if no model answers.
        GeminiException last = null;
        // Fastest model first; a busy or timed-out one is marked busy and the next is tried.
        for (String model : route()) {
            long time = SystemClock.elapsedRealtime();
            try {
                String answer = call(chat, String.format(Locale.US, MODEL_URL, model), body);
                timed(model, SystemClock.elapsedRealtime() - time);
                return answer;
            } catch (GeminiException e) {
                // A 429, 404 or 5xx marks this model busy and moves on to the next one. Other
                // codes, such as 400 or 403, are thrown at once without trying the other models.
                if (e.code != 429 && e.code != 404 && e.code < 500) {
                    throw e;
                }
                last = e;
                busy(model);
                Log.w("AskSheet", model + " busy: " + e.code);
            } catch (InterruptedIOException e) {
                last = new GeminiException(504, "timeout");
                busy(model);
                Log.w("AskSheet", model + " timed out");
            }
        }
        // When every model failed this way, the last failure is thrown.
        throw last;
    }

    /**
     * Synchronized together with timed and busy, because the two maps are plain HashMaps shared by
     * pool threads.
     */
    private static synchronized List<String> route() {
        long now = SystemClock.elapsedRealtime();
        List<String> order = new ArrayList<>(Arrays.asList(MODELS));
        // Busy models sink to the bottom rather than drop out.
        Collections.sort(order, (a, b) -> Long.compare(score(a, now), score(b, now)));
        return order;
    }

    /**
     * A free model scores its average latency, or 0 when never timed, so untried models come
     * first. Busy models score above any latency, and the one freed soonest ranks first among
     * them. Example: averages of 4,000 and 3,000 ms plus one untried model give the untried one,
     * then 3,000, then 4,000.
     */
    private static long score(String model, long now) {
        Long until = sBusyUntil.get(model);
        if (until != null && until > now) {
            return Long.MAX_VALUE / 2 + until;
        }
        Long average = sAverageMs.get(model);
        return average != null ? average : 0;
    }

    private static synchronized void timed(String model, long ms) {
        Long previous = sAverageMs.get(model);
        // A running average rather than the last reading, so one slow answer
        // does not bury a model.
        sAverageMs.put(model, previous == null ? ms : (previous * 2 + ms) / 3);
        // A success also clears any busy mark on this model.
        sBusyUntil.remove(model);
    }

    private static synchronized void busy(String model) {
        sBusyUntil.put(model, SystemClock.elapsedRealtime() + BUSY_MS);
    }

    /** One request: 429 and timeouts are the caller's decision. */
    private static String call(Chat chat, String endpoint, JSONObject body) throws Exception {
        // The key travels in the x-goog-api-key header, and the body is the request JSON.
        Request request = new Request.Builder()
                .url(endpoint)
                .header("x-goog-api-key", key(chat.activity))
                .post(RequestBody.create(body.toString(), MusicLink.JSON))
                .build();

        // Per-request timeouts of 60 seconds when watching and 30 seconds otherwise replace the
        // shared client's 90. The derived client shares the original's connection pool.
        try (Response response = client().newBuilder()
                // Watching the video gets longer than reading a transcript.
                .callTimeout(chat.session.watched ? 60 : 30, TimeUnit.SECONDS)
                .readTimeout(chat.session.watched ? 60 : 30, TimeUnit.SECONDS)
                .build().newCall(request).execute()) {
            // The body is read before the status check, so a failure can carry the API's error
            // message.
            String raw = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new GeminiException(response.code(), raw);
            }
            // Only the first candidate is read. A reply without candidates, content or parts
            // throws a JSON error rather than a GeminiException, so callModels does not try
            // another model, and ask shows the generic failure.
            JSONArray parts = new JSONObject(raw).getJSONArray("candidates")
                    .getJSONObject(0).getJSONObject("content").getJSONArray("parts");
            StringBuilder out = new StringBuilder();
            // All non-thought text parts are joined in order. A part without text adds an empty
            // string.
            for (int i = 0; i < parts.length(); i++) {
                // Thought parts are not the answer.
                JSONObject part = parts.getJSONObject(i);
                if (!part.optBoolean("thought")) {
                    out.append(part.optString("text"));
                }
            }
            return out.toString();
        }
    }

    /**
     * Built once, under the class lock, from MusicLink's client with 90-second call and read
     * timeouts.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = MusicLink.client().newBuilder()
                    .callTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /** A time like 1:23 or 1:02:03 that is not part of a longer run of digits and colons. */
    private static final Pattern TIME = Pattern.compile("(?<![\\d:])(?:\\d{1,2}:)?\\d{1,2}:\\d{2}(?![\\d:])");

    /**
     * Gemini's markdown, rendered as what it means: **bold** and headings as bold, '- ' and
     * '* ' as bullets, and times as links that seek there.
     */
    static CharSequence render(final String source, final int linkColor, final int textColor, int bulletGap, LongConsumer open) {
        // Works line by line. Each line is appended with its bold spans and a newline; bullets are
        // recorded and spanned afterwards, and times become links last.
        SpannableStringBuilder out = new SpannableStringBuilder();

        List<int[]> bullets = new ArrayList<>();
        for (String raw : source.trim().split("\n")) {
            // Trailing whitespace is cut first. Then indent counts the leading whitespace
            // characters, with a tab counting as one.
            String line = raw.replaceAll("\\s+$", "");
            String text = line.trim();
            int indent = line.length() - line.replaceAll("^\\s+", "").length();
            // A heading needs one to six # marks followed by a space, so "#tag" stays plain text.
            boolean heading = text.matches("^#{1,6}\\s.*");
            boolean bullet = !heading && (text.startsWith("* ") || text.startsWith("- "));
            if (heading) {
                text = text.replaceFirst("^#+\\s*", "");
            } else if (bullet) {
                text = text.substring(2);
            }
            int begin = out.length();
            // Splitting on ** with limit -1 keeps empty pieces, so the odd pieces are the bold
            // ones. Example: "a **b** c" splits into "a ", "b" and " c", and only "b" is bold. An
            // unclosed ** leaves the rest of the line bold.
            String[] parts = text.split("\\*\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                int from = out.length();
                out.append(parts[i]);
                if (i % 2 == 1 || heading) {
                    out.setSpan(new StyleSpan(Typeface.BOLD), from, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            out.append('\n');
            if (bullet) {
                // The range covers the line and its newline, as paragraph spans need.
                bullets.add(new int[]{begin, out.length(), indent});
            }
        }
        // Trimming trailing newlines can shorten the last bullet's range, hence the clamp below.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
            out.delete(out.length() - 1, out.length());
        }

        // Indented bullets get an extra leading margin.
        for (int[] bullet : bullets) {
            int end = Math.min(bullet[1], out.length());
            // Two or more leading whitespace characters mark a nested bullet, which is pushed in
            // by twice the bullet gap.
            if (bullet[2] >= 2) {
                out.setSpan(new LeadingMarginSpan.Standard(bulletGap * 2), bullet[0], end, Spanned.SPAN_PARAGRAPH);
            }
            out.setSpan(new BulletSpan(bulletGap, textColor), bullet[0], end, Spanned.SPAN_PARAGRAPH);
        }

        // Matching runs over the rendered text, where the markdown markers are already gone.
        Matcher match = TIME.matcher(out);
        while (match.find()) {
            // Example: "1:02:03" gives ((1×60)+2)×60+3 = 3,723 seconds, so a tap seeks to
            // 3,723,000 ms. A range such as "(1:23 - 2:05)" yields two separate links.
            String[] digits = match.group().split(":");
            long ms = 0;
            for (String digit : digits) {
                ms = ms * 60 + Long.parseLong(digit);
            }
            final long target = ms * 1000;
            final int start = match.start();
            final int end = match.end();
            out.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    open.accept(target);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(linkColor);
                    // Times are drawn in the link color without an underline.
                    paint.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return out;
    }

    private static TextView text(Context context, String value, int sp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface));
        return view;
    }

    private static void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Example: 10dp at density 2.75 is 27.5, which rounds to 28 pixels.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One video's conversation, kept while the sheet is reopened on the same video.
     */
    private static final class Session {
        final String videoId;
        /**
         * Turns alternate user and model in the API's form. Only the main thread appends to them,
         * under this array's lock.
         */
        final JSONArray turns = new JSONArray();
        /**
         * Holds the text shown for each question, one entry per answered user and model pair.
         */
        final JSONArray shown = new JSONArray();
        /**
         * When true, every answer is written to disk. load sets it after reading a file.
         */
        boolean saved;
        /** The document Gemini sees as its first turn, built on the first question. */
        JSONObject video;
        /** The model watched this video's clip instead of reading its captions. */
        boolean watched;
        /** {@link #watched} is off because this video's own clip was rejected. */
        boolean refused;
        /** Where {@link #video} points in time, in video milliseconds, or -1 while whole. */
        long fromMs = -1;
        /**
         * Where the document's span ends, or -1 while it covers the whole video.
         */
        long toMs = -1;
        /** Suggested questions, generated once per session. */
        JSONArray questions;

        Session(String videoId) {
            this.videoId = videoId;
        }
    }

    /** An HTTP error from the Gemini API, with the API's own message when it gives one. */
    private static final class GeminiException extends IOException {
        final int code;
        final String reason;

        GeminiException(int code, String body) {
            // The message keeps at most 300 characters of the body for logging. reason is the
            // API's error.message, or null when the body is not that JSON.
            super("HTTP " + code + " " + (body.length() > 300 ? body.substring(0, 300) : body));
            this.code = code;
            String reason = null;
            try {
                reason = new JSONObject(body).getJSONObject("error").optString("message", null);
            } catch (Exception ignored) {
            }
            this.reason = reason;
        }
    }

    /** Everything one opening of the sheet needs. */
    private static final class Chat {
        final Activity activity;
        final Session session;
        final String title;
        final String description;
        final MediaSubtitle track;
        final TranscriptSheet.Playback playback;
        /**
         * Posts the pool threads' results back to the main thread.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        LinearLayout list;
        NestedScrollView scroll;
        TextView input;
        ImageView save;
        /**
         * True while an answer is pending. Only the main thread sets and clears it.
         */
        boolean busy;
        /**
         * Becomes false when the sheet or panel closes. Background callbacks check it before
         * touching views.
         */
        boolean open = true;
        /**
         * where sets both values on the main thread, and contents reads them on the pool thread.
         */
        long positionMs;
        long durationMs;

        Chat(Activity activity, Session session, String title, String description, MediaSubtitle track, TranscriptSheet.Playback playback) {
            this.activity = activity;
            this.session = session;
            this.title = title;
            this.description = description;
            this.track = track;
            this.playback = playback;
        }
    }
}
