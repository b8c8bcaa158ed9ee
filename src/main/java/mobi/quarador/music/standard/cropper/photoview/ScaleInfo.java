package mobi.quarador.music.standard.cropper.photoview;

/**
 * The scale a {@link PhotoView} starts at and cannot be zoomed out past, when set (above 0).
 */
public final class ScaleInfo {
	public float baseScale;
}
