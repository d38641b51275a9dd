/*
 * Presses the right soft key on the splash and waits until the emulator no longer runs the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SplashTest {
  @Test(timeout = 30000)
  public void rightSoftKeyOnTheSplashExits() throws Exception {
    GameMidlet midlet = Phone.startMidlet();
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Phone.RIGHT_SOFT);
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      Thread.sleep(20);
    }
  }
}
