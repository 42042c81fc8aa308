package unnamed;

/**
 * Mode 1 allows several selections. The single-selection methods throw in mode 1, and the
 * multi-selection ones throw in any other mode.
 */
public final class ChoiceGroup extends Widget
{
  /* single-glyph buffer for the selection marker */
  private byte[] markBuffer = new byte[1];
  private int    mode, topIndex;

  public ChoiceGroup(String title, int mode)
  {
    super(title, 256);
    this.mode = mode;
  }

  /**
   * Adds one choice label into the Choice-group.
   */
  public final void appendItem(String label, boolean checked)
  {
    /* mode 1 is multiple selection */
    if(mode != 1) {
      // Outside mode 1 the first item is always added with true. Adding a later item with true
      // first clears the checked flag of every earlier item.
      checked = (itemCount == 0 ? true : checked);
      if(checked) {
        for(int count = 0; count < itemCount; count++) items[count].checked = false;
        addItem(new Slot(label, true));
      }
      else
        addItem(new Slot(label, false));
    }
    else
      addItem(new Slot(label, checked));
  }

  /**
   * Adds one or several choice labels containing text-type strings into the
   * Choice-group.
   */
  public final void appendItems(String[] labels)
  {
    for(int i = 0; i < labels.length; i++)
      appendItem(labels[i], false);
  }

  /**
   * The current items' state is editable unless the group is in
   * multiple-selection mode.
   */
  protected final boolean isEditable()
  {
    // Returns false only in mode 1.
    if(mode != 1) return true;
    else return false;
  }

  /**
   * Resets the group's scroll position.
   */
  protected final void onItemsChanged()
  {
    /* revert to view from the top of the slot range */
    topIndex = 0;
  }

  /**
   * Select an exclusive item in any other than multi-select mode.
   */
  public final void selectItem(int index)
  {
    int i;

    if(mode == 1)
      throw new java.lang.IllegalStateException();

    // index is marked first and skipped by the loop, so it stays the only checked item.
    getItem(index).checked = true;

    /* deselect all other items */
    for(i = 0; i < itemCount; i++)
      if(i != index) items[i].checked = false;
  }

  /**
   * Returns the checked-radio item of all items in the Choice-group.
   */
  public final int getSelectedIndex()
  {
    if(mode == 1)
      throw new java.lang.IllegalStateException();

    for(int i = 0; i < itemCount; i++) {
      if(items[i].checked) return i;
    }
    // Also returned for an empty group, so 0 does not prove that item 0 is checked.
    return 0;   /* no item is checked, so return the first item */
  }

  /**
   * Selects / deselects an item ON the multi-select mode.
   */
  public final void setItemSelected(int index, boolean checked)
  {
    if(mode != 1)
      throw new java.lang.IllegalStateException();

    getItem(index).checked = checked;
  }

  public final boolean isItemSelected(int index)
  {
    if(mode != 1)
      throw new java.lang.IllegalStateException();

    return getItem(index).checked;
  }

  /**
   * Selects multiple items in the Choice-group on the multi-select mode.
   *
   * @param flags Flags indicating the items to be selected
   * @see setItemSelected
   */
  public final void setSelectedFlags(boolean[] flags)
  {
    // Outside mode 1 this throws on the first flag; an empty array does nothing.
    for(int i = 0; i < flags.length; i++)
      setItemSelected(i, flags[i]);
  }

