/*
 * Exercises the save record store through the pause menu, starting each test from a new game in
 * the village at (6, 11). In the pause menu, row 4 saves, row 5 loads and row 6 quits to the main
 * menu, where Continue is row 1. Checks read the map, tile and hero figures back from
 * GameController and GameWorld.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Save, load, Continue and quit to the main menu, on the phone's record store.
public class SaveTest {
  @Before
  public void inTheVillage() throws Exception {
    Phone.newGame();
  }

  static void pauseMenuRow(int row) {
    Phone.openPauseMenu();
    choose(row);
  }

  static void choose(int row) {
    while (GameWorld.menuCursor != row) {
      Phone.key(Phone.DOWN, 1);
    }
    Phone.key(Phone.FIRE, 1);
  }

  @Test
  public void loadPutsTheHeroBackWhereAndAsHeWasSaved() {
    Phone.run("UU20");
    Phone.key(Phone.RIGHT);
    Phone.openPauseMenu();
    // Health is set to 33 just before saving, so a later 33 proves the load, after it is changed
    // to 50.
    GameController.health = 33;
    choose(4);
    assertTrue(GameWorld.hasSaveSlot);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    // The hero leaves map 5 and its tile, so the load must restore map 5 and tile (7, 11).
    Phone.run("H" + Phone.packed(5, 5) + " L0");
    GameController.health = 50;
    pauseMenuRow(5);
    Phone.frames(1);
    assertEquals(5, GameWorld.mapId);
    assertEquals(7, GameController.tileX);
    assertEquals(11, GameController.tileY);
    assertEquals(33, GameController.health);
    assertEquals(4, GameController.weaponCount);
    assertEquals(20, GameController.weaponSlots[3]);
  }

  @Test
  public void thePauseMenuOffersNoSaveInABattle() {
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertTrue(GameWorld.inLevel);
    Phone.openPauseMenu();
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.DOWN, 1);
    assertEquals(3, GameWorld.menuCursor);
    Phone.key(Phone.DOWN, 1);
    // In a battle, the cursor passes over row 4 and the Save row is not offered.
    assertTrue(GameWorld.menuCursor != 4);
  }

  @Test
  public void continueAfterARestartResumesTheSavedGame() throws Exception {
    Phone.key(Phone.DOWN);
    pauseMenuRow(4);
    Phone.run("H" + Phone.packed(5, 5) + " L0");
    GameWorld.hasSaveSlot = false;
    // Clearing the flag and booting again re-reads the record store, as a restart would.
    RPGGame.boot();
    assertTrue(GameWorld.hasSaveSlot);
    Phone.key(Phone.DOWN, 1);
    assertEquals(1, GameWorld.menuCursor);
    Phone.key(Phone.FIRE, 1);
    Phone.frames(1);
    assertEquals(0, GameWorld.gameState);
    assertEquals(5, GameWorld.mapId);
    assertEquals(6, GameController.tileX);
    assertEquals(12, GameController.tileY);
  }

  @Test
  public void quitToTheMainMenuSavesFirst() throws Exception {
    Phone.key(Phone.UP);
    pauseMenuRow(6);
    assertEquals(8, GameWorld.gameState);
    // The save cleared the flag as it ran before the quit.
    assertFalse(RPGGame.quitAfterSave);
    choose(1);
    Phone.frames(1);
    assertEquals(0, GameWorld.gameState);
    assertEquals(6, GameController.tileX);
    // One step up from (6, 11) before quitting gives the saved (6, 10).
    assertEquals(10, GameController.tileY);
  }
}
