import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test harness: starts GameMidlet in a headless MicroEmulator, boots the game as RPGGame.run
// does, and then runs its frames one by one on the test's thread.
final class Phone {
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int FIRE = Canvas.KEY_NUM5;
  static final int SPELL = Canvas.KEY_NUM0;
  static final int WEAPONS = Canvas.KEY_NUM1;
  static final int SPELLS = Canvas.KEY_NUM3;
  static final int WORLD_MAP = Canvas.KEY_STAR;
  static final int LEFT_SOFT = -6;
  /**
   * The soft keys have no MIDP constant; these are the codes the tests send for them.
   */
  static final int RIGHT_SOFT = -7;
  static GameMidlet midlet;

  // The MIDlet started, its splash shown
  static GameMidlet startMidlet() throws InterruptedException {
    // Started once per test run; all tests then share this MIDlet, its record store and the game's
    // static state.
    if (midlet == null) {
      // The JAD supplies MIDlet-Name and MIDlet-Version.
      Headless.main(new String[] {"--usesystemclassloader", "GameMidlet", "--propertiesjad", "target/tactical-rpg.jad"});
      midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
      // Wait until startApp has shown the splash.
      while (Display.getDisplay(midlet).getCurrent() == null) {
        Thread.sleep(10);
      }
    }
    return midlet;
  }

  // The game canvas booted to the main menu, without its loop thread
  static void boot() throws InterruptedException {
    if (RPGGame.canvas == null) {
      RPGGame.instance = startMidlet();
      // No loop thread: frames run only when a test calls frame, so nothing races the test.
      RPGGame.canvas = new RPGGame();
      RPGGame.boot();
    }
  }

  // Back to the main menu the way the game returns there after a game over or a quit
  static void mainMenu() throws Exception {
    boot();
    // resetLevelState is private, so it is reached by reflection.
    Method reset = GameWorld.class.getDeclaredMethod("resetLevelState");
    reset.setAccessible(true);
    reset.invoke(null);
    GameWorld.showingWorldMap = false;
    frames(1);
  }

  // New game from the main menu, through the intro dialog, into the village; dice seeded
  static void newGame() throws Exception {
    mainMenu();
    GameWorld.random = new Random(7);
    key(FIRE, 1);
    key(RIGHT_SOFT, 2);
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      RPGGame.frame();
    }
  }

  // A key pressed for one frame, released, and `settle` frames more
  static void key(int keyCode, int settle) {
    RPGGame.canvas.keyPressed(keyCode);
    frames(1);
    RPGGame.canvas.keyReleased(keyCode);
    frames(settle);
  }

  // A key, and the frames a step of 16 px at 2 px a frame takes
  static void key(int keyCode) {
    // Nine frames: the press frame and eight more, as a 16 px step at 2 px a frame takes 8.
    key(keyCode, 9);
  }

  static void run(String script) {
    GameWorld.runScript(script);
    frames(1);
  }

  // Frames until it is the hero's turn in a battle
  static void heroTurn() {
    // Dialogs (state 5) are dismissed on the way; 5000 frames at most so a stuck battle cannot
    // hang.
    for (int i = 0; i < 5000 && !GameWorld.isPlayerTurn(); i++) {
      if (GameWorld.gameState == 5) {
        key(RIGHT_SOFT, 0);
      }
      frames(1);
    }
  }

  // Ends a battle and takes away the units the overworld spawned (commands B0 and g)
  static void clearEnemies() {
    run("B0 g0 g1 g2 g3");
  }

  // The left soft key slides the HUD in, a second press opens the pause menu. After a
  // return to the main menu the HUD's timer has run out, and the first press only resets it.
  static void openPauseMenu() {
    key(LEFT_SOFT, 20);
    if (!GameWorld.hudOpen) {
      key(LEFT_SOFT, 20);
    }
    key(LEFT_SOFT, 1);
    org.junit.Assert.assertEquals(2, GameWorld.gameState);
  }

  static int packed(int x, int y) {
    // Both must lie in 0-255: (8, 11) packs to 8 + 11 * 256 = 2824.
    return x | y << 8;
  }
}
