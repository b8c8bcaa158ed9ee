/*
 * Builds, once per process, a table of integer layout sizes keyed by LayoutKey and stored in the
 * inherited dimensions array at each key's ordinal. getInstance reads the default display's
 * metrics, turns them to portrait, sets scaleFactor from the width against a 720-unit design
 * width, and calls computeRatio before filling the table. It then writes base values in the 720 x
 * 1280 design space, overwrites some of them for three AspectRatio cases, stores the real screen
 * size, passes nearly every key through applyKey or refreshKey, and last computes body sizes and
 * paddings from the converted values. These steps must run in that order, because each one reads
 * what the earlier ones wrote, and callers read the results through getValue.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.elderix.sdk.util.SdkEnvironment;

/**
 * Singleton holder: instance is set on the first getInstance call and never replaced, and the
 * private constructor keeps other code from creating a second table.
 */
public final class ScreenLayout2 extends ScreenLayout {
	/**
	 * Stays null until the first getInstance call. It is read and written only inside the block
	 * synchronized on ScreenLayout2.class, so the null check and the whole build happen under one
	 * lock.
	 */
	private static ScreenLayout2 instance;
	
	/**
	 * Each constant names one slot of dimensions by its ordinal, and the array is sized from
	 * values().length in the constructor, so adding or reordering constants needs no other index
	 * change. A new constant also needs a setValue call in getInstance and, like the rest, one
	 * applyKey or refreshKey call; otherwise it reads as the array's initial 0 or as an
	 * unconverted design value.
	 */
	public enum LayoutKey {
		/**
		 * SCREEN_W and SCREEN_H first hold 720 and 1280 and are then replaced by the portrait
		 * display size in pixels. They are the only table keys that skip both conversion calls.
		 */
		SCREEN_W,
		SCREEN_H,

		/**
		 * MO_BD_W and MO_BD_H get no table value. They are computed after conversion from
		 * SCREEN_W, SCREEN_H and the other MO_ margins and heights.
		 */
		MO_BD_SIDE_MG,
		MO_BD_W,
		MO_BD_H,
		MO_TITLE_MG_T,
		MO_TITLE_H,
		MO_CLZ_BTN_SZ,
		MO_PAGE_IDX_H,
		MO_PAGE_IDX_ICON_SZ,
		MO_PAGE_IDX_ICON_MG,

		/**
		 * SO_BD_W and SO_BD_H are likewise derived only, from SCREEN_W, SCREEN_H and the SO_ side,
		 * top, title and bottom values.
		 */
		SO_BD_SIDE_MG,
		SO_BD_W,
		SO_BD_H,
		SO_TITLE_MG_T,
		SO_TITLE_H,
		SO_CLZ_BTN_SZ,
		SO_BD_BTM_MG,

		/**
		 * The FLIP_ sizes are set in the table, changed by the RATIO_16 and RATIO_15 branches, and
		 * converted. The derivation step neither reads nor rewrites them.
		 */
		FLIP_VERTICAL_MG,
		FLIP_SIDE_MG,
		FLIP_BD_W,
		FLIP_BD_H,

		/**
		 * CARD_L_R_PD gets a table value and is converted, but the derivation step then replaces
		 * it with a value computed from SCREEN_W, CARD_BD_W and CARD_BORDER_SZ.
		 */
		CARD_T_BTM_PD,
		CARD_L_R_PD,
		CARD_BORDER_SZ,
		CARD_MIDDLE_BORDER_SZ,
		CARD_BD_W,
		CARD_POSTER_BD_W,

		CARD_V_SYNCHCARD_H,
		CARD_EC_BODY_HEIGHT,
		CARD_EC_PICTURE_INTERVAL,
		CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT,
		CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT,

		SP_AUD_CONTROL_W,
		SP_AUD_CONTROL_H,
		SP_REPLAY_MG_T,
		SP_REPLAY_SZ,

		SP_V_COUNTDOWN_T_MG,
		SP_V_COUNTDOWN_R_MG,
		SP_V_COUNTDOWN_TX_SZ,
		SP_V_COUNTDOWN_TX_W,

		CARD_V_COUNTDOWN_T_MG,
		
		EXPANDABLE_VIDEO_COUNTDOWN_LEFT_MARGIN,
		EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN,
		EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE,
		EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH,
		
		/**
		 * For the MO_ and SO_ keys, getValue on BODY_HEIGHT returns MO_BD_H or SO_BD_H minus the
		 * matching CARD_HEIGHT, computed at the end of getInstance. The FLIP_ BODY_HEIGHT keys
		 * keep their converted table value.
		 */
		MO_VIDEO_SYNCHCARD_CARD_HEIGHT,
		SO_VIDEO_SYNCHCARD_CARD_HEIGHT,
		FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT,
		MO_VIDEO_SYNCHCARD_BODY_HEIGHT,
		SO_VIDEO_SYNCHCARD_BODY_HEIGHT,
		FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT,

		MO_VIDEO_CUSTOMCARD_CARD_HEIGHT,
		SO_VIDEO_CUSTOMCARD_CARD_HEIGHT,
		FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT,
		MO_VIDEO_CUSTOMCARD_BODY_HEIGHT,
		SO_VIDEO_CUSTOMCARD_BODY_HEIGHT,
		FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT,

		MO_VIDEO_APPCARD_CARD_HEIGHT,
		SO_VIDEO_APPCARD_CARD_HEIGHT,
		FLIP_VIDEO_APPCARD_CARD_HEIGHT,
		MO_VIDEO_APPCARD_BODY_HEIGHT,
		SO_VIDEO_APPCARD_BODY_HEIGHT,
		FLIP_VIDEO_APPCARD_BODY_HEIGHT,

		BANNER_WIDTH,
		BANNER_HEIGHT,

		BANNER_VIDEO_MARGIN,
		BANNER_VIDEO_PADDING,
		BANNER_VIDEO_WIDTH,
		BANNER_VIDEO_HEIGHT,

