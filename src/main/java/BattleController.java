/*
 * Static helpers that run the game's fights, world-map travel, projectiles, sound choice and
 * script hooks, working almost entirely on shared static fields in GameWorld and GameController.
 * On the world map (mapId 0), checkWorldEdge moves the hero to the next screen and calls
 * spawnEnemies to rebuild GameWorld.units. Hero melee attacks and spells are multi-call actions:
 * advanceHeroAttack first starts an animation and records target cells, then on a later call, once
 * the sprites finish, restores the saved move state and resolves hits. Projectiles go through
 * startProjectile, drawProjectile (which launches the shot when the shooter's animation ends),
 * moveProjectile (5 pixels per call) and endProjectile, which clears the shared projectile fields.
 * Direction codes differ by place: castSpell uses 0 for smaller Y, 1 for larger Y, 2 for smaller X
 * and 3 for larger X, while the projectile fields use 0 for smaller X, 1 for smaller Y, 2 for
 * larger X and 3 for larger Y.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * All members are static, so every caller shares one copy of the highlight, projectile and sound
 * state below.
 */
public final class BattleController {

    /**
     * Index into the extraIds of the highlighted tile's sprite; setHighlight sets it, and
     * drawHighlight draws only while it is below that array's length.
     */
    public static int slotIndex;
    /**
     * Tile column of the highlighted cell; drawHighlight multiplies it by 16 to get pixels.
     */
    public static int cellX;
    /**
     * Tile row of the highlighted cell, scaled by 16 like cellX.
     */
    public static int cellY;
    /**
     * Turned on by setHighlight and off by addWeapon; drawHighlight does nothing while it is
     * false.
     */
    public static boolean highlightActive;
    /**
     * Red channel of the highlight outline. drawHighlight keeps it between 150 and 255 and moves
     * it 15 per drawn frame.
     */
    public static int flashColor;
    /**
     * False while the highlight is dimming (flashColor falling), true while it is brightening.
     */
    public static boolean pulseReversed;
    /**
     * Eight damage ranges in "low-high" text form, filled in the static block.
     */
    public static String[] damageRanges;
    public static boolean launchSoundPlayed;
    /**
     * Set when a hero attack with weapon type 4 starts a projectile. drawProjectile turns it into
     * an actual flight once the firing animation ends, and endProjectile clears it.
     */
    public static boolean projectilePending;
    /**
     * Resource paths given to the MusicPlayer built in initSound. There are 42 entries, and names
     * ending in a number sit at that same index (for example "/res/m8" at 8 and "/res/s37" at 37),
     * so inserting or removing an entry shifts every later position.
     */
    public static final String[] soundPaths;

    static {
        damageRanges = new String[]{
            "1-5", "2-7", "3-8", "5-9",
            "12-18", "15-22", "3-5", "3-10"
        };

        // The highlight starts at full red and dimming, since pulseReversed defaults to false.
        flashColor = 255;
        launchSoundPlayed = false;

        soundPaths = new String[]{
            "/res/LevelUp",
            "/res/moveforest",
            "/res/moveroad",
            "/res/movewood",
            "/res/movestone",
            "/res/blind",
            "/res/cure",
            "/res/osechka",
            "/res/m8",
            "/res/m9",
            "/res/m10",
            "/res/m11",
            "/res/m12",
            "/res/m13",
            "/res/m14",
            "/res/m15",
            "/res/m16",
            "/res/m17",
            "/res/menu_choose",
            "/res/menu_move",
            "/res/scroll",
            "/res/p21",
            "/res/p22",
            "/res/p23",
            "/res/p24",
            "/res/n25",
            "/res/n26",
            "/res/n27",
            "/res/n28",
            "/res/s29",
            "/res/s30",
            "/res/s31",
            "/res/s32",
            "/res/s33",
            "/res/s34",
            "/res/s35",
            "/res/s36",
            "/res/s37",
            "/res/PeaceTime",
            "/res/Fight",
            "/res/Death",
            "/res/Final"
        };
    }

    /**
     * Fills GameWorld.units with a random wandering group for the current world-map screen. Player
     * level caps the group size and the unit level, and both the unit type and the level shape the
     * stats handed to each Unit. It always finishes by asking for a repaint and setting gameState
     * to 1, even when the roll produces no enemies.
     */
    public static void spawnEnemies() {
        // Works only on the world map and only while the game is not suspended; otherwise no
        // field, not even gameState, changes.
        if (GameWorld.mapId == 0 && !RPGGame.suspended) {
            // Gate roll: when it fails, no units are made but the repaint and gameState change
            // below still happen.
            if (GameWorld.rollDice(10) <= 5) {
                int count;
                // Group size is a roll against the player level, capped at a roll of 4 once the
                // level passes 4.
                if (GameController.level <= 4) {
                    count = GameWorld.rollDice(GameController.level);
                } else {
                    count = GameWorld.rollDice(4);
                }
                // Guarantees at least one unit even if the roll returns 0 or less.
                if (count <= 0) {
                    count = 1;
                }
                System.gc();
                // The array is allocated only when it is null. checkWorldEdge nulls it before
                // calling, and any array that is kept must be at least count long.
                if (GameWorld.units == null) {
                    GameWorld.units = new Unit[count];
                    System.gc();
                }

                int level;

                // Unit level is a roll against the player level, capped at 4.
                if ((level = GameWorld.rollDice(GameController.level)) > 4) {
                    level = 4;
                }
                int unitType;

                // Up to player level 3 only type 1 spawns; after that the type is a roll of 1 to 4
                // shifted down to 0 to 3, assuming rollDice starts at 1.
                if (GameController.level <= 3) {
                    unitType = 1;
                } else {
                    unitType = GameWorld.rollDice(4) - 1;
                }

                int group;

                int bonus;
                int weapon = 1;
                group = 1;
                // Per-type weapon and group. Type 0 uses weapon 5+level and group level (level 3
                // gives weapon 8, group 3); type 1 uses level-1 for both; type 2 uses weapon
                // 14+level and group 1; type 3 uses weapon 7 and group level-1. Types outside 0 to
                // 3 keep weapon 1 and group 1.
                if (unitType == 0) {
                    weapon = 5;
                    group = level;
                    weapon += level;
                } else if (unitType == 1) {
                    weapon = level - 1;
                    group = level - 1;
                } else if (unitType == 2) {
                    weapon = 14;
                    group = 1;
                    weapon += level;
                } else if (unitType == 3) {
                    weapon = 7;
                    group = level - 1;
                }
                int packBonus;

                // Bonus starts at the unit level, drops by one at level 4, and is capped at 2 for
                // type 1.
                bonus = level;
                if (level > 3) {
                    bonus--;
                }
                if (unitType == 1 && bonus > 2) {
                    bonus = 2;
                }
                // Groups of two or more get a pack value three lower. Example: level 4, type 1,
                // two units gives bonus 4-1=3, capped to 2, so packBonus is -1 and the constructor
                // receives 12 and 9 where those two are added to 10.
                packBonus = bonus;
                if (count > 1) {
                    packBonus -= 3;
                }
                for (int n = 0; n < count; n++) {
                    // tile is packed as x | y << 8
                    int tile = GameWorld.randomFreeCell(1, 1, GameWorld.mapWidth - 2, GameWorld.mapHeight - 2);
                    System.gc();
                    // The packed cell is split back into column (low byte) and row (next byte). A
                    // tile of 0x0705 places the unit at column 5, row 7. The other arguments
                    // follow the Unit constructor's order.
                    GameWorld.units[n] = new Unit(unitType, tile & 0xff, tile >> 8 & 0xff, group, 10 + bonus, level, 10 + packBonus, weapon, bonus, 1, 0);
                    System.gc();
                    // On the world map each unit also gets three random free cells, kept in
                    // roamTiles, picked with the same one-tile border margin as its start cell.
                    if (GameWorld.mapId == 0) {
                        GameWorld.units[n].roamTiles = new int[3];
                        for (int m = 0; m < 3; m++) {
                            int roamTile = GameWorld.randomFreeCell(1, 1, GameWorld.mapWidth - 2, GameWorld.mapHeight - 2);
                            GameWorld.units[n].roamTiles[m] = roamTile;
                        }
                    }
                }

            }
            System.gc();
            GameWorld.needsRepaint = true;
            // Set after every world-map spawn attempt, whether or not the gate roll passed.
            GameWorld.gameState = 1;
        }
    }

