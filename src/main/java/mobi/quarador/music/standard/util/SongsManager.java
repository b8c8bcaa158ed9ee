/*
 * Builds lists of bundled song data by reading resource ids through reflection on the generated R
 * classes. getSongImages collects every drawable whose field name starts with music_, storing its
 * id and name. getRawSongs walks the raw resources and keeps only those whose field name matches a
 * SettingOption key, copying that option's title, description, order and enabled flag into a map
 * under the keys below. Both methods log errors and return what they gathered so far instead of
 * throwing.
 */
package mobi.quarador.music.standard.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import quarador.android.a637.R;

public final class SongsManager {

	private static final String TAG 					= "SongsManager";
	/**
	 * The raw resource class is looked up by name at run time; if it is missing, getRawSongs logs
	 * and returns an empty list.
	 */
	private static final String TAG_MUSIC_R 			= "quarador.android.a637.R$raw";
	private static final String TAG_MUSIC_KEY 			= "songUrl";
	private static final String TAG_MUSIC_SONGID 		= "songId";
	private static final String TAG_MUSIC_SONGNAME 		= "songName";
	private static final String TAG_MUSIC_LYRICS 		= "lyrics";
	private static final String TAG_MUSIC_IS_GIFT_DISABLE = "isGiftDisable";
	private static final String TAG_MUSIC_IS_FB_DISABLE = "isFbDisable";
	private static final String TAG_MUSIC_RES_ID		= "resId";
	private static final String TAG_MUSIC_NAME			= "name";

	public static ArrayList<Map<String, Object>> getSongImages() {

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Field[]fields = R.drawable.class.getFields();
		// One try wraps the whole loop, so a failing field ends the scan, keeping only the maps
		// added before it.
		try {
			for(Field f: fields) {
				if(f.getName().startsWith("music_")){
					Map<String, Object> song = new HashMap<>();
					// R fields are static, so the argument to getInt is ignored and the value read
					// is the resource id.
					song.put(TAG_MUSIC_RES_ID, f.getInt(f));
					song.put(TAG_MUSIC_NAME, f.getName());
					list.add(song);
				}
			}
		} catch (Exception e){
			Log.e(TAG, "getSongImage Exception:", e);
		}

		return list;
	}

	public static ArrayList<HashMap<String, Object>> getRawSongs() {

		ArrayList<HashMap<String, Object>> paths = new ArrayList<HashMap<String, Object>>();
		try {
			Class<?> cls = Class.forName(TAG_MUSIC_R);
			Field[]fields = cls.getFields();
			for(Field f: fields){
				HashMap<String, Object> path = new HashMap<String, Object>();
				// 8 hides the button, 0 shows it
				int giftVisibility = 8;
				int fbVisibility = 8;
				// A field that matches no option adds nothing, so the result holds only songs
				// named in SettingOption.
				for(SettingOption option : SettingOption.values()) {
					if (option.key.equals(f.getName())) {
						path.put(TAG_MUSIC_KEY, option.title);
						path.put(TAG_MUSIC_SONGID, f.getInt(f));
						path.put(TAG_MUSIC_SONGNAME, option.description);
						path.put(TAG_MUSIC_LYRICS, option.order);
						// An enabled option stores 0 under isFbDisable and 8 under isGiftDisable;
						// a disabled one does the reverse, so exactly one of the two is 0.
						if (option.enabled) {
							fbVisibility = 0;
						} else {
							giftVisibility = 0;
						}
						path.put(TAG_MUSIC_IS_GIFT_DISABLE, giftVisibility);
						path.put(TAG_MUSIC_IS_FB_DISABLE, fbVisibility);

						paths.add(path);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "ClassNotFoundException");
		} catch (Exception e) {
			Log.e(TAG, "getRawFiles Exception:", e);
		}

		return paths;
	}

}
