/*
 * Wraps an lcdui Font to measure text height and width and to draw strings; drawString sets this
 * font on the Graphics first, and it stays set afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Font2 {
  public static boolean textButtons;
  private final Font font;

  public Font2(Font font) {
    this.font = font;
  }

  public final int getHeight() {
    return this.font.getHeight();
  }

  public final int stringWidth(String text) {
    return this.font.stringWidth(text);
  }

  public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    // The Graphics draws with whatever font was last set on it, so setting it here is needed.
    graphics.setFont(this.font);
    graphics.drawString(text, x, y, anchor);
  }
}
