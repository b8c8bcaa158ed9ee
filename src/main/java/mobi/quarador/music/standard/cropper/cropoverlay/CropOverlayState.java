package mobi.quarador.music.standard.cropper.cropoverlay;

/**
 * Where the crop window of the {@link CropOverlayView} is, in view coordinates, and how big the
 * overlay view is.
 */
public final class CropOverlayState {

	private CropOverlayState() {
	}

	public enum CropEdge {
		LEFT, TOP, RIGHT, BOTTOM;

		public float coordinate;

		static float viewWidth;
		static float viewHeight;

		public static float getWidth() {
			return RIGHT.coordinate - LEFT.coordinate;
		}

		public static float getHeight() {
			return BOTTOM.coordinate - TOP.coordinate;
		}

		public static float getViewWidth() {
			return viewWidth;
		}

		public static float getViewHeight() {
			return viewHeight;
		}
	}
}
