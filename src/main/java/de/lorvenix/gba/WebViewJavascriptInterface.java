/*
 * Bridges a web page in a WebView to native camera, image picker, file chooser and code scanner
 * screens, sending results back by loading javascript: URLs into the calling WebView. One shared
 * instance is rebound by getInstance to the current activity, WebView and application, which are
 * used by every later call. Page calls store the image id, start an activity for result and return
 * at once, and the host later passes the returned Intent or bytes to the process methods. Scan
 * results come back as IntentResult events from the application's event bus and go to the page's
 * onScanResult function.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface {
	/**
	 * Shared by every caller; it is created once and its activity, WebView and application are
	 * replaced on each getInstance call.
	 */
	public static WebViewJavascriptInterface instance=null;

	public static final int CAMERA_RESULT = 8111;

	private GbaApplication application;

	private File lastfile;

	private Activity activity;

	private WebView caller;

	private String lastImageId;

	/**
	 * Rebinds the one instance on every call, so results always go to the WebView given most
	 * recently.
	 */
	public static WebViewJavascriptInterface getInstance(GbaApplication app, Activity activity, WebView caller){
		if(instance==null){
			instance=new WebViewJavascriptInterface();
		}
		instance.setContext(app, activity, caller);
		return instance;
	}

	public void setContext(GbaApplication app, Activity activity, WebView caller){
		this.activity=activity;
		this.caller=caller;
		this.application=app;
		// The guard keeps repeated getInstance calls from registering the same object on the event
		// bus more than once.
		if(!app.getEventBus().isRegistered(this)){
			app.getEventBus().register(this);
		}
	}

	/**
	 * The id is sent back with the image so the page can tell which request it answers, and it is
	 * overwritten by the next takePicture or openImagePicker call.
	 */
	@JavascriptInterface
	public void takePicture(String id) {
		this.lastImageId=id;
		// Both camera and storage permission are needed; if either is missing only the permission
		// request runs, and the page has to call again after it is granted.
		if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			lastfile = CameraHelper.createImageFile("webview");
			// The camera app writes into lastfile through a content URI whose authority is the
			// package name plus ".fileprovider", which must match the app's declared provider.
			Intent photoIntent = CameraHelper.createCameraIntent("webview",
				FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastfile));
			application.setActivityStarted(true);
			activity.startActivityForResult(photoIntent, CAMERA_RESULT);

		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
				ResourceUploadFragment.CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@JavascriptInterface
	public void openImagePicker() {
		// Without an argument, the image is reported to the page under the id "chat".
		openImagePicker("chat");
	}

	@JavascriptInterface
	public void openImagePicker(String id) {
		this.lastImageId=id;
		if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			application.setActivityStarted(true);
			CropImage.startPickImageActivity(activity);
		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
				ResourceUploadFragment.CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@JavascriptInterface
	public void openAttachmentPicker() {		
		Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        // The picked file comes back under FILE_ATTACHMENT_PICKER_RESULT, which the host hands to
        // processAttachmentPickerResult.
        activity.startActivityForResult(chooseFileIntent, FILE_ATTACHMENT_PICKER_RESULT);
	}

	public void processAttachmentPickerResult(Intent result) {
		// Only opens and closes the chosen content, so nothing is sent to the page; a failure is
		// logged.
		try{
			application.getContentResolver().openInputStream(result.getData()).close();
		}catch(Throwable e){
			Log.e("Fehler", e.getMessage());
		}
	}

	@JavascriptInterface
	public void openCodeScanner(){
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		integrator.setPrompt("");
		integrator.setBeepEnabled(true);
		// Cleared before each scan so that SpecialUrlHandler starts with no QR activator from an
		// earlier scan.
		SpecialUrlHandler.lastQRActivator=null;
		integrator.initiateScan();
	}
	
	/**
	 * Named for the event bus's main-thread delivery, because loadUrl must run on the UI thread. A
	 * null format or content reaches the page as the string "null".
	 */
	public void onEventMainThread(IntentResult result){
		caller.loadUrl("javascript:onScanResult("+toJsString(result.getFormatName())+", "+toJsString(result.getContents())+")");
	}

	/** Quotes a value as a JavaScript string literal for use in a javascript: URL. */
	private static String toJsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	public void processCameraResult(Intent data) {
		try {
			// Rewrites the photo in lastfile in place before it is read, so the page gets the
			// processed image; any failure is only logged and the page gets no callback.
			CameraHelper.processCameraResult(lastfile, 900, 600, 90);
	        byte[] bytes = FileUtils.readFileToByteArray(lastfile);
	        String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
			caller.loadUrl("javascript:onImageResult("+toJsString(lastImageId)+", '"+encodedImage+"')");
		} catch (Exception e) {
			Log.e("Fehler", "Foto nicht lesbar", e);
		}
	}

	/** An image picked for the page (SpecialUrlHandler, request 203). */
	public void processImageResult(byte[] bytes) {
		caller.loadUrl("javascript:onImageResult("+toJsString(lastImageId)+", '"+Base64.encodeToString(bytes, Base64.DEFAULT)+"')");
	}

	public static final int FILE_CHOOSER_RESULT = 2333;
	public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;

	/**
	 * Kept between showFileChooser and processFileChooserResult; a later showFileChooser replaces
	 * it.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback=filePathCallback;
		
		Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        activity.startActivityForResult(chooseFileIntent, FILE_CHOOSER_RESULT);
	}
	
	public void processFileChooserResult(Intent data) {
		// Always hands the WebView exactly one URI, the one in the result Intent.
		Uri[] results= new Uri[]{data.getData()};
		filePathCallback.onReceiveValue(results);
	}
	
	@JavascriptInterface
	public void checkPasteboard() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		clipboard.hasPrimaryClip();
	}
}
