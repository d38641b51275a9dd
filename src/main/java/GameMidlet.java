/*
 * Starts the game from the MIDlet lifecycle. The first start shows a splash with Play and Exit
 * soft keys, and Play creates the game canvas only once. After that, pause and resume only flip
 * RPGGame.suspended.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
  public MIDlet app = this;
  private DisplayManager screen;

  protected void startApp() {
    // Once the canvas exists, a later startApp resumes the running game instead of showing the
    // splash again.
    if (RPGGame.canvas != null) {
      RPGGame.suspended = false;
      return;
    }
    if (this.screen == null) {
      this.screen = new DisplayManager(this, getAppProperty("MIDlet-Name"));
      this.screen.setMessage("Left soft key: play\nRight soft key: exit");
      this.screen.setSoftKey(0, "Play");
      this.screen.setSoftKey(1, "Exit");
    }
    this.screen.showScreen();
  }

  protected void pauseApp() {
    RPGGame.suspended = true;
  }

  protected void destroyApp(boolean unconditional) {
    RPGGame.shutdown();
  }

  // MessageCanvas reports its soft keys here: 0 = left (play), 1 = right (exit)
  public void onSoftKey(int which) {
    if (which == 0) {
      if (RPGGame.canvas == null) {
        RPGGame.start(this);
      }
    } else {
      destroyApp(true);
      notifyDestroyed();
    }
  }
}
