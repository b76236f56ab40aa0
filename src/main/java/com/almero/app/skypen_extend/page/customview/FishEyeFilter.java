package com.almero.app.skypen_extend.page.customview;

import android.graphics.Bitmap;

/**
 * Fish-eye (barrel) distortion for ImageEffectUtil.
 */
public class FishEyeFilter {

	/**
	 * Returns a new mutable ARGB_8888 bitmap the size of src. The pixel at distance r (in pixels)
	 * from the centre is taken from distance r * (1 + k * r * r) on the same ray, the nearest pixel,
	 * so the centre stays and the picture bends into a disc. Points that fall outside src stay
	 * transparent. ImageEffectUtil passes k = 0.01 / min(w, h): the edge middles then read about
	 * 1 + 0.0025 * min(w, h) times farther out.
	 */
	public Bitmap barrel(Bitmap src, float k) {
		final int w = src.getWidth();
		final int h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);

		final float cx = (w - 1) / 2f;
		final float cy = (h - 1) / 2f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx;
				float dy = y - cy;
				float f = 1 + k * (dx * dx + dy * dy);
				int sx = Math.round(cx + dx * f);
				int sy = Math.round(cy + dy * f);
				if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
					out[y * w + x] = in[sy * w + sx];
				}
			}
		}

		Bitmap des = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		des.setPixels(out, 0, w, 0, 0, w, h);
		return des;
	}
}
