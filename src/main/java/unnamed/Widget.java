package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A base class for specialized panel widgets. Widgets contain a list of labeled,
 * drawable items and handle input. The derived classes implement the painting
 * and input handling code.
 */

public abstract class Widget {
  
  // Item height and frame margin, chosen by the screen's size class.
  protected static final int margin = (new int[] {
    14, // Small
    16, // Medium
    18, // Large
  })[GameScreen.getInstance().getSizeClass()];
  
  /** Pixels of the 8x8 rounded frame corner. */
  private static final int[] cornerPixels = new int[] {
    0x0000000, 0x0000000, 0x0000000, 0x0000000, 0x0000000, 0x0000000, 0x101010, 0x101010,
    0x0000000, 0x0000000, 0x0000000, 0x0000000, 0x101010, 0x101010, 0x808080, 0x808080,
    0x0000000, 0x0000000, 0x0000000, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080,
    0x0000000, 0x0000000, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x0000000, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x0000000, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
  };
  
  // The shared engine and the font used for drawing.
  protected static Engine display;
  protected static BitmapFont font;
  
  /** The default left command label. Default is "Back". */
  protected static String defaultLeftLabel = "Back";
  /** The default right command label. Default is "Done". */
  protected static String defaultRightLabel = "Done";
  
  /** The frame image shared by all widgets. */
  private static Canvas frameImage;
  
  /** The parent widget, used to build the state key. */  
  protected Widget parent;

  /** The title of the list widget. */
  private String title;
  
  /** The left soft key label of this panel. */
  protected String leftLabel;
  /** The right soft key label of this panel. */
  protected String rightLabel;
  
  /** The individual items in this list, with details like labels and values. */
  protected Slot[] items;
  /** The number of populated items in this list. */
  protected int itemCount;
  /** The currently selected item. */
  protected int selectedIndex;

  /** The image for the menu title bar. Saved for repeated use. */
  private Canvas titleImage;
  /** The image for the panel's viewable area. Saved for repeated use. */
  private Canvas bodyImage;
  
  // The number of frames rendered since the last animation reset.
  protected int tick;
  /** The current animation x offset. */
  protected int scrollX;
  /** True until a label starts scrolling. */
  protected boolean scrollReset;

  /** Draws an indefinitely looping progress indicator. */
  protected boolean spinning;
  /** Draws a progress bar. */
  protected boolean showProgress;
  /** The maximum progress value. */
  private int progressMax;
  /** The current progress position. */
  private int progress;
  
  /** Creates a list item with the specified title. */
  protected Widget(String title) {
    // The default capacity is 6 items. addItem ignores any beyond that.
    this(title, 6, defaultLeftLabel, defaultRightLabel);
  }
  
  /**
   * Creates a list item with the specified title and default soft key labels.
   * You can specify the initial storage size.
   */
  protected Widget(String title, int size) {
    this(title, size, defaultLeftLabel, defaultRightLabel);
  }
  
  /**
   * Creates a list item with the specified title, storage size and soft key
   * labels.
   */
  private Widget(String title, int size, String leftLabel, String rightLabel) {
    // setCapacity calls onItemsChanged from this constructor, so an override runs before the
    // subclass's own field initializers.
    setTitle(title);
    setCapacity(size);
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
  }
  
  /**
   * Resets the list item and clears any internal cached results.
   */
  protected final synchronized void resetState() {
    // Clear the global image buffer.
    frameImage = null;
    // Also clear the titleImage and bodyImage so this panel's background
    // behind the list doesn't take up precious memory.
    titleImage = null;
    // frameImage is static, so clearing it makes the next render of any widget rebuild the frame
    // at that render's size.
    bodyImage = null;
    resetAnimation();
  }
  
  /**
   * Sets the two labels to draw above the left and right soft keys. You can set
   * the left and right labels to the localized "Back" and "Done" strings,
   * respectively. By default these are set to "Back" and "Done".
   */
  public static final void setDefaultCommands(String left, String right) {
    defaultLeftLabel = left;
    defaultRightLabel = right;
  }
  
  /**
   * Sets the two labels to draw above the left and right soft keys of this
   * panel.
   */
  public final void setCommands(String left, String right) {
    this.leftLabel = left;
    this.rightLabel = right;
  }
  
  /** Sets the title of this list. */
  public final void setTitle(String title) {
    this.title = title;
    titleImage = null;
  }
  
