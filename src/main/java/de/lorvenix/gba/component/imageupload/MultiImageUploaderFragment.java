/*
 * Lets a user collect several images from the camera or the gallery in a swipeable pager, fill in
 * title, contact and comment, optionally attach a GPS position, and send each image as its own
 * multipart request. Setup runs asynchronously: onViewCreated requests the upload component, the
 * response is posted on the event bus, and onEventMainThread(ResourceUploadComponent) stores it
 * and applies colours, labels, scaling limits and the confirm text. The upload button validates
 * the form, may ask for a recipient, then posts StartUploadEvent, whose handler calls doUpload
 * once per list entry. Camera and gallery results come back through onActivityResult, and location
 * fixes arrive as LocationUpdateEvent. imageList is shared by the pager adapter, delete, append
 * and upload, and it keeps at least one entry, a null-file placeholder when no image is picked.
 */
package de.lorvenix.gba.component.imageupload;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelper;
import de.tellavio.SingleSelectCallback;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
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
 * The fields application and componentRef used throughout come from GbaFragment; componentRef also
 * names the cache folder and the Paper book used for this screen.
 */
public class MultiImageUploaderFragment extends GbaFragment {

    static final int CAMERA_PERMISSION = 9765;
    static final int EXT_STORAGE_PERMISSION = 9665;
    static final int LOCATION_PERMISSION = 9865;
    /**
     * onActivityResult tells a camera capture from a gallery pick only by these two request codes.
     */
    static final int CAMERA_RESULT = 8976;
    static final int GALLERY_RESULT = 7654;
    ImageView backgroundImage;
    FloatingActionButton cameraButton;
    FloatingActionButton imageSelectGalleryButton;
    FloatingActionButton deleteImageButton;
    TextView labelCamera;
    TextView labelGallery;
    EditText comment;
    EditText contact;
    EditText title;
    TextView checkSendLabel;
    SwitchCompat checkSendPosition;
    /**
     * Set by every getNextImageFile call, so the camera result depends on it still pointing at the
     * file whose URI went to the camera; a gallery pick in between replaces it.
     */
    File lastImageFile;
    /**
     * Both stay null until the first LocationUpdateEvent and keep their last values after the
     * switch is turned off.
     */
    Double latitude = null;
    Double longitude = null;
    ResourceUploadComponent uploadComponent;
    String helpPageUrl;
    /**
     * Defaults passed to CameraHelper as the target size (1200 wide, 900 high) and the JPEG
     * quality (90); the component's values replace them when they are not null.
     */
    Integer userScaleHeight = 900;
    Integer userScaleWidth = 1200;
    Integer userImageCompression = 90;
    FloatingActionButton uploadButton;
    ProgressBar progressBar;
    MenuItem helpMenuItem;
    TextView uploadLabel;
    String confirmMessage;
    int color;
    /**
     * Index into uploadComponent.getRecipients(), sent as text with every image; only the
     * recipient chooser changes it.
     */
    int recipientIndex = 0;

