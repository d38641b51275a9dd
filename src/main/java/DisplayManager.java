import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DisplayManager implements Runnable {
  private static final Integer FIRST_ID = new Integer(1);
  private static final Integer SECOND_ID = new Integer(2);
  private Object currentScreen;
  private GameMidlet midlet;
  private final String title;

  public DisplayManager(GameMidlet midlet, String title) {
    this.midlet = midlet;
    this.title = title;

    this.currentScreen = new MessageCanvas(midlet, title);
  }

  public void showScreen() {
    Display display = Display.getDisplay((MIDlet) this.midlet.app);
    if (display.getCurrent() != this.currentScreen) {
      display.setCurrent((Displayable) this.currentScreen);
    }
  }

  public void run() {}

  public void setMessage(String message) {
    ((MessageCanvas) this.currentScreen).setText(message);
  }

  public void setMessageItem(int position, String text) {
    ((MessageCanvas) this.currentScreen).setSoftKey(position, text);
  }

  public void setSelection(int position) {
    ((MessageCanvas) this.currentScreen).clearSoftKey(position);
  }
}