  /** Returns the title of this list. */
  public final String getTitle() {
    return title;
  }
  
  /** Erases any items in this list item. */
  public final void clearItems() {
    // Keeps the current capacity, drops all items and resets the selection to 0.
    setCapacity(items.length);
  }
  
  /** Returns the number of list items currently allocated in this list. */
  public final int getItemCount() {
    return itemCount;
  }
  
  /** Sets whether the specified list item will respond to input. */
  public final void setItemEnabled(int itemIndex, boolean enabled) {
    Slot item = getItem(itemIndex);
    item.enabled = enabled;
  }
  
  /** Returns whether the specified list item will respond to input. */
  public final boolean isItemEnabled(int itemIndex) {
    return getItem(itemIndex).enabled;
  }

  /**
   * Sets the reference to the child panel of the specified list item.
   */
  public final void setItemChild(int itemIndex, Widget child) {
    setItemValue(itemIndex, child);
  }
  
  /**
   * Sets the callback handler associated with the specified list item.
   *
   * @param index The index to add the callback to
   * @param callback A callback handler instance
   */
  public final void setItemCallback(int index, Callback callback) {
    setItemValue(index, callback);
  }

  /** Returns the callback or subpanel associated with the specified item. */
  public final Object getItemValue(int itemIndex) {
    // Throws unless a subclass overrides isEditable to return true. setItemValue has the same
    // rule.
    if (!isEditable()) {
      throw new IllegalStateException();
    }
    return getItem(itemIndex).extra;
  }
  
  /** Sets the object associated with the specified list item. */
  private final void setItemValue(int itemIndex, Object value) {
    if (!isEditable()) {
      throw new IllegalStateException();
    }
    getItem(itemIndex).extra = value;
  }
  
  /** Returns the label of the specified list item. */
  public final String getItemLabel(int itemIndex) {
    return getItem(itemIndex).label;
  }
  
  /**
   * Returns a value that can be used to persist this widget's state. The lowest
   * four bits hold this widget's selected index; the key of the parent widget,
   * if any, is shifted above them.
   */
  public final int getStateKey() {
    int key = 0;
    if (parent != null) {
      key = parent.getStateKey();
    }
    // Each level takes four bits. Example: parent key 3 and selected index 5 give (3 << 4) | 5 =
    // 53. Indices from 16 up share a key with lower ones, and at most eight levels fit in an int.
    return (key << 4) | (selectedIndex & 0xF);
  }
  
  /** Returns the slot for the specified item index. */
  public final Slot getItem(int index) {
    // Bounds are checked against the populated count, not the array capacity.
    if (index < 0 || index >= itemCount) {
      throw new IllegalArgumentException();
    }
    return items[index];
  }
  
  /** Starts spinning a progress indicator. */
  public final void startSpin() {
    spinning = true;
  }
  
  /** Stops spinning a progress indicator. */
  public final void stopSpin() {
    spinning = false;
    resetAnimation();
  }
  
  /**
   * Sets the maximum value and current value of the progress bar.
   */
  public final void setProgress(int max, int value) {
    this.progressMax = max;
    this.progress = value;
    // While showProgress is set, render draws the bar instead of calling paint.
    showProgress = true;
  }
  
  /** Hides the progress bar. */
  public final void hideProgress() {
    showProgress = false;
    resetAnimation();
  }
  
  /** Resets all animation state. */
  private void resetAnimation() {
    tick = 0;
    scrollX = 0;
    scrollReset = true;
  }
  
  /**
   * Returns whether item values may be read and set. Subclasses that store
   * item values override this.
   */
  protected boolean isEditable() {
    return false;
  }
  
  /** Called after the item storage has been reallocated. */
  protected void onItemsChanged() {
  }
  
  /** A callback method that's invoked when the panel appears. */
  public void onShow() {
    resetAnimation();
  }
  
  /** Clears the cached title and body images. */
  public void invalidateImages() {
    bodyImage = titleImage = null;
  }
  
  /** Draws the current list on the specified canvas. */
  protected abstract void paint(Canvas c);
  
  /** Processes a key action. */
  protected abstract boolean handleKey(int action);
  
  /**
   * Allocates a number of items for this list. Any existing items are dropped
   * and the selection is reset.
   */
  private void setCapacity(int size) {
    // Allow the array to be garbage-collected.
    items = null;
    // Allocate room for the Slot objects.
    items = new Slot[size];
    selectedIndex = 0;
    itemCount = 0;
    onItemsChanged();
  }
  
