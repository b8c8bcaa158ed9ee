package io.swagger.client.multimedia.api;

import io.swagger.client.multimedia.model.MultimediaCreatePresignedUrlResponse;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Upload targets, relative to "{api}/multimedia/v1/". The app then PUTs the file to the URL.
 */
public interface MultimediaApi {
    @POST("forums/{forumId}/presignedurls")
    Call<MultimediaCreatePresignedUrlResponse> generateResourceUploadingPresignedUrl(@Path("forumId") String forumId,
                                                                                     @Body ResourceUploadingRequest body);
}
