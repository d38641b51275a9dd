/*
 * Models one map actor that both wanders the overworld and fights turn by turn inside a level. The
 * constructor picks sprite sheets by type and derives combat stats; outside a level tick runs
 * random idling and roaming, while inside a level update checks for death, picks the nearest
 * hostile target, then chooses melee, a straight-line ranged shot or a path toward it. processTurn
 * plays attack frames and spends action points, and advancePath with stepMovement moves the unit
 * two pixels per call between tiles. Rendering, floating damage text and experience labels read
 * the same pixel, frame and mode fields and share camera and flag state held in GameWorld,
 * GameController and BattleController.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fields are public, and other units' fields are read and written through GameWorld.units, so
 * changing what a field means affects code outside these methods.
 */
public final class Unit {
   /**
    * Packed path entry being walked toward, in the same form as path; -1 means no step has
    * started, which also keeps the first comparison with pathEnd in advancePath from matching.
    */
   public int nextTile;
   /**
    * Last entry of path; reaching it while standing ends the walk and returns mode to 0.
    */
   public int pathEnd;
   /**
    * Steps from GameWorld.findPath: each entry holds the new column or row in its low byte, with
    * bit 8 set for a horizontal step.
    */
   public int[] path;
   /**
    * Index of the next path entry to take; reset to 0 when a walk ends or a turn finishes.
    */
   public int pathStep;
   /**
    * Calls to tickIdle since the last idle decision, compared against idleDelay.
    */
   public int idleCounter;
   /**
    * Index into both sprite arrays for the animation shown; most methods choose it by race and
    * direction.
    */
   public int frame;
   /**
    * 0 is idle and ready for a new decision, 1 walking a path, 2 attacking, and 100 is set by kill
    * once hp is zero or less, or by the constructor for kind 10.
    */
   public int mode;
   /**
    * Motion phase: 0 down, 1 up, 2 left and 3 right move pixels in stepMovement; 4 and 5 are
    * standing after a step, 6 an idle pose, 7 and 8 attacking; render holds frame 3 of the strip
    * in states 3, 5 and 8.
    */
   public int moveState;
   /**
    * Spent one per tile walked in a level and by weapon cost per attack; finishMove refills it to
    * maxActionPoints.
    */
   public int actionPoints;
   public int tileX;
   public int tileY;
   /**
    * moveState and frame to restore when the turn ends; -1 means nothing is saved, and endTurn
    * restores only when both are set.
    */
   public int savedMove;
   public int savedFrame;
   /**
    * Back-layer strip drawn when hasOverlay is set, so the body layer can use a different index
    * from the front frame.
    */
   public int overlayIndex;
   /**
    * Base index into GameWorld.effectSprites for the corpse; variant is added to it to pick one of
    * several looks.
    */
   public int corpseSprite;
   public int variant;
   /**
    * Position in map pixels, 16 per tile; the camera offset is subtracted when drawing.
    */
   public int pixelX;
   public int pixelY;
   /**
    * Mode held before an attack began, restored once its animation completes.
    */
   public int savedMode;
   public Sprite[] frontSprites;
   public Sprite[] backSprites;
   /**
    * Tile chosen as the target by findNearestTarget; -1 until one is chosen.
    */
   public int targetX;
   public int targetY;
   /**
    * Bits 16 to 21 of the map tile word under the unit, read before each step and on death.
    */
   public int terrain;
   public int targetTerrain;
   public int idleDelay;
   public int moveSpeed;
   /**
    * 1 once this unit's turn is over, 0 while it still acts.
    */
   public int turnDone;
   /**
    * True for types 4, 5 and 6, whose back layer comes from GameWorld.tileSheet and is drawn with
    * overlayIndex in place of frame.
    */
   public boolean hasOverlay;
   public int skill;
   public int maxActionPoints;
   public int level;
   public int sightRange;
   public int weapon;
   public int meleeWeapon;
   public int lastWeapon;
   /**
    * Pixel position where damage text is anchored; if the unit moves off it, drawDamageText drops
    * the text.
    */
   public int prevX;
   public int marked;
   public int prevY;
   public boolean needsRedraw;
   /**
    * Pixel position of the experience label, captured when the unit dies.
    */
   public int labelX;
   public int labelY;
   public int speed;
   public int evasion;
   public int power;
   public int hp;
   public int maxHp;
   /**
    * Counts calls the experience label has been shown; -1 means the label is finished.
    */
   public int textTimer;
   public String experienceLabel;
   /**
    * Current vertical pixel of the rising damage text, moved up one each draw.
    */
   public int textY;
   public String damageText;
   public int group;
   public int kind;
   public int side;
   public int accuracy;
   public int rangedWeapon;
   public int race;
   /**
    * Countdown used while freezeState is 0; finishMove lowers it and resets both fields to -1 once
    * it reaches zero.
    */
   public int freezeTurns;
   public int freezeState;
   /**
    * Script run by kill when this unit dies while allies are still friendly.
    */
   public String script;
   /**
    * Packed tiles, column in the low byte and row in the next, that idle roaming can walk to; an
    * idle roll of 5 reads its length, so it must not be null then.
    */
   public int[] roamTiles;

