/*
 * Scales a board-sized image of packed colour pixels into the screen view. It supports zoom, pan,
 * quarter-turn rotation and three scale modes, adjusts a colour palette, overlays a short text
 * line, and turns key events into either setting changes or recorded key states. Setters only
 * store a clamped value and set dirty; refreshIfDirty then recomputes zoom limits, the scaled
 * size, the index tables and the backdrop, and points the active fields at the tables a pixel
 * writer should use. paintFrame resamples rotatedPixels into scaledPixels in modes 1 and 2, then
 * draws the image and the text strip. save and load persist the settings in one fixed field order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All settings and buffers are static, so a second instance would share and overwrite them;
 * instance points at the most recently constructed one.
 */
public final class Menu extends Scene {

    /**
     * Stores itself in instance first, because reset reads the view size through instance and
     * calls instance.releaseBuffers. setSize rejects a board width below 128 and makes the buffer
     * exactly board-sized, so a larger buffer has to be set afterwards with setBufferSize.
     */
    protected Menu(int i, int j) {
        Menu.instance = this;
        setSize(i, j);
        reset();
    }

    public static final void reset() {
        // All six setting bits on: 1 zoom, 2 pan, 4 rotation, 8 stretch, 16 scale mode and 32
        // palette, as tested in performAction and setMenuState.
        Menu.flagsMask = 63;
        // The top byte is zero, so drawBackground takes the grey gradient branch.
        Menu.backdropColor = 0x808080;
        Menu.messageColor = 0xff8080ff;
        // 100 for all three parameters leaves every channel unchanged in rebuildPalette.
        setParams(100, 100, 100);
        Menu.stretched = false;
        Menu.panX = 50;
        Menu.panY = 50;
        Menu.rotation = 0;
        Menu.scaleMode = 0;
        // On the very first run maxLevel is still 0, so clampZoom only computes the limits and
        // clamps, without rescaling.
        refreshMetrics();
        // The level can only be set once the limits exist; the second refresh clamps it. Example:
        // board width 256 on a 240-wide view gives limits 53 and 107, so 100 stays 100.
        Menu.zoomLevel = 100;
        refreshMetrics();
        // Drops every pixel and index array just built; dirty then makes the next refreshIfDirty
        // rebuild them together with the backdrop and the active fields.
        instance.releaseBuffers();
        Menu.dirty = true;
    }

    protected final void onEnter() {
        // The next refreshIfDirty rebuilds the tables and redraws the backdrop, and paintFrame
        // skips resampling until then.
        Menu.dirty = true;
    }

    public final void setRenderer(BitmapFont bitmapfont) {
        // A null font turns the overlay off and keeps the previous renderer and buffers.
        if (bitmapfont == null) {
            Menu.enabled = false;
            return;
        }
        Menu.textRenderer = bitmapfont;
        Menu.textHeight = bitmapfont.charHeight;
        Menu.messageBuffer = null;
        // The strip is one text line high and as wide as the view, so viewWidth must already be
        // positive; MIDP's Image.createImage rejects sizes of zero or less.
        Menu.messageBuffer = new Canvas(Menu.viewWidth, Menu.textHeight);
        Menu.messageBackdrop = null;
        Menu.messageBackdrop = Image.createImage(Menu.viewWidth, Menu.textHeight);
        // labelWidth reserves room at the left for the number paintFrame draws there, so message
        // text starts after it.
        Menu.labelWidth = Menu.textRenderer.stringWidth("000");
    }

    /**
     * Text is drawn after the label area, and the visible width is capped at the view width.
     * paintFrame shows it for two seconds.
     */
    public final void showMessage(String s) {
        if (!Menu.enabled) {
            return;
        }
        // Example: labelWidth 18 and a text width of 250 on a 240-wide view give 268, which is
        // capped to 240.
        Menu.messageWidth = Menu.labelWidth + Menu.textRenderer.stringWidth(s);
        if (Menu.messageWidth > Menu.viewWidth) {
            Menu.messageWidth = Menu.viewWidth;
        }
        // paintFrame sets fgColor to the digit colour on every frame, so the message colour has to
        // be set again before each message is drawn.
        Menu.textRenderer.fgColor = Menu.messageColor;
        Menu.textRenderer.drawString(Menu.messageBuffer, Menu.labelWidth, 0, 0, s);
        // An absolute wall-clock time; paintFrame compares it with System.currentTimeMillis and
        // then copies only the label part of the strip.
        Menu.messageExpiry = System.currentTimeMillis() + 2000L;
    }

    /**
     * Runs the same size and table steps as refreshIfDirty, but draws no backdrop and leaves dirty
     * and the active fields alone. The order matters: clampZoom needs the view size,
     * computeScaledSize needs the clamped zoom, computeCellMaps needs the scaled size, and
     * buildIndexTables in mode 1 reads the edge flags that computeCellMaps wrote.
     */
    private static void refreshMetrics() {
        Menu.viewWidth = instance.getWidth();
        viewHeight = instance.getHeight();
        // GameScreen must already exist; every later draw uses this Graphics.
        graphics = GameScreen.getInstance().getGraphicsContext();
        clampZoom();
        computeScaledSize();
        computeCellMaps();
        buildIndexTables(Menu.scaleMode);
    }

    /**
     * Rebuilds sizes, tables and background only after a setter has marked the state dirty, and
     * returns whether it did. Callers read the active fields, which point at the rotated tables
     * whenever the scale mode is nonzero (modes 1 and 2 scale from the unrotated board).
     */
    public final boolean refreshIfDirty() {
        if (!Menu.dirty) {
            return false;
        }
        Menu.dirty = false;
        // The Graphics and the text buffers are replaced only when the view size changed.
        if ((Menu.viewWidth == getWidth()) && (Menu.viewHeight == getHeight())) {
            // do nothing
        } else {
            Menu.viewWidth = getWidth();
            Menu.viewHeight = getHeight();
            Menu.graphics = GameScreen.getInstance().getGraphicsContext();
            // The message buffers are as wide as the view, so setRenderer makes them anew.
            if (Menu.textRenderer != null) {
                setRenderer(Menu.textRenderer);
            }
        }
        // Limits, sizes and tables are rebuilt on every dirty refresh, even one caused only by a
        // pan change.
        clampZoom();
        computeScaledSize();
        computeCellMaps();
        buildIndexTables(Menu.scaleMode);
        // The backdrop comes after the tables because it needs offsetX, offsetY and the scaled
        // size.
        drawBackground();
        // activeVMap[row] + activeHMap[column] gives an index into activePixels for a board row
        // and column in buffer coordinates. In mode 0 that index is a position in scaledPixels; in
        // modes 1 and 2 it is a position in the board-sized rotatedPixels, which paintFrame
        // resamples. The active flags mark the rows and columns that have a destination.
        if (Menu.scaleMode != 0) {
            activeHFlags = hEdgeFlagsRotated;
            activeVFlags = vEdgeFlagsRotated;
            activeHMap = hMapRotated;
            activeVMap = vMapRotated;
            activePixels = rotatedPixels;
        } else {
            activeHFlags = hEdgeFlags;
            activeVFlags = vEdgeFlags;
            activeHMap = hMap;
            activeVMap = vMap;
            activePixels = scaledPixels;
        }
        // Requests collection of the arrays dropped by the reallocations above.
        System.gc();
        return true;
    }

