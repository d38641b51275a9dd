/*
 * Drives battles through the Phone harness, starting each test from a new game in the village with
 * the first unit there as the trainer. Tests press keys and run script commands, and seed
 * GameWorld.random before dice rolls so results repeat. They then step frames until an attack, a
 * projectile or the enemies' turn has finished, before checking health, action points, positions
 * and game states. Helpers chain the common sequences: walking to the trainer and starting the
 * fight, ending a turn, picking a spell from its panel and spending a level-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// Battles: their start, the hero's turn, spells, the enemies' turns, deaths, game over, level up.
public class BattleTest {
  Unit trainer;

  @Before
  public void inTheVillage() throws Exception {
    Phone.newGame();
    // Each test begins from a fresh main menu and new game, so units[0] is the same trainer in
    // every test.
    trainer = GameWorld.units[0];
  }

  // Walks up to the trainer and asks him for a fight (his script: dialog, e0, B1)
  void fightTrainer() {
    // packed(8, 11) is 8 | 11 << 8 = 2824, the tile in the form the H command takes.
    Phone.run("H" + Phone.packed(8, 11));
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.RIGHT);
    assertTrue(GameWorld.inLevel);
    // Holding the fight key for one settle frame starts the battle; heroTurn then steps frames,
    // clearing any dialog, until the hero may act.
    Phone.key(Phone.RIGHT_SOFT, 1);
    Phone.heroTurn();
  }

  // Frames until the hero's attack or spell has run its course
  static void settle() {
    // The loop stops after 200 frames, so an action that never finishes lets the following
    // assertions fail instead of hanging the test.
    for (int i = 0; i < 200 && (GameController.moveState >= 12 && GameController.moveState <= 13
        || GameWorld.projectileFlying || GameController.actionMode >= 3); i++) {
      Phone.frames(1);
    }
  }

  static void endTurn() {
    Phone.key(Phone.RIGHT_SOFT, 1);
    Phone.heroTurn();
  }

  static void chooseSpell(int index) {
    Phone.key(Phone.SPELLS, 1);
    // The index must be one of the hero's spells, or RIGHT never reaches it and the loop does not
    // end.
    while (GameController.spellIndex != index) {
      Phone.key(Phone.RIGHT, 1);
    }
    Phone.key(Phone.RIGHT_SOFT, 1);
  }

  // 500 experience and the level-up screens: a stat, two class points, a spell level
  static void levelUp() {
    // The amount is scaled by the factor of the hero's current level, so the same helper levels up
    // again at level 2 and above.
    Phone.run("E" + (500 * GameController.levelFactors[GameController.level - 1]));
    assertEquals(10, GameWorld.gameState);
    // Each right soft key moves to the next level-up screen: 10 to 11 to 12 to 13, then back to
    // play in state 0.
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(11, GameWorld.gameState);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(12, GameWorld.gameState);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(13, GameWorld.gameState);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(0, GameWorld.gameState);
  }

  @Test
  public void rightSoftKeyStartsABattleAndTheFasterSideActsFirst() {
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertTrue(GameWorld.inLevel);
    // The hero is faster than the trainer, so the first turn is his.
    assertTrue(GameController.speed > trainer.speed);
    assertTrue(GameWorld.isPlayerTurn());
  }

  @Test
  public void anEnemyNearTheHeroOnTheOverworldStartsABattle() {
    Phone.run("H" + Phone.packed(6, 7) + " L0");
    // Walking right on the overworld is repeated until its units exist.
    while (GameWorld.units == null) {
      Phone.run("H" + Phone.packed(10, 7));
      Phone.key(Phone.RIGHT);
    }
    Unit enemy = GameWorld.units[0];
    // B0 ends the battle, then the hero is placed two tiles above the enemy, or two below when the
    // enemy is on row 0 or 1 and above would leave the map.
    Phone.run("B0 H" + Phone.packed(enemy.tileX, enemy.tileY > 1 ? enemy.tileY - 2 : enemy.tileY + 2));
    Phone.frames(2);
    assertTrue(GameWorld.inLevel);
    // Here the enemy is faster, so the battle opens on its turn.
    assertTrue(enemy.speed > GameController.speed);
    assertFalse(GameWorld.isPlayerTurn());
  }

  @Test
  public void heroTurnsFirstThenStepsPayingActionPointsUntilNoneAreLeft() {
    Phone.key(Phone.DOWN);
    Phone.key(Phone.RIGHT_SOFT, 1);
    Phone.key(Phone.UP);
    // The first step up, from row 13 to 12, costs one of ten points, leaving 9.
    assertEquals(8, GameController.moveState);
    assertEquals(12, GameController.tileY);
    assertEquals(9, GameController.actionPoints);
    for (int i = 0; i < 10; i++) {
      Phone.key(Phone.UP);
    }
    // Nine more steps take the hero from row 12 to 3 and use the last points; the tenth press is
    // refused.
    assertEquals(0, GameController.actionPoints);
    assertEquals(3, GameController.tileY);
  }

  @Test
  public void fireStrikesTheFacedEnemyPayingTheWeaponsCostAndTheRightSoftKeyEndsTheTurn() {
    fightTrainer();
    // The cost is read before the strike, from the weapon, the hero's speed and his weapon skill.
    int cost = BattleController.weaponCost(GameController.weaponId, GameController.speed, GameController.weaponSkill);
    GameWorld.random = new Random(3);
    Phone.key(Phone.FIRE);
    settle();
    assertEquals(9 - cost, GameController.actionPoints);
    assertTrue(trainer.hp < trainer.maxHp);
    GameController.health = 20;
    // No settle frames: the end of the turn has already regenerated health and refilled the action
    // points within the key's own frame.
    Phone.key(Phone.RIGHT_SOFT, 0);
    assertEquals(20 + GameController.regenAmount, GameController.health);
    assertEquals(GameController.maxActionPoints, GameController.actionPoints);
  }

  @Test
  public void aBowShootsAnArrowThatHitsTheFirstUnitInLine() {
    // UU20 adds weapon 20, which the weapon panel is then stepped through until it is selected.
    Phone.run("UU20");
    fightTrainer();
    Phone.key(Phone.WEAPONS, 1);
    while (GameController.weaponId != 20) {
      Phone.key(Phone.RIGHT, 1);
    }
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(4, BattleController.getWeaponType(GameController.weaponId));
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    // Three steps left and one back right leave the hero on column 7, facing right, which is
    // command 2 and matches projectileDirection 2.
    Phone.key(Phone.RIGHT);
    assertEquals(7, GameController.tileX);
    GameWorld.random = new Random(3);
    // Only three settle frames, so the arrow is still in flight for the next check.
    Phone.key(Phone.FIRE, 3);
    assertTrue(GameWorld.projectileFlying);
    assertEquals(2, GameWorld.projectileDirection);
    settle();
    assertTrue(trainer.hp < trainer.maxHp);
  }

  @Test
  public void healRestoresHealthForItsCostAndFailsAtFullHealth() {
    fightTrainer();
    Phone.key(Phone.SPELL);
    settle();
    // The first cast at full health fails and costs nothing, so all 9 points remain.
    assertEquals(9, GameController.actionPoints);
    GameController.health = 30;
    Phone.key(Phone.SPELL);
    settle();
    // Integer division rounds the heal down; for example, maxHealth 60 at spell level 1 heals 6.
    assertEquals(30 + GameController.maxHealth * GameController.spellLevels[0] / 10, GameController.health);
    assertEquals(9 - GameController.spellCost(), GameController.actionPoints);
  }

  @Test
  public void thePowerBlowHitsHarderThanAPlainBlow() {
    levelUp();
    fightTrainer();
    int hp = trainer.hp;
    // The same seed before both attacks makes the dice equal, so the difference comes from the
    // spell alone.
    GameWorld.random = new Random(5);
    Phone.key(Phone.FIRE);
    settle();
    int plain = hp - trainer.hp;
    assertTrue(plain > 0);
    // Ending the turn refills the action points the plain blow used, so the spell can be paid for.
    endTurn();
    chooseSpell(1);
    hp = trainer.hp;
    GameWorld.random = new Random(5);
    Phone.key(Phone.SPELL);
    settle();
    assertTrue(hp - trainer.hp > plain);
  }

  @Test
  public void blindFreezesTheEnemyInLineForItsTurnsAndASpellTheHeroCannotPayFails() {
    levelUp();
    // Two level-ups make spell 2 available.
    levelUp();
    fightTrainer();
    chooseSpell(2);
    Phone.key(Phone.SPELL);
    settle();
    assertEquals(0, trainer.freezeState);
    assertEquals(1, trainer.freezeTurns);
    int points = GameController.actionPoints;
    // The hero cannot pay for a second cast, so it fails and the points stay as they were.
    Phone.key(Phone.SPELL);
    settle();
    assertEquals(points, GameController.actionPoints);
    int x = trainer.tileX;
    int health = GameController.health;
    endTurn();
    endTurn();
    // Two end turns give two regenerations, capped at maxHealth, while the frozen trainer does not
    // move and his freeze wears off to -1.
    assertEquals(health + 2 * GameController.regenAmount > GameController.maxHealth ? GameController.maxHealth
        : health + 2 * GameController.regenAmount, GameController.health);
    assertEquals(x, trainer.tileX);
    assertEquals(-1, trainer.freezeState);
  }

  @Test
  public void theEnemyWalksUpAndAttacksShowingTheDamageAsFloatingText() {
    fightTrainer();
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.UP);
    Phone.key(Phone.UP);
    // The hero ends on (7, 10), away from the trainer's tile (10, 11), so the trainer must walk to
    // attack.
    assertEquals(7, GameController.tileX);
    assertEquals(10, GameController.tileY);
    GameWorld.random = new Random(1);
    int health = GameController.health;
    Phone.key(Phone.RIGHT_SOFT, 0);
    // Health is read after the end-turn frame, so the loss is measured from the regenerated value.
    int regenerated = GameController.health;
    String text = null;
    while (!GameWorld.isPlayerTurn()) {
      Phone.frames(1);
      // The floating text is captured on the first frame health drops, before the text can change.
      if (GameController.health < regenerated && text == null) {
        text = GameController.floatingText;
      }
    }
    assertTrue(trainer.tileX != 10 || trainer.tileY != 11);
    assertTrue(GameController.health < health);
    // For example, a drop from 45 to 38 must show "-7".
    assertEquals("-" + (regenerated - GameController.health), text);
  }

  @Test
  public void aSlainEnemyLeavesACorpseAndExperienceAndTheBattleEndsWithTheLast() {
    fightTrainer();
    // With one hit point left, any hit kills the trainer.
    trainer.hp = 1;
    GameWorld.random = new Random(3);
    Phone.key(Phone.FIRE);
    settle();
    assertEquals(100, trainer.mode);
    assertNotNull(GameWorld.effectSprites[trainer.corpseSprite + trainer.variant]);
    int gained = GameWorld.experienceFor(trainer.level, trainer.race, trainer.skill);
    assertEquals(5, GameWorld.gameState);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(gained + " exp", trainer.experienceLabel);
    assertEquals(gained, GameController.experience);
    // With no points left, the next key ends the hero's turn and the battle closes, with action
    // points refilled on leaving.
    GameController.actionPoints = 0;
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertFalse(GameWorld.inLevel);
    assertEquals(GameController.maxActionPoints, GameController.actionPoints);
  }

  @Test
  public void theHeroAtNoHealthShowsTheEndAndTheKeyReturnsToTheMainMenu() {
    fightTrainer();
    GameWorld.random = new Random(2);
    // Health is forced to 1 each turn so any enemy hit is fatal, with at most 20 turns tried.
    for (int turn = 0; turn < 20 && GameController.moveState != 100; turn++) {
      Phone.key(Phone.RIGHT_SOFT, 0);
      GameController.health = 1;
      while (GameController.moveState != 100 && !GameWorld.isPlayerTurn()) {
        Phone.frames(1);
      }
    }
    Phone.frames(1);
    assertEquals(5, GameWorld.gameState);
    assertTrue(GameWorld.wrappedLines[0].startsWith("You have fallen"));
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(8, GameWorld.gameState);
  }

  @Test
  public void killingAnAllyShowsItsDialogAndTurnsTheVillageAgainstTheHero() {
    // units[2] is the elder, who is struck instead of the trainer.
    Unit elder = GameWorld.units[2];
    Phone.run("H" + Phone.packed(10, 6));
    Phone.key(Phone.LEFT);
    Phone.key(Phone.RIGHT_SOFT, 1);
    elder.hp = 1;
    GameWorld.random = new Random(3);
    Phone.key(Phone.FIRE);
    settle();
    assertEquals(5, GameWorld.gameState);
    assertTrue(GameWorld.wrappedLines[0].startsWith("You struck down"));
    // A side above 0 means the trainer now stands against the hero.
    assertTrue(trainer.side > 0);
    // back in the village (the overworld's west exit loads it), its people meet the hero in a battle
    Phone.key(Phone.RIGHT_SOFT, 1);
    Phone.run("L5");
    assertTrue(GameWorld.inLevel);
    for (int i = 0; i < GameWorld.units.length; i++) {
      Unit unit = GameWorld.units[i];
      // No unit in the village battle stands on a map tile with bit 0x800000 set.
      assertEquals(0, GameWorld.mapTiles[unit.tileX][unit.tileY] & 0x800000);
    }
  }

  @Test
  public void levelUpSpendsAStatPointTwoClassPointsAndASpellLevel() {
    Phone.run("E500");
    assertEquals(10, GameWorld.gameState);
    Phone.key(Phone.RIGHT_SOFT, 1);
    // RIGHT raises strength from 7 to 8, and LEFT takes the point back, leaving 1 point to spend.
    Phone.key(Phone.RIGHT, 1);
    assertEquals(8, GameController.strength);
    Phone.key(Phone.LEFT, 1);
    assertEquals(7, GameController.strength);
    assertEquals(1, GameWorld.pointsLeft);
    Phone.key(Phone.RIGHT, 1);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(12, GameWorld.gameState);
    Phone.key(Phone.RIGHT, 1);
    // Two presses on the first class row raise rankMultipliers[0] to 4.
    Phone.key(Phone.RIGHT, 1);
    assertEquals(4, GameController.rankMultipliers[0]);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(13, GameWorld.gameState);
    assertEquals(2, GameController.spellCount);
    Phone.key(Phone.DOWN, 1);
    Phone.key(Phone.RIGHT, 1);
    // DOWN picks the second spell row, and RIGHT raises spell 1 to level 2.
    assertEquals(2, GameController.spellLevels[1]);
    Phone.key(Phone.RIGHT_SOFT, 1);
    assertEquals(2, GameController.level);
    // Reaching level 2 sets maxHealth to 80 and refills health to it.
    assertEquals(80, GameController.maxHealth);
    assertEquals(80, GameController.health);
  }
}
