package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Images from the camera or the gallery: where they are kept, the intents that fetch them, and the
 * scaling, rotating and compressing before upload.
 *
 * An image file belongs to a key (a componentRef, or "webview"): createImageFile stores the path of
 * the newest file of a key with Paper (default book, the key itself), where the upload fragments
 * read it (Paper.get(componentRef, ...)).
 */
public class CameraHelper {

    /** Request codes of the activity (MainActivity4.onActivityResult). */
    public static final int REQUEST_CODE_CAMERA = 4711;
    public static final int REQUEST_CODE_GALLERY = 4712;

    /** Scaling used for results that reach the activity (those of the fragments set their own). */
    private static final int DEFAULT_WIDTH = 1200;
    private static final int DEFAULT_HEIGHT = 900;
    private static final int DEFAULT_QUALITY = 90;

    private static Context context;

    /** Key of the last file created, for the results that reach the activity. */
    private static String lastKey;

    /** Gives an image to decode, as often as it is asked for. */
    public interface StreamProvider {
        InputStream getInputStream() throws Exception;
    }

    public CameraHelper(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * A new (not yet existing) jpg file in the cache dir (cacheDir/key/), which the FileProvider
     * serves; its path is stored under the key.
     */
    public static File createImageFile(String key) {
        File folder = new File(context.getCacheDir(), key);
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        Paper.book().write(key, file.getAbsolutePath());
        lastKey = key;
        return file;
    }

    /** Takes a picture into the file behind the given (FileProvider) uri. */
    public static Intent createCameraIntent(String key, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        lastKey = key;
        return intent;
    }

    /** Picks an image; the result's data is its content uri. */
    public static Intent createGalleryIntent(String key) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        lastKey = key;
        return intent;
    }

    /** Scales the camera's picture in the file to fit width x height, turns it upright and compresses it in place. */
    public static void processCameraResult(File file, int width, int height, int quality) throws Exception {
        int rotation = getImageRotation(file.getAbsolutePath());
        Bitmap bitmap = decodeSampledBitmapFromStream(() -> new FileInputStream(file), width, height);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        compressToFile(bitmap, file, quality);
    }

    /** Degrees the image has to be turned clockwise to stand upright, from its EXIF orientation. */
    public static int getImageRotation(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the image at most width x height (keeping its proportions): first subsampled by a
     * power of two while it stays at least that size, then scaled down to fit.
     */
    public static Bitmap decodeSampledBitmapFromStream(StreamProvider provider, int width, int height) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = provider.getInputStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }

        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;

        Bitmap bitmap;
        try (InputStream in = provider.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }

        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    /** Writes the bitmap as jpg of the given quality (0-100). */
    public static void compressToFile(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * A picture taken for the activity (REQUEST_CODE_CAMERA) into the last file created: it is
     * processed in place and stays the key's image.
     */
    public void processCameraResult(Intent data) {
        try {
            File file = new File(Paper.book().<String>read(lastKey));
            processCameraResult(file, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_QUALITY);
        } catch (Exception e) {
            android.util.Log.e("CameraHelper", "camera result", e);
        }
    }

    /**
     * An image picked for the activity (REQUEST_CODE_GALLERY): copied into a new file of the last
     * key, processed there, and so becomes the key's image.
     */
    public void processGalleryResult(Intent data) {
        try {
            File file = createImageFile(lastKey);
            FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(data.getData()), file);
            processCameraResult(file, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_QUALITY);
        } catch (Exception e) {
            android.util.Log.e("CameraHelper", "gallery result", e);
        }
    }
}
