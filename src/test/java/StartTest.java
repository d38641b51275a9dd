import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// The MIDlet as the phone starts it: splash, its loop thread, main menu, Exit.
public class StartTest {
  // A key as the phone delivers it, held for a few frames of the loop thread
  static void press(GameMidlet midlet, int keyCode) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    // 150 ms spans several 40 ms frames of the loop thread, so the key is read before its release.
    Thread.sleep(150);
    display.keyReleased(keyCode);
    Thread.sleep(150);
  }

  @Test(timeout = 60000)
  public void playLeadsToTheMainMenuWhoseLastRowExits() throws Exception {
    GameMidlet midlet = Phone.startMidlet();
    assertTrue(Display.getDisplay(midlet).getCurrent() instanceof MessageCanvas);
    press(midlet, Phone.LEFT_SOFT);
    // Boot runs on the loop thread; wait until it reaches the main menu.
    while (RPGGame.canvas == null || GameWorld.gameState != 8 || GameWorld.loading) {
      Thread.sleep(20);
    }
    // The display change from setCurrent may take effect later.
    while (Display.getDisplay(midlet).getCurrent() != RPGGame.canvas) {
      Thread.sleep(20);
    }
    assertEquals(6, GameWorld.mainMenuItems.length);
    // Up from row 0 wraps to the last row, Exit.
    press(midlet, Phone.UP);
    assertEquals(5, GameWorld.menuCursor);
    press(midlet, Phone.FIRE);
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      Thread.sleep(20);
    }
  }
}
