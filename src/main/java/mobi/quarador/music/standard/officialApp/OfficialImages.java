/*
 * Picks the artist images, banners and artist name shown in the app, preferring remotely
 * configured content when the app runs as an official app. Each image is looked up in a fixed
 * order. First comes a bitmap already saved in the "officialApp" folder of the cache directory,
 * named by the preference stored under the image's key. Next comes a download from the URL in the
 * decoded forum config, which is displayed and then saved for later calls. Last comes a bundled
 * drawable. All logic sits in static methods of the nested Loader, which share only that cache
 * folder and the preferences.
 */
package mobi.quarador.music.standard.officialApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import java.io.File;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.DataProvider;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.UserPrefs;

public final class OfficialImages {

    /**
     * Shared Loader object; every Loader method is static, so callers can also use them without
     * it.
     */
    public static final Loader instance = new Loader();

    public static final class Loader {

        /**
         * Private so that only the enclosing class creates the single shared instance.
         */
        private Loader() {
        }

        /**
         * Resolves the banner under the "spotifyBanner" key; when no official config is loaded the
         * URL is null, so only a cached file or the bundled banner can appear.
         */
        public static final void showSpotifyBanner(Context context, ImageView imageView) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(imageView, "imageView");
            View view = (View) imageView;
            ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
            DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
            loadImageOrFallback(context, view, "spotifyBanner", R.drawable.spotify_linkage_banner, officialAppConfig != null ? officialAppConfig.getSpotifyBannerImageUrl() : null);
        }

