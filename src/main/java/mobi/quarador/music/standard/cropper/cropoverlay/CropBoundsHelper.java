/*
 * Works out where a bitmap lands when it is scaled evenly to fit inside a view and centred there.
 * Both classes only hold static code, and their private constructors stop anyone from creating
 * instances.
 */
package mobi.quarador.music.standard.cropper.cropoverlay;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public final class CropBoundsHelper {

	private CropBoundsHelper() {
	}

	public static final class CropBoundsCalculator {

		private CropBoundsCalculator() {
		}

		/**
		 * Where the bitmap shows when fitted inside the view and centred, in view coordinates.
		 */
		public static Rect getBitmapRect(Bitmap bitmap, View view) {
			int viewWidth = view.getWidth();
			int viewHeight = view.getHeight();
			// The smaller ratio makes the bitmap fit on both axes. For example, a 1000x500 bitmap
			// in an 800x800 view gives min(0.8, 1.6) = 0.8, so the result is 800x400 with left 0
			// and top 200.
			float scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
			int width = Math.round(bitmap.getWidth() * scale);
			int height = Math.round(bitmap.getHeight() * scale);
			int left = (viewWidth - width) / 2;
			int top = (viewHeight - height) / 2;
			return new Rect(left, top, left + width, top + height);
		}
	}
}