    private static void clampZoom() {
        // The old maximum, used to keep the zoom at the same fraction of its range when the view
        // size or the rotation changes.
        int i = Menu.maxLevel;
        if (Menu.rotation == 0) {
            // A level is a percentage of the view edge that the board width lies along: maxLevel
            // makes the image exactly as wide as the board, minLevel half that. Example: board
            // width 256 and view width 240 give (128*1000/240+5)/10 = 53 and (256000/240+5)/10 =
            // 107; the ×10, +5, /10 rounds to nearest.
            Menu.minLevel = ((Menu.boardWidth >> 1) * 1000 / Menu.viewWidth + 5) / 10;
            Menu.maxLevel = (Menu.boardWidth * 1000 / Menu.viewWidth + 5) / 10;
        } else {
            // After a quarter turn the board width runs along the view's vertical edge, so the
            // height is the divisor.
            Menu.minLevel = ((Menu.boardWidth >> 1) * 1000 / Menu.viewHeight + 5) / 10;
            Menu.maxLevel = (Menu.boardWidth * 1000 / Menu.viewHeight + 5) / 10;
        }
        if (i > 0) {
            // Example: level 100 with an old maximum of 107 and a new one of 80 becomes
            // (80*100*10/107+5)/10 = 75, still about 93 percent of the maximum.
            Menu.zoomLevel = (Menu.maxLevel * Menu.zoomLevel * 10 / i + 5) / 10;
        }
        if (Menu.zoomLevel < Menu.minLevel) {
            Menu.zoomLevel = Menu.minLevel;
        }
        if (Menu.zoomLevel > Menu.maxLevel) {
            Menu.zoomLevel = Menu.maxLevel;
        }
    }

    private static void computeScaledSize() {
        if (Menu.scaleMode == 2) {
            // i and j are the board extents along the view's x and y axes, swapped after a quarter
            // turn.
            int i = Menu.rotation == 0 ? Menu.boardWidth : Menu.boardHeight;
            int j = Menu.rotation == 0 ? Menu.boardHeight : Menu.boardWidth;
            // Fits the axis whose view size is closer to the board size and derives the other axis
            // from the board aspect. When stretched, it fills the whole view instead.
            if (Math.abs(Menu.viewWidth - i) < Math.abs(Menu.viewHeight - j)) {
                Menu.scaledWidth = Menu.viewWidth;
                Menu.scaledHeight = Menu.stretched ? Menu.viewHeight : Menu.scaledWidth * j / i;
            } else {
                Menu.scaledHeight = Menu.viewHeight;
                Menu.scaledWidth = Menu.stretched ? Menu.viewWidth : Menu.scaledHeight * i / j;
            }
            // When the board aspect differs from the view's, the derived axis can exceed the view,
            // so both axes are capped.
            Menu.scaledWidth = Math.min(Menu.scaledWidth, Menu.viewWidth);
            Menu.scaledHeight = Math.min(Menu.scaledHeight, Menu.viewHeight);
            // Mode 2 applies only when it enlarges the image; otherwise it falls back to mode 0 at
            // level 100, or maxLevel where that is lower. The recursive call then takes the zoom
            // branch and ends.
            if (Menu.scaledWidth * Menu.scaledHeight <= i * j) {
                Menu.scaleMode = 0;
                Menu.zoomLevel = Math.min(100, Menu.maxLevel);
                computeScaledSize();
            }
        } else {
            if (Menu.rotation == 0) {
                // Example: view width 240 at level 100 gives 240, and a 256×240 board gives a
                // height of 240*240/256 = 225; both lie inside [half board, board], and the
                // rounding below makes the height 226.
                Menu.scaledWidth = Menu.viewWidth * Menu.zoomLevel / 100;
                Menu.scaledHeight = Menu.stretched ? Menu.viewHeight * Menu.zoomLevel / 100 : Menu.scaledWidth * Menu.boardHeight / Menu.boardWidth;
                // Modes 0 and 1 never enlarge: each axis stays between half the board extent and
                // the full board extent.
                Menu.scaledWidth = Math.max(Math.min(Menu.scaledWidth, Menu.boardWidth), Menu.boardWidth >> 1);
                Menu.scaledHeight = Math.max(Math.min(Menu.scaledHeight, Menu.boardHeight), Menu.boardHeight >> 1);
            } else {
                // In a rotated view the view height sets the extent along which the board width
                // lies, and the width follows the board aspect the other way round.
                Menu.scaledHeight = Menu.viewHeight * Menu.zoomLevel / 100;
                Menu.scaledWidth = Menu.stretched ? Menu.viewWidth * Menu.zoomLevel / 100 : Menu.scaledHeight * Menu.boardHeight / Menu.boardWidth;
                Menu.scaledWidth = Math.max(Math.min(Menu.scaledWidth, Menu.boardHeight), Menu.boardHeight >> 1);
                Menu.scaledHeight = Math.max(Math.min(Menu.scaledHeight, Menu.boardWidth), Menu.boardWidth >> 1);
            }
        }
        // Both sizes are rounded up to even, so 225 becomes 226. This runs after the clamps, so a
        // size can end one pixel above them.
        if ((Menu.scaledWidth & 1) != 0) {
            Menu.scaledWidth++;
        }
        if ((Menu.scaledHeight & 1) != 0) {
            Menu.scaledHeight++;
        }
        Menu.scaledPixels = null;
        // Reallocated on every call, so previous contents are lost after each rebuild.
        Menu.scaledPixels = new int[Menu.scaledWidth * Menu.scaledHeight];
    }

