/*
 * Holds an LCDUI image with its width and height read at construction (left at 0 for a null image)
 * and draws it whole at a point, optionally setting a clip first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageHolder {
  public int height;
  public Image image;
  public int width;

  public ImageHolder(Image image) {
    this.image = image;
    if (image != null) {
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }
  }

  public final void drawImageClipped(
      int x,
      int y,
      int width,
      int height,
      int drawX,
      int drawY,
      boolean setClip,
      Graphics graphics) {
    // The clip rectangle is the first four arguments; when setClip is false the current clip stays
    // in force.
    if (setClip) {
        graphics.setClip(x, y, width, height);
    }
    if (this.image != null) {
        graphics.drawImage(this.image, drawX, drawY, 20);
    }
  }
}
