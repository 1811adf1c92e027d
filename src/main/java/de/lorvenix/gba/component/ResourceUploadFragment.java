/*
 * Lets a user take or pick a photo, fill in a title, contact and comment, optionally attach the
 * device position, and send it all as one multipart upload. The screen's configuration is loaded
 * from the server by componentRef in onViewCreated. It returns through the event bus to
 * onEventMainThread(ResourceUploadComponent), which restyles the views and sets the labels, image
 * scaling limits and help menu. Camera and gallery results are scaled, rotated and compressed into
 * the one file that lastImageFile points to, and the preview, the upload and the cleanup after
 * success all use that file. Permission grants and location fixes also arrive as event bus events.
 */
package de.lorvenix.gba.component;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelper;
import de.tellavio.SingleSelectCallback;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.UploadImageResult;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import io.paperdb.Paper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Fragment behind the upload screen; views are bound in onActivityCreated, so every handler that
 * touches them relies on that having run.
 */
public class ResourceUploadFragment extends GbaFragment {

    /**
     * Request codes passed to EasyPermissions for the camera, storage and location prompts; they
     * only need to differ from each other.
     */
    public static final int CAMERA_PERMISSION = 9765;
    public static final int EXT_STORAGE_PERMISSION = 9665;
    public static final int LOCATION_PERMISSION = 9865;

    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to choose
     * gallery or camera processing, and ignores any other code, such as the help page's 200.
     */
    static final int CAMERA_RESULT = 8976;
    static final int GALLERY_RESULT = 7654;

    /**
     * Server configuration; stays null until the component event arrives, and the upload click and
     * the help menu read it.
     */
    private ResourceUploadComponent uploadComponent;
    private ImageView backgroundImage;
    private FloatingActionButton cameraButton;
    private FloatingActionButton imageSelectGalleryButton;
    private TextView labelCamera;
    private TextView labelGallery;
    private TextView checkSendLabel;
    private TextView uploadLabel;
    private Switch checkSendPosition;
    private FloatingActionButton uploadButton;
    private EditText comment;
    private EditText title;
    private EditText contact;
    private ImageView previewImage;
    private MenuItem helpMenuItem;
    /**
     * Set only from a non-blank help URL in the component and passed to the help activity as the
     * "link" extra.
     */
    private String helpPageUrl;
    /**
     * Server-provided confirmation text; showUploadConfirmMessage fills in a default string when
     * it is null.
     */
    private String confirmMessage;

    /**
     * Index of the chosen entry in the component's recipient list, sent as a form field; it keeps
     * its last value when there is only one recipient, so it is 0 unless a choice was made
     * earlier.
     */
    private int recipientIndex = 0;

    /**
     * Filled by the LocationUpdateEvent handler; the upload click refuses to send while the
     * position switch is on and latitude is still null, which keeps the toString calls in doUpload
     * from meeting null.
     */
    private Double latitude = null;
    private Double longitude = null;

    /**
     * Target size and JPEG quality for processed images, 1200 by 900 at 90 by default; the
     * component can override each one, but only images processed after it arrives use the new
     * values.
     */
    private Integer userScaleHeight = 900;
    private Integer userScaleWidth = 1200;
    private Integer userImageCompression = 90;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it; the views are looked up later, in
        // onActivityCreated.
        return inflater.inflate(R.layout.photo_upload, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu runs and the help item can be added.
        setHasOptionsMenu(true);

        // Stays visible until the component event, or the failure to load it, hides it.
        application.showGlobalProgress(true);

        backgroundImage = getView().findViewById(R.id.upload_background);
        previewImage = getView().findViewById(R.id.imagePreview);
        comment = getView().findViewById(R.id.uploadImageComment);
        title = getView().findViewById(R.id.uploadImageTitle);
        contact = getView().findViewById(R.id.uploadImageContact);

        // Theme colour for buttons and labels: the app colour, replaced by the menu text colour
        // when that parses, while a missing or malformed value keeps the app colour. The
        // component's button text colour may override it again later.
        int color = application.getAppColor();
        try {
            color = Color.parseColor(application.getAppColorDTO().getAos_menuTextColor());
        } catch (Throwable ignored) {
        }

        cameraButton = getView().findViewById(R.id.resource_upload_camera_button);
        cameraButton.setBackgroundTintList(ColorStateList.valueOf(color));
        cameraButton.setOnClickListener(view -> openCamera());

        labelCamera = getView().findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(color);

        imageSelectGalleryButton = getView().findViewById(R.id.resource_upload_gallery_button);
        imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(color));
        imageSelectGalleryButton.setOnClickListener(view -> pickImage());

