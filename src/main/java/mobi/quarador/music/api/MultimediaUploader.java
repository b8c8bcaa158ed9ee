/*
 * Requests presigned upload URLs from the multimedia service for a photo or a video. The
 * constructor runs onResponseReceived, which reads the current access ticket and builds a Retrofit
 * instance rooted at the environment's multimedia/v1 path, with that ticket on its HTTP client.
 * uploadResource builds the request and passes a lambda to the inherited request method.
 * generatePresignedUrl creates the API proxy lazily from whichever Retrofit instance is current.
 */
package mobi.quarador.music.api;

import io.swagger.client.multimedia.api.MultimediaApi;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class MultimediaUploader extends ApiBase
{
    private String clientTicket;
    private MultimediaApi multimediaApi;
    private Retrofit retrofit;
    
    MultimediaUploader() {
        this.onResponseReceived();
    }
    
    private Call generatePresignedUrl(final ResourceUploadingRequest resourceUploadingRequest) throws Exception {
        // The proxy is null after every rebuild in onResponseReceived, so it is recreated against
        // the newest client and ticket.
        if (this.multimediaApi == null) {
            this.multimediaApi = this.retrofit.create(MultimediaApi.class);
        }
        return this.multimediaApi.generateResourceUploadingPresignedUrl(SysApplication.forumId, resourceUploadingRequest);
    }
    
    @Override
    final void onResponseReceived() {
        this.clientTicket = ApiManager.getInstance().getAccessTicket();
        final Retrofit.Builder client = new Retrofit.Builder().baseUrl(String.format("%s/multimedia/v1/", EnvManager.getApiUrl()));
        SysApplication.getInstance();
        this.retrofit = client.addConverterFactory(SysApplication.getGsonConverterFactory()).client(SysApplication.getInstance().getApiClient(this.clientTicket)).build();
        // Dropping the old proxy keeps later calls from using the previous ticket's client.
        this.multimediaApi = null;
    }
    
    final void uploadResource(final ResourceUploadingRequest.ResourceAssociationTypeEnum resourceAssociationType, final ResourceUploadingRequest.ResourceTypeEnum resourceType, final ApiCallback apiCallback) {
        final ResourceUploadingRequest resourceUploadingRequest = new ResourceUploadingRequest();
        resourceUploadingRequest.setResourceAssociationType(resourceAssociationType);
        resourceUploadingRequest.setResourceType(resourceType);
        String resourceFileExtension;
        // Any type other than PHOTO gets mp4, so a video request asks for an .mp4 upload URL.
        if (resourceType == ResourceUploadingRequest.ResourceTypeEnum.PHOTO) {
            resourceFileExtension = "jpg";
        }
        else {
            resourceFileExtension = "mp4";
        }
        resourceUploadingRequest.setResourceFileExtension(resourceFileExtension);
        // The Call is only created when the inherited request method invokes this lambda, and by
        // then it uses the current proxy.
        this.request(apiCallback, () -> this.generatePresignedUrl(resourceUploadingRequest));
    }
}