    /**
     * Casts the selected spell in the direction the hero faces. Heal (spellType 0) restores a
     * share of maxHealth; spellType 2 freezes the first unit found along the line. It first finds
     * how far the line reaches before something blocks it and clamps that reach to the map. Every
     * exit path except a successful freeze sets actionMode back to previousActionMode.
     */
    public static void castSpell() {
        int direction;

        int range;

        int unitIndex = 0;

        // While blindCast is on, another spellType 2 cast is refused with sound 7; the successful
        // freeze below is what turns blindCast on.
        if (GameController.blindCast && GameController.spellType == 2) {
            GameController.actionMode = GameController.previousActionMode;
            GameWorld.playSfx(7, 1);
            return;
        }
        direction = -1;
        range = 0;
        // moveState picks the direction. 9 and 10 cast toward larger Y with range mapHeight-1; 8
        // and 11 toward smaller Y with range tileY; 7 and 4 toward smaller X with range tileX; 6
        // and 5 toward larger X with range mapWidth-1. Any other state leaves direction -1 and
        // range 0, so the probe loop is skipped.
        if (GameController.moveState != 9 && GameController.moveState != 10) {
            if (GameController.moveState != 8 && GameController.moveState != 11) {
                if (GameController.moveState != 7 && GameController.moveState != 4) {
                    if (GameController.moveState == 6 || GameController.moveState == 5) {
                        direction = 3;
                        range = GameWorld.mapWidth - 1;
                    }
                } else {
                    direction = 2;
                    range = GameController.tileX;
                }
            } else {
                direction = 0;
                range = GameController.tileY;
            }
        } else {
            direction = 1;
            range = GameWorld.mapHeight - 1;
        }
        int blocked = 0;
        boolean moved = false;
        int step;

        // Step k tests the span from the hero out to k+1 cells away, cut off at the map edge. A
        // result of -1 from findBlockedCell lets the scan go on, and any other value stops it at
        // that step.
        for (step = 1; step <= range; step++) {
            if (direction == 0) {
                if (GameController.tileY - step - 1 < 0) {
                    blocked = GameWorld.findBlockedCell(GameController.tileY, 0, GameController.tileX, false, false);
                } else {
                    blocked = GameWorld.findBlockedCell(GameController.tileY, GameController.tileY - step - 1, GameController.tileX, false, false);
                }
            } else if (direction == 1) {
                if (GameController.tileY + step + 1 >= GameWorld.mapHeight) {
                    blocked = GameWorld.findBlockedCell(GameController.tileY, GameWorld.mapHeight - 1, GameController.tileX, false, false);
                } else {
                    blocked = GameWorld.findBlockedCell(GameController.tileY, GameController.tileY + step + 1, GameController.tileX, false, false);
                }
            } else if (direction == 2) {
                if (GameController.tileX - step - 1 < 0) {
                    blocked = GameWorld.findBlockedCell(GameController.tileX, 0, GameController.tileY, true, false);
                } else {
                    blocked = GameWorld.findBlockedCell(GameController.tileX, GameController.tileX - step - 1, GameController.tileY, true, false);
                }
            } else if (direction == 3) {
                if (GameController.tileX + step + 1 >= GameWorld.mapWidth) {
                    blocked = GameWorld.findBlockedCell(GameController.tileX, GameWorld.mapWidth - 1, GameController.tileY, true, false);
                } else {
                    blocked = GameWorld.findBlockedCell(GameController.tileX, GameController.tileX + step + 1, GameController.tileY, true, false);
                }
            }
            // moved records that at least the first probe was clear; it stays false if the first
            // probe was blocked or the loop never ran.
            if (blocked == -1) {
                moved = true;
            } else {
                break;
            }
        }

        // A blocked first step cancels every spell except heal, which needs no clear line.
        if (!moved && GameController.spellType != 0) {
            GameController.actionMode = GameController.previousActionMode;
            return;
        }
        // Turns the stopping step into the reach. A stop at step 4 leaves reach 3; a loop that ran
        // to the end leaves step at range+1, which becomes range.
        step--;
        // Clamps the reach to the map. Example: mapHeight 10, tileY 7, facing larger Y with
        // nothing in the way gives a reach of 9, cut to 10-7-1=2. If the hero already stands on
        // the edge being overshot, the cast is dropped.
        if (direction == 0) {
            if (GameController.tileY - step < 0) {
                if (GameController.tileY == 0) {
                    GameController.actionMode = GameController.previousActionMode;
                    return;
                }
                step = GameController.tileY;
            }
        } else if (direction == 1) {
            if (GameController.tileY + step >= GameWorld.mapHeight) {
                if (GameController.tileY == GameWorld.mapHeight - 1) {
                    GameController.actionMode = GameController.previousActionMode;
                    return;
                }
                step = (GameWorld.mapHeight - GameController.tileY) - 1;
            }
        } else if (direction == 2) {
            if (GameController.tileX - step < 0) {
                if (GameController.tileX == 0) {
                    GameController.actionMode = GameController.previousActionMode;
                    return;
                }
                step = GameController.tileX;
            }
        } else if (direction == 3 && GameController.tileX + step >= GameWorld.mapWidth) {
            if (GameController.tileX == GameWorld.mapWidth - 1) {
                GameController.actionMode = GameController.previousActionMode;
                return;
            }
            step = (GameWorld.mapWidth - GameController.tileX) - 1;
        }
        if (GameController.spellType == 0) {
            // Heal needs missing health and a paid cost; otherwise sound 7 plays and the mode is
            // restored without any effect.
            if (GameController.health < GameController.maxHealth) {
                if (GameController.payAttackCost()) {
                    GameWorld.soundPlayer.stopCurrent();
                    GameWorld.playSfx(6, 1);
                    // Heals 10% of maxHealth per spell level, using integer division. maxHealth 40
                    // at level 3 gives 40*3*10/100 = 12.
                    int amount = (GameController.maxHealth * GameController.spellLevels[GameController.spellType] * 10) / 100;
                    changeHealth(amount, 1);
                    GameController.actionMode = GameController.previousActionMode;
                    // Set after the restore, so the next cast returns to action mode 4 instead of
                    // the mode that was active before.
                    GameController.previousActionMode = 4;
                } else {
                    GameController.actionMode = GameController.previousActionMode;
                    GameWorld.playSfx(7, 1);
                }
            } else {
                GameController.actionMode = GameController.previousActionMode;
                GameWorld.playSfx(7, 1);
            }
        } else if (GameController.spellType == 2) {
            if (GameController.payAttackCost()) {
                GameWorld.playSfx(5, 1);
                // Walks outward cell by cell up to the clamped reach, and stops at the first cell
                // that unitAt reports as occupied.
                for (int n = 1; n <= step; n++) {
                    if (direction == 0) {
                        unitIndex = GameWorld.unitAt(GameController.tileX, GameController.tileY - n);
                    } else if (direction == 1) {
                        unitIndex = GameWorld.unitAt(GameController.tileX, GameController.tileY + n);
                    } else if (direction == 2) {
                        unitIndex = GameWorld.unitAt(GameController.tileX - n, GameController.tileY);
                    } else if (direction == 3) {
                        unitIndex = GameWorld.unitAt(GameController.tileX + n, GameController.tileY);
                    }
                    if (unitIndex != -1) {
                        // Any other unit with freezeState 0 is set back to -1, so at most one unit
                        // is frozen at a time.
                        for (int m = 0; m < GameWorld.units.length; m++) {
                            if (GameWorld.units[m].freezeState == 0) {
                                GameWorld.units[m].freezeState = -1;
                                GameWorld.units[m].freezeTurns = -1;
                            }
                        }

                        GameWorld.units[unitIndex].freezeState = 0;
                        // Spell level 1 freezes for 1 turn, level 5 for 3 turns, and any other
                        // level for 2 turns.
                        if (GameController.spellLevels[GameController.spellType] == 1) {
                            GameWorld.units[unitIndex].freezeTurns = 1;
                        } else if (GameController.spellLevels[GameController.spellType] == 5) {
                            GameWorld.units[unitIndex].freezeTurns = 3;
                        } else {
                            GameWorld.units[unitIndex].freezeTurns = 2;
                        }
                        GameController.actionMode = GameController.previousActionMode;
                        GameController.blindCast = true;
                        return;
                    }
                }

            } else {
                GameController.actionMode = GameController.previousActionMode;
                GameWorld.playSfx(7, 1);
            }
        }
    }