    private static void computeCellMaps() {
        // All four tables span the whole buffer, so they are indexed by buffer coordinates;
        // entries outside the board stay 0 and false.
        Menu.hEdgeFlags = null;
        Menu.hEdgeFlags = new boolean[Menu.bufferWidth];
        Menu.vEdgeFlags = null;
        Menu.vEdgeFlags = new boolean[Menu.bufferHeight];
        Menu.hMap = null;
        Menu.hMap = new int[Menu.bufferWidth];
        Menu.vMap = null;
        Menu.vMap = new int[Menu.bufferHeight];
        // first/last board row and the visible row range inside the buffer
        int i = Menu.bufferHeight - Menu.boardHeight >> 1;
        int k = i;
        int i1 = Menu.bufferHeight - i;
        int l = i1;
        // first/last board column and the visible column range inside the buffer
        int j1 = (Menu.bufferWidth - Menu.boardWidth) >> 1;
        int l1 = j1;
        int j2 = Menu.bufferWidth - j1;
        int i2 = j2;
        // Centres the image. Both offsets go negative when the image is larger than the view, and
        // the pan branches below then replace them.
        Menu.offsetX = Menu.viewWidth - Menu.scaledWidth >> 1;
        Menu.offsetY = Menu.viewHeight - Menu.scaledHeight >> 1;
        if (Menu.rotation == 0) {
            // When the image is wider than the view, Menu.panX selects the horizontal pan,
            // from 0 (left edge) to 100 (right edge), and l1..i2 narrows to the board columns that
            // land on screen. Example: scaledWidth 400, viewWidth 240 and panX 50 give l2 =
            // 80 and offsetX = -80.
            if (Menu.scaledWidth > Menu.viewWidth) {
                int l2 = (Menu.scaledWidth - Menu.viewWidth) * Menu.panX / 100;
                l1 = j1 + Menu.boardWidth * l2 / Menu.scaledWidth;
                i2 = j1 + Menu.boardWidth * (l2 + Menu.viewWidth) / Menu.scaledWidth;
                Menu.offsetX = (Menu.viewWidth - Menu.scaledWidth) * Menu.panX / 100;
            }
            if (Menu.scaledHeight > Menu.viewHeight) {
                int j3 = (Menu.scaledHeight - Menu.viewHeight) * Menu.panY / 100;
                k = i + Menu.boardHeight * j3 / Menu.scaledHeight;
                l = i + Menu.boardHeight * (j3 + Menu.viewHeight) / Menu.scaledHeight;
                Menu.offsetY = (Menu.viewHeight - Menu.scaledHeight) * Menu.panY / 100;
            }
            // hMap turns a buffer column into an x offset in scaledPixels. Example: a 256-wide
            // board onto a scaled width of 240 sends column j1+128 to 128*240/256 = 120.
            for (int k3 = j1; k3 < j2; k3++) {
                Menu.hMap[k3] = (k3 - j1) * Menu.scaledWidth / Menu.boardWidth;
            }
            // vMap holds the start index of a destination row (y times scaledWidth), so vMap[row]
            // + hMap[column] is a flat index into scaledPixels.
            for (int l3 = i; l3 < i1; l3++) {
                Menu.vMap[l3] = (l3 - i) * Menu.scaledHeight / Menu.boardHeight * Menu.scaledWidth;
            }
        } else if (Menu.rotation == 1) {
            // Rotation 1 turns the board a quarter clockwise: board columns become destination
            // rows and board rows run right to left, so board pixel (0,0) lands near the
            // top-right. The pan axes swap, and offsetX uses 100 - panY because rows advance
            // leftwards.
            if (Menu.scaledWidth > Menu.viewWidth) {
                int j4 = (Menu.scaledWidth - Menu.viewWidth) * Menu.panY / 100;
                k = i + Menu.boardHeight * j4 / Menu.scaledWidth;
                l = i + Menu.boardHeight * (j4 + Menu.viewWidth) / Menu.scaledWidth;
                Menu.offsetX = (Menu.viewWidth - Menu.scaledWidth) * (100 - Menu.panY) / 100;
            }
            if (Menu.scaledHeight > Menu.viewHeight) {
                int l4 = (Menu.scaledHeight - Menu.viewHeight) * Menu.panX / 100;
                l1 = j1 + Menu.boardWidth * l4 / Menu.scaledHeight;
                i2 = j1 + Menu.boardWidth * (l4 + Menu.viewHeight) / Menu.scaledHeight;
                Menu.offsetY = (Menu.viewHeight - Menu.scaledHeight) * Menu.panX / 100;
            }
            for (int i5 = j1; i5 < j2; i5++) {
                Menu.hMap[i5] = (i5 - j1) * Menu.scaledHeight / Menu.boardWidth * Menu.scaledWidth;
            }
            for (int j5 = i; j5 < i1; j5++) {
                Menu.vMap[j5] = (Menu.boardHeight - 1 - (j5 - i)) * Menu.scaledWidth / Menu.boardHeight;
            }
        } else if (Menu.rotation == 2) {
            // Rotation 2 turns the board a quarter anticlockwise: board columns run bottom to top
            // and board rows run left to right, so board pixel (0,0) lands near the bottom-left.
            // offsetY uses 100 - panX for that reason.
            if (Menu.scaledWidth > Menu.viewWidth) {
                int l5 = (Menu.scaledWidth - Menu.viewWidth) * Menu.panY / 100;
                k = i + Menu.boardHeight * l5 / Menu.scaledWidth;
                l = i + Menu.boardHeight * (l5 + Menu.viewWidth) / Menu.scaledWidth;
                Menu.offsetX = (Menu.viewWidth - Menu.scaledWidth) * Menu.panY / 100;
            }
            if (Menu.scaledHeight > Menu.viewHeight) {
                int i6 = (Menu.scaledHeight - Menu.viewHeight) * Menu.panX / 100;
                l1 = j1 + Menu.boardWidth * i6 / Menu.scaledHeight;
                i2 = j1 + Menu.boardWidth * (i6 + Menu.viewHeight) / Menu.scaledHeight;
                Menu.offsetY = (Menu.viewHeight - Menu.scaledHeight) * (100 - Menu.panX) / 100;
            }
            for (int j6 = j1; j6 < j2; j6++) {
                Menu.hMap[j6] = (Menu.boardWidth - 1 - (j6 - j1)) * Menu.scaledHeight / Menu.boardWidth * Menu.scaledWidth;
            }
            for (int k6 = i; k6 < i1; k6++) {
                Menu.vMap[k6] = (k6 - i) * Menu.scaledWidth / Menu.boardHeight;
            }
        }
        // A flag marks the last board column of each run that maps to the same destination column,
        // plus the last column of the range, which reaches one column past the visible ones.
        // Example: 256 columns onto 240 send columns 0 and 1 both to x 0, so only column 1 is
        // flagged. The short-circuit || keeps the final index from reading hMap past the range.
        int i7 = Math.min(i2 + 1, j2);
        for (int j7 = l1; j7 < i7; j7++) {
            Menu.hEdgeFlags[j7] = j7 == i7 - 1 || Menu.hMap[j7] != Menu.hMap[j7 + 1];
        }

        // Rows follow the same rule through vMap.
        int k7 = Math.min(l + 1, i1);
        for (int l7 = k; l7 < k7; l7++) {
            Menu.vEdgeFlags[l7] = l7 == k7 - 1 || Menu.vMap[l7] != Menu.vMap[l7 + 1];
        }
    }

    private static void buildIndexTables(int i) {
        // Mode 0 writes straight into scaledPixels, so the board-sized tables are dropped.
        if (i == 0) {
            Menu.rotatedPixels = null;
            Menu.hEdgeFlagsRotated = null;
            Menu.vEdgeFlagsRotated = null;
            Menu.hMapRotated = null;
            Menu.vMapRotated = null;
            return;
        }
        // Reused while the board area stays the same.
        if ((Menu.rotatedPixels == null) || (Menu.rotatedPixels.length != (Menu.boardWidth * Menu.boardHeight))) {
            Menu.rotatedPixels = new int[Menu.boardWidth * Menu.boardHeight];
            Menu.hEdgeFlagsRotated = new boolean[Menu.bufferWidth];
            Menu.vEdgeFlagsRotated = new boolean[Menu.bufferHeight];
            Menu.hMapRotated = new int[Menu.bufferWidth];
            Menu.vMapRotated = new int[Menu.bufferHeight];
        }
        // These tables neither scale nor rotate: column c maps to c and row r to r*boardWidth
        // inside rotatedPixels, in the same centred buffer coordinates as computeCellMaps.
        int j = Menu.bufferHeight - Menu.boardHeight >> 1;
        int k = (Menu.bufferWidth - Menu.boardWidth) >> 1;
        for (int j1 = 0; j1 < Menu.boardWidth; j1++) {
            Menu.hMapRotated[k + j1] = j1;
            // In mode 1 a column is needed when it or its right neighbour is flagged, because
            // renderBlendedRows averages each flagged column with the next one; the final column
            // is always kept. Any other mode, including -1 from releaseMaps, needs every column.
            // Short-circuiting stops the neighbour test from reading past the last column.
            Menu.hEdgeFlagsRotated[k + j1] = (i != 1) || (j1 == Menu.boardWidth - 1) || Menu.hEdgeFlags[k + j1] || Menu.hEdgeFlags[k + j1 + 1];
        }

        for (int k1 = 0; k1 < Menu.boardHeight; k1++) {
            Menu.vMapRotated[j + k1] = k1 * Menu.boardWidth;
            // Rows keep the same rule, because renderBlendedRows also reads the row below.
            Menu.vEdgeFlagsRotated[j + k1] = (i != 1) || (k1 == Menu.boardHeight - 1) || Menu.vEdgeFlags[j + k1] || Menu.vEdgeFlags[j + k1 + 1];
        }

        if (i != 2) {
            return;
        }
        // Mode 2 replaces the cell tables with one entry per destination step: hMap is indexed by
        // step along the board width, vMap by step along the board height, and each entry already
        // holds the rotated destination offset. The active fields still point at the board-sized
        // tables.
        Menu.hMap = null;
        Menu.vMap = null;
        if (Menu.rotation == 0) {
            // Unrotated: hMap gives the x offset and vMap the row start, one entry per scaled
            // column and row.
            Menu.hMap = new int[Menu.scaledWidth];
            Menu.vMap = new int[Menu.scaledHeight];
            for (int l1 = 0; l1 < Menu.hMap.length; l1++) {
                Menu.hMap[l1] = l1;
            }

            for (int i2 = 0; i2 < Menu.vMap.length; i2++) {
                Menu.vMap[i2] = i2 * Menu.scaledWidth;
            }

        } else {
            // Rotated: the board width spans scaledHeight destination rows and the board height
            // spans scaledWidth columns.
            Menu.hMap = new int[Menu.scaledHeight];
            Menu.vMap = new int[Menu.scaledWidth];
            if (Menu.rotation == 1) {
                // Steps along the board width go down the rows; steps along the board height go
                // from the right edge leftwards.
                for (int j2 = 0; j2 < Menu.hMap.length; j2++) {
                    Menu.hMap[j2] = j2 * Menu.scaledWidth;
                }

                for (int k2 = 0; k2 < Menu.vMap.length; k2++) {
                    Menu.vMap[k2] = Menu.scaledWidth - 1 - k2;
                }

            } else
            if (Menu.rotation == 2) {
                // Steps along the board width go up from the bottom row; steps along the board
                // height go rightwards.
                for (int l2 = 0; l2 < Menu.hMap.length; l2++) {
                    Menu.hMap[l2] = (Menu.scaledHeight - 1 - l2) * Menu.scaledWidth;
                }
                for (int i3 = 0; i3 < Menu.vMap.length; i3++) {
                    Menu.vMap[i3] = i3;
                }
            }
        }
    }

