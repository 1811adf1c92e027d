/*
 * Shows a web application component inside a WebView. Once the view exists, the WebView is
 * configured with the current network state, and the component for componentRef is requested from
 * the server without blocking. A successful response is posted on the application's event bus, and
 * onEventMainThread stores it and loads its URL. A JWT cookie is offered for the page when the
 * application holds a token.
 */
package de.lorvenix.gba.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import de.tellavio.api.ApplicationComponent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewCofigurer;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplicationFrameFragment extends GbaFragment implements WebViewContainer {
    private ApplicationComponent applicationComponent;
    /**
     * Set in onViewCreated before the component is requested, so the event handler finds it set.
     */
    private WebView webView;

    public ApplicationFrameFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resourcemanangement_layout, parent, false);
    }

    @Override
    public void onViewCreated(View layout, @Nullable Bundle savedInstanceState) {
        webView = layout.findViewById(R.id.webview);
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // The active network may be null when offline, and that null is passed on as it is.
        WebViewCofigurer.configureWebView(netInfo, application, getActivity(), this, true, true);
        // The request is asynchronous; its result returns through the event bus, not by a direct
        // call, so the URL is loaded in onEventMainThread.
        Tellavio.getTellavioAPI().loadApplicationComponent(componentRef, application.getAppId(), application.getDeviceId_2()).enqueue(new Callback<ApplicationComponent>() {
            @Override
            public void onResponse(Call<ApplicationComponent> call, Response<ApplicationComponent> response) {
                ApplicationComponent comp = response.body();
                if (comp == null) return; // an error status carries no component
                application.getEventBus().post(comp);
            }

            @Override
            public void onFailure(Call<ApplicationComponent> call, Throwable t) {

            }
        });
    }

    /**
     * Named for the event bus's main-thread delivery, which lets it touch the WebView from the
     * network callback's post.
     */
    public void onEventMainThread(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
        this.webView.loadUrl(applicationComponent.getUrl());
    }

    @Override
    public WebView getWebView()
    {
        return this.webView;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public List<String> getContextCookies() {
        // With no token there are no cookies at all (null, not an empty list); with a token T the
        // single cookie is "jwt=T".
        if(application.getJwtToken()==null){
            return null;
        }
        return Collections.singletonList("jwt="+application.getJwtToken().getToken());
    }
}
