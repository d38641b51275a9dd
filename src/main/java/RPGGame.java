/*
 * Runs the game on a full-screen canvas. start makes the single canvas and a thread whose run
 * boots the game, then updates and redraws a frame, sleeping 40 ms after each, until shutdown
 * clears running. Each key press becomes a command code in Input.command, which the world update
 * reads, and a release clears it. A save writes story progress, position, map and hero figures as
 * length-prefixed ints to one record of the "save" record store. loadGame reads them back in the
 * same order and hands the position to the next update through Input.saveSlots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's full-screen canvas, its frame loop, and the static facade the other classes use.
public final class RPGGame extends GameCanvas implements Runnable {
  public static MIDlet instance;
  public static Graphics graphics;
  public static RPGGame canvas;
  public static int difficulty;
  public static boolean mapLoading;
  /**
   * Set while the canvas is hidden or the MIDlet paused, and cleared when the canvas is shown or
   * the MIDlet restarted.
   */
  public static boolean suspended;
  /**
   * saveGame clears this whether or not its write succeeded.
   */
  public static boolean quitAfterSave;
  public static int moveCount;
  /**
   * Set only at the end of boot, so the loop in run starts after everything is loaded; shutdown
   * clears it.
   */
  private static boolean running;
  private static final String SAVE_STORE = "save";
  // key code, command code
  private static final int[] KEY_COMMANDS = {
    KEY_NUM2, 3, KEY_NUM8, 4, KEY_NUM4, 1, KEY_NUM6, 2, KEY_NUM5, 7,
    KEY_NUM0, 9, KEY_STAR, 10, KEY_NUM1, 12, KEY_NUM3, 13, KEY_POUND, 5
  };
  // game action, command code
  private static final int[] ACTION_COMMANDS = {UP, 3, DOWN, 4, LEFT, 1, RIGHT, 2, FIRE, 7};

  RPGGame() {
    // Passing false keeps key events flowing to keyPressed and keyReleased, which are the game's
    // only input path.
    super(false);
    setFullScreenMode(true);
  }

  public static void start(MIDlet midlet) {
    instance = midlet;
    canvas = new RPGGame();
    Display.getDisplay(midlet).setCurrent(canvas);
    new Thread(canvas).start();
  }

  public void run() {
    boot();
    while (running) {
      frame();
      // The sleep follows each frame, so the loop runs at most about 25 frames a second, and fewer
      // when a frame itself takes time.
      pause(40L);
    }
  }

  // The start-up order of the game: screen, fonts, settings, sound, art, then the main menu
  static void boot() {
    graphics = canvas.getGraphics();
    GameWorld.screenWidth = canvas.getWidth();
    GameWorld.screenHeight = canvas.getHeight();
    GameWorld.font = new Font2(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    GameWorld.smallFont = new Font2(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    GameWorld.loadSettings();
    BattleController.initSound();
    GameWorld.panelFill = BattleController.loadImage("panel");
    GameWorld.logoImage = BattleController.loadImage("logo");
    GameWorld.cursorSprite = BattleController.loadSheet(700);
    // The dialog icons are cut from sheet 700, the same sheet as the cursor, so that sheet must be
    // loaded first.
    GameWorld.dialogIcons = loadSprites(700, false, GameWorld.cursorSprite, null);
    // A save counts as present when record 1 of the store can be read; any failure there leaves
    // the flag false.
    GameWorld.hasSaveSlot = readSave() != null;
    // The loading flag stays set only while the world and the hero are initialised.
    GameWorld.loading = true;
    GameWorld.init();
    GameController.initGame();
    GameWorld.loading = false;
    // State 8 is the main menu, the state the menu tests expect after returning from a sub-screen.
    GameWorld.gameState = 8;
    GameWorld.menuDirty = true;
    GameWorld.playMusic(38, -1);
    running = true;
  }

  static void frame() {
    GameWorld.update();
    // Drawing follows the update, so each frame shows the state that update just produced.
    canvas.refresh();
  }

  public void refresh() {
    GameWorld.render();
    flushGraphics();
  }

  protected void keyPressed(int key) {
    int command = -1;
    // Soft keys are matched by raw key code before anything else, against two codes per side held
    // in Input.
    if (key == Input.leftKey || key == Input.leftKeyAlt) {
      command = 8;
    } else if (key == Input.rightKey || key == Input.rightKeyAlt) {
      command = 6;
    } else {
      // Digit keys are looked up first, and the game action only for keys without a digit mapping.
      // For example, KEY_NUM2 gives 3 (up), and a key that is not a digit but maps to the UP
      // action also gives 3.
      command = commandFor(KEY_COMMANDS, key);
      if (command == -1) {
        command = commandFor(ACTION_COMMANDS, getGameAction(key));
      }
    }
    // Only one command is held at a time, so a later press replaces an earlier one.
    Input.command = command;
  }

  // The command paired with `code` in a table of (code, command) pairs, or -1
  private static int commandFor(int[] pairs, int code) {
    // The table alternates a code at even indices with its command at the next odd index. For
    // example, commandFor(KEY_COMMANDS, KEY_NUM5) matches at i = 8 and returns 7.
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i] == code) {
        return pairs[i + 1];
      }
    }
    return -1;
  }

  protected void keyReleased(int key) {
    // Any release clears the command, even when another key is still held down.
    Input.command = -1;
  }

  protected void hideNotify() {
    suspended = true;
  }

  protected void showNotify() {
    suspended = false;
  }

  // Reads sprite set `id`: from /res/<id>.spr over `sheet`, or, for a map block, from the map
  // stream over /res/<id>.png. Layout: short regions, each x y w h; short sprites, each
  // short frames + frame regions, short layers + int layer values, byte offsets flag (+ x and y per frame).
  public static Sprite[] loadSprites(int id, boolean fromStream, ImageHolder sheet, DataInputStream stream) {
    // Any failure, such as a missing resource or a stream that ends early, makes the whole set
    // null.
    try {
      // For a map block the caller supplies the stream and the sheet comes from the id; otherwise
      // the sheet is supplied and the stream is opened from the resource.
      if (fromStream) {
        sheet = BattleController.loadSheet(id);
      } else {
        stream = new DataInputStream(instance.getClass().getResourceAsStream("/res/" + id + ".spr"));
      }
      // All sprites of the set share this one TileSet, whose regions their frame indices refer to.
      TileSet tileSet = new TileSet();
      tileSet.imageHolder = sheet;
      int regions = stream.readShort();
      tileSet.srcX = new int[regions];
      tileSet.srcY = new int[regions];
      tileSet.regionWidth = new int[regions];
      tileSet.regionHeight = new int[regions];
      for (int i = 0; i < regions; i++) {
        tileSet.srcX[i] = stream.readShort();
        tileSet.srcY[i] = stream.readShort();
        tileSet.regionWidth[i] = stream.readShort();
        tileSet.regionHeight[i] = stream.readShort();
      }
      Sprite[] sprites = new Sprite[stream.readShort()];
      for (int i = 0; i < sprites.length; i++) {
        Sprite sprite = new Sprite();
        sprite.tileSet = tileSet;
        sprite.tileSetId = id;
        // Each sprite is stored as a frame count followed by that many region indices, read as
        // signed shorts.
        sprite.frameIndices = readShorts(stream, stream.readShort());
        int layers = stream.readShort();
        // A count of zero or less leaves extraIds null.
        if (layers > 0) {
          sprite.extraIds = new int[layers];
          for (int layer = 0; layer < layers; layer++) {
            sprite.extraIds[layer] = stream.readInt();
          }
        }
        // A non-zero flag is followed by one x and then one y offset per frame; otherwise both
        // offset arrays stay null.
        if (stream.readByte() != 0) {
          sprite.offsetX = readShorts(stream, sprite.frameIndices.length);
          sprite.offsetY = readShorts(stream, sprite.frameIndices.length);
        }
        sprites[i] = sprite;
      }
      // A caller's stream is left open so it can keep reading past this sprite block.
      if (!fromStream) {
        stream.close();
      }
      return sprites;
    } catch (Exception e) {
      return null;
    }
  }

  private static int[] readShorts(DataInputStream stream, int count) throws java.io.IOException {
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      values[i] = stream.readShort();
    }
    return values;
  }

  // The intro dialog; closing it loads map 5. The overworld's screen coordinates have no
  // command that sets them outright, so a new game starts them at the village's screen.
  public static void newGame() {
    GameWorld.worldX = 2;
    GameWorld.worldY = 3;
    GameWorld.gameState = 6;
    GameWorld.runScript("S60");
  }

  // The hero's figures a save keeps, besides story progress, map and tile
  private static int[][] heroArrays() {
    // saveGame and loadGame walk this same list in the same order, so adding, removing or
    // reordering arrays changes the save layout for both.
    return new int[][] {GameController.weaponSlots, GameController.spellTypes,
      GameController.spellLevels, GameController.rankMultipliers};
  }

  public static void saveGame() {
    // loadGame reads these back by position (index 4 is worldX, 11 is health and so on), so the
    // order must match there.
    int[] values = {GameController.progress, GameController.tileX, GameController.tileY, GameWorld.mapId,
      GameWorld.worldX, GameWorld.worldY, GameController.level, GameController.experience,
      GameController.strength, GameController.speed, GameController.mind, GameController.health,
      GameController.weaponCount, GameController.weaponIndex, GameController.spellCount, GameController.spellIndex};
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      writeInts(out, values);
      int[][] arrays = heroArrays();
      for (int i = 0; i < arrays.length; i++) {
        writeInts(out, arrays[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
      try {
        // The first save in a new store adds its record, which gets id 1; every later save
        // overwrites record 1.
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } finally {
        // The store is closed even when writing fails.
        store.closeRecordStore();
      }
      // Reached only when the write succeeded; on any exception the flag keeps its old value.
      GameWorld.hasSaveSlot = true;
    } catch (Exception e) {
    }
    quitAfterSave = false;
  }

  private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
    // A short count comes first, then the ints. For example, the 16 core values take 2 + 16 * 4 =
    // 66 bytes.
    out.writeShort(values.length);
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  private static int[] readInts(DataInputStream in, int[] values) throws java.io.IOException {
    // Given no array, readInts sizes a new one from the count. Given an array, it skips the count
    // and reads as many ints as the array holds, so that length must match what was saved.
    if (values == null) {
      values = new int[in.readShort()];
    } else {
      in.readShort();
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
    return values;
  }

  private static DataInputStream readSave() {
    try {
      // Passing false creates no store, so without a save this throws and the method returns null.
      RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
      try {
        // getRecord returns the record's bytes as an array, so the stream stays readable after the
        // store is closed.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static void loadGame() {
    DataInputStream in = readSave();
    if (in == null) {
      return;
    }
    try {
      // The core values come back as a new array, while the hero arrays are filled in place in
      // GameController's own arrays.
      int[] values = readInts(in, null);
      int[][] arrays = heroArrays();
      for (int i = 0; i < arrays.length; i++) {
        readInts(in, arrays[i]);
      }
      // Progress, tile and map (values 0 to 3) are not applied here; the arraycopy below copies
      // them to Input.saveSlots[0].
      GameWorld.worldX = values[4];
      GameWorld.worldY = values[5];
      GameController.level = values[6];
      GameController.experience = values[7];
      // Setting previousExperience equal to experience, with nothing pending, leaves no experience
      // gain to show after loading.
      GameController.previousExperience = values[7];
      GameController.pendingExperience = 0;
      GameController.strength = values[8];
      GameController.speed = values[9];
      GameController.mind = values[10];
      GameController.weaponCount = values[12];
      GameController.weaponIndex = values[13];
      GameController.spellCount = values[14];
      GameController.spellIndex = values[15];
      GameController.recalculateStats();
      // Health is assigned after recalculateStats, so the saved value is what remains, whatever
      // the recalculation sets.
      GameController.health = values[11];
      GameController.moveState = 90;
      System.arraycopy(values, 0, Input.saveSlots[0], 0, 4);
      Input.pendingSave = 0;
      // the loading screen until the next update loads the saved map
      GameWorld.loading = true;
      GameWorld.gameState = 0;
    } catch (Exception e) {
    }
  }

  public static void shutdown() {
    // The loop stops after its current frame and pause finish.
    running = false;
    if (GameWorld.soundPlayer != null) {
      GameWorld.soundPlayer.stopCurrent();
    }
  }

  public static void pause(long millis) {
    try {
      // An interruption only ends the pause early and is otherwise ignored.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }
}
