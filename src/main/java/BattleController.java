import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BattleController {

    public static int slotIndex;
    public static int cellX;
    public static int cellY;
    public static boolean hasPendingInput;
    public static int flashColor;
    public static boolean pulseReversed;
    public static String[] levelRanges;
    public static boolean isLoaded;
    public static boolean pendingMove;
    public static final String[] resourcePaths;

    static {
        levelRanges = new String[]{
            "1-5", "2-7", "3-8", "5-9",
            "12-18", "15-22", "3-5", "3-10"
        };

        flashColor = 255;
        isLoaded = false;

        resourcePaths = new String[]{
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

    public static void spawnEnemies() {
        if (GameWorld.mapId == 0 && !RPGGame.paused) {
            if (GameWorld.randomBelow(10) <= 5) {
                int count;
                if (Hero.level <= 4) {
                    count = GameWorld.randomBelow(Hero.level);
                } else {
                    count = GameWorld.randomBelow(4);
                }
                if (count <= 0) {
                    count = 1;
                }
                System.gc();
                if (GameWorld.units == null) {
                    GameWorld.units = new Unit[count];
                    System.gc();
                }

                int power;

                if ((power = GameWorld.randomBelow(Hero.level)) > 4) {
                    power = 4;
                }
                int unitType;

                if (Hero.level <= 3) {
                    unitType = 1;
                } else {
                    unitType = GameWorld.randomBelow(4) - 1;
                }

                int rank;

                int bonus;
                int reward = 1;
                rank = 1;
                if (unitType == 0) {
                    reward = 5;
                    rank = power;
                    reward += power;
                } else if (unitType == 1) {
                    reward = power - 1;
                    rank = power - 1;
                } else if (unitType == 2) {
                    reward = 14;
                    rank = 1;
                    reward += power;
                } else if (unitType == 3) {
                    reward = 7;
                    rank = power - 1;
                }
                int packBonus;

                bonus = power;
                if (power > 3) {
                    bonus--;
                }
                if (unitType == 1 && bonus > 2) {
                    bonus = 2;
                }
                packBonus = bonus;
                if (count > 1) {
                    packBonus -= 3;
                }
                for (int n = 0; n < count; n++) {
                    // tile is packed as x | y << 8
                    int tile = GameWorld.randomTileIn(1, 1, GameWorld.mapWidth - 2, GameWorld.mapHeight - 2);
                    System.gc();
                    GameWorld.units[n] = new Unit(unitType, tile & 0xff, tile >> 8 & 0xff, rank, 10 + bonus, power, 10 + packBonus, reward, bonus, 1, 0);
                    System.gc();
                    if (GameWorld.mapId == 0) {
                        GameWorld.units[n].roamTiles = new int[3];
                        for (int m = 0; m < 3; m++) {
                            int roamTile = GameWorld.randomTileIn(1, 1, GameWorld.mapWidth - 2, GameWorld.mapHeight - 2);
                            GameWorld.units[n].roamTiles[m] = roamTile;
                        }
                    }
                }

            }
            System.gc();
            GameWorld.needsRepaint = true;
            GameWorld.gameState = 1;
        }
    }

    public static void moveTowardTarget() {
        int direction;

        int range;

        int unitIndex = 0;

        if (Hero.flagB && Hero.selectedTrack == 2) {
            Hero.state = Hero.previousMode;
            GameWorld.playSfx(7, 1);
            return;
        }
        direction = -1;
        range = 0;
        if (Hero.phase != 9 && Hero.phase != 10) {
            if (Hero.phase != 8 && Hero.phase != 11) {
                if (Hero.phase != 7 && Hero.phase != 4) {
                    if (Hero.phase == 6 || Hero.phase == 5) {
                        direction = 3;
                        range = GameWorld.mapWidth - 1;
                    }
                } else {
                    direction = 2;
                    range = Hero.tileX;
                }
            } else {
                direction = 0;
                range = Hero.tileY;
            }
        } else {
            direction = 1;
            range = GameWorld.mapHeight - 1;
        }
        int blocked = 0;
        boolean moved = false;
        int step;

        for (step = 1; step <= range; step++) {
            if (direction == 0) {
                if (Hero.tileY - step - 1 < 0) {
                    blocked = GameWorld.findFreeTile(Hero.tileY, 0, Hero.tileX, false, false);
                } else {
                    blocked = GameWorld.findFreeTile(Hero.tileY, Hero.tileY - step - 1, Hero.tileX, false, false);
                }
            } else if (direction == 1) {
                if (Hero.tileY + step + 1 >= GameWorld.mapHeight) {
                    blocked = GameWorld.findFreeTile(Hero.tileY, GameWorld.mapHeight - 1, Hero.tileX, false, false);
                } else {
                    blocked = GameWorld.findFreeTile(Hero.tileY, Hero.tileY + step + 1, Hero.tileX, false, false);
                }
            } else if (direction == 2) {
                if (Hero.tileX - step - 1 < 0) {
                    blocked = GameWorld.findFreeTile(Hero.tileX, 0, Hero.tileY, true, false);
                } else {
                    blocked = GameWorld.findFreeTile(Hero.tileX, Hero.tileX - step - 1, Hero.tileY, true, false);
                }
            } else if (direction == 3) {
                if (Hero.tileX + step + 1 >= GameWorld.mapWidth) {
                    blocked = GameWorld.findFreeTile(Hero.tileX, GameWorld.mapWidth - 1, Hero.tileY, true, false);
                } else {
                    blocked = GameWorld.findFreeTile(Hero.tileX, Hero.tileX + step + 1, Hero.tileY, true, false);
                }
            }
            if (blocked == -1) {
                moved = true;
            } else {
                break;
            }
        }

        if (!moved && Hero.selectedTrack != 0) {
            Hero.state = Hero.previousMode;
            return;
        }
        step--;
        if (direction == 0) {
            if (Hero.tileY - step < 0) {
                if (Hero.tileY == 0) {
                    Hero.state = Hero.previousMode;
                    return;
                }
                step = Hero.tileY;
            }
        } else if (direction == 1) {
            if (Hero.tileY + step >= GameWorld.mapHeight) {
                if (Hero.tileY == GameWorld.mapHeight - 1) {
                    Hero.state = Hero.previousMode;
                    return;
                }
                step = (GameWorld.mapHeight - Hero.tileY) - 1;
            }
        } else if (direction == 2) {
            if (Hero.tileX - step < 0) {
                if (Hero.tileX == 0) {
                    Hero.state = Hero.previousMode;
                    return;
                }
                step = Hero.tileX;
            }
        } else if (direction == 3 && Hero.tileX + step >= GameWorld.mapWidth) {
            if (Hero.tileX == GameWorld.mapWidth - 1) {
                Hero.state = Hero.previousMode;
                return;
            }
            step = (GameWorld.mapWidth - Hero.tileX) - 1;
        }
        if (Hero.selectedTrack == 0) {
            if (Hero.lastTargetPos < Hero.limit) {
                if (Hero.consumeMove()) {
                    GameWorld.soundPlayer.stopCurrent();
                    GameWorld.playSfx(6, 1);
                    int amount = (Hero.limit * Hero.offsets[Hero.selectedTrack] * 10) / 100;
                    changeHealth(amount, 1);
                    Hero.state = Hero.previousMode;
                    Hero.previousMode = 4;
                } else {
                    Hero.state = Hero.previousMode;
                    GameWorld.playSfx(7, 1);
                }
            } else {
                Hero.state = Hero.previousMode;
                GameWorld.playSfx(7, 1);
            }
        } else if (Hero.selectedTrack == 2) {
            if (Hero.consumeMove()) {
                GameWorld.playSfx(5, 1);
                for (int n = 1; n <= step; n++) {
                    if (direction == 0) {
                        unitIndex = GameWorld.findUnitAt(Hero.tileX, Hero.tileY - n);
                    } else if (direction == 1) {
                        unitIndex = GameWorld.findUnitAt(Hero.tileX, Hero.tileY + n);
                    } else if (direction == 2) {
                        unitIndex = GameWorld.findUnitAt(Hero.tileX - n, Hero.tileY);
                    } else if (direction == 3) {
                        unitIndex = GameWorld.findUnitAt(Hero.tileX + n, Hero.tileY);
                    }
                    if (unitIndex != -1) {
                        for (int m = 0; m < GameWorld.units.length; m++) {
                            if (GameWorld.units[m].waitStatus == 0) {
                                GameWorld.units[m].waitStatus = -1;
                                GameWorld.units[m].lockTimer = -1;
                            }
                        }

                        GameWorld.units[unitIndex].waitStatus = 0;
                        if (Hero.offsets[Hero.selectedTrack] == 1) {
                            GameWorld.units[unitIndex].lockTimer = 1;
                        } else if (Hero.offsets[Hero.selectedTrack] == 5) {
                            GameWorld.units[unitIndex].lockTimer = 3;
                        } else {
                            GameWorld.units[unitIndex].lockTimer = 2;
                        }
                        Hero.state = Hero.previousMode;
                        Hero.flagB = true;
                        return;
                    }
                }

            } else {
                Hero.state = Hero.previousMode;
                GameWorld.playSfx(7, 1);
            }
        }
    }

    public static void advanceBattleState() {
        if (Hero.movesLeft == 0 && Hero.phase != 12 && Hero.phase != 13) {
            Hero.state = Hero.previousMode;
            GameWorld.playSfx(7, 1);
        }
        if (Hero.movesLeft > 0 && Hero.phase != 12 && Hero.phase != 13) {
            if (Hero.consumeMove()) {
                RPGGame.moveCount = 0;
                Hero.pathSprites[Hero.activeSprite].animating = true;
                Hero.shadowSprites[Hero.activeSprite].animating = true;
                Hero.previousDirection = Hero.phase;
                Hero.lastAction = Hero.activeSprite;
                Hero.phase = 12;
                int typeIndex = getTypeIndex(Hero.selectedSkin);
                if (Hero.previousDirection == 9 || Hero.previousDirection == 10) {
                    if (typeIndex == 0) {
                        Hero.activeSprite = 6;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY + 1;
                    } else if (typeIndex == 1) {
                        Hero.activeSprite = 20;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY + 2;
                    } else if (typeIndex == 2) {
                        Hero.activeSprite = 14;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY + 1;
                        Hero.pendingSkin = Hero.tileX + 1;
                        Hero.pendingState = Hero.tileY;
                    } else if (typeIndex == 3) {
                        Hero.activeSprite = 10;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY + 2;
                    } else if (typeIndex == 4) {
                        playEvent(Hero.selectedSkin, 2);
                        if (Hero.selectedSkin == 20) {
                            startMove(3, Hero.tileX, Hero.tileY, GameWorld.mapHeight - 1, 1, true);
                        } else if (Hero.selectedSkin == 21) {
                            startMove(3, Hero.tileX, Hero.tileY, GameWorld.mapHeight - 1, 4, true);
                        }
                        pendingMove = true;
                        Hero.activeSprite = 24;
                    }
                } else if (Hero.previousDirection == 8 || Hero.previousDirection == 11) {
                    if (typeIndex == 0) {
                        Hero.activeSprite = 7;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY - 1;
                    } else if (typeIndex == 1) {
                        Hero.activeSprite = 21;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY - 2;
                    } else if (typeIndex == 2) {
                        Hero.activeSprite = 15;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY - 1;
                        Hero.pendingSkin = Hero.tileX - 1;
                        Hero.pendingState = Hero.tileY;
                    } else if (typeIndex == 3) {
                        Hero.activeSprite = 11;
                        Hero.pendingAction = Hero.tileX;
                        Hero.pendingTrack = Hero.tileY - 2;
                    } else if (typeIndex == 4) {
                        playEvent(Hero.selectedSkin, 2);
                        if (Hero.selectedSkin == 20) {
                            startMove(1, Hero.tileX, Hero.tileY, 0, 1, true);
                        } else if (Hero.selectedSkin == 21) {
                            startMove(1, Hero.tileX, Hero.tileY, 0, 4, true);
                        }
                        pendingMove = true;
                        Hero.activeSprite = 25;
                    }
                } else if (Hero.previousDirection == 7 || Hero.previousDirection == 4) {
                    if (typeIndex == 0) {
                        Hero.activeSprite = 8;
                        Hero.pendingAction = Hero.tileX - 1;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 1) {
                        Hero.activeSprite = 22;
                        Hero.pendingAction = Hero.tileX - 2;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 2) {
                        Hero.activeSprite = 16;
                        Hero.pendingAction = Hero.tileX - 1;
                        Hero.pendingTrack = Hero.tileY;
                        Hero.pendingSkin = Hero.tileX;
                        Hero.pendingState = Hero.tileY + 1;
                    } else if (typeIndex == 3) {
                        Hero.activeSprite = 12;
                        Hero.pendingAction = Hero.tileX - 2;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 4) {
                        playEvent(Hero.selectedSkin, 2);
                        if (Hero.selectedSkin == 20) {
                            startMove(0, Hero.tileX, Hero.tileY, 0, 1, true);
                        } else if (Hero.selectedSkin == 21) {
                            startMove(0, Hero.tileX, Hero.tileY, 0, 4, true);
                        }
                        pendingMove = true;
                        Hero.activeSprite = 26;
                    }
                } else if (Hero.previousDirection == 6 || Hero.previousDirection == 5) {
                    Hero.phase = 13;
                    if (typeIndex == 0) {
                        Hero.activeSprite = 9;
                        Hero.pendingAction = Hero.tileX + 1;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 1) {
                        Hero.activeSprite = 23;
                        Hero.pendingAction = Hero.tileX + 2;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 2) {
                        Hero.activeSprite = 17;
                        Hero.pendingAction = Hero.tileX + 1;
                        Hero.pendingTrack = Hero.tileY;
                        Hero.pendingSkin = Hero.tileX;
                        Hero.pendingState = Hero.tileY - 1;
                    } else if (typeIndex == 3) {
                        Hero.activeSprite = 13;
                        Hero.pendingAction = Hero.tileX + 2;
                        Hero.pendingTrack = Hero.tileY;
                    } else if (typeIndex == 4) {
                        playEvent(Hero.selectedSkin, 2);
                        if (Hero.selectedSkin == 20) {
                            startMove(2, Hero.tileX, Hero.tileY, GameWorld.mapWidth - 1, 1, true);
                        } else if (Hero.selectedSkin == 21) {
                            startMove(2, Hero.tileX, Hero.tileY, GameWorld.mapWidth - 1, 4, true);
                        }
                        pendingMove = true;
                        Hero.activeSprite = 27;
                    }
                }
            } else {
                Hero.state = Hero.previousMode;
                GameWorld.playSfx(7, 1);
            }
        } else if (Hero.pathSprites[Hero.activeSprite].finished && Hero.shadowSprites[Hero.activeSprite].finished) {
            if (Hero.previousDirection >= 0 && Hero.lastAction >= 0) {
                RPGGame.moveCount = 0;
                Hero.phase = Hero.previousDirection;
                Hero.activeSprite = Hero.lastAction;
                Hero.previousDirection = -1;
                Hero.lastAction = -1;
                if (Hero.selectedSkin != 20 && Hero.selectedSkin != 21) {
                    triggerTileEvents();
                }
                Hero.state = Hero.previousMode;
                Hero.pendingAction = -1;
                Hero.pendingTrack = -1;
                Hero.pendingSkin = -1;
                Hero.pendingState = -1;
            }
        }
    }

    public static void drawHighlight() {
        if (hasPendingInput && GameWorld.mapId != 0) {
            if (Hero.tileType == (GameWorld.mapTiles[cellX][cellY] >> 16 & 0x3f)) {
                Sprite sprite = GameWorld.tileSprites[GameWorld.mapTiles[cellX][cellY] & 0xffff];
                if (slotIndex < sprite.extraIds.length) {
                    if (((sprite.extraIds[slotIndex] >> 24 & 0xff) <= 0 || (sprite.extraIds[slotIndex] >> 24 & 0xff) != Hero.tileType + 1) && ((sprite.extraIds[slotIndex] >> 24 & 0xff) != 0 || (sprite.extraIds[slotIndex] >> 24 & 0xff) != Hero.tileType)) {
                        return;
                    }
                    int px = cellX * 16;
                    int py = cellY * 16;
                    RPGGame.graphics.setColor(flashColor, 0, 0);
                    RPGGame.graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
                    RPGGame.graphics.drawRect(px - GameWorld.cameraX, py - GameWorld.cameraY, 16, 16);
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

    public static void drawEffects() {
        if (GameWorld.flagC && pendingMove && Hero.pathSprites[Hero.activeSprite].finished) {
            GameWorld.useSelectedCell = true;
        } else if (!GameWorld.flagC && pendingMove && GameWorld.units != null) {
            Unit unit = GameWorld.units[GameWorld.activeUnit];
            if (unit.race == 2 && unit.frontSprites[unit.frame].finished) {
                GameWorld.useSelectedCell = true;
            }
        }

        if (!GameWorld.useSelectedCell) {
            return;
        }
        if ((GameWorld.lastTarget == 1 || GameWorld.lastTarget == 4) && GameWorld.pathMode == 3) {
            if (GameWorld.lastTarget == 1) {
                GameWorld.uiSprites[25].offsetY[0] = 0;
                GameWorld.uiSprites[25].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.lastTarget == 4) {
                GameWorld.uiSprites[36].offsetY[0] = 0;
                GameWorld.uiSprites[36].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.lastTarget == 1 || GameWorld.lastTarget == 4) && GameWorld.pathMode == 1) {
            if (GameWorld.lastTarget == 1) {
                GameWorld.uiSprites[23].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.lastTarget == 4) {
                GameWorld.uiSprites[37].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.lastTarget == 1 || GameWorld.lastTarget == 4) && GameWorld.pathMode == 0) {
            if (GameWorld.lastTarget == 1) {
                GameWorld.uiSprites[1].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.lastTarget == 4) {
                GameWorld.uiSprites[38].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if ((GameWorld.lastTarget == 1 || GameWorld.lastTarget == 4) && GameWorld.pathMode == 2) {
            if (GameWorld.lastTarget == 1) {
                GameWorld.uiSprites[24].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            } else if (GameWorld.lastTarget == 4) {
                GameWorld.uiSprites[39].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
            }
        } else if (GameWorld.lastTarget == 0 && GameWorld.pathMode == 3) {
            GameWorld.uiSprites[21].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 0 && GameWorld.pathMode == 1) {
            GameWorld.uiSprites[20].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 0 && GameWorld.pathMode == 0) {
            GameWorld.uiSprites[18].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 0 && GameWorld.pathMode == 2) {
            GameWorld.uiSprites[19].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 3 && GameWorld.pathMode == 3) {
            GameWorld.uiSprites[28].offsetY[GameWorld.uiSprites[28].frame] = 0;
            GameWorld.uiSprites[28].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 3 && GameWorld.pathMode == 1) {
            GameWorld.uiSprites[27].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 3 && GameWorld.pathMode == 0) {
            GameWorld.uiSprites[0].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        } else if (GameWorld.lastTarget == 3 && GameWorld.pathMode == 2) {
            GameWorld.uiSprites[26].draw(GameWorld.animFrameA - GameWorld.cameraX, GameWorld.animFrameB - GameWorld.cameraY, RPGGame.graphics);
        }
    }

    public static void resetMoveState() {
        if (!GameWorld.flagC && GameWorld.useSelectedCell && GameWorld.units != null) {
            GameWorld.attackUnit(GameWorld.activeUnit, false);
        }
        GameWorld.pathMode = -1;
        GameWorld.targetKind = -1;
        GameWorld.lastTarget = -1;
        GameWorld.useSelectedCell = false;
        pendingMove = false;
        GameWorld.lastSelected = -1;
    }

    public static void handleWalk() {
        if (GameWorld.mapId != 0) {
            return;
        }
        if (Hero.tileX == 0 && GameWorld.flagA > 1) {
            Hero.setPosition(GameWorld.mapWidth - 2, Hero.tileY);
            GameWorld.runCommandList(GameWorld.subtitleText);
            if (GameWorld.mapId == 0) {
                GameWorld.flagA--;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        if (Hero.tileY == 0 && GameWorld.flagB > 2) {
            Hero.setPosition(Hero.tileX, GameWorld.mapHeight - 2);
            GameWorld.runCommandList(GameWorld.headerText);
            if (GameWorld.mapId == 0) {
                GameWorld.flagB--;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        if (Hero.tileX == GameWorld.mapWidth - 1 && GameWorld.flagA < GameWorld.mapWidth - 3) {
            if (GameWorld.flagA + 1 == GameWorld.mapWidth - 1 && GameWorld.screenWidth % 16 != 0) {
                return;
            }
            Hero.setPosition(1, Hero.tileY);
            GameWorld.runCommandList(GameWorld.footerText);
            if (GameWorld.mapId == 0) {
                Hero.phase = 6;
                Hero.activeSprite = 19;
                GameWorld.flagA++;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        if (Hero.tileY == GameWorld.mapHeight - 1 && GameWorld.flagB < 11) {
            if (GameWorld.flagB + 1 == 13 && GameWorld.screenHeight % 16 != 0) {
                return;
            }
            Hero.setPosition(Hero.tileX, 1);
            GameWorld.runCommandList(GameWorld.titleText);
            if (GameWorld.mapId == 0) {
                GameWorld.flagB++;
                GameWorld.endLevel();
                GameWorld.units = null;
                spawnEnemies();
            }
            return;
        }
        if (GameWorld.flagA == 6 && Hero.tileY == GameWorld.mapHeight - 1 && GameWorld.flagB < 12) {
            if (GameWorld.flagB + 1 == 13 && GameWorld.screenHeight % 16 != 0) {
                return;
            }
            GameWorld.runCommandList(GameWorld.titleText);
        } else if ((GameWorld.flagA == 2 || GameWorld.flagA == 3) && Hero.tileY == 0 && GameWorld.flagB > 1) {
            GameWorld.runCommandList(GameWorld.headerText);
        }
    }

    public static void startMove(int direction, int startX, int startY, int endTile, int effect, boolean fromHero) {
        GameWorld.pathMode = direction;
        GameWorld.lastTarget = effect;
        GameWorld.flagC = fromHero;
        GameWorld.targetKind = endTile;
        GameWorld.animFrameA = startX * 16;
        GameWorld.animFrameB = startY * 16;
        GameWorld.selectedX = startX;
        GameWorld.selectedY = startY;
        if (effect != 4) {
            if (!GameWorld.flagC) {
                if (GameWorld.units[GameWorld.activeUnit].race == 2) {
                    return;
                }
            } else if (GameWorld.pathMode == 3) {
                GameWorld.animFrameA -= 8;
            }
        }
    }

    public static void initSound() {
        GameWorld.soundPlayer = new MusicPlayer(resourcePaths);
        GameWorld.soundPlayer.setThreadPriority(GameWorld.titleScreen);
    }

    public static void loadScripts() {
        if (GameWorld.footerText != null || GameWorld.titleText != null || GameWorld.subtitleText != null || GameWorld.headerText != null) {
            return;
        }
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(RPGGame.midlet.getClass().getResourceAsStream("/res/scr.s"));
            GameWorld.footerText = readString(stream);
            GameWorld.titleText = readString(stream);
            GameWorld.subtitleText = readString(stream);
            GameWorld.headerText = readString(stream);
        } catch (Exception ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void parseCellCode(String s) {
        // packed as x << 16 | y << 8 | slot
        int code = Integer.parseInt(s.substring(1));
        slotIndex = code & 0xff;
        cellY = code >> 8 & 0xff;
        cellX = code >> 16 & 0xff;
        hasPendingInput = true;
    }

    public static void parseCounter(String s) {
        int value = Integer.parseInt(s.substring(2));
        Hero.skins[Hero.skinCount] = value;
        Hero.skinCount++;
        hasPendingInput = false;
    }

    public static void applyConditionalText(String s) {
        int separator = 0;
        boolean negated = false;
        boolean found = false;
        int start = 1;
        if (s.charAt(0) == '!') {
            negated = true;
            start = 2;
        }
        if ((separator = s.indexOf('|')) == -1) {
            return;
        }
        String command = s.substring(separator + 1, s.length());
        int id = Integer.parseInt(s.substring(start, separator));
        for (int n = 0; n < Hero.skinCount; n++) {
            if (id == Hero.skins[n]) {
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

    public static void playEvent(int kind, int stage) {
        GameWorld.soundPlayer.stopCurrent();
        if (kind == 14) {
            if (stage == 1) {
                GameWorld.playSfx(12, 1);
            } else {
                GameWorld.playSfx(8, 1);
            }
        } else if (kind == 15) {
            if (stage == 1) {
                GameWorld.playSfx(12, 1);
            } else {
                GameWorld.playSfx(11, 1);
            }
        } else if (kind == 16) {
            if (stage == 1) {
                GameWorld.playSfx(14, 1);
            } else {
                GameWorld.playSfx(9, 1);
            }
        } else if (kind >= 17 && kind <= 19) {
            if (stage == 1) {
                GameWorld.playSfx(15, 1);
            } else {
                GameWorld.playSfx(10, 1);
            }
        } else if (kind == 20 || kind == 21) {
            if (stage == 1) {
                GameWorld.playSfx(16, 1);
            } else if (stage == 0) {
                GameWorld.playSfx(17, 1);
            } else if (stage == 2) {
                GameWorld.playSfx(13, 1);
            }
        } else if (kind < 0 || kind > 3) {
            if (kind == 4) {
                if (stage == 1) {
                    GameWorld.playSfx(22, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(23, 1);
                }
            } else if (kind == 7 && GameWorld.units[GameWorld.activeUnit].race == 3) {
                if (stage == 1) {
                    GameWorld.playSfx(26, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(28, 1);
                }
            } else if (kind == 13) {
                if (stage == 1) {
                    GameWorld.playSfx(25, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(27, 1);
                }
            } else if (kind == 5 || kind == 6) {
                if (stage == 1) {
                    GameWorld.playSfx(32, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(36, 1);
                }
            } else if ((kind == 7 || kind == 8) && GameWorld.units[GameWorld.activeUnit].race == 0) {
                if (stage == 1) {
                    GameWorld.playSfx(31, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(35, 1);
                }
            } else if (kind == 9 || kind == 10) {
                if (stage == 1) {
                    GameWorld.playSfx(30, 1);
                } else if (stage == 0) {
                    GameWorld.playSfx(34, 1);
                }
            } else if (kind == 11 || kind == 12) {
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

    public static void stepAnimation() {
        if (!GameWorld.useSelectedCell) {
            return;
        }
        if (GameWorld.pathMode == 3) {
            GameWorld.animFrameB += 5;
            GameWorld.selectedY = GameWorld.animFrameB / 16;
            if (GameWorld.selectedY == GameWorld.targetKind) {
                resetMoveState();
            }
        } else if (GameWorld.pathMode == 0) {
            GameWorld.animFrameA -= 5;
            GameWorld.selectedX = GameWorld.animFrameA / 16;
            if (GameWorld.selectedX == GameWorld.targetKind) {
                resetMoveState();
            }
        } else if (GameWorld.pathMode == 2) {
            GameWorld.animFrameA += 5;
            GameWorld.selectedX = GameWorld.animFrameA / 16;
            if (GameWorld.selectedX == GameWorld.targetKind - 1) {
                resetMoveState();
            }
        } else if (GameWorld.pathMode == 1) {
            GameWorld.animFrameB -= 5;
            GameWorld.selectedY = GameWorld.animFrameB / 16;
            if (GameWorld.selectedY == GameWorld.targetKind) {
                resetMoveState();
            }
        }
        if (!GameWorld.flagC) {
            return;
        }
        int column = GameWorld.selectedX;
        if (GameWorld.pathMode == 2) {
            column++;
        }
        if ((GameWorld.mapTiles[column][GameWorld.selectedY] & 0x800000) == 0) {
            int unitIndex;

            if ((unitIndex = GameWorld.findUnitAt(column, GameWorld.selectedY)) != -1) {
                if (unitIndex != GameWorld.lastSelected) {
                    GameWorld.attackUnit(unitIndex, true);
                    GameWorld.lastSelected = unitIndex;
                }
                if (Hero.selectedSkin != 12) {
                    resetMoveState();
                }
            } else {
                playEvent(Hero.selectedSkin, 0);
                resetMoveState();
            }
        }
    }

    public static void changeHealth(int amount, int mode) {
        if (Hero.lastTargetPos == Hero.limit && mode == 1) {
            return;
        }
        int previous = Hero.lastTargetPos;
        if (mode == 0) {
            Hero.message = "-";
            Hero.lastTargetPos -= amount;
            GameWorld.cameraFixed = true;
        } else {
            Hero.message = "+";
            Hero.lastTargetPos += amount;
        }
        if (Hero.lastTargetPos <= 0) {
            Hero.phase = 100;
        } else if (Hero.lastTargetPos > Hero.limit) {
            Hero.lastTargetPos = Hero.limit;
        }
        if (mode == 1 && previous + amount > Hero.limit) {
            Hero.message += GameWorld.intToString(Hero.limit - previous);
        } else {
            Hero.message += GameWorld.intToString(amount);
        }
        Hero.textY = Hero.pixelY;
    }

    public static void setupLevelStats() {
        if (Hero.offsets[0] == 5 && Hero.offsets[1] == 5 && Hero.offsets[2] == 5) {
            GameWorld.restartGame();
        } else {
            GameWorld.menuCursor = 0;
            GameWorld.gameState = 13;
            GameWorld.menuMode = 1;
            GameWorld.savedStrength = Hero.offsets[0];
            GameWorld.savedTactic = Hero.offsets[1];
            GameWorld.savedDefense = Hero.offsets[2];
            if (Hero.level <= 2) {
                if (Hero.level == 1) {
                    Hero.tracks[1] = 1;
                } else if (Hero.level == 2) {
                    Hero.tracks[2] = 2;
                }
                Hero.trackCount++;
            }
        }
    }

    public static ImageHolder loadSprite(int id) {
        try {
            return new ImageHolder(loadNumberedImage(id));
        } catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (Exception ex) {
        }
        return image;
    }

    private static Image loadNumberedImage(int id) {
        try {
            System.gc();
            return Image.createImage("/res/" + id + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    private static void triggerTileEvents() {
        int passes = 0;
        boolean hit = false;
        if (Hero.pendingAction != -1) {
            passes = 1;
        }
        if (Hero.pendingSkin != -1) {
            passes = 2;
        }
        int targetX = Hero.pendingAction;
        int targetY = Hero.pendingTrack;
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 1) {
                targetX = Hero.pendingSkin;
                targetY = Hero.pendingState;
            }
            if (targetX > Hero.tileX && targetY == Hero.tileY) {
                for (int x = Hero.tileX + 1; x <= targetX; x++) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.findUnitAt(x, targetY)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.attackUnit(unitIndex, true);
                        }
                    }
                }

            } else if (targetX < Hero.tileX && targetY == Hero.tileY) {
                for (int x = Hero.tileX - 1; x >= targetX; x--) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.findUnitAt(x, targetY)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.attackUnit(unitIndex, true);
                        }
                    }
                }

            } else if (targetY < Hero.tileY && targetX == Hero.tileX) {
                for (int y = Hero.tileY - 1; y >= targetY; y--) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.findUnitAt(targetX, y)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.attackUnit(unitIndex, true);
                        }
                    }
                }

            } else if (targetY > Hero.tileY && targetX == Hero.tileX) {
                for (int y = Hero.tileY + 1; y <= targetY; y++) {
                    int unitIndex;

                    if ((unitIndex = GameWorld.findUnitAt(targetX, y)) != -1) {
                        hit = true;
                        if (GameWorld.units[unitIndex].mode != 100) {
                            GameWorld.attackUnit(unitIndex, true);
                        }
                    }
                }
            }
        }
        if (!hit) {
            playEvent(Hero.selectedSkin, 0);
        }
    }

    public static int getTerrainBonus(int skin, int unitIndex, boolean hit) {
        if (skin >= 0 && skin <= 3 || skin == 5 || skin == 6 || skin == 11 || skin == 14 || skin == 15 || skin == 16 || skin == 20) {
            if (hit) {
                return (GameWorld.units[unitIndex].group + 1) * 10;
            }
            return 0;
        }
        if (skin >= 7 && skin <= 10 || skin == 12 || skin >= 17 && skin <= 19 || skin == 21) {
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

    public static int getArrowFrame(int direction, int mode, int skin) {
        if (direction == -1) {
            return -1;
        }
        if (mode == 0) {
            if (direction == 0) {
                if (getTypeIndex(skin) == 0) {
                    return 6;
                }
                if (getTypeIndex(skin) == 1) {
                    return 10;
                }
                if (getTypeIndex(skin) == 2) {
                    return 14;
                }
            } else if (direction == 1) {
                if (getTypeIndex(skin) == 0) {
                    return 9;
                }
                if (getTypeIndex(skin) == 1) {
                    return 13;
                }
                if (getTypeIndex(skin) == 2) {
                    return 17;
                }
            } else if (direction == 3) {
                if (getTypeIndex(skin) == 0) {
                    return 8;
                }
                if (getTypeIndex(skin) == 1) {
                    return 12;
                }
                if (getTypeIndex(skin) == 2) {
                    return 16;
                }
            } else if (direction == 2) {
                if (getTypeIndex(skin) == 0) {
                    return 7;
                }
                if (getTypeIndex(skin) == 1) {
                    return 11;
                }
                if (getTypeIndex(skin) == 2) {
                    return 15;
                }
            }
        } else if (mode == 1) {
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
        } else if (mode == 3) {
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
        } else if (mode == 2) {
            if (direction == 0) {
                if (getTypeIndex(skin) == 0) {
                    return 6;
                }
                if (getTypeIndex(skin) == 1) {
                    return 20;
                }
                if (getTypeIndex(skin) == 2) {
                    return 14;
                }
                if (getTypeIndex(skin) == 3) {
                    return 10;
                }
                if (getTypeIndex(skin) == 4) {
                    return 24;
                }
            } else if (direction == 1) {
                if (getTypeIndex(skin) == 0) {
                    return 9;
                }
                if (getTypeIndex(skin) == 1) {
                    return 23;
                }
                if (getTypeIndex(skin) == 2) {
                    return 17;
                }
                if (getTypeIndex(skin) == 3) {
                    return 13;
                }
                if (getTypeIndex(skin) == 4) {
                    return 27;
                }
            } else if (direction == 3) {
                if (getTypeIndex(skin) == 0) {
                    return 8;
                }
                if (getTypeIndex(skin) == 1) {
                    return 22;
                }
                if (getTypeIndex(skin) == 2) {
                    return 16;
                }
                if (getTypeIndex(skin) == 3) {
                    return 12;
                }
                if (getTypeIndex(skin) == 4) {
                    return 26;
                }
            } else if (direction == 2) {
                if (getTypeIndex(skin) == 0) {
                    return 7;
                }
                if (getTypeIndex(skin) == 1) {
                    return 21;
                }
                if (getTypeIndex(skin) == 2) {
                    return 15;
                }
                if (getTypeIndex(skin) == 3) {
                    return 11;
                }
                if (getTypeIndex(skin) == 4) {
                    return 25;
                }
            }
        }
        return -1;
    }

    public static int changeDefenseBase(int skin, int value, int modifier) {
        int base = 0;
        if (skin >= 0 && skin <= 4 || skin == 13) {
            base = 4;
        } else if (skin == 5 || skin == 6 || skin == 11 || skin == 14) {
            base = 5;
        } else if (skin == 9 || skin == 10 || skin == 18 || skin == 19) {
            base = 8;
        } else if (skin >= 15 && skin <= 17 || skin == 7 || skin == 8 || skin == 12 || skin == 20 || skin == 21) {
            base = 7;
        }
        if ((base -= (value + modifier) / (8 - modifier)) <= 0) {
            base = 1;
        }
        if (skin == 10 || skin == 12 || skin == 16 || skin == 19) {
            base++;
        }
        return base;
    }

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

    public static int getTileCost(int type) {
        if (type == 0 || type == 1) {
            return 6;
        }
        if (type == 2) {
            return 7;
        }
        return 1;
    }

    public static int getTypeIndex(int skin) {
        if (skin >= 5 && skin <= 8) {
            return 0;
        }
        if (skin == 9 || skin == 10) {
            return 1;
        }
        if (skin == 11 || skin == 12) {
            return 2;
        }
        if (skin == 14) {
            return 0;
        }
        if (skin == 15) {
            return 1;
        }
        if (skin == 16) {
            return 2;
        }
        if (skin >= 17 && skin <= 19) {
            return 3;
        }
        if (skin == 20 || skin == 21) {
            return 4;
        }
        return -1;
    }

    public static int getGroupIndex(int skin) {
        if (skin == 14) {
            return 0;
        }
        if (skin == 15) {
            return 1;
        }
        if (skin == 16) {
            return 2;
        }
        if (skin >= 17 && skin <= 19) {
            return 3;
        }
        if (skin == 20 || skin == 21) {
            return 4;
        }
        return -1;
    }

    public static int rollCount(int kind) {
        if (kind == 0) {
            return GameWorld.randomBelow(1) + 1;
        }
        if (kind == 1) {
            return GameWorld.randomBelow(3) + 1;
        }
        if (kind == 2) {
            return GameWorld.randomBelow(2) + 1;
        }
        if (kind == 3) {
            return GameWorld.randomBelow(2) + 2;
        }
        if (kind == 4) {
            return GameWorld.randomBelow(1) + 1;
        }
        if (kind == 5) {
            return GameWorld.randomBelow(4);
        }
        if (kind == 6) {
            return GameWorld.randomBelow(7);
        }
        if (kind == 7) {
            return GameWorld.randomBelow(6) + 2;
        }
        if (kind == 8) {
            return GameWorld.randomBelow(5) + 4;
        }
        if (kind == 9) {
            return GameWorld.randomBelow(7) + 11;
        }
        if (kind == 10) {
            return GameWorld.randomBelow(7) + 15;
        }
        if (kind == 11) {
            return GameWorld.randomBelow(3) + 2;
        }
        if (kind == 12) {
            return GameWorld.randomBelow(8) + 2;
        }
        if (kind == 13) {
            return GameWorld.randomBelow(3) + 1;
        }
        if (kind == 14) {
            return GameWorld.randomBelow(5);
        }
        if (kind == 15) {
            return GameWorld.randomBelow(6) + 1;
        }
        if (kind == 16) {
            return GameWorld.randomBelow(6) + 2;
        }
        if (kind == 17) {
            return GameWorld.randomBelow(5) + 4;
        }
        if (kind == 18) {
            return GameWorld.randomBelow(7) + 11;
        }
        if (kind == 19) {
            return GameWorld.randomBelow(7) + 15;
        }
        if (kind == 20) {
            return GameWorld.randomBelow(3) + 2;
        }
        if (kind == 21) {
            return GameWorld.randomBelow(8) + 2;
        } else {
            return 0;
        }
    }

    public static int getRank(int skin) {
        if (skin >= 14 && skin <= 16) {
            return 0;
        }
        if (skin >= 17 && skin <= 19) {
            return 1;
        }
        if (skin == 20 || skin == 21) {
            return 2;
        } else {
            return -1;
        }
    }

    public static void showTileHint(int x, int y, boolean forUnit) {
        int terrain;

        if (forUnit) {
            terrain = GameWorld.units[GameWorld.activeUnit].terrain;
        } else {
            terrain = Hero.tileType;
        }
        if (Hero.phase <= 3 || forUnit) {
            Sprite sprite = GameWorld.tileSprites[GameWorld.mapTiles[x][y] & 0xffff];
            Sprite overlay = null;

            if (sprite.extraIds != null) {
                overlay = GameWorld.tileSprites[sprite.extraIds[0] & 0xffff];
            }
            if (GameWorld.mapId == 0) {
                if (GameWorld.flagA == 6 && GameWorld.flagB >= 6 && x == 8 || GameWorld.flagA >= 7 && GameWorld.flagB == 8 && y == 9 || GameWorld.flagA == 6 && GameWorld.flagB == 8 && x >= 8 && y == 9) {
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
