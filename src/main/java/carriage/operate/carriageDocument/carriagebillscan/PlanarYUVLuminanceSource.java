/*
 * Holds one camera frame's brightness bytes and a crop rectangle, and renders that crop as a
 * greyscale bitmap turned a quarter clockwise. The constructor only stores its arguments, so the
 * rectangle must lie inside the frame when rendering reads rows of data_width bytes from (left,
 * top).
 */
package carriage.operate.carriageDocument.carriagebillscan;

import android.graphics.Bitmap;

/**
 * The luminance (Y plane) of one NV21 camera preview frame, cropped to the scan frame. The
 * preview is never mirrored here, so reverse_horizontal is not used.
 */
public class PlanarYUVLuminanceSource {
	private byte[] yuv_data;
	private int data_width;
	private int left;
	private int top;
	private int width;
	private int height;

	public PlanarYUVLuminanceSource(byte[] in_yuv_data, int in_data_width, int in_data_height,
			int in_left, int in_top, int in_width, int in_height, boolean reverse_horizontal) {
		yuv_data = in_yuv_data;
		data_width = in_data_width;
		left = in_left;
		top = in_top;
		width = in_width;
		height = in_height;
	}

	/**
	 * The crop turned a quarter clockwise, as a landscape preview frame stands on a portrait
	 * screen: the result is height pixels wide and width pixels high.
	 */
	public Bitmap renderCroppedGreyscaleBitmapVertical() {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = (top + y) * data_width + left;
			for (int x = 0; x < width; x++) {
				int grey = yuv_data[row + x] & 0xff;
				// Crop row y becomes column height-1-y; with height 3, the pixel at x 2, y 0 goes
				// to index 2*3+2=8, the right end of the third row. Multiplying by 0x010101 copies
				// grey into red, green and blue.
				pixels[x * height + (height - 1 - y)] = 0xFF000000 | (grey * 0x00010101);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, height, 0, 0, height, width);
		return bitmap;
	}
}
