/*
 * Tests uploads of the "fanfoto" component, with native graphics so that bitmaps are really
 * decoded, scaled and re-encoded. The multi-image uploader is reached via the drawer or
 * SelectComponentEvent, and ResourceUploadFragment is placed directly by show. Helpers play the
 * outside parties: camera, gallery, permission screen and recipient dialog. Results are checked on
 * the uploads that BackendServer.state() records, on toasts and on the form. Two tests cover
 * FileShare's upload call and DialogHelper's dialogs.
 */
package de.lorvenix.gba.component;

import static android.Manifest.permission.*;
import static de.lorvenix.AppTestSupport.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.*;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import com.afollestad.materialdialogs.*;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.model.interfaces.*;

import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.*;

import javax.imageio.ImageIO;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.fileshare.FileRef;
import de.lorvenix.gba.component.imageupload.MultiImageUploaderFragment;
import de.lorvenix.gba.event.*;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.stubs.BackendServer;
import de.tellavio.DialogHelper;
import de.tellavio.api.FileShare;
import io.paperdb.Paper;
import okhttp3.*;

/** Uploads of the "fanfoto" component; camera, gallery and permission screen answer as the host would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadTest {

    @Rule
    public final ExternalResource server = AppTestSupport.server();

    /**
     * The extra key under which the permission request intent carries the requested names, and
     * under which the result hands them back.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * The application Robolectric created for the test, cast to the app's own class.
     */
    private final GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
    /**
     * Records the startListener flag of each RequestLocationEvent, in order. It is filled only
     * while this test instance is registered on the bus.
     */
    private final List<Boolean> locationRequests = new ArrayList<>();

    /**
     * Public, so that EventBus 2 finds it when this test object is registered.
     */
    public void onEvent(RequestLocationEvent e) {
        locationRequests.add(e.startListener);
    }

    @Test
    public void multiUploaderSendsEachImageWithTheFormToTheChosenRecipient() throws Exception {
        // With every permission granted up front, the only activities started for results are
        // camera, gallery and help.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        app.getEventBus().register(this);
        MainActivity4 main = AppTestSupport.startApp();
        // setSelection with true runs the item's click handling, which opens the uploader in
        // content_frame.
        for (IDrawerItem<?, ?> item : main.drawer.getDrawerItems()) {
            if (((Nameable<?>) item).getName().getText().toString().equals("Fan-Foto senden")) main.drawer.setSelection(item, true);
        }
        settle();
        View v = ((MultiImageUploaderFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getView();
        EditText title = v.findViewById(R.id.uploadImageTitle), comment = v.findViewById(R.id.uploadImageComment);
        // The hint, camera label, contact prefilled from the component and GPS switch visibility
        // are compared in one string. The trailing 0 is View.VISIBLE.
        assertEquals("Titel Kamera fan@skyliners.example 0", title.getHint() + " " + text(v, R.id.resource_upload_label_camera) + " "
                + text(v, R.id.uploadImageContact) + " " + v.findViewById(R.id.resource_upload_gps).getVisibility());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        ((MenuItemImpl) menu.getItem(menu.size() - 1)).invoke();
        // The help activity gets the stub server's help page in its "link" extra.
        assertEquals("http://127.0.0.1:8089/pages/upload-help.html", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("link"));

        click(v, R.id.resource_upload_camera_button);
        // A 2000x1000 picture tagged as rotated by 90 degrees.
        takePicture(main, 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        click(v, R.id.resource_upload_gallery_button);
        File picked = pickImage(main);
        click(v, R.id.resource_upload_gallery_button);
        pickImage(main);
        click(v, R.id.resource_upload_camera_button);
        // One camera picture and two gallery picks are in the list, so a fourth add opens the
        // limit dialog instead of the camera.
        assertEquals(main.getString(R.string.resource_upload_image_limit_reached), dialogMessage());
        // Deleting one leaves two images, which the upload set below shows to be one camera
        // picture and one gallery pick.
        click(v, R.id.deleteImageButton);
        click(v, R.id.uploadImageButton);
        // Without a title, the upload stops at a toast.
        assertEquals(main.getString(R.string.resourceuploadfragment_insert_title), ShadowToast.getTextOfLatestToast());
        title.setText("Auswärtssieg");
        comment.setText("Tribüne");
        ((CompoundButton) v.findViewById(R.id.resource_upload_gps)).setChecked(true);
        assertEquals(List.of(true), locationRequests);
        click(v, R.id.uploadImageButton);
        // With GPS on but no fix yet, the upload stops at a dialog.
        assertEquals(main.getString(R.string.resource_upload_gps_unknown), dialogMessage());
        Location location = new Location("gps");
        location.setLatitude(50.11);
        location.setLongitude(8.68);
        // The fix the uploader waits for. Its coordinates show up in the form fields.
        app.getEventBus().post(new LocationUpdateEvent(location));
        click(v, R.id.uploadImageButton);
        // Index 1 is the recipient labelled "Fanclub".
        chooseRecipient(1);

        Set<String> images = new HashSet<>();
        // Each image is a separate upload, and each carries the full form.
        for (JsonObject u : uploads(2)) {
            assertEquals("{comment:Tribüne,contact:fan@skyliners.example,title:Auswärtssieg,latitude:50.11,longitude:8.68,"
                    + "componentRef:fanfoto,id:upload-fanfoto,recipient:1} Fanclub", fields(u));
            images.add(image(u));
        }
        // scaled into 1280 x 1280, the camera's picture turned upright by its EXIF angle, recompressed at quality 80
        ByteArrayOutputStream q80 = new ByteArrayOutputStream();
        BitmapFactory.decodeStream(new FileInputStream(picked)).compress(Bitmap.CompressFormat.JPEG, 80, q80);
        // The camera picture is 2000x1000, which turned upright is 1000x2000. Fitting it into 1280
        // gives the scale 1280/2000 = 0.64, so the result is 640x1280. The 800x600 pick already
        // fits, so only its byte count changes, to that of the same file recompressed at quality
        // 80.
        assertEquals(Set.of("640x1280", "800x600 " + q80.size()), images);
        // The progress bar reads 2 after the two images are sent.
        assertEquals(2, ((ProgressBar) v.findViewById(R.id.uploadProgress)).getProgress());
        assertEquals("Danke! Deine Fotos sind bei uns angekommen.", ShadowToast.getTextOfLatestToast());
        // A successful upload clears title and comment.
        assertEquals("", title.getText().toString() + comment.getText());
        click(v, R.id.deleteImageButton);
        click(v, R.id.deleteImageButton);
        // With both images deleted, the pager still reports one item, and upload is disabled.
        assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) v.findViewById(R.id.imagesViewPager)).getAdapter().getItemCount());
        assertFalse(v.findViewById(R.id.uploadImageButton).isEnabled());
    }

    @Test
    public void oneImageFormRetriesThePickOncePermittedAndSendsTheLastImage() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        View v = show(main, new ResourceUploadFragment());
        // With no image chosen, the upload stops at a toast.
        click(v, R.id.uploadImageButton);
        assertEquals(main.getString(R.string.resourceuploadfragment_select_image), ShadowToast.getTextOfLatestToast());
        click(v, R.id.resource_upload_gallery_button);
        // No permission was granted, so the gallery tap first opens the permission screen with
        // this request code. Granting it makes the fragment retry the pick, and pickImage then
        // finds the gallery intent.
        grantLater(main, 9665);
        pickImage(main);
        click(v, R.id.resource_upload_camera_button);
        grantLater(main, 9765);
        // A 3000x2000 picture rotated by 270 degrees becomes 2000x3000 upright. Scaling by
        // 1280/3000 makes it 853x1280, with the width rounded down. This one-image form keeps only
        // this last image.
        takePicture(main, 3000, 2000, ExifInterface.ORIENTATION_ROTATE_270);
        EditText title = v.findViewById(R.id.uploadImageTitle), comment = v.findViewById(R.id.uploadImageComment);
        title.setText("Heimspiel");
        ((EditText) v.findViewById(R.id.uploadImageContact)).setText("ultra@fans.example");
        click(v, R.id.uploadImageButton);
        // With a title but no comment, the upload stops at a different toast.
        assertEquals(main.getString(R.string.resourceuploadfragment_insert_comment), ShadowToast.getTextOfLatestToast());
        comment.setText("Choreo");
        click(v, R.id.uploadImageButton);
        chooseRecipient(0);

        JsonObject u = uploads(1).get(0);
        // No location was requested, so latitude and longitude stay empty. Recipient 0 is labelled
        // "Redaktion".
        assertEquals("{comment:Choreo,contact:ultra@fans.example,title:Heimspiel,latitude:,longitude:,componentRef:fanfoto,id:upload-fanfoto,recipient:0} Redaktion", fields(u));
        assertEquals("upload.jpg 853x1280", u.get("fileName").getAsString() + " " + image(u));
        assertEquals("Danke! Deine Fotos sind bei uns angekommen.", ShadowToast.getTextOfLatestToast());
        // The Paper key "fanfoto" names the image file kept for the form, and it is deleted after
        // a successful upload.
        assertFalse(new File(Paper.<String>get("fanfoto")).exists());
        assertEquals("", title.getText().toString() + comment.getText());
        // the contact kept for the component fills its next form
        assertEquals("ultra@fans.example", text(show(main, new MultiImageUploaderFragment()), R.id.uploadImageContact));
    }

    @Test
    public void multiUploaderKeepsItsImagesOverTheBackStackAndItsFormWhenTheServerRefuses() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        MainActivity4 main = AppTestSupport.startApp();
        // Opens the multi-image uploader for "fanfoto", then replaces it with "news" and pops back
        // to the same fragment instance.
        app.getEventBus().post(new SelectComponentEvent("fanfoto"));
        settle();
        Fragment multi = main.getFragmentManager().findFragmentById(R.id.content_frame);
        app.getEventBus().post(new SelectComponentEvent("news"));
        settle();
        main.onBackPressed(); // its view is made again
        settle();
        // The instance from before the back stack change now has a new view, and the images and
        // form are reached through it.
        View v = multi.getView();
        send(main, v, "Heimspiel");
        chooseRecipient(0);
        assertEquals("Danke! Deine Fotos sind bei uns angekommen.", ShadowToast.getTextOfLatestToast());
        // Exactly one upload reached the server.
        uploads(1);

        refused(main, v);

        // Reselecting the withdrawn component leaves both add buttons disabled.
        app.getEventBus().post(new SelectComponentEvent("fanfoto")); // its component no longer loads
        settle();
        v = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertFalse(v.findViewById(R.id.resource_upload_camera_button).isEnabled() || v.findViewById(R.id.resource_upload_gallery_button).isEnabled());
    }

    @Test
    public void oneImageFormEndsAnUploadLeftBehindAndKeepsItsFormWhenRefused() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        MainActivity4 main = AppTestSupport.startApp();
        View v = show(main, new ResourceUploadFragment());
        send(main, v, "Heimspiel");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).commitNow(); // left while it is sent
        settle();
        assertEquals("Danke! Deine Fotos sind bei uns angekommen.", ShadowToast.getTextOfLatestToast());
        // Even though the form was left, the success toast appears and the kept image file is
        // deleted.
        assertFalse(new File(Paper.<String>get("fanfoto")).exists());

        v = show(main, new ResourceUploadFragment());
        refused(main, v);
        // A refused upload keeps the image file for the form.
        assertTrue(new File(Paper.<String>get("fanfoto")).exists());

        v = show(main, new ResourceUploadFragment()); // its component no longer loads
        assertFalse(v.findViewById(R.id.uploadImageButton).isEnabled());
        // The form of the withdrawn component can't upload, and no progress spinner is left
        // showing.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.progress_spinner).getVisibility());
    }

    /** Picks an image, fills title and comment and taps upload (the contact is the component's). */
    private static void send(Activity main, View v, String title) throws Exception {
        click(v, R.id.resource_upload_gallery_button);
        pickImage(main);
        ((EditText) v.findViewById(R.id.uploadImageTitle)).setText(title);
        ((EditText) v.findViewById(R.id.uploadImageComment)).setText("Choreo");
        // No contact is typed, so the form relies on the one the component supplies.
        click(v, R.id.uploadImageButton);
    }

    /** With its component withdrawn the server refuses the upload: the form stays as filled. */
    private static void refused(Activity main, View v) throws Exception {
        // After the withdrawal, the stub server answers this component's upload with 404.
        AppTestSupport.withdraw("fanfoto");
        send(main, v, "Auswärts");
        chooseRecipient(0);
        // The toast shows the HTTP status line of the failed call.
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("Auswärts", text(v, R.id.uploadImageTitle));
    }

    @Test
    public void fileShareUploadReturnsTheFileRefTheServerMade() throws Exception {
        // Calls the Retrofit API directly with a bearer header. The response body is read as the
        // FileRef the server created.
        FileRef ref = FileShare.Companion.getInstance(app).getAPI().uploadFile("Bearer wt-musterhandy",
                MultipartBody.Part.createFormData("file", "liste.txt", RequestBody.create(null, "Fanclub"))).execute().body();
        // The first file record the stub server keeps.
        JsonObject kept = BackendServer.state().getAsJsonArray("fileShare").get(0).getAsJsonObject();
        assertEquals("f1 liste.txt http://127.0.0.1:8089/fileshare/files/f1", ref.getId() + " " + ref.getName() + " " + ref.getUrl());
        // The size 7 is the byte length of "Fanclub" in the multipart part, and the authorization
        // header arrives unchanged.
        assertEquals("Bearer wt-musterhandy 7", kept.get("authorization").getAsString() + " " + kept.get("size"));
    }

    @Test
    public void dialogHelperShowsEachDialogAndHandsOnTheChoice() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogHelper helper = new DialogHelper();
        List<String> got = new ArrayList<>();
        // Each show call is followed by a press on the newest dialog, so the callbacks land in got
        // in call order.
        helper.showSingle(a, "Info", null, "Hinweis", "OK", d -> got.add("single"));
        press(WhichButton.POSITIVE);
        helper.showYesNoDialog(a, "Frage", null, null, "Ja", "Nein", d -> got.add("ja"), d -> got.add("nein"));
        press(WhichButton.NEGATIVE);
        helper.showCustomViewDialog(a, "Eigene", null, null, new TextView(a), "OK", "Abbrechen", d -> got.add("custom"), d -> got.add("abbrechen"));
        press(WhichButton.POSITIVE);
        // With no custom view but a message, the dialog still shows and the positive callback
        // runs.
        helper.showCustomViewDialog(a, "Ohne Ansicht", null, "Text", null, "OK", "Abbrechen", d -> got.add("ohne"), d -> got.add("abbrechen"));
        press(WhichButton.POSITIVE);
        helper.showPinDialog(a, "PIN", null, null, text -> got.add("pin " + text));
        // The text in the input field is what the PIN callback receives.
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("1234");
        press(WhichButton.POSITIVE);
        // Index 1 starts preselected. The neutral button leads to all three items being reported,
        // and TreeSet sorts them so the check doesn't depend on order.
        helper.showMultiChoiceDialog(a, "Themen", null, null, List.of("Spiele", "Tickets", "Fanclub"), List.of(1), "Fertig",
                (d, indices, items) -> got.add("multi " + new TreeSet<>(items)));
        press(WhichButton.NEUTRAL);
        press(WhichButton.POSITIVE);
        // The classic single-choice dialog is an AlertDialog list, so chooseRecipient can tap it.
        // Index 1 hands back "Fanclub".
        helper.showSingleChoiceDialogClassic(a, "Empfänger", null, "", List.of("Redaktion", "Fanclub"), (d, i, text) -> got.add(i + " " + text));
        chooseRecipient(1);
        assertEquals(List.of("single", "nein", "custom", "ohne", "pin 1234", "multi [Fanclub, Spiele, Tickets]", "1 Fanclub"), got);
    }

    private static void press(WhichButton button) {
        // The newest dialog must be a MaterialDialog, or the cast fails.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), button).performClick();
    }

    private static void chooseRecipient(int index) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        settle();
    }

    private static String dialogMessage() {
        // Reads the message TextView from the newest dialog's window.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.afollestad.materialdialogs.R.id.md_text_message);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
    }

    /**
     * Places the fragment in content_frame with the "fanfoto" component as its argument.
     */
    private static View show(MainActivity4 main, Fragment fragment) throws Exception {
        Bundle args = new Bundle();
        args.putString("componentRef", "fanfoto");
        fragment.setArguments(args);
        // commit is asynchronous, so the settle that follows is needed before getView returns the
        // view.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        settle();
        return fragment.getView();
    }

    /** The permission screen: the user grants what the activity asked for (nothing else was started before). */
    private void grantLater(Activity main, int code) throws Exception {
        // Must be the next activity started for a result, or the request code check fails.
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(code, asked.requestCode);
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        // Granting on the shadow application makes the permission checks that follow succeed.
        shadowOf(app).grantPermissions(names);
        // The results array is all zeros, which is PERMISSION_GRANTED for every name.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        settle();
    }

    /** The camera writes into the FileProvider file of EXTRA_OUTPUT (content://de.lorvenix.fileprovider/cache/...). */
    private static void takePicture(Activity main, int width, int height, int orientation) throws Exception {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path starts with "/cache/". The rest is resolved in the cache directory, where
        // the JPEG is written before the result is delivered.
        jpeg(new File(main.getCacheDir(), output.getPath().substring("/cache/".length())), width, height, orientation);
        // As with a real camera that was given EXTRA_OUTPUT, the result carries no data.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
    }

    private static File pickImage(Activity main) throws Exception {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The gallery image is a fresh 800x600 temp file with normal orientation.
        File picked = jpeg(File.createTempFile("gallery", ".jpg"), 800, 600, ExifInterface.ORIENTATION_NORMAL);
        // The pick hands back a file URI in the result intent's data.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        return picked;
    }

    private static File jpeg(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeding Random with the width makes the pixels the same on every run. The OR forces full
        // alpha so every pixel is opaque.
        bitmap.setPixels(new Random(width).ints(width * height).map(c -> c | 0xFF000000).toArray(), 0, width, 0, 0, width, height);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is written after compressing, since Bitmap.compress writes no EXIF
        // orientation.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static List<JsonObject> uploads(int count) {
        JsonArray uploads = BackendServer.state().getAsJsonArray("uploads");
        // Fails unless the server recorded exactly count uploads.
        assertEquals(count, uploads.size());
        List<JsonObject> list = new ArrayList<>();
        uploads.forEach(u -> list.add(u.getAsJsonObject()));
        return list;
    }

    private static String fields(JsonObject upload) {
        // The fields JSON has its quotes stripped, and the recipient label is appended after a
        // space.
        return upload.get("fields").toString().replace("\"", "") + " " + upload.get("recipientLabel").getAsString();
    }

    private static String image(JsonObject upload) throws IOException {
        File file = new File(upload.get("path").getAsString());
        java.awt.image.BufferedImage image = ImageIO.read(file);
        // ImageIO reads the stored file on the JVM side. The byte length is appended only for
        // 800-wide images, which here means the gallery pick.
        return image.getWidth() + "x" + image.getHeight() + (image.getWidth() == 800 ? " " + file.length() : "");
    }
}
