/*
 * Owns one MessageCanvas, built in the constructor from the midlet and title, and passes text and
 * soft-key changes straight to it; showScreen puts that canvas on the midlet's display when
 * another screen is current.
 */
import javax.microedition.lcdui.Display;

public class DisplayManager implements Runnable {
  private static final Integer FIRST_ID = new Integer(1);
  private static final Integer SECOND_ID = new Integer(2);
  private MessageCanvas currentScreen;
  private GameMidlet midlet;
  private final String title;

  public DisplayManager(GameMidlet midlet, String title) {
    this.midlet = midlet;
    this.title = title;

    this.currentScreen = new MessageCanvas(midlet, title);
  }

  public void showScreen() {
    Display display = Display.getDisplay(this.midlet.app);
    // Comparing first leaves the display untouched when the canvas is already showing.
    if (display.getCurrent() != this.currentScreen) {
      display.setCurrent(this.currentScreen);
    }
  }

  public void run() {}

  public void setMessage(String message) {
    this.currentScreen.setText(message);
  }

  public void setSoftKey(int position, String text) {
    this.currentScreen.setSoftKey(position, text);
  }

  public void clearSoftKey(int position) {
    this.currentScreen.clearSoftKey(position);
  }
}
