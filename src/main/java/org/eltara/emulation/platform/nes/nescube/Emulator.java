/*
 * Builds the NES emulator's application shell on top of a shared game framework: it registers ROM
 * and patch file types, loads the colour table and default presets, and routes menu events to the
 * emulator canvas. The main menu's open, save-slot and tools entries lead to game loading, cheat
 * import and state slots, while the options menu builds widgets from the current NesCanvas and
 * AudioEngine statics. closeScreen writes those statics back, then runs any preset, key layout or
 * instrument set queued by replaceScreen. The widget fields live only while a menu is open;
 * clearMenus drops them. The splash screen is drawn in three steps: drawOverlay, drawBackground,
 * then onPostRender.
 */
package org.eltara.emulation.platform.nes.nescube;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.AudioEngine;
import unnamed.BaseGame;
import unnamed.Canvas;
import unnamed.CacheStore;
import unnamed.ChoiceGroup;
import unnamed.ColorTable;
import unnamed.CubeRenderer;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.Engine;
import unnamed.EmulatorCanvas;
import unnamed.FileNode;
import unnamed.GameScreen;
import unnamed.GzipFileNode;
import unnamed.MemoryMap;
import unnamed.Menu;
import unnamed.NesCanvas;
import unnamed.PakFileSystem;
import unnamed.PropertyList;
import unnamed.RecordStoreFileSystem;
import unnamed.ResourceFileSystem;
import unnamed.ScrollText;
import unnamed.SliderList;
import unnamed.Strings;
import unnamed.Widget;