		SPLASH_APPCARD_TEXT_AREA_WIDTH,
		SPLASH_APPCARD_APPNAME_TOP_MARGIN,
		SPLASH_APPCARD_APPNAME_LEFT_MARGIN,
		SPLASH_APPCARD_APPNAME_TEXT_SIZE,
		SPLASH_APPCARD_APPDESC_TEXT_SIZE,

		EXPANDABLE_APPCARD_TEXT_AREA_WIDTH,
		EXPANDABLE_APPCARD_CARD_HEIGHT,
		EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN,
		EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN,
		EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE,
		EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE,
		
		EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT,

		EXPANDABLE_BRANDCARD_CARD_HEIGHT,
		EXPANDABLE_BRANDCARD_ICON_SIZE,
		EXPANDABLE_BRANDCARD_TEXT_WIDTH,
		EXPANDABLE_BRANDCARD_TEXT_SIZE,
		EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN,
		EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN,

		EXPANDABLE_VBRANDCARD_WIDTH,

		SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH,
		SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT,
		SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN,
		SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN,
		SPLASH_VIDEO_ROTATE_DONE_WIDTH,
		SPLASH_VIDEO_ROTATE_DONE_HEIGHT,

		SPLASH_AUDIO_WAVE_MARGIN_TOP,
		SPLASH_AUDIO_WAVE_MARGIN_LEFT,
		SPLASH_AUDIO_WAVE_HEIGHT,
		SPLASH_AUDIO_LONG_BAR_WIDTH,
		SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT,
		SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT,
		SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE,

		STREAM_AUDIO_WAVE_MARGIN_TOP,
		STREAM_AUDIO_WAVE_MARGIN_LEFT,
		STREAM_AUDIO_WAVE_HEIGHT,
		STREAM_AUDIO_LONG_BAR_WIDTH,
		STREAM_AUDIO_LONG_BAR_MIN_HEIGHT,
		STREAM_AUDIO_LONG_BAR_MAX_HEIGHT,
		STREAM_AUDIO_LONG_BAR_SHADOW_SIZE,
		STREAM_AUDIO_LONG_BAR_INNER_MARGIN,

		SP_AUD_TUTORIAL_SIZE,

		/**
		 * WEB_DIRECT_BTN_H takes its base value from WEB_NAVGATION_BAR_H while the table is
		 * filled, and the two keys are then converted separately.
		 */
		WEB_NAVGATION_BAR_H,
		WEB_CLZ_BTN_SIZE,
		WEB_TITLE_TX_SIZE,
		WEB_TITLE_W,
		WEB_TITLE_W2,
		WEB_TITLE_MG_T,
		WEB_URL_TX_SIZE,
		WEB_PROGRESS_H,
		WEB_TITLE_MG_L,
		WEB_DIVISION_LINE_H,
		WEB_DIRECT_BTN_W,
		WEB_DIRECT_BTN_H,

		M_TAG_W,
		MQ_TAG_H,

		NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN,
		NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN,
		NATIVE_VIDEO_COUNTDOWN_MARGIN,
		NATIVE_VIDEO_SPEAKER_SIZE,
		NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT,
		NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN,

		CARD_VIDEO_HORN_SIZE,
		CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN,
		CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH,
		CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE,
		
		CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH,
		CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH,
		CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT,
		CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT,
		CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP,
		CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE,
		CARD_VIDEO_POSTER_MARQUEE_PADDING,
		CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT,

		CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT,
		CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN,
		CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT,
		CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT,
		CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH,
		CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE,

		CLICK_RANGE,
		PANORAMIC_INDICATOR_WIDTH,
		PANORAMIC_INDICATOR_HEIGHT,
		PANORAMIC_INDICATOR_TEXT_STROKE_WIDTH,
		PANORAMIC_INDICATOR_TEXT_SIZE,
		PANORAMIC_INDICATOR_CIRCLE_STROKE_WIDTH,
		PANORAMIC_INDICATOR_SHADOW_SIZE,
		PANORAMIC_AUTO_ROTATE_X_DISTANCE,
		PANORAMIC_COMPASS_SIZE,
		PANORAMIC_COMPASS_RIGHT_MARGIN,
		PANORAMIC_ACTION_BUTTOM_WIDTH,
		PANORAMIC_ACTION_BUTTOM_HEIGHT,
		WATCH_AGAIN_WIDTH,
		WATCH_AGAIN_HEIGHT,
		AD_ICON_SIZE,
		AD_SPONSOR_ICON_H,
		AD_SPONSOR_ICON_W,
		AD_SPONSOR_ICON_MG,
		
		VIEW_MORE_W,
		VIEW_MORE_H,
		VIEW_MORE_TEXT_SIZE,
		
		SKIPPABLE_SIZE,
		SKIPPABLE_MARGIN,
		SKIPPABLE_MASK_SIZE,
		/**
		 * TOUCH_MOVING_DISTANCE is the last constant, so its ordinal, values().length - 1, is the
		 * top index of dimensions.
		 */
		TOUCH_MOVING_DISTANCE
	};
	
