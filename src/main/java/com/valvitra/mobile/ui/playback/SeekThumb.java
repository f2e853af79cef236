/*
 * Stores and loads a user-chosen seek-bar thumb, in separate files for the regular and music
 * variants. The type follows from whether the file exists: setType with PICTURE starts this
 * activity, which opens the system document picker, copies the chosen image into a temp file and
 * promotes it only if load can decode it, otherwise putting the previous file back; any other type
 * deletes the file. load decodes the stored file scaled down toward DECODE_PX, or returns the
 * default thumb when none is stored.
 */
package com.valvitra.mobile.ui.playback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.common.LocalizedPickerActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The custom seek thumb: the user picks an image, it is copied into app
 * storage and decoded downsampled on load.
 */
public final class SeekThumb extends LocalizedPickerActivity {
    private static final int REQUEST_IMAGE = 1;
    /**
     * Largest accepted image, 5 MiB; a larger pick is rejected whole rather than truncated.
     */
    private static final long MAX_BYTES = 5 * 1024 * 1024;
    /**
     * Target longest edge, in pixels, that decoding scales down toward.
     */
    private static final int DECODE_PX = 192;
    /** Intent extra: store the music variant of the thumb. */
    private static final String EXTRA_MUSIC = "music";

    /** The selectable shapes: the stock dot or a custom picture. */
    public static final int DOT = 0;
    public static final int PICTURE = 1;

    private static File file(Context context, boolean music) {
        // The file's presence alone means PICTURE, so deleting it returns the type to DOT.
        return new File(context.getFilesDir(), music ? "meetune_seek_thumb" : "seek_thumb");
    }

    public static int type(Context context) {
        return type(context, false);
    }

    public static int type(Context context, boolean music) {
        return file(context, music).exists() ? PICTURE : DOT;
    }

    /** DOT deletes the stored image; PICTURE launches the picker and copies the chosen image in. */
    public static void setType(Context context, int type) {
        setType(context, type, false);
    }

    public static void setType(Context context, int type, boolean music) {
        if (type == PICTURE) {
            // NEW_TASK allows starting from a non-activity context; the music flag travels as an
            // extra for onActivityResult.
            context.startActivity(new Intent(context, SeekThumb.class) //
                    .putExtra(EXTRA_MUSIC, music) //
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // A missing file simply fails to delete, and the type stays DOT.
            file(context, music).delete();
        }
    }

    static Drawable load(Context context) {
        return load(context, false);
    }

    public static Drawable load(Context context, boolean music) {
        File file = file(context, music);
        // No stored image: the default thumb.
        if (!file.exists()) {
            return JoytubeXmas.seekThumb(context);
        }
        try {
            Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // ImageDecoder plays animated images; downsample big ones.
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file),
                        (decoder, info, source) -> {
                            // Sample size is the longest edge divided by DECODE_PX, rounded down:
                            // a 1000x600 image gives 5 and decodes at about 200x120.
                            int edge = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                            if (edge > DECODE_PX) {
                                decoder.setTargetSampleSize(Math.max(1, edge / DECODE_PX));
                            }
                        });
            } else {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the sample size is known before any
                // pixels are allocated.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // If the bounds pass failed, both sizes are -1 and the integer division gives 0,
                // which the max lifts to 1; BitmapFactory rounds other values down to a power of
                // two, so a 1000 px edge gives 5 and decodes at 4.
                options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / DECODE_PX);
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                // A failed decode yields null, which onActivityResult treats as an unusable image.
                drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
            }
            // An animated image shows only a still frame until it is started.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            return drawable;
        } catch (Exception | OutOfMemoryError e) {
            // A corrupt or unsupported image yields no thumb rather than a crash.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // Recreated: the picker was already launched, wait for its result.
            return;
        }
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        try {
            startActivityForResult(pick, REQUEST_IMAGE);
        } catch (ActivityNotFoundException e) {
            // No app handles the picker intent: close without touching the stored thumb.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data gives a null uri, and the stored files are left alone.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        boolean music = getIntent().getBooleanExtra(EXTRA_MUSIC, false);
        File target = file(this, music);
        if (uri != null) {
            // Copy to a temp file and only swap it in once it proves decodable.
            File incoming = new File(getFilesDir(), target.getName() + ".tmp");
            long copied = -1; // bytes written, or -1 on failure
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(incoming)) {
                byte[] buffer = new byte[16 * 1024];
                copied = 0;
                int read;
                // A null stream writes nothing and leaves copied at 0, which the check below
                // rejects as empty.
                while (in != null && (read = in.read(buffer)) > 0) {
                    copied += read;
                    if (copied > MAX_BYTES) {
                        break; // oversized — rejected below
                    }
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                copied = -1;
            }
            // Move the old thumb aside, promote the temp, and roll back on any failure.
            File previous = new File(getFilesDir(), target.getName() + ".old");
            // Moving the old file aside lets load() below read the new one at the target name;
            // hadOld is false when no thumb was stored.
            boolean hadOld = target.renameTo(previous);
            // Short-circuit order: the size test, then the rename, then a trial decode, which runs
            // only once the new file sits at the target name.
            if (copied > 0 && copied <= MAX_BYTES && incoming.renameTo(target) && load(this, music) != null) {
                previous.delete();
            } else {
                // Clears whatever now sits at the target name before the previous thumb is moved
                // back.
                target.delete();
                if (hadOld) {
                    previous.renameTo(target); // restore the old thumb
                }
                MobileSnackbar.show(this, R.string.mobile_settings_seek_thumb_failed);
            }
            // After a successful promotion the temp name no longer exists, so this only removes
            // rejected or unrenamed copies.
            incoming.delete();
        }
        // Every path ends the activity, whether the pick succeeded, failed or was cancelled.
        finish();
    }
}