    /**
     * Hero attack, run over several calls. While moveState is not 12 or 13, a call with action
     * points pays the cost, saves moveState and spriteIndex, switches to an attack frame and
     * records the target cells (or fires a projectile for weapon type 4). Later calls, once both
     * front and back sprites report finished, restore the saved state, resolve melee hits and
     * clear the targets.
     */
    public static void advanceHeroAttack() {
        // With no action points left, the attack is refused with sound 7. The later else-if still
        // runs, but its saved-state guard keeps it from undoing anything.
        if (GameController.actionPoints == 0 && GameController.moveState != 12 && GameController.moveState != 13) {
            GameController.actionMode = GameController.previousActionMode;
            GameWorld.playSfx(7, 1);
        }
        if (GameController.actionPoints > 0 && GameController.moveState != 12 && GameController.moveState != 13) {
            if (GameController.payAttackCost()) {
                // moveCount is reset when the attack starts and again when it ends, at both points
                // where the sprite changes.
                RPGGame.moveCount = 0;
                GameController.frontSprites[GameController.spriteIndex].animating = true;
                GameController.backSprites[GameController.spriteIndex].animating = true;
                // The saved values are restored in the finishing branch, and -1 in them marks that
                // no attack is in progress.
                GameController.savedMoveState = GameController.moveState;
                GameController.savedSpriteIndex = GameController.spriteIndex;
                // Attack state is 12, except facing larger X, where the branch below switches it
                // to 13; either value blocks a new attack from starting.
                GameController.moveState = 12;
                // Weapons that getWeaponType maps to -1 match no branch, so no target cell or
                // attack frame is set for them.
                int typeIndex = getWeaponType(GameController.weaponId);
                // Facing larger Y. Frames are 6, 20, 14, 10 and 24 for types 0 to 4, the same
                // numbers getWeaponFrame returns for race 2, direction 0. Types 0 and 2 strike the
                // next cell; types 1 and 3 mark the cell two away, and resolveHeroAttack scans
                // every cell in between.
                if (GameController.savedMoveState == 9 || GameController.savedMoveState == 10) {
                    if (typeIndex == 0) {
                        GameController.spriteIndex = 6;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY + 1;
                    } else if (typeIndex == 1) {
                        GameController.spriteIndex = 20;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY + 2;
                    } else if (typeIndex == 2) {
                        GameController.spriteIndex = 14;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY + 1;
                        // Type 2 also marks a second cell to the side of the hero, so one swing
                        // covers two cells.
                        GameController.secondCellX = GameController.tileX + 1;
                        GameController.secondCellY = GameController.tileY;
                    } else if (typeIndex == 3) {
                        GameController.spriteIndex = 10;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY + 2;
                    } else if (typeIndex == 4) {
                        // Type 4 fires at once with sound stage 2. Weapon 20 fires projectile kind
                        // 1 and weapon 21 fires kind 4, moving in projectile direction 3 (larger
                        // Y) toward the last row; other type 4 ids fire nothing.
                        playWeaponSound(GameController.weaponId, 2);
                        if (GameController.weaponId == 20) {
                            startProjectile(3, GameController.tileX, GameController.tileY, GameWorld.mapHeight - 1, 1, true);
                        } else if (GameController.weaponId == 21) {
                            startProjectile(3, GameController.tileX, GameController.tileY, GameWorld.mapHeight - 1, 4, true);
                        }
                        // The shot is only armed here; drawProjectile starts its flight when the
                        // hero's front sprite finishes.
                        projectilePending = true;
                        GameController.spriteIndex = 24;
                    }
                } else if (GameController.savedMoveState == 8 || GameController.savedMoveState == 11) {
                    if (typeIndex == 0) {
                        GameController.spriteIndex = 7;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY - 1;
                    } else if (typeIndex == 1) {
                        GameController.spriteIndex = 21;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY - 2;
                    } else if (typeIndex == 2) {
                        GameController.spriteIndex = 15;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY - 1;
                        GameController.secondCellX = GameController.tileX - 1;
                        GameController.secondCellY = GameController.tileY;
                    } else if (typeIndex == 3) {
                        GameController.spriteIndex = 11;
                        GameController.attackCellX = GameController.tileX;
                        GameController.attackCellY = GameController.tileY - 2;
                    } else if (typeIndex == 4) {
                        playWeaponSound(GameController.weaponId, 2);
                        if (GameController.weaponId == 20) {
                            startProjectile(1, GameController.tileX, GameController.tileY, 0, 1, true);
                        } else if (GameController.weaponId == 21) {
                            startProjectile(1, GameController.tileX, GameController.tileY, 0, 4, true);
                        }
                        projectilePending = true;
                        GameController.spriteIndex = 25;
                    }
                } else if (GameController.savedMoveState == 7 || GameController.savedMoveState == 4) {
                    if (typeIndex == 0) {
                        GameController.spriteIndex = 8;
                        GameController.attackCellX = GameController.tileX - 1;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 1) {
                        GameController.spriteIndex = 22;
                        GameController.attackCellX = GameController.tileX - 2;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 2) {
                        GameController.spriteIndex = 16;
                        GameController.attackCellX = GameController.tileX - 1;
                        GameController.attackCellY = GameController.tileY;
                        GameController.secondCellX = GameController.tileX;
                        GameController.secondCellY = GameController.tileY + 1;
                    } else if (typeIndex == 3) {
                        GameController.spriteIndex = 12;
                        GameController.attackCellX = GameController.tileX - 2;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 4) {
                        playWeaponSound(GameController.weaponId, 2);
                        if (GameController.weaponId == 20) {
                            startProjectile(0, GameController.tileX, GameController.tileY, 0, 1, true);
                        } else if (GameController.weaponId == 21) {
                            startProjectile(0, GameController.tileX, GameController.tileY, 0, 4, true);
                        }
                        projectilePending = true;
                        GameController.spriteIndex = 26;
                    }
                } else if (GameController.savedMoveState == 6 || GameController.savedMoveState == 5) {
                    GameController.moveState = 13;
                    if (typeIndex == 0) {
                        GameController.spriteIndex = 9;
                        GameController.attackCellX = GameController.tileX + 1;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 1) {
                        GameController.spriteIndex = 23;
                        GameController.attackCellX = GameController.tileX + 2;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 2) {
                        GameController.spriteIndex = 17;
                        GameController.attackCellX = GameController.tileX + 1;
                        GameController.attackCellY = GameController.tileY;
                        GameController.secondCellX = GameController.tileX;
                        GameController.secondCellY = GameController.tileY - 1;
                    } else if (typeIndex == 3) {
                        GameController.spriteIndex = 13;
                        GameController.attackCellX = GameController.tileX + 2;
                        GameController.attackCellY = GameController.tileY;
                    } else if (typeIndex == 4) {
                        playWeaponSound(GameController.weaponId, 2);
                        if (GameController.weaponId == 20) {
                            startProjectile(2, GameController.tileX, GameController.tileY, GameWorld.mapWidth - 1, 1, true);
                        } else if (GameController.weaponId == 21) {
                            startProjectile(2, GameController.tileX, GameController.tileY, GameWorld.mapWidth - 1, 4, true);
                        }
                        projectilePending = true;
                        GameController.spriteIndex = 27;
                    }
                }
            } else {
                GameController.actionMode = GameController.previousActionMode;
                GameWorld.playSfx(7, 1);
            }
        } else if (GameController.frontSprites[GameController.spriteIndex].finished && GameController.backSprites[GameController.spriteIndex].finished) {
            // Without a saved state (both -1) there is no attack to finish, so nothing is
            // restored.
            if (GameController.savedMoveState >= 0 && GameController.savedSpriteIndex >= 0) {
                RPGGame.moveCount = 0;
                GameController.moveState = GameController.savedMoveState;
                GameController.spriteIndex = GameController.savedSpriteIndex;
                GameController.savedMoveState = -1;
                GameController.savedSpriteIndex = -1;
                // Weapons 20 and 21 are skipped because their projectile applies its own hits
                // while moving.
                if (GameController.weaponId != 20 && GameController.weaponId != 21) {
                    resolveHeroAttack();
                }
                GameController.actionMode = GameController.previousActionMode;
                // The -1 targets matter: resolveHeroAttack counts its passes from which target
                // cells are not -1.
                GameController.attackCellX = -1;
                GameController.attackCellY = -1;
                GameController.secondCellX = -1;
                GameController.secondCellY = -1;
            }
        }
    }

