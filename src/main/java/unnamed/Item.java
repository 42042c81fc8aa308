package unnamed;

public class Item extends Widget
{
  private boolean sortValid, showOthers;
  private String[] extensions, specialSuffixes;
  /**
   * Indexed by -type - 1: -2 gives "up", -3 and -4 give "dir", -5 gives "disk".
   */
  private static final String[] typeLabels = {"", "up", "dir", "dir", "disk"};
  private int[] visibleIndices;
  private int scrollTop;

  public Item(String title)
  {
    super(title, 256);
  }

  /**
   * Register filetype integer constant to file extensions.
   */
  public final void setTypeFilters(String[] typeList, String[] suffixes)
  {
    extensions = typeList;
    specialSuffixes = suffixes;
  }

  /**
   * Sets the flag controlling whether files with unrecognized extensions are
   * listed; the list is rebuilt if the flag changes.
   */
  public final void setShowOthers(boolean showThem)
  {
    /* item-sort stays valid only if it was valid and the flag is unchanged */
    sortValid = sortValid && (showOthers == showThem);
    showOthers = showThem;
  }

  /**
   * Returns the showOthers flag.
   */
  public final boolean isShowOthers()
  {
    return showOthers;
  }

  /**
   * Appends a file to the list and invalidates the item-sort.
   */
  public final void addFile(String name)
  {
    /* convert file-extension to its registered type in the slots */
    addItem(new Slot(name, classify(name)));
    // The sort is rebuilt lazily on the next selection read or paint.
    sortValid = false;
  }

  /**
   * Appends new set of filenames into this choice menu.
   */
  public final void addFiles(String[] names)
  {
    for(int i = 0; i < names.length; i++)
      addFile(names[i]);
  }

  private int currentItemIndex()
  {
    if(!sortValid) rebuildIndex();
    // rebuildIndex resets selectedIndex to 0, so after any change the selection reads as the first
    // visible item.
    return visibleIndices[selectedIndex];
  }

  /**
   * Returns filetype of selected item
   */
  public final int getSelectedType()
  {
    return items[currentItemIndex()].intValue;
  }

  /**
   * Returns name of the selected filename
   */
  public final String getSelectedName()
  {
    return getItemLabel(currentItemIndex());
  }

  /**
   * Makes item-sort invalid when the set of items in the menu changes.
   */
  protected final void onItemsChanged()
  {
    sortValid = false;
  }

  /**
   * Special suffixes take precedence: the first gives -6, the second -7. All matches are
   * case-insensitive endsWith on the whole label.
   */
  private int classify(String label)
  {
    int i;

    /* highest priority specials */
    if(specialSuffixes != null)
      for(i = 0; i < specialSuffixes.length; i++)
        if(specialSuffixes[i] == null)
          continue;
        else if(label.toLowerCase().endsWith(specialSuffixes[i].toLowerCase()))
        return -6 - i;

    /* parent link, roots, directories and extensionless names */
    if(label.equals("..")) return -2;
    // Checked in order "..", ":/", "/", then no dot, so "a.b/" counts as a directory.
    if(label.endsWith(":/")) return -5;
    if(label.endsWith("/")) return -3;
    if(label.indexOf(".") < 0) return -4;

    /* regular file filetype search */
    if(extensions != null)
      for(i = 0; i < extensions.length; i++)
        if(extensions[i] == null)
          continue;
        else if(label.toLowerCase().endsWith(extensions[i].toLowerCase()))
          return i;

    // The first matching extension wins, so ".gz" listed before ".tar.gz" claims "x.tar.gz".
    return -1;  /* no filetype matches this extension list */
  }

  private String labelOf(Slot fileslot)
  {
    String label;
    int type;

    type = fileslot.intValue;
    // Type -1 shows the text after the last dot ("a.tar.gz" gives "gz"). A registered type drops
    // the extension's first character (".jpeg" gives "jpeg"). Labels are cut to four characters.
    if(type == -1)
      label = fileslot.label.substring(fileslot.label.lastIndexOf('.') + 1)
        .toLowerCase();
    else if(type >= 0)
      label = extensions[type].substring(1);
    else
      label = typeLabels[-type - 1];

    /* type label is cut to at most 4 characters */
    return (label.length() <= 4 ? label : label.substring(0, 4));
  }

