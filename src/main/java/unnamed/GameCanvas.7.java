package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean running = true;
    Graphics graphics;
    DirectGraphics directGraphics;
    private int stageIndex;
    public static boolean paused;
    public int cursorY;
    private int counter = 0;
    byte cursor;

    int delay;
    int expAmount;
    Sound[] sounds;

    int listOffset;
    public Actor[] party;
    public Actor[] benchUnits;
    Actor activeChar;
    public Actor[] npcs;
    public byte benchCount;
    int gold;

    byte cursorIndex;
    byte flagC;
    byte state;
    Image[] images;
    String[] menuItems;
    int menuOffset;
    byte[][] pathData;
    byte menuState;
    byte subState;
    byte[] learnable;
    byte[][][] battleData;
    byte[][] itemTable;
    byte[][] mapLayerB;
    byte[][] attackTable;
    byte[][] imageTable;
    byte[][] moveIndex;
    String[] labels;
    String[] itemNames;
    String[] descriptions;
    String[] hints2;
    String[] itemNames2;
    String[] menuLabels;
    String[] hintText;
    String[] textTable;
    Image[] portraits;
    byte[] baseStats;
    byte[] bytesX;
    byte[] palettes;

    byte pendingMode;
    short[] stats;
    int effectCount;
    byte[][] classTable;
    short[][] flagTable;
    byte level;

    Audio audio;

    Dialog areaDialog;
    Dialog linkDialog;

    String statusText;
    String bottomMessage;
    byte maxHp;
    byte dirty;
    byte[][] areaData;
    byte cursorCol;
    byte mapWidth;
    byte mapHeight;
    byte subMode;
    byte bonusMode;
    byte[][] areaLinks;
    byte[][][] layoutData;
    int offsetX;
    int offsetY;
    short armor;
    short scrollMaxX;
    short scrollMinY;
    short scrollMaxY;
    int playerX;
    int playerY;

    byte health;
    byte armorId;
    byte weaponId;
    byte facing;
    byte direction;
    byte subState2;
    byte lastAction2;
    byte animOffsetX;
    byte[][] animTable;
    byte effectDuration;
    byte action;
    byte savedAction;
    byte moveSpeed;
    short[] prices;
    byte blockFlag;
    byte actionFlag;
    byte savedScroll;
    byte skillIndex;
    boolean confirmed;
    byte battleSpeed;
    byte tickCount;
    byte animFrame;
    byte[][] doorData;
    byte[][] colorTable;
    byte[][] mapObjects;
    byte cheatFlag;
    Image[] bgImages;
    byte currentEvent;
    byte stepDirection;

    byte[][] cachedImageData;
    String[] confirmMessages;

    void incrementFade() {
        // Caps the fade counter at 50.
        if (this.animFrame < 50)
            animFrame++;
    }

    void drawSoftKeys(String leftLabel, String rightLabel) {
        this.graphics.setColor(0xcccccc);
        this.graphics.drawLine(0, 112, 128, 112);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 113, 128, 15);
        this.graphics.setColor(16740908);
        if (leftLabel != "")
            this.graphics.drawString(leftLabel, 4, 126, Graphics.BOTTOM | Graphics.LEFT);
        if (rightLabel != "")
            this.graphics.drawString(rightLabel, 124, 126, Graphics.BOTTOM | Graphics.RIGHT);
    }

    void drawMessage(String message) {
        this.clearArea();
        this.graphics.setColor(4802889);
        // Text over 10 characters is split across two lines.
        if (message.length() > 10) {
            this.graphics.drawString(message.substring(0, 10), 4, 107, Graphics.BASELINE | Graphics.LEFT);
            this.graphics.drawString(message.substring(10, message.length()), 4, 123, Graphics.BASELINE | Graphics.LEFT);
        } else {
            this.graphics.drawString(message, 4, 107, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    void initMainMenu() {
        playSound(2);
        this.blockFlag = 0;
        String[] items = new String[]{this.textTable[79], "" + this.textTable[1] + this.textTable[30], this.textTable[80], "" + this.textTable[81] + this.textTable[42], this.textTable[104], this.textTable[84]};
        this.menuState = 0;
        this.subState = 0;
        this.menuItems = items;
        this.action = 99;
    }

    void drawScrollingText(String text) {
        // Moves 2 pixels per call and restarts at x 64 once the text is fully off the left edge.
        this.delay -= 2;
        this.expAmount = 109;
        this.graphics.setColor(16777215);
        if (this.delay + this.font.stringWidth(text) < 0)
            this.delay = 64;

        this.graphics.drawString(text, this.delay, this.expAmount, 64 | Graphics.BASELINE | Graphics.LEFT);
    }

    void updateMessage() {
        if (this.bottomMessage != null) {
            if (this.blockFlag > 0) {
                this.graphics.setColor(4802889);
                // Long messages show their first 10 characters for counts 3 to 8, and the rest for
                // counts 9 to 14.
                if (this.bottomMessage.length() <= 10) {
                    this.drawTitleBar(this.bottomMessage);
                } else if (this.blockFlag < 9) {
                    this.drawTitleBar(this.bottomMessage.substring(0, 10));
                } else {
                    this.drawTitleBar(this.bottomMessage.substring(10, this.bottomMessage.length()));
                }

                ++this.blockFlag;
            }

            // At 15 the message ends. A nonzero animOffsetX then triggers the follow-up: -25 opens
            // the skill menu, -70 sets subState 16, and any other value becomes the action.
            if (this.blockFlag >= 15) {
                this.blockFlag = 0;
                if (this.animOffsetX != 0) {
                    if (this.animOffsetX == -25) {
                        this.flagC = this.savedScroll;
                        this.savedScroll = 0;
                        this.startSkillMenu();
                    } else if (this.animOffsetX == -70) {
                        this.subState = 16;
                        this.requestRefresh();
                        this.initActionState();
                    } else {
                        this.action = this.animOffsetX;
                    }

                    this.animOffsetX = 0;
                }
            }
        } else if (this.statusText != null) {
            this.updateText();
        }

    }

    void resetState() {
        this.cursor = 0;
        this.cursorIndex = 0;
        this.flagC = 0;
        this.subState = 0;
        this.menuState = 0;
        this.cursorY = 30;
        this.action = -10;
        this.prices = null;
        if (this.portraits == null)
            this.buildLevelTiles();

        this.state = 0;
    }

    String getMoveName(int index) {
        return this.menuLabels[index];
    }

    String getMonsterName(byte index) {
        return this.hints2[index];
    }


    String getItemName(byte index) {
        return this.itemNames[index];
    }

    int findItemIndex(String name) {
        int found = -1;

        for (int i = 0; i < this.itemNames.length; ++i) {
            if (this.itemNames[i] == name) {
                found = i;
                i = this.itemNames.length;
            }
        }

        return found;
    }


    /**
     * Writes the values array and then id little-endian. readPlayer expects exactly 30 value
     * bytes, so both sides must agree on that length.
     */
    void writePlayer(ByteArrayOutputStream stream, Actor actor) {
        try {
            stream.write(actor.values);
            stream.write((byte) (actor.id & 255));
            stream.write((byte) (actor.id >> 8 & 255));
            stream.write((byte) (actor.id >> 16 & 255));
            stream.write(actor.id >> 24 & 255);
        } catch (Exception e) {
        }

    }

    void readPlayer(ByteArrayInputStream stream, Actor actor) {
        actor.values = new byte[30];

        try {
            stream.read(actor.values);
            byte[] bytes = new byte[4];
            stream.read(bytes);
            // Example: bytes 1,2,0,0 give id 513.
            actor.id = (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
        } catch (Exception e) {
        }

    }

    void showMessage(String message, int type) {
        // Starting at 3 means every message runs for a fixed number of frames before it clears.
        this.blockFlag = 3;
        if (type == 0) {
            this.statusText = message;
            this.bottomMessage = null;
        } else {
            this.statusText = null;
            this.bottomMessage = message;
        }

    }

    String[] readStringArray(byte[] data) {
        // String tables use the same +100 count bias, then each string is a length byte followed
        // by length*2 bytes. Example: count byte -97 gives 3 strings, and a length byte of 5
        // consumes 11 bytes.
        String[] strings = new String[100 + data[this.menuOffset++]];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = this.decodeString(data, this.menuOffset + 1, data[this.menuOffset]);
            this.menuOffset += 1 + data[this.menuOffset] * 2;
        }

        return strings;
    }

    byte[] readResource(String name, int index) {
        byte[] data = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            // Skips the header byte. Each chunk is preceded by its length, and any exception
            // yields null.
            stream.readByte();

            for (byte i = 0; i < index; ++i) {
                stream.skip(stream.readShort());
            }

            data = new byte[stream.readShort()];
            stream.read(data);
            stream.close();
        } catch (Exception e) {
        }

        return data;
    }

    byte[] readDataChunk(int index) {
        return this.readResource("2.dat", index);
    }

    // Overwrites the palette entries of the PNG data with the given palette
    byte[] applyPalette(byte[] png, int palette) {
        try {
            // The palette chunk is read once and kept.
            if (this.palettes == null) {
                this.palettes = this.readDataChunk(6);
            }

            byte[] colors = this.getChunk(this.palettes, palette);
            if (palette >= 0) {
                // Copies colors[4..67] over png bytes 41 to 104. A negative palette leaves the
                // data unchanged.
                for (int i = 4; i < 68; ++i) {
                    png[i + 41 - 4] = colors[i];
                }
            }
        } catch (Exception e) {
        }

        return png;
    }

    Image loadImage(int index, int palette) {
        byte[] data = this.readResource("p.png", index);
        Image image;
        // Palette 0 and negative values both load the image unmodified.
        if (palette > 0) {
            image = Image.createImage(this.applyPalette(data, palette), 0, data.length);
        } else {
            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    Image cropImage(Image source, int x, int y, int width, int height) {
        // Drawing the source at (-x,-y) onto a transparent image of the target size crops it.
        Image image = DirectUtils.createImage(width, height, 0);
        image.getGraphics().drawImage(source, -x, -y, 20);
        return image;
    }

    Image[] loadTiles(byte[] data, int count, int offset) {
        Image sheet = null;
        Image[] tiles = new Image[count];
        byte loadedSheet = -1;
        byte[] entry = new byte[3];

        for (int i = 0; i < count; ++i) {
            // The tile table holds three parallel arrays of count bytes after the offset: sheet,
            // tile and transform. Runs of the same sheet reuse the loaded image.
            entry[0] = data[offset + count + i];
            entry[1] = data[offset + count * 2 + i];
            entry[2] = data[offset + count * 3 + i];
            if (entry[0] != loadedSheet) {
                // Collecting before the next sheet is loaded lets the previous one be freed first.
                System.gc();
                sheet = this.loadImage((int) entry[0], -1);
                loadedSheet = entry[0];
            }

            tiles[i] = this.extractTile(sheet, entry[1], 16, 16, entry[2]);
        }

        return tiles;
    }

    void updateText() {
        if (this.blockFlag > 0) {
            this.drawMessage(this.statusText);
            ++this.blockFlag;
        }

        // maxHp sets how many frames the status text stays.
        if (this.blockFlag >= this.maxHp) {
            this.blockFlag = 0;
        }

    }

    void drawHint() {
        if (this.dirty > 0) {
            this.graphics.setColor(16768193);
            this.graphics.fillRoundRect(0, 0, 64, 17, 6, 6);
            this.graphics.setColor(5066061);
            this.graphics.drawRoundRect(1, 1, 63, 15, 6, 6);
            this.graphics.setColor(4802889);
            this.graphics.drawString(this.hintText[this.pendingMode], 3, 3, Graphics.TOP | Graphics.LEFT);
            ++this.dirty;
        }

        if (this.dirty >= 15) {
            this.dirty = 0;
        }

    }

    void loadTables() {
        this.loadStage();
        byte[] data = this.readDataChunk(2);
        // All tables share the menuOffset read cursor, so the read order below must match the
        // chunk layout exactly. Reordering any call shifts every later table.
        this.menuOffset = 0;
        this.battleData = new byte[data[this.menuOffset++] + 100][][];

        int i;
        for (i = 0; i < this.battleData.length; ++i) {
            this.battleData[i] = this.readByteTable(data);
        }

        this.itemTable = this.readByteTable(data);
        this.mapLayerB = this.readByteTable(data);
        this.attackTable = this.readByteTable(data);
        this.imageTable = this.readByteTable(data);
        this.moveIndex = this.readByteTable(data);
        this.labels = this.readStringArray(data);
        this.itemNames = this.readStringArray(data);
        this.descriptions = this.readStringArray(data);
        this.hints2 = this.readStringArray(data);
        this.itemNames2 = this.readStringArray(data);
        this.menuLabels = this.readStringArray(data);
        this.pathData = this.readByteTable(data);
        this.layoutData = new byte[data[this.menuOffset++] + 100][][];

        for (i = 0; i < this.layoutData.length; ++i) {
            this.layoutData[i] = this.readByteTable(data);
        }

        // two string tables that are read past without being kept
        this.readStringArray(data);
        this.readStringArray(data);
        this.confirmMessages = this.readStringArray(data);
        this.hintText = this.readStringArray(data);
        data = null;
    }

    void clearTables() {
        this.battleData = (byte[][][]) null;
        this.itemTable = (byte[][]) null;
        this.mapLayerB = (byte[][]) null;
        this.attackTable = (byte[][]) null;
        this.moveIndex = (byte[][]) null;
        this.hintText = null;
        this.labels = null;
        this.itemNames = null;
        this.descriptions = null;
        this.hints2 = null;
        this.itemNames2 = null;
        this.menuLabels = null;
    }

    byte[][] readByteTable(byte[] data) {
        byte[][] table = (byte[][]) null;
        // Counts are stored as signed bytes biased by 100, so a byte of -100 means zero and 127
        // means 227. Example: a row byte of -97 gives a 3-entry row.
        table = new byte[data[this.menuOffset++] + 100][];

        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[data[this.menuOffset++] + 100];

            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = data[this.menuOffset++];
            }
        }

        return table;
    }

    void pickMonster(int area, byte[] result, int posX, int posY) {
        // battleData[area][0] holds rectangles of four tile bounds (minX, maxX, minY, maxY). The
        // first one containing the position selects a group of three rows starting at i*3+1:
        // thresholds, monster ids and base levels.
        int roll = randomBelow(100);
        int row = 0;

        int i;
        for (i = 0; i < 100; ++i) {
            if (posX / 16 >= this.battleData[area][0][0 + i * 4] && posX / 16 <= this.battleData[area][0][1 + i * 4] && posY / 16 >= this.battleData[area][0][2 + i * 4] && posY / 16 <= this.battleData[area][0][3 + i * 4]) {
                row = i * 3 + 1;
                i = 100;
            }
        }

        // Finds the first threshold not below roll. Example: thresholds 30,70,100 with roll 45
        // give i = 1.
        for (i = 0; roll > this.battleData[area][row][i]; ++i) {
        }

        result[0] = this.battleData[area][row + 1][i];
        byte spread = 0;
        // Only base levels above 1 get random spread. The result is capped at level 50.
        if (this.battleData[area][row + 2][i] > 1) {
            spread = 3;
        } else {
            spread = 1;
        }

        result[1] = (byte) (this.battleData[area][row + 2][i] + randomBelow(spread));
        if (result[1] > 50) {
            result[1] = 50;
        }

    }

    /**
     * moveIndex[monster] holds three indices per slot. Each strictly increasing successor adds one
     * pair, giving 2, 4 or 6 entries.
     */
    void buildMoveList(int monster, int slot) {
        byte count = 2;
        int stride = 2;

        int i;
        for (i = 1; i < 3; ++i) {
            if (this.moveIndex[monster][slot * 3 + i] <= this.moveIndex[monster][slot * 3 + i - 1]) {
                i = 3;
            } else {
                count = (byte) (count + 2);
            }
        }

        // Slot 0 and monsters 40 to 49 get a single fixed entry. For 40 to 49, slots above 0 use
        // itemTable column 10 for monsters 40 to 44 and column 11 for monsters 45 to 49.
        if (slot == 0 || monster >= 40 && monster <= 49) {
            count = 1;
        }

        this.learnable = new byte[count];

        for (i = 0; i < count / 2; ++i) {
            this.learnable[i * 2] = this.itemTable[slot][this.moveIndex[monster][slot * 3 + i] * stride];
            if (monster < 40 || monster >= 50) {
                this.learnable[i * 2 + 1] = this.itemTable[slot][this.moveIndex[monster][slot * 3 + i] * stride + 1];
            }
        }

        if (count == 1 && slot > 0) {
            this.learnable[0] = this.itemTable[slot][10 + (monster - 40) / 5];
        }

        if (count == 1 && slot == 0) {
            this.learnable[0] = this.itemTable[slot][this.moveIndex[monster][slot * 3]];
        }

    }

    public void chooseMoves(Actor actor, int mode) {
        // Slot thresholds by level (values[11]). Example: level 20 fills slots 0, 1 and 2, giving
        // three moves in values[1..6] and a count of 3 in values[0].
        byte[] levels = new byte[]{0, 8, 20, 36};
        if (mode == 0) {
            for (int i = 0; i < 4 && actor.values[11] >= levels[i]; ++i) {
                this.buildMoveList(actor.values[16], i);
                actor.values[1 + i * 2] = this.learnable[randomBelow(this.learnable.length)];
                actor.values[2 + i * 2] = this.attackTable[actor.values[1 + i * 2]][1];
                ++actor.values[0];
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                if (actor.values[11] == levels[i]) {
                    this.buildMoveList(actor.values[16], i);
                    this.menuState = 0;
                    return;
                }
            }
        }

    }

    public byte[] getItemData(int index) {
        return this.mapLayerB[index];
    }

    void chooseMove() {
        int roll;
        // values[0] is the move count. A slot is picked first and then turned into a move id at
        // the end of the method.
        if (activeChar.values[0] == 1) {
            actionFlag = (byte) (activeChar.values[0] - 1);
        } else {
            roll = randomBelow(100);
            if (this.bonusMode == 1) {
                // With bonusMode 1: two moves split 65/35, three split 45/31/24, and four split
                // 45/31/20/4 by roll ranges.
                switch (activeChar.values[0]) {
                    case 2:
                        if (roll < 65) {
                            actionFlag = 0;
                        } else {
                            actionFlag = 1;
                        }
                        break;
                    case 3:
                        if (roll < 45) {
                            actionFlag = 0;
                        } else if (roll > 75) {
                            actionFlag = 2;
                        } else {
                            actionFlag = 1;
                        }
                        break;
                    case 4:
                        if (roll < 45) {
                            actionFlag = 0;
                        } else if (roll >= 45 && roll <= 75) {
                            actionFlag = 1;
                        } else if (roll > 95) {
                            actionFlag = 3;
                        } else {
                            actionFlag = 2;
                        }
                }
            } else {
                // Otherwise: two moves split 40/60, three split 15/51/34, and with four moves slot
                // 0 is never picked. A count outside 1 to 4 reuses the previous actionFlag as the
                // slot.
                switch (activeChar.values[0]) {
                    case 2:
                        if (roll < 40) {
                            actionFlag = 0;
                        } else {
                            actionFlag = 1;
                        }
                        break;
                    case 3:
                        if (roll < 15) {
                            actionFlag = 0;
                        } else if (roll > 65) {
                            actionFlag = 2;
                        } else {
                            actionFlag = 1;
                        }
                        break;
                    case 4:
                        if (roll < 45) {
                            actionFlag = 1;
                        } else if (roll >= 45 && roll <= 75) {
                            actionFlag = 2;
                        } else {
                            actionFlag = 3;
                        }
                }
            }
        }

        actionFlag = (byte) activeChar.values[actionFlag * 2 + 1];
    }

    public void resetImageCache() {
        this.cachedImageData = (byte[][]) null;
        // Holds one slot per stage, matching records 8+stage.
        this.cachedImageData = new byte[35][];
    }

    void switchTarget() {
        // Takes the first bench unit with a different values[12] and values[17] above -100. If
        // none qualifies, activeChar is unchanged.
        for (int i = 0; i < benchCount; ++i) {
            if (activeChar.values[12] != benchUnits[i].values[12] && benchUnits[i].values[17] > -100) {
                activeChar = benchUnits[i];
                return;
            }
        }

    }

    public void setMoveMode(int mode, int value) {
        if (mode == 0) {
            cursorCol = 0;
            this.effectDuration = this.effectDuration = (byte) (6 + randomBelow(4) - randomBelow(2));
            this.cheatFlag = 0;
        } else if (mode == 1) {
            this.cursorCol = 1;
            // Example: moveSpeed 2 and value 25 give 10. The byte cast wraps results above 127.
            this.effectDuration = (byte) (this.moveSpeed * (value - 20));
            this.cheatFlag = 0;
        }

    }

    /**
     * The order matters. loadSaveData sets pendingMode and flagTable, which the stage-indexed
     * loads rely on. cachedImageData must already hold at least baseStats.length slots.
     */
    public void loadGame() {
        this.loadSaveData();
        this.setMoveMode(0, 0);
        this.bytesX = this.accessRecordStore(7, (byte[]) null, 1);
        this.baseStats = this.accessRecordStore(1, (byte[]) null, 1);
        this.portraits = new Image[9];
        this.loadPlayerFrames();

        for (int i = 0; i < this.baseStats.length; ++i) {
            if (this.baseStats[i] == 1 && this.cachedImageData[i] == null) {
                this.cachedImageData[i] = this.accessRecordStore(8 + i, (byte[]) null, 1);
            }
        }

        this.loadMapData();
        this.loadLevel();
        this.loadEffects();
    }

    void loadPlayerFrames() {
        this.bgImages = null;
        this.bgImages = new Image[9];
        Image sheet = this.loadImage(4, -1);

        for (int i = 0; i < 9; ++i) {
            this.bgImages[i] = this.cropImage(sheet, 0, i * 16, 16, 16);
        }

        sheet = null;
    }

    void loadSaveData() {
        this.audio = null;
        this.audio = new Audio(this);
        this.accessRecordStore(2, (byte[]) null, 0);
        byte[] save = this.accessRecordStore(2, (byte[]) null, 1);
        // A first byte of -1 means no save exists. Defaults are then written, together with an
        // empty 50-entry flag table.
        if (save[0] == -1) {
            // Layout: [0] stage, [1],[2] tile position, [3] health, [4] armorId, [5] lastAction2,
            // [6] facing, [7..10] gold little-endian, [11] battleSpeed. These defaults start at
            // tile (6,4), i.e. pixels (96,64).
            byte[] defaults = new byte[]{0, 6, 4, 2, 6, 1, 2, 0, 0, 0, 0, 1};
            save = defaults;
            this.accessRecordStore(2, defaults, 2);
            this.flagTable = new short[50][];
            this.accessRecordStore(3, this.writeShortTable(this.flagTable), 2);
        } else {
            this.flagTable = this.readShortTable();
        }

        this.pendingMode = save[0];
        this.playerX = save[1] * 16;
        this.playerY = save[2] * 16;
        this.lastAction2 = save[5];
        this.facing = save[6];
        this.health = save[3];
        this.armorId = save[4];
        this.updateBaseFrame();
        // The & 255 on each byte stops sign extension from corrupting the upper bits.
        this.gold = (save[10] & 255) << 24 | (save[9] & 255) << 16 | (save[8] & 255) << 8 | save[7] & 255;
        this.battleSpeed = save[11];
    }

    void saveGame() {
        // Bytes 12 to 14 are always written as zero.
        byte[] save = new byte[15];
        save[0] = this.pendingMode;
        save[5] = this.lastAction2;
        save[6] = this.facing;
        // Positions are saved as tile indices, so the sub-tile offset is dropped. Example: playerX
        // 100 saves as 6 and reloads as 96.
        save[1] = (byte) (this.playerX / 16);
        save[2] = (byte) (this.playerY / 16);
        save[3] = this.health;
        save[4] = this.armorId;
        save[7] = (byte) (this.gold & 255);
        save[8] = (byte) (this.gold >> 8 & 255);
        save[9] = (byte) (this.gold >> 16 & 255);
        save[10] = (byte) (this.gold >> 24 & 255);
        save[11] = this.battleSpeed;
        this.accessRecordStore(2, save, 2);
    }

    void saveState() {
        // storeImage runs first so the current stage is among the dirty records written below.
        this.saveGame();
        this.storeImage();

        // bytesX holds two entries per stage, so this loop visits every stage. Each dirty stage is
        // written to record 8+i and its flag cleared.
        for (int i = 0; i < this.bytesX.length / 2; ++i) {
            if (this.baseStats[i] == 1) {
                this.baseStats[i] = 0;
                this.accessRecordStore(8 + i, this.cachedImageData[i], 2);
            }
        }

        this.accessRecordStore(7, this.bytesX, 2);
        this.accessRecordStore(3, this.writeShortTable(this.flagTable), 2);
        this.accessRecordStore(1, this.baseStats, 2);
        this.accessRecordStore(1, (byte[]) null, 4);
    }

    void buildLevelTiles() {
        Image sheet = this.loadImage(9, -1);
        this.portraits = null;
        this.portraits = new Image[9];

        for (int i = 0; this.mapObjects != null && i < this.mapObjects.length; ++i) {
            // mapObjects[i][2] picks both the portrait slot and the tile, so it must be 0 to 8.
            // Objects with [4] == -1 get no tile.
            if (this.portraits[this.mapObjects[i][2]] == null && this.mapObjects[i][4] != -1) {
                this.portraits[this.mapObjects[i][2]] = this.extractTile(sheet, this.mapObjects[i][2], 16, 16, 0);
            }
        }

        sheet = null;
    }

    // transform / 4 selects a horizontal flip, transform % 4 a rotation in steps of 90 degrees
    Image extractTile(Image sheet, int tile, int width, int height, int transform) {
        Image result = null;
        // Tiles are numbered row-major across the sheet's columns. Example: a 64-wide sheet has 4
        // columns, so tile 6 is at (32,16). The crop is 16x16 whatever width and height are.
        Image cropped = this.cropImage(sheet, tile % (sheet.getWidth() / width) * width, tile / (sheet.getWidth() / width) * height, 16, 16);
        result = DirectUtils.createImage(16, 16, 0);
        // Example: transform 5 gives a horizontal flip plus a 90 degree rotation.
        DirectUtils.getDirectGraphics(result.getGraphics()).drawImage(cropped, 0, 0, 20, 90 * (transform % 4) | 8192 * (transform / 4));
        cropped = null;
        return result;
    }

    // Chunks follow one header byte, each prefixed by its two-byte length
    byte[] getChunk(byte[] data, int index) {
        int pos = 1;

        for (int i = 0; i < index; ++i) {
            int length = (data[pos++] & 255) << 8 | data[pos++] & 255;
            pos += length;
        }

        byte[] chunk = new byte[(data[pos++] & 255) << 8 | data[pos++] & 255];
        System.arraycopy(data, pos, chunk, 0, chunk.length);
        return chunk;
    }

    void loadEffects() {
        byte[] all = this.readDataChunk(4);
        int pos = 0;
        byte[] chunk = this.getChunk(all, this.pendingMode);
        all = null;
        // A one-byte chunk holds only the count header and means the stage has no effects.
        if (chunk.length == 1) {
            this.effectCount = 0;
        } else {
            this.effectCount = chunk[pos++];
            int index;
            // Each stage uses two bytesX entries. [mode*2] > 0 means the stage has saved data, and
            // [mode*2+1] is a bitmask of effect entries.
            if (this.bytesX[this.pendingMode * 2] <= 0) {
                // For a fresh stage, the zeroed counts are stored into flagTable, so later changes
                // to stats reach the saved table.
                this.stats = new short[this.effectCount];
                this.flagTable[this.pendingMode] = this.stats;
                this.bytesX[this.pendingMode * 2 + 1] = 0;
            } else {
                for (index = 0; index < this.flagTable[this.pendingMode].length; ++index) {
                    if ((this.bytesX[this.pendingMode * 2 + 1] & 1 << index) != 0) {
                        // Flagged entries are forced to 24224. Any effect whose data is shorter
                        // than that keeps a null classTable slot.
                        this.flagTable[this.pendingMode][index] = 24224;
                    }
                }

                this.stats = this.flagTable[this.pendingMode];
            }

            this.classTable = new byte[this.effectCount][];
            index = 0;

            short length;
            for (int i = 0; i < this.effectCount; ++i) {
                length = (short) (chunk[pos++] << 8 | chunk[pos++] & 255);
                // An entry gets data only while its stats value is below the entry length.
                // Otherwise classTable[i] stays null.
                if (this.stats[i] < length) {
                    this.classTable[i] = new byte[length];
                    System.arraycopy(chunk, pos, this.classTable[i], 0, this.classTable[i].length);
                }

                // pos advances even for skipped entries, which keeps the following entries
                // aligned.
                pos += length;
            }

        }
    }

    void loadMapData() {
        this.menuOffset = 0;
        byte[] data;
        // A fresh stage reads its objects from resource chunk 0. A saved stage reads from the
        // cache, or from record 8+stage when not yet cached.
        if (this.bytesX[this.pendingMode * 2] <= 0) {
            data = this.getChunk(this.readDataChunk(0), this.pendingMode);
        } else {
            if (this.cachedImageData[this.pendingMode] == null) {
                this.cachedImageData[this.pendingMode] = this.accessRecordStore(8 + this.pendingMode, (byte[]) null, 1);
            }

            data = this.cachedImageData[this.pendingMode];
        }

        // These three reads share menuOffset and must stay in this order.
        this.mapObjects = this.readNpcTable(data, this.mapObjects);
        this.colorTable = this.readNpcTable(data, this.colorTable);
        this.doorData = this.readNpcTable(data, this.doorData);
        this.buildLevelTiles();
    }

    byte[][] readNpcTable(byte[] data, byte[][] previous) {
        byte[][] table = (byte[][]) null;
        table = new byte[data[this.menuOffset++]][];
        int extra = 0;
        // Saved stage data stores row lengths biased by 100, while resource data stores them raw.
        // The table count itself is never biased.
        if (this.bytesX[this.pendingMode * 2] > 0) {
            extra = 100;
        }

        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[data[this.menuOffset++] + extra];

            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = data[this.menuOffset++];
            }
        }

        return table;
    }

    void storeImage() {
        // Both flags are needed. bytesX marks the stage as having saved data from now on, and
        // baseStats marks the record to be written by saveState.
        this.cachedImageData[this.pendingMode] = this.saveMaps();
        this.bytesX[this.pendingMode * 2] = 1;
        this.baseStats[this.pendingMode] = 1;
    }

    void loadLevel() {
        this.areaDialog = null;
        this.linkDialog = null;
        // Each collection frees the old dialogs and chunk data before the next large allocation.
        System.gc();
        this.areaDialog = new Dialog(this);
        this.linkDialog = new Dialog(this);
        byte[] data = this.getChunk(this.readDataChunk(7), this.pendingMode);
        System.gc();
        this.menuOffset = 0;
        this.mapWidth = data[this.menuOffset++];
        this.mapHeight = data[this.menuOffset++];
        System.gc();
        this.areaData = this.areaDialog.readLayer(data, this.mapWidth, this.mapHeight);
        this.areaLinks = this.linkDialog.readLayer(data, this.mapWidth, this.mapHeight);
        this.clearTileMarks();
        this.offsetX = this.calcCenterOffset(this.playerX / 16, this.mapWidth, 8, 4, 128, 16);
        this.offsetY = this.calcCenterOffset(this.playerY / 16, this.mapHeight, 8, 4, 128, 16);
        this.armor = 56;
        // Scroll limits stop 72 pixels short of the map edge. Example: a width of 20 tiles gives
        // 248.
        this.scrollMaxX = (short) (this.mapWidth * 16 - 64 - 8);
        this.scrollMinY = 56;
        this.scrollMaxY = (short) (this.mapHeight * 16 - 64 - 8);
    }
}
