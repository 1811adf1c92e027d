/*
 * Shows the user's profile page in a WebView and lets the user link this device to a profile with
 * an activation code. onActivityCreated loads the profile component through the Tellavio API and
 * posts it on the event bus. The ProfileComponent handler then refreshes the menu and loads the
 * component's dynamic page URL. The scan menu item is shown only when code activation is on and
 * this device is not yet among the profile's device IDs. A scan result arriving as an IntentResult
 * event, or a ProfileActivationRequest event, sends the code to associateProfileByCode. As a
 * WebViewContainer the fragment is configured by WebViewCofigurer, and it supplies no context
 * cookies.
 */
package de.tellavio.component.member;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelper;
import de.tellavio.api.ProfileComponent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewCofigurer;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileFragment extends GbaFragment implements WebViewContainer {

    /**
     * Set in onViewCreated; stays null before that.
     */
    private WebView       webView;
    /**
     * Created in onCreateOptionsMenu; its visibility is decided in onPrepareOptionsMenu.
     */
    private MenuItem      scanItem;
    /**
     * Null until the profile load succeeds; later read to decide scan visibility and re-posted
     * after a code activation.
     */
    private ProfileComponent profileComponent;

    /**
     * The global progress indicator is cleared on both success and failure; only a successful body
     * is stored and posted, which reaches onEventMainThread(ProfileComponent). Fragments pass
     * through onViewCreated before onActivityCreated, so webView is already set when the
     * asynchronous result arrives.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application.showGlobalProgress(true);
        Tellavio.getTellavioAPI().loadProfileComponent(componentRef).enqueue(new Callback<ProfileComponent>() {
            @Override
            public void onResponse(final Call<ProfileComponent> call, final Response<ProfileComponent> response) {
                application.showGlobalProgress(false);
                if (response.isSuccessful()) {
                    profileComponent = response.body();
                    application.getEventBus().post(profileComponent);
                }
            }

            @Override
            public void onFailure(final Call<ProfileComponent> call, final Throwable t) {
                application.showGlobalProgress(false);
            }
        });

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout has to contain profile_webview, which onViewCreated looks up.
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Add the menu item to the parent Toolbar
        scanItem = menu.add("Scan")
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                startScan();
                return true;
            }
        });
        // The item starts hidden; onPrepareOptionsMenu decides whether it is shown.
        scanItem.setIcon(R.drawable.qrcode_scan);
        scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        scanItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the item first, so every early return leaves it hidden.
        scanItem.setVisible(false);
        if (profileComponent == null) {
            return;
        }
        if (!profileComponent.isCodeActivation()) {
            return;
        }

        // Shown when the profile, its device ID list, or this device's ID in that list is missing.
        // For example, with device IDs [A, B] and this device C the item is shown, while this
        // device A keeps it hidden.
        if (profileComponent.getUserProfile() == null || profileComponent.getUserProfile().getDeviceIds() == null || !profileComponent.getUserProfile().getDeviceIds().contains(application.getDeviceId_2())) {
            scanItem.setVisible(true);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.profile_webview);
        // Passes this fragment as the WebViewContainer, so the configurer calls getWebView and
        // getContextCookies; webView must be assigned first.
        WebViewCofigurer.configureWebViewWithDefaults(getActivity(), this);
    }

    /**
     * Invalidating the menu re-runs onPrepareOptionsMenu so the scan item follows the new
     * component; then the component's dynamic page is loaded.
     */
    public void onEventMainThread(ProfileComponent profileComponent) {
        getActivity().invalidateOptionsMenu();

        webView.loadUrl(profileComponent.getDynamicPageUrl());
    }

    /**
     * Scans QR codes only, using a portrait capture activity, with a beep and no prompt text.
     */
    public void startScan() {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setPrompt("");
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Ignores the event when the fragment is detached, when the scan returned no contents, or when
     * SpecialUrlHandler.lastQRActivator is "script". Otherwise the scanned text is sent as the
     * activation code, together with the app ID and device ID.
     */
    public void onEventMainThread(IntentResult result) {
        if (!isAdded()) {
            return;
        }
        if (result.getContents() == null) {
            return;
        }
        if ("script".equals(SpecialUrlHandler.lastQRActivator)) {
            return;
        }
        String data = result.getContents();
        final UserProfile userProfile = new UserProfile();
        userProfile.setActivationCode(data);

        Tellavio.getTellavioAPI().associateProfileByCode(userProfile, application.getAppId(), application.getDeviceId_2()).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(final Call<UserProfile> call, final Response<UserProfile> response) {
                application.showGlobalProgress(false);
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    // A successful association only shows a confirmation dialog; the profile is
                    // not reloaded here.
                    new DialogHelper().showSingle(getActivity(), "Hinweis", R.drawable.baseline_account_circle_black_48dp, getString(R.string.userprofile_qr_code_activation_success), "OK", new DialogClickCallback() {
                        @Override
                        public void click(final MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    try {
                        // Error bodies are parsed as JSON and their "message" field is shown;
                        // {"message":"X"} gives the toast X. A missing body, invalid JSON or an
                        // absent message all throw into the catch, which shows the generic
                        // activation_error_qr text.
                        String jsonStr = response.errorBody().string();
                        Gson gson = new GsonBuilder().create();
                        HashMap<String, Object> map = gson.fromJson(jsonStr, HashMap.class);
                        application.showToast(getActivity(), map.get("message").toString(), Gravity.BOTTOM);
                    } catch (Exception e) {
                        application.showToast(application, application.getString(R.string.activation_error_qr), Gravity.BOTTOM);
                    }
                }
            }

            @Override
            public void onFailure(final Call<UserProfile> call, final Throwable t) {
                application.showGlobalProgress(false);
            }
        });
    }



    /**
     * Sends a code delivered as an event instead of a scan, with no dialog and no detach check. On
     * success the current profileComponent is posted again, so the ProfileComponent handler
     * refreshes the menu and reloads the page.
     */
    public void onEventMainThread(ProfileActivationRequest activationRequest) {
        final UserProfile userProfile = new UserProfile();
        userProfile.setActivationCode(activationRequest.activationCode);

        Tellavio.getTellavioAPI().associateProfileByCode(userProfile, application.getAppId(), application.getDeviceId_2()).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(final Call<UserProfile> call, final Response<UserProfile> response) {
                application.showGlobalProgress(false);
                if (response.isSuccessful()) {
                    application.getEventBus().post(profileComponent);
                } else {
                    try {
                        String jsonStr = response.errorBody().string();
                        Gson gson = new GsonBuilder().create();
                        HashMap<String, Object> map = gson.fromJson(jsonStr, HashMap.class);
                        application.showToast(getActivity(), map.get("message").toString(), Gravity.BOTTOM);
                    } catch (Exception e) {
                        application.showToast(application, application.getString(R.string.activation_error_qr), Gravity.BOTTOM);
                    }
                }
            }

            @Override
            public void onFailure(final Call<UserProfile> call, final Throwable t) {
                application.showGlobalProgress(false);
            }
        });
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    /**
     * HTTP authentication requests forwarded by the configurer's client are not acted on here.
     */
    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

    }

    @Override
    public List<String> getContextCookies() {
        // Null makes WebViewCofigurer skip its context-cookie step.
        return null;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

}
