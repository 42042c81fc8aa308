package unnamed;

/**
 * An annotated slider list. This class lets you specify a number of sliders, each
 * of which can have labels attached to specified values. The slider's value is
 * drawn in the center of the slider bar, and the label for the selected slider
 * is drawn beside it.
 */
public final class SliderList extends Widget {
  /** Creates a new slider list with the specified title. */
  public SliderList(String title) {
    // Each item's data becomes an Object[] of slider state and labels, which addSlider sets up and
    // the other methods cast back.
    super(title);
  }
  
  /**
   * Adds a slider to this list. The slider is initialized to the specified
   * position and has a minimum and maximum position. When a slider is
   * selected, action 4 increases its value, action 3 decreases it and action 5
   * moves it to the middle of its range.
   *
   * @param label The label to place in front of the slider
   * @param min The minimum position (left)
   * @param max The maximum position (right)
   * @param pos The initial position
   * @param increment The amount to increment or decrement the position
   * @throws IllegalArgumentException If the maximum position is less than the
   * minimum position, or the current position is outside of the acceptable range
   */
  public final void addSlider(String label, int min, int max, int pos, int increment) {
    // Requires min <= pos <= max. A slider with min == max is accepted.
    if (max < min || pos < min || pos > max) {
      throw new IllegalArgumentException();
    }
    // State layout used everywhere below: [0] min, [1] max, [2] current value, [3] increment.
    int[] state = new int[] {
      min, max, pos, increment
    };
    Object[] data = new Object[] {
      // [0] Slider state
      state,
      // [1] Slider labels
      null,
    };
    addItem(new Slot(label, data));
  }
  
  /** Returns the current value of the slider with the specified index. */
  public final int getValue(int itemIndex) {
    Object[] data = (Object[])getItem(itemIndex).data;
    int[] state = (int[])data[0];
    return state[2];
  }
  
  /**
   * Sets the labels for the slider with the specified index. You can set an
   * array of labels and a corresponding array of values to attach labels to the
   * slider's values. If the array of values is null, the labels are spread
   * evenly over the slider's range.
   *
   * @param itemIndex The index of the slider to apply the labels to
   * @param labels The labels you wish to attach
   * @param values The values to attach the labels to (optional)
   */
  public final void setLabels(int itemIndex, String[] labels, int[] values) {
    Object[] data = (Object[])getItem(itemIndex).data;
    if (values != null) {
      int[] state = (int[])data[0];
      int min = state[0];
      int max = state[1];
      int increment = state[3];
      int count = 0;
      // Counts the steps from min to max, with a final partial step counted once. Example: min 0,
      // max 10, increment 4 visits 0, 4, 8 and a clamped 10, so count is 4.
      for (int i = min; i < max + increment; i += increment) {
        count++;
      }
      String[] newLabels = new String[count];
      int labelIndex = 0;
      int valueIndex = 0;
      for (int i = min; i < max + increment; i += increment) {
        // Clamps the last step so max gets its own slot. After this, i += increment reaches max +
        // increment and the loop ends.
        if (i > max) {
          i = max;
        }
        // Values are matched in order. Each must be ascending and lie on a step (min + k *
        // increment) or equal max. An unmatched value blocks it and every later label from being
        // attached.
        if (i == values[valueIndex]) {
          newLabels[labelIndex] = labels[valueIndex];
          valueIndex++;
          if (valueIndex == labels.length) {
            break;
          }
        }
        // Steps with no matching value keep a null label, and drawValueLabel draws nothing for
        // those.
        labelIndex++;
      }
      // With values, data[1] holds one entry per step. Without them, the caller's array is stored
      // as is and spread over the range when drawn.
      labels = newLabels;
    }
    data[1] = labels;
  }

