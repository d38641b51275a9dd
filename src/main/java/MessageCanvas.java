/*
 * Full-screen canvas that shows an optional title, a word-wrapped block of text and a bottom bar
 * with up to two soft-key labels, or a centred image when there are no text lines and the image
 * loaded. Text is wrapped again on every setText and sizeChanged. The setters and sizeChanged each
 * repaint the whole off-screen buffer and flush it. Key and pointer presses become soft-key
 * callbacks on the listener, or scroll the text by moving firstLine.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;

public class MessageCanvas extends GameCanvas {
  private GameMidlet listener;
  private Font font = Font.getDefaultFont();
  /**
   * text keeps the unwrapped source so sizeChanged can wrap it again at a new width.
   */
  private String text = "", lines[] = new String[0], title;
  private Image image;
  private int firstLine, linesVisible;
  private final String softKeys[] = new String[2];
  private int w,h;

  public MessageCanvas(GameMidlet listener, String text) {
    super(false);
    setFullScreenMode(true);
    this.listener = listener;
    title = text;
    if (ResourceConfig.imagePath != null && ResourceConfig.imagePath.length() > 0)
      try {  image = Image.createImage(getClass().getResourceAsStream(ResourceConfig.imagePath)); } catch(Exception e) {}
    // Called directly so that the width, visible line count and initial (empty) wrap are set
    // before the first paint.
    sizeChanged(getWidth(), getHeight());
  }

protected void sizeChanged(int newWidth, int newHeight) {
  super.sizeChanged(newWidth, newHeight);
  w = newWidth; h = newHeight;
  firstLine = 0;
  // Screen rows minus the title row and the soft-key bar, and one more row when there is no image.
  // For example, h=320 with a 16-pixel font gives 18, or 17 without an image.
  linesVisible = h/font.getHeight()-2;
  if (image == null)
    linesVisible--;
  setText(text);
  redraw();
}

  public void setSoftKey(int left0right, String text) { softKeys[left0right] = text; redraw(); }
  public void clearSoftKey(int left0right) { softKeys[left0right] = null; redraw(); }

  public void setText(String text) {
    if (text == null) text = "text is null!";
    // Wraps to w-2 pixels and scrolls back to the top.
    lines = wrapText(this.text = text, w-2);
    firstLine = 0;
    redraw();
  }

  public void setTicker(Ticker ticker) {
    if (image == null) super.setTicker(ticker);
  }

  private void redraw() {
    paintScreen();
    flushGraphics();
  }
  protected void paintScreen() {
    Graphics g = getGraphics();
    g.setFont(font);
    g.setColor(0xffffff);
    g.fillRect(0,0, w,h);
    if (lines.length == 0 && image != null) {
      g.drawImage(image, w/2,h/2, Graphics.HCENTER|Graphics.VCENTER);
      return;
    }
    g.setColor(0);
    int y = 0;
    if (title != null && title.trim().length() > 0) {
      g.drawString(title, w/2,y, Graphics.TOP|Graphics.HCENTER);
      y+=font.getHeight();
      g.drawLine(0,y, w,y);
    }
    // Lines are drawn even past the screen bottom, and the soft-key bar painted afterwards covers
    // any that reach it.
    for (int line=firstLine;line<lines.length;line++) {
      g.drawString(lines[line], w/2,y, Graphics.TOP|Graphics.HCENTER);
      y+=font.getHeight()+1;
    }
    y = h - font.getHeight();
    g.setColor(0xffffff);
    g.fillRect(0,y, w,font.getHeight());
    g.setColor(0);
    g.drawLine(0,y, w,y);
    if (softKeys[0] != null) {
      g.drawString(softKeys[0], 1,y, Graphics.TOP|Graphics.LEFT);
    }
    if (softKeys[1] != null) {
      g.drawString(softKeys[1], w,y, Graphics.TOP|Graphics.RIGHT);
    }
  }

  protected void keyPressed(int key) {
    // -6 and -7 act as left and right soft keys, which is how pointerPressed uses them. Key 0
    // fires the left soft key if it is set, otherwise the right one.
    if ((key == -6 || key == 0) && softKeys[0] != null) { listener.onSoftKey(0); redraw(); return; }
    if ((key == -7 || key == 0) && softKeys[1] != null) { listener.onSoftKey(1); redraw(); return; }
    int code = 0;
    // getGameAction may throw for a key code with no mapping, and code then stays 0.
    try { code = getGameAction(key); } catch(Exception e) {}
    if (key == KEY_NUM5 || code == FIRE) {
      if (softKeys[0] != null) { listener.onSoftKey(0); }
      else if (softKeys[1] != null) { listener.onSoftKey(1); }
      redraw();
      return;
    }
    if ((key == KEY_NUM2 || code == UP) && firstLine > 0) {
      firstLine--;
      redraw();
    }
    // Scrolling stops when the last line reaches the bottom row. With 30 lines and 17 visible,
    // firstLine goes no higher than 13.
    if ((key == KEY_NUM8 || code == DOWN) && firstLine < lines.length - linesVisible) {
      firstLine++;
      redraw();
    }
  }

protected void pointerPressed(int x, int y) {
  // Taps in the bottom two font rows act as soft keys by horizontal third, and the middle third
  // does nothing.
  if (y > h-font.getHeight()*2) {
    if (x < w/3)        keyPressed(-6);
    else if (x > w*2/3) keyPressed(-7);
  }
}

//-- Internal text handling ------------------------------------------------------

  private String[] wrapText(String text, int maxWidth) {
    // Each newline-separated segment is filled greedily by character width and broken at the last
    // space seen. A segment that ends with a trailing newline adds no empty last line, but
    // "a\n\nb" keeps an empty middle line.
    String cur;
    Vector    vStr  = new Vector();
    while (text.length() != 0) {
      // break into a single line
      int nl = text.indexOf('\n');
      if (nl == -1) nl = text.length();
      cur  = text.substring(0, nl);
      text = nl == text.length() ? "" : text.substring(nl + 1, text.length());

      int strWidth = 0;
      int nextSpacePos = 0, nextCharPos = 0, curOffset = 0;
      while (nextCharPos < cur.length()) {
        char curChar = cur.charAt(nextCharPos);
        strWidth += font.charWidth(curChar);
        if (curChar == ' ')
          nextSpacePos = nextCharPos;
        // need to break up string?
        if (strWidth > maxWidth) {
          // With no space before the overflow, the line is hard-broken just before the character
          // that overflowed.
          if (nextSpacePos == 0)
            nextSpacePos = nextCharPos;
          String strPart = cur.substring(curOffset, nextSpacePos);
          // A break at a space leaves that space at the start of the next piece, so it is removed
          // here.
          if (strPart.length() > 0 && strPart.charAt(0) == ' ')
            strPart = strPart.substring(1, strPart.length());
          vStr.addElement(strPart);
          cur = cur.substring(nextSpacePos, cur.length());
          // Scanning restarts at the start of the remaining text.
          nextCharPos = strWidth = nextSpacePos = curOffset = 0;
        } else {
          nextCharPos++;
        }
      }
      // last part
      if (cur.length() > 0 && cur.charAt(0) == ' ')
        cur = cur.substring(1, cur.length());
      vStr.addElement(cur);
    }
    String  arr[]  = new String[vStr.size()];
    vStr.copyInto(arr);
    return arr;
  }

}
