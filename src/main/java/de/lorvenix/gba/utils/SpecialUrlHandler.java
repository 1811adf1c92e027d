package de.lorvenix.gba.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Links in the app's web pages that a WebView cannot open itself (WebViewCofigurer asks here first):
 * <ul>
 * <li>tel: and mailto: go to the apps of the device;</li>
 * <li>the app's own links gba://scan (QR code scanner), gba://camera and gba://gallery (an image;
 * optional parameter id) fetch something for the page.</li>
 * </ul>
 * A picked or taken image goes back to the page as javascript onImageResult(id, base64 jpg), as
 * WebViewJavascriptInterface does it; a scanned code reaches the page through
 * WebViewJavascriptInterface (onScanResult).
 */
public class SpecialUrlHandler {

    public static final int GALLERY_RESULT = 6543;
    public static final int CAMERA_RESULT = 8112;

    private static final String APP_SCHEME = "gba://";

    /** "script" while a scan started by a page runs (UserProfileFragment then leaves the result alone). */
    public static String lastQRActivator;

    /** The page that asked for an image, and its id for that image. */
    private static WebView lastWebView;
    private static String lastImageId;
    private static File lastCameraFile;

    public static boolean canHandle(String url) {
        return url.startsWith(APP_SCHEME) || url.startsWith("tel:") || url.startsWith("mailto:");
    }

    /**
     * @return whether the page has to be loaded again
     */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        GbaApplication application = (GbaApplication) activity.getApplication();
        if (!url.startsWith(APP_SCHEME)) {
            application.setActivityStarted(true);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return false;
        }

        Uri uri = Uri.parse(url);
        lastWebView = view;
        lastImageId = uri.getQueryParameter("id");
        String action = uri.getHost();

        if ("scan".equals(action)) {
            IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setCaptureActivity(CaptureActivityPortrait.class);
            integrator.setPrompt("");
            integrator.setBeepEnabled(true);
            lastQRActivator = "script";
            application.setActivityStarted(true);
            integrator.initiateScan();
        } else if ("camera".equals(action)) {
            if (!EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                        9765, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return false;
            }
            lastCameraFile = CameraHelper.createImageFile("webview");
            Uri output = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastCameraFile);
            application.setActivityStarted(true);
            activity.startActivityForResult(CameraHelper.createCameraIntent("webview", output), CAMERA_RESULT);
        } else if ("gallery".equals(action)) {
            application.setActivityStarted(true);
            activity.startActivityForResult(CameraHelper.createGalleryIntent("webview"), GALLERY_RESULT);
        }
        return false;
    }

    /** The image of WebViewJavascriptInterface.openImagePicker, back from the cropper (request 203). */
    public static void processCameraResult(GbaApplication app, CropImage.ActivityResult result) {
        try {
            sendImageToPage(IOUtils.toByteArray(app.getContentResolver().openInputStream(result.getUri())));
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "crop result", e);
        }
    }

    /** The image picked for gba://gallery (request 6543). */
    public static void processSelectedImageResult(Activity activity, Intent data) {
        try {
            File file = CameraHelper.createImageFile("webview");
            FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(data.getData()), file);
            CameraHelper.processCameraResult(file, 900, 600, 90);
            sendImageToPage(FileUtils.readFileToByteArray(file));
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "gallery result", e);
        }
    }

    /** The picture taken for gba://camera (request 8112). */
    public static void processCameraResult(Intent data) {
        try {
            CameraHelper.processCameraResult(lastCameraFile, 900, 600, 90);
            sendImageToPage(FileUtils.readFileToByteArray(lastCameraFile));
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "camera result", e);
        }
    }

    private static void sendImageToPage(byte[] jpg) {
        if (lastWebView == null) {
            return;
        }
        // percent signs would be decoded in a javascript: url
        String id = lastImageId != null ? JSONObject.quote(lastImageId).replace("%", "\\u0025") : "null";
        lastWebView.loadUrl("javascript:onImageResult(" + id + ", '" + Base64.encodeToString(jpg, Base64.NO_WRAP) + "')");
    }
}
