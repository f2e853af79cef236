/*
 * Routes ACTION_VIEW links into the app: a music.youtube.com link opens in MeeTune
 * (MeeTune.openLink), a YouTube watch URL (www/m.youtube.com/watch?v=, youtu.be/, /shorts/,
 * /live/) opens that video through PlaybackPresenter; anything else brings the user to the
 * launcher. Finishes at once and holds no state.
 */
package com.dortevo.smartyoutubetv2.tv.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.valvitra.mobile.ui.meetune.MeeTune;

import java.util.List;

public class IntentRouterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MeeTune.openLink(this, getIntent())) {
            finish(); // a music.youtube.com link plays in MeeTune
            return;
        }
        String videoId = videoId(getIntent() != null ? getIntent().getData() : null);
        if (videoId != null) {
            PlaybackPresenter.instance(this).openVideo(videoId);
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) startActivity(launch);
        }
        finish();
    }

    /**
     * The video id of a watch link, or null when the link names no video.
     */
    static String videoId(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        String host = uri.getHost();
        List<String> path = uri.getPathSegments();
        if (host.equals("youtu.be")) {
            return path.isEmpty() ? null : path.get(0);
        }
        if (!host.equals("youtube.com") && !host.endsWith(".youtube.com")) {
            return null;
        }
        if (path.size() >= 2 && (path.get(0).equals("shorts") || path.get(0).equals("live") || path.get(0).equals("embed"))) {
            return path.get(1);
        }
        if (!path.isEmpty() && path.get(0).equals("watch")) {
            String id = uri.getQueryParameter("v");
            return id == null || id.isEmpty() ? null : id;
        }
        return null;
    }
}
