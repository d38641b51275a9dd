import javax.microedition.lcdui.Graphics;

public final class Unit {
   public int nextTile;
   public int pathEnd;
   public int[] path;
   public int pathStep;
   public int idleCounter;
   public int frame;
   public int mode;
   public int moveState;
   public int moveTimer;
   public int tileX;
   public int tileY;
   public int savedMove;
   public int savedFrame;
   public int overlayIndex;
   public int frameOffset;
   public int variant;
   public int pixelX;
   public int pixelY;
   public int savedMode;
   public Sprite[] frontSprites;
   public Sprite[] backSprites;
   public int targetX;
   public int targetY;
   public int terrain;
   public int targetTerrain;
   public int idleDelay;
   public int moveSpeed;
   public int turnDone;
   public boolean hasOverlay;
   public int size;
   public int baseWait;
   public int level;
   public int sightRange;
   public int targetIndex;
   public int homeIndex;
   public int lastTarget;
   public int prevX;
   public int spareCount;
   public int prevY;
   public boolean needsRedraw;
   public int labelX;
   public int labelY;
   public int tileSize;
   public int halfSize;
   public int power;
   public int hp;
   public int maxHp;
   public int textTimer;
   public String nameLabel;
   public int textY;
   public String damageText;
   public int group;
   public int kind;
   public int side;
   public int scaledSize;
   public int spriteSet;
   public int race;
   public int waitStatus;
   public int lockTimer;
   public String deathSound;
   public int[] roamTiles;

   public Unit(int type, int mapTileX, int mapTileY, int group, int tileSize, int level, int power, int homeIndex, int size, int side, int kind) {
      this.mode = 0;
      this.frame = 3;
      this.savedMove = -1;
      this.savedFrame = -1;
      this.savedMode = -1;
      this.targetX = -1;
      this.targetY = -1;
      this.waitStatus = -1;
      this.lockTimer = -1;
      this.sightRange = 3;
      if(type == 0 || type == 4) {
         if(GameCanvas.sheetCache[2] == null) {
            GameCanvas.sheetCache[2] = BattleController.loadSprite(100);
         }

         if(type == 4) {
            this.race = 0;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(510, false, GameCanvas.cellSprite, null);
         } else {
            this.backSprites = RPGGame.loadSprites(101, false, GameCanvas.sheetCache[2], null);
         }

         this.frontSprites = RPGGame.loadSprites(102, false, GameCanvas.sheetCache[2], null);
         this.spriteSet = 11;
      } else if(type == 1 || type == 5) {
         if(GameCanvas.sheetCache[1] == null) {
            GameCanvas.sheetCache[1] = BattleController.loadSprite(200);
         }

         if(type == 5) {
            this.race = 1;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(520, false, GameCanvas.cellSprite, null);
         } else {
            this.backSprites = RPGGame.loadSprites(201, false, GameCanvas.sheetCache[1], null);
         }

         this.frontSprites = RPGGame.loadSprites(202, false, GameCanvas.sheetCache[1], null);
         this.spriteSet = 4;
      } else if(type == 3 || type == 6) {
         if(GameCanvas.sheetCache[3] == null) {
            GameCanvas.sheetCache[3] = BattleController.loadSprite(300);
         }

         if(type == 6) {
            this.race = 3;
            this.hasOverlay = true;
            this.backSprites = RPGGame.loadSprites(530, false, GameCanvas.cellSprite, null);
         } else {
            this.backSprites = RPGGame.loadSprites(301, false, GameCanvas.sheetCache[3], null);
         }

         this.frontSprites = RPGGame.loadSprites(302, false, GameCanvas.sheetCache[3], null);
         this.spriteSet = 13;
      } else if(type == 2) {
         this.frontSprites = RPGGame.loadSprites(401, false, GameCanvas.sheetCache[0], null);
         this.backSprites = RPGGame.loadSprites(402, false, GameCanvas.sheetCache[0], null);
         this.spriteSet = 20;
      }

      if(!this.hasOverlay) {
         this.race = type;
      }

      this.tileX = mapTileX;
      this.tileY = mapTileY;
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
      this.tileSize = tileSize;
      this.size = size;
      this.scaledSize = this.size * this.tileSize;
      this.halfSize = this.size * this.tileSize >> 1;
      this.maxHp = this.power * 10;
      this.hp = this.maxHp;
      this.level = level;
      this.baseWait = this.tileSize;
      this.moveTimer = this.baseWait;
      this.homeIndex = homeIndex;
      this.group = group;
      this.targetIndex = -1;
      this.lastTarget = this.homeIndex;
      this.side = side;
      if(this.side != Player.tickCounter) {
         if(RPGGame.difficulty == 1) {
            this.maxHp >>= 1;
            this.hp = this.maxHp;
         } else if(RPGGame.difficulty == 0) {
            this.maxHp -= this.maxHp / 3;
            this.hp = this.maxHp;
         }
      }

      if(kind == 10) {
         this.mode = 100;
      }

      this.kind = kind;
      if(this.hasOverlay) {
         this.frameOffset = 16;
         this.variant = GameCanvas.random(2) - 1;
      } else {
         this.variant = GameCanvas.random(4) - 1;
         if(this.race == 0) {
            this.frameOffset = 4;
         } else if(this.race == 2) {
            this.frameOffset = 0;
         } else if(this.race == 3) {
            this.frameOffset = 8;
         } else if(this.race == 1) {
            this.frameOffset = 12;
         }
      }

   }

