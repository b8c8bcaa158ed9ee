/*
 * Builds one shared table of pixel sizes for UI elements, fitted to the device screen. The first
 * getInstance call reads the default display's metrics and swaps them so the longer side is the
 * height. It then lets the inherited computeRatio classify the screen and picks a scale factor for
 * that class. Next it writes a base value for every Dimension, overwrites most of them for three
 * ratio classes, and passes each entry once through an inherited scaling step. The table lives in
 * the inherited dimensions array, indexed by enum ordinal, and callers read the finished values
 * through getDimension.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.elderix.sdk.util.SdkEnvironment;

/**
 * Has a private constructor, so an instance can only come from getInstance, and every caller
 * shares the one table computed there.
 */
public final class ScreenAdapter extends ScreenLayout {

    /**
     * Each constant keys one slot of the dimensions array by its ordinal. Adding a constant grows
     * the array automatically through values().length, but its slot stays at the int default of 0
     * unless getInstance also sets and scales it.
     */
    public enum Dimension {
        // panoramic
        PANORAMIC_ACTION_BUTTOM_WIDTH,
        PANORAMIC_ACTION_BUTTOM_HEIGHT,
        PANORAMIC_CLOSE_SIZE,

        // top margins
        ARRIVE_TOP_MARGIN,
        REPLAY_TOP_MARGIN,

        // skip button
        G_SKIP_WIDTH,
        G_SKIP_HEIGHT,

        // arrive size
        ARRIVE_WIDTH,
        ARRIVE_HEIGHT,

        // content size
        CONTENT_WIDTH,
        CONTENT_HEIGHT,
        IMAGE_GENERAL_HEIGHT,

        // replay size
        REPLAY_WIDTH,
        REPLAY_HEIGHT,

        // countdown
        G_COUNTDOWN_SIDE_MARGIN,
        G_COUNTDOWN_TEXT_SIZE,
        G_COUNTDOWN_TEXT_WIDTH,
        S2_ROTATE_COUNTDOWN_TEXT_HEIGHT,

        // audio
        G_AUDIO_SIDE_MARGIN,
        G_AUDIO_WAVE_HEIGHT,
        G_AUDIO_MIN_HEIGHT,
        G_AUDIO_MAX_HEIGHT,
        G_AUDIO_SHDOW_SIZE,
        G_AUDIO_LONG_BAR_WIDTH,

        // engage
        G_ENGAGE_WIDTH,
        G_ENGAGE_HEIGHT,

		// audio tutorial
		G_AUDIO_TUTORIAL_SIZE,

        // app image
        APP_IMAGE_HEIGHT,
		APP_IMAGE_MASK_HEIGHT,
		APP_IMAGE_INSTALL_HEIGHT,
		APP_IMAGE_INFO_AREA_HEIGHT,
        APP_IMAGE_APP_ICON_WIDTH,
        APP_IMAGE_APP_ICON_HEIGHT,
        APP_IMAGE_APP_ICON_SIDE_MARGIN,
        APP_IMAGE_APP_INFO_TEXT_MARGIN,
        APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE,
        APP_IMAGE_APP_INFO_TEXT_WIDTH,
        APP_IMAGE_APP_DESC_TEXT_SIZE,
        APP_IMAGE_APP_NAME_TEXT_SIZE,

        // rotate video
        ROTATE_VIDEO_WIDTH,
        ROTATE_VIDEO_HEIGHT,
        ROTATE_VIDEO_MARGIN_TOP,
        ROTATE_VIDEO_BORDER_WIDTH,
        ROTATE_VIDEO_BORDER_HEIGHT,
        ROTATE_VIDEO_BORDER_MARGIN_TOP,
        ROTATE_AUDIO_TUTORIAL_SIZE,
        ROTATE_AUDIO_TUTORIAL_TOP_MARGIN,

        // marquee
        MARQUEE_PADDING,
        MARQUEE_PADDING_RIGHT,
        MARQUEE_TEXT_SIZE,
        MARQUEE_TAG_WIDTH,
        MARQUEE_TAG_HEIGHT,
        MARQUEE_TAG_MARGIN_LEFT,
        MARQUEE_TAG_MARGIN_TOP,
        MARQUEE_TEXT_WIDTH,

        // ad sponsor icon
		AD_SPONSOR_ICON_W,
		AD_SPONSOR_ICON_H,
		AD_SPONSOR_ICON_MG,

		// splash view
		SPLASH_SPEAKER_WIDTH,
		SPLASH_SPEAKER_HEIGHT,
		SPLASH_SPEAKER_LEFT_MARGIN,
		SPLASH_SPEAKER_TOP_MARGIN,
		SPLASH_WIFI_TAG_WIDTH,
        SPLASH_WIFI_TAG_HEIGHT,
        SPLASH_WIFI_TAG_TOP_MARGIN,
    }

