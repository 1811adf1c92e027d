package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.WebViewJavascriptInterface;

import org.apache.commons.io.IOUtils;

/**
 * Links of the app's web pages that a WebView cannot open itself (WebViewCofigurer asks here first),
 * and the image results that MainActivity4 hands on to here.
 */
public class SpecialUrlHandler {

    /** Who started the running code scan (WebViewJavascriptInterface.openCodeScanner clears it); UserProfileFragment leaves a scan of "script" alone. */
    public static String lastQRActivator;

    public static boolean canHandle(String url) {
        return url.startsWith("tel:") || url.startsWith("mailto:");
    }

    /**
     * Hands the link to the apps of the device.
     *
     * @return whether the page has to be loaded again
     */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }

    /** The image of WebViewJavascriptInterface.openImagePicker, back from the cropper (request 203), goes to the page. */
    public static void processCameraResult(GbaApplication app, CropImage.ActivityResult result) {
        try {
            WebViewJavascriptInterface.instance.processImageResult(IOUtils.toByteArray(app.getContentResolver().openInputStream(result.getUri())));
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "crop result", e);
        }
    }

    /** Request 6543: nothing in the app starts it. */
    public static void processSelectedImageResult(Activity activity, Intent data) {
    }

    /** Request 8112: nothing in the app starts it. */
    public static void processCameraResult(Intent data) {
    }
}