   /**
    * Loads sprites by type and derives stats from power, speed and skill. Types 0 and 4 share one
    * sheet, 1 and 5 another and 3 and 6 a third, each loaded once into GameWorld.sheetCache; types
    * 4 to 6 take their back layer from the tile sheet and set hasOverlay. Type 2 reads
    * sheetCache[0], which this constructor never loads, so it must already be filled.
    */
   public Unit(int type, int mapTileX, int mapTileY, int group, int speed, int level, int power, int meleeWeapon, int skill, int side, int kind) {
      this.mode = 0;
      this.frame = 3;
      this.savedMove = -1;
      this.savedFrame = -1;
      this.savedMode = -1;
      this.targetX = -1;
      this.targetY = -1;
      // -1 means no freeze; finishMove counts down only when freezeState is 0.
      this.freezeTurns = -1;
      this.freezeState = -1;
      this.sightRange = 3;
      if(type == 0 || type == 4) {
         // The sheet is shared by every unit of these types, so it is loaded only the first time
         // one is built.
         if(GameWorld.sheetCache[2] == null) {
            GameWorld.sheetCache[2] = BattleController.loadSheet(100);
         }

         if(type == 4) {
            this.race = 0;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(510, false, GameWorld.tileSheet, null);
         } else {
            this.backSprites = RPGGame.loadSprites(101, false, GameWorld.sheetCache[2], null);
         }

         this.frontSprites = RPGGame.loadSprites(102, false, GameWorld.sheetCache[2], null);
         this.rangedWeapon = 11;
      } else if(type == 1 || type == 5) {
         if(GameWorld.sheetCache[1] == null) {
            GameWorld.sheetCache[1] = BattleController.loadSheet(200);
         }

         if(type == 5) {
            this.race = 1;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(520, false, GameWorld.tileSheet, null);
         } else {
            this.backSprites = RPGGame.loadSprites(201, false, GameWorld.sheetCache[1], null);
         }

         this.frontSprites = RPGGame.loadSprites(202, false, GameWorld.sheetCache[1], null);
         this.rangedWeapon = 4;
      } else if(type == 3 || type == 6) {
         if(GameWorld.sheetCache[3] == null) {
            GameWorld.sheetCache[3] = BattleController.loadSheet(300);
         }

         if(type == 6) {
            this.race = 3;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(530, false, GameWorld.tileSheet, null);
         } else {
            this.backSprites = RPGGame.loadSprites(301, false, GameWorld.sheetCache[3], null);
         }

         this.frontSprites = RPGGame.loadSprites(302, false, GameWorld.sheetCache[3], null);
         this.rangedWeapon = 13;
      } else if(type == 2) {
         this.frontSprites = RPGGame.loadSprites(401, false, GameWorld.sheetCache[0], null);
         this.backSprites = RPGGame.loadSprites(402, false, GameWorld.sheetCache[0], null);
         this.rangedWeapon = 20;
      }

      // Overlay types have already set race to 0, 1 or 3; plain types use the type number itself,
      // so types 0 to 3 become races 0 to 3.
      if(!this.hasOverlay) {
         this.race = type;
      }

      this.tileX = mapTileX;
      this.tileY = mapTileY;
      // Tile (3, 7) gives pixel (48, 112); the label and damage text anchors start at the same
      // point.
      this.pixelX = this.tileX * 16;
      this.pixelY = this.tileY * 16;
      this.labelX = this.pixelX;
      this.labelY = this.pixelY;
      this.prevX = this.pixelX;
      this.prevY = this.pixelY;
      this.nextTile = -1;
      this.pathStep = 0;
      this.moveState = 4;
      this.moveSpeed = 2;
      this.power = power;
      this.speed = speed;
      this.skill = skill;
      // Skill 3 and speed 4 give accuracy 12 and evasion 6, and power 5 below gives 50 hp.
      this.accuracy = this.skill * this.speed;
      this.evasion = this.skill * this.speed >> 1;
      this.maxHp = this.power * 10;
      this.hp = this.maxHp;
      this.level = level;
      // One action point per speed point; each tile walked in a level costs one.
      this.maxActionPoints = this.speed;
      this.actionPoints = this.maxActionPoints;
      this.meleeWeapon = meleeWeapon;
      this.group = group;
      // -1 means no weapon chosen, which chooseAction uses to decide between attacking and
      // walking.
      this.weapon = -1;
      this.lastWeapon = this.meleeWeapon;
      this.side = side;
      // Units off the hero's side get less hp at lower difficulty: from 50, difficulty 1 halves it
      // to 25 and difficulty 0 removes a third, 50 - 16 = 34.
      if(this.side != GameController.heroSide) {
         if(RPGGame.difficulty == 1) {
            this.maxHp >>= 1;
            this.hp = this.maxHp;
         } else if(RPGGame.difficulty == 0) {
            this.maxHp -= this.maxHp / 3;
            this.hp = this.maxHp;
         }
      }

      // Kind 10 starts in mode 100, so update skips it and renderDead never draws a corpse for it.
      if(kind == 10) {
         this.mode = 100;
      }

      this.kind = kind;
      // Overlay units use corpse base 16; others use a base chosen by race, so race 3 draws effect
      // sprite 8 plus variant.
      if(this.hasOverlay) {
         this.corpseSprite = 16;
         this.variant = GameWorld.rollDice(2) - 1;
      } else {
         this.variant = GameWorld.rollDice(4) - 1;
         if(this.race == 0) {
            this.corpseSprite = 4;
         } else if(this.race == 2) {
            this.corpseSprite = 0;
         } else if(this.race == 3) {
            this.corpseSprite = 8;
         } else if(this.race == 1) {
            this.corpseSprite = 12;
         }
      }

   }

   /**
    * Handles the walking branch of a turn. In mode 0 it asks for a path to the packed target and,
    * if one exists, enters mode 1 standing ready; in any other mode it walks one more increment
    * while action points remain. With no path, or no points left, the turn ends through
    * finishMove.
    */
   private void startPath(int packedTarget) {
      if(this.mode == 0) {
         this.path = GameWorld.findPath(this.tileX, this.tileY, packedTarget);
         if(this.path != null) {
            // The last entry lets advancePath tell when the walk is complete.
            this.pathEnd = this.path[this.path.length - 1];
            this.nextTile = -1;
            this.mode = 1;
            this.moveState = 4;
            return;
         }
      } else if(this.actionPoints > 0) {
         this.advancePath();
         return;
      }

      this.finishMove();
   }

   /**
    * Runs one turn step for this unit in a level. kill runs first so a unit whose hp fell to zero
    * is marked before it can act. If the unit or GameController is in state 100 the turn is marked
    * done; otherwise it retargets (only when idle), ends the turn if the target is gone, and else
    * chooses an action.
    */
   public final void update() {
      this.kill(false);
      if(this.mode == 100 || GameController.moveState == 100) {
         if(GameController.moveState == 100) {
            this.endTurn();
         }

         this.turnDone = 1;
      } else {
         this.findNearestTarget();
         // On map 9 a hero-side unit acts only when its target stands on terrain 1; other units
         // and other maps always act. A hero-side unit that fails this does nothing and leaves
         // turnDone as it was.
         if(GameWorld.mapId == 9 && this.targetTerrain == 1 && this.side == GameController.heroSide || this.side != GameController.heroSide || GameWorld.mapId != 9) {
            if(this.isTargetDead()) {
               this.endTurn();
               return;
            }

            this.turnDone = 0;
            this.chooseAction();
            return;
         }
      }

   }