   private void startPath(int pathMode) {
      if(this.mode == 0) {
         this.path = GameCanvas.findPath(this.tileX, this.tileY, pathMode);
         if(this.path != null) {
            this.pathEnd = this.path[this.path.length - 1];
            this.nextTile = -1;
            this.mode = 1;
            this.moveState = 4;
            return;
         }
      } else if(this.moveTimer > 0) {
         this.advancePath();
         return;
      }

      this.finishMove();
   }

   public final void update() {
      this.kill(false);
      if(this.mode == 100 || Player.phase == 100) {
         if(Player.phase == 100) {
            this.endTurn();
         }

         this.turnDone = 1;
      } else {
         this.findNearestTarget();
         if(GameCanvas.mapId == 9 && this.targetTerrain == 1 && this.side == Player.tickCounter || this.side != Player.tickCounter || GameCanvas.mapId != 9) {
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

   private void chooseAction() {
      if(this.mode != 2 || this.targetIndex == this.spriteSet && GameCanvas.pathMode == -1) {
         if(this.isAdjacent()) {
            this.targetIndex = this.homeIndex;
            this.lastTarget = this.homeIndex;
         } else if(this.tileY == this.targetY) {
            if(GameCanvas.findFreeTile(this.tileX, this.targetX, this.targetY, true, false) == -1) {
               if(GameCanvas.pathMode == -1) {
                  this.frontSprites[this.frame].finished = true;
                  this.backSprites[this.frame].finished = true;
                  if(this.tileX > this.targetX) {
                     if(this.race == 2) {
                        BattleController.startMove(0, this.tileX, this.tileY, this.targetX, 1, false);
                     } else {
                        BattleController.startMove(0, this.tileX, this.tileY, this.targetX, this.race, false);
                     }
                  } else if(this.race == 2) {
                     BattleController.startMove(2, this.tileX, this.tileY, this.targetX, 1, false);
                  } else {
                     BattleController.startMove(2, this.tileX, this.tileY, this.targetX, this.race, false);
                  }

                  if(this.mode != 2) {
                     if(this.race != 2) {
                        if(this.race == 0) {
                           ;
                        }

                        GameCanvas.useSelectedCell = true;
                     } else {
                        BattleController.pendingMove = true;
                     }
                  }
               }

               this.targetIndex = this.spriteSet;
               this.lastTarget = this.spriteSet;
            }
         } else if(this.tileX == this.targetX && GameCanvas.findFreeTile(this.tileY, this.targetY, this.targetX, false, false) == -1) {
            if(GameCanvas.pathMode == -1) {
               this.frontSprites[this.frame].finished = true;
               this.backSprites[this.frame].finished = true;
               if(this.tileY < this.targetY) {
                  if(this.race == 2) {
                     BattleController.startMove(3, this.tileX, this.tileY, this.targetY, 1, false);
                  } else {
                     BattleController.startMove(3, this.tileX, this.tileY, this.targetY, this.race, false);
                  }
               } else if(this.race == 2) {
                  BattleController.startMove(1, this.tileX, this.tileY, this.targetY, 1, false);
               } else {
                  BattleController.startMove(1, this.tileX, this.tileY, this.targetY, this.race, false);
               }

               if(this.mode != 2) {
                  if(this.race != 2) {
                     if(this.race == 0) {
                        ;
                     }

                     GameCanvas.useSelectedCell = true;
                  } else {
                     BattleController.pendingMove = true;
                  }
               }
            }

            this.targetIndex = this.spriteSet;
            this.lastTarget = this.spriteSet;
         }
      }

      if(this.targetIndex != -1) {
         this.processTurn();
      } else {
         int pathMode = this.targetX | this.targetY << 8;
         this.startPath(pathMode);
      }

   }

   public final void render(Graphics graphics) {
      if(this.mode == 100 && this.textTimer == -1) {
         GameCanvas.followingUnit = false;
      } else {
         if(GameCanvas.inLevel) {
            this.assignFrame(false);
         }

         if(this.mode == 100) {
            if(this.textTimer >= 20 || this.kind != 0) {
               this.needsRedraw = false;
               this.textTimer = -1;
               GameCanvas.drawTile(this.tileX, this.tileY, true);
               GameCanvas.drawTile(this.tileX + 1, this.tileY, true);
               GameCanvas.drawTile(this.tileX + 2, this.tileY, true);
               this.renderDead(graphics);
            }
         } else {
            if(GameCanvas.gameState > 1) {
               this.frontSprites[this.frame].animating = false;
               this.backSprites[this.frame].animating = false;
            }

            if(this.hasOverlay) {
               this.backSprites[this.overlayIndex].frameDelay = 1;
               this.frontSprites[this.frame].frameDelay = 1;
               this.backSprites[this.overlayIndex].draw(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics);
               if(this.moveState != 3 && this.moveState != 5 && this.moveState != 8) {
                  this.frontSprites[this.frame].draw(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics);
               } else {
                  this.frontSprites[this.frame].drawFrame(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics, 3);
               }
            } else {
               this.frontSprites[this.frame].frameDelay = 1;
               this.backSprites[this.frame].frameDelay = 1;
               if(this.moveState != 3 && this.moveState != 5 && this.moveState != 8) {
                  this.backSprites[this.frame].draw(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics);
                  this.frontSprites[this.frame].draw(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics);
               } else {
                  this.backSprites[this.frame].drawFrame(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics, 3);
                  this.frontSprites[this.frame].drawFrame(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics, 3);
               }
            }

         }
      }
   }

   public final void drawDamageText() {
      if(this.damageText == null || this.mode == 100) {
         return;
      }

      RPGGame.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.prevX == this.pixelX && this.prevY == this.pixelY || Math.abs(this.pixelY - this.textY) <= 6) {
         GameCanvas.font.drawString(RPGGame.screenGraphics, this.damageText, this.prevX - GameCanvas.x + 3, this.textY - GameCanvas.y - 5 + 0, 20);
         GameCanvas.followingUnit = true;
         --this.textY;
         if(Math.abs(this.pixelY - this.textY) > 13) {
            this.textY = 0;
            this.damageText = null;
            GameCanvas.followingUnit = false;
         }
      } else {
         this.prevX = this.pixelX;
         this.prevY = this.pixelY;
         this.textY = 0;
         this.damageText = null;
         GameCanvas.gameState = 1;
         GameCanvas.needsRepaint = true;
         GameCanvas.followingUnit = false;
      }
   }

   public final void renderDead(Graphics graphics) {
      if(this.mode != 100 || this.kind == 10) {
         return;
      }

      GameCanvas.effectSprites[this.frameOffset + this.variant].draw(this.pixelX - GameCanvas.x, this.pixelY - GameCanvas.y, graphics);
   }

   public final void drawDeathLabel() {
      if((this.mode != 100 || this.textTimer == -1 || this.side == Player.tickCounter) && !this.needsRedraw) {
         return;
      }

      if(this.textTimer < 20 && this.kind == 0) {
         if(this.nameLabel == null) {
            this.nameLabel = (new StringBuffer()).append(GameCanvas.intToString(GameCanvas.computeDamage(this.level, this.race, this.size))).append(" ").append(GameCanvas.menuStrings[5]).toString();
         }

         RPGGame.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if(Font2.showBounds) {
            RPGGame.screenGraphics.setColor(128, 255, 128);
            RPGGame.screenGraphics.fillRect(this.labelX - GameCanvas.x - 2, this.labelY - GameCanvas.y - 2, GameCanvas.font.stringWidth(this.nameLabel) + 4, GameCanvas.font.height() + 4);
            RPGGame.screenGraphics.setColor(0);
         }

         GameCanvas.font.drawString(RPGGame.screenGraphics, this.nameLabel, this.labelX - GameCanvas.x - 1, this.labelY - GameCanvas.y, 20);
         RPGGame.pause(25L);
         ++this.textTimer;
      } else {
         this.textTimer = -1;
         int tileX = this.labelX / 16;
         int tileY = this.labelY / 16;
         GameCanvas.drawTile(tileX, tileY, true);
         GameCanvas.drawTile(tileX + 1, tileY, true);
         GameCanvas.drawTile(tileX + 2, tileY, true);
         this.labelX = this.pixelX;
         this.labelY = this.pixelY;
         this.needsRedraw = false;
         GameCanvas.followingUnit = false;
      }

   }

   public final void endTurn() {
      if(this.savedMove >= 0 && this.savedFrame >= 0) {
         this.moveState = this.savedMove;
         this.frame = this.savedFrame;
      }

      this.frontSprites[this.frame].animating = false;
      this.backSprites[this.frame].animating = false;
      this.savedMove = -1;
      this.savedFrame = -1;
      GameCanvas.useSelectedCell = false;
      BattleController.resetMoveState();
      this.finishMove();
   }

   public final void finishMove() {
      GameCanvas.units[GameCanvas.focusUnit].textY = 0;
      GameCanvas.units[GameCanvas.focusUnit].damageText = null;
      GameCanvas.followingUnit = false;
      if(GameCanvas.gameState == 0 || GameCanvas.gameState == 1) {
         GameCanvas.gameState = 1;
         GameCanvas.needsRepaint = true;
      }

      this.prevX = this.pixelX;
      this.prevY = this.pixelY;
      this.moveTimer = this.baseWait;
      if(this.mode != 100) {
         this.mode = 0;
      }

      this.pathStep = 0;
      this.turnDone = 1;
      this.nextTile = -1;
      this.targetIndex = -1;
      if(this.lockTimer == 0) {
         if(this.waitStatus <= 0) {
            this.lockTimer = -1;
            this.waitStatus = -1;
         }

         if(this.waitStatus != -1) {
            --this.waitStatus;
         }
      }

      if(this.race == 0) {
         if(this.tileX + 1 < GameCanvas.mapWidth) {
            GameCanvas.drawTile(this.tileX + 1, this.tileY, true);
         }

         if(this.tileX > 0 && this.tileY > 0) {
            GameCanvas.drawTile(this.tileX - 1, this.tileY - 1, true);
         }

         if(this.tileX + 1 < GameCanvas.mapWidth && this.tileY > 0) {
            GameCanvas.drawTile(this.tileX + 1, this.tileY - 1, true);
         }
      }

      if(this.tileY == Player.tileY && this.tileX < Player.tileX && this.frame == 12 && this.race == 3 && this.isAdjacent()) {
         this.frame = 13;
      }

      this.frontSprites[this.frame].animating = false;
      if(!this.hasOverlay) {
         this.backSprites[this.frame].animating = false;
      }

   }

   private boolean isNearPlayer() {
      return Math.abs(this.tileX - Player.tileX) <= this.sightRange && Math.abs(this.tileY - Player.tileY) <= this.sightRange;
   }

   private void assignFrame(boolean force) {
      if(this.mode == 0 || force) {
         int direction = this.getDirection();
         int arrowFrame = BattleController.getArrowFrame(direction, this.race, this.lastTarget);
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

   private void stepMovement() {
      if(this.moveState == 2 || this.moveState == 3) {
         if(this.moveState == 3) {
            this.pixelX += this.moveSpeed;
         } else {
            this.pixelX -= this.moveSpeed;
         }

         if(this.pixelX == (this.nextTile & 255) * 16) {
            if(GameCanvas.inLevel) {
               --this.moveTimer;
            }

            if(this.moveState == 2) {
               this.moveState = 4;
               if(this.moveTimer <= 1 && GameCanvas.inLevel || !GameCanvas.inLevel && this.nextTile == this.pathEnd) {
                  this.frame = 5;
               }
            } else {
               this.moveState = 5;
               if(this.moveTimer <= 1 && GameCanvas.inLevel || !GameCanvas.inLevel && this.nextTile == this.pathEnd) {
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
            if(GameCanvas.inLevel) {
               --this.moveTimer;
            }

            if(this.moveTimer <= 1 && GameCanvas.inLevel || !GameCanvas.inLevel && this.nextTile == this.pathEnd) {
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

   public final void advancePath() {
      if(this.moveState != 4 && this.moveState != 5) {
         this.terrain = GameCanvas.mapTiles[this.tileX][this.tileY] >> 16 & 63;
         this.stepMovement();
         this.frontSprites[this.frame].animating = true;
         this.backSprites[this.frame].animating = true;
      } else if(this.nextTile == this.pathEnd) {
         this.mode = 0;
         this.pathStep = 0;
      } else {
         this.nextTile = this.path[this.pathStep];
         ++this.pathStep;
         if(GameCanvas.inLevel) {
            GameCanvas.mapTiles[this.tileX][this.tileY] |= 8388608;
         }

         // bit 8 marks a horizontal step; the low byte holds the new column or row
         if((this.nextTile & 256) != 0) {
            if((this.nextTile & 255) < this.tileX) {
               if(GameCanvas.inLevel) {
                  GameCanvas.mapTiles[this.tileX - 1][this.tileY] &= -8388609;
                  BattleController.showTileHint(this.tileX - 1, this.tileY, true);
               }

               this.moveState = 2;
               this.frame = 2;
            } else {
               if(GameCanvas.inLevel) {
                  GameCanvas.mapTiles[this.tileX + 1][this.tileY] &= -8388609;
                  BattleController.showTileHint(this.tileX + 1, this.tileY, true);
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

            if(GameCanvas.inLevel) {
               GameCanvas.mapTiles[this.tileX][this.tileY] |= 8388608;
            }
         } else {
            if((this.nextTile & 255) < this.tileY) {
               if(GameCanvas.inLevel) {
                  GameCanvas.mapTiles[this.tileX][this.tileY - 1] &= -8388609;
                  BattleController.showTileHint(this.tileX, this.tileY - 1, true);
               }

               this.moveState = 1;
               this.frame = 1;
            } else {
               if(GameCanvas.inLevel) {
                  GameCanvas.mapTiles[this.tileX][this.tileY + 1] &= -8388609;
                  BattleController.showTileHint(this.tileX, this.tileY + 1, true);
               }

               this.moveState = 0;
               this.frame = 0;
            }

            if(GameCanvas.inLevel) {
               GameCanvas.mapTiles[this.tileX][this.tileY] |= 8388608;
            }
         }
      }

      this.overlayIndex = this.frame;
   }

   public final void tick() {
      if(!GameCanvas.inLevel && this.mode != 100) {
         if(GameCanvas.mapId == 0 && !GameCanvas.inLevel && this.side != Player.tickCounter && this.isNearPlayer()) {
            if(Player.tileX == Player.targetX && Player.tileY == Player.targetY) {
               GameCanvas.handleWaitCommand("B1");
            }

         } else {
            if(this.terrain == 0) {
               this.terrain = GameCanvas.mapTiles[this.tileX][this.tileY] >> 16 & 63;
            }

            this.tickIdle();
            if(this.mode == 1) {
               this.advancePath();
            }

         }
      }
   }

   private boolean isBlocked() {
      return this.hasOverlay && this.frontSprites[this.frame].finished?true:(this.frontSprites[this.frame].finished && this.backSprites[this.frame].finished);
   }

   public final void takeDamage(int damage) {
      this.hp -= damage;
      this.damageText = "-";
      this.damageText = (new StringBuffer()).append(this.damageText).append(GameCanvas.intToString(damage)).toString();
      this.textY = this.prevY - 5;
      GameCanvas.followingUnit = true;
   }

   private void processTurn() {
      int i = 0;
      this.frontSprites[this.frame].animating = true;
      this.backSprites[this.frame].animating = true;
      if(this.mode == 2 && GameCanvas.useSelectedCell && this.frontSprites[this.frame].finished) {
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
         if(this.isBlocked()) {
            i = BattleController.getDefense(this.targetIndex, this.tileSize, this.size);
            if(this.mode == 2) {
               int loadedIndex = GameCanvas.findUnitAt(this.tileX, this.tileY);
               if(loadedIndex != -1) {
                  if(this.targetIndex != this.spriteSet) {
                     GameCanvas.attackUnit(loadedIndex, false);
                  }

                  BattleController.isLoaded = false;
                  RPGGame.pendingFrames = 0;
                  if(!GameCanvas.inLevel) {
                     return;
                  }
               }
            }

            if(this.savedMode != -1) {
               this.mode = this.savedMode;
            }

            if(GameCanvas.pathMode != -1) {
               if(this.race != 2) {
                  if(this.race == 0) {
                     ;
                  }

                  GameCanvas.useSelectedCell = true;
               } else {
                  BattleController.pendingMove = true;
                  this.frontSprites[this.frame].animating = true;
                  this.backSprites[this.frame].animating = true;
                  this.frontSprites[this.frame].finished = false;
                  this.backSprites[this.frame].finished = false;
               }
            }
         } else if(this.lastTarget == this.spriteSet) {
            if(this.race != 2) {
               if(this.race == 0) {
                  ;
               }
            } else if(!BattleController.isLoaded) {
               BattleController.isLoaded = true;
               BattleController.playEvent(this.lastTarget, 2);
            }
         }

         if(this.moveTimer >= 0) {
            this.moveTimer -= i;
            if(this.mode == 2) {
               return;
            }

            if(this.moveTimer < 0) {
               if(BattleController.pendingMove) {
                  this.frontSprites[this.frame].finished = true;
                  this.backSprites[this.frame].finished = true;
               }

               if(this.savedFrame != -1) {
                  this.frame = this.savedFrame;
               }

               if(GameCanvas.inLevel) {
                  this.turnAround();
               }

               this.moveTimer = 0;
               GameCanvas.useSelectedCell = false;
               BattleController.resetMoveState();
               this.endTurn();
               return;
            }

            RPGGame.pendingFrames = 0;
            this.savedMode = this.mode;
            this.mode = 2;
            this.moveState = 7;
            if(this.tileX == this.targetX && this.tileY <= this.targetY - 1) {
               this.savedMove = 6;
               this.savedFrame = 3;
               if(this.race == 1) {
                  if(this.targetIndex == this.homeIndex) {
                     this.frame = 6;
                  } else {
                     this.frame = 10;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getTypeIndex(this.targetIndex) == 0) {
                     this.frame = 6;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 1) {
                     this.frame = 10;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 2) {
                     this.frame = 14;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.targetIndex == this.homeIndex) {
                        this.frame = BattleController.getArrowFrame(0, this.race, this.targetIndex);
                     } else {
                        this.frame = 24;
                     }
                  }
               } else if(this.targetIndex == this.homeIndex) {
                  this.frame = 10;
               } else {
                  this.frame = 6;
               }

               this.overlayIndex = this.frame;
            } else if(this.tileX == this.targetX && this.tileY >= this.targetY + 1) {
               this.savedMove = 6;
               this.savedFrame = 4;
               if(this.race == 1) {
                  if(this.targetIndex == this.homeIndex) {
                     this.frame = 7;
                  } else {
                     this.frame = 11;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getTypeIndex(this.targetIndex) == 0) {
                     this.frame = 7;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 1) {
                     this.frame = 11;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 2) {
                     this.frame = 15;
                  }
               }

               if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.targetIndex == this.homeIndex) {
                        this.frame = BattleController.getArrowFrame(2, this.race, this.targetIndex);
                     } else {
                        this.frame = 25;
                     }
                  }
               } else if(this.targetIndex == this.homeIndex) {
                  this.frame = 11;
               } else {
                  this.frame = 7;
               }

               this.overlayIndex = this.frame;
            } else if(this.tileX >= this.targetX + 1 && this.tileY == this.targetY) {
               this.savedMove = 6;
               this.savedFrame = 5;
               if(this.race == 1) {
                  if(this.targetIndex == this.homeIndex) {
                     this.frame = 8;
                  } else {
                     this.frame = 12;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getTypeIndex(this.targetIndex) == 0) {
                     this.frame = 8;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 1) {
                     this.frame = 12;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 2) {
                     this.frame = 16;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.targetIndex == this.homeIndex) {
                        this.frame = BattleController.getArrowFrame(3, this.race, this.targetIndex);
                     } else {
                        this.frame = 26;
                     }
                  }
               } else if(this.targetIndex == this.homeIndex) {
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
                  if(this.targetIndex == this.homeIndex) {
                     this.frame = 9;
                  } else {
                     this.frame = 13;
                  }
               } else if(this.race == 0) {
                  if(BattleController.getTypeIndex(this.targetIndex) == 0) {
                     this.frame = 9;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 1) {
                     this.frame = 13;
                  } else if(BattleController.getTypeIndex(this.targetIndex) == 2) {
                     this.frame = 17;
                  }
               } else if(this.race != 3 && this.race != 6) {
                  if(this.race == 2) {
                     if(this.targetIndex == this.homeIndex) {
                        this.frame = BattleController.getArrowFrame(1, this.race, this.targetIndex);
                     } else {
                        this.frame = 27;
                     }
                  }
               } else if(this.targetIndex == this.homeIndex) {
                  this.frame = 13;
               } else {
                  this.frame = 9;
               }

               this.overlayIndex = this.frame;
            }

            this.frontSprites[this.frame].frame = 0;
            this.backSprites[this.frame].frame = 0;
         } else if(this.isBlocked()) {
            this.endTurn();
         }

      }
   }

   private void turnAround() {
      if(this.frame >= 0 && this.frame <= 3) {
         this.frame += 3;
      } else if(this.frame == 14) {
         this.frame = 15;
      } else if(this.frame == 19) {
         this.frame = 18;
      }

   }

   private void tickIdle() {
      ++this.idleCounter;
      if(this.idleCounter >= this.idleDelay) {
         this.idleDelay = 0;
         this.idleCounter = 0;
         if(this.mode == 0) {
            int idleRoll = GameCanvas.random(100);
            if(idleRoll < 50) {
               this.idleDelay = idleRoll;
               this.mode = 0;
            } else {
               idleRoll = GameCanvas.random(5);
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
                     idleRoll = GameCanvas.random(this.roamTiles.length);
                     idleRoll = this.roamTiles[idleRoll - 1];
                     if((idleRoll & 255) != this.tileX || (idleRoll >> 8 & 255) != this.tileY) {
                        found = true;
                     } else if(this.roamTiles.length == 1) {
                        break;
                     }
                  }

                  this.path = GameCanvas.findPath(this.tileX, this.tileY, idleRoll);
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

   public final void kill(boolean force) {
      if(this.hp > 0 || this.mode == 100) {
         return;
      }

      this.terrain = GameCanvas.mapTiles[this.tileX][this.tileY] >> 16 & 63;
      if(this.side != Player.tickCounter) {
         this.needsRedraw = true;
         this.labelX = this.pixelX;
         this.labelY = this.pixelY;
         GameCanvas.followingUnit = true;
         Player.pendingScore += GameCanvas.computeDamage(this.level, this.race, this.size);
         if(!force) {
            Player.update();
         }
      }

      if(force && this.side == Player.tickCounter) {
         GameCanvas.menuDirty = true;
         GameCanvas.runCommandList("S38|h");
         GameCanvas.resetUnits();
         Player.spare = 1;
         Player.flag = 0;
         GameCanvas.refreshSound();
         GameCanvas.playSfxMode(40, 1);
      }

      GameCanvas.mapTiles[this.tileX][this.tileY] |= 8388608;
      this.mode = 100;
      if(Player.spare == 0) {
         GameCanvas.runCommandList(this.deathSound);
      }

   }

   private boolean isTargetDead() {
      if(Player.phase == 100) {
         return true;
      }

      if(this.targetX == Player.tileX && this.targetY == Player.tileY) {
         return false;
      }

      int unitIndex = GameCanvas.findUnitAt(this.targetX, this.targetY);
      return unitIndex == -1?true:(GameCanvas.units[unitIndex].mode == 100?true:false);
   }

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

   private void findNearestTarget() {
      if(this.mode != 0) {
         return;
      }

      int[] bestPath = null;
      if(this.side != Player.tickCounter) {
         this.targetX = Player.tileX;
         this.targetY = Player.tileY;
         int pathMode = Player.tileX | Player.tileY << 8;
         bestPath = GameCanvas.findPath(this.tileX, this.tileY, pathMode);
         if(bestPath != null && (GameCanvas.mapId == 4 || GameCanvas.mapId == 6)) {
            return;
         }
      }

      int distance;
      if(bestPath == null) {
         distance = 1000;
      } else {
         distance = bestPath.length;
      }

      for(int unitIndex = 0; unitIndex < GameCanvas.units.length; ++unitIndex) {
         if(GameCanvas.units[unitIndex].mode != 100 && this.side != GameCanvas.units[unitIndex].side) {
            int pathMode = GameCanvas.units[unitIndex].tileX | GameCanvas.units[unitIndex].tileY << 8;
            int[] candidatePath = GameCanvas.findPath(this.tileX, this.tileY, pathMode);
            if(candidatePath != null && distance > candidatePath.length) {
               distance = candidatePath.length;
               this.targetX = GameCanvas.units[unitIndex].tileX;
               this.targetY = GameCanvas.units[unitIndex].tileY;
               this.targetTerrain = GameCanvas.mapTiles[this.targetX][this.targetY] >> 16 & 63;
            }
         }
      }

   }

   private boolean isAdjacent() {
      return Math.abs(this.tileX - this.targetX) <= 1 && Math.abs(this.tileY - this.targetY) <= 1 && (this.tileX != this.targetX - 1 || this.tileY != this.targetY - 1) && (this.tileX != this.targetX + 1 || this.tileY != this.targetY - 1) && (this.tileX != this.targetX - 1 || this.tileY != this.targetY + 1) && (this.tileX != this.targetX + 1 || this.tileY != this.targetY + 1)?true:false;
   }
}
