package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    Graphics graphics;
    Font font = Font.getFont(0, 0, 8);
    public int cursorY;
    private int tickCount2 = 0;
    boolean dirty2 = false;
    public static boolean paused;
    Sound[] sounds;
    int frameCount;
    byte action;
    byte menuState;
    byte cursor;
    byte anchor;
    byte lastCursor;
    byte state;
    int gold;
    public Actor[] party;
    public Actor[] benchUnits;
    byte reserveCount;
    Image[] images;
    String[] menuItems;
    byte bonusLevel;
    int menuOffset;
    byte menuCursor;
    byte lastAction;
    byte[][] layout;
    byte scrollRow;
    byte scrollLimit;
    byte cursorDelay;
    final int maxBytes;
    byte defaultIndex;
    byte blockFlag;
    String statusText;
    byte dirty;
    byte[][][] battleData;
    byte[][] itemTable;
    byte[][] mapLayerB;
    String[] strings;
    String[] descriptions;
    String[] textTable;
    byte dialogState;
    Image[] portraits;
    Dialog activeDialog;
    Dialog bottomTiles;
    byte mapWidth;
    byte mapHeight;
    byte chapterIndex;
    byte[][] groundTiles;
    byte[][] areaLinks;
    byte areaIndex;
    int offsetX;
    int offsetY;
    short armor;
    short scrollMaxX;
    short scrollMinY;
    short scrollMaxY;
    int playerX;
    int playerY;
    byte dataH;
    byte dataF;
    byte health;
    byte armorId;
    byte currentFrame;
    byte mode;
    byte savedMode;
    byte currentNode;
    byte moveDir;   // x velocity
    byte facing;    // y velocity
    byte direction;
    byte stepLimit;
    byte gridStep;
    byte spawnRate; // step counter
    byte[][] dirTable;
    byte[][] baseFrames;
    byte actorType;
    byte[][] doorData;
    byte[][] colorTable;
    byte[][] npcData;
    byte pendingMode;
    byte cursorCol;
    byte encounterCounter;
    byte encounterThreshold;
    byte[][] classTable;
    short[] stats;
    StringBuffer[] textBuffers;
    byte eventResult;
    byte confirmFlag;
    byte[][] cachedImageData;
    byte hintIndex;
    byte busyFlag;
    int elapsedTime;
    byte[][] itemSlots;
    boolean confirmed;
    byte[][][] routes;
    byte moveMode;
    Audio audio;
    byte battleSpeed;
    short coins;
    StringBuffer[][] itemText;
    Actor[] reserves;
    byte[] actorIds;
    String[] descriptions2;
    int introTimer;
    Image bgImage;
    Image logoImage;

    void clearTileMarks() {
        for (int i = 0; i < this.itemSlots.length; i++) {
            // Each itemSlots row holds a map x and y; -1 in the first field marks an empty slot.
            if (this.itemSlots[i][0] != -1) {
                this.areaLinks[this.itemSlots[i][0]][this.itemSlots[i][1]] = -1;
            }
        }
    }

    void handleKey(int key) {
        if (mode == 16 && menuCursor != -1) {
            handleMenuInput();
        }
        if (mode == 10) {
            int ignored = 0;
            return;
        }
        if (menuCursor != -1) {
            if (key != -6 && key != 53 && key != -5) {
                if (key != -7) {
                    handleMenuInput();
                }
            } else {
                menuState = 12;
            }
            clearKeyFlag();
            return;
        }
        if (mode == 11) {
            if (key == -6 || key == 53 || key == -5) {
                blockFlag = 0;
            }
            if (blockFlag == 0) {
                mode = 0;
            }
            return;
        }
        if (mode == 1) {
            mode = 14;
            clearKeyFlag();
        }
        // Input is taken only once the current step has finished (spawnRate has reached stepLimit)
        // and the map is idle; presses during a step are dropped.
        if (spawnRate >= stepLimit && mode == 0) {
            if (key == -6 && mode == 0 && busyFlag == 0) {
                initMainMenu();
            }
            if (confirmed) {
                // Negating maps the FullCanvas direction codes -1..-4 to 1..4 and -5 to 5; the '5'
                // key (53) becomes -53, and applyDirection treats 5 and -53 alike.
                areaIndex = (byte) (-key);
                applyDirection();
            }
            return;
        }
    }

    void applyDirection() {
        switch (areaIndex) {
            case -53:
            case 5:
                // Checks the tile ahead, one gridStep along the current facing.
                checkAreaAt(routes[actorType][health][0] * gridStep, routes[actorType][health][1] * gridStep);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The first press of a new direction only turns the player; a second press in the
                // same direction moves.
                if (health != areaIndex) {
                    startRoute(areaIndex);
                    break;
                }
                tryMove(routes[actorType][areaIndex][0], routes[actorType][areaIndex][1]);
                break;
            default:
                break;
        }
    }

    void updateBaseFrame() {
        // health holds the facing as 1..4, so it is used as an index after subtracting 1.
        armorId = baseFrames[actorType][health - 1];
        currentFrame = armorId;
    }

    void startRoute(int var2) {
        health = (byte) var2;
        updateBaseFrame();
        // Two idle ticks with no velocity let the turn frame show before input is accepted again.
        stepLimit = 2;
        spawnRate = 0;
        moveDir = 0;
        facing = 0;
    }

    void stepMovement() {
        if (spawnRate < stepLimit) {
            // The camera scrolls only while the player is inside the scroll window; near the map
            // edges the player moves and the view stays put.
            if (moveDir > 0 && playerX >= armor && playerX < scrollMaxX || moveDir < 0 && playerX > armor && playerX <= scrollMaxX) {
                offsetX -= moveDir;
            }

            if (facing > 0 && playerY >= scrollMinY && playerY < scrollMaxY || facing < 0 && playerY > scrollMinY && playerY <= scrollMaxY) {
                offsetY -= facing;
            }

            playerX += moveDir;
            playerY += facing;
            if (playerX < 0) {
                playerX = 0;
            }

            if (playerY < 0) {
                playerY = 0;
            }

            // Snaps back onto the last tile column. With mapWidth 10 the limit is 160, so playerX
            // 152 (152+8 >= 160) becomes 144.
            if (playerX + 8 >= mapWidth * 16) {
                playerX = mapWidth * 16 - 16;
            }

            if (playerY + 8 > mapHeight * 16) {
                playerY = mapHeight * 16 - 16;
            }

            if (direction == 0) {
                currentFrame = armorId;
                currentFrame += dirTable[actorType][spawnRate];
                direction = 0;
            } else {
                --direction;
            }

            ++spawnRate;
        } else {
            // 100 stays at or above any stepLimit, so handleKey keeps seeing the step as finished.
            spawnRate = 100;
        }
    }

    byte findTileEntry(byte[][] entries) {
        for (byte k = 0; k < entries.length; k++) {
            // Matches the tile in dataH/dataF, so callers set those first; only the first matching
            // row is returned.
            if (entries[k][0] == dataH && entries[k][1] == dataF) {
                return k;
            }
        }
        return -1;
    }

    void showItemMessage(int code) {
        findItemSlot(code);
        statusText = new StringBuffer().append("晶晶").append(textTable[1]).append(this.getMoveName(code)).toString();
        currentNode = defaultIndex;
    }

    void openSelectedMenu() {
        if (currentNode != -1) {
            mode = 13;
            menuItems = new String[]{this.textTable[113], this.textTable[112]};
            menuCursor = 0;
        }

    }

    byte applyTileEffect(int x, int y) {
        if (areaLinks[x][y] != -1) {
            // Kinds 2 and 3 show item messages 19 and 20 and open the choice menu. Every other
            // kind is returned unchanged.
            byte tileKind = bottomTiles.tileTypes[areaLinks[x][y]];
            switch (tileKind) {
                case 1:
                case 4:
                default:
                    break;
                case 2:
                    showItemMessage(19);
                    openSelectedMenu();
                    return 2;
                case 3:
                    showItemMessage(20);
                    openSelectedMenu();
                    return 3;
            }
            return tileKind;
        }
        return 0;
    }

    byte checkAreaAt(int dx, int dy) {
        dataH = (byte) ((playerX + dx) / 16);
        dataF = (byte) ((playerY + dy) / 16);
        if (dataH >= 0 && dataH < mapWidth && dataF >= 0 && dataF < mapHeight) {
            int unusedCount = 0;
            byte npcIdx = findTileEntry(npcData);
            // Talking to an NPC returns 99 and takes priority over colour tiles and tile effects.
            // This check uses the player's top-left corner without the +15 edge offset.
            if (mode == 0 && npcIdx != -1 && npcData[npcIdx][4] > -1 && busyFlag == 0) {
                mode = 2;
                clearKeyFlag();
                currentNode = npcIdx;
                return 99;
            } else {
                byte colorIdx = findTileEntry(colorTable);
                if (colorIdx != -1 && colorTable[colorIdx][2] != -1) {
                    currentNode = colorIdx;
                    clearKeyFlag();
                    initEnemy();
                    return 0;
                } else {
                    return this.applyTileEffect(dataH, dataF);
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when the step may go ahead. Any other value blocks it, except 4, which tryMove
     * treats as passable when allowed.
     */
    byte checkCollision(int dx, int dy) {
        // Tests the leading edge of the 16-pixel sprite: the right or bottom edge (+15) when
        // moving forward, the left or top edge otherwise. With playerX 32, dx 4 gives column 3 and
        // dx -4 gives column 1.
        dataH = (byte) (dx >= 0 ? (playerX + 15 + dx) / 16 : (playerX + dx) / 16);
        dataF = (byte) (dy >= 0 ? (playerY + 15 + dy) / 16 : (playerY + dy) / 16);
        byte doorIdx = findTileEntry(doorData);
        byte doorResult = doorIdx;
        // Actor type 2 never triggers doors. A door fires when its area matches areaIndex, or, for
        // door type 2, only when its area field is 0.
        if (doorIdx != -1 && (areaIndex == doorData[doorIdx][2] && doorData[doorIdx][5] != 2 || doorData[doorIdx][5] == 2 && doorData[doorIdx][2] == 0) && actorType != 2) {
            // While pendingMode is 8, doors 1 to 4 stay shut until npcData[0][4] is -1.
            if (pendingMode == 8 && doorIdx >= 1 && doorIdx <= 4) {
                if (npcData[0][4] == -1) {
                    mode = 5;
                    savedMode = mode;
                    currentNode = doorIdx;
                } else {
                    this.showMessage("不能开启传送门，除非水神许可。", 0);
                }
            } else {
                mode = 5;
                savedMode = mode;
                currentNode = doorIdx;
            }

            return 0;
        } else {
            byte npcIdx = findTileEntry(npcData);
            if (npcIdx != -1) {
                clearKeyFlag();
                if (npcData[npcIdx][4] != -1) {
                    if (npcData[npcIdx][2] == 8) {
                        int ignored = 0;
                        return 0;
                    }

                    return 1;
                }

                return 0;
            } else {
                byte colorIdx = this.findTileEntry(colorTable);
                if (colorIdx != -1) {
                    clearKeyFlag();
                    if (colorTable[colorIdx][2] == 1) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (areaLinks[dataH][dataF] != -1) {
                        byte tileKind = bottomTiles.tileTypes[areaLinks[dataH][dataF]];
                        byte tileResult = this.applyTileEffect(dataH, dataF);
                        doorResult = tileResult;
                        if (tileResult == 0 && actorType == 3) {
                            actorType = 0;
                            loadPlayerFrames();
                        }

                        if (tileResult == 4 && this.findItemSlot(16)) {
                            actorType = 3;
                            tileResult = 0;
                        }

                        if (tileResult != 0) {
                            return tileResult;
                        }
                    }

                    if (groundTiles[dataH][dataF] != -1) {
                        byte tileKind = activeDialog.tileTypes[groundTiles[dataH][dataF]];
                        if (tileKind == 0 && actorType == 3) {
                            actorType = 0;
                            gridStep = 4;
                            loadPlayerFrames();
                        }

                        if (doorResult == 0) {
                            return 0;
                        }

                        if (tileKind == 4 && this.findItemSlot(16)) {
                            actorType = 3;
                            gridStep = 4;
                            tileKind = 0;
                        }

                        return tileKind;
                    } else {
                        return 0;
                    }
                }
            }
        }
    }

    void tickDodgeEffect() {
        // Counts steps. After encounterThreshold steps this either ends the dodge effect
        // (cursorCol 1) or starts an encounter (mode 8), then restarts the count.
        if (encounterCounter < encounterThreshold) {
            ++encounterCounter;
        } else {
            if (cursorCol == 1) {
                cursorCol = 0;
                this.showMessage("躲避怪物效果消失了", 0);
            } else {
                mode = 8;
            }

            encounterCounter = 0;
            setMoveMode(0, 0);
        }

    }

    void tryMove(int dx, int dy) {
        moveDir = (byte) dx;
        facing = (byte) dy;
        // The whole 16-pixel sprite must stay on the map after the step. Otherwise the player
        // stops and only a type 0 or 1 door under the player's own tile, matching areaIndex, can
        // fire.
        if (playerX + moveDir >= 0 && playerX + moveDir + 15 < mapWidth * 16 && playerY + facing >= 0 && playerY + facing + 15 < mapHeight * 16) {
            moveMode = checkCollision(moveDir, facing);
            if (0 == moveMode) {
                stepLimit = gridStep;
                spawnRate = 0;
                if (battleData[pendingMode].length > 0 && actorType != 2) {
                    tickDodgeEffect();
                }
            } else if (moveMode == 4) {
                if (findItemSlot(16) || actorType == 3) {
                    actorType = 3;
                    gridStep = 4;
                    if (battleData[pendingMode].length > 0 && actorType != 2) {
                        tickDodgeEffect();
                    }
                }
            } else {
                moveDir = 0;
                facing = 0;
            }
        } else {
            moveDir = 0;
            facing = 0;
            dataH = (byte) (playerX / 16);
            dataF = (byte) (playerY / 16);
            byte doorIdx = findTileEntry(doorData);
            if (doorIdx != -1 && (doorData[doorIdx][5] == 0 || doorData[doorIdx][5] == 1) && areaIndex == doorData[doorIdx][2]) {
                mode = 5;
                savedMode = mode;
                currentNode = doorIdx;
            }
        }
    }

    void drawTextBox(int x, int y, int width, int height) {
        drawRoundedBox(x - 4, y - 5, width, height - 1, -9023, 8421504, 16617574);
        this.graphics.setColor(4802889);

        // Reveals one more line per frame (confirmFlag) within a page of bonusLevel lines starting
        // at eventResult.
        for (byte line = 0; line < confirmFlag && line + eventResult < textBuffers.length; line++) {
            if (eventResult + bonusLevel >= textBuffers.length) {
                this.graphics.drawString(textBuffers[eventResult + line].toString(), x, y + line * 15 + 12, Graphics.LEFT | Graphics.BOTTOM);
                // Mode 14, set by a key press in mode 1, advances the page. On the last page it
                // clears the text instead.
                if (mode == 14) {
                    eventResult = -1;
                    confirmFlag = 1;
                    textBuffers = null;
                    break;
                }
            } else {
                this.graphics.drawString(textBuffers[eventResult + line].toString(), x, y + line * 15 + 12, Graphics.LEFT | Graphics.BOTTOM);
                if (mode == 14 && line == bonusLevel - 1) {
                    confirmFlag = 1;
                    eventResult = (byte) (eventResult + bonusLevel);
                    mode = 1;
                }
            }
        }

        if (confirmFlag < bonusLevel) {
            ++confirmFlag;
        }

    }

    void releaseMaps() {
        npcData = null;
        colorTable = null;
        doorData = null;
        groundTiles = null;
        portraits = null;
        areaLinks = null;
        activeDialog = null;
        bottomTiles = null;
        classTable = null;
    }

    void wrapText(String text) {
        // Line count rounds up: 23 characters give 3 lines of 10, 10 and 3. An empty string gives
        // an empty array.
        int lineCount = text.length() % 10 == 0 ? text.length() / 10 : text.length() / 10 + 1;
        textBuffers = new StringBuffer[lineCount];
        int start = 0;

        for (int line = 0; line < lineCount; line++) {
            if (start + 10 > text.length()) {
                textBuffers[line] = new StringBuffer(text.substring(start));
            } else {
                textBuffers[line] = new StringBuffer(text.substring(start, start + 10));
            }

            start += 10;
        }

    }

    byte[] saveMaps() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Tables are written in the order npc, colour, door, so a reader must consume them in the
        // same order.
        writeTable(stream, npcData);
        writeTable(stream, colorTable);
        writeTable(stream, doorData);
        return stream.toByteArray();
    }

    void writeTable(ByteArrayOutputStream stream, byte[][] tables) {
        try {
            stream.write(tables.length);

            for (int t = 0; t < tables.length; t++) {
                // Each row writes its length minus 100, and write() keeps only the low 8 bits: a
                // 6-byte row stores -94 as 162. Any exception, including a null table, is
                // swallowed and leaves a partial stream.
                stream.write(tables[t].length - 100);
                stream.write(tables[t]);
            }
        } catch (Exception exception) {
        }

    }

    // Each row: a length byte, then that many little-endian shorts.
    short[][] readShortTable() {
        short[][] result = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(this.accessRecordStore(3, null, 1));
        // The row count is one byte, 0..255. A row count of 0 leaves that row null; this is how
        // writeShortTable marks null rows.
        short[][] table = new short[stream.read()][];

        for (int row = 0; row < table.length; row++) {
            int count = stream.read();
            if (count != 0) {
                table[row] = new short[count];

                for (int col = 0; col < table[row].length; col++) {
                    // Low byte first: bytes 0xFE, 0xFF give 0xFFFE, and the short cast gives -2.
                    table[row][col] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }

        return table;
    }

    byte[] writeShortTable(short[][] table) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // write() keeps only the low 8 bits, so more than 255 rows or entries wrap (300 is stored
        // as 44). An empty non-null row also writes 0 and reads back as null.
        stream.write(table.length);

        for (int row = 0; row < table.length; row++) {
            if (table[row] == null) {
                stream.write(0);
            } else {
                stream.write(table[row].length);

                for (int col = 0; col < table[row].length; col++) {
                    stream.write(table[row][col] & 255);
                    stream.write(table[row][col] >> 8 & 255);
                }
            }
        }

        return stream.toByteArray();
    }

    public void drawSmsMenu() {
        this.drawHeader();
        int top = 1;
        int rowBase = 16;
        int rowH = 32;
        int rowOffset = 22;
        int zero = 0;
        int one = 1;

        this.drawLabelBox("短信购买", 1, top, 126, 15, 30912, 16777215, Graphics.HCENTER | Graphics.TOP);

        // Draws only the first half of menuItems. Row i sits at y = 38 + 32*i, so rows fall at 38
        // and 70.
        for (int idx = 0; idx < menuItems.length / 2; idx++) {
            String text;
            if (cursor == idx) {
                text = menuItems[idx];
                this.drawLabelBox(text, 34, rowBase + rowOffset + idx * rowH, 44 + 16, 15, 3978492, 16777215, Graphics.HCENTER | Graphics.TOP);
            } else {
                text = menuItems[idx];
                this.drawLabelBox(text, 34, rowBase + rowOffset + idx * rowH, 44 + 16, 15, 30912, 16777215, Graphics.HCENTER | Graphics.TOP);
            }
        }

        this.drawScrollingText(this.descriptions2[cursor]);
        this.drawSoftKeys("说明", "返回");
        if (cursor == 1 && battleSpeed != 1) {
            String expText = new StringBuffer().append("已有").append(battleSpeed).append("倍经验").toString();
            this.graphics.drawString(expText, 64, 115, Graphics.HCENTER | Graphics.TOP);
        }

    }

    public void drawShopMenu() {
        this.drawHeader();
        int top = 1;
        int rowBase = 16;
        int rowH = 32;
        int rowOffset = 22;
        int zero = 0;
        int one = 1;
        // The box height fits the wrapped lines: 3 lines give 3*12+4 = 40 pixels.
        int extent = itemText[cursor].length * 12 + 4;

        this.drawRoundedBox(0, rowBase, 128, extent, -9023, 8421504, 16617574);
        String title = menuItems[audio.selectedItem];

        this.drawLabelBox(title, 1, top, 126, 15, 30912, 16777215, Graphics.HCENTER | Graphics.TOP);
        this.graphics.setColor(4802889);

        for (int idx = 0; idx < itemText[cursor].length; idx++) {
            this.graphics.drawString(itemText[cursor][idx].toString(), 2, rowBase + 2 + 12 * idx, Graphics.TOP | Graphics.LEFT);
        }

        switch (audio.status) {
            case -1:
                this.drawSoftKeys("购买", "返回");
                break;
            case 1:
                this.drawPanel(23);
                this.graphics.setColor(4802889);
                this.graphics.drawString("发送中,请稍后", 8, 95, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                this.drawPanel(23);
                this.graphics.setColor(4802889);
                this.graphics.drawString("购买失败！", 8, 95, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKeys("", "返回");
                break;
            case 3:
                this.drawPanel(23);
                this.graphics.setColor(4802889);
                this.graphics.drawString("购买成功！", 8, 95, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKeys("", "返回");
                break;
            default:
                break;
        }

    }

    void initActors() {
        // The cursor is restored from anchor here, before action is overwritten.
        if (action == -55) {
            cursor = anchor;
        }

        action = -14;
        refreshUnits();
        reserves = new Actor[actorIds.length];

        for (int idx = 0; idx < actorIds.length; idx++) {
            reserves[idx] = new Actor(this, actorIds[idx], 7, 1);
        }

        buildMenuLabels();
        cursorDelay = 4;
        menuState = 4;
        menuCursor = -1;
    }

    void refreshAvatar() {
        // Drops the old image before building the new one, so both are not held at once.
        images[0] = null;
        images[0] = buildUnitImage(reserves[cursor].attributes[16]);
    }

    boolean meetsLevel(int level) {
        return gold >= level;
    }

    // Splits each text into lines of at most maxWidth pixels; '^' forces a line break.
    void wrapLines(String[] texts, int maxWidth) {
        itemText = new StringBuffer[texts.length][];

        for (int t = 0; t < texts.length; t++) {
            int lineIdx = 0;
            // One text may produce at most 50 lines; a 51st line overflows this array.
            StringBuffer[] buffers = new StringBuffer[50];
            int lineWidth = 0;
            char[] chars = texts[t].toCharArray();

            for (int c = 0; c < chars.length; c++) {
                // A '^' only moves to the next line without creating its buffer. Consecutive '^'
                // marks therefore leave null lines, and so does an empty text.
                if (chars[c] == '^') {
                    lineWidth = 0;
                    ++lineIdx;
                } else {
                    int charWidth = this.font.charWidth(chars[c]);
                    // Uses >=, so each line stays strictly narrower than maxWidth.
                    if (lineWidth + charWidth >= maxWidth) {
                        ++lineIdx;
                        lineWidth = 0;
                        buffers[lineIdx] = new StringBuffer();
                    }

                    if (buffers[lineIdx] == null) {
                        buffers[lineIdx] = new StringBuffer();
                    }

                    buffers[lineIdx].append(chars[c]);
                    lineWidth += charWidth;
                }
            }

            // Turns the last line index into a line count.
            ++lineIdx;
            itemText[t] = new StringBuffer[lineIdx];

            for (int c = 0; c < lineIdx; ++c) {
                itemText[t][c] = buffers[c];
            }
        }

    }

    public void setScreen(int mode) {
        state = 2;
        // Bits 16 and 32 are flags that can be combined. Modes 1, 3 and 4 are compared exactly,
        // and only when bit 16 is clear. state is 2 while loading and 3 afterwards.
        if ((mode & 16) == 16) {
            cursor = 0;
            loadActiveImage();
        } else if (mode == 1) {
            initBattle();
            loadNewUnitImage();
            this.enterBattle();
        } else if (mode == 3) {
            loadActiveImage();
        } else if (mode == 4) {
            loadSelectedImage();
        }

        if ((mode & 32) == 32) {
            loadNewUnitImage();
        }

        state = 3;
    }

    void initShop() {
        audio = null;
        audio = new Audio(this);
        // The coin count is built into the label once, so it does not change until initShop runs
        // again.
        menuItems = new String[]{new StringBuffer().append("金币").append(coins).toString(), "翻倍经验", "开启关卡", "原地复活"};
    }

    protected void updateIntro() {
        // The logo shows while introTimer is 0..21; frames 22 to 24 draw nothing. At 25 the images
        // are dropped.
        if (introTimer >= 0 && introTimer < 22) {
            fillScreen(16777215);
            this.drawLogo(20, introTimer, 0);
        } else if (introTimer == 25) {
            logoImage = null;
            bgImage = null;
            cursorY = 10;
        }
        introTimer++;
    }

    protected void drawLogo(int offset, int scaleStep, int fadeMode) {
        // The logo is loaded on first use and freed by updateIntro.
        if (null == logoImage) {
            logoImage = loadImage("/logo0.png");
        }
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        this.graphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }
}