  /** Adds an item to the menu. Ignored if no array slots are available. */
  protected final void addItem(Slot item) {
    // Items beyond the capacity set by the constructor or clearItems are dropped silently.
    if (itemCount < items.length) {
      items[itemCount++] = item;
    }
  }
  
  /**
   * Filters numerical keys so they behave like direct selections. Returns the
   * mapped action.
   */
  protected final int mapKey(int action) {
    // At most nine direct selections: actions 22 to 30 pick items 0 to 8. Example: with 4 items
    // only 22 to 25 map. With no items none do.
    int count = itemCount;
    if (count > 9) {
      count = 9;
    }
    // Actions from 22 upward select an item directly and become action 5.
    if (action >= 22 && action <= 22 + (count - 1)) {
      // Select the intended item by setting the list's index to the key value.
      selectedIndex = action - 22;
      return 5;
    }
    return action;
  }
  
  /**
   * Selects the next item on the list, wrapping around if necessary.
   */
  protected final void selectNext() {
    selectedIndex++;
    // Callers check itemCount > 0 first. With no items the index would leave the valid range.
    // selectPrevious has the same rule.
    if (selectedIndex == itemCount) {
      selectedIndex = 0;
    }
  }
  
  /**
   * Selects the previous item on the list, wrapping around if necessary.
   */
  protected final void selectPrevious() {
    selectedIndex--;
    if (selectedIndex < 0) {
      selectedIndex = itemCount - 1;
    }
  }
  
  /**
   * Gives the specified panel this panel's parent and makes it the current
   * panel.
   */
  protected final void openScreen(Widget screen) {
    // The new panel takes this panel's parent, so it sits at the same level in getStateKey's
    // chain.
    screen.parent = parent;
    display.setCurrentPanel(screen);
  }
  
  /**
   * Scrolls text that is wider than the given width to the left after a short
   * delay, and restarts the animation after a pause at the end.
   */
  protected final void scrollText(String s, int width) {
    int scrollDelay = 75;
    int scrollAmount = 2;
    
    // Example: with a scroll of 40 pixels, scrollX stops at 40, and the restart comes once tick
    // exceeds 75 + 75 + 8 * 40 / 2 = 310.
    if (tick > scrollDelay) {
      int textWidth = font.stringWidth(s);
      if (scrollX < textWidth - width) {
        scrollX += scrollAmount;
      }
      if (tick - scrollDelay > scrollDelay + (8 * scrollX / scrollAmount)) {
        // Restart once the text has stayed at the end for a while.
        resetAnimation();
      }
      scrollReset = false;
    }
  }
  
  /**
   * Draws a box with the highlight colors.
   */
  protected static final void drawBox(Canvas g, int x, int y, int width, int height) {
    g.drawButton(false, false, x, y, width, height,
      ColorTable.colors[12], ColorTable.colors[13], ColorTable.colors[14], ColorTable.colors[15]);
  }
  
  /**
   * Draws a button with the specified colors and position. The label is
   * centered on the button.
   *
   * @param g The canvas to draw on
   * @param x The left position of the button, starting at 0
   * @param y The top position of the button, starting at 0
   * @param width The width of the button
   * @param height The height of the button
   * @param fgColor The color to draw the button's label with
   * @param label The button's label
   */
  protected static final void drawButton(Canvas g,
    boolean fill, boolean fastFill, int x, int y, int width, int height,
    int topColor, int bottomColor, int topBorder, int bottomBorder,
    int fgColor, String label) {
    g.drawButton(fill, fastFill, x, y, width, height,
      topColor, bottomColor, topBorder, bottomBorder);
    font.fgColor = fgColor;
    font.drawStringTransparent(g, x + (width >> 1), y + ((height - font.charHeight) >> 1), 1, label);
  }
  
  /**
   * Draws a button whose centered label is given as a byte array.
   */
  protected static final void drawIconButton(Canvas g,
    boolean fill, boolean fastFill, int x, int y, int width, int height,
    int topColor, int bottomColor, int topBorder, int bottomBorder,
    int fgColor, byte[] bytes) {
    g.drawButton(fill, fastFill, x, y, width, height,
      topColor, bottomColor, topBorder, bottomBorder);
    font.fgColor = fgColor;
    font.drawBytesTransparent(g, x + (width >> 1), y + ((height - font.charHeight) >> 1), 1, bytes);
  }
  
