/*
 * Gives the app one shared entry point to its backend services. A lazily created singleton holds
 * one client per service, creates each on first use and mostly forwards calls to it unchanged. The
 * membership part also keeps state: the old account and converted package name are held on the
 * UserProfileApi object and saved in default SharedPreferences. getUserProfile copies the fetched
 * user into preferences, SysApplication and UserProfile. Every service client reads its access
 * ticket through getAccessTicket when it is built, and releaseAll makes each existing client
 * rebuild itself so that a new ticket takes effect.
 */
package mobi.quarador.music.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.milevio.UserProfile;

import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.member.model.MembershipAccessTokenRequest;
import io.swagger.client.member.model.MembershipGetUserResponse;
import io.swagger.client.member.model.MembershipPhoneVerificationRequest;
import io.swagger.client.member.model.MembershipUpdatedUser;
import io.swagger.client.member.model.MembershipUser;
import io.swagger.client.member.model.MembershipUserPreference;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import java.util.Collections;
import java.util.List;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.SignalEvent;
import mobi.quarador.music.standard.util.UserPrefs;

import org.greenrobot.eventbus.EventBus;

public final class ApiManager {
    /**
     * Holds the single instance; it is created by the first getInstance call and kept from then
     * on.
     */
    private static ApiManager instance;

    private ApiManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /**
     * Each service field below starts null and is filled by its getter or on first use; releaseApi
     * skips those still null, so only services that already exist are rebuilt.
     */
    private FeedApi feedApi;
    private FanFeedClient fanFeedClient;
    private InboxApi inboxApi;
    private InboxService inboxService;
    private DeviceService deviceService;
    private UserProfileApi membership;
    private MembershipApi membershipApi;
    private BillingService billingService;
    private MultimediaUploader resourceService;
    private ForumApi2 infoService;

    /**
     * Nothing is discarded here. Every service already created, and the EMS client, rebuilds its
     * client from the current access ticket. Services created later read the ticket in their own
     * constructor.
     */
    public final void releaseAll() {
        releaseApi(feedApi);
        releaseApi(fanFeedClient);
        releaseApi(inboxApi);
        releaseApi(inboxService);
        releaseApi(deviceService);
        releaseApi(membership);
        releaseApi(membershipApi);
        releaseApi(billingService);
        releaseApi(resourceService);
        releaseApi(infoService);
        EscapeXApi.initRetrofit();
    }

    /**
     * The null check lets releaseAll run before any service exists; each ApiBase subclass rebuilds
     * its Retrofit client in onResponseReceived with the ticket current at that moment.
     */
    private static void releaseApi(ApiBase api) {
        if (api != null) {
            api.onResponseReceived();
        }
    }

    /**
     * getAccessTicket also goes through this getter, so building any service creates the
     * UserProfileApi if it does not exist yet.
     */
    public final UserProfileApi getMembership() {
        if (membership == null) {
            membership = new UserProfileApi();
        }
        return membership;
    }

    /**
     * Queues the callback on the membership object's callbacks list; clearCallbacks and
     * reportCreateTicketError settle what is queued there.
     */
    public final void enqueueUserProfileCallback(ApiCallback callback) {
        getMembership().enqueueCallback(callback);
    }

    /**
     * Settles every queued callback as a success with null data and then empties the list. Holding
     * the list's lock for the whole loop stops other code that locks the same list from changing
     * it between the calls and the clear. A null list means nothing is queued, so nothing happens.
     */
    public final void clearCallbacks() {
        UserProfileApi membership = getMembership();
        if (membership.callbacks != null) {
            synchronized (membership.callbacks) {
                for (ApiCallback callback : membership.callbacks) {
                    callback.onSuccess(null);
                }
                membership.callbacks.clear();
            }
        }
    }

    /**
     * Passes the error object unchanged to UserProfileApi.notifyCallbacks.
     */
    public final void reportCreateTicketError(Object object) {
        new StringBuilder("Membership_createServiceTicketError - ").append(object);
        getMembership().notifyCallbacks(object);
    }

