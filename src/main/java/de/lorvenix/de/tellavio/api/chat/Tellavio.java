/*
 * Declares two Retrofit service interfaces, one for the backend's app, device and component
 * endpoints and one for the chat server's unread count, and hands out one lazily created proxy for
 * each through synchronized static getters. Both proxies come from the same builder, which reads
 * numbers in untyped JSON as Integer, Long or Double and delivers enqueue callbacks on the main
 * looper. Callers either enqueue calls from the UI thread, as SplashScreen does, or run execute()
 * on a background thread, as the event subscribers in GbaApplication do; execute() ignores the
 * callback executor.
 */
package de.lorvenix.de.tellavio.api.chat;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.ToNumberStrategy;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;
import de.tellavio.api.ApplicationComponent;
import de.tellavio.api.ProfileComponent;
import de.tellavio.component.member.UserProfile;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's REST clients: the backend (server URL) and the chat server (chat server URL), each
 * built on first use.
 */
public class Tellavio {

    /**
     * Paths carry no leading slash, so Retrofit resolves them against the path of the server URL
     * instead of replacing it.
     */
    public interface TellavioAPI {

        @GET("api/apps/{appId}/spec")
        Call<ProjectSpecification> loadProjectSpecification(@Path("appId") String appId);

        /** Registers the device on its first call. */
        @GET("api/apps/{appId}/devices/{deviceId}")
        Call<DeviceInfo> loadDeviceInfo(@Path("appId") String appId, @Path("deviceId") String deviceId);

        /** type: the DTO's simple class name (ListComponent, Barcodes, S3ObjectListing, DeviceInfo). */
        @GET("api/components/{type}")
        Call<JsonElement> loadComponent(@Path("type") String type, @Query("componentId") String componentId, @Query("appId") String appId, @Query("deviceId") String deviceId);

        /**
         * GbaApplication fills type with the first argument of a LoadComponentEvent, such as
         * ComponentActivator.TYPE_BEACON, and id with the event's id.
         */
        @POST("api/apps/{appId}/devices/{deviceId}/activate/{type}/{id}")
        Call<ComponentActivator.ComponentActivatorResponse> activateComponents(@Path("appId") String appId, @Path("deviceId") String deviceId, @Path("type") String type, @Path("id") String id);

        /**
         * Sends the token as a form field named token in the request body, not in the URL.
         */
        @FormUrlEncoded
        @POST("api/apps/{appId}/devices/{deviceId}/pushToken")
        Call<ResponseBody> registerPushToken(@Path("appId") String appId, @Path("deviceId") String deviceId, @Field("token") String token);

        @GET("api/apps/{appId}/adminLogin")
        Call<DeviceInfo> adminLogin(@Path("appId") String appId);

        @GET("api/components/{componentRef}/application")
        Call<ApplicationComponent> loadApplicationComponent(@Path("componentRef") String componentRef, @Query("appId") String appId, @Query("deviceId") String deviceId);

        @GET("api/components/{componentRef}/profile")
        Call<ProfileComponent> loadProfileComponent(@Path("componentRef") String componentRef);

        @POST("api/apps/{appId}/devices/{deviceId}/profile")
        Call<UserProfile> associateProfileByCode(@Body UserProfile userProfile, @Path("appId") String appId, @Path("deviceId") String deviceId);

        @GET("api/components/{componentRef}/resourceUpload")
        Call<ResourceUploadComponent> loadResourceUploadComponent(@Path("componentRef") String componentRef);

        /**
         * Each part becomes one section of a multipart body: the file part brings its own name and
         * headers, and each of the others is named by its annotation.
         */
        @Multipart
        @POST("api/upload")
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part file,
                                       @Part("comment") RequestBody comment,
                                       @Part("contact") RequestBody contact,
                                       @Part("title") RequestBody title,
                                       @Part("latitude") RequestBody latitude,
                                       @Part("longitude") RequestBody longitude,
                                       @Part("componentRef") RequestBody componentRef,
                                       @Part("id") RequestBody id,
                                       @Part("recipient") RequestBody recipient);

        @GET("api/apps/{appId}/beacons")
        Call<Beacon[]> loadBeacons(@Path("appId") String appId);

        /** componentRef -> count, plus "totalCount". */
        @GET("api/apps/{appId}/badges")
        Call<Object> getBadges(@Path("appId") String appId);
    }

    /**
     * Built against its own base URL; the Authorization value is passed by the caller on each
     * request, not set on the client.
     */
    public interface ChatServerAPI {

        /** {"response": count} */
        @GET("unreadCount/{appId}")
        Call<Object> getUnreadCount(@Header("Authorization") String authorization, @Path("appId") String appId);
    }

    /**
     * Both stay null until their getter first runs; the getters share the class lock, so two
     * threads cannot build two clients at once.
     */
    private static TellavioAPI tellavioAPI;
    private static ChatServerAPI chatServerAPI;

    public static synchronized TellavioAPI getTellavioAPI() {
        if (tellavioAPI == null) {
            // Needs GbaApplication.onCreate to have run, since getInstance() returns null before
            // then; the server URL read here stays in use for the life of the process.
            tellavioAPI = retrofit(GbaApplication.getInstance().getServerUrl()).create(TellavioAPI.class);
        }
        return tellavioAPI;
    }

    public static synchronized ChatServerAPI getChatServerAPI() {
        if (chatServerAPI == null) {
            chatServerAPI = retrofit(GbaApplication.getInstance().getChatServerUrl()).create(ChatServerAPI.class);
        }
        return chatServerAPI;
    }

    // Numbers inside untyped JSON (badges, unread count) arrive as Integer where they fit, since
    // the callers cast them to Int.
    private static final ToNumberStrategy INT_OR_DOUBLE = in -> {
        // nextString() returns the literal text of a number token, so the parse below sees exactly
        // what the JSON held.
        String s = in.nextString();
        try {
            long l = Long.parseLong(s);
            // The cast to int keeps l only inside int range: "42" gives Integer 42, "5000000000"
            // gives Long 5000000000, and "2.5" fails Long.parseLong and ends as Double 2.5.
            return l == (int) l ? (Number) (int) l : (Number) l;
        } catch (NumberFormatException e) {
            return Double.parseDouble(s);
        }
    };

    private static Retrofit retrofit(String baseUrl) {
        // The strategy applies only where Gson deserializes into Object, such as Call<Object>
        // answers and the values of untyped maps; typed DTO fields keep their declared types.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(INT_OR_DOUBLE).create();
        // Retrofit rejects a base URL whose path does not end in a slash, so both URL resources
        // must end with one.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post) // callbacks on the main thread, as on a device
                .build();
    }
}
