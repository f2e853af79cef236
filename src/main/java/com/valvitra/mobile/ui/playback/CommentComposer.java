/*
 * Writes a comment, a reply or a question in a sheet that rises with the keyboard: an avatar, the
 * text being answered, the input and its send button. The caller hears onSend with the trimmed
 * text, and then calls finish, or onClosed with the draft when the writer is dismissed (null after
 * finish). Each writer is its own dialog; nothing is shared.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

final class CommentComposer {
    interface Callback {
        void onSend(CommentComposer composer, String text);

        /** The writer went away: with the draft when dismissed, null after finish. */
        void onClosed(CommentComposer composer, String text);
    }

    private final BottomSheetDialog mDialog;
    private final EditText mInput;
    private final ImageView mAvatar;
    private boolean mFinished;

    /** {@code avatarUrl} is the writer's picture (a placeholder when null); {@code quote} the text answered, or null. */
    CommentComposer(Activity activity, CharSequence hint, CharSequence text, String avatarUrl, CharSequence quote,
                    Callback callback) {
        mDialog = Haptics.watch(new BottomSheetDialog(activity));
        View view = LayoutInflater.from(activity).inflate(R.layout.sheet_mobile_composer, null);
        mDialog.setContentView(view);
        mDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        TextView quoted = view.findViewById(R.id.composer_quote);
        quoted.setText(quote);
        quoted.setVisibility(TextUtils.isEmpty(quote) ? View.GONE : View.VISIBLE);
        mAvatar = view.findViewById(R.id.composer_avatar);
        if (avatarUrl != null) {
            Glide.with(activity).load(avatarUrl).circleCrop().into(mAvatar);
        }
        mInput = view.findViewById(R.id.composer_input);
        mInput.setHint(hint);
        mInput.setText(text);
        mInput.setSelection(mInput.length());
        View send = view.findViewById(R.id.composer_send);
        send.setOnClickListener(v -> send(callback));
        mInput.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            send(callback);
            return true;
        });
        mDialog.setOnDismissListener(d -> callback.onClosed(this, mFinished ? null : mInput.getText().toString()));
    }

    /** For a writer that speaks for no account, such as a question to the chat. */
    CommentComposer withoutAvatar() {
        mAvatar.setVisibility(View.GONE);
        return this;
    }

    void show() {
        mDialog.show();
        mInput.requestFocus();
    }

    /** Closes the writer once its text is taken. */
    void finish() {
        mFinished = true;
        mDialog.dismiss();
    }

    private void send(Callback callback) {
        String text = mInput.getText().toString().trim();
        if (!text.isEmpty()) {
            callback.onSend(this, text);
        }
    }
}
