/*
 * Keeps an ARGB int buffer of width * height pixels in row-major order, with a table of row start
 * offsets and an inclusive clip box, and draws lines, rectangles, button faces and other buffers
 * into it by writing array elements directly. The clip box is set only from setPixels, so it
 * always spans the whole buffer, and the line, rectangle and blit methods clamp every write to it.
 * Static helpers copy a pixel array to a Graphics cut to that Graphics' clip, scale pixels
 * bilinearly, build checkerboards and pack pixels to and from bytes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Canvas {

  /**
   * Start index of each row in pixels, so rowOffsets[y] is y * width; built once in setPixels and
   * used in place of a multiply on every write.
   */
  private int[] rowOffsets;

  public int width
           , height
           , pixels[];

  /**
   * Inclusive clip bounds: a 10x5 buffer gets 0..9 and 0..4, so the drawing methods compare with
   * <= and >=.
   */
  private int clipX0
            , clipX1
            , clipY0
            , clipY1;

  public Canvas(int w, int h) {
    this.setPixels(new int[w * h], w, h);
  }

  public Canvas(int[] pixels, int w, int h) {
    // An array whose length differs from w * h is rejected, so rowOffsets and the clip cannot
    // index past its end.
    if ((w * h) != pixels.length) throw new IllegalArgumentException();
    this.setPixels(pixels, w, h);
  }

  private void setPixels(int[] pixels, int w, int h) {
    this.pixels = pixels;
    this.width = w;
    this.height = h;
    // Must come after the width and height assignments, because setClip clamps against those
    // fields; a zero or negative size throws here.
    setClip(0, 0, w, h);
    rowOffsets = new int[h];
    for (int i = 0; i < h; i++) rowOffsets[i] = i * w;
  }

  private void setClip(int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) throw new IllegalArgumentException();
    clipX0 = Math.max(x, 0);
    // x + w is one past the right edge, hence the -1 to keep the bound inclusive.
    clipX1 = Math.min(width, x + w) - 1;
    clipY0 = Math.max(y, 0);
    clipY1 = Math.min(height, y + h) - 1; 
  }

  public final void fill(int color) {
    for (int i = 0; i < pixels.length; i++) pixels[i] = color;
  }

  public final void draw(Graphics targetGraphics, int dstX, int dstY, boolean processAlpha) {
    drawRGB(targetGraphics, pixels, 0, width, dstX, dstY, width, height, processAlpha);
  }

  /**
   * Graphics.drawRGB cut to the clip first: MIDP's drawRGB clips, but MicroEmulator's throws for
   * pixels outside its target, as a panel sliding in from below has.
   */
  public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
    // Intersects the box with the Graphics clip and moves the array offset past the cut rows and
    // columns: with x = -5, w = 20 and a clip from 0 to 100, x0 = 0 and x1 = 15, so the copy
    // starts 5 pixels into each row and is 15 wide. An empty intersection skips the call.
    final int x0 = Math.max(x, g.getClipX()), x1 = Math.min(x + w, g.getClipX() + g.getClipWidth())
            , y0 = Math.max(y, g.getClipY()), y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
    if (x0 < x1 && y0 < y1) g.drawRGB(rgb, offset + (y0 - y) * scan + x0 - x, scan, x0, y0, x1 - x0, y1 - y0, processAlpha);
  }

  /**
   * Paints l pixels starting at x; a row outside the clip returns at once, and l <= 0 leaves the
   * loop empty.
   */
  private void drawHLine(int x, int y, int l, int c) {
    if (y < clipY0 || y > clipY1) return;
    for (int i = Math.max(x, clipX0), j = Math.min(x + l - 1, clipX1); i <= j; i++)
      pixels[rowOffsets[y] + i] = c;
  }

  private void drawVLine(int x, int y, int l, int c) {
    if (x < clipX0 || x > clipX1) return;
    for (int j = Math.max(y, clipY0), k = Math.min(y + l - 1, clipY1); j <= k; j++)
      pixels[rowOffsets[j] + x] = c;
  }

  /**
   * Each corner pixel lies on one horizontal and one vertical line and is written twice.
   */
  public final void drawRect(int x, int y, int w, int h, int c) {
    drawHLine(x, y, w, c);
    drawVLine(x, y, h, c);
    drawHLine(x, y + h - 1, w, c);
    drawVLine(x + w - 1, y, h, c);
  }

  /**
   * Same outline as drawRect, but each side is shortened by one pixel at both ends, so the four
   * corner pixels stay unpainted.
   */
  public final void drawFrame(int x, int y, int w, int h, int c) {
    drawHLine(x + 1, y, w - 2, c);
    drawVLine(x, y + 1, h - 2, c);
    drawHLine(x + 1, y + h - 1, w - 2, c);
    drawVLine(x + w - 1, y + 1, h - 2, c);
  }

  /**
   * Clips the box once, paints its first row with drawHLine, then copies that row into each
   * further row. Example: x = -3, w = 10 against a clip starting at 0 gives x0 = 0, x1 = 6 and l =
   * 7.
   */
  public final void fillRect(int x, int y, int w, int h, int c) {
    int x0 = Math.max(x, clipX0)
      , x1 = Math.min(x + w - 1, clipX1)
      , y0 = Math.max(y, clipY0)
      , y1 = Math.min(y + h - 1, clipY1)
      , l = x1 - x0 + 1
      , initialOffset, i;
    // Returns before reading rowOffsets[y0], which may lie outside the table when the box misses
    // the clip.
    if (l <= 0 || y1 < y0) return;
    initialOffset = rowOffsets[y0] + x0;
    drawHLine(x0, y0, l, c);
    for (i = y0 + 1; i <= y1; i++) 
      System.arraycopy(pixels, initialOffset, pixels, rowOffsets[i] + x0, l);
  }

  /**
   * Fills the inset area and its four edges, leaving the corner pixels untouched.
   */
  private void drawBorder(int x, int y, int w, int h, int c) {
    fillRect(x + 1, y + 1, w - 2, h - 2, c);
    drawHLine(x + 1, y, w - 2, c);
    drawVLine(x, y + 1, h - 2, c);
    drawHLine(x + 1, y + h - 1, w - 2, c);
    drawVLine(x + w - 1, y + 1, h - 2, c);
  }

  public final void drawBuffer(int x, int y, final Canvas src) {
    blitClipped(x, y, src.pixels, src.width, src.height);
  }

  private void blitClipped(int x, int y, final int[] data, int w, int h) {
    int x0 = Math.max(x, clipX0)
      , x1 = Math.min(x + w - 1, clipX1)
      , y0 = Math.max(y, clipY0)
      , y1 = Math.min(y + h - 1, clipY1)
      , l = x1 - x0 + 1
      , i, j;
    // Only the width is checked here; when the rows miss the clip, y1 < y0 and the loop runs zero
    // times.
    if (l <= 0) return;
    // i is the column inside data where the visible part starts; buffer row j reads from data row
    // j - y, with a stride of w.
    for (i = x0 - x, j = y0; j <= y1; j++)
      System.arraycopy(data, ((j - y) * w) + i, pixels, rowOffsets[j] + x0, l);
  }

  /**
   * A colour whose int value is exactly 0x000000 is skipped, so zero-alpha black is never painted.
   * With fill set, the box is first inset by one pixel on every side.
   */
  public final void drawButton( boolean fill, boolean fastFill
                              , int x, int y, int w, int h
                              , int topColor, int bottomColor
                              , int topBorder, int bottomBorder) {
    int halfHeight;
    if (fill) {
      x++;
      y++;
      w -= 2;
      h -= 2;
    }
    // An odd height gives the extra row to the bottom half: h = 7 splits into 3 and 4.
    halfHeight = h >> 1;
    // fastFill paints full rectangles and edges that reach the corners; the other path uses
    // drawBorder and shortened edges, which leave the corner pixels unpainted.
    if (fastFill) {
      if (topColor != 0x000000) this.fillRect(x, y, w, halfHeight, topColor);
      if (bottomColor != 0x000000) this.fillRect(x, y + halfHeight, w, h - halfHeight, bottomColor);
      if (topBorder != 0x000000) { this.drawHLine(x, y, w, topBorder);
                                   this.drawVLine(x, y, h, topBorder); }
      if (bottomBorder != 0x000000) { this.drawHLine(x, y + h - 1, w, bottomBorder);
                                      this.drawVLine(x + w - 1, y, h, bottomBorder); }
    }
    else {
      if (topColor != 0x000000) this.drawBorder(x, y, w, halfHeight, topColor);
      if (bottomColor != 0x000000) this.drawBorder(x, y + halfHeight, w, h - halfHeight, bottomColor);
      if (topBorder != 0x000000) { this.drawHLine(x + 1, y, w - 2, topBorder);
                                   this.drawVLine(x, y + 1, h - 2, topBorder); }
      if (bottomBorder != 0x000000) { this.drawHLine(x + 1, y + h - 1, w - 2, bottomBorder);
                                      this.drawVLine(x + w - 1, y + 1, h - 2, bottomBorder); }
    }
  }

  /**
   * Bilinear scaling in fixed point with 10 fractional bits: each destination pixel maps to a
   * source position, and the four source pixels around it are blended by weights summing to 1024
   * on each axis. Both destination sides must exceed 1, or the divisions by dstROI and dstLastX
   * throw. Source alpha is ignored and every output pixel is opaque.
   */
  public static final int[] scaleBilinear ( final int[] src, int srcW, int srcH
                                          , int dst[], int dstW, int dstH) {
    // A dst that is passed in is overwritten and must hold dstW * dstH ints.
    if (dst == null) dst = new int[dstW * dstH];
    int ax, ay, bx, by
      , dstROI = dstH - 1
      , srcROI = srcH - 1
      , srcROI2 = srcROI - 1
      , ya, r, g, b
      , xa, dstLastX
      , i, j, k, u, v;
    for (i = 0; i < dstH; i++) {
      ya = i * srcROI / dstROI;
      // The last destination row maps onto the last source row, which has no row below it, so it
      // steps back one row and takes full weight from the lower row. Example: srcH = 3 and dstH =
      // 5 give ya = 1 and ay = 512 for i = 3, and for i = 4, ya = 2 is clamped to 1 with ay =
      // 1024.
      if (ya == srcROI) ya = srcROI2;
      ay = (i * srcROI << 10) / dstROI - (ya << 10);
      by = 1024 - ay;
      dstLastX = dstW - 1;
      u = srcW - 1;
      for (j = 0; j < dstW; j++) {
        xa = j * u / dstLastX;
        if (xa == u) xa = u - 1; 
        ax = (j * u << 10) / dstLastX - (xa << 10);
        bx = 1024 - ax;
        k = ya * srcW + xa;
        v = (ya + 1) * srcW + xa;
        // The two 10-bit weights multiply to 2^20, so >> 20 brings each channel back to 0..255;
        // the largest sum, 255 * 2^20, still fits in an int.
        r = by * (bx * (src[k] >> 16 & 0xFF) + ax * (src[k + 1] >> 16 & 0xFF))
          + ay * (bx * (src[v] >> 16 & 0xFF) + ax * (src[v + 1] >> 16 & 0xFF)) >> 20;
        g = by * (bx * (src[k] >> 8 & 0xFF) + ax * (src[k + 1] >> 8 & 0xFF))
          + ay * (bx * (src[v] >> 8 & 0xFF) + ax * (src[v + 1] >> 8 & 0xFF)) >> 20;
        b = by * (bx * (src[k] & 0xFF) + ax * (src[k + 1] & 0xFF))
          + ay * (bx * (src[v] & 0xFF) + ax * (src[v + 1] & 0xFF)) >> 20;     
        dst[i * dstW + j] = 0xFF000000 | ((r & 0xFF) << 16)
                                       | ((g & 0xFF) << 8)
                                       | ((b & 0xFF));
      }
    }
    return dst;
  }

  public static final int[] createCheckerboard(int w, int h, int c1, int c2) {
    int[] result = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        result[(y * w) + x] = ((x & 0x1) != (y & 0x1)) ? c1 : c2;
    return result;
  }

  /**
   * Packs each pixel least significant byte first: blue, green, red, then alpha only when
   * processAlpha is set, so 0xFF112233 becomes 0x33, 0x22, 0x11 without alpha.
   */
  public static final byte[] toBytes(int[] pixels, boolean processAlpha) {
    final int bpp = processAlpha ? 4 : 3;
    final byte[] result = new byte[pixels.length * bpp];
    for (int i = 0, j = 0, k, l; i < pixels.length;) {
      l = pixels[i++];
      for (k = 0; k < bpp; k++) {
        result[j++] = (byte)l;
        l >>>= 8;
      }
    }
    return result;
  }           

  public static final int[] fromBytes(byte[] source, boolean hasAlpha) {
    final int[] result = new int[source.length / (hasAlpha ? 4 : 3)];
    for (int i = 0, j = 0, k, l; i < source.length;) {
      // Bytes fill the int from bit 0 upward; without alpha the top byte starts as 0xFF, so every
      // pixel comes out opaque.
      l = hasAlpha ? 0x00000000 : 0xFF000000;
      for (k = 0; k <= (hasAlpha ? 24 : 16); k += 8)
        l |= (source[i++] & 0xFF) << k;
      result[j++] = l;
    }
    return result;
  }
 
}