   /**
    * Decides between melee, ranged and walking. A fresh choice is made unless an attack is
    * running, except a ranged attack whose projectile is over (projectileDirection back to -1).
    * Melee needs isAdjacent; ranged needs the target in the same row or column with no blocked
    * cell between, and fires only if no projectile is flying. With no weapon chosen the unit paths
    * toward the target.
    */
   private void chooseAction() {
      if(this.mode != 2 || this.weapon == this.rangedWeapon && GameWorld.projectileDirection == -1) {
         if(this.isAdjacent()) {
            this.weapon = this.meleeWeapon;
            this.lastWeapon = this.meleeWeapon;
         } else if(this.tileY == this.targetY) {
            // findBlockedCell returns -1 when the row between the two columns is clear.
            if(GameWorld.findBlockedCell(this.tileX, this.targetX, this.targetY, true, false) == -1) {
               if(GameWorld.projectileDirection == -1) {
                  // Marking the current strips finished lets processTurn treat the launch frame as
                  // complete.
                  this.frontSprites[this.frame].finished = true;
                  this.backSprites[this.frame].finished = true;
                  // Direction codes for startProjectile: 0 when the target is to the left, 2
                  // right, 3 below and 1 above; race 2 passes 1 in place of its race.
                  if(this.tileX > this.targetX) {
                     if(this.race == 2) {
                        BattleController.startProjectile(0, this.tileX, this.tileY, this.targetX, 1, false);
                     } else {
                        BattleController.startProjectile(0, this.tileX, this.tileY, this.targetX, this.race, false);
                     }
                  } else if(this.race == 2) {
                     BattleController.startProjectile(2, this.tileX, this.tileY, this.targetX, 1, false);
                  } else {
                     BattleController.startProjectile(2, this.tileX, this.tileY, this.targetX, this.race, false);
                  }

                  // Only a fresh attack raises the flight flag; race 2 sets projectilePending
                  // instead, which processTurn checks.
                  if(this.mode != 2) {
                     if(this.race != 2) {
                        GameWorld.projectileFlying = true;
                     } else {
                        BattleController.projectilePending = true;
                     }
                  }
               }

               // The weapon is set even when a projectile is already flying, so the unit still
               // goes on into processTurn.
               this.weapon = this.rangedWeapon;
               this.lastWeapon = this.rangedWeapon;
            }
         } else if(this.tileX == this.targetX && GameWorld.findBlockedCell(this.tileY, this.targetY, this.targetX, false, false) == -1) {
            if(GameWorld.projectileDirection == -1) {
               this.frontSprites[this.frame].finished = true;
               this.backSprites[this.frame].finished = true;
               if(this.tileY < this.targetY) {
                  if(this.race == 2) {
                     BattleController.startProjectile(3, this.tileX, this.tileY, this.targetY, 1, false);
                  } else {
                     BattleController.startProjectile(3, this.tileX, this.tileY, this.targetY, this.race, false);
                  }
               } else if(this.race == 2) {
                  BattleController.startProjectile(1, this.tileX, this.tileY, this.targetY, 1, false);
               } else {
                  BattleController.startProjectile(1, this.tileX, this.tileY, this.targetY, this.race, false);
               }

               if(this.mode != 2) {
                  if(this.race != 2) {
                     GameWorld.projectileFlying = true;
                  } else {
                     BattleController.projectilePending = true;
                  }
               }
            }

            this.weapon = this.rangedWeapon;
            this.lastWeapon = this.rangedWeapon;
         }
      }

      if(this.weapon != -1) {
         this.processTurn();
      } else {
         // Packs the target as column | row << 8; target (5, 7) becomes 5 + 1792 = 1797.
         int packedTarget = this.targetX | this.targetY << 8;
         this.startPath(packedTarget);
      }

   }

   /**
    * Draws the unit for one frame. A dead unit whose label is finished only releases the camera
    * follow flag; a dead unit whose label has run 20 calls, or any kind other than 0, repaints the
    * three tiles the label covered and draws its corpse. Living units refresh their weapon facing
    * while idle, then draw the back layer beneath the front layer.
    */
   public final void render(Graphics graphics) {
      if(this.mode == 100 && this.textTimer == -1) {
         GameWorld.followingUnit = false;
      } else {
         if(GameWorld.inLevel) {
            this.assignFrame(false);
         }

         if(this.mode == 100) {
            if(this.textTimer >= 20 || this.kind != 0) {
               this.needsRedraw = false;
               this.textTimer = -1;
               GameWorld.drawTile(this.tileX, this.tileY, true);
               GameWorld.drawTile(this.tileX + 1, this.tileY, true);
               GameWorld.drawTile(this.tileX + 2, this.tileY, true);
               this.renderDead(graphics);
            }
         } else {
            // Above gameState 1 both strips stop animating on their current frame.
            if(GameWorld.gameState > 1) {
               this.frontSprites[this.frame].animating = false;
               this.backSprites[this.frame].animating = false;
            }

            if(this.hasOverlay) {
               this.backSprites[this.overlayIndex].frameDelay = 1;
               this.frontSprites[this.frame].frameDelay = 1;
               this.backSprites[this.overlayIndex].draw(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics);
               if(this.moveState != 3 && this.moveState != 5 && this.moveState != 8) {
                  this.frontSprites[this.frame].draw(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics);
               } else {
                  this.frontSprites[this.frame].drawFrame(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics, 3);
               }
            } else {
               this.frontSprites[this.frame].frameDelay = 1;
               this.backSprites[this.frame].frameDelay = 1;
               if(this.moveState != 3 && this.moveState != 5 && this.moveState != 8) {
                  this.backSprites[this.frame].draw(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics);
                  this.frontSprites[this.frame].draw(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics);
               } else {
                  this.backSprites[this.frame].drawFrame(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics, 3);
                  this.frontSprites[this.frame].drawFrame(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics, 3);
               }
            }

         }
      }
   }

