/*
 * Builds a debug screen that lists the official app configuration and the cloud configuration as
 * labelled text, then shows three of the configured images. All of it happens in onCreate, and
 * only when ForumConfigManager returns an official app config; otherwise the screen shows just its
 * layout. Each value goes through stringify, which writes null values as "null" and indents
 * continuation lines so multi-line values stay under their label. Most of the official fields also
 * pass through orNullText.
 */
package mobi.quarador.music.standard.officialApp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarador.android.a637.R;

import kotlin.text.StringsKt;

import mobi.quarador.music.config.ForumConfigManager;

public final class OfficialDebugActivity extends AppCompatActivity{

    /**
     * Container the three image views are appended to, after its existing children.
     */
    private LinearLayout configLayout;
    /**
     * Receives the whole text in one setText call.
     */
    private TextView configText;

    /**
     * All work runs once per creation; recreating the activity rebuilds the text and adds fresh
     * image views.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_debug);

        // Each view is checked for null before its cast, so a layout without these ids fails here
        // with an exception naming the lookup.
        View vDebug = findViewById(R.id.llDebug);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) vDebug, "findViewById(R.id.llDebug)");
        configLayout = (LinearLayout) vDebug;
        View textConfig = findViewById(R.id.textConfig);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) textConfig, "findViewById(R.id.textConfig)");
        configText = (TextView) textConfig;

        ForumConfigManager configManager = ForumConfigManager.INSTANCE;
        // The config is fetched once for the check and again for use; the second value is checked
        // again and throwNpe raises a NullPointerException if it came back null.
        if(ForumConfigManager.getOfficialAppConfig() != null){
            ForumConfigManager manager = ForumConfigManager.INSTANCE;
            DecodedForumConfig config = ForumConfigManager.getOfficialAppConfig();
            if (config == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            // Every entry is a label indented by four spaces, its value and a blank line, for
            // example "    forumId: 42" followed by an empty line.
            StringBuilder text = new StringBuilder();
            text.append("    forumId: ")
                    .append(orNullText(stringify(config.getForumId())))
                    .append("\n\n");

            text.append("    forumName: ")
                    .append(orNullText(stringify(config.getForumName())))
                    .append("\n\n");

            text.append("    artistName: ")
                    .append(orNullText(stringify(config.getArtistName())))
                    .append("\n\n");

            text.append("    artistIconUrl: ")
                    .append(orNullText(stringify(config.getArtistIconUrl())))
                    .append("\n\n");

            text.append("    artistPhotoUrl: ")
                    .append(orNullText(stringify(config.getArtistPhotoUrl())))
                    .append("\n\n");

            text.append("    stickerIconUrl: ")
                    .append(orNullText(stringify(config.getStickerIconUrl())))
                    .append("\n\n");

            text.append("    subscriptionBackgroundImageUrl: ")
                    .append(orNullText(stringify(config.getSubscriptionBackgroundImageUrl())))
                    .append("\n\n");

            text.append("    spotifyBannerImageUrl: ")
                    .append(orNullText(stringify(config.getSpotifyBannerImageUrl())))
                    .append("\n\n");

            text.append("    pubnubPublishKey: ")
                    .append(orNullText(stringify(config.getPubnubPublishKey())))
                    .append("\n\n");

            text.append("    pubnubSubscribeKey: ")
                    .append(orNullText(stringify(config.getPubnubSubscribeKey())))
                    .append("\n\n");

            text.append("    appStoreLink: ")
                    .append(orNullText(stringify(config.getAppStoreLink())))
                    .append("\n\n");

            text.append("    appleAppId: ")
                    .append(orNullText(stringify(config.getAppleAppId())))
                    .append("\n\n");

            text.append("    appStoreClientSecret: ")
                    .append(orNullText(stringify(config.getAppStoreClientSecret())))
                    .append("\n\n");

            text.append("    packageName: ")
                    .append(orNullText(stringify(config.getPackageName())))
                    .append("\n\n");

            text.append("    facebookAppId: ")
                    .append(orNullText(stringify(config.getFacebookAppId())))
                    .append("\n\n");

            text.append("    facebookAppSecret: ")
                    .append(orNullText(stringify(config.getFacebookAppSecret())))
                    .append("\n\n");

            text.append("    facebookAccountKitToken: ")
                    .append(orNullText(stringify(config.getFacebookAccountKitToken())))
                    .append("\n\n");

            text.append("    facebookAccountKitAppSecret: ")
                    .append(orNullText(stringify(config.getFacebookAccountKitAppSecret())))
                    .append("\n\n");

            text.append("    googleClientId: ")
                    .append(orNullText(stringify(config.getGoogleClientId())))
                    .append("\n\n");

            text.append("    googleClientSecret: ")
                    .append(orNullText(stringify(config.getGoogleClientSecret())))
                    .append("\n\n");

            text.append("    facebookNativeAdsExcVideo: ")
                    .append(orNullText(stringify(config.getFacebookNativeAdsExcVideo())))
                    .append("\n\n");

            text.append("    torrobexCrystalId: ")
                    .append(orNullText(stringify(config.getTorrobexCrystalId())))
                    .append("\n\n");

            text.append("    feedSharingLink: ")
                    .append(orNullText(stringify(config.getFeedSharingLink())))
                    .append("\n\n");

            text.append("    contentSharingLink: ")
                    .append(orNullText(stringify(config.getContentSharingLink())))
                    .append("\n\n");

            text.append("    spotifyClientId: ")
                    .append(orNullText(stringify(config.getSpotifyClientId())))
                    .append("\n\n");

            // This list and the next three values go through stringify only; a null still prints
            // as "null", and any other value prints in its toString form.
            text.append("    stickerBundleUrls: ")
                    .append(stringify(config.getStickerBundleUrls()))
                    .append("\n\n");

            text.append("    apiBaseUrl: ")
                    .append(orNullText(stringify(config.getApiBaseUrl())))
                    .append("\n\n");

            text.append("    legacyApiBaseUrl: ")
                    .append(stringify(config.getLegacyApiBaseUrl()))
                    .append("\n\n");

            text.append("    updatedAt: ")
                    .append(stringify(config.getUpdatedAt()))
                    .append("\n\n");

            text.append("    goliveEndpointKey: ")
                    .append(stringify(config.getGoliveEndpointKey()))
                    .append("\n\n");


            // The cloud config header is flush left; its entries keep the four-space indent and
            // blank line, and each one calls getAppConfig again.
            text.append("cloudConfig: \n");

            // Nested objects print through their own toString, so their layout depends on those
            // classes; stringify indents any line breaks they contain.
            text.append("    feed: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getFeed()))
                    .append("\n\n");

            text.append("    promotion: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getPromotion()))
                    .append("\n\n");

            text.append("    video: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getVideo()))
                    .append("\n\n");

            text.append("    version: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getVersion()))
                    .append("\n\n");

            text.append("    heart: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getHeart()))
                    .append("\n\n");

            text.append("    commentInterval: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getCommentInterval()))
                    .append("\n\n");

            text.append("    emoji: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getEmoji()))
                    .append("\n\n");

            text.append("    fanfeed: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getFanFeed()))
                    .append("\n\n");

            text.append("    login: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getLogin()))
                    .append("\n\n");

            text.append("    misc: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getMisc()))
                    .append("\n\n");

            text.append("    notification: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getNotification()))
                    .append("\n\n");

            text.append("    postInterval: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getPostInterval()))
                    .append("\n\n");

            text.append("    store: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getStore()))
                    .append("\n\n");

            text.append("    subscription: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getSubscription()))
                    .append("\n\n");

            text.append("    translation: ")
                    .append(stringify(ForumConfigManager.getAppConfig().getTranslation()))
                    .append("\n\n");




            // The two legacy entries end with a single line break instead of a blank line.
            text.append("    legacyAdConfig: ")
                    .append(stringify(config.getLegacyAdConfig()))
                    .append("\n");

            text.append("    legacyDynamicConfig: ")
                    .append(stringify(config.getLegacyDynamicConfig()))
                    .append("\n");

            // The builder is passed as a CharSequence, so the text is set once, after every entry
            // has been appended.
            configText.setText(text);


            // Each image view is created with the base context, filled by the official image
            // loader and added below the text, in the order background, banner, sticker icon.
            ImageView subscriptionBackgroundView = new ImageView(getBaseContext());
            OfficialImages.Loader.showSubscriptionBackground(getBaseContext(), subscriptionBackgroundView);
            configLayout.addView(subscriptionBackgroundView);

            ImageView spotifyIconView = new ImageView(getBaseContext());
            OfficialImages.Loader.showSpotifyBanner(getBaseContext(), spotifyIconView);
            configLayout.addView(spotifyIconView);

            ImageView stickerIconView = new ImageView(getBaseContext());
            OfficialImages.Loader.showStickerIcon(getBaseContext(), stickerIconView);
            configLayout.addView(stickerIconView);
        }
    }
    /**
     * Turns any value into display text: null, or a toString that returns null, gives "null";
     * otherwise every line break is followed by four spaces. Example: "a\nb" becomes "a\n    b",
     * lining "b" up with the entry's label.
     */
    private static String stringify(Object value){
        if (value == null) {
            return "null";
        }
        String text = value.toString();
        if (text == null) {
            return "null";
        }
        text = StringsKt.replace(text, "\n", "\n    ", false);
        if (text == null) {
            return "null";
        }
        return text;
    }
    /**
     * Returns s as passed; the "null" text from stringify comes back as the same "null".
     */
    private static String orNullText(String s){
        if(kotlin.jvm.internal.Intrinsics.areEqual((Object)s, (Object) "null")){
            return "null";
        }
        return s;
    }
}