        labelGallery = getView().findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(color);

        checkSendPosition = getView().findViewById(R.id.resource_upload_gps);
        // Turning the switch on asks for a location fix; turning it off keeps any position already
        // received, and doUpload sends the position only while the switch is checked.
        checkSendPosition.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                requestLocation();
            } else {
                stopLocationTracking();
            }
        });

        checkSendLabel = getView().findViewById(R.id.resource_upload_gps_label);
        checkSendLabel.setTextColor(color);

        uploadLabel = getView().findViewById(R.id.resource_upload_send_label);
        uploadLabel.setTextColor(color);

        uploadButton = getView().findViewById(R.id.uploadImageButton);
        uploadButton.setBackgroundTintList(ColorStateList.valueOf(color));
        // Checks run in order and stop at the first gap: image file, then title, contact and
        // comment, then a known position when the switch is on; each miss shows its own message
        // and sends nothing.
        uploadButton.setOnClickListener(v -> {
            if (!lastImageFile().exists()) {
                application.showToast(getActivity(), getString(R.string.resourceuploadfragment_select_image), Gravity.BOTTOM);
                return;
            }

            if (StringUtils.isEmpty(title.getText().toString())) {
                application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_title), Gravity.BOTTOM);
                return;
            }

            if (StringUtils.isEmpty(contact.getText().toString())) {
                application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_contact), Gravity.BOTTOM);
                return;
            }

            if (StringUtils.isEmpty(comment.getText().toString())) {
                application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_comment), Gravity.BOTTOM);
                return;
            }

            if (checkSendPosition.isChecked() && latitude == null) {
                new DialogHelper().showSingle(getActivity(), "Info", null, getString(R.string.resource_upload_gps_unknown), "OK"
                        , new DialogClickCallback() {
                            @Override
                            public void click(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                return;
            }

            // With two or more recipients the user picks one and the dialog's index becomes
            // recipientIndex; for example, choosing the second of three sends "1". With one or
            // none, the upload starts directly.
            if (uploadComponent.getRecipients().size() > 1) {
                // choose recipient
                List<String> names = new ArrayList<>();

                for (ResourceUploadComponent.Recipient r : uploadComponent.getRecipients()) {
                    names.add(r.label);
                }

                DialogHelper helper = new DialogHelper();
                helper.showSingleChoiceDialogClassic(getActivity(), uploadComponent.getRecipientChooserText(), null, "", names, new SingleSelectCallback() {
                    @Override
                    public void selected(DialogInterface dialog, int which, String selection) {
                        recipientIndex = which;
                        doUpload();

                        dialog.dismiss();
                    }
                });

            } else {
                // just upload
                doUpload();
            }
        });
    }


    /**
     * Builds the multipart request from the current form, the image file and the component's id
     * and ref, then sends it asynchronously. Progress stays visible and the button stays disabled
     * until a callback ends the request, so a second tap cannot start a parallel upload.
     */
    private void doUpload() {
        application.showGlobalProgress(true);
        uploadButton.setEnabled(false);

        // The image goes in the form field "file" under the name upload.jpg; every other value is
        // sent as a plain form field.
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("file", "upload.jpg", RequestBody.create(MediaType.parse("image/jpg"), lastImageFile()));

        RequestBody commentBody = RequestBody.create(MultipartBody.FORM, comment.getText().toString());
        RequestBody contactBody = RequestBody.create(MultipartBody.FORM, contact.getText().toString());
        RequestBody titleBody = RequestBody.create(MultipartBody.FORM, title.getText().toString());
        // The position fields are sent as empty strings unless the switch is on, so the request
        // always has the same set of parts.
        RequestBody latitudeBody = RequestBody.create(MultipartBody.FORM, "");
        RequestBody longitudeBody = RequestBody.create(MultipartBody.FORM, "");
        // A missing componentRef is sent as an empty string.
        RequestBody componentRefBody = RequestBody.create(MultipartBody.FORM, uploadComponent.getComponentRef() != null ? uploadComponent.getComponentRef() : "");
        RequestBody idBody = RequestBody.create(MultipartBody.FORM, uploadComponent.getId());
        RequestBody recipientBody = RequestBody.create(MultipartBody.FORM, String.valueOf(recipientIndex));

        if (checkSendPosition.isChecked()) {
            // Transmit position ...
            latitudeBody = RequestBody.create(MultipartBody.FORM, latitude.toString());
            longitudeBody = RequestBody.create(MultipartBody.FORM, longitude.toString());
        }

        Call<ResponseBody> upload = Tellavio.getTellavioAPI().uploadImage(imagePart, commentBody, contactBody, titleBody, latitudeBody, longitudeBody
                , componentRefBody, idBody, recipientBody);

        upload.enqueue(new Callback<ResponseBody>() {
            // Retrofit calls this for every HTTP response, whatever its status code. Only a
            // success is confirmed and cleaned up; an error status is handled as a failure.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                showUploadConfirmMessage();
            }

            // The screen may have been left meanwhile, so the toast uses the application.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                application.showToast(application, t.getMessage(), Gravity.CENTER);
                application.showGlobalProgress(false);
                uploadButton.setEnabled(true);
            }
        });
    }

    /**
     * Picking from the gallery needs storage permission; without it only the request is made, and
     * the ExtStorageAccessGrantedEvent handler calls this method again.
     */
    private void pickImage() {
        // Check for storage permission
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Already have permission, do the thing
            Intent intent = CameraHelper.createGalleryIntent(componentRef);
            // Marks that an external activity is running; onActivityResult clears the flag again.
            application.setActivityStarted(true);
            startActivityForResult(intent, GALLERY_RESULT);
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(getActivity(),
                    getString(R.string.resourceuploadfragment_camera_rationale),
                    EXT_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The camera writes its photo into a new file, exposed through the FileProvider authority made
     * of the package name plus ".fileprovider"; onActivityResult then processes lastImageFile in
     * place.
     */
    private void openCamera() {
        // Check for camera and storage permission
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Already have permission, do the thing
            File outFile = CameraHelper.createImageFile(componentRef);
            Uri file = FileProvider.getUriForFile(getActivity(), application.getPackageName() + ".fileprovider", outFile);
            Intent intent = CameraHelper.createCameraIntent(componentRef, file);
            application.setActivityStarted(true);
            startActivityForResult(intent, CAMERA_RESULT);
        } else {
            // Request permissions
            EasyPermissions.requestPermissions(getActivity(),
                    getString(R.string.resourceuploadfragment_camera_rationale),
                    CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * With permission already granted, a RequestLocationEvent is posted and the position later
     * comes back as a LocationUpdateEvent; otherwise only the permission is requested here.
     */
    private void requestLocation() {
        // Check for location permission
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Already have permission, do the thing
            application.getEventBus().post(new RequestLocationEvent());
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(getActivity(),
                    "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                    LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void stopLocationTracking() {
        // nothing to do - the location is requested once
    }


    /**
     * Retries the camera once camera access is reported granted; the isAdded check skips this when
     * the fragment is no longer attached, because openCamera needs the activity.
     */
    public void onEventMainThread(CameraAccessGrantedEvent e) {
        if (!isAdded()) return;

        openCamera();
    }

    public void onEventMainThread(ExtStorageAccessGrantedEvent e) {
        if (!isAdded()) return;

        pickImage();
    }

    /**
     * The one image file the screen works with, at the path Paper.get gives for componentRef with
     * "first.jpg" as the fallback argument; the upload click treats the existence of this file as
     * an image having been chosen.
     */
    private File lastImageFile() {
        return new File(Paper.get(componentRef, "first.jpg"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is locked to portrait each time it resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs after onActivityResult on return from the camera or gallery, so the freshly
        // processed image becomes the preview; it also restores a preview left from an earlier
        // visit.
        if (lastImageFile().exists()) {
            // Restore last preview from Cache
            Glide.with(this).load(lastImageFile()).into(previewImage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Load component
        Call<ResourceUploadComponent> requestComponent = Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef);
        requestComponent.enqueue(new Callback<ResourceUploadComponent>() {
            @Override
            public void onResponse(Call<ResourceUploadComponent> call, Response<ResourceUploadComponent> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                application.getEventBus().post(response.body());
            }

            // Without the component there is nothing to upload to.
            @Override
            public void onFailure(Call<ResourceUploadComponent> call, Throwable t) {
                // Ends the progress started in onActivityCreated and disables the upload button.
                application.showGlobalProgress(false);
                application.showToast(application, t.getMessage(), Gravity.CENTER);
                uploadButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The help item is created hidden and shown here only once the component has a help URL;
        // invalidateOptionsMenu at the end of the component handler makes this method run again.
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl())) {
            helpMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Built in code instead of from a menu resource; the icon variant follows the
        // application's inverted-icons setting.
        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(R.drawable.ic_info_outline_white_48dp);
        if (application.isInvertedIcons()) {
            helpMenuItem.setIcon(R.drawable.outline_info_black_48dp);
        }
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpMenuItem.setVisible(false);
        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(getActivity(), MapLinkActivity.class);
                intent.putExtra("link", helpPageUrl);
                // Request code 200 matches neither result constant, so for it onActivityResult
                // only resets the activity-started flag. Returning false leaves the click
                // unconsumed for further menu handling.
                startActivityForResult(intent, 200);

                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Applies the server configuration. Each optional value replaces the layout default only when
     * it is set: blank strings and null numbers leave the current text, colour or limit unchanged.
     */
    public void onEventMainThread(ResourceUploadComponent component) {
        // Stored before the isAdded check, so a detached fragment still keeps the component for
        // later reads.
        this.uploadComponent = component;

        if (!isAdded()) return;

        // extract config

        // base settings
        application.showGlobalProgress(false);

        if (StringUtils.isNotBlank(component.getBackgroundColor())) {
            // ok parse color; an unknown colour keeps the default background
            try {
                getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(component.getBackgroundColor()));
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (StringUtils.isNotBlank(component.getButtonTextColor())) {
            // exception handling for textColor ...
            try {
                // One parsed colour tints all buttons, labels and the switch; if a step throws,
                // the earlier ones stay applied and the rest keep the theme colour.
                int textColor = Color.parseColor(component.getButtonTextColor());

                cameraButton.setBackgroundTintList(ColorStateList.valueOf(textColor));
                imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(textColor));
                labelCamera.setTextColor(textColor);
                labelGallery.setTextColor(textColor);
                checkSendLabel.setTextColor(textColor);
                checkSendPosition.setTextColor(textColor);
                checkSendPosition.setBackgroundTintList(ColorStateList.valueOf(textColor));
                uploadLabel.setTextColor(textColor);
                uploadButton.setBackgroundTintList(ColorStateList.valueOf(textColor));

            } catch (Throwable ignored) {

            }
        }

        if (StringUtils.isNotBlank(component.getBackgroundImageUrl())) {
            application.getImageLoader().load(backgroundImage, uploadComponent.getBackgroundImageUrl(), false);
        }

        if (StringUtils.isNotBlank(component.getChooseCameraLabel())) {
            labelCamera.setText(component.getChooseCameraLabel());
        }

        if (StringUtils.isNotBlank(component.getChooseLibraryLabel())) {
            labelGallery.setText(component.getChooseLibraryLabel());
        }

        if (StringUtils.isNotBlank(component.getUploadLabel())) {
            uploadLabel.setText(component.getUploadLabel());
        }

        if (StringUtils.isNotBlank(component.getHtmlHelpUrl())) {
            helpPageUrl = component.getHtmlHelpUrl();
        }

        // The title label only becomes the hint, while a profile name fills in the title text
        // itself.
        if (StringUtils.isNotBlank(component.getTitleLabel())) {
            title.setHint(component.getTitleLabel());
        }

        if (StringUtils.isNotBlank(component.getProfileName())) {
            title.setText(component.getProfileName());
        }

        if (StringUtils.isNotBlank(component.getContactLabel())) {
            contact.setHint(component.getContactLabel());
        }

        if (StringUtils.isNotBlank(component.getCommentLabel())) {
            comment.setHint(component.getCommentLabel());
        }

        if (component.getImageScaleHeight() != null) {
            userScaleHeight = component.getImageScaleHeight();
        }

        if (component.getImageScaleWidth() != null) {
            userScaleWidth = component.getImageScaleWidth();
        }

        if (component.getImageCompression() != null) {
            userImageCompression = component.getImageCompression();
        }

        // INVISIBLE rather than GONE keeps the switch's space in the layout.
        if (component.isGeoTracking()) {
            checkSendPosition.setVisibility(View.VISIBLE);
            checkSendLabel.setVisibility(View.VISIBLE);
        } else {
            checkSendPosition.setVisibility(View.INVISIBLE);
            checkSendLabel.setVisibility(View.INVISIBLE);
        }

        // The contact is first filled with the profile e-mail, and the contact saved after the
        // last successful upload for this componentRef then overrides it.
        if (StringUtils.isNotEmpty(component.getProfileEMail())) {
            contact.setText(component.getProfileEMail());
        }

        // override with last provided value
        String lastContact = Paper.book(componentRef).read("contact");
        if (lastContact != null) {
            contact.setText(lastContact);
        }

        // Taken as is, null included; showUploadConfirmMessage supplies a default for null.
        confirmMessage = component.getConfirmtext();

        // Makes onPrepareOptionsMenu run again so the help item can appear.
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Resets the flag set before the gallery, camera or help activity started, whatever the
        // request code.
        application.setActivityStarted(false);

        // Any exception in either branch, for example from a missing result intent, is only
        // logged, and no message is shown to the user.
        try {
            if (requestCode == GALLERY_RESULT) {
                // Gallery

                final File fileOut = CameraHelper.createImageFile(componentRef);
                // The picked content is first copied into a local file, so that its rotation can
                // be read from a path and the decoder can open the file through the stream
                // provider.
                InputStream inputstream = application.getContentResolver().openInputStream(data.getData());
                FileUtils.copyInputStreamToFile(inputstream, fileOut);

                CameraHelper.StreamProvider streamProvider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return FileUtils.openInputStream(fileOut);
                    }
                };

                // get rotation
                int imageRotation = CameraHelper.getImageRotation(fileOut.getAbsolutePath());

                // Decoded with userScaleWidth and userScaleHeight as the target size, 1200 by 900
                // by default, before any rotation.
                Bitmap result = CameraHelper.decodeSampledBitmapFromStream(streamProvider, userScaleWidth, userScaleHeight);

                // rotate
                if (imageRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(imageRotation);

                    result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                }

                // Compressed at userImageCompression quality into the file that
                // CameraHelper.createImageFile returns for componentRef.
                CameraHelper.compressToFile(result, CameraHelper.createImageFile(componentRef), userImageCompression);
            }

            if (requestCode == CAMERA_RESULT) {
                // Camera
                CameraHelper.processCameraResult(lastImageFile(), userScaleWidth, userScaleHeight, userImageCompression);
            }
        } catch (Exception e) {
            Log.e("ResourceUploadFragment", "problem", e);
        }
    }

    /**
     * Shows the same confirmation and cleanup as a successful upload response.
     */
    public void onEventMainThread(UploadImageResult r) {
        showUploadConfirmMessage();
    }

    /**
     * Clears the image, title and comment for the next report. The contact is kept and saved per
     * componentRef so it is prefilled next time. The screen may have been left meanwhile, so the
     * texts come from the application.
     */
    private void showUploadConfirmMessage() {
        // Ends the upload's progress and enables the button again before the form is reset.
        application.showGlobalProgress(false);
        uploadButton.setEnabled(true);
        if (confirmMessage == null) {
            // fall back to the default message
            confirmMessage = application.getString(R.string.resourceuploadfragment_confirm);
        }

        application.showToast(application, confirmMessage, Gravity.CENTER);

        // Cleanup
        FileUtils.deleteQuietly(lastImageFile());
        previewImage.setImageDrawable(null);
        comment.setText("");
        title.setText("");
        Paper.book(componentRef).write("contact", contact.getText().toString());
    }

    /**
     * Stores the fix for the next upload; a later event replaces the earlier values, and events
     * that arrive while the fragment is detached are dropped.
     */
    public void onEventMainThread(LocationUpdateEvent e) {
        if (!isAdded()) return;

        application.showToast(getActivity(), "Position bestimmt", Gravity.CENTER);
        this.latitude = e.location.getLatitude();
        this.longitude = e.location.getLongitude();
    }


}