  protected final void paint(Canvas surface)
  {
    int markerColor, markerX, textRight, textDX, textWidth;
    int i, j, curY, scrollbarWidth, textColor, iconDX;
    int yofs;
    Slot slot;
    BitmapFont font;

    // Draws only on every eighth tick, and never for an empty group.
    if((itemCount <= 0) || (tick % 8 != 0)) return;
    surface.fill(ColorTable.colors[2]);

    /* layout */
    font  = ChoiceGroup.font;
    // Six rows are visible. The 6-pixel scrollbar strip is reserved only when there are more than
    // six items.
    scrollbarWidth = (itemCount > 6 ? 6 : 0);
    textDX = (mode != 0 ? margin : 0);
    markerX = surface.width - margin - scrollbarWidth;
    textRight = surface.width - margin - textDX - scrollbarWidth;
    // Centres text in a row: a row height of 16 and a font height of 10 would give 3.
    yofs   = (margin - font.charHeight) >> 1;

    if(scrollbarWidth > 0)
      drawScrollbar(surface, surface.width - 6, 0,
        surface.height, itemCount, selectedIndex);

    drawBox(surface, 0, (selectedIndex - topIndex) * margin,
        surface.width - scrollbarWidth, margin);

    for(i = 0, curY = 0, j = topIndex; i < 6; i++, j++, curY += margin)
    {
      if(j >= itemCount) continue;
      slot = items[j];

      /* icon adjustment if there is one */
      iconDX = (mode == 0 && slot.extra != null ?
        margin : 0);
      textWidth = textRight - iconDX - 1;

      // Only the first nine items show a row number.
      drawSoftKey(surface, 0, curY, margin,
          (j < 9 ? String.valueOf(j + 1) : " "));

      if(j == selectedIndex)
      {
        scrollText(slot.label, textWidth);
        font.fgColor = (textColor = ColorTable.colors[slot.enabled ? 11 : 10 ] );
        // Only the selected row is shifted by scrollX.
        font.drawStringRegion(surface, margin - scrollX, yofs + curY, 0,
          margin, 0, textWidth, surface.height, slot.label);
        markerColor = ColorTable.colors[slot.enabled ? 41 : 40];
      }
      else
      {
        font.fgColor = (textColor = ColorTable.colors[slot.enabled ? 9 : 10]);
        font.drawStringRegion(surface, margin, yofs + curY, 0, margin,
          0, textWidth, surface.height, slot.label);
        markerColor = ColorTable.colors[slot.enabled ? 39 : 40 ];

      }

      /* draw selection checkbox */
      if(mode == 1)
      {
        markBuffer[0] = (slot.checked ? (byte)-5 : (byte)0x20);
        drawMarker(surface, markerX, curY, markBuffer, markerColor);
      }
      else if(mode == 2)
      {
        markBuffer[0] = (slot.checked ? (byte)0x07 : (byte)0x20);
        drawMarker(surface, markerX, curY, markBuffer, markerColor);
      }
      else if(iconDX != 0)   /* item icon */
      {
        markBuffer[0] = 16;
        drawIconButton(surface, true, false, markerX, curY, margin,
            margin, 0, 0, 0, 0, textColor, markBuffer);
      }
    }
  }

  private void drawMarker(Canvas surface, int x, int y, byte[] marker,
      int color)
  {
    drawIconButton(surface, true, false, x, y, margin, margin,
      ColorTable.colors[35], ColorTable.colors[36], ColorTable.colors[37],
      ColorTable.colors[38], color, marker);
  }

  protected final boolean handleKey(int key)
  {
    int soft;

    /* no navigation if there are no items in this Choice-group */
    if(itemCount <= 0) return false;

    switch(key)
    {
      case 1:
        selectPrevious();
        break;

      case 2:
        selectNext();
        break;
    }

    // soft comes from the same key after any move, so one key can both move and act.
    soft = mapKey(key);
    // Keeps the selection within the six visible rows: selectedIndex 7 with topIndex 0 sets
    // topIndex to 2.
    if(selectedIndex >= topIndex + 6)
      topIndex = selectedIndex - 5;
    else if(selectedIndex < topIndex)
      topIndex = selectedIndex;

    switch(soft)
    {
      case 5:
      case 4:
        // Disabled items ignore the action keys. true is returned only in mode 0, or in mode 2 for
        // an item with extra set.
        if(items[selectedIndex].enabled)
        {
          /* toggle the item in multiple-selection mode, otherwise select it */
          if(mode == 1)
            setItemSelected(selectedIndex, !isItemSelected(selectedIndex));
          else
            selectItem(selectedIndex);

          if((mode == 0) ||
             ((mode == 2) &&
             (items[selectedIndex].extra != null)))
          {
            return true;
          }
        }
    }

    return false;
  }
}