    /**
     * When the top byte of backdropColor is zero, draws a grey gradient that is brightest at the
     * view centre, then a frame up to two pixels outside the image. Otherwise it fills the whole
     * view with backdropColor.
     */
    private static void drawBackground() {
        Graphics g = graphics;
        g.setClip(0, 0, Menu.viewWidth, Menu.viewHeight);
        if ((Menu.backdropColor >> 24) == 0) {
            if (Menu.rotation == 0) {
                int i = Menu.viewHeight >> 1;
                for (int k = 0; k < Menu.viewHeight; k++) {
                    // Example: viewHeight 320 gives a centre of 160, so row 0 gets grey 0 and row
                    // 160 gets 255. The view must be at least two pixels high, or this divides by
                    // zero.
                    g.setGrayScale(255 - Math.abs(k - i) * 255 / i);
                    g.drawLine(0, k, Menu.viewWidth, k);
                }
            } else {
                // After a quarter turn the gradient runs across columns instead.
                int j = Menu.viewWidth >> 1;
                for (int l = 0; l < Menu.viewWidth; l++) {
                    g.setGrayScale(255 - Math.abs(l - j) * 255 / j);
                    g.drawLine(l, 0, l, Menu.viewHeight);
                }
            }
            g.setColor(Menu.backdropColor);
            g.fillRect(Menu.offsetX - 1, Menu.offsetY - 1, Menu.scaledWidth + 2, Menu.scaledHeight + 2);
            g.drawLine(Menu.offsetX - 1, Menu.offsetY - 2, (Menu.offsetX + Menu.scaledWidth), Menu.offsetY - 2);
            g.drawLine(Menu.offsetX - 2, Menu.offsetY - 1, Menu.offsetX - 2, (Menu.offsetY + Menu.scaledHeight));
            g.drawLine(Menu.offsetX - 1, (Menu.offsetY + Menu.scaledHeight + 1), (Menu.offsetX + Menu.scaledWidth), (Menu.offsetY + Menu.scaledHeight + 1));
            g.drawLine((Menu.offsetX + Menu.scaledWidth + 1), Menu.offsetY - 1, (Menu.offsetX + Menu.scaledWidth + 1), (Menu.offsetY + Menu.scaledHeight));
        } else {
            g.setColor(Menu.backdropColor);
            g.fillRect(0, 0, Menu.viewWidth, Menu.viewHeight);
        }
        if (Menu.enabled) {
            // GameScreen paints into the strip image; paintFrame redraws that image at the top of
            // each frame, under the text.
            GameScreen.getInstance().paint(Menu.messageBackdrop.getGraphics());
        }
        // The clip stays on the shared Graphics, so later drawing stops at the image's bottom edge
        // or the view's, whichever is higher.
        g.setClip(0, 0, Menu.viewWidth, Math.min(Menu.offsetY + Menu.scaledHeight, Menu.viewHeight));
    }

    /**
     * i is the number shown in the label area, capped at 99; j is its colour, or the colour of a
     * 4×4 corner square when the overlay is off. The method reads sizes and buffers that
     * refreshIfDirty sets.
     */
    public final void paintFrame(int i, int j) {
        // Resampling waits while dirty, because scaledPixels and the tables may not match the
        // settings until refreshIfDirty runs.
        if ((Menu.scaleMode != 0) && (!Menu.dirty)) {
            if (Menu.scaleMode == 1) {
                renderBlendedRows();
            } else {
                renderScaledRows();
            }
        }
        Graphics g = Menu.graphics;
        if (Menu.enabled) {
            g.drawImage(Menu.messageBackdrop, 0, 0, 0);
            Canvas.drawRGB(g, Menu.scaledPixels, 0, Menu.scaledWidth, Menu.offsetX, Menu.offsetY, Menu.scaledWidth, Menu.scaledHeight, false);
            if (i > 99) {
                // Bytes 48 to 57 are the ASCII digits; any value above 99 shows as 99, and 7 shows
                // as '0','7'.
                Menu.digitBuffer[0] = 57;
                Menu.digitBuffer[1] = 57;
            } else {
                Menu.digitBuffer[0] = (byte)(48 + i / 10);
                Menu.digitBuffer[1] = (byte)(48 + i % 10);
            }
            Menu.textRenderer.fgColor = j;
            // The digits are drawn at x 0 of messageBuffer on every frame.
            Menu.textRenderer.drawBytes(Menu.messageBuffer, 0, 0, Menu.digitBuffer);
            // While the message is live the strip is copied up to messageWidth, and afterwards
            // only the label part. The scan length is viewWidth because the buffer is as wide as
            // the view, and alpha processing is on.
            if (System.currentTimeMillis() < Menu.messageExpiry) {
                g.drawRGB(Menu.messageBuffer.pixels, 0, Menu.viewWidth, 0, 0, Menu.messageWidth, Menu.textHeight, true);
            } else {
                g.drawRGB(Menu.messageBuffer.pixels, 0, Menu.viewWidth, 0, 0, Menu.labelWidth, Menu.textHeight, true);
            }
        } else {
            Canvas.drawRGB(g, Menu.scaledPixels, 0, Menu.scaledWidth, Menu.offsetX, Menu.offsetY, Menu.scaledWidth, Menu.scaledHeight, false);
            g.setColor(j);
            g.fillRect(2, 2, 4, 4);
        }
        GameScreen.getInstance().flushGraphics();
    }

