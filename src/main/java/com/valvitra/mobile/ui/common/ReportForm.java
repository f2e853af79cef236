/*
 * Shows a report dialog where the user picks bug or idea, fills in text boxes, and then either
 * opens a pre-filled issue link in a browser or copies the report as Markdown. The kind radio
 * group drives one adapt step that rewords the hints, switches the extra box's input type and
 * shows the log box only for bugs. Details is gathered once when the dialog opens and reused by
 * every Report, but collect passes it on only while the checkbox is ticked. The button handlers
 * are attached in the show listener, so the dialog's own buttons can be fetched and given handlers
 * that decide for themselves whether to close.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.dortevo.sharedutils.helpers.AppInfoHelpers;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.misc.DiagnosticLog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeSignInService;

/**
 * "Report a Bug" / "Suggest an Idea" dialog. Gathers the form, checks that it has a description, then
 * opens the matching pre-filled issue form in the browser or copies the report as text. The phone's info
 * is shown in the dialog and only included while the user keeps it checked.
 */
public final class ReportForm {
    /**
     * Base of every issue link; url() appends the template, title and form fields to it as query
     * parameters.
     */
    private static final String NEW_ISSUE = "https://code.example/developer/joytube/issues/new";
    /**
     * Sent as the app query parameter in every issue link, for both bugs and ideas.
     */
    private static final String APP = "Joytube (phone or tablet)";

    private ReportForm() {}

