/*
 * Keeps the hero's whole state in static fields: stats, weapon and spell lists, tile and pixel
 * position, and a movement state machine in moveState. update is the per-frame entry: it commits
 * pending experience, then in a level handles end-turn, attack and spell commands and drives
 * BattleController, and outside a level regenerates health. It then calls handleInput, which turns
 * Input.command into a step, a turn in place or a script run, and stepMovement slides the pixel
 * position until the next 16-pixel tile boundary. render and drawMessage draw the hero and its
 * floating text relative to the GameWorld camera. initGame must run first, since it loads the
 * sprite arrays and the stat and inventory arrays that every other method indexes.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {
  public static int maxActionPoints;
  public static int spellType;
  public static int weaponId;
  public static int weaponSkill;
  public static int spriteIndex;
  public static int alliesHostile;
  public static int attackPower;
  public static int actionMode;
  public static Sprite[] frontSprites;
  public static int actionPoints;
  public static int health;
  public static String floatingText;
  public static int defense;
  public static int speed;
  public static int experience;
  public static int mind;
  public static Sprite[] backSprites;
  public static int level;
  public static int maxHealth;
  public static int heroSide;
  public static int progress;
  public static int regenAmount;
  public static Sprite[] underSprites;
  public static int[] spellLevels;
  /**
   * Values 0-3 mean a step down, up, left or right is in progress; 4-11 are idle states facing a
   * direction (see getFacing); 90 is the starting state, which lets the first step go any way
   * without a turn; 100 makes update and render return at once.
   */
  public static int moveState = 90;
  public static int strength;
  public static int[] rankMultipliers;
  public static int[] weaponSlots;
  public static int pendingExperience;
  public static int spareTimer;
  public static int terrainType;
  public static int tileX;
  public static int targetTileX;
  public static int spellIndex;
  public static int weaponIndex;
  public static int tileY;
  public static int targetTileY;
  public static int[] levelFactors;
  public static int attackCellX;
  public static int secondCellX;
  public static int attackCellY;
  public static int secondCellY;
  public static int spellCount;
  public static int weaponCount;
  public static int savedSpriteIndex;
  public static int previousActionMode;
  public static int previousExperience;
  /**
   * While this is -1 in a level, a direction press that does not match the facing only turns the
   * hero; it is reset when a non-direction command is seen while idle.
   */
  public static int lastDirection;
  public static int savedMoveState;
  /**
   * Set when a step begins and cleared at the end of handleInput, so the step sound plays on the
   * first frame of a step.
   */
  public static boolean stepStarted;
  public static int regenTimer;
  public static int scriptTileX;
  public static int scriptTileY;
  public static boolean blindCast;
  public static int[] spellTypes;
  public static String[] spellNames;
  /**
   * Pixels moved per update; it must divide 16, or the tile-boundary test in stepMovement never
   * matches.
   */
  public static int stepSize;
  public static int pixelX;
  public static int pixelY;
  public static int textY;

  static {
    spriteIndex = 3;
    terrainType = 0;
    heroSide = 0;
    lastDirection = -1;
    savedMoveState = -1;
    savedSpriteIndex = -1;
    attackCellX = -1;
    attackCellY = -1;
    // Experience needed for the next level is 500 times the factor of the current level
    levelFactors = new int[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    secondCellX = -1;
    secondCellY = -1;
  }

  /**
   * Charges the current action to actionPoints: mode 4 costs spellCost, plus the weapon cost when
   * spellType is 1, and mode 3 costs the weapon cost alone; any other mode is free.
   */
  public static boolean payAttackCost() {
    int savedPoints = actionPoints;

    if (actionMode == 4) {
      actionPoints = actionPoints - spellCost();
      if (spellType == 1) {
        actionPoints =
            actionPoints
                - BattleController.weaponCost(
                    weaponId,
                    speed,
                    weaponSkill);
      }
    } else if (actionMode == 3) {
      actionPoints =
          actionPoints
              - BattleController.weaponCost(
                  weaponId,
                  speed,
                  weaponSkill);
    }

    // All-or-nothing: with 3 points and a cost of 5 the balance would be -2, so the old 3 is
    // restored and false tells the caller the action cannot be paid.
    if (actionPoints < 0) {
      actionPoints = savedPoints;
      return false;
    }
    return true;
  }

  /**
   * Runs only outside a level and only while health differs from maxHealth, so a full hero does
   * not advance the timer.
   */
  private static void regenerate() {
    if (!GameWorld.inLevel && health != maxHealth) {
      regenTimer =
          regenTimer + 1;
      // Every tenth qualifying call heals regenAmount; the timer goes 9 to 10, is reset to 0 and
      // the heal is applied.
      if (regenTimer >= 10) {
        regenTimer = 0;
        BattleController.changeHealth(regenAmount, 1);
      }
    }
  }

  /**
   * Called when an upward step ends; scans the hero's column from row 0 down to the row above the
   * target for a tile with bit 0x800000, the bit handleInput requires of a step's target.
   */
  private static void checkTopReached() {
    boolean flag = false;

    for (int row = 0; row < targetTileY; ++row) {
      if ((GameWorld.mapTiles[tileX][row] & 0x800000) != 0) {
        flag = true;
        break;
      }
    }
    // No such tile above means the hero reached the top, which sets gameState to 1.
    if (!flag) {
      GameWorld.gameState = 1;
    }
  }

  public static void render() {
    // State 100 hides the hero entirely.
    if (moveState == 100) {
      return;
    }
    Graphics graphics = RPGGame.graphics;

    // The under-sprite animates only in states 12 and up, which include the starting state 90, so
    // it is still while moving or idle.
    if (moveState < 12) {
      underSprites[spriteIndex].animating = false;
    } else {
      underSprites[spriteIndex].animating = true;
    }

    underSprites[spriteIndex].draw(
        pixelX - GameWorld.cameraX,
        pixelY - GameWorld.cameraY,
        graphics);
    // States 3, 5, 6 and 13 draw the body mirrored; the rightward step and right-facing idle
    // states reuse the leftward frames.
    int transform = 0;
    if (moveState == 3
        || moveState == 5
        || moveState == 6
        || moveState == 13) {
      transform = 3;
    }

    backSprites[spriteIndex].frameDelay = 1;
    frontSprites[spriteIndex].frameDelay = 1;
    backSprites[spriteIndex].drawFrame(
        pixelX - GameWorld.cameraX,
        pixelY - GameWorld.cameraY,
        graphics,
        transform);
    frontSprites[spriteIndex].drawFrame(
        pixelX - GameWorld.cameraX,
        pixelY - GameWorld.cameraY,
        graphics,
        transform);
    // On map 2 a tile overlay is drawn after the hero so it covers the body; the hero's own tile
    // is used when terrainType is 0, otherwise the step target.
    if (GameWorld.mapId == 2) {
      int cellX;
      int cellY;
      if (terrainType == 0) {
        cellX = tileX;
        cellY = tileY;
      } else {
        cellX = targetTileX;
        cellY = targetTileY;
      }

      // Bits 16-21 hold the terrain type, the low 16 bits the tile sprite
      Sprite tileSprite;
      if ((GameWorld.mapTiles[cellX][cellY] >> 16 & 0x3f) != 0
          && (tileSprite = GameWorld.tileSprites[GameWorld.mapTiles[cellX][cellY] & 0xffff]).extraIds != null) {
        // The tile sprite's first extra id, masked to 16 bits, picks the overlay sprite, drawn at
        // the cell's top-left corner (cell times 16 pixels).
        Sprite overlay = GameWorld.tileSprites[tileSprite.extraIds[0] & 0xffff];
        overlay.draw(
            cellX * 16 - GameWorld.cameraX,
            cellY * 16 - GameWorld.cameraY,
            graphics);
      }
    }
  }

  /**
   * Draws the floating text one pixel higher on each call and removes it once it has risen far
   * enough; a null floatingText draws nothing.
   */
  public static void drawMessage() {
    if (floatingText == null) {
      return;
    }
    // After a spell, icon 10 plays over the hero until its animation finishes, then
    // previousActionMode catches up with actionMode so it stops showing.
    if (previousActionMode == 4) {
      GameWorld.iconSprites[10]
          .draw(
              pixelX - GameWorld.cameraX,
              pixelY - GameWorld.cameraY,
              RPGGame.graphics);
      if (GameWorld.iconSprites[10].finished) {
        previousActionMode = actionMode;
      }
    }

    RPGGame.graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT; the text sits 3 pixels right of the hero and
    // starts 5 pixels above textY.
    GameWorld.font
        .drawString(
            RPGGame.graphics,
            floatingText,
            pixelX - GameWorld.cameraX + 3,
            textY - GameWorld.cameraY - 5,
            20);
    textY = textY - 1;

    // With textY starting at pixelY, the gap after call k is k, so the text shows for 14 calls and
    // is cleared when the gap reaches 14; the camera lock is then released and the camera
    // recomputed.
    if (Math.abs(pixelY - textY) > 13) {
      textY = 0;
      floatingText = null;
      GameWorld.cameraLock = false;
      GameWorld.updateCamera();
    }
  }

  /**
   * Heals regenAmount, resets the action mode and refills action points before handing the turn to
   * GameWorld.beginTurn.
   */
  private static void endTurn() {
    BattleController.changeHealth(regenAmount, 1);

    // Mode 2 returns to mode 0; attack, spell and other modes all fall back to 1.
    if (actionMode == 2) {
      actionMode = 0;
    } else {
      actionMode = 1;
    }
    actionPoints = maxActionPoints;
    // Clears bit 0x800000 on the hero's tile and stops the body animation before the next turn
    // begins.
    GameWorld.mapTiles[tileX][tileY] &= ~0x800000;
    GameWorld.needsRepaint = true;
    frontSprites[spriteIndex].animating = false;
    backSprites[spriteIndex].animating = false;
    GameWorld.beginTurn();
  }

  /**
   * Asks BattleController for the weapon frame for the current facing; -1, which it also gets
   * while moving, leaves spriteIndex unchanged.
   */
  public static void showWeaponFrame() {
    int frame;
    if ((frame =
            BattleController.getWeaponFrame(
                getFacing(),
                2,
                weaponId)) != -1) {
      // The chosen sprite is reset to its first frame and frozen, so it shows as a still pose.
      spriteIndex = frame;
      frontSprites[spriteIndex].frame = 0;
      backSprites[spriteIndex].frame = 0;
      frontSprites[spriteIndex].animating = false;
      backSprites[spriteIndex].animating = false;
    }
  }

  /**
   * Loads the three sprite sets (body back, body front, under-sprite) and sets the starting stats,
   * weapons and spells, calling setLoadingStep(1) between stages; GameWorld.sheetCache[0] and
   * iconSprites[0] must already be loaded.
   */
  public static void initGame() {
    backSprites = RPGGame.loadSprites(401, false, GameWorld.sheetCache[0], null);
    GameWorld.setLoadingStep(1);
    frontSprites = RPGGame.loadSprites(402, false, GameWorld.sheetCache[0], null);
    underSprites = RPGGame.loadSprites(
        403,
        false,
        GameWorld.iconSprites[0].tileSet.imageHolder,
        null);
    GameWorld.setLoadingStep(1);
    stepSize = 2;
    rankMultipliers = new int[3];
    rankMultipliers[0] = 2;
    rankMultipliers[1] = 1;
    rankMultipliers[2] = 1;
    strength = 7;
    speed = 9;
    mind = 8;
    GameWorld.setLoadingStep(1);
    // With strength 7, speed 9, mind 8 and multiplier 2: attackPower is (4 + 3 + 2) * 2 = 18,
    // defense is (9 * 2) >> 1 = 9, maxHealth is 70, action points are 9 and regenAmount is 7 + 4 =
    // 11.
    attackPower = ((speed >> 1) + (strength >> 1) + (mind >> 2)) * rankMultipliers[0];
    defense = speed * rankMultipliers[0] >> 1;
    maxHealth = strength * 10;
    health = maxHealth;
    experience = 0;
    previousExperience = 0;
    level = 1;
    maxActionPoints = speed;
    actionPoints = maxActionPoints;
    regenAmount = strength + (mind >> 1);
    alliesHostile = 0;
    GameWorld.setLoadingStep(1);

    GameWorld.currentStrings = GameWorld.getDialog(51, null);

    GameWorld.setLoadingStep(1);
    weaponSlots = new int[8];
    weaponCount = 3;
    weaponSlots[0] = 14;
    weaponSlots[1] = 15;
    weaponSlots[2] = 16;
    weaponId = weaponSlots[0];
    weaponSkill = rankMultipliers[0];
    weaponIndex = 0;

    // Only slot 0 holds a spell; -1 marks empty slots, and spellCount of 1 keeps the selectors off
    // them.
    spellTypes = new int[3];
    spellTypes[0] = 0;
    spellTypes[1] = -1;
    spellTypes[2] = -1;
    spellCount = 1;
    GameWorld.setLoadingStep(1);

    spellType = spellTypes[0];
    spellLevels = new int[3];
    spellLevels[0] = 1;
    spellLevels[1] = 1;
    spellLevels[2] = 1;
    spellIndex = 0;
    progress = 1;
    GameWorld.setLoadingStep(1);
  }

  /**
   * Rebuilds the stats from the selected weapon's rank, using the same formulas as initGame, and
   * refills health and action points to the new maxima.
   */
  public static void recalculateStats() {
    weaponId = weaponSlots[weaponIndex];
    weaponSkill = rankMultipliers[BattleController.getRank(weaponId)];
    attackPower =
        ((speed >> 1) + (strength >> 1) + (mind >> 2))
            * rankMultipliers[BattleController.getRank(weaponId)];
    defense = speed * rankMultipliers[BattleController.getRank(weaponId)] >> 1;
    maxHealth = strength * 10;
    health = maxHealth;
    maxActionPoints = speed;
    actionPoints = maxActionPoints;
    regenAmount = strength + (mind >> 1);
    // spellIndex must point at a filled slot, since spellCost indexes spellLevels with spellType
    // and a -1 would fail there.
    spellType = spellTypes[spellIndex];
  }

  /**
   * Advances the step in progress by stepSize pixels; only when the coordinate lands on a multiple
   * of 16 does the tile position update and the state become idle.
   */
  private static void stepMovement() {
    if (moveState == 2 || moveState == 3) {
      if (moveState == 3) {
        pixelX += stepSize;
      } else {
        pixelX -= stepSize;
      }
      // With stepSize 2, a step right from pixelX 32 takes 8 calls to reach 48; the state becomes
      // 5, tileX becomes 3, and in a level one action point is spent.
      if (pixelX % 16 == 0) {
        if (moveState == 2) {
          moveState = 4;
          spriteIndex = 5;
        } else {
          moveState = 5;
          spriteIndex = 19;
        }
        tileX = targetTileX;
        if (GameWorld.inLevel) {
          actionPoints = actionPoints - 1;
        }
      }
    }
    if (moveState == 0 || moveState == 1) {
      if (moveState == 1) {
        pixelY -= stepSize;
      } else {
        pixelY += stepSize;
      }
      if (pixelY % 16 == 0) {
        if (moveState == 0) {
          moveState = 10;
        } else {
          // The top check runs before tileY is updated, while targetTileY is already the new row.
          checkTopReached();
          moveState = 11;
          spriteIndex = 4;
        }
        tileY = targetTileY;
        if (GameWorld.inLevel) {
          actionPoints = actionPoints - 1;
        }
      }
    }
  }

  /**
   * Reads Input.command only while idle (moveState 4 or more), then checks the chosen target and
   * either rolls back or starts the step; the state is saved first so a rejected step can be
   * undone.
   */
  private static void handleInput() {
    int savedState = moveState;
    int savedTargetX = targetTileX;
    int savedTargetY = targetTileY;
    int savedSprite = spriteIndex;
    if (moveState >= 4) {
      if (Input.command == 2) {
        if (tileX + 1 < GameWorld.mapWidth) {
          // In a level with no direction held, a hero facing left, up or down only turns right; a
          // hero already facing right, the starting state, a held direction, or being outside a
          // level lets the step go ahead.
          if (moveState != 4
                  && moveState != 11
                  && (moveState < 7 || moveState > 10)
              || lastDirection != -1
              || moveState == 90
              || !GameWorld.inLevel) {
            // Inside a level a step needs at least one action point; outside a level steps are
            // free.
            if (actionPoints > 0 && GameWorld.inLevel || !GameWorld.inLevel) {
              int unit;
              // A unit on the target tile runs its script instead of the hero moving.
              if ((unit =
                      GameWorld.unitAt(
                          tileX + 1,
                          tileY))
                  != -1) {
                GameWorld.runScript(GameWorld.units[unit].script);
              } else {
                moveState = 3;
                targetTileX = tileX + 1;
                targetTileY = tileY;
                stepStarted = true;
                spriteIndex = 18;
                lastDirection = Input.command;

                // Bits 25-28 select a script attached to the tile
                if ((GameWorld.mapTiles[tileX + 1][tileY] >> 25 & 0xf) != 0) {
                  // The target is kept in scriptTileX and scriptTileY for the script; a field
                  // value of 1-15 selects tileScripts index 0-14.
                  scriptTileX = targetTileX;
                  scriptTileY = targetTileY;
                  GameWorld.runScript(
                      GameWorld.tileScripts[(GameWorld.mapTiles[tileX + 1][tileY] >> 25 & 0xf) - 1]);
                }
              }
            }
          } else {
            // Only turn to face the new direction
            targetTileX = tileX;
            targetTileY = tileY;
            Input.command = -1;
            // Consuming the command here stops it from also starting a step on the next frame.
            moveState = 6;
            spriteIndex = 19;
          }
        }
      } else if (Input.command == 1) {
        if (tileX - 1 >= 0) {
          // Mirror of the rightward rule: facing right, up or down turns the hero left first,
          // facing left lets it step.
          if (moveState != 5
                  && moveState != 6
                  && (moveState < 8 || moveState > 11)
              || lastDirection != -1
              || moveState == 90
              || !GameWorld.inLevel) {
            if (actionPoints > 0 && GameWorld.inLevel || !GameWorld.inLevel) {
              int unit;
              if ((unit =
                      GameWorld.unitAt(
                          tileX - 1,
                          tileY))
                  != -1) {
                GameWorld.runScript(GameWorld.units[unit].script);
              } else {
                moveState = 2;
                spriteIndex = 2;
                targetTileX = tileX - 1;
                targetTileY = tileY;
                stepStarted = true;
                lastDirection = Input.command;

                if ((GameWorld.mapTiles[tileX - 1][tileY] >> 25 & 0xf) != 0) {
                  scriptTileX = targetTileX;
                  scriptTileY = targetTileY;
                  GameWorld.runScript(
                      GameWorld.tileScripts[(GameWorld.mapTiles[tileX - 1][tileY] >> 25 & 0xf) - 1]);
                }
              }
            }
          } else {
            targetTileX = tileX;
            targetTileY = tileY;
            Input.command = -1;
            moveState = 7;
            spriteIndex = 5;
          }
        }
      } else if (Input.command == 3) {
        if (tileY - 1 >= 0) {
          // Unlike left and right, the turn test for up is stated positively: idle states 4-7, 9
          // and 10 (not already facing up) turn to state 8.
          if ((moveState >= 4 && moveState <= 7 || moveState == 9 || moveState == 10)
              && lastDirection == -1
              && moveState != 90
              && GameWorld.inLevel) {
            targetTileX = tileX;
            targetTileY = tileY;
            Input.command = -1;
            moveState = 8;
            spriteIndex = 4;
          } else if (actionPoints > 0 && GameWorld.inLevel || !GameWorld.inLevel) {
            int unit;
            if ((unit =
                    GameWorld.unitAt(
                        tileX,
                        tileY - 1))
                != -1) {
              GameWorld.runScript(GameWorld.units[unit].script);
            } else {
              spriteIndex = 1;
              moveState = 1;
              targetTileX = tileX;
              targetTileY = tileY - 1;
              stepStarted = true;
              lastDirection = Input.command;

              if ((GameWorld.mapTiles[tileX][tileY - 1] >> 25 & 0xf) != 0) {
                scriptTileX = targetTileX;
                scriptTileY = targetTileY;
                GameWorld.runScript(
                    GameWorld.tileScripts[(GameWorld.mapTiles[tileX][tileY - 1] >> 25 & 0xf) - 1]);
              }
            }
          }
        }
      } else if (Input.command == 4) {
        // tileY + 2 <= mapHeight means the row below exists.
        if (tileY + 2 <= GameWorld.mapHeight) {
          // Idle states 4-8 and 11 (not already facing down) turn to state 9 instead of stepping.
          if ((moveState >= 4 && moveState <= 8 || moveState == 11)
              && lastDirection == -1
              && moveState != 90
              && GameWorld.inLevel) {
            targetTileX = tileX;
            targetTileY = tileY;
            Input.command = -1;
            moveState = 9;
            spriteIndex = 3;
          } else if (actionPoints > 0 && GameWorld.inLevel || !GameWorld.inLevel) {
            int unit;
            if ((unit =
                    GameWorld.unitAt(
                        tileX,
                        tileY + 1))
                != -1) {
              GameWorld.runScript(GameWorld.units[unit].script);
            } else {
              spriteIndex = 0;
              moveState = 0;
              targetTileX = tileX;
              targetTileY = tileY + 1;
              stepStarted = true;
              lastDirection = Input.command;

              if ((GameWorld.mapTiles[tileX][tileY + 1] >> 25 & 0xf) != 0) {
                scriptTileX = targetTileX;
                scriptTileY = targetTileY;
                GameWorld.runScript(
                    GameWorld.tileScripts[(GameWorld.mapTiles[tileX][tileY + 1] >> 25 & 0xf) - 1]);
              }
            }
          }
        }
      } else {
        // Any other command while idle clears the held direction (usually to -1), which re-enables
        // turning on the next press.
        lastDirection = Input.command;
      }
    }

    // Keeps the indices used below inside mapTiles.
    if (targetTileX >= GameWorld.mapWidth) {
      targetTileX = 0;
    }
    if (targetTileY >= GameWorld.mapHeight) {
      targetTileY = 0;
    }

    // A step is cancelled when the target tile lacks bit 0x800000
    int tile;
    if (((tile =
                GameWorld.mapTiles[targetTileX][targetTileY])
            & 0x800000)
        == 0
        && moveState <= 3) {
      // A rejected step restores the saved state, target and sprite; scripts already run and
      // lastDirection are not undone.
      moveState = savedState;
      targetTileX = savedTargetX;
      targetTileY = savedTargetY;
      spriteIndex = savedSprite;
      // Outside a level, a hero idle facing down (state 10) uses sprite 3.
      if (!GameWorld.inLevel && moveState == 10) {
        spriteIndex = 3;
      }
      return;
    }

    if (!GameWorld.inLevel
        && moveState == 10
        && Input.command == -1) {
      spriteIndex = 3;
    }

    // lastArea is compared before both values shift, so a terrain change is flagged one call after
    // terrainType takes the new value, and a lastArea of 0 never flags.
    if (GameWorld.lastArea != 0 && GameWorld.lastArea != terrainType) {
      GameWorld.areaChanged = true;
    }
    GameWorld.lastArea = terrainType;
    // terrainType is bits 16-21 of the target tile, read from the tile fetched in the step check.
    terrainType = tile >> 16 & 0x3f;

    if (stepStarted) {
      BattleController.playStepSound(
          targetTileX,
          targetTileY,
          false);
    }

    stepStarted = false;
    stepMovement();
  }

  /**
   * Cycles forward through the filled spell slots, wrapping to 0; with spellCount 1 it always
   * stays on slot 0.
   */
  public static void nextSpell() {
    spellIndex = spellIndex + 1;
    if (spellIndex >= spellCount) {
      spellIndex = 0;
    }

    spellType = spellTypes[spellIndex];
    GameWorld.needsRepaint = true;
  }

  /**
   * Cycles forward through the carried weapons, wrapping after weaponCount, then updates the skill
   * multiplier from the new weapon's rank and shows its pose.
   */
  public static void nextWeapon() {
    weaponIndex = weaponIndex + 1;
    if (weaponIndex >= weaponCount) {
      weaponIndex = 0;
    }

    weaponId = weaponSlots[weaponIndex];
    weaponSkill = rankMultipliers[BattleController.getRank(weaponId)];
    showWeaponFrame();
    GameWorld.needsRepaint = true;
  }

  /**
   * Cycles backward through the spell slots, wrapping from 0 to spellCount - 1.
   */
  public static void previousSpell() {
    spellIndex = spellIndex - 1;
    if (spellIndex < 0) {
      spellIndex = spellCount - 1;
    }

    spellType = spellTypes[spellIndex];
    GameWorld.needsRepaint = true;
  }

  /**
   * Cycles backward through the weapons, wrapping from 0 to weaponCount - 1.
   */
  public static void previousWeapon() {
    weaponIndex = weaponIndex - 1;
    if (weaponIndex < 0) {
      weaponIndex = weaponCount - 1;
    }

    weaponId = weaponSlots[weaponIndex];
    weaponSkill = rankMultipliers[BattleController.getRank(weaponId)];
    showWeaponFrame();
    GameWorld.needsRepaint = true;
  }

  /**
   * Per-frame entry: action commands are handled before handleInput, and each one sets
   * Input.command to -1 so movement never sees it.
   */
  public static void update() {
    if (moveState == 100) {
      return;
    }

    commitExperience();
    if (GameWorld.inLevel) {
      showWeaponFrame();
      // Ending the turn is allowed only while idle.
      if (Input.command == 6 && moveState >= 4) {
        Input.command = -1;
        endTurn();
      } else if (Input.command == 7
          && !GameWorld.projectileFlying
          && actionMode != 3
          && moveState >= 4) {
        Input.command = -1;
        previousActionMode = actionMode;
        actionMode = 3;
      } else if (Input.command == 9 && !GameWorld.projectileFlying) {
        Input.command = -1;
        previousActionMode = actionMode;
        actionMode = 4;
      }

      // Attack mode and spell type 1 both go through the weapon attack path; every other spell
      // type is cast.
      if (actionMode == 3) {
        BattleController.advanceHeroAttack();
      } else if (actionMode == 4) {
        if (spellType == 1) {
          BattleController.advanceHeroAttack();

        } else {
          BattleController.castSpell();
        }
      }
    } else {
      regenerate();
    }
    handleInput();
  }

  /**
   * Snaps the hero to a tile: tile (3, 5) gives pixel (48, 80), and the target equals the tile, so
   * no step is pending.
   */
  public static void setPosition(int x, int y) {
    tileX = x;
    tileY = y;
    pixelX = tileX * 16;
    pixelY = tileY * 16;
    targetTileX = tileX;
    targetTileY = tileY;
  }

  /**
   * Ends a step in progress by switching to the matching facing state: up 1 to 8, down 0 to 9,
   * right 3 to 6, left 2 to 7; idle states are left alone.
   */
  public static void stopMoving() {
    if (moveState == 1) {
      moveState = 8;
      return;
    } else {
      if (moveState == 0) {
        moveState = 9;
        return;
      }

      if (moveState == 3) {
        moveState = 6;
        return;
      }

      if (moveState == 2) {
        moveState = 7;
      }
    }
  }

  /**
   * Moves pendingExperience into experience and starts the level-up state once the threshold is
   * reached.
   */
  private static void commitExperience() {
    // States 10-13, including the level-up state 10 set below, block further commits, so the
    // level-up cannot fire twice.
    if (GameWorld.gameState >= 10 && GameWorld.gameState <= 13) {
      return;
    }

    // Commits happen outside a level in game states 0 or 1, or inside a level on the player's
    // turn.
    if ((GameWorld.gameState == 0 || GameWorld.gameState == 1)
            && !GameWorld.inLevel
        || GameWorld.inLevel && GameWorld.isPlayerTurn()) {
      previousExperience = experience;
      experience += pendingExperience;
      pendingExperience = 0;
      // The threshold is 500 times the factor for the current level: 500 at level 1, 2000 at level
      // 3; level 10 never levels up.
      if (experience >= 500 * levelFactors[level - 1]
          && level < 10) {
        GameWorld.menuDirty = true;
        GameWorld.gameState = 10;
        GameWorld.soundPlayer.stopCurrent();
        GameWorld.playMusic(0, 1);
      }
    }
  }

  /**
   * Maps the idle states to a facing: 0 for 9 and 10, 1 for 5 and 6, 2 for 8 and 11, 3 for 4 and
   * 7, and -1 for moving or any other state.
   */
  private static int getFacing() {
    if (moveState != 9 && moveState != 10) {
      if (moveState != 6 && moveState != 5) {
        if (moveState != 8 && moveState != 11) {
          if (moveState != 7 && moveState != 4) {
            return -1;
          }
          return 3;
        }
        return 2;
      }
      return 1;
    }
    return 0;
  }

  /**
   * The base cost drops by (mind + spell level) / (10 - spell level) using integer division, with
   * a floor of 1; spell levels must stay at 9 or below, since 10 makes the divisor zero.
   */
  public static int spellCost() {
    int delay = BattleController.spellBaseCost(spellType);
    // With mind 8 and spell level 1, the reduction is 9 / 9 = 1; at level 9 it is 17 / 1 = 17.
    delay -=
        (mind + spellLevels[spellType])
        / (9 - spellLevels[spellType] + 1);
    if (delay <= 0) {
      delay = 1;
    }
    return delay;
  }
}