    /**
     * imageList must contain at least one item at all times, because checkImageLimit reads
     * imageList.get(0).
     */
    ViewPager2 viewPager;
    WormDotsIndicator indicator;
    List<ImageItem> imageList = new ArrayList<ImageItem>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for the help menu
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment; a view made again (back stack) keeps the list
        if (imageList.isEmpty()) imageList.add(new ImageItem(null));
        return inflater.inflate(R.layout.multi_photo_uploader, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        // Binds the views, wires their listeners, starts the component request and sets up the
        // pager; the camera and gallery buttons stay usable before the component arrives.
        backgroundImage = rootView.findViewById(R.id.upload_background);
        cameraButton = rootView.findViewById(R.id.resource_upload_camera_button);
        cameraButton.setBackgroundTintList(ColorStateList.valueOf(color));
        cameraButton.setOnClickListener(v -> openCamera());
        labelCamera = rootView.findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(color);
        imageSelectGalleryButton = rootView.findViewById(R.id.resource_upload_gallery_button);
        imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(color));
        imageSelectGalleryButton.setOnClickListener(v -> pickImage());
        labelGallery = rootView.findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(color);
        checkSendPosition = rootView.findViewById(R.id.resource_upload_gps);
        checkSendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on asks for permission or a position; turning it off tells
                // the location tracker to stop.
                if (isChecked)
                    requestLocation();
                else
                    stopLocationTracking();
            }
        });
        deleteImageButton = rootView.findViewById(R.id.deleteImageButton);
        deleteImageButton.setOnClickListener(v -> deleteCurrentImage());
        title = rootView.findViewById(R.id.uploadImageTitle);
        comment = rootView.findViewById(R.id.uploadImageComment);
        contact = rootView.findViewById(R.id.uploadImageContact);
        checkSendLabel = rootView.findViewById(R.id.resource_upload_gps_label);
        uploadLabel = rootView.findViewById(R.id.resource_upload_send_label);
        uploadButton = rootView.findViewById(R.id.uploadImageButton);
        uploadButton.setOnClickListener(v -> {
            // The fields are checked in the order title, contact, comment; the first empty one
            // shows its own toast and the upload does not start.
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
            // doUpload calls latitude.toString() whenever the switch is on, so the upload must
            // not start before the first LocationUpdateEvent has set the position.
            if (checkSendPosition.isChecked() && latitude == null) {
                DialogHelper dh = new DialogHelper();
                dh.showSingle(getActivity(), "Info", null, getString(R.string.resource_upload_gps_unknown), "OK", new DialogClickCallback() {
                    @Override
                    public void click(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
                return;
            }
            // With two or more recipients the chosen index is stored before StartUploadEvent is
            // posted, because doUpload reads it. With zero or one recipient, recipientIndex keeps
            // its current value.
            if (uploadComponent.getRecipients().size() > 1) {
                List items = new ArrayList<>();
                for (ResourceUploadComponent.Recipient r : uploadComponent.getRecipients()) {
                    items.add(r.label);
                }
                // The upload event is posted from inside the choice callback, so with several
                // recipients nothing is sent until one is picked.
                new DialogHelper().showSingleChoiceDialogClassic(getActivity(), uploadComponent.getRecipientChooserText(), null, "",
                        items, new SingleSelectCallback() {
                            @Override
                            public void selected(DialogInterface dialog, int which, String text) {
                                recipientIndex = which;
                                dialog.dismiss();
                                application.getEventBus().post(new StartUploadEvent());
                            }
                        });
            } else {
                // start upload
                application.getEventBus().post(new StartUploadEvent());
            }
        });
        // Enabled again by appendImageToSlider once a real image is in the list, and by
        // showUploadConfirmMessage.
        uploadButton.setEnabled(false);

        progressBar = rootView.findViewById(R.id.uploadProgress);
        // load image upload component data
        Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef).enqueue(new Callback<ResourceUploadComponent>() {
            @Override
            public void onResponse(Call<ResourceUploadComponent> call, Response<ResourceUploadComponent> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx answer is routed into onFailure as an HttpException, so both error
                    // kinds share one path.
                    onFailure(call, new HttpException(response));
                    return;
                }
                application.getEventBus().post(response.body());
            }

            // Without the component no image can be added or sent.
            @Override
            public void onFailure(Call<ResourceUploadComponent> call, Throwable t) {
                application.showToast(application, t.getMessage(), Gravity.CENTER);
                cameraButton.setEnabled(false);
                imageSelectGalleryButton.setEnabled(false);
                uploadButton.setEnabled(false);
            }
        });
        viewPager = rootView.findViewById(R.id.imagesViewPager);
        // The adapter is built around this list; delete and append create a new adapter after
        // changing the list.
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        // Keeping two pages on each side and turning off clipping lets the edges of the
        // neighbouring pages show beside the current one.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        // The first child of a ViewPager2 is its internal RecyclerView, which is where the
        // overscroll effect is turned off.
        View child = viewPager.getChildAt(0);
        child.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds a 40-pixel gap between pages before the scaling transformer runs.
        compositePageTransformer.addTransformer(new MarginPageTransformer(40));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // r is 1 at the centred page and falls toward 0 one page away; for example
                // position 0 gives scale 1.0, position 0.5 gives 0.925 and position 1 gives 0.85.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.85f + r * 0.15f);
            }
        });


        viewPager.setPageTransformer(compositePageTransformer);
        indicator = rootView.findViewById(R.id.mainCardsPagerIndicator);
        // The dots stay hidden while the pager holds a single page; appendImageToSlider shows them
        // from two images on.
        indicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // helpMenuItem is created hidden in onCreateOptionsMenu; the component handler calls
        // invalidateOptionsMenu, which brings the code here and shows it once a help URL exists.
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl()))
            helpMenuItem.setVisible(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(R.drawable.ic_info_outline_white_48dp);
        // The dark icon replaces the white one when the application uses inverted icons.
        if (application.isInvertedIcons())
            helpMenuItem.setIcon(R.drawable.outline_info_black_48dp);
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpMenuItem.setVisible(false);
        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // helpPageUrl is passed under the extra key "link"; onActivityResult does nothing
                // with request code 200 except reset the activity-started flag.
                Intent i = new Intent(getActivity(), MapLinkActivity.class);
                i.putExtra("link", helpPageUrl);
                startActivityForResult(i, 200);
                // Returning false leaves the click to the normal menu handling as well.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Removes the page under the cursor; when that was the last image, a placeholder is put back
     * so the list never becomes empty.
     */
    private void deleteCurrentImage() {
        int currentImage = viewPager.getCurrentItem();
        imageList.remove(currentImage);
        if (imageList.size() == 0) {
            imageList.add(new ImageItem(null));
            deleteImageButton.setVisibility(View.INVISIBLE);
            // only the empty placeholder is left, nothing to upload
            uploadButton.setEnabled(false);
        }
        // The adapter and indicator are rebuilt because the adapter was created around the list
        // before it changed.
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        indicator.setViewPager2(viewPager);
        if (imageList.size() == 1)
            indicator.setVisibility(View.INVISIBLE);

    }


    /**
     * Scales by densityDpi/160, the number of pixels per dp; for example 3 dp at 480 dpi gives 3 *
     * 3 = 9 pixels.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel; for example 9 pixels at 480 dpi gives 9 / 3 = 3 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }


    /**
     * Sends one image: curr is its 1-based position and all is the total, which decides whether
     * its answer shows the confirmation. Every text field goes as a plain form part, and the file
     * goes as an image/jpg part named "file" under its own file name.
     */
    private void doUpload(int curr, int all, File f) {
        RequestBody commentBody = RequestBody.create(MultipartBody.FORM, comment.getText().toString());
        RequestBody contactBody = RequestBody.create(MultipartBody.FORM, contact.getText().toString());
        RequestBody titleBody = RequestBody.create(MultipartBody.FORM, title.getText().toString());

        String latitudeText = "";
        String longitudeText = "";
        // With the switch off, both coordinates are sent as empty strings, so the parts are always
        // present.
        if (checkSendPosition.isChecked()) {
            latitudeText = latitude.toString();
            longitudeText = longitude.toString();
        }
        RequestBody latitudeBody = RequestBody.create(MultipartBody.FORM, latitudeText);
        RequestBody longitudeBody = RequestBody.create(MultipartBody.FORM, longitudeText);

        String uploadComponentRef = uploadComponent.getComponentRef();
        // A null reference becomes an empty string so the componentRef part is still sent.
        if (uploadComponentRef == null)
            uploadComponentRef = "";
        RequestBody componentRefBody = RequestBody.create(MultipartBody.FORM, uploadComponentRef);

        RequestBody idBody = RequestBody.create(MultipartBody.FORM, uploadComponent.getId());

        // Sent as decimal text; for example the third recipient goes as "2".
        RequestBody recipientBody = RequestBody.create(MultipartBody.FORM, String.valueOf(recipientIndex));


        RequestBody fileData = RequestBody.create(MediaType.parse("image/jpg"), f);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", f.getName(), fileData);


        // Arguments bind by position, so this order has to match the parameter order of
        // uploadImage. The screen may have been left meanwhile, so the toast uses the
        // application. The last image's success is confirmed; an error status is a failure.
        Tellavio.getTellavioAPI().uploadImage(filePart, commentBody, contactBody, titleBody, latitudeBody, longitudeBody, componentRefBody, idBody, recipientBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                application.showToast(application, t.getMessage(), Gravity.CENTER);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                } else if (curr == all) {
                    showUploadConfirmMessage();
                }
            }
        });

    }


    /**
     * Each doUpload call only enqueues its request, so the progress counts requests started, not
     * finished. With 3 images it goes 1, 2, 3; the confirm message follows the last image's answer.
     */
    public void onEventMainThread(StartUploadEvent e) {
        // Sets the progress maximum to imageList.size() before the loop reads it.
        showProgressbar();

        int count = 0;
        for (ImageItem i : imageList) {
            // Incremented before use, so positions run from 1 to size and match the maximum set in
            // showProgressbar.
            count++;
            doUpload(count, imageList.size(), i.getLocalImageFile());
            progressBar.setProgress(count);
        }

        // The upload button stays disabled until the confirmation or a new image enables it.
        hideProgressbar();

    }

    /**
     * Applies the server configuration posted from onViewCreated.
     */
    public void onEventMainThread(ResourceUploadComponent uc) {
        // Stored before the isAdded check, so doUpload, checkImageLimit and onPrepareOptionsMenu
        // can use it even when the styling below is skipped.
        uploadComponent = uc;
        if (!isAdded()) // in background
            return;

        application.showGlobalProgress(false);

        if (StringUtils.isNotBlank(uc.getBackgroundColor())) {
            // an unknown colour keeps the default background
            try {
                getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(uc.getBackgroundColor()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Everything in this try shares one catch, so a failing step skips the rest of the
        // colouring, while the label and setting steps after the block still run.
        if (StringUtils.isNotBlank(uc.getButtonTextColor())) {
            try {
                int color = Color.parseColor(uc.getButtonTextColor());
                cameraButton.setBackgroundTintList(ColorStateList.valueOf(color));
                imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(color));
                deleteImageButton.setBackgroundTintList(ColorStateList.valueOf(color));
                labelCamera.setTextColor(color);
                labelGallery.setTextColor(color);
                checkSendLabel.setTextColor(color);
                checkSendPosition.setTextColor(color);

                // The first matching state wins: a disabled switch is gray, an enabled checked
                // switch takes the component colour, and any other state is gray.
                int[][] states = {
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}              // default
                };

                int[] colors = {
                        Color.GRAY,
                        color,
                        Color.GRAY
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);

                checkSendPosition.setTrackTintList(colorStateList);
                checkSendPosition.setThumbTintList(colorStateList);
                uploadLabel.setTextColor(color);
                uploadButton.setBackgroundTintList(ColorStateList.valueOf(color));
                progressBar.setProgressTintList(ColorStateList.valueOf(color));

                // The pager background is cast to GradientDrawable. The last two arguments of
                // setStroke are dash width and dash gap, so the 3 dp border is dashed with 8 dp
                // segments and gaps.
                GradientDrawable border = (GradientDrawable) viewPager.getBackground();
                int borderWidth = (int) convertDpToPixel(3, application); // 3 dp to px
                float cornerSize = convertDpToPixel(8, application);
                border.setStroke(borderWidth, color, cornerSize, cornerSize);

                indicator.setDotsColor(color);
                indicator.setDotIndicatorColor(color);
                indicator.setStrokeDotsIndicatorColor(color);

            } catch (Throwable t) {
            }

        }
        if (StringUtils.isNotBlank(uc.getBackgroundImageUrl())) {
            application.getImageLoader().load(backgroundImage, uploadComponent.getBackgroundImageUrl(), false);
            backgroundImage.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isNotBlank(uc.getChooseCameraLabel())) {
            labelCamera.setText(uc.getChooseCameraLabel());
        }
        if (StringUtils.isNotBlank(uc.getChooseLibraryLabel())) {
            labelGallery.setText(uc.getChooseLibraryLabel());
        }
        if (StringUtils.isNotBlank(uc.getUploadLabel())) {
            uploadLabel.setText(uc.getUploadLabel());
        }
        if (StringUtils.isNotBlank(uc.getHtmlHelpUrl())) {
            helpPageUrl = uc.getHtmlHelpUrl();
        }
        if (StringUtils.isNotBlank(uc.getTitleLabel())) {
            title.setHint(uc.getTitleLabel());
        }
        // A non-blank profile name fills the title field itself, not just its hint.
        if (StringUtils.isNotBlank(uc.getProfileName())) {
            title.setText(uc.getProfileName());
        }
        if (StringUtils.isNotBlank(uc.getContactLabel())) {
            contact.setHint(uc.getContactLabel());
        }
        if (StringUtils.isNotBlank(uc.getCommentLabel())) {
            comment.setHint(uc.getCommentLabel());
        }
        if (uc.getImageScaleHeight() != null) {
            userScaleHeight = uc.getImageScaleHeight();
        }
        if (uc.getImageScaleWidth() != null) {
            userScaleWidth = uc.getImageScaleWidth();
        }
        if (uc.getImageCompression() != null) {
            userImageCompression = uc.getImageCompression();
        }
        // The position switch and its label are visible only when the component enables geo
        // tracking; INVISIBLE keeps their space in the layout.
        if (uc.isGeoTracking()) {
            checkSendPosition.setVisibility(View.VISIBLE);
            checkSendLabel.setVisibility(View.VISIBLE);
        } else {
            checkSendPosition.setVisibility(View.INVISIBLE);
            checkSendLabel.setVisibility(View.INVISIBLE);

        }
        if (StringUtils.isNotEmpty(uc.getProfileEMail()))
            contact.setText(uc.getProfileEMail());
        // The contact saved after the last successful upload is applied last, so it overrides the
        // profile e-mail set above.
        String readUserContact = Paper.book(componentRef).read("contact");
        if (readUserContact != null) {
            contact.setText(readUserContact);
        }

        // May be null; showUploadConfirmMessage then falls back to a default string.
        confirmMessage = uc.getConfirmtext();
        // Causes onPrepareOptionsMenu to run again, which shows the help item once a help URL is
        // known.
        getActivity().invalidateOptionsMenu();
    }


    /**
     * Asks for both location permissions when either is missing; only when both are granted is a
     * RequestLocationEvent posted. No event is posted in the other branch.
     */
    private void requestLocation() {
        if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            EasyPermissions.requestPermissions(getActivity(), "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                    LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            application.getEventBus().post(new RequestLocationEvent(true));
        }
    }

    /**
     * Swaps the upload button for the progress bar; the maximum equals the number of list entries,
     * one step per doUpload call.
     */
    private void showProgressbar() {
        uploadButton.setVisibility(View.GONE);
        uploadLabel.setVisibility(View.INVISIBLE);
        uploadButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(imageList.size());
    }

    private void hideProgressbar() {


        // The caller is the main-thread event handler, and runOnUiThread runs the block right away
        // on that thread, so the bar disappears as soon as the loop has queued all requests.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setVisibility(View.VISIBLE);
                uploadLabel.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
            }
        });


    }


    private void stopLocationTracking() {
        application.getEventBus().post(new StopLocationTrackingEvent());
    }

    /**
     * Returns false while only the placeholder is present. Otherwise it returns true once the list
     * size equals the component's maximum; for example with a maximum of 3, the fourth camera or
     * gallery request shows the limit dialog.
     */
    private boolean checkImageLimit() {
        if (imageList.get(0).getLocalImageFile() == null)
            return false;
        if (imageList.size() == uploadComponent.getMaxImages())
            return true;
        return false;
    }

    /**
     * Shows a dialog that only has an OK button, which dismisses it.
     */
    private void showImageLimitDialog() {
        DialogHelper dh = new DialogHelper();
        dh.showSingle(getActivity(), "Info", null, getString(R.string.resource_upload_image_limit_reached), "OK", new DialogClickCallback() {
            @Override
            public void click(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });

    }

    private void pickImage() {
        if (checkImageLimit()) {
            showImageLimitDialog();
            return;
        }

        // The gallery needs write access to external storage; without it, only the permission
        // request is made and no picker opens.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent galleryIntent = CameraHelper.createGalleryIntent(componentRef);
            // Marks that an external activity is running; onActivityResult clears the flag again.
            application.setActivityStarted(true);
            startActivityForResult(galleryIntent, GALLERY_RESULT);
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), EXT_STORAGE_PERMISSION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    private void openCamera() {
        if (checkImageLimit()) {
            showImageLimitDialog();
            return;
        }

        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The target file is created here and recorded in lastImageFile, which
            // onActivityResult uses when the camera returns.
            File imageFile = getNextImageFile();
            // The authority must equal the package name plus ".fileprovider" so that FileProvider
            // can find the provider declared for this app.
            Uri image = FileProvider.getUriForFile(getActivity(), application.getPackageName() + ".fileprovider", imageFile);
            Intent cameraIntent = CameraHelper.createCameraIntent(componentRef, image);
            application.setActivityStarted(true);
            startActivityForResult(cameraIntent, CAMERA_RESULT);
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), CAMERA_PERMISSION, Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


    }

    /**
     * Files go into a cache subfolder named after componentRef; if that folder cannot be created
     * the error is ignored and the returned File is still used.
     */
    private File getNextImageFile() {
        File imageCacheFolder = new File(application.getCacheDir(), componentRef);
        if (!imageCacheFolder.exists()) {
            try {
                FileUtils.forceMkdir(imageCacheFolder);
            } catch (Throwable e) {
                // cant create cache dir
            }
        }
        // The name is the current time in milliseconds plus ".jpg", so two calls within the same
        // millisecond produce the same name.
        String fileName = System.currentTimeMillis() + ".jpg";
        return lastImageFile = new File(imageCacheFolder, fileName);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent resultIntent) {
        // Cleared first for every request code, including the help activity's 200.
        application.setActivityStarted(false);
        try {
            if (requestCode == GALLERY_RESULT) {
                final File f = getNextImageFile();
                // The picked content is copied into a cache file first, so the rotation can be
                // read from a real path and the decoder can open the copy through the stream
                // provider.
                FileUtils.copyInputStreamToFile(application.getContentResolver().openInputStream(resultIntent.getData()), f);
                CameraHelper.StreamProvider provider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return FileUtils.openInputStream(f);
                    }
                };
                // The rotation is read from the copy's metadata before decoding; for example 90
                // rotates the decoded bitmap a quarter turn, which swaps its width and height.
                int angle = CameraHelper.getImageRotation(f.getAbsolutePath());
                Bitmap bitmap = CameraHelper.decodeSampledBitmapFromStream(provider, userScaleWidth, userScaleHeight);
                if (angle != 0) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(angle);

                    // The true argument turns on filtering while the pixels are rotated.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // The scaled, upright bitmap overwrites the copied file at the configured quality,
                // so the file that gets uploaded is the processed one.
                CameraHelper.compressToFile(bitmap, f, userImageCompression);
                appendImageToSlider(f);

            }
            if (requestCode == CAMERA_RESULT) {
                // CameraHelper works on the file the camera wrote through the FileProvider URI,
                // using the same size and quality settings as the gallery path.
                CameraHelper.processCameraResult(lastImageFile, userScaleWidth, userScaleHeight, userImageCompression);
                appendImageToSlider(lastImageFile);
            }


        } catch (Exception e) {
            // Any failure in either path is only logged; the image is not added and the user sees
            // no message.
            Log.e("ResourceUploadFragment", "problem", e);
        }

    }

    /**
     * Adds a processed image as the last page and enables the upload button; for example
     * [placeholder] becomes [new], while [a] becomes [a, new] and shows the dots.
     */
    void appendImageToSlider(File newImage) {

        // The placeholder is dropped only when it is the sole entry, so it never ends up in the
        // middle of real images.
        if (imageList.size() == 1 && imageList.get(0).getLocalImageFile() == null)
            imageList.clear();
        imageList.add(new ImageItem(newImage));
        viewPager.setAdapter(new ImagePagerAdapter(imageList));
        indicator.setViewPager2(viewPager);
        if (imageList.size() > 1)
            indicator.setVisibility(View.VISIBLE);
        deleteImageButton.setVisibility(View.VISIBLE);
        // Scrolls with animation to the new last page so that the added image is visible.
        viewPager.setCurrentItem(imageList.size() - 1, true);
        uploadButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locks the activity to portrait every time this screen resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Runs after the last image's request succeeds: re-enables the upload button, clears title and
     * comment but keeps contact, and leaves the image list as it is.
     */
    private void showUploadConfirmMessage() {
        uploadButton.setEnabled(true);
        if (confirmMessage == null)
            confirmMessage = application.getString(R.string.resourceuploadfragment_confirm);
        application.showToast(application, confirmMessage, Gravity.CENTER);
        comment.setText("");
        title.setText("");
        // remember contact for the next upload
        Paper.book(componentRef).write("contact", contact.getText().toString());

    }


    /**
     * Stores the first fix and stops tracking right away, so each time the switch is turned on,
     * one position is taken.
     */
    public void onEventMainThread(LocationUpdateEvent update) {
        if (!isAdded()) // in background
            return;

        application.showToast(getActivity(), "Position bestimmt", Gravity.CENTER);
        latitude = update.location.getLatitude();
        longitude = update.location.getLongitude();
        stopLocationTracking();

    }

    /**
     * Marker event with no data, posted by the upload button and handled by
     * onEventMainThread(StartUploadEvent).
     */
    static class StartUploadEvent {

    }

}