public class Emulator
extends BaseGame {

   // Default key maps [rotation][layout][key id - 1]: layout 0 turns the keys with the screen,
   // layouts 1 and 2 keep those of rotations 1 and 2. Arrows move, fire and 5 press A.
   private static final char[] keysRotation0 = {0x4040, 0x4080, 0x4100, 0x4200, 0x4004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x4004, 0x4008, 0x8C00, 0x9000, 0x9800, 0x4020, 0x9400, 0x4020, 0x4010, 0x9800, 0x4002, 0x4001, 0x8400, 0x4008, 0x4004, 0x8000, 0x4010, 0x4020, 0x8800};
   private static final char[] keysRotation1 = {0x4100, 0x4200, 0x4080, 0x4040, 0x4004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x4004, 0x4008, 0x8C00, 0x9000, 0x9800, 0x4020, 0x9400, 0x4020, 0x4010, 0x9800, 0x4010, 0x4008, 0x4002, 0x4020, 0x4004, 0x4001, 0x8800, 0x8000, 0x8400};
   private static final char[] keysRotation2 = {0x4200, 0x4100, 0x4040, 0x4080, 0x4004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x4004, 0x4008, 0x8C00, 0x9000, 0x9800, 0x4020, 0x9400, 0x4020, 0x4010, 0x9800, 0x8400, 0x8000, 0x8800, 0x4001, 0x4004, 0x4020, 0x4002, 0x4008, 0x4010};
   private static final char[][][] defaultKeyMaps = {
      {keysRotation0, keysRotation1, keysRotation2},
      {keysRotation1, keysRotation1, keysRotation2},
      {keysRotation2, keysRotation1, keysRotation2}};
   /**
    * Sets of four MIDI programs, one set per four entries; setInstrumentSet reads entry preset*4
    * to preset*4+3, so this table holds sets 0 and 1.
    */
   private static final int[] instrumentSets = {80, 80, 38, 42, 73, 71, 32, 38};
   /**
    * Twelve slots, of which onReady fills indices 0-5 and 7, leaving the rest null; every reader
    * must skip null entries, as invoke does.
    */
   private static String[] extensions;
   private boolean useBackdrop;
   private boolean exitRequested;
   /**
    * Queued menu choice, encoded as 100+preset, 200+key layout or 300+instrument set by
    * replaceScreen and consumed, then reset to 0, by closeScreen.
    */
   private int pendingAction;
   private ChoiceGroup padOptionsItem;
   private SliderList speedItem;
   private ChoiceGroup accuracyItem;
   private SliderList shortcutsItem;
   private ChoiceGroup regionItem;
   private ChoiceGroup soundItem;
   private SliderList instrumentsItem;
   private ChoiceGroup featuresItem;
   private ChoiceGroup listItem;
   private ChoiceGroup startupItem;
   private ChoiceGroup runItem;
   private ChoiceGroup cheatList;
   /**
    * The options widgets below are created when createCurrentScreen builds the options menu, read
    * back in closeScreen, and nulled by clearMenus.
    */
   private final String titleText = (Strings.getString(114)).toUpperCase();
   private final String subtitleText = Strings.getString(115);
   private final int backgroundColor = 12336;
   private final int lightColor = 0xFFFFFF;
   private final int dimColor = 6710886; // normal text color
   private final int highlightColor = 0xFFFF00;
   private final int normalTextColor = 6710886; // normal text color
   private int[] backBuffer;
   private CubeRenderer splash;
   private Font titleFont;
   private Font subtitleFont;

   /**
    * File types must be registered before the settings browser can mount or filter anything, so
    * extensions are set up first. Index 4 also serves as the patch suffix in replaceScreen, and
    * index 7 takes the gzip suffix.
    */
   protected final void onReady() {
      extensions = new String[12];
      extensions[0] = Strings.getString(88);
      extensions[1] = Strings.getString(89);
      extensions[2] = Strings.getString(90);
      extensions[3] = Strings.getString(91);
      extensions[4] = Strings.getString(93);
      extensions[5] = Strings.getString(94);
      extensions[7] = GzipFileNode.EXTENSIONS[0];
      String[] types = new String[1];
      types[0] = Strings.getString(99);
      FileNode[] roots = {
         new RecordStoreFileSystem(),
         new ResourceFileSystem(),
         new PakFileSystem(),
         new GzipFileNode()};
      // The four roots give the browser record-store, bundled-resource, pak and gzip sources in
      // this order.
      settings.configure(extensions, types, true, null, roots);
      gameLoop = new NesCanvas();
      // Alpha support decides both how the colour table is loaded and whether drawOverlay builds a
      // checkerboard backdrop.
      useBackdrop = GameScreen.getInstance().supportsAlpha();
      try {
         String url = Strings.getString(107);
         ColorTable.load(new PropertyList(BaseGame.getDataPak().openFile(url)), useBackdrop);
      } catch (Exception e) {
         ColorTable.load(null, useBackdrop);
      }
      // Preset 0 installs the default key maps for all three rotations and the shared speed and
      // sound layout, so a fresh start has a full configuration.
      applyPreset(0);
   }

   protected final void onLeave() {
      // Only saves when the game renderer is the saved scene, so leaving from a menu or the file
      // browser does not overwrite slot 0.
      if (GameScreen.getInstance().savedScene
         == gameLoop.getRenderer()) {
         ((EmulatorCanvas) gameLoop).saveSlot(0);
      }
   }

   /**
    * Ends the emulator session when the application is unloaded.
    */
   protected final void onUnload() {
      ((EmulatorCanvas) gameLoop).closeSession();
   }

   /**
    * Handles a few event ids itself and passes every event on to super.invoke, except event 2100
    * while a non-zero mapper is loaded, which returns null without delegating.
    */
   public final Object invoke(int eventId, Object arg) {
      FileNode dir, node;
      switch (eventId) {
      case 1200:
         // Only the settings browser triggers this setup; other callers of event 1200 go straight
         // to the base handler.
         if (arg == settings) try {
            int key;
            dir = settings.root.resolveNode((Strings.getString(98)));
            // ensureChild runs before getChild, so the child exists when the text file is written
            // into it.
            dir.ensureChild((Strings.getString(100)));
            node = dir.getChild(Strings.getString(100));
            // The text file names the state file as the hex state key plus the gzip suffix; with
            // key 255 it would hold "ff" followed by the suffix.
            key = getStateKey();
            ResourceFileSystem.writeText((Strings.getString(110)),
               (Integer.toHexString(key)) + GzipFileNode.EXTENSIONS[0], node);
            FileNode store = getDataPak();
            String[] names = store.list();
            for (int i = 0; i < names.length; i++) {
               // Every pak entry is checked against every known suffix after lower-casing, so
               // "GAME.NES" matches a lower-case suffix; null slots in extensions are skipped.
               for (int j = 0; j < extensions.length; j++) {
                  if (extensions[j] != null && names[i].toLowerCase().endsWith(extensions[j])) {
                     settings.root.mount(names[i], store.getPath()
                        + names[i]);
                  }
               }
            }
         } catch (IOException e) {
            // The IOException is rethrown unchecked with only its message, so the cause and stack
            // trace are dropped.
            throw new RuntimeException(e.getMessage());
         }
         break;
      case 2100:
         // While a game with mapper 0 is loaded, the event goes on to the base handler.
         if (MemoryMap.mapperNumber != 0) {
            return null;
         }
         break;
      // Events 2110 and 2111 save and load slot 1, then still reach super.invoke after the break.
      case 2110:
         ((EmulatorCanvas) gameLoop).saveSlot(1);
         break;
      case 2111:
         ((EmulatorCanvas) gameLoop).loadSlot(1);
         break;
      }
      return super.invoke(eventId, arg);
   }

   /**
    * Copies the bundled data pak from the application's resources into the writable resource store
    * under the same name.
    */
   protected final void installDataPak() {
      String name = Strings.getString(102);
      DataReader rs = new DataReader("/" + name);
      try {
         DataWriter w = getResourceStore().openFileForWrite(name);
         w.writeAllAndClose(rs.readAllBytes(4096));
      } catch (IOException e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * Re-applies the localized default command labels and the game renderer's two labels when the
    * language changes.
    */
   protected final void onLocaleChanged() {
      Widget.setDefaultCommands(Strings.getLocalizedString(9),
         Strings.getLocalizedString(8));
      gameLoop.getRenderer().setLabels(Strings.getLocalizedString(13),
         Strings.getLocalizedString(14));
   }

   /**
    * For state keys 1 and 2 on the pending screen, both return the same state-slot store and
    * differ only in the title shown; reload refreshes its contents before display. Anything else
    * yields null.
    */
   protected final Widget pushScreen(Widget screen, int index) {
      if (pendingScreen != null) {
         int key = screen.getStateKey();
         if (key == 1) {
            CacheStore s = ((EmulatorCanvas) gameLoop).getStateSlots();
            s.setTitle(Strings.getLocalizedString(133));
            s.reload();
            return s;
         }
         if (key == 2) {
            CacheStore s = ((EmulatorCanvas) gameLoop).getStateSlots();
            s.setTitle(Strings.getLocalizedString(134));
            s.reload();
            return s;
         }
      }
      return null;
   }

   /**
    * Acts on a choice made in a menu. The settings browser dispatches on its action type;
    * pending-screen menus save, load or reset; options menus only queue an action for closeScreen
    * to apply.
    */
   protected final void replaceScreen(Widget screen, int index) {
      int key;
      DataReader data, data2;
      String name, patchName;
      // The finally block resets the browser even when a case returns early, so cases 4 and 5 also
      // leave it reset.
      if (screen == settings) {
         try {
            switch (settings.getActionType()) {
            case 0:
               ColorTable.load(new PropertyList(settings.openCurrent()), useBackdrop);
               break;
            case 1:
               name = settings.getCurrentName();
               // The folder of the chosen ROM is recorded first, so the status screen can show it.
               NesCanvas.romPath = settings.getFolder().getPath();
               // The patch name replaces the ROM's last suffix with extensions[4]; "mario.nes"
               // becomes "mario" plus that suffix. A name without a dot makes lastIndexOf return
               // -1 and substring throw.
               patchName = (name.substring(0, name.lastIndexOf('.')))
                  + extensions[4];
               data = null;
               data2 = null;
               try {
                  // An out-of-memory or I/O failure is reported through handleError, and the open
                  // call still runs with whichever readers stayed null.
                  data = settings.openCurrent();
                  data2 = settings.getFolder()
                     .hasChild(patchName) ? settings.getFolder()
                           .openFile(patchName) : null;
               } catch (OutOfMemoryError e) {
                  gameLoop.handleError(new Exception((Strings.getLocalizedString(182))));
               } catch (IOException e) {
                  gameLoop.handleError(e);
               }
               // index is overwritten with the action type, 1 here, before being passed to
               // openGameFull.
               index = settings.getActionType();
               ((EmulatorCanvas) gameLoop).openGameFull(name, index,
                  data, patchName, data2);
               break;
            case 2:
               name = settings.getCurrentName();
               NesCanvas.romPath = settings.getFolder().getPath();
               data = null;
               try {
                  data = settings.openCurrent();
               } catch (OutOfMemoryError e) {
                  gameLoop.handleError(new Exception((Strings.getLocalizedString(182))));
               }
               // As in case 1, index becomes the action type, here 2.
               index = settings.getActionType();
               ((EmulatorCanvas) gameLoop).openGame(name, index, data);
               break;
            case 3:
               ((EmulatorCanvas) gameLoop).importPalette(settings.getCurrentName(),
                  settings.openCurrent());
               break;
            // A patch only applies to a loaded game; without one the method returns and no panel
            // is shown.
            case 4:
               if (((EmulatorCanvas) gameLoop).hasGame()) {
                  ((EmulatorCanvas) gameLoop).parsePatchFile(settings.getCurrentName(),
                     settings.openCurrent());
                  break;
               }
               return;
            case 5:
               // Cheat lists are only read for a loaded game on mapper 0; otherwise nothing is
               // parsed and no panel opens.
               if (((EmulatorCanvas) gameLoop).hasGame() && MemoryMap.mapperNumber == 0) {
                  data = settings.openCurrent();
                  cheatList = new ChoiceGroup((Strings.getLocalizedString(138)), 1);
                  String lastEntry = null;
                  // Lines starting with ";" give a cheat title; lines of exactly 6 or 8 characters
                  // are codes. A title becomes an item only when a code follows it, and codes join
                  // the newest item. For ";Lives" then two codes, one item "Lives" holds both.
                  // Codes before any title, and titles with no codes, are dropped.
                  while ((name = data.readLine()) != null) {
                     name = name.trim();
                     if (name.startsWith(";")) {
                        lastEntry = name;
                     } else if (name.length() == 6 || name.length() == 8) {
                        if (lastEntry != null) {
                           // substring(1) strips the leading semicolon from the title.
                           cheatList.appendItem(lastEntry.substring(1), false);
                           cheatList.getItem(cheatList.getItemCount() - 1).data = new Vector();
                           lastEntry = null;
                        }
                        if (cheatList.getItemCount() > 0) {
                           ((Vector) cheatList.getItem(cheatList.getItemCount() - 1).data).addElement(name);
                        }
                     }
                  }
                  data.close();
                  // The panel only opens when at least one titled cheat was read.
                  if (cheatList.getItemCount() > 0) {
                     screenManager.showPanel(cheatList);
                  }
               }
               return;
            }
            screenManager.showPanel(null);
         } finally {
            settings.reset();
         }
         return;
      } else if (pendingScreen != null) {
         key = screen.getStateKey();
         // Masking off the low four bits groups keys 16-31 as save and 32-47 as load, with index
         // as slot; key 18 gives 18 & ~15 = 16, so it saves into slot index.
         if ((key & ~15) == 16) {
            ((EmulatorCanvas) gameLoop).saveSlot(index);
         } else if ((key & ~15) == 32) {
            ((EmulatorCanvas) gameLoop).loadSlot(index);
         } else if (key == 3) {
            gameLoop.reset(0);
         }
         // Game view (67) closes too; closeScreen then calls open menu, as for Pause (65)
         screenManager.showPanel(null);
         return;
      }
      // Options choices are only queued here; closeScreen applies them after all widget values
      // have been written back.
      if (currentScreen != null) {
         key = screen.getStateKey();
         // Keys 0-4 queue a preset, 560-562 a key layout and 1040-1041 an instrument set; index 2
         // under key 560 gives 202, later restoreKeyMap layout 2.
         if (key >= 0 && key <= 4) {
            pendingAction = index + 100;
         } else if (key >= 560 && key <= 562) {
            pendingAction = index + 200;
         } else if (key >= 1040 && key <= 1041) {
            pendingAction = index + 300;
         }
         screenManager.showPanel(null);
      }
   }

   /**
    * On the pending screen, keys 80 and 1056 go back one step instead of opening anything.
    */
   protected final void showScreen(Widget screen) {
      if (pendingScreen != null) {
         switch (screen.getStateKey()) {
         case 80:
         case 1056:
            screenManager.goBack();
            break;
         }
         return;
      }
      if (currentScreen != null) {
         int key = screen.getStateKey();
      }
   }

   /**
    * Key 80 flags the exit that closeScreen performs after clearing menus; key 1056 purges the
    * state slots. Both close the panel.
    */
   protected final void hideScreen(Widget screen) {
      if (pendingScreen != null) {
         switch (screen.getStateKey()) {
         case 80:
            exitRequested = true;
            break;
         case 1056:
            ((EmulatorCanvas) gameLoop).getStateSlots().purge();
            break;
         }
         screenManager.showPanel(null);
         return;
      }
      if (currentScreen != null) {
         int key = screen.getStateKey();
      }
   }

   /**
    * Leaving the options menu copies every widget's state back into the emulator and audio
    * statics, which requires that createCurrentScreen built all of them; pending action then runs
    * last, so a preset or layout overrides the values just copied.
    */
   protected final void closeScreen(Widget sm) {
      if (currentScreen != null) {
         EmulatorCanvas.applySettings();
         EmulatorCanvas.applyKeyMapChanges(getActionFlags());
         NesCanvas.swapPadButtons = padOptionsItem.isItemSelected(0);
         NesCanvas.fastTurbo = padOptionsItem.isItemSelected(1);
         NesCanvas.frameSkip = speedItem.getValue(0);
         NesCanvas.speedDivisor = speedItem.getValue(1);
         NesCanvas.accurateSpriteHit = accuracyItem.isItemSelected(0);
         NesCanvas.clipLeftEdge = accuracyItem.isItemSelected(1);
         NesCanvas.clipTopEdge = accuracyItem.isItemSelected(2);
         NesCanvas.interlace = shortcutsItem.getValue(0);
         NesCanvas.idleSkip = shortcutsItem.getValue(1);
         NesCanvas.regionOverride = regionItem.getSelectedIndex();
         NesCanvas.soundEnabled = soundItem.isItemSelected(0);
         NesCanvas.fullAudio = soundItem.isItemSelected(1);
         AudioEngine.highSampleRate = soundItem.isItemSelected(2);
         // The first instrument row sets both program 6 and program 7 to the same value; program 9
         // is left unchanged here.
         AudioEngine.program6 = AudioEngine.program7 = instrumentsItem.getValue(0);
         AudioEngine.program8 = instrumentsItem.getValue(1);
         AudioEngine.enableCh1 = featuresItem.isItemSelected(0);
         AudioEngine.enableCh2 = featuresItem.isItemSelected(1);
         AudioEngine.enableCh3 = featuresItem.isItemSelected(2);
         AudioEngine.enableCh4 = featuresItem.isItemSelected(3);
         AudioEngine.enableCh5 = featuresItem.isItemSelected(4);
         setLocale(listItem.getSelectedIndex());
         NesCanvas.resumeGame = startupItem.isItemSelected(0);
         NesCanvas.perGameSetup = startupItem.isItemSelected(1);
         NesCanvas.autoPatch = startupItem.isItemSelected(2);
         settings.setEnabled(runItem.isItemSelected(0));
         // Tests run from the highest range down, since a value of 300+ also passes the >= 200 and
         // >= 100 tests.
         if (pendingAction >= 300) {
            setInstrumentSet(pendingAction - 300);
         } else if (pendingAction >= 200) {
            EmulatorCanvas.restoreKeyMap(defaultKeyMaps, pendingAction - 200);
         } else if (pendingAction >= 100) {
            applyPreset(pendingAction - 100);
         }
         pendingAction = 0;
      } else if (pendingScreen != null) {
         // Each checked cheat adds every code stored under its title.
         if (sm == cheatList) {
            for (int i = 0; i < cheatList.getItemCount(); i++) {
               if (cheatList.isItemSelected(i)) {
                  Vector patches = (Vector) cheatList.getItem(i).data;
                  for (int j = 0; j < patches.size(); j++) {
                     ((NesCanvas) gameLoop).addCheatCode((String) patches.elementAt(j));
                  }
               }
            }
         }
         // On keys 65 and 67, if item 1 is enabled the menus are cleared and the in-game menu
         // reopens instead of resuming the game.
         if (sm.getStateKey() == 65 || sm.getStateKey() == 67) {
            if (sm.isItemEnabled(1)) {
               clearMenus();
               gameLoop.openMenu();
               return;
            }
         }
      }
      clearMenus();
      // The exit requested in hideScreen is honoured only after clearMenus, so the app is
      // destroyed with no menu state left.
      if (exitRequested) {
         destroyApp(false);
         return;
      }
      gameLoop.tick();
   }

   /**
    * Drops both screens and every widget reference, and clears the canvas's settings and buffers,
    * so the next menu is rebuilt from current values.
    */
   private void clearMenus() {
      currentScreen = null;
      pendingScreen = null;
      EmulatorCanvas.clearSettings();
      EmulatorCanvas.clearBuffers();
      padOptionsItem = null;
      speedItem = null;
      accuracyItem = null;
      shortcutsItem = null;
      regionItem = null;
      soundItem = null;
      instrumentsItem = null;
      featuresItem = null;
      listItem = null;
      startupItem = null;
      runItem = null;
      cheatList = null;
   }

   /**
    * Every preset first resets the speed divisor to 100. Preset 0 also reloads keys, instruments,
    * screen and startup defaults and then, like preset 2, falls through to the shared speed and
    * sound layout after the switch. Presets 1, 3 and 4 set their own layout and return; other
    * values change nothing else.
    */
   private void applyPreset(int preset) {
      NesCanvas.speedDivisor = 100;
      switch (preset) {
         case 0:
            // Each copy needs Menu.keyCount to be at most 30, the length of each key table; layout
            // 0 is the default for each rotation.
            System.arraycopy(defaultKeyMaps[0][0], 0,
               NesCanvas.getKeyMap(0), 0, Menu.keyCount);
            System.arraycopy(defaultKeyMaps[1][0], 0,
               NesCanvas.getKeyMap(1), 0, Menu.keyCount);
            System.arraycopy(defaultKeyMaps[2][0], 0,
               NesCanvas.getKeyMap(2), 0, Menu.keyCount);
            setInstrumentSet(0);
            GameScreen.getInstance().setKeepLit(false);
            Menu.reset();
            Menu.setEnabled(true);
            flipEnabled = true;
            tiltEnabled = false;
            NesCanvas.clipTopEdge = false;
            NesCanvas.soundEnabled = false;
            NesCanvas.perGameSetup = false;
            NesCanvas.resumeGame = false;
            NesCanvas.autoPatch = false;
            NesCanvas.followPan = false;
            NesCanvas.regionOverride = 0;
            NesCanvas.pendingFlags = '\0';
            NesCanvas.swapPadButtons = false;
            NesCanvas.fastTurbo = false;
            break;
         case 1:
            NesCanvas.accurateSpriteHit = false;
            NesCanvas.clipLeftEdge = true;
            NesCanvas.frameSkip = 6;
            NesCanvas.interlace = 2;
            NesCanvas.idleSkip = 2;
            NesCanvas.fullAudio = false;
            AudioEngine.enableCh1 = true;
            AudioEngine.enableCh2 = true;
            AudioEngine.enableCh3 = true;
            AudioEngine.enableCh4 = false;
            AudioEngine.enableCh5 = false;
            AudioEngine.highSampleRate = false;
            GameScreen.getInstance().setFullScreenMode(false);
            return;
         case 2:
            break;
         case 3:
            NesCanvas.accurateSpriteHit = false;
            NesCanvas.clipLeftEdge = false;
            NesCanvas.frameSkip = 2;
            NesCanvas.interlace = 0;
            NesCanvas.idleSkip = 1;
            NesCanvas.fullAudio = false;
            AudioEngine.enableCh1 = true;
            AudioEngine.enableCh2 = true;
            AudioEngine.enableCh3 = true;
            AudioEngine.enableCh4 = true;
            AudioEngine.enableCh5 = true;
            AudioEngine.highSampleRate = false;
            GameScreen.getInstance().setFullScreenMode(true);
            return;
         case 4:
            NesCanvas.accurateSpriteHit = true;
            NesCanvas.clipLeftEdge = false;
            NesCanvas.frameSkip = 0;
            NesCanvas.interlace = 0;
            NesCanvas.idleSkip = 0;
            NesCanvas.fullAudio = true;
            AudioEngine.enableCh1 = true;
            AudioEngine.enableCh2 = true;
            AudioEngine.enableCh3 = true;
            AudioEngine.enableCh4 = true;
            AudioEngine.enableCh5 = true;
            AudioEngine.highSampleRate = true;
            GameScreen.getInstance().setFullScreenMode(true);
            return;
         default:
            return;
      }
      // presets 0 and 2 share this layout
      NesCanvas.accurateSpriteHit = false;
      NesCanvas.clipLeftEdge = false;
      NesCanvas.frameSkip = 4;
      NesCanvas.interlace = 1;
      NesCanvas.idleSkip = 2;
      NesCanvas.fullAudio = false;
      AudioEngine.enableCh1 = true;
      AudioEngine.enableCh2 = true;
      AudioEngine.enableCh3 = true;
      AudioEngine.enableCh4 = false;
      AudioEngine.enableCh5 = false;
      AudioEngine.highSampleRate = false;
      GameScreen.getInstance().setFullScreenMode(true);
   }

   /**
    * Shifting left by two picks four consecutive programs; preset 1 gives base 4 and programs 73,
    * 71, 32 and 38.
    */
   private void setInstrumentSet(int preset) {
      int base = preset << 2;
      AudioEngine.program6 = instrumentSets[base];
      AudioEngine.program7 = instrumentSets[base + 1];
      AudioEngine.program8 = instrumentSets[base + 2];
      AudioEngine.program9 = instrumentSets[base + 3];
   }

   /**
    * The six labels pair with six entries; the two save-slot entries need canSave and the fourth
    * needs a loaded game.
    */
   protected final Widget createMainScreen() {
      boolean hasGame = ((EmulatorCanvas) gameLoop).hasGame();
      boolean canLoad = ((EmulatorCanvas) gameLoop).canSave();
      return Engine.createMenu(
         (Strings.getLocalizedString(3)),
         (Strings.getLocalizedRange(132, 137)),
         new boolean[]{true, canLoad, canLoad, hasGame, true, true},
         new Object[]{settings, this, this, null,
         createToolsMenu(), createInfoScreen((Strings.getLocalizedString(159)))});
   }

   /**
    * Building every submenu eagerly creates all the widget fields that closeScreen later reads.
    */
   protected final Widget createCurrentScreen() {
      return Engine.createMenu(
         (Strings.getLocalizedString(2)),
         (Strings.getLocalizedRange(15, 20)),
         null,
         new Object[]{
      createPresetsMenu(),
      EmulatorCanvas.buildSettingsForm(),
      createKeysMenu(),
      createVideoMenu(),
      createSoundMenu(),
      createSystemMenu()});
   }

   private Widget createPresetsMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(21, 25)),
         (boolean[]) null,
         (Object[]) null);
   }

   private Widget createKeysMenu() {
      String[] types = (Strings.getLocalizedRange(54, 58));
      Object[] items = new Object[5];
      items[0] = EmulatorCanvas.buildSummaryForm();
      // The ten action labels pair with the ten flags from getActionFlags.
      items[1] = EmulatorCanvas.buildSetupForm(
         (Strings.getLocalizedRange(64, 73)),
         getActionFlags());
      items[2] = createPadOptionsItem();
      items[3] = createLayoutsMenu();
      items[4] = EmulatorCanvas.buildSummary(
         (Strings.getLocalizedRange(64, 73)),
         getActionFlags());
      return Engine.createMenu(null, types, null, items);
   }

   private Widget createVideoMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(86, 89)),
         null,
         new Object[]{createSpeedItem(),
         createAccuracyItem(),
         createShortcutsItem(),
         createRegionItem()});
   }

   private Widget createSoundMenu() {
      return Engine.createMenu(
         null,
         (Strings.getLocalizedRange(108, 110)),
         null,
         new Object[]{
            createSoundItem(),
            createInstrumentSetsMenu(),
            createFeaturesItem()});
   }

   private Widget createSystemMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(125, 127)),
         null,
         new Object[]{createListItem(),
         createStartupItem(),
         createRunItem()});
   }

   protected final Widget createScreen(int index) {
      return EmulatorCanvas.buildOptionForm(
         (Strings.getLocalizedRange(64, 73)), getActionFlags(), index);
   }

   private Widget createPadOptionsItem() {
      padOptionsItem = Engine.createCheckList(null,
         Strings.getLocalizedRange(81, 82),
         null,
         new boolean[]{
            NesCanvas.swapPadButtons,
            NesCanvas.fastTurbo});
      return padOptionsItem;
   }

   /**
    * Under rotation 1, layout 0 already uses the rotation-1 keys, so layout 1 would repeat it and
    * is disabled; the same holds for layout 2 under rotation 2.
    */
   private Widget createLayoutsMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(83, 85)),
         new boolean[]{
            true,
            Menu.getRotation() != 1,
            Menu.getRotation() != 2},
         (Object[]) null);
   }

   /**
    * Ten single-bit flags, bit 0 through bit 9, one per action label.
    */
   private int[] getActionFlags() {
      return new int[]{0x001, 0x002, 0x004, 0x008, 0x010, 0x020, 0x040, 0x080, 0x100, 0x200};
   }

   /**
    * Each row starts with the current setting, which closeScreen reads back by row index; the
    * first row gets labels at values 0 and 4.
    */
   private Widget createSpeedItem() {
      speedItem = Engine.createTable(null,
         (Strings.getLocalizedRange(90, 91)),
         null,
         new int[]{
      NesCanvas.frameSkip, 0, 9, 1,
      NesCanvas.speedDivisor, 25, 100, 5
   });
      speedItem.setLabels(0,
         (Strings.getLocalizedRange(100, 101)),
         new int[]{0, 4});
      return speedItem;
   }

   private Widget createAccuracyItem() {
      accuracyItem = Engine.createCheckList(null,
         (Strings.getLocalizedRange(92, 94)),
         null,
         new boolean[]{
            NesCanvas.accurateSpriteHit,
            NesCanvas.clipLeftEdge,
            NesCanvas.clipTopEdge});
      return accuracyItem;
   }

   private Widget createShortcutsItem() {
      shortcutsItem = Engine.createTable(null,
         (Strings.getLocalizedRange(95, 96)),
         null,
         new int[]{
      NesCanvas.interlace, 0, 2, 1,
      NesCanvas.idleSkip, 0, 2, 1
   });
      shortcutsItem.setLabels(0,
         (Strings.getLocalizedRange(102, 104)),
         null);
      shortcutsItem.setLabels(1,
         (Strings.getLocalizedRange(105, 107)),
         null);
      return shortcutsItem;
   }

   private Widget createRegionItem() {
      regionItem = Engine.createChoiceList(null,
         (Strings.getLocalizedRange(97, 99)),
         null,
         NesCanvas.regionOverride,
         null);
      return regionItem;
   }

   /**
    * The first option can only be used when MIDI is ready.
    */
   private Widget createSoundItem() {
      soundItem = Engine.createCheckList(
         null,
         (Strings.getLocalizedRange(111, 113)),
         new boolean[]{NesCanvas.isMidiReady(), true, true},
         new boolean[]{
            NesCanvas.soundEnabled,
            NesCanvas.fullAudio,
            AudioEngine.highSampleRate});
      return soundItem;
   }

   private Widget createInstrumentSetsMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(114, 116)),
         null,
         new Object[]{null, null, createInstrumentsItem()});
   }

   private Widget createInstrumentsItem() {
      instrumentsItem = Engine.createTable(
         (Strings.getLocalizedString(117)),
         (Strings.getLocalizedRange(118, 119)),
         null,
         new int[]{
      AudioEngine.program6, 0, 127, 1,
      AudioEngine.program8, 0, 127, 1
   });
      return instrumentsItem;
   }

   private Widget createFeaturesItem() {
      featuresItem = Engine.createCheckList(null,
         (Strings.getLocalizedRange(120, 124)),
         null,
         new boolean[]{
            AudioEngine.enableCh1,
            AudioEngine.enableCh2,
            AudioEngine.enableCh3,
            AudioEngine.enableCh4,
            AudioEngine.enableCh5});
      return featuresItem;
   }

   /**
    * One entry per locale, with the current one preselected; closeScreen passes the chosen index
    * to setLocale.
    */
   private Widget createListItem() {
      listItem = new ChoiceGroup(null, 2);
      int len = Strings.localeCount;
      for (int i = 0; i < len; i++) {
         listItem.appendItem(Strings.getLocaleName(i), false);
      }
      listItem.selectItem(localeIndex);
      return listItem;
   }

   private Widget createStartupItem() {
      startupItem = Engine.createCheckList(null,
         (Strings.getLocalizedRange(128, 130)),
         null,
         new boolean[]{
            NesCanvas.resumeGame,
            NesCanvas.perGameSetup,
            NesCanvas.autoPatch});
      return startupItem;
   }

   private Widget createRunItem() {
      runItem = Engine.createCheckList(
         null,
         (Strings.getLocalizedRange(131, 131)),
         null,
         new boolean[]{settings.isEnabled()});
      return runItem;
   }

   /**
    * The second entry needs an editable game on mapper 0.
    */
   private Widget createToolsMenu() {
      return Engine.createMenu(null,
         new String[]{
      (Strings.getLocalizedString(139)),
      (Strings.getLocalizedString(140)),
      (Strings.getLocalizedString(143)),
      (Strings.getLocalizedString(144))
   },
         new boolean[]{true, ((EmulatorCanvas) gameLoop).canEdit() && MemoryMap.mapperNumber == 0, true, true},
         new Object[]{
      createInfoMenu(),
      null,
      createInfoScreen((Strings.getLocalizedString(158))),
      null});
   }

   private Widget createInfoMenu() {
      return Engine.createMenu(null,
         (Strings.getLocalizedRange(145, 147)),
         new boolean[]{((EmulatorCanvas) gameLoop).hasGame(), true, true},
         new Object[]{createStatusInfo(), createAboutInfo(), buildInfoScreen()});
   }

   private Widget createStatusInfo() {
      ScrollText text = new ScrollText(null);
      if (((EmulatorCanvas) gameLoop).hasGame()) {
         text.setText((Strings.getString(126)), NesCanvas.loadingName);
         if (MemoryMap.mapperNumber < 0) {
            text.setText((Strings.getString(169)), MemoryMap.NSF_SONGNAME_STRING);
            text.setText((Strings.getString(170)), MemoryMap.NSF_ARTISTNAME_STRING);
            text.setText((Strings.getString(171)), MemoryMap.NSF_COPYRIGHT_STRING);
            text.setText((Strings.getString(172)),
               Integer.toString(MemoryMap.songCount));
         } else {
            text.setText((Strings.getString(127)), "#"
               + MemoryMap.mapperNumber + " (" + MemoryMap.getMapperName(MemoryMap.mapperNumber) + ")");
            String mirror = Strings.getString(MemoryMap.fourScreenMode ? 129 : MemoryMap.verticalMirroring ? 130 : 131);
            text.setText((Strings.getString(128)), mirror);
            text.setText((Strings.getString(132)), (MemoryMap.prgBankCount8k << 3)
               + Strings.getString(125));
            if (MemoryMap.chrBankCount1k > 0) {
               text.setText((Strings.getString(133)), MemoryMap.chrBankCount1k + Strings.getString(125));
            }
            text.setText((Strings.getString(135)), describeBoolean(MemoryMap.hasBattery));
            text.setText((Strings.getString(136)), describeBoolean(MemoryMap.trainer != null));
         }
         text.setText((Strings.getString(137)), NesCanvas.romPath);
      }
      return text;
   }

   private Widget createAboutInfo() {
      ScrollText text = new ScrollText(null);
      text.setText(appName + " " + majorVersion + '.'
         + minorVersion + ' ' + edition, Strings.getLocalizedString(148));
      text.setText(Strings.getLocalizedString(149),
         Strings.formatString(138, "1.2") + "; "
         + Strings.formatString(139, "2.0") + "; "
         + Strings.formatString(140, "1.2") + "; "
         + Strings.formatString(142, "2.0") + "; "
         + Strings.formatString(143, "2.0"));
      String name;
      StringBuffer buffer = new StringBuffer();
      // Lists every mapper number from 0 to 255 that has a name, one per line.
      for (int i = 0; i < 0x100; i++) {
         if ((name = MemoryMap.getMapperName(i)) != null) {
            buffer.append('#').append(i).append(' ').append(name).append('\n');
         }
      }
      text.setText(Strings.getLocalizedString(150), buffer.toString());
      text.setText(Strings.getLocalizedString(151), Strings.getLocalizedString(152));
      text.setText(Strings.getLocalizedString(153), Strings.getLocalizedString(154));
      text.setText(Strings.getLocalizedString(155), Strings.getLocalizedString(156));
      text.setText(Strings.getLocalizedString(157), "");
      return text;
   }

   /**
    * Writes the state file, then the global config, then a per-game config named after the current
    * file when per-game setup is on. Any exception ends the method quietly, and later files are
    * not written.
    */
   protected final void saveSettings() {
      int key = getStateKey();
      String stateExt = Strings.getString(85);
      String configExt = Strings.getString(86);
      try {
         String path = Integer.toHexString(key) + stateExt;
         DataWriter file = getResourceStore().openFileForWrite(path);
         saveState(true, file);
         file.close();
         path = Integer.toHexString(key) + configExt;
         file = getResourceStore().openFileForWrite(path);
         saveState(false, file);
         file.close();
         if (((EmulatorCanvas) gameLoop).hasGame() && EmulatorCanvas.perGameSetup) {
            file = getResourceStore().openFileForWrite(
               EmulatorCanvas.currentFile + configExt);
            saveState(false, file);
            file.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reads the state file, then the per-game config if enabled and present, else the global one.
    * If the state file cannot be opened, the config is not loaded either.
    */
   protected final void loadSettings() {
      int key = getStateKey();
      String stateExt = Strings.getString(85);
      String configExt = Strings.getString(86);
      try {
         DataReader file;
         String path = Integer.toHexString(key) + stateExt;
         file = getResourceStore().openFile(path);
         loadState(true, file);
         file.close();
         if (EmulatorCanvas.perGameSetup && getResourceStore().hasChild(EmulatorCanvas.currentFile
            + configExt)) {
            file = getResourceStore().openFile(
               EmulatorCanvas.currentFile + configExt);
         } else {
            path = Integer.toHexString(key) + configExt;
            file = getResourceStore().openFile(path);
         }
         loadState(false, file);
         file.close();
      } catch (Exception e) {
      }
   }

   /**
    * Must run before drawBackground, which draws the backBuffer built here; the cube splash is
    * loaded only once and reused on later calls.
    */
   protected final boolean drawOverlay(Graphics graphics, int width, int height) {
      if (useBackdrop) {
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(0, 0, width, height);
         backBuffer = Canvas.createCheckerboard(width, height, 0x20000000, -16764880);
      }

      titleFont = Font.getFont(32, 1, 16);
      subtitleFont = Font.getFont(32, 0, 8);

      try {
         String name;
         DataReader data;
         byte[] cubeData;
         if (supportsCube() && splash == null) {
            name = Strings.getString(106);
            data = BaseGame.getDataPak().openFile(name);
            cubeData = data.readAllBytes(4096);
            splash = new CubeRenderer(cubeData, useBackdrop ? 0xffffffff : backgroundColor);
         }
      } catch (IOException ioe) {
         throw new RuntimeException(ioe.getMessage());
      }
      return true;
   }

   /**
    * The title sits a quarter of the height above the centre and the subtitle a quarter below; at
    * height 320 they go to y 80 and 240.
    */
   protected final void drawBackground(Graphics graphics, int width, int height) {
      if (useBackdrop) {
         graphics.drawRGB(backBuffer, 0, width, 0, 0, width, height, true);
      }
      if (splash == null) {
         graphics.setColor(backgroundColor);
         graphics.fillRect(0, 0, width, height);
      } else {
         splash.draw(graphics);
      }
      int centerY = height >> 1;
      int centerX = width >> 1;

      drawOutlinedText(graphics, titleText, centerX, centerY - (height >> 2), titleFont,
         normalTextColor, lightColor,
         Graphics.HCENTER | Graphics.BASELINE);
      drawOutlinedText(graphics, subtitleText, centerX, centerY + (height >> 2), subtitleFont,
         normalTextColor, highlightColor,
         Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * Releases the backdrop and fonts after drawing; drawOverlay must run again before the next
    * drawBackground.
    */
   protected final void onPostRender() {
      backBuffer = null;
      subtitleFont = null;
      titleFont = null;
   }

   /**
    * Four copies offset by one pixel left, right, up and down in the outline colour, then the fill
    * colour on top, give a one-pixel outline.
    */
   private void drawOutlinedText(Graphics graphics, String text, int x, int y, Font font, int outlineColor, int fillColor, int anchor) {
      graphics.setFont(font);
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(fillColor);
      graphics.drawString(text, x, y, anchor);
   }
}
