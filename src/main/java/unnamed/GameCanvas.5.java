package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas of the game. Covers key handling for the menus, party and item management,
// record store saving and loading, and the drawing helpers for the title, status and bar graphics.
public final class GameCanvas extends FullCanvas implements Runnable {

   Graphics graphics;

   static Random random = new Random();

   Image image;

   RPGMIDlet midlet;

   public int cursorY;

   public static boolean keyHandled;

   public static int lastKey;

   byte [] itemIds;

   byte subState;

   byte menuState;

   byte activeUnit;

   byte cursorIndex;

   byte cursor;

   byte quantity;

   byte flagC;

   byte bonusMode;

   int delay;

   byte count;

   byte state;

   int gold;

   public Actor [] party;

   public byte partySize;

   public Actor [] npcs;

   byte reserveCount;

   Actor attacker;

   Actor activeChar;

   String [] menuItems;

   byte [] eventData;

   byte menuCursor;

   byte currentSkill;

   byte attackDirection;

   byte lastAction;

   short [] prices;

   byte cursorDelay;

   int cycle;

   byte defaultIndex;

   byte blockFlag;

   byte [] buffer;

   byte dirty;

   byte [] learnable;

   byte [][] attackTable;

   String [] labels;

   String [] textTable;

   byte chapterIndex;

   byte [][] areaLinks;

   int offsetX;

   short scrollMaxX;

   int playerY;

   byte armorId;

   byte introStep;

   byte sceneFlag;

   byte eventFlag;

   byte [] baseStats;

   byte [] bytesX;

   byte [][] colorTable;

   byte pendingMode;

   byte cursorCol;

   byte cheatFlag;

   byte caseState;

   int effectCount;

   short [] stats;

   byte bonusStage;

   byte eventResult;

   byte [][] cachedImageData;

   byte battleFlag;

   boolean confirmed;

   Audio audio;

   byte newGameFlag;

   boolean autoFlag;

   byte mapId;

   Actor [] reserves;

   String [] descriptions2;

   String [] confirmMessages;

   private int tickCount2 = 0;

   private byte mode;

   byte animFrame;

   String[] pendingMessages;

   RecordStore recordStore;

   byte action;

   Image[] images;

   byte bonusLevel;

   byte dialogScripts[][][];

   Image bgImage;

