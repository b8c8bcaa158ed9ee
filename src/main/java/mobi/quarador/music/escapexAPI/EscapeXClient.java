/*
 * Declares the Retrofit HTTP endpoints used by the escapexAPI package. Retrofit generates the
 * implementation, and each method returns a Call that has not yet run. Most POST methods use a
 * path relative to the base URL and send their parameters through @QueryMap in the URL query
 * string. They also identify the calling app with the store_package_name header. Methods that take
 * @Url get their full or relative address from the caller.
 */
package mobi.quarador.music.escapexAPI;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface EscapeXClient {

    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    /**
     * Content-Type is declared here even though a GET carries no body.
     */
    @GET
    @Headers({
            "Content-Type:application/json"
    })
    Call<String> translate(@Url String url);

    /**
     * Returning Call<String> needs a plain-string converter on the Retrofit instance that builds
     * this client.
     */
    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_s_like")
    Call<String> superStarAdd(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    /**
     * Used for top-level comments. Callers such as CommentUploadTask fill the query with keys like
     * notzzid plus either articon or message and msg.
     */
    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_c_add")
    Call<String> commentMsgAdd(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_c_delete")
    Call<String> commentMsgDelete(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_r_add")
    Call<String> commentReplyAdd(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_r_delete")
    Call<String> replyMsgDelete(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_upload")
    Call<String> feedUpload(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/dmo_ntz_delete")
    Call<String> feedDelete(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/ialist")
    Call<String> getSticker(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/fanboardq")
    Call<String> fanboardQuery(@Header("store_package_name") String storePackageName, @QueryMap Map<String, String> query);

    @GET
    @Headers({
            "Content-Type:application/json"
    })
    Call<String> fanboardListQuery(@Header("store_package_name") String storePackageName, @Url String url);

    /**
     * The only endpoint that also sends a client_version header.
     */
    @Headers({
            "Content-Type:application/json"
    })
    @POST("EMS/heart_add")
    Call<String> addCreditByEvent(@Header("store_package_name") String storePackageName, @Header("client_version") String clientVersion, @QueryMap Map<String, String> query);

    /**
     * Content-Length:0 marks these PUT and POST requests as having no body, and the target comes
     * entirely from the url argument.
     */
    @PUT
    @Headers({
            "Content-Length:0"
    })
    Call<String> activityRead(@Url String url);

    @POST
    @Headers({
            "Content-Length:0"
    })
    Call<String> activityForeground(@Url String url);
}
