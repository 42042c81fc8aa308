package unnamed;

/**
 * The carousel list uses canvases as its items. The items are arranged
 * horizontally and displayed in a scrolling carousel. The selected item is
 * centered with its neighbours on either side, and the items wrap around in an
 * endless horizontal band.
 */

public class CarouselList extends Widget {
  /** The pause timer. */
  private static PauseTimer t = new PauseTimer();
  /** List elements are surrounded by a frame when this is true. */
  private boolean showFrames;
  /** True while the list scrolls towards the next item. */
  private boolean scrollingLeft;
  /** True while the list scrolls towards the previous item. */
  private boolean scrollingRight;
  
  /** Creates a new carousel list item with the specified title. */
  public CarouselList(String title) {
    // Each item's data must be a Canvas, which paint draws as the carousel element.
    super(title);
  }
  
  /** Set to true to show a border on each element. */
  public final void setShowFrames(boolean show) {
    showFrames = show;
  }

  /** Returns the width available to the carousel's elements. */
  public final int getWidth() {
    // Equals the body image width render uses when the panel is origWidth wide.
    return display.origWidth - margin;
  }
  
  /** Returns the height available to the carousel's elements. */
  public final int getHeight() {
    // One margin for the frame and one for the title row that render takes from the body.
    return display.origHeight - (margin << 1);
  }

  /** Draws the carousel. */
  protected final void paint(Canvas g) {
    // A finished scroll commits the selection here. tick is set to -1 so render's increment makes
    // it 0, and the next paint draws the settled view with soft keys. Any frame after the timer
    // expires with tick != 0 returns without drawing and leaves the last body image.
    if (tick != 0 && t.isExpired()) {
      if (scrollingLeft || scrollingRight) {
        if (scrollingLeft) {
          selectNext();
        }
        if (scrollingRight) {
          selectPrevious();
        }
        scrollingLeft = scrollingRight = false;
        tick = -1;
      }
      return;
    }

    g.fill(ColorTable.colors[2]);
    // With no items yet there is nothing more to draw.
    if (itemCount <= 0) {
      return;
    }

    // The index of the items to display.
    int frameColor = ColorTable.colors[56];
    // Neighbour indices wrap around. With one item all four are 0, and with two items the previous
    // and next items are the same.
    int prevIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
    int nextIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
    int beforeIndex = prevIndex == 0 ? itemCount - 1 : prevIndex - 1;
    int afterIndex = nextIndex == itemCount - 1 ? 0 : nextIndex + 1;
    // Get the images.
    Canvas curr = (Canvas)items[selectedIndex].data;
    Canvas prev = (Canvas)items[prevIndex].data;
    Canvas next = (Canvas)items[nextIndex].data;

    int offset = 0;
    // Elapsed milliseconds of the 500 ms scroll started in handleKey.
    int time = 500 - (int)t.getRemaining();
    if (scrollingLeft) {
      // Each element is followed by a 2-pixel gap, so a scroll slides by the element's width plus
      // 2.
      offset = -display.easeOffset(false, curr.width + 2, time, 500);
    }
    if (scrollingRight) {
      offset = display.easeOffset(false, prev.width + 2, time, 500);
    }

    // Draw the item at the selected index first.
    int x = (g.width - curr.width) >> 1;
    int y = (g.height - curr.height) >> 1;
    x += offset;
    g.drawBuffer(x, y, curr);
    if (showFrames) {
      g.drawRect(x, y, curr.width, curr.height, frameColor);
    }

    // Draw the item to the left of the selected item, or the one after the
    // next item on the right if the left one is out of view.
    int leftX = x - (prev.width + 2);
    int leftY = (g.height - prev.height) >> 1;
    // Once the left neighbour is fully off-screen during a leftward slide, the item after next
    // fills the space appearing on the right.
    if (leftX + prev.width > 0) {
      g.drawBuffer(leftX, leftY, prev);
      if (showFrames) {
        g.drawRect(leftX, leftY, prev.width, prev.height, frameColor);
      }
    } else {
      Canvas after = (Canvas)items[afterIndex].data;
      int afterX = x + (curr.width + 2) + (next.width + 2);
      int afterY = (g.height - after.height) >> 1;
      g.drawBuffer(afterX, afterY, after);
      if (showFrames) {
        g.drawRect(afterX, afterY, after.width, after.height, frameColor);
      }
    }

    // Draw the item to the right of the selected item, or the one before the
    // previous item on the left if the right one is out of view.
    int rightX = x + (curr.width + 2);
    int rightY = (g.height - next.height) >> 1;
    // Likewise, a rightward slide that pushes the right neighbour off-screen brings in the item
    // before the previous one on the left.
    if (rightX < g.width) {
      g.drawBuffer(rightX, rightY, next);
      if (showFrames) {
        g.drawRect(rightX, rightY, next.width, next.height, frameColor);
      }
    } else {
      Canvas before = (Canvas)items[beforeIndex].data;
      int beforeX = x - (prev.width + 2) - (before.width + 2);
      int beforeY = (g.height - before.height) >> 1;
      g.drawBuffer(beforeX, beforeY, before);
      if (showFrames) {
        g.drawRect(beforeX, beforeY, before.width, before.height, frameColor);
      }
    }

    // If nothing is scrolling, show 1-indexed selection keys.
    if (tick == 0 && !scrollingLeft && !scrollingRight) {
      drawSoftKey(g, (g.width - margin) >> 1, g.height - margin, margin, String.valueOf(selectedIndex + 1));
      drawSoftKey(g, 0, g.height - margin, margin, String.valueOf(prevIndex + 1));
      drawSoftKey(g, g.width - margin, g.height - margin, margin, String.valueOf(nextIndex + 1));

      // Draw the item title in the top border area.
      font.fgColor = ColorTable.colors[54];
      font.drawStringTransparent(g, g.width >> 1, margin >> 1, 1, items[selectedIndex].label);
    }
  }

  /**
   * Processes a key action. Returns true when the selected item is confirmed.
   */
  public boolean handleKey(int action) {
    if (itemCount <= 0) {
      return false;
    }
    // Keys are ignored until paint commits the running scroll.
    if (scrollingLeft || scrollingRight) {
      return false;
    }
    action = mapKey(action);
    // Action 5 confirms; actions 4 and 3 scroll to the next and previous item.
    if (action == 5) {
      // A direct selection through mapKey also returns 5, so a digit key selects and confirms at
      // once.
      return true;
    }
    if (action == 4) {
      scrollingLeft = true;
      // The pause timer is static, so all carousel lists share one timer. The 500 ms here must
      // match the easing duration used in paint.
      t.start(500L);
    } else if (action == 3) {
      scrollingRight = true;
      t.start(500L);
    }
    return false;
  }
}