    /**
     * Reads only the in-memory field, not the preference written by saveOldAccount; null and ""
     * both come back as "", so callers never get null.
     */
    public final String getAccountName() {
        String oldAccount = getMembership().oldAccount;
        return TextUtils.isEmpty(oldAccount) ? "" : oldAccount;
    }

    /**
     * Uses the same pattern as getAccountName: the in-memory value, with null turned into "".
     */
    public final String getConvertPackageName() {
        UserProfileApi membership = getMembership();
        new StringBuilder("getConvertPackageName - convertPackageName: ").append(membership.convertedPackageName);
        String convertPackageName = membership.convertedPackageName;
        return TextUtils.isEmpty(convertPackageName) ? "" : convertPackageName;
    }

    /**
     * The getMembership call makes sure a UserProfileApi has been created before the static
     * getCurrentToken is read; the returned object is not used.
     */
    public final String getAccessTicket() {
        getMembership();
        return UserProfileApi.getCurrentToken();
    }

    /**
     * A null or empty URL is ignored; otherwise only the portrait field of a fresh update object
     * is set, and that object goes to the membership object's updateUserProfile.
     */
    public final void saveProfileImage(String portraitUrl) {
        UserProfileApi membership = getMembership();
        if (!TextUtils.isEmpty(portraitUrl)) {
            MembershipUpdatedUser user = new MembershipUpdatedUser();
            user.setPortraitUrl(portraitUrl);
            membership.updateUserProfile(user);
        }
    }

    /**
     * Uploads as a USER-associated PHOTO. PresignedUrlCallback receives the membership API along
     * with the caller's callback.
     */
    public final void uploadUserPhoto(final ApiCallback callback) {
        // getInstance() returns this same singleton, so the upload goes through this manager's
        // MultimediaUploader.
        UserProfileApi membership = getMembership();
        getInstance().uploadResource(ResourceUploadingRequest.ResourceAssociationTypeEnum.USER,
                ResourceUploadingRequest.ResourceTypeEnum.PHOTO, new PresignedUrlCallback(membership, callback));
    }

    /**
     * Keeps memory and storage in step: the field is set first, then "Pref_Old_Account" is written
     * with commit, which writes synchronously on the calling thread.
     */
    public final void saveOldAccount(String oldAccount) {
        UserProfileApi membership = getMembership();
        membership.oldAccount = oldAccount;
        new StringBuilder("saveOldAccountToPref - oldAccount: ").append(membership.oldAccount).append(", account: ").append(oldAccount);
        Context context = SysApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Pref_Old_Account", oldAccount);
        editor.commit();
    }

    /**
     * Saves in the same two steps as saveOldAccount, under the key "Pref_Converted_Package_Name".
     */
    public final void saveConvertPackageName(String convertPackageName) {
        UserProfileApi membership = getMembership();
        membership.convertedPackageName = convertPackageName;
        Context context = SysApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Pref_Converted_Package_Name", convertPackageName);
        editor.commit();
    }

    /**
     * Differs from getMembership: this returns the MembershipApi that sends the membership
     * requests below, while getMembership returns the UserProfileApi that holds the callbacks and
     * saved account values.
     */
    public final MembershipApi getMembershipApi() {
        if (membershipApi == null) {
            membershipApi = new MembershipApi();
        }
        return membershipApi;
    }