    private static void renderScaledRows() {
        int ai[] = Menu.rotatedPixels;
        int ai1[] = Menu.scaledPixels;
        int ai2[] = Menu.hMap;
        int ai3[] = Menu.vMap;
        int i = Menu.boardWidth;
        int j = Menu.boardHeight;
        int k = ai2.length;
        int l = ai3.length;
        // Source stepping is integer: each destination row moves the source start by j/l whole
        // rows (i1 holds that in pixels), plus j%l over l carried in k1. Columns work the same way
        // with j2, k2 and the accumulator i4 against k. Example: 256 board columns onto 320 steps
        // give j2 0 and k2 256, so the source column advances on four of every five steps.
        int i1 = j / l * i;
        int j1 = j % l;
        int k1 = 0;
        int l1 = 0;
        // The source row start last resampled; -1 forces the first row to be computed.
        int i2 = -1;
        int j2 = i / k;
        int k2 = i % k;
        // When enlarging across (k > i), the last step is left out of the loop and copied plainly
        // after it.
        int l2 = k <= i ? k : k - 1;
        // columns from this position on are averaged with their right neighbour
        int i3 = k > i ? k - 3 * (k - i) / 2 : k + (k - i);
        // i3 is compared with i4, the column remainder in units of 1/k, so a step blends once its
        // fractional source position is far enough along. Example: k 320 and i 256 give i3 = 320 -
        // 96 = 224, so remainders of 224 and above blend. Without enlarging, i3 = 2k - i, and with
        // k equal to i no step blends.
        for (int j3 = 0; j3 < l; j3++) {
            int l3 = ai3[j3];
            // Enlarging repeats source rows; a repeated row copies the previous destination row
            // instead of resampling it.
            if (l1 == i2) {
                int l4 = ai3[j3 - 1];
                for (int i5 = 0; i5 < k; i5++) {
                    ai1[l3 + ai2[i5]] = ai1[l4 + ai2[i5]];
                }

            } else {
                int i4 = 0;
                int j4 = l1;
                for (int i5 = 0; i5 < l2; i5++) {
                    if (i4 >= i3) {
                        int j5 = ai[j4];
                        int k5 = ai[j4 + 1];
                        // A per-channel average rounded down: a + b equals 2(a & b) + (a ^ b), and
                        // the 0xfefefe mask drops each channel's low bit so the shift cannot carry
                        // into the next channel; the top byte comes from a & b alone. Example:
                        // 0x10 and 0x20 give (0x30 >> 1) + 0 = 0x18.
                        ai1[l3 + ai2[i5]] = (((j5 ^ k5) & 0xfefefe) >> 1) + (j5 & k5);
                    } else {
                        ai1[l3 + ai2[i5]] = ai[j4];
                    }
                    j4 += j2;
                    if ((i4 += k2) >= k) {
                        i4 -= k;
                        j4++;
                    }
                }

                // The step left out of the loop takes the source pixel without blending.
                if (l2 != k) {
                    ai1[l3 + ai2[l2]] = ai[j4];
                }
                i2 = l1;
            }
            // The carried remainder adds one whole source row (i pixels) each time it reaches l.
            l1 += i1;
            if ((k1 += j1) >= l) {
                k1 -= l;
                l1 += i;
            }
        }

    }

    private static void renderBlendedRows() {
        int ai[] = Menu.rotatedPixels;
        int ai1[] = Menu.scaledPixels;
        int i = 0xfefefe;
        int i6 = Menu.boardWidth;
        boolean ai2[] = Menu.hEdgeFlags;
        boolean ai3[] = Menu.vEdgeFlags;
        int ai4[] = Menu.hMap;
        int ai5[] = Menu.vMap;
        int i1 = Menu.bufferHeight - Menu.boardHeight >> 1;
        int k2 = Menu.bufferWidth - Menu.boardWidth >> 1;
        int i3 = i1 + Menu.boardHeight - 1;
        int j;
        // Walks every board row except the last. Only flagged rows and columns produce a pixel,
        // each the average of the 2×2 block starting there, written through the rotation-aware
        // hMap and vMap from computeCellMaps.
        for (j = i1; j < i3; j++) {
            if (ai3[j]) {
                // j3 indexes this row in rotatedPixels and k3 the row below; both advance on every
                // column, flagged or not, so they stay aligned with k.
                int j3 = (j - i1) * i6;
                int k3 = j3 + i6;
                int l3 = (k2 + i6) - 1;
                int k;
                for (k = k2; k < l3; k++) {
                    if (ai2[k]) {
                        int i4 = ai[j3];
                        int k4 = ai[j3 + 1];
                        i4 = (((i4 ^ k4) & i) >> 1) + (i4 & k4);
                        int l5 = ai[k3];
                        int i7 = ai[k3 + 1];
                        l5 = (((l5 ^ i7) & i) >> 1) + (l5 & i7);
                        // Averages the two pair averages, giving roughly the mean of four pixels,
                        // with each halving rounded down.
                        int l6 = (((i4 ^ l5) & i) >> 1) + (i4 & l5);
                        ai1[ai5[j] + ai4[k]] = l6;
                        j3++;
                        k3++;
                    } else {
                        j3++;
                        k3++;
                    }
                }

                // The last board column has no right neighbour, so only the vertical pair is
                // averaged.
                if (ai2[k]) {
                    int j4 = ai[j3];
                    int l4 = ai[k3];
                    j4 = (((j4 ^ l4) & i) >> 1) + (j4 & l4);
                    ai1[ai5[j] + ai4[k]] = j4;
                }
            }
        }

        // After the loop j is the last board row, which has no row below: flagged columns average
        // horizontally only, and the final pixel is copied.
        if (ai3[j]) {
            int k3 = (j - i1) * i6;
            int l3 = k3 + i6;
            int k;
            for (k = k2; k < (k2 + i6) - 1; k++) {
                if (ai2[k]) {
                    int j4 = ai[k3];
                    int k4 = ai[k3 + 1];
                    j4 = (((j4 ^ k4) & i) >> 1) + (j4 & k4);
                    ai1[ai5[j] + ai4[k]] = j4;
                    k3++;
                    l3++;
                } else {
                    k3++;
                    l3++;
                }
            }

            if (ai2[k]) {
                ai1[ai5[j] + ai4[k]] = ai[k3];
            }
        }
    }

    /**
     * buildIndexTables(-1) flags every board row and column and skips the mode 2 table
     * replacement, so the active fields address rotatedPixels one to one and the whole board can
     * be stored there unscaled for applyTo. The next dirty refresh points the active fields back
     * by scale mode.
     */
    public final void releaseMaps() {
        buildIndexTables(-1);
        activeHFlags = Menu.hEdgeFlagsRotated;
        activeVFlags = Menu.vEdgeFlagsRotated;
        activeHMap = Menu.hMapRotated;
        activeVMap = Menu.vMapRotated;
        activePixels = Menu.rotatedPixels;
    }

    public final void applyTo(Canvas target) {
        // Hands the board-sized rotatedPixels and the target's pixels and size to
        // Canvas.scaleBilinear; dirty makes the next refreshIfDirty restore the tables and the
        // backdrop.
        Canvas.scaleBilinear(Menu.rotatedPixels, Menu.boardWidth, Menu.boardHeight, target.pixels, target.width, target.height);
        Menu.dirty = true;
    }

    public final void clearItemStates() {
        // Sets every key to idle (0) and raises changed, as every state write here does.
        for (int i = 0; i < Menu.keyCount; i++) {
            keyStates[i] = 0;
        }
        changed = true;
    }

    /**
     * While a menu state is active, directional keys adjust settings and are not recorded. Keys 6
     * and 7 post eventQueue requests on press only. Other keys record 1 in keyStates[i - 1], so i
     * must run from 1 to keyCount. States are 0 idle, 1 pressed, 2 released and 3 repeating.
     */
    protected final void onKeyDown(int i) {
        // Directional keys are remapped by rotation in performAction, and a press counts as a
        // single step.
        if ((Menu.menuState > 0) && KeyMap.isDirectional(i)) {
            performAction(false, i);
            return;
        }
        if (i == 6) {
            BaseGame.eventQueue.enqueue(2001, null, null);
            return;
        }
        if (i == 7) {
            BaseGame.eventQueue.enqueue(2002, null, null);
            return;
        } else {
            keyStates[i - 1] = 1;
            changed = true;
            return;
        }
    }

