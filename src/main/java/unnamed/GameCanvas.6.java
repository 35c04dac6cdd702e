package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;
    Graphics graphics;
    Font font = Font.getFont(0, 0, 8);
    private int tickCount2 = 0;
    Sound[] sounds;
    byte animFrame;
    byte action;
    byte subState;
    byte animOffsetX;
    byte menuState;
    byte activeUnit;
    byte flagInit;
    byte cursorIndex;
    byte cursor;
    byte targetUnit;
    byte flagC;
    byte savedScroll;
    byte bonusMode;
    int delay;
    int expAmount;
    int damageDelta;
    byte spriteVelX;
    byte nextAction;
    byte count;
    short cursorY2;
    byte state;
    int gold;
    public Actor[] party;
    public byte partySize;
    public Actor[] benchUnits;
    public byte benchCount;
    byte[][] grid;
    public Actor[] npcs;
    byte reserveCount;
    byte areaIndex;
    Actor attacker;
    Actor defender;
    Actor activeChar;
    Image[] images;
    String[] menuItems;
    String caption;
    byte[][][] dialogScripts;
    byte[] eventData;
    byte[] queue;
    int menuOffset;
    byte menuCursor;
    byte[] flagBytes;
    byte currentSkill;
    byte attackDirection;
    byte lastAction;
    int jumpIndex;
    byte[][] pairTable;
    byte phase;
    byte direction2;
    byte cursorDelay;
    Actor bossSprite;
    byte columnWidth;
    int maxLevel;
    int cycle;
    byte itemKind;
    byte defaultIndex;
    byte actionFlag;
    byte blockFlag;
    String statusText;
    byte[] learnable;
    byte[][] dataTable;
    byte[][] attackTable;
    byte[][] imageTable;
    String[] labels;
    String[] descriptions;
    String[] textTable;
    Image[] portraits;
    Dialog activeDialog;
    Dialog bottomTiles;
    byte[][] areaData;
    byte[][] areaLinks;
    byte layer;
    int scrollX;
    int scrollY;
    short frameCount;
    short frameLimit;
    int counterValue;
    byte stage;
    byte step;
    byte actionCode;
    byte option;
    Image[] bgImages;
    byte[] slotBytes;
    byte[][] rowData;
    byte busyFlag;
    byte zone;
    byte caseIndex;
    byte[][] linkTable;
    short[] shortValues;
    short[][] shortTable;
    byte toggle;
    byte keyState;
    byte pauseFlag;
    byte fadeLevel;
    byte battleSpeed;
    byte newGameFlag;
    boolean ready;
    byte mapId;

    void updateUnitTurn(int slot) {
        if (this.subState == 0) {
            int energy = this.menuOffset;
            int changeX;
            // A unit more than 10 levels above the highest bench level earns nothing and clears
            // the coin bonus.
            if (this.party[slot].stats[11] - this.maxLevel > 10) {
                changeX = 0;
                this.mapId = 0;
            } else {
                // Example: menuOffset 30 at level 20 gives 30 - 20 / 5 = 26. With bonusMode -1 it
                // doubles to 52, then battleSpeed 2 makes 104.
                changeX = energy - this.party[slot].stats[11] / 5;
                if (randomBelow(2) == 1) {
                    this.mapId = (byte) (1 + randomBelow(5));
                }
            }
            // Level 50 is the cap; capped units skip straight to the next queued unit.
            if (this.party[slot].stats[11] < 50 && changeX != 0) {
                setTimer(500);
                this.subState = 1;
                // A negative result still enters state 1, but with a gain of 0.
                this.cursorY2 = (short) (changeX > 0 ? changeX : 0);
                if (this.bonusMode == -1) {
                    this.cursorY2 *= 2;
                }
                this.cursorY2 *= this.battleSpeed;
                if (changeX != 0) {
                    drawMessage(new StringBuffer().append(getMonsterName(this.party[slot].stats[16])).append(this.textTable[25]).append(this.cursorY2).append(this.textTable[26]).toString());
                }
            } else {
                this.lastAction++;
            }
        } else if (this.subState == 1) {
            if (this.party[slot].stats[11] < 50) {
                int total = this.party[slot].progress + this.cursorY2;
                // A unit needs level * 6 experience to level up. Example: level 10 with progress
                // 50 gaining 26 reaches 76 of 60, leaves 16 carried in cursorY2 and becomes level
                // 11.
                if (total >= this.party[slot].stats[11] * 6) {
                    this.cursorY2 = (short) (total - this.party[slot].stats[11] * 6);
                    this.party[slot].progress = 0;
                    this.party[slot].stats[11]++;
                    // Raises maximum HP by 2. refreshUnitStats then refills HP and every move's
                    // uses.
                    this.party[slot].stats[18] += 2;
                    refreshUnitStats(this.party[slot]);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(new StringBuffer().append(getMonsterName(this.party[slot].stats[16])).append(this.textTable[27]).append(this.party[slot].stats[11]).append(this.textTable[77]).append(this.textTable[28]).append(this.textTable[99]).toString());
                    // Only even levels add 1 to stats[19], the value switchActor compares to
                    // decide who acts first.
                    if ((this.party[slot].stats[11] & 1) == 0) {
                        this.party[slot].stats[19]++;
                        buffer.append(new StringBuffer().append(this.textTable[97]).append(this.textTable[29]).append(this.textTable[100]).toString());
                    }
                    if (this.party[slot].stats[11] == 50) {
                        buffer.append(new StringBuffer().append(this.textTable[97]).append(this.textTable[38]).append(this.textTable[44]).toString());
                    }
                    drawMessage(buffer.toString());
                    setTimer(300);
                    // Moving to state 2 and then back to 1 spends the carried remainder, so one
                    // large gain can raise several levels.
                    this.subState = 2;
                } else {
                    this.party[slot].progress += this.cursorY2;
                    this.lastAction++;
                    this.subState = 0;
                }
            } else {
                this.party[slot].progress = 0;
                this.lastAction++;
                this.subState = 0;
            }
        } else if (this.subState == 2) {
            // -1 means no move-choice menu is open yet.
            if (this.menuCursor == -1) {
                this.learnable = null;
                byte name = this.party[slot].stats[16];
                chooseMoves(this.party[slot], 1);
                if (this.menuState == 0 && this.learnable != null) {
                    this.menuCursor = 0;
                    this.menuItems = new String[this.learnable.length];
                    for (int n3 = 0; n3 < this.menuItems.length; n3++) {
                        this.menuItems[n3] = getItemName(this.learnable[n3]);
                    }
                } else if (this.menuState == 2) {
                    drawMessage(new StringBuffer().append(getMonsterName(name)).append(this.textTable[128]).append(getMonsterName(this.party[slot].stats[16])).toString());
                    this.cursor = (byte) slot;
                    this.activeUnit = this.cursor;
                    loadActiveImage();
                    this.subState = 1;
                    this.menuState = 0;
                    setTimer(800);
                } else {
                    this.subState = 1;
                    this.menuState = 0;
                }
            } else {
                drawMessage(new StringBuffer().append(this.textTable[129]).append(this.textTable[2]).append(":").append(this.labels[this.learnable[this.menuCursor]]).toString());
                // Centers the list in a 90-pixel-high area. Example: 3 items give (90 - 42 - 4) >>
                // 1 = 22.
                drawMenuBox(32, 90 - 14 * this.menuItems.length - 4 >> 1, 14, 14);
            }
        } else if (this.subState == 3 && this.blockFlag == 0) {
            this.subState = 1;
        }
    }

    void advanceTurn() {
        // queue[0] holds the number of queued units and queue[1..] their party slots; lastAction
        // indexes the current one.
        if (this.lastAction < this.queue[0]) {
            if (this.subState == 0) {
                this.activeUnit = this.queue[1 + this.lastAction];
                this.cursor = this.queue[1 + this.lastAction];
                // A unit holding item 10 recovers 20 HP at the start of its turn.
                if (this.party[this.activeUnit].stats[13] == 10) {
                    restoreEnergy(20, this.party[this.activeUnit]);
                }
                loadActiveImage();
                drawMainScreen();
                this.animFrame--;
            }
            updateUnitTurn(this.queue[1 + this.lastAction]);
        } else {
            // bonusMode 1 pays out the coin bonus rolled in updateUnitTurn once every queued unit
            // is done.
            if (this.bonusMode == 1 && this.mapId != 0) {
                this.gold += this.mapId;
                drawMessage(new StringBuffer().append("获得金币").append(this.mapId).toString());
                setTimer(300);
            }
            // 100 marks the end of the turn sequence.
            this.animFrame = 100;
        }
    }

    void resolveOrder() {
        if (this.partySize > 1) {
            for (int currentUnit = 0; currentUnit < this.partySize - 1; currentUnit++) {
                for (int curUnit = currentUnit + 1; curUnit < this.partySize; curUnit++) {
                    // Swaps every earlier member with a larger stats[12] than a later one, leaving
                    // the party in ascending order if swapMembers exchanges the two.
                    if (this.party[currentUnit].stats[12] > this.party[curUnit].stats[12]) {
                        swapMembers(this.party[currentUnit], this.party[curUnit]);
                    }
                }
            }
        }
    }

    void drawMenuBox(int xPos, int yPos, int width, int height) {
        if (this.action != -10 && this.action != -15 && this.action != 98) {
            this.columnWidth = 2;
        } else {
            this.columnWidth = 4;
        }
        this.graphics.setColor(16768193);
        this.graphics.fillRoundRect(xPos, yPos, width * this.columnWidth + 1, height * this.menuItems.length + 4 + 1, 6, 6);
        this.graphics.setColor(5066061);
        this.graphics.drawRoundRect(xPos, yPos, width * this.columnWidth, height * this.menuItems.length + 2, 6, 6);
        this.graphics.setColor(16617574);
        this.graphics.drawRoundRect(xPos + 1, yPos + 1, width * this.columnWidth - 2, height * this.menuItems.length + 4 - 2, 5, 5);
        for (int i = 0; i < this.menuItems.length; i++) {
            if (i != this.menuCursor) {
                this.graphics.setColor(4802889);
            } else {
                this.graphics.setColor(3978492);
            }
            this.graphics.drawString(this.menuItems[i], xPos + 4, yPos + 4 + height * i, 20);
        }
    }

    void prepareRound() {
        drawMainScreen();
        if (this.animFrame == 1) {
            resolveOrder();
            int index = 1;
            // drop fainted units from the turn queue
            while (index <= this.queue[0]) {
                if (this.party[this.queue[index]].stats[17] <= -100) {
                    // Shifts the entries after index down by one. Example: {3,a,b,c} with index 1
                    // becomes {2,b,c,c}. index is not advanced, so the entry moved into place is
                    // checked next.
                    System.arraycopy(this.queue, index + 1, this.queue, index, this.queue[0] - index);
                    this.queue[0]--;
                } else {
                    index++;
                }
            }
            this.menuOffset = 0;
            // benchUnits[0] must be set and benchCount at least 1 before a round starts.
            this.maxLevel = this.benchUnits[0].stats[11];
            for (int k = 0; k < this.benchCount; k++) {
                this.menuOffset += this.benchUnits[k].stats[20] + (this.benchUnits[k].stats[11] - 5);
                if (this.benchUnits[k].stats[11] > this.maxLevel) {
                    this.maxLevel = this.benchUnits[k].stats[11];
                }
            }
            // cycle must be non-zero, or this division throws ArithmeticException. Example: a
            // bench sum of 40, cycle 1 and one survivor gives 40 * (10 - 6 + 1) / 5 = 40.
            this.menuOffset = this.menuOffset * (5 * (this.cycle + 1) - this.queue[0] * 6 + 1) / (this.cycle * 5);
            this.animFrame = 2;
            this.lastAction = 0;
        }
        if (this.animFrame >= 2) {
            this.animFrame = 1;
            advanceTurn();
        }
    }

    void updateBattle() {
        if (this.animFrame == 0) {
            tickAttack();
            updateFlags(this.currentSkill);
        }
        drawMainScreen();
        if (this.animFrame < 49) {
            drawUnits();
        }
        if (this.animFrame == 49) {
            if (this.lastAction >= 10) {
                drawTurnMarker();
                setTimer(100);
            } else {
                playSound(1);
                this.damageDelta = -3;
                drawMessage(new StringBuffer().append(getMonsterName(this.defender.stats[16])).append(this.textTable[11]).toString());
                setTimer(200);
            }
        } else if (this.animFrame > 49) {
            if (this.lastAction >= 10) {
                finishAttack();
            } else if (this.lastAction >= 2) {
                this.damageDelta = 0;
                this.lastAction++;
                // lastAction counts up from 2; at 5 the other side gets its turn through
                // toggleSide.
                if (this.lastAction == 5) {
                    this.lastAction = 100;
                    toggleSide();
                    return;
                }
            }
            if (this.lastAction == 100) {
                this.animFrame = 100;
            }
        }
        if (this.animFrame == 100) {
            resetMenuState();
            this.action = -91;
        }
    }

    void toggleSide() {
        resetMenuState();
        // flagInit alternates: the first call hands the turn to the other side, the second clears
        // the round state.
        if (this.flagInit == 0) {
            switchActor(1);
            this.flagInit = 1;
        } else {
            this.flagInit = 0;
            this.subState = 0;
            // flags and flagsCopy are the same array; this clears its first three entries.
            byte[] flags = this.flagBytes;
            byte[] flagsCopy = this.flagBytes;
            this.flagBytes[2] = 0;
            flagsCopy[1] = 0;
            flags[0] = 0;
            resetActionState();
        }
    }

    void drawArrowMarker(int color, int xPos, int yPos, int width, int height, int direction) {
        // direction 1 puts the tip above (y - 1.5 * height) and -1 below; alpha 0xaa makes it
        // translucent. Example: height 8, direction 1 gives the base at y - 4 and the tip at y -
        // 12.
        this.directGraphics.fillTriangle(xPos - (width >> 1), yPos - direction * (height >> 1), xPos + (width >> 1), yPos - direction * (height >> 1), xPos, yPos - direction * (height + (height >> 1)), 0xaa000000 | color);
        this.directGraphics.setARGBColor(-1442840576);
        if (direction == 1) {
            this.directGraphics.setARGBColor(0xaa000000 | color);
            // The shaft is half the arrow's width and sits on the side away from the tip.
            this.graphics.fillRect(xPos - (width >> 2), yPos - (height >> 1), width >> 1, height >> 1);
        } else {
            this.directGraphics.setARGBColor(0xaa000000 | color);
            this.graphics.fillRect(xPos - (width >> 2), yPos, width >> 1, height >> 1);
        }
    }

    void loadActiveImage() {
        this.images[0] = null;
        this.images[0] = buildUnitImage(this.party[this.cursor].stats[16]);
    }

    void loadSelectedImage() {
        this.images[0] = null;
        this.images[0] = buildUnitImage(this.bossSprite.stats[16]);
    }

    void loadNewUnitImage() {
        this.images[1] = null;
        this.images[1] = buildUnitImage(this.activeChar.stats[16]);
    }

    public void loadEffectImage() {
        if (this.images[2] == null) {
            this.images[2] = loadImage(10, -1);
        }
    }

    public void drawEffectSprite(byte direction, int effectIndex) {
        // delay and expAmount hold the sprite's x and y here. The vertical step nextAction - count
        // grows by effectIndex each call, giving a curved path.
        this.delay += this.spriteVelX;
        this.expAmount += this.nextAction - this.count;
        if ((direction & 1) == 0) {
            this.graphics.drawImage(this.images[2], this.delay, this.expAmount, 20);
        } else {
            // Odd directions draw the image rotated 90 degrees through DirectGraphics.
            this.directGraphics.drawImage(this.images[2], this.delay, this.expAmount, 20, 90);
        }
        this.nextAction += effectIndex;
    }

    public void drawItemMenu() {
        drawRoundedBox(64, 90, 62, 38, -9023, 8421504, 16617574);
        for (int index = 0; index < this.menuItems.length; index++) {
            // Two columns: the index is cursor * 2 + cursorIndex. Example: index 3 is column 1,
            // row 1, drawn at (98, 111).
            if ((this.cursor << 1 | this.cursorIndex) == index) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(4802889);
            }
            this.graphics.drawString(this.menuItems[index], 68 + index % 2 * 30, 95 + index / 2 * 16, 20);
        }
    }

    void initMenu() {
        this.action = -80;
        this.cursorIndex = 0;
        this.cursor = 0;
        this.flagC = 0;
        this.animFrame = 0;
        this.cursorDelay = 5;
        // stats[0] is the move count; move i keeps its id in stats[1 + 2i] and its remaining uses
        // in stats[2 + 2i].
        this.menuItems = new String[this.party[0].stats[0]];
        for (int index = 0; index < this.menuItems.length; index++) {
            this.menuItems[index] = getItemName(this.party[0].stats[index * 2 + 1]);
        }
    }

    public void drawSkillMenu() {
        int y = 96;
        y -= 4;
        // The box runs from y 90 to the bottom of the 128-pixel screen.
        drawRoundedBox(0, y - 2, 128, 128 - y + 2, -9023, 8421504, 16617574);
        y += 12;
        this.areaIndex = this.party[0].stats[0];
        // Shows at most two moves starting from the scroll position flagC.
        for (int index = this.flagC; index < (this.flagC + 2 < this.party[0].stats[0] ? this.flagC + 2 : (int) this.party[0].stats[0]); index++) {
            if (index == this.cursor) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(4802889);
            }
            Graphics graphics = this.graphics;
            String text = this.menuItems[index];
            Graphics graphics2 = this.graphics;
            Graphics graphics3 = this.graphics;
            // Anchors are LEFT, HCENTER and RIGHT, each with BASELINE.
            graphics.drawString(text, 4, y, 4 | 0x40);
            this.currentSkill = this.party[0].stats[1 + index * 2];
            Graphics graphics4 = this.graphics;
            String text2 = new StringBuffer().append(this.textTable[94]).append(this.descriptions[this.attackTable[this.currentSkill][3]]).append(this.textTable[95]).toString();
            Graphics graphics5 = this.graphics;
            Graphics graphics6 = this.graphics;
            graphics4.drawString(text2, 64, y, 1 | 0x40);
            if (this.party[0].stats[index + 2] >= 5) {
                Graphics graphics7 = this.graphics;
                String text3 = new StringBuffer().append("").append(this.party[0].stats[index * 2 + 2]).append(this.textTable[93]).append(this.attackTable[this.currentSkill][1]).toString();
                Graphics graphics8 = this.graphics;
                Graphics graphics9 = this.graphics;
                graphics7.drawString(text3, 114, y, 8 | 0x40);
            }
            advanceTick(2);
            drawArrow(0, 93 - this.animFrame, 123 + this.animFrame, 120, this.tickCount2, 16711680);
            y += 16;
        }
        advanceAnimation();
    }

    void resetSelection() {
        this.activeUnit = 0;
        this.benchUnits = new Actor[5];
        this.activeChar = null;
        this.images[1] = null;
        this.images[0] = null;
        this.images[2] = null;
        this.attackDirection = 0;
    }

    public Image buildUnitImage(int type) {
        // Background images are dropped and collected first to free memory before another sheet is
        // decoded.
        this.bgImages = null;
        System.gc();
        int tempId = -1;
        int sourceType;
        // Types up to 24 map to a row of 0-4 and an extra id of type / 5 - 1. Example: 12 gives
        // row 2 and id 1. Types 25 and above map to rows 5 onward, such as 25 to row 5.
        if (type <= 24) {
            if (type >= 4) {
                tempId = type / 5 - 1;
            }
            sourceType = type % 5;
        } else {
            sourceType = type - 25 + 5;
        }
        // Rows 0-4 come from sheet 5 and rows 5-9 from sheet 6.
        Image binImage = loadImage(sourceType / 5 + 5, tempId);
        Image cropped = cropImage(binImage, this.imageTable[sourceType][2] + 100, this.imageTable[sourceType][3], this.imageTable[sourceType][0], this.imageTable[sourceType][1]);
        return cropped;
    }

    public void loadAllImages() {
        loadPositions();
        loadEffectImage();
        loadParty(0);
        loadParty(1);
    }

    byte tryRecruit(int index) {
        // The type is read first because removeMember clears the slot.
        byte recruitedType = this.party[index].stats[16];
        if (removeMember(index) == 1) {
            showMessage(new StringBuffer().append(this.textTable[23]).append(this.textTable[42]).append(getMonsterName(recruitedType)).toString(), 0);
            return 1;
        }
        showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(), 0);
        return -1;
    }

    byte removeMember(int index) {
        // The last remaining member can never be removed.
        if (this.partySize > 1) {
            // A held item (-1 means none) goes back to the inventory.
            if (this.party[index].stats[13] != -1) {
                addItemCount(this.party[index].stats[13], 1);
            }
            this.party[index] = null;
            for (int partySlot = index; partySlot < this.partySize - 1; partySlot++) {
                this.party[partySlot] = this.party[partySlot + 1];
            }
            this.partySize--;
            return 1;
        }
        return -1;
    }

    void refreshUnitStats(Actor target) {
        // Refills HP to the maximum and each move's uses to that move's limit in
        // attackTable[id][1].
        target.stats[17] = target.stats[18];
        for (int statIndex = 0; statIndex < target.stats[0]; statIndex++) {
            target.stats[2 + 2 * statIndex] = this.attackTable[target.stats[1 + 2 * statIndex]][1];
        }
    }

    void endBattleRound() {
        for (int unitIndex = 0; unitIndex < this.partySize; unitIndex++) {
            this.party[unitIndex].stats[17] = this.party[unitIndex].stats[18];
            refreshUnitStats(this.party[unitIndex]);
        }
        this.busyFlag = 1;
        showMessage(new StringBuffer().append(this.textTable[15]).append(this.textTable[42]).append(this.textTable[90]).append(this.textTable[16]).toString(), 0);
    }

    byte findUnitSlot(int enemyType) {
        int slot = -1;
        for (int i = 0; i < this.partySize; i++) {
            if (this.party[i].stats[16] == enemyType) {
                return (byte) i;
            }
        }
        return (byte) slot;
    }

    byte addNewUnit(int type, int level, int unitType) {
        // The Actor is created even when there is no room; activeChar is left set either way.
        this.activeChar = new Actor(this, type, level, unitType);
        // Full only when the party holds 5 and the reserve holds 50.
        if (this.reserveCount == 50 && this.partySize == 5) {
            showMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).toString(), 0);
            return -1;
        }
        insertNewUnit();
        showMessage(new StringBuffer().append(this.textTable[25]).append(this.textTable[42]).append(getMonsterName((byte) type)).toString(), 0);
        return 1;
    }

    void insertNewUnit() {
        // New units fill the party first and then the reserve in npcs.
        if (this.partySize < 5) {
            this.party[this.partySize] = this.activeChar;
            this.partySize++;
        } else if (this.reserveCount < 50) {
            refreshUnitStats(this.activeChar);
            drawMessage(new StringBuffer().append(this.textTable[57]).append(this.textTable[44]).append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[130]).append(this.textTable[82]).toString());
            this.npcs[this.reserveCount] = this.activeChar;
            this.reserveCount++;
        }
    }

    boolean findItemSlot(int itemType) {
        // Items 10-14 use list 1; items below 10 and 23-25 use list 0; 26, 28 and all others use
        // list 2.
        if (itemType >= 10 && itemType < 15) {
            this.itemKind = 1;
        } else if (itemType < 10 || itemType == 23) {
            this.itemKind = 0;
        } else {
            this.itemKind = 2;
        }
        if (itemType == 23 || itemType == 24 || itemType == 25) {
            this.itemKind = 0;
        } else if (itemType == 26 || itemType == 28) {
            this.itemKind = 2;
        }
        // Each list holds eventData[kind] entries of {itemId, count}. defaultIndex is left at the
        // match, or -1 if none.
        for (byte itemSlot = 0; itemSlot < this.eventData[this.itemKind]; itemSlot++) {
            if (this.dialogScripts[this.itemKind][itemSlot][0] == itemType) {
                this.defaultIndex = itemSlot;
                return true;
            }
        }
        this.defaultIndex = -1;
        return false;
    }

    byte findUnitByItem(int itemType) {
        for (byte unitSlot = 0; unitSlot < this.partySize; unitSlot++) {
            if (this.party[unitSlot].stats[13] == itemType) {
                this.statusText = new StringBuffer().append(getMonsterName(this.party[unitSlot].stats[16])).append(this.textTable[1]).append(getMoveName(itemType)).toString();
                return unitSlot;
            }
        }
        return -1;
    }

    byte gainCoins(int amount) {
        // Positive amounts pay 10 per unit; zero or negative amounts charge 100 per unit. Example:
        // 5 gives +50, -3 gives -300.
        if (amount > 0) {
            this.gold += amount * 10;
        } else {
            this.gold += amount * 100;
        }
        if (amount * 100 > 0) {
            showMessage(new StringBuffer().append(this.textTable[25]).append(this.textTable[98]).append(amount * 10).toString(), 0);
        } else {
            showMessage(new StringBuffer().append("消费金钱").append(-amount * 100).toString(), 0);
        }
        return 1;
    }

    byte addItemToUnit(int itemType, int count) {
        if (addItemCount(itemType, count) == 1) {
            showMessage(new StringBuffer().append(this.textTable[25]).append(getMoveName((byte) itemType)).append(count).append(this.textTable[101]).toString(), 0);
            return 1;
        }
        showMessage(new StringBuffer().append(this.textTable[30]).append(this.textTable[32]).append(this.textTable[44]).toString(), 0);
        return -1;
    }

    byte addItemCount(int itemId, int amount) {
        findItemSlot(itemId);
        if (this.defaultIndex != -1) {
            this.dialogScripts[this.itemKind][this.defaultIndex][1] += amount;
            // Item 28 also raises newGameFlag, and prices are recomputed.
            if (itemId == 28) {
                this.newGameFlag += amount;
                computePrices();
            }
            // stack limit is 99
            if (this.dialogScripts[this.itemKind][this.defaultIndex][1] > 99) {
                this.dialogScripts[this.itemKind][this.defaultIndex][1] = 99;
                showMessage(new StringBuffer().append(this.textTable[30]).append(this.textTable[44]).toString(), 1);
                // The stack is still clamped to 99 when -1 is returned.
                return -1;
            }
        } else {
            // A new item is appended at the end of its list, so the list needs a free row.
            this.dialogScripts[this.itemKind][this.eventData[this.itemKind]][0] = (byte) itemId;
            this.dialogScripts[this.itemKind][this.eventData[this.itemKind]][1] = (byte) amount;
            if (itemId == 28) {
                this.newGameFlag += amount;
                computePrices();
            }
            this.eventData[this.itemKind]++;
        }
        return 1;
    }

    void consumeItem(int itemType, int quantity) {
        findItemSlot(itemType);
        if (this.defaultIndex != -1) {
            // Nothing is removed when fewer than quantity are held.
            if (this.dialogScripts[this.itemKind][this.defaultIndex][1] >= quantity) {
                this.dialogScripts[this.itemKind][this.defaultIndex][1] -= quantity;
            }
            if (this.dialogScripts[this.itemKind][this.defaultIndex][1] == 0) {
                removeItemSlot();
            }
        }
    }

    void swapUnitItem(int newItemType) {
        if (this.party[this.targetUnit].stats[13] != -1) {
            // The message reads the item through itemKind and defaultIndex before addItemCount
            // runs, because addItemCount calls findItemSlot and overwrites both fields.
            showMessage(new StringBuffer().append(getMonsterName(this.party[this.targetUnit].stats[16])).append(this.textTable[63]).append(getMoveName(this.party[this.targetUnit].stats[13])).append(this.textTable[97]).append(this.textTable[36]).append(getMoveName(this.dialogScripts[this.itemKind][this.defaultIndex][0])).toString(), 1);
            addItemCount(this.party[this.targetUnit].stats[13], 1);
        } else {
            showMessage(new StringBuffer().append(getMonsterName(this.party[this.targetUnit].stats[16])).append(this.textTable[36]).append(getMoveName(this.dialogScripts[this.itemKind][this.defaultIndex][0])).toString(), 1);
        }
        this.party[this.targetUnit].stats[13] = (byte) newItemType;
        // consumeItem looks the item up again, since the fields may now point at the returned
        // item's slot.
        consumeItem(newItemType, 1);
    }

    void removeItemSlot() {
        int removeSlot = this.defaultIndex;
        while (removeSlot < this.eventData[this.itemKind] - 1) {
            this.dialogScripts[this.itemKind][removeSlot] = this.dialogScripts[this.itemKind][removeSlot + 1];
            removeSlot++;
        }
        // Rows are moved down by reference, so the old last row would still be shared with the one
        // before it; a fresh two-byte row breaks that link.
        this.dialogScripts[this.itemKind][this.eventData[this.itemKind] - 1] = new byte[2];
        this.eventData[this.itemKind]--;
    }

    void showNoItemMessage() {
        this.animOffsetX = -35;
        this.action = -16;
        showMessage(new StringBuffer().append(getMonsterName(this.party[this.targetUnit].stats[16])).append(this.textTable[1]).append(this.textTable[24]).toString(), 1);
        this.targetUnit = 0;
    }

    void useItemOnUnit() {
        if (this.menuState == 1) {
            this.animOffsetX = -70;
            this.subState = 16;
        } else {
            this.animOffsetX = -25;
            this.flagC = this.savedScroll;
        }
        this.action = -16;
        // The item name is read before consumeItem, which may remove the slot when the count
        // reaches zero.
        showMessage(new StringBuffer().append("对").append(getMonsterName(this.party[this.targetUnit].stats[16])).append(this.textTable[1]).append(getMoveName(this.dialogScripts[this.itemKind][this.defaultIndex][0])).toString(), 1);
        consumeItem(this.dialogScripts[this.itemKind][this.defaultIndex][0], 1);
        this.targetUnit = 0;
    }

    void applyItemEffect(int effect) {
        // Healing applies only to a unit below its maximum that has not fainted (HP above -100).
        if (this.party[this.targetUnit].stats[17] < this.party[this.targetUnit].stats[18] && this.party[this.targetUnit].stats[17] > -100) {
            restoreEnergy(effect, this.party[this.targetUnit]);
            // HP is drawn with 100 added, so a stored -100 (fainted) shows an empty bar.
            drawSmallBar(-14, 19, this.party[this.targetUnit].stats[17] + 100, this.party[this.targetUnit].stats[18] + 100, 16762112, 16777114);
            useItemOnUnit();
        } else {
            showNoItemMessage();
        }
    }

    void applySkillEffect() {
        switch (this.dialogScripts[this.itemKind][this.defaultIndex][0]) {
            case 0:
                applyItemEffect(20);
                break;
            case 1:
                applyItemEffect(50);
                break;
            case 9:
                useItemOnUnit();
                // Item 9 restores 10 uses to every move of the unit at cursor, capped at each
                // move's limit.
                for (int skillIndex = 0; skillIndex < this.party[this.cursor].stats[0]; skillIndex++) {
                    this.party[this.cursor].stats[skillIndex * 2 + 2] += 10;
                    if (this.party[this.cursor].stats[skillIndex * 2 + 2] > this.attackTable[this.party[this.cursor].stats[1 + 2 * skillIndex]][1]) {
                        this.party[this.cursor].stats[skillIndex * 2 + 2] = this.attackTable[this.party[this.cursor].stats[1 + 2 * skillIndex]][1];
                    }
                }
                break;
            case 23:
                applyItemEffect(80);
                break;
            default:
                break;
        }
    }

    void resetBattle2() {
        this.cursor = 0;
        this.cursorIndex = 0;
        this.flagC = 0;
        this.subState = 0;
        this.menuState = 0;
        this.actionCode = 15;
        this.bgImages = null;
        this.portraits = null;
        this.activeDialog = null;
        this.areaData = (byte[][]) null;
        this.areaLinks = (byte[][]) null;
        this.bottomTiles = null;
        this.action = -30;
        initActionState();
    }

    void initPlayerSprite() {
        this.action = -22;
        this.direction2 = 3;
        this.state = 1;
        this.nextAction = -3;
        this.delay = 107 - this.images[2].getWidth() / 2;
        this.expAmount = 10;
        this.spriteVelX = 0;
        this.nextAction = 5;
        this.animFrame = 0;
    }

    void initEnemySprite() {
        this.action = -60;
        byte unitSlot = 0;
        // bring the first unit that has not fainted to the front
        while (unitSlot < this.partySize) {
            if (this.party[unitSlot].stats[17] <= -100) {
                unitSlot++;
            } else {
                swapMembers(this.party[0], this.party[unitSlot]);
                this.activeUnit = 0;
                this.queue[0] = 1;
                this.queue[1] = unitSlot;
                break;
            }
        }
        drawMessage(new StringBuffer().append(this.textTable[5]).append(this.textTable[91]).append(getMonsterName(this.party[0].stats[16])).toString());
        this.direction2 = 3;
        this.state = 1;
        this.spriteVelX = 2;
        this.nextAction = -6;
        this.delay = -10;
        this.expAmount = 80;
        this.animFrame = 0;
    }

    void startBattleTurn() {
        this.animFrame = 0;
        loadPositions2();
        this.action = -40;
        if (this.bonusMode == 1) {
            drawMessage(new StringBuffer().append(this.textTable[12]).append(this.textTable[91]).append(this.textTable[13]).append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[14]).toString());
        } else {
            drawMessage(new StringBuffer().append(this.textTable[40]).append(this.textTable[1]).append(getMonsterName(this.activeChar.stats[16])).toString());
        }
    }

    void switchActor(int initMode) {
        if (initMode == 0) {
            chooseMove();
            if (this.subState != 0) {
                // Bit 0x20 set by chooseMove drops the opponent's image and ends the action.
                if ((this.subState & 0x20) == 32) {
                    this.images[1] = null;
                    this.state = 1;
                    resetActionState();
                }
                return;
            }
            // Higher stats[19] acts first, and a tie goes to the party's unit. 16 means the party
            // attacks and 32 the opponent.
            if (this.party[0].stats[19] >= this.activeChar.stats[19]) {
                this.subState = 16;
            } else {
                this.subState = 32;
            }
        } else if (this.subState == 16) {
            chooseMove();
            this.subState = 32;
        } else {
            this.subState = 16;
        }
        if (this.subState == 16) {
            this.currentSkill = this.party[0].stats[this.cursor * 2 + 1];
            this.attacker = this.party[0];
            this.defender = this.activeChar;
            // attackDirection -1 marks the party attacking and 1 the opponent; drawTurnMarker uses
            // it to pick a side.
            this.attackDirection = -1;
        } else {
            this.attacker = this.activeChar;
            this.defender = this.party[0];
            this.currentSkill = this.actionFlag;
            this.attackDirection = 1;
        }
        this.action = -85;
        this.animFrame = 0;
    }

    void drawTurnMarker() {
        this.graphics.setColor(15949568);
        if (this.attackDirection == 1) {
            // Two crossed ellipses form the marker over the opponent (x 107-123) or the party (x
            // 21-37).
            this.graphics.fillArc(107, 45, 16, 6, 0, 360);
            this.graphics.fillArc(112, 40, 6, 16, 0, 360);
        } else {
            this.graphics.fillArc(21, 75, 16, 6, 0, 360);
            this.graphics.fillArc(26, 70, 6, 16, 0, 360);
        }
    }
}