  /**
   * Draws a soft key, a square button with a string label.
   *
   * @param g The canvas to draw on
   * @param x The left position of the button
   * @param y The top position of the button
   * @param width The width of the button
   * @param label The label string to display
   */
  protected static final void drawSoftKey(Canvas g, int x, int y, int width, String label) {
    drawButton(g, true, false, x, y, width, width,
      ColorTable.colors[16], ColorTable.colors[17], ColorTable.colors[18], ColorTable.colors[19],
      ColorTable.colors[20], label);
  }
  
  /** Draws an elevator scrollbar. */
  protected static final void drawScrollbar(Canvas g, int x, int y, int pageSize, int maxPos, int pos) {
    int height;
    int top;
    // Make sure the slider doesn't vanish.
    if (maxPos <= pageSize / 6) {
      height = pageSize / maxPos;
      top = (pageSize * pos) / maxPos;
    } else {
      height = 6;
      top = pos * (pageSize - 6) / maxPos;
    }
    
    // Draw the track.
    g.drawButton(true, false, x, y, 6, pageSize,
      ColorTable.colors[27], ColorTable.colors[28], ColorTable.colors[29], ColorTable.colors[30]);
    // Draw the handle.
    g.drawButton(true, false, x, y + top, 6, height,
      ColorTable.colors[31], ColorTable.colors[32], ColorTable.colors[33], ColorTable.colors[34]);
  }
  
  /**
   * Draws a button-style widget with a sliding color bar to indicate
   * the current position of the slider.
   */
  protected static final void drawSliderBar(Canvas g, int min, int max, int pos, int x, int y, int width, int height, int fgColor) {
    // Integer arithmetic is used for the calculations.
    // Scale the position into a number from 0 to 100; 0 when min == max.
    int leftWidth = (width - 4) * (max == min ? 0 : (pos - min) * 100 / (max - min)) / 100 + 4;
    // At pos == min the width is exactly 4, and only the flat button is drawn.
    if (leftWidth > 4) {
      g.drawButton(true, false,
        x, y,
        leftWidth, height,
        ColorTable.colors[42], ColorTable.colors[43], ColorTable.colors[44], ColorTable.colors[45]);
    }
    // Draw a flat button.
    drawButton(g, true, false,
      x, y,
      width, height,
      0, 0,
      ColorTable.colors[44], ColorTable.colors[44],
      fgColor,
      String.valueOf(pos));
  }
  