    protected final void onKeyUp(int i) {
        // Directional releases in a menu state are dropped, matching their unrecorded presses.
        // Keys 6 and 7 have no exception here, so their releases are recorded as 2.
        if ((Menu.menuState <= 0) || !KeyMap.isDirectional(i)) {
            keyStates[i - 1] = 2;
            changed = true;
        }
    }

    protected final void onKeyRepeat(int i) {
        if ((Menu.menuState > 0) && KeyMap.isDirectional(i)) {
            // A held directional key takes the larger repeat step in performAction.
            performAction(true, i);
            return;
        } else {
            keyStates[i - 1] = 3;
            changed = true;
            return;
        }
    }

    private static void performAction(boolean flag, int i) {
        // orientationKeyMap turns the physical direction code into one chosen by the current
        // rotation; codes 0 and 5 keep their meaning.
        i = orientationKeyMap[Menu.rotation][i];
        // Held keys move five units per repeat, single presses one.
        int j = flag ? 5 : 1;
        if (Menu.menuState == 1) {
            switch (i) {
            case 1:
                if ((Menu.flagsMask & 1) != 0) {
                    // Zoom moves in percent of maxLevel. Example: level 100 with maxLevel 107 is
                    // 93 percent; one step up gives 94, which fromPercent turns into level 101.
                    setZoom(toPercent(Menu.zoomLevel) + j, true);
                }
                return;

            case 2:
                if ((Menu.flagsMask & 1) != 0) {
                    setZoom(toPercent(Menu.zoomLevel) - j, true);
                }
                return;

            case 3:
                if ((Menu.flagsMask & 2) != 0) {
                    setPanX(Menu.panX - j, true);
                }
                return;

            case 4:
                if ((Menu.flagsMask & 2) != 0) {
                    setPanX(Menu.panX + j, true);
                }
                return;

            case 5:
                if ((Menu.flagsMask & 4) != 0) {
                    // setRotation takes its argument modulo 3, so rotation + 1 cycles through 0, 1
                    // and 2.
                    setRotation(Menu.rotation + 1, true);
                }
                return;
            }
            return;
        }
        if (Menu.menuState == 2) {
            switch (i) {
            case 1:
                if ((Menu.flagsMask & 1) != 0) {
                    setZoom(toPercent(Menu.zoomLevel) + j, true);
                }
                return;

            case 2:
                if ((Menu.flagsMask & 1) != 0) {
                    setZoom(toPercent(Menu.zoomLevel) - j, true);
                }
                return;

            case 3:
                if ((Menu.flagsMask & 8) != 0) {
                    setStretched(!Menu.stretched, true);
                }
                return;

            case 4:
                // Toggles between modes 0 and 1; from mode 2 it goes to 1.
                int k = Menu.scaleMode == 1 ? 0 : 1;
                if ((Menu.flagsMask & 0x10) != 0) {
                    setScaleMode(k, true);
                }
                return;

            case 5:
                if ((Menu.flagsMask & 4) != 0) {
                    setRotation(Menu.rotation + 1, true);
                }
                return;
            }
            return;
        }
        if (Menu.menuState == 3) {
            if ((Menu.flagsMask & 2) != 0) {
                switch (i) {
                case 1:
                    setPanY(Menu.panY - j, true);
                    return;

                case 2:
                    setPanY(Menu.panY + j, true);
                    return;

                case 3:
                    setPanX(Menu.panX - j, true);
                    return;

                case 4:
                    setPanX(Menu.panX + j, true);
                    return;

                case 5:
                    // Recentres both pan axes without posting a message.
                    setPanY(50, false);
                    setPanX(50, false);
                    return;
                }
                return;
            }
        } else
        if ((Menu.menuState == 4) && ((Menu.flagsMask & 0x20) != 0)) {
            // Palette steps are 1 per press and 4 per repeat, kept within 50 to 150 like
            // setParams.
            int l = flag ? 4 : 1;
            switch (i) {
            case 1:
                // selectedItem cycles through the three palette parameters with wrap-around, and
                // the chosen one's value is shown.
                if (--Menu.selectedItem < 0) {
                    Menu.selectedItem = 2;
                }
                showCurrentValue();
                return;

            case 2:
                if (++Menu.selectedItem > 2) {
                    Menu.selectedItem = 0;
                }
                showCurrentValue();
                return;

            case 3:
                Menu.paletteParams[Menu.selectedItem] -= l;
                if (Menu.paletteParams[Menu.selectedItem] < 50) {
                    Menu.paletteParams[Menu.selectedItem] = 50;
                }
                break;

            case 4:
                Menu.paletteParams[Menu.selectedItem] += l;
                if (Menu.paletteParams[Menu.selectedItem] > 150) {
                    Menu.paletteParams[Menu.selectedItem] = 150;
                }
                break;

            case 5:
                Menu.paletteParams[Menu.selectedItem] = 100;
                break;
            }
            // Cases 3 to 5 change paletteParams directly rather than through setParams, then
            // rebuild when both palettes exist.
            showCurrentValue();
            if ((Menu.sourcePalette != null) && (Menu.processedPalette != null)) {
                rebuildPalette();
            }
            return;
        }
    }

    private static void showCurrentValue() {
        // String ids 172 to 174 give one label per palette parameter.
        postMessage(true, Strings.formatLocalized(172 + Menu.selectedItem, String.valueOf(Menu.paletteParams[Menu.selectedItem])));
    }

    public final void setSize(int i, int j)  {
        // A board width below 128 is rejected. The board has to be stored before setBufferSize,
        // which checks the buffer against it.
        if (i < 128) throw new IllegalArgumentException();
        Menu.boardHeight = j;
        Menu.boardWidth = i;
        setBufferSize(i, j);
    }

    public final void setBufferSize(int i, int j) {
        // The buffer must hold the board, and computeCellMaps centres the board in it. Only dirty
        // is set, so the tables resize on the next refreshIfDirty.
        if ((i < Menu.boardWidth) || (j < Menu.boardHeight)) throw new IllegalArgumentException();
        Menu.bufferHeight = j;
        Menu.bufferWidth = i;
        Menu.dirty = true;
    }

    public final void setMenuState(int i, boolean flag) {
        // Values wrap into 0 to 4, and a disabled overlay forces 0. A state with none of its flag
        // bits set moves on to the next, and an unavailable state 4 ends at 0. Example: flagsMask
        // 0x20 turns 1 into 2, then 3, then 4, which is kept.
        Menu.menuState = Menu.enabled ? i % 5 : 0;
        if ((Menu.menuState == 1) && ((Menu.flagsMask & 7) == 0)) {
            Menu.menuState++;
        }
        if ((Menu.menuState == 2) && ((Menu.flagsMask & 0x1d) == 0)) {
            Menu.menuState++;
        }
        if ((Menu.menuState == 3) && ((Menu.flagsMask & 2) == 0)) {
            Menu.menuState++;
        }
        if ((Menu.menuState == 4) && ((Menu.flagsMask & 0x20) == 0)) {
            Menu.menuState = 0;
        }
        Menu.dirty = true;
        // The state's name, string 161 + menuState, fills template 160; it is shown only when flag
        // is set.
        postMessage(flag, Strings.formatLocalized(160, Strings.getLocalizedString(161 + Menu.menuState)));
    }