   /**
    * Floats the number set by takeDamage upward one pixel per call. It draws while the unit is
    * still at prevX, prevY or within 6 pixels vertically, and clears once the text is more than 13
    * pixels above pixelY: with pixelY and prevY 48, textY runs 43 down to 35, nine draws. If the
    * unit has moved away the text is dropped and a repaint requested.
    */
   public final void drawDamageText() {
      if(this.damageText == null || this.mode == 100) {
         return;
      }

      RPGGame.graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
      if(this.prevX == this.pixelX && this.prevY == this.pixelY || Math.abs(this.pixelY - this.textY) <= 6) {
         GameWorld.font.drawString(RPGGame.graphics, this.damageText, this.prevX - GameWorld.cameraX + 3, this.textY - GameWorld.cameraY - 5, 20);
         GameWorld.followingUnit = true;
         --this.textY;
         if(Math.abs(this.pixelY - this.textY) > 13) {
            this.textY = 0;
            this.damageText = null;
            GameWorld.followingUnit = false;
         }
      } else {
         this.prevX = this.pixelX;
         this.prevY = this.pixelY;
         this.textY = 0;
         this.damageText = null;
         GameWorld.gameState = 1;
         GameWorld.needsRepaint = true;
         GameWorld.followingUnit = false;
      }
   }

   /**
    * Draws the corpse chosen in the constructor; only units in mode 100 get one, and kind 10 never
    * does.
    */
   public final void renderDead(Graphics graphics) {
      if(this.mode != 100 || this.kind == 10) {
         return;
      }

      GameWorld.effectSprites[this.corpseSprite + this.variant].draw(this.pixelX - GameWorld.cameraX, this.pixelY - GameWorld.cameraY, graphics);
   }

   /**
    * Shows the experience a slain unit is worth where it died. It runs while mode is 100 with the
    * timer live and the unit off the hero's side, or whenever needsRedraw is set. For kind 0 it
    * draws for 20 calls with a 25 ms pause each; after that it repaints the three tiles under the
    * label, moves the anchor back onto the unit and clears the flags.
    */
   public final void drawExperienceLabel() {
      if((this.mode != 100 || this.textTimer == -1 || this.side == GameController.heroSide) && !this.needsRedraw) {
         return;
      }

      if(this.textTimer < 20 && this.kind == 0) {
         // Built once and cached; experienceFor depends only on level, race and skill.
         if(this.experienceLabel == null) {
            this.experienceLabel = GameWorld.toText(GameWorld.experienceFor(this.level, this.race, this.skill)) + " " + GameWorld.infoLabels[5];
         }

         RPGGame.graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
         // With text buttons on, a light green box 2 pixels larger than the text on each side is
         // drawn behind it.
         if(Font2.textButtons) {
            RPGGame.graphics.setColor(128, 255, 128);
            RPGGame.graphics.fillRect(this.labelX - GameWorld.cameraX - 2, this.labelY - GameWorld.cameraY - 2, GameWorld.font.stringWidth(this.experienceLabel) + 4, GameWorld.font.getHeight() + 4);
            RPGGame.graphics.setColor(0);
         }

         GameWorld.font.drawString(RPGGame.graphics, this.experienceLabel, this.labelX - GameWorld.cameraX - 1, this.labelY - GameWorld.cameraY, 20);
         RPGGame.pause(25L);
         ++this.textTimer;
      } else {
         this.textTimer = -1;
         int tileX = this.labelX / 16;
         int tileY = this.labelY / 16;
         GameWorld.drawTile(tileX, tileY, true);
         GameWorld.drawTile(tileX + 1, tileY, true);
         GameWorld.drawTile(tileX + 2, tileY, true);
         this.labelX = this.pixelX;
         this.labelY = this.pixelY;
         this.needsRedraw = false;
         GameWorld.followingUnit = false;
      }

   }

   /**
    * Restores the pose saved before an attack, stops both strips and clears any projectile, then
    * runs finishMove. Resetting the saved values to -1 keeps a later call from restoring them
    * again.
    */
   public final void endTurn() {
      if(this.savedMove >= 0 && this.savedFrame >= 0) {
         this.moveState = this.savedMove;
         this.frame = this.savedFrame;
      }

      this.frontSprites[this.frame].animating = false;
      this.backSprites[this.frame].animating = false;
      this.savedMove = -1;
      this.savedFrame = -1;
      GameWorld.projectileFlying = false;
      BattleController.endProjectile();
      this.finishMove();
   }

   /**
    * Resets per-turn state: refills action points, returns a living unit to mode 0, clears path
    * progress and weapon, and marks the turn done. It also clears the damage text of whichever
    * unit GameWorld follows, which may be another unit, and counts down any freeze.
    */
   public final void finishMove() {
      GameWorld.units[GameWorld.followUnitIndex].textY = 0;
      GameWorld.units[GameWorld.followUnitIndex].damageText = null;
      GameWorld.followingUnit = false;
      // Only states 0 and 1 become 1 with a repaint; higher states are left alone.
      if(GameWorld.gameState == 0 || GameWorld.gameState == 1) {
         GameWorld.gameState = 1;
         GameWorld.needsRepaint = true;
      }

      this.prevX = this.pixelX;
      this.prevY = this.pixelY;
      this.actionPoints = this.maxActionPoints;
      if(this.mode != 100) {
         this.mode = 0;
      }

      this.pathStep = 0;
      this.turnDone = 1;
      this.nextTile = -1;
      this.weapon = -1;
      // Starting from freezeTurns 2, successive calls leave 1, then 0, then reset both fields to
      // -1.
      if(this.freezeState == 0) {
         if(this.freezeTurns <= 0) {
            this.freezeState = -1;
            this.freezeTurns = -1;
         }

         if(this.freezeTurns != -1) {
            --this.freezeTurns;
         }
      }

      // Race 0 repaints the tiles to its right, upper left and upper right, guarded against the
      // map edges.
      if(this.race == 0) {
         if(this.tileX + 1 < GameWorld.mapWidth) {
            GameWorld.drawTile(this.tileX + 1, this.tileY, true);
         }

         if(this.tileX > 0 && this.tileY > 0) {
            GameWorld.drawTile(this.tileX - 1, this.tileY - 1, true);
         }

         if(this.tileX + 1 < GameWorld.mapWidth && this.tileY > 0) {
            GameWorld.drawTile(this.tileX + 1, this.tileY - 1, true);
         }
      }

      // A race 3 unit in frame 12, adjacent to its target and left of the player on the player's
      // row, switches to frame 13.
      if(this.tileY == GameController.tileY && this.tileX < GameController.tileX && this.frame == 12 && this.race == 3 && this.isAdjacent()) {
         this.frame = 13;
      }

      this.frontSprites[this.frame].animating = false;
      if(!this.hasOverlay) {
         this.backSprites[this.frame].animating = false;
      }

   }

