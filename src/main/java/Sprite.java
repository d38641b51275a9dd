/*
 * Animates a sequence of frames drawn from a TileSet: frameIndices maps each frame to a source
 * region of the tileset image, drawn at a position with optional per-frame offsets and a
 * transform. Each drawFrame call draws the current frame and, while animating, advances it after
 * frameDelay calls, wrapping to 0 and setting finished when the sequence ends; a visible value of
 * 0 hides the sprite and freezes its frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public boolean animating;
  public int[] frameIndices;
  public int frameDelay;
  public int visible;
  public int frameTick;
  public int frame;
  public boolean finished;
  public int tileSetId;
  public TileSet tileSet;
  public int[] extraIds;
  public int[] offsetX;
  public int[] offsetY;

  public Sprite() {
    this.frameDelay = 1;
    this.animating = true;
    this.visible = 1;
    this.finished = true;
  }

  public final void drawFrame(int x, int y, Graphics graphics, int transform) {
    if (this.visible == 0) {
      return;
    }
    int offsetX = 0;
    int offsetY = 0;
    int drawMode = 0;
    if (this.offsetX != null) {
      offsetX = this.offsetX[this.frame];
    }
    if (this.offsetY != null) {
      offsetY = this.offsetY[this.frame];
    }
    x += offsetX;
    y += offsetY;

    // Resetting the clip to the whole screen keeps a clip left by an earlier draw from cutting the
    // frame.
    graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);

    // Map the transform code to MIDP2 drawRegion constants
    switch (transform) {
      // Transform codes outside 0-3 keep drawMode 0 and draw unchanged.
      case 0: drawMode = Sprite.TRANS_NONE; break;
      case 1: drawMode = Sprite.TRANS_ROT270; break;
      case 2: drawMode = Sprite.TRANS_ROT90; break;
      case 3: drawMode = Sprite.TRANS_MIRROR; break;
    }

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the region's top-left corner.
    graphics.drawRegion(
        this.tileSet.imageHolder.image,
        this.tileSet.srcX[this.frameIndices[this.frame]],
        this.tileSet.srcY[this.frameIndices[this.frame]],
        this.tileSet.regionWidth[this.frameIndices[this.frame]],
        this.tileSet.regionHeight[this.frameIndices[this.frame]],
        drawMode,
        x,
        y,
        20);

    if (!this.animating) {
      return;
    }

    ++this.frameTick;
    // frameDelay must be at least 1, since frameTick starts counting from 1; with three frames and
    // delay 1, three calls show frames 0, 1 and 2, and the third sets finished and wraps to 0.
    if (this.frameTick == this.frameDelay) {
      this.frameTick = 0;
      ++this.frame;
      if (this.frame == this.frameIndices.length) {
        this.finished = true;
        this.frame = 0;
        return;
      }
      this.finished = false;
    }
  }

  public final void draw(int x, int y, Graphics graphics) {
    this.drawFrame(x, y, graphics, 0);
  }

  // MIDP2 drawRegion transform constants
  private static final int TRANS_NONE = 0;
  private static final int TRANS_MIRROR = 2;
  private static final int TRANS_ROT90 = 5;
  private static final int TRANS_ROT270 = 6;
}
