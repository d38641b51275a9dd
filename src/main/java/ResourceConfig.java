/**
 * A classpath path, in the same /res folder the game's sprites and sheets are read from.
 */
public final class ResourceConfig {
  // The image MessageCanvas shows centred while it has no text
  public static String imagePath = "/res/logo.png";
}
