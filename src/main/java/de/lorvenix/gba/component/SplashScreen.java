/*
 * Runs two requests in sequence, the project specification and then this device's info, and moves
 * on only when both succeed. Each result is cached through Paper and then handed to MainActivity4
 * as an intent extra, together with the extras this screen was started with. Callbacks arrive on
 * the main thread through the executor set in Tellavio, so they may start activities directly. On
 * any failure a toast appears and the spinner stays.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ProgressBar;

import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import io.paperdb.Paper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The start: loads the project specification and this device's info from the server, keeps them
 * and opens the main screen with them.
 */
public class SplashScreen extends Activity {

    private GbaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        application = (GbaApplication) getApplication();

        // Uses the app id from the config book, so after an app switch the new app's specification
        // is loaded.
        Tellavio.getTellavioAPI().loadProjectSpecification(application.getAppId()).enqueue(new Callback<ProjectSpecification>() {
            @Override
            public void onResponse(Call<ProjectSpecification> call, Response<ProjectSpecification> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    notReachable();
                    return;
                }
                // Stored in the global book, which resetApp destroys on an app switch.
                Paper.book("global").write("ProjectSpecification", response.body());
                loadDeviceInfo(response.body());
            }

            @Override
            public void onFailure(Call<ProjectSpecification> call, Throwable t) {
                notReachable();
            }
        });
    }

    private void loadDeviceInfo(final ProjectSpecification projectSpecification) {
        // Reached only after the specification succeeded; the server registers the device on its
        // first call for this id.
        Tellavio.getTellavioAPI().loadDeviceInfo(application.getAppId(), application.getDeviceId_2()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    notReachable();
                    return;
                }
                Paper.book().write("deviceInfo", response.body());

                Intent main = new Intent(SplashScreen.this, MainActivity4.class);
                // Forwards every extra of the launching intent to the main screen.
                if (getIntent().getExtras() != null) {
                    main.putExtras(getIntent().getExtras());
                }
                // componentId is copied to selectedComponentId only when that key is not already
                // set, so an explicit selection wins.
                if (getIntent().hasExtra("componentId") && !getIntent().hasExtra("selectedComponentId")) {
                    main.putExtra("selectedComponentId", getIntent().getStringExtra("componentId"));
                }
                main.putExtra("projectSpec", projectSpecification);
                main.putExtra("deviceConfig", response.body());
                startActivity(main);
                // Finishing keeps the splash screen off the back stack.
                finish();
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                notReachable();
            }
        });
    }

    private void notReachable() {
        // Only the toast: the progress bar stays and no request is retried.
        application.showToast(this, getString(R.string.splash_server_not_reachable), Gravity.CENTER);
    }
}
