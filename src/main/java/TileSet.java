/**
 * Arrays indexed alike give each region's source position and size within the held image.
 */
public final class TileSet {
  public int[] srcX;
  public int[] srcY;
  public int[] regionWidth;
  public int[] regionHeight;
  public ImageHolder imageHolder;
}