   /**
    * Square test, not a circle: with sightRange 3, a unit 3 columns and 3 rows away is near, 4
    * columns away is not.
    */
   private boolean isNearPlayer() {
      return Math.abs(this.tileX - GameController.tileX) <= this.sightRange && Math.abs(this.tileY - GameController.tileY) <= this.sightRange;
   }

   /**
    * Turns a standing unit's direction into a weapon-ready frame. When getWeaponFrame returns -1
    * the frame is kept; otherwise the old frame is saved for endTurn and the new strip is stopped
    * on its first frame. Overlay units then offset the back index by race: race 0 frame 10 uses
    * 24, race 1 or 3 frame 10 uses 20.
    */
   private void assignFrame(boolean force) {
      if(this.mode == 0 || force) {
         int direction = this.getDirection();
         int arrowFrame = BattleController.getWeaponFrame(direction, this.race, this.lastWeapon);
         if(arrowFrame != -1) {
            this.savedFrame = this.frame;
            this.frame = arrowFrame;
            this.frontSprites[this.frame].animating = false;
            this.backSprites[this.frame].animating = false;
            this.frontSprites[this.frame].frame = 0;
         }

         if(this.hasOverlay) {
            if(this.race == 1) {
               if(this.frame >= 6 && this.frame <= 13) {
                  this.overlayIndex = this.frame + 10;
               }
            } else if(this.race == 0) {
               if(this.frame >= 6 && this.frame <= 17) {
                  this.overlayIndex = this.frame + 14;
               }
            } else if(this.race == 3 && this.frame >= 6 && this.frame <= 13) {
               this.overlayIndex = this.frame + 10;
            }
         }

      }
   }

   /**
    * Moves pixelX or pixelY by moveSpeed toward nextTile; at 2 pixels per call a 16-pixel tile
    * takes 8 calls. Arrival needs an exact pixel match, so moveSpeed must divide 16. On arrival a
    * level step costs one action point, tileX or tileY updates, and a standing frame is chosen
    * when at most one point is left in a level or pathEnd is reached outside one.
    */
   private void stepMovement() {
      if(this.moveState == 2 || this.moveState == 3) {
         if(this.moveState == 3) {
            this.pixelX += this.moveSpeed;
         } else {
            this.pixelX -= this.moveSpeed;
         }

         // nextTile's low byte is the destination column, so column 2 means pixelX 32.
         if(this.pixelX == (this.nextTile & 255) * 16) {
            if(GameWorld.inLevel) {
               --this.actionPoints;
            }

            if(this.moveState == 2) {
               this.moveState = 4;
               // Left moves settle in state 4 and frame 5; right moves below settle in state 5
               // with a frame chosen by race.
               if(this.actionPoints <= 1 && GameWorld.inLevel || !GameWorld.inLevel && this.nextTile == this.pathEnd) {
                  this.frame = 5;
               }
            } else {
               this.moveState = 5;
               if(this.actionPoints <= 1 && GameWorld.inLevel || !GameWorld.inLevel && this.nextTile == this.pathEnd) {
                  if(this.race == 1) {
                     this.frame = 14;
                  } else if(this.race == 0) {
                     this.frame = 19;
                  } else if(this.race == 2) {
                     this.frame = 19;
                  } else if(this.race == 3) {
                     this.frame = 15;
                  }
               }
            }

            this.tileX = this.nextTile & 255;
         }
      }

      if(this.moveState == 0 || this.moveState == 1) {
         if(this.moveState == 1) {
            this.pixelY -= this.moveSpeed;
         } else {
            this.pixelY += this.moveSpeed;
         }

         if(this.pixelY == (this.nextTile & 255) * 16) {
            if(GameWorld.inLevel) {
               --this.actionPoints;
            }

            // Vertical moves settle in frame 3 after moving down and 4 after moving up, and always
            // return to state 4.
            if(this.actionPoints <= 1 && GameWorld.inLevel || !GameWorld.inLevel && this.nextTile == this.pathEnd) {
               if(this.moveState == 0) {
                  this.frame = 3;
               } else {
                  this.frame = 4;
               }
            }

            this.moveState = 4;
            this.tileY = this.nextTile & 255;
         }
      }

   }

   /**
    * Advances walking by one call. Between tiles it animates a step through stepMovement; once
    * standing it either ends the walk at pathEnd or takes the next path entry and sets the
    * direction and walking frame, and in a level updates bit 23 of the map tile words and plays a
    * step sound for the destination.
    */
   public final void advancePath() {
      if(this.moveState != 4 && this.moveState != 5) {
         // terrain is sampled from the tile being left before the pixels change.
         this.terrain = GameWorld.mapTiles[this.tileX][this.tileY] >> 16 & 63;
         this.stepMovement();
         this.frontSprites[this.frame].animating = true;
         this.backSprites[this.frame].animating = true;
      } else if(this.nextTile == this.pathEnd) {
         this.mode = 0;
         this.pathStep = 0;
      } else {
         this.nextTile = this.path[this.pathStep];
         ++this.pathStep;
         if(GameWorld.inLevel) {
            // Bit 23 is set on the tile being left while the destination has it cleared below;
            // kill also sets it on a dead unit's tile.
            GameWorld.mapTiles[this.tileX][this.tileY] |= 8388608;
         }

         // bit 8 marks a horizontal step; the low byte holds the new column or row
         if((this.nextTile & 256) != 0) {
            // A smaller column means moving left in state 2 with frame 2; otherwise right in state
            // 3 with a race frame.
            if((this.nextTile & 255) < this.tileX) {
               if(GameWorld.inLevel) {
                  GameWorld.mapTiles[this.tileX - 1][this.tileY] &= -8388609;
                  BattleController.playStepSound(this.tileX - 1, this.tileY, true);
               }

               this.moveState = 2;
               this.frame = 2;
            } else {
               if(GameWorld.inLevel) {
                  GameWorld.mapTiles[this.tileX + 1][this.tileY] &= -8388609;
                  BattleController.playStepSound(this.tileX + 1, this.tileY, true);
               }

               this.moveState = 3;
               if(this.race == 1) {
                  this.frame = 15;
               } else if(this.race == 0) {
                  this.frame = 18;
               } else if(this.race == 2) {
                  this.frame = 18;
               } else if(this.race == 3) {
                  this.frame = 14;
               }
            }

            if(GameWorld.inLevel) {
               GameWorld.mapTiles[this.tileX][this.tileY] |= 8388608;
            }
         } else {
            // A smaller row means moving up in state 1 with frame 1; otherwise down in state 0
            // with frame 0.
            if((this.nextTile & 255) < this.tileY) {
               if(GameWorld.inLevel) {
                  GameWorld.mapTiles[this.tileX][this.tileY - 1] &= -8388609;
                  BattleController.playStepSound(this.tileX, this.tileY - 1, true);
               }

               this.moveState = 1;
               this.frame = 1;
            } else {
               if(GameWorld.inLevel) {
                  GameWorld.mapTiles[this.tileX][this.tileY + 1] &= -8388609;
                  BattleController.playStepSound(this.tileX, this.tileY + 1, true);
               }

               this.moveState = 0;
               this.frame = 0;
            }

            if(GameWorld.inLevel) {
               GameWorld.mapTiles[this.tileX][this.tileY] |= 8388608;
            }
         }
      }

      // While walking both layers share the index; assignFrame offsets it later for weapon frames.
      this.overlayIndex = this.frame;
   }

