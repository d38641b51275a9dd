import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test harness: starts GameMidlet in a headless MicroEmulator, boots the game as RPGGame.run
// does, and then runs its frames one by one on the test's thread.
final class Phone {
  static GameMidlet midlet;

  static GameMidlet startMidlet() {
    if (midlet == null) {
      Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
      midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  // The game canvas booted to the main menu, without its loop thread
  static void boot() {
    if (RPGGame.canvas == null) {
      RPGGame.instance = startMidlet();
      RPGGame.canvas = new RPGGame();
      RPGGame.boot();
    }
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

  static void key(int keyCode) {
    key(keyCode, 10);
  }

  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int FIRE = Canvas.KEY_NUM5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
}
