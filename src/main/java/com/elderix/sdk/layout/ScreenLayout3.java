/*
 * Builds, on first use, one process-wide table of integer sizes keyed by LayoutKey from the
 * device's display metrics, and hands the same object to every caller. The first getInstance call,
 * under the class lock, measures the display and turns the sizes to landscape. It then lets the
 * inherited computeRatio set ratio and picks scaleFactor from a reference width tied to that
 * ratio. Next it writes a base table of design values, lets a per-ratio table overwrite most of
 * them, stores the measured pixel sizes in the two screen slots, and passes every other filled key
 * through the inherited scaleDimension or halveDimension. Callers read the results with getSize,
 * and dimensions, ratio, scaleFactor and the display sizes are inherited fields that these steps
 * share.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elderix.sdk.util.SdkEnvironment;

/**
 * Final, with a private constructor, so getInstance is the only way to get an object, and it
 * creates at most one.
 */
public final class ScreenLayout3 extends ScreenLayout {
    /**
     * Null until the first getInstance call and never reset afterwards. Every read and write
     * happens inside the block locked on ScreenLayout3.class, so two threads making the first call
     * at the same time still end up with a single object.
     */
    private static ScreenLayout3 instance = null;

    /**
     * The 1280x720 defaults are overwritten by getInstance, the only caller, before the object is
     * handed out. dimensions has one slot per LayoutKey, indexed by ordinal.
     */
    private ScreenLayout3() {
        displayWidth = 1280;
        displayHeight = 720;
        dimensions = new int[LayoutKey.values().length];
    }