  /**
   * Draws a panel at the specified position.
   *
   * @param g The graphics object to draw on
   * @param x The left position of the panel, starting at the left
   * @param y The top position of the panel, starting at the top
   * @param width The width of the panel
   * @param height The height of the panel
   */
  final void render(Graphics g, int x, int y, int width, int height) {
    // Compute the viewable area.
    int bodyWidth = width - margin;
    // The frame takes margin / 2 on each side, and the two shifts below move the origin inside it.
    int bodyHeight = height - margin;
    // Create the frame graphic, if necessary.
    if (frameImage == null) {
      // Built once from the first size rendered. Widgets of other sizes reuse it until resetState
      // clears it.
      createFrame(width, height,
        ColorTable.colors[2], ColorTable.colors[3]);
    }
    
    // Draw the frame and title bar.
    frameImage.draw(g, x, y, true);
    x += (width - bodyWidth) >> 1;
    y += (height - bodyHeight) >> 1;
    // A title takes one margin-high row from the body.
    if (title != null) {
      if (titleImage == null) {
        titleImage = new Canvas(bodyWidth, margin);
        titleImage.fill(ColorTable.colors[2]);
        drawButton(titleImage, false, false,
          0, 0, titleImage.width, titleImage.height,
          ColorTable.colors[4], ColorTable.colors[5], ColorTable.colors[6], ColorTable.colors[7], ColorTable.colors[8], title);
      }
      titleImage.draw(g, x, y, true);
      y += margin;
      bodyHeight -= margin;
    }
    
    // Recreate the body image if it is missing or its height changed.
    if (bodyImage == null || bodyImage.height != bodyHeight) {
      bodyImage = new Canvas(bodyWidth, bodyHeight);
      bodyImage.fill(ColorTable.colors[2]);
    }
    // Progress bars and the spinner replace the widget's own content.
    if (showProgress) {
      bodyImage.fill(ColorTable.colors[2]);
      drawSliderBar(bodyImage,
        0, progressMax, progress,
        0, 0, bodyImage.width, margin << 1,
        ColorTable.colors[46]);
    } else if (spinning) {
      bodyImage.fill(ColorTable.colors[2]);
      // 3 degrees per frame, so a full turn takes 120 frames.
      float angle = (float)Math.toRadians((3 * tick) % 360);
      // Compute the polar coordinates.
      float w = (bodyImage.width >> 1) - margin;
      float h = (bodyImage.height >> 1) - margin;
      float theta1 = (float)(angle + 0 * (Math.PI / 2));
      float theta2 = (float)(angle + 1 * (Math.PI / 2));
      float theta3 = (float)(angle + 2 * (Math.PI / 2));
      float theta4 = (float)(angle + 3 * (Math.PI / 2));
      // Shift binds looser than minus, so this is (width - margin) >> 1, which centres a
      // margin-sized key.
      int x1 = bodyImage.width - margin >> 1;
      int y1 = bodyImage.height - margin >> 1;
      int dx1 = (int)(w * Math.cos(theta1));
      int dy1 = (int)(h * Math.sin(theta1));
      int dx2 = (int)(w * Math.cos(theta2));
      int dy2 = (int)(h * Math.sin(theta2));
      int dx3 = (int)(w * Math.cos(theta3));
      int dy3 = (int)(h * Math.sin(theta3));
      int dx4 = (int)(w * Math.cos(theta4));
      int dy4 = (int)(h * Math.sin(theta4));
      drawSoftKey(bodyImage, x1 + dx1, y1 + dy1, margin, "");
      drawSoftKey(bodyImage, x1 + dx2, y1 + dy2, margin, "");
      drawSoftKey(bodyImage, x1 + dx3, y1 + dy3, margin, "");
      drawSoftKey(bodyImage, x1 + dx4, y1 + dy4, margin, "");
    } else {
      paint(bodyImage);
    }

    bodyImage.draw(g, x, y, true);
    // Counts rendered frames. CarouselList's -1 becomes 0 here.
    tick += 1;
  }
  
  /**
   * Resets the animation and passes the key action to handleKey().
   */
  final boolean dispatchKey(int action) {
    // Any key restarts label scrolling and the tick count before the subclass sees it.
    resetAnimation();
    return handleKey(action);
  }
  
  /** Builds the rounded frame image drawn behind the panel. */
  private void createFrame(int width, int height, int hi, int lo) {
      // One int per frame pixel for the getRGB buffer below.
      int length = width * height;
    // processAlpha is false, so every pixel of the corner image is opaque.
    Image corner = Image.createRGBImage(cornerPixels, 8, 8, false);
    // A MIDP mutable image starts filled with white, and those pixels become 0 in the recolouring
    // below.
    Image frame = Image.createImage(width, height);
    // Draw the corner piece rotated into each of the four corners.
    Graphics g = frame.getGraphics();
      int size = 8;
    g.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_NONE, 0, 0, 0);
    g.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_ROT90, width - size, 0, 0);
    g.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_ROT180, width - size, height - size, 0);
    g.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_ROT270, 0, height - size, 0);
    // Draw the center frame.
    g.setColor(0x808080);
    g.fillRect(size, 0, width - (size << 1), height);
    g.fillRect(0, size, width, height - (size << 1));
    // Draw the center border.
    g.setColor(0x101010);
    g.drawLine(size, 0, width - size - 1, 0);
    g.drawLine(width - 1, size, width - 1, height - size - 1);
    g.drawLine(width - size - 1, height - 1, size, height - 1);
    g.drawLine(0, height - size - 1, 0, size);

      int[] rgb = new int[length];
      frame.getRGB(rgb, 0, width, 0, 0, width, height);
      // Recolor the border and fill pixels; all other pixels become 0.
      int border = rgb[size - 1];
      int fill = rgb[width + size - 1];
      for (int i = length; --i >= 0; ) {
          int pixel = rgb[i];
          if (pixel == border) {
              rgb[i] = lo;
          } else if (pixel == fill) {
              rgb[i] = hi;
          } else {
              rgb[i] = 0;
          }
      }
      frameImage = new Canvas(rgb, width, height);
      // Sets the inner area, inset by margin / 2 on each side, to 0, the same value the
      // recolouring gives to pixels outside the frame.
      frameImage.fillRect(margin >> 1, margin >> 1, width - margin, height - margin, 0);
  }
}