   /**
    * Drives a unit outside a level each frame; units in a level and dead units are skipped. On map
    * 0 a hostile unit within sight only watches, running a battle command once the player has
    * reached the target tile. Elsewhere the unit idles and, in mode 1, walks its roam path.
    */
   public final void tick() {
      if(!GameWorld.inLevel && this.mode != 100) {
         if(GameWorld.mapId == 0 && !GameWorld.inLevel && this.side != GameController.heroSide && this.isNearPlayer()) {
            if(GameController.tileX == GameController.targetTileX && GameController.tileY == GameController.targetTileY) {
               GameWorld.runBattleCommand("B1");
            }

         } else {
            // Terrain 0 is treated as unread and filled from the map word.
            if(this.terrain == 0) {
               this.terrain = GameWorld.mapTiles[this.tileX][this.tileY] >> 16 & 63;
            }

            this.tickIdle();
            if(this.mode == 1) {
               this.advancePath();
            }

         }
      }
   }

   /**
    * Overlay units ignore the back layer, since their back strip is indexed by overlayIndex rather
    * than frame.
    */
   private boolean isAnimationDone() {
      return this.frontSprites[this.frame].finished && (this.hasOverlay || this.backSprites[this.frame].finished);
   }

   /**
    * Subtracts without clamping, so hp can go negative; kill, run at the start of update, is what
    * turns hp at or below zero into death. The text starts 5 pixels above prevY.
    */
   public final void takeDamage(int damage) {
      this.hp -= damage;
      this.damageText = "-" + GameWorld.toText(damage);
      this.textY = this.prevY - 5;
      GameWorld.followingUnit = true;
   }

   /**
    * Steps an attack forward once per call. In mode 2 with a projectile flying and the front strip
    * finished, both strips are pinned on their last frame and nothing else happens. Otherwise a
    * finished animation charges the weapon cost; if points stay at zero or above a new attack pose
    * starts from the target's direction, and if the charge drives them negative the turn ends.
    */
   private void processTurn() {
      int cost = 0;
      this.frontSprites[this.frame].animating = true;
      this.backSprites[this.frame].animating = true;
      if(this.mode == 2 && GameWorld.projectileFlying && this.frontSprites[this.frame].finished) {
         if(!this.hasOverlay) {
            this.backSprites[this.frame].frame = this.backSprites[this.frame].frameIndices.length - 1;
         } else {
            this.assignFrame(true);
         }

         this.frontSprites[this.frame].frame = this.frontSprites[this.frame].frameIndices.length - 1;
         if(!this.hasOverlay) {
            this.backSprites[this.frame].animating = false;
         }

         this.frontSprites[this.frame].animating = false;
      } else {
         // cost stays 0 unless the previous animation finished, so a call mid-animation spends
         // nothing.
         if(this.isAnimationDone()) {
            cost = BattleController.weaponCost(this.weapon, this.speed, this.skill);
            if(this.mode == 2) {
               // The index unitAt gives for this unit's own tile goes to resolveAttack only for
               // melee; ranged damage is not applied here.
               int loadedIndex = GameWorld.unitAt(this.tileX, this.tileY);
               if(loadedIndex != -1) {
                  if(this.weapon != this.rangedWeapon) {
                     GameWorld.resolveAttack(loadedIndex, false);
                  }

                  BattleController.launchSoundPlayed = false;
                  RPGGame.moveCount = 0;
                  // Outside a level the attack stops here, before any points are charged.
                  if(!GameWorld.inLevel) {
                     return;
                  }
               }
            }

            if(this.savedMode != -1) {
               this.mode = this.savedMode;
            }

            if(GameWorld.projectileDirection != -1) {
               if(this.race != 2) {
                  GameWorld.projectileFlying = true;
               } else {
                  BattleController.projectilePending = true;
                  this.frontSprites[this.frame].animating = true;
                  this.backSprites[this.frame].animating = true;
                  this.frontSprites[this.frame].finished = false;
                  this.backSprites[this.frame].finished = false;
               }
            }
         } else if(this.lastWeapon == this.rangedWeapon) {
            if(this.race == 2 && !BattleController.launchSoundPlayed) {
               BattleController.launchSoundPlayed = true;
               BattleController.playWeaponSound(this.lastWeapon, 2);
            }
         }

         // With 3 points and cost 2, 1 remains and a new pose starts; with cost 4 the total
         // reaches -1, so the pose is undone and the turn ends with 0 points.
         if(this.actionPoints >= 0) {
            this.actionPoints -= cost;
            // While mode is still 2 the charge applies but no new pose begins on this call.
            if(this.mode == 2) {
               return;
            }

            if(this.actionPoints < 0) {
               if(BattleController.projectilePending) {
                  this.frontSprites[this.frame].finished = true;
                  this.backSprites[this.frame].finished = true;
               }

               if(this.savedFrame != -1) {
                  this.frame = this.savedFrame;
               }

               if(GameWorld.inLevel) {
                  this.turnAround();
               }

               this.actionPoints = 0;
               GameWorld.projectileFlying = false;
               BattleController.endProjectile();
               this.endTurn();
               return;
            }

            // The current mode is saved and the unit enters mode 2 with moveState 7, or 8 for a
            // target to the right.
            RPGGame.moveCount = 0;
            this.savedMode = this.mode;
            this.mode = 2;
            this.moveState = 7;
            // Target directly below; frame 3 is restored afterwards, and race 0 picks frame 6, 10
            // or 14 by weapon type 0, 1 or 2.
            if(this.tileX == this.targetX && this.tileY <= this.targetY - 1) {
               this.savedMove = 6;
               this.savedFrame = 3;
               if(this.race == 1) {
                  if(this.weapon == this.meleeWeapon) {
                     this.frame = 6;
                  } else {
                     this.frame = 10;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getWeaponType(this.weapon) == 0) {
                     this.frame = 6;
                  } else if(BattleController.getWeaponType(this.weapon) == 1) {
                     this.frame = 10;
                  } else if(BattleController.getWeaponType(this.weapon) == 2) {
                     this.frame = 14;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.weapon == this.meleeWeapon) {
                        this.frame = BattleController.getWeaponFrame(0, this.race, this.weapon);
                     } else {
                        this.frame = 24;
                     }
                  }
               } else if(this.weapon == this.meleeWeapon) {
                  this.frame = 10;
               } else {
                  this.frame = 6;
               }

               this.overlayIndex = this.frame;
            } else if(this.tileX == this.targetX && this.tileY >= this.targetY + 1) {
               this.savedMove = 6;
               this.savedFrame = 4;
               if(this.race == 1) {
                  if(this.weapon == this.meleeWeapon) {
                     this.frame = 7;
                  } else {
                     this.frame = 11;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getWeaponType(this.weapon) == 0) {
                     this.frame = 7;
                  } else if(BattleController.getWeaponType(this.weapon) == 1) {
                     this.frame = 11;
                  } else if(BattleController.getWeaponType(this.weapon) == 2) {
                     this.frame = 15;
                  }
               }

               if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.weapon == this.meleeWeapon) {
                        this.frame = BattleController.getWeaponFrame(2, this.race, this.weapon);
                     } else {
                        this.frame = 25;
                     }
                  }
               } else if(this.weapon == this.meleeWeapon) {
                  this.frame = 11;
               } else {
                  this.frame = 7;
               }