    /**
     * Returns the shared layout, building it on the first call. context is used only then, to
     * reach the window service, so later calls ignore it, and a null context on the first call
     * ends in a NullPointerException. The sizes reflect the display as measured during that first
     * call; a later rotation or display change does not rebuild them.
     */
    public static ScreenLayout3 getInstance(Context context) {
        // The lock covers both the null check and the whole build, so every call takes it, even
        // after creation. A caller waiting on it gets the object only after all the sizes below
        // are written.
        synchronized (ScreenLayout3.class) {
            if (instance == null) {
                // The metrics are in pixels and follow the orientation current at this moment,
                // which is why the width and height may need the swap below.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                // instance is assigned before its fields are filled. No other caller can see it
                // early, because the lock is held until the return. If a later step throws, the
                // field stays set, and every later call returns that partly built object without
                // building it again.
                instance = new ScreenLayout3();
                // density is copied straight from the metrics; the swap below changes only the
                // width and height.
                instance.density = displayMetrics.density;
                instance.displayWidth = displayMetrics.widthPixels;
                instance.displayHeight = displayMetrics.heightPixels;
                // Always treat the longer side as the width
                if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                    // Example: a portrait reading of 1080 x 2340 is stored as displayWidth 2340
                    // and displayHeight 1080. A square display fails the strict test and is kept
                    // as read.
                    instance.displayHeight = displayMetrics.widthPixels;
                    instance.displayWidth = displayMetrics.heightPixels;
                }
                // Stored before computeRatio and any of the scale calls run, so any of them that
                // read environmentInfo see it already set.
                instance.environmentInfo = SdkEnvironment.getInfo();
                // Called after the swap so the ratio is judged on landscape sizes. ratio is read
                // right below by both the scale choice and the per-ratio tables, so this call must
                // stay ahead of them.
                instance.computeRatio(instance.displayWidth, instance.displayHeight);
                // Scale factor relative to the reference width of the detected aspect ratio
                if (instance.ratio == AspectRatio.RATIO_178) {
                    // Example: RATIO_178 on a display 1920 pixels wide gives scaleFactor = 1920 /
                    // 1280.0 = 1.5. scaleFactor is set here, before any of the scale calls below.
                    instance.scaleFactor = instance.displayWidth / 1280.0;
                } else if (instance.ratio == AspectRatio.RATIO_167) {
                    // Each divisor equals the SCREEN_WIDTH of the matching per-ratio table below,
                    // 1202 here, so scaleFactor is the measured width over that table's design
                    // width. Example: a display 1920 pixels wide gives 1920 / 1202.0, about 1.597.
                    instance.scaleFactor = instance.displayWidth / 1202.0;
                } else if (instance.ratio == AspectRatio.RATIO_16) {
                    // Example: 1920 / 1152.0 is about 1.667. The .0 keeps this a floating-point
                    // division; done in integer arithmetic, 1920 / 1152 would give 1.
                    instance.scaleFactor = instance.displayWidth / 1152.0;
                } else {
                    // Reached for RATIO_15 and for any ratio not named above, all with the 1080
                    // reference width of the RATIO_15 table. Example: 2160 / 1080.0 = 2.0.
                    instance.scaleFactor = instance.displayWidth / 1080.0;
                }
                // Base design values, written whatever the ratio. The SCREEN_WIDTH and
                // SCREEN_HEIGHT written here, and in each per-ratio table, are later replaced by
                // the measured pixel sizes, so getSize never returns them.
                instance.setSize(LayoutKey.SCREEN_WIDTH, 1280);
                instance.setSize(LayoutKey.SCREEN_HEIGHT, 720);
                // In every per-ratio table CONTENT_WIDTH is that table's SCREEN_WIDTH minus 40
                // (1202 - 40 = 1162), while in this base table it is 1280 - 80.
                instance.setSize(LayoutKey.CONTENT_WIDTH, 1200);
                instance.setSize(LayoutKey.CONTENT_HEIGHT, 674);
                // REPLAY and ARRIVE share the same width and height in every table: 280 x 120
                // here, then 271 x 116, 259 x 111 and 242 x 104.
                instance.setSize(LayoutKey.REPLAY_WIDTH, 280);
                instance.setSize(LayoutKey.REPLAY_HEIGHT, 120);
                instance.setSize(LayoutKey.ARRIVE_WIDTH, 280);
                instance.setSize(LayoutKey.ARRIVE_HEIGHT, 120);
                instance.setSize(LayoutKey.G_AUDIO_SIDE_MARGIN, 15);
                instance.setSize(LayoutKey.G_COUNTDOWN_SIDE_MARGIN, 19);
                instance.setSize(LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN, 17);
                instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_SIZE, 26);
                instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_WIDTH, 80);
                // G_ENGAGE and S2_ROTATE_P_ENGAGE hold equal values in every table: 300 x 140
                // here, then 290 x 135, 278 x 129 and 260 x 121.
                instance.setSize(LayoutKey.G_ENGAGE_WIDTH, 300);
                instance.setSize(LayoutKey.G_ENGAGE_HEIGHT, 140);
                instance.setSize(LayoutKey.G_AUDIO_WAVE_HEIGHT, 38);
                // In every table G_AUDIO_MIN_HEIGHT is below G_AUDIO_MAX_HEIGHT, which is below
                // G_AUDIO_WAVE_HEIGHT, e.g. 8 < 32 < 38 here and 6 < 27 < 32 for RATIO_15.
                instance.setSize(LayoutKey.G_AUDIO_MIN_HEIGHT, 8);
                instance.setSize(LayoutKey.G_AUDIO_MAX_HEIGHT, 32);
                instance.setSize(LayoutKey.G_AUDIO_SHDOW_SIZE, 4);
                instance.setSize(LayoutKey.G_AUDIO_LONG_BAR_WIDTH, 16);
                instance.setSize(LayoutKey.G_AUDIO_TUTORIAL_SIZE, 160);
                instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN, 20);
                instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN, 10);
                instance.setSize(LayoutKey.S2_ROTATE_P_DONE_WIDTH, 140);
                instance.setSize(LayoutKey.S2_ROTATE_P_DONE_HEIGHT, 80);
                instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_WIDTH, 300);
                instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_HEIGHT, 140);
                instance.setSize(LayoutKey.S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN, 35);
                instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_WIDTH, 720);
                instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_HEIGHT, 140);
                instance.setSize(LayoutKey.APP_IMAGE_MASK_HEIGHT, 180);
                instance.setSize(LayoutKey.APP_IMAGE_SIDE_MARGIN, 30);
                instance.setSize(LayoutKey.APP_IMAGE_INFO_LEFT_MARGIN, 10);
                // The icon width and height are equal in every table: 100, 96, 92 and 86.
                instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_WIDTH, 100);
                instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_HEIGHT, 100);
                instance.setSize(LayoutKey.APP_IMAGE_INFO_ICON_LEFT_MARGIN, 20);
                instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TITLE_SIZE, 30);
                instance.setSize(LayoutKey.APP_IMAGE_APP_INFO_TEXT_WIDTH, 570);
                instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TEXT_SIZE, 30);
                instance.setSize(LayoutKey.APP_IMAGE_APP_NAME_TEXT_SIZE, 32);
                instance.setSize(LayoutKey.APP_IMAGE_APP_DESC_TEXT_SIZE, 30);
                // The APP_IMAGE_INSTALL and APP_VIDEO_INSTALL sizes match in every table: 360 x
                // 110 here, then 348 x 106, 333 x 101 and 312 x 95.
                instance.setSize(LayoutKey.APP_IMAGE_INSTALL_WIDTH, 360);
                instance.setSize(LayoutKey.APP_IMAGE_INSTALL_HEIGHT, 110);
                instance.setSize(LayoutKey.APP_VIDEO_INSTALL_WIDTH, 360);
                instance.setSize(LayoutKey.APP_VIDEO_INSTALL_HEIGHT, 110);
                instance.setSize(LayoutKey.APP_VIDEO_INSTALL_MARGIN, 20);
                instance.setSize(LayoutKey.MARQUEE_PADDING, 15);
                instance.setSize(LayoutKey.MARQUEE_PADDING_RIGHT, 50);
                instance.setSize(LayoutKey.MARQUEE_TEXT_SIZE, 25);
                instance.setSize(LayoutKey.MARQUEE_TAG_WIDTH, 160);
                instance.setSize(LayoutKey.MARQUEE_TAG_HEIGHT, 46);
                instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_LEFT, 25);
                instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_TOP, 12);
                instance.setSize(LayoutKey.G_SKIP_WIDTH, 130);
                instance.setSize(LayoutKey.G_SKIP_HEIGHT, 100);
                // The three sponsor keys are set only here and in none of the per-ratio branches,
                // so they start from the same design values under every ratio before their scale
                // step.
                instance.setSize(LayoutKey.AD_SPONSOR_ICON_W, 150);
                instance.setSize(LayoutKey.AD_SPONSOR_ICON_H, 60);
                instance.setSize(LayoutKey.AD_SPONSOR_ICON_MG, 12);

                // PANORAMIC_CLOSE_SIZE is likewise set only here, while the two action button keys
                // after it get per-ratio values below.
                instance.setSize(LayoutKey.PANORAMIC_CLOSE_SIZE, 110);
                instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH, 480);
                instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT, 240);

                // These overrides run after the base table, so the last setSize for a key wins,
                // and a key left out of a branch keeps its base value. If ratio is RATIO_178, or
                // matches none of the three branches, the base table stands as written.
                if (instance.ratio == AspectRatio.RATIO_167) {
                    // The larger values in this table are about 97 percent of the base ones,
                    // rounded to whole pixels, e.g. REPLAY_WIDTH 280 to 271 and CONTENT_HEIGHT 674
                    // to 652.
                    instance.setSize(LayoutKey.SCREEN_WIDTH, 1202);
                    instance.setSize(LayoutKey.SCREEN_HEIGHT, 720);
                    instance.setSize(LayoutKey.REPLAY_WIDTH, 271);
                    instance.setSize(LayoutKey.REPLAY_HEIGHT, 116);
                    instance.setSize(LayoutKey.ARRIVE_WIDTH, 271);
                    instance.setSize(LayoutKey.ARRIVE_HEIGHT, 116);
                    instance.setSize(LayoutKey.CONTENT_WIDTH, 1162);
                    instance.setSize(LayoutKey.CONTENT_HEIGHT, 652);
                    instance.setSize(LayoutKey.G_AUDIO_SIDE_MARGIN, 14);
                    instance.setSize(LayoutKey.G_COUNTDOWN_SIDE_MARGIN, 18);
                    instance.setSize(LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN, 16);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_SIZE, 25);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_WIDTH, 77);
                    instance.setSize(LayoutKey.G_ENGAGE_WIDTH, 290);
                    instance.setSize(LayoutKey.G_ENGAGE_HEIGHT, 135);
                    instance.setSize(LayoutKey.G_AUDIO_WAVE_HEIGHT, 36);
                    instance.setSize(LayoutKey.G_AUDIO_MIN_HEIGHT, 7);
                    instance.setSize(LayoutKey.G_AUDIO_MAX_HEIGHT, 30);
                    instance.setSize(LayoutKey.G_AUDIO_SHDOW_SIZE, 3);
                    instance.setSize(LayoutKey.G_AUDIO_LONG_BAR_WIDTH, 15);
                    instance.setSize(LayoutKey.G_AUDIO_TUTORIAL_SIZE, 154);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN, 19);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN, 9);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_WIDTH, 135);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_HEIGHT, 77);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_WIDTH, 290);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_HEIGHT, 135);
                    instance.setSize(LayoutKey.S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN, 33);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_WIDTH, 697);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_HEIGHT, 135);
                    instance.setSize(LayoutKey.APP_IMAGE_MASK_HEIGHT, 174);
                    instance.setSize(LayoutKey.APP_IMAGE_SIDE_MARGIN, 29);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_LEFT_MARGIN, 9);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_WIDTH, 96);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_HEIGHT, 96);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_ICON_LEFT_MARGIN, 19);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TITLE_SIZE, 29);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_INFO_TEXT_WIDTH, 551);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TEXT_SIZE, 29);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_NAME_TEXT_SIZE, 30);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_DESC_TEXT_SIZE, 29);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_WIDTH, 348);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_HEIGHT, 106);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_WIDTH, 348);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_HEIGHT, 106);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_MARGIN, 19);
                    instance.setSize(LayoutKey.MARQUEE_PADDING, 14);
                    instance.setSize(LayoutKey.MARQUEE_PADDING_RIGHT, 48);
                    instance.setSize(LayoutKey.MARQUEE_TEXT_SIZE, 24);
                    instance.setSize(LayoutKey.MARQUEE_TAG_WIDTH, 154);
                    instance.setSize(LayoutKey.MARQUEE_TAG_HEIGHT, 44);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_LEFT, 24);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_TOP, 11);
                    instance.setSize(LayoutKey.G_SKIP_WIDTH, 125);
                    instance.setSize(LayoutKey.G_SKIP_HEIGHT, 96);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH, 464);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT, 232);
                } else if (instance.ratio == AspectRatio.RATIO_16) {
                    // The larger values here are about 92.5 percent of the base ones, e.g.
                    // REPLAY_WIDTH 280 to 259 and G_ENGAGE_WIDTH 300 to 278.
                    instance.setSize(LayoutKey.SCREEN_WIDTH, 1152);
                    instance.setSize(LayoutKey.SCREEN_HEIGHT, 720);
                    instance.setSize(LayoutKey.REPLAY_WIDTH, 259);
                    instance.setSize(LayoutKey.REPLAY_HEIGHT, 111);
                    instance.setSize(LayoutKey.ARRIVE_WIDTH, 259);
                    instance.setSize(LayoutKey.ARRIVE_HEIGHT, 111);
                    instance.setSize(LayoutKey.CONTENT_WIDTH, 1112);
                    instance.setSize(LayoutKey.CONTENT_HEIGHT, 624);
                    instance.setSize(LayoutKey.G_AUDIO_SIDE_MARGIN, 13);
                    instance.setSize(LayoutKey.G_COUNTDOWN_SIDE_MARGIN, 17);
                    instance.setSize(LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN, 15);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_SIZE, 24);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_WIDTH, 74);
                    instance.setSize(LayoutKey.G_ENGAGE_WIDTH, 278);
                    instance.setSize(LayoutKey.G_ENGAGE_HEIGHT, 129);
                    instance.setSize(LayoutKey.G_AUDIO_WAVE_HEIGHT, 35);
                    instance.setSize(LayoutKey.G_AUDIO_MIN_HEIGHT, 7);
                    instance.setSize(LayoutKey.G_AUDIO_MAX_HEIGHT, 29);
                    instance.setSize(LayoutKey.G_AUDIO_SHDOW_SIZE, 3);
                    instance.setSize(LayoutKey.G_AUDIO_LONG_BAR_WIDTH, 14);
                    instance.setSize(LayoutKey.G_AUDIO_TUTORIAL_SIZE, 148);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN, 18);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN, 9);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_WIDTH, 129);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_HEIGHT, 74);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_WIDTH, 278);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_HEIGHT, 129);
                    instance.setSize(LayoutKey.S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN, 32);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_WIDTH, 667);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_HEIGHT, 129);
                    instance.setSize(LayoutKey.APP_IMAGE_MASK_HEIGHT, 166);
                    instance.setSize(LayoutKey.APP_IMAGE_SIDE_MARGIN, 27);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_LEFT_MARGIN, 9);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_WIDTH, 92);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_HEIGHT, 92);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_ICON_LEFT_MARGIN, 18);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TITLE_SIZE, 27);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_INFO_TEXT_WIDTH, 528);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TEXT_SIZE, 27);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_NAME_TEXT_SIZE, 29);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_DESC_TEXT_SIZE, 27);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_WIDTH, 333);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_HEIGHT, 101);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_WIDTH, 333);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_HEIGHT, 101);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_MARGIN, 18);
                    instance.setSize(LayoutKey.MARQUEE_PADDING, 13);
                    instance.setSize(LayoutKey.MARQUEE_PADDING_RIGHT, 46);
                    instance.setSize(LayoutKey.MARQUEE_TEXT_SIZE, 23);
                    instance.setSize(LayoutKey.MARQUEE_TAG_WIDTH, 148);
                    instance.setSize(LayoutKey.MARQUEE_TAG_HEIGHT, 42);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_LEFT, 23);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_TOP, 11);
                    instance.setSize(LayoutKey.G_SKIP_WIDTH, 120);
                    instance.setSize(LayoutKey.G_SKIP_HEIGHT, 92);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH, 444);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT, 222);
                } else if (instance.ratio == AspectRatio.RATIO_15) {
                    // The larger values here are about 86.5 percent of the base ones, e.g. 280 to
                    // 242 and 674 to 585. This is the table paired with the 1080 divisor in the
                    // final branch of the scale-factor choice.
                    instance.setSize(LayoutKey.SCREEN_WIDTH, 1080);
                    instance.setSize(LayoutKey.SCREEN_HEIGHT, 720);
                    instance.setSize(LayoutKey.REPLAY_WIDTH, 242);
                    instance.setSize(LayoutKey.REPLAY_HEIGHT, 104);
                    instance.setSize(LayoutKey.ARRIVE_WIDTH, 242);
                    instance.setSize(LayoutKey.ARRIVE_HEIGHT, 104);
                    instance.setSize(LayoutKey.CONTENT_WIDTH, 1040);
                    instance.setSize(LayoutKey.CONTENT_HEIGHT, 585);
                    instance.setSize(LayoutKey.G_AUDIO_SIDE_MARGIN, 13);
                    instance.setSize(LayoutKey.G_COUNTDOWN_SIDE_MARGIN, 16);
                    instance.setSize(LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN, 14);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_SIZE, 22);
                    instance.setSize(LayoutKey.G_COUNTDOWN_TEXT_WIDTH, 69);
                    instance.setSize(LayoutKey.G_ENGAGE_WIDTH, 260);
                    instance.setSize(LayoutKey.G_ENGAGE_HEIGHT, 121);
                    instance.setSize(LayoutKey.G_AUDIO_WAVE_HEIGHT, 32);
                    instance.setSize(LayoutKey.G_AUDIO_MIN_HEIGHT, 6);
                    instance.setSize(LayoutKey.G_AUDIO_MAX_HEIGHT, 27);
                    instance.setSize(LayoutKey.G_AUDIO_SHDOW_SIZE, 3);
                    instance.setSize(LayoutKey.G_AUDIO_LONG_BAR_WIDTH, 13);
                    instance.setSize(LayoutKey.G_AUDIO_TUTORIAL_SIZE, 138);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN, 17);
                    instance.setSize(LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN, 8);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_WIDTH, 121);
                    instance.setSize(LayoutKey.S2_ROTATE_P_DONE_HEIGHT, 69);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_WIDTH, 260);
                    instance.setSize(LayoutKey.S2_ROTATE_P_ENGAGE_HEIGHT, 121);
                    instance.setSize(LayoutKey.S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN, 30);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_WIDTH, 624);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_AREA_HEIGHT, 121);
                    instance.setSize(LayoutKey.APP_IMAGE_MASK_HEIGHT, 156);
                    instance.setSize(LayoutKey.APP_IMAGE_SIDE_MARGIN, 26);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_LEFT_MARGIN, 8);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_WIDTH, 86);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_ICON_HEIGHT, 86);
                    instance.setSize(LayoutKey.APP_IMAGE_INFO_ICON_LEFT_MARGIN, 17);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TITLE_SIZE, 26);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_INFO_TEXT_WIDTH, 494);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_COMMENT_TEXT_SIZE, 26);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_NAME_TEXT_SIZE, 27);
                    instance.setSize(LayoutKey.APP_IMAGE_APP_DESC_TEXT_SIZE, 26);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_WIDTH, 312);
                    instance.setSize(LayoutKey.APP_IMAGE_INSTALL_HEIGHT, 95);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_WIDTH, 312);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_HEIGHT, 95);
                    instance.setSize(LayoutKey.APP_VIDEO_INSTALL_MARGIN, 17);
                    instance.setSize(LayoutKey.MARQUEE_PADDING, 13);
                    instance.setSize(LayoutKey.MARQUEE_PADDING_RIGHT, 43);
                    instance.setSize(LayoutKey.MARQUEE_TEXT_SIZE, 21);
                    instance.setSize(LayoutKey.MARQUEE_TAG_WIDTH, 138);
                    instance.setSize(LayoutKey.MARQUEE_TAG_HEIGHT, 39);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_LEFT, 21);
                    instance.setSize(LayoutKey.MARQUEE_TAG_MARGIN_TOP, 10);
                    instance.setSize(LayoutKey.G_SKIP_WIDTH, 112);
                    instance.setSize(LayoutKey.G_SKIP_HEIGHT, 86);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH, 416);
                    instance.setSize(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT, 208);
                }

                // The screen slots receive the measured landscape pixel sizes and are passed to no
                // scale call below. Example: a 2340 x 1080 display yields getSize(SCREEN_WIDTH) =
                // 2340, whatever the table above held.
                instance.setSize(LayoutKey.SCREEN_WIDTH, instance.displayWidth);
                instance.setSize(LayoutKey.SCREEN_HEIGHT, instance.displayHeight);
                // From here, each key filled above, except the two screen keys, is passed to
                // exactly one scale call: six text-size keys go through scaleTextSize and the rest
                // through scaleDimension. A key newly added to the tables gets no scale step
                // unless a call for it is added here too.
                instance.scaleDimension(LayoutKey.CONTENT_WIDTH);
                instance.scaleDimension(LayoutKey.CONTENT_HEIGHT);
                instance.scaleDimension(LayoutKey.G_AUDIO_SIDE_MARGIN);
                instance.scaleDimension(LayoutKey.G_COUNTDOWN_SIDE_MARGIN);
                instance.scaleDimension(LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN);
                // G_COUNTDOWN_TEXT_SIZE is the first of the six keys routed to scaleTextSize,
                // which hands the slot to the inherited halveDimension and not to scaleDimension.
                instance.scaleTextSize(LayoutKey.G_COUNTDOWN_TEXT_SIZE);
                instance.scaleDimension(LayoutKey.G_COUNTDOWN_TEXT_WIDTH);
                instance.scaleDimension(LayoutKey.G_ENGAGE_WIDTH);
                instance.scaleDimension(LayoutKey.G_ENGAGE_HEIGHT);
                instance.scaleDimension(LayoutKey.G_AUDIO_WAVE_HEIGHT);
                instance.scaleDimension(LayoutKey.G_AUDIO_MIN_HEIGHT);
                instance.scaleDimension(LayoutKey.G_AUDIO_MAX_HEIGHT);
                instance.scaleDimension(LayoutKey.G_AUDIO_SHDOW_SIZE);
                instance.scaleDimension(LayoutKey.G_AUDIO_LONG_BAR_WIDTH);
                instance.scaleDimension(LayoutKey.G_AUDIO_TUTORIAL_SIZE);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_DONE_WIDTH);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_DONE_HEIGHT);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_ENGAGE_WIDTH);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_ENGAGE_HEIGHT);
                instance.scaleDimension(LayoutKey.S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INFO_AREA_WIDTH);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INFO_AREA_HEIGHT);
                instance.scaleDimension(LayoutKey.APP_IMAGE_MASK_HEIGHT);
                instance.scaleDimension(LayoutKey.APP_IMAGE_SIDE_MARGIN);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INFO_LEFT_MARGIN);
                instance.scaleDimension(LayoutKey.APP_IMAGE_APP_ICON_WIDTH);
                instance.scaleDimension(LayoutKey.APP_IMAGE_APP_ICON_HEIGHT);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INFO_ICON_LEFT_MARGIN);
                // The comment title, comment text, name and description sizes are four of the six
                // keys handled through scaleTextSize, while APP_IMAGE_APP_INFO_TEXT_WIDTH between
                // them is a width and goes through scaleDimension.
                instance.scaleTextSize(LayoutKey.APP_IMAGE_APP_COMMENT_TITLE_SIZE);
                instance.scaleDimension(LayoutKey.APP_IMAGE_APP_INFO_TEXT_WIDTH);
                instance.scaleTextSize(LayoutKey.APP_IMAGE_APP_COMMENT_TEXT_SIZE);
                instance.scaleTextSize(LayoutKey.APP_IMAGE_APP_NAME_TEXT_SIZE);
                instance.scaleTextSize(LayoutKey.APP_IMAGE_APP_DESC_TEXT_SIZE);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INSTALL_WIDTH);
                instance.scaleDimension(LayoutKey.APP_IMAGE_INSTALL_HEIGHT);
                instance.scaleDimension(LayoutKey.APP_VIDEO_INSTALL_WIDTH);
                instance.scaleDimension(LayoutKey.APP_VIDEO_INSTALL_HEIGHT);
                instance.scaleDimension(LayoutKey.APP_VIDEO_INSTALL_MARGIN);

                instance.scaleDimension(LayoutKey.REPLAY_WIDTH);
                instance.scaleDimension(LayoutKey.REPLAY_HEIGHT);
                instance.scaleDimension(LayoutKey.ARRIVE_WIDTH);
                instance.scaleDimension(LayoutKey.ARRIVE_HEIGHT);
                instance.scaleDimension(LayoutKey.MARQUEE_PADDING);
                instance.scaleDimension(LayoutKey.MARQUEE_PADDING_RIGHT);
                // MARQUEE_TEXT_SIZE is the sixth and last key sent through scaleTextSize.
                instance.scaleTextSize(LayoutKey.MARQUEE_TEXT_SIZE);
                instance.scaleDimension(LayoutKey.MARQUEE_TAG_WIDTH);
                instance.scaleDimension(LayoutKey.MARQUEE_TAG_HEIGHT);
                instance.scaleDimension(LayoutKey.MARQUEE_TAG_MARGIN_LEFT);
                instance.scaleDimension(LayoutKey.MARQUEE_TAG_MARGIN_TOP);
                instance.scaleDimension(LayoutKey.G_SKIP_WIDTH);
                instance.scaleDimension(LayoutKey.G_SKIP_HEIGHT);
                instance.scaleDimension(LayoutKey.AD_SPONSOR_ICON_W);
                instance.scaleDimension(LayoutKey.AD_SPONSOR_ICON_H);
                instance.scaleDimension(LayoutKey.AD_SPONSOR_ICON_MG);

                instance.scaleDimension(LayoutKey.PANORAMIC_CLOSE_SIZE);
                instance.scaleDimension(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH);
                instance.scaleDimension(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT);

            }

            // Every call after the first skips the build and returns the object made by the first
            // call.
            return instance;
        }
    }

    /**
     * Overwrites the slot at the key's ordinal. The per-ratio tables rely on this, since they
     * repeat keys the base table already wrote.
     */
    private void setSize(LayoutKey key, int size) {
        dimensions[key.ordinal()] = size;
    }

    private void scaleDimension(LayoutKey key) {
        // key.ordinal() is an int, so this call resolves to the inherited scaleDimension(int)
        // overload rather than to this method; passing key itself would call this method again
        // without end.
        scaleDimension(key.ordinal());
    }

    private void scaleTextSize(LayoutKey key) {
        // Passes the key's ordinal to the inherited halveDimension, not to scaleDimension;
        // getInstance uses this for the six text-size keys only.
        halveDimension(key.ordinal());
    }

    /**
     * Reachable only through the object getInstance returns, so the table is already filled when
     * it runs. It reads by ordinal with no null check, so a null key throws NullPointerException
     * from ordinal().
     */
    public final int getSize(LayoutKey key) {
        return dimensions[key.ordinal()];
    }

    /**
     * Constants index dimensions by ordinal, and the array length comes from values() in the
     * constructor. Reordering or adding constants keeps indexing consistent. A constant that is
     * never passed to setSize reads 0.
     */
    public enum LayoutKey {
        /**
         * After getInstance, these two hold measured pixel sizes, while the other filled keys hold
         * the values left by their scale step.
         */
        SCREEN_WIDTH,
        SCREEN_HEIGHT,

        REPLAY_WIDTH,
        REPLAY_HEIGHT,

        ARRIVE_WIDTH,
        ARRIVE_HEIGHT,

        CONTENT_WIDTH,
        CONTENT_HEIGHT,

        G_COUNTDOWN_SIDE_MARGIN,
        G_COUNTDOWN_BOTTOM_MARGIN,
        G_COUNTDOWN_TEXT_SIZE,
        G_COUNTDOWN_TEXT_WIDTH,

        G_ENGAGE_WIDTH,
        G_ENGAGE_HEIGHT,

        G_AUDIO_SIDE_MARGIN,
        G_AUDIO_WAVE_HEIGHT,
        G_AUDIO_MIN_HEIGHT,
        G_AUDIO_MAX_HEIGHT,
        G_AUDIO_SHDOW_SIZE,
        G_AUDIO_LONG_BAR_WIDTH,
        G_AUDIO_TUTORIAL_SIZE,

        S2_ROTATE_P_AUDIO_TOP_MARGIN,
        S2_ROTATE_P_AUDIO_SIDE_MARGIN,
        S2_ROTATE_P_DONE_WIDTH,
        S2_ROTATE_P_DONE_HEIGHT,
        S2_ROTATE_P_ENGAGE_WIDTH,
        S2_ROTATE_P_ENGAGE_HEIGHT,
        S2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,

        APP_IMAGE_INFO_AREA_WIDTH,
        APP_IMAGE_INFO_AREA_HEIGHT,
        APP_IMAGE_MASK_HEIGHT,
        APP_IMAGE_SIDE_MARGIN,
        APP_IMAGE_INFO_LEFT_MARGIN,
        APP_IMAGE_APP_ICON_WIDTH,
        APP_IMAGE_APP_ICON_HEIGHT,
        APP_IMAGE_INFO_ICON_LEFT_MARGIN,
        APP_IMAGE_APP_COMMENT_TITLE_SIZE,
        APP_IMAGE_APP_INFO_TEXT_WIDTH,
        APP_IMAGE_APP_COMMENT_TEXT_SIZE,
        APP_IMAGE_APP_NAME_TEXT_SIZE,
        APP_IMAGE_APP_DESC_TEXT_SIZE,
        APP_IMAGE_INSTALL_WIDTH,
        APP_IMAGE_INSTALL_HEIGHT,
        APP_VIDEO_INSTALL_WIDTH,
        APP_VIDEO_INSTALL_HEIGHT,
        APP_VIDEO_INSTALL_MARGIN,

        G_SKIP_WIDTH,
        G_SKIP_HEIGHT,

        /**
         * The constants are declared in a different order from the setSize calls in getInstance;
         * that does not matter, because every access goes through ordinal().
         */
        PANORAMIC_CLOSE_SIZE,
        PANORAMIC_ACTION_BUTTOM_WIDTH,
        PANORAMIC_ACTION_BUTTOM_HEIGHT,

        MARQUEE_PADDING,
        MARQUEE_PADDING_RIGHT,
        MARQUEE_TEXT_SIZE,
        MARQUEE_TAG_WIDTH,
        MARQUEE_TAG_HEIGHT,
        MARQUEE_TAG_MARGIN_LEFT,
        MARQUEE_TAG_MARGIN_TOP,

        AD_SPONSOR_ICON_W,
        AD_SPONSOR_ICON_H,
        AD_SPONSOR_ICON_MG,
    }
}
