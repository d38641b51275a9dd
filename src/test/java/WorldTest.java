/*
 * Tests that drive the game from a new save in the village with Phone key presses and script
 * strings, then check the static fields of GameWorld and GameController: game state number, map
 * id, world screen, hero tile, cursors and scroll offset. All of that state is static and shared
 * between tests, so each test relies on the reset done before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// New game, walking, scripts, dialogs, the overworld, the HUD, panels and pause menu.
public class WorldTest {
  @Before
  public void inTheVillage() throws Exception {
    // Runs before every test, so no test sees hero position, map or open panel left over by the
    // one before.
    Phone.newGame();
  }

  static void assertHeroAt(int x, int y) {
    assertEquals(x, GameController.tileX);
    assertEquals(y, GameController.tileY);
  }

  /**
   * Game state 5 is the dialog state; the first wrapped line is passed as the failure message so a
   * wrong dialog shows its text.
   */
  static void assertDialog(String start) {
    assertEquals(5, GameWorld.gameState);
    assertTrue(GameWorld.wrappedLines[0], GameWorld.wrappedLines[0].startsWith(start));
  }

  @Test
  public void newGameShowsTheIntroThenTheVillage() throws Exception {
    Phone.mainMenu();
    Phone.key(Phone.FIRE, 1);
    assertEquals(6, GameWorld.gameState);
    assertTrue(GameWorld.wrappedLines[0].startsWith("You wake"));
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
    assertEquals(5, GameWorld.mapId);
    assertHeroAt(6, 11);
  }

  @Test
  public void heroWalksTileByTileAndStopsAtBlockedTilesAndEdges() {
    Phone.key(Phone.RIGHT);
    assertHeroAt(7, 11);
    // Pixel position follows tile position at 16 pixels per tile: tile 7 gives 112.
    assertEquals(7 * 16, GameController.pixelX);
    Phone.key(Phone.LEFT);
    for (int i = 0; i < 4; i++) {
      Phone.key(Phone.DOWN);
    }
    assertHeroAt(6, 14);
    Phone.run("H" + Phone.packed(5, 1) + " L0 D0");
    Phone.clearEnemies();
    // From row 1 the first UP reaches row 0 and the second is stopped by the map's top edge,
    // leaving the hero at (5, 0).
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    assertHeroAt(5, 0);
    assertEquals(0, GameWorld.mapId);
  }

  @Test
  public void steppingOnAScriptTileAndWalkingIntoAPersonOpenDialogs() {
    Phone.run("H" + Phone.packed(7, 7));
    Phone.key(Phone.UP);
    assertDialog("The old well");
    Phone.key(Phone.RIGHT_SOFT, 9);
    assertHeroAt(7, 6);
    // The hero stays at (7, 6) because the tile to the right is taken by a person, and bumping
    // into them opens their dialog instead.
    Phone.key(Phone.RIGHT);
    assertHeroAt(7, 6);
    assertDialog("So you are the one");
  }

  @Test
  public void aLongDialogScrollsAndClosesWithTheKey() {
    Unit villager = GameWorld.units[1];
    // Placing the hero one tile left of the villager means the next RIGHT walks into them.
    Phone.run("H" + Phone.packed(villager.tileX - 1, villager.tileY));
    Phone.key(Phone.RIGHT);
    assertDialog("Welcome to Elmvale");
    Phone.key(Phone.DOWN, 1);
    assertEquals(1, GameWorld.scrollTop);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
  }

  @Test
  public void overworldEdgesChangeScreensAndLeadBackToTheVillage() {
    Phone.run("H" + Phone.packed(12, 7));
    Phone.key(Phone.RIGHT);
    assertEquals(0, GameWorld.mapId);
    assertHeroAt(1, 7);
    Phone.clearEnemies();
    Phone.run("H" + Phone.packed(10, 7));
    Phone.key(Phone.RIGHT);
    assertEquals(3, GameWorld.worldX);
    assertHeroAt(1, 7);
    Phone.clearEnemies();
    // Going back west from column 1 lowers worldX from 3 to 2 and puts the hero at mapWidth - 2,
    // one tile inside the opposite edge.
    Phone.key(Phone.LEFT);
    assertEquals(2, GameWorld.worldX);
    assertHeroAt(GameWorld.mapWidth - 2, 7);
    Phone.clearEnemies();
    Phone.run("H" + Phone.packed(1, 7));
    Phone.key(Phone.LEFT);
    // Leaving the overworld from (1, 7) westward returns to the village at (12, 7), the tile the
    // hero left it from.
    assertEquals(5, GameWorld.mapId);
    assertHeroAt(12, 7);
  }

  @Test
  public void leavingAScreenRollsItsEnemiesAnew() {
    Phone.run("H" + Phone.packed(10, 7) + " L0");
    Unit[] before = GameWorld.units;
    int crossings = 0;
    // Keeps crossing screens eastward until a new, non-null units array appears; each crossing
    // raises worldX by one, so the count checks every step.
    while (GameWorld.units == before || GameWorld.units == null) {
      Phone.clearEnemies();
      before = GameWorld.units;
      Phone.run("H" + Phone.packed(10, 7));
      Phone.key(Phone.RIGHT);
      assertEquals(3 + crossings, GameWorld.worldX);
      crossings++;
    }
    for (int i = 0; i < GameWorld.units.length; i++) {
      assertTrue(GameWorld.units[i].side > 0);
    }
  }

  @Test
  public void worldMapViewMovesItsCursorAndLabelsTheSigns() {
    Phone.run("H" + Phone.packed(5, 5) + " L0");
    Phone.clearEnemies();
    Phone.key(Phone.WORLD_MAP, 1);
    assertTrue(GameWorld.showingWorldMap);
    assertEquals(GameWorld.worldX, GameWorld.cursorX);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.DOWN, 1);
    assertEquals(GameWorld.worldX + 1, GameWorld.cursorX);
    assertEquals(GameWorld.worldY + 1, GameWorld.cursorY);
    assertEquals("Home", GameWorld.signTexts[0][0]);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertFalse(GameWorld.showingWorldMap);
    Phone.openPauseMenu();
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.DOWN, 1);
    // Two DOWN steps in the pause menu select the row that opens the same world map view.
    Phone.key(Phone.FIRE, 1);
    assertTrue(GameWorld.showingWorldMap);
  }

  @Test
  public void hudPauseMenuAndPanelsOpenCycleAndClose() {
    Phone.openPauseMenu();
    assertTrue(GameWorld.hudOpen);
    Phone.key(Phone.FIRE, 1);
    assertEquals(3, GameWorld.gameState);
    Phone.key(Phone.RIGHT, 1);
    // In panel state 3, RIGHT selects weapon 15 and LEFT_SOFT then selects weapon 16.
    assertEquals(15, GameController.weaponId);
    Phone.key(Phone.LEFT_SOFT, 1);
    assertEquals(16, GameController.weaponId);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
    Phone.key(Phone.SPELLS, 1);
    assertEquals(4, GameWorld.gameState);
    Phone.key(Phone.LEFT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
    Phone.openPauseMenu();
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.DOWN, 1);
    assertEquals(3, GameWorld.menuCursor);
    Phone.key(Phone.FIRE, 1);
    assertEquals(9, GameWorld.gameState);
    Phone.key(Phone.DOWN, 1);
    assertEquals(1, GameWorld.scrollTop);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
  }
}