  /** Draws the sliders on the specified canvas. */
  protected final void paint(Canvas c) {
    // Redraws only every 8th frame. In between, render shows the body image left from the last
    // redraw.
    if (itemCount <= 0 || tick % 8 != 0) {
      return;
    }

    // Clear the canvas.
    c.fill(ColorTable.colors[2]);
    
    BitmapFont f = font;
    int barWidth = f.charWidth * 5;
    int listWidth = c.width - margin - barWidth - 1;
    // Centres the font vertically within a row that is margin pixels high.
    int textPos = (margin - f.charHeight) >> 1;
    int barX = c.width - barWidth;
    int x = 0;
    int y = 0;
    // Draw a box behind the selected slider.
    drawBox(c, x, margin * selectedIndex, c.width, margin);
    for (int i = 0; i < itemCount; i++) {
      Slot item = items[i];
      // Keys are numbered from 1, matching mapKey's direct selection, where action 22 selects item
      // 0.
      drawSoftKey(c, x, y, margin, String.valueOf(i + 1));
      if (i == selectedIndex) {
        // Only the selected label scrolls. scrollX shifts it left inside listWidth.
        scrollText(item.label, listWidth);
        font.fgColor = ColorTable.colors[item.enabled ? 11 : 10];
        font.drawStringRegion(c, margin - scrollX, textPos + y, 0, margin, 0, listWidth, c.height, item.label);
        drawSlider(c, i, barX, y, barWidth, margin, ColorTable.colors[item.enabled ? 48 : 47]);
      } else {
        font.fgColor = ColorTable.colors[item.enabled ? 9 : 10];
        font.drawStringRegion(c, margin, textPos + y, 0, margin, 0, listWidth, c.height, item.label);
        drawSlider(c, i, barX, y, barWidth, margin, ColorTable.colors[item.enabled ? 46 : 47]);
      }
      y += margin;
    }
    // The value label is drawn only while scrollReset is true, so it hides once the selected label
    // starts scrolling.
    if (scrollReset) {
      drawValueLabel(c, barX + barWidth, margin);
    }
  }
  
  /** Draws a single slider. */
  private void drawSlider(Canvas c, int itemIndex, int x, int y, int width, int height, int fgColor) {
    Object[] data = (Object[])items[itemIndex].data;
    int[] state = (int[])data[0];
    
    drawSliderBar(c, state[0], state[1], state[2], x, y, width, height, fgColor);
  }
  
  /** Draws a button-like widget with a label for the selected slider. */
  private void drawValueLabel(Canvas c, int x, int rowHeight) {
    Object[] data = (Object[])items[selectedIndex].data;
    String[] labels = (String[])data[1];
    if (labels != null) {
      int[] state = (int[])data[0];
      int min = state[0];
      int max = state[1];
      int value = state[2];
      // Scale the value and round it to the nearest integer. A slider with min == max has the
      // first label.
      int label = max == min ? 0 : (((value - min) * (labels.length - 1) * 10 / (max - min)) + 5) / 10;
      // Caps the result at the last label.
      if (label >= labels.length) {
        label = labels.length - 1;
      }
      
      String labelText = labels[label];
      if (labelText == null) {
        return;
      }
      int width = font.stringWidth(labelText) + rowHeight;
      // The vertical position is based on the selected index, and is not
      // necessarily the item's position.
      int top = rowHeight * (selectedIndex + (selectedIndex < 5 ? 1 : -1));
      drawButton(c, false, false,
        x - width, top,
        width, rowHeight,
        ColorTable.colors[57], ColorTable.colors[58], ColorTable.colors[59], ColorTable.colors[60],
        ColorTable.colors[items[selectedIndex].enabled ? 61 : 62],
        labelText);
    }
  }
  
  /** Processes a key action. */
  protected final boolean handleKey(int action) {
    if (itemCount <= 0) {
      return false;
    }
    // mapKey may already change selectedIndex for a direct selection, so the state below is read
    // after it.
    action = mapKey(action);
    // Action 2 selects the next slider, action 1 the previous one.
    if (action == 2) {
      selectNext();
      return false;
    }
    if (action == 1) {
      selectPrevious();
      return false;
    }
        
    if (items[selectedIndex].enabled) {
      Object[] data = (Object[])items[selectedIndex].data;
      int[] state = (int[])data[0];
      int min = state[0];
      int max = state[1];
      int value = state[2];
      int increment = state[3];
      // Action 4 increases, action 3 decreases and action 5 centers the value.
      if (action == 4 && (value += increment) > max) {
        value = max;
      }
      if (action == 3 && (value -= increment) < min) {
        value = min;
      }
      if (action == 5) {
        // Centre rounds down for non-negative sums. Example: min 0, max 9 gives 4.
        value = (min + max) >> 1;
      }
      state[2] = value;
    }
    // Always false: a slider change never confirms the panel.
    return false;
  }
}
