package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	Graphics graphics;
	Image image;

	private int tickCount2 = 0;

	public static int lastKey;

	private byte mode;
	
	byte animFrame;

	byte[] itemIds;

	byte action;

	byte subState;

	byte animOffsetX;

	byte menuState;

	byte cursorIndex;

	byte cursor;

	byte anchor;

	byte flagC;

	byte savedScroll;

	byte bonusMode;

	int delay;

	int expAmount;

	byte spriteVelX;

	byte nextAction;

	byte animFrame2;

	byte state;


	int gold;

	public Actor[] party;

	public byte partySize;

	public Actor[] npcs;

	byte reserveCount;

	byte doorCount;

	Actor attacker;

	Image[] images;

	String[] menuItems;

	byte[][][] dialogScripts;

	byte[] eventData;

	byte menuCursor;

	byte currentSkill;

	byte lastAction;

	byte scrollRow;

	short[] prices;

	byte cursorDelay;

	Actor bossSprite;

	int cycle;

	byte itemKind;

	byte defaultIndex;

	byte[] buffer;

	byte[][] itemTable;

	String[] itemNames2;
	String[] textTable;
	String[] hints;
	int offsetX;

	byte actorType;
	byte[] baseStats;
	byte[] extraBytes;
	byte[][] colorTable;
	byte[][] grid;
	byte pendingMode;
	byte cursorCol;
	byte[][] classTable;
	short[] stats;
	short[][] flagTable;

	byte newGameFlag;
	byte currentEvent;
	boolean autoFlag;

	byte itemId;
	String[] descriptions3;

	void drawLabelBox(String s, int x, int y, int w, int h, int bgColor, int textColor, int anchor) {
		this.graphics.setColor(0x00005070);

		// Edges stop one pixel short of each corner, so the corners stay open.
		this.graphics.drawLine(x + 1, y, w + x - 1, y);
		this.graphics.drawLine(x + 1, y + h, w + x - 1, y + h);
		this.graphics.drawLine(x, y + 1, x, h + y - 1);
		this.graphics.drawLine(x + w, y + 1, x + w, h + y - 1);

		this.graphics.setColor(0x0053BFFF);

		this.graphics.drawLine(x + 1, y + 1, w + x - 1, y + 1);
		
		this.graphics.setColor(0x001E9CE8);

		this.graphics.drawLine(x + 1, y + 2, x + 1, h + y - 1);

		this.graphics.setColor(bgColor);

		this.graphics.fillRect(x + 2, y + 2, w - 2, h - 3);

		this.graphics.setColor(textColor);

		// Anchor 0 draws left-aligned from x + 2, and any other value centres the text on the box.
		// The baseline is y + 12 either way.
		if (anchor == 0) {
			this.graphics.drawString(s, x + 2, y + 12, 64 | 0x4);
		} else {
			this.graphics.drawString(s, x + (w >> 1), y + 12, 64 | 0x1);
		}
	}

	byte findAmount(int itemId) {

		// eventData[0] bounds the scan of all three lists. At each index, lists 0, 1 and 2 are
		// checked in turn and the first matching id wins. Returns 0 when the id is absent.
		for (int i = 0; i < this.eventData[0]; i++) {
			if (this.dialogScripts[0][i][0] == itemId)
				return this.dialogScripts[0][i][1];
			if (this.dialogScripts[1][i][0] == itemId)
				return this.dialogScripts[1][i][1];
			if (this.dialogScripts[2][i][0] == itemId) {
				return this.dialogScripts[2][i][1];
			}
		}
		return 0;
	}

	void resetCursor() {
		// Shows four rows and recomputes prices so they follow the current newGameFlag and
		// currentEvent.
		this.action = 18;
		this.cursor = 0;
		this.flagC = 0;
		this.cursorDelay = 4;
		computePrices();
	}

	void computePrices() {
		short[] basePrices = { 150, 65, 100, 180, 300, 5000, 200, 500, 1000, 200, 500, 200, 400, 0 };

		this.prices = new short[basePrices.length];

		for (int i = 0; i < basePrices.length; i++) {
			this.prices[i] = basePrices[i];

			// Each pass scales by currentEvent percent with integer truncation, repeated
			// newGameFlag times, and a count of 0 keeps the base prices. Example: 150 at 120
			// percent twice gives 180, then 216. The int product is cast back to short, so a
			// result above 32767 wraps.
			for (int j = 0; j < this.newGameFlag; j++) {
				this.prices[i] = (short) (this.prices[i] * this.currentEvent / 100);
			}
		}
	}

	void drawMainMenu() {
		drawHeader();

		int top = 19;
		int itemSpacing = 18;
		int textYOffset = 4;

		this.graphics.setColor(0x00FFFFFF);
		this.graphics.drawString(this.textTable[30], 12, 2, 20);
		this.graphics.drawString(this.textTable[33], 92, 2, 8 | 0x10);
		this.graphics.drawString(this.textTable[31], 126, 2, 8 | 0x10);

		doorCount = (byte) itemIds.length;

		int k = 0;
		// Draws rows from flagC up to the smaller of flagC + cursorDelay and doorCount. Row y is
		// 23 + (i - flagC) * 18, so the second visible row sits at 41.
		for (int i = flagC; i < (flagC + cursorDelay < doorCount ? flagC + cursorDelay : doorCount); i++) {
			int flag;
			if (i == cursor) {
				flag = 1;
				this.graphics.setColor(0);
			} else {
				flag = 0;
				this.graphics.setColor(0x00AAAAAA);
			}
			drawLabel(getMoveName(itemIds[i]), 20, top + textYOffset + (i - flagC) * itemSpacing, 20, flag);
			drawLabel(new StringBuffer().append("").append(prices[i]).toString(), 74, top + textYOffset + (i - flagC) * itemSpacing, 20, flag);
			String amountText = new StringBuffer().append("").append(findAmount((int) itemIds[i])).toString();
			int yPosition = top + textYOffset + (i - flagC) * itemSpacing;
			drawLabel(amountText, 126, yPosition, 8 | 0x10, flag);
		}

		updateFlags(cursorDelay);

		drawArrow(0, 19 - animFrame - 2, 97 + animFrame, 116, tickCount2, 0x00FFCD32);

		advanceAnimation();

		if (menuCursor >= 0) {
			drawMenuBox(48, 56, 16, 16);
		}

		drawSoftKeys(this.textTable[48], this.textTable[49]);
		if (this.eventData[cursorIndex] > 0) {
			drawScrollingText(itemNames2[itemIds[cursor]]);
		}

		this.graphics.setColor(255);
		this.graphics.drawString(new StringBuffer().append(textTable[98]).append(textTable[97]).append(gold).toString(), 64, 125, 0x20 | 0x1);
	}

	void drawHeader(){
		fillScreen(0x000078C0);
		graphics.setColor(0x003CB4FC);
		graphics.drawLine(0, 16,128, 16);
	}
	void drawSpellRow(int color, int i, int y) {
		if (i > dialogScripts[cursorIndex].length) {
			return;
		}
		graphics.setColor(color);
		y=y+2+(i - flagC) * 16;
		graphics.drawString(getMoveName(dialogScripts[cursorIndex][i][0]), 20, y, 20);
		graphics.drawString(new StringBuffer().append("").append(dialogScripts[cursorIndex][i][1]).toString(), 120, y+2, 8 | 16);

	}

	void drawSpellMenu() {
		drawHeader();
	

		drawArrow(1, 8 - animFrame, 120 + animFrame, 8, 255, 0x00FFCD32);
	

		graphics.setColor(0x00494949);

		String title = null;
		if (cursorIndex == 0) {
			title = new StringBuffer().append(textTable[35]).append(textTable[30]).toString();
		} else if (cursorIndex == 1) {
			title = new StringBuffer().append(textTable[36]).append(textTable[30]).toString();
		} else {
			title = new StringBuffer().append(textTable[37]).append(textTable[30]).toString();
		}
		graphics.drawString(title, 64, 2, 1 | 0x10);

		int y = 17;

		doorCount = eventData[cursorIndex];
		// A negative flagC starts the loop at row 0.
		for (int i = flagC < 0 ? 0 : flagC; i < (flagC + cursorDelay < doorCount
						? flagC + cursorDelay
						: doorCount); i++) {
			if (i == cursor) {
				drawSpellRow(16711680, i, y);
			} else {
				drawSpellRow(0x00494949, i, y);
			}
		}

		drawSoftKeys(this.textTable[50], this.textTable[49]);

		if (this.eventData[cursorIndex] > 0) {
			drawScrollingText(itemNames2[dialogScripts[cursorIndex][cursor][0]]);
		}

		updateFlags(cursorDelay);
		drawArrow(0, 19 - animFrame, 99 + animFrame, 116, tickCount2, 0x00FFCD32);

		advanceAnimation();

		if (menuCursor != -1) {
			// option menu centred vertically by its entry count
			drawMenuBox(48, 128 - 16 * menuItems.length - 4 >> 1, 16, 16);
		}
	}

	void buildOptions() {
		// Lists 0 and 2 offer use plus cancel for ids 21 to 26 and ids up to 9, otherwise cancel
		// only. List 1 offers textTable[53], except when menuState is 1 outside subState 6.
		if (subState != 6 && (cursorIndex == 0 || cursorIndex == 2) && eventData[cursorIndex] > 0) {
			if ((dialogScripts[cursorIndex][cursor][0] >= 21 && dialogScripts[cursorIndex][cursor][0] <= 26)
					|| dialogScripts[cursorIndex][cursor][0] <= 9) {
				menuItems = new String[] { textTable[1], this.textTable[49] };
			} else {
				menuItems = new String[] { this.textTable[49] };
			}
		} else if ((menuState != 1 && cursorIndex == 1 && eventData[cursorIndex] > 0)
				|| subState == 6 && cursorIndex == 1 && eventData[cursorIndex] > 0) {
			menuItems = new String[] { this.textTable[53], this.textTable[49] };
		} else {
			menuItems = new String[] { this.textTable[49] };
		}

		menuCursor = 0;
	}

	void handleOptionInput() {
		if (lastKey == -2 && menuCursor < menuItems.length - 1) {
			menuCursor++;
		} else if (lastKey == -1 && menuCursor > 0) {
			menuCursor--;
		}

		if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
			// Options are matched by reference against textTable entries. This works because
			// buildOptions puts those same String instances into menuItems; a copied or rebuilt
			// string would never match.
			if (menuItems[menuCursor] == this.textTable[1]) {
				if (dialogScripts[cursorIndex][cursor][0] == 8
						|| (dialogScripts[cursorIndex][cursor][0] >= 24
								&& dialogScripts[cursorIndex][cursor][0] <= 25)) {
					if (menuState == 1) {
						if (bonusMode == 1) {
							action = -19;

							this.itemId = dialogScripts[cursorIndex][cursor][0];
							flagC = 0;
							this.cursorIndex = this.cursor = 0;

							menuCursor = -1;
							menuItems = null;

							nextAction = -16;
							spriteVelX = 5;
							animFrame = 0;

							delay = 10;

							expAmount = 83;
						} else {
							showMessage(new StringBuffer().append(this.textTable[8]).append(this.textTable[34]).append(this.textTable[40])
									.append(this.textTable[42]).toString(), 1);
							setTimer(300);
						}
					} else {
						showMessage(new StringBuffer().append(this.textTable[123]).append(this.textTable[1]).toString(), 1);
					}
				} else if (dialogScripts[cursorIndex][cursor][0] == 21 || dialogScripts[cursorIndex][cursor][0] == 22) {
					if (menuState == 1) {
						showMessage(
								new StringBuffer().append(this.textTable[36]).append(this.textTable[8]).append(this.textTable[1]).toString(), 1);
					} else {
						menuCursor = -1;
						menuItems = null;
						if (cursorCol == 0) {
							setMoveMode(1, dialogScripts[cursorIndex][cursor][0]);
							showMessage(new StringBuffer().append("晶晶使用了").append(getMoveName(dialogScripts[cursorIndex][cursor][0]))
									.append("，获得躲避怪物效果").toString(), 1);
							consumeItem(dialogScripts[cursorIndex][cursor][0], 1);
						} else if (cursorCol == 1) {
							showMessage("已拥有躲避怪物效果", 1);
						}
					}
				} else if (dialogScripts[cursorIndex][cursor][0] == 26) {
					if(menuState==1){
						showMessage(new StringBuffer().append("战斗中无法使用").toString(), 1);
					}else{
						menuCursor = -1;
						menuItems = null;
						endBattleRound();
						consumeItem(dialogScripts[cursorIndex][cursor][0], 1);
					}
					
				} else {
					 // Any other item needs a target. The chosen list and entry are kept in
					 // itemKind and defaultIndex, and the scroll is saved so that cancelling can
					 // restore it.
					 this.subState = 9;

					this.itemKind = cursorIndex;
					this.defaultIndex = cursor;
					anchor = 0;
					savedScroll = flagC;
					flagC = 0;
					this.cursor = 0;

					selectNextTarget();
				}
			} else if (menuItems[menuCursor] == this.textTable[53]) {
				if (this.subState == 6) {
					this.itemKind = cursorIndex;
					defaultIndex = this.cursor;
					this.swapUnitItem(dialogScripts[this.itemKind][defaultIndex][0]);

					this.cursor = anchor;
					// After the swap, if the list's count now equals the restored cursor, the
					// cursor steps back one so it still points at an entry.
					if (eventData[cursorIndex] > 0 && this.cursor == eventData[cursorIndex]) {
						this.cursor -= 1;
					}
				} else {
					this.subState = 7;
					this.itemKind = cursorIndex;
					defaultIndex = this.cursor;
					savedScroll = flagC;
					flagC = 0;
					this.cursor = 0;
				}
				selectNextTarget();
			} else {
				menuCursor = -1;
			}
		} else if (lastKey == -7) {
			menuCursor = -1;
		}
	}

	void handleInput() {
		if (menuCursor == -1) {
			if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
				savedScroll = flagC;

				buildOptions();
			} else if (lastKey == -3 || lastKey == -4) {
				// Left and right switch the shown list through navigate and reset scrolling to the
				// top.
				navigate(3, eventData[cursorIndex], 17, 1, 0);
				flagC = 0;
			} else if (lastKey == -7) {
				if (this.subState == 6) {
					this.subState = 2;

					this.cursor = anchor;
					flagC = savedScroll;
					savedScroll = 0;

					selectNextTarget();
				} else {
					if (menuState == 1) {
						initActionState();
					} else {
						resetBattle();
					}
				}
			} else {
				// Any other key moves the cursor with five visible rows.
				cursorDelay = 5;
				moveCursor(eventData[cursorIndex], cursorDelay);
				delay = 64;
			}
		} else {
			handleOptionInput();
		}
	}

	void drawTitleBar(String s) {
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, 0, 128, 16);

		graphics.setColor(0x00CCCCCC);

		graphics.drawLine(0, 0, 128, 0);
		graphics.drawLine(0, 2, 128, 2);
		graphics.drawLine(0, 14, 128, 14);
		graphics.drawLine(0, 16, 128, 16);

		graphics.setColor(0x00333333);

		// This compares references. Passing the literal "" skips the text, since string literals
		// are interned.
		if (s != "") {
			graphics.drawString(s, 8, 13, 4 | 0x40);
		}
	}

	void drawRoundBox(int x, int y, int width, int height) {
		graphics.setColor(0x00FFDCC1);
		graphics.fillRoundRect(x, y, width + 1, height + 1, 6, 6);

		graphics.setColor(0x004D4D4D);
		graphics.drawRoundRect(x, y, width, height, 6, 6);

		graphics.setColor(0x00FD9066);
		graphics.drawLine(x + 1, y + height - 15, x + width - 1, y + height - 15);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 15 - 1, 5, 5);
		graphics.drawRoundRect(x + 1, y + height - 15, width - 2, 14, 5, 5);
	}

	void requestRefresh() {
		this.state = 1;
	}

	/**
	 * cursor is an absolute index and flagC is the first visible row. Moving past either edge of
	 * the visible window scrolls flagC along with it. A sound plays only if the cursor actually
	 * changed.
	 */
	void moveCursor(int total, int visible) {
		byte y = this.cursor;

		if (lastKey == -1) {
			if (this.flagC > 0) {
				if (this.cursor > this.flagC) {
					this.cursor -= 1;
				} else {
					this.flagC -= 1;
					this.cursor -= 1;
				}
			} else if (this.cursor > 0) {
				this.cursor -= 1;
			}
		} else if (lastKey == -2) {
			if (this.flagC + visible < total) {
				if (this.cursor < this.flagC + visible - 1) {
					this.cursor += 1;
				} else {
					this.flagC += 1;
					this.cursor += 1;
				}
			} else if (this.cursor < total - 1) {
				this.cursor += 1;
			}

			// If cursor reached total, the window is pinned to total - visible. That goes negative
			// when there are fewer entries than visible rows, which is why drawSpellMenu starts
			// its loop at 0.
			if (this.cursor >= total) {
				this.cursor = (byte) total;
				this.flagC = (byte) (total - visible);
			}
		}

		if (y != this.cursor) {
			playSound(2);
		}
	}

	void drawPartyList(Actor[] actors) {
		fillScreen(0x000078C0);

		// With no entries, only a title and the cancel key are drawn, and actors is never read.
		if (doorCount == 0) {
			drawTitleBar(new StringBuffer().append(this.textTable[39]).append(this.textTable[42]).toString());
			drawSoftKeys("", this.textTable[49]);
			return;
		}

		if (subState == 3) {
			// On frame 0 the two members' data is swapped and the cursor jumps to anchor. The rows
			// then open over the following frames, and once animFrame2 passes 6 the state returns
			// to 0.
			if (this.animFrame2 == 0) {
				swapMembers(actors[this.anchor], actors[this.cursor]);

				this.cursor = anchor;
				if(action == -45){
					this.bossSprite = actors[this.cursor];
				}else{
					this.bossSprite = party[this.cursor];
				}
				
			}else if (this.animFrame2 > 6){
				subState = 0;
			} 
			animFrame2++;
		}

		for (int i = flagC; i < (flagC + cursorDelay < doorCount ? flagC + cursorDelay : doorCount); i++) {
			if (subState == 3) {
				if (i != anchor && i != this.cursor) {
					this.graphics.setClip(54, 23 + 17 * (i - flagC), 72, 15);

					drawLabelBox(getMonsterName(actors[i].attributes[16]), 54, 23 + 17 * (i - flagC), 72,
							15, 0x000078C0, 16777215, 1 | 0x10);
				} else {
					// the two swapped rows open up from their centre line
					this.graphics.setClip(54, 23 + 17 * (i - flagC) + 8 - animFrame2 * 3,
							72, animFrame2 * 6);

					// The clip grows 6 px per frame around row top + 8. At frame 2 it starts at
					// row top + 2 with height 12.
					drawLabelBox(getMonsterName(actors[i].attributes[16]), 54, 23 + 17 * (i - flagC), 72,
							15, 0x000078C0, 16777215, 1 | 0x10);
				}
			} else if (i == this.cursor) {
				drawLabelBox(getMonsterName(actors[i].attributes[16]), 54, 23 + 17 * (i - flagC), 72,
						15,  0x003CB4FC, 16777215, 1 | 0x10);
			} else {
				drawLabelBox(getMonsterName(actors[i].attributes[16]), 54, 23 + 17 * (i - flagC), 72,
						15, 0x000078C0, 16777215, 1 | 0x10);
			}
		}

		// drawLabelBox draws under whatever clip the loop set, so the full-screen clip must be
		// restored before the title, soft keys and portrait are drawn.
		graphics.setClip(0, 0, 128, 128);

		// The anchor highlight is drawn only while the anchor lies within the five visible rows.
		if (this.subState == 1 && this.anchor < flagC + 5 && this.anchor >= flagC) {
			drawLabelBox(getMonsterName(actors[this.anchor].attributes[16]), 54, 23 + 17 * (anchor - flagC), 72,
					15, 16759296, 16777215, 1 | 0x10);

			drawTitleBar(new StringBuffer().append(this.textTable[60]).append(this.textTable[42]).toString());
		} else if (this.subState == 7) {
			drawTitleBar(new StringBuffer().append(this.textTable[45]).append(this.textTable[46]).append(this.textTable[42])
					.append(this.textTable[53]).append(this.textTable[88]).toString());
			drawSoftKeys(this.textTable[53], this.textTable[49]);
		} else if (this.subState == 9) {
			drawTitleBar(new StringBuffer().append(this.textTable[47]).append(this.textTable[46]).append(this.textTable[42])
					.append(this.textTable[1]).append(this.textTable[88]).toString());
			drawSoftKeys(this.textTable[1], this.textTable[49]);
		} else {
			if (actors[cursor].attributes[17] <= -100) {
				drawTitleBar(this.textTable[7]);
			} else {
				drawTitleBar("");
			}

			graphics.setColor(0x00494949);
			graphics.drawString(
					new StringBuffer().append("").append(cursor + 1).append(this.textTable[93]).append(doorCount).toString(),
					124, 12, 8 | 0x40);

			if (this.menuCursor != -1) {
				drawSoftKeys(this.textTable[52], this.textTable[49]);
			} else {
				drawSoftKeys(this.textTable[51], this.textTable[49]);
			}
		}

		updateFlags(cursorDelay);

		drawArrow(0, 22 - animFrame, 17 + cursorDelay * 17 + 7 + animFrame, 91, tickCount2, 0x00FFCD32);

		advanceAnimation();

		drawRoundBox(1, 24, 50, 63);

		if (this.images[0] != null) {
			this.graphics.drawImage(this.images[0], 26, 71, 1 | 0x20);
		}
		// Attributes 17 and 18 are offset by 100, so a value of -100 draws an empty bar. The same
		// -100 threshold selects textTable[7] for the title above.
		drawSmallBar(-14, 19, actors[cursor].attributes[17] + 100,
				actors[cursor].attributes[18] + 100, 0x00FFC500, 0x00FFFF9A);

		graphics.setColor(0x00494949);
		graphics.drawString(new StringBuffer().append(this.textTable[38]).append(actors[cursor].attributes[11]).toString(), 26, 86,
				1 | 0x20);

		if (action == -14) {
			drawScrollingText(descriptions3[cursor]);
		}

		if (menuCursor >= 0) {
			// Centres the option box on its entry count. For 2 entries, (128 - 32 - 4) >> 1 = 46.
			// The shift binds looser than the subtractions, so the whole difference is halved.
			drawMenuBox(48, 128 - 16 * menuItems.length - 4 >> 1, 16, 16);
		}
	}

	void handlePartyInput(Actor[] actors) {
		if (menuCursor == -1) {
			if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
				if (subState == 0 && doorCount != 0) {
					menuCursor = 0;
				} else if (this.subState == 7) {
					this.animOffsetX = -25;
					this.anchor = this.cursor;
					this.swapUnitItem(dialogScripts[this.itemKind][defaultIndex][0]);

					flagC = savedScroll;
					this.action = -16;
				} else if (this.subState == 9) {
					this.anchor = this.cursor;
					this.applySkillEffect();
				} else if (subState == 1) {
					// Confirming on a different row starts the swap animation in state 3.
					// Confirming on the anchor itself cancels back to state 0.
					if (this.cursor != anchor) {
						subState = 3;
						animFrame2 = 0;
					} else {
						subState = 0;
						animFrame2 = 0;
					}
				}
			} else if (lastKey == -7) {
				if (subState == 9 || subState == 7) {
					flagC = savedScroll;
					savedScroll = flagC;
					startSkillMenu();
				} else {
					if (action == -35 && menuState == 1) {
						if (party[0].attributes[17] > -100) {
							cursor = 0;
							subState = 0;

							state = 3;

							loadActiveImage();
							initActionState();
						} else {
							showMessage(new StringBuffer().append(textTable[124]).append(textTable[52]).append(textTable[10])
									.append(textTable[42]).toString(), 1);
						}
					} else if (action == -35 && menuState == 0) {
						resetBattle();
					} else if (action == -35 && menuState == 2) {
						cursor = 0;
						selectSkill();
					} else if (action == -45) {
						cursor = 1;
						selectSkill();
					} else if (action == -14) {
						cursor = 1;
						selectSkill();
					}
				}
			} else if (doorCount > 0) {
				byte oldCursor = cursor;

				moveCursor(doorCount, cursorDelay);

				if (oldCursor != cursor) {
					// A refresh is requested only when the newly selected actor's attributes[16]
					// differs from the one currently shown.
					if (bossSprite != null && bossSprite.attributes[16] != actors[cursor].attributes[16]) {
						requestRefresh();
					}
					bossSprite = actors[cursor];
				}
			}
		} else {
			handleMenuInput();
		}
	}

	void advanceAnimation() {
		// animFrame cycles 0, 1, 2, 3, 4, 0, and the arrows use it as a bobbing offset.
		if (animFrame > 3) {
			animFrame = 0;
		} else {
			animFrame++;
		}
	}

	void awardGold() {
		int earnedGold;
		if (this.menuState == 2) {
			// Gold is 200 plus attributes[11] of the selected member, so 15 gives 215. The party
			// is read in menuState 2, otherwise the reserve.
			earnedGold = 200 + 1 * this.party[cursor].attributes[11];
		} else {
			earnedGold = 200 + 1 * this.npcs[cursor].attributes[11];
		}
		gold += earnedGold;

		showMessage(new StringBuffer().append(this.textTable[25]).append(this.textTable[98]).append(earnedGold).toString(), 0);
	}

	void removeMember() {
		if (action == -35) {
			if (removeUnit(cursor) == -1) {
				showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(),
						1);
			}
			doorCount = partySize;
		} else {
			npcs[cursor] = null;
			// Entries after cursor shift down one. Only the first reserveCount slots count; the
			// old last slot is left as it was.
			for (int i = cursor; i < reserveCount - 1; i++) {
				npcs[i] = npcs[(i + 1)];
			}
			reserveCount = (byte) (reserveCount - 1);

			doorCount = reserveCount;
		}
		// When the removed row was the last one, the cursor steps back, and the window scrolls up
		// if the cursor has left it.
		if (cursor == doorCount) {
			cursor= (byte) (cursor- 1);
			if (cursor< flagC) {
				flagC = cursor;
			}
		}
		if (doorCount == 0) {
			cursor= 0;
			flagC = 0;
		} else {
			requestRefresh();
		}
	}

	void moveToReserve() {
		// The reserve holds at most 50 members.
		if (reserveCount >= 50) {
			showMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).toString(), 0);
			return;
		}

		boolean removable = false;
		// Moving a member to reserve is allowed only if another party member has attributes[17]
		// above -100. This means the party never loses its last such member.
		for (int i = 0; i < partySize; i++) {
			if (i != cursor && party[i].attributes[17] > -100) {
				removable = true;
				break;
			}
		}
		if (removable == true) {
			// An item held in attributes[13] goes back to stock first; -1 means no item.
			if (party[cursor].attributes[13] != -1) {
				addItemCount(party[cursor].attributes[13], 1);
			}

			refreshUnitStats(party[cursor]);

			npcs[reserveCount] = party[cursor];
			reserveCount = (byte) (reserveCount + 1);

			for (int i = cursor; i < partySize - 1; i++) {
				party[i] = party[(i + 1)];
			}
			partySize = (byte) (partySize - 1);

			doorCount = partySize;
			if (cursor == partySize) {
				cursor= (byte) (cursor- 1);
			}
			requestRefresh();
		} else {
			showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(), 1);
		}
	}

	/**
	 * Swaps the attributes and extras arrays between the two Actor objects, not the objects
	 * themselves. Any other reference to source or target, such as bossSprite, then sees the other
	 * member's data. The temporary Actor only carries references.
	 */
	void swapMembers(Actor source, Actor target) {
		Actor tmp = new Actor();

		tmp.attributes = source.attributes;
		tmp.extras = source.extras;

		source.attributes = target.attributes;
		source.extras = target.extras;

		target.attributes = tmp.attributes;
		target.extras = tmp.extras;
	}

	void moveToParty() {
		// The party holds at most 5 members.
		if (partySize < 5) {
			party[partySize] = npcs[cursor];
			partySize = (byte) (partySize + 1);

			for (int i = cursor; i < reserveCount - 1; i++) {
				npcs[i] = npcs[(i + 1)];
			}
			reserveCount = (byte) (reserveCount - 1);

			doorCount = reserveCount;
			if (cursor == reserveCount) {
				cursor= (byte) (cursor- 1);
			}
			if (reserveCount == 0) {
				cursor= 0;
			} else {
				bossSprite = npcs[cursor];
				requestRefresh();
			}
		} else {
			showMessage(new StringBuffer().append(this.textTable[8]).append(this.textTable[20]).append(this.textTable[42]).toString(), 1);
		}
	}

}
