package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   DirectGraphics directGraphics;
   Graphics screenGraphics;
   public int cursorY;
   private int tickCount2 = 0;
   public static boolean paused;
   byte animFrame;
   byte flagA;
   byte action;
   byte menuState;
   byte cursor;
   int expAmount;
   int listOffset;
   byte count;
   byte state;
   int gold;
   public byte benchCount;
   byte[][] characterData;
   public Actor[] npcs;
   byte reserveCount;
   Image[] images;
   String[] menuItems;
   int menuOffset;
   byte menuCursor;
   byte direction2;
   short[] prices;
   byte defaultIndex;
   byte actionFlag;
   byte blockFlag;
   String statusText;
   byte dirty;
   byte[][] itemTable;
   byte[][] mapLayerB;
   byte[][] moveIndex;
   String[] itemNames2;
   String[] textTable;
   String[] hints;
   byte dialogState;
   Image[] portraits;
   Dialog activeDialog;
   Dialog bottomTiles;
   byte mapWidth;
   byte mapHeight;
   byte chapterIndex;
   byte chapterFlag;
   byte[][] areaData;
   byte[][] areaLinks;
   byte areaIndex;
   int offsetX;
   int offsetY;
   short armor;
   short scrollMaxX;
   int playerX;
   int playerY;
   byte dataH;
   byte dataF;
   byte health;
   byte currentFrame;
   byte scriptState;
   byte scriptFlag;
   byte experience;
   byte lastAction2;
   byte currentNode;
   byte moveDir;
   byte stepLimit;
   byte spawnRate;
   byte[][] animTable;
   Image[] bgImages;
   byte actorType;
   byte[] baseStats;
   byte[] bytesX;
   byte[][] doorData;
   byte[][] colorTable;
   byte[][] gridA8;
   byte pendingMode;
   byte actionResult;
   byte cheatFlag;
   byte caseState;
   byte[][] classTable;
   short[] stats;
   short[][] flagTable;
   byte bonusBe;
   byte bonusBd;
   byte eventResult;
   byte[][] cachedImageData;
   byte hintIndex;
   byte gameStage;
   byte busyFlag;
   String speakerName;
   byte counterF;
   byte choiceResult;
   boolean loadingFlag;
   byte[][] itemSlots;
   boolean confirmed;
   byte[][][] routes;
   byte moveMode;
   Audio audio;
   byte currentEvent;
   StringBuffer[][] itemText;
   String[] descriptions2;

   /**
    * Column 3 is the linked node and column 4 the next pendingMode. In both branches experience
    * ends up with the previous pendingMode, so a -1 link swaps the two and goes back to the one
    * last left.
    */
   byte advanceLink(byte[][] table) {
       byte result;
      if (table[currentNode][3] == -1) {
         byte oldMode = pendingMode;
         pendingMode = experience;
         experience = oldMode;
         lastAction2 = currentNode;
         result = -1;
      } else {
         byte oldMode = pendingMode;
         pendingMode = table[currentNode][4];
         experience = oldMode;
         lastAction2 = currentNode;
         result = table[currentNode][3];
      }

      return result;
   }

   void markNodeVisited() {
      this.prepareSave();
      baseStats[pendingMode] = 1;
      accessRecordStore(1, baseStats, 2);
   }

   void setRepaintPhase(int phase) {
      animFrame = (byte)phase;
      // serviceRepaints makes the paint happen now, so each loading phase shows while enterScene
      // keeps working on this thread.
      this.repaint();
      this.serviceRepaints();
   }

   void enterScene() {
      counterF = 0;
      this.setRepaintPhase(0);
      // Marks the node being left, so this must run before pendingMode is replaced below.
      markNodeVisited();
      // A gameStage other than -2 was set by opcode 19, which also put the target in hintIndex.
      if (gameStage != -2) {
         pendingMode = hintIndex;
         hintIndex = 0;
      }

      // Read before advanceLink, which overwrites lastAction2 with currentNode.
      byte lastAction = this.lastAction2;
      if (gameStage == -2) {
         gameStage = advanceLink(doorData);
      }

      releaseImages();
      loadMapData();
      this.setRepaintPhase(1);
      // advanceLink returned -1, so entry goes back to the node remembered before that call.
      if (gameStage == -1) {
         gameStage = lastAction;
      }

      int idx;
      // -1 in column 0 marks a free slot, so recorded tiles last only until the next scene entry.
      for(idx = 0; idx < itemSlots.length; ++idx) {
         itemSlots[idx][0] = -1;
      }

      applyNodeRegion(gameStage, doorData);
      updateBaseFrame();
      loadLevel();
      this.setRepaintPhase(6);
      loadEffects();
      loadTables();
      this.setRepaintPhase(8);
      actionResult = 0;
      dirty = 3;
      if (doorData[gameStage][5] == 1) {
         areaIndex = health;
         applyDirection();
      }

      // Leaves scriptState 6, which drawScene treats as loading, and resets the bar's animFrame.
      scriptState = 0;
      animFrame = 0;
      loadPlayerFrames();
      clearKeyFlag();
      // -2 means no pending target, so the next entry follows doorData unless opcode 19 sets one.
      gameStage = -2;
   }

   void applyNodeRegion(byte node, byte[][] table) {
      if (table[node][2] != 0) {
         // Swaps each odd/even pair: 1 becomes 2, 2 becomes 1, 3 becomes 4, 4 becomes 3. A zero
         // column leaves health unchanged.
         health = (byte)((table[node][2] - 1) / 2 * 2 + 1 + table[node][2] % 2);
      }

      // Tile coordinates become pixels for 16-pixel tiles, so tile 5 becomes 80.
      playerX = table[node][0] << 4;
      playerY = table[node][1] << 4;
   }

   // Offset that keeps the selected cell of a scrolling list in view.
   int calcCenterOffset(int index, int count, int visible, int margin, int size, int cell) {
       int offset;
      if (count <= visible) {
         // The list fits, so the whole list is centred. Example: size 128, cell 16, count 5 gives
         // (128 - 80) >> 1 = 24.
         offset = size - cell * count >> 1;
      } else if (index + 1 <= margin) {
         offset = 0;
      } else if (index >= count - margin) {
         // In the last margin the list is pinned so its end meets size.
         offset = size - count * cell;
      } else {
         // Centres the selected cell. Example: size 128, cell 16, index 5 gives 64 - 80 - 8 = -24.
         offset = size / 2 - index * cell - cell / 2;
      }

      return offset;
   }

   void resetScriptState() {
      // Setting caseState to 1 makes runScript run the track's next opcode in the same call.
      // Clearing busyFlag, bonusBe and bonusBd lets the next waiting opcode start fresh.
      bonusBe = 0;
      bonusBd = 0;
      busyFlag = 0;
      caseState = 1;
      scriptState = 0;
   }

   // Steps every script track through its opcodes; caseState == 1 runs the next opcode at once.
   void runScript() {
      loadingFlag = true;

      // Each track keeps its own position in stats. scriptState, busyFlag, bonusBe and bonusBd are
      // shared by all tracks.
      for(int track = 0; classTable != null && track < classTable.length; ++track) {
         if (classTable[track] != null && stats[track] < classTable[track].length) {
            do {
               // Cleared before each opcode, so a track stops for this frame unless the opcode
               // sets it again, directly or through resetScriptState.
               caseState = 0;
               if (stats[track] >= classTable[track].length) {
                  // A finished track is dropped, and bit `track` is set in the flag byte of
                  // pendingMode. These are the same bytes that opcodes -80, 5, 14 and 20 test.
                  classTable[track] = null;
                  bytesX[pendingMode * 2 + 1] |= (byte)(1 << track);
                  break;
               }

               switch (classTable[track][stats[track]]) {
                  case -120:
                     // Two-phase opcode. The first call starts the action and sets busyFlag. Later
                     // calls wait for blockFlag to clear and read the result from bonusBe: 1 skips
                     // the pc + 1 operand bytes plus the two-byte header, anything else rewinds
                     // the track. -31 and -30 work the same way.
                     if (busyFlag == 0) {
                        bonusBe = addNewUnit(classTable[track][stats[track] + 2], classTable[track][stats[track] + 3], 1);
                        busyFlag = 1;
                        scriptState = 11;
                     } else if (blockFlag == 0) {
                        if (bonusBe == 1) {
                           stats[track] += classTable[track][stats[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           stats[track] = 0;
                           scriptState = 0;
                        }
                     }
                     break;
                  case -100:
                     // Node operands are 1-based, hence currentNode + 1.
                     if (scriptState == 2 && currentNode + 1 == classTable[track][stats[track] + 2]) {
                        stats[track] += 3;
                        caseState = 1;
                     }
                     break;
                  case -80:
                     if ((bytesX[classTable[track][stats[track] + 2] * 2 + 1] & 1 << classTable[track][stats[track] + 3]) != 0) {
                        stats[track] += 4;
                        caseState = 1;
                     }
                     break;
                  case -61:
                     // Inclusive tile rectangle with operands x1, y1, x2, y2.
                     if (playerX / 16 >= classTable[track][stats[track] + 2] && playerX / 16 <= classTable[track][stats[track] + 4] && playerY / 16 >= classTable[track][stats[track] + 3] && playerY / 16 <= classTable[track][stats[track] + 5]) {
                        clearKeyFlag();
                        stats[track] += 6;
                        resetScriptState();
                     }
                     break;
                  case -60:
                     if (playerX / 16 == classTable[track][stats[track] + 2] && playerY / 16 == classTable[track][stats[track] + 3]) {
                        clearKeyFlag();
                        stats[track] += 4;
                        resetScriptState();
                     }
                     break;
                  case -50:
                     benchCount = (byte)(classTable[track][stats[track] + 1] >> 1);
                     // pc + 1 holds the byte count of the pairs that follow, so half of it is the
                     // entry count. An odd last byte is skipped but not used.
                     this.characterData = new byte[classTable[track][stats[track] + 1] >> 1][2];

                     for(bonusBd = 0; bonusBd < classTable[track][stats[track] + 1] >> 1; ++bonusBd) {
                        this.characterData[bonusBd][0] = classTable[track][stats[track] + 2 + bonusBd * 2];
                        this.characterData[bonusBd][1] = classTable[track][stats[track] + 3 + bonusBd * 2];
                     }

                     stats[track] += 2 + classTable[track][stats[track] + 1];
                     // No resetScriptState here, so the track waits until the next frame.
                     this.setMode(-1);
                     this.resetBattle2();
                     break;
                  case -40:
                     if (busyFlag == 0) {
                        bonusBd = classTable[track][stats[track] + 1];
                        // With choiceResult 0 the second entry is left out of the menu, but its
                        // bytes are still stepped over below.
                        if (choiceResult == 0) {
                           this.menuItems = new String[bonusBd - 1];
                        } else {
                           this.menuItems = new String[bonusBd];
                        }

                        int nameOut = 0;

                        for(int k = 0; k < bonusBd; ++k) {
                           if (choiceResult != 0 || k != 1) {
                              this.menuItems[nameOut] = this.readUnicode(classTable[track], stats[track] + 2 + bonusBe + 1, classTable[track][stats[track] + 2 + bonusBe]);
                              ++nameOut;
                           }

                           // Each entry is a length byte and two bytes per character, so the
                           // offset grows by 2L + 1. bonusBe is a byte and wraps once the strings
                           // pass 127 bytes.
                           bonusBe = (byte)(bonusBe + ((classTable[track][stats[track] + 2 + bonusBe] << 1) + 1));
                        }

                        menuCursor = 0;
                        menuState = 0;
                        busyFlag = 1;
                        scriptState = 11;
                     } else if (menuState == 12) {
                        bonusBe = (byte)(bonusBe + 2);
                        int skip = 0;
                        // When entry 1 was left out, cursor position 1 stands for entry 2, so its
                        // jump byte is one further on.
                        if (choiceResult == 0 && menuCursor == 1) {
                           skip = 1;
                        }

                        // A jump table of one byte per entry follows the strings, and the new
                        // position is counted from the end of that table. Example: two entries of
                        // two characters each take 10 bytes, so bonusBe becomes 12, the table sits
                        // at pc + 12, and the track moves to pc + 14 + offset.
                        stats[track] = (short)(stats[track] + bonusBe + bonusBd + classTable[track][stats[track] + bonusBe + menuCursor + skip]);
                        menuCursor = -1;
                        choiceResult = -1;
                        resetScriptState();
                     }
                     break;
                  case -39:
                     stats[track] += 2 + classTable[track][stats[track] + 1];
                     resetScriptState();
                     break;
                  case -31:
                     if (busyFlag == 0) {
                        bonusBe = gainCoins(classTable[track][stats[track] + 2]);
                        busyFlag = 1;
                        scriptState = 11;
                     } else if (blockFlag == 0) {
                        if (bonusBe == 1) {
                           stats[track] += classTable[track][stats[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           scriptState = 0;
                           stats[track] = 0;
                        }
                     }
                     break;
                  case -30:
                     if (busyFlag == 0) {
                        bonusBe = addItemToUnit(classTable[track][stats[track] + 2], classTable[track][stats[track] + 3]);
                        busyFlag = 1;
                        scriptState = 11;
                     } else if (blockFlag == 0) {
                        if (bonusBe == 1) {
                           stats[track] += classTable[track][stats[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           scriptState = 0;
                           stats[track] = 0;
                        }
                     }
                     break;
                  case -20:
                     bonusBe = classTable[track][stats[track] + 2];
                     bonusBd = classTable[track][stats[track] + 3];
                     bytesX[bonusBe * 2 + 1] |= (byte)(1 << bonusBd);
                     flagTable[bonusBe][bonusBd] = 24224;
                     stats[track] += 4;
                     resetScriptState();
                     break;
                  case -16:
                     this.menuItems = null;
                     action = 50;
                     stats[track] += 4;
                     resetScriptState();
                     break;
                  case -13:
                     clearKeyFlag();
                     this.selectSkill();
                     stats[track] += 3;
                     resetScriptState();
                     break;
                  case -10:
                     bonusBd = (byte)(classTable[track][stats[track] + 2] - 1);
                     // The row keeps its six header bytes and its name. Everything after the name
                     // is replaced by the new text: a length byte plus two bytes per character.
                     // Example: a 3-character name and 4-character text give 7 + 6 + 8 = 21 bytes.
                     byte[] newRow = new byte[7 + gridA8[bonusBd][5] * 2 + (classTable[track][stats[track] + 3] << 1)];

                     int copy;
                     for(copy = 0; copy < 6 + gridA8[bonusBd][5] * 2; ++copy) {
                        newRow[copy] = gridA8[bonusBd][copy];
                     }

                     int pos = 6 + gridA8[bonusBd][5] * 2;

                     for(copy = 0; copy < (classTable[track][stats[track] + 3] << 1) + 1; ++copy) {
                        newRow[pos] = classTable[track][stats[track] + 3 + copy];
                        ++pos;
                     }

                     gridA8[bonusBd] = null;
                     gridA8[bonusBd] = newRow;
                     stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                     resetScriptState();
                     break;
                  case 0:
                     if (busyFlag != 0) {
                        break;
                     }

                     // pc + 1 is the byte length of the (areaIndex, step count) pairs starting at
                     // pc + 2. bonusBe indexes the pair and bonusBd counts the steps already taken
                     // in it.
                     if (bonusBe < classTable[track][stats[track] + 1]) {
                        scriptState = 10;
                        // A new step is issued only once spawnRate has reached stepLimit. Until
                        // then scriptState 10 holds.
                        if (spawnRate >= stepLimit) {
                           if (bonusBd < classTable[track][stats[track] + 2 + bonusBe + 1]) {
                              ++bonusBd;
                              areaIndex = 0;
                              areaIndex = classTable[track][stats[track] + 2 + bonusBe];
                              applyDirection();
                              // If the step caused a scene change (scriptState 5), the rest of the
                              // walk is skipped.
                              if (scriptState == 5) {
                                 stats[track] += classTable[track][stats[track] + 1] + 2;
                              }
                              break;
                           }

                           bonusBe = (byte)(bonusBe + 2);
                           bonusBd = 0;
                        }
                        break;
                     }

                     stats[track] += classTable[track][stats[track] + 1] + 2;
                     resetScriptState();
                     break;
                  case 1:
                     if (playerX / 16 == classTable[track][stats[track] + 2] && playerY / 16 == classTable[track][stats[track] + 3]) {
                        if (spawnRate >= stepLimit) {
                           stats[track] += 4;
                           resetScriptState();
                        }
                        break;
                     }

                     scriptState = 10;
                     if (spawnRate >= stepLimit) {
                        int dx = playerX / 16 - classTable[track][stats[track] + 2];
                        int dy = playerY / 16 - classTable[track][stats[track] + 3];
                        // Moves along the axis with the larger distance: 3 or 4 for positive or
                        // negative dx, 1 or 2 for positive or negative dy.
                        if (Math.abs(dx) > Math.abs(dy)) {
                           areaIndex = dx > 0 ? (byte)3 : (byte)4;
                        } else {
                           areaIndex = dy > 0 ? (byte)1 : (byte)2;
                        }

                        // moveMode 1 prefers the other axis while it still has distance left. For
                        // example, dx 3 and dy 1 picks 1 instead of 3.
                        if (moveMode == 1) {
                           if (areaIndex != 3 && areaIndex != 4) {
                              if (dx > 0) {
                                 areaIndex = 3;
                              } else if (dx < 0) {
                                 areaIndex = 4;
                              } else if (dy > 0) {
                                 areaIndex = 1;
                              } else if (dy < 0) {
                                 areaIndex = 2;
                              }
                           } else if (dy > 0) {
                              areaIndex = 1;
                           } else if (dy < 0) {
                              areaIndex = 2;
                           } else if (dx > 0) {
                              areaIndex = 3;
                           } else if (dx < 0) {
                              areaIndex = 4;
                           }
                        }

                        applyDirection();
                     }
                     break;
                  case 2:
                     if (health != classTable[track][stats[track] + 2]) {
                        this.startRoute(classTable[track][stats[track] + 2]);
                     }

                     stats[track] += 3;
                     resetScriptState();
                     break;
                  case 3:
                     if (this.findItemSlot(classTable[track][stats[track] + 2])) {
                        stats[track] += 3;
                        resetScriptState();
                     }
                     break;
                  case 5:
                     // Tests bit operand 2 in the flag byte of operand 1. choiceResult keeps the
                     // outcome for a later choice menu or text pair.
                     if ((bytesX[classTable[track][stats[track] + 2] * 2 + 1] & 1 << classTable[track][stats[track] + 3]) != 0) {
                        stats[track] += 4;
                        caseState = 1;
                        choiceResult = 1;
                     } else {
                        choiceResult = 0;
                        stats[track] += 4;
                        // stats[track] has already moved past this opcode, so this reads the
                        // length byte of the following text record and skips that whole record: a
                        // four-byte header plus two bytes per character.
                        stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                        resetScriptState();
                     }
                     break;
                  case 7:
                     if (health == classTable[track][stats[track] + 2]) {
                        stats[track] += 3;
                        resetScriptState();
                     }
                     break;
                  case 9:
                     gridA8[classTable[track][stats[track] + 2] - 1][4] = 1;
                     stats[track] += 3;
                     resetScriptState();
                     break;
                  case 11:
                     if (playerX / 16 == classTable[track][stats[track] + 2] && playerY / 16 == classTable[track][stats[track] + 3] && health == classTable[track][stats[track] + 4]) {
                        stats[track] += 5;
                        resetScriptState();
                     }
                     break;
                  case 13:
                     // Fires only when counterF differs from the operand. It advances without
                     // continuing, so the next opcode runs on the following frame.
                     if (counterF != classTable[track][stats[track] + 2]) {
                        counterF = classTable[track][stats[track] + 2];
                        stats[track] += 3;
                     }
                     break;
                  case 14:
                     // With the flag set, this skips the following text record and four more
                     // bytes. Otherwise only the four-byte header is passed and counterF is reset.
                     if ((bytesX[classTable[track][stats[track] + 2] * 2 + 1] & 1 << classTable[track][stats[track] + 3]) != 0) {
                        stats[track] += 4;
                        stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                        stats[track] += 4;
                        caseState = 1;
                     } else {
                        stats[track] += 4;
                        counterF = 0;
                        resetScriptState();
                     }
                     break;
                  case 15:
                     if (playerX / 16 == classTable[track][stats[track] + 2] && playerY / 16 == classTable[track][stats[track] + 3] && health == classTable[track][stats[track] + 4] && counterF != classTable[track][stats[track] + 5]) {
                        counterF = classTable[track][stats[track] + 5];
                        stats[track] += 6;
                        resetScriptState();
                     }
                     break;
                  case 16:
                     stats[track] += 4;
                     resetScriptState();
                     dialogState = -1;
                     break;
                  case 17:
                     this.setTimer(classTable[track][stats[track] + 2] * 10);
                     stats[track] += 3;
                     resetScriptState();
                     break;
                  case 18:
                     if (flagA == classTable[track][stats[track] + 2]) {
                        stats[track] += 3;
                        resetScriptState();
                     }
                     break;
                  case 19:
                     scriptState = 5;
                     scriptFlag = 5;
                     hintIndex = classTable[track][stats[track] + 2];
                     // Scene change: hintIndex is the target and gameStage the entry node.
                     // spawnRate = stepLimit lets updateFrame act on scriptFlag 5 in this same
                     // call.
                     gameStage = classTable[track][stats[track] + 3];
                     spawnRate = stepLimit;
                     stats[track] += 4;
                     resetScriptState();
                     this.repaintNow();
                     break;
                  case 20:
                     // While flagA is 1 the text is not shown; the flag is set directly and the
                     // record is skipped.
                     if (flagA == 1) {
                        bonusBe = classTable[track][stats[track] + 2];
                        bonusBd = classTable[track][stats[track] + 3];
                        bytesX[bonusBe * 2 + 1] |= (byte)(1 << bonusBd);
                        flagTable[bonusBe][bonusBd] = 24224;
                        stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                        resetScriptState();
                     } else if (busyFlag == 0) {
                        scriptState = 1;
                        if (classTable[track][stats[track] + 2] == 0) {
                           this.speakerName = null;
                        } else {
                           this.speakerName = this.readUnicode(gridA8[classTable[track][stats[track] + 2] - 1], 6, gridA8[classTable[track][stats[track] + 2] - 1][5]);
                           // A speaker with exactly this name gets no name box.
                           if (this.speakerName.equals("路人")) {
                              this.speakerName = null;
                           }
                        }

                        this.wrapText(this.readUnicode(classTable[track], stats[track] + 4, classTable[track][stats[track] + 3]));
                        // eventResult 0 makes drawScene show the text box. The record is passed
                        // only once scriptState is back to 0.
                        eventResult = 0;
                        busyFlag = 1;
                        scriptState = 1;
                     } else if (scriptState == 0) {
                        stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                        if (choiceResult == 1) {
                           // When the opcode 5 test passed, the next record is the alternative
                           // text and is skipped too, so only one of the two texts is shown.
                           stats[track] += (classTable[track][stats[track] + 3] << 1) + 4;
                        }

                        this.resetScriptState();
                     }
                     break;
                  case 22:
                     // The operand counts hundreds, so 3 needs 300 gold. Too little gold rewinds
                     // the track.
                     if (gold >= classTable[track][stats[track] + 2] * 100) {
                        stats[track] += 3;
                        this.resetScriptState();
                     } else {
                        this.showMessage("金钱不足！按右软键进行购买并有礼包哟。", 0);
                        stats[track] = 0;
                        scriptState = 0;
                     }
                     break;
                  case 24:
                     this.initShop();
                     this.audio.selectedIndex = classTable[track][stats[track] + 2];
                     stats[track] += 3;
                     this.resetScriptState();
                     action = -13;
                     cursor = 2;
                     this.wrapLines(this.descriptions2, 124);
                     break;
                  case 40:
                     if (actionResult == 0 && this.meetsLevel(30) && scriptState != 16) {
                        scriptState = 16;
                        this.menuItems = new String[]{"回复", "不回复"};
                        menuCursor = 0;
                     } else if (blockFlag == 0 && scriptState == 0) {
                        stats[track] += 3;
                        this.resetScriptState();
                        this.resetCursor();
                        if (actionResult == 2) {
                           actionResult = 0;
                        }
                     }
                     break;
                  case 47:
                     // Rewinds without continuing, so the track restarts from its first opcode on
                     // the next frame.
                     stats[track] = 0;
                     scriptState = 0;
                     break;
                  case 60:
                     this.confirmed = false;
                     // State 3 makes drawSprite hide the sprite on its next draw, which sets
                     // confirmed back to true.
                     gridA8[classTable[track][stats[track] + 2] - 1][4] = 3;
                     stats[track] += 3;
                     this.resetScriptState();
                     break;
                  default:
                     break;
               }
            } while(caseState == 1);
         }
      }

   }

   void updateFrame() {
      this.runScript();
      this.loadingFlag = false;
      // After opcode 19 and once the current step is done, scriptState passes 5 and then 6 in this
      // same call, so enterScene runs at once.
      if (scriptFlag == 5 && spawnRate >= stepLimit) {
         scriptFlag = 0;
         state = 1;
         scriptState = 5;
         clearKeyFlag();
      }

      if (scriptState == 5 && spawnRate >= stepLimit) {
         scriptState = 6;
      }

      if (scriptState == 6) {
         this.enterScene();
      } else {
         if (scriptState == 2) {
            // The name shows only when the node's state byte is 1. The text length follows the
            // name at 6 + 2 * name length.
            if (gridA8[currentNode][4] == 1) {
               this.speakerName = this.readUnicode(gridA8[currentNode], 6, gridA8[currentNode][5]);
               if (this.speakerName.equals("路人")) {
                  this.speakerName = null;
               }
            } else {
               this.speakerName = null;
            }

            this.wrapText(this.readUnicode(gridA8[currentNode], 7 + gridA8[currentNode][5] * 2, gridA8[currentNode][6 + gridA8[currentNode][5] * 2]));
            eventResult = 0;
            scriptState = 1;
         }

         if (scriptState == 8 && spawnRate >= stepLimit) {
            this.setMode(1);
            this.characterData = new byte[1][2];
            this.pickMonster(pendingMode, this.characterData[0], playerX, playerY);
            this.resetBattle2();
            scriptState = 0;
         }

         this.stepMovement();
      }
   }

   void resumeScript() {
      this.addItemToUnit(colorTable[currentNode][3], colorTable[currentNode][4]);
      // -1 marks the entry as used; drawScene draws only state 1. scriptState 11 is the wait state
      // the two-phase opcodes use.
      colorTable[currentNode][2] = -1;
      scriptState = 11;
   }

   void hideSprite(int index) {
      gridA8[index][4] = -1;
      this.confirmed = true;
   }

   void drawSprite(int index) {
      if (gridA8[index][4] == 3) {
         this.hideSprite(index);
      } else {
         Graphics g1 = this.screenGraphics;
         Graphics g2 = this.screenGraphics;
         // 1 | 32 is HCENTER | BOTTOM, placing the image at the tile's centre and bottom. Portrait
         // 8 uses HCENTER | VCENTER instead.
         int flags = 1 | 32;
         if (gridA8[index][2] == 8) {
            Graphics g3 = this.screenGraphics;
            Graphics g4 = this.screenGraphics;
            flags = 1 | 2;
         }

         this.screenGraphics.drawImage(this.portraits[gridA8[index][2]], offsetX + (gridA8[index][0] << 4) + 8, offsetY + (gridA8[index][1] << 4) + 16, flags);
      }

   }

   void drawLoadingBar() {
      this.screenGraphics.setColor(8947848);
      this.screenGraphics.fillRoundRect(30, 100, 65, 3, 1, 1);
      this.screenGraphics.setColor(16777215);
      // Grows 8 pixels per phase, so phase 8 gives 64 and fills the 65-pixel grey track inside its
      // 1-pixel inset.
      this.screenGraphics.drawLine(31, 101, 31 + (animFrame * 64 >> 3), 101);
   }

   void drawScene(Graphics graphics) {
      if (scriptState == 6) {
         this.drawLoadingBar();
      } else {
         int pad1 = 0;
         int pad2 = 0;
         int pad3 = 0;
         int pad4 = 0;
         int pad5 = 0;
         int pad6 = 0;
         this.fillBackground(0);
         int startX;
         if (offsetX >= 0) {
            chapterIndex = 0;
            startX = offsetX + 8;
         } else {
            // Skips columns wholly off the left edge. For example, offsetX -40 gives first column
            // 2, centred at x 0.
            chapterIndex = (byte)(-offsetX / 16);
            startX = offsetX + chapterIndex * 16 + 8;
         }

         int startY;
         if (offsetY >= 0) {
            chapterFlag = 0;
            startY = offsetY + 16 - 1;
         } else {
            chapterFlag = (byte)(-offsetY / 16);
            startY = offsetY + chapterFlag * 16 + 16 - 1;
         }

         int rowY = startY;

         int cellX;
         int col;
         int row;
         // The limits let a partly visible last row and column still be drawn. areaData and
         // areaLinks are indexed [column][row], and -1 is an empty cell.
         for(row = chapterFlag; rowY < 144 && row < mapHeight; ++row) {
            cellX = startX;

            for(col = chapterIndex; cellX < 136 && col < mapWidth; ++col) {
               if (areaData[col][row] != -1) {
                  graphics.drawImage(activeDialog.tileImages[areaData[col][row]], cellX, rowY, 1 | 32);
               }

               if (areaLinks[col][row] != -1) {
                  graphics.drawImage(bottomTiles.tileImages[areaLinks[col][row]], cellX, rowY, 1 | 32);
               }

               cellX += 16;
            }

            rowY += 16;
         }

         for(row = 0; gridA8 != null && row < gridA8.length; ++row) {
            // Sprites up to one tile outside the 128-pixel view are drawn; state 0 or below is
            // skipped.
            if (offsetX + (gridA8[row][0] << 4) >= -16 && offsetX + (gridA8[row][0] << 4) < 128 && offsetY + (gridA8[row][1] << 4) >= -16 && offsetY + (gridA8[row][1] << 4) < 128 && gridA8[row][4] > 0) {
               this.drawSprite(row);
            }
         }

         for(row = 0; colorTable != null && row < colorTable.length; ++row) {
            if (colorTable[row][2] == 1 && offsetX + (colorTable[row][0] << 4) >= -16 && offsetX + (colorTable[row][0] << 4) < 128 && offsetY + (colorTable[row][1] << 4) >= -16 && offsetY + (colorTable[row][1] << 4) < 128) {
               graphics.drawImage(images[2], offsetX + (colorTable[row][0] << 4) + 8, offsetY + (colorTable[row][1] << 4) + 16, 1 | 32);
            }
         }

         if (bgImages == null) {
            this.loadPlayerFrames();
         }

         if (actorType <= 2) {
            if (health != 4) {
               graphics.drawImage(bgImages[currentFrame], offsetX + playerX + 8, offsetY + playerY + 15, 1 | 32);
            } else {
               // Value 4 draws the same frame mirrored with DirectGraphics.FLIP_HORIZONTAL (8192).
               this.directGraphics = DirectUtils.getDirectGraphics(graphics);
               DirectGraphics dg = this.directGraphics;
               Image image = bgImages[currentFrame];
               int imgX = offsetX + playerX + 8;
               int imgY = offsetY + playerY + 15;
               DirectGraphics dg1 = this.directGraphics;
               dg.drawImage(image, imgX, imgY, 1 | 32, 8192);
            }
         } else {
            graphics.setColor(0);
            graphics.fillArc(offsetX + playerX, offsetY + playerY + 5, 16, 6, 0, 360);
         }

         if (eventResult >= 0) {
            if (this.speakerName != null) {
               // The name box is 12 pixels per character plus 8.
               this.drawRoundedBox(0, 72, this.speakerName.length() * 12 + 8, 16, -9023, 8421504, 16617574);
               graphics.setColor(0);
               graphics.drawString(this.speakerName, 3, 73, 20);
            }

            this.drawTextBox(4, 94, 128, 40);
            // Reached only if eventResult went negative during drawTextBox. scriptState 0 then
            // lets opcode 20 move on.
            if (eventResult < 0) {
               scriptState = 0;
               this.speakerName = null;
            }
         }

         if (scriptState == 13) {
            this.drawMessage(this.textTable[45] + this.statusText + this.textTable[131]);
            if (menuState == 12) {
               // Choosing entry 0 removes the tile at (dataH, dataF) and records it in the first
               // free slot; with no free slot it is not recorded.
               if (menuCursor == 0) {
                  this.drawMessage(this.statusText);
                  areaLinks[dataH][dataF] = -1;

                  for(col = 0; col < itemSlots.length; ++col) {
                     if (itemSlots[col][0] == -1) {
                        itemSlots[col][0] = dataH;
                        itemSlots[col][1] = dataF;
                        break;
                     }
                  }

                  this.setTimer(300);
                  if (randomBelow(2) == 1) {
                     byte gain = (byte)(1 + randomBelow(3));
                     gold += gain;
                     this.showMessage(this.textTable[132] + this.textTable[98] + gain, 0);
                  }
               }

               menuCursor = -1;
               menuState = 0;
               scriptState = 0;
               currentNode = 0;
            }
         }

         this.updateText();
         if (menuCursor != -1) {
            // Centres the menu vertically, so 2 items give y 48.
            this.drawMenuBox(32, 128 - this.menuItems.length * 16 >> 1, 16, 16);
            if (scriptState == 16) {
               this.drawMessage("花费30金回复所有怪物体力？");
            }
         }

      }
   }

}