    /** Opens the dialog; outside an activity it shares the diagnostic log instead. */
    public static void show(Context context) {
        // Application or service contexts can't host the dialog, so no form is built and the log
        // is shared directly.
        if (!(context instanceof Activity)) {
            DiagnosticLog.share(context); // a dialog needs an activity; never lose the report either way
            return;
        }

        Activity activity = (Activity) context;
        // Inflating through the builder's themed context makes the form pick up the dialog style's
        // attributes.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.MobileCastCodeDialog);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_mobile_report, null);

        RadioGroup kind = view.findViewById(R.id.report_kind);
        EditText title = view.findViewById(R.id.report_title);
        TextInputLayout bodyLayout = view.findViewById(R.id.report_body_layout);
        EditText body = view.findViewById(R.id.report_body);
        TextInputLayout extraLayout = view.findViewById(R.id.report_extra_layout);
        EditText extra = view.findViewById(R.id.report_extra);
        CheckBox sendInfo = view.findViewById(R.id.report_phone);
        TextView preview = view.findViewById(R.id.report_phone_summary);
        View logBox = view.findViewById(R.id.report_log_box);

        // Captured once, when the dialog opens: the preview and every later Report use this same
        // snapshot, so network or sign-in changes while the dialog is up are not reflected.
        Details details = new Details(activity);
        preview.setText(details.summary());
        // Unticking only dims the preview to 40% opacity; the actual exclusion happens in collect,
        // which passes null details.
        sendInfo.setOnCheckedChangeListener((bug, checked) ->
                preview.setAlpha(checked ? 1f : 0.4f));
        view.findViewById(R.id.report_log_share).setOnClickListener(v -> DiagnosticLog.share(activity));

        // The two forms ask different things: same boxes, different wordings; the log box only for bugs.
        Runnable adapt = () -> {
            boolean isBug = kind.getCheckedRadioButtonId() == R.id.report_bug;
            bodyLayout.setHint(activity.getString(isBug ? R.string.mobile_report_what_happened : R.string.mobile_report_what_idea));
            extraLayout.setHint(activity.getString(isBug ? R.string.mobile_report_video : R.string.mobile_report_how_use));
            // Bugs ask for a video link, so the box becomes a single-line URI field; ideas get
            // multi-line text with sentence capitals.
            extra.setInputType(isBug ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            logBox.setVisibility(isBug ? View.VISIBLE : View.GONE);
        };
        kind.setOnCheckedChangeListener((group, id) -> adapt.run());
        // Run once up front so the initially checked kind sets the hints and log box before the
        // user touches the group.
        adapt.run();

        androidx.appcompat.app.AlertDialog dialog = com.valvitra.mobile.ui.common.Haptics.watch(builder
                .setTitle(R.string.mobile_report_heading)
                .setView(view)
                // Both buttons null here so the dialog doesn't self-dismiss; we wire them below and only
                // close once the form has something to send.
                .setPositiveButton(R.string.mobile_report_open, null)
                .setNeutralButton(R.string.mobile_report_copy, null)
                .create());
        com.valvitra.mobile.ui.common.SheetGlass.alwaysGlass(dialog);

        // Reads the views fresh on every press, so edits made after a failed check are picked up;
        // trimming means a whitespace-only description counts as empty.
        java.util.function.Supplier<Report> collect = () -> new Report(
                kind.getCheckedRadioButtonId() == R.id.report_bug,
                title.getText().toString().trim(),
                body.getText().toString().trim(),
                extra.getText().toString().trim(),
                sendInfo.isChecked() ? details : null);

        dialog.setOnShowListener(ignored -> {
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                Report report = collect.get();
                // An empty description blocks sending: the error shows on the body box, focus
                // moves there, and the dialog stays open.
                if (report.body.isEmpty()) {
                    bodyLayout.setError(activity.getString(R.string.mobile_report_needs_text));
                    body.requestFocus();
                    return;
                }
                try {
                    // The dialog closes only after startActivity returns, so when no browser is
                    // found the form stays open with its text and the copy button still works.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(report.url())));
                    dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    MessageHelpers.showMessage(activity, R.string.mobile_report_no_browser);
                }
            });
            // Copy never checks the description and never closes the dialog, so an empty report
            // can be copied and the link can still be opened afterwards.
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(click -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Joytube report", collect.get().markdown()));
                MessageHelpers.showMessage(activity, R.string.mobile_report_copied);
            });
        });

        // Any edit to the description clears the error that the open button set.
        body.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { bodyLayout.setError(null); }
            @Override public void afterTextChanged(Editable text) {}
        });

        dialog.show();
    }

    /** What the form sends. {@code null} fields are simply left out of the link. */
    static final class Report {
        final boolean bug;
        final String title;
        final String body;
        final String extra;
        /**
         * Null when the user unticked the info box; url() and markdown() then leave out every
         * environment field.
         */
        @androidx.annotation.Nullable final Details details;

        Report(boolean bug, String title, String body, String extra, @androidx.annotation.Nullable Details details) {
            this.bug = bug;
            this.title = title;
            this.body = body;
            this.extra = extra;
            this.details = details;
        }

        /** The user's title, or the first line of the description when they didn't give one. */
        String fullTitle() {
            // The split limit of 2 keeps only the first line; for example, no title and a body of
            // "Crash\non start" give "Crash".
            String base = !title.isEmpty() ? title : body.split("\n", 2)[0];
            // Lines over 70 characters are cut to 70 plus an ellipsis, so a 100-character line
            // becomes 71 characters before the prefix is added.
            if (base.length() > 70) base = base.substring(0, 70) + "…";
            return (bug ? "[Bug]: " : "[Feature]: ") + base;
        }

        /** Link to the matching issue form, pre-filled with the report and the app pre-selected. */
        String url() {
            // Uri.Builder encodes each value, so spaces and newlines in the description don't
            // break the query.
            Uri.Builder url = Uri.parse(NEW_ISSUE).buildUpon()
                    .appendQueryParameter("template", bug ? "1-bug_report.yml" : "2-feature-request.yml")
                    .appendQueryParameter("title", fullTitle())
                    .appendQueryParameter("app", APP);

            // Bug and idea forms use different field ids; the extra box maps to video for bugs and
            // why for ideas, and is left out when empty.
            if (bug) {
                url.appendQueryParameter("what-happened", body);
                if (!extra.isEmpty()) url.appendQueryParameter("video", extra);
                if (details != null) {
                    url.appendQueryParameter("app-version", details.version)
                       .appendQueryParameter("device", details.device)
                       .appendQueryParameter("network", details.network);
                    // signedIn is null when the sign-in lookup failed, and the field is then
                    // omitted.
                    if (details.signedIn != null) url.appendQueryParameter("signed-in", details.signedIn);
                }
            } else {
                url.appendQueryParameter("what", body);
                if (!extra.isEmpty()) url.appendQueryParameter("why", extra);
                // Ideas get one combined line with only the version and device; network and
                // sign-in are not sent.
                if (details != null) url.appendQueryParameter("extra", "Joytube " + details.version + ", " + details.device);
            }
            return url.build().toString();
        }

        /** Same report, as Markdown text for pasting elsewhere. */
        String markdown() {
            StringBuilder out = new StringBuilder()
                    .append("## ").append(fullTitle()).append("\n\n")
                    .append(body).append('\n');
            // The extra text follows as its own unlabelled paragraph.
            if (!extra.isEmpty()) out.append('\n').append(extra).append('\n');
            if (details != null) {
                out.append("\n---\n**Environment**\n")
                   .append("- App: Joytube ").append(details.version).append('\n')
                   .append("- Device: ").append(details.device).append('\n')
                   .append("- Network: ").append(details.network);
                // Placed before the closing newline, so the list ends the same way with or without
                // this line.
                if (details.signedIn != null) out.append("\n- Signed in: ").append(details.signedIn);
                out.append('\n');
            }
            return out.toString();
        }
    }

    /** The "include my phone's info" payload — built on device, shown to the user, sent only if they keep it on. */
    static final class Details {
        final String version, device, network;
        /**
         * "Yes", "No", or null when the sign-in lookup threw.
         */
        @androidx.annotation.Nullable final String signedIn;

        Details(String version, String device, @androidx.annotation.Nullable String signedIn, String network) {
            this.version = version; this.device = device; this.signedIn = signedIn; this.network = network;
        }

        /**
         * Only the first space-separated word of the version name is kept; device reads as
         * manufacturer, model, then the Android release.
         */
        Details(Context context) {
            this(AppInfoHelpers.getAppVersionName(context).split(" ")[0],
                    Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE,
                    signedIn(), network(context));
        }

        /** The line shown in the dialog. */
        String summary() {
            // The stored "Yes"/"No" is turned into words; when the lookup failed, the whole
            // segment and its separator are dropped.
            return "Joytube " + version + " · " + device
                    + (signedIn == null ? "" : " · " + ("Yes".equals(signedIn) ? "signed in" : "signed out"))
                    + " · " + network;
        }

        @androidx.annotation.Nullable
        private static String signedIn() {
            try {
                return YouTubeSignInService.instance().isSigned() ? "Yes" : "No";
            } catch (RuntimeException e) {
                return null; // the session isn't critical to a report
            }
        }

        // Best guess from the active network's transport.
        private static String network(Context context) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Wi-Fi wins when both transports are present; null caps or any other transport
                // ends at "Not sure".
                android.net.NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobile data";
            } catch (RuntimeException e) {
                // fall through
            }
            return "Not sure";
        }
    }
}
