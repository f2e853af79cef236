/*
 * Lets the user choose the folder that downloads of one kind go to: opens the system's folder
 * picker, takes a lasting grant on the chosen tree and stores it with DownloadFolder.set for the
 * kind the intent names (DownloadFolder.EXTRA_AUDIO), then says where that kind now goes. Closes
 * after the pick or a cancel. Keeps no state; a restored instance still gets the pending result.
 */
package com.valvitra.mobile.downloads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.LocalizedPickerActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;

public final class DownloadFolderActivity extends LocalizedPickerActivity {
    private static final int REQUEST_TREE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
        } catch (ActivityNotFoundException e) {
            MobileSnackbar.show(this, R.string.mobile_download_folder_failed);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (tree != null) {
            boolean audio = getIntent().getBooleanExtra(DownloadFolder.EXTRA_AUDIO, false);
            try {
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                DownloadFolder.set(this, audio, tree);
                MobileSnackbar.show(this, getString(R.string.mobile_download_folder_set,
                        DownloadFolder.label(this, audio)));
            } catch (SecurityException e) {
                // The picker gave no lasting grant: the folder stays as it was.
                Log.w("DownloadFolderActivity", "no grant on " + tree + ": " + e);
                MobileSnackbar.show(this, R.string.mobile_download_folder_failed);
            }
        }
        finish();
    }
}