	/**
	 * Returns the shared table and builds it on the first call. Only that first call uses context:
	 * later calls ignore the argument and keep the sizes of the display seen then. Because the
	 * whole build runs under the class lock, concurrent first callers wait and all receive the
	 * same finished object. If a step throws after instance is assigned, the field stays set and
	 * later calls return the partly filled table.
	 */
	public static ScreenLayout2 getInstance(Context context) {
		synchronized (ScreenLayout2.class) {
			if (instance == null) {
				// instance is assigned before its fields are filled. Other threads cannot see it
				// early, because every read of this private field happens under the same lock.
				instance = new ScreenLayout2();

				// The default display of the WindowManager from context fills dm with pixel width,
				// pixel height and density.
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				// density is stored as given. None of the sizes computed in this method use it.
				instance.density = dm.density;

				// The raw sizes are copied first. The swap below then reads both originals from dm
				// rather than from the fields it is overwriting, so it needs no temporary.
				instance.displayWidth = dm.widthPixels;
				instance.displayHeight = dm.heightPixels;

				// This normalises to portrait, so landscape and portrait startups give the same
				// table. For example, 1920 x 1080 becomes displayWidth 1080 and displayHeight 1920.
				if (instance.displayWidth > instance.displayHeight) {
					// The test is strict, so a square display keeps its order. After this point
					// displayWidth is always the shorter side.
					instance.displayHeight = dm.widthPixels;
					instance.displayWidth = dm.heightPixels;
				}
				// The 720d literal forces floating-point division. A 1080-wide display gives 1.5
				// here, where integer division would give 1, and a 480-wide display gives about
				// 0.667.
				instance.scaleFactor = (double)instance.displayWidth / 720d;
				// environmentInfo is fetched once and stored on the instance. Nothing later in
				// this method reads it.
				instance.environmentInfo = SdkEnvironment.getInfo();
				// computeRatio receives the height before the width. The AspectRatio branch
				// further down reads instance.ratio, so this call has to come before that branch.
				instance.computeRatio(instance.displayHeight, instance.displayWidth);

				// From here to the ratio branch, every number is a base value in the 720 x 1280
				// design space. SCREEN_W and SCREEN_H hold the design sizes for now and are
				// replaced by the display size before conversion.
				instance.setValue(LayoutKey.SCREEN_W,                               720);
				instance.setValue(LayoutKey.SCREEN_H,                               1280);

				instance.setValue(LayoutKey.CLICK_RANGE,                            15);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_WIDTH,              300);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_HEIGHT,             300);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_TEXT_STROKE_WIDTH,  5);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_TEXT_SIZE,          45);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_CIRCLE_STROKE_WIDTH,5);
				instance.setValue(LayoutKey.PANORAMIC_INDICATOR_SHADOW_SIZE,5);
				instance.setValue(LayoutKey.PANORAMIC_COMPASS_SIZE, 60);
				instance.setValue(LayoutKey.PANORAMIC_COMPASS_RIGHT_MARGIN, 24);
				instance.setValue(LayoutKey.PANORAMIC_AUTO_ROTATE_X_DISTANCE, 80);
				instance.setValue(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH,          440);
				instance.setValue(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT,          220);

				// MO_TITLE_MG_T, MO_TITLE_H and MO_PAGE_IDX_H are the three values subtracted from
				// SCREEN_H for MO_BD_H. MO_BD_SIDE_MG is taken twice off SCREEN_W for MO_BD_W.
				// Ratio branches change some of these four.
				instance.setValue(LayoutKey.MO_TITLE_MG_T,                          50);
				instance.setValue(LayoutKey.MO_TITLE_H,                             80);
				instance.setValue(LayoutKey.MO_BD_SIDE_MG,                          20);
				instance.setValue(LayoutKey.MO_CLZ_BTN_SZ,                          80);
				instance.setValue(LayoutKey.MO_PAGE_IDX_H,                          130);
				instance.setValue(LayoutKey.MO_PAGE_IDX_ICON_SZ,                    24);
				instance.setValue(LayoutKey.MO_PAGE_IDX_ICON_MG,                    18);

				// SO_TITLE_MG_T, SO_TITLE_H and SO_BD_BTM_MG feed SO_BD_H in the same way, and
				// SO_BD_SIDE_MG feeds SO_BD_W. SO_CLZ_BTN_SZ is not part of either sum.
				instance.setValue(LayoutKey.SO_TITLE_MG_T,                          90);
				instance.setValue(LayoutKey.SO_TITLE_H,                             80);
				instance.setValue(LayoutKey.SO_BD_SIDE_MG,                          20);
				instance.setValue(LayoutKey.SO_CLZ_BTN_SZ,                          80);
				instance.setValue(LayoutKey.SO_BD_BTM_MG,                           90);

				// CARD_BD_W and CARD_BORDER_SZ are the inputs from which the derivation step
				// recomputes CARD_L_R_PD.
				instance.setValue(LayoutKey.CARD_BD_W,                              680);
				instance.setValue(LayoutKey.CARD_POSTER_BD_W,                       720);
				instance.setValue(LayoutKey.CARD_BORDER_SZ,                         3);
				instance.setValue(LayoutKey.CARD_MIDDLE_BORDER_SZ,                  2);
				instance.setValue(LayoutKey.CARD_T_BTM_PD,                          10);
				// This 18 is converted like the other keys and is then overwritten by the
				// derivation step. In design units, that step would give (720 - 680 - 3 * 2) / 2 =
				// 17.
				instance.setValue(LayoutKey.CARD_L_R_PD,                            18);
				instance.setValue(LayoutKey.CARD_EC_BODY_HEIGHT, 480);
				instance.setValue(LayoutKey.CARD_EC_PICTURE_INTERVAL, 15);
				
				instance.setValue(LayoutKey.CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT, 380);
				instance.setValue(LayoutKey.CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT, 100);

				instance.setValue(LayoutKey.FLIP_VERTICAL_MG,                       57);
				instance.setValue(LayoutKey.FLIP_SIDE_MG,                           20);
				instance.setValue(LayoutKey.FLIP_BD_W,                              680);
				instance.setValue(LayoutKey.FLIP_BD_H,                              1020);

				// In the SP_V_COUNTDOWN_ and EXPANDABLE_VIDEO_COUNTDOWN_ groups, the margins and
				// widths go through applyKey and the text size goes through refreshKey.
				instance.setValue(LayoutKey.SP_V_COUNTDOWN_T_MG,                    15);
				instance.setValue(LayoutKey.SP_V_COUNTDOWN_R_MG,                    19);
				instance.setValue(LayoutKey.SP_V_COUNTDOWN_TX_SZ,                   26);
				instance.setValue(LayoutKey.SP_V_COUNTDOWN_TX_W,                    94);

				instance.setValue(LayoutKey.CARD_V_COUNTDOWN_T_MG,                  15);
				
				instance.setValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_LEFT_MARGIN, 15);
				instance.setValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN, 15);
				instance.setValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE, 22);
				instance.setValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH, 90);
				
				instance.setValue(LayoutKey.SP_AUD_CONTROL_W,                       180);
				instance.setValue(LayoutKey.SP_AUD_CONTROL_H,                       100);
				instance.setValue(LayoutKey.SP_REPLAY_MG_T,                         380);
				instance.setValue(LayoutKey.SP_REPLAY_SZ,                           110);

				instance.setValue(LayoutKey.SPLASH_APPCARD_TEXT_AREA_WIDTH,         400);
				instance.setValue(LayoutKey.SPLASH_APPCARD_APPNAME_TOP_MARGIN,      30);
				instance.setValue(LayoutKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN,     30);
				instance.setValue(LayoutKey.SPLASH_APPCARD_APPNAME_TEXT_SIZE,       28);
				instance.setValue(LayoutKey.SPLASH_APPCARD_APPDESC_TEXT_SIZE,       26);

				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_CARD_HEIGHT,         164);
				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH,     393);
				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN,  20);
				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN, 30);
				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE,   28);
				instance.setValue(LayoutKey.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE,   26);
				instance.setValue(LayoutKey.EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT,   100);

				instance.setValue(LayoutKey.BANNER_WIDTH,                           720);
				instance.setValue(LayoutKey.BANNER_HEIGHT,                          140);
				instance.setValue(LayoutKey.BANNER_VIDEO_MARGIN,                    10);
				instance.setValue(LayoutKey.BANNER_VIDEO_PADDING,                   1);
				instance.setValue(LayoutKey.BANNER_VIDEO_WIDTH,                     212);
				instance.setValue(LayoutKey.BANNER_VIDEO_HEIGHT,                    118);

				instance.setValue(LayoutKey.CARD_V_SYNCHCARD_H,                     103);

				instance.setValue(LayoutKey.EXPANDABLE_VBRANDCARD_WIDTH,            340);

				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_CARD_HEIGHT,       123);
				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_ICON_SIZE,         92);
				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_WIDTH,        525);
				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_SIZE,         28);
				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN,  20);
				instance.setValue(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN,  133);
				
				
				// Of this group, only the two TOP_MARGIN keys are changed by the ratio branches.
				// The widths and heights keep these base values on every ratio.
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH,         600);
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT,        340);
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN,    300);
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN,      430);
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_DONE_WIDTH,                80);
				instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_DONE_HEIGHT,               140);
				
				// The CARD_HEIGHT and BODY_HEIGHT pairs below start out equal for MO_, SO_ and
				// FLIP_, at 170 and 850. The ratio branches then change them per layout.
				instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT,         170);
				instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT,         170);
				instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT,         170);
				
				instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT,         850);
				instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT,         850);
				instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT,         850);
				
				instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT,         170);
				instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT,         170);
				instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT,         170);
				
				instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT,         850);
				instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT,         850);
				instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT,         850);
				
				instance.setValue(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT, 850);
				instance.setValue(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
				instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);
				
				instance.setValue(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT, 170);
				instance.setValue(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
				instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);
				
				// No ratio branch touches the SPLASH_AUDIO_ or STREAM_AUDIO_ keys, so they reach
				// conversion with these base values on every aspect ratio.
				instance.setValue(LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP, 10);
				instance.setValue(LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_LEFT, 15);
				instance.setValue(LayoutKey.SPLASH_AUDIO_WAVE_HEIGHT, 40);
				instance.setValue(LayoutKey.SPLASH_AUDIO_LONG_BAR_WIDTH, 15);
				instance.setValue(LayoutKey.SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT, 8);
				instance.setValue(LayoutKey.SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT, 32);
				instance.setValue(LayoutKey.SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE, 4);
				
				instance.setValue(LayoutKey.STREAM_AUDIO_WAVE_MARGIN_TOP, 10);
				instance.setValue(LayoutKey.STREAM_AUDIO_WAVE_MARGIN_LEFT, 10);
				instance.setValue(LayoutKey.STREAM_AUDIO_WAVE_HEIGHT, 32);
				instance.setValue(LayoutKey.STREAM_AUDIO_LONG_BAR_WIDTH, 12);
				instance.setValue(LayoutKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT, 6);
				instance.setValue(LayoutKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT, 24);
				instance.setValue(LayoutKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE, 4);
				instance.setValue(LayoutKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN, 2);

				instance.setValue(LayoutKey.SP_AUD_TUTORIAL_SIZE, 160);

				// No ratio branch touches the WEB_ keys either.
				instance.setValue(LayoutKey.WEB_NAVGATION_BAR_H, 98);
				instance.setValue(LayoutKey.WEB_CLZ_BTN_SIZE,    98);
				instance.setValue(LayoutKey.WEB_TITLE_TX_SIZE,   28);
				instance.setValue(LayoutKey.WEB_TITLE_W,         580);
				instance.setValue(LayoutKey.WEB_TITLE_W2,         420);
				instance.setValue(LayoutKey.WEB_TITLE_MG_T,      14);
				instance.setValue(LayoutKey.WEB_URL_TX_SIZE,     20);
				instance.setValue(LayoutKey.WEB_PROGRESS_H,      10);
				instance.setValue(LayoutKey.WEB_TITLE_MG_L,      26);
				instance.setValue(LayoutKey.WEB_DIVISION_LINE_H, 2);
				instance.setValue(LayoutKey.WEB_DIRECT_BTN_W,    90);
				// This reads the base 98 before any conversion, so both keys start equal. Moving
				// this line below the conversion block would copy an already converted value into
				// a key that is then converted again.
				instance.setValue(LayoutKey.WEB_DIRECT_BTN_H,    instance.getValue(LayoutKey.WEB_NAVGATION_BAR_H));

				instance.setValue(LayoutKey.M_TAG_W, 164);
				instance.setValue(LayoutKey.MQ_TAG_H, 47);

				instance.setValue(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN, 15);
				instance.setValue(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN, 15);
				instance.setValue(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN, 15);
				instance.setValue(LayoutKey.NATIVE_VIDEO_SPEAKER_SIZE, 100);
				instance.setValue(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT, 90);
				instance.setValue(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN, 90);

				// Every ratio branch restates each key from
				// CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN to CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE
				// with its own numbers; only CARD_VIDEO_HORN_SIZE keeps this default. For example,
				// the marquee text width is 550 by default, and 522, 504 and 472 in RATIO_167,
				// RATIO_16 and RATIO_15.
				instance.setValue(LayoutKey.CARD_VIDEO_HORN_SIZE, 100);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN, 20);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH, 88);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE, 28);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH, 550);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH, 160);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT, 46);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT, 25);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP, 12);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE, 25);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING, 15);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT, 30);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT, 38);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN, 15);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT, 8);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT, 32);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH, 16);
				instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE, 4);
				
				instance.setValue(LayoutKey.WATCH_AGAIN_WIDTH, 120);
				instance.setValue(LayoutKey.WATCH_AGAIN_HEIGHT, 120);
				
				instance.setValue(LayoutKey.AD_ICON_SIZE, 30);
				instance.setValue(LayoutKey.AD_SPONSOR_ICON_W, 100);
				instance.setValue(LayoutKey.AD_SPONSOR_ICON_H, 40);
				instance.setValue(LayoutKey.AD_SPONSOR_ICON_MG, 12);
				
				instance.setValue(LayoutKey.VIEW_MORE_W, 320);
				instance.setValue(LayoutKey.VIEW_MORE_H, 88);
				instance.setValue(LayoutKey.VIEW_MORE_TEXT_SIZE, 36);
				
				instance.setValue(LayoutKey.SKIPPABLE_SIZE, 50);
				instance.setValue(LayoutKey.SKIPPABLE_MARGIN, 15);
				instance.setValue(LayoutKey.SKIPPABLE_MASK_SIZE, 80);
				
				instance.setValue(LayoutKey.TOUCH_MOVING_DISTANCE, 9);

				// aspect-ratio specific overrides of the defaults above
				if (instance.ratio == AspectRatio.RATIO_167) {
					// setValue simply overwrites the slot, so each branch only restates the keys
					// it changes and every other key keeps the default above. A ratio that matches
					// none of the three branches keeps all defaults.
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN, 19);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH, 83);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE, 26);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH, 522);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH, 152);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT, 43);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT, 23);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP, 11);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE, 23);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING, 14);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT, 28);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT, 36);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN, 14);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT, 7);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT, 30);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH, 15);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE, 3);
					// MO_TITLE_MG_T, MO_PAGE_IDX_H, MO_BD_SIDE_MG, SO_TITLE_MG_T and SO_BD_BTM_MG
					// are inputs to the derived MO_ and SO_ board sizes. Changing them here
					// therefore also changes MO_BD_W, MO_BD_H, SO_BD_H and every MO_ or SO_ body
					// height computed from those.
					instance.setValue(LayoutKey.MO_TITLE_MG_T, 30);
					instance.setValue(LayoutKey.MO_PAGE_IDX_H, 102);
					instance.setValue(LayoutKey.MO_BD_SIDE_MG, 30);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 400);
					instance.setValue(LayoutKey.FLIP_VERTICAL_MG, 18);
					instance.setValue(LayoutKey.SO_TITLE_MG_T, 51);
					instance.setValue(LayoutKey.SO_BD_BTM_MG, 51);
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
					// In this branch the SO_ and FLIP_ card and body heights repeat the defaults
					// 170 and 850. Only the MO_ pair moves, to 165 and 855.
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);
					
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT, 855);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);
					
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
					
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 855);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
					
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 165);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
					
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 855);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);
				} else if (instance.ratio == AspectRatio.RATIO_16) {
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN, 18);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH, 80);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE, 25);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH, 504);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH, 146);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT, 42);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT, 22);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP, 12);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE, 22);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING, 13);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT, 27);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT, 34);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN, 13);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT, 7);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT, 29);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH, 14);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE, 3);
					instance.setValue(LayoutKey.MO_TITLE_MG_T, 50);
					// MO_TITLE_H gets a base of 0 here and in RATIO_15, while RATIO_167 keeps the
					// default 80. It still passes through applyKey like the other keys.
					instance.setValue(LayoutKey.MO_TITLE_H, 0);
					instance.setValue(LayoutKey.MO_PAGE_IDX_H, 112);
					instance.setValue(LayoutKey.MO_BD_SIDE_MG, 30);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 340);
					instance.setValue(LayoutKey.FLIP_VERTICAL_MG, 12);
					instance.setValue(LayoutKey.FLIP_SIDE_MG, 43);
					// As with the default 680 + 2 * 20, the board width and its two side margins
					// add up to the 720 design width: 634 + 2 * 43 = 720.
					instance.setValue(LayoutKey.FLIP_BD_W, 634);
					instance.setValue(LayoutKey.FLIP_BD_H, 950);
					instance.setValue(LayoutKey.SO_TITLE_MG_T, 26);
					instance.setValue(LayoutKey.SO_BD_BTM_MG, 26);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 158);
					
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT, 785);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT, 780);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 792);
					
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);
					
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 785);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 580);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);
					
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 165);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 158);
					
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 785);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 580);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 792);
				} else if (instance.ratio == AspectRatio.RATIO_15) {
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN, 17);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH, 75);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE, 24);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH, 472);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH, 137);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT, 39);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT, 21);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP, 10);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE, 21);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING, 12);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT, 25);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT, 32);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN, 12);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT, 6);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT, 27);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH, 13);
					instance.setValue(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE, 3);
					instance.setValue(LayoutKey.MO_TITLE_MG_T, 20);
					instance.setValue(LayoutKey.MO_TITLE_H, 0);
					instance.setValue(LayoutKey.MO_PAGE_IDX_H, 100);
					instance.setValue(LayoutKey.MO_BD_SIDE_MG, 40);
					instance.setValue(LayoutKey.SO_TITLE_H, 74);
					instance.setValue(LayoutKey.SO_CLZ_BTN_SZ, 74);
					instance.setValue(LayoutKey.SO_TITLE_MG_T, 30);
					instance.setValue(LayoutKey.SO_BD_BTM_MG, 30);
					instance.setValue(LayoutKey.SO_BD_SIDE_MG, 45);
					instance.setValue(LayoutKey.FLIP_VERTICAL_MG, 17);
					instance.setValue(LayoutKey.FLIP_SIDE_MG, 60);
					// Same sum for this branch: 600 + 2 * 60 = 720.
					instance.setValue(LayoutKey.FLIP_BD_W, 600);
					instance.setValue(LayoutKey.FLIP_BD_H, 900);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 282);
					instance.setValue(LayoutKey.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 302);
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 160);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 150);
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 740);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 742);
					instance.setValue(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 750);
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 160);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 158);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 150);
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 740);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 742);
					instance.setValue(LayoutKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 750);
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT, 160);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT, 158);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 150);
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT, 740);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT, 742);
					instance.setValue(LayoutKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 750);
				}

				// The display's pixel size replaces the design size here, after the overrides and
				// before conversion. Neither key is passed to applyKey or refreshKey, so both stay
				// raw pixel counts, and the derivation step subtracts converted values from them.
				instance.setValue(LayoutKey.SCREEN_W, instance.displayWidth);
				instance.setValue(LayoutKey.SCREEN_H, instance.displayHeight);

				// convert the base values to the actual screen size
				{
					// Every key except SCREEN_W, SCREEN_H and the four derived MO_BD_ and SO_BD_
					// sizes appears in this block once, through either applyKey or refreshKey.
					instance.applyKey(LayoutKey.CLICK_RANGE);

					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_WIDTH);
					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_HEIGHT);
					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_TEXT_STROKE_WIDTH);
					// PANORAMIC_INDICATOR_TEXT_SIZE goes through applyKey, while the other
					// text-size keys in this block go through refreshKey.
					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_TEXT_SIZE);
					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_CIRCLE_STROKE_WIDTH);
					instance.applyKey(LayoutKey.PANORAMIC_INDICATOR_SHADOW_SIZE);
					instance.applyKey(LayoutKey.PANORAMIC_COMPASS_SIZE);
					instance.applyKey(LayoutKey.PANORAMIC_COMPASS_RIGHT_MARGIN);
					instance.applyKey(LayoutKey.PANORAMIC_AUTO_ROTATE_X_DISTANCE);
					instance.applyKey(LayoutKey.PANORAMIC_ACTION_BUTTOM_WIDTH);
					instance.applyKey(LayoutKey.PANORAMIC_ACTION_BUTTOM_HEIGHT);

					instance.applyKey(LayoutKey.MO_TITLE_MG_T);
					instance.applyKey(LayoutKey.MO_TITLE_H);
					instance.applyKey(LayoutKey.MO_CLZ_BTN_SZ);
					instance.applyKey(LayoutKey.MO_BD_SIDE_MG);
					instance.applyKey(LayoutKey.MO_PAGE_IDX_H);
					instance.applyKey(LayoutKey.MO_PAGE_IDX_ICON_SZ);
					instance.applyKey(LayoutKey.MO_PAGE_IDX_ICON_MG);

					instance.applyKey(LayoutKey.SO_TITLE_MG_T);
					instance.applyKey(LayoutKey.SO_TITLE_H);
					instance.applyKey(LayoutKey.SO_CLZ_BTN_SZ);
					instance.applyKey(LayoutKey.SO_BD_SIDE_MG);
					instance.applyKey(LayoutKey.SO_BD_BTM_MG);

					instance.applyKey(LayoutKey.SP_V_COUNTDOWN_T_MG);
					instance.applyKey(LayoutKey.SP_V_COUNTDOWN_R_MG);
					// This is the first refreshKey call. Switching a key between applyKey and
					// refreshKey sends its ordinal to halveDimension instead of scaleDimension or
					// back, which changes how it is converted.
					instance.refreshKey(LayoutKey.SP_V_COUNTDOWN_TX_SZ);
					instance.applyKey(LayoutKey.SP_V_COUNTDOWN_TX_W);

					instance.applyKey(LayoutKey.CARD_V_COUNTDOWN_T_MG);
					
					instance.applyKey(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_LEFT_MARGIN);
					instance.applyKey(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
					instance.refreshKey(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE);
					instance.applyKey(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH);
					
					instance.applyKey(LayoutKey.CARD_BD_W);
					instance.applyKey(LayoutKey.CARD_POSTER_BD_W);
					instance.applyKey(LayoutKey.CARD_BORDER_SZ);
					instance.applyKey(LayoutKey.CARD_MIDDLE_BORDER_SZ);
					instance.applyKey(LayoutKey.CARD_T_BTM_PD);
					instance.applyKey(LayoutKey.CARD_L_R_PD);
					instance.applyKey(LayoutKey.CARD_EC_BODY_HEIGHT);
					instance.applyKey(LayoutKey.CARD_EC_PICTURE_INTERVAL);
					
					instance.applyKey(LayoutKey.CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT);
					instance.applyKey(LayoutKey.CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT);

					instance.applyKey(LayoutKey.SP_AUD_CONTROL_W);
					instance.applyKey(LayoutKey.SP_AUD_CONTROL_H);
					instance.applyKey(LayoutKey.SP_REPLAY_MG_T);
					instance.applyKey(LayoutKey.SP_REPLAY_SZ);

					instance.applyKey(LayoutKey.CARD_V_SYNCHCARD_H);

					instance.applyKey(LayoutKey.BANNER_WIDTH);
					instance.applyKey(LayoutKey.BANNER_HEIGHT);
					instance.applyKey(LayoutKey.BANNER_VIDEO_MARGIN);
					instance.applyKey(LayoutKey.BANNER_VIDEO_PADDING);
					instance.applyKey(LayoutKey.BANNER_VIDEO_WIDTH);
					instance.applyKey(LayoutKey.BANNER_VIDEO_HEIGHT);

					// These MO_ and SO_ body heights are converted here but replaced in the
					// derivation step. The FLIP_ ones converted alongside them are kept.
					instance.applyKey(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT);
					
					instance.applyKey(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT);
					
					instance.applyKey(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT);
					
					instance.applyKey(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT);

					instance.applyKey(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT);

					instance.applyKey(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT);

					instance.applyKey(LayoutKey.EXPANDABLE_APPCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH);
					instance.applyKey(LayoutKey.EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN);
					instance.applyKey(LayoutKey.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);
					instance.refreshKey(LayoutKey.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE);
					instance.refreshKey(LayoutKey.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE);
					
					instance.applyKey(LayoutKey.EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT);

					instance.applyKey(LayoutKey.SPLASH_APPCARD_TEXT_AREA_WIDTH);
					instance.applyKey(LayoutKey.SPLASH_APPCARD_APPNAME_TOP_MARGIN);
					instance.applyKey(LayoutKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
					instance.refreshKey(LayoutKey.SPLASH_APPCARD_APPNAME_TEXT_SIZE);
					instance.refreshKey(LayoutKey.SPLASH_APPCARD_APPDESC_TEXT_SIZE);

					instance.applyKey(LayoutKey.EXPANDABLE_BRANDCARD_CARD_HEIGHT);
					instance.applyKey(LayoutKey.EXPANDABLE_BRANDCARD_ICON_SIZE);
					instance.applyKey(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_WIDTH);
					instance.applyKey(LayoutKey.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN);
					instance.applyKey(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN);
					instance.refreshKey(LayoutKey.EXPANDABLE_BRANDCARD_TEXT_SIZE);

					instance.applyKey(LayoutKey.EXPANDABLE_VBRANDCARD_WIDTH);
					
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH);
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT);
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN);
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN);
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_DONE_WIDTH);
					instance.applyKey(LayoutKey.SPLASH_VIDEO_ROTATE_DONE_HEIGHT);
					
					instance.applyKey(LayoutKey.FLIP_VERTICAL_MG);
					instance.applyKey(LayoutKey.FLIP_SIDE_MG);
					instance.applyKey(LayoutKey.FLIP_BD_W);
					instance.applyKey(LayoutKey.FLIP_BD_H);

					instance.applyKey(LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_LEFT);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_WAVE_HEIGHT);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_LONG_BAR_WIDTH);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT);
					instance.applyKey(LayoutKey.SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE);

					instance.applyKey(LayoutKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
					instance.applyKey(LayoutKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
					instance.applyKey(LayoutKey.STREAM_AUDIO_WAVE_HEIGHT);
					instance.applyKey(LayoutKey.STREAM_AUDIO_LONG_BAR_WIDTH);
					instance.applyKey(LayoutKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
					instance.applyKey(LayoutKey. STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
					instance.applyKey(LayoutKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
					instance.applyKey(LayoutKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);

					instance.applyKey(LayoutKey.SP_AUD_TUTORIAL_SIZE);

					instance.applyKey(LayoutKey.WEB_NAVGATION_BAR_H);
					instance.applyKey(LayoutKey.WEB_CLZ_BTN_SIZE);
					instance.refreshKey(LayoutKey.WEB_TITLE_TX_SIZE);
					instance.applyKey(LayoutKey.WEB_TITLE_W);
					instance.applyKey(LayoutKey.WEB_TITLE_W2);
					instance.applyKey(LayoutKey.WEB_TITLE_MG_T);
					instance.refreshKey(LayoutKey.WEB_URL_TX_SIZE);
					instance.applyKey(LayoutKey.WEB_PROGRESS_H);
					instance.applyKey(LayoutKey.WEB_TITLE_MG_L);
					instance.applyKey(LayoutKey.WEB_DIVISION_LINE_H);
					instance.applyKey(LayoutKey.WEB_DIRECT_BTN_W);
					instance.applyKey(LayoutKey.WEB_DIRECT_BTN_H);

					instance.applyKey(LayoutKey.M_TAG_W);
					instance.applyKey(LayoutKey.MQ_TAG_H);

					instance.applyKey(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN);
					instance.applyKey(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN);
					instance.applyKey(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN);
					instance.applyKey(LayoutKey.NATIVE_VIDEO_SPEAKER_SIZE);
					instance.applyKey(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT);
					instance.applyKey(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN);

					instance.applyKey(LayoutKey.CARD_VIDEO_HORN_SIZE);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH);
					instance.refreshKey(LayoutKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP);
					instance.refreshKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH);
					instance.applyKey(LayoutKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE);
					
					instance.applyKey(LayoutKey.WATCH_AGAIN_WIDTH);
					instance.applyKey(LayoutKey.WATCH_AGAIN_HEIGHT);
					
					instance.applyKey(LayoutKey.AD_ICON_SIZE);
					instance.applyKey(LayoutKey.AD_SPONSOR_ICON_W);
					instance.applyKey(LayoutKey.AD_SPONSOR_ICON_H);
					instance.applyKey(LayoutKey.AD_SPONSOR_ICON_MG);
					
					instance.applyKey(LayoutKey.VIEW_MORE_W);
					instance.applyKey(LayoutKey.VIEW_MORE_H);
					instance.refreshKey(LayoutKey.VIEW_MORE_TEXT_SIZE);
					
					instance.applyKey(LayoutKey.SKIPPABLE_SIZE);
					instance.applyKey(LayoutKey.SKIPPABLE_MARGIN);
					instance.applyKey(LayoutKey.SKIPPABLE_MASK_SIZE);
					
					instance.applyKey(LayoutKey.TOUCH_MOVING_DISTANCE);
				}

				// derive body sizes and paddings from the converted values
				{
					// MO_BD_H is the screen height left after the top margin, title and page
					// index. For example, if those three converted to 75, 120 and 195, a SCREEN_H
					// of 1920 would leave 1530. Nothing clamps the result, so inputs that sum to
					// more than SCREEN_H give a negative height.
					int height = instance.readValue(LayoutKey.SCREEN_H) 
							- instance.readValue(LayoutKey.MO_TITLE_MG_T)
							- instance.readValue(LayoutKey.MO_TITLE_H)
							- instance.readValue(LayoutKey.MO_PAGE_IDX_H);
					instance.setValue(LayoutKey.MO_BD_H, height);

					// SO_BD_H follows the same pattern, using the SO_ top margin and title and a
					// bottom margin in place of the page index.
					int paddingHeight = instance.readValue(LayoutKey.SCREEN_H)
							- instance.readValue(LayoutKey.SO_TITLE_MG_T)
							- instance.readValue(LayoutKey.SO_TITLE_H)
							- instance.readValue(LayoutKey.SO_BD_BTM_MG);
					instance.setValue(LayoutKey.SO_BD_H, paddingHeight);

					// The side margin is taken twice, once per side. A SCREEN_W of 1080 with a
					// converted margin of 30 would give 1020.
					int width = instance.readValue(LayoutKey.SCREEN_W)
							- instance.readValue(LayoutKey.MO_BD_SIDE_MG) * 2;
					instance.setValue(LayoutKey.MO_BD_W, width);

					// SO_BD_W doubles SO_BD_SIDE_MG the same way, so RATIO_15's larger SO_ side
					// margin narrows it more than the MO_ width.
					int paddingWidth = instance.readValue(LayoutKey.SCREEN_W) 
							- instance.readValue(LayoutKey.SO_BD_SIDE_MG) * 2;
					instance.setValue(LayoutKey.SO_BD_W, paddingWidth);

					// Each MO_ and SO_ body height for the app, synch and custom cards becomes the
					// derived board height minus its converted card height. The locals height and
					// paddingHeight are reused for each pair. MO_BD_H and SO_BD_H must already be
					// set above, or these would read the array's initial 0.
					height = instance.readValue(LayoutKey.MO_BD_H)
							- instance.readValue(LayoutKey.MO_VIDEO_APPCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.MO_VIDEO_APPCARD_BODY_HEIGHT, height);

					paddingHeight = instance.readValue(LayoutKey.SO_BD_H)
							- instance.readValue(LayoutKey.SO_VIDEO_APPCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.SO_VIDEO_APPCARD_BODY_HEIGHT, paddingHeight);

					height = instance.readValue(LayoutKey.MO_BD_H)
							- instance.readValue(LayoutKey.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, height);

					paddingHeight = instance.readValue(LayoutKey.SO_BD_H)
							- instance.readValue(LayoutKey.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, paddingHeight);

					height = instance.readValue(LayoutKey.MO_BD_H)
							- instance.readValue(LayoutKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, height);

					paddingHeight = instance.readValue(LayoutKey.SO_BD_H)
							- instance.readValue(LayoutKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
					instance.setValue(LayoutKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, paddingHeight);

					// This splits the width left beside the card board and its two borders evenly
					// between the sides. In design units it would be (720 - 680 - 3 * 2) / 2 = 17,
					// and integer division drops any odd remainder.
					int leftRightPadding = (instance.readValue(LayoutKey.SCREEN_W)
							- instance.readValue(LayoutKey.CARD_BD_W)
							- instance.readValue(LayoutKey.CARD_BORDER_SZ) * 2) / 2;
					instance.setValue(LayoutKey.CARD_L_R_PD, leftRightPadding);
				}
			}
			// On the first call this returns after the whole build; on later calls it returns
			// straight away.
			return instance;
		}
	}
			
	/**
	 * After getInstance finishes, this returns the converted or derived size stored for key. A
	 * null key throws NullPointerException at key.ordinal() in readValue.
	 */
	public final int getValue(LayoutKey key) {
		return readValue(key);
	}

	private int readValue(LayoutKey key) {
		// The ordinal always fits, because the constructor gives dimensions one slot per LayoutKey
		// constant.
		return dimensions[key.ordinal()];
	}

	private void setValue(LayoutKey key, int value) {
		// Writes without any check, so the last write wins. This is what lets the ratio branches
		// and the derivation step replace earlier values.
		dimensions[key.ordinal()] = value;
	}

	/**
	 * The 720 x 1280 defaults match the design space. getInstance overwrites displayWidth and
	 * displayHeight from the display before anything uses them.
	 */
	private ScreenLayout2() {
		displayWidth = 720;
		displayHeight = 1280;
		// Java zero-fills the new array, so any slot never passed to setValue reads 0.
		dimensions = new int[LayoutKey.values().length];
	}

	private void applyKey(LayoutKey key) {
		// scaleDimension receives the same ordinal index that readValue and setValue use for
		// dimensions.
		scaleDimension(key.ordinal());
	}

	private void refreshKey(LayoutKey key) {
		// Works like applyKey but hands the ordinal to halveDimension. getInstance uses it for
		// most of the text-size keys.
		halveDimension(key.ordinal());
	}
}