  private int colorOf(Slot fileslot)
  {
    int type;

    try
    {
      type = fileslot.intValue;
      // Types 0 and up use colors[68 + type]; negative types use colors[63 - type - 1], so -1 maps
      // to 63 and -5 to 67. A failed lookup gives colour 0.
      if(type >= 0)
        return ColorTable.colors[68 + type];
      else
        return ColorTable.colors[63 - type - 1];
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Rebuilds filenames-to-filetype-ID index based on the current show/hide
   * status of files w/ unknown extensions
   */
  private void rebuildIndex()
  {
    int[] table;
    int offset, i;

    /* begin displaying from top item - directories */
    selectedIndex = 0;
    scrollTop = 0;
    offset = 0;
    // Each item has one type and each type is collected at most once, so offset never exceeds
    // itemCount.
    table = new int[itemCount];

    /* parent link, roots, extensionless names and directories first */
    offset = collect(table, offset, -2);
    // Order: parent link, roots, extensionless names, directories, then registered types in
    // registration order.
    offset = collect(table, offset, -5);
    offset = collect(table, offset, -4);
    offset = collect(table, offset, -3);  /* sub-directories */

    /* lower-priority recognized file types next */
    if(extensions != null)
      for(i = 0; i < extensions.length; i++)
        offset = collect(table, offset, i);

    /* append files with unrecognized filetype when showOthers is set */
    if(showOthers) offset = collect(table, offset, -1);

    /* push all visible slots' indices to the visibleness array */
    visibleIndices = null;
    visibleIndices = new int[offset];
    // visibleIndices maps a visible row to an item index; selectedIndex indexes it, not items.
    System.arraycopy(table, 0, visibleIndices, 0, offset);

    sortValid = true;
  }

  /**
   * Collects all items of the desired category, sorted by label.
   *
   * @param table   Array of the indices collected so far.
   * @param offset  Next available free array position
   * @param type    Category (filetype) of the items to collect
   * @return Array offset after collecting items in the new category
   */
  private int collect(int[] table, int offset, int type)
  {
    int i;
    int start;

    start = offset;
    for(i = 0; i < itemCount; i++)
      if(items[i].intValue == type)	
      { table[offset++] = i; }

    // Labels compare with String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha".
    if((offset - start) > 1)
      quickSort(table, start, offset - 1);

    return offset;
  }

  private void quickSort(int[] table, int start, int end)
  {
    int pivot;

    if(start >= end)
      return;
    // Recurses only into the left part and loops over the right part.
    do
    {
      pivot = partition(table, start, end);
      quickSort(table, start, pivot-1);
    }
    while((start = pivot + 1) < end);
  }

  /**
   * The pivot is the last entry. Entries with labels not greater than it move to the front, and
   * the pivot moves last, so it ends at curstart - 1.
   */
  private int partition(int[] table, int start, int end)
  {
    int left, right, curstart;

    /* left-most is the array begining, right is the pivot */
    left = curstart = start;
    right = end;
    for(; left <= right; left++)
      if(items[table[left]].label.compareTo
        (items[table[end]].label) <= 0)
      {
        int tmp = table[curstart];
        table[curstart] = table[left];
        table[left] = tmp;
        curstart++;
      }
    return curstart - 1;
  }

  public void paint(Canvas surface)
  {
    Slot slot;
    int start, textDX, curY, i, j;
    int yofs;
    BitmapFont font;

    if(!sortValid) rebuildIndex();
    if((visibleIndices.length <= 0) || (tick % 8 != 0))
    { return; }

    surface.fill(ColorTable.colors[2]);
    font = Item.font;
    /* width of the type label column */
    start   = 5 * font.charWidth;

    // Leaves room for the label column, the 6-pixel scrollbar and one pixel.
    textDX    = surface.width - start - 6 - 1;
    yofs   = (margin - font.charHeight) >> 1;

    drawScrollbar(surface, surface.width - 6, 0,
      surface.height, visibleIndices.length, selectedIndex);

    /* highlight the selected slot */
    drawBox(surface, 0, (selectedIndex - scrollTop) *  margin,
      surface.width - 6, margin);

    for(i = 0, curY = 0, j = scrollTop; i < 6;
      j++, i++, curY += margin)
    {
      if(j >= visibleIndices.length) continue;

      slot = items[visibleIndices[j]];

      /* type label first, then the scrollable name */
      drawButton(surface, true, false, 0, curY, start, margin,
        ColorTable.colors[16], ColorTable.colors[17], ColorTable.colors[18],
        ColorTable.colors[19], colorOf(slot), labelOf(slot) );

      if(j == selectedIndex)
      {
        scrollText(slot.label, textDX);
        font.fgColor = ColorTable.colors[11];
        font.drawStringRegion(surface, start - scrollX, yofs + curY, 0, start, 0,
          textDX, surface.height, slot.label);
      }
      else
      {
        font.fgColor = ColorTable.colors[9];
        font.drawStringRegion(surface, start, yofs + curY, 0, start, 0,
          textDX, surface.height, slot.label);
      }
    }
  }

  public boolean handleKey(int key)
  {
    /* if there are no items in the list, then the d-pad navigation
     * here has no use */
    if(visibleIndices.length <= 0) return false;

    switch(key)
    {
      // Up and down wrap around at either end.
      case 1:
      case 23:
        selectedIndex--;
        if(selectedIndex < 0) selectedIndex = visibleIndices.length - 1;
        break;

      case 2:
      case 29:
        selectedIndex++;
        if(selectedIndex == visibleIndices.length) selectedIndex = 0;
        break;

      // Paging by six: stepping before the first row jumps to the last, and past the last jumps to
      // the first. With 10 rows, 8 plus 6 gives 0.
      case 3:
      case 25:
        selectedIndex -= 6;
        if(selectedIndex < 0) selectedIndex = visibleIndices.length - 1;
        break;

      case 4:
      case 27:
        selectedIndex += 6;
        if(selectedIndex >= visibleIndices.length) selectedIndex = 0;
        break;

      // Returns at once, leaving scrollTop unchanged.
      case 5:
      case 26:
        return true;
    }

    // The same six-row window as paint: selectedIndex 9 with scrollTop 0 gives scrollTop 4.
    if(selectedIndex >= scrollTop + 6)
      scrollTop = selectedIndex - 5;
    else if(selectedIndex < scrollTop)
      scrollTop = selectedIndex;

    return false;
  }
}