    /**
     * Created lazily under the class lock in getInstance and never reset, so the first caller's
     * Context decides the metrics that every later caller sees.
     */
    private static ScreenAdapter		instance;

    /**
     * Private so that the only instance is the one getInstance creates and fills.
     */
    private ScreenAdapter() {
        super();

        // Placeholder sizes only; getInstance overwrites both from the real display before
        // anything reads them.
        displayWidth = 720;
        displayHeight = 1280;
        // Sized from the enum so every ordinal is a valid index; all slots start at 0 until
        // setDimension fills them.
        dimensions = new int[Dimension.values().length];
    }

    /**
     * Returns the shared adapter, building and filling it on the first call only. The context is
     * used only then, to reach the window service; later calls ignore the argument entirely, even
     * when a different context is passed.
     */
    public static ScreenAdapter getInstance(final Context context) {

        // The whole build runs inside this lock, and instance is assigned before its fields are
        // filled. Readers also pass through this block, so a second caller waits until setup
        // finishes instead of seeing a half-filled table.
        synchronized (ScreenAdapter.class)
        {
            // The setup runs once; running it again would apply the scaling pass a second time to
            // values that are already scaled.
            if (instance == null) {
                // Assigned first so the rest of the block can fill the new object through the
                // field.
                instance = new ScreenAdapter();
                final DisplayMetrics metrics = new DisplayMetrics();
                final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                // getMetrics fills the passed DisplayMetrics in place; its pixel sizes follow the
                // display's current orientation, which is why the swap below is needed.
                windowManager.getDefaultDisplay().getMetrics(metrics);

                // store the display in portrait orientation
                instance.density = metrics.density;
                // Raw sizes as reported, which may still be the landscape pair at this point.
                instance.displayWidth = metrics.widthPixels;
                instance.displayHeight = metrics.heightPixels;
                // Example: a landscape reading of 1920 x 1080 is stored as width 1080 and height
                // 1920. The ratio and scale factor therefore do not depend on how the device was
                // held at the first call; a square screen is left unchanged.
                if (metrics.widthPixels > metrics.heightPixels) {
                    instance.displayHeight = metrics.widthPixels;
                    instance.displayWidth = metrics.heightPixels;
                }
                // Stored on the instance; nothing else in this class reads it.
                instance.environmentInfo = SdkEnvironment.getInfo();

                // Arguments are the long side, then the short side after the swap. The ratio field
                // this sets chooses both the scale divisor below and which override branch runs.
                instance.computeRatio(instance.displayHeight, instance.displayWidth);
                // scale factor = width / 720
                if (instance.ratio == AspectRatio.RATIO_178) {
                    // Example: a portrait width of 1080 gives 1080 / 720.0 = 1.5. This branch keys
                    // the factor on width, while every other branch uses height.
                    instance.scaleFactor = (double)instance.displayWidth / 720.0;
                }
                // scale factor = height / 1202
                else if (instance.ratio == AspectRatio.RATIO_167) {
                    // Example: a height of 1202 gives exactly 1.0, and a height of 1280 gives
                    // about 1.065.
                    instance.scaleFactor = (double)instance.displayHeight / 1202.0;
                }
                // scale factor = height / 1152
                else if (instance.ratio == AspectRatio.RATIO_16) {
                    // The divisor is an int literal, but the cast numerator keeps this a
                    // floating-point division. A height of 1600 gives about 1.389, not 1.
                    instance.scaleFactor = (double)instance.displayHeight / 1152;
                }
                // scale factor = height / 1080
                else {
                    // Covers RATIO_15 and any other ratio value. A height of 1080 gives 1.0.
                    // Ratios other than the three handled by the override chain below keep the
                    // base sizes but still use this divisor.
                    instance.scaleFactor = (double)instance.displayHeight / 1080;
                }

                // Base Size
                instance.setDimension(Dimension.CONTENT_WIDTH, 680);
                // Base values for every Dimension, used unchanged for any ratio that the override
                // chain does not match. CONTENT_HEIGHT and IMAGE_GENERAL_HEIGHT are equal in every
                // branch.
                instance.setDimension(Dimension.CONTENT_HEIGHT, 1220);
                instance.setDimension(Dimension.IMAGE_GENERAL_HEIGHT, 1220);

                // engage, countdown and audio
                instance.setDimension(Dimension.G_ENGAGE_WIDTH, 680);
                // The engage width set just above equals CONTENT_WIDTH here and in each override
                // branch (680, 646, 624, 584), so change the two together.
                instance.setDimension(Dimension.G_ENGAGE_HEIGHT, 120);
                instance.setDimension(Dimension.G_COUNTDOWN_SIDE_MARGIN, 20);
                instance.setDimension(Dimension.G_COUNTDOWN_TEXT_SIZE, 28);
                instance.setDimension(Dimension.G_COUNTDOWN_TEXT_WIDTH, 88);
                instance.setDimension(Dimension.S2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 44);
                instance.setDimension(Dimension.G_AUDIO_SIDE_MARGIN, 15);
                instance.setDimension(Dimension.G_AUDIO_WAVE_HEIGHT, 38);
                instance.setDimension(Dimension.G_AUDIO_MIN_HEIGHT, 8);
                instance.setDimension(Dimension.G_AUDIO_MAX_HEIGHT, 32);
                instance.setDimension(Dimension.G_AUDIO_SHDOW_SIZE, 4);
                instance.setDimension(Dimension.G_AUDIO_LONG_BAR_WIDTH, 16);
                instance.setDimension(Dimension.G_AUDIO_TUTORIAL_SIZE, 160);

                // App Image
                instance.setDimension(Dimension.APP_IMAGE_HEIGHT, 1100);
                instance.setDimension(Dimension.APP_IMAGE_MASK_HEIGHT, 180);
                instance.setDimension(Dimension.APP_IMAGE_INSTALL_HEIGHT, 120);
                instance.setDimension(Dimension.APP_IMAGE_INFO_AREA_HEIGHT, 120);
                // Icon width and height are equal in every branch (100, 95, 91, 85).
                instance.setDimension(Dimension.APP_IMAGE_APP_ICON_WIDTH, 100);
                instance.setDimension(Dimension.APP_IMAGE_APP_ICON_HEIGHT, 100);
                instance.setDimension(Dimension.APP_IMAGE_APP_ICON_SIDE_MARGIN, 30);
                instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_MARGIN, 30);
                instance.setDimension(Dimension.APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 30);
                instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_WIDTH, 490);
                instance.setDimension(Dimension.APP_IMAGE_APP_DESC_TEXT_SIZE, 30);
                instance.setDimension(Dimension.APP_IMAGE_APP_NAME_TEXT_SIZE, 32);

                // rotate video
                instance.dimensions[Dimension.ROTATE_VIDEO_WIDTH.ordinal()] = 640;
                // These rotate entries are written straight into the array instead of through
                // setDimension; the effect is the same, since setDimension is a plain store by
                // ordinal. In every branch the border width is 2 more than the video width, and
                // the border top margin is 2 less than the video top margin.
                instance.dimensions[Dimension.ROTATE_VIDEO_HEIGHT.ordinal()] = 360;
                instance.dimensions[Dimension.ROTATE_AUDIO_TUTORIAL_SIZE.ordinal()] = 140;
                instance.dimensions[Dimension.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN.ordinal()] = 372;
                instance.dimensions[Dimension.ROTATE_VIDEO_BORDER_WIDTH.ordinal()] = 642;
                instance.dimensions[Dimension.ROTATE_VIDEO_BORDER_HEIGHT.ordinal()] = 364;
                instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_MARGIN_TOP, 260);
                instance.setDimension(Dimension.ROTATE_VIDEO_MARGIN_TOP, 262);