    /**
     * Fetches the current user and copies the result into local state before the caller hears
     * about it. That state covers the saved userId, the super-fan and artist flags on
     * SysApplication, the member fields on UserProfile, the analytics user properties, and the
     * saved nickname and portrait. The caller then gets the MembershipUser, not the whole
     * response. If the data is not a MembershipGetUserResponse, none of this runs and the caller's
     * callback is not called.
     */
    public final void getUserProfile(final ApiCallback callback) {
        getMembershipApi().getUser(new ApiCallback() {
            @Override
            public final void onSuccess(Object data) {
                if (data instanceof MembershipGetUserResponse) {
                    MembershipGetUserResponse response = (MembershipGetUserResponse) data;
                    MembershipUser user = response.getData();
                    new StringBuilder("getUserProfile.onSuccess: ").append(user);

                    SysApplication application = SysApplication.getInstance();
                    long userId = user.getUserId();
                    // A userId of 0 or less is not stored, so any earlier saved id stays in place;
                    // apply writes it in the background.
                    if (userId > 0L) {
                        PreferenceManager.getDefaultSharedPreferences(application).edit().putLong("userId", userId)
                                .apply();
                        SysApplication.userId = userId;
                    }

                    // Only push super-fan / artist flags when they differ from the stored ones
                    SysApplication app = SysApplication.getInstance();
                    // The flag becomes 1 or 0 so it can be compared with the int
                    // subscriptionStatus; for example, a super fan with a stored status of 0 gives
                    // superFanChanged true.
                    int superFan = user.getSuperFan().booleanValue() ? 1 : 0;
                    boolean artist = user.getArtist();
                    boolean superFanChanged = app.subscriptionStatus != superFan;
                    boolean artistChanged = app.isArtistFlag() != artist;
                    if (superFanChanged) {
                        app.setSubscriptionStatus(superFan);
                    }
                    if (artistChanged) {
                        app.setArtistStatus(artist);
                    }
                    new StringBuilder("updateUserProfile - isSuperFan: ").append(superFan).append("(")
                            .append(superFanChanged ? "change" : "unChange").append("), isArtist: ").append(artist)
                            .append("(").append(artistChanged ? "change" : "unChange").append(")");
                    // Player state is refreshed at most once, even when both flags changed.
                    if (superFanChanged || artistChanged) {
                        SysApplication.refreshPlayerState();
                    }

                    // The list-refresh signal is posted on every successful fetch while
                    // subscription is enabled in the remote config, whether or not a flag changed.
                    if (RemoteConfigHolder.config.subscription.isEnabled()) {
                        EventBus.getDefault().post(new SignalEvent(Action.notifyDataSetChanged));
                    }

                    SysApplication sysApplication = SysApplication.getInstance();
                    // The numeric member id is saved as text, both under "memberId" with a
                    // synchronous commit and on UserProfile; memberCode takes the business user
                    // id.
                    String compactId = String.valueOf(user.getMemberId());
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(sysApplication.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("memberId", compactId);
                    editor.commit();
                    UserProfile.getInstance().memberId = compactId;
                    UserProfile.getInstance().memberCode = user.getBusinessUserId();
                    UserProfile.getInstance().userId = String.valueOf(user.getUserId());
                    UserProfile.getInstance().displayName = user.getDisplayName();
                    sysApplication.amplitudeClient.syncUserProperties();

                    UserPrefs.saveNickAndIcon(SysApplication.getAppContext(), user.getDisplayName(),
                            user.getPortraitUrl());

                    // The caller's callback is optional on both paths; with null, the local
                    // updates above are the only effect.
                    if (callback != null) {
                        callback.onSuccess(user);
                    }
                }
            }

            @Override
            public final void onFailure(Object data) {
                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        });
    }

    /**
     * Goes to the same createToken endpoint as third-party login and refreshAccessToken; only the
     * grant type and credential fields differ.
     */
    public final void loginWithSms(String phoneNumber, String smsCode, ApiCallback callback) {
        MembershipAccessTokenRequest request = new MembershipAccessTokenRequest();
        request.forumId(SysApplication.forumId).phoneNumber(phoneNumber).pincode(smsCode)
                .grantType(MembershipAccessTokenRequest.GrantTypeEnum.SMS)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid());
        getMembershipApi().createToken(request, callback);
    }

    public final void getLogisticsAreas(String areaName, String areaId, String popularity, ApiCallback callback) {
        getMembershipApi().getLogisticsAreas(areaName, areaId, popularity, callback);
    }

    public final void getUserPreference(String preferenceKey, ApiCallback callback) {
        getMembershipApi().getUserPreference(preferenceKey, callback);
    }

    public final void updateUserPreference(List<MembershipUserPreference> list, ApiCallback callback) {
        getMembershipApi().updateUserPreference(list, callback);
    }

    public final void updateUser(MembershipUpdatedUser request, ApiCallback callback) {
        getMembershipApi().updateUser(request, callback);
    }

    /**
     * Asks the server for a phone PIN; like the token requests, the request carries the forum id
     * and the device UUID.
     */
    public final void requestSmsCode(String phoneNumber, ApiCallback callback) {
        MembershipPhoneVerificationRequest request = new MembershipPhoneVerificationRequest();
        request.forumId(SysApplication.forumId).phoneNumber(phoneNumber)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid());
        getMembershipApi().createPhonePincode(request, callback);
    }