    /**
     * Draws a pulsing red 16-pixel outline around the cell chosen by setHighlight. It draws only
     * off the world map, only when the cell's terrain bits match the hero's terrain type, and only
     * when the layer byte at slotIndex matches too.
     */
    public static void drawHighlight() {
        if (highlightActive && GameWorld.mapId != 0) {
            // Bits 16 to 21 of a map cell hold its terrain, compared here with the hero's
            // terrainType.
            if (GameController.terrainType == (GameWorld.mapTiles[cellX][cellY] >> 16 & 0x3f)) {
                // The low 16 bits of the cell select the tile sprite.
                Sprite sprite = GameWorld.tileSprites[GameWorld.mapTiles[cellX][cellY] & 0xffff];
                if (slotIndex < sprite.extraIds.length) {
                    // b is the top byte of the selected extra id. The outline is drawn when b>0
                    // and b==terrainType+1, or when b and terrainType are both 0. Example:
                    // terrainType 2 draws only for b=3.
                    if (((sprite.extraIds[slotIndex] >> 24 & 0xff) <= 0 || (sprite.extraIds[slotIndex] >> 24 & 0xff) != GameController.terrainType + 1) && ((sprite.extraIds[slotIndex] >> 24 & 0xff) != 0 || (sprite.extraIds[slotIndex] >> 24 & 0xff) != GameController.terrainType)) {
                        return;
                    }
                    int px = cellX * 16;
                    int py = cellY * 16;
                    RPGGame.graphics.setColor(flashColor, 0, 0);
                    // Resets the clip to the full screen before drawing, since earlier drawing may
                    // have left a smaller clip.
                    RPGGame.graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
                    RPGGame.graphics.drawRect(px - GameWorld.cameraX, py - GameWorld.cameraY, 16, 16);
                    // Starting at 255 and dimming, the color goes 240, 225 … 150; the next step
                    // gives 135, which is clamped to 150 and reverses the pulse, so 150 shows
                    // twice before it brightens again.
                    if (!pulseReversed) {
                        flashColor -= 15;
                    } else {
                        flashColor += 15;
                    }
                    // keep the pulsating red highlight between 150 and 255
                    if (flashColor < 150) {
                        flashColor = 150;
                        pulseReversed = true;
                    } else if (flashColor > 255) {
                        flashColor = 255;
                        pulseReversed = false;
                    }
                }
            }
        }
    }

