/*
 * Checks the main menu from a freshly reset menu screen: cursor movement past Continue when there
 * is no save, the Options toggles, the Help scroller, the About page and the sound player's cache.
 * Keys go through Phone with one settle frame. Results are read from GameWorld's menu state and
 * from state codes 8 (menu), 14 (options), 5 (help text) and 15 (about).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// The main menu and its Options, Help and About screens.
public class MenuTest {
  @Before
  public void atTheMainMenu() throws Exception {
    Phone.mainMenu();
  }

  @Test
  public void cursorSkipsContinueWithoutASaveAndWrapsToExit() {
    assertFalse(GameWorld.hasSaveSlot);
    Phone.key(Phone.DOWN, 1);
    // With no save, DOWN from row 0 skips row 1 (Continue) and lands on 2.
    assertEquals(2, GameWorld.menuCursor);
    Phone.key(Phone.UP, 1);
    assertEquals(0, GameWorld.menuCursor);
    Phone.key(Phone.UP, 1);
    // UP from row 0 wraps to row 5, Exit.
    assertEquals(5, GameWorld.menuCursor);
  }

  @Test
  public void optionsToggleSoundAndDifficultyThenGoBack() {
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.FIRE, 1);
    assertEquals(14, GameWorld.gameState);
    boolean sound = MusicPlayer.enabled;
    Phone.key(Phone.FIRE, 1);
    assertEquals(!sound, MusicPlayer.enabled);
    Phone.key(Phone.DOWN, 1);
    int difficulty = RPGGame.difficulty;
    Phone.key(Phone.FIRE, 1);
    // Difficulty toggles between 0 and 1, so it becomes 1 - d.
    assertEquals(1 - difficulty, RPGGame.difficulty);
    Phone.key(Phone.DOWN, 1);
    // DOWN past the last option row wraps to row 0.
    assertEquals(0, GameWorld.menuCursor);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(8, GameWorld.gameState);
  }

  @Test
  public void aSoundPushedOutOfTheCacheOfFourHasItsPlayerClosed() throws Exception {
    MusicPlayer.enabled = true;
    // The cache is private, so it is read through reflection.
    Field cache = MusicPlayer.class.getDeclaredField("cache");
    cache.setAccessible(true);
    GameWorld.playMusic(20, 1);
    // The array is cloned because later plays replace its entries.
    Player[] before = (Player[]) ((Player[]) cache.get(GameWorld.soundPlayer)).clone();
    // Four more sounds, 21 to 24, overfill a cache of four, so the player that sound 20 held has
    // been pushed out.
    for (int sound = 21; sound <= 24; sound++) {
      GameWorld.playMusic(sound, 1);
    }
    MusicPlayer.enabled = false;
    for (int i = 0; i < before.length; i++) {
      if (before[i] != null) {
        assertEquals(Player.CLOSED, before[i].getState());
      }
    }
  }

  @Test
  public void helpScrollsAndClosesToTheMenu() {
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.FIRE, 1);
    assertTrue(GameWorld.showingHelp);
    assertEquals(5, GameWorld.gameState);
    assertTrue(GameWorld.lineCount > GameWorld.visibleLines);
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.DOWN, 1);
    // Two DOWN presses scroll the top line to 2, and one UP back to 1.
    assertEquals(2, GameWorld.scrollTop);
    Phone.key(Phone.UP, 1);
    assertEquals(1, GameWorld.scrollTop);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(8, GameWorld.gameState);
    assertFalse(GameWorld.showingHelp);
  }

  @Test
  public void aboutShowsTheMidletVersion() {
    for (int i = 0; i < 3; i++) {
      Phone.key(Phone.DOWN, 1);
    }
    Phone.key(Phone.FIRE, 1);
    assertEquals(15, GameWorld.gameState);
    assertEquals("Version " + Phone.midlet.getAppProperty("MIDlet-Version"), GameWorld.wrappedLines[1]);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(8, GameWorld.gameState);
  }
}
