/*
 * Runs a panel display on its own worker thread: each pass of run redraws a saved screen backdrop,
 * the current Widget panel and a two-button soft-key bar, then flushes the screen. A small state
 * machine drives tweened transitions: sliding the first panel in from below, sliding up and out to
 * close, and sliding sideways to a child panel or back to its parent, while the bar eases in and
 * out at the bottom. showPanel, goBack and key presses change state through synchronized setters,
 * and each frame runs under the same lock. Panels asked for before the engine is ready wait in
 * pendingPanel, and static factories build menu, list and table widgets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Scene implements Runnable {

  public EventQueue  host;

  private Graphics   graphics;
  private Image      backBuffer;
  private Canvas     keyBar;

  /**
   * Frame counter: -1 until the first frame is flushed, 0 on the frame that lays out the panel and
   * starts the slide-in, positive after that.
   */
  private int               phase;
  /**
   * Volatile because showPanel and goBack poll it from other threads while the worker thread
   * changes it.
   */
  private volatile int      state;
  private PauseTimer        timer;

  private WorkerThread         ticker;

  int origWidth
    , origHeight;

  private int         originX
                    , originY;

  /**
   * Tween start points and distances for the panel and the key bar, plus the current values
   * derived from them on each frame.
   */
  private int         startX
                    , startY
                    , startBarY
                    , deltaX
                    , deltaY
                    , deltaBarY
                    , curX
                    , curY
                    , barY;

  /**
   * Position of nextPanel relative to curX and curY, so both panels slide together.
   */
  private int           nextOffsetX
                      , nextOffsetY;

  /**
   * The fullScreen value at the last backdrop rebuild.
   */
  private boolean      lastFullScreen;
   
  /**
   * pendingPanel waits until state 1 makes it current; nextPanel is the panel sliding in during
   * states 4, 5 and 6.
   */
  private           Widget pendingPanel;
  private            Widget nextPanel;
  public              Widget currentPanel;


  public Engine(EventQueue host, BitmapFont font) {
    this.host = host;
    ticker = new WorkerThread(this);
    timer = new PauseTimer();
    Widget.display = this;
    Widget.font = font;
    // Width left after a border on each side sized from the font: with charWidth 6 the border is
    // (6 - 4) / 2 + 1 = 2 characters, or 12 pixels, so a 240-pixel screen gives 216.
    origWidth = this.getWidth() - 2 * ((font.charWidth - 4) / 2 + 1) * font.charWidth;
    origHeight = 8 * Widget.margin;
    // Starting at -1 delays the layout by one frame, because updateFrame only flushes while phase
    // is negative.
    phase = -1;
  }

  public final void showPanel(Widget panel) {
    if (this.isReady()) {
      // No panel can be pushed while closing; otherwise the call blocks, polling every 10, until
      // the running transition reaches idle. A null panel closes the display.
      if (state == 3) throw new IllegalStateException();
      while (state != 2) try { Thread.sleep(10); } catch (Exception e) { };
      this.setNextPanel(panel);
      this.setState((panel != null) ? 6 : 3);
    }
    else pendingPanel = panel;    
  }

  public final void goBack() {
    // Only a panel with a parent can go back; this check runs before the readiness test, so
    // currentPanel must already be set.
    if (currentPanel.parent == null) throw new IllegalStateException();
    if (this.isReady()) {
      if (state == 3) throw new IllegalStateException();
      while (state != 2) try { Thread.sleep(10); } catch (InterruptedException e) { };
      this.setState(5);
    }
    else pendingPanel = currentPanel.parent;
  }

  private boolean isReady() {
    // Ready while the worker runs or while a backdrop is kept from an earlier visit; a closing run
    // clears the backdrop.
    return ticker.isRunning() || backBuffer != null;
  }

  public final void show() {
    super.show();
  }    
   
  public final void setProgress(int max, int value) {
    currentPanel.setProgress(max, value);
  }

  public final void showMessage(String title, String text) {
    final ScrollText scroll = new ScrollText(title, text);
    // Replaces the current panel at once, without a transition.
    if (this.isReady()) this.setCurrentPanel(scroll);
    else pendingPanel = scroll;
    // With no parent, goBack throws and the default left key does nothing for this panel.
    scroll.parent = null;
  }

  protected final void onEnter() {
    graphics = screen.getGraphicsContext();
    if (backBuffer == null) {
      // The backdrop is a copy of the screen with a 16-pixel checkerboard drawn over it with alpha
      // processing on; on screens without alpha support the second square colour is black.
      backBuffer = screen.snapshot();
      final int w = backBuffer.getWidth(), h = backBuffer.getHeight()
              , grid = 16, color1 = ColorTable.colors[1]
              , color2 = screen.supportsAlpha() ? color1 : 0x000000
              , board[] = Canvas.createCheckerboard(grid, grid, color1, color2);

      for (int y = 0; y < h; y += grid)
        for (int x = 0; x < w; x += grid)
          Canvas.drawRGB(backBuffer.getGraphics(), board, 0, grid, x, y, grid, grid, true);
      keyBar = new Canvas(getWidth(), Widget.margin);
      // A revisit after closing lays out again and replays the slide-in on the next frame; phase
      // -1 is left unchanged.
      if (phase > 0) phase = 0;
    }
    ticker.start();
    timer.resume();
  }

  protected final void onExit() {
    ticker.stopAndRelease(true);
    // Stores the pause time in the timer, which onEnter resumes.
    timer.pausedAt = System.currentTimeMillis();
    if (currentPanel != null) currentPanel.resetState();
    if (nextPanel != null) nextPanel.resetState();
    graphics = null;
  }

  public final void run() {
    try {

      lastFullScreen = screen.fullScreen;

      while (ticker.isRunning()) {

        // On a full-screen toggle, the old backdrop is centred vertically on a fresh snapshot; the
        // subtraction binds tighter than the shift, so a 320-pixel snapshot and a 300-pixel
        // backdrop give an offset of 10.
        if (screen.fullScreen != lastFullScreen) {
          lastFullScreen = screen.fullScreen;
          final Image tmp = screen.snapshot();
          tmp.getGraphics().drawImage(backBuffer, 0
                                     , tmp.getHeight() - backBuffer.getHeight() >> 1, 0);         
          backBuffer = tmp;
        }

        // Frames hold the same lock as setState and the panel setters, so a transition never
        // changes halfway through a frame.
        synchronized (this) {
          updateFrame();
        }

        ticker.sleepRemaining(10);
      
      }

      // State 0 means the slide-out finished: the host gets event 1004 with the closed panel, and
      // dropping the backdrop and key bar makes the next onEnter rebuild them.
      if (state == 0) {
        host.enqueue(1004, currentPanel, null);
        setCurrentPanel(null);
        backBuffer = null;
        keyBar = null;
      }

    } catch (Throwable t) {
      // Any error ends the frame loop after its stack trace is printed.
      t.printStackTrace();
    }

  }

  private void updateFrame() {
    int elapsed, delay = 500;

    if (phase == 0) {
      // Centres the panel; in full screen one margin of height is left for the key bar, so height
      // 320, origHeight 160 and margin 20 give originY = (320 - 160 - 20) >> 1 = 70.
      originX = (this.getWidth() - this.origWidth) >> 1;
      originY = (this.getHeight() - this.origHeight - (screen.fullScreen ? Widget.margin : 0)) >> 1;
      this.setState(1);    
    }

    if (phase >= 0) {
      if (state != 0 && state != 2) {
        // delay matches the 500 that every startTween call passes, so elapsed runs from 0 to 500
        // as the timer counts down.
        elapsed = delay - (int)timer.getRemaining();
        boolean reverse = state == 3;
        curX = startX + easeOffset(reverse, deltaX, elapsed, delay);
        curY = startY + easeOffset(reverse, deltaY, elapsed, delay);
        barY = startBarY + easeOffset(reverse, deltaBarY, elapsed, delay);

        // When a move ends, the sliding-in panel becomes current and the old panel's images are
        // released; closing ends in state 0 and every other transition in idle.
        if (timer.isExpired()) {
          if (nextPanel != null) {
            currentPanel.invalidateImages();
            currentPanel = nextPanel;
            nextPanel = null;
            setLabels(currentPanel.parent == null ? null : currentPanel.leftLabel
                    , currentPanel.rightLabel);
          }
          setState((state == 3) ? 0 : 2);
          System.gc();
        }
      } 

      // Painting waits for the layout frame, but the flush runs on every frame.
      paintFrame();
    }
    screen.flushGraphics();
    phase++;
  }

  private void paintFrame() {
    final Graphics g = graphics;
    // translate is relative, so adding the negated current translation moves the origin back to
    // the screen corner.
    g.translate(-g.getTranslateX(),-g.getTranslateY());

    g.drawImage(backBuffer, 0, 0, 0);

    if (state != 0) {
      currentPanel.render(g, curX, curY, origWidth, origHeight);
      if (nextPanel != null) {
        nextPanel.render(g, curX + nextOffsetX, curY + nextOffsetY,
                         origWidth, origHeight);                                                
      }

      // The soft-key bar is drawn only once lastFullScreen has caught up with the mode change,
      // i.e. after the backdrop was rebuilt.
      if (screen.fullScreen && lastFullScreen) {

        final int halfWidth = this.getWidth()>>1;
        final int color26 = ColorTable.colors[26]
                , color12 = ColorTable.colors[12]
                , color13 = ColorTable.colors[13]
                , color14 = ColorTable.colors[14]
                , color15 = ColorTable.colors[15]
                , color25 = ColorTable.colors[25]
                , color21 = ColorTable.colors[21]
                , color22 = ColorTable.colors[22]
                , color23 = ColorTable.colors[23]
                , color24 = ColorTable.colors[24];

        // The left button shows its pressed colours while going back, and the right one while
        // closing; outside state 5 the left text is blank when the panel has no parent or no left
        // label.
        Widget.drawButton(keyBar, true, false, 0, 0, halfWidth, Widget.margin
                            , (state == 5) ? color12 : color21
                            , (state == 5) ? color13 : color22
                            , (state == 5) ? color14 : color23
            , (state == 5) ? color15 : color24
            , (state == 5) ? color26 : color25
            , (state == 5) ? currentPanel.leftLabel   
                           : ((currentPanel.parent == null 
                           || (currentPanel.leftLabel == null)) ? "" 
                              : currentPanel.leftLabel)
            );

        Widget.drawButton(keyBar, true, false, halfWidth, 0, halfWidth, Widget.margin
                            , (state == 3) ? color12 : color21
                            , (state == 3) ? color13 : color22
                            , (state == 3) ? color14 : color23
            , (state == 3) ? color15 : color24
            , (state == 3) ? color26 : color25
            , (state == 3) ? currentPanel.rightLabel 
                           : ((currentPanel.rightLabel == null) ? ""
                               : currentPanel.rightLabel)
            );

        // The bar's y, tweened between the screen height and one margin above it.
        keyBar.draw(g, 0, barY, true);
      }
    }
  }

  protected final void onKeyDown(int keyCode) {
    // Keys are ignored during transitions and while the panel is spinning or showing progress.
    if (state != 2 || currentPanel.spinning || currentPanel.showProgress) return;
    if ((keyCode == 6)
      && (currentPanel.leftLabel != null)) {
        // A custom left label goes to the host as event 1002. The default one means back, and only
        // when there is a parent. Labels are compared by identity, so a localized custom label
        // with the default's text stays custom.
        if (currentPanel.leftLabel != Widget.defaultLeftLabel)
          host.enqueueIfIdle(1002, currentPanel, null);
        else if (currentPanel.parent != null)       
          this.setState(5);
    }
    else if ((keyCode == 7) && (currentPanel.rightLabel != null)) {
      // The default right label closes the display; a custom one goes to the host as event 1003.
      if (currentPanel.rightLabel == Widget.defaultRightLabel)
        this.setState(3);
      else
        host.enqueueIfIdle(1003, currentPanel, null);
    }
    else if (currentPanel.dispatchKey(keyCode)) {                       
      // After a select, a child Widget slides in through state 4, a Callback runs synchronously as
      // event 1000 and the panel it returns is shown, and an item with neither goes to the host as
      // event 1001.
      Object target;
      if ((target = currentPanel.items[currentPanel.selectedIndex].extra) != null) {
        if (target instanceof Widget) {
          this.setState(4);
        }
        else if (target instanceof Callback) {
          final Object[] args = {currentPanel, new Integer(currentPanel.selectedIndex)};
          // This runs only while idle, so showPanel does not wait; a null result closes the
          // display.
          this.showPanel((Widget)host.dispatch(1000, args));
        }
      }
      else {
        final Object[] args = {currentPanel, new Integer(currentPanel.selectedIndex)};
        host.enqueueIfIdle(1001, args, null);
      }
    }
  }

  protected final void onKeyRepeat(int keyCode) {
    // A repeat acts as a fresh press.
    this.onKeyDown(keyCode);
  }

  // Sine easing; the reverse form eases out instead of in.
  final int easeOffset(boolean reverse, int offset, int t, int length) {
    // Maps t from 0..length onto a quarter turn; both forms give 0 at t = 0 and the full offset at
    // t = length. Halfway, the forward form gives 0.71 of the offset and the reverse form, 1 -
    // cos, gives 0.29.
    final double angle = (t * Math.PI / 2) / length;
    return  (int)(reverse ? offset * (1 - Math.sin((Math.PI / 2) + angle))
                          : offset * Math.sin(angle));
  }

  final synchronized void setCurrentPanel(Widget panel) {
    // The outgoing panel's images are released before it is replaced; a panel without a parent
    // gets a null left label.
    if (currentPanel != null) currentPanel.invalidateImages(); 
    currentPanel = panel;
    if (currentPanel != null) {
      currentPanel.onShow();
      setLabels(currentPanel.parent == null ? null : currentPanel.leftLabel
              , currentPanel.rightLabel);
    }
  }

  private synchronized void setNextPanel(Widget panel) {
    if (nextPanel != null) nextPanel.invalidateImages();
    nextPanel = panel;
    if (nextPanel != null) nextPanel.onShow();
  }

  // 0: closed, 1: slide in, 2: idle, 3: slide out, 4/6: move to next panel, 5: back to parent
  private synchronized void setState(int newState) {

    final int width = this.getWidth()
            , height = this.getHeight();

    state = newState;

    switch (state) {
      case 0: ticker.detachCurrent(); break; 

      // The pending panel becomes current and rises from the bottom edge to its origin, while the
      // bar rises one margin into view.
      case 1: this.setCurrentPanel(pendingPanel);
              pendingPanel = null;
              this.startTween(originX, height
                            , originX, originY
                            , height, height - Widget.margin
                            , 500);
              break;

      // Idle snaps the panel exactly to its origin.
      case 2: curX = originX;
              curY = originY;
              break;

      // Slides the panel up until it leaves the top edge and lowers the bar out of view.
      case 3: this.startTween(originX, originY 
                            , originX, -origHeight
                            , height - Widget.margin, height
                            , 500);
              break;

      // State 4 takes the selected item's child and falls through; state 6 uses the panel set by
      // showPanel. Setting parent lets state 5 return here.
      case 4: this.setNextPanel((Widget)currentPanel.items[currentPanel.selectedIndex].extra);
      case 6: nextPanel.parent = currentPanel;
              // The current panel leaves to the left and drops a quarter of its height, while the
              // next panel starts past the right edge and ends at the origin: width 240, origWidth
              // 216 and originX 12 end with curX = -216 and the next panel at -216 + 228 = 12.
              this.startTween(originX, originY
                            , -origWidth, originY + (origHeight >> 2)
                            , height - Widget.margin, height - Widget.margin
                            , 500);
              nextOffsetX = width - originX;
              nextOffsetY = -(origHeight >> 2);
              break;

      // Mirrors the forward move: the parent enters from the left while the current panel leaves
      // to the right and rises a quarter of its height.
      case 5: this.setNextPanel(currentPanel.parent);
              this.startTween(originX, originY 
                            , width, originY - (origHeight >> 2)
                            , height - Widget.margin, height - Widget.margin
                            , 500);
              nextOffsetX = -(width - originX);
              nextOffsetY = origHeight >> 2;
              break;
    }

  }

  private void startTween(int startX, int startY
                        , int endX, int endY
                        , int startBarY, int endBarY
                        , int duration) {
    // Stores distances rather than end points, because updateFrame adds an eased part of each
    // delta to its start.
    this.startX = startX;
    this.startY = startY;
    this.deltaX = endX - startX;
    this.deltaY = endY - startY;
    this.startBarY = startBarY;
    this.deltaBarY = endBarY - startBarY;
    timer.start(duration);
  }

  public static final ChoiceGroup createMenu(String title
                                           , String[] items
                                           , boolean[] enabled
                                           , Object[] childWidgetList) {
    // Types 0, 1 and 2 pass unchanged to ChoiceGroup; only type 1 uses selection flags and only
    // type 2 uses a selected index.
    return createGroup(0
                       , title, items, enabled, null
                       , 0, childWidgetList);
  }

  public static final ChoiceGroup createCheckList(String title
                                                , String[] items
                                                , boolean[] enabled
                                                , boolean[] selection) {
    return createGroup(1
                       , title, items, enabled, selection
                       , 0, null); 
  }

  public static final ChoiceGroup createChoiceList(String title
                                                 , String[] items
                                                 , boolean[] enabled
                                                 , int selected
                                                 , Object[] childWidgetList) {
    return createGroup(2
                       , title, items, enabled, null
                       , selected, childWidgetList);
  }

  private static final ChoiceGroup createGroup(int type
                                               , String title
                                               , String[] items, boolean[] enabled
                                               , boolean[] selection
                                               , int selected
                                               , Object[] childWidgetList) {
    // items is required; each other array is applied only when its length equals items.length and
    // is otherwise ignored.
    if (items == null) throw new IllegalArgumentException();
    final ChoiceGroup group = new ChoiceGroup(title, type);
    group.appendItems(items);
    if (type == 1 && (selection != null)
      && (selection.length == items.length)) {
      group.setSelectedFlags(selection);
    }
    else if (type == 2 && (selected >= 0)
      && (selected < items.length)) {
        group.selectItem(selected);
    }        
    if ((enabled != null) && (enabled.length == items.length)) {
      for (int i = 0; i < enabled.length; i++)
        group.setItemEnabled(i, enabled[i]);
    }
    if ((childWidgetList != null) && (childWidgetList.length == items.length)) {
      for (int i = 0; i < childWidgetList.length; i++) {
        // A null entry, or an object that is neither Widget nor Callback, leaves its item without
        // a target.
        if (childWidgetList[i] == null) continue;
        if (childWidgetList[i] instanceof Widget) {
          final Widget child = (Widget)childWidgetList[i];
          group.setItemChild(i, child);
          // A child without a title takes its item's label.
          if (child.getTitle() == null) child.setTitle(group.getItemLabel(i));
        }
        else if (childWidgetList[i] instanceof Callback) {
          group.setItemCallback(i, (Callback)childWidgetList[i]);
        }
      }
    } 
    return group;
  }

  public static final SliderList createTable(String title
                                           , String[] labels
                                           , boolean[] editable
                                           , int[] values) {
    // values holds four ints per label; the check uses length >> 2, so 9 values with 2 labels pass
    // and the last value is ignored.
    if (labels == null || values == null || values.length >> 2 != labels.length) {
      throw new IllegalArgumentException();
    }
    final SliderList table = new SliderList(title);
    for (int i = 0, j; i < labels.length; i++) {
      j = i << 2;
      // Each group of four goes to addSlider as its second, third, first and fourth int.
      table.addSlider(labels[i], values[j + 1], values[j + 2], values[j], values[j + 3]);
    }
    if (editable != null && editable.length == labels.length) {
      for (int i = 0; i < editable.length; i++)
        table.setItemEnabled(i, editable[i]);
    }
    return table;
  }

}