        /**
         * Same lookup as the banner, under the "subscriptionBackground" key; for a non-ImageView
         * the result becomes the view's background.
         */
        public static final void showSubscriptionBackground(Context context, View view) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(view, "view");
            ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
            DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
            loadImageOrFallback(context, view, "subscriptionBackground", R.drawable.subscription_bg_s8, officialAppConfig != null ? officialAppConfig.getSubscriptionBackgroundImageUrl() : null);
        }

        /**
         * Same lookup under the "stickerIcon" key, with the bundled sticker icon as fallback.
         */
        public static final void showStickerIcon(Context context, View view) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(view, "view");
            ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
            DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
            loadImageOrFallback(context, view, "stickerIcon", R.drawable.sticker_icon, officialAppConfig != null ? officialAppConfig.getStickerIconUrl() : null);
        }

        /**
         * Same lookup under the "artistPhoto" key, with a bundled full-size image as fallback.
         */
        public static final void showArtistPhoto(Context context, View view) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(view, "view");
            ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
            DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
            loadImageOrFallback(context, view, "artistPhoto", R.drawable.pimgpsh_fullsize_distr, officialAppConfig != null ? officialAppConfig.getArtistPhotoUrl() : null);
        }

        /**
         * Shows the artist image with the loader's default options, so no rounding is applied.
         */
        public static final void displayImage(Context context, ImageView view) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(view, "view");
            loadImage(context, view, false, false);
        }

        /**
         * Shows the artist image through the rounded branch, with the large corner radius.
         */
        public static final void displayImageRounded(Context context, ImageView view) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(view, "view");
            loadImage(context, view, true, true);
        }

        /**
         * The rounded branch uses a radius of 360 when large and 20 otherwise. It skips the memory
         * cache but keeps the disk cache, and it clears the view before loading. It scales by
         * integer sampling, honours EXIF orientation, and decodes as RGB_565 at 2 bytes per pixel.
         * When rounded is false, large has no effect and the loader's defaults apply.
         */
        public static final void loadImage(Context context, ImageView view, boolean rounded, boolean large) {
            if (rounded) {
                DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();

                optionsBuilder.displayer(large ? new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360) : new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20));
                optionsBuilder.cacheInMemory(false);
                optionsBuilder.cacheOnDisk(true);
                optionsBuilder.resetViewBeforeLoading(true);
                optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
                optionsBuilder.considerExifParams(true);
                DisplayImageOptions displayOptions = optionsBuilder
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(getArtistImageSource(context), view, displayOptions);
                return;
            }
            ImageLoader.getInstance().displayImage(getArtistImageSource(context), view);
        }

        public static final String getArtistImageSource(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            SysApplication sysApplication = SysApplication.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(sysApplication, "SysApplication.getInstance()");
            if (sysApplication.isOfficialApp()) {
                String preference = UserPrefs.getPreference(context, "artistIcon");
                Intrinsics.checkExpressionValueIsNotNull(preference, "PreferencesUtil.getOaIma…erencesUtil.oaArtistIcon)");
                // An empty preference means nothing is cached. Decoding the file confirms that it
                // exists and is a readable image, so a missing or corrupt file falls through to
                // the remote URL.
                if (preference.length() > 0) {
                    File file = new File(context.getCacheDir(), "/officialApp");
                    if (BitmapFactory.decodeFile(new File(file, UserPrefs.getPreference(context, "artistIcon")).getPath()) != null) {
                        return "file://" + new File(file, UserPrefs.getPreference(context, "artistIcon")).getPath();
                    }
                }
                ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
                if (ForumConfigManager.getOfficialAppConfig() != null) {
                    ForumConfigManager forumConfigManager2 = ForumConfigManager.INSTANCE;
                    DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
                    if (officialAppConfig == null) {
                        Intrinsics.throwNpe();
                    }
                    CharSequence artistIconUrl = officialAppConfig.getArtistIconUrl();
                    boolean z = false;
                    // The URL counts only when it is both non-null and non-empty.
                    if (!(artistIconUrl == null || artistIconUrl.length() == 0)) {
                        z = true;
                    }
                    if (z) {
                        ForumConfigManager forumConfigManager3 = ForumConfigManager.INSTANCE;
                        DecodedForumConfig officialAppConfig2 = ForumConfigManager.getOfficialAppConfig();
                        if (officialAppConfig2 == null) {
                            Intrinsics.throwNpe();
                        }
                        // The caching download runs asynchronously, so this call still returns the
                        // remote URL. A later call can find the saved file instead.
                        cacheImage(context, officialAppConfig2.getArtistIconUrl(), "artistIcon");
                        ForumConfigManager forumConfigManager4 = ForumConfigManager.INSTANCE;
                        DecodedForumConfig officialAppConfig3 = ForumConfigManager.getOfficialAppConfig();
                        if (officialAppConfig3 == null) {
                            Intrinsics.throwNpe();
                        }
                        String artistIconUrl2 = officialAppConfig3.getArtistIconUrl();
                        Intrinsics.checkExpressionValueIsNotNull(artistIconUrl2, "ForumConfigManager.forum…figDecode!!.artistIconUrl");
                        return artistIconUrl2;
                    }
                }
                ForumConfigManager configManager = ForumConfigManager.INSTANCE;
                int iconResId = ForumConfigManager.getIconResId();
                // A non-positive id means the config supplies no icon, so the fixed default is
                // used.
                if (iconResId <= 0) {
                    return "drawable://2131231260";
                }
                return "drawable://".concat(String.valueOf(iconResId));
            }
            return "drawable://2131231260";
        }

        public static final Bitmap getRoundedArtistBitmap(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            String artistImage = Loader.getArtistImageSource(context);
            RoundedBitmapDrawable create = RoundedBitmapDrawableFactory.create(context.getResources(), StringsKt.startsWith(artistImage, "file://", false) ? BitmapFactory.decodeFile(StringsKt.substringAfter(artistImage, "file://", artistImage)) : BitmapFactory.decodeResource(context.getResources(), StringsKt.startsWith(artistImage, "drawable://", false) ? Integer.parseInt(StringsKt.substringAfter(artistImage, "drawable://", artistImage)) : R.drawable.notzz_icon));
            create.setCornerRadius(30.0f);
            Bitmap bitmap = DataProvider.Companion.drawableToBitmap((Drawable) create);
            Intrinsics.checkExpressionValueIsNotNull(bitmap, "DataProvider.drawableToB…ze(roundedBitmapDrawable)");
            return bitmap;
        }

        /**
         * Preference key and placeholder go together, because the key names the cached file and
         * the placeholder is the last resort. A non-official app always shows the placeholder. So
         * does a cached name whose file does not decode when no URL is configured.
         */
        private static void loadImageOrFallback(Context context, View view, String preferencesKey, int placeholderRes, String url) {
            SysApplication sysApplication = SysApplication.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(sysApplication, "SysApplication.getInstance()");
            if (sysApplication.isOfficialApp()) {
                String preference = UserPrefs.getPreference(context, preferencesKey);
                Intrinsics.checkExpressionValueIsNotNull(preference, "PreferencesUtil.getOaIma…ext, stringPreferencsKey)");
                if (preference.length() > 0) {
                    File file = new File(context.getCacheDir(), "/officialApp");
                    if (BitmapFactory.decodeFile(new File(file, UserPrefs.getPreference(context, preferencesKey)).getPath()) != null) {
                        // An ImageView receives the image as its content, while any other view
                        // receives it as its background.
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(new File(file, UserPrefs.getPreference(context, preferencesKey)).getPath()));
                            return;
                        }
                        view.setBackground(Drawable.createFromPath(new File(file, UserPrefs.getPreference(context, preferencesKey)).getPath()));
                        return;
                    } else if (!(url == null || url.length() == 0)) {
                        downloadAndShowImage(context, view, url, preferencesKey, placeholderRes);
                        return;
                    }
                } else if (!(url == null || url.length() == 0)) {
                    downloadAndShowImage(context, view, url, preferencesKey, placeholderRes);
                    return;
                }
            }
            setPlaceholderResource(view, placeholderRes);
        }

        /**
         * Downloads asynchronously, so the view keeps its current image until the callback runs.
         * On success the bitmap is shown and then saved for the next lookup; on failure the
         * placeholder is shown. A null URL starts nothing.
         */
        private static void downloadAndShowImage(Context context, View view, String url, String preferencesKey, int placeholderRes) {
            if (url != null) {
                ImageLoader.getInstance().loadImage(url, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public final void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                        if (bitmap != null) {
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageBitmap(bitmap);
                            } else {
                                view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                            }
                            // The bitmap is saved to the file buildCacheFile derives from url, with
                            // preferencesKey passed along, after it has been displayed.
                            OfficialDownloadConfigService.OfficialConfigUtils.saveBitmap(context,
                                    OfficialDownloadConfigService.OfficialConfigUtils.buildCacheFile(new File(context.getCacheDir(), "/officialApp"), url),
                                    bitmap, preferencesKey);
                        }
                    }

                    @Override
                    public final void onLoadingFailed(String imageUri, View loadedView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        setPlaceholderResource(view, placeholderRes);
                    }

                    @Override
                    public final void onLoadingStarted(String imageUri, View loadedView) {
                    }
                });
            }
        }

        /**
         * Fetches and saves only, without displaying anything. A failed or empty load is ignored,
         * so the next lookup tries the URL again.
         */
        public static final void cacheImage(Context context, String url, String preferencesKey) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(preferencesKey, "preferencesKey");
            if (url != null) {
                ImageLoader.getInstance().loadImage(url, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public final void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                        if (bitmap != null) {
                            OfficialDownloadConfigService.OfficialConfigUtils.saveBitmap(context,
                                    OfficialDownloadConfigService.OfficialConfigUtils.buildCacheFile(new File(context.getCacheDir(), "/officialApp"), url),
                                    bitmap, preferencesKey);
                        }
                    }

                    @Override
                    public final void onLoadingStarted(String imageUri, View loadedView) {
                    }

                    @Override
                    public final void onLoadingFailed(String imageUri, View loadedView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    }
                });
            }
        }

        /**
         * Mirrors the display rule used for downloaded images: an ImageView gets the resource as
         * content, and any other view gets it as its background.
         */
        static void setPlaceholderResource(View view, int i) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(i);
            } else {
                view.setBackgroundResource(i);
            }
        }

        /**
         * Official apps take the name from the decoded config, and others from the artistName
         * string resource.
         */
        public static final String getArtistName(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            SysApplication sysApplication = SysApplication.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(sysApplication, "SysApplication.getInstance()");
            if (sysApplication.isOfficialApp()) {
                ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
                DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
                // In an official app a missing config throws here rather than falling back to the
                // string resource.
                if (officialAppConfig == null) {
                    Intrinsics.throwNpe();
                }
                String artistName = officialAppConfig.getArtistName();
                Intrinsics.checkExpressionValueIsNotNull(artistName, "ForumConfigManager.forumConfigDecode!!.artistName");
                return artistName;
            }
            String string = context.getString(R.string.artistName);
            Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.artistName)");
            return string;
        }
    }
}