   public void handleKey2(int i) {
       // Action 98 is a pending message shown over another state. Any key restores the saved menu
       // and puts back the action stored in tickCount2, then resets both.
       if (action == 98) {
           menuItems = pendingMessages;
           action = (byte) tickCount2;
           tickCount2 = 0;
           pendingMessages = null;
           clearKeyFlag();
           return;
       }

       // While blockFlag or dirty is set, keys are dropped, and lastKey is left unchanged.
       if (blockFlag > 0 || dirty > 0) {
           clearKeyFlag();
           return;
       }
       lastKey = i;
       switch (action) {
           case -80:
               // -6 (left soft key), 53 (the '5' key) and -5 (centre key) all confirm. -7 (right
               // soft key) backs out.
               if (i == -6 || i == 53 || i == -5) {
                   // The count at data[2 + 2 * cursor] drops only when data[2 + cursor] is 5 or
                   // more. In both cases the screen is redrawn and unit 0 is switched in.
                   if (party[0].data[2 + 2 * cursor] > 0
                           || party[0].data[2 + cursor] < 7) {
                       if (party[0].data[2 + cursor] >= 5) {
                           party[0].data[2 + 2 * cursor]--;
                       }
                       drawMainScreen();
                       switchActor(0);
                   }
               } else if (i == -7) {
                   initActionState();
               } else {
                   moveCursor(party[0].data[0], 2);
               }
               break;
           case -70:
               if (subState != 0) {
                   return;
               }
               if (i == -6 || i == 53 || i == -5) {
                   // The four choices form a 2x2 grid, with cursorIndex as the column and cursor
                   // as the row.
                   if (cursorIndex == 0 && cursor == 0) {
                       initMenu();
                   } else if (cursorIndex == 1 && cursor == 0) {
                       menuState = 1;
                       image = images[0];
                       startSkillMenu();
                   } else if (cursorIndex == 0 && cursor == 1) {
                       menuState = 0;
                       cursor = 0;
                       flagC = 0;
                       image = images[0];
                       selectNextTarget();
                   } else if (cursorIndex == 1 && cursor == 1) {
                       if (bonusMode == 1) {
                           // In bonus mode, only a draw above 7 blocks the choice. Any lower draw
                           // resolves the order and resets the battle.
                           if (randomBelow(10) > 7) {
                               blockFlag = 3;
                               showMessage(new StringBuffer().append(textTable[56]).append(textTable[126]).toString(), 0);
                               subState = 16;
                           } else {
                               resolveOrder();
                               resetSelection();
                               resetBattle();
                           }
                       } else {
                           blockFlag = 3;
                           showMessage(new StringBuffer().append(textTable[8]).append(textTable[56]).toString(), 0);
                           initActionState();
                       }
                   }

               } else {
                   navigate(2, 2, 17, 1, 1);
               }
              break;
           case -65:
               handleMenuInput();
               break;
           case -55:
               updateSelection();
               break;
           case -45:
               handlePartyInput(npcs);
               break;
          case -40:
              // Keys act here only once keyHandled is set.
              if (keyHandled) {
                  if (cursorCol <= 2) {
                      initEnemySprite();
                  } else {
                      resetState();
                 }
              }
              break;
           case -35:
               handlePartyInput(party);
               break;
           case -25:
              handleInput();
              break;
          case -15:
              // A negative menuCursor means no choice is open, so keys are ignored.
              if (menuCursor >= 0) {
                  if (i == -6 || i == 53 || i == -5) {
                       recruit(party[activeUnit], learnable[menuCursor]);
                       animFrame = 90;
                       menuCursor = -1;
                       subState = 3;
                  } else if (i == -7) {

                  } else {
                      handleMenuInput();
                  }
              }
              break;
          case -14:
              handlePartyInput(reserves);
              break;
          case -13:
             clearKeyFlag();
             audio.handle(i);
             break;
          case -12:
              if (i == -6 || i == 53 || i == -5) {
                  action = -13;
                  audio.selection = cursor;
                  wrapLines(descriptions2, 124);
              } else if (i == -7) {
                  menuItems = null;
                  resetState();
                  audio = null;
                  clearKeyFlag();
              } else {
                  // Only the first half of menuItems can be selected as rows.
                  navigate(0, menuItems.length / 2, 1, 1, 0);
                  audio.selection = cursor;
              }
              break;
          case -10:
              // The right soft key opens the menu only when nothing is blocking and the intro has
              // finished (introStep 0). All other keys go to handleKey.
              if (i == -7 && blockFlag == 0 && introStep == 0) {
                  clearKeyFlag();
                  action = -12;
                  cursor = 0;
                  menuItems = null;
                  initShop();
                  audio.selection = 0;
                  audio.direction = -1;
                  break;
              }
              handleKey(i);
              break;
          case 18:
              if (subState == 0) {
                  if (i == -6 || i == 53 || i == -5) {
                      // 99 is the cap on one item's count, so buying is refused once it is
                      // reached.
                      if (findAmount(itemIds[cursor]) == 99) {
                          showMessage(new StringBuffer().append(textTable[8]).append(textTable[20]).append(textTable[30]).toString(), 0);
                      } else if (gold >= prices[cursor]) {
                          subState = 11;
                          quantity = 1;
                          menuCursor = 0;
                          menuItems = new String[1];
                          menuItems[0] = new StringBuffer().append(textTable[76]).append(textTable[97]).append(quantity).toString();
                      } else {
                          showMessage(new StringBuffer().append(textTable[21]).append(textTable[98]).append(textTable[22]).append(textTable[91]).toString(), 0);
                      }
                  } else if (i == -7) {
                      resetState();
                      clearKeyFlag();
                  } else {
                      moveCursor(itemIds.length, cursorDelay);
                      delay = 64;
                  }
                  break;
              }
              // choosing how many to buy
              if (i == -1) {
                  if (quantity + findAmount(itemIds[cursor]) < 99 && (quantity + 1) * prices[cursor] <= gold) {
                      quantity++;
                      menuItems[0] = new StringBuffer().append(textTable[76]).append(textTable[97]).append(quantity).toString();
                  }
              } else if (i == -2 && quantity > 1) {
                  quantity--;
                  menuItems[0] = new StringBuffer().append(textTable[76]).append(textTable[97]).append(quantity).toString();
              }
              if (i == -6 || i == 53 || i == -5) {
                  // Gold is taken before the item is added.
                  gold -= quantity * prices[cursor];
                  if (addItemCount(itemIds[cursor], quantity) == -1) {
                      showMessage(new StringBuffer().append(textTable[30]).append(textTable[32]).append(textTable[44]).toString(), 1);
                  } else {
                      showMessage(new StringBuffer().append(textTable[85]).append(quantity).append(textTable[101]).append(getMoveName(itemIds[cursor])).toString(), 1);
                  }
                  quantity = 0;
                  subState = 0;
                  menuCursor = -1;
              } else if (i == -7) {
                  quantity = 0;
                  subState = 0;
                  menuCursor = -1;
              }
              break;
          case 50:
              if (i == -6) {
                  resetState();
                  clearKeyFlag();
              }
              break;
           case 51:
               // Action 51 waits for one key of any kind, then shows the confirm text. The cursor
               // starts on 0 when autoFlag is set, otherwise on 1.
               clearKeyFlag();
               action = 52;
               wrapLines(confirmMessages, 124);
               if (autoFlag) {
                   cursor = 0;
               } else {
                   cursor = 1;
               }
               initShop();
               break;
           case 52:
               if (i == -6 || i == 53 || i == -5) {
                   if (autoFlag) {
                       consumeItem(27, 1);
                       endBattleRound();
                       resetBattle();
                       audio = null;
                   } else {
                       action = -13;
                       cursor = 3;
                       audio.selection = 3;
                       audio.direction = 1;
                       audio.handle(midlet.setting);
                       wrapLines(descriptions2, 124);
                      }
               } else if(i == -7) {
                  // References are dropped before System.gc(), so the images and actors can be
                  // reclaimed before the menu is rebuilt.
                  releaseImages();
                  party = null;
                  npcs = null;
                  activeChar = null;
                  audio = null;
                  System.gc();
                  returnToMenu();
               }
                break;
           case 99:
               if (i == -6 || i == 53 || i == -5) {
                   clearKeyFlag();
                   if (cursor == 0) {
                       resetState();
                       menuItems = null;
                       break;
                   }
                   if (cursor == 1) {
                       subState = 9;
                       startSkillMenu();
                       break;
                   }
                   if (cursor == 2) {
                       action = 100;
                       animFrame = 0;
                       break;
                   }
                   if (cursor == 3) {
                       selectNextTarget();
                       break;
                   }
                   if (cursor == 4) {
                       toggleSound();
                       break;
                   }
                   if (cursor == 5) {
                       action = 0;
                       menuItems = null;
                       returnToMenu();
                   }
               } else if (i == -7) {
                   menuItems = null;
                   resetState();
               } else {
                   navigate(0, menuItems.length, 1, 1, 0);
               }
               break;
          default:
              break;
       }
       // Keys are cleared in every action except -10. There only a confirm key clears the flag, so
       // other keys stay flagged after handleKey has seen them.
       if (action != -10
               || action == -10
               && (i == -6 || i == 53 || i == -5)) {
         clearKeyFlag();
      }
       return;
   }