    /**
     *  @param loginType 登录方式
     *  @param madeUuid 第三方访问令牌
     *  @param callback 回调
     */
    public final void loginWithThirdParty(mobi.quarador.music.api.LoginType2 loginType, String madeUuid, ApiCallback callback) {
        // The third-party token goes in the accessToken field; the grant type is set only after
        // the switch below.
        MembershipAccessTokenRequest request = new MembershipAccessTokenRequest();
        request.forumId(SysApplication.forumId).accessToken(madeUuid)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid());

        // Only Google, Facebook and phone map to a grant type. Any other login type leaves this
        // null.
        MembershipAccessTokenRequest.GrantTypeEnum grantType = null;
        // The switch is over the top-level mobi.quarador.music.api.LoginType2 named in the
        // parameter, not the nested ApiManager.LoginType2 enum below, which has no TYPE_GOOGLE,
        // TYPE_FB or TYPE_PHONE constants.
        switch (loginType) {
            case TYPE_GOOGLE:
                grantType = MembershipAccessTokenRequest.GrantTypeEnum.GOOGLE;
                break;
            case TYPE_FB:
                grantType = MembershipAccessTokenRequest.GrantTypeEnum.FACEBOOK;
                break;
            case TYPE_PHONE:
                grantType = MembershipAccessTokenRequest.GrantTypeEnum.PHONE;
                break;

        }
        // With no grant type, no request is sent and the callback fails at once with a message
        // string, so callback must not be null here.
        if (grantType != null) {
            request.setGrantType(grantType);
            getMembershipApi().createToken(request, callback);
        } else {
            callback.onFailure("grantType is null");
        }
    }

    /**
     * 刷新accessToken
     */
    public final void refreshAccessToken(String refreshToken, ApiCallback callback) {
        // Reuses createToken with the REFRESH_TOKEN grant; only the refresh token is set, with no
        // phone number, PIN or access token.
        MembershipAccessTokenRequest request = new MembershipAccessTokenRequest();
        request.forumId(SysApplication.forumId)
                .grantType(MembershipAccessTokenRequest.GrantTypeEnum.REFRESH_TOKEN)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid())
                .setRefreshToken(refreshToken);
        getMembershipApi().createToken(request, callback);
    }

    public final FanFeedClient getFanFeedClient() {
        if (fanFeedClient == null) {
            fanFeedClient = new FanFeedClient();
        }
        return fanFeedClient;
    }

    /**
     * Calls FanFeedClient.requestPosts with the start value and a fixed 3; results go to the
     * ListLoadListener rather than to an ApiCallback.
     */
    public final void queryForumConfig(int start, ListLoadListener listLoadListener) {
        getFanFeedClient().requestPosts(start, 3, listLoadListener);
    }

    public final void deletePost(long postId, ApiCallback callback) {
        getFanFeedClient().deletePost(postId, callback);
    }

    public final void getFanFeedPost(long postId, ApiCallback callback) {
        getFanFeedClient().getPost(postId, callback);
    }

    public final void clearHiddenPosts(ApiCallback callback) {
        getFanFeedClient().unhideAll(callback);
    }

    public final void hidePost(long postId, ApiCallback callback) {
        getFanFeedClient().hidePost(postId, callback);
    }

    public final void fetchFanFeedHideIds(ApiCallback callback) {
        getFanFeedClient().getHideAllPosts(callback);
    }

    public final void boostWithStars(long postId, long targetUserId, int superStarCount, ApiCallback callback) {
        getFanFeedClient().boostSuperstar(postId, targetUserId, superStarCount, callback);
    }

    /**
     * Same as searchFanFeedStars with no search name.
     */
    public final void getPostSuperstars(List<Long> postIds, int rankCount, ApiCallback callback) {
        getFanFeedClient().getSuperstars(postIds, rankCount, null, callback);
    }

    public final void searchFanFeedStars(List<Long> postIds, int rankCount, String searchName, ApiCallback callback) {
        getFanFeedClient().getSuperstars(postIds, rankCount, searchName, callback);
    }

    /**
     * The report is sent as FanFeedClient.blockPost, carrying the reason text.
     */
    public final void reportPost(long postId, String blockReason, ApiCallback callback) {
        getFanFeedClient().blockPost(postId, blockReason, callback);
    }

    public final void getFanFeedComments(long postId, int start, ApiCallback callback) {
        getFanFeedClient().getComments(postId, start, callback);
    }

    public final void getCommentReplies(long postId, long commentId, int start, ApiCallback callback) {
        getFanFeedClient().getReplies(postId, commentId, start, callback);
    }

    public final FeedApi getFeedApi() {
        if (feedApi == null) {
            feedApi = new FeedApi();
        }
        return feedApi;
    }

    public final void getPosts(int pageIndex, int forceUpdateMinimumBuild, ApiCallback callback) {
        getFeedApi().getPosts(pageIndex, forceUpdateMinimumBuild, callback);
    }

    public final void getPost(long postId, ApiCallback callback) {
        getFeedApi().getPost(postId, callback);
    }

    public final void getComments(long postId, int pageIndex, ApiCallback callback) {
        getFeedApi().getComments(postId, pageIndex, callback);
    }

    /**
     * Always passes the fixed arguments 0, 24 and 20, so callers choose only the post.
     */
    public final void getStarUserComments(long postId, ApiCallback callback) {
        getFeedApi().getCommentsAndStarUserComments(postId, 0, 24, 20, callback);
    }

    public final void getReplies(long postId, long commentId, int pageIndex, ApiCallback callback) {
        getFeedApi().getReplies(postId, commentId, pageIndex, callback);
    }

    public final void getStarUsers(long postId, int pageIndex, ApiCallback callback) {
        getFeedApi().getStarUsers(postId, pageIndex, callback);
    }

    public final void getStarUsersByName(long postId, String orderKey, int pageIndex, ApiCallback callback) {
        getFeedApi().getStarUsersByName(postId, orderKey, pageIndex, callback);
    }

    /**
     * Wraps the single id in a one-item immutable list because FeedApi takes a list of post ids.
     */
    public final void getMeBoosts(long postId, ApiCallback callback) {
        List<Long> postIdList = Collections.singletonList(postId);
        getFeedApi().getMeBoosts(postIdList, callback);
    }

    /**
     * Private, unlike most service getters, so outside code reaches the inbox only through the
     * wrappers below.
     */
    private InboxApi getInboxApi() {
        if (inboxApi == null) {
            inboxApi = new InboxApi();
        }
        return inboxApi;
    }

    public final void getActivityMessages(int pageIndex, ApiCallback callback) {
        getInboxApi().getActivityMessages(pageIndex, callback);
    }

    public final void getBoostMessages(int pageIndex, ApiCallback callback) {
        getInboxApi().getBoostMessages(pageIndex, callback);
    }

    /**
     * Takes no callback, so the caller gets no result.
     */
    public final void markRead(long messageIdHexValue) {
        getInboxApi().markRead(messageIdHexValue);
    }

    /**
     * InboxService has no getter; it is created here on the first channel query.
     */
    public final void queryInboxChannels(ApiCallback callback) {
        if (inboxService == null) {
            inboxService = new InboxService();
        }
        inboxService.queryChannels(callback);
    }

    public final DeviceService getDeviceService() {
        if (deviceService == null) {
            deviceService = new DeviceService();
        }
        return deviceService;
    }

    public final void deleteDevice(long deviceId, ApiCallback callback) {
        getDeviceService().deleteDevice(deviceId, callback);
    }

    public final BillingService getBillingService() {
        if (billingService == null) {
            billingService = new BillingService();
        }
        return billingService;
    }

    public final void queryProducts(List<String> category, List<String> type, final ApiCallback apiCallback) {
        getBillingService().queryProducts(category, type, apiCallback);
    }

    /**
     * Uses fixed one-item filters of credit, consumable, Google Play and active bills, for example
     * category ["CREDIT"]; only the page varies, and BillingService asks for 50 items per page.
     */
    public final void queryBills(int page, final ApiCallback apiCallback) {
        List<String> category = Collections.singletonList(BillingService.ProductCategory.CREDIT.value);
        List<String> type = Collections.singletonList(BillingService.ProductType.CONSUMABLE.value);
        List<String> channel = Collections.singletonList(BillingService.PaymentChannel.GOOGLE_PLAY.value);
        List<String> status = Collections.singletonList(BillingService.BillStatus.ACTIVE.value);
        getBillingService().queryBills(category, type, channel, status, page, apiCallback);
    }

    public final void createBill(final BillingCreateBillRequest body, final ApiCallback callback) {
        getBillingService().createBill(body, callback);
    }

    public final void verifyBill(long billId, final BillingBillVerificationRequest body, final ApiCallback callback) {
        getBillingService().verifyBill(billId, body, callback);
    }

    public final void queryUserCredit(final ApiCallback apiCallback) {
        getBillingService().queryUserCredit(apiCallback);
    }

    public final void queryCoupon(final String couponCode, final ApiCallback apiCallback) {
        getBillingService().queryCoupon(couponCode, apiCallback);
    }

    private MultimediaUploader getResourceService() {
        if (resourceService == null) {
            resourceService = new MultimediaUploader();
        }
        return resourceService;
    }

    public final void uploadResource(ResourceUploadingRequest.ResourceAssociationTypeEnum associationTypeEnum,
                                     ResourceUploadingRequest.ResourceTypeEnum typeEnum, ApiCallback apiCallback) {
        getResourceService().uploadResource(associationTypeEnum, typeEnum, apiCallback);
    }

    /**
     * Lazily creates the ForumApi2 that the forum config and forum list wrappers below use.
     */
    public final ForumApi2 getInfoService() {
        if (infoService == null) {
            infoService = new ForumApi2();
        }
        return infoService;
    }

    public final void getForumConfig(String artistName, String clientVersion, ApiCallback apiCallback) {
        getInfoService().getForumConfig(artistName, clientVersion, apiCallback);
    }

    public final void getForums(String artistCode, ApiCallback apiCallback) {
        getInfoService().getForums(artistCode, apiCallback);
    }

    /**
     * A nested enum, separate from the LoginType2 type that loginWithThirdParty takes.
     */
    public enum LoginType2 {
        TYPE_NONE, TYPE_ACTIVITY_PAGE, TYPE_MENU_LOGIN, TYPE_MENU_FANBOARD, TYPE_CENTER_STAR,
        TYPE_FEED_CONTENT, TYPE_FANFEED_FAB, TYPE_FANFEED, TYPE_MENU_STAR,
        TYPE_MENU_SUBSCRIPTION, TYPE_DEEPLINK, TYPE_FEED_CORNER_SUPERFAN;
    }
}
