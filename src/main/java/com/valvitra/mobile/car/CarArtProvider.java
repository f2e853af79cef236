/*
 * Turns content Uris under the app's ".carart" authority into read-only PNG file descriptors for a
 * car display. openFile routes by path. Three segments starting with "tile" go to tile(), which
 * paints a gradient square around a drawable. Any other Uri's last segment is read as an image
 * URL, checked by allowed(), fetched over HTTPS or read from the media store, then cropped and
 * rounded by round(). Both paths write into cacheDir/car_art through a ".part" file that is
 * renamed into place, so a file found by exists() was fully written and is served without further
 * work. uri() and tile() build the Uris that openFile parses.
 */
package com.valvitra.mobile.car;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Serves artwork for the car as local image files: a {@code content://<package>.carart/<image url>}
 * Uri is turned into a square, corner-rounded PNG of that image, and a
 * {@code content://<package>.carart/tile/<icon>/<colors>} Uri into a generated gradient tile.
 *
 * <p>Images are cached on disk under {@code cacheDir/car_art}, keyed by a hash of the source URL,
 * so each one is fetched at most once.
 */
public final class CarArtProvider extends ContentProvider {

    /** The content Uri for an image URL, carried as the Uri's last path segment. */
    public static Uri uri(Context context, String imageUrl) {
        // appendPath percent-encodes the URL, so its slashes stay inside one segment, which
        // getLastPathSegment later hands back decoded.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".carart")
                .appendPath(imageUrl)
                .build();
    }

    /** The content Uri for a tile: the named drawable over a gradient between two ARGB colors. */
    public static Uri tile(Context context, String iconName, int startColor, int endColor) {
        // toHexString writes the unsigned 32-bit form, so an opaque color such as 0xFF3366CC
        // becomes "ff3366cc"; the dash is what tile() splits on.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".carart")
                .appendPath("tile")
                .appendPath(iconName)
                .appendPath(Integer.toHexString(startColor) + "-" + Integer.toHexString(endColor))
                .build();
    }

    /** Album art lives in the media store and is read through the content resolver. */
    public static boolean isAlbumArt(String url) {
        return url != null && url.startsWith("content://media/external/audio/albumart/");
    }

    /**
     * A target must be album art or an https image on a YouTube image host, never an arbitrary
     * URL — otherwise this authority becomes an open proxy that fetches whatever it is asked to.
     */
    private static boolean allowed(Uri target) {
        // Album art Uris use the content scheme, so they are admitted before the https and host
        // test that would reject them.
        if (target != null && isAlbumArt(target.toString())) return true;
        String host = target != null ? target.getHost() : null;
        return target != null && "https".equals(target.getScheme()) && host != null
                && (host.endsWith(".googleusercontent.com") || host.endsWith(".ytimg.com") || host.endsWith(".ggpht.com"));
    }

    /**
     * Nothing to set up; all work happens lazily in openFile.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/*"; }

    /**
     * Only file access is supported; query, insert, delete and update do nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "car_art");

        // Tiles: carart/tile/<icon>/<startColor>-<endColor> — a gradient background with the
        // icon in the middle.
        List<String> segments = uri.getPathSegments();
        // Uris from uri() carry a single encoded segment, so only Uris built by tile() match this
        // shape.
        if (segments.size() == 3 && "tile".equals(segments.get(0))) {
            return tile(dir, segments.get(1), segments.get(2));
        }

        // The image URL is the last path segment.
        String url = uri.getLastPathSegment();
        // The check comes before any cache name is derived or connection opened, so a rejected URL
        // never reaches the disk or the network.
        if (url == null || !allowed(Uri.parse(url))) {
            throw new FileNotFoundException("not a YouTube image: " + uri);
        }
        // Masking with 0xffffffffL makes the hash unsigned, so a hashCode of -1 gives "ffffffff"
        // rather than a minus sign; the length is appended to separate URLs that share a hash but
        // differ in length.
        File out = new File(dir, Long.toHexString(url.hashCode() & 0xffffffffL) + "_" + url.length() + "_s.png");
        if (!out.exists()) {
            // Writing to ".part" and renaming only after success keeps the exists() check above
            // from ever serving a partial download.
            File tmp = part(out);
            try {
                dir.mkdirs();
                // Album art has no HTTP connection; its stream comes from the content resolver,
                // and connection stays null so the timeouts and disconnect are skipped.
                HttpURLConnection connection = isAlbumArt(url) ? null : (HttpURLConnection) new URL(url).openConnection();
                if (connection != null) {
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(10_000);
                }
                try (InputStream in = connection != null
                        ? connection.getInputStream()
                        : getContext().getContentResolver().openInputStream(Uri.parse(url));
                        OutputStream raw = new FileOutputStream(tmp)) {
                    // openInputStream can return null; this exception is caught below, the temp
                    // file deleted and the exception rethrown unchanged.
                    if (in == null) {
                        throw new FileNotFoundException("no album art: " + url);
                    }
                    byte[] buf = new byte[16384];
                    // Copies until read reports end of stream with -1.
                    for (int n; (n = in.read(buf)) > 0; ) raw.write(buf, 0, n);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Shaping runs on the temp file before the rename, so the cached file is already
                // cropped and rounded.
                round(tmp);
                if (!tmp.renameTo(out)) throw new FileNotFoundException("car art: rename failed");
            } catch (FileNotFoundException e) {
                tmp.delete();
                throw e;
            } catch (Exception e) {
                tmp.delete();
                throw new FileNotFoundException("car art: " + e);
            }
        }
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The temp file a thread writes out's image to: binder threads may fill the same image at once. */
    private static File part(File out) {
        return new File(out.getParentFile(), out.getName() + "." + Thread.currentThread().getId() + ".part");
    }

    /** An 8%-corner PNG, center-cropped to a square and rewritten in place; left as is if it can't be decoded. */
    private static void round(File png) throws Exception {
        Bitmap src = BitmapFactory.decodeFile(png.getPath());
        if (src == null) return;
        // The shorter edge sets the square: a 480x360 image gives side 360.
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix crop = new Matrix();
        // Shifts the shader by half the excess on each axis: 480x360 moves 60 pixels left and 0
        // up, taking the middle 360x360.
        crop.setTranslate(-(src.getWidth() - side) / 2f, -(src.getHeight() - side) / 2f);
        shader.setLocalMatrix(crop);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The corner radius is 8% of the side, 28.8 pixels for a 360 square; pixels outside the
        // rounded rect stay transparent.
        new Canvas(out).drawRoundRect(new RectF(0, 0, side, side), side * 0.08f, side * 0.08f, paint);
        try (OutputStream os = new FileOutputStream(png)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Both bitmaps are read until compress finishes, so they are recycled only afterwards.
        src.recycle();
        out.recycle();
    }

    /** Paints a 384² PNG: a diagonal gradient, a soft sheen near the top left, the icon at the center. */
    private ParcelFileDescriptor tile(File dir, String iconName, String colors) throws FileNotFoundException {
        // colors has the form "<start>-<end>" in hex, e.g. "ff3366cc-ff112233"; anything that does
        // not split into two parts is rejected below.
        String[] parts = colors.split("-");
        // Only drawables named with "ic_" can be looked up; getIdentifier returns 0 when no such
        // drawable exists, which ends in FileNotFoundException.
        int iconRes = iconName.startsWith("ic_")
                ? getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName())
                : 0;
        Drawable icon = iconRes != 0 ? ContextCompat.getDrawable(getContext(), iconRes) : null;
        if (icon == null || parts.length != 2) {
            throw new FileNotFoundException("no such tile: " + iconName);
        }
        // The file name includes the icon and both colors, so each combination is painted once and
        // then reused.
        File out = new File(dir, "tile_" + iconName + "_" + colors + ".png");
        if (!out.exists()) {
            int side = 384;
            Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            RectF all = new RectF(0, 0, side, side);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Long.parseLong and a cast are used because an opaque color such as "ff3366cc" is
            // 4281558732, beyond Integer.parseInt's range; the int cast gives back 0xFF3366CC.
            paint.setShader(new LinearGradient(0, 0, side, side,
                    (int) Long.parseLong(parts[0], 16),
                    (int) Long.parseLong(parts[1], 16),
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(all, side * 0.08f, side * 0.08f, paint);
            // White at alpha 70, centered on the top edge a quarter of the way across (96, 0),
            // fades to transparent over a radius of about 346 pixels; it is drawn with the same
            // rounded rect so the corners match.
            paint.setShader(new RadialGradient(side * 0.25f, 0, side * 0.9f,
                    Color.argb(70, 255, 255, 255), 0, Shader.TileMode.CLAMP));
            c.drawRoundRect(all, side * 0.08f, side * 0.08f, paint);

            // Insets the icon 30% on each side: 384*30/100 is 115 in integer math, so the icon
            // spans 115 to 269, a 154-pixel square.
            icon.setBounds(side * 30 / 100, side * 30 / 100, side - side * 30 / 100, side - side * 30 / 100);
            icon.draw(c);

            // Temp + rename: a failure mid-compress must not leave a truncated PNG that the
            // exists() check above would serve from then on.
            File tmp = part(out);
            dir.mkdirs();
            try (OutputStream os = new FileOutputStream(tmp)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (Exception e) {
                tmp.delete();
                throw new FileNotFoundException("car tile: " + e);
            } finally {
                // Recycled in finally so the bitmap is freed whether compress succeeds or throws.
                bmp.recycle();
            }
            if (!tmp.renameTo(out)) {
                tmp.delete();
                throw new FileNotFoundException("car tile: rename failed");
            }
        }
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