                // Other size
                instance.setDimension(Dimension.REPLAY_WIDTH, 280);
                // Replay and arrive use the same width and height as each other in every branch.
                instance.setDimension(Dimension.REPLAY_HEIGHT, 120);

                instance.setDimension(Dimension.ARRIVE_WIDTH, 280);
                instance.setDimension(Dimension.ARRIVE_HEIGHT, 120);

                // marquee
                instance.setDimension(Dimension.MARQUEE_PADDING, 15);
                // MARQUEE_TEXT_SIZE in this group is a text size and is later scaled through
                // scaleFontSize, unlike the other marquee lengths.
                instance.setDimension(Dimension.MARQUEE_PADDING_RIGHT, 30);
                instance.setDimension(Dimension.MARQUEE_TEXT_SIZE, 25);
                instance.setDimension(Dimension.MARQUEE_TAG_WIDTH, 160);
                instance.setDimension(Dimension.MARQUEE_TAG_HEIGHT, 46);
                instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_LEFT, 25);
                instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_TOP, 12);
                instance.setDimension(Dimension.MARQUEE_TEXT_WIDTH, 550);

                // skip button
                instance.setDimension(Dimension.G_SKIP_WIDTH, 130);
                instance.setDimension(Dimension.G_SKIP_HEIGHT, 100);

                // top margins
                instance.setDimension(Dimension.REPLAY_TOP_MARGIN, 475);
                instance.setDimension(Dimension.ARRIVE_TOP_MARGIN, 30);

                // sponsor
                instance.setDimension(Dimension.AD_SPONSOR_ICON_W, 150);
                // The sponsor icon, PANORAMIC_CLOSE_SIZE and splash entries are set only here. No
                // override branch touches them, so they differ between ratios only through the
                // scale factor.
                instance.setDimension(Dimension.AD_SPONSOR_ICON_H, 60);
                instance.setDimension(Dimension.AD_SPONSOR_ICON_MG, 12);

				// panoramic icon
				instance.setDimension(Dimension.PANORAMIC_CLOSE_SIZE, 110);
				// The action button width is twice its height here and in each override (480/240,
				// 456/228, 440/220, 412/206).
				instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_WIDTH, 480);
				instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_HEIGHT, 240);

				// splash
				instance.setDimension(Dimension.SPLASH_SPEAKER_WIDTH, 40);
				// The splash tag width and height below, 160 and 46, equal the base marquee tag
				// size, but unlike the marquee tag they are not overridden per ratio.
				instance.setDimension(Dimension.SPLASH_SPEAKER_HEIGHT, 32);
				instance.setDimension(Dimension.SPLASH_SPEAKER_LEFT_MARGIN, 20);
				instance.setDimension(Dimension.SPLASH_SPEAKER_TOP_MARGIN, 25);
				instance.setDimension(Dimension.SPLASH_WIFI_TAG_WIDTH, 160);
				instance.setDimension(Dimension.SPLASH_WIFI_TAG_HEIGHT, 46);
				instance.setDimension(Dimension.SPLASH_WIFI_TAG_TOP_MARGIN, 18);

                // override some of the dimensions for the other aspect ratios
                if (instance.ratio == AspectRatio.RATIO_167) {
                    // Overrides replace base values with smaller ones for three ratio classes; for
                    // example, CONTENT_WIDTH 680 becomes 646 here, 624 for RATIO_16 and 584 for
                    // RATIO_15. Each branch must store its values before the scaling section,
                    // because scaling is given only an index and so works on whatever value is
                    // stored at that point.
                    instance.setDimension(Dimension.CONTENT_WIDTH, 646);
                    instance.setDimension(Dimension.CONTENT_HEIGHT, 1160);
                    instance.setDimension(Dimension.IMAGE_GENERAL_HEIGHT, 1160);

                    // engage, countdown and audio
                    instance.setDimension(Dimension.G_ENGAGE_WIDTH, 646);
                    instance.setDimension(Dimension.G_ENGAGE_HEIGHT, 114);
                    instance.setDimension(Dimension.G_COUNTDOWN_SIDE_MARGIN, 19);
                    instance.setDimension(Dimension.G_COUNTDOWN_TEXT_SIZE, 26);
                    instance.setDimension(Dimension.G_COUNTDOWN_TEXT_WIDTH, 83);
                    instance.setDimension(Dimension.S2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 41);
                    instance.setDimension(Dimension.G_AUDIO_SIDE_MARGIN, 14);
                    instance.setDimension(Dimension.G_AUDIO_WAVE_HEIGHT, 36);
                    // In every branch the audio min value stays below the max value (8/32, 7/30,
                    // 7/29, 6/27); keep that order when editing.
                    instance.setDimension(Dimension.G_AUDIO_MIN_HEIGHT, 7);
                    instance.setDimension(Dimension.G_AUDIO_MAX_HEIGHT, 30);
                    instance.setDimension(Dimension.G_AUDIO_SHDOW_SIZE, 3);
                    instance.setDimension(Dimension.G_AUDIO_LONG_BAR_WIDTH, 15);
                    instance.setDimension(Dimension.G_AUDIO_TUTORIAL_SIZE, 152);

                    // App Image
					instance.setDimension(Dimension.APP_IMAGE_HEIGHT, 1045);
					instance.setDimension(Dimension.APP_IMAGE_MASK_HEIGHT, 171);
                    instance.setDimension(Dimension.APP_IMAGE_INSTALL_HEIGHT, 114);
                    instance.setDimension(Dimension.APP_IMAGE_INFO_AREA_HEIGHT, 114);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_WIDTH, 95);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_HEIGHT, 95);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_SIDE_MARGIN, 28);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_MARGIN, 28);
					instance.setDimension(Dimension.APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 28);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_WIDTH, 465);
					instance.setDimension(Dimension.APP_IMAGE_APP_DESC_TEXT_SIZE, 28);
					instance.setDimension(Dimension.APP_IMAGE_APP_NAME_TEXT_SIZE, 30);

                    // rotate video
                    instance.setDimension(Dimension.ROTATE_VIDEO_WIDTH, 608);
                    instance.setDimension(Dimension.ROTATE_VIDEO_HEIGHT, 342);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_SIZE, 133);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 353);
                    instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_WIDTH, 610);
                    instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_HEIGHT, 346);
                    instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_MARGIN_TOP, 247);
                    instance.setDimension(Dimension.ROTATE_VIDEO_MARGIN_TOP, 249);

                    instance.setDimension(Dimension.MARQUEE_PADDING, 14);
                    instance.setDimension(Dimension.MARQUEE_PADDING_RIGHT, 28);
                    instance.setDimension(Dimension.MARQUEE_TEXT_SIZE, 23);
                    instance.setDimension(Dimension.MARQUEE_TAG_WIDTH, 152);
                    instance.setDimension(Dimension.MARQUEE_TAG_HEIGHT, 43);
                    instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_LEFT, 23);
                    instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_TOP, 11);
                    instance.setDimension(Dimension.MARQUEE_TEXT_WIDTH, 522);

                    instance.setDimension(Dimension.REPLAY_WIDTH, 266);
                    instance.setDimension(Dimension.REPLAY_HEIGHT, 114);

                    instance.setDimension(Dimension.ARRIVE_WIDTH, 266);
                    instance.setDimension(Dimension.ARRIVE_HEIGHT, 114);

                    instance.setDimension(Dimension.G_SKIP_WIDTH, 123);
                    instance.setDimension(Dimension.G_SKIP_HEIGHT, 95);

                    // top margins
					instance.setDimension(Dimension.REPLAY_TOP_MARGIN, 451);
					instance.setDimension(Dimension.ARRIVE_TOP_MARGIN, 28);

					// panoramic icon
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_WIDTH, 456);
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_HEIGHT, 228);
				} else if (instance.ratio == AspectRatio.RATIO_16) {
                    // Sets the same keys as the branch above with its own values; CONTENT_HEIGHT
                    // and IMAGE_GENERAL_HEIGHT again stay equal, at 1120.
                    instance.setDimension(Dimension.CONTENT_WIDTH, 624);
                    instance.setDimension(Dimension.CONTENT_HEIGHT, 1120);
                    instance.setDimension(Dimension.IMAGE_GENERAL_HEIGHT, 1120);

                    // engage, countdown and audio
					instance.setDimension(Dimension.G_ENGAGE_WIDTH, 624);
					instance.setDimension(Dimension.G_ENGAGE_HEIGHT, 110);
					instance.setDimension(Dimension.G_COUNTDOWN_SIDE_MARGIN, 18);
					instance.setDimension(Dimension.G_COUNTDOWN_TEXT_SIZE, 25);
					instance.setDimension(Dimension.G_COUNTDOWN_TEXT_WIDTH, 80);
					instance.setDimension(Dimension.S2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 40);
					instance.setDimension(Dimension.G_AUDIO_SIDE_MARGIN, 13);
					instance.setDimension(Dimension.G_AUDIO_WAVE_HEIGHT, 34);
					instance.setDimension(Dimension.G_AUDIO_MIN_HEIGHT, 7);
					instance.setDimension(Dimension.G_AUDIO_MAX_HEIGHT, 29);
					instance.setDimension(Dimension.G_AUDIO_SHDOW_SIZE, 3);
					instance.setDimension(Dimension.G_AUDIO_LONG_BAR_WIDTH, 14);
					instance.setDimension(Dimension.G_AUDIO_TUTORIAL_SIZE, 146);

                    // App Image
					instance.setDimension(Dimension.APP_IMAGE_HEIGHT, 1009);
					instance.setDimension(Dimension.APP_IMAGE_MASK_HEIGHT, 165);
					instance.setDimension(Dimension.APP_IMAGE_INSTALL_HEIGHT, 110);
					instance.setDimension(Dimension.APP_IMAGE_INFO_AREA_HEIGHT, 110);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_WIDTH, 91);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_HEIGHT, 91);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_SIDE_MARGIN, 27);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_MARGIN, 27);
					instance.setDimension(Dimension.APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 27);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_WIDTH, 449);
					instance.setDimension(Dimension.APP_IMAGE_APP_DESC_TEXT_SIZE, 27);
					instance.setDimension(Dimension.APP_IMAGE_APP_NAME_TEXT_SIZE, 29);

                    // rotate video
                    instance.setDimension(Dimension.ROTATE_VIDEO_WIDTH, 587);
                    instance.setDimension(Dimension.ROTATE_VIDEO_HEIGHT, 330);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_SIZE, 128);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 341);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_WIDTH, 589);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_HEIGHT, 334);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_MARGIN_TOP, 238);
					instance.setDimension(Dimension.ROTATE_VIDEO_MARGIN_TOP, 240);

                    instance.setDimension(Dimension.MARQUEE_PADDING, 13);
					instance.setDimension(Dimension.MARQUEE_PADDING_RIGHT, 27);
					instance.setDimension(Dimension.MARQUEE_TEXT_SIZE, 22);
					instance.setDimension(Dimension.MARQUEE_TAG_WIDTH, 146);
					instance.setDimension(Dimension.MARQUEE_TAG_HEIGHT, 42);
					instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_LEFT, 22);
					instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_TOP, 11);
					instance.setDimension(Dimension.MARQUEE_TEXT_WIDTH, 504);

					instance.setDimension(Dimension.REPLAY_WIDTH, 257);
					instance.setDimension(Dimension.REPLAY_HEIGHT, 110);

					instance.setDimension(Dimension.ARRIVE_WIDTH, 257);
					instance.setDimension(Dimension.ARRIVE_HEIGHT, 110);

					instance.setDimension(Dimension.G_SKIP_WIDTH, 119);
					instance.setDimension(Dimension.G_SKIP_HEIGHT, 91);

                    // top margins
					instance.setDimension(Dimension.REPLAY_TOP_MARGIN, 436);
					instance.setDimension(Dimension.ARRIVE_TOP_MARGIN, 27);

					// panoramic icon
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_WIDTH, 440);
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_HEIGHT, 220);
				} else if (instance.ratio == AspectRatio.RATIO_15) {
				    // Sets the same keys a third time. This is the one ratio that gets both the
				    // height / 1080 divisor from the final else above and its own override values.
				    instance.setDimension(Dimension.CONTENT_WIDTH, 584);
                    instance.setDimension(Dimension.CONTENT_HEIGHT, 1048);
                    instance.setDimension(Dimension.IMAGE_GENERAL_HEIGHT, 1048);

                    // engage, countdown and audio
					instance.setDimension(Dimension.G_ENGAGE_WIDTH, 584);
					instance.setDimension(Dimension.G_ENGAGE_HEIGHT, 103);
					instance.setDimension(Dimension.G_COUNTDOWN_SIDE_MARGIN, 17);
					instance.setDimension(Dimension.G_COUNTDOWN_TEXT_SIZE, 24);
					instance.setDimension(Dimension.G_COUNTDOWN_TEXT_WIDTH, 75);
					instance.setDimension(Dimension.S2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 37);
					instance.setDimension(Dimension.G_AUDIO_SIDE_MARGIN, 12);
					instance.setDimension(Dimension.G_AUDIO_WAVE_HEIGHT, 32);
					instance.setDimension(Dimension.G_AUDIO_MIN_HEIGHT, 6);
					instance.setDimension(Dimension.G_AUDIO_MAX_HEIGHT, 27);
					instance.setDimension(Dimension.G_AUDIO_SHDOW_SIZE, 3);
					instance.setDimension(Dimension.G_AUDIO_LONG_BAR_WIDTH, 13);
					instance.setDimension(Dimension.G_AUDIO_TUTORIAL_SIZE, 137);

                    // App Image
					instance.setDimension(Dimension.APP_IMAGE_HEIGHT, 944);
					instance.setDimension(Dimension.APP_IMAGE_MASK_HEIGHT, 154);
					instance.setDimension(Dimension.APP_IMAGE_INSTALL_HEIGHT, 103);
					instance.setDimension(Dimension.APP_IMAGE_INFO_AREA_HEIGHT, 103);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_WIDTH, 85);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_HEIGHT, 85);
					instance.setDimension(Dimension.APP_IMAGE_APP_ICON_SIDE_MARGIN, 25);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_MARGIN, 25);
					instance.setDimension(Dimension.APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 25);
					instance.setDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_WIDTH, 420);
					instance.setDimension(Dimension.APP_IMAGE_APP_DESC_TEXT_SIZE, 25);
					instance.setDimension(Dimension.APP_IMAGE_APP_NAME_TEXT_SIZE, 27);

                    // rotate video
                    instance.setDimension(Dimension.ROTATE_VIDEO_WIDTH, 549);
                    instance.setDimension(Dimension.ROTATE_VIDEO_HEIGHT, 309);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_SIZE, 120);
                    instance.setDimension(Dimension.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 319);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_WIDTH, 551);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_HEIGHT, 312);
					instance.setDimension(Dimension.ROTATE_VIDEO_BORDER_MARGIN_TOP, 223);
					instance.setDimension(Dimension.ROTATE_VIDEO_MARGIN_TOP, 225);

                    instance.setDimension(Dimension.MARQUEE_PADDING, 12);
					instance.setDimension(Dimension.MARQUEE_PADDING_RIGHT, 25);
					instance.setDimension(Dimension.MARQUEE_TEXT_SIZE, 21);
					instance.setDimension(Dimension.MARQUEE_TAG_WIDTH, 137);
					instance.setDimension(Dimension.MARQUEE_TAG_HEIGHT, 39);
					instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_LEFT, 21);
					instance.setDimension(Dimension.MARQUEE_TAG_MARGIN_TOP, 10);
					instance.setDimension(Dimension.MARQUEE_TEXT_WIDTH, 472);

					instance.setDimension(Dimension.REPLAY_WIDTH, 240);
					instance.setDimension(Dimension.REPLAY_HEIGHT, 103);

					instance.setDimension(Dimension.ARRIVE_WIDTH, 240);
					instance.setDimension(Dimension.ARRIVE_HEIGHT, 103);

					instance.setDimension(Dimension.G_SKIP_WIDTH, 111);
					instance.setDimension(Dimension.G_SKIP_HEIGHT, 85);

                    // top margins
					instance.setDimension(Dimension.REPLAY_TOP_MARGIN, 408);
					instance.setDimension(Dimension.ARRIVE_TOP_MARGIN, 25);

					// panoramic icon
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_WIDTH, 412);
					instance.setDimension(Dimension.PANORAMIC_ACTION_BUTTOM_HEIGHT, 206);
				}

				// scaling
				instance.scaleDimension(Dimension.CONTENT_WIDTH);
                // In this section each Dimension constant is passed once to exactly one of
                // scaleDimension or scaleFontSize. A new constant needs a call here as well, or it
                // keeps its unscaled value.
                instance.scaleDimension(Dimension.CONTENT_HEIGHT);
                instance.scaleDimension(Dimension.IMAGE_GENERAL_HEIGHT);

				// engage, countdown and audio
				instance.scaleDimension(Dimension.G_COUNTDOWN_SIDE_MARGIN);
                // Text sizes go through scaleFontSize, which uses the inherited halveDimension
                // instead of scaleDimension, so they follow a different rule from pixel lengths.
                // The five text-size entries are the only ones routed this way.
                instance.scaleFontSize(Dimension.G_COUNTDOWN_TEXT_SIZE);
                instance.scaleDimension(Dimension.G_COUNTDOWN_TEXT_WIDTH);
                instance.scaleDimension(Dimension.S2_ROTATE_COUNTDOWN_TEXT_HEIGHT);
                instance.scaleDimension(Dimension.G_AUDIO_SIDE_MARGIN);
                instance.scaleDimension(Dimension.G_AUDIO_WAVE_HEIGHT);
                instance.scaleDimension(Dimension.G_AUDIO_MIN_HEIGHT);
                instance.scaleDimension(Dimension.G_AUDIO_MAX_HEIGHT);
                instance.scaleDimension(Dimension.G_AUDIO_SHDOW_SIZE);
                instance.scaleDimension(Dimension.G_AUDIO_LONG_BAR_WIDTH);
                instance.scaleDimension(Dimension.G_AUDIO_TUTORIAL_SIZE);
                instance.scaleDimension(Dimension.G_ENGAGE_WIDTH);
                instance.scaleDimension(Dimension.G_ENGAGE_HEIGHT);

                // app image
				instance.scaleDimension(Dimension.APP_IMAGE_HEIGHT);
                // Three of the app image entries below are text sizes and take the scaleFontSize
                // route; the rest are scaled as lengths.
                instance.scaleDimension(Dimension.APP_IMAGE_MASK_HEIGHT);
				instance.scaleDimension(Dimension.APP_IMAGE_INSTALL_HEIGHT);
				instance.scaleDimension(Dimension.APP_IMAGE_INFO_AREA_HEIGHT);
				instance.scaleDimension(Dimension.APP_IMAGE_APP_ICON_WIDTH);
				instance.scaleDimension(Dimension.APP_IMAGE_APP_ICON_HEIGHT);
				instance.scaleDimension(Dimension.APP_IMAGE_APP_ICON_SIDE_MARGIN);
				instance.scaleDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_MARGIN);
				instance.scaleFontSize(Dimension.APP_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE);
				instance.scaleDimension(Dimension.APP_IMAGE_APP_INFO_TEXT_WIDTH);
				instance.scaleFontSize(Dimension.APP_IMAGE_APP_DESC_TEXT_SIZE);
				instance.scaleFontSize(Dimension.APP_IMAGE_APP_NAME_TEXT_SIZE);

                // rotate video
                instance.scaleDimension(Dimension.ROTATE_VIDEO_WIDTH);
                // The rotate entries include the base values written directly into the array; by
                // now every branch has stored its own values, so all of them are scaled the same
                // way.
                instance.scaleDimension(Dimension.ROTATE_VIDEO_HEIGHT);
                instance.scaleDimension(Dimension.ROTATE_AUDIO_TUTORIAL_SIZE);
                instance.scaleDimension(Dimension.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN);
                instance.scaleDimension(Dimension.ROTATE_VIDEO_BORDER_WIDTH);
                instance.scaleDimension(Dimension.ROTATE_VIDEO_BORDER_HEIGHT);
                instance.scaleDimension(Dimension.ROTATE_VIDEO_BORDER_MARGIN_TOP);
                instance.scaleDimension(Dimension.ROTATE_VIDEO_MARGIN_TOP);

                // marquee
                instance.scaleDimension(Dimension.MARQUEE_PADDING);
                instance.scaleDimension(Dimension.MARQUEE_PADDING_RIGHT);
                instance.scaleFontSize(Dimension.MARQUEE_TEXT_SIZE);
                instance.scaleDimension(Dimension.MARQUEE_TAG_WIDTH);
                instance.scaleDimension(Dimension.MARQUEE_TAG_HEIGHT);
                instance.scaleDimension(Dimension.MARQUEE_TAG_MARGIN_LEFT);
                instance.scaleDimension(Dimension.MARQUEE_TAG_MARGIN_TOP);
                instance.scaleDimension(Dimension.MARQUEE_TEXT_WIDTH);

                // replay and arrive size
                instance.scaleDimension(Dimension.REPLAY_WIDTH);
                instance.scaleDimension(Dimension.REPLAY_HEIGHT);
                instance.scaleDimension(Dimension.ARRIVE_WIDTH);
                instance.scaleDimension(Dimension.ARRIVE_HEIGHT);

                // skip button
                instance.scaleDimension(Dimension.G_SKIP_WIDTH);
                instance.scaleDimension(Dimension.G_SKIP_HEIGHT);

                // top margins
                instance.scaleDimension(Dimension.REPLAY_TOP_MARGIN);
                instance.scaleDimension(Dimension.ARRIVE_TOP_MARGIN);

                // sponsor icon
                instance.scaleDimension(Dimension.AD_SPONSOR_ICON_W);
                // The sponsor, panoramic close and splash entries get their only per-device
                // adjustment from this scaling, since no override branch sets them.
                instance.scaleDimension(Dimension.AD_SPONSOR_ICON_H);
                instance.scaleDimension(Dimension.AD_SPONSOR_ICON_MG);

				// panoramic icon
				instance.scaleDimension(Dimension.PANORAMIC_CLOSE_SIZE);
				instance.scaleDimension(Dimension.PANORAMIC_ACTION_BUTTOM_WIDTH);
				instance.scaleDimension(Dimension.PANORAMIC_ACTION_BUTTOM_HEIGHT);

				// splash
				instance.scaleDimension(Dimension.SPLASH_SPEAKER_WIDTH);
				instance.scaleDimension(Dimension.SPLASH_SPEAKER_HEIGHT);
				instance.scaleDimension(Dimension.SPLASH_SPEAKER_LEFT_MARGIN);
				instance.scaleDimension(Dimension.SPLASH_SPEAKER_TOP_MARGIN);
				instance.scaleDimension(Dimension.SPLASH_WIFI_TAG_WIDTH);
				instance.scaleDimension(Dimension.SPLASH_WIFI_TAG_HEIGHT);
				instance.scaleDimension(Dimension.SPLASH_WIFI_TAG_TOP_MARGIN);
            }

            // Reached on every call; after the first call, this only hands back the finished
            // instance.
            return instance;
        }

    }

    /**
     * A plain store by ordinal with no scaling. Values set here stay raw base values until the
     * scaling pass runs on them.
     */
    private void setDimension(final Dimension dimension, final int size) {
        dimensions[dimension.ordinal()] = size;
    }

    /**
     * Maps the enum to its ordinal and defers to the inherited index-based scaleDimension, which
     * acts on the stored slot.
     */
    private void scaleDimension(final Dimension dimension) {
        scaleDimension(dimension.ordinal());
    }

    /**
     * Applies the inherited halveDimension to the same slot; getInstance calls this only for the
     * text-size entries.
     */
    private void scaleFontSize(final Dimension dimension) {
        halveDimension(dimension.ordinal());
    }

    /**
     * Reads the finished value for a constant by ordinal. Only getInstance hands out the instance,
     * and it fills the table first, so callers see values that have already been through the
     * scaling pass.
     */
    public final int getDimension(final Dimension dimension) {
        return dimensions[dimension.ordinal()];
    }
}