    /**
     * Launches an armed projectile once its shooter's animation has finished, then draws it at its
     * pixel position minus the camera. The icon depends on projectileKind (0, 1, 3 or 4) and
     * projectileDirection; kinds 1 and 4 share a branch and differ only in icon index.
     */
    public static void drawProjectile() {
        // A hero shot launches when the hero's current front sprite finishes.
        if (GameWorld.projectileFromHero && projectilePending && GameController.frontSprites[GameController.spriteIndex].finished) {
            GameWorld.projectileFlying = true;
        } else if (!GameWorld.projectileFromHero && projectilePending && GameWorld.units != null) {
            Unit unit = GameWorld.units[GameWorld.activeUnit];
            if (unit.race == 2 && unit.frontSprites[unit.frame].finished) {
                GameWorld.projectileFlying = true;
            }
        }

        if (!GameWorld.projectileFlying) {
            return;
        }
        // For direction 3 (larger Y), the icon's first-frame Y offset is zeroed before drawing;
        // the other directions draw the icon with its offsets unchanged.
        if ((GameWorld.projectileKind == 1 || GameWorld.projectileKind == 4) && GameWorld.projectileDirection == 3) {
            if (GameWorld.projectileKind == 1) {
                GameWorld.iconSprites[25].offsetY[0] = 0;
                GameWorld.iconSprites[25].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.projectileKind == 4) {
                GameWorld.iconSprites[36].offsetY[0] = 0;
                GameWorld.iconSprites[36].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.projectileKind == 1 || GameWorld.projectileKind == 4) && GameWorld.projectileDirection == 1) {
            if (GameWorld.projectileKind == 1) {
                GameWorld.iconSprites[23].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.projectileKind == 4) {
                GameWorld.iconSprites[37].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.projectileKind == 1 || GameWorld.projectileKind == 4) && GameWorld.projectileDirection == 0) {
            if (GameWorld.projectileKind == 1) {
                GameWorld.iconSprites[1].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.projectileKind == 4) {
                GameWorld.iconSprites[38].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.projectileKind == 1 || GameWorld.projectileKind == 4) && GameWorld.projectileDirection == 2) {
            if (GameWorld.projectileKind == 1) {
                GameWorld.iconSprites[24].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.projectileKind == 4) {
                GameWorld.iconSprites[39].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if (GameWorld.projectileKind == 0 && GameWorld.projectileDirection == 3) {
            GameWorld.iconSprites[21].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 0 && GameWorld.projectileDirection == 1) {
            GameWorld.iconSprites[20].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 0 && GameWorld.projectileDirection == 0) {
            GameWorld.iconSprites[18].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 0 && GameWorld.projectileDirection == 2) {
            GameWorld.iconSprites[19].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 3 && GameWorld.projectileDirection == 3) {
            // Kind 3 moving toward larger Y zeroes the Y offset of the icon's current frame, not
            // of frame 0.
            GameWorld.iconSprites[28].offsetY[GameWorld.iconSprites[28].frame] = 0;
            GameWorld.iconSprites[28].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 3 && GameWorld.projectileDirection == 1) {
            GameWorld.iconSprites[27].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 3 && GameWorld.projectileDirection == 0) {
            GameWorld.iconSprites[0].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.projectileKind == 3 && GameWorld.projectileDirection == 2) {
            GameWorld.iconSprites[26].draw(GameWorld.projectileX - GameWorld.cameraX, GameWorld.projectileY - GameWorld.cameraY, RPGGame.graphics);
        }
    }

    /**
     * Stops the current projectile. An enemy shot that was still flying gets its attack resolved
     * on the active unit first. Hero shots resolve hits in moveProjectile, so none are applied
     * here.
     */
    public static void endProjectile() {
        if (!GameWorld.projectileFromHero && GameWorld.projectileFlying && GameWorld.units != null) {
            GameWorld.resolveAttack(GameWorld.activeUnit, false);
        }
        // Resets every flight field. projectileFromHero is left as it was and is overwritten by
        // the next startProjectile.
        GameWorld.projectileDirection = -1;
        GameWorld.projectileEnd = -1;
        GameWorld.projectileKind = -1;
        GameWorld.projectileFlying = false;
        projectilePending = false;
        // Clearing the last victim lets the next shot hit the same unit again.
        GameWorld.projectileVictim = -1;
    }

    /**
     * Handles the hero stepping onto an outer border cell of a world-map screen. The hero is moved
     * in by one tile from the opposite side and the matching exit script runs. If that script
     * leaves the game on the world map, the screen coordinate moves by one, the level ends and a
     * fresh enemy group is spawned. Each branch returns, so at most one edge is handled per call.
     */
    public static void checkWorldEdge() {
        if (GameWorld.mapId != 0) {
            return;
        }
        // West edge, allowed while worldX is above 1.
        if (GameController.tileX == 0 && GameWorld.worldX > 1) {
            // The hero is placed before the script runs, so a script that moves the hero elsewhere
            // overrides this position.
            GameController.setPosition(GameWorld.mapWidth - 2, GameController.tileY);
            GameWorld.runScript(GameWorld.westExitScript);
            // If the script switched to another map, the world coordinates stay as they were and
            // no enemies are spawned.
            if (GameWorld.mapId == 0) {
                GameWorld.worldX--;
                GameWorld.endLevel();
                // Nulling units makes spawnEnemies allocate a new array sized for the new group.
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        // North edge, allowed while worldY is above 2.
        if (GameController.tileY == 0 && GameWorld.worldY > 2) {
            GameController.setPosition(GameController.tileX, GameWorld.mapHeight - 2);
            GameWorld.runScript(GameWorld.northExitScript);
            if (GameWorld.mapId == 0) {
                GameWorld.worldY--;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        // East edge. The bound is worldX < mapWidth-3, computed from the current map's width.
        if (GameController.tileX == GameWorld.mapWidth - 1 && GameWorld.worldX < GameWorld.mapWidth - 3) {
            // Screens whose width is not a multiple of 16 pixels stop the move into the last
            // column of screens.
            if (GameWorld.worldX + 1 == GameWorld.mapWidth - 1 && GameWorld.screenWidth % 16 != 0) {
                return;
            }
            GameController.setPosition(1, GameController.tileY);
            GameWorld.runScript(GameWorld.eastExitScript);
            if (GameWorld.mapId == 0) {
                // After moving east the hero is set to face larger X (moveState 6, frame 19).
                GameController.moveState = 6;
                GameController.spriteIndex = 19;
                GameWorld.worldX++;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        // South edge, allowed while worldY is below 11.
        if (GameController.tileY == GameWorld.mapHeight - 1 && GameWorld.worldY < 11) {
            if (GameWorld.worldY + 1 == 13 && GameWorld.screenHeight % 16 != 0) {
                return;
            }
            GameController.setPosition(GameController.tileX, 1);
            GameWorld.runScript(GameWorld.southExitScript);
            if (GameWorld.mapId == 0) {
                GameWorld.worldY++;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        // Reached only when none of the edge moves above fired, so at these screens the script
        // runs but the hero is not repositioned and nothing is respawned. Mostly this covers
        // worldY 11 on the south edge at worldX 6 and worldY 2 on the north edge at worldX 2 or 3.
        if (GameWorld.worldX == 6 && GameController.tileY == GameWorld.mapHeight - 1 && GameWorld.worldY < 12) {
            if (GameWorld.worldY + 1 == 13 && GameWorld.screenHeight % 16 != 0) {
                return;
            }
            GameWorld.runScript(GameWorld.southExitScript);
        } else if ((GameWorld.worldX == 2 || GameWorld.worldX == 3) && GameController.tileY == 0 && GameWorld.worldY > 1) {
            GameWorld.runScript(GameWorld.northExitScript);
        }
    }

    /**
     * Arms a projectile in the shared GameWorld fields. endTile is the row or column at which
     * moveProjectile stops it, and kind selects its icon in drawProjectile. Flight begins only
     * after drawProjectile sets projectileFlying.
     */
    public static void startProjectile(int direction, int startX, int startY, int endTile, int kind, boolean fromHero) {
        GameWorld.projectileDirection = direction;
        GameWorld.projectileKind = kind;
        GameWorld.projectileFromHero = fromHero;
        GameWorld.projectileEnd = endTile;
        // Tiles are 16 pixels, so a start at tile (3, 5) gives pixel (48, 80).
        GameWorld.projectileX = startX * 16;
        GameWorld.projectileY = startY * 16;
        GameWorld.projectileCellX = startX;
        GameWorld.projectileCellY = startY;
        // Hero shots other than kind 4 that travel in direction 3 start 8 pixels toward smaller X;
        // enemy shots keep the tile-aligned start.
        if (kind != 4) {
            if (!GameWorld.projectileFromHero) {
                if (GameWorld.units[GameWorld.activeUnit].race == 2) {
                    return;
                }
            } else if (GameWorld.projectileDirection == 3) {
                GameWorld.projectileX -= 8;
            }
        }
    }

    /**
     * Builds the sound player over soundPaths; callers of playSfx need this to have run first so
     * GameWorld.soundPlayer is set.
     */
    public static void initSound() {
        GameWorld.soundPlayer = new MusicPlayer(soundPaths);
        GameWorld.soundPlayer.setThreadPriority(GameWorld.threadPriorityName);
    }

    /**
     * Reads the four world-map exit scripts from the resource "/res/scr.s" once. Each script is a
     * length-prefixed string, stored in east, south, west, north order. Any failure is swallowed,
     * which can leave some scripts null.
     */
    public static void loadExitScripts() {
        // If any script is already loaded, the file is not read again.
        if (GameWorld.eastExitScript != null || GameWorld.southExitScript != null || GameWorld.westExitScript != null || GameWorld.northExitScript != null) {
            return;
        }
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/scr.s"));
            GameWorld.eastExitScript = readString(stream);
            GameWorld.southExitScript = readString(stream);
            GameWorld.westExitScript = readString(stream);
            GameWorld.northExitScript = readString(stream);
        } catch (Exception ex) {
        } finally {
            // The stream is closed in finally on every path, with close errors ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Script hook that selects the cell and extra-id slot for drawHighlight and turns the
     * highlight on. The first character is skipped and the rest must parse as a decimal int, or
     * NumberFormatException is thrown.
     */
    public static void setHighlight(String s) {
        // packed as x << 16 | y << 8 | slot
        int code = Integer.parseInt(s.substring(1));
        // Example: a suffix of 328450 is 0x050302, giving slot 2, row 3, column 5.
        slotIndex = code & 0xff;
        cellY = code >> 8 & 0xff;
        cellX = code >> 16 & 0xff;
        highlightActive = true;
    }

    /**
     * Script hook that appends the weapon id after a two-character prefix to weaponSlots.
     * weaponSlots must have room at index weaponCount. It also turns off the cell highlight.
     */
    public static void addWeapon(String s) {
        int value = Integer.parseInt(s.substring(2));
        GameController.weaponSlots[GameController.weaponCount] = value;
        GameController.weaponCount++;
        highlightActive = false;
    }

    /**
     * Script hook that runs a command depending on whether a weapon is held. The format is one
     * marker character, the decimal weapon id, '|' and the command; a leading '!' before the
     * marker inverts the test. Example: "!w12|cmd" runs "cmd" only when weapon 12 is not among the
     * first weaponCount slots.
     */
    public static void runIfWeaponHeld(String s) {
        int separator = 0;
        boolean negated = false;
        boolean found = false;
        int start = 1;
        if (s.charAt(0) == '!') {
            negated = true;
            start = 2;
        }
        // A string without '|' does nothing.
        if ((separator = s.indexOf('|')) == -1) {
            return;
        }
        String command = s.substring(separator + 1, s.length());
        // The id text must be a valid int, or NumberFormatException is thrown before any command
        // runs.
        int id = Integer.parseInt(s.substring(start, separator));
        for (int n = 0; n < GameController.weaponCount; n++) {
            if (id == GameController.weaponSlots[n]) {
                found = true;
                break;
            }
        }

        if (negated) {
            if (!found) {
                GameWorld.runCommand(command);
            }
        } else if (found) {
            GameWorld.runCommand(command);
        }
    }

    /**
     * Plays the sound for a weapon event after stopping whatever is playing. Stage 1, 0 and 2
     * select different sounds per weapon. Combinations not listed, such as weapon 4 at stage 2 or
     * ids above 21, play nothing after the stop.
     */
    public static void playWeaponSound(int weaponId, int stage) {
        GameWorld.soundPlayer.stopCurrent();
        // Weapons 14 to 21 use sounds 8 to 17. For weapons 14 to 19 every stage other than 1
        // shares one sound; 20 and 21 have separate sounds for stages 0, 1 and 2.
        if (weaponId == 14) {
            if (stage == 1) {
                GameWorld.playSfx(12, 1);
            } else {
                GameWorld.playSfx(8, 1);
            }
        } else if (weaponId == 15) {
            if (stage == 1) {
                GameWorld.playSfx(12, 1);
            } else {
                GameWorld.playSfx(11, 1);
            }
        } else if (weaponId == 16) {
            if (stage == 1) {
                GameWorld.playSfx(14, 1);
            } else {
                GameWorld.playSfx(9, 1);
            }
        } else if (weaponId >= 17 && weaponId <= 19) {
            if (stage == 1) {
                GameWorld.playSfx(15, 1);
            } else {
                GameWorld.playSfx(10, 1);
            }
        } else if (weaponId == 20 || weaponId == 21) {
            if (stage == 1) {
                GameWorld.playSfx(16, 1);
            } else if (stage == 0) {
                GameWorld.playSfx(17, 1);
            } else if (stage == 2) {
                GameWorld.playSfx(13, 1);
            }
        } else if (weaponId < 0 || weaponId > 3) {
            if (weaponId == 4) {
                if (stage == 1) {
                    GameWorld.playSfx(22, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(23, 1);
                }
            } else if (weaponId == 7 && GameWorld.units[GameWorld.activeUnit].race == 3) {
                if (stage == 1) {
                    GameWorld.playSfx(26, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(28, 1);
                }
            } else if (weaponId == 13) {
                if (stage == 1) {
                    GameWorld.playSfx(25, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(27, 1);
                }
            } else if (weaponId == 5 || weaponId == 6) {
                if (stage == 1) {
                    GameWorld.playSfx(32, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(36, 1);
                }
            } else if ((weaponId == 7 || weaponId == 8) && GameWorld.units[GameWorld.activeUnit].race == 0) {
                if (stage == 1) {
                    GameWorld.playSfx(31, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(35, 1);
                }
            } else if (weaponId == 9 || weaponId == 10) {
                if (stage == 1) {
                    GameWorld.playSfx(30, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(34, 1);
                }
            } else if (weaponId == 11 || weaponId == 12) {
                if (stage == 1) {
                    GameWorld.playSfx(29, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(33, 1);
                } else if (stage == 2) {
                    GameWorld.playSfx(37, 1);
                }
            }
        } else if (stage == 1) {
            GameWorld.playSfx(21, 1);
        } else {
            GameWorld.playSfx(24, 1);
        }
    }

    /**
     * Moves the flying projectile 5 pixels per call along its direction and ends it on reaching
     * its end cell. For hero shots it also checks the current cell: a unit there is hit once, and
     * a cell without one ends the shot with the stage-0 weapon sound.
     */
    public static void moveProjectile() {
        if (!GameWorld.projectileFlying) {
            return;
        }
        // Cells are recomputed by integer division. From row 2 (pixel 32) moving toward larger Y,
        // pixels 37, 42 and 47 stay in row 2 and 52 enters row 3.
        if (GameWorld.projectileDirection == 3) {
            GameWorld.projectileY += 5;
            GameWorld.projectileCellY = GameWorld.projectileY / 16;
            if (GameWorld.projectileCellY == GameWorld.projectileEnd) {
                endProjectile();
            }
        } else if (GameWorld.projectileDirection == 0) {
            GameWorld.projectileX -= 5;
            GameWorld.projectileCellX = GameWorld.projectileX / 16;
            if (GameWorld.projectileCellX == GameWorld.projectileEnd) {
                endProjectile();
            }
        } else if (GameWorld.projectileDirection == 2) {
            GameWorld.projectileX += 5;
            GameWorld.projectileCellX = GameWorld.projectileX / 16;
            // Toward larger X the shot stops one column before projectileEnd, because the hit test
            // below looks at the column ahead of the shot.
            if (GameWorld.projectileCellX == GameWorld.projectileEnd - 1) {
                endProjectile();
            }
        } else if (GameWorld.projectileDirection == 1) {
            GameWorld.projectileY -= 5;
            GameWorld.projectileCellY = GameWorld.projectileY / 16;
            if (GameWorld.projectileCellY == GameWorld.projectileEnd) {
                endProjectile();
            }
        }
        // The hit test below still runs after a stop in the block above, using the last cell,
        // because only enemy shots return here.
        if (!GameWorld.projectileFromHero) {
            return;
        }
        int column = GameWorld.projectileCellX;
        // A shot moving toward larger X tests the next column, since its cell number comes from
        // the trailing pixel edge.
        if (GameWorld.projectileDirection == 2) {
            column++;
        }
        // The test runs only on cells without bit 0x800000; on a cell with that bit the shot keeps
        // flying.
        if ((GameWorld.mapTiles[column][GameWorld.projectileCellY] & 0x800000) == 0) {
            int unitIndex;

            if ((unitIndex = GameWorld.unitAt(column, GameWorld.projectileCellY)) != -1) {
                // projectileVictim stops a unit from being hit again on every frame while the shot
                // passes through its cell.
                if (unitIndex != GameWorld.projectileVictim) {
                    GameWorld.resolveAttack(unitIndex, true);
                    GameWorld.projectileVictim = unitIndex;
                }
                // With the hero's weapon 12 the shot keeps flying after a hit; with any other
                // weapon it stops at the first unit.
                if (GameController.weaponId != 12) {
                    endProjectile();
                }
            } else {
                playWeaponSound(GameController.weaponId, 0);
                endProjectile();
            }
        }
    }

    /**
     * Changes hero health and sets floatingText to the shown change. Mode 0 is damage and any
     * other mode heals. Health is capped at maxHealth, and health at or below 0 sets moveState
     * 100. A heal at full health returns before anything changes.
     */
    public static void changeHealth(int amount, int mode) {
        if (GameController.health == GameController.maxHealth && mode == 1) {
            return;
        }
        int previous = GameController.health;
        if (mode == 0) {
            GameController.floatingText = "-";
            GameController.health -= amount;
            // Only damage sets cameraLock.
            GameWorld.cameraLock = true;
        } else {
            GameController.floatingText = "+";
            GameController.health += amount;
        }
        if (GameController.health <= 0) {
            GameController.moveState = 100;
        } else if (GameController.health > GameController.maxHealth) {
            GameController.health = GameController.maxHealth;
        }
        // Heal text shows what was actually gained. Health 35 of 40 healed by 12 ends at 40 and
        // shows "+5"; damage always shows the full amount, even past zero.
        if (mode == 1 && previous + amount > GameController.maxHealth) {
            GameController.floatingText += GameWorld.toText(GameController.maxHealth - previous);
        } else {
            GameController.floatingText += GameWorld.toText(amount);
        }
        // The text starts at the hero's current pixel row.
        GameController.textY = GameController.pixelY;
    }

    /**
     * Spell level-up step. When all three spell levels are 5, it goes straight to the next level.
     * Otherwise it opens the menu in gameState 13 with one point to spend and copies the current
     * levels into the saved fields the menu works from.
     */
    public static void openSpellLevelUp() {
        if (GameController.spellLevels[0] == 5 && GameController.spellLevels[1] == 5 && GameController.spellLevels[2] == 5) {
            GameWorld.nextLevel();
        } else {
            GameWorld.menuCursor = 0;
            GameWorld.gameState = 13;
            GameWorld.pointsLeft = 1;
            GameWorld.savedStrength = GameController.spellLevels[0];
            GameWorld.savedSpeed = GameController.spellLevels[1];
            GameWorld.savedMind = GameController.spellLevels[2];
            // At player levels 1 and 2 a new spell type is unlocked (slots 1 and 2), and
            // spellCount grows by one for any level up to 2.
            if (GameController.level <= 2) {
                if (GameController.level == 1) {
                    GameController.spellTypes[1] = 1;
                } else if (GameController.level == 2) {
                    GameController.spellTypes[2] = 2;
                }
                GameController.spellCount++;
            }
        }
    }

    /**
     * Wraps the numbered sheet "/res/<id>.png" in an ImageHolder. It returns null only if creating
     * the holder throws, because a failed image load itself comes back as null.
     */
    public static ImageHolder loadSheet(int id) {
        try {
            return new ImageHolder(loadNumberedImage(id));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads "/res/<name>.png" and returns null if the image cannot be created.
     */
    public static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (Exception ex) {
        }
        return image;
    }

    /**
     * Runs a garbage collection before decoding, then loads "/res/<id>.png", returning null on any
     * failure.
     */
    private static Image loadNumberedImage(int id) {
        try {
            System.gc();
            return Image.createImage("/res/" + id + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Applies a finished melee swing. For each recorded target cell (one, or two for sweep
     * weapons), it scans every cell on the straight line from the hero out to that target and
     * resolves an attack on each unit found there. If no unit was found anywhere, the miss sound
     * (stage 0) plays.
     */
    private static void resolveHeroAttack() {
        int passes = 0;
        boolean hit = false;
        // Passes come from which target cells are set, so the -1 reset in advanceHeroAttack means
        // no scan runs.
        if (GameController.attackCellX != -1) {
            passes = 1;
        }
        if (GameController.secondCellX != -1) {
            passes = 2;
        }
        int targetX = GameController.attackCellX;
        int targetY = GameController.attackCellY;
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 1) {
                targetX = GameController.secondCellX;
                targetY = GameController.secondCellY;
            }
            // Only targets in the hero's row or column are scanned, starting next to the hero.
            // Hero at (5,5) with target (3,5) checks (4,5) and then (3,5).
            if (targetX > GameController.tileX && targetY == GameController.tileY) {
                for (int x = GameController.tileX + 1; x <= targetX; x++) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.unitAt(x, targetY)) != -1) {
                        hit = true;
                        // Units in mode 100 still count as found, which keeps the miss sound
                        // silent, but they take no further attack.
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.resolveAttack(unitIndex, true);
                        }
                    }
                }

            } else if (targetX < GameController.tileX && targetY == GameController.tileY) {
                for (int x = GameController.tileX - 1; x >= targetX; x--) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.unitAt(x, targetY)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.resolveAttack(unitIndex, true);
                        }
                    }
                }

            } else if (targetY < GameController.tileY && targetX == GameController.tileX) {
                for (int y = GameController.tileY - 1; y >= targetY; y--) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.unitAt(targetX, y)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.resolveAttack(unitIndex, true);
                        }
                    }
                }

            } else if (targetY > GameController.tileY && targetX == GameController.tileX) {
                for (int y = GameController.tileY + 1; y <= targetY; y++) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.unitAt(targetX, y)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.resolveAttack(unitIndex, true);
                        }
                    }
                }
            }
        }
        if (!hit) {
            playWeaponSound(GameController.weaponId, 0);
        }
    }

    /**
     * Percentage from a unit's group, returned only when hit is true. Weapons 0 to 3, 5, 6, 11,
     * 14, 15, 16 and 20 give (group+1)*10, so group 3 gives 40. Weapons 7 to 10, 12, 17 to 19 and
     * 21 give group*5 for groups above 1, so group 3 gives 15. All other weapons, and every call
     * with hit false, give 0.
     */
    public static int armorPercent(int weaponId, int unitIndex, boolean hit) {
        if (weaponId >= 0 && weaponId <= 3 || weaponId == 5 || weaponId == 6 || weaponId == 11 || weaponId == 14 || weaponId == 15 || weaponId == 16 || weaponId == 20) {
            if (hit) {
                return (GameWorld.units[unitIndex].group + 1) * 10;
            }
            return 0;
        }
        if (weaponId >= 7 && weaponId <= 10 || weaponId == 12 || weaponId >= 17 && weaponId <= 19 || weaponId == 21) {
            if (hit) {
                if (GameWorld.units[unitIndex].group == 0 || GameWorld.units[unitIndex].group == 1) {
                    return 0;
                }
                return GameWorld.units[unitIndex].group * 5;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Attack animation frame for a direction, race and weapon, or -1 when nothing matches. Race 2
     * uses the same frame numbers as advanceHeroAttack: direction 0 matches facing larger Y
     * (moveState 9/10), 1 larger X, 2 smaller Y and 3 smaller X. Races 1 and 3 ignore the weapon;
     * race 0 knows only weapon types 0 to 2.
     */
    public static int getWeaponFrame(int direction, int race, int weaponId) {
        if (direction == -1) {
            return -1;
        }
        // Weapons that getWeaponType maps to -1, or to types 3 and 4, fall through here and return
        // -1.
        if (race == 0) {
            if (direction == 0) {
                if (getWeaponType(weaponId) == 0) {
                    return 6;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 10;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 14;
                }
            } else if (direction == 1) {
                if (getWeaponType(weaponId) == 0) {
                    return 9;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 13;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 17;
                }
            } else if (direction == 3) {
                if (getWeaponType(weaponId) == 0) {
                    return 8;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 12;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 16;
                }
            } else if (direction == 2) {
                if (getWeaponType(weaponId) == 0) {
                    return 7;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 11;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 15;
                }
            }
        } else if (race == 1) {
            if (direction == 1) {
                return 9;
            }
            if (direction == 3) {
                return 8;
            }
            if (direction == 2) {
                return 7;
            }
            if (direction == 0) {
                return 6;
            }
        } else if (race == 3) {
            if (direction == 1) {
                return 13;
            }
            if (direction == 3) {
                return 12;
            }
            if (direction == 2) {
                return 11;
            }
            if (direction == 0) {
                return 10;
            }
        } else if (race == 2) {
            if (direction == 0) {
                if (getWeaponType(weaponId) == 0) {
                    return 6;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 20;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 14;
                }
                if (getWeaponType(weaponId) == 3) {
                    return 10;
                }
                if (getWeaponType(weaponId) == 4) {
                    return 24;
                }
            } else if (direction == 1) {
                if (getWeaponType(weaponId) == 0) {
                    return 9;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 23;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 17;
                }
                if (getWeaponType(weaponId) == 3) {
                    return 13;
                }
                if (getWeaponType(weaponId) == 4) {
                    return 27;
                }
            } else if (direction == 3) {
                if (getWeaponType(weaponId) == 0) {
                    return 8;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 22;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 16;
                }
                if (getWeaponType(weaponId) == 3) {
                    return 12;
                }
                if (getWeaponType(weaponId) == 4) {
                    return 26;
                }
            } else if (direction == 2) {
                if (getWeaponType(weaponId) == 0) {
                    return 7;
                }
                if (getWeaponType(weaponId) == 1) {
                    return 21;
                }
                if (getWeaponType(weaponId) == 2) {
                    return 15;
                }
                if (getWeaponType(weaponId) == 3) {
                    return 11;
                }
                if (getWeaponType(weaponId) == 4) {
                    return 25;
                }
            }
        }
        return -1;
    }

    /**
     * Action-point cost of a weapon. The base comes from the weapon group: 4, 5, 8 or 7, or 0 for
     * ids in no group. (speed+skill)/(8-skill) is then subtracted with a floor of 1, and one point
     * is added for weapons 10, 12, 16 and 19. Example: weapon 10 with speed 4 and skill 2 gives 8
     * - 6/6 = 7, plus 1, so 8.
     */
    public static int weaponCost(int weaponId, int speed, int skill) {
        int base = 0;
        if (weaponId >= 0 && weaponId <= 4 || weaponId == 13) {
            base = 4;
        } else if (weaponId == 5 || weaponId == 6 || weaponId == 11 || weaponId == 14) {
            base = 5;
        } else if (weaponId == 9 || weaponId == 10 || weaponId == 18 || weaponId == 19) {
            base = 8;
        } else if (weaponId >= 15 && weaponId <= 17 || weaponId == 7 || weaponId == 8 || weaponId == 12 || weaponId == 20 || weaponId == 21) {
            base = 7;
        }
        // skill must not be 8 (integer division by zero); above 8 the divisor turns negative and
        // the cost rises instead of falling.
        if ((base -= (speed + skill) / (8 - skill)) <= 0) {
            base = 1;
        }
        if (weaponId == 10 || weaponId == 12 || weaponId == 16 || weaponId == 19) {
            base++;
        }
        return base;
    }

    /**
     * Reads one string stored as a signed 16-bit length followed by that many bytes, decoded with
     * the platform default charset. If reading the length fails it returns null. If the byte read
     * fails after the array exists, the string is built from the array as filled so far. A
     * negative length throws NegativeArraySizeException, which the IOException catch does not
     * handle.
     */
    private static String readString(DataInputStream stream) {
        byte bytes[] = null;
        String s = null;

        try {
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
        } catch (IOException ex) {
        }
        if (bytes != null) {
            s = new String(bytes);
        }
        System.gc();
        return s;
    }

    /**
     * Base cost per spell type: 6 for heal (0) and type 1, 7 for the freeze (2), and 1 for any
     * other value.
     */
    public static int spellBaseCost(int type) {
        if (type == 0 || type == 1) {
            return 6;
        }
        if (type == 2) {
            return 7;
        }
        return 1;
    }

    /**
     * Weapon type that picks attack frames and reach: 0 strikes next to the holder, 1 and 3 reach
     * two cells, 2 sweeps two cells, and 4 fires a projectile. Weapons 0 to 4, 13 and ids outside
     * 5 to 21 give -1.
     */
    public static int getWeaponType(int weaponId) {
        if (weaponId >= 5 && weaponId <= 8) {
            return 0;
        }
        if (weaponId == 9 || weaponId == 10) {
            return 1;
        }
        if (weaponId == 11 || weaponId == 12) {
            return 2;
        }
        if (weaponId == 14) {
            return 0;
        }
        if (weaponId == 15) {
            return 1;
        }
        if (weaponId == 16) {
            return 2;
        }
        if (weaponId >= 17 && weaponId <= 19) {
            return 3;
        }
        if (weaponId == 20 || weaponId == 21) {
            return 4;
        }
        return -1;
    }

    /**
     * Like getWeaponType for weapons 14 to 21, but weapons 5 to 12 give -1 here.
     */
    public static int getGroupIndex(int weaponId) {
        if (weaponId == 14) {
            return 0;
        }
        if (weaponId == 15) {
            return 1;
        }
        if (weaponId == 16) {
            return 2;
        }
        if (weaponId >= 17 && weaponId <= 19) {
            return 3;
        }
        if (weaponId == 20 || weaponId == 21) {
            return 4;
        }
        return -1;
    }

    /**
     * Rolls damage for kinds 0 to 21 as a dice roll plus an offset; any other kind gives 0. Kinds
     * 16 to 21 repeat the formulas of kinds 7 to 12 one for one.
     */
    public static int rollWeaponDamage(int kind) {
        if (kind == 0) {
            return GameWorld.rollDice(1) + 1;
        }
        if (kind == 1) {
            return GameWorld.rollDice(3) + 1;
        }
        if (kind == 2) {
            return GameWorld.rollDice(2) + 1;
        }
        if (kind == 3) {
            return GameWorld.rollDice(2) + 2;
        }
        if (kind == 4) {
            return GameWorld.rollDice(1) + 1;
        }
        if (kind == 5) {
            return GameWorld.rollDice(4);
        }
        if (kind == 6) {
            return GameWorld.rollDice(7);
        }
        if (kind == 7) {
            return GameWorld.rollDice(6) + 2;
        }
        if (kind == 8) {
            return GameWorld.rollDice(5) + 4;
        }
        if (kind == 9) {
            return GameWorld.rollDice(7) + 11;
        }
        if (kind == 10) {
            return GameWorld.rollDice(7) + 15;
        }
        if (kind == 11) {
            return GameWorld.rollDice(3) + 2;
        }
        if (kind == 12) {
            return GameWorld.rollDice(8) + 2;
        }
        if (kind == 13) {
            return GameWorld.rollDice(3) + 1;
        }
        if (kind == 14) {
            return GameWorld.rollDice(5);
        }
        if (kind == 15) {
            return GameWorld.rollDice(6) + 1;
        }
        if (kind == 16) {
            return GameWorld.rollDice(6) + 2;
        }
        if (kind == 17) {
            return GameWorld.rollDice(5) + 4;
        }
        if (kind == 18) {
            return GameWorld.rollDice(7) + 11;
        }
        if (kind == 19) {
            return GameWorld.rollDice(7) + 15;
        }
        if (kind == 20) {
            return GameWorld.rollDice(3) + 2;
        }
        if (kind == 21) {
            return GameWorld.rollDice(8) + 2;
        } else {
            return 0;
        }
    }

    /**
     * Rank 0 for weapons 14 to 16, 1 for 17 to 19, 2 for 20 and 21, and -1 for every other id.
     */
    public static int getRank(int weaponId) {
        if (weaponId >= 14 && weaponId <= 16) {
            return 0;
        }
        if (weaponId >= 17 && weaponId <= 19) {
            return 1;
        }
        if (weaponId == 20 || weaponId == 21) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Plays a footstep sound chosen from the map, the tile sprite at (x, y), an optional overlay
     * sprite and a terrain value. When forUnit is true, the terrain comes from the active unit;
     * otherwise it is the hero's. Hero steps sound only while moveState is 3 or less. Maps not
     * listed below, and some tiles on map 11, make no sound.
     */
    public static void playStepSound(int x, int y, boolean forUnit) {
        int terrain;

        if (forUnit) {
            terrain = GameWorld.units[GameWorld.activeUnit].terrain;
        } else {
            terrain = GameController.terrainType;
        }
        if (GameController.moveState <= 3 || forUnit) {
            Sprite sprite = GameWorld.tileSprites[GameWorld.mapTiles[x][y] & 0xffff];
            Sprite overlay = null;

            // The overlay is the sprite named by the first extra id's low 16 bits; it stays null
            // when the tile has no extra ids.
            if (sprite.extraIds != null) {
                overlay = GameWorld.tileSprites[sprite.extraIds[0] & 0xffff];
            }
            if (GameWorld.mapId == 0) {
                // On the world map, a few fixed screen and cell combinations play sound 2 and
                // every other step plays sound 1.
                if (GameWorld.worldX == 6 && GameWorld.worldY >= 6 && x == 8 || GameWorld.worldX >= 7 && GameWorld.worldY == 8 && y == 9 || GameWorld.worldX == 6 && GameWorld.worldY == 8 && x >= 8 && y == 9) {
                    GameWorld.playSfx(2, 1);
                } else {
                    GameWorld.playSfx(1, 1);
                }
                return;
            }
            if (GameWorld.mapId == 1) {
                if (terrain == 0) {
                    GameWorld.playSfx(1, 1);
                } else {
                    GameWorld.playSfx(3, 1);
                }
                return;
            }
            if (GameWorld.mapId == 2 || GameWorld.mapId == 3 || GameWorld.mapId == 4 || GameWorld.mapId == 8 || GameWorld.mapId == 9 || GameWorld.mapId == 10) {
                // Tiles drawn from tile set 3 with frame index 0 play sound 2 on these maps; all
                // other tiles play sound 1 or 3 depending on terrain.
                if (sprite.tileSetId == 3 && sprite.frameIndices[sprite.frame] == 0) {
                    GameWorld.playSfx(2, 1);
                } else if (terrain == 0) {
                    GameWorld.playSfx(1, 1);
                } else {
                    GameWorld.playSfx(3, 1);
                }
                return;
            }
            if (GameWorld.mapId == 5) {
                if (terrain == 0) {
                    if (sprite.extraIds != null) {
                        // The overlay's frameIndices is indexed with the base sprite's current
                        // frame, not the overlay's own.
                        if (overlay.tileSetId == 10 && overlay.frameIndices[sprite.frame] == 12) {
                            GameWorld.playSfx(1, 1);
                        } else {
                            GameWorld.playSfx(4, 1);
                        }
                        return;
                    }
                    if (sprite.tileSetId == 8 && sprite.frameIndices[sprite.frame] == 12) {
                        GameWorld.playSfx(4, 1);
                        return;
                    } else {
                        GameWorld.playSfx(2, 1);
                        return;
                    }
                }
                GameWorld.playSfx(4, 1);
            } else if (GameWorld.mapId == 6) {
                if (sprite.extraIds != null) {
                    if (overlay.tileSetId == 12 && overlay.frameIndices[sprite.frame] == 2) {
                        GameWorld.playSfx(1, 1);
                    } else {
                        GameWorld.playSfx(4, 1);
                    }
                    return;
                }
                if (sprite.tileSetId == 8 && sprite.frameIndices[sprite.frame] == 12) {
                    GameWorld.playSfx(4, 1);
                    return;
                } else {
                    GameWorld.playSfx(2, 1);
                    return;
                }
            } else if (GameWorld.mapId == 7) {
                if (sprite.extraIds == null && sprite.tileSetId == 3 && sprite.frameIndices[sprite.frame] == 0) {
                    GameWorld.playSfx(2, 1);
                } else if (sprite.tileSetId == 8 && sprite.frameIndices[sprite.frame] == 12) {
                    GameWorld.playSfx(4, 1);
                } else if (terrain == 0) {
                    GameWorld.playSfx(1, 1);
                } else {
                    GameWorld.playSfx(4, 1);
                }
                return;
            } else if (GameWorld.mapId == 11) {
                // On map 11, terrain other than 0 always plays sound 4. Tiles with no extra ids
                // from sets other than 8 and 14 play nothing.
                if (terrain != 0) {
                    GameWorld.playSfx(4, 1);
                } else if (sprite.extraIds == null && (sprite.tileSetId == 8 || sprite.tileSetId == 14)) {
                    if (sprite.frameIndices[sprite.frame] == 12) {
                        GameWorld.playSfx(4, 1);
                    } else {
                        GameWorld.playSfx(2, 1);
                    }
                    return;
                } else if (sprite.extraIds == null) {
                    return;
                } else {
                    GameWorld.playSfx(4, 1);
                }
            }
        }
    }
}