    public final int getMenuState() {
        return Menu.menuState;
    }

    public final void setFlagsMask(int i) {
        // Checks the current state against the new mask again, without a message.
        Menu.flagsMask = i;
        setMenuState(Menu.menuState, false);
    }

    public final int getFlagsMask() {
        return Menu.flagsMask;
    }

    public final void setPalette(int ai[]) {
        // The given array itself is stored, not a copy; null clears both palettes.
        Menu.processedPalette = null;
        Menu.sourcePalette = ai;
        if (Menu.sourcePalette != null) {
            Menu.processedPalette = new int[Menu.sourcePalette.length];
            rebuildPalette();
        }
    }

    public final int[] getPalette(boolean flag) {
        // true gives the source palette, false the adjusted one.
        return flag ? Menu.sourcePalette : Menu.processedPalette;
    }

    public static final void setParams(int i, int j, int k) {
        // Each parameter is clamped to 50..150, and nothing is rebuilt unless a value actually
        // changed.
        k = k >= 50 ? k <= 150 ? k : 150 : 50;
        i = i >= 50 ? i <= 150 ? i : 150 : 50;
        j = j >= 50 ? j <= 150 ? j : 150 : 50;
        if ((Menu.paletteParams[0] != i) || (Menu.paletteParams[1] != j) || (Menu.paletteParams[2] != k)) {
            Menu.paletteParams[0] = i;
            Menu.paletteParams[1] = j;
            Menu.paletteParams[2] = k;
            if ((Menu.sourcePalette != null) && (Menu.processedPalette != null)) {
                rebuildPalette();
            }
        }
    }

    public static final int getParam(int i) {
        if (i >= 0 && i < Menu.paletteParams.length) {
            return Menu.paletteParams[i];
        }
        throw new IllegalArgumentException();
    }

    private static void rebuildPalette() {
        int i = 0;
        int j = 0;
        int k = 0;
        // First pass: the mean red, green and blue over the whole palette, by integer division, so
        // the palette must not be empty.
        for (int k3 = 0; k3 < Menu.sourcePalette.length; k3++) {
            i += Menu.sourcePalette[k3] >> 16 & 0xff;
            j += Menu.sourcePalette[k3] >> 8 & 0xff;
            k += Menu.sourcePalette[k3] & 0xff;
        }

        int i1 = i / Menu.sourcePalette.length;
        int j1 = j / Menu.sourcePalette.length;
        int k1 = k / Menu.sourcePalette.length;
        for (int i2 = 0; i2 < Menu.sourcePalette.length; i2++) {
            int j2 = Menu.sourcePalette[i2] >>> 24;
            int l2 = Menu.sourcePalette[i2] >> 16 & 0xff;
            int i3 = Menu.sourcePalette[i2] >> 8 & 0xff;
            int j3 = Menu.sourcePalette[i2] & 0xff;
            // paletteParams[0] scales each channel's distance from the palette mean: 100 keeps it,
            // 50 halves it, 150 adds half. Example: mean red 100, red 200 and parameter 150 give
            // 250.
            int k2 = i1 + ((l2 - i1) * Menu.paletteParams[0]) / 100;
            int k3 = j1 + ((i3 - j1) * Menu.paletteParams[0]) / 100;
            int l3 = k1 + ((j3 - k1) * Menu.paletteParams[0]) / 100;
            // A luma with weights 77, 151 and 28, which sum to 256, so the shift divides by 256.
            int l1 = (k2 * 77 + k3 * 151 + l3 * 28) >> 8;
            // paletteParams[1] scales each channel's distance from that luma; at 50 every channel
            // moves halfway to grey.
            k2 = l1 + ((k2 - l1) * Menu.paletteParams[1]) / 100;
            k3 = l1 + ((k3 - l1) * Menu.paletteParams[1]) / 100;
            l3 = l1 + ((l3 - l1) * Menu.paletteParams[1]) / 100;
            // paletteParams[2] multiplies all three channels; the results are clamped to 0..255
            // below, and alpha is kept unchanged.
            k2 = (k2 * Menu.paletteParams[2]) / 100;
            k3 = (k3 * Menu.paletteParams[2]) / 100;
            l3 = (l3 * Menu.paletteParams[2]) / 100;
            if (k2 > 255) {
                k2 = 255;
            }
            if (k2 < 0) {
                k2 = 0;
            }
            if (k3 > 255) {
                k3 = 255;
            }
            if (k3 < 0) {
                k3 = 0;
            }
            if (l3 > 255) {
                l3 = 255;
            }
            if (l3 < 0) {
                l3 = 0;
            }
            Menu.processedPalette[i2] = j2 << 24 | k2 << 16 | k3 << 8 | l3;
        }

    }

    public static final void setEnabled(boolean flag) {
        // Turning the overlay on needs a font from setRenderer. Turning it off also leaves any
        // menu state, so keys are recorded normally again.
        if ((Menu.textRenderer == null) && flag) throw new IllegalStateException();
        Menu.enabled = flag;
        if (!flag) {
            Menu.menuState = 0;
            Menu.dirty = true;
        }
    }

    public static final boolean isEnabled() {
        return Menu.enabled;
    }

    public static final void setStretched(boolean flag, boolean flag1) {
        Menu.stretched = flag;
        Menu.dirty = true;
        // String 7 or 6, chosen by the new value, fills template 168.
        postMessage(flag1, Strings.formatLocalized(168, Strings.getLocalizedString(Menu.stretched ? 7 : 6)));
    }

    public static final boolean isStretched() {
        return Menu.stretched;
    }

    public static final void setPanX(int i, boolean flag) {
        // Clamped to 0..100; 50 centres the visible part when the image is larger than the view.
        Menu.panX = i >= 0 ? i <= 100 ? i : 100 : 0;
        Menu.dirty = true;
        postMessage(flag, Strings.formatLocalized(170, String.valueOf(Menu.panX)));
    }

    public static final int getPanX() {
        return Menu.panX;
    }

    public static final void setPanY(int i, boolean flag) {
        Menu.panY = i >= 0 ? i <= 100 ? i : 100 : 0;
        Menu.dirty = true;
        postMessage(flag, Strings.formatLocalized(171, String.valueOf(Menu.panY)));
    }

    public static final int getPanY() {
        return Menu.panY;
    }

    public static final int getMinZoom() {
        // Reported in percent of maxLevel, so getMaxZoom gives 100 whenever maxLevel is nonzero,
        // and the minimum comes out near 50.
        return toPercent(Menu.minLevel);
    }

    public static final int getMaxZoom() {
        return toPercent(Menu.maxLevel);
    }

    public static final void setZoom(int i, boolean flag) {
        // The clamp works in levels after converting from percent, and the message converts back,
        // so rounding can make the shown value differ from the request.
        i = fromPercent(i);
        Menu.zoomLevel = i >= Menu.minLevel ? i <= Menu.maxLevel ? i : Menu.maxLevel : Menu.minLevel;
        Menu.dirty = true;
        postMessage(flag, Strings.formatLocalized(166, String.valueOf(toPercent(Menu.zoomLevel))));
    }

    public static final int getZoom() {
        return toPercent(Menu.zoomLevel);
    }

    public static final void setRotation(int i, boolean flag) {
        Menu.rotation = i % 3;
        Menu.dirty = true;
        // String ids 39 to 41 name the three rotations.
        postMessage(flag, Strings.formatLocalized(167, Strings.getLocalizedString(39 + Menu.rotation)));
    }

    public static final int getRotation() {
        return Menu.rotation;
    }

