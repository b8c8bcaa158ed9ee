/*
 * Builds a ForumConfig whose text fields are run through DesCipher.decrypt and whose other values
 * are taken from the source as they are. The constructor reads each getter of the given config and
 * sends the strings through decryptValue. That helper turns null, empty or undecryptable input
 * into an empty string, so a decrypted field comes out as "" rather than null. The legacy config
 * objects, updatedAt, the app-store and Facebook fields and TorrobexCrystalId are set without
 * decryption. A null source gives an instance holding only the superclass defaults.
 */
package mobi.quarador.music.standard.officialApp;

import io.swagger.client.forum.model.ForumConfig;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import mobi.quarador.music.standard.crypto.DesCipher;

public final class DecodedForumConfig extends ForumConfig {
    /**
     * Catching every exception means a value that fails to decrypt blanks only its own field and
     * does not abort the whole copy.
     */
    private static String decryptValue(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        try {
            return DesCipher.decrypt(str);
        } catch (Exception e) {
            return "";
        }
    }

    public DecodedForumConfig() {
    }

    public DecodedForumConfig(ForumConfig forumConfig) {
        this();
        if (forumConfig != null) {
            setForumId(decryptValue(forumConfig.getForumId()));
            setForumName(decryptValue(forumConfig.getForumName()));
            setArtistName(decryptValue(forumConfig.getArtistName()));
            setArtistIconUrl(decryptValue(forumConfig.getArtistIconUrl()));
            setArtistPhotoUrl(decryptValue(forumConfig.getArtistPhotoUrl()));
            setStickerIconUrl(decryptValue(forumConfig.getStickerIconUrl()));
            setSubscriptionBackgroundImageUrl(decryptValue(forumConfig.getSubscriptionBackgroundImageUrl()));
            setSpotifyBannerImageUrl(decryptValue(forumConfig.getSpotifyBannerImageUrl()));
            setPackageName(decryptValue(forumConfig.getPackageName()));
            setSpotifyClientId(decryptValue(forumConfig.getSpotifyClientId()));
            setGoliveEndpointKey(decryptValue(forumConfig.getGoliveEndpointKey()));
            setApiBaseUrl(decryptValue(forumConfig.getApiBaseUrl()));
            // The nested legacy config objects are set to exactly what the source getters return,
            // with no decryption of their contents.
            setLegacyAdConfig(forumConfig.getLegacyAdConfig());
            setLegacyApiBaseUrl(decryptValue(forumConfig.getLegacyApiBaseUrl()));
            setLegacyCloudConfig(forumConfig.getLegacyCloudConfig());
            setLegacyDynamicConfig(forumConfig.getLegacyDynamicConfig());
            setUpdatedAt(forumConfig.getUpdatedAt());
            setSpotifyClientId(decryptValue(forumConfig.getSpotifyClientId()));
            // A null list stays null. Otherwise each element is decrypted in order, and a null or
            // bad element becomes "" in its slot. Example: three encrypted URLs give a new
            // three-element list, with the ArrayList sized from the source list's size.
            List<String> stickerBundleUrls = forumConfig.getStickerBundleUrls();
            List<String> decryptedUrls = null;
            if (stickerBundleUrls != null) {
                decryptedUrls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stickerBundleUrls, 10));
                for (String str : stickerBundleUrls) {
                    decryptedUrls.add(decryptValue(str));
                }
            }
            setStickerBundleUrls(decryptedUrls);
            setPubnubPublishKey(decryptValue(forumConfig.getPubnubPublishKey()));
            setPubnubSubscribeKey(decryptValue(forumConfig.getPubnubSubscribeKey()));
            setFeedSharingLink(decryptValue(forumConfig.getFeedSharingLink()));
            setContentSharingLink(decryptValue(forumConfig.getContentSharingLink()));
            setAppleAppId(forumConfig.getAppleAppId());
            setAppStoreLink(forumConfig.getAppStoreLink());
            setAppStoreClientSecret(forumConfig.getAppStoreClientSecret());
            setFacebookAppId(forumConfig.getFacebookAppId());
            setFacebookAppSecret(forumConfig.getFacebookAppSecret());
            setFacebookAccountKitToken(forumConfig.getFacebookAccountKitToken());
            setFacebookAccountKitAppSecret(forumConfig.getFacebookAccountKitAppSecret());
            setFacebookNativeAdsExcVideo(forumConfig.getFacebookNativeAdsExcVideo());
            setTorrobexCrystalId(forumConfig.getTorrobexCrystalId());
        }
    }
}