   /**
    * Appends entry i at slot data[0]. Pairs sit at data[1 + 2n] and data[2 + 2n], and the count
    * goes up afterwards. For example, a count of 2 writes data[5] and data[6] and becomes 3. No
    * bound is checked here.
    */
   void recruit(Actor actor, int i) {
       actor.data[1 + actor.data[0] * 2] = (byte) i;
      actor.data[2 + actor.data[0] * 2] = attackTable[i][1];
      actor.data[0]++;
      showMessage(new StringBuffer().append(getMonsterName(actor.data[16])).append(textTable[127]).append(getItemName((byte) i)).toString(), 0);
   }

    /**
     * r is the record id and i the operation: 0 ensures the store exists, 1 reads r, 2 writes data
     * to r, 3 deletes the store, 4 closes it, and 5 checks space. Any exception is swallowed and
     * gives null.
     */
    byte[] accessRecordStore(int r, byte[] data, int i) {
        try {
            if (i == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            if (recordStore == null)
            {
                // Opening with true creates the store if it is missing. The store stays open
                // between calls until op 3 or 4 is used.
                recordStore = RecordStore.openRecordStore("2", true);
            }
            if (i == 5) {
                // Op 5 runs before the records are set up. It returns a 2-byte array only when the
                // store's total capacity is under 2048 bytes, and null otherwise.
                if (recordStore.getSizeAvailable() + recordStore.getSize() < 2048) {
                    cursorY = 61;
                    mode = 0;
                    data = new byte[2];
                    return data;
                }
                return null;
            }
            // An empty store is filled with 56 default records whose first byte is -1, the "never
            // saved" marker the loaders check. Record ids start at 1, so the larger 98-byte record
            // added at j == 6 is id 7.
            if (recordStore.getNumRecords() == 0) {
                data = new byte[49];
                data[0] = -1;
                byte largeRecord[] = new byte[98];
                largeRecord[0] = -1;
                for (int j = 0; j < 56; j++) {
                    if (j != 6) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.addRecord(largeRecord, 0, largeRecord.length);
                    }
                }
            }
            if (i == 0) {
                return null;
            }
            if (i == 1) {
                return recordStore.getRecord(r);
            }
            if (i == 2) {
                recordStore.setRecord(r, data, 0, data.length);
                return null;
            }
            if (i == 3) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("2");
            }
        }
        catch (Exception exception) {}
        return null;
    }

    /**
     * Record 5 holds the reserves and record 6 the party. Each is one count byte followed by every
     * actor from writePlayer. setRecord replaces the whole record, so its length may differ from
     * the default.
     */
    public void saveParty(int i) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (i == 0) {
                stream.write(reserveCount);
                for (int j = 0; j < reserveCount; j++)
                    writePlayer(stream, npcs[j]);

                accessRecordStore(5, stream.toByteArray(), 2);
            } else {
                stream.write(partySize);
                for (int k = 0; k < partySize; k++)
                    writePlayer(stream, party[k]);

                accessRecordStore(6, stream.toByteArray(), 2);
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Reads record 5 + i and must mirror saveParty's layout. The arrays are fixed at 50 reserves
     * and 5 party members, so a stored count above that would overflow them. A first byte of -1
     * means the default record was never overwritten.
     */
    void loadParty(int i) {
        byte data[] = accessRecordStore(5 + i, null, 1);
        if (i == 0) {
            npcs = new Actor[50];
            if (data[0] == -1) {
                reserveCount = 0;
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            reserveCount = (byte) stream.read();
            for (int j = 0; j < reserveCount; j++) {
                npcs[j] = new Actor();
                readPlayer(stream, npcs[j]);
            }
        } else {
            party = new Actor[5];
            if (data[0] == -1) {
                partySize = 0;
                return;
            }
            ByteArrayInputStream partyStream = new ByteArrayInputStream(data);
            partySize = (byte) partyStream.read();
            for (int k = 0; k < partySize; k++) {
                party[k] = new Actor();
                readPlayer(partyStream, party[k]);
            }
        }
    }

    public void savePositions() {
        // The layout is three group counts, then two bytes per entry for groups 0, 1 and 2 in
        // order. For example, counts 2, 1, 0 give 3 + 3 * 2 = 9 bytes, written to record 4.
        byte data[] = new byte[3 + (eventData[0] + eventData[1] + eventData[2]) * 2];
        int i = 0;
        data[0] = eventData[0];
        data[1] = eventData[1];
        data[2] = eventData[2];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < eventData[j]; k++) {
                data[i * 2 + 3] = dialogScripts[j][k][0];
                data[i * 2 + 4] = dialogScripts[j][k][1];
                i++;
            }
        }
        accessRecordStore(4, data, 2);
    }

    void loadPositions() {
        byte data[] = accessRecordStore(4, null, 1);
        // On an unsaved record all three counts stay 0, so nothing further is read. Each count
        // must be at most 20, the size of dialogScripts per group.
        eventData = new byte[3];
        if (data[0] == -1) {
            eventData[0] = 0;
        } else {
            eventData[0] = data[0];
            eventData[1] = data[1];
            eventData[2] = data[2];
        }
        dialogScripts = new byte[3][20][2];
        int i = 0;
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < eventData[j]; k++) {
                dialogScripts[j][k][0] = data[i * 2 + 3];
                dialogScripts[j][k][1] = data[i * 2 + 4];
                // An entry whose first byte is 28 also sets newGameFlag to its second byte.
                if (dialogScripts[j][k][0] == 28) {
                    newGameFlag = dialogScripts[j][k][1];
                }
                i++;
            }
        }
    }

    void drawTitleScreen(int i) {
        // Layout on the 128x128 screen: an 8-pixel top bar, a 2-pixel grey line, stripes from y 10
        // to 88, then the footer from 88 down.
        fillScreen(0);
        drawStripedBar(0, 0, 128, 8, 2, 1, 1, 2, -622848, 16168448);
        graphics.setColor(6710886);
        graphics.fillRect(0, 8, 128, 2);
        if (action == -85) {
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, i, 12827131);
        } else {
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, i, 12827131);
        }
        drawTitleFooter();
    }

    void drawTitleFooter() {
        graphics.setColor(0x666666);
        graphics.drawLine(0, 88, 128, 88);
        graphics.setColor(16168448);
        graphics.fillRect(0, 89, 128, 39);
        drawPanel(40);
    }

    void drawBackdrop() {
        drawStripedBar(0, 0, 128, 128, 1 + animFrame / 2, 6, 1, 2, 16777215, 4802889);
    }

    // Draws horizontal stripes that get thinner and further apart, from the top (direction 1)
    // or from the bottom (direction 2); the background is only filled when it has alpha bits.
    public void drawStripedBar(int x, int y, int width, int height, int stripe, int gapLimit, int step, int direction, int background, int foreground) {
        if ((background & 0xff000000) != 0) {
            graphics.setColor(background);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(foreground);
        int k = 0;
        int gap = 1;
        if (direction == 1) {
            for (int end = y + height; y < end; ) {
                graphics.fillRect(x, y, width, stripe);
                y = y + stripe + gap;
                stripe -= step;
                if (stripe <= 0) {
                    if (gap < --gapLimit) {
                        gap++;
                    }
                    stripe = 1;
                }
            }

        } else if (direction == 2) {
            int top = y;
            for (int bottom = y + height; bottom > top; ) {
                graphics.fillRect(x, bottom - stripe, width, stripe);
                bottom = (bottom - stripe) - gap;
                stripe -= step;
                if (stripe <= 0) {
                    if (gap < --gapLimit) {
                        gap++;
                    }
                    stripe = 1;
                }
            }
        }
    }

    void drawPanel(int height) {
        drawRoundedBox(0, 90, 128, height - 1, 16768193, 0x808080, 16617574);
    }


    /**
     * The width and height include a 3-pixel shadow on the right and a 1-pixel shadow below, both
     * drawn in the border colour.
     */
    public void drawRoundedBox(int x, int y, int width, int height, int fill, int border, int inner) {
        graphics.setColor(fill);
        graphics.fillRect(x + 1, y + 1, width - 3, height - 2);
        graphics.setColor(border);
        graphics.drawRoundRect(x, y, width - 3, height - 1, 3, 3);
        graphics.setColor(inner);
        graphics.drawRect(x + 1, y + 1, width - 5, height - 3);
        graphics.setColor(border);
        graphics.fillRect(x + width - 3, y + 1, 2, height - 1);
        graphics.fillRect(x + width - 1, y + 3, 2, height - 3);
        graphics.drawLine(x + 3, y + height, x + width, y + height);
    }

    void drawEnemyStatus() {
        // attackDirection -2 hides the enemy box, and 2 hides the party box in drawPartyStatus.
        if (attackDirection == -2) {
            return;
        }
        drawRoundedBox(-4, 14, 85, 23, 14797790, 8946596, 16038834);
        drawStripedBar(0, 17, 75, 18, 1, 2, 0, 1, -1979426, 16114143);
        graphics.setColor(4802889);
        graphics.drawString(getMonsterName(activeChar.data[16]), 1, 15, 20);
        graphics.drawString(new StringBuffer().append("").append(activeChar.data[11]).append(textTable[77]).toString(), 75, 26, Graphics.RIGHT | Graphics.BASELINE);
        // data[17] and data[18] are stored minus 100, so a signed byte holds -28..227 after adding
        // 100 back. The second value is the divisor in the bar and must not come out as 0.
        drawSmallBar(10, 28, activeChar.data[17] + 100, activeChar.data[18] + 100, 16762112, 16777114);
    }
    void drawPartyStatus() {
        if (attackDirection == 2) {
            return;
        }
        drawRoundedBox(47, 53, 86, 33, 14797790, 8946596, 16038834);
        drawStripedBar(50, 56, 79, 28, 1, 2, 0, 1, -1979426, 16114143);
        graphics.setColor(4802889);
        graphics.drawString(getMonsterName(party[activeUnit].data[16]), 50, 66, 0x14);
        graphics.drawString(new StringBuffer().append("").append(party[activeUnit].data[11]).append(textTable[77]).toString(), 127, 66, Graphics.RIGHT | Graphics.TOP);
        drawBar(47, 59, party[activeUnit].data[17] + 100, party[activeUnit].data[18] + 100, 16762112, 16777114);
        graphics.setColor(16711680);
        graphics.drawString(new StringBuffer().append("").append(party[activeUnit].data[17] + 100).append(textTable[93]).append(party[activeUnit].data[18] + 100).toString(), 89, 65, Graphics.HCENTER | Graphics.BOTTOM);
        // The progress maximum is 6 * data[11], so data[11] must not be 0. Progress above that
        // maximum is not clamped.
        drawProgress(47, 80, party[activeUnit].experience, 6 * party[activeUnit].data[11], 11202303, 2271999);
    }

    void drawOutlinedText(int outlineColor, int textColor, String s, int x, int y, int anchor) {
        // The text is drawn four times, one pixel off in each direction, to make the outline, then
        // once on top in the text colour.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * The outline is value * 73 / max pixels wide and the lines value * 71 / max. For example, 50
     * of 100 gives 36 and 35. Nothing is drawn for zero or negative values.
     */
    void drawBar(int x, int y, int value, int max, int frameColor, int lineColor) {
        graphics.setColor(4802889);
        graphics.fillRoundRect(x + 5, y, 73, 6, 3, 3);
        if (value > 0) {
            graphics.setColor(frameColor);
            graphics.drawRoundRect(x + 5, y + 1, value * 73 / max, 3, 2, 2);
            graphics.setColor(lineColor);
            graphics.drawLine(x + 6, y + 2, x + 6 + (value * 71) / max, y + 2);
            graphics.setColor(16774656);
            graphics.drawLine(x + 6, y + 3, x + 6 + (value * 71) / max, y + 3);
        }
    }

    void drawSmallBar(int x, int y, int value, int max, int frameColor, int lineColor) {
        graphics.setColor(4802889);
        graphics.fillRoundRect(x + 14, y, 52, 6, 3, 3);
        if (value > 0) {
            graphics.setColor(frameColor);
            graphics.drawRoundRect(x + 15, y + 1, value * 49 / max, 3, 2, 2);
            graphics.setColor(lineColor);
            graphics.drawLine(x + 16, y + 2, x + 16 + (value * 47) / max, y + 2);
            graphics.setColor(16774656);
            graphics.drawLine(x + 16, y + 3, x + 16 + (value * 47) / max, y + 3);
        }
    }

    void drawProgress(int x, int y, int value, int max, int backColor, int fillColor) {
        graphics.setColor(backColor);
        graphics.fillRect(x + 7, y, 70, 3);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 7, y, value * 70 / max, 3);
    }

    // Reads big-endian UTF-16 characters from the byte array.
    String readUnicode(byte bytes[], int i, int j) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < j; sb.append((char) (bytes[i + (k << 1)] << 8 | 0xff & bytes[i + (k << 1) + 1])), k++);
        return sb.toString();
    }

    void initIntro() {
        String text = "本游戏又叫口袋妖怪蓝，讲述的是一个立志成为口袋妖怪之黄金训练师的少女，在充满怪兽的世界中，一边旅行，一边战斗。左软键确定和选择，右软键返回，数字键5进行对话或打开电脑，方向键进行移动。";
        bonusLevel = 7;
        eventResult = 0;
        // Setting introStep blocks the right soft key shortcut in action -10 until the intro
        // finishes.
        introStep = 1;
        wrapText(text);
    }

    void drawMainScreen() {
        drawTitleScreen(-1382402);
        drawAttackIcon();
        drawEnemyStatus();
        incrementFade();
        drawDefenseIcon();
        drawPartyStatus();
    }

    void refreshMenu() {
        drawMainScreen();
        drawMessage(new StringBuffer().append(getMonsterName(attacker.data[16])).append(textTable[1]).append(textTable[2]).append(getItemName(currentSkill)).toString());
        computeOffsets();
        // When animFrame reaches 100 the menu state is reset and play moves on to action -87.
        if (animFrame == 100) {
            resetMenuState();
            action = -87;
        }
    }

    void redrawAll() {
        drawMainScreen();
        drawTitleFooter();
        finishTurn();
    }
}
