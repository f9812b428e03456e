public final class MapScreen extends GameBase {
   private Chooser menu;
   private BattleScreen dialog;
   private int x;
   private int mapHeight;
   private boolean mapDirty;
   private byte[][] tileRows;
   private byte[] tileBuffer2 = new byte[7920];
   private byte[][] spriteData;
   private int[] position;
   private static Sprite currentSprite;
   private int cursor;
   private int cursorX = 37;
   private int cursorY = 53;
   private int counter;
   private int savedCount;
   private int markFinished;
   private int bufferX;
   private int boxX;
   private int pulseCount = 0;
   private int lastAction;
   private boolean needsRedraw2 = false;
   private int walkState = 4;
   private int modeTimer;
   private int animFrame;
   private int objectCount;
   private int[] costs;
   private int[] objectX;
   private int[] objectY;
   private int[] entityState;
   private int[] objectRangeCopy;
   private int[] objectSize;
   private int[] entityKind;
   private int[] entityColor;
   private int[] frames;
   private int[] objectFlag;
   private int[] counters;
   private int[] entityFrame;
   private int[] objectOriginX;
   private int[] objectOriginY;
   private int[] objectPrevX;
   private int[] objectPrevY;
   private int[] cooldowns;
   private int[] entityScale;
   private int[] objectVariant;
   private int[] moveStep;
   private int[] blockedX;
   private int[] blockedY;
   private static byte[] trapTiles;
   private static byte[] ownerTable;
   private static byte[] countTable;
   private byte[] exitTarget;
   private static int layerCount;
   private int alertState;
   private int dialogState;
   private int dialogPhase;
   private boolean continueFlag;
   private boolean keepMenu;
   private boolean autoWalk;
   private boolean moved;
   private boolean justEntered;
   private boolean introDone;
   private boolean endingFlag;
   private int activeSprite = -1;
   private int lastSelection = 0;
   private int randomSeed;
   private boolean pathPending;
   private boolean lostRound;
   private boolean keyCheck;
   private boolean freezeInput;
   private int moveSteps = 0;
   private int moveAmount = 0;
   private int cursorAnchorX;
   private int cursorAnchorY;
   private int moveSpeed = 4;
   private int facing = 0;
   private static boolean stairsEnabled;
   private int waitCounter;
   private static int pendingSound;
   private byte[] dataBlock;
   private int scriptPos;
   private byte[][] hints;
   private int scriptIndex;
   private int cursorOffsetY;

   /**
    * Runs one tick of the script interpreter. Ops that set keepMenu run back to back in the same
    * tick, and any other op ends the tick. When continueFlag comes out false, the same op runs
    * again next tick and handleInput does not fetch a new one.
    */
   private void updateState() {
      if(this.isTransitioning()) {
         return;
      }
      do {
         this.keepMenu = false;
         if(this.continueFlag) {
            this.handleInput();
         }
         // continueFlag is set true before each op, so an op that throws counts as finished and
         // its exception is dropped.
         try {
            this.continueFlag = true;
            switch(this.dialogState) {
               case 0:
                  this.continueFlag = true;
                  break;
               case 1: {
                  boolean done;
                  switch(this.dialogPhase) {
                     case 0:
                        // The wait length is read only on entry, and a zero is raised to 1.
                        this.waitCounter = this.readUnsignedShort();
                        if(this.waitCounter <= 0) {
                           this.waitCounter = 1;
                        }
                        this.dialogPhase = 1;
                        // falls through
                     case 1:
                        // A wait of N reports done on tick N+1. With N = 2 the counter goes 2, 1,
                        // 0 and the third tick finishes.
                        if(this.waitCounter <= 0) {
                           done = true;
                           break;
                        }
                        this.waitCounter--;
                        // falls through
                     default:
                        done = false;
                        break;
                  }
                  this.continueFlag = done;
                  break;
               }
               case 2: {
                  boolean done = false;
                  switch(this.dialogPhase) {
                     case 0: {
                        // pick the target cell from the step direction, wrapping at the map edges
                        switch(this.readByte()) {
                           // Direction 0 raises Y, 1 lowers X, 2 lowers Y and 3 raises X. Only one
                           // axis is written, so the other relies on cursorX and cursorY still
                           // matching the player's cell.
                           case 0:
                              this.cursorY = this.position[1] + 1;
                              if(this.mapHeight <= this.cursorY) {
                                 this.cursorY = 0;
                              }
                              this.position[2] = 0;
                              this.facing = 0;
                              break;
                           case 1:
                              this.cursorX = this.position[0] - 1;
                              if(this.cursorX < 0) {
                                 this.cursorX = this.x - 1;
                              }
                              this.position[2] = 1;
                              this.facing = 1;
                              break;
                           case 2:
                              this.cursorY = this.position[1] - 1;
                              if(this.cursorY < 0) {
                                 this.cursorY = this.mapHeight - 1;
                              }
                              this.position[2] = 2;
                              this.facing = 2;
                              break;
                           case 3:
                              this.cursorX = this.position[0] + 1;
                              if(this.x <= this.cursorX) {
                                 this.cursorX = 0;
                              }
                              this.position[2] = 3;
                              this.facing = 3;
                              break;
                           default:
                              break;
                        }

                        // Vehicle 1 is dropped as soon as a step leads onto a cell that is not a
                        // safe zone.
                        if(gameState.vehicle == 1 && !this.isSafeZone(this.cursorX, this.cursorY)) {
                           gameState.vehicle = 0;
                        }

                        // On map 0 in vehicle 2, heading for tiles 5 to 9, or tile 57 once flag 43
                        // is set, restores the return position and leaves the vehicle. After this,
                        // position refers to gameState.savedPosition itself, so later writes to
                        // position also change the saved position.
                        if(gameState.mapId == 0 && gameState.vehicle == 2 && (5 <= this.getTile(this.cursorX, this.cursorY) && this.getTile(this.cursorX, this.cursorY) <= 9 || gameState.flags[43] && this.getTile(this.cursorX, this.cursorY) == 57)) {
                           gameState.savedPosition[0] = gameState.returnPosition[0];
                           gameState.savedPosition[1] = gameState.returnPosition[1];
                           gameState.savedPosition[2] = gameState.returnPosition[2];
                           this.position = gameState.savedPosition;
                           gameState.vehicle = 0;
                           playPendingSound();
                        }

                        this.moveSpeed = 4;
                        if(gameState.vehicle == 3) {
                           this.moveSpeed = 16;
                        }
                        if(gameState.vehicle == 2) {
                           this.moveSpeed = 8;
                        }
                        // This check comes last, so off map 0 it overrides the vehicle speeds.
                        if(settings[1] == 1 && gameState.mapId != 0) {
                           this.moveSpeed = 8;
                        }

                        // Speed 4 gives moveAmount 2 over 4 ticks, speed 8 gives 4 over 2 ticks,
                        // and speed 16 gives 8 over 1 tick.
                        this.moveAmount = (this.moveSpeed << 3) / 16;
                        this.moveSteps = 16 / this.moveSpeed;
                        this.cursorAnchorX = this.position[0];
                        this.cursorAnchorY = this.position[1];

                        boolean canMove;
                        if(this.isPassable(this.cursorX, this.cursorY)) {
                           canMove = true;
                           // entities at the target cell may block the step or be set in motion
                           for(int index = 0; index < this.objectCount; ++index) {
                              // Entities with a zero cost never block or get pushed.
                              if(this.costs[index] == 0) {
                                 continue;
                              }
                              boolean touched = false;
                              if(this.cursorX == this.objectOriginX[index] && this.cursorY == this.objectOriginY[index]) {
                                 // The touched flag keeps each entity's cooldown from growing by
                                 // more than 2 per step attempt.
                                 this.cooldowns[index] += 2;
                                 touched = true;
                                 // Entering an entity's origin is allowed when the entity finishes
                                 // its own move no later than the player. With entityScale 8 and
                                 // moveStep 4 it needs 2 ticks, while the player at speed 4 from
                                 // cursor 0 needs 4, so 2 <= 4 and the loop moves on.
                                 if(this.moveStep[index] != 0 && (16 - this.entityScale[index]) / this.moveStep[index] <= (16 - this.cursor) / this.moveSpeed) {
                                    continue;
                                 }
                              }

                              if(this.cursorX == this.objectX[index] && this.cursorY == this.objectY[index]) {
                                 if(!touched) {
                                    this.cooldowns[index] += 2;
                                    touched = true;
                                 }
                                 // An entity with variant 0 or below blocks its current cell.
                                 if(this.objectVariant[index] <= 0) {
                                    canMove = false;
                                    break;
                                 }
                                 // For positive steps, 16 / moveStep exceeds 15 only when moveStep
                                 // is 1. A step of 0 or 1 sets the entity moving, and the player
                                 // still waits if faster than it. Any other step falls through to
                                 // the previous-cell check.
                                 if(this.moveStep[index] == 0 || 15 < 16 / this.moveStep[index]) {
                                    this.activateEntity(index, 2);
                                    if(this.moveSpeed > this.moveStep[index]) {
                                       canMove = false;
                                    }
                                    break;
                                 }
                              }

                              // The cell an entity has just left always blocks and sets the entity
                              // moving.
                              if(this.cursorX == this.objectPrevX[index] && this.cursorY == this.objectPrevY[index]) {
                                 if(!touched) {
                                    this.cooldowns[index] += 2;
                                 }
                                 this.activateEntity(index, 2);
                                 canMove = false;
                                 break;
                              }
                           }
                        } else {
                           canMove = false;
                        }

                        // A blocked step puts the cursor back and ends the op at once, but the new
                        // facing stays.
                        if(!canMove) {
                           this.cursorY = this.position[1];
                           this.cursorX = this.position[0];
                           this.cursor = 0;
                           this.moveSteps = 0;
                           done = true;
                           if(this.isSafeZone(this.position[0], this.position[1])) {
                              ensureStarted();
                           }
                           break;
                        }

                        // Off map 0, a 13 tile becomes 14 before the move, so the stair checks on
                        // arrival see 14.
                        if(gameState.mapId != 0 && this.getTile(this.cursorX, this.cursorY) == 13) {
                           this.setTile(this.cursorX, this.cursorY, 14);
                           this.handleTap(this.cursorX, this.cursorY);
                           if(stairsEnabled) {
                              playSound(1, 3);
                           }
                        }

                        this.dialogPhase = 1;
                     }
                     // falls through
                     case 1:
                        // This runs once per tick, and the cell changes only when the offset
                        // reaches 16.
                        this.cursor += this.moveSpeed;
                        if(16 <= this.cursor) {
                           if(stairsEnabled) {
                              // Arriving on a 13 or 14 tile with stairState 0 switches floors. The
                              // check below then sees stairState 1 and switches back if the cell
                              // above is also a stair tile.
                              if((this.getTile(this.cursorX, this.cursorY) == 13 || this.getTile(this.cursorX, this.cursorY) == 14) && gameState.stairState == 0) {
                                 gameState.stairState = 1;
                                 this.changeFloor();
                                 this.position[0] = this.cursorX;
                                 this.position[1] = this.cursorY;
                              }
                              int aboveY;
                              // The cell above the top row wraps to the bottom row.
                              if((aboveY = this.cursorY - 1) < 0) {
                                 aboveY = this.mapHeight - 1;
                              }
                              if((this.getTile(this.cursorX, aboveY) == 13 || this.getTile(this.cursorX, aboveY) == 14) && gameState.stairState == 1) {
                                 gameState.stairState = 0;
                                 this.changeFloor();
                              }
                           }

                           // Tile triggers do not fire for a step in direction 2.
                           if(this.facing != 2) {
                              this.triggerTile();
                           }

                           gameState.stepCount++;
                           // The step count stops at 999,999,999 instead of overflowing.
                           if(gameState.stepCount > 999999999) {
                              gameState.stepCount = 999999999;
                           }

                           // Coordinates are narrowed to short range before being stored.
                           this.position[0] = (short)this.cursorX;
                           this.position[1] = (short)this.cursorY;
                           this.cursor = 0;
                           this.moved = true;
                           this.justEntered = true;
                           done = true;
                           if(this.isSafeZone(this.position[0], this.position[1])) {
                              ensureStarted();
                           }
                           if(isSyncTile(this.position[0], this.position[1])) {
                              this.syncPosition();
                           }
                           // This reads the tile after position is updated, so currentTile is the
                           // arrival cell.
                           gameState.currentTile = (short)this.getTile(this.position[0], this.position[1]);
                        }
                        break;
                     default:
                        break;
                  }
                  this.continueFlag = done;
                  break;
               }
               case 4:
                  this.continueFlag = this.loadFacing();
                  break;
               case 6:
                  this.continueFlag = this.runLoadState();
                  break;
               case 7:
                  this.continueFlag = this.runInitState();
                  break;
               case 8:
                  this.continueFlag = this.executeArithmetic2();
                  break;
               case 9:
                  this.continueFlag = this.executeStore2();
                  break;
               case 10:
                  this.continueFlag = this.runTextState(false);
                  break;
               case 11:
                  this.continueFlag = this.executePushOp();
                  this.keepMenu = true;
                  break;
               case 12:
                  this.continueFlag = this.executeStore();
                  this.keepMenu = true;
                  break;
               case 13:
                  this.continueFlag = this.executeArithmetic();
                  this.keepMenu = true;
                  break;
               case 14:
                  this.continueFlag = this.readDelayIfSet();
                  this.keepMenu = true;
                  break;
               case 15:
                  this.continueFlag = this.begin();
                  this.keepMenu = true;
                  break;
               case 16:
                  this.continueFlag = this.storeDataLength();
                  this.keepMenu = true;
                  break;
               case 18:
                  this.restockUnit(this.readUnsignedByte());
                  this.keepMenu = true;
                  break;
               case 19:
                  this.deactivate(this.readUnsignedByte());
                  this.keepMenu = true;
                  break;
               case 20:
                  this.continueFlag = this.runCallA();
                  this.keepMenu = true;
                  break;
               case 21:
                  this.continueFlag = this.runCallB();
                  this.keepMenu = true;
                  break;
               case 22:
                  this.continueFlag = this.runEventCommand();
                  break;
               case 23:
                  this.continueFlag = this.readItemOp();
                  break;
               case 24:
                  this.continueFlag = this.readChoiceOp();
                  break;
               case 25:
                  // handleInput starts script 5 once it sees endingFlag and no earlier branch
                  // there applies.
                  startFade(14);
                  this.endingFlag = true;
                  this.continueFlag = true;
                  break;
               case 26:
                  this.continueFlag = this.runPartyCommand();
                  break;
               case 27:
                  this.continueFlag = this.runItemCommand();
                  break;
               case 28:
                  this.continueFlag = this.runFlagCommand();
                  break;
               case 29:
                  this.continueFlag = this.runMapCommand();
                  break;
               case 30:
                  this.continueFlag = this.runSoundCommand();
                  break;
               case 31:
                  this.continueFlag = this.runEffectCommand();
                  break;
               case 34:
                  this.continueFlag = this.runTextState(true);
                  break;
               default:
                  // An unknown op code returns the interpreter to idle state 0.
                  this.dialogState = 0;
                  this.continueFlag = true;
                  break;
            }
         } catch (Exception ignored) {
         }
      } while(this.keepMenu);
   }

   /**
    * Picks at most one action per tick in a fixed order: running script, one-shot flag events, the
    * entity being talked to, per-step effects, then keys. Each early return leaves the later
    * checks for a later tick.
    */
   private void handleInput() {
      if(this.hasScript()) {
         if(this.advanceOp()) {
            return;
         }

         // When a script stops, command labels are restored unless scriptIndex is 0 to 3.
         // needsRedraw2 skips exactly one restore.
         if((this.scriptIndex < 0 || this.scriptIndex > 3) && this.autoWalk && !this.isBusy() && (!gameState.flags[27] || gameState.party[0].classId >= 6)) {
            if(this.needsRedraw2) {
               this.needsRedraw2 = false;
            } else {
               setCommandLabels(-1, 154);
            }
         }

         this.dataBlock = null;
      }

      if(!this.autoWalk) {
         this.runStateMachine();
      } else if(gameState.flags[40] && !gameState.flags[25]) {
         this.loadScript(this.spriteData[9]);
      } else if(gameState.flags[42] && !gameState.flags[22]) {
         // Flag 22 is set before loading, so this event loads only once.
         gameState.flags[22] = true;
         this.loadScript(this.spriteData[5]);
      } else {
         if(gameState.flags[41] && !gameState.flags[39]) {
            switch(gameState.mapId) {
            case 9:
               // On map 9, only x 36 to 50 and y 4 to 18 gets script 26. Elsewhere script 7 runs
               // and unit 13 is restocked. Flag 39 makes the branch run once.
               if(35 < this.position[0] && this.position[0] < 51 && 3 < this.position[1] && this.position[1] < 19) {
                  this.loadScript(this.spriteData[26]);
                  break;
               }

               this.gotoScript(7);
               this.restockUnit(13);
               break;
            default:
               this.gotoScript(7);
            }

            gameState.flags[39] = true;
         } else if(gameState.flags[44] && !gameState.flags[26]) {
            this.loadScript(this.spriteData[34]);
         } else if(gameState.flags[27] && gameState.party[0].classId < 6) {
            // shift every party member's class id by 6 and reload their images
            for(int member = 0; member < 4; ++member) {
               gameState.party[member].classId += 6;
            }

            Controller[] party = gameState.party;
            // One archive open covers every member's image loads and is closed after the loop.
            Display.openArchive("ch", resources);

            for(int member = 0; member < party.length; ++member) {
               System.gc();
               short classId = party[member].classId;
               party[member].imageSlot = member;
               party[member].altImageSlot = member + 4;
               // Each class uses four consecutive image numbers. Class 7 uses 28 and 29 for the
               // main slot and 30 and 31 for the alternate slot at member + 4.
               loadCharacterImages(party[member].imageSlot, (classId << 2) + 0, (classId << 2) + 1);
               loadCharacterImages(party[member].altImageSlot, (classId << 2) + 2, (classId << 2) + 3);
            }

            Display.closeArchive();
            this.gotoScript(6);
         } else if(this.introDone) {
            // The random values go into hints[4] before script 4 starts.
            this.randomSeed = nextRandom();
            this.hints[4][4] = (byte)nextRandom();
            this.hints[4][3] = (byte)nextRandom();
            this.hints[4][2] = (byte)nextRandom();
            this.gotoScript(4);
         } else if(this.endingFlag) {
            this.gotoScript(5);
         } else if(this.activeSprite >= 0) {
            // Selection 0 runs the entity's script. Selection 1 comes after that script ends,
            // restores the state of entities with variant 0 or below and releases the entity.
            switch(this.lastSelection) {
            case 0:
               // turn the entity to face the player
               switch(this.position[2]) {
               // The entity faces the opposite way to the player: 0 pairs with 2 and 1 with 3.
               case 0:
                  this.entityState[this.activeSprite] = 2;
                  break;
               case 1:
                  this.entityState[this.activeSprite] = 3;
                  break;
               case 2:
                  this.entityState[this.activeSprite] = 0;
                  break;
               case 3:
                  this.entityState[this.activeSprite] = 1;
               }

               setCommandLabels(-1, -1);
               this.loadScript(this.spriteData[this.objectSize[this.activeSprite]]);
               this.lastSelection = 1;
               break;
            case 1:
               if(this.objectVariant[this.activeSprite] <= 0) {
                  this.entityState[this.activeSprite] = this.objectRangeCopy[this.activeSprite];
               }

               this.activeSprite = -1;
               this.lastSelection = 0;
            }

         } else {
            if(this.moved) {
               if(this.justEntered) {
                  this.justEntered = false;
                  // Returning here leaves moved set with justEntered already cleared, so the other
                  // per-step checks run on a later tick.
                  if(layerCount == 3 && this.getTile(this.position[0], this.position[1]) == 21) {
                     playSound(1, 12);
                     this.requestMode(6);
                     return;
                  }
               }

               this.moved = false;

               try {
                  // An exception in this check is ignored, and the step checks continue.
                  if(gameState.flags[34] && !gameState.flags[35] && gameState.mapId == 0 && gameState.savedPosition[0] == 153 && gameState.savedPosition[1] == 147) {
                     this.lastAction = -2;
                     this.nextScreen = 12;
                     this.dialogState = 0;
                     return;
                  }
               } catch (Exception ignored) {
               }

               // Exits do not fire in vehicle 3. exitTarget picks the spriteData script for each
               // exit cell.
               for(int exit = 0; exit < this.blockedX.length; ++exit) {
                  if(this.position[0] == this.blockedX[exit] && this.position[1] == this.blockedY[exit] && gameState.vehicle != 3) {
                     this.runExitScript(this.spriteData[this.exitTarget[exit]]);
                     return;
                  }
               }

               boolean hurt = false;
               if(gameState.vehicle == 0) {
                  for(int member = 0; member < gameState.party.length; ++member) {
                     // On foot, status bit 4 costs 1 hp per step but never takes hp below 1.
                     if((gameState.party[member].statusFlags & 4) != 0) {
                        gameState.party[member].hp--;
                        if(gameState.party[member].hp <= 0) {
                           gameState.party[member].hp = 1;
                        }

                        this.alertState = 2;
                        hurt = true;
                     }
                  }
               }

               if(this.checkWarpTile()) {
                  applyTileDamage();
                  hurt = true;
               }

               // The hurt effect does not return, so an encounter can still be rolled on the same
               // step.
               if(hurt) {
                  playSound(1, 6);
                  this.requestMode(8);
               }

               if(this.rollEncounter()) {
                  setCommandLabels(-1, -1);
                  this.nextScreen = 3;
                  this.dialogState = 0;
                  return;
               }
            }

            if(gameState.mapId == 0 && Display.isKeyHeld(1L)) {
               this.nextScreen = 14;
            } else if(this.walkState >= 5) {
               setCommandLabels(-2, -2);
               // When animation 6 finishes, the vehicle is dropped and walkState returns to 4.
               // Animations 5 and 7 return to walkState 0.
               if(currentSprite.playAnimation(this.walkState, this.modeTimer + 1)) {
                  this.modeTimer = 0;
                  setCommandLabels(-1, 154);
                  if(this.walkState == 6) {
                     playSound(0, pendingSound);
                     gameState.vehicle = 0;
                     this.walkState = 4;
                  } else if(this.walkState == 5 || this.walkState == 7) {
                     this.walkState = 0;
                  }
               }

            } else {
               if(this.walkState == 0) {
                  // In walkState 0, savedPosition follows the player every tick.
                  gameState.savedPosition[0] = this.position[0];
                  gameState.savedPosition[1] = this.position[1];
               }

               if(Display.isKeyPressed(16416L)) {
                  if(gameState.vehicle == 3) {
                     byte tile;
                     // Leaving vehicle 3 works only on tile 0 or tiles 10 to 14. Elsewhere
                     // animation 7 plays and the vehicle is kept. On success position refers to
                     // gameState.savedPosition again.
                     if((tile = this.getTile(this.position[0], this.position[1])) != 0 && (10 > tile || tile > 14)) {
                        this.walkState = 7;
                     } else {
                        gameState.savedPosition[0] = this.position[0];
                        gameState.savedPosition[1] = this.position[1];
                        gameState.savedPosition[2] = this.position[2];
                        this.position = gameState.savedPosition;
                        this.walkState = 6;
                     }

                     this.modeTimer = 0;
                     return;
                  }

                  int savedX = gameState.savedPosition[0];
                  int savedY = gameState.savedPosition[1];
                  // Boarding needs the flag check and the saved cell to equal the vehicle's cell.
                  // Afterwards position refers to gameState.vehiclePosition, so moving also moves
                  // the stored vehicle cell.
                  if(isFlag26Set() && savedX == gameState.vehiclePosition[0] && savedY == gameState.vehiclePosition[1]) {
                     this.position = gameState.vehiclePosition;
                     this.position[2] = 0;
                     gameState.vehicle = 3;
                     this.walkState = 5;
                     this.modeTimer = 0;
                     playPendingSound();
                     return;
                  }
               }

               // One press arms each kind of interaction once: entity, table entry, then tile 80.
               // pathPending clears only when a tick gets through all of them without returning.
               if(!this.pathPending && Display.isKeyPressed(16416L)) {
                  this.pathPending = true;
                  this.lostRound = true;
                  this.keyCheck = true;
                  this.freezeInput = true;
               }

               if(this.pathPending) {
                  // the cell in front of the player, wrapped at the map edges
                  int targetX = this.position[0];
                  int targetY = this.position[1];
                  if(this.position[2] == 0) {
                     ++targetY;
                  }

                  if(this.position[2] == 2) {
                     --targetY;
                  }

                  if(this.position[2] == 1) {
                     --targetX;
                  }

                  if(this.position[2] == 3) {
                     ++targetX;
                  }

                  // this.x serves as the row length and mapHeight as the column length, and one
                  // wrap is enough for a one-cell offset.
                  if(this.x - 1 < targetX) {
                     targetX -= this.x;
                  } else if(targetX < 0) {
                     targetX += this.x;
                  }

                  if(this.mapHeight - 1 < targetY) {
                     targetY -= this.mapHeight;
                  } else if(targetY < 0) {
                     targetY += this.mapHeight;
                  }

                  int entity;
                  if(this.lostRound && (entity = this.findEntityAt(targetX, targetY)) != -1) {
                     this.activateEntity(entity, 1);
                     this.lostRound = false;
                     this.freezeInput = false;
                     return;
                  }

                  if(this.keyCheck) {
                     int found = -1;

                     for(int entry = 0; entry < trapTiles.length; ++entry) {
                        // Table entries are signed bytes, so only map ids and coordinates from 0
                        // to 127 can match.
                        if(gameState.mapId == trapTiles[entry] && targetX == ownerTable[entry] && targetY == countTable[entry]) {
                           found = entry;
                           break;
                        }
                     }

                     if(found != -1) {
                        this.trySelect(found);
                        this.keyCheck = false;
                        return;
                     }
                  }

                  // Tile 80 starts script 9 only when layerCount is 1.
                  if(this.freezeInput && this.getTile(targetX, targetY) == 80 && layerCount == 1) {
                     this.gotoScript(9);
                     this.freezeInput = false;
                     return;
                  }

                  this.pathPending = false;
               }

               if(Display.isKeyPressed(1024L)) {
                  return;
               }

               if(!this.isBusy()) {
                  if(Display.isKeyPressed(8192L)) {
                     this.nextScreen = 7;
                     return;
                  }

                  if(Display.isKeyHeld(131076L)) {
                     this.gotoScript(0);
                     return;
                  }

                  if(Display.isKeyHeld(262400L)) {
                     this.gotoScript(1);
                     return;
                  }

                  if(Display.isKeyHeld(32784L)) {
                     this.gotoScript(3);
                     return;
                  }

                  if(Display.isKeyHeld(65600L)) {
                     this.gotoScript(2);
                     return;
                  }
               }

               // Reaching this point leaves the interpreter idle.
               this.dialogState = 0;
            }
         }
      }
   }

   /**
    * Jumps to the unsigned 16-bit operand.
    */
   private boolean begin() {
      this.scriptPos = this.readUnsignedShort();
      return true;
   }

   /**
    * The target is always read so the operand is consumed, but the jump happens only when the
    * popped value is nonzero.
    */
   private boolean readDelayIfSet() {
      int target = this.readUnsignedShort();
      if(this.popValue() != 0) {
         this.scriptPos = target;
      }

      return true;
   }

   /**
    * Moving the position to the end of dataBlock ends the script.
    */
   private boolean storeDataLength() {
      this.scriptPos = this.dataBlock.length;
      return true;
   }
}