    public static final void setScaleMode(int i, boolean flag) {
        // Mode 1 shows string 7, and both other modes show string 6.
        Menu.scaleMode = i % 3;
        Menu.dirty = true;
        postMessage(flag, Strings.formatLocalized(169, Strings.getLocalizedString(Menu.scaleMode == 1 ? 7 : 6)));
    }

    public static final int getScaleMode() {
        return Menu.scaleMode;
    }

    public final void releaseBuffers() {
        // No dirty flag is set here, so callers must mark dirty before the next refresh, as reset
        // does; until refreshIfDirty runs, scaledPixels and the active fields stay null.
        Menu.scaledPixels = null;
        Menu.hEdgeFlags = null;
        Menu.vEdgeFlags = null;
        Menu.hMap = null;
        Menu.vMap = null;
        Menu.rotatedPixels = null;
        Menu.hEdgeFlagsRotated = null;
        Menu.vEdgeFlagsRotated = null;
        Menu.hMapRotated = null;
        Menu.vMapRotated = null;
        activeHFlags = null;
        activeVFlags = null;
        activeHMap = null;
        activeVMap = null;
        activePixels = null;
        System.gc();
    }

    private static final int toPercent(int i) {
        // Rounds a level to the nearest percent of maxLevel through ×10, +5, /10. maxLevel must be
        // nonzero, so clampZoom must have run first. Example: level 100 with maxLevel 107 gives
        // 93.
        return (i * 10 * 100 / Menu.maxLevel + 5) / 10;
    }

    private static final int fromPercent(int i) {
        // The inverse of toPercent, with the same rounding. Example: 94 percent with maxLevel 107
        // gives level 101.
        return (i * 10 * Menu.maxLevel / 100 + 5) / 10;
    }

    private static final void postMessage(boolean flag, String s) {
        // Nothing is shown when flag is false, which is what load passes, or before any Menu
        // exists; showMessage also returns early while the overlay is off.
        if ((!flag) || (Menu.instance == null)) {
            return;
        } else {
            Menu.instance.showMessage(s);
            return;
        }
    }

    /**
     * flag selects one of two records: true writes only the two display toggles, false writes the
     * palette and the view settings. load reads each record in exactly this order.
     */
    protected final void save(boolean flag, DataWriter datawriter) {
        if (flag) {
            datawriter.writeBoolean(GameScreen.keepLit);
            datawriter.writeBoolean(Menu.enabled);
            return;
        }
        int palette[] = getPalette(true);
        if (palette != null) {
            // The entry count as a little-endian short; 0 means that no palette bytes and no
            // parameters follow.
            datawriter.writeShortLE(palette.length);
            datawriter.write(Canvas.toBytes(palette, true));
            datawriter.write(getParam(0));
            datawriter.write(getParam(1));
            datawriter.write(getParam(2));
        } else {
            datawriter.writeShortLE(0);
        }
        datawriter.writeBoolean(GameScreen.fullScreen);
        datawriter.writeBoolean(Menu.stretched);
        // Zoom is stored as a percent of maxLevel rather than as a level, so it keeps its meaning
        // if the view size differs at load time.
        datawriter.write(toPercent(Menu.zoomLevel));
        datawriter.write(Menu.panX);
        datawriter.write(Menu.panY);
        datawriter.write(Menu.rotation);
        datawriter.write(Menu.scaleMode);
    }

    protected final void load(boolean flag, DataReader datareader) {
        if (flag) {
            screen.setKeepLit(datareader.readBoolean());
            setEnabled(datareader.readBoolean());
            return;
        }
        // Each palette entry takes four bytes, hence the count shifted left by two.
        byte paletteBytes[] = new byte[datareader.readShortLE() << 2];
        if (paletteBytes.length != 0) {
            datareader.read(paletteBytes);
            setPalette(Canvas.fromBytes(paletteBytes, true));
            setParams(datareader.read(), datareader.read(), datareader.read());
        }
        screen.setFullScreenMode(datareader.readBoolean());
        setStretched(datareader.readBoolean(), false);
        // The stored percent is converted with the maxLevel current at load time.
        setZoom(datareader.read(), false);
        setPanX(datareader.read(), false);
        setPanY(datareader.read(), false);
        setRotation(datareader.read(), false);
        setScaleMode(datareader.read(), false);
    }

    /**
     * One row per rotation, chosen by the current rotation; it remaps codes 1 to 4, and 0 and 5
     * map to themselves. Example: under rotation 1, code 1 becomes 3.
     */
    private static final int orientationKeyMap[][] = {
        {
            0, 1, 2, 3, 4, 5
        }, {
            0, 3, 4, 2, 1, 5
        }, {
            0, 4, 3, 1, 2, 5
        }
    };
    /**
     * Set by the constructor; reset and postMessage reach the scene through it.
     */
    protected static Menu instance;
    private static Graphics graphics;
    private static BitmapFont textRenderer;
    /**
     * Set by every setter that changes layout, and cleared only by refreshIfDirty; paintFrame
     * skips resampling while it is set.
     */
    private static boolean dirty;
    /**
     * Buffer extents, at least those of the board. The board sits centred in them, and the cell
     * and edge tables are indexed in these coordinates.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    static int boardWidth;
    static int boardHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    /**
     * The size of scaledPixels in view orientation, already swapped after a quarter turn.
     */
    private static int scaledWidth;
    private static int scaledHeight;
    /**
     * Zoom limits as a percentage of the view edge; see clampZoom.
     */
    private static int minLevel;
    private static int maxLevel;
    private static int sourcePalette[];
    private static int processedPalette[];
    private static boolean hEdgeFlags[];
    private static boolean vEdgeFlags[];
    private static boolean hEdgeFlagsRotated[];
    private static boolean vEdgeFlagsRotated[];
    private static int hMap[];
    private static int vMap[];
    private static int hMapRotated[];
    private static int vMapRotated[];
    /**
     * scaledPixels is the output drawn at offsetX, offsetY; rotatedPixels is the unscaled board
     * image used by modes 1 and 2 and by applyTo.
     */
    private static int scaledPixels[];
    private static int rotatedPixels[];
    private static boolean enabled;
    private static Canvas messageBuffer;
    private static Image messageBackdrop;
    private static int textHeight;
    private static int labelWidth;
    private static int messageWidth;
    /**
     * Absolute millisecond time until which paintFrame copies the message part of the strip.
     */
    private static long messageExpiry;
    private static int backdropColor;
    private static int messageColor;
    private static boolean stretched;
    private static int panX;
    private static int panY;
    /**
     * 0 unrotated, 1 and 2 quarter turns; scaleMode 0 writes directly into scaledPixels, 1 blends
     * while shrinking, 2 fits and enlarges.
     */
    private static int rotation;
    private static int zoomLevel;
    private static int scaleMode;
    /**
     * 0 means every key is recorded; 1 to 4 make directional keys edit settings through
     * performAction.
     */
    private static int menuState;
    private static int flagsMask;
    /**
     * Three palette percentages, each kept within 50..150 with 100 neutral: spread around the
     * palette mean, distance from luma, and an overall factor.
     */
    private static int paletteParams[] = new int[3];
    /**
     * The paletteParams entry that menu state 4 edits.
     */
    private static int selectedItem;
    /**
     * Reused for the two digits drawn on every frame.
     */
    private static final byte digitBuffer[] = new byte[2];
    public static final int keyCount = KeyMap.keyCount();
    public boolean changed;
    /**
     * Indexed by key code minus one; the handlers here raise changed on every write.
     */
    public int keyStates[] = new int[Menu.keyCount];
    public boolean activeHFlags[];
    public boolean activeVFlags[];
    public int activeHMap[];
    public int activeVMap[];
    public int activePixels[];

}
