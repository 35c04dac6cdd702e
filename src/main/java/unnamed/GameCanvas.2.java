package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;
    Graphics graphics;
    Font font = Font.getFont(0, 0, 8);
    static Random random = new Random();
    Image image;
    private int tickCount2 = 0;
    public static int lastKey;
    Sound[] sounds;
    int frameCount;
    byte animFrame;
    byte action;
    byte subState;
    byte flagInit;
    byte cursor;
    byte bonusMode;
    int delay;
    int expAmount;
    int damageDelta;
    int listOffset;
    byte count;
    byte animFrame2;
    short cursorY2;
    byte state;
    public Actor[] party;
    public byte partySize;
    public Actor[] benchUnits;
    public byte benchCount;
    byte[][] characterData;
    public Actor[] npcs;
    byte reserveCount;
    byte doorCount;
    Actor attacker;
    Actor defender;
    Actor activeChar;
    Image[] images;
    Image[] bgImages2;
    String[] menuItems;
    byte[] eventData;
    byte[] queue;
    int menuOffset;
    byte[] flagBytes;
    byte gravity;
    byte[][][] layoutData;
    byte[][] pathData;
    byte[] stageOffsets;
    byte subFrame;
    byte[][] grid;
    byte currentSkill;
    byte attackDirection;
    byte lastAction;
    int jumpTarget;
    byte[][] layout;
    byte actionPoints;
    byte direction2;
    byte cursorDelay;
    byte defaultIndex;
    byte blockFlag;
    String statusText;
    byte dirty;
    byte[][] itemTable;
    byte[][] attackTable;
    byte[][] imageTable;
    String[] labels;
    String[] descriptions;
    String[] hints2;
    String[] itemNames2;
    String[] menuLabels;
    String[] textTable;
    Image[] portraits;
    byte mapHeight;
    int offsetX;
    short armor;
    byte dataH;
    byte dataF;
    byte actionCode;
    byte currentNode;
    byte actorType;
    byte[] bytesX;
    byte[][] colorTable;
    byte[][] gridA8;
    byte cursorCol;
    int effectCount;
    short[] stats;
    short[][] flagTable;
    byte bonusBe;
    byte bonusBd;
    byte autoMode;
    byte busyFlag;
    byte battleSpeed;
    byte newGameFlag;
    boolean autoFlag;
    byte itemId;
    StringBuffer[][] itemText;
    Actor[] reserves;
    String[] descriptions2;
    String[] confirmMessages;

    public void updateScene() {
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        switch (this.action) {
            case -93:
                redrawAll();
                break;
            case -91:
                resetState2();
                break;
            case -87:
                updateBattle();
                break;
            case -85:
                refreshMenu();
                break;
            case -80:
                drawMainScreen();
                drawSkillMenu();
                break;
            case -70:
                drawMainScreen();
                // animFrame2 cycles 0 to 6. drawDefenseIcon uses it for a one-pixel bob.
                if (this.animFrame2 < 6) {
                    this.animFrame2 = (byte) (this.animFrame2 + 1);
                } else {
                    this.animFrame2 = (byte) 0;
                }
                drawItemMenu();
                this.graphics.setColor(4802889);
                this.graphics.drawString(findAmount(this.party[0].attrs[16]), 4, 95, 20);
                this.graphics.drawString(new StringBuffer().append(this.textTable[0]).append(this.textTable[88]).toString(), 4, 111, 20);
                break;
            case -65:
                fillScreen(30912);
                drawSoftKeys(this.textTable[52], this.textTable[49]);
                drawTitleBar(new StringBuffer().append(this.textTable[89]).append(this.textTable[42]).toString());
                // The shift applies to the whole difference, centring rows of 16 px on the 128-px
                // screen. For five items, (128 - 80 - 4) >> 1 = 22.
                drawMenuBox(48, 128 - (16 * this.menuItems.length) - 4 >> 1, 16, 16);
                break;
            case -60:
                drawHud();
                if (this.animFrame < 15) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    loadImage(this.animFrame, 1);
                    break;
                } else if (this.state == 3) {
                    initActionState();
                    break;
                }
                break;
            case -55:
                paintMenu();
                break;
            case -50:
                drawTitleScreen(-1382402);
                this.graphics.setColor(12689376);
                // The shadow and the sprite share the same x. Over 12 frames they slide from 11 to
                // 107, the x where drawAttackIcon draws the same sprite.
                this.graphics.fillArc(11 + (this.animFrame << 3) - 18, 49, 36, 7, 0, 360);
                this.graphics.drawImage(this.images[1], 11 + (this.animFrame << 3), 52, 33);
                if (this.animFrame < 12) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    break;
                } else if (this.state == 3) {
                    startBattleTurn();
                    break;
                }
                break;
            case -45:
                // doorCount is set to the length of the list before it is drawn. The reserves list
                // at -14 always uses 5.
                this.doorCount = this.reserveCount;
                drawPartyList(this.npcs);
                break;
            case -35:
                this.doorCount = this.partySize;
                drawPartyList(this.party);
                break;
            case -30:
                drawBackdrop();
                this.animFrame = (byte) (this.animFrame + 1);
                if (this.state == 3 && this.animFrame >= 16) {
                    drawTitleScreen(-1382402);
                    if (this.bonusMode == (byte) 1) {
                        this.action = (byte) -50;
                    } else {
                        initPlayerSprite();
                    }
                    this.state = (byte) 1;
                    this.animFrame = (byte) 0;
                    break;
                }
                break;
            case -25:
                drawSpellMenu();
                break;
            case -22:
                // animFrame advances here and again below, so loadImage receives 2 and then 4
                // before the turn starts.
                this.animFrame = (byte) (this.animFrame + 1);
                drawTitleScreen(-1382402);
                if (this.animFrame < 5) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    loadImage(this.animFrame, 2);
                    break;
                } else if (this.animFrame < 12) {
                    drawAttackIcon();
                    startBattleTurn();
                    break;
                }
                break;
            case -19:
                drawMainScreen();
                if (this.animFrame < 16) {
                    loadImage(this.animFrame, 2);
                    drawMessage(new StringBuffer().append(this.textTable[1]).append(getMoveName(8)).toString());
                    break;
                } else if (this.animFrame < 17) {
                    this.attackDirection = (byte) -2;
                    this.graphics.drawImage(this.images[2], this.delay, this.expAmount - 5, 20);
                    break;
                } else if (this.animFrame == 17) {
                    int factor;
                    int levelCap;
                    int bonus;
                    // The tiers are keyed on attrs[11]. Example at level 20 (factor 2, cap 70,
                    // bonus 1) with energy 20 of 100: (81 × 2 × 50) / 201 = 40. A level above
                    // levelCap makes the chance negative, so only item 25 or level ≤ 3 can then
                    // succeed.
                    if (this.activeChar.attrs[11] <= 10) {
                        factor = 6;
                        levelCap = 40;
                        bonus = 30;
                    } else if (this.activeChar.attrs[11] > 40) {
                        factor = 1;
                        levelCap = 100;
                        bonus = 1;
                    } else {
                        factor = 2;
                        levelCap = 70;
                        bonus = 1;
                    }
                    // success chance grows as the target's energy drops and shrinks with its level
                    int chance = ((((this.activeChar.attrs[18] - this.activeChar.attrs[17]) + bonus) * factor) * (levelCap - this.activeChar.attrs[11])) / ((this.activeChar.attrs[18] + 100) + bonus);
                    // Item 8 keeps 10% of the chance, item 24 keeps 50%, and item 25 makes success
                    // certain.
                    if (this.itemId == (byte) 8) {
                        chance = (chance * 10) / 100;
                    } else if (this.itemId == (byte) 24) {
                        chance = (chance * 50) / 100;
                    } else if (this.itemId == (byte) 25) {
                        chance = 100;
                    }
                    // Levels of 3 or less always succeed, overriding the item scaling above.
                    if (this.activeChar.attrs[11] <= 3) {
                        chance = 100;
                    }
                    if (this.reserveCount == (byte) 50 && this.partySize == 5) {
                        drawMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).append(this.textTable[91]).toString());
                    } else if (randomBelow(100) < chance) {
                        this.graphics.drawImage(this.images[2], this.delay, this.expAmount, 20);
                        drawMessage(new StringBuffer().append(findAmount(this.activeChar.attrs[16])).append(this.textTable[3]).toString());
                        insertNewUnit();
                        resolveOrder();
                        resetSelection();
                        resetBattle();
                    } else {
                        this.attackDirection = (byte) 0;
                        drawAttackIcon();
                        drawMessage(new StringBuffer().append(findAmount(this.activeChar.attrs[16])).append(this.textTable[4]).toString());
                    }
                    // The item is used up in all three outcomes, including the full-roster
                    // refusal. The 500 timer holds the message on screen.
                    consumeItem(this.itemId, 1);
                    setTimer(500);
                    break;
                } else {
                    this.subState = (byte) 16;
                    initActionState();
                    break;
                }
            case -15:
                runBattleStep();
                break;
            case -14:
                this.doorCount = (byte) 5;
                drawPartyList(this.reserves);
                break;
            case -13:
                drawShopMenu();
                break;
            case -12:
                drawBuyMenu();
                break;
            case -11:
                if (this.animFrame < 4) {
                    // The same ARGB fill is laid over the screen on four frames, then this case
                    // draws nothing more.
                    this.directGraphics.setARGBColor(1345532723);
                    this.graphics.fillRect(0, 0, 128, 128);
                    this.animFrame = (byte) (this.animFrame + 1);
                    break;
                }
                break;
            case -10:
                drawScene(this.graphics);
                break;
            case 18:
                drawMainMenu();
                break;
            case 50:
                // The menu text is built once and cached. menuItems must be nulled to refresh the
                // count.
                if (this.menuItems == null) {
                    // count the distinct kinds held in the party and among the npcs
                    byte[] seen = new byte[70];
                    for (int j = 0; j < this.partySize; j++) {
                        seen[this.party[j].attrs[16]] = (byte) 1;
                    }
                    for (int k2 = 0; k2 < this.reserveCount; k2++) {
                        seen[this.npcs[k2].attrs[16]] = (byte) 1;
                    }
                    int distinct = 0;
                    for (int k4 = 0; k4 < seen.length; k4++) {
                        if (seen[k4] == (byte) 1) {
                            distinct++;
                        }
                    }
                    this.menuOffset = 0;
                    // Chunk 5 must hold at least eight strings, since indices 0 to 7 are read.
                    this.menuItems = readStringArray(readDataChunk(5));
                    this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(distinct).toString();
                    this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(this.menuItems[6]).toString();
                }
                drawRoundedBox(0, 0, 128, 127, -9023, 8421504, 16617574);
                this.graphics.setColor(4802889);
                for (int k = 0; k < 6; k++) {
                    this.graphics.drawString(this.menuItems[k], 4, 4 + (k * 16), 20);
                }
                // The white copy one pixel down and right, drawn first, acts as a shadow under the
                // coloured text.
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.menuItems[7], 65, 99, 17);
                this.graphics.setColor(3978492);
                this.graphics.drawString(this.menuItems[7], 64, 98, 17);
                drawSoftKeys(this.textTable[114], "");
                break;
            case 51:
                drawBackground();
                drawMessage(this.textTable[125]);
                break;
            case 52:
                drawHeader();
                int x = 1;
                int y2 = 16;
                int width = 32;
                int height = 22;
                // The height gives 12 px per text line plus 2 px of padding at top and bottom,
                // matching the loop below.
                drawRoundedBox(0, y2, 128, this.itemText[this.cursor].length * 12 + 4, -9023, 8421504, 16617574);
                drawLabelBox("原地复活", 1, x, 126, 15, 30912, 16777215, 1 | 0x10);
                this.graphics.setColor(4802889);
                for (int y = 0; y < this.itemText[this.cursor].length; y++) {
                    this.graphics.drawString(this.itemText[this.cursor][y].toString(), 2, y2 + 2 + (y * 12), 20);
                }
                if (!this.autoFlag) {
                    drawSoftKeys("购买", "返回");
                    break;
                } else {
                    drawSoftKeys("使用", "返回");
                    break;
                }
            case 98:
                drawBackground();
                drawMenuBox(32, 128 - (16 * this.menuItems.length) - 4 >> 1, 16, 16);
                break;
            case 99:
                drawMenu(0, 0);
                break;
            case 100:
                this.animFrame = (byte) 1;
                drawMessage(new StringBuffer().append(this.textTable[86]).append(this.textTable[87]).append(this.textTable[90]).append(this.textTable[16]).toString());
                break;
        }
        // Messages and the hint are drawn after the scene so they stay on top.
        if (this.blockFlag != (byte) 0) {
            updateMessage();
        }
        drawHint();
    }

    void setTimer(int i) {
        this.frameCount = i;
    }

    /**
     * Skills 0, 17, 18, 29 and 30 lunge once, 6 px on frame 1. The others lift by animFrame up to
     * frame 4. Frame 4 jumps to 100, the end value finishTurn and updateAttack test, and flips the
     * facing for the reply.
     */
    void computeOffsets() {
        switch (this.currentSkill) {
            case 0:
            case 17:
            case 18:
            case 29:
            case 30:
                if (this.animFrame == (byte) 1) {
                    this.damageDelta = 6;
                    this.listOffset = this.attackDirection * 5;
                    break;
                }
                this.damageDelta = 0;
                this.listOffset = 0;
                break;
            default:
                if (this.animFrame <= (byte) 4) {
                    this.damageDelta = 0;
                    this.listOffset = -this.animFrame;
                    break;
                }
                this.damageDelta = 0;
                this.listOffset = 0;
                break;
        }
        if (this.animFrame == (byte) 4) {
            this.animFrame = (byte) 100;
            this.attackDirection = (byte) (-this.attackDirection);
        }
    }

    /**
     * Each row copies the layout coordinates and appends two bytes: a step counter starting at 0
     * and the limit pathData[index][4]. An empty path entry leaves grid null, and drawUnits then
     * uses a plain nudge instead.
     */
    void buildGrid(int index) {
        if (this.pathData[index].length > 0) {
            byte k = this.pathData[index][0];
            byte steps = this.pathData[index][2];
            this.grid = new byte[steps][this.layoutData[k][2].length + 2];
            for (int j = 0; j < steps; j++) {
                System.arraycopy(this.layoutData[k][2], 0, this.grid[j], 0, this.layoutData[k][2].length);
                this.grid[j][this.layoutData[k][2].length] = (byte) 0;
                this.grid[j][this.layoutData[k][2].length + 1] = this.pathData[index][4];
            }
            return;
        }
        this.grid = (byte[][]) null;
    }

    void applyTiles(int layer, int steps) {
        for (int col = 0; col < this.layoutData[layer][0].length; col++) {
            for (int row = 0; row < steps; row++) {
                applyEffect(row, col, this.layoutData[layer][0][col]);
            }
        }
    }

    /**
     * Each grid row holds x values in its first half and y values in its second half, then the
     * step counter and step limit. Tile 3 moves x by +3 and tile 9 by -3. Tile 5 moves both x and
     * y by +3, and tile 6 moves y only. Tile -12 moves y by the bouncing velocity in
     * flagBytes[row]. The byte compound additions wrap without any error.
     */
    void applyEffect(int row, int col, int tile) {
        if (tile == 3) {
            this.grid[row][col] += 3;
        } else if (tile == 9) {
            this.grid[row][col] -= 3;
        } else if (tile == 5) {
            this.grid[row][col] += 3;
            this.grid[row][col + ((this.grid[row].length - 2) / 2)] += 3;
        } else if (tile == 6) {
            this.grid[row][col + ((this.grid[row].length - 2) / 2)] += 3;
        } else if (tile == -12) {
            // flagBytes and gravity are reset only for indices 0 to 2 in advanceStep, so the
            // bouncing tile assumes at most three rows.
            this.flagBytes[row] = (byte) (this.flagBytes[row] + this.gravity);
            // The bounce threshold is 4 + (-3r²+5r+1)/2 with Java's truncating division, which
            // gives 4, 5 and 4 for rows 0, 1 and 2. When the row's step counter hits it, the
            // velocity reverses at half size. Once the counter passes limit - 7 plus the same
            // offset, the row stops moving.
            if (this.grid[row][this.grid[row].length - 2] == 4 + (((-3) * row * row) + (5 * row) + 1) / 2) {
                this.flagBytes[row] = (byte) ((-this.flagBytes[row]) / 2);
            } else if (this.grid[row][this.grid[row].length - 2] > (this.grid[row][this.grid[row].length - 1] - 7) + (((-3) * row * row) + (5 * row) + 1) / 2) {
                this.flagBytes[row] = (byte) 0;
            }
            this.grid[row][col + ((this.grid[row].length - 2) / 2)] += this.flagBytes[row];
        }
    }

    /**
     * Once every row reaches its limit, animFrame is set to 49 to mark the effect as finished.
     * Until then the target shakes 3 px on odd frames.
     */
    void advanceStep(int row) {
        this.grid[row][this.grid[row].length - 2] = (byte) (this.grid[row][this.grid[row].length - 2] + 1);
        if (this.grid[row][this.grid[row].length - 2] >= this.grid[row][this.grid[row].length - 1]) {
            boolean allDone = true;
            for (int j = 0; j < this.grid.length; j++) {
                if (this.grid[j][this.grid[j].length - 2] < this.grid[j][this.grid[j].length - 1]) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                this.animFrame = (byte) 49;
            }
            this.subFrame = (byte) 0;
            this.gravity = (byte) 2;
            this.flagBytes[2] = (byte) 0;
            this.flagBytes[1] = (byte) 0;
            this.flagBytes[0] = (byte) 0;
            return;
        }
        this.damageDelta = 3 * (this.animFrame & 1);
        this.listOffset = 0;
    }

    void drawUnits() {
        if (this.animFrame == (byte) 2) {
            playSound(3);
        }
        if (this.grid != null) {
            applyTiles(this.pathData[this.currentSkill][0], this.pathData[this.currentSkill][2]);
            // Path mode 3 spaces rows 16 px apart across and mode 6 spaces them 12 px down. Mode
            // 4, set per row below, zigzags 8 px across and ±4 px down.
            int spreadX = this.pathData[this.currentSkill][3] == 3 ? 16 : 0;
            int spreadY = this.pathData[this.currentSkill][3] == 6 ? 12 : 0;
            int trailStep = this.pathData[this.currentSkill][1] == 0 ? 12 : 0;
            this.subFrame = (byte) (this.subFrame + 1);
            for (int j = 0; j < this.pathData[this.currentSkill][2]; j++) {
                advanceStep(j);
                for (int k = 0; k < (this.grid[j].length - 2) / 2; k++) {
                    if (this.pathData[this.currentSkill][3] == 4) {
                        spreadX = 8;
                        spreadY = j % 2 == 0 ? 4 : -4;
                    }
                    int transform = this.layoutData[this.pathData[this.currentSkill][0]][1][k];
                    if (this.attackDirection == -1) {
                        // Transforms 0 to 3 and 4 to 7 swap when facing left. transform / 4 times
                        // 8192 selects DirectGraphics.FLIP_HORIZONTAL.
                        transform = transform >= 4 ? transform - 4 : transform + 4;
                    }
                    // The frame count is the gap between consecutive stageOffsets, so the table
                    // needs an entry after each image set. Skill 7 uses one frame drawn only on
                    // odd animFrame, so it blinks.
                    int frames = this.stageOffsets[this.pathData[this.currentSkill][1] + 1] - this.stageOffsets[this.pathData[this.currentSkill][1]];
                    if (this.currentSkill == 7) {
                        frames = 1;
                    }
                    if (this.subFrame >= frames) {
                        this.subFrame = (byte) 0;
                    }
                    if (frames != 3) {
                        if (this.animFrame % 2 != 0 || this.currentSkill != 7) {
                            // Facing 1 with no trail anchors LEFT|TOP (4|16). Facing -1 with no
                            // trail anchors RIGHT|TOP (8|16).
                            this.directGraphics.drawImage(this.bgImages2[this.pathData[this.currentSkill][1] + this.subFrame],
                                    this.attackDirection * this.grid[j][k] + 64 + this.attackDirection * j * spreadX,
                                    this.grid[j][k + (this.grid[j].length - 2) / 2] + 27 - 20 * this.attackDirection + j * spreadY,
                                    (6 - this.attackDirection * 2 - trailStep / 4) | 0x10,
                                    8192 * (transform / 4));
                        }
                    } else {
                        // three-frame effects leave a trail of their earlier frames
                        for (int step = 0; step < frames - 1; step++) {
                            this.directGraphics.drawImage(this.bgImages2[this.pathData[this.currentSkill][1] + frames - 1 - step],
                                    this.attackDirection * this.grid[j][k] + 64 + this.attackDirection * j * spreadX,
                                    this.grid[j][k + (this.grid[j].length - 2) / 2] + 27 - 20 * this.attackDirection + j * spreadY - step * trailStep,
                                    (6 - this.attackDirection * 2) | 0x10,
                                    8192 * (transform / 4));
                        }
                    }
                }
            }
        } else if (this.animFrame <= (byte) 2) {
            this.damageDelta = -3;
            this.listOffset = 0;
        } else if (this.animFrame == (byte) 3) {
            this.animFrame = (byte) 49;
        }
    }

    /**
     * lastAction 10 and above means a hit is draining. 2 to 4 is a miss that lasts three frames.
     * 100 ends the animation.
     */
    void updateAttack() {
        if (this.lastAction >= (byte) 10) {
            tickAttack();
        } else if (this.lastAction >= (byte) 2) {
            this.damageDelta = 0;
            this.lastAction = (byte) (this.lastAction + 1);
            if (this.lastAction == (byte) 5) {
                this.lastAction = (byte) 100;
            }
        }
        if (this.lastAction == (byte) 100) {
            this.animFrame = (byte) 100;
        }
    }

    void resetState2() {
        drawMainScreen();
        toggleSide();
    }

    void setMode(int mode) {
        this.bonusMode = (byte) mode;
    }

    /**
     * attrs[12] records each unit's slot index, which switchCharacter compares.
     */
    void loadCharacters() {
        this.benchCount = (byte) this.characterData.length;
        this.benchUnits = new Actor[this.benchCount];
        for (int j = 0; j < this.benchCount; j++) {
            this.benchUnits[j] = new Actor(this, this.characterData[j][0], this.characterData[j][1], 0);
            this.benchUnits[j].attrs[12] = (byte) j;
        }
    }

    void initBattle() {
        this.queue = new byte[6];
        this.subState = (byte) 0;
        this.attackDirection = (byte) 0;
        loadCharacters();
        this.activeChar = this.benchUnits[0];
        this.flagInit = (byte) 0;
        resetMenuState();
        this.bgImages2 = new Image[8];
        Image helper = loadImage(11, -1);
        for (int j = 0; j < this.bgImages2.length; j++) {
            this.bgImages2[j] = cropImage(helper, this.imageTable[j + 10][2], this.imageTable[j + 10][3], this.imageTable[j + 10][0], this.imageTable[j + 10][1]);
        }
        // Party slot indices are rewritten so attrs[12] matches each unit's position.
        for (int k = 0; k < this.partySize; k++) {
            this.party[k].attrs[12] = (byte) k;
        }
        this.lastAction = (byte) 0;
    }

    void computeDamage(int base) {
        // The drain per tick is a quarter of the total plus one, so it is never zero when damage
        // is nonzero. A total of 10 drains as 3, 3, 3, 1. A total of 3 drains 1 per tick.
        this.cursorY2 = (short) (base >> 2);
        if (this.jumpTarget != 0) {
            this.cursorY2 = (short) (this.cursorY2 + 1);
        }
    }

    /**
     * Base damage is skill power plus attacker level minus 7. An attacker at level 18 or more who
     * is not below the defender gains 12% of gap × (level - 18). Example: power 10, levels 30 and
     * 20 gives 33 + 14 = 47. A modifier of 50 then scales it to 47 × 150 / 100 = 70.
     */
    void calcDamage() {
        this.jumpTarget = (this.attackTable[this.currentSkill][0] + this.attacker.attrs[11]) - 7;
        if (this.attacker.attrs[11] >= this.defender.attrs[11]) {
            if (this.attacker.attrs[11] >= 18) {
                this.jumpTarget += ((12 * (this.attacker.attrs[11] - this.defender.attrs[11])) * (this.attacker.attrs[11] - 18)) / 100;
            }
        }
        int modifier = 5 * this.attacker.attrs[22 + this.attackTable[this.currentSkill][3]] + 5 * this.attacker.attrs[29];
        // Only the first matching pair counts: an advantage row adds 50 and a resisted row
        // subtracts 35. Row count follows descriptions.length - 1, and the j + 7 lookup also needs
        // layout rows up to index 11.
        for (int j = 0; j < this.descriptions.length - 1; j++) {
            if (this.attackTable[this.currentSkill][3] == this.layout[j][0] && this.defender.attrs[21] == this.layout[j][1]) {
                modifier += 50;
                break;
            } else if (j < 5 && this.attackTable[this.currentSkill][3] == this.layout[j + 7][0] && this.defender.attrs[21] == this.layout[j + 7][1]) {
                modifier -= 35;
                break;
            }
        }
        this.jumpTarget = (this.jumpTarget * (modifier + 100)) / 100;
    }

    void rollHit() {
        int hitChance;
        // This reduces to: skills below 19, and even skills from 20 to 30, roll for a hit. Odd
        // skills 19 to 29 and every skill from 31 up always hit.
        if (this.currentSkill < 31 && (this.currentSkill >= 31 || this.currentSkill < 19 || this.currentSkill % 2 != 1)) {
            int speedDiff = this.attacker.attrs[19] - this.defender.attrs[19];
            if (speedDiff > 0) {
                // A faster attacker gains little and a slower one loses a lot. A speed gap of +10
                // gives 95 + 2 = 97, while -10 gives 90 - 27 = 63. Values of 100 or more always
                // hit.
                hitChance = 95 + ((speedDiff * 27) / 100);
            } else {
                hitChance = 90 + ((speedDiff * 270) / 100);
            }
        } else {
            hitChance = 100;
        }
        // This is cleared first so a miss leaves no per-tick drain behind.
        this.cursorY2 = (short) 0;
        if (randomBelow(100) < hitChance) {
            this.lastAction = (byte) 10;
            calcDamage();
            computeDamage(this.jumpTarget);
            return;
        }
        this.lastAction = (byte) 2;
    }

    void onDefeat() {
        drawMessage(new StringBuffer().append(findAmount(this.party[0].attrs[16])).append(this.textTable[6]).append(this.textTable[91]).toString());
        setTimer(500);
        this.subState = (byte) 10;
        resetMenuState();
        initActionState();
    }

    /**
     * The active character is replaced when the defender is knocked out. attrs[12] is the slot
     * index, so a different slot runs the switch-in sequence (subState 32). state drops to 1 only
     * when the kind in attrs[16] also differs. The same slot returns straight to the battle step.
     */
    void switchCharacter() {
        this.jumpTarget = 0;
        this.lastAction = (byte) -100;
        drawMessage(new StringBuffer().append(findAmount(this.activeChar.attrs[16])).append(this.textTable[6]).append(this.textTable[91]).toString());
        setTimer(500);
        this.attackDirection = (byte) -2;
        this.animFrame = (byte) 0;
        Actor old = this.activeChar;
        switchTarget();
        if (old.attrs[12] != this.activeChar.attrs[12]) {
            this.subState = (byte) 32;
            this.flagInit = (byte) 1;
            if (old.attrs[16] != this.activeChar.attrs[16]) {
                this.state = (byte) 1;
            }
            initActionState();
        } else {
            this.action = (byte) -15;
            this.subState = (byte) 0;
            this.animFrame = (byte) 0;
        }
    }

    /**
     * lastAction stops rising at 50, so it stays at 10 or more and the drain keeps running each
     * frame. The knock-out check runs before the drain, so a defender reaching -100 is handled on
     * the following tick.
     */
    void tickAttack() {
        if (this.lastAction < 50) {
            this.lastAction = (byte) (this.lastAction + 1);
        }
        if (this.defender.attrs[17] <= -100) {
            if (this.subState == (byte) 32) {
                onDefeat();
                return;
            } else {
                switchCharacter();
                return;
            }
        }
        if (this.jumpTarget == 0) {
            this.lastAction = (byte) 100;
            return;
        }
        if (this.lastAction >= 10) {
            // The last tick drains only what remains, so the total drained equals the computed
            // damage exactly.
            if (this.jumpTarget - this.cursorY2 >= 0) {
                this.jumpTarget -= this.cursorY2;
                adjustEnergy(-this.cursorY2, this.defender);
            } else {
                adjustEnergy(-this.jumpTarget, this.defender);
                this.jumpTarget = 0;
            }
        }
    }

    /**
     * Any actionPoints of -1 or more reaches 1 or more here and goes back to the menu. Each count
     * below that replays the animation once from frame 0.
     */
    void finishTurn() {
        if (this.animFrame == (byte) 100) {
            this.actionPoints = (byte) (this.actionPoints + 1);
            if (this.actionPoints > 0) {
                resetMenuState();
                this.actionPoints = (byte) 0;
                this.action = (byte) -85;
                return;
            }
            this.animFrame = (byte) 0;
        }
    }

    /**
     * Positive values get the textTable[92] prefix in blue, others show in red. The text rises one
     * pixel per frame.
     */
    void drawDamageNumber(int value) {
        String str = null;
        if (value > 0) {
            this.graphics.setColor(255);
            str = new StringBuffer().append(this.textTable[92]).append(value).toString();
        } else {
            this.graphics.setColor(16711680);
            str = new StringBuffer().append("").append(value).toString();
        }
        this.graphics.drawString(str, 64 + (43 * this.attackDirection), (39 - (15 * this.attackDirection)) - this.animFrame, 17);
    }

    /**
     * The sprite is hidden while subState bit 32 is set, unless state is 3. Facing -2 keeps only
     * the shadow.
     */
    void drawAttackIcon() {
        if ((this.subState & 32) == 32 && this.state != (byte) 3) {
            return;
        }
        this.graphics.setColor(12689376);
        this.graphics.fillArc(89, 49, 36, 7, 0, 360);
        if (this.attackDirection == -2) {
            return;
        }
        if (this.attackDirection == 1) {
            this.graphics.drawImage(this.images[1], 107 - (this.damageDelta * this.attackDirection), 52 + this.listOffset, 33);
        } else {
            this.graphics.drawImage(this.images[1], 107, 52, 33);
        }
    }

    /**
     * Healing never lifts energy above the maximum held in attrs[18].
     */
    void restoreEnergy(int gain, Actor target) {
        int now = gain + target.attrs[17];
        if (now > target.attrs[18]) {
            target.attrs[17] = target.attrs[18];
        } else {
            target.attrs[17] = (byte) now;
        }
    }

    /**
     * Energy is floored at -100, the value tickAttack treats as knocked out. There is no upper cap
     * here, unlike restoreEnergy.
     */
    void adjustEnergy(int change, Actor target) {
        int now = change + target.attrs[17];
        if (now > -100) {
            target.attrs[17] = (byte) now;
        } else {
            target.attrs[17] = (byte) -100;
        }
    }

    /**
     * Bit 16 of subState hides this side the same way. 8192 flips the sprite horizontally.
     */
    public void drawDefenseIcon() {
        if ((this.subState & 16) == 16 && this.state != (byte) 3) {
            return;
        }
        this.graphics.setColor(12689376);
        this.graphics.fillArc(3, 77, 36, 10, 0, 360);
        if (this.attackDirection == 2) {
            return;
        }
        if (this.attackDirection == -1) {
            this.directGraphics.drawImage(this.images[0], 21 - (this.damageDelta * this.attackDirection), 82 + this.listOffset, 33, 8192);
        } else if (this.animFrame2 < 3) {
            this.directGraphics.drawImage(this.images[0], 21, 82, 33, 8192);
        } else {
            this.directGraphics.drawImage(this.images[0], 21, 83, 33, 8192);
        }
    }

    /**
     * direction2 works as a reveal level. Each higher value adds one more layer, up to 5.
     */
    public void drawHud() {
        if (this.direction2 > 0) {
            this.graphics.setColor(6710886);
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, -1382402, 12827131);
        }
        if (this.direction2 > 1) {
            drawAttackIcon();
        }
        if (this.direction2 > 2) {
            drawEnemyStatus();
        }
        if (this.direction2 > 3) {
            drawDefenseIcon();
        }
        if (this.direction2 > 4) {
            drawPartyStatus();
        }
    }
}
