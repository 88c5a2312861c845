/*
 * Produces an animated water-like copy of an image. load captures the pixels, each update scrolls
 * them upward with wrap-around into waterPixels and resamples every row into outPixels, and render
 * draws outPixels. load must run before update or render, because the buffers are created there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RippleEffect {
	private int width;
	private int height;
	private int offset;
	private int[] sourcePixels;
	private int[] waterPixels;
	private int[] outPixels;

	public RippleEffect() {
	}

	public final void load(final Image image) {
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.sourcePixels = new int[this.width * this.height];
		this.waterPixels = new int[this.width * this.height];
		this.outPixels = new int[this.width * this.height];
		image.getRGB(this.sourcePixels, 0, this.width, 0, 0, this.width, this.height);
		image.getRGB(this.waterPixels, 0, this.width, 0, 0, this.width, this.height);
		this.offset = 0;
	}

	public final void render(final Graphics graphics) {
		graphics.drawRGB(this.outPixels, 0, this.width, 0, 0, this.width, this.height, true);
	}

	// Scrolls the image vertically and squeezes each row towards the centre for a perspective look.
	public final void update() {
		this.offset -= 6;
		// The offset falls by 6 each frame and wraps to 0 once it passes -height, so shift stays
		// between 0 and height.
		if (this.offset < -this.height) {
			this.offset = 0;
		}
		final int shift = -this.offset;
		final int rows = this.height;
		// Example with height 100 and shift 18: source rows 18 to 99 land in rows 0 to 81, then
		// source rows 0 to 17 fill rows 82 to 99.
		copyRows(this.sourcePixels, shift, this.waterPixels, 0, rows - shift, this.width);
		copyRows(this.sourcePixels, 0, this.waterPixels, rows - shift, this.height, this.width);
		final int halfWidth = this.width >> 1;
		for (int i = this.height - 1; i >= 0; --i) {
			for (int j = halfWidth - 1; j >= 0; --j) {
				// Lower rows get a smaller scale, so their samples spread farther from the centre;
				// e.g. with width 160 and height 100, row 0 maps output column 0 to source column
				// 16.
				final int depth = -i * 10 / 11;
				final int scale = depth + this.height;
				final int leftX = (scale * halfWidth + 80 * j - 80 * halfWidth) / scale;
				final int rightX = (scale * halfWidth + 80 * (this.width - 1 - j) - 80 * halfWidth) / scale;
				// Pixels whose sample falls outside the image are not written and keep whatever
				// the buffer held before.
				if (leftX >= 0 && leftX < this.width && rightX >= 0 && rightX < this.width) {
					this.outPixels[j + i * this.width] = this.waterPixels[leftX + i * this.width];
					this.outPixels[this.width - 1 - j + i * this.width] = this.waterPixels[rightX + i * this.width];
				}
			}
		}
	}

	private static void copyRows(final int[] src, final int srcRow,
								 final int[] dst, final int dstRow,
								 final int endRow, final int rowWidth) {
		System.arraycopy(src, srcRow * rowWidth, dst, dstRow * rowWidth, (endRow - dstRow) * rowWidth);
	}
}
