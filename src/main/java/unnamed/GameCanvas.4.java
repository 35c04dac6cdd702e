package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   Graphics graphics;
   Image image;
   public int cursorY;
   private int tickCount2 = 0;
   public static boolean keyHandled;
   public static int lastKey;
   private byte mode;
   final int frameCount2;
   byte animFrame;
   byte[] itemIds;
   byte action;
   byte subState;
   byte menuState;
   byte flagInit;
   byte cursorIndex;
   byte cursor;
   byte anchor;
   byte flagC;
   byte savedScroll;
   int delay;
   int expAmount;
   int damageDelta;
   int listOffset;
   byte animFrame2;
   byte state;
   int gold;
   public Actor[] party;
   public byte partySize;
   public Actor[] benchUnits;
   public Actor[] npcs;
   byte reserveCount;
   byte doorCount;
   Actor activeChar;
   Image[] images;
   Image[] bgImages2;
   String[] menuItems;
   String currentText;
   byte[] eventData;
   byte[] queue;
   byte menuCursor;
   byte[][] grid;
   byte currentSkill;
   byte attackDirection;
   byte lastAction;
   byte actionPoints;
   byte direction2;
   byte cursorDelay;
   Actor bossSprite;
   int cycle;
   byte itemKind;
   byte defaultIndex;
   byte[][] itemTable;
   byte[][] attackTable;
   String[] labels;
   String[] descriptions;
   String[] textTable;
   Dialog activeDialog;
   Dialog bottomTiles;
   int offsetX;
   short scrollMaxX;
   byte actionCode;
   byte[][] animTable;
   Image[] bgImages;
   byte[] baseStats;
   byte[][] colorTable;
   byte pendingMode;
   byte actionResult;
   byte caseState;
   short[] stats;
   short[][] flagTable;
   byte[][] cachedImageData;
   byte hintIndex;
   byte choiceResult;
   int elapsedTime;
   byte[][] itemSlots;
   Audio audio;
   byte battleSpeed;
   boolean autoFlag;
   byte mapId;
   Actor[] reserves;
   String[] descriptions3;
   String[] confirmMessages;

   void resetMenuState() {
      this.damageDelta = 0;
      this.listOffset = 0;
      this.grid = (byte[][])null;
      this.animFrame = 0;
      this.lastAction = 0;
   }

   void initActionState() {
      if(this.action == -25) {
         this.cursorIndex = 1;
         this.cursor = 0;
         // Under action -25 the current image moves into slot 0 and the field is cleared, so
         // paintMenu draws it from images[0].
         this.images[0] = this.image;
         this.image = null;
      } else if(this.action == -35) {
         this.cursorIndex = 0;
         this.cursor = 1;
      } else {
         this.cursorIndex = 0;
         this.cursor = 0;
      }

      this.flagC = 0;
      this.attackDirection = 0;
      this.direction2 = 5;
      // The branches above read the incoming action, so this overwrite must come after them.
      this.action = -70;
      this.animFrame2 = 0;
      this.menuItems = new String[]{textTable[54], textTable[55], textTable[42], textTable[56]};
   }

   void checkTradeMenu() {
      if(this.subState == 10) {
         for(int i = 1; i < this.partySize; ++i) {
            // A later member with shown stats[17] above 0 hands control to selectNextTarget. The
            // round ends only when none qualifies.
            if(this.party[i].stats[17] > -100) {
               int time = 50;
               this.subState = 0;
               this.flagInit = 1;
               this.bossSprite = this.party[this.cursor];
               this.selectNextTarget();
               return;
            }
         }

         this.action = 51;
         this.actionCode = 0;
         this.autoFlag = this.checkFlag(27);
      } else if(this.subState == 16 && this.state == 1) {
         this.switchActor(0);
      } else if(this.subState == 16 && this.state == 3) {
         this.toggleSide();
      } else if(this.subState == 32 && this.state == 3) {
         this.drawMessage(textTable[40] + textTable[41] + textTable[42] + "");
         this.setTimer(800);
         this.toggleSide();
      } else if(this.subState == 48 && this.state == 3) {
         this.drawMessage(textTable[40] + textTable[41] + textTable[42] + "");
         this.setTimer(800);
         this.flagInit = 1;
         this.toggleSide();
      }

   }

   void selectNextTarget() {
      // subStates 9 and 7 survive; every other one is cleared.
      if(this.subState != 9 && this.subState != 7) {
         this.subState = 0;
      }

      if(this.action == -70) {
         this.menuState = 1;
         this.flagC = 0;
         this.cursor = 0;
      } else if(this.action == -65) {
         this.menuState = 2;
         this.flagC = 0;
         this.cursor = 0;
      } else if(this.action == -25) {
         // Under -25 the menu state is kept as it was.
         this.menuState = this.menuState;
      } else if(this.action == -55) {
         this.cursor = this.anchor;
      } else {
         this.flagC = 0;
         this.menuState = 0;
         this.cursor = 0;
      }

      this.cursorDelay = 5;
      this.action = -35;
      this.bossSprite = this.party[0];
      if(this.partySize > 0) {
         this.refreshUnits();
      } else {
         this.state = 3;
      }

      this.state = 1;
      this.buildMenuLabels();
      this.menuCursor = -1;
   }

   void openPartyMenu() {
      this.cursor = 0;
      // The anchor saved by openUnitList is restored only when coming back from the unit view. It
      // must be read before action changes below.
      if(this.action == -55) {
         this.cursor = this.anchor;
      }

      this.cursorDelay = 5;
      this.menuState = 3;
      this.action = -45;
      if(this.action == -45) {
         this.bossSprite = this.npcs[this.cursor];
      }

      this.buildMenuLabels();
      if(this.reserveCount == 0) {
         this.state = 3;
      }

      this.menuCursor = -1;
   }

   void selectSkill() {
      this.action = -65;
      this.refreshUnits();
      this.buildMenuLabels();
      this.menuCursor = 0;
   }

   void openUnitList(Actor[] units) {
      // A different unit (by stats[16]) puts state back to 1 before the view switches.
      if(this.bossSprite != null && this.bossSprite.stats[16] != units[this.cursor].stats[16]) {
         this.state = 1;
      }

      this.bossSprite = units[this.cursor];
      // Saved so that returning via action -55 puts the list cursor back on this unit.
      this.anchor = this.cursor;
      this.action = -55;
      this.subState = 0;
      this.cursorIndex = 0;
      this.cursor = 0;
      this.menuCursor = -1;
   }
   void dispatchAction() {
      this.requestRefresh();
      if(this.menuState == 3) {
         this.openPartyMenu();
      } else if(this.menuState == 2) {
         this.selectNextTarget();
      } else if(this.menuState == 4) {
         this.initActors();
      } else {
         this.selectNextTarget();
      }

   }

   void refreshUnits() {
      this.requestRefresh();
   }

   void resetBattle() {
      this.animFrame = 0;
      this.resetMenuState();
      this.menuCursor = -1;
      this.images[1] = null;
      this.images[0] = null;
      this.images[2] = null;
      this.bgImages2 = null;
      // The level is reloaded only when either dialog is missing.
      if(this.activeDialog == null || this.bottomTiles == null) {
         this.loadLevel();
      }

      this.action = -11;
   }

   void startSkillMenu() {
      if(this.action == -35) {
         if(this.subState != 6) {
            this.subState = 0;
         }
      } else if(this.action == -70) {
         this.menuState = 1;
         this.subState = 0;
         this.itemKind = 0;
         this.defaultIndex = 0;
         this.flagC = 0;
      } else if(this.action == 99) {
         this.flagC = 0;
         this.itemKind = 0;
         this.defaultIndex = 0;
      } else {
         this.subState = 0;
      }

      this.cursorIndex = this.itemKind;
      this.cursor = this.defaultIndex;
      // This clamps a remembered index to the last entry when the list has any entries. Example:
      // count 3 with defaultIndex 5 gives cursor 2. With a count of 0 the cursor is left as set.
      if(this.cursor >= this.eventData[this.cursorIndex] && this.eventData[this.cursorIndex] > 0) {
         this.cursor = (byte)(this.eventData[this.cursorIndex] - 1);
      }

      this.currentText = null;
      this.action = -25;
      this.cursorDelay = 5;
      this.menuCursor = -1;
   }

   void buildMenuLabels() {
      if(this.action == -14) {
         this.menuItems = new String[]{this.textTable[50], this.textTable[48]};
      } else if(this.action == -45) {
         this.menuItems = new String[]{this.textTable[50], this.textTable[57], this.textTable[138], this.textTable[49]};
      } else if(this.action == -35) {
         if(this.menuState == 1) {
            this.menuItems = new String[]{this.textTable[10], this.textTable[50], this.textTable[49]};
         } else if(this.menuState == 2) {
            this.menuItems = new String[]{this.textTable[50], this.textTable[59], this.textTable[138], this.textTable[49]};
         } else if(this.partySize > 1) {
            this.menuItems = new String[]{this.textTable[50], this.textTable[60], this.textTable[36], this.textTable[49]};
         } else {
            this.menuItems = new String[]{this.textTable[50], this.textTable[36], this.textTable[49]};
         }
      } else if(this.action == -25) {
         this.menuItems = new String[]{this.textTable[59], this.textTable[61], this.textTable[49]};
      } else if(this.action == -65) {
         this.menuItems = new String[]{this.textTable[59], this.textTable[61], this.textTable[48]};
      }

   }

   void handleMenuInput() {
      this.clearKeyFlag();
      if(lastKey == -2 && this.menuCursor < this.menuItems.length - 1) {
         ++this.menuCursor;
      } else if(lastKey == -1 && this.menuCursor > 0) {
         --this.menuCursor;
      }

      // Keys -6, 53 and -5 all act on the highlighted entry, and -7 backs out. Keys -1 and -2 only
      // step menuCursor within 0..length-1.
      if(lastKey != -6 && lastKey != 53 && lastKey != -5) {
         if(lastKey == -7) {
            this.menuCursor = -1;
            if(this.actionCode == 16) {
               this.actionCode = 0;
            }

            // Backing out of the -65 menu resets the battle view.
            if(this.action == -65) {
               this.resetBattle();
            }

            if(this.subState == 2) {
               this.subState = 0;
               this.buildMenuLabels();
               this.menuCursor = 0;
            }
         }
      } else {
         // Both choices end with actionCode 11. Only entry 0 calls endBattleRound and takes 30
         // gold, recording actionResult 1 instead of 2.
         if(this.actionCode == 16) {
            if(this.menuCursor == 0) {
               this.actionCode = 11;
               this.endBattleRound();
               this.menuCursor = -1;
               this.gold -= 30;
               this.actionResult = 1;
            } else {
               this.actionCode = 11;
               this.menuCursor = -1;
               this.actionResult = 2;
            }
         }

         if(this.action == -14) {
            // Entries are matched by their textTable string, not by position, because each action
            // builds a different label list. The first equal branch wins.
            if(this.menuItems[this.menuCursor].equals(this.textTable[50])) {
               this.openUnitList(this.reserves);
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[48])) {
               if(this.gold >= 2000) {
                  this.activeChar = this.reserves[this.cursor];
                  this.insertNewUnit();
                  this.gainCoins(-20);
                  this.menuCursor = -1;
               } else {
                  this.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01\u6309\u53f3\u8f6f\u952e\u8fdb\u884c\u8d2d\u4e70\u5e76\u6709\u793c\u5305\u54df\u3002", 0);
               }
            }
         } else if(this.action == -35) {
            if(this.menuItems[this.menuCursor].equals(this.textTable[50])) {
               this.openUnitList(this.party);
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[60])) {
               this.subState = 1;
               this.anchor = this.cursor;
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[36])) {
               this.subState = 2;
               String[] options = new String[]{this.textTable[62], this.textTable[63], this.textTable[49]};
               this.anchor = this.cursor;
               this.menuCursor = 0;
               this.menuItems = options;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[59])) {
               this.applySelection();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[62])) {
               this.subState = 6;
               this.itemKind = 1;
               this.defaultIndex = 0;
               this.anchor = this.cursor;
               // The list scroll is kept so it can be restored after the skill menu.
               this.savedScroll = this.flagC;
               this.menuCursor = -1;
               this.startSkillMenu();
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[63])) {
               // A stats[13] of -1 means nothing is held. The item is returned to the stock before
               // the slot is cleared.
               if(this.party[this.cursor].stats[13] != -1) {
                  this.addItemCount(this.party[this.cursor].stats[13], 1);
                  this.showMessage(this.findAmount(this.party[this.cursor].stats[16]) + this.textTable[63] + this.getItemName(this.party[this.cursor].stats[13]) + "", 1);
                  this.party[this.cursor].stats[13] = -1;
               } else {
                  this.showMessage(this.findAmount(this.party[this.cursor].stats[16]) + this.textTable[39] + this.textTable[36] + "", 1);
               }
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[138])) {
               this.awardGold();
               this.removeMember();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[10])) {
               // A member whose shown stats[17] is 0 or less is refused, and cursor 0 is already
               // first, so only a later living member is swapped to the front.
               if(this.party[this.cursor].stats[17] <= -100) {
                  this.showMessage(this.findAmount(this.party[this.cursor].stats[16]) + this.textTable[8] + this.textTable[10] + "", 1);
                  this.menuCursor = -1;
               } else if(this.cursor != 0) {
                  this.swapMembers(this.party[0], this.party[this.cursor]);
                  this.menuCursor = -1;
                  this.requestRefresh();

                  // Append the new leader to the queue unless it is already listed
                  for(int i = 1; i <= this.queue[0]; ++i) {
                     if(this.queue[i] == this.party[0].stats[12]) {
                        break;
                     }

                     if(i == this.queue[0]) {
                        ++this.queue[0];
                        this.queue[this.queue[0]] = this.party[0].stats[12];
                        break;
                     }
                  }

                  // With action -35 here, initActionState puts cursor on 1 and sets action -70.
                  // checkTradeMenu then sees subState 16.
                  this.subState = 16;
                  this.initActionState();
                  return;
               } else {
                  this.showMessage(this.findAmount(this.party[this.cursor].stats[16]) + this.textTable[9] + this.textTable[10] + "", 1);
                  this.menuCursor = -1;
               }
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[49])) {
               if(this.subState == 2) {
                  this.subState = 0;
                  this.buildMenuLabels();
                  this.menuCursor = 0;
               } else {
                  this.menuCursor = -1;
               }
            }
         } else if(this.action == -45) {
            if(this.menuItems[this.menuCursor].equals(this.textTable[50])) {
               this.openUnitList(this.npcs);
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[57])) {
               this.moveToParty();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[138])) {
               this.awardGold();
               this.removeMember();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[49])) {
               this.menuCursor = -1;
            }
         } else if(this.action == -65) {
            if(this.menuItems[this.menuCursor].equals(this.textTable[59])) {
               this.selectNextTarget();
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[61])) {
               this.openPartyMenu();
               this.flagC = 0;
               this.cursor = 0;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[48])) {
               this.initActors();
            }
         }
      }

   }

   void paintMenu() {
      if(this.state != 3 && this.state != 4) {
         this.fillScreen(0);
      } else {
         this.fillScreen(30912);
         this.drawRoundBox(1, 6, 50, 63);
         this.graphics.drawImage(this.images[0], 26, 53, 1 | 32);
         this.graphics.setColor(4802889);
         this.graphics.drawString(this.textTable[38] + this.bossSprite.stats[11] + "", 26, 65, 1 | 64);
         if(this.cursorIndex == 0) {
            String name = this.findAmount(this.bossSprite.stats[16]);
            // The name is drawn first in the shadow colour one pixel right, then in white on top.
            this.graphics.drawString(name, 28, 77, 1 | 16);
            this.graphics.setColor(16777215);
            this.graphics.drawString(name, 27, 77, 1 | 16);
         }

         if(this.subState == 0) {
            if(this.cursorIndex == 1) {
               this.drawSoftKeys(this.textTable[51], this.textTable[49]);
            } else {
               this.drawSoftKeys("", this.textTable[49]);
            }
         } else if(this.subState == 4) {
            this.drawSoftKeys("", this.textTable[49]);
         }

         if(this.cursorIndex == 0) {
            this.drawStats();
         } else if(this.cursorIndex == 1) {
            this.drawItemList();
         }

         if(this.subState == 0) {
            // Both ends shift with animFrame so the arrows pulse. 255 sets both the 16 and the 1
            // bits.
            this.drawArrow(1, 8 - this.animFrame, 120 + this.animFrame, 102, 255, 16764210);
         }

         this.advanceAnimation();
         if(this.cursorIndex == 2 && this.subState == 0) {
            this.graphics.drawString(this.textTable[51], 4, 126, 4 | 32);
         }

      }
   }

   void updateSelection() {
      if(this.subState == 0) {
         // Two columns, horizontal only, wrapping, with cursor reset on change. Select and back
         // keys are handled only when navigate reports a non-navigation key.
         if(this.navigate(2, 0, 16, 1, 0) != 0) {
            if(lastKey != -6 && lastKey != 53 && lastKey != -5) {
               if(lastKey == -7) {
                  this.subState = 0;
                  this.delay = 64;
                  this.currentText = null;
                  this.dispatchAction();
               }
            } else if(this.cursorIndex == 1 && this.subState == 0) {
               this.subState = 4;
               this.delay = 64;
               this.cursor = 0;
               this.currentText = null;
            }
         }
      } else if(this.subState == 4) {
         byte previous = this.cursor;
         // Rows equal the skill count in stats[0], and only up/down move. Any select or back key
         // leaves the list with the cursor at 0.
         if(this.navigate(0, this.bossSprite.stats[0], 1, 1, 0) != 0 && (lastKey == 53 || lastKey == -6 || lastKey == -7 || lastKey == -5)) {
            this.subState = 0;
            this.cursor = 0;
         }

         // Clearing the text whenever the cursor moves makes drawItemList rebuild the description
         // for the new entry.
         if(this.cursor != previous) {
            this.delay = 64;
            this.currentText = null;
         }
      }

   }

   void drawStats() {
      // stats[17], [18] and [19] are stored 100 below the shown value. Example: a stored -40 draws
      // as 60, so the -100 tests elsewhere mean a shown value of 0 or less.
      this.drawSmallBar(54, 0, this.bossSprite.stats[17] + 100, this.bossSprite.stats[18] + 100, 16762112, 16777114);

      for(int i = 0; i < 5; ++i) {
         this.drawLabelBox(this.textTable[66 + i], 54, 5 + 18 * i, 73, 15, 30912, 16777215, 0);
      }

      this.graphics.drawString("" + (this.bossSprite.stats[17] + 100), 125, 9, 16 | 8);
      this.graphics.drawString("" + (this.bossSprite.stats[19] + 100), 125, 27, 16 | 8);
      this.graphics.drawString(this.descriptions[this.bossSprite.stats[21]], 125, 43, 16 | 8);
      this.graphics.drawString("" + this.bossSprite.level, 125, 63, 16 | 8);
      if(this.bossSprite.stats[13] == -1) {
         this.graphics.drawString(this.textTable[71], 125, 79, 16 | 8);
      }

      this.graphics.setColor(4802889);
      if(this.subState == 0) {
         this.graphics.drawString(this.textTable[72] + this.textTable[75], 64, 108, 1 | 32);
      }

   }

   void drawItemList() {
      int drawn = 0;
      int cnt = this.bossSprite.stats[0];

      for(int i = 0; i < cnt; ++i) {
         if(this.subState != 0 && i == this.cursor) {
            this.drawItem(i, 54, 5 + 18 * i, 1);
         } else {
            this.drawItem(i, 54, 5 + 18 * i, 0);
         }
      }

      if(this.subState == 4) {
         if(this.currentText == null) {
            // Skill entries are packed in pairs after the count in stats[0]: id at 1+2i, value at
            // 2+2i. Example: cursor 2 reads stats[5] and stats[6]. The text is cached until
            // something sets currentText to null.
            this.currentSkill = this.bossSprite.stats[1 + this.cursor * 2];
            this.currentText = this.labels[this.currentSkill] + this.textTable[97] + this.textTable[73] + this.textTable[97] + this.attackTable[this.currentSkill][0] + this.textTable[97] + this.textTable[1] + this.textTable[74] + this.textTable[97] + this.bossSprite.stats[2 + this.cursor * 2] + this.textTable[93] + this.attackTable[this.currentSkill][1];
         }

         this.drawScrollingText(this.currentText);
      }

      this.graphics.setColor(4802889);
      if(this.subState == 0) {
         this.graphics.drawString(this.textTable[2] + this.textTable[75], 64, 108, 1 | 32);
      }

   }

   void drawItem(int index, int x, int y, int highlighted) {
      this.currentSkill = this.bossSprite.stats[1 + index * 2];
      if(highlighted == 1) {
         this.drawLabelBox(this.getSkillName(this.currentSkill), x, y, 73, 15, 3978492, 16777215, 0);
      } else {
         this.drawLabelBox(this.getSkillName(this.currentSkill), x, y, 73, 15, 30912, 16777215, 0);
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString(this.textTable[94] + this.descriptions[this.attackTable[this.currentSkill][3]] + this.textTable[95], x + 73 - 2, y + 12, 64 | 8);
   }

   void updateFlags(int offset) {
      this.tickCount2 = 0;
      if(this.flagC > 0) {
         // Builds the sides mask for drawArrow: 16 when scrolled past the start, 1 when more
         // remain. Example: flagC 0, offset 4 and doorCount 6 give 1 only.
         this.tickCount2 |= 16;
      }

      if(this.flagC + offset < this.doorCount) {
         this.tickCount2 |= 1;
      }

   }

   // sides: 16 draws the arrow at start, 1 the arrow at end
   void drawArrow(int orientation, int start, int end, int pos, int sides, int color) {
      int k;
      this.graphics.setColor(color);
      if(orientation == 1) {
         // Five lines growing by one pixel on each side form a triangle 9 pixels tall at its base,
         // pointing toward start or end.
         for(k = 0; k < 5; ++k) {
            if((sides & 16) != 0) {
               this.graphics.drawLine(start + k, pos - k, start + k, pos + k);
            }

            if((sides & 1) != 0) {
               this.graphics.drawLine(end - k, pos - k, end - k, pos + k);
            }
         }
      } else {
         for(k = 0; k < 5; ++k) {
            if((sides & 16) != 0) {
               this.graphics.drawLine(pos - k, start + k, pos + k, start + k);
            }

            if((sides & 1) != 0) {
               this.graphics.drawLine(pos - k, end - k, pos + k, end - k);
            }
         }
      }

   }

   void resetCursor(int keepCursor) {
      this.playSound(2);
      // A horizontal move resets the row unless keepCursor is nonzero. The sound plays either way.
      if(keepCursor == 0) {
         this.cursor = 0;
      }

   }

   // Returns 0 when the key moved a cursor, -1 when it was not a navigation key
   byte navigate(int columns, int rows, int axes, int wrap, int keepCursor) {
      if(lastKey == -4 && (axes & 16) > 0) {
         // Only cursorIndex wraps, and only when wrap is 1. The row cursor always stops at 0 and
         // rows-1.
         if(this.cursorIndex < columns - 1) {
            ++this.cursorIndex;
            this.resetCursor(keepCursor);
         } else if(wrap == 1) {
            this.cursorIndex = 0;
            this.resetCursor(keepCursor);
         }
      } else if(lastKey == -3 && (axes & 16) > 0) {
         if(this.cursorIndex > 0) {
            --this.cursorIndex;
            this.resetCursor(keepCursor);
         } else if(wrap == 1) {
            this.cursorIndex = (byte)(columns - 1);
            this.resetCursor(keepCursor);
         }
      } else if(lastKey == -1 && (axes & 1) > 0) {
         if(this.cursor > 0) {
            --this.cursor;
            this.playSound(2);
         }
      } else {
         if(lastKey != -2 || (axes & 1) <= 0) {
            return -1;
         }

         if(this.cursor < rows - 1) {
            ++this.cursor;
            this.playSound(2);
         }
      }

      // A navigation key on an enabled axis returns 0 even at an edge where nothing moved. Only
      // other keys get -1.
      return 0;
   }

   void clearKeyFlag() {
      keyHandled = false;
   }

   public void handleKey(int key, boolean fromMenu) {
      if(key != -6 && key != 53 && key != -5) {
         if(key == -7) {
            this.menuCursor = -1;
            this.returnToMenu();
         } else {
            // Only non-select, non-back keys are stored in lastKey before menu handling.
            lastKey = key;
            this.handleMenuInput();
         }
      } else if(this.menuCursor == 0) {
         this.menuCursor = -1;
         this.returnToMenu();
      } else if(this.menuCursor == 1) {
         this.menuCursor = -1;
         this.cursorY = 21;
         // The repaint happens before leaving or restarting so the new cursorY shows first.
         this.repaintNow();
         if(!fromMenu) {
            this.saveAndExit();
         } else {
            this.startNewGame();
         }
      }

      // The key flag is cleared on every path, including keys that did nothing.
      this.clearKeyFlag();
   }

}
