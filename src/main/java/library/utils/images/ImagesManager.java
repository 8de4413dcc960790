package library.utils.images;

/**
 * Single entry point of the image helpers; callers get it before using Images.
 */
public final class ImagesManager {

	private static ImagesManager mInstance = null;

	private ImagesManager() {
	}

	/**
	 * @return the only instance, created on first use
	 */
	public static synchronized ImagesManager get() {
		if (mInstance == null) {
			mInstance = new ImagesManager();
		}
		return mInstance;
	}
}