               this.overlayIndex = this.frame;
            } else if(this.tileX >= this.targetX + 1 && this.tileY == this.targetY) {
               this.savedMove = 6;
               this.savedFrame = 5;
               if(this.race == 1) {
                  if(this.weapon == this.meleeWeapon) {
                     this.frame = 8;
                  } else {
                     this.frame = 12;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getWeaponType(this.weapon) == 0) {
                     this.frame = 8;
                  } else if(BattleController.getWeaponType(this.weapon) == 1) {
                     this.frame = 12;
                  } else if(BattleController.getWeaponType(this.weapon) == 2) {
                     this.frame = 16;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.weapon == this.meleeWeapon) {
                        this.frame = BattleController.getWeaponFrame(3, this.race, this.weapon);
                     } else {
                        this.frame = 26;
                     }
                  }
               } else if(this.weapon == this.meleeWeapon) {
                  this.frame = 12;
               } else {
                  this.frame = 8;
               }

               this.overlayIndex = this.frame;
            } else if(this.tileX <= this.targetX - 1 && this.tileY == this.targetY) {
               this.savedMove = 5;
               this.savedFrame = 5;
               this.moveState = 8;
               if(this.race == 1) {
                  if(this.weapon == this.meleeWeapon) {
                     this.frame = 9;
                  } else {
                     this.frame = 13;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getWeaponType(this.weapon) == 0) {
                     this.frame = 9;
                  } else if(BattleController.getWeaponType(this.weapon) == 1) {
                     this.frame = 13;
                  } else if(BattleController.getWeaponType(this.weapon) == 2) {
                     this.frame = 17;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.weapon == this.meleeWeapon) {
                        this.frame = BattleController.getWeaponFrame(1, this.race, this.weapon);
                     } else {
                        this.frame = 27;
                     }
                  }
               } else if(this.weapon == this.meleeWeapon) {
                  this.frame = 13;
               } else {
                  this.frame = 9;
               }

               this.overlayIndex = this.frame;
            }

            // The chosen strips start from their first frame.
            this.frontSprites[this.frame].frame = 0;
            this.backSprites[this.frame].frame = 0;
         } else if(this.isAnimationDone()) {
            this.endTurn();
         }

      }
   }

   /**
    * Frames 0 to 3 move three higher, so frame 2 becomes 5; 14 becomes 15 and 19 becomes 18; other
    * frames stay.
    */
   private void turnAround() {
      if(this.frame >= 0 && this.frame <= 3) {
         this.frame += 3;
      } else if(this.frame == 14) {
         this.frame = 15;
      } else if(this.frame == 19) {
         this.frame = 18;
      }

   }

   /**
    * Makes an idle decision once idleCounter reaches idleDelay. In mode 0 a roll below 50 becomes
    * the next delay in calls; otherwise a five-sided roll picks one of four poses or, on 5 with
    * roam tiles, a path to a random roam tile that puts the unit into mode 1.
    */
   private void tickIdle() {
      ++this.idleCounter;
      if(this.idleCounter >= this.idleDelay) {
         // With the delay back at 0, the next call decides again unless a new delay is set below.
         this.idleDelay = 0;
         this.idleCounter = 0;
         if(this.mode == 0) {
            int idleRoll = GameWorld.rollDice(100);
            if(idleRoll < 50) {
               this.idleDelay = idleRoll;
               this.mode = 0;
            } else {
               idleRoll = GameWorld.rollDice(5);
               this.moveState = 6;
               if(idleRoll == 1) {
                  this.frame = 5;
               } else if(idleRoll == 2) {
                  this.frame = 3;
               } else if(idleRoll == 3) {
                  this.moveState = 5;
                  if(this.race == 1) {
                     this.frame = 14;
                  } else if(this.race == 0) {
                     this.frame = 19;
                  } else if(this.race == 2) {
                     this.frame = 19;
                  } else if(this.race == 3) {
                     this.frame = 15;
                  }
               } else if(idleRoll == 4) {
                  this.frame = 4;
               } else if(idleRoll == 5 && this.roamTiles.length != 0) {
                  boolean found = false;

                  // pick a roam tile other than the current one
                  while(!found) {
                     // The roll minus one indexes roamTiles; with a single roam tile equal to the
                     // current tile the loop breaks and that tile is used anyway.
                     idleRoll = GameWorld.rollDice(this.roamTiles.length);
                     idleRoll = this.roamTiles[idleRoll - 1];
                     if((idleRoll & 255) != this.tileX || (idleRoll >> 8 & 255) != this.tileY) {
                        found = true;
                     } else if(this.roamTiles.length == 1) {
                        break;
                     }
                  }

                  // If findPath returns null the unit stays in mode 0 with its new pose.
                  this.path = GameWorld.findPath(this.tileX, this.tileY, idleRoll);
                  if(this.path != null) {
                     this.mode = 1;
                     this.moveState = 4;
                     this.nextTile = -1;
                     this.pathEnd = this.path[this.path.length - 1];
                  }
               }

               this.overlayIndex = this.frame;
            }
         }

      }
   }

   /**
    * Turns a unit with hp at or below zero into a dead one once; later calls return because mode
    * is 100. A unit off the hero's side queues its experience and starts its label, and unless
    * byHero is true GameController.update runs at once. A hero-side unit killed with byHero true
    * makes allies hostile, resets units, stops sound and starts another track.
    */
   public final void kill(boolean byHero) {
      if(this.hp > 0 || this.mode == 100) {
         return;
      }

      this.terrain = GameWorld.mapTiles[this.tileX][this.tileY] >> 16 & 63;
      if(this.side != GameController.heroSide) {
         this.needsRedraw = true;
         this.labelX = this.pixelX;
         this.labelY = this.pixelY;
         GameWorld.followingUnit = true;
         GameController.pendingExperience += GameWorld.experienceFor(this.level, this.race, this.skill);
         if(!byHero) {
            GameController.update();
         }
      }

      if(byHero && this.side == GameController.heroSide) {
         GameWorld.menuDirty = true;
         GameWorld.runScript("S38|h");
         GameWorld.resetUnits();
         GameController.alliesHostile = 1;
         GameController.spareTimer = 0;
         GameWorld.stopSound();
         GameWorld.playMusic(40, 1);
      }

      GameWorld.mapTiles[this.tileX][this.tileY] |= 8388608;
      this.mode = 100;
      // Checked after the hero-side branch sets alliesHostile to 1, so that death never runs the
      // unit's script.
      if(GameController.alliesHostile == 0) {
         GameWorld.runScript(this.script);
      }

   }

   /**
    * A target on the player's tile always counts as alive; otherwise it is gone if no unit stands
    * there or that unit is in mode 100.
    */
   private boolean isTargetDead() {
      if(GameController.moveState == 100) {
         return true;
      }

      if(this.targetX == GameController.tileX && this.targetY == GameController.tileY) {
         return false;
      }

      int unitIndex = GameWorld.unitAt(this.targetX, this.targetY);
      return unitIndex == -1 || GameWorld.units[unitIndex].mode == 100;
   }

   /**
    * Maps the standing pose to a direction code for getWeaponFrame: state 4 or 6 with frame 5
    * gives 3, state 6 with frame 3 gives 0, state 5 with frame 5 gives 1, state 6 with frame 4
    * gives 2, and anything else -1.
    */
   private int getDirection() {
      if(this.moveState != 6 && this.moveState != 4 || this.frame != 5) {
         if(this.moveState == 6 && this.frame == 3) {
            return 0;
         }

         if(this.moveState == 5 && this.frame == 5) {
            return 1;
         }

         if(this.moveState == 6 && this.frame == 4) {
            return 2;
         }

         return -1;
      }

      return 3;
   }

   /**
    * Chooses a target only when idle. A hostile unit starts with the player's tile and path
    * length, and on maps 4 and 6 keeps a reachable player without looking further. Each living
    * unit of another side is then compared, and only a strictly shorter path replaces the target,
    * so ties keep the earlier one; 1000 stands for no path yet. targetTerrain changes only when a
    * unit is chosen.
    */
   private void findNearestTarget() {
      if(this.mode != 0) {
         return;
      }

      int[] bestPath = null;
      if(this.side != GameController.heroSide) {
         this.targetX = GameController.tileX;
         this.targetY = GameController.tileY;
         int packedTarget = GameController.tileX | GameController.tileY << 8;
         bestPath = GameWorld.findPath(this.tileX, this.tileY, packedTarget);
         if(bestPath != null && (GameWorld.mapId == 4 || GameWorld.mapId == 6)) {
            return;
         }
      }

      int distance;
      if(bestPath == null) {
         distance = 1000;
      } else {
         distance = bestPath.length;
      }

      for(int unitIndex = 0; unitIndex < GameWorld.units.length; ++unitIndex) {
         if(GameWorld.units[unitIndex].mode != 100 && this.side != GameWorld.units[unitIndex].side) {
            int packedTarget = GameWorld.units[unitIndex].tileX | GameWorld.units[unitIndex].tileY << 8;
            int[] candidatePath = GameWorld.findPath(this.tileX, this.tileY, packedTarget);
            if(candidatePath != null && distance > candidatePath.length) {
               distance = candidatePath.length;
               this.targetX = GameWorld.units[unitIndex].tileX;
               this.targetY = GameWorld.units[unitIndex].tileY;
               this.targetTerrain = GameWorld.mapTiles[this.targetX][this.targetY] >> 16 & 63;
            }
         }
      }

   }

   /**
    * True for the unit's own tile and its four orthogonal neighbours; the four diagonals are
    * excluded. A unit at (3, 4) is adjacent to a target at (4, 4) but not to one at (4, 5).
    */
   private boolean isAdjacent() {
      return Math.abs(this.tileX - this.targetX) <= 1 && Math.abs(this.tileY - this.targetY) <= 1 && (this.tileX != this.targetX - 1 || this.tileY != this.targetY - 1) && (this.tileX != this.targetX + 1 || this.tileY != this.targetY - 1) && (this.tileX != this.targetX - 1 || this.tileY != this.targetY + 1) && (this.tileX != this.targetX + 1 || this.tileY != this.targetY + 1);
   }
}
