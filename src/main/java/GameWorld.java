/*
 * Holds the running world of a tile-based MIDP game in static fields and drives it each frame.
 * update() turns the frame's Input.command into a menu move, a roaming step or a battle turn, and
 * render() paints the loading screen, the map with its units and HUD, and any open panel, choosing
 * by gameState and the needsRepaint and menuDirty flags. loadMap reads maps from /res/maps.m,
 * replaces all map state and may run the map's script. runCommand dispatches script commands by
 * their first letter, and texts and settings come from keyed records in /res/dialogs.d. font,
 * smallFont and the screen size must be set before init(), which must run before any map load or
 * drawing.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
   /**
    * Sprites of every sheet the current map loaded, joined in file order; the low 16 bits of a map
    * cell and of each overlay id index into this array.
    */
   public static Sprite[] tileSprites;
   public static String[] currentStrings;
   public static String[] textTableFour;
   public static String[] textTableFive;
   public static String[] textTableSix;
   public static String[] textTableZero;
   public static boolean inLevel;
   public static String[] statusLabels;
   public static int charsPerLine;
   public static int wrapChars;
   public static int cursorX;
   public static int cursorY;
   /**
    * -1 before start; 0 roaming, 1 asks drawMap to recentre and then becomes 0, 2 pause menu, 3
    * weapon panel, 4 spell panel, 5 dialog over the map, 6 and 15 full-screen text, 8 main menu, 9
    * status, 10 to 13 the level-up steps, 14 options.
    */
   public static int gameState;
   public static Image backgroundImage;
   public static String[] pauseMenuItems;
   public static boolean gameEnded;
   /**
    * Area code whose cells partial redraws still paint while the player stands inside that area, 0
    * for none; canSkipTile switches it and drawMap copies it into lastVisibleArea.
    */
   public static int visibleArea;
   public static int mapHeight;
   public static int worldX;
   public static int worldY;
   public static Sprite[] iconSprites;
   public static int mapId;
   public static String[] levelLabels;
   public static String[] levelUpLines;
   public static boolean loading;
   public static int loadingStep;
   public static String[] mainMenuItems;
   /**
    * Indexed [column][row]. Each int packs the sprite index in bits 0 to 15, an area code in bits
    * 16 to 21, a draw-base flag in bit 22, a passable flag in bit 23 that living units clear on
    * the cell they hold during battle, and in bits 25 to 28 a 1-based index into tileScripts for a
    * sign, 0 for none.
    */
   public static int[][] mapTiles;
   public static Image panelFill;
   /**
    * Index into units of the unit whose turn it is in battle; it wraps to 0 after the last unit
    * and starts a new round.
    */
   public static int activeUnit;
   public static boolean areaChanged;
   public static String[] buttonLabels;
   public static int scrollTop;
   /**
    * Points still to spend in level-up states 11 to 13; handleMenuKeys grants 1 for stats and 2
    * for rank multipliers.
    */
   public static int pointsLeft;
   /**
    * Scratch grid that findPath builds and releases on each call.
    */
   public static int[][] pathGrid;
   /**
    * When set, the next drawMap paints every visible cell instead of only those canSkipTile
    * refuses to skip; drawMap clears it at the end unless an area change asks for another full
    * pass.
    */
   public static boolean needsRepaint = true;
   public static boolean forceTileDraw;
   /**
    * drawMenus paints the open panel only while this is set; most panel painters clear it, so
    * input handlers set it again after each change.
    */
   public static boolean menuDirty;
   public static Image footerImage;
   public static int screenHeight;
   public static int screenWidth;
   public static String southExitScript;
   public static String westExitScript;
   public static String northExitScript;
   public static String eastExitScript;
   public static boolean showingWorldMap;
   public static ImageHolder tileSheet;
   public static Image bottomImage;
   public static int lineHeight;
   public static int visibleLines;
   public static int lineCount;
   /**
    * Output of the latest wrapText call, shared by every caller, so wrapping another text replaces
    * what a dialog shows; entries may be null where two breaks followed each other.
    */
   public static String[] wrappedLines;
   public static int visibleRows;
   public static int visibleCols;
   public static Image rightImage;
   public static Image leftImage;
   public static int mapWidth;
   public static String[] itemNames;
   public static int itemSheetIndex;
   public static String[] classNames;
   public static int cameraX;
   public static int cameraY;
   /**
    * Runs 0 to 45 in steps of 5 and back; drawShimmer adds it to the slot fill colour.
    */
   public static int shimmerPhase;
   public static int dialogKind;
   /**
    * Zero when the screen width is a multiple of 16, otherwise the negative overhang of the
    * rounded-up column count; drawMap subtracts it so the last map column ends at the right edge.
    */
   public static int mapPadX;
   public static int mapPadY;
   /**
    * Unit hit by the current enemy attack, set by attackMisses (-1 when no unit is at the target)
    * and read by resolveAttack; beginTurn resets it to 0, and updateCamera follows that unit while
    * followingUnit is set on an enemy turn.
    */
   public static int followUnitIndex;
   public static boolean shimmerDown;
   public static int charWidth;
   /**
    * Frames the HUD has stayed raised; at 50 drawHud starts lowering it, and closeMenu sets 50 to
    * lower it at once.
    */
   public static int hudTimer;
   public static int menuCursor;
   public static Sprite[] effectSprites;
   public static boolean hudVisible;
   public static boolean followingUnit;
   public static boolean hudOpen;
   public static int projectileVictim;
   public static ImageHolder cursorSprite;
   public static Sprite[] dialogIcons;
   public static boolean wrapLongWords;
   /**
    * Main font; init takes charWidth and charsPerLine from its width of "W", and panels estimate
    * text width as character count times charWidth.
    */
   public static Font2 font;
   public static int buttonHeight;
   public static boolean cameraLock;
   public static boolean projectileFromHero;
   public static Image groundStrip;
   public static boolean mirrorLayout;
   public static int lastArea;
   public static String currentMapScript;
   /**
    * Eight sign texts loaded by loadTexts in smallFont, one wrapped array each; world-map signs
    * pick them through tileScripts.
    */
   public static String[][] signTexts;
   public static Image cornerImage;
   public static Font2 smallFont;
   public static int projectileEnd;
   public static int projectileDirection;
   /**
    * Sorted by speed, fastest first, after each map load; a unit with mode 100 is out of play, so
    * unitAt skips it and runBattleCommand counts it as dead.
    */
   public static Unit[] units;
   /**
    * Cell the camera follows in battle, -1 when none; updateUnitStates points it at the active
    * unit.
    */
   public static int targetX;
   public static int targetY;
   /**
    * Floors used while taking points back in the level-up screens: state 11 stores strength, speed
    * and mind here, and state 12 stores the three rank multipliers in the same three fields.
    */
   public static int savedStrength;
   public static int savedSpeed;
   public static int savedMind;
   /**
    * gameState to go back to when the pause menu, a dialog or help closes.
    */
   public static int savedState;
   /**
    * -1 means no area has been drawn as visible yet, so canSkipTile repaints cells of the player's
    * area.
    */
   public static int lastVisibleArea = -1;
   public static int savedVisibleRows;
   public static int prevCameraX;
   public static int prevCameraY;
   public static String[] optionLabels;
   public static MusicPlayer soundPlayer;
   public static boolean hudSliding;
   /**
    * Set by startDialog and cleared by runScript when a script ends, so only the first S command
    * of one script opens a dialog.
    */
   public static boolean dialogBusy;
   public static Random random;
   public static String[] loadingText;
   public static boolean hasSaveSlot;
   /**
    * Strings of the current map; a cell's sign bits pick one (1-based), and its text after the
    * first character is parsed as a signTexts index.
    */
   public static String[] tileScripts;
   public static int viewLeft;
   public static int viewRight;
   public static int viewTop;
   public static int viewBottom;
   public static Image highlightImage;
   /**
    * Image sheets kept across maps: slot 0 loads in init and survives unloadMap, while slots 1 to
    * 3 are cleared on every map change and reloaded by R commands.
    */
   public static ImageHolder[] sheetCache;
   public static int projectileCellX;
   public static int projectileCellY;
   public static int projectileKind;
   public static int projectileX;
   public static int projectileY;
   public static boolean statusRefresh;
   public static boolean showingHelp;
   public static String threadPriorityName;
   /**
    * While set, the camera and the cell repaint around the projectile follow projectileCellX and
    * projectileCellY.
    */
   public static boolean projectileFlying;
   public static String[] infoLabels;
   public static Image logoImage;
   /**
    * Pixels the HUD has risen; drawHud draws it lower by its height minus this value.
    */
   public static int hudOffset;

   static {
      // -1 marks "none" for the state, map, camera target and projectile fields, and code tests
      // these against -1 rather than 0.
      gameState = -1;
      mapId = -1;
      targetX = -1;
      targetY = -1;
      dialogBusy = false;
      projectileDirection = -1;
      projectileEnd = -1;
      projectileVictim = -1;
      projectileKind = -1;
      dialogKind = -1;
      menuDirty = true;
      mirrorLayout = false;
      wrapLongWords = false;
   }

   /**
    * Makes every unit hostile by giving it the side one past the hero's, then runs B1, which
    * starts a battle unless every unit is already out of play; loadMapData calls this when
    * GameController.alliesHostile is 1.
    */
   public static void resetUnits() {
      if (units != null) {
         for (int i = 0; i < units.length; i++) {
            units[i].side = GameController.heroSide + 1;
         }
         runBattleCommand("B1");
      }
   }

   /**
    * Advances a battle by one frame. On the player's turn it only drops the camera target and lets
    * GameController act; otherwise it steps the active unit, moves to the next unit when that
    * unit's turn is done and, after the last one, starts a new round and decides who acts first.
    * The player's cell loses its passable bit while enemies act and gets it back when control
    * returns to the player, so unit movement treats the player as an obstacle.
    */
   private static void updateUnitStates() {
      if (isPlayerTurn()) {
         // A set target means the camera was following an enemy; gameState 1 makes the next
         // drawMap recentre on the player.
         if (targetX != -1 && targetY != -1) {
            targetX = -1;
            targetY = -1;
            gameState = 1;
         }
         targetX = -1;
         targetY = -1;
         mapTiles[GameController.tileX][GameController.tileY] |= 0x800000;
         GameController.update();
         return;
      }
      if (units != null) {
         GameController.backSprites[GameController.spriteIndex].animating = false;
         GameController.frontSprites[GameController.spriteIndex].animating = false;
         // The distances are in cells but are compared with screenWidth and screenHeight, which
         // are pixels, and because && binds tighter than || the vertical test alone lets this
         // branch run.
         if (!cameraLock && Math.abs(units[activeUnit].tileX - GameController.tileX) < screenWidth
               || Math.abs(units[activeUnit].tileY - GameController.tileY) < screenHeight) {
            // Returns without stepping the unit while the followed unit is at least a screen width
            // away from the active one; by precedence the final vertical clause returns even when
            // no unit is followed.
            if (followingUnit && isPlayerTurn() || followingUnit && !isPlayerTurn()
                  && Math.abs(units[activeUnit].tileX - units[followUnitIndex].tileX) >= screenWidth
                  || Math.abs(units[activeUnit].tileY - units[followUnitIndex].tileY) >= screenHeight) {
               return;
            }
            // While the active unit is in play, the player's cell is marked impassable so unit
            // movement and findPath route around it.
            if (units[activeUnit].mode != 100) {
               mapTiles[GameController.tileX][GameController.tileY] &= ~0x800000;
            }
            // A unit with freezeState 0 cannot act this round: its turn ends at once and the index
            // moves on, but never past the last unit.
            if (units[activeUnit].freezeState == 0) {
               units[activeUnit].endTurn();
               if (activeUnit + 1 != units.length) {
                  activeUnit++;
               }
            }
            // Reads activeUnit again, since the step above may already have moved to the next
            // unit.
            if (units[activeUnit].freezeState != 0) {
               units[activeUnit].update();
            }
            if (units[activeUnit].turnDone == 1) {
               activeUnit++;
               // A round is over. Unless actionMode was nonzero and there are several units or the
               // hero is at least as fast as the first unit, actionMode becomes 2, which
               // isPlayerTurn always treats as the player's turn. Example: one enemy of speed 5,
               // hero speed 3 and actionMode 1 give 2, so the slower hero still gets a turn; with
               // two enemies the result is 0 and the speed rule decides.
               if (activeUnit >= units.length) {
                  mapTiles[GameController.tileX][GameController.tileY] |= 0x800000;
                  activeUnit = 0;
                  if (GameController.actionMode != 0 && (units.length != 1 || GameController.speed >= units[activeUnit].speed)) {
                     GameController.actionMode = 0;
                  } else {
                     GameController.actionMode = 2;
                  }
               }
            }
            // The camera follows the active unit while it is in play; one out of play clears the
            // target.
            if (units[activeUnit].mode != 100) {
               targetX = units[activeUnit].tileX;
               targetY = units[activeUnit].tileY;
               return;
            }
            targetY = -1;
            targetX = -1;
            return;
         }
         // Units outside the screen-sized range stop animating for this frame.
         units[activeUnit].frontSprites[units[activeUnit].frame].animating = false;
         units[activeUnit].backSprites[units[activeUnit].frame].animating = false;
      }
   }

   /**
    * Starts a battle or checks whether it is over. Outside a battle it works in passes:
    * runBattleCommand calls it until inLevel turns true, and each pass advances every unit still
    * in mode 1 by one path step. The pass that finds no moving unit settles all units, blocks
    * their cells, switches on battle state and music and drops pending input. Inside a battle it
    * ends the level once no enemy remains.
    */
   public static void beginTurn() {
      followUnitIndex = 0;
      if (!inLevel) {
         boolean acting = false;
         GameController.stopMoving();
         activeUnit = 0;
         GameController.floatingText = null;
         for (int i = 0; i < units.length; i++) {
            // A unit's area is filled in only once, from the area bits of its cell, and
            // isUnitVisible later compares against it.
            if (units[i].terrain == 0) {
               units[i].terrain = mapTiles[units[i].tileX][units[i].tileY] >> 16 & 0x3f;
            }
            units[i].prevX = units[i].pixelX;
            units[i].prevY = units[i].pixelY;
            if (units[i].mode == 1) {
               acting = true;
               units[i].pathEnd = units[i].nextTile;
               units[i].advancePath();
            }
         }
         if (!acting) {
            for (int i = 0; i < units.length; i++) {
               units[i].finishMove();
               if (units[i].mode != 100) {
                  // Living units make their cells impassable so findPath and findBlockedCell treat
                  // them as obstacles; endLevel sets the bits again.
                  mapTiles[units[i].tileX][units[i].tileY] &= ~0x800000;
               }
            }
            // On map 11 unit slot 8 starts every battle with 1 hit point, so that map must hold at
            // least nine units.
            if (mapId == 11) {
               units[8].hp = 1;
            }
            inLevel = true;
            needsRepaint = true;
            GameController.blindCast = false;
            GameController.actionMode = 0;
            GameController.showWeaponFrame();
            if (!isPlayerTurn()) {
               GameController.backSprites[GameController.spriteIndex].animating = false;
               GameController.frontSprites[GameController.spriteIndex].animating = false;
            }
            // Drops any key pressed during setup so it is not taken as the first battle command.
            Input.command = -1;
            stopSound();
            playMusic(39, -1);
         }
         return;
      }
      // hasLivingEnemy needs a non-null units array, which a running battle keeps, since
      // isPlayerTurn ends the battle when units is null.
      if (!hasLivingEnemy()) {
         Input.command = -1;
         endLevel();
      }
   }

   /**
    * A unit is hidden when its remembered area is nonzero, still equals its cell's area bits and
    * differs from the player's terrainType, so units inside an area show only while the player is
    * in that same area. Example: a unit with area 3 on an area-3 cell is hidden while the player's
    * terrainType is 0 and shown when it is 3.
    */
   private static boolean isUnitVisible(int u) {
      if (units[u].terrain > 0 && units[u].terrain == (mapTiles[units[u].tileX][units[u].tileY] >> 16 & 0x3f)
            && GameController.terrainType != (mapTiles[units[u].tileX][units[u].tileY] >> 16 & 0x3f)) {
         return false;
      }
      return true;
   }

   /**
    * Picks the cell the view should centre on and recentres the viewLeft..viewRight and
    * viewTop..viewBottom box on it; drawMap then clamps the box to the map and turns it into
    * camera pixels. From weakest to strongest the focus is the battle target or the player, then
    * the projectile, then the player when roaming or on the player's own turn, with the world-map
    * cursor replacing all of these; cameraLock and followingUnit override everything.
    */
   public static void updateCamera() {
      int follow;
      int followY;
      if (!showingWorldMap) {
         if (targetX != -1) {
            follow = targetX;
         } else {
            follow = GameController.tileX;
         }
         if (targetY != -1) {
            followY = targetY;
         } else {
            followY = GameController.tileY;
         }
         if (projectileFlying) {
            follow = projectileCellX;
            followY = projectileCellY;
         }
         if (!inLevel || isPlayerTurn() && !projectileFlying) {
            follow = GameController.tileX;
            followY = GameController.tileY;
         }
      } else {
         follow = cursorX;
         followY = cursorY;
      }
      if (cameraLock) {
         follow = GameController.tileX;
         followY = GameController.tileY;
      } else if (followingUnit) {
         if (isPlayerTurn()) {
            follow = GameController.attackCellX;
            followY = GameController.attackCellY;
         } else {
            follow = units[followUnitIndex].tileX;
            followY = units[followUnitIndex].tileY;
         }
      }
      // The steps reduce to viewLeft = follow - visibleCols / 2 whatever the old values were.
      // Example: visibleCols 15 and follow 20 give centerX = viewLeft + 7, so viewLeft becomes 13
      // and viewRight 28.
      viewLeft = viewRight - 2;
      viewRight = viewLeft + visibleCols;
      int centerX = (viewRight - viewLeft) / 2 + viewLeft;
      viewLeft += follow - centerX;
      viewRight = viewLeft + visibleCols;
      // Whatever the clamp gives, the recentring below yields viewTop = followY - visibleRows / 2,
      // which can be negative until drawMap clamps it.
      viewTop = viewTop - visibleRows + 2;
      if (viewTop < 0) {
         viewTop = 0;
      }
      viewBottom = viewTop + visibleRows;
      int centerY = (viewBottom - viewTop) / 2 + viewTop;
      viewTop += followY - centerY;
      viewBottom = viewTop + visibleRows;
      needsRepaint = true;
   }

   /**
    * Goes back to the main menu after the game ends or the player quits. It clears the camera and
    * view box so drawMap lays them out again, unloads the map and reinitialises the player through
    * GameController.initGame while loading is set, so render shows the loading screen meanwhile;
    * hudTimer 50 keeps the HUD lowered.
    */
   private static void resetLevelState() {
      gameState = 8;
      stopSound();
      playMusic(38, -1);
      gameEnded = false;
      followingUnit = false;
      cameraLock = false;
      cameraY = 0;
      cameraX = 0;
      viewBottom = 0;
      viewTop = 0;
      viewRight = 0;
      viewLeft = 0;
      loading = true;
      inLevel = false;
      unloadMap();
      menuCursor = 0;
      RPGGame.mapLoading = false;
      GameController.moveState = 90;
      GameController.spriteIndex = 3;
      GameController.initGame();
      loading = false;
      showingHelp = false;
      hudTimer = 50;
   }

   /**
    * Shared exit path of panels and dialogs. Clearing wrappedLines, lineCount, scrollTop and
    * menuCursor drops the text, dialogKind -1 removes the dialog icon, and hudTimer 50 makes
    * drawHud lower the HUD, except in dialog, level-up, main-menu and world-map cases.
    */
   private static void closeMenu() {
      if (gameState != 6 && gameState != 5 && gameState != 8 && gameState != 10 && gameState != 11 && gameState != 12
            && gameState != 13 && !showingWorldMap) {
         hudTimer = 50;
      }
      needsRepaint = true;
      Input.command = -1;
      wrappedLines = null;
      scrollTop = 0;
      lineCount = 0;
      menuCursor = 0;
      dialogKind = -1;
      showingHelp = false;
      hudVisible = true;
      // Going back to the main menu keeps menuDirty set so drawMenus paints it on the next frame;
      // elsewhere the map is redrawn first.
      if (savedState == 8) {
         menuDirty = true;
      } else {
         menuDirty = false;
      }
      // While a map load is in progress the closed menu falls back to roaming state.
      if (RPGGame.mapLoading) {
         gameState = 0;
      }
   }

   // Moves a panel that would start above the screen below the HUD area.
   private static int adjustPanelY(int top) {
      // Example: a dialog in state 5 whose centred top is -6 hides the HUD and ends at 11, while
      // the weapon panel in state 3 is pinned at y 4. Hiding the HUD sets both repaint flags so
      // the map is painted again over the area it covered.
      if (top <= 0) {
         if (hudVisible) {
            hudVisible = false;
            needsRepaint = true;
            menuDirty = true;
         }
         if (gameState == 3) {
            top = 4;
         } else {
            top += 17;
         }
         statusRefresh = true;
      } else {
         hudVisible = true;
      }
      return top;
   }

   /**
    * Draws one frame. During map loading only the loading screen is drawn. In panel states the map
    * under the panel is repainted only when needsRepaint is set (for a dialog only while the HUD
    * is hidden), and the panel goes on top; states 6, 8, 14 and 15 paint their own background
    * instead of the map. Any other state draws the map alone.
    */
   public static void render() {
      if (loading) {
         drawLoading(loadingStep);
         return;
      }
      if (gameState >= 2 && gameState <= 15) {
         if (gameState == 5 && !hudVisible && needsRepaint) {
            drawMap();
         } else if ((gameState >= 2 && gameState <= 4 || gameState >= 9 && gameState <= 13) && needsRepaint) {
            drawMap();
         }
         drawMenus();
         return;
      }
      drawMap();
   }

   /**
    * Shows action points as four icons at the bottom, each worth four points. Full icons use frame
    * 0, a partly filled icon uses frame 4 minus the remainder on both the base and overlay
    * sprites, and empty icons use frame 4. Example: 10 points give two full icons, the remainder 2
    * drawn with frame 2, and one empty icon; 16 or more points give four full icons.
    */
   private static void drawActionPointIcons(Graphics graphics, int offset) {
      iconSprites[22].animating = false;
      iconSprites[4].animating = false;
      int heartWidth = iconSprites[22].tileSet.regionWidth[iconSprites[22].frameIndices[0]];
      int heartHeight = iconSprites[22].tileSet.regionHeight[iconSprites[22].frameIndices[0]];
      int full;
      if ((full = GameController.actionPoints >> 2) > 4) {
         full = 4;
      }
      int top = screenHeight - heartHeight - 1;
      // Starting two icon widths left of the screen centre centres the four icons.
      int x = (screenWidth >> 1) - (heartWidth << 1);
      iconSprites[22].frame = 0;
      for (int k = 0; k < full; k++) {
         iconSprites[22].draw(x, top + offset, graphics);
         x += heartWidth;
      }
      if (full == 4) {
         return;
      }
      int rest;
      if ((rest = GameController.actionPoints - (full << 2)) > 3) {
         iconSprites[22].draw(x, top + offset, graphics);
         return;
      }
      int partial = 0;
      if (rest > 0) {
         iconSprites[22].frame = 4 - rest;
         iconSprites[4].frame = 4 - rest;
         iconSprites[22].draw(x, top + offset, graphics);
         iconSprites[4].draw(x, top + offset, graphics);
         x += heartWidth;
         partial = 1;
      }
      iconSprites[22].frame = 4;
      for (int k = 0; k < 4 - full - partial; k++) {
         iconSprites[22].draw(x, top + offset, graphics);
         x += heartWidth;
      }
   }

   /**
    * Paints a framed panel and returns its width, which may be larger than asked: a panel narrower
    * than two buttons plus a corner is widened and recentred, so callers compute their left edge
    * again as (screenWidth - width) / 2. buttons picks the icons drawn under the panel: 0 left
    * only, 1 right only, 2 both, any other value none, with mirrorLayout swapping the sides. With
    * Font2.textButtons no icons are drawn and a text bar is framed under the panel instead.
    */
   private static int drawPanel(int x, int y, int width, int height, boolean corners, int buttons) {
      int textHeight = font.getHeight();
      if (Font2.textButtons) {
         // With text buttons the panel body gives up half a line to the bar below.
         height -= lineHeight / 2;
      }
      int cornerWidth = iconSprites[14].tileSet.regionWidth[iconSprites[14].frameIndices[0]];
      int buttonWidth = iconSprites[17].tileSet.regionWidth[iconSprites[17].frameIndices[0]];
      if (width < (buttonWidth << 1) + cornerWidth) {
         width = (buttonWidth << 1) + cornerWidth;
         x = screenWidth - width >> 1;
      }
      int fillWidth = panelFill.getWidth();
      int fillHeight = panelFill.getHeight();
      int right = x + width;
      int bottom = y + height;
      if (Font2.textButtons) {
         // The clip is stretched to cover the text bar, so the fill below also paints it.
         RPGGame.graphics.setClip(x - 2, y - 2, width + 4, height + 4 + textHeight + 5);
         bottom += textHeight + 7;
      } else {
         RPGGame.graphics.setClip(x - 2, y - 2, width + 4, height + 4);
      }
      if (panelFill != null) {
         // Tiles panelFill from the panel's top-left corner; the clip set above trims the last row
         // and column of tiles.
         for (int fillX = x; fillX < right; fillX += fillWidth) {
            for (int fillY = y; fillY < bottom; fillY += fillHeight) {
               RPGGame.graphics.drawImage(panelFill, fillX, fillY, 20);
            }
         }
      }
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      // Three outlines: a light one 2 pixels out and dark ones 1 and 3 pixels out, the colour
      // given once as a packed RGB int and once as components.
      RPGGame.graphics.setColor(15899919);
      RPGGame.graphics.drawRect(x - 2, y - 2, width + 4, height + 3);
      RPGGame.graphics.setColor(88, 51, 28);
      RPGGame.graphics.drawRect(x - 1, y - 1, width + 2, height + 1);
      RPGGame.graphics.drawRect(x - 3, y - 3, width + 6, height + 5);
      if (corners) {
         drawPanelCorners(x, y, width, height);
      }
      if (Font2.textButtons) {
         int barHeight = textHeight + 2;
         int barTop = y + height + 5;
         RPGGame.graphics.setColor(15899919);
         RPGGame.graphics.drawRect(x - 2, barTop - 2, width + 4, barHeight + 3);
         RPGGame.graphics.setColor(88, 51, 28);
         RPGGame.graphics.drawRect(x - 1, barTop - 1, width + 2, barHeight + 1);
         RPGGame.graphics.drawRect(x - 3, barTop - 3, width + 6, barHeight + 5);
         drawPanelCorners(x, barTop, width, barHeight);
      }
      int leftButtonX = x + (cornerWidth >> 2);
      int buttonY = y + height + 3;
      int rightButtonX = x + width - buttonWidth - (cornerWidth >> 2);
      // Without mirroring, 0 draws icon 16 on the left, 1 icon 17 on the right and 2 both; with
      // mirroring, 1 draws icon 16 on the left and 0 draws icon 17 on the right.
      if (buttons != 0 && (!mirrorLayout || buttons != 1)) {
         if (buttons != 1 && (!mirrorLayout || buttons != 0)) {
            if (buttons == 2 && !Font2.textButtons) {
               iconSprites[16].draw(leftButtonX, buttonY, RPGGame.graphics);
               iconSprites[17].draw(rightButtonX, buttonY, RPGGame.graphics);
            }
         } else if (!Font2.textButtons) {
            iconSprites[17].draw(rightButtonX, buttonY, RPGGame.graphics);
         }
      } else if (!Font2.textButtons) {
         iconSprites[16].draw(leftButtonX, buttonY, RPGGame.graphics);
      }
      // After this swap the labels below follow the mirrored sides, so leftButtonX holds the
      // right-hand position.
      if (mirrorLayout) {
         int swap = leftButtonX;
         leftButtonX = rightButtonX;
         rightButtonX = swap;
      }
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      // textPad centres the font's height inside the button height.
      int textPad = buttonHeight - textHeight >> 1;
      int textY;
      if (Font2.textButtons) {
         textY = y + height + 6;
      } else {
         textY = buttonY + buttonHeight - textHeight - textPad;
      }
      RPGGame.graphics.setColor(16777215);
      // Labels show only in states 2 to 6 and 8 to 15. The left label is buttonLabels[2] where the
      // panel can cycle (state 3 with more than one weapon, state 4 with more than one spell) and
      // in states 5, 6 and 9, else buttonLabels[0]; the right is [3] in level-up states 10 to 13,
      // else [1]. Centring uses character count times charWidth, the width of "W".
      if (gameState >= 10 && gameState <= 15 || gameState >= 2 && gameState <= 6 || gameState == 9 || gameState == 8) {
         if (buttons == 0 || buttons == 2) {
            if (gameState == 3 && GameController.weaponCount > 1 || gameState == 4 && GameController.spellCount > 1
                  || gameState == 5 || gameState == 6 || gameState == 9) {
               int labelX = leftButtonX + (buttonWidth - buttonLabels[2].length() * charWidth >> 1) + 3;
               font.drawString(RPGGame.graphics, buttonLabels[2], labelX, textY, 20);
            } else {
               int labelX = leftButtonX + (buttonWidth - buttonLabels[0].length() * charWidth >> 1) + 3;
               font.drawString(RPGGame.graphics, buttonLabels[0], labelX, textY, 20);
            }
         }
         if (buttons == 1 || buttons == 2) {
            if (gameState >= 10 && gameState <= 13) {
               int labelX = rightButtonX + (buttonWidth - buttonLabels[3].length() * charWidth >> 1);
               font.drawString(RPGGame.graphics, buttonLabels[3], labelX, textY, 20);
            } else {
               int labelX = rightButtonX + (buttonWidth - buttonLabels[1].length() * charWidth >> 1);
               font.drawString(RPGGame.graphics, buttonLabels[1], labelX, textY, 20);
            }
         }
      }
      return width;
   }

   /**
    * Paints one 16-pixel map cell at column times 16 minus cameraX and row times 16 minus cameraY:
    * first the base sprite, then the overlays in the sprite's extraIds. Cells outside the map or
    * with a null base sprite draw nothing. Without force or needsRepaint, canSkipTile may let the
    * cell keep its old pixels.
    */
   public static void drawTile(int col, int row, boolean force) {
      if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
         Sprite tile;
         if ((tile = tileSprites[mapTiles[col][row] & 0xffff]) == null) {
            return;
         }
         if (!needsRepaint && !force && canSkipTile(col, row)) {
            return;
         }
         Graphics graphics = RPGGame.graphics;
         // While an area is visible during a partial redraw, only base sprites of that area's
         // cells are painted, so the inside refreshes without repainting its surroundings; both
         // paths draw the base only when bit 22 of the cell is set.
         if (visibleArea != 0 && !needsRepaint && !forceTileDraw && !force) {
            if ((mapTiles[col][row] & 0x400000) != 0 && ((mapTiles[col][row] >> 16 & 0x3f) == visibleArea || force)) {
               tile.draw(col * 16 - cameraX, row * 16 - cameraY, graphics);
            }
         } else {
            // forceTileDraw was set by canSkipTile for this one cell and is used up here.
            forceTileDraw = false;
            if ((mapTiles[col][row] & 0x400000) != 0) {
               tile.draw(col * 16 - cameraX, row * 16 - cameraY, graphics);
            }
         }
         // Each overlay id packs a sprite index in bits 0 to 15 and an area code in bits 24 to 31.
         // Off the world map, on map 0, with no player terrain or with the player in another area,
         // an overlay is drawn only if its code equals the cell's area code; on the world map or
         // with the player inside the cell's area, only overlays whose code equals terrainType + 1
         // are drawn.
         if (tile.extraIds != null) {
            for (int layer = 0; layer < tile.extraIds.length; layer++) {
               Sprite overlay = tileSprites[tile.extraIds[layer] & 0xffff];
               if (!showingWorldMap && (mapId == 0 || GameController.terrainType <= 0
                     || GameController.terrainType != (mapTiles[col][row] >> 16 & 0x3f))) {
                  if ((mapTiles[col][row] >> 16 & 0x3f) != (tile.extraIds[layer] >> 24 & 0xff)) {
                     continue;
                  }
                  // On map 0, at world column 6 from row 6, at row 8 from column 7 or at column 1,
                  // a preferred code is looked for among the last three overlays: 3 for column 6,
                  // 4 otherwise, 5 at (6,8) and 8 at column 1. That overlay is drawn, the current
                  // one too when index 0 is chosen, and the layer loop stops once a chosen nonzero
                  // index shows a nonzero frame.
                  if (mapId == 0 && !showingWorldMap && (worldX == 6 && worldY >= 6 || worldX >= 7 && worldY == 8 || worldX == 1)) {
                     int chosen = 0;
                     int wanted;
                     if (worldX == 6) {
                        wanted = 3;
                     } else {
                        wanted = 4;
                     }
                     if (worldX == 6 && worldY == 8) {
                        wanted = 5;
                     } else if (worldX == 1) {
                        wanted = 8;
                     }
                     // Later passes overwrite chosen, so the match farthest from the end wins.
                     // Example: five overlays with the wanted code at indexes 4 and 2 end with
                     // chosen 2; with no match chosen stays 0.
                     for (int back = 1; back <= 3; back++) {
                        if (tile.extraIds.length - back >= 0 && (tile.extraIds[tile.extraIds.length - back] >> 24 & 0xff) == wanted) {
                           chosen = tile.extraIds.length - back;
                        }
                     }
                     Sprite chosenSprite = tileSprites[tile.extraIds[chosen] & 0xffff];
                     chosenSprite.draw(col * 16 - cameraX, row * 16 - cameraY, graphics);
                     if (chosen == 0) {
                        overlay.draw(col * 16 - cameraX, row * 16 - cameraY, graphics);
                     }
                     if (chosenSprite.frameIndices[chosenSprite.frame] != 0 && chosen != 0) {
                        break;
                     }
                     continue;
                  }
               } else if ((tile.extraIds[layer] >> 24 & 0xff) != GameController.terrainType + 1) {
                  continue;
               }
               overlay.draw(col * 16 - cameraX, row * 16 - cameraY, graphics);
            }
         }
         // areaChanged asks drawMap for one more full repaint.
         if (lastArea != 0 && lastArea != GameController.terrainType) {
            areaChanged = true;
            lastArea = GameController.terrainType;
         }
      }
   }

   private static void drawStatusPanel() {
      menuDirty = false;
      int rows;
      // rows = min(visibleLines - 1, lineCount + currentStrings.length - 1), since the extra
      // strings count as lines except the one that shares the last label's line.
      if ((rows = visibleLines - 1) > lineCount + currentStrings.length - 1) {
         rows = lineCount + currentStrings.length - 1;
      }
      int height = rows * lineHeight + 5;
      int top = adjustPanelY(screenHeight - height - 35 - buttonHeight >> 1);
      int width = maxWidth(statusLabels) + 4 * charWidth;
      int left;
      if ((left = screenWidth - width >> 1) < 0) {
         width = screenWidth - 6;
         left = 3;
      }
      if (rows == lineCount + currentStrings.length - 1) {
         drawPanel(left, top, width, height, true, 1);
      } else {
         drawPanel(left, top, width, height, true, 2);
      }
      for (int line = scrollTop; line - scrollTop < rows && line < lineCount; line++) {
         String value = " ";
         if (statusLabels[line] != null) {
            if (line == 0) {
               value = value + GameController.strength;
            } else if (line == 1) {
               value = value + GameController.speed;
            } else if (line == 2) {
               value = value + GameController.mind;
            } else if (line == 3) {
               value = value + GameController.attackPower;
            } else if (line == 4) {
               value = value + GameController.defense;
            } else if (line == 5) {
               value = value + toText(GameController.maxHealth);
            } else if (line == 6) {
               value = value + toText(GameController.health);
            } else if (line == 7) {
               value = value + GameController.experience;
            } else if (line == 8) {
               int needed;
               // Example: a levelFactors entry of 30 gives 15000, shown as "15K"; an entry of 6
               // gives 3000, shown in full. GameController.level must be at least 1.
               if ((needed = 500 * GameController.levelFactors[GameController.level - 1]) >= 10000) {
                  int thousands = needed / 1000;
                  value = value + toText(thousands) + "K";
               } else {
                  value = value + toText(needed);
               }
            } else if (line == 9) {
               value = value + GameController.level;
            } else if (line == 10) {
               value = value + GameController.maxActionPoints;
            } else if (line == 11) {
               value = value + toText(GameController.regenAmount);
            } else if (line == 12) {
               value = value + infoLabels[6];
            } else if (line == 13) {
               value = value + currentStrings[0];
            }
            font.drawString(RPGGame.graphics, statusLabels[line] + value, left + 5, top + 3 + (line - scrollTop) * lineHeight, 20);
            if (line == lineCount - 1) {
               // The extra lines start just right of the last label and stop one line before the
               // panel bottom.
               int extraX = left + font.stringWidth(statusLabels[line]) + 7;
               int extraY = top + 3 + (line - scrollTop + 1) * lineHeight;
               for (int extra = 1; extra < currentStrings.length && extraY < top + height - lineHeight; extra++, extraY += lineHeight) {
                  font.drawString(RPGGame.graphics, currentStrings[extra], extraX, extraY, 20);
               }
            }
         }
      }
   }

   /**
    * Fills a HUD slot with a colour that moves each call, raising all three RGB components
    * together as shimmerPhase rises. Example: at 45 the next step reaches 50, 183 + 50 exceeds
    * 230, so it falls back to 45 and starts going down; going below 0 resets it to 0 and rising
    * again. Each call is one step, so the speed follows the frame rate.
    */
   private static void drawShimmer(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(5 + shimmerPhase * 3 / 2, 13 + shimmerPhase * 2, 183 + shimmerPhase);
      graphics.fillRect(x + 3, y + 4, width - 6, height - 5);
      if (!shimmerDown) {
         shimmerPhase += 5;
      } else {
         shimmerPhase -= 5;
      }
      if (183 + shimmerPhase > 230) {
         shimmerPhase -= 5;
         shimmerDown = true;
         return;
      }
      if (183 + shimmerPhase < 183) {
         shimmerPhase = 0;
         shimmerDown = false;
      }
   }

   /**
    * Shows the name, cost and level of the selected spell in a four-line panel sized to the name
    * line, never wider than the screen.
    */
   private static void drawSpellPanel() {
      int width;
      if ((width = font.stringWidth(infoLabels[0] + ": " + GameController.spellNames[GameController.spellIndex]) + 6) > screenWidth) {
         width = screenWidth;
      }
      int left = screenWidth - width >> 1;
      int height = 4 * lineHeight;
      int top = adjustPanelY(screenHeight - height - buttonHeight - 35 >> 1);
      int panelWidth = drawPanel(left, top, width, height, true, 2);
      // drawPanel may have widened and recentred the panel, so the text column is derived from the
      // width it returned.
      int textX = screenWidth - panelWidth >> 1;
      top += 3;
      font.drawString(RPGGame.graphics, infoLabels[0] + ": " + GameController.spellNames[GameController.spellIndex], textX + 3, top, 20);
      font.drawString(RPGGame.graphics, infoLabels[4] + ": " + GameController.spellCost(), textX + 3, top + lineHeight, 20);
      font.drawString(RPGGame.graphics, infoLabels[7] + ": " + GameController.spellLevels[GameController.spellIndex], textX + 3,
            top + (lineHeight << 1), 20);
      statusRefresh = false;
   }

   /**
    * Shows five lines about the held weapon in a panel as wide as the widest line plus 10 pixels.
    * Weapon ids start at 14 in itemNames and damageRanges, so weaponId - 14 must be a valid index,
    * and the rank from BattleController picks both the class name and the rank multiplier.
    */
   private static void drawItemPanel() {
      int widest = 0;
      String[] lines = new String[5];
      lines[0] = infoLabels[0] + ": " + itemNames[GameController.weaponId - 14];
      int lineWidth;
      if ((lineWidth = font.stringWidth(lines[0])) > 0) {
         widest = lineWidth;
      }
      lines[1] = infoLabels[2] + ": " + classNames[BattleController.getRank(GameController.weaponId)];
      if ((lineWidth = font.stringWidth(lines[1])) > widest) {
         widest = lineWidth;
      }
      lines[2] = infoLabels[3] + ": " + BattleController.damageRanges[GameController.weaponId - 14];
      if ((lineWidth = font.stringWidth(lines[2])) > widest) {
         widest = lineWidth;
      }
      lines[3] = infoLabels[7] + ": " + GameController.rankMultipliers[BattleController.getRank(GameController.weaponId)];
      if ((lineWidth = font.stringWidth(lines[3])) > widest) {
         widest = lineWidth;
      }
      lines[4] = infoLabels[4] + ": " + BattleController.weaponCost(GameController.weaponId, GameController.speed, GameController.weaponSkill);
      if ((lineWidth = font.stringWidth(lines[4])) > widest) {
         widest = lineWidth;
      }
      widest += 10;
      // Five lines plus half a line and 3 pixels of padding.
      int height = 5 * lineHeight + (lineHeight >> 1) + 3;
      int rawTop = screenHeight - height - buttonHeight - 35 >> 1;
      int left = screenWidth - widest >> 1;
      int top = adjustPanelY(rawTop);
      int panelWidth = drawPanel(left, top, widest, height, true, 2);
      int textX = screenWidth - panelWidth >> 1;
      top += 3;
      textX += 3;
      for (int line = 0; line < 5; line++) {
         font.drawString(RPGGame.graphics, lines[line], textX, top, 20);
         top += lineHeight;
      }
      statusRefresh = false;
   }

   /**
    * Corner sprites 12 and 13 go at the top and 14 and 15 at the bottom; the width of sprite 14
    * places the right and bottom corners.
    */
   private static void drawPanelCorners(int x, int y, int width, int height) {
      int cornerWidth = iconSprites[14].tileSet.regionWidth[iconSprites[14].frameIndices[0]];
      iconSprites[12].draw(x - 2, y - 3, RPGGame.graphics);
      iconSprites[13].draw(x + width - cornerWidth + 4, y - 3, RPGGame.graphics);
      iconSprites[15].draw(x + width - cornerWidth + 4, y - 4 - (cornerWidth >> 1) + height, RPGGame.graphics);
      iconSprites[14].draw(x - 2, y - 4 - (cornerWidth >> 1) + height, RPGGame.graphics);
   }

   /**
    * Draws icon sprite 8 at the bottom-right corner, or centred as a 16-pixel indicator while
    * loading; outside battle and loading nothing is drawn. When a battle has no action points
    * left, the map cells, units and bars under that corner are repainted and the bottom strip is
    * drawn again first, so the sprite sits on fresh background.
    */
   private static void drawPlayer(int offset) {
      if (!inLevel && !loading || iconSprites == null) {
         return;
      }
      int x = screenWidth - iconSprites[8].tileSet.regionWidth[iconSprites[8].frameIndices[1]];
      int y = screenHeight - iconSprites[8].tileSet.regionHeight[iconSprites[8].frameIndices[1]];
      if (loading) {
         x = screenWidth - 16 >> 1;
         y = screenHeight - 16 >> 1;
      }
      if (isPlayerTurn() && !loading) {
         iconSprites[8].animating = false;
         iconSprites[8].frame = 0;
      }
      if (GameController.actionPoints == 0 && !loading) {
         // Turns the corner's screen position back into map cells through the camera: column (x +
         // cameraX + 7) / 16 and row (y - 2 + cameraY) / 16.
         int col = (x + cameraX + 7) / 16;
         int row = (y - 2 + cameraY) / 16;
         drawTile(col, row - 1, true);
         drawTile(col, row, true);
         drawTile(col + 1, row, true);
         // If both player sprites had finished before the repaint, the flags are written back
         // afterwards, so rendering the player inside drawUnits cannot leave them cleared.
         boolean frontFinished = GameController.frontSprites[GameController.spriteIndex].finished;
         boolean backFinished = GameController.backSprites[GameController.spriteIndex].finished;
         drawUnits(col - 2, row - 2, col + 1, row + 1, true);
         drawHealthBar(GameController.pixelX, GameController.pixelY, GameController.health, GameController.maxHealth, 0);
         if (frontFinished && backFinished) {
            GameController.frontSprites[GameController.spriteIndex].finished = frontFinished;
            GameController.backSprites[GameController.spriteIndex].finished = backFinished;
         }
         drawUnitBars();
         int stripTop = screenHeight - iconSprites[35].tileSet.regionHeight[iconSprites[35].frameIndices[0]];
         int stripWidth = iconSprites[35].tileSet.regionWidth[iconSprites[35].frameIndices[0]];
         iconSprites[35].draw(x, stripTop + offset, RPGGame.graphics);
         iconSprites[35].draw(x + stripWidth, stripTop + offset, RPGGame.graphics);
         iconSprites[5].draw(x + 8, y + offset - iconSprites[5].tileSet.regionHeight[iconSprites[5].frameIndices[0]], RPGGame.graphics);
         if (groundStrip != null) {
            RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
            int groundTop = screenHeight - iconSprites[35].tileSet.regionHeight[iconSprites[35].frameIndices[0]];
            RPGGame.graphics.drawImage(groundStrip, 0, groundTop + offset, 20);
         }
         drawActionPointIcons(RPGGame.graphics, 0);
      }
      // animating is set after drawing, so the sprite animates on later frames unless the
      // player-turn check above stops it again.
      iconSprites[8].draw(x, y + 2 + offset, RPGGame.graphics);
      iconSprites[8].animating = true;
   }

   /**
    * Decorates a dialog panel. In dialog states 5 and 6 with kind 0 to 11, a left icon chosen by
    * kind (set by startDialog) goes at the bottom-left and icon 0 at the bottom-right; kind 4
    * draws an effect sprite, kind 5 a 16-by-16 cell of the item sheet, kind 10 the top overlays of
    * the cell whose script started the dialog, and kind 11 no left icon. Corners are always drawn;
    * nothing is drawn while cursorSprite is null, since its width places the icons.
    */
   private static void drawDialogFrame(int x, int y, int width, int height, int kind) {
      if (cursorSprite == null) {
         return;
      }
      int half = cursorSprite.width / 2;
      int iconX = x + width - half;
      int iconY = y + height - half;
      int iconIndex = 0;
      if (kind >= 0 && kind <= 11 && (gameState == 5 || gameState == 6)) {
         if (kind != 10) {
            if (kind == 0) {
               iconIndex = 4;
            } else if (kind == 1) {
               iconIndex = 2;
            } else if (kind == 2) {
               iconIndex = 3;
            } else if (kind == 6) {
               iconIndex = 1;
            }
            if (kind == 4) {
               effectSprites[12].draw(iconX - cameraX, iconY - cameraY, RPGGame.graphics);
            } else if (kind == 5) {
               tileSprites[itemSheetIndex].tileSet.imageHolder.drawImageClipped(x, iconY + 16, 16, 16, x - 80, iconY + 16, true, RPGGame.graphics);
            } else if (kind != 11) {
               dialogIcons[iconIndex].draw(x + 1, iconY, RPGGame.graphics);
            }
         }
         Sprite tile;
         if (kind == 10 && (tile = tileSprites[mapTiles[GameController.scriptTileX][GameController.scriptTileY] & 0xffff]) != null
               && tile.extraIds != null) {
            Sprite topLayer = tileSprites[tile.extraIds[tile.extraIds.length - 1] & 0xffff];
            int layerHeight = topLayer.tileSet.regionHeight[topLayer.frameIndices[topLayer.frame]];
            // When the top overlay's area code is 10, the two top overlays are stacked half a
            // layer above and below the icon row, which needs at least two overlays; otherwise
            // only the top overlay is drawn below it.
            if ((tile.extraIds[tile.extraIds.length - 1] >> 24 & 0xff) == 10) {
               drawSpriteOnce(x + 2, iconY - (layerHeight >> 1), topLayer);
               drawSpriteOnce(x + 2, iconY + (layerHeight >> 1), tileSprites[tile.extraIds[tile.extraIds.length - 2] & 0xffff]);
            } else {
               drawSpriteOnce(x + 2, iconY + (layerHeight >> 1), topLayer);
            }
         }
         dialogIcons[0].draw(iconX, iconY, RPGGame.graphics);
      }
      drawPanelCorners(x, y, width, height);
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Clears the screen to one colour and layers the optional images on top. The anchors are MIDP
    * Graphics constants: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 24 TOP|RIGHT and 40 BOTTOM|RIGHT, so each
    * image sits against its own edge or corner. The footer is left out during map loading and
    * while the app is suspended.
    */
   private static void drawBackground() {
      RPGGame.graphics.setColor(11780826);
      RPGGame.graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (backgroundImage != null) {
         RPGGame.graphics.drawImage(backgroundImage, 0, 0, 20);
         if (bottomImage != null) {
            RPGGame.graphics.drawImage(bottomImage, 0, screenHeight, 36);
         }
      }
      if (footerImage != null && !RPGGame.mapLoading && !RPGGame.suspended) {
         RPGGame.graphics.drawImage(footerImage, 0, screenHeight, 36);
      }
      if (leftImage != null) {
         RPGGame.graphics.drawImage(leftImage, 0, 0, 20);
      }
      if (rightImage != null) {
         RPGGame.graphics.drawImage(rightImage, screenWidth, 0, 24);
      }
      if (cornerImage != null) {
         RPGGame.graphics.drawImage(cornerImage, screenWidth, screenHeight, 40);
      }
   }

   /**
    * Pause menu centred above the button row with one line per item, scrolled by scrollTop, and
    * with the selected row highlighted and in a second colour. If less than 35 pixels stay free
    * below it, the HUD is hidden and the map repainted so the two do not overlap.
    */
   private static void drawPauseMenu() {
      menuDirty = false;
      int rows;
      if ((rows = screenHeight / lineHeight - 2) > pauseMenuItems.length) {
         rows = pauseMenuItems.length;
      }
      int height = rows * lineHeight + lineHeight + 5;
      int top = screenHeight - height - buttonHeight >> 1;
      if (hudVisible) {
         if (screenHeight - (top + height) < 35) {
            hudVisible = false;
            needsRepaint = true;
            menuDirty = true;
         } else {
            hudVisible = true;
         }
      }
      int width = maxWidth(pauseMenuItems);
      int panelWidth = drawPanel(screenWidth - width >> 1, top, width, height, true, 2);
      int panelLeft = screenWidth - panelWidth >> 1;
      for (int item = scrollTop; item - scrollTop < rows && item < pauseMenuItems.length; item++) {
         int itemY = (item - scrollTop) * lineHeight + 5;
         if (item == menuCursor) {
            drawHighlight(panelLeft, top + itemY, panelWidth);
         }
         if (item == menuCursor) {
            RPGGame.graphics.setColor(16744576);
         } else {
            RPGGame.graphics.setColor(16777215);
         }
         // Anchor 17 is TOP|HCENTER, so each item is centred on the panel's middle.
         font.drawString(RPGGame.graphics, pauseMenuItems[item], panelLeft + (panelWidth >> 1), top + itemY, 17);
      }
   }

   /**
    * On the world map draws marker sprite 33 on the current world cell and sprite 34 on the cursor
    * cell. A cursor past the bottom or right screen edge is drawn clamped, and gameState 1 makes
    * drawMap recentre on the next frame.
    */
   private static void drawWorldMarkers() {
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      int startX = worldX * 16;
      int startY = worldY * 16;
      int markerX = cursorX * 16;
      int markerY;
      if ((markerY = cursorY * 16) - cameraY >= screenHeight) {
         markerY = screenHeight - 16;
         needsRepaint = true;
         gameState = 1;
      }
      if (markerX - cameraX >= screenWidth) {
         markerX = screenWidth;
         needsRepaint = true;
         gameState = 1;
      }
      iconSprites[33].draw(startX - cameraX, startY - cameraY, RPGGame.graphics);
      iconSprites[34].draw(markerX - cameraX, markerY - cameraY, RPGGame.graphics);
   }

   /**
    * Style 1 shows the action points as a number and any other style as icons.
    */
   private static void drawActionPoints(Graphics graphics, int style, int offset) {
      if (style == 1) {
         drawActionPointCount(graphics, offset);
         return;
      }
      drawActionPointIcons(graphics, offset);
   }

   /**
    * Draws the sliding HUD at the bottom of the map, drawn lower by slide = height minus
    * hudOffset. While closed only the action point icons and the player sprite are drawn, and only
    * in battle. While open in states 0 and 1, hudTimer counts frames as the HUD rises 5 pixels per
    * frame; at 50 it sinks 5 pixels per frame, repainting the bottom three map rows, and closes at
    * offset 0. Example: a 30-pixel HUD rises over six frames.
    */
   private static void drawHud() {
      Graphics graphics = RPGGame.graphics;
      int hudHeight = iconSprites[9].tileSet.regionHeight[iconSprites[9].frameIndices[0]];
      int slide = 0;
      if (hudHeight - hudOffset > 0) {
         slide = hudHeight - hudOffset;
      }
      if (!hudOpen) {
         if (inLevel) {
            drawActionPointIcons(graphics, 0);
            drawPlayer(slide - 5);
         }
         return;
      }
      if (hudVisible && gameState != 6 && !showingWorldMap) {
         if (gameState == 0 || gameState == 1) {
            if (hudTimer >= 50) {
               hudOffset -= 5;
               redrawArea(viewLeft, viewBottom - 3, viewRight, viewBottom);
               if (hudOffset <= 0) {
                  hudTimer = 0;
                  hudOpen = false;
                  return;
               }
            } else {
               hudTimer++;
               if (hudHeight - hudOffset > 0) {
                  hudOffset += 5;
                  hudSliding = true;
               } else {
                  hudSliding = false;
               }
            }
         }
         int leftWidth = iconSprites[11].tileSet.regionWidth[iconSprites[11].frameIndices[0]];
         int leftHeight = iconSprites[11].tileSet.regionHeight[iconSprites[11].frameIndices[0]];
         int slotWidth = iconSprites[9].tileSet.regionWidth[iconSprites[9].frameIndices[0]];
         int playerWidth = iconSprites[8].tileSet.regionWidth[iconSprites[8].frameIndices[2]];
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int stripTop = screenHeight - iconSprites[35].tileSet.regionHeight[iconSprites[35].frameIndices[0]];
         graphics.drawImage(groundStrip, 0, stripTop + slide, 20);
         int hudTop = screenHeight - hudHeight - 1;
         drawPlayer(slide);
         iconSprites[29].offsetX = null;
         int centerX = screenWidth - iconSprites[29].tileSet.regionWidth[iconSprites[29].frameIndices[0]] >> 1;
         iconSprites[29].draw(centerX, hudTop + slide, graphics);
         int rightSlotX = screenWidth - playerWidth - slotWidth;
         iconSprites[9].draw(rightSlotX, hudTop + slide, graphics);
         iconSprites[9].draw(leftWidth + 2, hudTop + slide, graphics);
         int leftTop = screenHeight - leftHeight - 2;
         iconSprites[11].draw(0, leftTop + slide, graphics);
         int gapStart = leftWidth + 2 + slotWidth - 1;
         int gapEnd = screenWidth - playerWidth - slotWidth;
         int slotTop = screenHeight - hudHeight - 1;
         // When the gap between the two slots cannot hold four icons, with 7 pixels of slack, a
         // number is shown instead.
         if (gapEnd - gapStart + 7 < iconSprites[22].tileSet.regionWidth[iconSprites[22].frameIndices[0]] << 2) {
            drawActionPoints(graphics, 1, slide);
         } else {
            drawActionPoints(graphics, 0, slide);
         }
         // The shimmer marks the left slot in the weapon panel and the right slot in the spell
         // panel.
         if (gameState == 3) {
            drawShimmer(leftWidth + 3, slotTop + slide, slotWidth - 3, hudHeight - 2, graphics);
         } else if (gameState == 4) {
            drawShimmer(screenWidth - playerWidth - slotWidth + 1, slotTop + slide, slotWidth - 3, hudHeight - 2, graphics);
         }
         int itemX = leftWidth + 2;
         int padX = slotWidth - 2 - 16 >> 1;
         int padY = hudHeight - 2 - 16 >> 1;
         int iconOffset = 0;
         // Weapon groups 0, 1, 2 and 4 shift the item-sheet source by 16, 32, 48 or 64 pixels, one
         // 16-pixel cell per step; any other group uses no shift.
         if (BattleController.getGroupIndex(GameController.weaponId) == 0) {
            iconOffset = 16;
         } else if (BattleController.getGroupIndex(GameController.weaponId) == 1) {
            iconOffset = 32;
         } else if (BattleController.getGroupIndex(GameController.weaponId) == 2) {
            iconOffset = 48;
         } else if (BattleController.getGroupIndex(GameController.weaponId) == 4) {
            iconOffset = 64;
         }
         if (tileSprites != null) {
            tileSprites[itemSheetIndex].tileSet.imageHolder.drawImageClipped(itemX + padX, slotTop + padY + slide, 16, 16,
                  itemX - iconOffset + padX, slotTop + padY + slide, true, graphics);
         }
         int weaponX = screenWidth - playerWidth - slotWidth - 2;
         int weaponY = screenHeight - hudHeight - 2;
         // Spell indexes 0, 1 and 2 draw icons 7, 6 and 40; any other index draws none.
         if (GameController.spellIndex == 0) {
            iconSprites[7].draw(weaponX + padX, weaponY + padY + slide, graphics);
            return;
         }
         if (GameController.spellIndex == 1) {
            iconSprites[6].draw(weaponX + padX, weaponY + padY + slide, graphics);
            return;
         }
         if (GameController.spellIndex == 2) {
            iconSprites[40].draw(weaponX + padX, weaponY + padY + slide, graphics);
         }
      }
   }

   // Draws a single frame of the sprite without advancing its animation mode.
   private static void drawSpriteOnce(int x, int y, Sprite sprite) {
      if (sprite != null) {
         // visible is saved and put back, so forcing it to 1 for this draw leaves the sprite's own
         // setting alone, which P and N commands change.
         int mode = sprite.visible;
         sprite.visible = 1;
         sprite.draw(x, y, RPGGame.graphics);
         sprite.visible = mode;
      }
   }

   /**
    * Level-up panels. State 10 is a three-line notice from levelUpLines; states 11, 12 and 13 list
    * strength, speed and mind, the three rank multipliers by classNames, and spell levels for
    * spellCount rows, each under a title from infoLabels 8, 9 or 10 and with the points left. No
    * button shows while points remain and the right button once all are spent.
    */
   private static void drawLevelUpPanel() {
      menuDirty = false;
      int height;
      if (gameState == 10) {
         height = 3 * lineHeight;
      } else {
         height = 6 * lineHeight;
      }
      int top = adjustPanelY((screenHeight - 35 - height - buttonHeight >> 1) + 3);
      int width;
      // Width is estimated from the first line's character count, plus five characters when there
      // are several lines; a panel wider than the screen falls back to nearly the full width.
      if (levelUpLines.length > 1) {
         width = (levelUpLines[0].length() + 5) * charWidth;
      } else {
         width = levelUpLines[0].length() * charWidth;
      }
      int left;
      if ((left = screenWidth - width >> 1) < 0) {
         left = 2;
         width = screenWidth - 6;
      }
      int panelWidth;
      if (pointsLeft == 0) {
         panelWidth = drawPanel(left, top, width, height, true, 1);
      } else {
         panelWidth = drawPanel(left, top, width, height, true, -1);
      }
      int panelLeft = screenWidth - panelWidth >> 1;
      if (gameState >= 11 && gameState <= 13) {
         font.drawString(RPGGame.graphics, levelLabels[0] + ' ' + pointsLeft, panelLeft + (panelWidth >> 1), top + lineHeight, 17);
      }
      if (gameState == 10) {
         for (int line = 0; line < levelUpLines.length; line++) {
            font.drawString(RPGGame.graphics, levelUpLines[line], screenWidth >> 1, top + lineHeight + line * lineHeight - 5, 17);
         }
         return;
      }
      if (gameState == 11) {
         font.drawString(RPGGame.graphics, infoLabels[8], panelLeft + (panelWidth >> 1), top + 1, 17);
         int[] values = {GameController.strength, GameController.speed, GameController.mind};
         for (int row = 0; row < 3; row++) {
            // Rows start two lines down, under the title and the points line.
            int rowY = lineHeight + (row + 1) * lineHeight;
            if (row == menuCursor) {
               drawHighlight(panelLeft, top + rowY, panelWidth - 1);
            }
            if (row == menuCursor) {
               RPGGame.graphics.setColor(16744576);
            } else {
               RPGGame.graphics.setColor(16777215);
            }
            font.drawString(RPGGame.graphics, statusLabels[row] + ' ' + values[row], panelLeft + 5, top + rowY, 20);
         }
         return;
      }
      if (gameState == 12) {
         font.drawString(RPGGame.graphics, infoLabels[9], panelLeft + (panelWidth >> 1), top + 1, 17);
         int[] values = {GameController.rankMultipliers[0], GameController.rankMultipliers[1], GameController.rankMultipliers[2]};
         for (int row = 0; row < 3; row++) {
            int rowY = lineHeight + (row + 1) * lineHeight;
            if (row == menuCursor) {
               drawHighlight(panelLeft, top + rowY, panelWidth - 1);
            }
            if (row == menuCursor) {
               RPGGame.graphics.setColor(16744576);
            } else {
               RPGGame.graphics.setColor(16777215);
            }
            font.drawString(RPGGame.graphics, classNames[row] + ": " + values[row], panelLeft + 5, top + rowY, 20);
         }
         return;
      }
      if (gameState == 13) {
         font.drawString(RPGGame.graphics, infoLabels[10], panelLeft + (panelWidth >> 1), top + 1, 17);
         int[] values = {GameController.spellLevels[0], GameController.spellLevels[1], GameController.spellLevels[2]};
         for (int row = 0; row < GameController.spellCount; row++) {
            int rowY = lineHeight + (row + 1) * lineHeight;
            if (row == menuCursor) {
               drawHighlight(panelLeft, top + rowY, panelWidth - 1);
            }
            if (row == menuCursor) {
               RPGGame.graphics.setColor(16744576);
            } else {
               RPGGame.graphics.setColor(16777215);
            }
            font.drawString(RPGGame.graphics, GameController.spellNames[row] + ": " + values[row], panelLeft + 5, top + rowY, 20);
         }
      }
   }

   /**
    * Draws bar frame sprite 31 for style 0 or 32 for style 1 at map pixel (x, y) minus the camera,
    * then paints black over the empty part on the right. filled = barWidth * value / max, at least
    * 1 for any nonzero value. Example: width 14 and 3 of 40 give 42 / 40 = 1, and 30 of 40 give
    * 10. max must be nonzero because it divides.
    */
   private static void drawHealthBar(int x, int y, int value, int max, int style) {
      RPGGame.graphics.setColor(0);
      int barWidth = iconSprites[31].tileSet.regionWidth[iconSprites[31].frameIndices[0]];
      int barHeight = iconSprites[31].tileSet.regionHeight[iconSprites[31].frameIndices[0]];
      // A y at or above 0 is replaced by (16 + barHeight) / 2.
      if (y <= 0) {
         y = 16 + barHeight >> 1;
      }
      int filled;
      if ((filled = barWidth * value / max) == 0 && value != 0) {
         filled = 1;
      }
      iconSprites[style + 31].draw(x - cameraX, y - cameraY, RPGGame.graphics);
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      RPGGame.graphics.fillRect(x - cameraX + iconSprites[31].offsetX[0] + filled, y - cameraY + iconSprites[31].offsetY[0] + 2,
            barWidth - filled - 1, barHeight - 3);
   }

   /**
    * Loading code calls this between stages; the repaint request lets the loading screen change
    * while work goes on.
    */
   public static void setLoadingStep(int step) {
      loadingStep = step;
      RPGGame.canvas.refresh();
   }

   /**
    * Step 0, and step 1 while in main-menu state 8, show the first loadingText line centred just
    * above the middle; other steps show the background and logo unless the app is suspended.
    * drawPlayer then adds the centred indicator, since loading is set.
    */
   private static void drawLoading(int step) {
      if (step != 0 && (gameState != 8 || step != 1)) {
         if (!RPGGame.suspended) {
            drawBackground();
            drawLogo();
         }
      } else {
         drawBackground();
         int centerX = screenWidth >> 1;
         int textY = (screenHeight >> 1) - 25;
         font.drawString(RPGGame.graphics, loadingText[0], centerX, textY, 17);
      }
      drawPlayer(0);
   }

   /**
    * Main menu over the background, laid out like the pause menu with at most visibleLines rows,
    * scrolled by scrollTop and with the cursor row highlighted.
    */
   private static void drawMainMenu() {
      menuDirty = false;
      drawBackground();
      int rows;
      if ((rows = visibleLines) > mainMenuItems.length) {
         rows = mainMenuItems.length;
      }
      int height = rows * lineHeight + lineHeight + 5;
      int top = screenHeight - height - buttonHeight >> 1;
      int width = maxWidth(mainMenuItems);
      int panelWidth = drawPanel(screenWidth - width >> 1, top, width, height, true, 2);
      int panelLeft = screenWidth - panelWidth >> 1;
      for (int item = scrollTop; item - scrollTop < rows && item < mainMenuItems.length; item++) {
         int itemY = (item - scrollTop) * lineHeight + 5;
         if (item == menuCursor) {
            drawHighlight(panelLeft, top + itemY, panelWidth);
         }
         if (item == menuCursor) {
            RPGGame.graphics.setColor(16744576);
         } else {
            RPGGame.graphics.setColor(16777215);
         }
         font.drawString(RPGGame.graphics, mainMenuItems[item], panelLeft + (panelWidth >> 1), top + itemY, 17);
      }
   }

   /**
    * Paints the open panel while menuDirty is set, with the HUD under it except in options, help
    * and the main menu; each gameState picks one painter, and states 0, 1 and 7 paint none.
    */
   private static void drawMenus() {
      if (menuDirty) {
         if (gameState != 14 && !showingHelp && gameState != 8) {
            drawHud();
         }
         if (gameState == 2) {
            drawPauseMenu();
            return;
         }
         if (gameState == 3) {
            drawItemPanel();
            return;
         }
         if (gameState == 4) {
            drawSpellPanel();
            return;
         }
         if (gameState == 5 || gameState == 6 || gameState == 15) {
            drawDialog();
            return;
         }
         if (gameState == 8) {
            drawMainMenu();
            return;
         }
         if (gameState == 9) {
            drawStatusPanel();
            return;
         }
         if (gameState >= 10 && gameState <= 13) {
            drawLevelUpPanel();
            return;
         }
         if (gameState == 14) {
            drawOptions();
         }
      }
   }

   /**
    * Repaints units inside the inclusive cell box left..right, top..bottom. A first pass repaints
    * the cells around each unit (its own, left, right, above, below and the diagonals except
    * lower-left, plus two rows up for marked units outside battle) to erase the last frame. Units
    * are then drawn row by row from the top, so lower rows overlap upper ones, and the player is
    * drawn when its row comes, before units sharing it. Without units only the projectile and
    * player are drawn.
    */
   private static void drawUnits(int left, int top, int right, int bottom, boolean withPlayer) {
      if (units == null) {
         BattleController.drawProjectile();
         if (withPlayer) {
            GameController.render();
         }
         return;
      }
      Graphics graphics = RPGGame.graphics;
      for (int index = 0; index < units.length; index++) {
         if (units[index].tileX >= left && units[index].tileX <= right && units[index].tileY >= top && units[index].tileY <= bottom) {
            drawTile(units[index].tileX, units[index].tileY, true);
            if (units[index].tileY > 0) {
               drawTile(units[index].tileX, units[index].tileY - 1, true);
            }
            if (units[index].tileX > 0) {
               drawTile(units[index].tileX - 1, units[index].tileY, true);
            }
            if (units[index].tileX > 0 && units[index].tileY > 0) {
               drawTile(units[index].tileX - 1, units[index].tileY - 1, true);
            }
            if (units[index].tileX + 1 < mapWidth && units[index].tileY > 0) {
               drawTile(units[index].tileX + 1, units[index].tileY - 1, true);
            }
            if (units[index].tileX + 1 < mapWidth) {
               drawTile(units[index].tileX + 1, units[index].tileY, true);
            }
            if (units[index].tileY + 1 < mapHeight) {
               drawTile(units[index].tileX, units[index].tileY + 1, true);
            }
            if (units[index].tileX + 1 < mapWidth && units[index].tileY + 1 < mapHeight) {
               drawTile(units[index].tileX + 1, units[index].tileY + 1, true);
            }
            if (units[index].marked == 1 && units[index].mode != 100 && !inLevel && units[index].tileY - 1 > 0) {
               drawTile(units[index].tileX, units[index].tileY - 2, true);
            }
         }
      }
      // 1 marks a row holding a unit, 2 the player's row
      int[] rowMarks = new int[mapHeight];
      // renderDead is called for every visible unit before any unit is drawn in the row pass, so
      // its output lies under all of them.
      for (int index = 0; index < units.length; index++) {
         if (units[index].tileX >= left && units[index].tileX <= right && units[index].tileY >= top && units[index].tileY <= bottom
               && isUnitVisible(index)) {
            units[index].renderDead(graphics);
            rowMarks[units[index].tileY] = 1;
         }
      }
      // The player's row is always marked, so the player is drawn in order even when no unit
      // shares it.
      rowMarks[GameController.tileY] = 2;
      BattleController.drawProjectile();
      boolean playerDrawn = false;
      for (int row = 0; row < rowMarks.length; row++) {
         if (rowMarks[row] == 1 || rowMarks[row] == 2) {
            if (rowMarks[row] == 2) {
               if (withPlayer) {
                  GameController.render();
               }
               playerDrawn = true;
            }
            for (int index = 0; index < units.length; index++) {
               if (row == units[index].tileY && isUnitVisible(index)) {
                  if (units[index].marked == 1 && units[index].mode != 100 && !inLevel) {
                     iconSprites[2].draw(units[index].pixelX - cameraX, units[index].pixelY - cameraY, RPGGame.graphics);
                  }
                  // An exception thrown while rendering one unit is caught and ignored, and the
                  // remaining units are still drawn.
                  try {
                     units[index].render(graphics);
                  } catch (Exception e) {
                  }
               }
            }
         }
      }
      if (!playerDrawn && withPlayer) {
         GameController.render();
      }
   }

   /**
    * Gives every unit its experience label. For units in play while the player is not out of play
    * (moveState 100) it also draws a health bar, style 1 for any side other than the hero's and 0,
    * style 0 otherwise, puts sprite 30 over units with freezeState 0, and draws damage text.
    */
   private static void drawUnitBars() {
      for (int index = 0; index < units.length; index++) {
         units[index].drawExperienceLabel();
         if (units[index].mode != 100 && GameController.moveState != 100) {
            if (units[index].side != GameController.heroSide && units[index].side != 0) {
               drawHealthBar(units[index].pixelX, units[index].pixelY, units[index].hp, units[index].maxHp, 1);
            } else {
               drawHealthBar(units[index].pixelX, units[index].pixelY, units[index].hp, units[index].maxHp, 0);
            }
            if (units[index].freezeState == 0 && units[index].mode != 100) {
               iconSprites[30].draw(units[index].pixelX - cameraX + 1, units[index].pixelY - cameraY, RPGGame.graphics);
            }
            units[index].drawDamageText();
         }
      }
   }

   /**
    * Options screen with two rows, sound and difficulty, whose values come from optionLabels 2 and
    * 3 or 4 and 5, under the title mainMenuItems[2]. Painting the sound-off value also stops the
    * current sound.
    */
   private static void drawOptions() {
      menuDirty = false;
      drawBackground();
      int height = 5 * lineHeight;
      int width = (optionLabels[5].length() + optionLabels[1].length()) * charWidth;
      int left = screenWidth - width >> 1;
      int top = screenHeight - height - buttonHeight >> 1;
      if (left < 0) {
         left = 2;
         width = screenWidth - 6;
      }
      drawPanel(left, top, width, height, true, 2);
      font.drawString(RPGGame.graphics, mainMenuItems[2], left + (width >> 1), top + 5, 17);
      int valueX = left + optionLabels[1].length() * charWidth;
      for (int option = 0; option < 2; option++) {
         int optionY = (option + 2) * lineHeight;
         if (option == menuCursor) {
            drawHighlight(left, top + optionY, width);
         }
         if (option == menuCursor) {
            RPGGame.graphics.setColor(16744576);
         } else {
            RPGGame.graphics.setColor(16777215);
         }
         font.drawString(RPGGame.graphics, optionLabels[option], left + 1, top + optionY, 20);
         if (option == 0) {
            if (!MusicPlayer.enabled) {
               font.drawString(RPGGame.graphics, optionLabels[3], valueX, top + optionY, 20);
               stopSound();
            } else {
               font.drawString(RPGGame.graphics, optionLabels[2], valueX, top + optionY, 20);
            }
         } else if (option == 1) {
            if (RPGGame.difficulty == 0) {
               font.drawString(RPGGame.graphics, optionLabels[4], valueX + 2, top + optionY, 20);
            } else {
               font.drawString(RPGGame.graphics, optionLabels[5], valueX + 2, top + optionY, 20);
            }
         }
      }
   }

   /**
    * Repaints cells with right and bottom exclusive, then the units in the same box (whose bounds
    * drawUnits treats as inclusive) and, in battle, their bars.
    */
   private static void redrawArea(int left, int top, int right, int bottom) {
      for (int row = top; row < bottom; row++) {
         for (int col = left; col < right; col++) {
            drawTile(col, row, true);
         }
      }
      drawUnits(left, top, right, bottom, true);
      if (inLevel) {
         drawUnitBars();
      }
   }

   /**
    * Tiles highlightImage across a row under a temporary clip and restores the full-screen clip;
    * with text buttons nothing is drawn.
    */
   private static void drawHighlight(int x, int y, int width) {
      if (highlightImage != null && !Font2.textButtons) {
         RPGGame.graphics.setClip(x, y, width + 1, y + highlightImage.getHeight());
         for (int offset = 0; offset < width; offset += highlightImage.getWidth()) {
            RPGGame.graphics.drawImage(highlightImage, x + offset, y, 20);
         }
         RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Draws the count label centred at y = screenHeight - (35 - fontHeight) / 2 plus offset.
    * Example: a 13-pixel font puts the text's top 11 pixels above the bottom edge.
    */
   private static void drawActionPointCount(Graphics graphics, int offset) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      font.drawString(graphics, statusLabels[10] + GameController.actionPoints, screenWidth >> 1,
            screenHeight - (35 - font.getHeight() >> 1) + offset, 17);
   }

   /**
    * Dialog text panel. In state 5 the panel leaves room for the icon row and the HUD band and
    * gets the dialog icons; states 6, 15 and help draw the background and use up to visibleLines -
    * 2 rows. Both show the right-only button when all lines fit and both buttons when more lines
    * wait below.
    */
   private static void drawDialog() {
      menuDirty = false;
      int width = screenWidth - 6;
      int rows;
      int top;
      if (gameState != 6 && gameState != 15 && !showingHelp) {
         int iconSpace = dialogIcons[0].tileSet.regionHeight[0] + 5;
         // Example: visibleLines 10, an icon space of 21 pixels and 14-pixel lines give 10 - 1 - 1
         // = 8 rows, fewer if the text is shorter.
         if ((rows = visibleLines - 1 - iconSpace / lineHeight) > wrappedLines.length) {
            rows = wrappedLines.length;
         }
         int height = rows * lineHeight + iconSpace;
         top = adjustPanelY(screenHeight - height - buttonHeight - 35 >> 1);
         if (wrappedLines.length > rows) {
            drawPanel(3, top, width, height, true, 2);
         } else {
            drawPanel(3, top, width, height, true, 1);
         }
         drawDialogFrame(3, top, width, height, dialogKind);
      } else {
         rows = visibleLines - 2;
         if (wrappedLines.length < rows) {
            rows = wrappedLines.length;
         }
         int height = rows * lineHeight + (lineHeight << 1);
         top = screenHeight - height - buttonHeight >> 1;
         drawBackground();
         if (wrappedLines.length > rows) {
            drawPanel(3, top, width, height, true, 2);
         } else {
            drawPanel(3, top, width, height, true, 1);
         }
      }
      // Lines are centred; null entries left by back-to-back breaks are skipped.
      for (int line = scrollTop; line - scrollTop < rows && line < lineCount; line++) {
         if (wrappedLines[line] != null) {
            font.drawString(RPGGame.graphics, wrappedLines[line], screenWidth >> 1, top + 7 + (line - scrollTop) * lineHeight, 17);
         }
      }
   }

   /**
    * Centres the logo horizontally, at the top on screens shorter than four logo heights and half
    * a logo height down otherwise.
    */
   private static void drawLogo() {
      if (logoImage != null) {
         if (screenHeight < logoImage.getHeight() << 2) {
            RPGGame.graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, 0, 20);
            return;
         }
         RPGGame.graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, logoImage.getHeight() >> 1, 20);
      }
   }

   /**
    * Paints the map view. It works out the view box from the camera, recentres when the focus
    * reaches an edge, clamps the box into the map (14 rows on the world map), turns it into camera
    * pixels and paints every cell, letting canSkipTile keep unchanged ones. Then come world-map
    * signs or markers, or units, bars, messages and the HUD; needsRepaint is cleared at the end.
    */
   private static void drawMap() {
      // On an enemy turn, when the active unit in play is hidden in an area, the player's
      // terrainType takes that unit's area so drawTile shows the inside where the unit stands.
      if (inLevel && !isUnitVisible(activeUnit) && !isPlayerTurn() && units[activeUnit].mode != 100) {
         GameController.terrainType = units[activeUnit].terrain;
      }
      // An all-zero view box and camera mean nothing has been laid out since a reset, so
      // updateCamera builds the box; otherwise the box follows the camera's pixel position.
      if (viewLeft == 0 && viewTop == 0 && viewRight == 0 && viewBottom == 0 && cameraX == 0 && cameraY == 0) {
         updateCamera();
      } else {
         viewLeft = cameraX / 16;
         viewTop = cameraY / 16;
         viewRight = viewLeft + visibleCols;
         viewBottom = viewTop + visibleRows;
      }
      if (gameState == 1) {
         gameState = 0;
         updateCamera();
      }
      int focusX;
      int focusY;
      if (!showingWorldMap) {
         if (targetX != -1) {
            focusX = targetX;
         } else {
            focusX = GameController.tileX;
         }
         if (targetY != -1) {
            focusY = targetY;
         } else {
            focusY = GameController.tileY;
         }
         if (projectileFlying) {
            focusX = projectileCellX;
            focusY = projectileCellY;
         }
         if (!inLevel) {
            focusX = GameController.tileX;
            focusY = GameController.tileY;
         }
      } else {
         focusX = cursorX;
         focusY = cursorY;
      }
      int rowLimit;
      if (!showingWorldMap) {
         rowLimit = mapHeight;
      } else {
         rowLimit = 14;
      }
      if (cameraLock) {
         focusX = GameController.tileX;
         focusY = GameController.tileY;
      } else if (followingUnit) {
         if (isPlayerTurn()) {
            focusX = GameController.attackCellX;
            focusY = GameController.attackCellY;
         } else {
            focusX = units[activeUnit].targetX;
            focusY = units[activeUnit].targetY;
         }
      }
      // The view moves only when the focus reaches an edge of the box and the map goes on past
      // that edge, so it jumps rather than scrolling every step. Example: columns 10 to 25 and
      // focus 24 give 25 >= 25, so it recentres unless 25 is past mapWidth - 1.
      if (focusX + 1 >= viewRight && focusX + 1 <= mapWidth - 1) {
         updateCamera();
      } else if (focusX <= viewLeft && focusX > 0) {
         updateCamera();
      } else if (focusY + 1 >= viewBottom && focusY + 1 < rowLimit) {
         updateCamera();
      } else if (focusY <= viewTop && focusY > 0) {
         updateCamera();
      }
      // Each clamp moves both edges together so the box keeps its width and height.
      if (viewRight > mapWidth) {
         viewRight = mapWidth;
         viewLeft = viewRight - visibleCols;
         needsRepaint = true;
      }
      if (viewBottom > rowLimit) {
         viewBottom = rowLimit;
         viewTop = viewBottom - visibleRows;
         needsRepaint = true;
      }
      if (viewLeft < 0) {
         viewLeft = 0;
         viewRight = viewLeft + visibleCols;
         needsRepaint = true;
      }
      if (viewTop < 0) {
         viewTop = 0;
         viewBottom = viewTop + visibleRows;
         needsRepaint = true;
      }
      cameraY = viewTop * 16;
      cameraX = viewLeft * 16;
      // When the view reaches the last row or column on a screen that is not a multiple of 16, the
      // camera moves by the negative pad so the final map row or column ends at the screen edge.
      // Example: a 220-pixel height gives 14 rows covering 224 pixels and mapPadY -4, so cameraY
      // grows by 4. On the world map this applies only on screens up to 400 pixels high.
      if (!showingWorldMap || screenHeight <= 400) {
         if (viewBottom >= rowLimit - 1 && viewTop > 0 || viewBottom >= rowLimit - 1 && viewTop <= 0 && focusY > viewBottom >> 1) {
            cameraY -= mapPadY;
         }
         if (viewRight >= mapWidth - 1 && viewLeft > 0 || viewRight >= mapWidth - 1 && viewLeft <= 0 && focusX > viewRight >> 1) {
            cameraX -= mapPadX;
         }
      }
      // Any camera movement needs a full repaint, since skipped cells would otherwise keep their
      // pixels from the old position.
      if (prevCameraY != cameraY || prevCameraX != cameraX) {
         needsRepaint = true;
      }
      prevCameraY = cameraY;
      prevCameraX = cameraX;
      if (showingWorldMap && viewBottom > 14) {
         viewBottom = 14;
      }
      for (int row = viewTop; row < viewBottom; row++) {
         for (int col = viewLeft; col < viewRight; col++) {
            drawTile(col, row, false);
         }
      }
      for (int row = viewTop; row < viewBottom; row++) {
         for (int col = viewLeft; col < viewRight; col++) {
            // On the world map of map 0 during a full repaint, a cell with sign bits takes the
            // tileScripts entry they name, parses its text after the first character as a
            // signTexts index and draws those lines centred over the cell, one lineHeight apart.
            if (showingWorldMap && mapId == 0 && needsRepaint && (mapTiles[col][row] >> 25 & 0xf) != 0) {
               RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
               int sign = Integer.parseInt(tileScripts[(mapTiles[col][row] >> 25 & 0xf) - 1].substring(1));
               for (int line = 0; line < signTexts[sign].length; line++) {
                  int textWidth = signTexts[sign][line].length() * charWidth;
                  smallFont.drawString(RPGGame.graphics, signTexts[sign][line], col * 16 - cameraX - (textWidth >> 1) + 8,
                        row * 16 - cameraY + line * lineHeight, 20);
               }
            }
         }
      }
      if (visibleArea != 0) {
         lastVisibleArea = visibleArea;
      }
      if (!showingWorldMap) {
         // The player's upper-left and upper-right neighbours are repainted every frame before
         // units and the player are drawn over them.
         if (GameController.tileY > 0 && GameController.tileX > 0) {
            drawTile(GameController.tileX - 1, GameController.tileY - 1, true);
         }
         if (GameController.tileY > 0 && GameController.tileX + 1 < mapWidth) {
            drawTile(GameController.tileX + 1, GameController.tileY - 1, true);
         }
         if (false & inLevel) {
            if (GameController.tileX > 0 && GameController.tileY + 1 < mapHeight) {
               drawTile(GameController.tileX - 1, GameController.tileY + 1, true);
            }
            if (GameController.tileX > 1 && GameController.tileY > 0) {
               drawTile(GameController.tileX - 2, GameController.tileY - 1, true);
            }
            if (GameController.tileX + 2 < mapWidth && GameController.tileY > 0) {
               drawTile(GameController.tileX + 2, GameController.tileY - 1, true);
            }
         }
         drawProjectileArea();
         drawUnits(viewLeft, viewTop, viewRight, viewBottom, true);
         if (inLevel) {
            drawUnitBars();
            if (GameController.moveState != 100) {
               drawHealthBar(GameController.pixelX, GameController.pixelY, GameController.health, GameController.maxHealth, 0);
            }
            GameController.drawMessage();
         }
         BattleController.drawHighlight();
         drawHud();
         needsRepaint = false;
         // An area change seen by drawTile keeps needsRepaint set for one more frame.
         if (areaChanged) {
            needsRepaint = true;
            areaChanged = false;
         }
      } else {
         drawWorldMarkers();
         needsRepaint = false;
      }
   }

   /**
    * Ends a battle. Every unit finishes its move, units in play get their hit points back, the
    * player's and every unit's cell become passable again, a kept map script runs, the battle
    * flags reset, action points refill and the roaming track starts. Nothing happens outside
    * battle or without units.
    */
   public static void endLevel() {
      if (inLevel && units != null) {
         if (GameController.tileX < mapWidth && GameController.tileY < mapHeight) {
            mapTiles[GameController.tileX][GameController.tileY] |= 0x800000;
         }
         for (int i = 0; i < units.length; i++) {
            units[i].finishMove();
            if (units[i].mode != 100) {
               units[i].hp = units[i].maxHp;
            }
            mapTiles[units[i].tileX][units[i].tileY] |= 0x800000;
         }
         // loadMapData drops the script after running it, and runScript ignores null, so this runs
         // only a script kept by loadMapScript.
         runScript(currentMapScript);
         inLevel = false;
         projectileFlying = false;
         activeUnit = 0;
         GameController.actionPoints = GameController.maxActionPoints;
         GameController.showWeaponFrame();
         followingUnit = false;
         cameraLock = false;
         stopSound();
         playMusic(38, -1);
      }
   }

   /**
    * Raises the player's level, recomputes derived stats through GameController and goes back to
    * roaming.
    */
   public static void nextLevel() {
      GameController.level++;
      GameController.recalculateStats();
      closeMenu();
      gameState = 0;
   }

   /**
    * Scans the cells strictly between from and to on one line, a row when horizontal or a column
    * otherwise, and returns the first position whose passable bit is clear. An impassable cell
    * without a unit is always returned; one holding a unit in play is returned only when
    * anyBlocked is set. Example: from 6 to 2 along row 4 checks columns 3, 4 and 5; -1 means none
    * matched.
    */
   public static int findBlockedCell(int from, int to, int line, boolean horizontal, boolean anyBlocked) {
      int low = from;
      int high = to;
      if (from > to) {
         low = to;
         high = from;
      }
      for (int pos = low + 1; pos < high; pos++) {
         if (horizontal) {
            if ((mapTiles[pos][line] & 0x800000) == 0) {
               if (unitAt(pos, line) == -1) {
                  return pos;
               }
               if (anyBlocked) {
                  return pos;
               }
            }
         } else if ((mapTiles[line][pos] & 0x800000) == 0) {
            if (unitAt(line, pos) == -1) {
               return pos;
            }
            if (anyBlocked) {
               return pos;
            }
         }
      }
      return -1;
   }

   /**
    * Returns the first unit in play at the cell, or -1 when none is there or the map has no units.
    */
   public static int unitAt(int col, int row) {
      if (units != null) {
         for (int i = 0; i < units.length; i++) {
            if (units[i].tileX == col && units[i].tileY == row && units[i].mode != 100) {
               return i;
            }
         }
         return -1;
      }
      return -1;
   }

   /**
    * Kinds 4, 5, 6 and 0 choose a text table for currentStrings; any other kind leaves it as it
    * was.
    */
   public static void selectStrings(int kind) {
      if (kind == 4) {
         currentStrings = textTableFour;
         return;
      }
      if (kind == 5) {
         currentStrings = textTableFive;
         return;
      }
      if (kind == 6) {
         currentStrings = textTableSix;
         return;
      }
      if (kind == 0) {
         currentStrings = textTableZero;
      }
   }

   // Breadth-first fill from the packed start cell; returns the steps back from the goal.
   public static int[] findPath(int goalX, int goalY, int start) {
      // The start cell is packed with x in bits 0 to 7 and y in bits 8 to 15; example: 0x0502 is
      // (2, 5).
      int startX = start & 0xff;
      int startY = start >> 8 & 0xff;
      // Grid values: 255 impassable, 254 open and not yet reached, 0 the start and 253 the goal;
      // start and goal are marked even when their cells are impassable.
      pathGrid = new int[mapWidth][mapHeight];
      for (int row = 0; row < mapHeight; row++) {
         for (int col = 0; col < mapWidth; col++) {
            if ((mapTiles[col][row] & 0x800000) == 0) {
               pathGrid[col][row] = 255;
            } else {
               pathGrid[col][row] = 254;
            }
            if (col == startX && row == startY) {
               pathGrid[col][row] = 0;
            } else if (col == goalX && row == goalY) {
               pathGrid[col][row] = 253;
            }
         }
      }
      // Each pass scans the whole grid and gives every open neighbour of a cell holding depth the
      // value depth + 1; the pass that finds the goal beside a depth cell ends the search. After
      // 50 passes null is returned, which is also how an unreachable goal ends.
      int depth = 0;
      boolean found = false;
      while (!found) {
         for (int row = 0; row < mapHeight && !found; row++) {
            for (int col = 0; col < mapWidth; col++) {
               if (pathGrid[col][row] != depth) {
                  continue;
               }
               if (col + 1 < mapWidth) {
                  if (pathGrid[col + 1][row] == 254) {
                     pathGrid[col + 1][row] = depth + 1;
                  } else if (pathGrid[col + 1][row] == 253) {
                     found = true;
                     break;
                  }
               }
               if (col > 0) {
                  if (pathGrid[col - 1][row] == 254) {
                     pathGrid[col - 1][row] = depth + 1;
                  } else if (pathGrid[col - 1][row] == 253) {
                     found = true;
                     break;
                  }
               }
               if (row + 1 < mapHeight) {
                  if (pathGrid[col][row + 1] == 254) {
                     pathGrid[col][row + 1] = depth + 1;
                  } else if (pathGrid[col][row + 1] == 253) {
                     found = true;
                     break;
                  }
               }
               if (row > 0) {
                  if (pathGrid[col][row - 1] == 254) {
                     pathGrid[col][row - 1] = depth + 1;
                  } else if (pathGrid[col][row - 1] == 253) {
                     found = true;
                     break;
                  }
               }
            }
         }
         if (++depth >= 50) {
            return null;
         }
      }
      // Walks back from the goal, each step to the first neighbour (right, left, down, up) whose
      // value is below the best seen so far. Horizontal steps store column | 0x100 and vertical
      // steps the row alone, so bit 8 tells them apart. Example: start (2,3) and goal (4,3) on an
      // open row are found in the second pass, depth becomes 2, and the walk gives 0x103 then
      // 0x102, ending on the start cell.
      int col = goalX;
      int row = goalY;
      int[] steps = new int[depth];
      int best = 200;
      for (int step = 0; step < depth && pathGrid[0][0] != 0; step++) {
         if (col + 1 < mapWidth && best > pathGrid[col + 1][row]) {
            best = pathGrid[col + 1][row];
            steps[step] = col + 1 | 0x100;
            col++;
         } else if (col - 1 >= 0 && best > pathGrid[col - 1][row]) {
            best = pathGrid[col - 1][row];
            steps[step] = col - 1 | 0x100;
            col--;
         } else if (row + 1 < mapHeight && best > pathGrid[col][row + 1]) {
            best = pathGrid[col][row + 1];
            steps[step] = row + 1;
            row++;
         } else if (row - 1 >= 0 && best > pathGrid[col][row - 1]) {
            best = pathGrid[col][row - 1];
            steps[step] = row - 1;
            row--;
         }
      }
      // The grid is released right away, and garbage collection is requested because it can be
      // large.
      pathGrid = null;
      System.gc();
      return steps;
   }

   /**
    * Picks a random cell in the box that is passable, is not the player's cell and holds no unit,
    * and returns it as row << 8 | column. Example: (5, 7) comes back as 0x0705. The box is first
    * clipped to the map.
    */
   public static int randomFreeCell(int left, int top, int right, int bottom) {
      if (left < 0) {
         left = 0;
      }
      if (top < 0) {
         top = 0;
      }
      if (right >= mapWidth) {
         right = mapWidth - 1;
      }
      if (bottom >= mapHeight) {
         bottom = mapHeight - 1;
      }
      int col;
      int row;
      int packed;
      do {
         // rollDice gives 1 to n, so subtracting 1 keeps the column between left and right and the
         // row between top and bottom.
         col = rollDice(right - left + 1) + left - 1;
         packed = (row = rollDice(bottom - top + 1) + top - 1) << 8 | col;
      } while ((mapTiles[col][row] & 0x800000) == 0 || col == GameController.tileX && row == GameController.tileY);
      if (units != null) {
         boolean occupied = false;
         for (int i = 0; i < units.length; i++) {
            if (units[i] != null && col == units[i].tileX && row == units[i].tileY) {
               occupied = true;
               break;
            }
         }
         if (!occupied) {
            return packed;
         }
         // A cell taken by a unit, alive or out of play, starts a fresh draw by recursion.
         return randomFreeCell(left, top, right, bottom);
      }
      return packed;
   }

   /**
    * The remainder of nextInt() lies between -(sides - 1) and sides - 1, so its absolute value
    * plus 1 gives 1 to sides. Example: sides 6 gives 1 to 6; sides must be positive.
    */
   public static int rollDice(int sides) {
      return Math.abs(random.nextInt() % sides) + 1;
   }

   /**
    * Outside battle the answer is false, and a battle without units is ended. Otherwise the player
    * acts when actionMode is 0 and the hero's speed is at least the active unit's, when actionMode
    * is 2 or more, or when the active unit is out of play or on the hero's side and actionMode is
    * not 1. Example: actionMode 1 with an enemy active is always an enemy turn.
    */
   public static boolean isPlayerTurn() {
      if (!inLevel) {
         return false;
      }
      if (units == null) {
         endLevel();
         return false;
      }
      if (GameController.actionMode == 0 && GameController.speed >= units[activeUnit].speed || GameController.actionMode >= 2
            || (units[activeUnit].mode == 100 || units[activeUnit].side == GameController.heroSide) && GameController.actionMode != 1) {
         return true;
      }
      return false;
   }

   /**
    * Loads the icon sprites and shared sheets, works out the visible grid and pads, creates the
    * random source, reads the text tables and pre-renders the HUD ground strip. setLoadingStep
    * between stages lets the loading screen repaint.
    */
   public static void init() {
      iconSprites = RPGGame.loadSprites(601, false, BattleController.loadSheet(600), null);
      buttonHeight = iconSprites[16].tileSet.regionHeight[iconSprites[16].frameIndices[0]];
      sheetCache = new ImageHolder[4];
      sheetCache[0] = BattleController.loadSheet(400);
      setLoadingStep(1);
      tileSheet = BattleController.loadSheet(500);
      setLoadingStep(1);
      // Columns and rows round up so a partial cell at the edge is still drawn, and the pad
      // records the negative overhang. Example: a 220-pixel width gives 14 columns covering 224
      // pixels and mapPadX -4.
      visibleCols = screenWidth / 16;
      if (screenWidth % 16 != 0) {
         visibleCols++;
         mapPadX = screenWidth - visibleCols * 16;
      }
      visibleRows = screenHeight / 16;
      if (screenHeight % 16 != 0) {
         visibleRows++;
         mapPadY = screenHeight - visibleRows * 16;
      }
      savedVisibleRows = visibleRows;
      setLoadingStep(1);
      random = new Random();
      // charWidth and charsPerLine must be set before loadTexts, because wrapText breaks words by
      // charsPerLine.
      charWidth = font.stringWidth("W");
      charsPerLine = screenWidth / charWidth;
      loadTexts();
      currentStrings = textTableZero;
      int stripHeight = iconSprites[35].tileSet.regionHeight[iconSprites[35].frameIndices[0]];
      int stripTileWidth = iconSprites[35].tileSet.regionWidth[iconSprites[35].frameIndices[0]];
      // The strip is built once by tiling sprite 35 across the width, so drawHud copies one image
      // per frame.
      groundStrip = Image.createImage(screenWidth, stripHeight);
      Graphics graphics = groundStrip.getGraphics();
      for (int x = 0; x < screenWidth; x += stripTileWidth) {
         iconSprites[35].draw(x, 0, graphics);
      }
      hudOpen = false;
   }

   /**
    * Returns the decimal text of the value.
    */
   public static String toText(int value) {
      return "" + value;
   }

   /**
    * Sets RPGGame.mapLoading and loading so render shows the loading screen while loadMapData
    * works; loading is cleared afterwards, while RPGGame.mapLoading stays set.
    */
   public static void loadMap(int id, boolean withScript) {
      RPGGame.mapLoading = true;
      loading = true;
      RPGGame.graphics.setClip(0, 0, screenWidth, screenHeight);
      setLoadingStep(0);
      BattleController.highlightActive = false;
      loadMapData(id, withScript);
      loading = false;
   }

   /**
    * Reads only the script of map id into currentMapScript. The file starts with a count byte and,
    * for each map, an id byte and an int: a non-matching entry skips its 4-byte int, while the
    * matching entry skips forward by the int's value to that map's record. Any read error is
    * swallowed.
    */
   public static void loadMapScript(int id) {
      DataInputStream stream = null;
      try {
         stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/maps.m"));
         byte mapCount = stream.readByte();
         for (int index = 0; index < mapCount; index++) {
            if (stream.readByte() == id) {
               stream.skip(stream.readInt());
               break;
            }
            stream.skip(4L);
         }
         byte sheetCount = stream.readByte();
         // Sheet records, an id byte and a short length followed by that many bytes, are passed
         // over without loading sprites.
         for (int sheet = 0; sheet < sheetCount; sheet++) {
            stream.skip(1L);
            stream.skip(stream.readShort());
         }
         stream.skip(3L);
         stream.skip(stream.readByte());
         stream.skip(2L);
         short length;
         // A zero length leaves the previous currentMapScript in place.
         if ((length = stream.readShort()) != 0) {
            byte[] bytes = new byte[length];
            stream.readFully(bytes);
            currentMapScript = new String(bytes);
         }
      } catch (Exception e) {
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
         System.gc();
      }
   }

   /**
    * Replaces the current map with map id from /res/maps.m. It ends any battle, frees the old map,
    * reads sprite sheets, size, cell scripts, units and cells in that order, then sorts units, may
    * run the map's script, sets the player's movement state by map and centres the camera. Read
    * errors are swallowed, so a damaged file leaves partly loaded state that the later steps still
    * use.
    */
   private static void loadMapData(int id, boolean withScript) {
      DataInputStream stream = null;
      if (inLevel) {
         // B0 ends a running battle before its units are freed.
         runCommand("B0");
      }
      // The movement state is kept so ordinary maps can restore it below.
      GameController.savedMoveState = GameController.moveState;
      unloadMap();
      mapId = id;
      cameraX = 0;
      cameraY = 0;
      try {
         setLoadingStep(0);
         stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/maps.m"));
         byte mapCount = stream.readByte();
         for (int index = 0; index < mapCount; index++) {
            setLoadingStep(0);
            if (stream.readByte() == id) {
               stream.skip(stream.readInt());
               break;
            }
            stream.skip(4L);
         }
         int total = 0;
         byte sheetCount = stream.readByte();
         Sprite[] sprites = new Sprite[0];
         int effectSheet = 0;
         // Each sheet's sprites are appended to one array, so sprite indexes run across all sheets
         // in file order; sheets 16 and 18 record the index of their last sprite, used for item
         // icons and as the image source of the effect sprites. Example: sheets of 10 and 6
         // sprites put the second sheet's last sprite at 15.
         for (int sheet = 0; sheet < sheetCount; sheet++) {
            setLoadingStep(0);
            byte sheetId = stream.readByte();
            stream.skip(2L);
            Sprite[] loaded = RPGGame.loadSprites(sheetId, true, null, stream);
            setLoadingStep(0);
            Sprite[] merged = new Sprite[loaded.length + sprites.length];
            System.arraycopy(sprites, 0, merged, 0, sprites.length);
            sprites = merged;
            System.arraycopy(loaded, 0, sprites, total, loaded.length);
            total = sprites.length;
            if (sheetId == 16) {
               itemSheetIndex = total - 1;
            } else if (sheetId == 18) {
               effectSheet = total - 1;
            }
            setLoadingStep(0);
         }
         tileSprites = sprites;
         effectSprites = RPGGame.loadSprites(801, false, tileSprites[effectSheet].tileSet.imageHolder, null);
         System.gc();
         stream.skip(4 + sheetCount);
         // Width and height are single signed bytes.
         mapWidth = stream.readByte();
         mapHeight = stream.readByte();
         setLoadingStep(0);
         mapTiles = new int[mapWidth][mapHeight];
         short skipLength;
         if ((skipLength = stream.readShort()) != 0) {
            stream.skip(skipLength);
         }
         setLoadingStep(0);
         byte scriptCount;
         if ((scriptCount = stream.readByte()) != 0) {
            tileScripts = new String[scriptCount];
         }
         for (int index = 0; index < scriptCount; index++) {
            setLoadingStep(0);
            // Two bytes per cell script are read and discarded.
            stream.readByte();
            stream.readByte();
            short length;
            if ((length = stream.readShort()) != 0) {
               byte[] bytes = new byte[length];
               stream.readFully(bytes);
               tileScripts[index] = new String(bytes);
            }
         }
         System.gc();
         byte unitCount;
         if ((unitCount = stream.readByte()) != 0) {
            units = new Unit[unitCount];
            for (int index = 0; index < unitCount; index++) {
               setLoadingStep(0);
               // A unit record is five bytes, one discarded byte and six more passed straight to
               // the constructor (Java evaluates arguments left to right, so file order holds),
               // then a short-prefixed script and a count of short roam cells.
               byte first = stream.readByte();
               byte second = stream.readByte();
               byte third = stream.readByte();
               byte fourth = stream.readByte();
               byte fifth = stream.readByte();
               stream.readByte();
               units[index] = new Unit(first, second, third, fourth, fifth, stream.readByte(), stream.readByte(),
                     stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());
               short length;
               if ((length = stream.readShort()) != 0) {
                  byte[] bytes = new byte[length];
                  stream.readFully(bytes);
                  units[index].script = new String(bytes);
                  setLoadingStep(0);
               }
               byte waypointCount = stream.readByte();
               units[index].roamTiles = new int[waypointCount];
               for (int waypoint = 0; waypoint < waypointCount; waypoint++) {
                  setLoadingStep(0);
                  units[index].roamTiles[waypoint] = stream.readShort();
               }
            }
         }
         // Cells are stored row by row in the file but indexed [column][row] in memory.
         for (int row = 0; row < mapHeight; row++) {
            setLoadingStep(0);
            for (int col = 0; col < mapWidth; col++) {
               mapTiles[col][row] = stream.readInt();
            }
         }
         if (GameController.alliesHostile == 1) {
            resetUnits();
         }
      } catch (Exception e) {
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
         System.gc();
      }
      // Map 0 gets BattleController.spawnEnemies before units are sorted.
      if (id == 0) {
         BattleController.spawnEnemies();
      }
      sortUnits();
      needsRepaint = true;
      // A scripted load fetches the map's script, runs it once and drops it.
      if (withScript) {
         loadMapScript(id);
         runScript(currentMapScript);
         currentMapScript = null;
      }
      GameController.terrainType = mapTiles[GameController.tileX][GameController.tileY] >> 16 & 0x3f;
      GameController.spriteIndex = 4;
      BattleController.loadExitScripts();
      // Maps 2, 7 to 9, 0 and 1 force a movement state and sprite set; other maps restore the
      // movement state kept above unless it was -1.
      if (mapId == 2) {
         GameController.moveState = 8;
         GameController.spriteIndex = 4;
      } else if (mapId >= 7 && mapId <= 9) {
         GameController.moveState = 7;
         GameController.spriteIndex = 5;
      } else if (mapId != 0 && mapId != 1) {
         if (GameController.savedMoveState != -1) {
            GameController.moveState = GameController.savedMoveState;
            GameController.stopMoving();
         }
      } else {
         GameController.moveState = 9;
         GameController.spriteIndex = 3;
      }
      // The camera starts on the view box that updateCamera centred on the player.
      updateCamera();
      cameraY = viewTop * 16;
      cameraX = viewLeft * 16;
      System.gc();
      stopSound();
   }

   /**
    * Reads settings from records keyed 90 and up in /res/dialogs.d. Each record is a UTF string
    * with a one-character prefix, a numeric key, ": " and a value. Keys 90 to 93 set nonzero key
    * codes, 94 keeps its text, 96 sets the key delay, and 97 to 99 set flags that are true for
    * value 1. A record without a colon reuses the previous key and value. readUTF throws at the
    * end of the stream, which ends reading.
    */
   public static void loadSettings() {
      try {
         DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
         String value = "";
         try {
            int key = 0;
            String line;
            while ((line = stream.readUTF()) != null) {
               int colon;
               if ((colon = line.indexOf(":")) > -1) {
                  try {
                     key = Integer.parseInt(line.substring(1, colon));
                     if (colon == 0) {
                        break;
                     }
                  } catch (Exception e) {
                     // A key that does not parse counts as 96, so its value sets the key delay.
                     key = 96;
                  }
                  value = line.substring(colon + 2);
               }
               if (key >= 90) {
                  int number = 0;
                  if (key != 94) {
                     try {
                        number = Integer.parseInt(value);
                     } catch (Exception e) {
                        continue;
                     }
                  }
                  switch (key) {
                     case 90:
                        if (number != 0) {
                           Input.leftKey = number;
                        }
                        continue;
                     case 91:
                        if (number != 0) {
                           Input.leftKeyAlt = number;
                        }
                        continue;
                     case 92:
                        if (number != 0) {
                           Input.rightKey = number;
                        }
                        continue;
                     case 93:
                        if (number != 0) {
                           Input.rightKeyAlt = number;
                        }
                        continue;
                     case 94:
                        threadPriorityName = value;
                        continue;
                     case 96:
                        Input.keyDelay = number;
                        continue;
                     case 97:
                        Font2.textButtons = number == 1;
                        continue;
                     case 98:
                        mirrorLayout = number == 1;
                        continue;
                     case 99:
                        wrapLongWords = number == 1;
                        continue;
                     default:
                        continue;
                  }
               }
            }
         } catch (Exception e) {
         }
         stream.close();
         // With a mirrored layout the left and right key codes and their alternates swap, so
         // directions follow the mirrored buttons.
         if (mirrorLayout) {
            int left = Input.leftKey;
            Input.leftKey = Input.rightKey;
            Input.rightKey = left;
            int leftAlt = Input.leftKeyAlt;
            Input.leftKeyAlt = Input.rightKeyAlt;
            Input.rightKeyAlt = leftAlt;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Finds the first record whose key equals id, appends the parts and a '\n', and wraps the text
    * into wrappedLines with the main font. A missing id wraps the empty string and gives zero
    * lines.
    */
   private static void showDialog(int id, String[] parts) {
      String text = "";
      try {
         DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
         try {
            int key = 0;
            String line;
            while ((line = stream.readUTF()) != null) {
               int colon;
               if ((colon = line.indexOf(":")) > -1) {
                  try {
                     key = Integer.parseInt(line.substring(1, colon));
                  } catch (Exception e) {
                     continue;
                  }
               }
               if (key == id) {
                  text = line.substring(colon + 2);
                  if (parts != null) {
                     for (int part = 0; part < parts.length; part++) {
                        text = text + parts[part];
                     }
                  }
                  text = text + '\n';
                  break;
               }
            }
         } catch (Exception e) {
         }
         stream.close();
      } catch (Exception e) {
      }
      wrapText(text, font);
   }

   // Decides whether the tile can keep its previous frame instead of being redrawn.
   private static boolean canSkipTile(int col, int row) {
      Sprite tile;
      // An animated base sprite, one with more than one frame, is always redrawn, and
      // forceTileDraw makes drawTile paint it even in area-only mode.
      if ((tile = tileSprites[mapTiles[col][row] & 0xffff]).frameIndices.length > 1) {
         forceTileDraw = true;
         return false;
      }
      if (tile.extraIds != null) {
         // Any animated overlay also forces a redraw.
         for (int layer = 0; layer < tile.extraIds.length; layer++) {
            if (tileSprites[tile.extraIds[layer] & 0xffff].frameIndices != null && tileSprites[tile.extraIds[layer] & 0xffff].frameIndices.length > 1) {
               return false;
            }
         }
      }
      int playerX = GameController.tileX;
      int playerY = GameController.tileY;
      // Off the world map, the player's cell and the cells left, right, below and up to two above
      // it are always redrawn.
      if (col == playerX && row == playerY || col == playerX && row == playerY + 1 || col == playerX && row == playerY - 1
            || col == playerX + 1 && row == playerY
            || (col == playerX - 1 && row == playerY || col == playerX && row == playerY - 2)) {
         if (!showingWorldMap) {
            forceTileDraw = true;
            return false;
         }
         return true;
      }
      // Cells of the player's current area are skipped once that area has been drawn, that is once
      // visibleArea equals lastVisibleArea; otherwise visibleArea switches to it and the cell is
      // redrawn.
      if (GameController.terrainType > 0 && GameController.terrainType == (mapTiles[col][row] >> 16 & 0x3f)) {
         if (visibleArea == lastVisibleArea) {
            return true;
         }
         visibleArea = GameController.terrainType;
         return false;
      }
      // Leaving every area while one was visible asks for a full repaint and resets the area
      // tracking.
      if (GameController.terrainType == 0 && visibleArea > 0) {
         needsRepaint = true;
         visibleArea = 0;
         lastVisibleArea = -1;
         return false;
      }
      return true;
   }

   /**
    * Runs one script command. The first character picks the action and most commands carry a
    * decimal number after it, while '|' splits a condition from a nested command that runs only
    * when it holds. Commands with 'T' as first or second character are progress checks for
    * runConditional, run only outside battle or on map 0. Numbers go through Integer.parseInt, so
    * a malformed command throws.
    */
   public static void runCommand(String command) {
      // S passes the whole command so startDialog can read the optional kind letters.
      if (command.charAt(0) == 'S') {
         startDialog(command);
         return;
      }
      if (command.charAt(0) != 'T' && command.charAt(1) != 'T') {
         // C runs its nested command once the chapter is reached; it is ignored during battle.
         if (command.charAt(0) == 'C' && !inLevel) {
            runConditional(command, true, false);
         } else if (command.charAt(0) == 'M') {
            // M n sets progress to 3n and O n to 3n - 1, the two values runConditional's checks
            // sit between. Example: M2 gives 6 and O2 gives 5.
            int chapter = Integer.parseInt(command.substring(1));
            GameController.progress = chapter * 3;
         } else if (command.charAt(0) == 'K') {
            // K n|command runs command in battle when unit n is out of play; indexes outside the
            // array are ignored.
            if (inLevel) {
               int bar = command.indexOf('|');
               int index;
               if ((index = Integer.parseInt(command.substring(1, bar))) < 0 || index >= units.length) {
                  return;
               }
               if (units[index].mode == 100) {
                  runCommand(command.substring(bar + 1, command.length()));
               }
            }
         } else if (command.charAt(0) == 'A') {
            // A...|command runs command in battle once no unit with a positive side is still in
            // play; the text before '|' is ignored.
            if (inLevel) {
               String rest = command.substring(command.indexOf('|') + 1, command.length());
               if (units != null) {
                  boolean enemyLeft = false;
                  for (int i = 0; i < units.length; i++) {
                     if (units[i].side > 0 && units[i].mode != 100) {
                        enemyLeft = true;
                     }
                  }
                  if (!enemyLeft) {
                     runCommand(rest);
                  }
               }
            }
         } else if (command.charAt(0) == 'L') {
            int id = Integer.parseInt(command.substring(1));
            loadMap(id, true);
         } else if (command.charAt(0) == 'H') {
            // H and h place the player at the packed cell, x in the low byte and y in the next.
            // Example: H773 is 0x305, cell (5, 3).
            int packed = Integer.parseInt(command.substring(1));
            GameController.setPosition(packed & 0xff, packed >> 8 & 0xff);
         } else if (command.charAt(0) == 'h') {
            int packed = Integer.parseInt(command.substring(1));
            GameController.setPosition(packed & 0xff, packed >> 8 & 0xff);
         } else if (command.charAt(0) == 'E') {
            // E n adds experience and keeps the old total, so closing a dialog can show the gain.
            // On map 8 the first living hero-side unit is given a fixed script and the command
            // stops there.
            int gained = Integer.parseInt(command.substring(1));
            GameController.previousExperience = GameController.experience;
            GameController.experience += gained;
            if (mapId == 8) {
               for (int i = 0; i < units.length; i++) {
                  if (units[i].mode != 100 && units[i].side == GameController.heroSide) {
                     needsRepaint = true;
                     units[i].script = "J7|S9|M J7|U2 J7|G0 J7|G1 J7|G3 J7|G4 J7|G5 J7|B1 J8|S10|M";
                     return;
                  }
               }
            }
         } else if (command.charAt(0) == 'Q') {
            // Q marks the game as ended and plays track 41 with mode 1.
            gameEnded = true;
            stopSound();
            playMusic(41, 1);
         } else if (command.charAt(0) == 'O') {
            int chapter = Integer.parseInt(command.substring(1));
            GameController.progress = chapter * 3 - 1;
         } else if (command.charAt(0) == 'J' && !inLevel) {
            // J runs its nested command only at an exact progress value; it is ignored during
            // battle.
            runConditional(command, false, true);
         } else if (command.charAt(0) == 'I') {
            int direction;
            if ((direction = Integer.parseInt(command.substring(1))) == 0) {
               worldX--;
            } else if (direction == 1) {
               worldX++;
            }
         } else if (command.charAt(0) == 'D') {
            int direction;
            if ((direction = Integer.parseInt(command.substring(1))) == 0) {
               worldY--;
            } else if (direction == 1) {
               worldY++;
            }
         } else if (command.charAt(0) == 'Z') {
            // Z packed|command runs command when the world cell matches, worldX in the low byte
            // and worldY in the next.
            int bar;
            if ((bar = command.indexOf('|')) != -1) {
               int packed = Integer.parseInt(command.substring(1, bar));
               String rest = command.substring(bar + 1, command.length());
               if ((packed & 0xff) == worldX && (packed >> 8 & 0xff) == worldY) {
                  runCommand(rest);
               }
            }
         } else if (command.charAt(0) == 'B') {
            runBattleCommand(command);
         } else if (command.charAt(0) == 'V') {
            // V deals 500 damage to every side-1 unit in play and calls kill(false) on each.
            if (units != null) {
               for (int i = 0; i < units.length; i++) {
                  if (units[i].side == 1 && units[i].mode != 100) {
                     units[i].takeDamage(500);
                     units[i].kill(false);
                  }
               }
            }
         } else if (command.charAt(0) == 'G' || command.charAt(0) == 'g' || command.charAt(0) == 'e') {
            // G n brings unit n back (mode 0, kind 0), g n takes it out of play and e n makes it
            // hostile; on map 1 each affected unit also turns hostile. Indexes past the array are
            // ignored.
            int index = Integer.parseInt(command.substring(1));
            if (units == null) {
               return;
            }
            if (index >= units.length) {
               return;
            }
            if (command.charAt(0) == 'G') {
               units[index].mode = 0;
               units[index].kind = 0;
            } else if (command.charAt(0) == 'g') {
               units[index].mode = 100;
            } else if (command.charAt(0) == 'e') {
               units[index].side = GameController.heroSide + 1;
            }
            if (mapId == 1) {
               units[index].side = GameController.heroSide + 1;
            }
            needsRepaint = true;
         } else if (command.charAt(0) == 'X') {
            // X n sets and U n clears unit n's mark; a command starting with UU is a different
            // command handled below.
            setUnitMark(command, 1);
         } else if (command.charAt(0) == 'U' && command.charAt(1) != 'U') {
            setUnitMark(command, 0);
         } else if (command.charAt(0) == 'Y') {
            // Y packs column in bits 16 to 23, row in bits 8 to 15 and a flag in bits 0 to 7; flag
            // 0 clears the cell's passable bit and any other value sets it. Example: Y197632 is (3
            // << 16) | (4 << 8) | 0 and blocks cell (3, 4). Cells with a null sprite stay as they
            // are.
            int packed = Integer.parseInt(command.substring(1));
            int flag = packed & 0xff;
            int row = packed >> 8 & 0xff;
            int col = packed >> 16 & 0xff;
            if (tileSprites[mapTiles[col][row] & 0xffff] != null) {
               if (flag == 0) {
                  mapTiles[col][row] &= ~0x800000;
                  return;
               }
               mapTiles[col][row] |= 0x800000;
            }
         } else if (command.charAt(0) == 'P' || command.charAt(0) == 'N') {
            // P hides and N shows one overlay of a cell, packed like Y with the overlay index in
            // the low byte. visible belongs to the shared sprite, so every cell using that overlay
            // sprite changes with it.
            int packed = Integer.parseInt(command.substring(1));
            int layer = packed & 0xff;
            int row = packed >> 8 & 0xff;
            int col = packed >> 16 & 0xff;
            if (tileSprites[mapTiles[col][row] & 0xffff] != null && layer < tileSprites[mapTiles[col][row] & 0xffff].extraIds.length) {
               int layerValue = tileSprites[mapTiles[col][row] & 0xffff].extraIds[layer];
               if (command.charAt(0) == 'P') {
                  tileSprites[layerValue & 0xffff].visible = 0;
                  return;
               }
               if (command.charAt(0) == 'N') {
                  tileSprites[layerValue & 0xffff].visible = 1;
               }
            }
         } else {
            // W commands, ones with 'W' second, and UU commands run only while RPGGame.mapLoading
            // is set.
            if ((command.charAt(0) == 'W' || command.charAt(1) == 'W') && RPGGame.mapLoading) {
               BattleController.runIfWeaponHeld(command);
               return;
            }
            if (command.charAt(0) == 'U' && command.charAt(1) == 'U' && RPGGame.mapLoading) {
               BattleController.addWeapon(command);
               return;
            }
            if (command.charAt(0) == 'F') {
               BattleController.setHighlight(command);
               return;
            }
            // R 1 loads sheet 200 into slot 1 if it is missing and builds player sprite sets 201
            // and 202 from it; R 3 makes sure slot 3 is loaded and builds sets 401 and 402 from
            // the sheet in slot 0.
            if (command.charAt(0) == 'R') {
               int set;
               if ((set = Integer.parseInt(command.substring(1))) == 1) {
                  if (sheetCache[1] == null) {
                     sheetCache[1] = BattleController.loadSheet(200);
                  }
                  GameController.backSprites = RPGGame.loadSprites(201, false, sheetCache[1], null);
                  GameController.frontSprites = RPGGame.loadSprites(202, false, sheetCache[1], null);
                  return;
               }
               if (set == 3) {
                  if (sheetCache[3] == null) {
                     sheetCache[3] = BattleController.loadSheet(300);
                  }
                  GameController.backSprites = RPGGame.loadSprites(401, false, sheetCache[0], null);
                  GameController.frontSprites = RPGGame.loadSprites(402, false, sheetCache[0], null);
               }
            }
         }
      } else if (!inLevel || mapId == 0) {
         runConditional(command, false, false);
      }
   }

   /**
    * B0 ends the battle. B1 starts one when at least one unit is in play, calling beginTurn until
    * inLevel turns true, which needs every moving unit to finish its path. Other values and a map
    * without units do nothing.
    */
   public static void runBattleCommand(String command) {
      int value;
      if ((value = Integer.parseInt(command.substring(1))) == 0) {
         endLevel();
         return;
      }
      if (value == 1) {
         int dead = 0;
         int total;
         if (units == null) {
            total = 0;
         } else {
            total = units.length;
         }
         for (int i = 0; i < total; i++) {
            if (units[i].mode == 100) {
               dead++;
            }
         }
         if (dead != total) {
            while (!inLevel) {
               beginTurn();
            }
         }
      }
   }

   /**
    * Opens dialog id from a command shaped S, id, then optionally '|' and a kind letter and
    * another '|'. It is ignored while dialogBusy is set, and the dialog shows in state 5 unless
    * full-screen state 6 is already open.
    */
   private static void startDialog(String command) {
      boolean withMusic = false;
      if (!dialogBusy) {
         int bar = command.indexOf('|');
         int id;
         if (bar == -1) {
            id = Integer.parseInt(command.substring(1));
         } else {
            id = Integer.parseInt(command.substring(1, bar));
         }
         // On map 8, dialog 10 appears only while a hero-side unit is still in play.
         if (mapId == 8 && id == 10) {
            boolean allyAlive = false;
            for (int i = 0; i < units.length; i++) {
               if (units[i].side == GameController.heroSide && units[i].mode != 100) {
                  allyAlive = true;
                  break;
               }
            }
            if (!allyAlive) {
               return;
            }
         }
         // Kind letters set dialogKind for drawDialogFrame: P 1, M 2, N 3, H 10, p 4, b 5, t 6, n
         // 7, s 0 and h 11; other letters keep the current value. Example: "S12|P|l" shows dialog
         // 12 with kind 1 and plays track 0.
         if (bar != -1) {
            String kind;
            if ((kind = command.substring(bar + 1, command.length())).charAt(0) == 'P') {
               dialogKind = 1;
            } else if (kind.charAt(0) == 'M') {
               dialogKind = 2;
            } else if (kind.charAt(0) == 'N') {
               dialogKind = 3;
            } else if (kind.charAt(0) == 'H') {
               dialogKind = 10;
            } else if (kind.charAt(0) == 'p') {
               dialogKind = 4;
            } else if (kind.charAt(0) == 'b') {
               dialogKind = 5;
            } else if (kind.charAt(0) == 't') {
               dialogKind = 6;
            } else if (kind.charAt(0) == 'n') {
               dialogKind = 7;
            } else if (kind.charAt(0) == 's') {
               dialogKind = 0;
            } else if (kind.charAt(0) == 'h') {
               dialogKind = 11;
            }
            int second;
            // An 'l' right after a second '|' turns on the dialog music; a second '|' must be
            // followed by at least one character.
            if ((second = command.indexOf('|', bar + 1)) != -1 && command.substring(second + 1, second + 2).charAt(0) == 'l') {
               withMusic = true;
            }
         }
         dialogBusy = true;
         if (gameState != 6) {
            gameState = 5;
         }
         showDialog(id, null);
         menuDirty = true;
         if (withMusic) {
            stopSound();
            playMusic(0, 1);
         }
      }
   }

   /**
    * Splits the script at single spaces and runs the commands in order, so a map load or battle
    * change takes effect before the next command; two spaces in a row would give an empty command
    * that runCommand cannot read. dialogBusy is cleared at the end. Example: "L3 H773 S12|P" loads
    * map 3, puts the player at (5, 3) and opens dialog 12.
    */
   public static void runScript(String script) {
      if (script == null) {
         return;
      }
      int last = -1;
      boolean done = false;
      while (!done) {
         int space;
         String command;
         if ((space = script.indexOf(' ', last + 1)) != -1) {
            command = script.substring(last + 1, space);
         } else {
            command = script.substring(last + 1, script.length());
            done = true;
         }
         runCommand(command);
         last = space;
      }
      dialogBusy = false;
      System.gc();
   }

   /**
    * Runs the part after '|' when progress matches the stage number, checked against multiples of
    * 3 to fit M and O. A leading '!' moves the number to start at index 2 and flips the default
    * check. Chapter checks need progress of at least 3 times the stage, and the default check at
    * least 3 times the stage minus 1, or with '!' at most 3 times the stage minus 2. Exact checks
    * need exactly 3 times the stage minus 1 and no '!'. Example: at progress 5, "T2|L4" and
    * "J2|L4" run, while "!T2|L4" and "C2|L4" do not.
    */
   private static void runConditional(String command, boolean chapterCheck, boolean exactCheck) {
      int bar;
      if ((bar = command.indexOf('|')) != -1) {
         int start;
         boolean positive;
         if (command.charAt(0) == '!') {
            start = 2;
            positive = false;
         } else {
            start = 1;
            positive = true;
         }
         int stage = Integer.parseInt(command.substring(start, bar));
         String rest = command.substring(bar + 1, command.length());
         if (chapterCheck) {
            if (stage * 3 <= GameController.progress) {
               runCommand(rest);
            }
         } else if (!exactCheck) {
            if (stage * 3 - 1 <= GameController.progress) {
               if (positive) {
                  runCommand(rest);
               }
            } else if (stage * 3 - 2 >= GameController.progress && !positive) {
               runCommand(rest);
            }
         } else if (stage * 3 - 1 == GameController.progress && positive) {
            runCommand(rest);
         }
      }
   }

   // Splits text into lines that fit the screen; '\n' and '%' force a break.
   private static String[] wrapText(String text, Font2 textFont) {
      // Wrapping also resets shared layout: lineHeight and visibleLines follow the given font,
      // scrollTop goes back to 0, and lineCount and wrappedLines are replaced, so wrapping with
      // smallFont also changes lineHeight.
      wrapChars = charsPerLine;
      lineHeight = textFont.getHeight();
      visibleLines = screenHeight / lineHeight - 2;
      scrollTop = 0;
      // At most 110 lines per text.
      String[] lines = new String[110];
      int start = 0;
      int lineStart = 0;
      int lineEnd = -1;
      int lastSpace = 0;
      int count = 0;
      int limit = screenWidth - 8;
      int prevSpace = 0;
      // The width measured is of the line from start up to this character. Only text up to the
      // last '\n' or '%' becomes lines and the tail after it is dropped, which is why callers end
      // texts with '\n'. Example: "A B%C\n" gives "A B" and "C".
      for (int pos = 0; pos < text.length(); pos++) {
         int width = textFont.stringWidth(text.substring(start, pos));
         char ch;
         if ((ch = text.charAt(pos)) != '\n' && ch != '%' || width <= limit) {
            if (ch != '\n' && ch != '%') {
               // A space that arrives once the line is too wide ends the line at the space before
               // it, and the next line starts after that space; if that would leave an empty line,
               // the space before that one is used.
               if (ch == ' ' && width > limit) {
                  lineEnd = lastSpace - 1;
                  lineStart = start;
                  start = lastSpace + 1;
                  if (lineEnd < lineStart) {
                     lineEnd = prevSpace;
                     start = prevSpace + 1;
                  }
                  lastSpace = pos;
               } else if (ch == ' ') {
                  lastSpace = pos;
               } else if ((Font2.textButtons || wrapLongWords) && width > limit) {
                  lineStart = start;
                  start = pos - 1;
                  lineEnd = pos - 2;
               }
            } else {
               // Two breaks in a row advance count without storing, which leaves a null line that
               // painters skip. Example: "A%%B\n" gives "A", null and "B".
               if (start != pos) {
                  lineEnd = pos - 1;
                  lineStart = start;
               } else {
                  count++;
               }
               start = pos + 1;
            }
         } else {
            // A break reached while the line is already too wide cuts at the last space if it lies
            // inside the line, else after wrapChars characters, and scanning goes on from the new
            // start.
            if (start < lastSpace - 1) {
               lineEnd = lastSpace - 1;
               lineStart = start;
               start = lastSpace + 1;
            } else {
               lineEnd = start + wrapChars - 1;
               lineStart = start;
               start += wrapChars;
            }
            pos = start;
         }
         if (lineEnd != -1) {
            lines[count] = text.substring(lineStart, lineEnd + 1);
            count++;
            lineEnd = -1;
         }
         if (text.charAt(pos) == ' ') {
            prevSpace = pos;
         }
      }
      // The lines are copied into an array of exact size, which also becomes wrappedLines.
      lineCount = count;
      wrappedLines = new String[lineCount];
      System.arraycopy(lines, 0, wrappedLines, 0, lineCount);
      System.gc();
      return wrappedLines;
   }

   /**
    * Sets unit n's mark for X and U commands; an index past the array is ignored.
    */
   private static void setUnitMark(String command, int value) {
      int index;
      if ((index = Integer.parseInt(command.substring(1))) >= units.length) {
         return;
      }
      units[index].marked = value;
      needsRepaint = true;
   }

   /**
    * Plays only with sound enabled and when isMenuScreen() is false.
    */
   public static void playSfx(int sound, int mode) {
      if (MusicPlayer.enabled && !isMenuScreen()) {
         soundPlayer.play(sound, mode);
      }
   }

   /**
    * Plays only with sound enabled and when isMenuScreen() is true.
    */
   public static void playMusic(int sound, int mode) {
      if (MusicPlayer.enabled && isMenuScreen()) {
         soundPlayer.play(sound, mode);
      }
   }

   /**
    * Reads every record of /res/dialogs.d once from init and fills the text tables. Keys 39 to 61
    * become label arrays wrapped with the main font, so '%' separates entries; key 63 becomes
    * Input.helpText unwrapped; and keys 1, 8, 13, 14 and 33 to 36 become the eight sign texts in
    * smallFont. Reading stops at the end of the file.
    */
   private static void loadTexts() {
      try {
         DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
         try {
            signTexts = new String[8][];
            String line;
            while ((line = stream.readUTF()) != null) {
               int colon;
               if ((colon = line.indexOf(":")) > -1) {
                  int key;
                  try {
                     key = Integer.parseInt(line.substring(1, colon));
                  } catch (Exception e) {
                     continue;
                  }
                  String text = line.substring(colon + 2);
                  // Key 63 gets no '\n' because it is stored unwrapped.
                  if (key != 63) {
                     text = text + '\n';
                  }
                  if (key == 39) {
                     itemNames = wrapText(text, font);
                  } else if (key == 40) {
                     classNames = wrapText(text, font);
                  } else if (key == 42) {
                     buttonLabels = wrapText(text, font);
                  } else if (key == 43) {
                     infoLabels = wrapText(text, font);
                     System.arraycopy(infoLabels, 0, wrappedLines, 0, lineCount);
                  } else if (key == 44) {
                     GameController.spellNames = wrapText(text, font);
                  } else if (key == 45) {
                     mainMenuItems = wrapText(text, font);
                  } else if (key == 46) {
                     pauseMenuItems = wrapText(text, font);
                  } else if (key == 47) {
                     statusLabels = wrapText(text, font);
                  } else if (key == 48) {
                     textTableFour = wrapText(text, font);
                  } else if (key == 49) {
                     textTableFive = wrapText(text, font);
                  } else if (key == 50) {
                     textTableSix = wrapText(text, font);
                  } else if (key == 51) {
                     textTableZero = wrapText(text, font);
                  } else if (key == 52) {
                     levelUpLines = wrapText(text, font);
                  } else if (key == 54) {
                     levelLabels = wrapText(text, font);
                  } else if (key == 59) {
                     loadingText = wrapText(text, font);
                  } else if (key == 61) {
                     optionLabels = wrapText(text, font);
                  }
                  if (key == 63) {
                     Input.helpText = text;
                     continue;
                  }
                  if (key == 1) {
                     signTexts[0] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 8) {
                     signTexts[1] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 13) {
                     signTexts[2] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 14) {
                     signTexts[3] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 33) {
                     signTexts[4] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 34) {
                     signTexts[5] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 35) {
                     signTexts[6] = wrapText(text, smallFont);
                     continue;
                  }
                  if (key == 36) {
                     signTexts[7] = wrapText(text, smallFont);
                  }
               }
            }
         } catch (EOFException e) {
         }
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Advances the game by one frame. Music is kept going, a save slot chosen from outside is
    * loaded, and then either the world map moves its cursor or, off the world map, menu states
    * take all input while roaming and battle states react to command codes and step the player,
    * the units and the projectile.
    */
   public static void update() {
      if (gameState != 5 && gameState != 10) {
         ensureMusic();
      }
      // A save slot row holds progress, x, y and map id in that order; loading one first leaves
      // the world map.
      if (Input.pendingSave != -1) {
         showingWorldMap = false;
         visibleRows = savedVisibleRows;
         GameController.setPosition(Input.saveSlots[Input.pendingSave][1], Input.saveSlots[Input.pendingSave][2]);
         GameController.progress = Input.saveSlots[Input.pendingSave][0];
         loadMap(Input.saveSlots[Input.pendingSave][3], true);
         Input.pendingSave = -1;
      }
      if (!showingWorldMap) {
         BattleController.checkWorldEdge();
         if (gameState == 3 || gameState == 4) {
            handlePanelKeys();
         }
         // The pause menu and states 5 to 15 take the input exclusively and nothing else moves
         // this frame.
         if (gameState == 2 || gameState >= 5 && gameState <= 15) {
            handleMenuKeys();
            return;
         }
         // A player out of play (moveState 100) gets dialog 55 with kind 11, the end flag and
         // track 40.
         if (GameController.moveState == 100) {
            projectileFlying = false;
            startDialog("S55|h");
            gameEnded = true;
            stopSound();
            playMusic(40, 1);
            return;
         }
         // Command 8 raises a closed HUD; once it is up and no longer sliding, command 8 opens the
         // pause menu and remembers the state to return to.
         if (Input.command == 8) {
            playSfx(18, 1);
            Input.command = -1;
            if (!hudOpen) {
               hudOffset = 0;
               hudOpen = true;
               return;
            }
            if (!hudSliding) {
               savedState = gameState;
               gameState = 2;
               menuDirty = true;
            }
         } else if (Input.command == 6 && units != null) {
            // Command 6 starts a battle from a movement state of 4 or more when the map has units.
            if (GameController.moveState >= 4) {
               runBattleCommand("B1");
            }
         } else if (Input.extraKeys && Input.command == 11) {
            menuDirty = true;
            gameState = 10;
         } else if (Input.command == 12) {
            menuDirty = true;
            gameState = 3;
         } else if (Input.command == 13) {
            menuDirty = true;
            gameState = 4;
         } else if (Input.command == 10 && mapId == 0) {
            playSfx(20, 1);
            showingWorldMap = true;
            savedVisibleRows = visibleRows;
            gameState = savedState;
            cursorX = worldX;
            cursorY = worldY;
            cameraY = cursorY * 16;
            cameraX = cursorX * 16;
            closeMenu();
         } else if (Input.command == 5) {
            Input.command = -1;
            gameState = 1;
         }
         // In roaming, units tick in order and ticking stops as soon as one starts a battle.
         if (gameState <= 1) {
            if (inLevel) {
               updateUnitStates();
            } else {
               GameController.update();
               if (units != null) {
                  for (int i = 0; i < units.length; i++) {
                     units[i].tick();
                     if (inLevel) {
                        break;
                     }
                  }
               }
            }
            BattleController.moveProjectile();
         }
      } else {
         // On the world map a dialog closes with command 6 and the view recentres.
         if (Input.command == 6 && gameState == 5) {
            playSfx(18, 1);
            closeMenu();
            gameState = 1;
            return;
         }
         // World-map cursor: 4 moves down, 3 up, 1 left and 2 right, each move clearing the script
         // cell and asking drawMap to recentre. On screens that are not a multiple of 16, down
         // stops at row 12 instead of 13 and right at mapWidth - 2 instead of mapWidth - 1.
         if (Input.command == 4 && cursorY < 13) {
            playSfx(19, 1);
            cursorY++;
            if (cursorY == 13 && screenHeight % 16 != 0) {
               cursorY--;
               return;
            }
            GameController.scriptTileY = -1;
            GameController.scriptTileX = -1;
            gameState = 1;
            Input.command = -1;
            return;
         }
         if (Input.command == 3 && cursorY > 0) {
            playSfx(19, 1);
            GameController.scriptTileY = -1;
            GameController.scriptTileX = -1;
            gameState = 1;
            Input.command = -1;
            cursorY--;
            return;
         }
         if (Input.command == 1 && cursorX > 0) {
            playSfx(19, 1);
            GameController.scriptTileY = -1;
            GameController.scriptTileX = -1;
            gameState = 1;
            Input.command = -1;
            cursorX--;
            return;
         }
         if (Input.command == 2 && cursorX < mapWidth - 1) {
            playSfx(19, 1);
            cursorX++;
            if (cursorX == mapWidth - 1 && screenWidth % 16 != 0) {
               cursorX--;
               return;
            }
            GameController.scriptTileY = -1;
            GameController.scriptTileX = -1;
            gameState = 1;
            Input.command = -1;
            return;
         }
         // Commands 8, 6 and 10 leave the world map and restore the row count it replaced.
         if ((Input.command == 8 || Input.command == 6 || Input.command == 10) && gameState != 5) {
            playSfx(20, 1);
            GameController.scriptTileY = -1;
            GameController.scriptTileX = -1;
            gameState = 1;
            Input.command = -1;
            showingWorldMap = false;
            visibleRows = savedVisibleRows;
            needsRepaint = true;
         }
      }
   }

   /**
    * Keys of the weapon (3) and spell (4) panels: 4 or 2 picks the next entry, 3 or 1 the
    * previous, 8 the next or closes when only one exists, and 6 closes.
    */
   private static void handlePanelKeys() {
      if (Input.command != 4 && Input.command != 2) {
         if (Input.command != 3 && Input.command != 1) {
            if (Input.command == 8) {
               menuDirty = true;
               Input.command = -1;
               if (gameState == 3) {
                  if (GameController.weaponCount == 1) {
                     playSfx(18, 1);
                     closeMenu();
                     return;
                  }
                  playSfx(19, 1);
                  GameController.nextWeapon();
                  return;
               }
               if (gameState == 4) {
                  if (GameController.spellCount == 1) {
                     playSfx(18, 1);
                     closeMenu();
                     return;
                  }
                  playSfx(19, 1);
                  GameController.nextSpell();
               }
            } else if (Input.command == 6) {
               playSfx(18, 1);
               closeMenu();
            }
         } else {
            playSfx(19, 1);
            menuDirty = true;
            Input.command = -1;
            if (gameState == 3) {
               GameController.previousWeapon();
               return;
            }
            if (gameState == 4) {
               GameController.previousSpell();
            }
         }
      } else {
         playSfx(19, 1);
         menuDirty = true;
         Input.command = -1;
         if (gameState == 3) {
            GameController.nextWeapon();
            return;
         }
         if (gameState == 4) {
            GameController.nextSpell();
         }
      }
   }

   /**
    * Handles keys in every menu state. 4 and 3 move the cursor down and up or scroll text, 6
    * confirms level-up steps, leaves the app from the main menu and closes other panels, and 8
    * (and 7 in the pause menu, weapon panel, main menu and options) selects. In the level-up
    * screens 1 and 2 take back and spend points; those changes are applied at the end from the
    * flags.
    */
   private static void handleMenuKeys() {
      boolean raiseStats = false;
      boolean raiseSkills = false;
      boolean raiseSpells = false;
      boolean lowerStats = false;
      boolean lowerSkills = false;
      boolean lowerSpells = false;
      if (Input.command == 4) {
         menuDirty = true;
         Input.command = -1;
         if (gameState == 5) {
            // A dialog scrolls while lines remain below the visible rows, which leave room for the
            // icon row.
            if (scrollTop + visibleLines - 1 - (dialogIcons[0].tileSet.regionHeight[0] + 5) / lineHeight < lineCount) {
               scrollTop++;
            }
         } else if (gameState != 6 && gameState != 15) {
            if (gameState == 9) {
               if (scrollTop + visibleLines - 1 < lineCount + currentStrings.length - 1) {
                  scrollTop++;
               }
            } else {
               menuCursor++;
               if (gameState == 2) {
                  // The pause menu skips item 4 in battle, item 2 off map 0 and item 5 without a
                  // save slot.
                  if (inLevel && menuCursor == 4) {
                     menuCursor++;
                  }
                  if (mapId != 0 && menuCursor == 2) {
                     menuCursor++;
                  }
                  if (menuCursor == 5 && !hasSaveSlot) {
                     menuCursor++;
                  }
                  if (menuCursor >= pauseMenuItems.length) {
                     menuCursor = 0;
                     scrollTop = 0;
                  }
                  // Passing the last visible row scrolls a whole page.
                  if (visibleLines < pauseMenuItems.length && menuCursor - scrollTop == visibleLines) {
                     scrollTop += visibleLines;
                  }
               } else if (gameState == 8) {
                  // The main menu skips item 1 without a save slot.
                  if (menuCursor == 1 && !hasSaveSlot) {
                     menuCursor++;
                  }
                  if (menuCursor >= mainMenuItems.length) {
                     menuCursor = 0;
                     scrollTop = 0;
                  }
                  if (visibleLines < mainMenuItems.length && menuCursor - scrollTop == visibleLines) {
                     scrollTop += visibleLines;
                  }
               } else if (gameState != 11 && gameState != 12) {
                  if (gameState == 14) {
                     if (menuCursor >= 2) {
                        menuCursor = 0;
                     }
                  } else if (gameState == 13 && menuCursor > GameController.spellCount - 1) {
                     menuCursor = 0;
                  }
               } else if (menuCursor >= 3) {
                  menuCursor = 0;
               }
            }
         } else if (scrollTop + visibleLines - 2 < lineCount) {
            scrollTop++;
         }
      } else if (Input.command == 3) {
         Input.command = -1;
         menuDirty = true;
         if (gameState != 5 && gameState != 6 && gameState != 9 && gameState != 15) {
            menuCursor--;
            if (gameState == 2) {
               // Moving up skips the same pause items in reverse order, and moving past the top
               // wraps to the last item and scrolls to it.
               if (menuCursor == 5 && !hasSaveSlot) {
                  menuCursor--;
               }
               if (mapId != 0 && menuCursor == 2) {
                  menuCursor--;
               }
               if (inLevel && menuCursor == 4) {
                  menuCursor--;
               }
               if (menuCursor < 0) {
                  menuCursor = pauseMenuItems.length - 1;
                  if (visibleLines < pauseMenuItems.length) {
                     scrollTop = menuCursor;
                  }
               }
               if (visibleLines < pauseMenuItems.length && menuCursor - scrollTop < 0) {
                  scrollTop -= visibleLines;
               }
            } else if (gameState == 8) {
               if (menuCursor == 1 && !hasSaveSlot) {
                  menuCursor--;
               }
               if (menuCursor < 0) {
                  menuCursor = mainMenuItems.length - 1;
                  if (visibleLines < mainMenuItems.length) {
                     scrollTop = menuCursor;
                  }
               }
               if (visibleLines < mainMenuItems.length && menuCursor - scrollTop < 0) {
                  scrollTop = menuCursor;
               }
            } else if (gameState != 11 && gameState != 12 && gameState != 13) {
               if (gameState == 14 && menuCursor < 0) {
                  menuCursor = 1;
               }
            } else if (menuCursor < 0) {
               if (gameState == 13) {
                  menuCursor = GameController.spellCount - 1;
               } else {
                  menuCursor = 2;
               }
            }
         } else if (scrollTop > 0) {
            scrollTop--;
         }
      } else if (Input.command == 6) {
         playSfx(18, 1);
         Input.command = -1;
         if (gameState == 8) {
            RPGGame.shutdown();
            RPGGame.instance.notifyDestroyed();
            return;
         }
         menuDirty = true;
         if (gameEnded) {
            resetLevelState();
            gameEnded = false;
            return;
         }
         if (gameState != 2 && gameState != 5 && gameState != 6 && gameState != 9 && gameState != 15) {
            // Level-up chain: the notice (10) opens stats (11) with 1 point, keeping the old stats
            // as floors; spent stats open ranks (12) with 2 points, keeping the old ranks; spent
            // ranks open the spell step; spent spells call nextLevel. A maxed table with every
            // entry at 5 is skipped.
            if (gameState == 10) {
               menuCursor = 0;
               savedStrength = GameController.strength;
               savedSpeed = GameController.speed;
               savedMind = GameController.mind;
               gameState = 11;
               pointsLeft = 1;
               needsRepaint = true;
            } else if (gameState == 11) {
               if (pointsLeft == 0) {
                  if (GameController.rankMultipliers[0] == 5 && GameController.rankMultipliers[1] == 5 && GameController.rankMultipliers[2] == 5) {
                     BattleController.openSpellLevelUp();
                  } else {
                     menuCursor = 0;
                     gameState = 12;
                     pointsLeft = 2;
                     savedStrength = GameController.rankMultipliers[0];
                     savedSpeed = GameController.rankMultipliers[1];
                     savedMind = GameController.rankMultipliers[2];
                     needsRepaint = true;
                  }
               } else {
                  raiseStats = true;
               }
            } else if (gameState == 12) {
               if (pointsLeft == 0) {
                  if (GameController.spellLevels[0] == 5 && GameController.spellLevels[1] == 5 && GameController.spellLevels[2] == 5) {
                     nextLevel();
                  } else {
                     BattleController.openSpellLevelUp();
                     needsRepaint = true;
                  }
               } else {
                  raiseSkills = true;
               }
            } else if (gameState == 13) {
               if (pointsLeft == 0) {
                  nextLevel();
               } else {
                  raiseSpells = true;
               }
            } else if (gameState == 14) {
               gameState = 8;
               menuCursor = 0;
               menuDirty = true;
            }
         } else {
            // Closing a dialog, the pause menu or status: a player out of play goes back to the
            // main menu, units in battle finish their moves, and full-screen state 6 returns and
            // loads map 5.
            if (GameController.moveState == 100) {
               resetLevelState();
               return;
            }
            if (inLevel) {
               for (int i = 0; i < units.length; i++) {
                  units[i].finishMove();
               }
            }
            closeMenu();
            if (gameState == 6) {
               gameState = savedState;
               loadMap(5, true);
            }
            // Gained experience shows dialog 53 with its last line replaced by the gain. Example:
            // experience from 100 to 120 shows "(+20 " followed by infoLabels[5] and ")".
            if (GameController.previousExperience != GameController.experience) {
               showDialog(53, null);
               wrappedLines[wrappedLines.length - 1] = "(+" + toText(GameController.experience - GameController.previousExperience) + " "
                     + infoLabels[5] + ")";
               gameState = 5;
               GameController.previousExperience = GameController.experience;
               menuDirty = true;
               stopSound();
               playMusic(0, 1);
            } else {
               gameState = savedState;
            }
            System.gc();
         }
      } else if (Input.command != 8 && (gameState != 2 && gameState != 3 && gameState != 8 && gameState != 14 || Input.command != 7)) {
         if (Input.command == 1) {
            Input.command = -1;
            menuDirty = true;
            if (gameState == 11) {
               lowerStats = true;
            } else if (gameState == 12) {
               lowerSkills = true;
            } else if (gameState == 13) {
               lowerSpells = true;
            }
         } else if (Input.command == 2) {
            Input.command = -1;
            menuDirty = true;
            if (gameState == 11) {
               raiseStats = true;
            } else if (gameState == 12) {
               raiseSkills = true;
            } else if (gameState == 13) {
               raiseSpells = true;
            }
         }
      } else {
         playSfx(18, 1);
         Input.command = -1;
         menuDirty = true;
         if (gameState != 9) {
            hudVisible = true;
         }
         if (gameState == 5) {
            if (scrollTop + visibleLines - 1 - (dialogIcons[0].tileSet.regionHeight[0] + 5) / lineHeight < lineCount) {
               scrollTop++;
            }
         } else if (gameState != 6 && gameState != 15) {
            if (gameState == 9) {
               if (scrollTop + visibleLines - 1 < lineCount + currentStrings.length - 1) {
                  scrollTop++;
               }
            } else if (gameState == 2) {
               // Pause items: 0 weapon panel, 1 spell panel, 2 world map at 14 rows, 3 status, 4
               // save, 5 load and 6 save and go back to the main menu.
               if (menuCursor == 0) {
                  gameState = 3;
                  needsRepaint = true;
               } else if (menuCursor == 1) {
                  gameState = 4;
                  needsRepaint = true;
               } else if (menuCursor == 2) {
                  showingWorldMap = true;
                  savedVisibleRows = visibleRows;
                  visibleRows = 14;
                  gameState = savedState;
                  cursorX = worldX;
                  cursorY = worldY;
                  cameraY = cursorY * 16;
                  cameraX = cursorX * 16;
                  closeMenu();
               } else if (menuCursor == 4) {
                  RPGGame.saveGame();
                  gameState = 0;
                  closeMenu();
               } else if (menuCursor == 5) {
                  RPGGame.loadGame();
                  gameState = 0;
                  closeMenu();
               } else {
                  if (menuCursor == 6) {
                     RPGGame.quitAfterSave = true;
                     RPGGame.saveGame();
                     resetLevelState();
                     hudVisible = false;
                     return;
                  }
                  if (menuCursor == 3) {
                     lineCount = statusLabels.length;
                     gameState = 9;
                     needsRepaint = true;
                  }
               }
            } else if (gameState == 11) {
               lowerStats = true;
            } else if (gameState == 12) {
               lowerSkills = true;
            }
         } else if (scrollTop + visibleLines - 2 < lineCount) {
            scrollTop++;
         }
         if (gameState == 13) {
            lowerSpells = true;
         } else if (gameState == 8) {
            // Main menu items: 0 new game with progress and experience reset, 1 load, 2 options, 3
            // help through dialog 58, 4 text dialog 62 and 6 exit; 5 moves on to 6 when
            // Input.hideExtraOption() is true.
            if (menuCursor == 0) {
               savedState = 0;
               GameController.previousExperience = 0;
               GameController.experience = 0;
               GameController.pendingExperience = 0;
               GameController.progress = 1;
               gameEnded = false;
               mapId = -1;
               RPGGame.newGame();
            } else if (menuCursor == 1) {
               savedState = 0;
               closeMenu();
               RPGGame.loadGame();
               visibleRows = savedVisibleRows;
            } else if (menuCursor == 2) {
               menuCursor = 0;
               gameState = 14;
            } else if (menuCursor == 3) {
               savedState = gameState;
               showingHelp = true;
               startDialog("S58");
               // dialogBusy is cleared so later scripts can still open dialogs.
               dialogBusy = false;
            } else if (menuCursor == 4) {
               savedState = gameState;
               gameState = 15;
               showDialog(62, null);
               for (int line = 0; line < wrappedLines.length; line++) {
                  // A line ending in "{v}" gets the app's MIDlet-Version property instead, or
                  // "1.0.0" when it is not set.
                  if (wrappedLines[line] != null && wrappedLines[line].endsWith("{v}")) {
                     String version;
                     if ((version = RPGGame.instance.getAppProperty("MIDlet-Version")) == null) {
                        version = "1.0.0";
                     }
                     wrappedLines[line] = wrappedLines[line].substring(0, wrappedLines[line].length() - 3);
                     wrappedLines[line] = wrappedLines[line] + version;
                  }
               }
               needsRepaint = true;
            } else if (menuCursor == 5 && Input.hideExtraOption()) {
               menuCursor++;
            }
            if (menuCursor == 6) {
               RPGGame.shutdown();
               RPGGame.instance.notifyDestroyed();
               return;
            }
         } else if (gameState == 14) {
            // Option 0 toggles sound and restarts the menu track when sound comes back on; option
            // 1 toggles difficulty between 0 and 1.
            if (menuCursor == 0) {
               MusicPlayer.enabled = !MusicPlayer.enabled;
               stopSound();
               if (MusicPlayer.enabled) {
                  playMusic(38, -1);
               }
            } else if (RPGGame.difficulty == 0) {
               RPGGame.difficulty = 1;
            } else {
               RPGGame.difficulty = 0;
            }
         }
      }
      boolean changed = false;
      if (raiseStats) {
         // Spending applies to the cursor row while points remain; ranks and spell levels stop at
         // 5, and once all three reach 5 the remaining points are dropped.
         if (menuCursor == 0 && pointsLeft != 0) {
            GameController.strength++;
         } else if (menuCursor == 1 && pointsLeft != 0) {
            GameController.speed++;
         } else if (menuCursor == 2 && pointsLeft != 0) {
            GameController.mind++;
         }
         if (pointsLeft > 0) {
            pointsLeft--;
         }
      } else if (raiseSkills) {
         if (menuCursor == 0 && pointsLeft != 0 && GameController.rankMultipliers[0] < 5) {
            GameController.rankMultipliers[0]++;
            pointsLeft--;
         } else if (menuCursor == 1 && pointsLeft != 0 && GameController.rankMultipliers[1] < 5) {
            GameController.rankMultipliers[1]++;
            pointsLeft--;
         } else if (menuCursor == 2 && pointsLeft != 0 && GameController.rankMultipliers[2] < 5) {
            GameController.rankMultipliers[2]++;
            pointsLeft--;
         }
         if (GameController.rankMultipliers[0] == 5 && GameController.rankMultipliers[1] == 5 && GameController.rankMultipliers[2] == 5) {
            pointsLeft = 0;
         }
      } else if (raiseSpells) {
         if (menuCursor == 0 && pointsLeft != 0 && GameController.spellLevels[0] < 5) {
            GameController.spellLevels[0]++;
            pointsLeft--;
         } else if (menuCursor == 1 && pointsLeft != 0 && GameController.spellLevels[1] < 5) {
            GameController.spellLevels[1]++;
            pointsLeft--;
         } else if (menuCursor == 2 && pointsLeft != 0 && GameController.spellLevels[2] < 5) {
            GameController.spellLevels[2]++;
            pointsLeft--;
         }
         if (GameController.spellLevels[0] == 5 && GameController.spellLevels[1] == 5 && GameController.spellLevels[2] == 5) {
            pointsLeft = 0;
         }
      } else if (lowerStats) {
         // Taking back works only down to the floors kept in savedStrength, savedSpeed and
         // savedMind, which states 11 and 12 fill on entry, and refunds a point up to 1 for stats
         // and spells or 2 for ranks. Example: ranks 2, 3, 5 with 2 points and cursor 0 spend to
         // 3, 3, 5 with 1 point, and taking back returns to 2 with 2 points.
         if (menuCursor == 0 && GameController.strength != savedStrength) {
            GameController.strength--;
            changed = true;
         } else if (menuCursor == 1 && GameController.speed != savedSpeed) {
            GameController.speed--;
            changed = true;
         } else if (menuCursor == 2 && GameController.mind != savedMind) {
            GameController.mind--;
            changed = true;
         }
         if (pointsLeft < 1 && changed) {
            pointsLeft++;
         }
      } else if (lowerSkills) {
         if (menuCursor == 0 && GameController.rankMultipliers[0] != savedStrength) {
            GameController.rankMultipliers[0]--;
            changed = true;
         } else if (menuCursor == 1 && GameController.rankMultipliers[1] != savedSpeed) {
            GameController.rankMultipliers[1]--;
            changed = true;
         } else if (menuCursor == 2 && GameController.rankMultipliers[2] != savedMind) {
            GameController.rankMultipliers[2]--;
            changed = true;
         }
         if (pointsLeft < 2 && changed) {
            pointsLeft++;
         }
      } else if (lowerSpells) {
         if (menuCursor == 0 && GameController.spellLevels[0] != savedStrength) {
            GameController.spellLevels[0]--;
            changed = true;
         } else if (menuCursor == 1 && GameController.spellLevels[1] != savedSpeed) {
            GameController.spellLevels[1]--;
            changed = true;
         } else if (menuCursor == 2 && GameController.spellLevels[2] != savedMind) {
            GameController.spellLevels[2]--;
            changed = true;
         }
         if (pointsLeft < 1 && changed) {
            pointsLeft++;
         }
      }
   }

   /**
    * Repaints the cells around the projectile's cell to erase the last frame: a vertical stretch
    * for direction 1, otherwise a horizontal stretch plus the cell above, with the upper-right
    * cell added for directions 0 and 2.
    */
   private static void drawProjectileArea() {
      if (projectileDirection == 1) {
         drawTile(projectileCellX, projectileCellY - 1, true);
         drawTile(projectileCellX, projectileCellY + 1, true);
         drawTile(projectileCellX, projectileCellY + 2, true);
      } else {
         drawTile(projectileCellX - 1, projectileCellY, true);
         drawTile(projectileCellX + 1, projectileCellY, true);
         drawTile(projectileCellX + 2, projectileCellY, true);
         drawTile(projectileCellX, projectileCellY - 1, true);
      }
      if (projectileDirection == 0) {
         drawTile(projectileCellX + 1, projectileCellY - 1, true);
      } else if (projectileDirection == 2) {
         drawTile(projectileCellX + 1, projectileCellY - 1, true);
      }
      drawTile(projectileCellX, projectileCellY, true);
   }

   /**
    * When sound is on and nothing plays, restarts the battle track 39 in battle or track 38
    * otherwise.
    */
   private static void ensureMusic() {
      if (!MusicPlayer.enabled) {
         return;
      }
      if (!soundPlayer.isPlaying()) {
         if (inLevel) {
            playMusic(39, -1);
            return;
         }
         playMusic(38, -1);
      }
   }

   /**
    * Compares every pair and swaps when units[i] is faster than units[j]; over all pairs this
    * leaves the units ordered by speed, fastest first. Example: speeds 1, 2 become 2, 1.
    */
   private static void sortUnits() {
      if (units != null) {
         for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < units.length; j++) {
               if (units[i].speed > units[j].speed) {
                  Unit swap = units[i];
                  units[i] = units[j];
                  units[j] = swap;
               }
            }
         }
      }
   }

   public static void stopSound() {
      soundPlayer.stopCurrent();
   }

   /**
    * Frees the map's sprites, cells, scripts, units and the sheet cache except slot 0, which init
    * loaded and R commands reuse.
    */
   private static void unloadMap() {
      for (int i = 1; i < 4; i++) {
         sheetCache[i] = null;
      }
      if (effectSprites != null) {
         for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i] = null;
         }
      }
      effectSprites = null;
      if (tileSprites != null) {
         for (int i = 0; i < tileSprites.length; i++) {
            tileSprites[i] = null;
         }
      }
      tileSprites = null;
      mapTiles = null;
      if (tileScripts != null) {
         for (int i = 0; i < tileScripts.length; i++) {
            tileScripts[i] = null;
         }
      }
      tileScripts = null;
      if (units != null) {
         for (int i = 0; i < units.length; i++) {
            units[i] = null;
         }
      }
      units = null;
      currentMapScript = null;
      mapTiles = null;
      System.gc();
   }

   /**
    * Settles one attack after attackMisses. A player hit does strength plus a weapon roll, raised
    * by (40 + 12 times the level) percent for spell 1 in action mode 4; a unit hit does its power
    * plus a roll. Armor takes its percentage off, with a floor at 0. On difficulty 1,
    * non-hero-side attackers lose a third. Unit hits land on the player when aimed at the player's
    * cell, otherwise on the unit attackMisses found.
    */
   public static void resolveAttack(int unitIndex, boolean byPlayer) {
      if (!attackMisses(unitIndex, byPlayer)) {
         if (byPlayer) {
            BattleController.playWeaponSound(GameController.weaponId, 1);
            int damage = GameController.strength + BattleController.rollWeaponDamage(GameController.weaponId);
            if (GameController.actionMode == 4) {
               int spellLevel = GameController.spellLevels[GameController.spellIndex];
               if (GameController.spellIndex == 1) {
                  // Example: damage 20 with spell level 2 adds 20 * 64 / 100 = 12, giving 32.
                  damage += damage * (40 + spellLevel * 12) / 100;
               }
            }
            int dealt;
            // Example: 32 damage against 25 percent armor deals 32 - 8 = 24.
            if ((dealt = damage - damage * BattleController.armorPercent(GameController.weaponId, unitIndex, byPlayer) / 100) < 0) {
               dealt = 0;
            }
            units[unitIndex].takeDamage(dealt);
            units[unitIndex].kill(true);
            return;
         }
         BattleController.playWeaponSound(units[unitIndex].lastWeapon, 1);
         int power;
         int dealt;
         if ((dealt = (power = units[unitIndex].power + BattleController.rollWeaponDamage(units[unitIndex].lastWeapon))
               - power * BattleController.armorPercent(units[unitIndex].lastWeapon, unitIndex, byPlayer) / 100) < 0) {
            dealt = 0;
         }
         // Example: 30 becomes 30 - 10 = 20.
         if (RPGGame.difficulty == 1 && GameController.heroSide != units[unitIndex].side) {
            dealt -= dealt / 3;
         }
         if (units[unitIndex].targetX == GameController.tileX && units[unitIndex].targetY == GameController.tileY) {
            BattleController.changeHealth(dealt, 0);
            return;
         }
         if (followUnitIndex != -1) {
            units[followUnitIndex].takeDamage(dealt);
            units[followUnitIndex].kill(false);
         }
      } else {
         if (byPlayer) {
            BattleController.playWeaponSound(GameController.weaponId, 0);
            return;
         }
         BattleController.playWeaponSound(units[unitIndex].lastWeapon, 0);
      }
   }

   /**
    * Pixel width of the widest string in the main font; an empty array gives 0.
    */
   private static int maxWidth(String[] lines) {
      int widest = 0;
      for (int i = 0; i < lines.length; i++) {
         int width;
         if ((width = font.stringWidth(lines[i])) > widest) {
            widest = width;
         }
      }
      return widest;
   }

   /**
    * Experience for defeating a unit: kind 1 gives 100 per level and 10 per bonus, kind 0 130 and
    * 13, kind 3 120 and 12, kind 2 110 and 11, and other kinds 0; the total is halved and on map 0
    * shared among all units. Example: kind 0, level 3 and bonus 5 give 455, then 227, and 56 on
    * map 0 with four units.
    */
   public static int experienceFor(int level, int kind, int bonus) {
      int total = 0;
      if (kind == 1) {
         total = 100 * level + 10 * bonus;
      } else if (kind == 0) {
         total = 130 * level + 13 * bonus;
      } else if (kind == 3) {
         total = 120 * level + 12 * bonus;
      } else if (kind == 2) {
         total = 110 * level + 11 * bonus;
      }
      int share = total / 2;
      if (mapId == 0) {
         share /= units.length;
      }
      return share;
   }

   /**
    * Wraps dialog id with the given parts and returns the shared wrappedLines array, which the
    * next wrap replaces.
    */
   public static String[] getDialog(int id, String[] parts) {
      showDialog(id, parts);
      return wrappedLines;
   }

   /**
    * True when any unit off the hero's side is still in play.
    */
   private static boolean hasLivingEnemy() {
      boolean found = false;
      for (int i = 0; i < units.length; i++) {
         if (units[i].side != GameController.heroSide && units[i].mode != 100) {
            found = true;
            break;
         }
      }
      if (found) {
         return true;
      }
      return false;
   }

   /**
    * Opposed dice: the attacker hits when its roll is at least the defender's. The player rolls
    * attackPower against the unit's evasion, and a unit rolls accuracy against the player's
    * defense or the evasion of the unit at its target. A target cell with no unit counts as a hit,
    * but leaves followUnitIndex at -1 so resolveAttack deals no damage.
    */
   private static boolean attackMisses(int unitIndex, boolean byPlayer) {
      boolean missed = false;
      if (byPlayer) {
         if (rollDice(GameController.attackPower) >= rollDice(units[unitIndex].evasion)) {
            missed = false;
         } else {
            missed = true;
         }
      } else if (units[unitIndex].targetX == GameController.tileX && units[unitIndex].targetY == GameController.tileY) {
         if (rollDice(units[unitIndex].accuracy) >= rollDice(GameController.defense)) {
            missed = false;
         } else {
            missed = true;
         }
      } else {
         followUnitIndex = unitAt(units[unitIndex].targetX, units[unitIndex].targetY);
         if (followUnitIndex != -1) {
            if (rollDice(units[unitIndex].accuracy) >= rollDice(units[followUnitIndex].evasion)) {
               missed = false;
            } else {
               missed = true;
            }
         }
      }
      return missed;
   }

   /**
    * True in the main menu, full-screen text states 6 and 15, options, after the game ends, while
    * the player is out of play and during help; playMusic and playSfx use this to choose which of
    * them may play.
    */
   private static boolean isMenuScreen() {
      if (gameState != 8 && gameState != 6 && gameState != 14 && gameState != 15 && !gameEnded && GameController.moveState != 100
            && !showingHelp) {
         return false;
      }
      return true;
   }
}
