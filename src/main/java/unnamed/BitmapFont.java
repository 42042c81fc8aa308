/*
 * Renders monospaced text from a 256-glyph, 8-pixel-tall bitmap font directly into a Canvas's ARGB
 * pixel array. The constructor packs a 256x64 image into one byte per glyph row, with the leftmost
 * pixel in the high bit. The draw methods find a glyph's rows at glyph index times 8 and test one
 * bit per column. Strings go through toGlyphIndex first, while byte arrays index glyphs directly.
 * Every draw reads fgColor and bgColor when it is called, so setColors affects only later draws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * 2048 bytes: row y of glyph c is at c * 8 + y, and bit 7 is the leftmost column.
	 */
	public byte[] glyphs;

	/**
	 * Both the pen advance per character and the number of glyph columns drawn; a value under 8
	 * draws only the leftmost columns of each cell.
	 */
	public int charWidth;
	public int charHeight;
	public int fgColor;
	public int bgColor;

	/**
	 * Must be laid out as 32 glyphs wide and 8 glyphs tall, each glyph 8x8 pixels. This means the image is 256 pixels wide and 64 pixels tall.
	 */
	public BitmapFont(InputStream imageStream, int charWidth) throws IOException {
		int[] pixels = new int[256 * 64];
		// getRGB with scan length 256 places pixel (px, py) at index py * 256 + px.
		Image.createImage(imageStream).getRGB(pixels, 0, 256, 0, 0, 256, 64);
		glyphs = packBits(pixels);
		// Opaque white text on a zero background; the transparent draw methods never write
		// bgColor.
		fgColor = 0xFFFFFFFF;
		bgColor = 0;
		this.charWidth = charWidth;
		charHeight = 8;
	}

	private byte[] packBits(int[] pixels) {
		byte[] output = new byte[256 * 8];
		for (int c = 0; c < 256; c++) {
			// The cell column is c & 0x1F and the cell row is c >> 5, each 8 pixels wide. For c =
			// 65, row 2 and column 1 give 2 * 8 * 256 + 8 = 4104, which is the pixel at (8, 16).
			int offset = (((c & 0xE0) >> 5) << 8 << 3) + ((c & 0x1F) << 3);
			for (int y = 0; y < 8; y++) {
				int packed = 0;
				for (int x = 0; x < 8; x++) {
					// Alpha is masked off, so any non-black pixel counts as set, even a fully
					// transparent one.
					if ((pixels[offset + x] & 0xFFFFFF) > 0) {
						packed |= 1 << (7 - x);
					}
				}
				output[(c << 3) + y] = (byte) packed;
				// Moves to the same columns one image row down.
				offset += 256;
			}
		}
		return output;
	}

	public final void setColors(int fg, int bg) {
		fgColor = fg;
		bgColor = bg;
	}

	public final int stringWidth(String text) {
		// Each character advances by charWidth, so 5 characters at width 6 give 30.
		return text.length() * charWidth;
	}

	public final int substringWidth(String text, int start, int end) {
		return (end - start) * charWidth;
	}

	/**
	 * Draws each byte as a glyph index, writing bgColor where a bit is clear, with no clipping or
	 * anchoring. Rows y to y+7 and every column drawn must lie inside the canvas.
	 */
	public final void drawBytes(Canvas canvas, int x, int y, byte[] bytes) {
		final int fg = fgColor;
		final int bg = bgColor;
		for (int c = 0; c < bytes.length; c++) {
			int index = (bytes[c] & 0xFF) << 3;
			for (int row = 0; row < charHeight; row++) {
				int curBits = glyphs[index + row];
				int pixelIndex = ((y + row) * canvas.width) + x;
				for (int col = 0; col < charWidth; col++) {
					int mask = 1 << (7 - col);
					canvas.pixels[pixelIndex + col] = ((curBits & mask) != 0) ? fg : bg;
				}
			}
			x += charWidth;
		}
	}

	public final void drawBytesAnchored(Canvas canvas, int x, int y, int position, byte[] bytes) {
		// Draws opaque text clipped to the whole canvas.
		clipDrawBytes(false, canvas, x, y, position, 0, 0, canvas.width, canvas.height, bytes);
	}

	public final void drawBytesTransparent(Canvas canvas, int x, int y, int position, byte[] bytes) {
		// Like drawBytesAnchored, but leaves the canvas untouched where glyph bits are clear.
		clipDrawBytes(true, canvas, x, y, position, 0, 0, canvas.width, canvas.height, bytes);
	}

	private void clipDrawBytes(boolean transparent, Canvas canvas, int x, int y, int position, int clipX, int clipY, int clipWidth, int clipHeight, byte[] bytes) {
		// 1 centres the text on x, 2 ends it at x
		if (position == 1) {
			// For example, 5 bytes at width 6 move x left by 15; any other position leaves x as
			// the left edge.
			x -= (bytes.length * charWidth) >> 1;
		} else if (position == 2) {
			x -= bytes.length * charWidth;
		}
		// The right edge of the clip, clipped to the canvas width below.
		final int clipRight = clipX + clipWidth;
		// The bottom edge of the clip, clipped to the canvas height below.
		final int clipBottom = clipY + clipHeight;
		final int right = (clipRight > canvas.width) ? canvas.width : clipRight;
		final int bottom = (clipBottom > canvas.height) ? canvas.height : clipBottom;
		final int fg = fgColor;
		final int bg = bgColor;
		for (int c = 0; c < bytes.length; c++) {
			// A glyph lying wholly left of the clip is skipped, but it still advances x.
			if (x + charWidth >= clipX /* if x isn't past the left side of the drawing area */) {
				int index = (bytes[c] & 0xFF) << 3;
				// Rows stop at the clip bottom or the canvas bottom and rows above clipY are
				// passed over; y2 - y selects the glyph row.
				for (int y2 = y; (y2 < (y + charHeight)) && (y2 < bottom); y2++) {
					if (y2 >= clipY) {
						int curBits = glyphs[index + (y2 - y)];
						int xy2 = y2 * canvas.width;
						// x2 - x is the glyph column, which is tested against bit 7 minus that
						// column.
						for (int x2 = x; x2 < (x + charWidth) && x2 < right; x2++) {
							if (x2 < clipX) {
								continue;
							}
							if (transparent) {
								if ((curBits & 1 << (7 - (x2 - x))) == 0) {
									continue;
								}
								canvas.pixels[xy2 + x2] = fg;
							} else {
								canvas.pixels[xy2 + x2] = ((curBits & 1 << (7 - (x2 - x))) != 0) ? fg : bg;
							}
						}
					}
				}
			}
			x += charWidth;
			// Once the pen passes the right edge nothing further can show, so the rest of the text
			// is skipped.
			if (x >= right) {
				break;
			}
		}
	}

	public final void drawString(Canvas canvas, int x, int y, int position, String text) {
		clipDrawString(false, canvas, x, y, position, 0, 0, canvas.width, canvas.height, text);
	}

	public final void drawStringTransparent(Canvas canvas, int x, int y, int position, String text) {
		clipDrawString(true, canvas, x, y, position, 0, 0, canvas.width, canvas.height, text);
	}

	public final void drawStringRegion(Canvas canvas, int x, int y, int position, int clipX, int clipY, int clipWidth, int clipHeight, String text) {
		// Draws transparent text inside the given clip rectangle, whose right and bottom edges are
		// also limited to the canvas.
		clipDrawString(true, canvas, x, y, position, clipX, clipY, clipWidth, clipHeight, text);
	}

	/**
	 * Uses the same clipping as clipDrawBytes, but each char is first mapped through toGlyphIndex.
	 */
	private void clipDrawString(boolean transparent, Canvas canvas, int x, int y, int position, int clipX, int clipY, int clipWidth, int clipHeight, String text) {
		// 1 centres the text on x, 2 ends it at x
		if (position == 1) {
			x -= (text.length() * charWidth) >> 1;
		} else if (position == 2) {
			x -= text.length() * charWidth;
		}
		final int clipRight = clipX + clipWidth;
		final int clipBottom = clipY + clipHeight;
		final int right = (clipRight > canvas.width) ? canvas.width : clipRight;
		final int bottom = (clipBottom > canvas.height) ? canvas.height : clipBottom;
		final int fg = fgColor;
		final int bg = bgColor;
		final int length = text.length();
		for (int c = 0; c < length; c++) {
			if (x + charWidth >= clipX /* if x isn't past the left side of the drawing area */) {
				int index = toGlyphIndex(text.charAt(c)) << 3;
				for (int y2 = y; (y2 < (y + charHeight)) && (y2 < bottom); y2++) {
					if (y2 >= clipY) {
						int curBits = glyphs[index + (y2 - y)];
						int xy2 = y2 * canvas.width;
						for (int x2 = x; x2 < (x + charWidth) && x2 < right; x2++) {
							if (x2 < clipX) {
								continue;
							}
							if (transparent) {
								if ((curBits & 1 << (7 - (x2 - x))) == 0) {
									continue;
								}
								canvas.pixels[xy2 + x2] = fg;
							} else {
								canvas.pixels[xy2 + x2] = ((curBits & 1 << (7 - (x2 - x))) != 0) ? fg : bg;
							}
						}
					}
				}
			}
			x += charWidth;
			if (x >= right) {
				break;
			}
		}
	}

	private static char toGlyphIndex(char ch) {
		if (ch < 128) {
			return ch;
		}
		if (ch >= 1040 && ch <= 1087) {
			return (char) (ch - 912);
		}
		if (ch >= 1088 && ch <= 1103) {
			return (char) (ch - 864);
		}
		switch (ch) {
			case 169 /* copyright sign */:
				return 127;
			default:
				return '?';
		}
	}

}
