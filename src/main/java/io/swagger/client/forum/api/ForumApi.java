package io.swagger.client.forum.api;

import io.swagger.client.forum.model.ForumConfigFilteringRequest;
import io.swagger.client.forum.model.ForumGetConfigResponse;
import io.swagger.client.forum.model.ForumGetForumsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Forum configs, relative to "{api}/forum/v1/".
 */
public interface ForumApi {
    /**
     * clientUpdatedAt is the updatedAt of the config the app holds ("" for none).
     */
    @GET("forums/{forumId}/config")
    Call<ForumGetConfigResponse> getForumConfig(@Path("forumId") String forumId, @Query("clientUpdatedAt") String clientUpdatedAt);

    /**
     * Only the config sections named in the body (for example "legacyDynamicConfig") are filled.
     */
    @POST("forums/{forumId}/config/filters")
    Call<ForumGetConfigResponse> getForumConfigByFilters(@Path("forumId") String forumId, @Body ForumConfigFilteringRequest body);

    /**
     * Null parameters are left out of the query.
     */
    @GET("forums")
    Call<ForumGetForumsResponse> getForums(@Query("forumName") String forumName, @Query("packageName") String packageName,
                                           @Query("forumId") String forumId, @Query("startIndex") Integer startIndex,
                                           @Query("fields") String fields, @Query("limit") Integer limit);
}
