public final class Input {
  // Command codes: 1-4 left/right/up/down, 5 redraw, 6 right soft key, 7 fire,
  // 8 left soft key, 9 spell, 10 world map, 11 level up, 12/13 item/spell panel
  public static int command = -1;
  public static int leftKey = -6;
  public static int leftKeyAlt = -21;
  public static int rightKey = -7;
  public static int rightKeyAlt = -22;
  public static int keyDelay;
  public static String helpText;
  public static int pendingSave = -1;
  public static int[][] saveSlots = new int[1][4];
  public static boolean extraKeys;

  // Row 5 of the main menu is Exit unless the menu has a seventh, extra row
  public static boolean hideExtraOption() {
    return GameWorld.mainMenuItems.length < 7;
  }
}
