/*
 * Shows the app version, the device PIN, a support mail button and an optional app-switch control,
 * and runs admin activation by scanning a QR code. It posts a LoadComponentEvent for DeviceInfo,
 * and the answer comes back in onEventMainThread, which fills the PIN and admin-mode label. The
 * admin button starts a portrait QR scan, and the scanned text is used as the token for a chain of
 * GraphQL calls: who-am-i, then the project specification, then either assigning this device as
 * admin, resetting a preview app, or creating a temporary user and asking for an app switch.
 * Network callbacks may come after the fragment has left its activity, so UI steps check isAdded
 * first.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.exception.ApolloException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.AppSwitchRequest;
import de.tellavio.AssignAdminDeviceMutation;
import de.tellavio.CreateTemporaryUserMutation;
import de.tellavio.CurrentProjectSpecificationQuery;
import de.tellavio.WhoamiQuery;
import de.tellavio.api.TellavioGraphQLAPI;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.Build;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpFragment extends GbaFragment{
	private String user;
	private String pass;
	/**
	 * Null until the DeviceInfo event arrives; the mail button does nothing until then.
	 */
	private DeviceInfo deviceInfo;

	public HelpFragment(){
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false); 
        // Asks for DeviceInfo through the event bus; the answer is delivered to onEventMainThread.
        application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));
        ((TextView)getView().findViewById(R.id.helpcomponent_revision)).setText(getString(R.string.helpfragment_app_version)+" "+application.getAppVersion()+" "+Build.getBuildInfo());
        getView().findViewById(R.id.helpcomponet_email_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(deviceInfo==null) return; // PIN and device id not loaded yet
				// The subject carries app name, PIN and device id so a support request can be
				// matched to this device.
				throwEmailIntent(getString(R.string.helpfragment_app_problem_message)+" * App: "+application.getAppName()+" * PIN: "+deviceInfo.getPin()+" * "+deviceInfo.getDeviceId()+" *");
			}
		});
        
        showAppSwitch();
        
        getView().findViewById(R.id.helpcomponet_admin_switch).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				adminLogin();
			}
		});
    }

	/**
	 * Skipped once the fragment is detached, because getView would then be null.
	 */
	public void onEventMainThread(DeviceInfo deviceInfo){
		if(!isAdded()){
			return;
		}
		this.deviceInfo=deviceInfo;
		TextView adminModeTV=getView().findViewById(R.id.helpcomponent_admin_mode);
		// The label follows the application's current admin mode every time DeviceInfo arrives,
		// including the reload posted by loginSuccess.
		if(application.isAdminMode()){
			adminModeTV.setVisibility(View.VISIBLE);
		} else {
			adminModeTV.setVisibility(View.GONE);
		}
		((TextView)getView().findViewById(R.id.helpcomponent_pin)).setText(this.deviceInfo.getPin());
	}
	
	/**
	 * The result of this scan reaches onActivityResult through the fragment, because the
	 * integrator is built with forFragment.
	 */
	private void adminLogin(){
		IntentIntegrator integrator = IntentIntegrator.forFragment(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setCaptureActivity(CaptureActivityPortrait.class);
		integrator.setPrompt("Bitte zentrieren Sie den Aktivierungscode");
		integrator.setBeepEnabled(true);
		integrator.initiateScan();
	}
	
	/**
	 * Collects user name and password from a dialog and passes them to tryLoginAs; the text fields
	 * are read only when OK is tapped.
	 */
	private void adminLoginOld(){
		 // Get the layout inflater
		final View dialogView;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.adminsignindialog, null);
        builder.setView(dialogView);
        builder.setPositiveButton(getText(R.string.admin_sign_in_dialog_button_ok), new DialogInterface.OnClickListener(){
        	@Override
            public void onClick(DialogInterface dialog, int id) {
        		EditText passwordTF=dialogView.findViewById(R.id.admin_sign_in_dialog_password);
            	EditText userTF=dialogView.findViewById(R.id.admin_sign_in_dialog_username);
            	user=userTF.getText().toString();
            	pass=passwordTF.getText().toString();
            	tryLoginAs();
            }
        });
        builder.setNegativeButton(getText(R.string.admin_sign_in_dialog_button_cancel), null);
        // Create and show the AlertDialog
        builder.show();
	}
	
	/**
	 * It can be called from network callbacks, so it checks isAdded and posts its change to the UI
	 * thread. It only ever shows the control and never hides it.
	 */
	private void showAppSwitch() {
		if(!isAdded()) {
			return;
		}
		getActivity().runOnUiThread(() -> {
			if (application.isAppSwitchEnabled()) {
				getView().findViewById(R.id.helpcomponent_switch_on).setVisibility(View.VISIBLE);
			}
		});
	}

	private void tryLoginAs(){
		getActivity().setProgressBarIndeterminateVisibility(true);
		// The credentials are stored in the application before the admin request is sent;
		// loginError clears only this fragment's copies.
		application.setPortalUserName(user);
		application.setPortalPassword(pass);
		Tellavio.getTellavioAPI().adminLogin(application.getAppId()).enqueue(new Callback<DeviceInfo>() {

			@Override
			public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// goes to loginError.
				if(response.code()==200){
					loginSuccess();
				}else{
					loginError();
				}
			}

			@Override
			public void onFailure(Call<DeviceInfo> call, Throwable t) {
				loginError();				
			}
		});
	}

	private void loginSuccess() {
		// A preview app without app switch turns admin mode on with true, reloads DeviceInfo with
		// the extra arguments, and shows the switch control; otherwise admin mode is turned on
		// with false and a toast confirms the login.
		if(application.isPreviewApp() && !application.isAppSwitchEnabled()) {
			application.getEventBus().post(new ActivateAdminModeEvent(true));
			application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true));
			showAppSwitch();
		} else {
			application.getEventBus().post(new ActivateAdminModeEvent(false));
			application.showToast(application, application.getString(R.string.helpfragment_login_sucess), Gravity.BOTTOM);
		}
	}

	private void loginError() {
		user=null;
		pass=null;
		application.showToast(application, application.getString(R.string.helpfragment_login_failed), Gravity.BOTTOM);
		// The spinner is hidden only while attached, because getActivity is null after detach.
		if(isAdded()) getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed scans end here, so no token is processed.
		if(resultCode != Activity.RESULT_OK) return;
		final IntentResult result=IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
		// The scanned text is kept as the token for every later query and mutation in this chain.
		lastLoginActivationToken=result.getContents();
        TellavioGraphQLAPI.INSTANCE.executeQuery(lastLoginActivationToken, new WhoamiQuery(), new ApolloCall.Callback<WhoamiQuery.Data>() {
			@Override
			public void onResponse(com.apollographql.apollo.api.Response<WhoamiQuery.Data> response) {
				// A response with errors is sent to the same toast as a transport failure.
				if(response.hasErrors()){
					onFailure(null);
					return;
				}
				WhoamiQuery.User_whoami currentUser= response.getData().user_whoami();
				handleWhoAmIResult(currentUser);
			}

			@Override
			public void onFailure(ApolloException e) {
					application.showToast(application, "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
			}
		});
	}

	private String lastLoginActivationToken;

	/**
	 * The app id the token's user belongs to picks the project specification, which is passed on
	 * with the user to handleActivation.
	 */
	private void handleWhoAmIResult(WhoamiQuery.User_whoami currentUser) {
		String currentApp=currentUser.currentAppId();

		CurrentProjectSpecificationQuery query = CurrentProjectSpecificationQuery.builder().appId(currentApp).build();

		TellavioGraphQLAPI.INSTANCE.executeQuery(lastLoginActivationToken, query, new ApolloCall.Callback<CurrentProjectSpecificationQuery.Data>() {
			@Override
			public void onResponse(com.apollographql.apollo.api.Response<CurrentProjectSpecificationQuery.Data> response) {
				if(response.hasErrors()){
					onFailure(null);
					return;
				}
				CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification spec=response.getData().projectSpec_projectSpecification();
				handleActivation(currentUser,spec);
			}

			@Override
			public void onFailure(ApolloException e) {
				application.showToast(application, "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
			}
		});
	}

	private void handleActivation(WhoamiQuery.User_whoami currentUser, CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification spec) {
		// If the token's app matches this app, this device is registered as admin with its device
		// id and secret; if they differ and this is a preview app, it is either reset or switched;
		// in all other cases nothing happens.
		if(application.getAppId().equals(currentUser.currentAppId())){
			AssignAdminDeviceMutation assignAdmin = AssignAdminDeviceMutation.builder().appId(currentUser.currentAppId()).deviceId(application.getDeviceId_2()).deviceSecret(application.getSecret()).build();
			TellavioGraphQLAPI.INSTANCE.executeMutation(lastLoginActivationToken, assignAdmin, new ApolloCall.Callback<AssignAdminDeviceMutation.Data>() {
				@Override
				public void onResponse(com.apollographql.apollo.api.Response<AssignAdminDeviceMutation.Data> response) {
					if(!response.hasErrors()){
						loginSuccess();
					}
				}

				@Override
				public void onFailure(ApolloException e) {
					loginError();
				}
			});
		} else if(application.isPreviewApp() && !application.getAppId().equals(currentUser.currentAppId())){
			// The literal app id "PreviewApp" means the preview app itself, so it is reset and not
			// switched.
			if(currentUser.currentAppId().equals("PreviewApp")){
				application.showToast(application, "Preview App wird zur\u00fcckgesetzt...", Gravity.BOTTOM);
				application.resetApp();
			} else {
				CreateTemporaryUserMutation createTempUser = CreateTemporaryUserMutation.builder().build();
				TellavioGraphQLAPI.INSTANCE.executeMutation(lastLoginActivationToken, createTempUser, new ApolloCall.Callback<CreateTemporaryUserMutation.Data>() {
					@Override
					public void onResponse(com.apollographql.apollo.api.Response<CreateTemporaryUserMutation.Data> response) {
						if(response.hasErrors()){
							onFailure(null);
							return;
						}
						CreateTemporaryUserMutation.Security_create_temporary_technical_user newUser = response.getData().security_create_temporary_technical_user();
						// The temporary user's credentials replace the stored portal credentials
						// before the switch request is posted.
						application.setPortalUserName(newUser.username());
						application.setPortalPassword(newUser.password());
						// Built from the CDN root and the new user's app id: root R and app id A
						// give R/A/metadata/aosSplashScreenIcon.png.
						String splashScreenUrl=String.format("%s/%s/metadata/aosSplashScreenIcon.png", application.getCDNRootUrl(), newUser.currentAppId());
						application.showToast(application, "Umschalten zur gew\u00fcnschten App...", Gravity.BOTTOM);
						// The cast assumes the host activity is a GbaMainActivity; the switch
						// itself runs in whoever handles AppSwitchRequest on the event bus.
						application.getEventBus().post(new AppSwitchRequest(spec.groupId(), spec.portalAppName(), splashScreenUrl, (GbaMainActivity)getActivity()));
					}

					@Override
					public void onFailure(ApolloException e) {
						application.showToast(application, "Fehler beim Verarbeiten des Login-Codes!", Gravity.BOTTOM);
					}
				});
			}
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, 
		ViewGroup parent, Bundle savedInstanceState) 
	{ 
	    
	    return inflater.inflate(R.layout.helpcomponent, parent, false); 
	} 
	
	private void throwEmailIntent(String problemDescription){
		Intent email = new Intent(android.content.Intent.ACTION_SENDTO).setType("text/html");
		// ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient and
		// subject come from the extras.
		email.setData(Uri.parse("mailto:"));
		final String mailTo="support@vendor.example";
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, problemDescription);
		email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(""));
		// Marked on the application before leaving for the mail app, in the same way as the camera
		// and picker launches.
		application.setActivityStarted(true);
		startActivity(email); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Locked to portrait on every resume, matching the portrait capture activity used for the
		// QR scan.
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
