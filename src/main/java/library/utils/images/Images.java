package library.utils.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Bitmap helpers.
 */
public final class Images {

	private Images() {
	}

	/**
	 * Paints every pixel of the bitmap with the colour, keeping the bitmap's own transparency, so
	 * an icon keeps its shape in the new colour, and shows the result in the view. Only the red,
	 * green and blue of the colour are used.
	 *
	 * @param bitmap the image to colour, left unchanged
	 * @param view the view that shows the coloured image
	 * @param color the colour, as 0xRRGGBB or 0xAARRGGBB
	 */
	public static void changeBitmapColor(Bitmap bitmap, ImageView view, int color) {
		if (bitmap == null || view == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] & 0xFF000000) | (color & 0x00FFFFFF);
		}
		Bitmap colored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		colored.setPixels(pixels, 0, width, 0, 0, width, height);
		view.setImageBitmap(colored);
	}
}
