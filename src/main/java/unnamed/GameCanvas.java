/*
 * Runs a monster-collecting role-playing game on a 128 by 128 full-screen canvas. One thread in
 * run() does each frame in order: per-frame logic for the current screen (tick), a synchronous
 * paint(), then the pending key. While screen is 30, the action field picks the sub-mode: map
 * walking at -10, battle phases, party and bag lists, shops and script menus. updateScene,
 * handleActionKey and tick each switch on that same value. Game data comes from packed resource
 * chunks, read with the shared menuOffset cursor. Progress lives in one record store whose fixed
 * record numbers hold position, party, reserve, bag, stage flags and per-stage object tables.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class GameCanvas extends FullCanvas
	implements Runnable
{

	/**
	 * Holds two unrelated values. While play is paused it keeps the action to resume: hideNotify
	 * saves it, and handleActionKey case 98 restores it and zeroes it. On list screens,
	 * updateArrowMask rebuilds it every frame as the side mask that drawArrow reads. Finishing
	 * screen 10 also zeroes it.
	 */
	private int tickCount2 = 0;
	boolean quitRequested = false;
	DirectGraphics directGraphics;
	Graphics graphics;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Random random = new Random();
	Image image;
	RPGMIDlet midlet;
	public int screen;
	private int menuPage;
	private byte screenDrawn;
	/**
	 * These three are written by keyPressed and keyReleased on the event thread and read by the
	 * game thread in run(). keyPending stays true while a key is held, and newKeyPress marks a
	 * fresh press. lastKey keeps the code after the digit keys 2, 4, 6 and 8 have been turned into
	 * arrow codes.
	 */
	public static boolean keyPending;
	public static boolean newKeyPress;
	public static int lastKey;
	/**
	 * Filled by loadAudio with three tones. playSound takes a 1-based index: index 2 is played on
	 * cursor moves, 1 on a missed attack and 3 when skill particles start.
	 */
	Sound[] sounds;
	public boolean soundOn = true;
	final int viewHeight = 128;
	int frameDelay;
	/**
	 * Shared frame counter whose meaning depends on the screen or action: the title wipe progress,
	 * the list arrow bounce (advanceAnimation) and the loading bar phase (setRepaintPhase). In
	 * battle it is the animation clock that drawBattleScene advances through incrementFade, where
	 * 49 and 100 mark the ends of phases.
	 */
	byte animFrame;
	String[] savedMenuItems;
	RecordStore recordStore;
	/**
	 * Shop stock in display order. drawShopList and the buy logic index prices[] with the same row
	 * as itemIds, so computePrices must keep at least as many base prices as there are ids here.
	 */
	byte[] itemIds = {
		26, 0, 1, 23, 27, 28, 8, 24, 25, 9, 10, 21, 22
	};
	byte flagA;
	/**
	 * Sub-mode while screen is 30. updateScene draws by it, handleActionKey routes keys by it and
	 * tick runs per-frame logic for some values, so a new mode needs a case in each that applies.
	 * Negative values are battle, list and map modes. 18, 50, 51, 52, 98, 99 and 100 are the item
	 * shop, summary, revive notice, revive offer, pause, field menu and save.
	 */
	byte action;
	/**
	 * Step inside the current action. In battle it carries turn bits: 16 for the party side, 32
	 * for the opponent, and 10 when the party's active unit fell. In lists, 1 and 3 are the
	 * reorder pick and swap animation. 6, 7 and 9 mark item flows, 2 the hold-item submenu, 4 the
	 * move list and 11 the buy quantity.
	 */
	byte subState;
	byte afterMessageAction;
	/**
	 * Records where a list was opened from: 0 field menu, 1 battle, 2 storage, 3 reserve list, 4
	 * monster shop list. buildMenuLabels chooses labels from it and returnToUnitList the way back.
	 * handleMapKey sets 12 when a popup entry is confirmed, and runScript op -40 and drawScene
	 * pick that up.
	 */
	byte menuState;
	byte activeUnit;
	byte flagInit;
	/**
	 * cursorIndex is the column or pocket: bag pocket 0 to 2, detail tab, or battle menu column.
	 * cursor is the row as an absolute list index, and scrollTop the first visible row.
	 */
	byte cursorIndex;
	byte cursor;
	/**
	 * Remembers a list row across a sub-screen: the first pick of a reorder, the member an item
	 * targets, or the row to restore after openUnitStatus.
	 */
	byte anchor;
	byte scrollTop;
	byte savedScroll;
	/**
	 * 1 for a random encounter started by walking (actionCode 8), -1 for a battle started by
	 * script op -50. Capturing, escaping and the coin bonus only work with 1, and -1 doubles
	 * experience in updateExpGain.
	 */
	byte battleKind;
	int spriteX;
	int spriteY;
	int unitOffsetX;
	int unitOffsetY;
	byte spriteVelX;
	byte spriteVelY;
	byte count;
	byte animFrame2;
	short cursorY2;
	/**
	 * Image-loading handshake for list and battle screens. requestRefresh sets 1. tick sees 1 and
	 * calls setScreen or refreshAvatar, which set 2 while building the image and 3 when it is
	 * done. drawMonsterDetail, for example, draws its content only in state 3 or 4.
	 */
	byte state;
	int gold;
	/**
	 * party holds at most 5 active units (loadParty allocates 5) and reserveUnits up to 50. The
	 * capacity checks in insertNewUnit, addNewUnit, moveToParty and moveToReserve use those two
	 * numbers.
	 */
	public Actor party[];
	public byte partySize;
	public Actor enemyUnits[];
	public byte enemyCount;
	byte characterData[][];
	public Actor reserveUnits[];
	byte reserveCount;
	byte listLength;
	Actor attacker;
	Actor defender;
	Actor activeChar;
	Image images[];
	Image effectImages[];
	String menuItems[];
	String currentText;
	byte bagItems[][][];
	byte bagCounts[];
	/**
	 * queue[0] counts the party slots that fought in the current battle, and queue[1..] holds
	 * their stats[12] slot numbers. distributeExperience walks it to hand out experience. Six
	 * bytes fit the count plus five slots.
	 */
	byte queue[];
	byte pageLines;
	int menuOffset;
	byte menuCursor;
	/**
	 * Vertical speed of each particle row for effect tile -12, indexed by grid row. applyEffect
	 * adds gravity to it every step.
	 */
	byte bounceVelocity[] = {
		0, 0, 0, 0, 0
	};
	byte gravity;
	byte layoutData[][][];
	byte pathData[][];
	/**
	 * drawSkillParticles gets the frame count of effect set n from entry n + 1 minus entry n, then
	 * draws effectImages[set + frame]. Example: set 0 gives 3 - 0 = 3 frames, and set 3 gives 5 -
	 * 3 = 2.
	 */
	byte effectFrameStarts[] = {
		0, 3, 0, 3, 5, 5, 6, 6, 7
	};
	byte subFrame;
	byte grid[][];
	byte currentSkill;
	byte attackDirection;
	byte lastAction;
	int pendingDamage;
	/**
	 * Each row is an (attacking element, defending element) pair. calcDamage tests row j for a +50
	 * bonus and, for j below 5, row j + 7 for a -35 penalty, so rows 7 to 11 act as resisted
	 * pairs. How many rows count for the bonus follows elementNames.length.
	 */
	byte elementMatchups[][] = {
		{
			0, 1
		}, {
			1, 4
		}, {
			4, 2
		}, {
			2, 3
		}, {
			3, 0
		}, {
			5, 6
		}, {
			6, 5
		}, {
			0, 2
		}, {
			2, 1
		}, {
			1, 3
		}, {
			3, 4
		}, {
			4, 0
		}
	};
	byte replayCount;
	byte hudRevealLevel;
	short prices[];
	byte visibleRows;
	Actor viewedUnit;
	/**
	 * Minimum total record store size, free plus used. Operation 5 of accessRecordStore switches
	 * to the storage warning screen 61 when the store is below this.
	 */
	final int maxBytes = 2048;
	byte columnWidth;
	int maxLevel;
	int cycle;
	byte itemKind;
	byte bagSlot;
	byte enemyMove;
	/**
	 * Frame counter for the message on show. showMessage starts it at 3, and updateMessage or
	 * updateText raise it each frame until they clear it. While it is nonzero, handleActionKey
	 * drops keys.
	 */
	byte blockFlag;
	String bottomMessage;
	byte buffer[];
	String statusText;
	/**
	 * Frame count at which updateText clears a status message. Counting from 3, the message stays
	 * for 22 frames.
	 */
	byte messageDuration;
	/**
	 * Counts up from 3 while drawHint shows the stage name box and is cleared at 15, so the box
	 * shows for 12 frames. handleActionKey drops keys during that time.
	 */
	byte stageNameTimer;
	byte learnable[];
	byte battleData[][][];
	byte movePool[][];
	byte kindBaseStats[][];
	byte attackTable[][];
	byte imageTable[][];
	byte moveIndex[][];
	String moveDescriptions[];
	String moveNames[];
	String elementNames[];
	String monsterNames[];
	String itemDescriptions[];
	String itemNames[];
	String stageNames[];
	String textTable[];
	byte dialogState;
	Image npcImages[];
	Dialog groundLayer;
	Dialog overlayLayer;
	byte mapWidth;
	byte mapHeight;
	byte firstVisibleCol;
	byte firstVisibleRow;
	/**
	 * Tile indices per map cell, indexed [column][row] and read by the layer reader. -1 is an
	 * empty cell. The ground and overlay layers share the map size.
	 */
	byte groundCells[][];
	byte overlayCells[][];
	byte inputDir;
	int offsetX;
	int offsetY;
	short scrollMinX;
	short scrollMaxX;
	short scrollMinY;
	short scrollMaxY;
	int playerX;
	int playerY;
	byte facing;
	byte baseFrame;
	byte currentFrame;
	/**
	 * Map-side state shared by handleMapKey, updateFrame, runScript and drawScene. 0 idle, 1 text
	 * showing, 2 talk to NPC currentNode, 5 and 6 scene change, 8 encounter, 10 scripted walk, 11
	 * waiting for a message, 13 tile item prompt, 14 next text page, 15 in battle, 16 heal prompt.
	 */
	byte actionCode;
	/**
	 * Set to 5 together with actionCode 5 by a door or by script op 19. updateFrame turns it into
	 * the scene change once the current step ends.
	 */
	byte pendingWarp;
	byte previousStage;
	byte lastDoor;
	/**
	 * Index of the object being handled: the NPC row for dialogue, the item ball being picked up,
	 * the door just taken (read by advanceLink), or the bag slot for a tile prompt. -1 means none.
	 */
	byte currentNode;
	/**
	 * stepX and stepY are the per-tick pixel moves, stepLimit is the number of ticks in the
	 * current move and stepTick the ticks done. Movement counts as idle once stepTick reaches
	 * stepLimit, which most map input and script ops wait for.
	 */
	byte stepX;
	byte stepY;
	byte direction;
	byte stepLimit;
	byte gridStep;
	byte stepTick;
	/**
	 * Indexed [actorType][stepTick]. The frame offset is added to baseFrame on each tick of a
	 * step, so the four entries match gridStep 4: walking alternates between two frames around the
	 * standing frame.
	 */
	byte walkFrameOffsets[][] = {
		{
			1, 0, 2, 0
		}, new byte[0], new byte[0], {
			1, 0, 2, 0
		}
	};
	/**
	 * baseFrame per actorType, indexed by facing - 1 (facing 1 to 4 is up, down, left, right as in
	 * moveVectors). Left and right share frame 3, and drawScene mirrors the sprite when facing is
	 * 4.
	 */
	byte animTable[][] = {
		{
			6, 0, 3, 3
		}, new byte[0], new byte[0], {
			6, 0, 3, 3
		}
	};
	/**
	 * Nine 16 by 16 walk frames cut from sheet 4. buildUnitImage and enterBattle drop them to save
	 * heap, and drawScene reloads them when null.
	 */
	Image playerFrames[];
	/**
	 * 0 is normal walking. 3 is the mode entered on tile kind 4 while item 16 is held, drawn as a
	 * shadow ellipse by drawScene. Type 2 never triggers doors or encounter counting.
	 */
	byte actorType;
	/**
	 * One flag per stage, kept in record 1. 1 means the stage's encoded object tables in
	 * stageSaveData still need writing to record 8 + stage by saveState.
	 */
	byte stageDirty[];
	/**
	 * Object rows per stage. doorData rows start with tile x, y, the direction that triggers the
	 * door, the link and the target stage, then a door type. mapObjects rows are x, y, sprite
	 * kind, a byte, a visibility state (-1 hidden, 1 shown, 3 hide on next draw), name length,
	 * name characters, text length, text characters. itemBalls rows are x, y, state (1 shown, -1
	 * taken), item id and count.
	 */
	byte doorData[][];
	byte itemBalls[][];
	byte mapObjects[][];
	byte currentStage;
	byte healChoice;
	/**
	 * repelActive is 1 while an encounter-suppressing item works. encounterSteps counts steps
	 * toward encounterStepLimit, and repelStepFactor scales the item's step count in
	 * setEncounterMode.
	 */
	byte repelActive;
	byte encounterSteps;
	byte repelStepFactor;
	byte encounterStepLimit;
	byte runNextOpcode;
	int scriptTrackCount;
	/**
	 * scriptTracks[i] is the byte code of script i for this stage, and scriptPositions[i] its
	 * program counter. The same array sits in stageScriptPositions[currentStage] for a fresh
	 * stage, so saving keeps progress. A counter at or past the track length means finished.
	 */
	byte scriptTracks[][];
	short scriptPositions[];
	short stageScriptPositions[][];
	/**
	 * Dialogue lines from wrapText, ten characters each. textPageStart is the first line of the
	 * current page and -1 when no text is showing. revealedLines grows by one per frame inside
	 * drawTextBox.
	 */
	StringBuffer textBuffers[];
	byte textPageStart;
	byte revealedLines;
	/**
	 * Per-stage encoded object tables from encodeObjectTables, cached in memory and written to
	 * record 8 + stage.
	 */
	byte stageSaveData[][];
	byte warpStage;
	byte entryDoor;
	/**
	 * Set by a waiting script op once its first phase has run and cleared by resetScriptState.
	 * Talking to NPCs and the main menu key also require it to be 0.
	 */
	byte busyFlag;
	String speakerName;
	byte lastTrigger;
	/**
	 * Result of script op 5: -1 not tested, 0 flag clear, 1 flag set. Ops -40 and 20 read it to
	 * drop a menu entry or skip a text record.
	 */
	byte flagTestResult;
	boolean loadingFlag;
	byte removedTiles[][];
	boolean movementAllowed;
	byte moveVectors[][][];
	byte lastCollision;
	/**
	 * Purchase helper rebuilt by initShop and loadSaveData. Its selection, direction and status
	 * fields drive the purchase screens -12 and -13 and drawShopMenu.
	 */
	Audio audio;
	/**
	 * Experience multiplier applied in updateExpGain and stored in save byte 11. drawSmsMenu shows
	 * it when it is not 1.
	 */
	byte battleSpeed;
	/**
	 * discountItemCount copies of item 28 are held. computePrices applies pricePercent once per
	 * copy.
	 */
	byte discountItemCount;
	byte pricePercent;
	boolean autoFlag;
	byte itemId;
	short coins;
	byte goldBonus;
	/**
	 * Wrapped lines per text from wrapLines, indexed [text][line]. The purchase and revive screens
	 * draw itemText[cursor].
	 */
	StringBuffer itemText[][];
	Actor shopMonsters[];
	byte actorIds[] = {
		25, 26, 27, 28, 29
	};
	String descriptions2[];
	String promptTexts[];
	String confirmMessages[] = {
		"\u60A8\u8981\u4F7F\u7528\u8FD8\u9B42\u836F\u4E38\u539F\u5730\u590D\u6D3B\u5E76\u4E14\u6062\u590D\u60A8\u7684\u6240\u6709\u602A\u7269\u5417\uFF1F", "\u60A8\u53EA\u9700\u8981\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u539F\u5730\u590D\u6D3B\uFF0C\u5E76\u4E14\u6062\u590D\u60A8\u7684\u6240\u6709\u602A\u7269\uFF0C\u53E6\u5916\u8FD8\u8D60\u90012500\u91D1,\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002"
	};
	int introTimer;
	Image bgImage;
	Image logoImage;
    /**
     * The tile examined by the last checkAreaAt or checkCollision. findTileEntry, the tile item
     * prompt and the overlay removal in drawScene read it.
     */
    byte targetTileX;
    byte targetTileY;
    /**
     * Record 7, two bytes per stage. [2s] > 0 when stage s has saved object tables, and [2s + 1]
     * is a bitmask of finished scripts (see loadStageScripts and runScript). Its 98 bytes cover 49
     * stages.
     */
    byte[] stageFlags;
    /**
     * Scratch values for the running script op. They are shared by all tracks and cleared by
     * resetScriptState.
     */
    byte scriptTempA;
    byte scriptTempB;

   /**
    * Purchase count while the shop is in subState 11.
    */
   byte quantity;

    /**
     * Palette chunk 6, loaded the first time applyPalette runs.
     */
    byte[] palettes;

	/**
	 * Only sets defaults. The text tables, images and record store that most methods use are
	 * loaded later by run() on screen 10 and by startGame. The gold value here is replaced by
	 * loadSaveData.
	 */
	public GameCanvas(RPGMIDlet midlet)
	{
		soundOn = true;
		flagA = 0;
		action = 1;
		subState = 0;
		menuState = 0;
		flagInit = 0;
		count = 2;
		gold = 1000;
		menuCursor = -1;
		gravity = 2;
		subFrame = 0;
		replayCount = 0;
		visibleRows = 8;
		columnWidth = 2;
		maxLevel = 0;
		cycle = 8;
		buffer = null;
		messageDuration = 25;
		battleData = null;
		dialogState = -1;
		gridStep = 4;
		stepTick = 100;
		actorType = 0;
		currentStage = 0;
		repelActive = 0;
		repelStepFactor = 30;
		encounterStepLimit = 4;
		runNextOpcode = 0;
		textPageStart = -1;
		stageSaveData = new byte[35][];
		warpStage = 0;
		entryDoor = -2;
		lastTrigger = 0;
		flagTestResult = -1;
		loadingFlag = false;
		// Four slots of {x, y} for overlay tiles removed on this stage. -1 in the first byte marks
		// a free slot. enterScene frees them, and clearTileMarks reapplies them after loadLevel.
		removedTiles = (new byte[][] {
			new byte[] {
				-1, -1
			}, new byte[] {
				-1, -1
			}, new byte[] {
				-1, -1
			}, new byte[] {
				-1, -1
			}
		});
		movementAllowed = true;
		moveVectors = (new byte[][][] {
			new byte[][] {
				new byte[] {
					0, 0
				}, new byte[] {
					0, -4
				}, new byte[] {
					0, 4
				}, new byte[] {
					-4, 0
				}, new byte[] {
					4, 0
				}
			}, new byte[0][], new byte[0][], new byte[][] {
				new byte[] {
					0, 0
				}, new byte[] {
					0, -4
				}, new byte[] {
					0, 4
				}, new byte[] {
					-4, 0
				}, new byte[] {
					4, 0
				}
			}
		});
		lastCollision = 0;
		audio = null;
		battleSpeed = 1;
		discountItemCount = 0;
		// Each copy of item 28 held scales every price to 70 percent. One copy turns 150 into 105
		// and two into 73.
		pricePercent = 70;
		autoFlag = false;
		itemId = 0;
		coins = 5000;
		goldBonus = 0;
		itemText = null;
		shopMonsters = null;
		// built after coins is set, since the texts include it
		descriptions2 = new String[] {
			(new StringBuffer()).append("\u60A8\u53EA\u9700\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u83B7\u5F97").append(coins).append("\u91D1\uFF0C\u5E76\u83B7\u5F97\u4E24\u9897\u4EF7\u503C600\u91D1\u7684\u8FD8\u9B42\u836F\u4E38\uFF0C\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002").toString(), "\u60A8\u53EA\u9700\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u8BA9\u7EC3\u7EA7\u65F6\u95F4\u5927\u5927\u7F29\u77ED\uFF0C\u6C38\u4E45\u6709\u6548\uFF0C\u53EF\u53E0\u52A0\uFF0C\u8FD8\u6709\u793C\u7269\u8D60\u9001\uFF01\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002", (new StringBuffer()).append("\u60A8\u5DF2\u901A\u8FC72%\u5267\u60C5\uFF0C\u53D1\u9001\u77ED\u4FE1\u80FD\u5C06\u4E4B\u540E\u5730\u56FE\u5168\u6253\u5F00\uFF0C\u5E76\u514D\u8D39\u83B7\u5F97").append(coins - 4000).append("\u6E38\u620F\u5E01\uFF0C\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002").toString(), "\u60A8\u53EA\u9700\u8981\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u539F\u5730\u590D\u6D3B\uFF0C\u5E76\u4E14\u6062\u590D\u60A8\u7684\u6240\u6709\u602A\u7269\uFF0C\u53E6\u5916\u8FD8\u8D60\u90012500\u91D1,\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002"
		};
		introTimer = 0;
		this.midlet = midlet;
	}

	/**
	 * Besides the tones, allocates the three image slots used everywhere: images[0] is the party
	 * unit's portrait, images[1] the opponent and images[2] the ball sprite.
	 */
	private final void loadAudio()
	{
		images = new Image[3];
		sounds = new Sound[3];
		sounds[0] = loadSound(1243);
		sounds[1] = loadSound(523);
		sounds[2] = loadSound(1566);
	}

	public final void startThread()
	{
		(new Thread(this)).start();
	}

	/**
	 * Operation 4 closes the store. The next accessRecordStore call reopens it.
	 */
	public final void saveRecords()
	{
		if(recordStore != null)
		{
			accessRecordStore(0, null, 4);
		}
	}

	/**
	 * Main game loop on its own thread. It runs until quitRequested is set, which happens on the Exit
	 * menu entry or when paint() throws. When it stops, the MIDlet is destroyed unless screen is
	 * 101.
	 */
	public final void run()
	{
		try
		{
			do
			{
				if(quitRequested)
				{
					break;
				}
				long currentTimeMillis = System.currentTimeMillis();
				switch(screen)
				{
				// Loading takes one frame: sounds and every data table are loaded, then the title
				// screen 11 takes over.
				case 10:
					image = null;
					loadAudio();
					loadTables();
					screen = 11;
					tickCount2 = 0;
					break;

				// Only screen 30 has per-frame logic. Other screens change only through paint and
				// handleKey.
				case 30:
					tick();
					break;
				}
				// repaint plus serviceRepaints makes paint run now, so the frame is drawn before
				// the key is handled.
				repaintNow();
				// The non-short-circuit OR of two booleans. newKeyPress is cleared after each call, but
				// keyPending stays true until keyReleased(), so a held key is handled again on
				// every frame.
				if(keyPending | newKeyPress)
				{
					handleKey();
					newKeyPress = false;
				}
				// Collects garbage every frame to keep free heap for the image loads that follow.
				System.gc();
				long elapsed = System.currentTimeMillis() - currentTimeMillis;
				// frameDelay forces a single longer sleep for this frame and is then cleared.
				// Otherwise frames are padded to at least 80 ms; a 30 ms frame sleeps 50 ms.
				if(frameDelay > 0)
				{
					Thread.sleep(frameDelay);
					frameDelay = 0;
				} else
				if(elapsed < 80L)
				{
					Thread.sleep(80L - elapsed);
				}
			} while(true);
		}
		catch(Exception exception) { while(lastKey != 48) ; }
		// Screen 101 ends the loop without destroying the MIDlet.
		if(screen != 101)
		{
			midlet.destroyApp(true);
		}
	}

	/**
	 * screenDrawn 0 makes paint draw the background once more. Main menu page 0 afterwards redraws
	 * only the buttons.
	 */
	void resetToMenu()
	{
		screen = 60;
		menuPage = 0;
		screenDrawn = 0;
	}

	/**
	 * Overwrites any colour the caller set. shadow > 0 gives red text over a 1-pixel black shadow,
	 * used for the highlighted row; otherwise the text is white.
	 */
	public void drawLabel(String text, int x, int y, int anchor, int shadow)
	{
		if(shadow > 0)
		{
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, anchor);
			graphics.setColor(0xff0000);
			graphics.drawString(text, x, y, anchor);
		} else
		{
			graphics.setColor(0xffffff);
			graphics.drawString(text, x, y, anchor);
		}
	}

	/**
	 * The canvas is treated as 128 by 128 throughout.
	 */
	void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
	}

	public void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Stores the Graphics in the field first, because every draw helper uses this.graphics.
	 * Helpers called outside paint therefore draw onto the last Graphics paint received. Any
	 * exception sets quitRequested, which ends run().
	 */
	protected final void paint(Graphics graphics)
	{
		this.graphics = graphics;
		graphics.setFont(font);

		try
		{
			switch(screen)
			{
			case 0:
				updateIntro();
				break;

			case 10:
				graphics.drawImage(image, 64, 64, 1 | 2);
				break;

			case 11:
				if(screenDrawn == 0)
				{
					// Six frames widen a clip band around y 36 by 4 pixels each to reveal the
					// title; animFrame 2 clips y 32 to 40. After that the version mark is drawn
					// once, and screenDrawn stops later frames from redrawing.
					if(animFrame < 6)
					{
						drawStripedBar(0, 0, 128, 128, 16, 12, 4, 2, -3232257, 0xc49cff);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
						String title = "口  袋  妖  怪";
						graphics.setClip(0, 36 - animFrame * 2, 128, animFrame * 4);
						graphics.setColor(0xffffff);
						graphics.drawString(title, 65, 29, 1 | 0x10);
						graphics.drawString(title, 64, 30, 1 | 0x10);
						graphics.setColor(2184687);
						graphics.drawString( "  " + "", 64, 29, 1 | 0x10);
						animFrame++;
					} else
					{
						screenDrawn = 1;
						graphics.setColor(239);
						graphics.setFont(font);
						graphics.drawArc(110, 43, 18, 14, 0, 360);
						graphics.drawString("蓝", 120, 44, 17);
						animFrame = 0;
					}
				}
				break;

			case 20:
				// Confirmation before starting over. menuCursor becomes 0 when handleKey opens it,
				// and the yes/no box uses the two labels built there.
				if(menuCursor >= 0)
				{
					drawMessage((new StringBuffer()).append(textTable[86]).append("记录与购买所得").append(textTable[108]).append(textTable[90]).append(textTable[109]).append(textTable[88]).toString());
					drawMenuBox(32, 32, 16, 16);
				}
				break;

			case 21:
				// Black screen with a caption, painted by repaintNow just before startGame runs on
				// the same thread.
				fillScreen(0);
				graphics.setColor(0xffffff);
				graphics.drawString(textTable[16], 123, 126, 8 | 0x20);
				break;

			case 30:
				updateScene();
				break;

			case 60:
				switch(menuPage)
				{
				// menuPage 0 is the button menu, 3 the help text and 4 the about box.
				case 0:
					if(screenDrawn == 0)
					{
						drawBackground();
						screenDrawn = 1;
					}
					drawMenu(35, 13);
					break;

				case 3:
					fillScreen(0);
					// textPageStart is -1 when no text is set; initIntro makes it 0 with seven
					// lines per page.
					if(textPageStart >= 0)
					{
						drawTextBox(4, 0, 128, 134);
					}
					if(textPageStart == 0)
					{
						drawSoftKeys("下一页", "返回");
						break;
					}
					drawSoftKeys("上一页", "返回");
					break;

				case 4:
					if(screenDrawn == 0)
					{
						// Drawn once; later frames leave the about box untouched.
						screenDrawn = 1;
						drawRoundedBox(0, 0, 128, 112, -9023, 0x808080, 0xfd9066);
						String lines[] = {
							"游戏名字：", "口袋妖怪 蓝", "版本号：1.0", "游戏提供商", "远方游戏工作室", "www.", "publisher.example"
						};
						for(int j = 0; j < lines.length; j++)
						{
							graphics.drawString(lines[j], 5, 3 + 14 * j, 4 | 16);
						}
						drawSoftKeys("", "返回");
					}
					break;
				}
				break;

			case 61:
				if(screenDrawn == 0)
				{
					drawBackground();
					screenDrawn = 1;
				}
				drawMessage("存储空间不够，请释放一些空间。");
				break;

			default:
				break;
			}
		}
		catch(Exception exception)
		{
			quitRequested = true;
		}
	}

	/**
	 * Leaving the foreground during play switches to state 100 and swaps in the pause menu. The
	 * previous menu is kept in savedMenuItems and the action in tickCount2. When action is
	 * already 98, nothing is swapped, so the earlier saved menu stays.
	 */
	protected void hideNotify()
	{
		// Clears keyPending so a key held when focus is lost is not repeated.
		keyPending = false;
		if(screen == 30)
		{
			screen = 100;
			if(action != 98)
			{
				String pauseItems[] = {
					"游戏暂停"
				};
				savedMenuItems = menuItems;
				menuItems = pauseItems;
				tickCount2 = action;
			}
		}
	}

	protected void showNotify()
	{
		// Returning to a paused game enters action 98, the pause menu; the next key in
		// handleActionKey restores the saved menu and action. Other screens only reset
		// screenDrawn, so their background is redrawn after a system screen covered it.
		if(screen == 100)
		{
			screen = 30;
			action = 98;
		} else
		{
			screenDrawn = 0;
		}
	}

	protected final void keyPressed(int key)
	{
		// Digit keys 2, 4, 6 and 8 become the arrow codes -1, -3, -4 and -2, so later code only
		// tests arrow codes. The 5 key (53) stays as is and is accepted as confirm together with
		// -5 and -6.
		if(key == 50) // 上
		{
			key = -1;
		} else if(key == 52) // 左
		{
			key = -3;
		} else if(key == 54) // 右
		{
			key = -4;
		} else if(key == 56) // 下
		{
			key = -2;
		}
		keyPending = true;
		newKeyPress = true;
		lastKey = key;
	}

	void toggleSound()
	{
		soundOn = !soundOn;
	}

	private final void handleKey()
	{
		// Routes the pending key by screen. Screen 30 goes to handleActionKey, which clears the
		// key itself, and screens not listed ignore keys.
		switch(screen)
		{
		// Any key on the title screen leaves for the main menu.
		case 11:
			clearKeyFlag();
			returnToMenu();
			image = null;
			break;
		case 20:
			handleKey(lastKey, false);
			break;
		case 30:
			handleActionKey(lastKey);
			break;
		case 60:
			switch(menuPage)
			{
			case 0:
				if(lastKey == -6 || lastKey == 53 || lastKey == -5)
				{
					// Rows follow the labels built in returnToMenu. 0 loads the saved game at
					// once. 1 asks first (screen 20), and confirming there wipes the store through
					// startNewGame. 2 toggles sound, 3 shows help, 4 the about box, 5 exits. Rows
					// 0 and 1 first run the space check, which returns non-null and switches to
					// screen 61 when the store is too small.
					switch(cursor)
					{
					case 0:
						if(accessRecordStore(0, null, 5) == null)
						{
							screen = 21;
							repaintNow();
							startGame();
						}
						break;

					case 1:
						if(accessRecordStore(0, null, 5) == null)
						{
							screen = 20;
							String loadItems[] = {
								textTable[112], textTable[113]
							};
							menuItems = loadItems;
							menuCursor = 0;
						}
						repaintNow();
						break;
					case 2:
						toggleSound();
						break;
					case 3:
						menuPage = 3;
						initIntro();
						break;

					case 4:
						menuPage = 4;
						screenDrawn = 0;
						break;

					case 5:
						// Exit: setting quitRequested ends run(), and run() then calls destroyApp.
						quitRequested = true;
						break;
					}
				} else
				{
					// Axes 1 lets only up and down move the cursor within the menu entries.
					navigate(0, menuItems.length, 1, 0, 0);
				}
				clearKeyFlag();
				break;

			case 3:
				if(lastKey == -6 || lastKey == 53 || lastKey == -5)
				{
					// Select toggles textPageStart between 0 and pageLines. paint() shows the
					// matching soft-key label for each page.
					if(textPageStart == 0)
					{
						textPageStart += pageLines;
						revealedLines = 1;
					} else
					{
						revealedLines = 1;
						textPageStart = 0;
					}
					clearKeyFlag();
				} else
				if(lastKey == -7)
				{
					clearKeyFlag();
					textBuffers = null;
					textPageStart = -1;
					revealedLines = 1;
					returnToMenu();
					actionCode = 14;
					cursor = 3;
				}
				break;
			case 4:
				if(lastKey == -7)
				{
					clearKeyFlag();
					returnToMenu();
					actionCode = 14;
					cursor = 4;
				}
				break;
			}
			break;
		case 61:
			// Any key leaves the storage warning for the main menu.
			resetToMenu();
			clearKeyFlag();
			break;
		}
	}

	protected final void keyReleased(int key)
	{
		// Only clears keyPending. newKeyPress stays set until run() handles it, so a quick tap is
		// still handled once.
		keyPending = false;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or unreadable.
	 */
	public Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	public void drawDimButton(int x, int y, int w, int h, String symbol)
	{
		// Both buttons are 30 pixels wider than w and start 15 pixels left of x, with the label
		// centred on x + w / 2 and 2 pixels above y. Only the fill colour differs between dimmed
		// and selected.
		graphics.setColor(0x7adc);
		graphics.fillRoundRect(x - 15, y - 5, w + 30, h, 5, 5);
		graphics.setColor(0x5070);
		graphics.drawRoundRect(x - 15, y - 5, w + 30, h, 5, 5);
		graphics.setColor(0xffffff);
		(this).graphics.drawString(symbol, x + (w >> 1), (y + 3) - 5, 1 | 0x10);
	}

	public void drawButton(int x, int y, int w, int h, String symbol)
	{
		graphics.setColor(0xf68dd7);
		graphics.fillRoundRect(x - 15, y - 5, w + 30, h, 5, 5);
		graphics.setColor(0x5070);
		graphics.drawRoundRect(x - 15, y - 5, w + 30, h, 5, 5);
		graphics.setColor(0xffffff);
		(this).graphics.drawString(symbol, x + (w >> 1), (y + 3) - 5, 1 | 0x10);
	}

	public void drawBackground()
	{
		// DirectGraphics wraps the current Graphics, so it is fetched again here. The loops
		// translate the origin per 16-pixel cell so one diamond with corners (0,8), (8,0), (16,8)
		// and (8,16) covers all 64 cells.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		fillScreen(0x6ce0fd);
		int xs[] = {
			0, 8, 16, 8
		};
		int ys[] = {
			8, 0, 8, 16
		};
		for(int y = 0; y < 8; y++)
		{
			for(int x = 0; x < 8; x++)
			{
				graphics.translate(x * 16, y * 16);
				directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0xff5bc3e9);
				graphics.translate(x * -16, y * -16);
			}
		}
	}

	Sound loadSound(int resourceId)
	{
		// The Sound(freq, duration) tone constructor gives a 200 ms tone at the given frequency,
		// at full gain 255. Any failure leaves null in that slot.
		Sound sound = null;
		try
		{
			sound = new Sound(resourceId, 200);
			sound.setGain(255);
		}
		catch(Exception exception) { }
		return sound;
	}

	/**
	 * index is 1-based: playSound(1) plays sounds[0]. The soundOn flag is the sound on/off toggle,
	 * not a thread flag.
	 */
	void playSound(int index)
	{
		if(soundOn)
		{
			sounds[index - 1].play(1);
		}
	}

	static int randomBelow(int n)
	{
		// Masking the sign bit keeps the value non-negative, so the result is 0 to n - 1 and n
		// must be positive. randomBelow(10) gives 0 to 9.
		return (random.nextInt() & 0x7fffffff) % n;
	}

	void loadData()
	{
		// menuOffset is the read cursor that readStringArray advances, so it is reset before each
		// chunk is parsed.
		byte data[] = readDataChunk(1);
		menuOffset = 0;
		textTable = readStringArray(data);
	}

	void returnToMenu()
	{
		// Builds the six main-menu labels from textTable[102..107] in the order handleKey expects.
		// It then drops map, image and table data and clears the party references, so the next
		// game reloads them.
		resetToMenu();
		String items[] = {
			textTable[102], textTable[103], textTable[104], textTable[105], textTable[106], textTable[107]
		};
		menuItems = items;
		releaseImages();
		party = null;
		reserveUnits = null;
		activeChar = null;
		cursor = 0;
	}

	void releaseImages()
	{
		// Also drops the data tables through clearTables, so loadTables must run again before they
		// are used; startGame and enterScene both do this.
		releaseMaps();
		images[0] = null;
		images[1] = null;
		clearTables();
	}

	void startNewGame()
	{
		// Operation 3 deletes the whole store. startGame then finds no records and writes the
		// default ones.
		accessRecordStore(0, null, 3);
		startGame();
	}

	/**
	 * Maps are released and the garbage collector run before images and game data are loaded,
	 * which keeps peak heap use lower. entryDoor and stepTick return to their constructor values.
	 */
	void startGame()
	{
		releaseMaps();
		lastTrigger = 0;
		actionCode = 0;
		pendingWarp = 0;
		previousStage = 0;
		lastDoor = 0;
		currentNode = -1;
		entryDoor = -2;
		stepTick = 100;
		System.gc();
		// The bag, ball sprite, reserve and party load before the map and stage data. resetState
		// then enters map walking, and loadTables restores the tables that returnToMenu dropped.
		loadPlayerData();
		loadGame();
		resetState();
		pageLines = 2;
		loadTables();
		System.gc();
		// 3 starts the stage name box, which counts up to 15.
		stageNameTimer = 3;
	}

	void saveAllProgress()
	{
		// saveState closes the store when it finishes. saveParty and saveBag reopen it, because
		// accessRecordStore opens the store whenever the field is null. Records 5, 6 and 4 get the
		// reserve, party and bag.
		saveState();
		saveParty(0);
		saveParty(1);
		saveBag();
	}

	public void tick()
	{
		// Runs once per frame on screen 30, before paint. Image loads happen here rather than in
		// paint: a screen sets state 1, and the matching case calls setScreen, which builds the
		// images and leaves state 3.
		switch(action)
		{
		case -70: 
			// In the battle command menu, subState's bits choose the images to load (16 the party
			// unit, 32 the opponent). resolveBattleSubState then acts on subState.
			if(state == 1)
			{
				setScreen(subState);
			}
			if(subState != 0)
			{
				resolveBattleSubState();
			}
			break;
		case -60: 
			if(state == 1)
			{
				setScreen(16);
			}
			break;
		case -55: 
			if(state == 1)
			{
				setScreen(4);
			}
			break;
		case -50: 
			state = 3;
			break;

		case -45: 
			if(state == 1 && listLength > 0)
			{
				setScreen(4);
			}
			break;

		case -35: 
			// The fall-through reaches the -14 block only while state is still 1. After setScreen
			// above, state is already 3.
			if(state == 1 && partySize > 0)
			{
				setScreen(3);
			}
			// falls through
		case -14: 
			if(state == 1) 
			{	   
				state = 2;
				images[0] = null; 
				refreshAvatar();
				state = 3;
			}
			break;

		case -30: 
			if(state == 1)
			{
				setScreen(1);
			}
			break;

		case -15: 
			// advanceExpQueue sets 100 once every queued unit has its experience, and that ends
			// the battle.
			if(animFrame >= 100)
			{
				clearBattleUnits();
				resetBattle();
			}
			break;

		case -11: 
			// The fade in updateScene lasts four frames, then walking resumes.
			if(animFrame >= 4)
			{
				resetState();
			}
			break;

		case -10: 
			updateFrame();
			break;

		case 100:
			// updateScene case 100 sets animFrame to 1 after drawing the saving message. The save
			// therefore runs in the next tick, with the message already on screen.
			if(animFrame == 1)
			{
				saveAllProgress();
				animFrame = 0;
				resetState();
			}
			break;
		}
	}

	void drawMenu(int x, int y)
	{
		// Rows are 17 pixels apart, and the cursor row uses the bright button. The sound row is
		// found by its label, textTable[104], and shows the on or off text from textTable[110] or
		// [111].
		for(int row = 0; row < menuItems.length; row++)
		{
			if(row != cursor)
			{
				drawDimButton(x, y + 17 * row, 57, 15, menuItems[row]);
			} else
			{
				drawButton(x, y + 17 * row, 57, 15, menuItems[row]);
			}
			if(menuItems[row].equals(textTable[104]))
			{
				graphics.setColor(0xffffff);
				if(soundOn)
				{
					graphics.drawString(textTable[110], x + 57 - 15, (y + 17 * row + 3) - 5, 16 + 4 );
				} else
				{
					graphics.drawString(textTable[111], x + 57 - 15, (y + 17 * row + 3) - 5, 16 + 4 );
				}
			}
		}
	}

    public void updateScene() {
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        switch (this.action) {
            // Battle moves run as -85 (announce the move), -87 (roll, particles and damage) and
            // -91 (hand over the turn). -80 is the move menu and -70 the command menu.
            case -93:
                redrawAll();
                break;
            case -91:
                drawBattleAndSwitchSide();
                break;
            case -87:
                updateBattle();
                break;
            case -85:
                updateMoveCast();
                break;
            case -80:
                drawBattleScene();
                drawSkillMenu();
                break;
            case -70:
                drawBattleScene();
                // animFrame2 cycles 0 to 6. drawAllySprite uses it for a one-pixel bob.
                if (this.animFrame2 < 6) {
                    this.animFrame2 = (byte) (this.animFrame2 + 1);
                } else {
                    this.animFrame2 = (byte) 0;
                }
                drawBattleCommandMenu();
                this.graphics.setColor(4802889);
                this.graphics.drawString(getMonsterName(this.party[0].stats[16]), 4, 95, 20);
                this.graphics.drawString(new StringBuffer().append(this.textTable[0]).append(this.textTable[88]).toString(), 4, 111, 20);
                break;
            case -65:
                // The popup is centred by entry count; 3 entries give y = (128 - 48 - 4) / 2 = 38.
                fillScreen(30912);
                drawSoftKeys(this.textTable[52], this.textTable[49]);
                drawTitleBar(new StringBuffer().append(this.textTable[89]).append(this.textTable[42]).toString());
                drawMenuBox(48, 128 - (16 * this.menuItems.length) - 4 >> 1, 16, 16);
                break;
            case -60:
                // The thrown sprite flies for 15 frames. The command menu follows only once the
                // party image is ready (state 3).
                drawHud();
                if (this.animFrame < 15) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    drawEffectSprite(this.animFrame, 1);
                    break;
                } else if (this.state == 3) {
                    showBattleMenu();
                    break;
                }
                break;
            case -55:
                drawMonsterDetail();
                break;
            case -50:
                drawBattleBackground(-1382402);
                this.graphics.setColor(12689376);
                // The shadow and the sprite share the same x. Over 12 frames they slide from 11 to
                // 107, the x where drawEnemySprite draws the same sprite.
                this.graphics.fillArc(11 + (this.animFrame << 3) - 18, 49, 36, 7, 0, 360);
                this.graphics.drawImage(this.images[1], 11 + (this.animFrame << 3), 52, 33);
                if (this.animFrame < 12) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    break;
                } else if (this.state == 3) {
                    announceOpponent();
                    break;
                }
                break;
            case -45:
                // listLength is set to the length of the list before it is drawn. The shop's monster list
                // at -14 always uses 5.
                this.listLength = this.reserveCount;
                drawPartyList(this.reserveUnits);
                break;
            case -35:
                this.listLength = this.partySize;
                drawPartyList(this.party);
                break;
            case -30:
                // Stripes thicken as animFrame grows (drawBackdrop). After 16 frames, and only
                // with images ready, a random encounter goes to the slide-in at -50 and a scripted
                // battle to the ball throw at -22.
                drawBackdrop();
                this.animFrame = (byte) (this.animFrame + 1);
                if (this.state == 3 && this.animFrame >= 16) {
                    drawBattleBackground(-1382402);
                    if (this.battleKind == (byte) 1) {
                        this.action = (byte) -50;
                    } else {
                        initOpponentBallThrow();
                    }
                    this.state = (byte) 1;
                    this.animFrame = (byte) 0;
                    break;
                }
                break;
            case -25:
                drawBagPocket();
                break;
            case -22:
                // animFrame advances here and again below, so drawEffectSprite receives 2 and then 4
                // before the turn starts.
                this.animFrame = (byte) (this.animFrame + 1);
                drawBattleBackground(-1382402);
                if (this.animFrame < 5) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    drawEffectSprite(this.animFrame, 2);
                    break;
                } else if (this.animFrame < 12) {
                    drawEnemySprite();
                    announceOpponent();
                    break;
                }
                break;
            case -19:
                // Capture sequence timed by the animFrame that drawBattleScene advances. Frames 0
                // to 15 show the thrown sprite's arc, frame 16 hides the opponent (attackDirection
                // -2) and shows the ball, and frame 17 rolls the catch. Later frames return to the
                // command menu with subState 16.
                drawBattleScene();
                if (this.animFrame < 16) {
                    drawEffectSprite(this.animFrame, 2);
                    drawMessage(new StringBuffer().append(this.textTable[1]).append(getItemName(8)).toString());
                    break;
                } else if (this.animFrame < 17) {
                    this.attackDirection = (byte) -2;
                    this.graphics.drawImage(this.images[2], this.spriteX, this.spriteY - 5, 20);
                    break;
                } else if (this.animFrame == 17) {
                    int factor;
                    int levelCap;
                    int bonus;
                    // The tiers are keyed on stats[11]. Example at level 20 (factor 2, cap 70,
                    // bonus 1) with energy 20 of 100: (81 × 2 × 50) / 201 = 40. A level above
                    // levelCap makes the chance negative, so only item 25 or level ≤ 3 can then
                    // succeed.
                    if (this.activeChar.stats[11] <= 10) {
                        factor = 6;
                        levelCap = 40;
                        bonus = 30;
                    } else if (this.activeChar.stats[11] > 40) {
                        factor = 1;
                        levelCap = 100;
                        bonus = 1;
                    } else {
                        factor = 2;
                        levelCap = 70;
                        bonus = 1;
                    }
                    // success chance grows as the target's energy drops and shrinks with its level
                    int chance = ((((this.activeChar.stats[18] - this.activeChar.stats[17]) + bonus) * factor) * (levelCap - this.activeChar.stats[11])) / ((this.activeChar.stats[18] + 100) + bonus);
                    if (this.itemId == (byte) 8) {
                        chance = (chance * 10) / 100;
                    } else if (this.itemId == (byte) 24) {
                        chance = (chance * 50) / 100;
                    } else if (this.itemId == (byte) 25) {
                        chance = 100;
                    }
                    if (this.activeChar.stats[11] <= 3) {
                        chance = 100;
                    }
                    // With 5 party members and 50 in reserve the capture is refused. The thrown
                    // item is still consumed below in every branch, and setTimer holds the result
                    // on screen for 500 ms.
                    if (this.reserveCount == (byte) 50 && this.partySize == 5) {
                        drawMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).append(this.textTable[91]).toString());
                    } else if (randomBelow(100) < chance) {
                        this.graphics.drawImage(this.images[2], this.spriteX, this.spriteY, 20);
                        drawMessage(new StringBuffer().append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[3]).toString());
                        insertNewUnit();
                        resolveOrder();
                        clearBattleUnits();
                        resetBattle();
                    } else {
                        this.attackDirection = (byte) 0;
                        drawEnemySprite();
                        drawMessage(new StringBuffer().append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[4]).toString());
                    }
                    consumeItem(this.itemId, 1);
                    setTimer(500);
                    break;
                } else {
                    this.subState = (byte) 16;
                    showBattleMenu();
                    break;
                }
            case -15:
                distributeExperience();
                break;
            case -14:
                this.listLength = (byte) 5;
                drawPartyList(this.shopMonsters);
                break;
            case -13:
                drawShopMenu();
                break;
            case -12:
                drawSmsMenu();
                break;
            case -11:
                if (this.animFrame < 4) {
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
                drawShopList();
                break;
            case 50:
                if (this.menuItems == null) {
                    // count the distinct kinds held in the party and among the reserveUnits
                    byte[] seen = new byte[70];
                    for (int j = 0; j < this.partySize; j++) {
                        seen[this.party[j].stats[16]] = (byte) 1;
                    }
                    for (int k2 = 0; k2 < this.reserveCount; k2++) {
                        seen[this.reserveUnits[k2].stats[16]] = (byte) 1;
                    }
                    int distinct = 0;
                    for (int k4 = 0; k4 < seen.length; k4++) {
                        if (seen[k4] == (byte) 1) {
                            distinct++;
                        }
                    }
                    // Chunk 5 holds the summary strings. Entry 0 gets the distinct-kind count and
                    // entry 6 appended; rows 0 to 5 are drawn as lines and entry 7 as the shadowed
                    // title.
                    this.menuOffset = 0;
                    this.menuItems = readStringArray(readDataChunk(5));
                    this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(distinct).toString();
                    this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(this.menuItems[6]).toString();
                }
                drawRoundedBox(0, 0, 128, 127, -9023, 8421504, 16617574);
                this.graphics.setColor(4802889);
                for (int k = 0; k < 6; k++) {
                    this.graphics.drawString(this.menuItems[k], 4, 4 + (k * 16), 20);
                }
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
                // Revive offer screen. itemText comes from wrapLines(confirmMessages) and is
                // indexed by cursor, which handleActionKey case 51 sets to 0 when item 27 is held
                // and 1 otherwise.
                drawHeader();
                int x = 1;
                int y2 = 16;
                int width = 32;
                int height = 22;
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
        // Messages and the stage name box are drawn after the scene so they sit on top of it.
        if (this.blockFlag != (byte) 0) {
            updateMessage();
        }
        drawHint();
    }

    /**
     * run() sleeps this many milliseconds once instead of the normal frame padding, so the frame
     * just drawn stays on screen that long.
     */
    void setTimer(int delay) {
        this.frameDelay = delay;
    }

    void computeOffsets() {
        // Called every frame of the move announcement while drawBattleScene advances animFrame.
        // Contact skills 0, 17, 18, 29 and 30 lunge 6 pixels on frame 1, shifted vertically by 5
        // times attackDirection. Other skills rise one pixel per frame up to 4. Frame 4 becomes
        // 100, which updateMoveCast takes as the end, and attackDirection is flipped for the
        // particle phase.
        switch (this.currentSkill) {
            case 0:
            case 17:
            case 18:
            case 29:
            case 30:
                if (this.animFrame == (byte) 1) {
                    this.unitOffsetX = 6;
                    this.unitOffsetY = this.attackDirection * 5;
                    break;
                }
                this.unitOffsetX = 0;
                this.unitOffsetY = 0;
                break;
            default:
                if (this.animFrame <= (byte) 4) {
                    this.unitOffsetX = 0;
                    this.unitOffsetY = -this.animFrame;
                    break;
                }
                this.unitOffsetX = 0;
                this.unitOffsetY = 0;
                break;
        }
        if (this.animFrame == (byte) 4) {
            this.animFrame = (byte) 100;
            this.attackDirection = (byte) (-this.attackDirection);
        }
    }

    /**
     * Each row copies the layout coordinates and appends two bytes: a step counter starting at 0
     * and the limit pathData[index][4]. An empty path entry leaves grid null, and drawSkillParticles then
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
        this.grid = null;
    }

    void moveSkillParticles(int layer, int steps) {
        // layoutData[layer][0] lists one movement tile per particle column. Each of the steps rows
        // gets that column's movement.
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
     * bounceVelocity[row]. The byte compound additions wrap without any error.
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
            // bounceVelocity and gravity are reset only for indices 0 to 2 in advanceStep, so the
            // bouncing tile assumes at most three rows.
            this.bounceVelocity[row] = (byte) (this.bounceVelocity[row] + this.gravity);
            // The bounce point per row is 4 plus (-3r^2 + 5r + 1) / 2, truncated toward zero. Row
            // 0 gives 4, row 1 gives 5 and row 2 gives 4. At that step count the velocity reverses
            // at half speed, and past the limit minus 7 plus the same term it stops.
            if (this.grid[row][this.grid[row].length - 2] == 4 + (((-3) * row * row) + (5 * row) + 1) / 2) {
                this.bounceVelocity[row] = (byte) ((-this.bounceVelocity[row]) / 2);
            } else if (this.grid[row][this.grid[row].length - 2] > (this.grid[row][this.grid[row].length - 1] - 7) + (((-3) * row * row) + (5 * row) + 1) / 2) {
                this.bounceVelocity[row] = (byte) 0;
            }
            this.grid[row][col + ((this.grid[row].length - 2) / 2)] += this.bounceVelocity[row];
        }
    }

    void advanceStep(int row) {
        // The step counter sits in the second-last byte and the limit in the last. When this row
        // reaches its limit, the particle phase ends (animFrame 49) only if every row has, but the
        // bounce state resets either way. Before the limit, unitOffsetX alternates between 0 and 3
        // with animFrame's parity, shaking the target.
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
            this.bounceVelocity[2] = (byte) 0;
            this.bounceVelocity[1] = (byte) 0;
            this.bounceVelocity[0] = (byte) 0;
            return;
        }
        this.unitOffsetX = 3 * (this.animFrame & 1);
        this.unitOffsetY = 0;
    }

    void drawSkillParticles() {
        // Runs each frame of action -87 until animFrame reaches 49. With a grid, pathData[skill]
        // gives the layout [0], effect image set [1], particle row count [2] and spread style [3].
        // Without a grid the target is nudged 3 pixels for frames up to 2, and the phase ends at
        // frame 3.
        if (this.animFrame == (byte) 2) {
            playSound(3);
        }
        if (this.grid != null) {
            moveSkillParticles(this.pathData[this.currentSkill][0], this.pathData[this.currentSkill][2]);
            // Spread styles: 3 places each row 16 pixels further along x, 6 places it 12 pixels
            // lower, and 4 (set per particle below) uses 8 along x with rows alternating 4 up and
            // 4 down. Other styles stack the rows.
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
                    // Transforms 4 to 7 are mirrored versions. For the party's move
                    // (attackDirection -1) the mirror is toggled, and the draw call turns
                    // transform / 4 into DirectGraphics FLIP_HORIZONTAL (8192).
                    if (this.attackDirection == -1) {
                        transform = transform >= 4 ? transform - 4 : transform + 4;
                    }
                    // The frame count is the gap between consecutive effectFrameStarts, so the table
                    // needs an entry after each image set. Skill 7 uses one frame drawn only on
                    // odd animFrame, so it blinks.
                    int frames = this.effectFrameStarts[this.pathData[this.currentSkill][1] + 1] - this.effectFrameStarts[this.pathData[this.currentSkill][1]];
                    if (this.currentSkill == 7) {
                        frames = 1;
                    }
                    if (this.subFrame >= frames) {
                        this.subFrame = (byte) 0;
                    }
                    if (frames != 3) {
                        if (this.animFrame % 2 != 0 || this.currentSkill != 7) {
                            // With trailStep 0 the anchor is (6 - 2) | 16, LEFT|TOP, when
                            // attackDirection is 1, and 8 | 16, RIGHT|TOP, when it is -1. The x
                            // offset 64 plus attackDirection times the grid value mirrors the path
                            // across the screen centre.
                            this.directGraphics.drawImage(this.effectImages[this.pathData[this.currentSkill][1] + this.subFrame],
                                    this.attackDirection * this.grid[j][k] + 64 + this.attackDirection * j * spreadX,
                                    this.grid[j][k + (this.grid[j].length - 2) / 2] + 27 - 20 * this.attackDirection + j * spreadY,
                                    (6 - this.attackDirection * 2 - trailStep / 4) | 0x10,
                                    8192 * (transform / 4));
                        }
                    } else {
                        // three-frame effects leave a trail of their earlier frames
                        for (int step = 0; step < frames - 1; step++) {
                            this.directGraphics.drawImage(this.effectImages[this.pathData[this.currentSkill][1] + frames - 1 - step],
                                    this.attackDirection * this.grid[j][k] + 64 + this.attackDirection * j * spreadX,
                                    this.grid[j][k + (this.grid[j].length - 2) / 2] + 27 - 20 * this.attackDirection + j * spreadY - step * trailStep,
                                    (6 - this.attackDirection * 2) | 0x10,
                                    8192 * (transform / 4));
                        }
                    }
                }
            }
        } else if (this.animFrame <= (byte) 2) {
            this.unitOffsetX = -3;
            this.unitOffsetY = 0;
        } else if (this.animFrame == (byte) 3) {
            this.animFrame = (byte) 49;
        }
    }

    void updateAttack() {
        // Same end-of-attack logic as the animFrame > 49 branch of updateBattle, but without its
        // toggleSide. A hit (lastAction 10 or more) drains damage through tickAttack. A miss
        // counts lastAction 2, 3 and 4, then jumps to 100, which sets animFrame 100.
        if (this.lastAction >= (byte) 10) {
            tickAttack();
        } else if (this.lastAction >= (byte) 2) {
            this.unitOffsetX = 0;
            this.lastAction = (byte) (this.lastAction + 1);
            if (this.lastAction == (byte) 5) {
                this.lastAction = (byte) 100;
            }
        }
        if (this.lastAction == (byte) 100) {
            this.animFrame = (byte) 100;
        }
    }

    void drawBattleAndSwitchSide() {
        // Action -91: the finished move is drawn once more and the turn passes through toggleSide.
        drawBattleScene();
        toggleSide();
    }

    void setBattleKind(int mode) {
        this.battleKind = (byte) mode;
    }

    /**
     * stats[12] records each unit's slot index, which switchCharacter compares.
     */
    void loadCharacters() {
        // characterData rows are (kind, level) pairs filled by script op -50 or by pickMonster.
        // Each row becomes an opponent Actor built with type 0.
        this.enemyCount = (byte) this.characterData.length;
        this.enemyUnits = new Actor[this.enemyCount];
        for (int j = 0; j < this.enemyCount; j++) {
            this.enemyUnits[j] = new Actor(this, this.characterData[j][0], this.characterData[j][1], 0);
            this.enemyUnits[j].stats[12] = (byte) j;
        }
    }

    void initBattle() {
        // Reached through setScreen(1) once the battle's images can load. It resets the turn state
        // and makes the first opponent active. It also cuts eight effect frames out of sheet 11
        // using imageTable rows 10 to 17, each giving width, height, x and y.
        this.queue = new byte[6];
        this.subState = (byte) 0;
        this.attackDirection = (byte) 0;
        loadCharacters();
        this.activeChar = this.enemyUnits[0];
        this.flagInit = (byte) 0;
        resetAttackAnimation();
        this.effectImages = new Image[8];
        Image helper = loadImage(11, -1);
        for (int j = 0; j < this.effectImages.length; j++) {
            this.effectImages[j] = cropImage(helper, this.imageTable[j + 10][2], this.imageTable[j + 10][3], this.imageTable[j + 10][0], this.imageTable[j + 10][1]);
        }
        // Party slot indices are rewritten so stats[12] matches each unit's position.
        for (int k = 0; k < this.partySize; k++) {
            this.party[k].stats[12] = (byte) k;
        }
        this.lastAction = (byte) 0;
    }

    void computeDrainStep(int base) {
        // Damage drains a quarter per frame, plus 1 so values under 4 still drain. 10 damage gives
        // 2 + 1 = 3 per frame: 3, 3, 3 and then the remaining 1.
        this.cursorY2 = (short) (base >> 2);
        if (this.pendingDamage != 0) {
            this.cursorY2 = (short) (this.cursorY2 + 1);
        }
    }

    void calcDamage() {
        // Base damage is power plus attacker level minus 7, plus a bonus when the attacker is
        // level 18 or more and not below the defender. Example: power 10, levels 20 against 15: 23
        // + 12 * 5 * 2 / 100 = 24. With no affinity and an advantage pair, the modifier is 50,
        // giving 24 * 150 / 100 = 36.
        this.pendingDamage = (this.attackTable[this.currentSkill][0] + this.attacker.stats[11]) - 7;
        if (this.attacker.stats[11] >= this.defender.stats[11]) {
            if (this.attacker.stats[11] >= 18) {
                this.pendingDamage += ((12 * (this.attacker.stats[11] - this.defender.stats[11])) * (this.attacker.stats[11] - 18)) / 100;
            }
        }
        int modifier = 5 * this.attacker.stats[22 + this.attackTable[this.currentSkill][3]] + 5 * this.attacker.stats[29];
        // Only the first matching pair counts: an advantage row adds 50 and a resisted row
        // subtracts 35. Row count follows elementNames.length - 1, and the j + 7 lookup also needs
        // elementMatchups rows up to index 11.
        for (int j = 0; j < this.elementNames.length - 1; j++) {
            if (this.attackTable[this.currentSkill][3] == this.elementMatchups[j][0] && this.defender.stats[21] == this.elementMatchups[j][1]) {
                modifier += 50;
                break;
            } else if (j < 5 && this.attackTable[this.currentSkill][3] == this.elementMatchups[j + 7][0] && this.defender.stats[21] == this.elementMatchups[j + 7][1]) {
                modifier -= 35;
                break;
            }
        }
        this.pendingDamage = (this.pendingDamage * (modifier + 100)) / 100;
    }

    void rollHit() {
        int hitChance;
        // Skills below 19, and even-numbered skills 20 to 30, roll against speed (stats[19]). Odd
        // skills 19 to 29 and skills 31 and up always hit. Ten points faster gives 95 + 270 / 100
        // = 97; ten slower gives 90 - 2700 / 100 = 63. lastAction 10 then marks a hit and 2 a
        // miss.
        if (this.currentSkill < 31 && (this.currentSkill >= 31 || this.currentSkill < 19 || this.currentSkill % 2 != 1)) {
            int speedDiff = this.attacker.stats[19] - this.defender.stats[19];
            if (speedDiff > 0) {
                hitChance = 95 + ((speedDiff * 27) / 100);
            } else {
                hitChance = 90 + ((speedDiff * 270) / 100);
            }
        } else {
            hitChance = 100;
        }
        this.cursorY2 = (short) 0;
        if (randomBelow(100) < hitChance) {
            this.lastAction = (byte) 10;
            calcDamage();
            computeDrainStep(this.pendingDamage);
            return;
        }
        this.lastAction = (byte) 2;
    }

    void onDefeat() {
        // Runs when the party's active unit reaches -100 energy on the opponent's turn. subState
        // 10 makes resolveBattleSubState look for another conscious member or end with the revive
        // offer.
        drawMessage(new StringBuffer().append(getMonsterName(this.party[0].stats[16])).append(this.textTable[6]).append(this.textTable[91]).toString());
        setTimer(500);
        this.subState = (byte) 10;
        resetAttackAnimation();
        showBattleMenu();
    }

    /**
     * The active character is replaced when the defender is knocked out. stats[12] is the slot
     * index, so a different slot runs the switch-in sequence (subState 32). state drops to 1 only
     * when the kind in stats[16] also differs. The same slot returns straight to the battle step.
     */
    void switchCharacter() {
        this.pendingDamage = 0;
        this.lastAction = (byte) -100;
        drawMessage(new StringBuffer().append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[6]).append(this.textTable[91]).toString());
        setTimer(500);
        // -2 hides the fallen opponent's sprite and status box while the message shows.
        this.attackDirection = (byte) -2;
        this.animFrame = (byte) 0;
        Actor old = this.activeChar;
        switchTarget();
        if (old.stats[12] != this.activeChar.stats[12]) {
            this.subState = (byte) 32;
            this.flagInit = (byte) 1;
            if (old.stats[16] != this.activeChar.stats[16]) {
                this.state = (byte) 1;
            }
            showBattleMenu();
        } else {
            this.action = (byte) -15;
            this.subState = (byte) 0;
            this.animFrame = (byte) 0;
        }
    }

    void tickAttack() {
        // The defeat check runs before the drain, so a unit already at -100 is handled on the next
        // frame. subState 32 (opponent acting) means the party's unit fell; otherwise the opponent
        // fell. The drain removes cursorY2 per frame and the remainder on the last frame.
        if (this.lastAction < 50) {
            this.lastAction = (byte) (this.lastAction + 1);
        }
        if (this.defender.stats[17] <= -100) {
            if (this.subState == (byte) 32) {
                onDefeat();
                return;
            } else {
                switchCharacter();
                return;
            }
        }
        if (this.pendingDamage == 0) {
            this.lastAction = (byte) 100;
            return;
        }
        if (this.lastAction >= 10) {
            if (this.pendingDamage - this.cursorY2 >= 0) {
                this.pendingDamage -= this.cursorY2;
                adjustEnergy(-this.cursorY2, this.defender);
            } else {
                adjustEnergy(-this.pendingDamage, this.defender);
                this.pendingDamage = 0;
            }
        }
    }

    /**
     * Any replayCount of -1 or more reaches 1 or more here and goes back to the menu. Each count
     * below that replays the animation once from frame 0.
     */
    void finishTurn() {
        if (this.animFrame == (byte) 100) {
            this.replayCount = (byte) (this.replayCount + 1);
            if (this.replayCount > 0) {
                resetAttackAnimation();
                this.replayCount = (byte) 0;
                this.action = (byte) -85;
                return;
            }
            this.animFrame = (byte) 0;
        }
    }

    void drawDamageNumber(int value) {
        // Positive values are drawn blue with the textTable[92] prefix, others red. The number
        // rises one pixel per animFrame and mirrors its position with attackDirection.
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

    void drawEnemySprite() {
        // Nothing is drawn while an opponent switch-in is loading (subState bit 32 and state not
        // 3). With attackDirection -2 only the shadow shows. While the opponent attacks
        // (attackDirection 1), the unit offsets move it, mirrored in x.
        if ((this.subState & 32) == 32 && this.state != (byte) 3) {
            return;
        }
        this.graphics.setColor(12689376);
        this.graphics.fillArc(89, 49, 36, 7, 0, 360);
        if (this.attackDirection == -2) {
            return;
        }
        if (this.attackDirection == 1) {
            this.graphics.drawImage(this.images[1], 107 - (this.unitOffsetX * this.attackDirection), 52 + this.unitOffsetY, 33);
        } else {
            this.graphics.drawImage(this.images[1], 107, 52, 33);
        }
    }

    /**
     * Healing never lifts energy above the maximum held in stats[18].
     */
    void restoreEnergy(int gain, Actor target) {
        int now = gain + target.stats[17];
        if (now > target.stats[18]) {
            target.stats[17] = target.stats[18];
        } else {
            target.stats[17] = (byte) now;
        }
    }

    void adjustEnergy(int change, Actor target) {
        // Energy is stored minus 100, so -100 is zero shown energy: the faint floor that other
        // code tests with <= -100. Damage never takes a unit below it.
        int now = change + target.stats[17];
        if (now > -100) {
            target.stats[17] = (byte) now;
        } else {
            target.stats[17] = (byte) -100;
        }
    }

    public void drawAllySprite() {
        // The party unit is drawn mirrored (8192 is FLIP_HORIZONTAL). It follows the unit offsets
        // only while it attacks (attackDirection -1); otherwise it sits one pixel lower for
        // animFrame2 3 to 6 to bob. With subState bit 16 set and its image not ready, it is
        // hidden.
        if ((this.subState & 16) == 16 && this.state != (byte) 3) {
            return;
        }
        this.graphics.setColor(12689376);
        this.graphics.fillArc(3, 77, 36, 10, 0, 360);
        if (this.attackDirection == 2) {
            return;
        }
        if (this.attackDirection == -1) {
            this.directGraphics.drawImage(this.images[0], 21 - (this.unitOffsetX * this.attackDirection), 82 + this.unitOffsetY, 33, 8192);
        } else if (this.animFrame2 < 3) {
            this.directGraphics.drawImage(this.images[0], 21, 82, 33, 8192);
        } else {
            this.directGraphics.drawImage(this.images[0], 21, 83, 33, 8192);
        }
    }

    /**
     * hudRevealLevel works as a reveal level. Each higher value adds one more layer, up to 5.
     */
    public void drawHud() {
        if (this.hudRevealLevel > 0) {
            this.graphics.setColor(6710886);
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, -1382402, 12827131);
        }
        if (this.hudRevealLevel > 1) {
            drawEnemySprite();
        }
        if (this.hudRevealLevel > 2) {
            drawEnemyStatus();
        }
        if (this.hudRevealLevel > 3) {
            drawAllySprite();
        }
        if (this.hudRevealLevel > 4) {
            drawPartyStatus();
        }
    }

	void drawLabelBox(String s, int x, int y, int w, int h, int bgColor, int textColor, int anchor) {
		// Draws a 1-pixel outline with open corners, highlight lines on the top and left inside
		// edges, and a fill in bgColor. The text baseline is y + 12, left-aligned at x + 2 when
		// anchor is 0 and centred otherwise, whatever anchor flags are passed.
		this.graphics.setColor(0x00005070);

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

		if (anchor == 0) {
			this.graphics.drawString(s, x + 2, y + 12, 64 | 0x4);
		} else {
			this.graphics.drawString(s, x + (w >> 1), y + 12, 64 | 0x1);
		}
	}

	byte findAmount(int itemId) {

		// Each list is scanned up to its own count, bagCounts[k]. Returns 0 when the id is absent.
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < this.bagCounts[k]; i++) {
				if (this.bagItems[k][i][0] == itemId)
					return this.bagItems[k][i][1];
			}
		}
		return 0;
	}

	void openShop() {
		// Shows four rows and recomputes prices so they follow the current discountItemCount and
		// pricePercent.
		this.action = 18;
		this.cursor = 0;
		this.scrollTop = 0;
		this.visibleRows = 4;
		computePrices();
	}

	void computePrices() {
		// Called when the shop opens and by addItemCount whenever the count of item 28 changes.
		short[] basePrices = { 150, 65, 100, 180, 300, 5000, 200, 500, 1000, 200, 500, 200, 400, 0 };

		this.prices = new short[basePrices.length];

		for (int i = 0; i < basePrices.length; i++) {
			this.prices[i] = basePrices[i];

			// Each pass scales by pricePercent percent with integer truncation, repeated
			// discountItemCount times, and a count of 0 keeps the base prices. Example: 150 at 120
			// percent twice gives 180, then 216. The int product is cast back to short, so a
			// result above 32767 wraps.
			for (int j = 0; j < this.discountItemCount; j++) {
				this.prices[i] = (short) (this.prices[i] * this.pricePercent / 100);
			}
		}
	}

	void drawShopList() {
		// The header shows three column titles. Each row shows name, price and the amount already
		// held. listLength is set to the stock size before updateArrowMask reads it.
		drawHeader();

		int top = 19;
		int itemSpacing = 18;
		int textYOffset = 4;

		this.graphics.setColor(0x00FFFFFF);
		this.graphics.drawString(this.textTable[30], 12, 2, 20);
		this.graphics.drawString(this.textTable[33], 92, 2, 8 | 0x10);
		this.graphics.drawString(this.textTable[31], 126, 2, 8 | 0x10);

		listLength = (byte) itemIds.length;

		// Draws rows from scrollTop up to the smaller of scrollTop + visibleRows and listLength. Row y is
		// 23 + (i - scrollTop) * 18, so the second visible row sits at 41.
		for (int i = scrollTop; i < (scrollTop + visibleRows < listLength ? scrollTop + visibleRows : listLength); i++) {
			int flag;
			if (i == cursor) {
				flag = 1;
				this.graphics.setColor(0);
			} else {
				flag = 0;
				this.graphics.setColor(0x00AAAAAA);
			}
			drawLabel(getItemName(itemIds[i]), 20, top + textYOffset + (i - scrollTop) * itemSpacing, 20, flag);
			drawLabel(new StringBuffer().append("").append(prices[i]).toString(), 74, top + textYOffset + (i - scrollTop) * itemSpacing, 20, flag);
			String amountText = new StringBuffer().append("").append(findAmount((int) itemIds[i])).toString();
			int yPosition = top + textYOffset + (i - scrollTop) * itemSpacing;
			drawLabel(amountText, 126, yPosition, 8 | 0x10, flag);
		}

		updateArrowMask(visibleRows);

		// The up and down arrows sit at x 116 near y 17 and 97 and bounce with animFrame.
		drawArrow(0, 19 - animFrame - 2, 97 + animFrame, 116, tickCount2, 0x00FFCD32);

		advanceAnimation();

		// The quantity popup of subState 11 is drawn over the list while menuCursor is 0 or more.
		if (menuCursor >= 0) {
			drawMenuBox(48, 56, 16, 16);
		}

		drawSoftKeys(this.textTable[48], this.textTable[49]);
		if (this.bagCounts[cursorIndex] > 0) {
			drawScrollingText(itemDescriptions[itemIds[cursor]]);
		}

		this.graphics.setColor(255);
		this.graphics.drawString(new StringBuffer().append(textTable[98]).append(textTable[97]).append(gold).toString(), 64, 125, 0x20 | 0x1);
	}

	void drawHeader(){
		fillScreen(0x000078C0);
		graphics.setColor(0x003CB4FC);
		graphics.drawLine(0, 16,128, 16);
	}
	void drawBagRow(int color, int i, int y) {
		// Row y is y + 2 plus 16 per visible row, with the count right-aligned at x 120.
		if (i > bagItems[cursorIndex].length) {
			return;
		}
		graphics.setColor(color);
		y=y+2+(i - scrollTop) * 16;
		graphics.drawString(getItemName(bagItems[cursorIndex][i][0]), 20, y, 20);
		graphics.drawString(new StringBuffer().append("").append(bagItems[cursorIndex][i][1]).toString(), 120, y+2, 8 | 16);

	}

	void drawBagPocket() {
		// cursorIndex picks the pocket, 0 to 2, and its title comes from textTable[35..37]. The
		// arrows at the top show that left and right switch pockets.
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

		listLength = bagCounts[cursorIndex];
		// A negative scrollTop starts the loop at row 0.
		for (int i = scrollTop < 0 ? 0 : scrollTop; i < (scrollTop + visibleRows < listLength
						? scrollTop + visibleRows
						: listLength); i++) {
			if (i == cursor) {
				drawBagRow(16711680, i, y);
			} else {
				drawBagRow(0x00494949, i, y);
			}
		}

		drawSoftKeys(this.textTable[50], this.textTable[49]);

		if (this.bagCounts[cursorIndex] > 0) {
			drawScrollingText(itemDescriptions[bagItems[cursorIndex][cursor][0]]);
		}

		updateArrowMask(visibleRows);
		drawArrow(0, 19 - animFrame, 99 + animFrame, 116, tickCount2, 0x00FFCD32);

		advanceAnimation();

		if (menuCursor != -1) {
			// option menu centred vertically by its entry count
			drawMenuBox(48, 128 - 16 * menuItems.length - 4 >> 1, 16, 16);
		}
	}

	void buildOptions() {
		// Chooses the popup entries for the selected bag item. Pockets 0 and 2 offer use
		// (textTable[1]) for ids up to 9 and 21 to 26. Pocket 1 offers give (textTable[53])
		// outside battle or while a held item is being chosen (subState 6). Everything else gets
		// only back (textTable[49]).
		if (subState != 6 && (cursorIndex == 0 || cursorIndex == 2) && bagCounts[cursorIndex] > 0) {
			if ((bagItems[cursorIndex][cursor][0] >= 21 && bagItems[cursorIndex][cursor][0] <= 26)
					|| bagItems[cursorIndex][cursor][0] <= 9) {
				menuItems = new String[] { textTable[1], this.textTable[49] };
			} else {
				menuItems = new String[] { this.textTable[49] };
			}
		} else if ((menuState != 1 && cursorIndex == 1 && bagCounts[cursorIndex] > 0)
				|| subState == 6 && cursorIndex == 1 && bagCounts[cursorIndex] > 0) {
			menuItems = new String[] { this.textTable[53], this.textTable[49] };
		} else {
			menuItems = new String[] { this.textTable[49] };
		}

		menuCursor = 0;
	}

	void handleOptionInput() {
		// The entries are compared by reference with textTable strings. This works because
		// buildOptions put those same String objects into menuItems.
		if (lastKey == -2 && menuCursor < menuItems.length - 1) {
			menuCursor++;
		} else if (lastKey == -1 && menuCursor > 0) {
			menuCursor--;
		}

		if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
			if (menuItems[menuCursor] == this.textTable[1]) {
				// Items 8, 24 and 25 are thrown in battle. Only a random encounter (battleKind 1)
				// starts the capture animation at -19, from (10, 83) with velocity (5, -16);
				// otherwise a refusal message shows.
				if (bagItems[cursorIndex][cursor][0] == 8
						|| (bagItems[cursorIndex][cursor][0] >= 24
								&& bagItems[cursorIndex][cursor][0] <= 25)) {
					if (menuState == 1) {
						if (battleKind == 1) {
							action = -19;

							this.itemId = bagItems[cursorIndex][cursor][0];
							scrollTop = 0;
							this.cursorIndex = this.cursor = 0;

							menuCursor = -1;
							menuItems = null;

							spriteVelY = -16;
							spriteVelX = 5;
							animFrame = 0;

							spriteX = 10;

							spriteY = 83;
						} else {
							showMessage(new StringBuffer().append(this.textTable[8]).append(this.textTable[34]).append(this.textTable[40])
									.append(this.textTable[42]).toString(), 1);
							setTimer(300);
						}
					} else {
						showMessage(new StringBuffer().append(this.textTable[123]).append(this.textTable[1]).toString(), 1);
					}
				} else if (bagItems[cursorIndex][cursor][0] == 21 || bagItems[cursorIndex][cursor][0] == 22) {
					if (menuState == 1) {
						showMessage(
								new StringBuffer().append(this.textTable[36]).append(this.textTable[8]).append(this.textTable[1]).toString(), 1);
					} else {
						menuCursor = -1;
						menuItems = null;
						if (repelActive == 0) {
							setEncounterMode(1, bagItems[cursorIndex][cursor][0]);
							showMessage(new StringBuffer().append("晶晶使用了").append(getItemName(bagItems[cursorIndex][cursor][0]))
									.append("，获得躲避怪物效果").toString(), 1);
							consumeItem(bagItems[cursorIndex][cursor][0], 1);
						} else if (repelActive == 1) {
							showMessage("已拥有躲避怪物效果", 1);
						}
					}
				} else if (bagItems[cursorIndex][cursor][0] == 26) {
					if(menuState==1){
						showMessage(new StringBuffer().append("战斗中无法使用").toString(), 1);
					}else{
						menuCursor = -1;
						menuItems = null;
						endBattleRound();
						consumeItem(bagItems[cursorIndex][cursor][0], 1);
					}
					
				} else {
					 // Any other item needs a target. The chosen list and entry are kept in
					 // itemKind and bagSlot, and the scroll is saved so that cancelling can
					 // restore it.
					 this.subState = 9;

					this.itemKind = cursorIndex;
					this.bagSlot = cursor;
					anchor = 0;
					savedScroll = scrollTop;
					scrollTop = 0;
					this.cursor = 0;

					openPartyList();
				}
			} else if (menuItems[menuCursor] == this.textTable[53]) {
				// subState 6 means the party list sent the player here to pick an item to hold.
				// swapUnitItem gives it to the member at anchor, and the cursor returns to that
				// member.
				if (this.subState == 6) {
					this.itemKind = cursorIndex;
					bagSlot = this.cursor;
					this.swapUnitItem(bagItems[this.itemKind][bagSlot][0]);

					this.cursor = anchor;
					if (bagCounts[cursorIndex] > 0 && this.cursor == bagCounts[cursorIndex]) {
						this.cursor -= 1;
					}
				} else {
					this.subState = 7;
					this.itemKind = cursorIndex;
					bagSlot = this.cursor;
					savedScroll = scrollTop;
					scrollTop = 0;
					this.cursor = 0;
				}
				openPartyList();
			} else {
				menuCursor = -1;
			}
		} else if (lastKey == -7) {
			menuCursor = -1;
		}
	}

	void handleBagInput() {
		if (menuCursor == -1) {
			// With no popup open: confirm opens the options, left and right switch pocket
			// (navigate with 3 columns and wrap) and reset the scroll, and up and down move within
			// the pocket over 5 visible rows. spriteX 64 restarts the description marquee.
			if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
				savedScroll = scrollTop;

				buildOptions();
			} else if (lastKey == -3 || lastKey == -4) {
				navigate(3, bagCounts[cursorIndex], 17, 1, 0);
				scrollTop = 0;
			} else if (lastKey == -7) {
				// Back while choosing a held item returns to the party list at the remembered row
				// and scroll.
				if (this.subState == 6) {
					this.subState = 2;

					this.cursor = anchor;
					scrollTop = savedScroll;
					savedScroll = 0;

					openPartyList();
				} else {
					if (menuState == 1) {
						showBattleMenu();
					} else {
						resetBattle();
					}
				}
			} else {
				visibleRows = 5;
				moveCursor(bagCounts[cursorIndex], visibleRows);
				spriteX = 64;
			}
		} else {
			handleOptionInput();
		}
	}

	void drawTitleBar(String s) {
		// A 16-pixel white bar with grey rules; the text baseline is y 13.
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, 0, 128, 16);

		graphics.setColor(0x00CCCCCC);

		graphics.drawLine(0, 0, 128, 0);
		graphics.drawLine(0, 2, 128, 2);
		graphics.drawLine(0, 14, 128, 14);
		graphics.drawLine(0, 16, 128, 16);

		graphics.setColor(0x00333333);

		if (s != "") {
			graphics.drawString(s, 8, 13, 4 | 0x40);
		}
	}

	void drawRoundBox(int x, int y, int width, int height) {
		// Portrait frame. Its lower 15 pixels form a separate strip where the level is printed.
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
		// State 1 asks tick to rebuild the portrait or opponent image on the next frame.
		this.state = 1;
	}

	/**
	 * cursor is an absolute index and scrollTop is the first visible row. Moving past either edge of
	 * the visible window scrolls scrollTop along with it. A sound plays only if the cursor actually
	 * changed.
	 */
	void moveCursor(int total, int visible) {
		byte y = this.cursor;

		if (lastKey == -1) {
			if (this.scrollTop > 0) {
				if (this.cursor > this.scrollTop) {
					this.cursor -= 1;
				} else {
					this.scrollTop -= 1;
					this.cursor -= 1;
				}
			} else if (this.cursor > 0) {
				this.cursor -= 1;
			}
		} else if (lastKey == -2) {
			if (this.scrollTop + visible < total) {
				if (this.cursor < this.scrollTop + visible - 1) {
					this.cursor += 1;
				} else {
					this.scrollTop += 1;
					this.cursor += 1;
				}
			} else if (this.cursor < total - 1) {
				this.cursor += 1;
			}

			// If cursor reached total, the window is pinned to total - visible. That goes negative
			// when there are fewer entries than visible rows, which is why drawBagPocket starts
			// its loop at 0.
			if (this.cursor >= total) {
				this.cursor = (byte) total;
				this.scrollTop = (byte) (total - visible);
			}
		}

		if (y != this.cursor) {
			playSound(2);
		}
	}

	void drawPartyList(Actor[] actors) {
		// The caller sets listLength (updateScene does so per action). With no entries, only a
		// title and the back key are drawn.
		fillScreen(0x000078C0);

		if (listLength == 0) {
			drawTitleBar(new StringBuffer().append(this.textTable[39]).append(this.textTable[42]).toString());
			drawSoftKeys("", this.textTable[49]);
			return;
		}

		if (subState == 3) {
			// Swap animation. On frame 0 the two rows' data are swapped (swapMembers) and the
			// cursor moves to the anchor. Both rows then open from their centre, 6 pixels taller
			// per frame, until animFrame2 passes 6.
			if (this.animFrame2 == 0) {
				swapMembers(actors[this.anchor], actors[this.cursor]);

				this.cursor = anchor;
				if(action == -45){
					this.viewedUnit = actors[this.cursor];
				}else{
					this.viewedUnit = party[this.cursor];
				}
				
			}else if (this.animFrame2 > 6){
				subState = 0;
			} 
			animFrame2++;
		}

		for (int i = scrollTop; i < (scrollTop + visibleRows < listLength ? scrollTop + visibleRows : listLength); i++) {
			if (subState == 3) {
				if (i != anchor && i != this.cursor) {
					this.graphics.setClip(54, 23 + 17 * (i - scrollTop), 72, 15);

					drawLabelBox(getMonsterName(actors[i].stats[16]), 54, 23 + 17 * (i - scrollTop), 72,
							15, 0x000078C0, 16777215, 1 | 0x10);
				} else {
					// the two swapped rows open up from their centre line
					this.graphics.setClip(54, 23 + 17 * (i - scrollTop) + 8 - animFrame2 * 3,
							72, animFrame2 * 6);

					drawLabelBox(getMonsterName(actors[i].stats[16]), 54, 23 + 17 * (i - scrollTop), 72,
							15, 0x000078C0, 16777215, 1 | 0x10);
				}
			} else if (i == this.cursor) {
				drawLabelBox(getMonsterName(actors[i].stats[16]), 54, 23 + 17 * (i - scrollTop), 72,
						15,  0x003CB4FC, 16777215, 1 | 0x10);
			} else {
				drawLabelBox(getMonsterName(actors[i].stats[16]), 54, 23 + 17 * (i - scrollTop), 72,
						15, 0x000078C0, 16777215, 1 | 0x10);
			}
		}

		graphics.setClip(0, 0, 128, 128);

		// During a reorder pick (subState 1), the first chosen row stays highlighted while it is
		// visible.
		if (this.subState == 1 && this.anchor < scrollTop + 5 && this.anchor >= scrollTop) {
			drawLabelBox(getMonsterName(actors[this.anchor].stats[16]), 54, 23 + 17 * (anchor - scrollTop), 72,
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
			// The title warns when the selected unit has fainted.
			if (actors[cursor].stats[17] <= -100) {
				drawTitleBar(this.textTable[7]);
			} else {
				drawTitleBar("");
			}

			graphics.setColor(0x00494949);
			// Shows the position as the row number, a separator and the total, at the top right.
			graphics.drawString(
					new StringBuffer().append("").append(cursor + 1).append(this.textTable[93]).append(listLength).toString(),
					124, 12, 8 | 0x40);

			if (this.menuCursor != -1) {
				drawSoftKeys(this.textTable[52], this.textTable[49]);
			} else {
				drawSoftKeys(this.textTable[51], this.textTable[49]);
			}
		}

		updateArrowMask(visibleRows);

		drawArrow(0, 22 - animFrame, 17 + visibleRows * 17 + 7 + animFrame, 91, tickCount2, 0x00FFCD32);

		advanceAnimation();

		drawRoundBox(1, 24, 50, 63);

		if (this.images[0] != null) {
			this.graphics.drawImage(this.images[0], 26, 71, 1 | 0x20);
		}
		// Energy and its maximum are stored minus 100, so 100 is added back for the bar.
		drawSmallBar(-14, 19, actors[cursor].stats[17] + 100,
				actors[cursor].stats[18] + 100, 0x00FFC500, 0x00FFFF9A);

		graphics.setColor(0x00494949);
		graphics.drawString(new StringBuffer().append(this.textTable[38]).append(actors[cursor].stats[11]).toString(), 26, 86,
				1 | 0x20);

		if (action == -14) {
			drawScrollingText(promptTexts[cursor]);
		}

		if (menuCursor >= 0) {
			drawMenuBox(48, 128 - 16 * menuItems.length - 4 >> 1, 16, 16);
		}
	}

	void handlePartyInput(Actor[] actors) {
		// Confirm opens the options popup in the plain list, or completes an item flow. subState 7
		// gives the bag item to the member and waits in the message state -16; subState 9 uses the
		// item. In subState 1 it finishes a reorder pick, and picking the same row cancels it.
		if (menuCursor == -1) {
			if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
				if (subState == 0 && listLength != 0) {
					menuCursor = 0;
				} else if (this.subState == 7) {
					this.afterMessageAction = -25;
					this.anchor = this.cursor;
					this.swapUnitItem(bagItems[this.itemKind][bagSlot][0]);

					scrollTop = savedScroll;
					this.action = -16;
				} else if (this.subState == 9) {
					this.anchor = this.cursor;
					this.useSelectedItem();
				} else if (subState == 1) {
					if (this.cursor != anchor) {
						subState = 3;
						animFrame2 = 0;
					} else {
						subState = 0;
						animFrame2 = 0;
					}
				}
			} else if (lastKey == -7) {
				// Back from an item flow returns to the bag. Otherwise it goes back to where the
				// list came from, chosen by action and menuState. In battle the active unit must
				// not have fainted before leaving.
				if (subState == 9 || subState == 7) {
					scrollTop = savedScroll;
					savedScroll = scrollTop;
					openBag();
				} else {
					if (action == -35 && menuState == 1) {
						if (party[0].stats[17] > -100) {
							cursor = 0;
							subState = 0;

							state = 3;

							loadActiveImage();
							showBattleMenu();
						} else {
							showMessage(new StringBuffer().append(textTable[124]).append(textTable[52]).append(textTable[10])
									.append(textTable[42]).toString(), 1);
						}
					} else if (action == -35 && menuState == 0) {
						resetBattle();
					} else if (action == -35 && menuState == 2) {
						cursor = 0;
						openStorageMenu();
					} else if (action == -45) {
						cursor = 1;
						openStorageMenu();
					} else if (action == -14) {
						cursor = 1;
						openStorageMenu();
					}
				}
			} else if (listLength > 0) {
				byte oldCursor = cursor;

				moveCursor(listLength, visibleRows);

				if (oldCursor != cursor) {
					// A refresh is requested only when the newly selected actor's stats[16]
					// differs from the one currently shown.
					if (viewedUnit != null && viewedUnit.stats[16] != actors[cursor].stats[16]) {
						requestRefresh();
					}
					viewedUnit = actors[cursor];
				}
			}
		} else {
			handleMenuInput();
		}
	}

	void advanceAnimation() {
		// animFrame cycles 0, 1, 2, 3, 4 and back to 0, giving list arrows their bounce.
		if (animFrame > 3) {
			animFrame = 0;
		} else {
			animFrame++;
		}
	}

	void awardGold() {
		int earnedGold;
		if (this.menuState == 2) {
			// Gold is 200 plus stats[11] of the selected member, so 15 gives 215. The party
			// is read in menuState 2, otherwise the reserve.
			earnedGold = 200 + 1 * this.party[cursor].stats[11];
		} else {
			earnedGold = 200 + 1 * this.reserveUnits[cursor].stats[11];
		}
		gold += earnedGold;

		showMessage(new StringBuffer().append(this.textTable[25]).append(this.textTable[98]).append(earnedGold).toString(), 0);
	}

	void removeMember() {
		// Party rows go through removeMember(int), which refuses to empty the party. Reserve rows
		// are shifted down in place. The cursor then moves up if it pointed past the end.
		if (action == -35) {
			if (removeMember(cursor) == -1) {
				showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(),
						1);
			}
			listLength = partySize;
		} else {
			reserveUnits[cursor] = null;
			for (int i = cursor; i < reserveCount - 1; i++) {
				reserveUnits[i] = reserveUnits[(i + 1)];
			}
			reserveCount = (byte) (reserveCount - 1);

			listLength = reserveCount;
		}
		if (cursor == listLength) {
			cursor= (byte) (cursor- 1);
			if (cursor< scrollTop) {
				scrollTop = cursor;
			}
		}
		if (listLength == 0) {
			cursor= 0;
			scrollTop = 0;
		} else {
			requestRefresh();
		}
	}

	void moveToReserve() {
		if (reserveCount >= 50) {
			showMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).toString(), 0);
			return;
		}

		boolean removable = false;
		// Moving a member to reserve is allowed only if another party member has stats[17]
		// above -100. This means the party never loses its last such member.
		for (int i = 0; i < partySize; i++) {
			if (i != cursor && party[i].stats[17] > -100) {
				removable = true;
				break;
			}
		}
		if (removable == true) {
			// An item held in stats[13] goes back to stock first; -1 means no item.
			if (party[cursor].stats[13] != -1) {
				addItemCount(party[cursor].stats[13], 1);
			}

			refreshUnitStats(party[cursor]);

			reserveUnits[reserveCount] = party[cursor];
			reserveCount = (byte) (reserveCount + 1);

			for (int i = cursor; i < partySize - 1; i++) {
				party[i] = party[(i + 1)];
			}
			partySize = (byte) (partySize - 1);

			listLength = partySize;
			if (cursor == partySize) {
				cursor= (byte) (cursor- 1);
			}
			requestRefresh();
		} else {
			showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(), 1);
		}
	}

	/**
	 * Swaps the stats arrays and experience between the two Actor objects, not the objects
	 * themselves. Any other reference to source or target, such as viewedUnit, then sees the other
	 * member's data. The temporary Actor only carries references.
	 */
	void swapMembers(Actor source, Actor target) {
		Actor tmp = new Actor();

		tmp.stats = source.stats;
		tmp.experience = source.experience;

		source.stats = target.stats;
		source.experience = target.experience;

		target.stats = tmp.stats;
		target.experience = tmp.experience;
	}

	void moveToParty() {
		// Moves reserveUnits[cursor] to the end of the party when it has fewer than 5 members,
		// closing the gap in the reserve.
		if (partySize < 5) {
			party[partySize] = reserveUnits[cursor];
			partySize = (byte) (partySize + 1);

			for (int i = cursor; i < reserveCount - 1; i++) {
				reserveUnits[i] = reserveUnits[(i + 1)];
			}
			reserveCount = (byte) (reserveCount - 1);

			listLength = reserveCount;
			if (cursor == reserveCount) {
				cursor= (byte) (cursor- 1);
			}
			if (reserveCount == 0) {
				cursor= 0;
			} else {
				viewedUnit = reserveUnits[cursor];
				requestRefresh();
			}
		} else {
			showMessage(new StringBuffer().append(this.textTable[8]).append(this.textTable[20]).append(this.textTable[42]).toString(), 1);
		}
	}

   void resetAttackAnimation() {
      // Clears the per-move animation state: unit offsets, particle grid, animFrame and
      // lastAction.
      this.unitOffsetX = 0;
      this.unitOffsetY = 0;
      this.grid = null;
      this.animFrame = 0;
      this.lastAction = 0;
   }

   void showBattleMenu() {
      // The four entries form a 2 by 2 grid where index = cursor * 2 + cursorIndex: 0 opens the
      // move menu, 1 the bag, 2 the party list and 3 tries to run, as handleActionKey case -70
      // reads them. Returning from the bag highlights entry 1, and from the party list entry 2.
      if(this.action == -25) {
         this.cursorIndex = 1;
         this.cursor = 0;
         // Under action -25 the current image moves into slot 0 and the field is cleared, so
         // drawMonsterDetail draws it from images[0].
         this.images[0] = this.image;
         this.image = null;
      } else if(this.action == -35) {
         this.cursorIndex = 0;
         this.cursor = 1;
      } else {
         this.cursorIndex = 0;
         this.cursor = 0;
      }

      this.scrollTop = 0;
      this.attackDirection = 0;
      this.hudRevealLevel = 5;
      this.action = -70;
      this.animFrame2 = 0;
      this.menuItems = new String[]{textTable[54], textTable[55], textTable[42], textTable[56]};
   }

   void resolveBattleSubState() {
      // Called each frame of action -70 while subState is nonzero.
      if(this.subState == 10) {
         for(int i = 1; i < this.partySize; ++i) {
            // A later member with shown stats[17] above 0 hands control to openPartyList. The
            // round ends only when none qualifies.
            if(this.party[i].stats[17] > -100) {
               this.subState = 0;
               this.flagInit = 1;
               this.viewedUnit = this.party[this.cursor];
               this.openPartyList();
               return;
            }
         }

         // Every member has fainted. Action 51 shows the revive notice, and autoFlag records
         // whether item 27 is in the bag.
         this.action = 51;
         this.actionCode = 0;
         this.autoFlag = this.findItemSlot(27);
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

   void openPartyList() {
      // The current action decides the origin: -70 is battle (menuState 1), -65 storage (2), -25
      // the bag, which keeps menuState, and -55 returns to the anchored row. Anything else is the
      // field menu (0). Item flows (subState 7 and 9) keep their subState.
      if(this.subState != 9 && this.subState != 7) {
         this.subState = 0;
      }

      if(this.action == -70) {
         this.menuState = 1;
         this.scrollTop = 0;
         this.cursor = 0;
      } else if(this.action == -65) {
         this.menuState = 2;
         this.scrollTop = 0;
         this.cursor = 0;
      } else if(this.action == -25) {
         this.menuState = this.menuState;
      } else if(this.action == -55) {
         this.cursor = this.anchor;
      } else {
         this.scrollTop = 0;
         this.menuState = 0;
         this.cursor = 0;
      }

      this.visibleRows = 5;
      this.action = -35;
      this.viewedUnit = this.party[0];
      this.state = 1;
      if(this.partySize > 0) {
         this.refreshUnits();
      } else {
         this.state = 3;
      }

      this.buildMenuLabels();
      this.menuCursor = -1;
   }

   void openReserveList() {
      this.cursor = 0;
      // The anchor saved by openUnitStatus is restored only when coming back from the unit view. It
      // must be read before action changes below.
      if(this.action == -55) {
         this.cursor = this.anchor;
      }

      this.visibleRows = 5;
      this.menuState = 3;
      this.action = -45;
      if(this.action == -45) {
         this.viewedUnit = this.reserveUnits[this.cursor];
      }

      this.buildMenuLabels();
      if(this.reserveCount == 0) {
         this.state = 3;
      }

      this.menuCursor = -1;
   }

   void openStorageMenu() {
      // Storage screen -65 with its popup open at entry 0.
      this.action = -65;
      this.refreshUnits();
      this.buildMenuLabels();
      this.menuCursor = 0;
   }

   void openUnitStatus(Actor[] units) {
      // A unit of a different kind from the last one viewed triggers a new portrait (state 1). The
      // row is kept in anchor so returnToUnitList can restore it.
      if(this.viewedUnit != null && this.viewedUnit.stats[16] != units[this.cursor].stats[16]) {
         this.state = 1;
      }

      this.viewedUnit = units[this.cursor];
      this.anchor = this.cursor;
      this.action = -55;
      this.subState = 0;
      this.cursorIndex = 0;
      this.cursor = 0;
      this.menuCursor = -1;
   }
   void returnToUnitList() {
      // Goes back to the list that menuState records, with a fresh portrait requested.
      this.requestRefresh();
      if(this.menuState == 3) {
         this.openReserveList();
      } else if(this.menuState == 2) {
         this.openPartyList();
      } else if(this.menuState == 4) {
         this.initActors();
      } else {
         this.openPartyList();
      }

   }

   void refreshUnits() {
      this.requestRefresh();
   }

   void resetBattle() {
      // Battle images are dropped, and the map layers are reloaded if enterBattle cleared them.
      // Action -11 fades for four frames, then tick calls resetState to resume walking.
      this.animFrame = 0;
      this.resetAttackAnimation();
      this.menuCursor = -1;
      this.images[1] = null;
      this.images[0] = null;
      this.images[2] = null;
      this.effectImages = null;
      if(this.groundLayer == null || this.overlayLayer == null) {
         this.loadLevel();
      }

      this.action = -11;
   }

   void openBag() {
      // From the party list, subState 6 (choosing a held item) is kept. From the battle menu or
      // field menu, the bag opens at pocket 0, top row. Otherwise it resumes at itemKind and
      // bagSlot.
      if(this.action == -35) {
         if(this.subState != 6) {
            this.subState = 0;
         }
      } else if(this.action == -70) {
         this.menuState = 1;
         this.subState = 0;
         this.itemKind = 0;
         this.bagSlot = 0;
         this.scrollTop = 0;
      } else if(this.action == 99) {
         this.scrollTop = 0;
         this.itemKind = 0;
         this.bagSlot = 0;
      } else {
         this.subState = 0;
      }

      this.cursorIndex = this.itemKind;
      this.cursor = this.bagSlot;
      // This clamps a remembered index to the last entry when the list has any entries. Example:
      // count 3 with bagSlot 5 gives cursor 2. With a count of 0 the cursor is left as set.
      if(this.cursor >= this.bagCounts[this.cursorIndex] && this.bagCounts[this.cursorIndex] > 0) {
         this.cursor = (byte)(this.bagCounts[this.cursorIndex] - 1);
      }

      this.currentText = null;
      this.action = -25;
      this.visibleRows = 5;
      this.menuCursor = -1;
   }

   void buildMenuLabels() {
      // Popup labels per screen. handleMenuInput tells the entries apart by comparing them with
      // these textTable labels.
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
      // Moves the popup cursor, then runs the chosen entry for the current action. Back closes the
      // popup, and leaves the storage screen.
      this.clearKeyFlag();
      if(lastKey == -2 && this.menuCursor < this.menuItems.length - 1) {
         ++this.menuCursor;
      } else if(lastKey == -1 && this.menuCursor > 0) {
         --this.menuCursor;
      }

      if(lastKey != -6 && lastKey != 53 && lastKey != -5) {
         if(lastKey == -7) {
            this.menuCursor = -1;
            if(this.actionCode == 16) {
               this.actionCode = 0;
            }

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
         // gold, recording healChoice 1 instead of 2.
         if(this.actionCode == 16) {
            if(this.menuCursor == 0) {
               this.actionCode = 11;
               this.endBattleRound();
               // The nurse's script op 40 clears busyFlag again when it ends.
               this.busyFlag = 1;
               this.menuCursor = -1;
               this.gold -= 30;
               this.healChoice = 1;
            } else {
               this.actionCode = 11;
               this.menuCursor = -1;
               this.healChoice = 2;
            }
         }

         if(this.action == -14) {
            if(this.menuItems[this.menuCursor].equals(this.textTable[50])) {
               this.openUnitStatus(this.shopMonsters);
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[48])) {
               // Buying a shop monster needs 2000 gold. gainCoins(-20) takes 20 * 100 = 2000,
               // matching the check.
               if(this.gold >= 2000) {
                  this.activeChar = this.shopMonsters[this.cursor];
                  this.insertNewUnit();
                  this.gainCoins(-20);
                  this.menuCursor = -1;
               } else {
                  this.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01\u6309\u53f3\u8f6f\u952e\u8fdb\u884c\u8d2d\u4e70\u5e76\u6709\u793c\u5305\u54df\u3002", 0);
               }
            }
         } else if(this.action == -35) {
            if(this.menuItems[this.menuCursor].equals(this.textTable[50])) {
               this.openUnitStatus(this.party);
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
               this.moveToReserve();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[62])) {
               this.subState = 6;
               this.itemKind = 1;
               this.bagSlot = 0;
               this.anchor = this.cursor;
               this.savedScroll = this.scrollTop;
               this.menuCursor = -1;
               this.openBag();
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[63])) {
               // Takes back the held item into the bag and clears stats[13] to -1, meaning no
               // item.
               if(this.party[this.cursor].stats[13] != -1) {
                  this.addItemCount(this.party[this.cursor].stats[13], 1);
                  this.showMessage(this.getMonsterName(this.party[this.cursor].stats[16]) + this.textTable[63] + this.getItemName(this.party[this.cursor].stats[13]) + "", 1);
                  this.party[this.cursor].stats[13] = -1;
               } else {
                  this.showMessage(this.getMonsterName(this.party[this.cursor].stats[16]) + this.textTable[39] + this.textTable[36] + "", 1);
               }
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[138])) {
               this.awardGold();
               this.removeMember();
               this.menuCursor = -1;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[10])) {
               if(this.party[this.cursor].stats[17] <= -100) {
                  this.showMessage(this.getMonsterName(this.party[this.cursor].stats[16]) + this.textTable[8] + this.textTable[10] + "", 1);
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

                  // With action -35 here, showBattleMenu puts cursor on 1 and sets action -70.
                  // resolveBattleSubState then sees subState 16.
                  this.subState = 16;
                  this.showBattleMenu();
                  return;
               } else {
                  this.showMessage(this.getMonsterName(this.party[this.cursor].stats[16]) + this.textTable[9] + this.textTable[10] + "", 1);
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
               this.openUnitStatus(this.reserveUnits);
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
               this.openPartyList();
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[61])) {
               this.openReserveList();
               this.scrollTop = 0;
               this.cursor = 0;
            } else if(this.menuItems[this.menuCursor].equals(this.textTable[48])) {
               this.initActors();
            }
         }
      }

   }

   void drawMonsterDetail() {
      // Until the portrait is ready (state 3 or 4), only a black screen is drawn. Tab 0
      // (cursorIndex) shows stats and the name, tab 1 the move list. subState 4 is move selection
      // inside tab 1.
      if(this.state != 3 && this.state != 4) {
         this.fillScreen(0);
      } else {
         this.fillScreen(30912);
         this.drawRoundBox(1, 6, 50, 63);
         this.graphics.drawImage(this.images[0], 26, 53, 1 | 32);
         this.graphics.setColor(4802889);
         this.graphics.drawString(this.textTable[38] + this.viewedUnit.stats[11] + "", 26, 65, 1 | 64);
         if(this.cursorIndex == 0) {
            String name = this.getMonsterName(this.viewedUnit.stats[16]);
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
            this.drawMoveList();
         }

         if(this.subState == 0) {
            this.drawArrow(1, 8 - this.animFrame, 120 + this.animFrame, 102, 255, 16764210);
         }

         this.advanceAnimation();
         if(this.cursorIndex == 2 && this.subState == 0) {
            this.graphics.drawString(this.textTable[51], 4, 126, 4 | 32);
         }

      }
   }

   void handleMonsterDetailInput() {
      // navigate returns nonzero for keys that are not navigation, and those then act as confirm
      // or back. Left and right switch tabs, wrapping between 0 and 1. In subState 4, up and down
      // move over the move count, and confirm or back returns to the tab view.
      if(this.subState == 0) {
         if(this.navigate(2, 0, 16, 1, 0) != 0) {
            if(lastKey != -6 && lastKey != 53 && lastKey != -5) {
               if(lastKey == -7) {
                  this.subState = 0;
                  this.spriteX = 64;
                  this.currentText = null;
                  this.returnToUnitList();
               }
            } else if(this.cursorIndex == 1 && this.subState == 0) {
               this.subState = 4;
               this.spriteX = 64;
               this.cursor = 0;
               this.currentText = null;
            }
         }
      } else if(this.subState == 4) {
         byte previous = this.cursor;
         if(this.navigate(0, this.viewedUnit.stats[0], 1, 1, 0) != 0 && (lastKey == 53 || lastKey == -6 || lastKey == -7 || lastKey == -5)) {
            this.subState = 0;
            this.cursor = 0;
         }

         // Clearing the text whenever the cursor moves makes drawMoveList rebuild the description
         // for the new entry.
         if(this.cursor != previous) {
            this.spriteX = 64;
            this.currentText = null;
         }
      }

   }

   void drawStats() {
      // Five labels from textTable[66..70] with values on the right: energy and speed (both plus
      // 100), the element name and experience. The "none" text from textTable[71] is drawn only
      // when no item is held.
      this.drawSmallBar(54, 0, this.viewedUnit.stats[17] + 100, this.viewedUnit.stats[18] + 100, 16762112, 16777114);

      for(int i = 0; i < 5; ++i) {
         this.drawLabelBox(this.textTable[66 + i], 54, 5 + 18 * i, 73, 15, 30912, 16777215, 0);
      }

      this.graphics.drawString("" + (this.viewedUnit.stats[17] + 100), 125, 9, 16 | 8);
      this.graphics.drawString("" + (this.viewedUnit.stats[19] + 100), 125, 27, 16 | 8);
      this.graphics.drawString(this.elementNames[this.viewedUnit.stats[21]], 125, 43, 16 | 8);
      this.graphics.drawString("" + this.viewedUnit.experience, 125, 63, 16 | 8);
      if(this.viewedUnit.stats[13] == -1) {
         this.graphics.drawString(this.textTable[71], 125, 79, 16 | 8);
      }

      this.graphics.setColor(4802889);
      if(this.subState == 0) {
         this.graphics.drawString(this.textTable[72] + this.textTable[75], 64, 108, 1 | 32);
      }

   }

   void drawMoveList() {
      // Rows are 18 pixels apart. The description is built once per selection, kept in currentText
      // and scrolled as a marquee.
      int cnt = this.viewedUnit.stats[0];

      for(int i = 0; i < cnt; ++i) {
         if(this.subState != 0 && i == this.cursor) {
            this.drawMoveEntry(i, 54, 5 + 18 * i, 1);
         } else {
            this.drawMoveEntry(i, 54, 5 + 18 * i, 0);
         }
      }

      if(this.subState == 4) {
         if(this.currentText == null) {
            this.currentSkill = this.viewedUnit.stats[1 + this.cursor * 2];
            // The text joins the description, the power (attackTable[skill][0]) and the remaining
            // over maximum uses (stats[2 + 2n] over attackTable[skill][1]).
            this.currentText = this.moveDescriptions[this.currentSkill] + this.textTable[97] + this.textTable[73] + this.textTable[97] + this.attackTable[this.currentSkill][0] + this.textTable[97] + this.textTable[1] + this.textTable[74] + this.textTable[97] + this.viewedUnit.stats[2 + this.cursor * 2] + this.textTable[93] + this.attackTable[this.currentSkill][1];
         }

         this.drawScrollingText(this.currentText);
      }

      this.graphics.setColor(4802889);
      if(this.subState == 0) {
         this.graphics.drawString(this.textTable[2] + this.textTable[75], 64, 108, 1 | 32);
      }

   }

   void drawMoveEntry(int index, int x, int y, int highlighted) {
      // Also leaves currentSkill set to this entry's move.
      this.currentSkill = this.viewedUnit.stats[1 + index * 2];
      if(highlighted == 1) {
         this.drawLabelBox(this.getMoveName(this.currentSkill), x, y, 73, 15, 3978492, 16777215, 0);
      } else {
         this.drawLabelBox(this.getMoveName(this.currentSkill), x, y, 73, 15, 30912, 16777215, 0);
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString(this.textTable[94] + this.elementNames[this.attackTable[this.currentSkill][3]] + this.textTable[95], x + 73 - 2, y + 12, 64 | 8);
   }

   void updateArrowMask(int offset) {
      this.tickCount2 = 0;
      if(this.scrollTop > 0) {
         // Builds the sides mask for drawArrow: 16 when scrolled past the start, 1 when more
         // remain. Example: scrollTop 0, offset 4 and listLength 6 give 1 only.
         this.tickCount2 |= 16;
      }

      if(this.scrollTop + offset < this.listLength) {
         this.tickCount2 |= 1;
      }

   }

   // sides: 16 draws the arrow at start, 1 the arrow at end
   void drawArrow(int orientation, int start, int end, int pos, int sides, int color) {
      int k;
      this.graphics.setColor(color);
      // Orientation 1 draws left and right arrows at x start and end, centred on y pos. Otherwise
      // it draws up and down arrows at y start and end, centred on x pos. Each arrow is five lines
      // that widen by one pixel per side.
      if(orientation == 1) {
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
      // Plays the click, and unless keepCursor is nonzero returns the row to 0 after a column
      // change.
      this.playSound(2);
      if(keepCursor == 0) {
         this.cursor = 0;
      }

   }

   // Returns 0 when the key moved a cursor, -1 when it was not a navigation key
   byte navigate(int columns, int rows, int axes, int wrap, int keepCursor) {
      // axes bit 16 lets left and right change cursorIndex among columns, and bit 1 lets up and
      // down move cursor within rows. wrap 1 wraps columns at both ends. Example: with 2 columns
      // and cursorIndex 1, right with wrap gives 0.
      if(lastKey == -4 && (axes & 16) > 0) {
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

      return 0;
   }

   void clearKeyFlag() {
      // Clears keyPending so run() does not repeat the key next frame. newKeyPress is cleared by
      // run itself.
      keyPending = false;
   }

   public void handleKey(int key, boolean fromMenu) {
      // Handles the restart confirmation. Confirm on entry 0 returns to the main menu; entry 1
      // starts play. When fromMenu is false the store is wiped first through startNewGame.
      if(key != -6 && key != 53 && key != -5) {
         if(key == -7) {
            this.menuCursor = -1;
            this.returnToMenu();
         } else {
            lastKey = key;
            this.handleMenuInput();
         }
      } else if(this.menuCursor == 0) {
         this.menuCursor = -1;
         this.returnToMenu();
      } else if(this.menuCursor == 1) {
         this.menuCursor = -1;
         this.screen = 21;
         // The repaint happens before leaving or restarting so the new screen shows first.
         this.repaintNow();
         if(!fromMenu) {
            this.startNewGame();
         } else {
            this.startGame();
         }
      }

      this.clearKeyFlag();
   }

   public void handleActionKey(int i) {
       // The first key after a pause only restores the saved menu and action, and is then dropped.
       if (action == 98) {
           menuItems = savedMenuItems;
           action = (byte) tickCount2;
           tickCount2 = 0;
           savedMenuItems = null;
           clearKeyFlag();
           return;
       }

       // While blockFlag or stageNameTimer is set, keys are dropped, and lastKey is left unchanged.
       if (blockFlag > 0 || stageNameTimer > 0) {
           clearKeyFlag();
           return;
       }
       lastKey = i;
       switch (action) {
           case -80:
               if (i == -6 || i == 53 || i == -5) {
                   // The count at stats[2 + 2 * cursor] drops only when it is 5 or more. In both
                   // cases the screen is redrawn and unit 0 is switched in.
                   if (party[0].stats[2 + 2 * cursor] > 0
                           || party[0].stats[2 + 2 * cursor] < 7) {
                       if (party[0].stats[2 + 2 * cursor] >= 5) {
                           party[0].stats[2 + 2 * cursor]--;
                       }
                       drawBattleScene();
                       switchActor(0);
                   }
               } else if (i == -7) {
                   // Back returns to the command menu; other keys move through the moves with two
                   // visible rows.
                   showBattleMenu();
               } else {
                   moveCursor(party[0].stats[0], 2);
               }
               break;
           case -70:
               if (subState != 0) {
                   return;
               }
               if (i == -6 || i == 53 || i == -5) {
                   if (cursorIndex == 0 && cursor == 0) {
                       initMenu();
                   } else if (cursorIndex == 1 && cursor == 0) {
                       menuState = 1;
                       image = images[0];
                       openBag();
                   } else if (cursorIndex == 0 && cursor == 1) {
                       menuState = 0;
                       cursor = 0;
                       scrollTop = 0;
                       image = images[0];
                       openPartyList();
                   } else if (cursorIndex == 1 && cursor == 1) {
                       if (battleKind == 1) {
                           // randomBelow(10) > 7 fails only on 8 or 9, so a random encounter is
                           // escaped 80 percent of the time. A failed escape still hands the turn
                           // over (subState 16). Scripted battles cannot be escaped.
                           if (randomBelow(10) > 7) {
                               blockFlag = 3;
                               showMessage(new StringBuffer().append(textTable[56]).append(textTable[126]).toString(), 0);
                               subState = 16;
                           } else {
                               resolveOrder();
                               clearBattleUnits();
                               resetBattle();
                           }
                       } else {
                           blockFlag = 3;
                           showMessage(new StringBuffer().append(textTable[8]).append(textTable[56]).toString(), 0);
                           showBattleMenu();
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
               handleMonsterDetailInput();
               break;
           case -45:
               handlePartyInput(reserveUnits);
               break;
          case -40:
              // Keys act here only once keyPending is set.
              if (keyPending) {
                  if (repelActive <= 2) {
                      sendOutFirstMember();
                  } else {
                      resetState();
                 }
              }
              break;
           case -35:
               handlePartyInput(party);
               break;
           case -25:
              handleBagInput();
              break;
          case -15:
              // Move-learning popup from updateExpGain. Confirm teaches the chosen move and sets
              // animFrame 90 and subState 3, so experience handling resumes once the message is
              // gone.
              if (menuCursor >= 0) {
                  if (i == -6 || i == 53 || i == -5) {
                       learnMove(party[activeUnit], learnable[menuCursor]);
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
              handlePartyInput(shopMonsters);
              break;
          case -13:
             // Purchase screen keys go to the helper, which uses selection and direction.
             clearKeyFlag();
             audio.handle(i);
             break;
          case -12:
              // Confirm opens the detail of the highlighted offer. Up and down cover
              // menuItems.length / 2 rows.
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
                  navigate(0, menuItems.length / 2, 1, 1, 0);
                  audio.selection = cursor;
              }
              break;
          case -10:
              // The right soft key opens the menu only when nothing is blocking and the intro has
              // finished (actionCode 0). All other keys go to handleMapKey.
              if (i == -7 && blockFlag == 0 && actionCode == 0) {
                  clearKeyFlag();
                  action = -12;
                  cursor = 0;
                  menuItems = null;
                  initShop();
                  audio.selection = 0;
                  audio.direction = -1;
                  break;
              }
              handleMapKey(i);
              break;
          case 18:
              if (subState == 0) {
                  if (i == -6 || i == 53 || i == -5) {
                      // A stack already at 99 cannot be bought. Otherwise there must be gold for
                      // at least one before the quantity popup opens.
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
                      moveCursor(itemIds.length, visibleRows);
                      spriteX = 64;
                  }
                  break;
              }
              // choosing how many to buy
              if (i == -1) {
                  // Up raises the quantity while the stack stays under 99 and gold covers it. At
                  // price 150 with 500 gold, 3 is the most, since 4 would cost 600.
                  if (quantity + findAmount(itemIds[cursor]) < 99 && (quantity + 1) * prices[cursor] <= gold) {
                      quantity++;
                      menuItems[0] = new StringBuffer().append(textTable[76]).append(textTable[97]).append(quantity).toString();
                  }
              } else if (i == -2 && quantity > 1) {
                  quantity--;
                  menuItems[0] = new StringBuffer().append(textTable[76]).append(textTable[97]).append(quantity).toString();
              }
              if (i == -6 || i == 53 || i == -5) {
                  // Gold is taken before addItemCount, which caps stacks at 99 and reports -1.
                  gold -= quantity * prices[cursor];
                  if (addItemCount(itemIds[cursor], quantity) == -1) {
                      showMessage(new StringBuffer().append(textTable[30]).append(textTable[32]).append(textTable[44]).toString(), 1);
                  } else {
                      showMessage(new StringBuffer().append(textTable[85]).append(quantity).append(textTable[101]).append(getItemName(itemIds[cursor])).toString(), 1);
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
              // Only the left soft key closes the summary screen.
              if (i == -6) {
                  resetState();
                  clearKeyFlag();
              }
              break;
           case 51:
               // Any key moves from the revive notice to the offer at action 52. cursor 0 picks
               // the text for when item 27 is held.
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
                   // With item 27 held, one is used and the whole party revives on the spot.
                   // Otherwise the purchase screen -13 opens on offer 3.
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
                  // Back drops the game in memory and returns to the main menu.
                  releaseImages();
                  party = null;
                  reserveUnits = null;
                  activeChar = null;
                  audio = null;
                  System.gc();
                  returnToMenu();
               }
                break;
           case 99:
               // Field menu rows: 0 close, 1 bag, 2 save (action 100), 3 party, 4 sound toggle, 5
               // back to the main menu.
               if (i == -6 || i == 53 || i == -5) {
                   clearKeyFlag();
                   if (cursor == 0) {
                       resetState();
                       menuItems = null;
                       break;
                   }
                   if (cursor == 1) {
                       subState = 9;
                       openBag();
                       break;
                   }
                   if (cursor == 2) {
                       action = 100;
                       animFrame = 0;
                       break;
                   }
                   if (cursor == 3) {
                       openPartyList();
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
       // other keys stay flagged after handleMapKey has seen them.
       if (action != -10
               || action == -10
               && (i == -6 || i == 53 || i == -5)) {
         clearKeyFlag();
      }
       return;
   }

   /**
    * Appends move moveId at slot stats[0]. Pairs sit at stats[1 + 2n] and stats[2 + 2n], and the count
    * goes up afterwards. For example, a count of 2 writes stats[5] and stats[6] and becomes 3. No
    * bound is checked here.
    */
   void learnMove(Actor actor, int moveId) {
       actor.stats[1 + actor.stats[0] * 2] = (byte) moveId;
      actor.stats[2 + actor.stats[0] * 2] = attackTable[moveId][1];
      actor.stats[0]++;
      showMessage(new StringBuffer().append(getMonsterName(actor.stats[16])).append(textTable[127]).append(getMoveName((byte) moveId)).toString(), 0);
   }

    /**
     * operation 0 ensures the store exists, 1 reads record recordId, 2 writes data to it, 3 deletes
     * the store, 4 closes it, and 5 checks space. Any exception shows the storage
     * message and gives null, which the loaders take as a record never saved.
     */
    byte[] accessRecordStore(int recordId, byte[] data, int operation) {
        try {
            if (operation == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            if (recordStore == null)
            {
                // The store is named "2". It is opened lazily, so any operation after a close
                // reopens it.
                recordStore = RecordStore.openRecordStore("2", true);
            }
            if (operation == 5) {
                // A non-null result means too little room. Callers test for non-null to refuse
                // starting.
                if (recordStore.getSizeAvailable() + recordStore.getSize() < maxBytes) {
                    screen = 61;
                    screenDrawn = 0;
                    data = new byte[2];
                    return data;
                }
                return null;
            }
            // The first open creates 56 records of 49 bytes with -1 in byte 0, so loaders can tell
            // a record was never saved. Record ids start at 1, so j = 6 creates record 7, which
            // gets 98 bytes for stageFlags' two bytes per stage.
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
            if (operation == 0) {
                return null;
            }
            if (operation == 1) {
                return recordStore.getRecord(recordId);
            }
            if (operation == 2) {
                recordStore.setRecord(recordId, data, 0, data.length);
                return null;
            }
            if (operation == 3) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("2");
            }
        }
        catch (Exception exception) {
            showMessage("存储空间不够，请释放一些空间。", 0);
        }
        return null;
    }

    public void saveParty(int listId) {
        // Layout: a count byte, then for each unit 30 stats bytes and 4 experience bytes
        // (writePlayer). The reserve goes to record 5 and the party to record 6, matching
        // loadParty(0) and loadParty(1).
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (listId == 0) {
                stream.write(reserveCount);
                for (int j = 0; j < reserveCount; j++)
                    writePlayer(stream, reserveUnits[j]);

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
     * Reads record 5 + listId and must mirror saveParty's layout. The arrays are fixed at 50 reserves
     * and 5 party members, so a stored count above that would overflow them. A first byte of -1
     * means the default record was never overwritten.
     */
    void loadParty(int listId) {
        byte data[] = accessRecordStore(5 + listId, null, 1);
        if (listId == 0) {
            reserveUnits = new Actor[50];
            if (data == null || data[0] == -1) {
                reserveCount = 0;
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            reserveCount = (byte) stream.read();
            for (int j = 0; j < reserveCount; j++) {
                reserveUnits[j] = new Actor();
                readPlayer(stream, reserveUnits[j]);
            }
        } else {
            party = new Actor[5];
            if (data == null || data[0] == -1) {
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

    public void saveBag() {
        // Layout: three pocket counts, then (id, count) pairs pocket by pocket. Counts 2, 0 and 1
        // give 3 + 3 * 2 = 9 bytes. Written to record 4.
        byte data[] = new byte[3 + (bagCounts[0] + bagCounts[1] + bagCounts[2]) * 2];
        int i = 0;
        data[0] = bagCounts[0];
        data[1] = bagCounts[1];
        data[2] = bagCounts[2];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < bagCounts[j]; k++) {
                data[i * 2 + 3] = bagItems[j][k][0];
                data[i * 2 + 4] = bagItems[j][k][1];
                i++;
            }
        }
        accessRecordStore(4, data, 2);
    }

    void loadBag() {
        byte data[] = accessRecordStore(4, null, 1);
        // On an unsaved record all three counts stay 0, so nothing further is read. Each count
        // must be at most 20, the size of bagItems per group.
        bagCounts = new byte[3];
        if (data == null || data[0] == -1) {
            bagCounts[0] = 0;
        } else {
            bagCounts[0] = data[0];
            bagCounts[1] = data[1];
            bagCounts[2] = data[2];
        }
        bagItems = new byte[3][20][2];
        int i = 0;
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < bagCounts[j]; k++) {
                bagItems[j][k][0] = data[i * 2 + 3];
                bagItems[j][k][1] = data[i * 2 + 4];
                // An entry whose first byte is 28 also sets discountItemCount to its second byte.
                if (bagItems[j][k][0] == 28) {
                    discountItemCount = bagItems[j][k][1];
                }
                i++;
            }
        }
    }

    void drawBattleBackground(int color) {
        // Top stripes, a grey rule at y 8, the field area from y 10 to 88, then the message panel.
        fillScreen(0);
        drawStripedBar(0, 0, 128, 8, 2, 1, 1, 2, -622848, 16168448);
        graphics.setColor(6710886);
        graphics.fillRect(0, 8, 128, 2);
        if (action == -85) {
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, color, 12827131);
        } else {
            drawStripedBar(0, 10, 128, 78, 1, 2, 1, 2, color, 12827131);
        }
        drawMessagePanel();
    }

    void drawMessagePanel() {
        // A 39-pixel panel from y 89 with a framed box at y 90; drawMessage writes into it.
        graphics.setColor(0x666666);
        graphics.drawLine(0, 88, 128, 88);
        graphics.setColor(16168448);
        graphics.fillRect(0, 89, 128, 39);
        drawPanel(40);
    }

    void drawBackdrop() {
        // The starting stripe thickness is 1 + animFrame / 2, so stripes thicken every other frame
        // during the battle transition.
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
        // Example with stripe 16 and step 4: stripes of 16, 12, 8 and 4 pixels one pixel apart.
        // Then the stripe resets to 1 and the gap grows by one each reset, while it stays below
        // gapLimit, which drops by one on every reset.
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


    public void drawRoundedBox(int x, int y, int width, int height, int fill, int border, int inner) {
        // Fill and inner line sit inside a rounded border, with a 2-pixel right shadow and a
        // bottom line in the border colour. The width includes that shadow.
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
        if (attackDirection == -2) {
            return;
        }
        drawRoundedBox(-4, 14, 85, 23, 14797790, 8946596, 16038834);
        drawStripedBar(0, 17, 75, 18, 1, 2, 0, 1, -1979426, 16114143);
        graphics.setColor(4802889);
        graphics.drawString(getMonsterName(activeChar.stats[16]), 1, 15, 20);
        graphics.drawString(new StringBuffer().append("").append(activeChar.stats[11]).append(textTable[77]).toString(), 75, 26, Graphics.RIGHT | Graphics.BASELINE);
        // stats[17] and stats[18] are stored minus 100, so a signed byte holds -28..227 after adding
        // 100 back. The second value is the divisor in the bar and must not come out as 0.
        drawSmallBar(10, 28, activeChar.stats[17] + 100, activeChar.stats[18] + 100, 16762112, 16777114);
    }
    void drawPartyStatus() {
        if (attackDirection == 2) {
            return;
        }
        drawRoundedBox(47, 53, 86, 33, 14797790, 8946596, 16038834);
        drawStripedBar(50, 56, 79, 28, 1, 2, 0, 1, -1979426, 16114143);
        graphics.setColor(4802889);
        graphics.drawString(getMonsterName(party[activeUnit].stats[16]), 50, 66, 0x14);
        graphics.drawString(new StringBuffer().append("").append(party[activeUnit].stats[11]).append(textTable[77]).toString(), 127, 66, Graphics.RIGHT | Graphics.TOP);
        drawBar(47, 59, party[activeUnit].stats[17] + 100, party[activeUnit].stats[18] + 100, 16762112, 16777114);
        graphics.setColor(16711680);
        graphics.drawString(new StringBuffer().append("").append(party[activeUnit].stats[17] + 100).append(textTable[93]).append(party[activeUnit].stats[18] + 100).toString(), 89, 65, Graphics.HCENTER | Graphics.BOTTOM);
        // The progress maximum is 6 * stats[11], so stats[11] must not be 0. Progress above that
        // maximum is not clamped.
        drawProgress(47, 80, party[activeUnit].experience, 6 * party[activeUnit].stats[11], 11202303, 2271999);
    }

    void drawOutlinedText(int outlineColor, int textColor, String s, int x, int y, int anchor) {
        // Draws the text four times, one pixel left, up, right and down, in the outline colour,
        // then once in place.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    void drawBar(int x, int y, int value, int max, int frameColor, int lineColor) {
        // A 73-pixel track; the fill is value * 73 / max wide, so 50 of 100 gives 36. value 0 or
        // less draws only the track, and max must not be 0.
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
        // A 52-pixel track with a fill of value * 49 / max; 30 of 60 gives 24.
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
        // 70 pixels wide; 18 of 60 fills 21.
        graphics.setColor(backColor);
        graphics.fillRect(x + 7, y, 70, 3);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 7, y, value * 70 / max, 3);
    }

    // Reads big-endian UTF-16 characters from the byte array.
    String readUnicode(byte bytes[], int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < length; sb.append((char) (bytes[offset + (k << 1)] << 8 | 0xff & bytes[offset + (k << 1) + 1])), k++);
        return sb.toString();
    }

    void initIntro() {
        // The help text shown seven lines per page on main menu page 3.
        String text = "本游戏又叫口袋妖怪蓝，讲述的是一个立志成为口袋妖怪之黄金训练师的少女，在充满怪兽的世界中，一边旅行，一边战斗。左软键确定和选择，右软键返回，数字键5进行对话或打开电脑，方向键进行移动。";
        pageLines = 7;
        textPageStart = 0;
        // Setting actionCode blocks the right soft key shortcut in action -10 until the intro
        // finishes.
        actionCode = 1;
        wrapText(text);
    }

    void drawBattleScene() {
        // Draws the opponent and its status, advances animFrame through incrementFade (capped at
        // 50), then the party unit and its status. Every battle action that calls it moves the
        // animation clock by one.
        drawBattleBackground(-1382402);
        drawEnemySprite();
        drawEnemyStatus();
        incrementFade();
        drawAllySprite();
        drawPartyStatus();
    }

    void updateMoveCast() {
        // Action -85 shows the attacker's move for the frames computeOffsets animates, then
        // switches to -87.
        drawBattleScene();
        drawMessage(new StringBuffer().append(getMonsterName(attacker.stats[16])).append(textTable[1]).append(textTable[2]).append(getMoveName(currentSkill)).toString());
        computeOffsets();
        if (animFrame == 100) {
            resetAttackAnimation();
            action = -87;
        }
    }

    void redrawAll() {
        // Redraws the scene with an empty panel, then finishTurn decides whether to replay the
        // animation.
        drawBattleScene();
        drawMessagePanel();
        finishTurn();
    }

    void updateExpGain(int slot) {
        // Per-unit experience steps driven by subState: 0 computes and shows the gain, 1 applies
        // it, possibly as a level-up, 2 offers moves learned at the new level, and 3 waits for the
        // message before going back to 1. lastAction counts finished units in queue order.
        if (this.subState == 0) {
            int energy = this.menuOffset;
            int changeX;
            // Units more than 10 levels above the strongest opponent (maxLevel) gain nothing and
            // roll no coin bonus.
            if (this.party[slot].stats[11] - this.maxLevel > 10) {
                changeX = 0;
                this.goldBonus = 0;
            } else {
                // Example: menuOffset 30 at level 20 gives 30 - 20 / 5 = 26. With battleKind -1 it
                // doubles to 52, then battleSpeed 2 makes 104.
                changeX = energy - this.party[slot].stats[11] / 5;
                if (randomBelow(2) == 1) {
                    this.goldBonus = (byte) (1 + randomBelow(5));
                }
            }
            if (this.party[slot].stats[11] < 50 && changeX != 0) {
                setTimer(500);
                this.subState = 1;
                this.cursorY2 = (short) (changeX > 0 ? changeX : 0);
                if (this.battleKind == -1) {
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
            // Each level needs 6 times the level. Example: level 10 needs 60, and experience 50
            // plus 26 gives 76, so the unit reaches 11 with 16 carried and maximum energy rises by
            // 2. Even levels also add 1 speed. subState 1 repeats with the carry until it no
            // longer reaches a level.
            if (this.party[slot].stats[11] < 50) {
                int total = this.party[slot].experience + this.cursorY2;
                if (total >= this.party[slot].stats[11] * 6) {
                    this.cursorY2 = (short) (total - this.party[slot].stats[11] * 6);
                    this.party[slot].experience = 0;
                    this.party[slot].stats[11]++;
                    this.party[slot].stats[18] += 2;
                    refreshUnitStats(this.party[slot]);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(new StringBuffer().append(getMonsterName(this.party[slot].stats[16])).append(this.textTable[27]).append(this.party[slot].stats[11]).append(this.textTable[77]).append(this.textTable[28]).append(this.textTable[99]).toString());
                    if ((this.party[slot].stats[11] & 1) == 0) {
                        this.party[slot].stats[19]++;
                        buffer.append(new StringBuffer().append(this.textTable[97]).append(this.textTable[29]).append(this.textTable[100]).toString());
                    }
                    if (this.party[slot].stats[11] == 50) {
                        buffer.append(new StringBuffer().append(this.textTable[97]).append(this.textTable[38]).append(this.textTable[44]).toString());
                    }
                    drawMessage(buffer.toString());
                    setTimer(300);
                    this.subState = 2;
                } else {
                    this.party[slot].experience += this.cursorY2;
                    this.lastAction++;
                    this.subState = 0;
                }
            } else {
                this.party[slot].experience = 0;
                this.lastAction++;
                this.subState = 0;
            }
        } else if (this.subState == 2) {
            if (this.menuCursor == -1) {
                this.learnable = null;
                byte name = this.party[slot].stats[16];
                chooseMoves(this.party[slot], 1);
                // chooseMoves fills learnable only when the new level equals a move threshold. The
                // names become a popup, whose choice handleActionKey case -15 takes.
                if (this.menuState == 0 && this.learnable != null) {
                    this.menuCursor = 0;
                    this.menuItems = new String[this.learnable.length];
                    for (int n3 = 0; n3 < this.menuItems.length; n3++) {
                        this.menuItems[n3] = getMoveName(this.learnable[n3]);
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
                drawMessage(new StringBuffer().append(this.textTable[129]).append(this.textTable[2]).append(":").append(this.moveDescriptions[this.learnable[this.menuCursor]]).toString());
                drawMenuBox(32, 90 - 14 * this.menuItems.length - 4 >> 1, 14, 14);
            }
        } else if (this.subState == 3 && this.blockFlag == 0) {
            this.subState = 1;
        }
    }

    void advanceExpQueue() {
        // queue[1 + lastAction] is the slot of the unit now receiving experience, and its portrait
        // loads when its turn starts (subState 0). A unit holding item 10 recovers 20 energy at
        // that moment. The decrement keeps animFrame at 1 despite drawBattleScene's increment.
        if (this.lastAction < this.queue[0]) {
            if (this.subState == 0) {
                this.activeUnit = this.queue[1 + this.lastAction];
                this.cursor = this.queue[1 + this.lastAction];
                if (this.party[this.activeUnit].stats[13] == 10) {
                    restoreEnergy(20, this.party[this.activeUnit]);
                }
                loadActiveImage();
                drawBattleScene();
                this.animFrame--;
            }
            updateExpGain(this.queue[1 + this.lastAction]);
        } else {
            // battleKind 1 pays out the coin bonus rolled in updateExpGain once every queued unit
            // is done.
            if (this.battleKind == 1 && this.goldBonus != 0) {
                this.gold += this.goldBonus;
                drawMessage(new StringBuffer().append("获得金币").append(this.goldBonus).toString());
                setTimer(300);
            }
            this.animFrame = 100;
        }
    }

    void resolveOrder() {
        // Battle swaps exchange only data, so this puts members back in stats[12] order, the slot
        // numbers set in initBattle, by swapping each out-of-order pair.
        if (this.partySize > 1) {
            for (int currentUnit = 0; currentUnit < this.partySize - 1; currentUnit++) {
                for (int curUnit = currentUnit + 1; curUnit < this.partySize; curUnit++) {
                    if (this.party[currentUnit].stats[12] > this.party[curUnit].stats[12]) {
                        swapMembers(this.party[currentUnit], this.party[curUnit]);
                    }
                }
            }
        }
    }

    void drawMenuBox(int xPos, int yPos, int width, int height) {
        // Width is width times columnWidth, 4 in map, experience and pause actions and 2
        // elsewhere, so 16 gives 64 or 32 pixels. Height is 16 per entry plus 4.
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

    void distributeExperience() {
        drawBattleScene();
        // On frame 1: restore party order, drop fainted units from the queue and compute the
        // shared experience in menuOffset. Example: one opponent with stats[20] 20 at level 10
        // gives 25. With cycle 8 and one unit in the queue, 25 * (45 - 6 + 1) / 40 = 25; with two
        // units, 25 * 34 / 40 = 21 each.
        if (this.animFrame == 1) {
            resolveOrder();
            int index = 1;
            // drop fainted units from the turn queue
            while (index <= this.queue[0]) {
                if (this.party[this.queue[index]].stats[17] <= -100) {
                    System.arraycopy(this.queue, index + 1, this.queue, index, this.queue[0] - index);
                    this.queue[0]--;
                } else {
                    index++;
                }
            }
            this.menuOffset = 0;
            // enemyUnits[0] must be set and enemyCount at least 1 before a round starts.
            this.maxLevel = this.enemyUnits[0].stats[11];
            for (int k = 0; k < this.enemyCount; k++) {
                this.menuOffset += this.enemyUnits[k].stats[20] + (this.enemyUnits[k].stats[11] - 5);
                if (this.enemyUnits[k].stats[11] > this.maxLevel) {
                    this.maxLevel = this.enemyUnits[k].stats[11];
                }
            }
            this.menuOffset = this.menuOffset * (5 * (this.cycle + 1) - this.queue[0] * 6 + 1) / (this.cycle * 5);
            this.animFrame = 2;
            this.lastAction = 0;
        }
        if (this.animFrame >= 2) {
            this.animFrame = 1;
            advanceExpQueue();
        }
    }

    void updateBattle() {
        // Action -87 runs one move. Frame 0 rolls the hit and builds the particle grid, and
        // particles draw until 49. At 49 a hit shows the marker and a miss the miss text. After
        // 49, damage drains or the miss counter runs, and at 100 the action becomes -91.
        if (this.animFrame == 0) {
            rollHit();
            buildGrid(this.currentSkill);
        }
        drawBattleScene();
        if (this.animFrame < 49) {
            drawSkillParticles();
        }
        if (this.animFrame == 49) {
            if (this.lastAction >= 10) {
                drawTurnMarker();
                setTimer(100);
            } else {
                playSound(1);
                this.unitOffsetX = -3;
                drawMessage(new StringBuffer().append(getMonsterName(this.defender.stats[16])).append(this.textTable[11]).toString());
                setTimer(200);
            }
        } else if (this.animFrame > 49) {
            if (this.lastAction >= 10) {
                tickAttack();
            } else if (this.lastAction >= 2) {
                this.unitOffsetX = 0;
                this.lastAction++;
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
            resetAttackAnimation();
            this.action = -91;
        }
    }

    void toggleSide() {
        // flagInit records whether the second side has moved this round. 0 gives the turn to the
        // other side; 1 ends the round, clears the bounce state and returns to the command menu.
        resetAttackAnimation();
        if (this.flagInit == 0) {
            switchActor(1);
            this.flagInit = 1;
        } else {
            this.flagInit = 0;
            this.subState = 0;
            byte[] flags = this.bounceVelocity;
            byte[] flagsCopy = this.bounceVelocity;
            this.bounceVelocity[2] = 0;
            flagsCopy[1] = 0;
            flags[0] = 0;
            showBattleMenu();
        }
    }

    void drawArrowMarker(int color, int xPos, int yPos, int width, int height, int direction) {
        // A triangle with a stem in the given colour at alpha 0xAA. direction 1 points up, other
        // values down.
        this.directGraphics.fillTriangle(xPos - (width >> 1), yPos - direction * (height >> 1), xPos + (width >> 1), yPos - direction * (height >> 1), xPos, yPos - direction * (height + (height >> 1)), 0xaa000000 | color);
        this.directGraphics.setARGBColor(-1442840576);
        if (direction == 1) {
            this.directGraphics.setARGBColor(0xaa000000 | color);
            this.graphics.fillRect(xPos - (width >> 2), yPos - (height >> 1), width >> 1, height >> 1);
        } else {
            this.directGraphics.setARGBColor(0xaa000000 | color);
            this.graphics.fillRect(xPos - (width >> 2), yPos, width >> 1, height >> 1);
        }
    }

    void loadActiveImage() {
        // images[0] is the portrait of party[cursor]; the old image is released first to free
        // heap.
        this.images[0] = null;
        this.images[0] = buildUnitImage(this.party[this.cursor].stats[16]);
    }

    void loadSelectedImage() {
        this.images[0] = null;
        this.images[0] = buildUnitImage(this.viewedUnit.stats[16]);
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
        // spriteX and spriteY hold the sprite's x and y here. The vertical step spriteVelY - count
        // grows by effectIndex each call, giving a curved path.
        this.spriteX += this.spriteVelX;
        this.spriteY += this.spriteVelY - this.count;
        if ((direction & 1) == 0) {
            this.graphics.drawImage(this.images[2], this.spriteX, this.spriteY, 20);
        } else {
            this.directGraphics.drawImage(this.images[2], this.spriteX, this.spriteY, 20, 90);
        }
        this.spriteVelY += effectIndex;
    }

    public void drawBattleCommandMenu() {
        // Entries sit at x 68 or 98 and y 95 or 111; the highlighted one is red.
        drawRoundedBox(64, 90, 62, 38, -9023, 8421504, 16617574);
        for (int index = 0; index < this.menuItems.length; index++) {
            if ((this.cursor << 1 | this.cursorIndex) == index) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(4802889);
            }
            this.graphics.drawString(this.menuItems[index], 68 + index % 2 * 30, 95 + index / 2 * 16, 20);
        }
    }

    void initMenu() {
        // Move menu -80 listing the active unit's move names, stored at stats[1 + 2n].
        this.action = -80;
        this.cursorIndex = 0;
        this.cursor = 0;
        this.scrollTop = 0;
        this.animFrame = 0;
        this.visibleRows = 5;
        this.menuItems = new String[this.party[0].stats[0]];
        for (int index = 0; index < this.menuItems.length; index++) {
            this.menuItems[index] = getMoveName(this.party[0].stats[index * 2 + 1]);
        }
    }

    public void drawSkillMenu() {
        int y = 96;
        y -= 4;
        drawRoundedBox(0, y - 2, 128, 128 - y + 2, -9023, 8421504, 16617574);
        y += 12;
        this.listLength = this.party[0].stats[0];
        // Shows at most two moves starting from the scroll position scrollTop.
        for (int index = this.scrollTop; index < (this.scrollTop + 2 < this.party[0].stats[0] ? this.scrollTop + 2 : (int) this.party[0].stats[0]); index++) {
            if (index == this.cursor) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(4802889);
            }
            this.graphics.drawString(this.menuItems[index], 4, y, 4 | 0x40);
            this.currentSkill = this.party[0].stats[1 + index * 2];
            this.graphics.drawString(new StringBuffer().append(this.textTable[94]).append(this.elementNames[this.attackTable[this.currentSkill][3]]).append(this.textTable[95]).toString(), 64, y, 1 | 0x40);
            // Remaining uses over maximum are printed only when at least 5 remain.
            if (this.party[0].stats[index * 2 + 2] >= 5) {
                this.graphics.drawString(new StringBuffer().append("").append(this.party[0].stats[index * 2 + 2]).append(this.textTable[93]).append(this.attackTable[this.currentSkill][1]).toString(), 114, y, 8 | 0x40);
            }
            updateArrowMask(2);
            drawArrow(0, 93 - this.animFrame, 123 + this.animFrame, 120, this.tickCount2, 16711680);
            y += 16;
        }
        advanceAnimation();
    }

    void clearBattleUnits() {
        // The opponent list becomes 5 empty slots, and all battle images are released.
        this.activeUnit = 0;
        this.enemyUnits = new Actor[5];
        this.activeChar = null;
        this.images[1] = null;
        this.images[0] = null;
        this.images[2] = null;
        this.attackDirection = 0;
    }

    public Image buildUnitImage(int type) {
        // Kinds 0 to 24 come in groups of five sharing imageTable row type % 5 and a palette of
        // type / 5 - 1. loadImage applies only palettes above 0, so recolouring starts at kind 10.
        // Kinds from 25 use rows 5 and up (type - 20). The sheet is row / 5 + 5, and the stored x
        // is offset by 100.
        this.playerFrames = null;
        System.gc();
        int tempId = -1;
        int sourceType;
        if (type <= 24) {
            if (type >= 4) {
                tempId = type / 5 - 1;
            }
            sourceType = type % 5;
        } else {
            sourceType = type - 25 + 5;
        }
        return cropImage(loadImage(sourceType / 5 + 5, tempId), this.imageTable[sourceType][2] + 100, this.imageTable[sourceType][3], this.imageTable[sourceType][0], this.imageTable[sourceType][1]);
    }

    public void loadPlayerData() {
        // Order: bag, ball sprite, reserve (record 5), party (record 6).
        loadBag();
        loadEffectImage();
        loadParty(0);
        loadParty(1);
    }

    byte tryReleaseMember(int index) {
        // Returns 1 and announces the removed kind, or -1 with a refusal when only one member is
        // left.
        byte recruitedType = this.party[index].stats[16];
        if (removeMember(index) == 1) {
            showMessage(new StringBuffer().append(this.textTable[23]).append(this.textTable[42]).append(getMonsterName(recruitedType)).toString(), 0);
            return 1;
        }
        showMessage(new StringBuffer().append(this.textTable[96]).append(this.textTable[54]).append(this.textTable[42]).toString(), 0);
        return -1;
    }

    byte removeMember(int index) {
        // Refuses (-1) when the party would become empty. A held item goes back to the bag before
        // the slot is closed.
        if (this.partySize > 1) {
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
        // Full energy, and every known move's uses refilled to attackTable[move][1].
        target.stats[17] = target.stats[18];
        for (int statIndex = 0; statIndex < target.stats[0]; statIndex++) {
            target.stats[2 + 2 * statIndex] = this.attackTable[target.stats[1 + 2 * statIndex]][1];
        }
    }

    void endBattleRound() {
        // Heals the whole party and shows the recovery message. Used by the heal prompt, item 26
        // and the revive offer.
        for (int unitIndex = 0; unitIndex < this.partySize; unitIndex++) {
            this.party[unitIndex].stats[17] = this.party[unitIndex].stats[18];
            refreshUnitStats(this.party[unitIndex]);
        }
        showMessage(new StringBuffer().append(this.textTable[15]).append(this.textTable[42]).append(this.textTable[90]).append(this.textTable[16]).toString(), 0);
    }

    byte findUnitSlot(int enemyType) {
        // First party slot holding that kind, or -1.
        int slot = -1;
        for (int i = 0; i < this.partySize; i++) {
            if (this.party[i].stats[16] == enemyType) {
                return (byte) i;
            }
        }
        return (byte) slot;
    }

    byte addNewUnit(int type, int level, int unitType) {
        // Used by script op -120. Returns -1, with a message, when party (5) and reserve (50) are
        // both full.
        this.activeChar = new Actor(this, type, level, unitType);
        if (this.reserveCount == 50 && this.partySize == 5) {
            showMessage(new StringBuffer().append(this.textTable[43]).append(this.textTable[42]).append(this.textTable[44]).toString(), 0);
            return -1;
        }
        insertNewUnit();
        showMessage(new StringBuffer().append(this.textTable[25]).append(this.textTable[42]).append(getMonsterName((byte) type)).toString(), 0);
        return 1;
    }

    void insertNewUnit() {
        // New units fill the party first and then the reserve in reserveUnits.
        if (this.partySize < 5) {
            this.party[this.partySize] = this.activeChar;
            this.partySize++;
        } else if (this.reserveCount < 50) {
            refreshUnitStats(this.activeChar);
            drawMessage(new StringBuffer().append(this.textTable[57]).append(this.textTable[44]).append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[130]).append(this.textTable[82]).toString());
            this.reserveUnits[this.reserveCount] = this.activeChar;
            this.reserveCount++;
        }
    }

    boolean findItemSlot(int itemType) {
        // Pocket by id: 10 to 14 go to pocket 1, ids below 10 and 23 to 25 to pocket 0, everything
        // else to pocket 2, including 26 and 28. Example: 12 goes to pocket 1, 24 to pocket 0, 21
        // to pocket 2.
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
        // Each list holds bagCounts[kind] entries of {itemId, count}. bagSlot is left at the
        // match, or -1 if none.
        for (byte itemSlot = 0; itemSlot < this.bagCounts[this.itemKind]; itemSlot++) {
            if (this.bagItems[this.itemKind][itemSlot][0] == itemType) {
                this.bagSlot = itemSlot;
                return true;
            }
        }
        this.bagSlot = -1;
        return false;
    }

    byte findUnitByItem(int itemType) {
        // First party slot whose held item (stats[13]) matches, with a message prepared in
        // statusText. -1 when none.
        for (byte unitSlot = 0; unitSlot < this.partySize; unitSlot++) {
            if (this.party[unitSlot].stats[13] == itemType) {
                this.statusText = new StringBuffer().append(getMonsterName(this.party[unitSlot].stats[16])).append(this.textTable[1]).append(getItemName(itemType)).toString();
                return unitSlot;
            }
        }
        return -1;
    }

    byte gainCoins(int amount) {
        // A positive amount gives ten gold per unit and a negative one takes a hundred per unit:
        // +5 gives 50, -20 takes 2000. It always returns 1, so script op -31 always proceeds.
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

    byte receiveItem(int itemType, int count) {
        // Returns addItemCount's result. -1 means the stack hit 99, and script op -30 then
        // restarts its track.
        if (addItemCount(itemType, count) == 1) {
            showMessage(new StringBuffer().append(this.textTable[25]).append(getItemName((byte) itemType)).append(count).append(this.textTable[101]).toString(), 0);
            return 1;
        }
        showMessage(new StringBuffer().append(this.textTable[30]).append(this.textTable[32]).append(this.textTable[44]).toString(), 0);
        return -1;
    }

    byte addItemCount(int itemId, int amount) {
        // An existing stack grows; otherwise a new row is appended to the pocket. Example: 98 held
        // plus 3 gives 101, which is cut to 99, shows the full message and returns -1, though the
        // stack did grow.
        findItemSlot(itemId);
        if (this.bagSlot != -1) {
            this.bagItems[this.itemKind][this.bagSlot][1] += amount;
            // Item 28 also raises discountItemCount, and prices are recomputed.
            if (itemId == 28) {
                this.discountItemCount += amount;
                computePrices();
            }
            // stack limit is 99
            if (this.bagItems[this.itemKind][this.bagSlot][1] > 99) {
                this.bagItems[this.itemKind][this.bagSlot][1] = 99;
                showMessage(new StringBuffer().append(this.textTable[30]).append(this.textTable[44]).toString(), 1);
                return -1;
            }
        } else {
            this.bagItems[this.itemKind][this.bagCounts[this.itemKind]][0] = (byte) itemId;
            this.bagItems[this.itemKind][this.bagCounts[this.itemKind]][1] = (byte) amount;
            if (itemId == 28) {
                this.discountItemCount += amount;
                computePrices();
            }
            this.bagCounts[this.itemKind]++;
        }
        return 1;
    }

    void consumeItem(int itemType, int quantity) {
        // Nothing is taken when fewer than quantity are held. A stack that reaches 0 is removed,
        // so the pocket stays packed.
        findItemSlot(itemType);
        if (this.bagSlot != -1) {
            if (this.bagItems[this.itemKind][this.bagSlot][1] >= quantity) {
                this.bagItems[this.itemKind][this.bagSlot][1] -= quantity;
            }
            if (this.bagItems[this.itemKind][this.bagSlot][1] == 0) {
                removeItemSlot();
            }
        }
    }

    void swapUnitItem(int newItemType) {
        if (this.party[this.anchor].stats[13] != -1) {
            // The message reads the item through itemKind and bagSlot before addItemCount
            // runs, because addItemCount calls findItemSlot and overwrites both fields.
            showMessage(new StringBuffer().append(getMonsterName(this.party[this.anchor].stats[16])).append(this.textTable[63]).append(getItemName(this.party[this.anchor].stats[13])).append(this.textTable[97]).append(this.textTable[36]).append(getItemName(this.bagItems[this.itemKind][this.bagSlot][0])).toString(), 1);
            addItemCount(this.party[this.anchor].stats[13], 1);
        } else {
            showMessage(new StringBuffer().append(getMonsterName(this.party[this.anchor].stats[16])).append(this.textTable[36]).append(getItemName(this.bagItems[this.itemKind][this.bagSlot][0])).toString(), 1);
        }
        this.party[this.anchor].stats[13] = (byte) newItemType;
        consumeItem(newItemType, 1);
    }

    void removeItemSlot() {
        // After the shift the last two rows would be the same array, so the freed last row gets a
        // fresh array before the count drops.
        int removeSlot = this.bagSlot;
        while (removeSlot < this.bagCounts[this.itemKind] - 1) {
            this.bagItems[this.itemKind][removeSlot] = this.bagItems[this.itemKind][removeSlot + 1];
            removeSlot++;
        }
        this.bagItems[this.itemKind][this.bagCounts[this.itemKind] - 1] = new byte[2];
        this.bagCounts[this.itemKind]--;
    }

    void showCannotUseMessage() {
        // Action -16 waits for the message, then afterMessageAction -35 returns to the party list.
        this.afterMessageAction = -35;
        this.action = -16;
        showMessage(new StringBuffer().append(getMonsterName(this.party[this.anchor].stats[16])).append(this.textTable[1]).append(this.textTable[24]).toString(), 1);
        this.anchor = 0;
    }

    void useItemOnUnit() {
        // In battle, afterMessageAction -70 goes back to the command menu with subState 16.
        // Outside battle, -25 reopens the bag at the saved scroll. One of the item is used either
        // way.
        if (this.menuState == 1) {
            this.afterMessageAction = -70;
            this.subState = 16;
        } else {
            this.afterMessageAction = -25;
            this.scrollTop = this.savedScroll;
        }
        this.action = -16;
        showMessage(new StringBuffer().append("对").append(getMonsterName(this.party[this.anchor].stats[16])).append(this.textTable[1]).append(getItemName(this.bagItems[this.itemKind][this.bagSlot][0])).toString(), 1);
        consumeItem(this.bagItems[this.itemKind][this.bagSlot][0], 1);
        this.anchor = 0;
    }

    void applyItemEffect(int effect) {
        // Only a unit that is neither full nor fainted can be healed. Example: energy -60 (shown
        // 40) with maximum 0 (shown 100) and item 0 rises to -40 (shown 60).
        if (this.party[this.anchor].stats[17] < this.party[this.anchor].stats[18] && this.party[this.anchor].stats[17] > -100) {
            restoreEnergy(effect, this.party[this.anchor]);
            drawSmallBar(-14, 19, this.party[this.anchor].stats[17] + 100, this.party[this.anchor].stats[18] + 100, 16762112, 16777114);
            useItemOnUnit();
        } else {
            showCannotUseMessage();
        }
    }

    void useSelectedItem() {
        // Items 0, 1 and 23 heal 20, 50 and 80. Item 9 adds 10 uses to every move, capped at each
        // move's maximum.
        switch (this.bagItems[this.itemKind][this.bagSlot][0]) {
            case 0:
                applyItemEffect(20);
                break;
            case 1:
                applyItemEffect(50);
                break;
            case 9:
                useItemOnUnit();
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

    void enterBattle() {
        // Map layers, NPC sprites and walk frames are dropped to free heap; resetBattle reloads
        // the layers. actionCode 15 keeps map input from acting. Action -30 starts the transition.
        this.cursor = 0;
        this.cursorIndex = 0;
        this.scrollTop = 0;
        this.subState = 0;
        this.menuState = 0;
        this.actionCode = 15;
        this.playerFrames = null;
        this.npcImages = null;
        this.groundLayer = null;
        this.groundCells = null;
        this.overlayCells = null;
        this.overlayLayer = null;
        this.action = -30;
        requestRefresh();
    }

    void initOpponentBallThrow() {
        // The opponent's ball starts at the opponent's x, centred on the ball width, near the top,
        // falling at 5 pixels per frame. hudRevealLevel 3 shows the battle field, the opponent and
        // its status.
        this.action = -22;
        this.hudRevealLevel = 3;
        this.state = 1;
        this.spriteVelY = -3;
        this.spriteX = 107 - this.images[2].getWidth() / 2;
        this.spriteY = 10;
        this.spriteVelX = 0;
        this.spriteVelY = 5;
        this.animFrame = 0;
    }

    void sendOutFirstMember() {
        // Also makes the queue hold just the unit sent out. It flies in from (-10, 80) with
        // velocity (2, -6) during action -60.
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
        this.hudRevealLevel = 3;
        this.state = 1;
        this.spriteVelX = 2;
        this.spriteVelY = -6;
        this.spriteX = -10;
        this.spriteY = 80;
        this.animFrame = 0;
    }

    void announceOpponent() {
        // Action -40 waits for a key, then sends out the first conscious member. Random encounters
        // and scripted battles use different announcement text.
        this.animFrame = 0;
        loadEffectImage();
        this.action = -40;
        if (this.battleKind == 1) {
            drawMessage(new StringBuffer().append(this.textTable[12]).append(this.textTable[91]).append(this.textTable[13]).append(getMonsterName(this.activeChar.stats[16])).append(this.textTable[14]).toString());
        } else {
            drawMessage(new StringBuffer().append(this.textTable[40]).append(this.textTable[1]).append(getMonsterName(this.activeChar.stats[16])).toString());
        }
    }

    void switchActor(int initMode) {
        // Mode 0 starts a round from the move menu. The opponent picks its move, and the faster
        // side acts first by stats[19], ties going to the party: subState 16 for the party, 32 for
        // the opponent. Mode 1 hands the turn to the other side. Attacker, defender, skill and
        // attackDirection (-1 party, 1 opponent) are then set and the announcement begins.
        if (initMode == 0) {
            chooseMove();
            if (this.subState != 0) {
                if ((this.subState & 0x20) == 32) {
                    this.images[1] = null;
                    this.state = 1;
                    showBattleMenu();
                }
                return;
            }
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
            this.attackDirection = -1;
        } else {
            this.attacker = this.activeChar;
            this.defender = this.party[0];
            this.currentSkill = this.enemyMove;
            this.attackDirection = 1;
        }
        this.action = -85;
        this.animFrame = 0;
    }

    void drawTurnMarker() {
        // Two crossed ellipses over the opponent when attackDirection is 1, otherwise over the
        // party unit.
        this.graphics.setColor(15949568);
        if (this.attackDirection == 1) {
            this.graphics.fillArc(107, 45, 16, 6, 0, 360);
            this.graphics.fillArc(112, 40, 6, 16, 0, 360);
        } else {
            this.graphics.fillArc(21, 75, 16, 6, 0, 360);
            this.graphics.fillArc(26, 70, 6, 16, 0, 360);
        }
    }

    void incrementFade() {
        if (this.animFrame < 50)
            animFrame++;
    }

    void drawSoftKeys(String leftLabel, String rightLabel) {
        // A white bar from y 113. The left label is left-aligned at x 4 and the right one
        // right-aligned at x 124; an empty label draws nothing.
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
        // The first ten characters go on the first line and the rest on the second. A 14-character
        // message splits into 10 and 4.
        this.drawMessagePanel();
        this.graphics.setColor(4802889);
        if (message.length() > 10) {
            this.graphics.drawString(message.substring(0, 10), 4, 107, Graphics.BASELINE | Graphics.LEFT);
            this.graphics.drawString(message.substring(10, message.length()), 4, 123, Graphics.BASELINE | Graphics.LEFT);
        } else {
            this.graphics.drawString(message, 4, 107, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    void initMainMenu() {
        // Field menu, action 99, with six entries in the order handleActionKey case 99 reads them.
        playSound(2);
        this.blockFlag = 0;
        String[] items = new String[]{this.textTable[79], "" + this.textTable[1] + this.textTable[30], this.textTable[80], "" + this.textTable[81] + this.textTable[42], this.textTable[104], this.textTable[84]};
        this.menuState = 0;
        this.subState = 0;
        this.menuItems = items;
        this.action = 99;
    }

    void drawScrollingText(String text) {
        // A marquee moving 2 pixels per frame. Once the text has left the screen on the left, it
        // restarts at x 64.
        this.spriteX -= 2;
        this.spriteY = 109;
        this.graphics.setColor(16777215);
        if (this.spriteX + this.font.stringWidth(text) < 0)
            this.spriteX = 64;

        this.graphics.drawString(text, this.spriteX, this.spriteY, 64 | Graphics.BASELINE | Graphics.LEFT);
    }

    void updateMessage() {
        if (this.bottomMessage != null) {
            // A bottom message longer than ten characters shows its first ten while blockFlag is 3
            // to 8 and the rest from 9 to 14.
            if (this.blockFlag > 0) {
                this.graphics.setColor(4802889);
                if (this.bottomMessage.length() <= 10) {
                    this.drawTitleBar(this.bottomMessage);
                } else if (this.blockFlag < 9) {
                    this.drawTitleBar(this.bottomMessage.substring(0, 10));
                } else {
                    this.drawTitleBar(this.bottomMessage.substring(10, this.bottomMessage.length()));
                }

                ++this.blockFlag;
            }

            // At 15 the message ends. A nonzero afterMessageAction then triggers the follow-up: -25 opens
            // the skill menu, -70 sets subState 16, and any other value becomes the action.
            if (this.blockFlag >= 15) {
                this.blockFlag = 0;
                if (this.afterMessageAction != 0) {
                    if (this.afterMessageAction == -25) {
                        this.scrollTop = this.savedScroll;
                        this.savedScroll = 0;
                        this.openBag();
                    } else if (this.afterMessageAction == -70) {
                        this.subState = 16;
                        this.requestRefresh();
                        this.showBattleMenu();
                    } else {
                        this.action = this.afterMessageAction;
                    }

                    this.afterMessageAction = 0;
                }
            }
        } else if (this.statusText != null) {
            this.updateText();
        }

    }

    void resetState() {
        // Back to map walking (screen 30, action -10). NPC sprites are reloaded if a battle
        // dropped them, and prices are released.
        this.cursor = 0;
        this.cursorIndex = 0;
        this.scrollTop = 0;
        this.subState = 0;
        this.menuState = 0;
        this.screen = 30;
        this.action = -10;
        this.prices = null;
        if (this.npcImages == null)
            this.loadNpcSprites();

        this.state = 0;
    }

    String getItemName(int index) {
        return this.itemNames[index];
    }

    String getMonsterName(byte index) {
        return this.monsterNames[index];
    }


    String getMoveName(byte index) {
        return this.moveNames[index];
    }

    int findMoveIndex(String name) {
        // Matches the very String object from moveNames, then stops by pushing i to the end.
        int found = -1;

        for (int i = 0; i < this.moveNames.length; ++i) {
            if (this.moveNames[i] == name) {
                found = i;
                i = this.moveNames.length;
            }
        }

        return found;
    }


    /**
     * Writes the stats array and then experience little-endian. readPlayer expects exactly 30 stats
     * bytes, so both sides must agree on that length.
     */
    void writePlayer(ByteArrayOutputStream stream, Actor actor) {
        try {
            stream.write(actor.stats);
            stream.write((byte) (actor.experience & 255));
            stream.write((byte) (actor.experience >> 8 & 255));
            stream.write((byte) (actor.experience >> 16 & 255));
            stream.write(actor.experience >> 24 & 255);
        } catch (Exception e) {
        }

    }

    void readPlayer(ByteArrayInputStream stream, Actor actor) {
        // Inverse of writePlayer: 30 stats bytes, then experience rebuilt little-endian. Bytes 16,
        // 1, 0, 0 give 272.
        actor.stats = new byte[30];

        try {
            stream.read(actor.stats);
            byte[] bytes = new byte[4];
            stream.read(bytes);
            actor.experience = (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
        } catch (Exception e) {
        }

    }

    void showMessage(String message, int type) {
        // Type 0 is a status text drawn in the message panel by updateText. Other types show in
        // the title bar through updateMessage. Both start the frame count at 3.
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
        // The entry count is stored minus 100, so -98 means 2 strings. Each string is a character
        // count byte followed by two bytes per character; a 3-character string takes 7 bytes.
        String[] strings = new String[100 + data[this.menuOffset++]];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = this.readUnicode(data, this.menuOffset + 1, data[this.menuOffset]);
            this.menuOffset += 1 + data[this.menuOffset] * 2;
        }

        return strings;
    }

    byte[] readResource(String name, int index) {
        // The file starts with one byte, then chunks that each begin with a signed big-endian
        // short length. Reading chunk 2 skips two chunks. Any failure returns null.
        byte[] data = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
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
        // Chunks of 2.dat used here: 0 fresh stage object tables, 1 text table, 2 battle tables, 4
        // stage scripts, 5 summary text, 6 palettes, 7 map layers.
        return this.readResource("2.dat", index);
    }

    // Overwrites the palette entries of the PNG data with the given palette
    byte[] applyPalette(byte[] png, int palette) {
        // Copies bytes 4 to 67 of palette chunk palette over png bytes 41 to 104. Byte 41 is where
        // PLTE data starts when the file begins with the 8-byte signature and a 25-byte IHDR
        // chunk. A negative palette leaves the image unchanged.
        try {
            if (this.palettes == null) {
                this.palettes = this.readDataChunk(6);
            }

            byte[] colors = this.getChunk(this.palettes, palette);
            if (palette >= 0) {
                for (int i = 4; i < 68; ++i) {
                    png[i + 41 - 4] = colors[i];
                }
            }
        } catch (Exception e) {
        }

        return png;
    }

    Image loadImage(int index, int palette) {
        // Images are chunks of the p.png container. A palette above 0 recolours the chunk before
        // decoding.
        byte[] data = this.readResource("p.png", index);
        Image image;
        if (palette > 0) {
            image = Image.createImage(this.applyPalette(data, palette), 0, data.length);
        } else {
            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    Image cropImage(Image source, int x, int y, int width, int height) {
        // Copies a width by height window at (x, y) of source into a new transparent image.
        Image image = DirectUtils.createImage(width, height, 0);
        image.getGraphics().drawImage(source, -x, -y, 20);
        return image;
    }

    Image[] loadTiles(byte[] data, int count, int offset) {
        // Reads three parallel arrays of count bytes starting at offset + count: sheet index, tile
        // number and transform. A sheet is loaded again only when the index changes, so tiles
        // grouped by sheet load each sheet once.
        Image sheet = null;
        Image[] tiles = new Image[count];
        byte loadedSheet = -1;
        byte[] entry = new byte[3];

        for (int i = 0; i < count; ++i) {
            entry[0] = data[offset + count + i];
            entry[1] = data[offset + count * 2 + i];
            entry[2] = data[offset + count * 3 + i];
            if (entry[0] != loadedSheet) {
                System.gc();
                sheet = this.loadImage((int) entry[0], -1);
                loadedSheet = entry[0];
            }

            tiles[i] = this.extractTile(sheet, entry[1], 16, 16, entry[2]);
        }

        return tiles;
    }

    void updateText() {
        // Draws the status message each frame and clears it when the count reaches
        // messageDuration.
        if (this.blockFlag > 0) {
            this.drawMessage(this.statusText);
            ++this.blockFlag;
        }

        // messageDuration sets how many frames the status text stays.
        if (this.blockFlag >= this.messageDuration) {
            this.blockFlag = 0;
        }

    }

    void drawHint() {
        // The stage name box shows while the timer runs from 3 to 14.
        if (this.stageNameTimer > 0) {
            this.graphics.setColor(16768193);
            this.graphics.fillRoundRect(0, 0, 64, 17, 6, 6);
            this.graphics.setColor(5066061);
            this.graphics.drawRoundRect(1, 1, 63, 15, 6, 6);
            this.graphics.setColor(4802889);
            this.graphics.drawString(this.stageNames[this.currentStage], 3, 3, Graphics.TOP | Graphics.LEFT);
            ++this.stageNameTimer;
        }

        if (this.stageNameTimer >= 15) {
            this.stageNameTimer = 0;
        }

    }

    void loadTables() {
        // Tables must be read in the chunk's exact order, since each reader advances the shared
        // menuOffset. Row and table counts are stored minus 100.
        this.loadData();
        byte[] data = this.readDataChunk(2);
        this.menuOffset = 0;
        this.battleData = new byte[data[this.menuOffset++] + 100][][];

        int i;
        for (i = 0; i < this.battleData.length; ++i) {
            this.battleData[i] = this.readByteTable(data);
        }

        this.movePool = this.readByteTable(data);
        this.kindBaseStats = this.readByteTable(data);
        this.attackTable = this.readByteTable(data);
        this.imageTable = this.readByteTable(data);
        this.moveIndex = this.readByteTable(data);
        this.moveDescriptions = this.readStringArray(data);
        this.moveNames = this.readStringArray(data);
        this.elementNames = this.readStringArray(data);
        this.monsterNames = this.readStringArray(data);
        this.itemDescriptions = this.readStringArray(data);
        this.itemNames = this.readStringArray(data);
        this.pathData = this.readByteTable(data);
        this.layoutData = new byte[data[this.menuOffset++] + 100][][];

        for (i = 0; i < this.layoutData.length; ++i) {
            this.layoutData[i] = this.readByteTable(data);
        }

        // two string tables that are read past without being kept
        this.readStringArray(data);
        this.readStringArray(data);
        this.promptTexts = this.readStringArray(data);
        this.stageNames = this.readStringArray(data);
        data = null;
    }

    void clearTables() {
        // Drops the large tables. imageTable, pathData, layoutData and promptTexts stay loaded.
        this.battleData = null;
        this.movePool = null;
        this.kindBaseStats = null;
        this.attackTable = null;
        this.moveIndex = null;
        this.stageNames = null;
        this.moveDescriptions = null;
        this.moveNames = null;
        this.elementNames = null;
        this.monsterNames = null;
        this.itemDescriptions = null;
        this.itemNames = null;
    }

    byte[][] readByteTable(byte[] data) {
        // Counts are stored minus 100, so a signed byte allows 227. A first byte of -97 means 3
        // rows, and each row then starts with its own length byte.
        byte[][] table = null;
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
        // battleData[area][0] lists tile rectangles as (x1, x2, y1, y2). The first that contains
        // the player selects three rows: cumulative chances, kinds and base levels. The roll picks
        // the first chance at or above it, so chances {40, 100} with roll 55 give index 1. Base
        // levels above 1 add 0 to 2, capped at 50.
        int roll = randomBelow(100);
        int row = 0;

        int i;
        for (i = 0; i < 100; ++i) {
            if (posX / 16 >= this.battleData[area][0][0 + i * 4] && posX / 16 <= this.battleData[area][0][1 + i * 4] && posY / 16 >= this.battleData[area][0][2 + i * 4] && posY / 16 <= this.battleData[area][0][3 + i * 4]) {
                row = i * 3 + 1;
                i = 100;
            }
        }

        for (i = 0; roll > this.battleData[area][row][i]; ++i) {
        }

        result[0] = this.battleData[area][row + 1][i];
        byte spread = 0;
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

    void buildMoveList(int monster, int slot) {
        // moveIndex[monster] has three entries per slot. Each entry larger than the one before
        // adds two moves from movePool[slot] at twice its value. Example: entries 0, 2, 1 give
        // count 4 and the moves at 0, 1, 4 and 5.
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
        // movePool column 10 for monsters 40 to 44 and column 11 for monsters 45 to 49.
        if (slot == 0 || monster >= 40 && monster <= 49) {
            count = 1;
        }

        this.learnable = new byte[count];

        for (i = 0; i < count / 2; ++i) {
            this.learnable[i * 2] = this.movePool[slot][this.moveIndex[monster][slot * 3 + i] * stride];
            if (monster < 40 || monster >= 50) {
                this.learnable[i * 2 + 1] = this.movePool[slot][this.moveIndex[monster][slot * 3 + i] * stride + 1];
            }
        }

        if (count == 1 && slot > 0) {
            this.learnable[0] = this.movePool[slot][10 + (monster - 40) / 5];
        }

        if (count == 1 && slot == 0) {
            this.learnable[0] = this.movePool[slot][this.moveIndex[monster][slot * 3]];
        }

    }

    public void chooseMoves(Actor actor, int mode) {
        // Slot thresholds by level (stats[11]). Example: level 20 fills slots 0, 1 and 2, giving
        // three moves in stats[1..6] and a count of 3 in stats[0].
        byte[] levels = new byte[]{0, 8, 20, 36};
        if (mode == 0) {
            for (int i = 0; i < 4 && actor.stats[11] >= levels[i]; ++i) {
                this.buildMoveList(actor.stats[16], i);
                actor.stats[1 + i * 2] = this.learnable[randomBelow(this.learnable.length)];
                actor.stats[2 + i * 2] = this.attackTable[actor.stats[1 + i * 2]][1];
                ++actor.stats[0];
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                if (actor.stats[11] == levels[i]) {
                    this.buildMoveList(actor.stats[16], i);
                    this.menuState = 0;
                    return;
                }
            }
        }

    }

    public byte[] getKindBaseStats(int index) {
        // Base stats row for a kind, from the battle tables chunk.
        return this.kindBaseStats[index];
    }

    void chooseMove() {
        int roll;
        // stats[0] is the move count. A slot is picked first and then turned into a move id at
        // the end of the method.
        if (activeChar.stats[0] == 1) {
            enemyMove = (byte) (activeChar.stats[0] - 1);
        } else {
            roll = randomBelow(100);
            if (this.battleKind == 1) {
                // With battleKind 1: two moves split 65/35, three split 45/31/24, and four split
                // 45/31/20/4 by roll ranges.
                switch (activeChar.stats[0]) {
                    case 2:
                        if (roll < 65) {
                            enemyMove = 0;
                        } else {
                            enemyMove = 1;
                        }
                        break;
                    case 3:
                        if (roll < 45) {
                            enemyMove = 0;
                        } else if (roll > 75) {
                            enemyMove = 2;
                        } else {
                            enemyMove = 1;
                        }
                        break;
                    case 4:
                        if (roll < 45) {
                            enemyMove = 0;
                        } else if (roll >= 45 && roll <= 75) {
                            enemyMove = 1;
                        } else if (roll > 95) {
                            enemyMove = 3;
                        } else {
                            enemyMove = 2;
                        }
                }
            } else {
                // Otherwise: two moves split 40/60, three split 15/51/34, and with four moves slot
                // 0 is never picked. A count outside 1 to 4 reuses the previous enemyMove as the
                // slot.
                switch (activeChar.stats[0]) {
                    case 2:
                        if (roll < 40) {
                            enemyMove = 0;
                        } else {
                            enemyMove = 1;
                        }
                        break;
                    case 3:
                        if (roll < 15) {
                            enemyMove = 0;
                        } else if (roll > 65) {
                            enemyMove = 2;
                        } else {
                            enemyMove = 1;
                        }
                        break;
                    case 4:
                        if (roll < 45) {
                            enemyMove = 1;
                        } else if (roll >= 45 && roll <= 75) {
                            enemyMove = 2;
                        } else {
                            enemyMove = 3;
                        }
                }
            }
        }

        enemyMove = activeChar.stats[enemyMove * 2 + 1];
    }

    public void resetImageCache() {
        // Releases every cached stage table and makes room for 35 stages again.
        this.stageSaveData = null;
        this.stageSaveData = new byte[35][];
    }

    void switchTarget() {
        // Takes the first bench unit with a different stats[12] and stats[17] above -100. If
        // none qualifies, activeChar is unchanged.
        for (int i = 0; i < enemyCount; ++i) {
            if (activeChar.stats[12] != enemyUnits[i].stats[12] && enemyUnits[i].stats[17] > -100) {
                activeChar = enemyUnits[i];
                return;
            }
        }

    }

    public void setEncounterMode(int mode, int value) {
        // Mode 0 draws a limit of 6 + 0..3 - 0..1, so 5 to 9. The step after encounterSteps
        // reaches the limit triggers, so a limit of 5 gives an encounter on the sixth step.
        if (mode == 0) {
            repelActive = 0;
            this.encounterStepLimit = this.encounterStepLimit = (byte) (6 + randomBelow(4) - randomBelow(2));
            this.encounterSteps = 0;
        } else if (mode == 1) {
            this.repelActive = 1;
            // Example: repelStepFactor 2 and value 25 give 10. The byte cast wraps results above 127.
            this.encounterStepLimit = (byte) (this.repelStepFactor * (value - 20));
            this.encounterSteps = 0;
        }

    }

    /**
     * The order matters. loadSaveData sets currentStage and stageScriptPositions, which the stage-indexed
     * loads rely on. stageSaveData must already hold at least stageDirty.length slots.
     */
    public void loadGame() {
        this.loadSaveData();
        this.setEncounterMode(0, 0);
        this.stageFlags = this.accessRecordStore(7, (byte[]) null, 1);
        this.stageDirty = this.accessRecordStore(1, (byte[]) null, 1);
        this.npcImages = new Image[9];
        this.loadPlayerFrames();

        for (int i = 0; i < this.stageDirty.length; ++i) {
            if (this.stageDirty[i] == 1 && this.stageSaveData[i] == null) {
                this.stageSaveData[i] = this.accessRecordStore(8 + i, (byte[]) null, 1);
            }
        }

        this.loadMapData();
        this.loadLevel();
        this.loadStageScripts();
    }

    void loadPlayerFrames() {
        // Nine 16 by 16 frames stacked vertically in sheet 4.
        this.playerFrames = null;
        this.playerFrames = new Image[9];
        Image sheet = this.loadImage(4, -1);

        for (int i = 0; i < 9; ++i) {
            this.playerFrames[i] = this.cropImage(sheet, 0, i * 16, 16, 16);
        }

        sheet = null;
    }

    void loadSaveData() {
        this.audio = null;
        this.audio = new Audio(this);
        this.accessRecordStore(2, (byte[]) null, 0);
        byte[] save = this.accessRecordStore(2, (byte[]) null, 1);
        if (save == null || save[0] == -1) {
            // Layout: [0] stage, [1],[2] tile position, [3] facing, [4] baseFrame, [5] lastDoor,
            // [6] stepY, [7..10] gold little-endian, [11] battleSpeed. These defaults start at
            // tile (6,4), i.e. pixels (96,64).
            byte[] defaults = new byte[]{0, 6, 4, 2, 6, 1, 2, 0, 0, 0, 0, 1};
            save = defaults;
            this.accessRecordStore(2, defaults, 2);
            this.stageScriptPositions = new short[50][];
            this.accessRecordStore(3, this.writeShortTable(this.stageScriptPositions), 2);
        } else {
            this.stageScriptPositions = this.readShortTable();
        }

        this.currentStage = save[0];
        this.playerX = save[1] * 16;
        this.playerY = save[2] * 16;
        this.lastDoor = save[5];
        this.stepY = save[6];
        this.facing = save[3];
        this.baseFrame = save[4];
        this.updateBaseFrame();
        this.gold = (save[10] & 255) << 24 | (save[9] & 255) << 16 | (save[8] & 255) << 8 | save[7] & 255;
        this.battleSpeed = save[11];
    }

    void saveGame() {
        // Writes the 15-byte record 2 in the layout loadSaveData reads: stage, tile position,
        // facing, baseFrame, lastDoor, stepY, gold little-endian and battleSpeed.
        byte[] save = new byte[15];
        save[0] = this.currentStage;
        save[5] = this.lastDoor;
        save[6] = this.stepY;
        save[1] = (byte) (this.playerX / 16);
        save[2] = (byte) (this.playerY / 16);
        save[3] = this.facing;
        save[4] = this.baseFrame;
        save[7] = (byte) (this.gold & 255);
        save[8] = (byte) (this.gold >> 8 & 255);
        save[9] = (byte) (this.gold >> 16 & 255);
        save[10] = (byte) (this.gold >> 24 & 255);
        save[11] = this.battleSpeed;
        this.accessRecordStore(2, save, 2);
    }

    void saveState() {
        // cacheStageData runs first so the current stage is among the dirty records written below.
        this.saveGame();
        this.cacheStageData();

        // stageFlags holds two entries per stage, so this loop visits every stage. Each dirty stage is
        // written to record 8+i and its flag cleared.
        for (int i = 0; i < this.stageFlags.length / 2; ++i) {
            if (this.stageDirty[i] == 1) {
                this.stageDirty[i] = 0;
                this.accessRecordStore(8 + i, this.stageSaveData[i], 2);
            }
        }

        this.accessRecordStore(7, this.stageFlags, 2);
        this.accessRecordStore(3, this.writeShortTable(this.stageScriptPositions), 2);
        this.accessRecordStore(1, this.stageDirty, 2);
        // Operation 4 closes the store after the last write.
        this.accessRecordStore(1, (byte[]) null, 4);
    }

    void loadNpcSprites() {
        // Builds one image per sprite kind (mapObjects[i][2], 0 to 8) for objects that are not
        // hidden. Objects of the same kind share the image.
        Image sheet = this.loadImage(9, -1);
        this.npcImages = null;
        this.npcImages = new Image[9];

        for (int i = 0; this.mapObjects != null && i < this.mapObjects.length; ++i) {
            if (this.npcImages[this.mapObjects[i][2]] == null && this.mapObjects[i][4] != -1) {
                this.npcImages[this.mapObjects[i][2]] = this.extractTile(sheet, this.mapObjects[i][2], 16, 16, 0);
            }
        }

        sheet = null;
    }

    // transform / 4 selects a horizontal flip, transform % 4 a rotation in steps of 90 degrees
    Image extractTile(Image sheet, int tile, int width, int height, int transform) {
        Image result = null;
        // Tile n sits at column n modulo tiles per row and row n divided by it. In a 64-pixel-wide
        // sheet, tile 5 is at (16, 16).
        Image cropped = this.cropImage(sheet, tile % (sheet.getWidth() / width) * width, tile / (sheet.getWidth() / width) * height, 16, 16);
        result = DirectUtils.createImage(16, 16, 0);
        DirectUtils.getDirectGraphics(result.getGraphics()).drawImage(cropped, 0, 0, 20, 90 * (transform % 4) | 8192 * (transform / 4));
        cropped = null;
        return result;
    }

    // Chunks follow one header byte, each prefixed by its two-byte length
    byte[] getChunk(byte[] data, int index) {
        // Lengths here are unsigned big-endian, unlike the signed shorts read by readResource.
        int pos = 1;

        for (int i = 0; i < index; ++i) {
            int length = (data[pos++] & 255) << 8 | data[pos++] & 255;
            pos += length;
        }

        byte[] chunk = new byte[(data[pos++] & 255) << 8 | data[pos++] & 255];
        System.arraycopy(data, pos, chunk, 0, chunk.length);
        return chunk;
    }

    void loadStageScripts() {
        byte[] all = this.readDataChunk(4);
        int pos = 0;
        byte[] chunk = this.getChunk(all, this.currentStage);
        all = null;
        if (chunk.length == 1) {
            this.scriptTrackCount = 0;
        } else {
            this.scriptTrackCount = chunk[pos++];
            int index;
            // Each stage uses two stageFlags entries. [currentStage*2] > 0 means the stage has saved data, and
            // [currentStage*2+1] is a bitmask of effect entries.
            if (this.stageFlags[this.currentStage * 2] <= 0) {
                // For a fresh stage, the zeroed counts are stored into stageScriptPositions, so later changes
                // to scriptPositions reach the saved table.
                this.scriptPositions = new short[this.scriptTrackCount];
                this.stageScriptPositions[this.currentStage] = this.scriptPositions;
                this.stageFlags[this.currentStage * 2 + 1] = 0;
            } else {
                for (index = 0; index < this.stageScriptPositions[this.currentStage].length; ++index) {
                    if ((this.stageFlags[this.currentStage * 2 + 1] & 1 << index) != 0) {
                        // Flagged entries are forced to 24224. Any effect whose data is shorter
                        // than that keeps a null scriptTracks slot.
                        this.stageScriptPositions[this.currentStage][index] = 24224;
                    }
                }

                this.scriptPositions = this.stageScriptPositions[this.currentStage];
            }

            this.scriptTracks = new byte[this.scriptTrackCount][];
            index = 0;

            short length;
            for (int i = 0; i < this.scriptTrackCount; ++i) {
                length = (short) (chunk[pos++] << 8 | chunk[pos++] & 255);
                // An entry gets data only while its scriptPositions value is below the entry length.
                // Otherwise scriptTracks[i] stays null.
                if (this.scriptPositions[i] < length) {
                    this.scriptTracks[i] = new byte[length];
                    System.arraycopy(chunk, pos, this.scriptTracks[i], 0, this.scriptTracks[i].length);
                }

                pos += length;
            }

        }
    }

    void loadMapData() {
        // A fresh stage reads its object tables from resource chunk 0. A visited stage uses its
        // saved record, loading it first if it is not cached.
        this.menuOffset = 0;
        byte[] data;
        if (this.stageFlags[this.currentStage * 2] <= 0) {
            data = this.getChunk(this.readDataChunk(0), this.currentStage);
        } else {
            if (this.stageSaveData[this.currentStage] == null) {
                this.stageSaveData[this.currentStage] = this.accessRecordStore(8 + this.currentStage, (byte[]) null, 1);
            }

            data = this.stageSaveData[this.currentStage];
        }

        this.mapObjects = this.readObjectTable(data, this.mapObjects);
        this.itemBalls = this.readObjectTable(data, this.itemBalls);
        this.doorData = this.readObjectTable(data, this.doorData);
        this.loadNpcSprites();
    }

    byte[][] readObjectTable(byte[] data, byte[][] previous) {
        // Saved records store each row length minus 100 (writeTable), so 100 is added back when
        // stageFlags marks the stage as saved. Resource chunk rows store plain lengths.
        byte[][] table = null;
        table = new byte[data[this.menuOffset++]][];
        int extra = 0;
        if (this.stageFlags[this.currentStage * 2] > 0) {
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

    void cacheStageData() {
        // Both flags are needed. stageFlags marks the stage as having saved data from now on, and
        // stageDirty marks the record to be written by saveState.
        this.stageSaveData[this.currentStage] = this.encodeObjectTables();
        this.stageFlags[this.currentStage * 2] = 1;
        this.stageDirty[this.currentStage] = 1;
    }

    void loadLevel() {
        // Loads both layers for currentStage and centres the camera on the player. The camera
        // scrolls only while the player is between 56 and width * 16 - 72; a 20-wide map gives
        // 248.
        this.groundLayer = null;
        this.overlayLayer = null;
        System.gc();
        this.groundLayer = new Dialog(this);
        this.overlayLayer = new Dialog(this);
        byte[] data = this.getChunk(this.readDataChunk(7), this.currentStage);
        System.gc();
        this.menuOffset = 0;
        this.mapWidth = data[this.menuOffset++];
        this.mapHeight = data[this.menuOffset++];
        System.gc();
        this.groundCells = this.groundLayer.readLayer(data, this.mapWidth, this.mapHeight);
        this.overlayCells = this.overlayLayer.readLayer(data, this.mapWidth, this.mapHeight);
        this.clearTileMarks();
        this.offsetX = this.calcCenterOffset(this.playerX / 16, this.mapWidth, 8, 4, 128, 16);
        this.offsetY = this.calcCenterOffset(this.playerY / 16, this.mapHeight, 8, 4, 128, 16);
        this.scrollMinX = 56;
        this.scrollMaxX = (short) (this.mapWidth * 16 - 64 - 8);
        this.scrollMinY = 56;
        this.scrollMaxY = (short) (this.mapHeight * 16 - 64 - 8);
    }

   /**
    * Column 3 is the linked node and column 4 the next currentStage. In both branches previousStage
    * ends up with the previous currentStage, so a -1 link swaps the two and goes back to the one
    * last left.
    */
   byte advanceLink(byte[][] table) {
       byte result;
      if (table[currentNode][3] == -1) {
         byte oldMode = currentStage;
         currentStage = previousStage;
         previousStage = oldMode;
         lastDoor = currentNode;
         result = -1;
      } else {
         byte oldMode = currentStage;
         currentStage = table[currentNode][4];
         previousStage = oldMode;
         lastDoor = currentNode;
         result = table[currentNode][3];
      }

      return result;
   }

   void markNodeVisited() {
      // Caches and flags the stage being left, and writes the dirty flags at once.
      this.cacheStageData();
      stageDirty[currentStage] = 1;
      accessRecordStore(1, stageDirty, 2);
   }

   void setRepaintPhase(int phase) {
      // Draws the loading bar at a phase out of 8 immediately, so long loads show progress.
      animFrame = (byte)phase;
      this.repaint();
      this.serviceRepaints();
   }

   void enterScene() {
      lastTrigger = 0;
      this.setRepaintPhase(0);
      // Marks the node being left, so this must run before currentStage is replaced below.
      markNodeVisited();
      // An entryDoor other than -2 was set by opcode 19, which also put the target in warpStage.
      if (entryDoor != -2) {
         currentStage = warpStage;
         warpStage = 0;
      }

      // Read before advanceLink, which overwrites lastDoor with currentNode.
      byte lastAction = this.lastDoor;
      if (entryDoor == -2) {
         entryDoor = advanceLink(doorData);
      }

      releaseImages();
      loadMapData();
      this.setRepaintPhase(1);
      if (entryDoor == -1) {
         entryDoor = lastAction;
      }

      int idx;
      for(idx = 0; idx < removedTiles.length; ++idx) {
         removedTiles[idx][0] = -1;
      }

      placePlayerAtEntry(entryDoor, doorData);
      updateBaseFrame();
      loadLevel();
      this.setRepaintPhase(6);
      loadStageScripts();
      loadTables();
      this.setRepaintPhase(8);
      healChoice = 0;
      stageNameTimer = 3;
      if (doorData[entryDoor][5] == 1) {
         inputDir = facing;
         applyDirection();
      }

      // Leaves actionCode 6, which drawScene treats as loading, and resets the bar's animFrame.
      actionCode = 0;
      animFrame = 0;
      loadPlayerFrames();
      clearKeyFlag();
      entryDoor = -2;
   }

   void placePlayerAtEntry(byte node, byte[][] table) {
      if (table[node][2] != 0) {
         // Swaps each odd/even pair: 1 becomes 2, 2 becomes 1, 3 becomes 4, 4 becomes 3. A zero
         // column leaves facing unchanged.
         facing = (byte)((table[node][2] - 1) / 2 * 2 + 1 + table[node][2] % 2);
      }

      playerX = table[node][0] << 4;
      playerY = table[node][1] << 4;
   }

   // Offset that keeps the selected cell of a scrolling list in view.
   int calcCenterOffset(int index, int count, int visible, int margin, int size, int cell) {
       // Example with 20 cells, 8 visible, margin 4, 128 pixels and 16-pixel cells. Index 2 gives
       // 0, index 17 gives 128 - 320 = -192, and index 10 gives 64 - 160 - 8 = -104. Six cells fit
       // and are centred at (128 - 96) / 2 = 16.
       int offset;
      if (count <= visible) {
         offset = size - cell * count >> 1;
      } else if (index + 1 <= margin) {
         offset = 0;
      } else if (index >= count - margin) {
         offset = size - count * cell;
      } else {
         offset = size / 2 - index * cell - cell / 2;
      }

      return offset;
   }

   void resetScriptState() {
      // Setting runNextOpcode to 1 makes runScript run the track's next opcode in the same call.
      // Clearing busyFlag, scriptTempA and scriptTempB lets the next waiting opcode start fresh.
      scriptTempA = 0;
      scriptTempB = 0;
      busyFlag = 0;
      runNextOpcode = 1;
      actionCode = 0;
   }

   // Steps every script track through its opcodes; runNextOpcode == 1 runs the next opcode at once.
   void runScript() {
      loadingFlag = true;

      // Each track keeps its own position in scriptPositions. actionCode, busyFlag, scriptTempA and scriptTempB are
      // shared by all tracks.
      for(int track = 0; scriptTracks != null && track < scriptTracks.length; ++track) {
         if (scriptTracks[track] != null && scriptPositions[track] < scriptTracks[track].length) {
            do {
               runNextOpcode = 0;
               if (scriptPositions[track] >= scriptTracks[track].length) {
                  // A finished track is dropped, and bit `track` is set in the flag byte of
                  // currentStage. These are the same bytes that opcodes -80, 5, 14 and 20 test.
                  scriptTracks[track] = null;
                  stageFlags[currentStage * 2 + 1] |= (byte)(1 << track);
                  break;
               }

               switch (scriptTracks[track][scriptPositions[track]]) {
                  case -120:
                     // Two-phase opcode. The first call starts the action and sets busyFlag. Later
                     // calls wait for blockFlag to clear and read the result from scriptTempA: 1 skips
                     // the pc + 1 operand bytes plus the two-byte header, anything else rewinds
                     // the track. -31 and -30 work the same way.
                     if (busyFlag == 0) {
                        scriptTempA = addNewUnit(scriptTracks[track][scriptPositions[track] + 2], scriptTracks[track][scriptPositions[track] + 3], 1);
                        busyFlag = 1;
                        actionCode = 11;
                     } else if (blockFlag == 0) {
                        if (scriptTempA == 1) {
                           scriptPositions[track] += scriptTracks[track][scriptPositions[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           scriptPositions[track] = 0;
                           actionCode = 0;
                        }
                     }
                     break;
                  // Waits until the player talks to NPC number operand (currentNode + 1), then
                  // continues at once.
                  case -100:
                     if (actionCode == 2 && currentNode + 1 == scriptTracks[track][scriptPositions[track] + 2]) {
                        scriptPositions[track] += 3;
                        runNextOpcode = 1;
                     }
                     break;
                  // Continues only when bit operand 3 is set in stage operand 2's flag byte;
                  // otherwise it waits.
                  case -80:
                     if ((stageFlags[scriptTracks[track][scriptPositions[track] + 2] * 2 + 1] & 1 << scriptTracks[track][scriptPositions[track] + 3]) != 0) {
                        scriptPositions[track] += 4;
                        runNextOpcode = 1;
                     }
                     break;
                  // Waits for the player's tile to be inside the rectangle x1, y1, x2, y2 given by
                  // operands 2 to 5.
                  case -61:
                     if (playerX / 16 >= scriptTracks[track][scriptPositions[track] + 2] && playerX / 16 <= scriptTracks[track][scriptPositions[track] + 4] && playerY / 16 >= scriptTracks[track][scriptPositions[track] + 3] && playerY / 16 <= scriptTracks[track][scriptPositions[track] + 5]) {
                        clearKeyFlag();
                        scriptPositions[track] += 6;
                        resetScriptState();
                     }
                     break;
                  // Waits for the player to stand on tile (operand 2, operand 3).
                  case -60:
                     if (playerX / 16 == scriptTracks[track][scriptPositions[track] + 2] && playerY / 16 == scriptTracks[track][scriptPositions[track] + 3]) {
                        clearKeyFlag();
                        scriptPositions[track] += 4;
                        resetScriptState();
                     }
                     break;
                  // Starts a scripted battle. Operand 1 is the byte length of (kind, level) pairs,
                  // so enemyCount is half of it.
                  case -50:
                     enemyCount = (byte)(scriptTracks[track][scriptPositions[track] + 1] >> 1);
                     this.characterData = new byte[scriptTracks[track][scriptPositions[track] + 1] >> 1][2];

                     for(scriptTempB = 0; scriptTempB < scriptTracks[track][scriptPositions[track] + 1] >> 1; ++scriptTempB) {
                        this.characterData[scriptTempB][0] = scriptTracks[track][scriptPositions[track] + 2 + scriptTempB * 2];
                        this.characterData[scriptTempB][1] = scriptTracks[track][scriptPositions[track] + 3 + scriptTempB * 2];
                     }

                     scriptPositions[track] += 2 + scriptTracks[track][scriptPositions[track] + 1];
                     this.setBattleKind(-1);
                     this.enterBattle();
                     break;
                  case -40:
                     // Choice menu. Operand 1 is the entry count, followed by the length-prefixed
                     // strings. The second entry can be left out depending on flagTestResult.
                     if (busyFlag == 0) {
                        scriptTempB = scriptTracks[track][scriptPositions[track] + 1];
                        // With flagTestResult 0 the second entry is left out of the menu, but its
                        // bytes are still stepped over below.
                        if (flagTestResult == 0) {
                           this.menuItems = new String[scriptTempB - 1];
                        } else {
                           this.menuItems = new String[scriptTempB];
                        }

                        int nameOut = 0;

                        for(int k = 0; k < scriptTempB; ++k) {
                           if (flagTestResult != 0 || k != 1) {
                              this.menuItems[nameOut] = this.readUnicode(scriptTracks[track], scriptPositions[track] + 2 + scriptTempA + 1, scriptTracks[track][scriptPositions[track] + 2 + scriptTempA]);
                              ++nameOut;
                           }

                           // Each entry is a length byte and two bytes per character, so the
                           // offset grows by 2L + 1. scriptTempA is a byte and wraps once the strings
                           // pass 127 bytes.
                           scriptTempA = (byte)(scriptTempA + ((scriptTracks[track][scriptPositions[track] + 2 + scriptTempA] << 1) + 1));
                        }

                        menuCursor = 0;
                        menuState = 0;
                        busyFlag = 1;
                        actionCode = 11;
                     } else if (menuState == 12) {
                        scriptTempA = (byte)(scriptTempA + 2);
                        int skip = 0;
                        if (flagTestResult == 0 && menuCursor == 1) {
                           skip = 1;
                        }

                        // A jump table of one byte per entry follows the strings, and the new
                        // position is counted from the end of that table. Example: two entries of
                        // two characters each take 10 bytes, so scriptTempA becomes 12, the table sits
                        // at pc + 12, and the track moves to pc + 14 + offset.
                        scriptPositions[track] = (short)(scriptPositions[track] + scriptTempA + scriptTempB + scriptTracks[track][scriptPositions[track] + scriptTempA + menuCursor + skip]);
                        menuCursor = -1;
                        flagTestResult = -1;
                        resetScriptState();
                     }
                     break;
                  // Skips operand 1 bytes of data and continues.
                  case -39:
                     scriptPositions[track] += 2 + scriptTracks[track][scriptPositions[track] + 1];
                     resetScriptState();
                     break;
                  case -31:
                     if (busyFlag == 0) {
                        scriptTempA = gainCoins(scriptTracks[track][scriptPositions[track] + 2]);
                        busyFlag = 1;
                        actionCode = 11;
                     } else if (blockFlag == 0) {
                        if (scriptTempA == 1) {
                           scriptPositions[track] += scriptTracks[track][scriptPositions[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           actionCode = 0;
                           scriptPositions[track] = 0;
                        }
                     }
                     break;
                  case -30:
                     if (busyFlag == 0) {
                        scriptTempA = receiveItem(scriptTracks[track][scriptPositions[track] + 2], scriptTracks[track][scriptPositions[track] + 3]);
                        busyFlag = 1;
                        actionCode = 11;
                     } else if (blockFlag == 0) {
                        if (scriptTempA == 1) {
                           scriptPositions[track] += scriptTracks[track][scriptPositions[track] + 1] + 2;
                           resetScriptState();
                        } else {
                           actionCode = 0;
                           scriptPositions[track] = 0;
                        }
                     }
                     break;
                  // Sets finished-bit operand 3 of stage operand 2 and forces that script's
                  // counter past its end.
                  case -20:
                     scriptTempA = scriptTracks[track][scriptPositions[track] + 2];
                     scriptTempB = scriptTracks[track][scriptPositions[track] + 3];
                     stageFlags[scriptTempA * 2 + 1] |= (byte)(1 << scriptTempB);
                     stageScriptPositions[scriptTempA][scriptTempB] = 24224;
                     scriptPositions[track] += 4;
                     resetScriptState();
                     break;
                  // Opens the collection summary screen, action 50.
                  case -16:
                     this.menuItems = null;
                     action = 50;
                     scriptPositions[track] += 4;
                     resetScriptState();
                     break;
                  // Opens the storage menu.
                  case -13:
                     clearKeyFlag();
                     this.openStorageMenu();
                     scriptPositions[track] += 3;
                     resetScriptState();
                     break;
                  // Replaces the text of NPC operand 2. The new row keeps the header and name,
                  // then takes a length byte and two bytes per character from the script.
                  case -10:
                     scriptTempB = (byte)(scriptTracks[track][scriptPositions[track] + 2] - 1);
                     byte[] newRow = new byte[7 + mapObjects[scriptTempB][5] * 2 + (scriptTracks[track][scriptPositions[track] + 3] << 1)];

                     int copy;
                     for(copy = 0; copy < 6 + mapObjects[scriptTempB][5] * 2; ++copy) {
                        newRow[copy] = mapObjects[scriptTempB][copy];
                     }

                     int pos = 6 + mapObjects[scriptTempB][5] * 2;

                     for(copy = 0; copy < (scriptTracks[track][scriptPositions[track] + 3] << 1) + 1; ++copy) {
                        newRow[pos] = scriptTracks[track][scriptPositions[track] + 3 + copy];
                        ++pos;
                     }

                     mapObjects[scriptTempB] = null;
                     mapObjects[scriptTempB] = newRow;
                     scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                     resetScriptState();
                     break;
                  case 0:
                     if (busyFlag != 0) {
                        break;
                     }

                     // pc + 1 is the byte length of the (inputDir, step count) pairs starting at
                     // pc + 2. scriptTempA indexes the pair and scriptTempB counts the steps already taken
                     // in it.
                     if (scriptTempA < scriptTracks[track][scriptPositions[track] + 1]) {
                        actionCode = 10;
                        // A new step is issued only once stepTick has reached stepLimit. Until
                        // then actionCode 10 holds.
                        if (stepTick >= stepLimit) {
                           if (scriptTempB < scriptTracks[track][scriptPositions[track] + 2 + scriptTempA + 1]) {
                              ++scriptTempB;
                              inputDir = 0;
                              inputDir = scriptTracks[track][scriptPositions[track] + 2 + scriptTempA];
                              applyDirection();
                              // If the step caused a scene change (actionCode 5), the rest of the
                              // walk is skipped.
                              if (actionCode == 5) {
                                 scriptPositions[track] += scriptTracks[track][scriptPositions[track] + 1] + 2;
                              }
                              break;
                           }

                           scriptTempA = (byte)(scriptTempA + 2);
                           scriptTempB = 0;
                        }
                        break;
                     }

                     scriptPositions[track] += scriptTracks[track][scriptPositions[track] + 1] + 2;
                     resetScriptState();
                     break;
                  // Walks toward tile (operand 2, operand 3) one step at a time along the axis
                  // with more distance. It finishes once standing there with the step done.
                  case 1:
                     if (playerX / 16 == scriptTracks[track][scriptPositions[track] + 2] && playerY / 16 == scriptTracks[track][scriptPositions[track] + 3]) {
                        if (stepTick >= stepLimit) {
                           scriptPositions[track] += 4;
                           resetScriptState();
                        }
                        break;
                     }

                     actionCode = 10;
                     if (stepTick >= stepLimit) {
                        int dx = playerX / 16 - scriptTracks[track][scriptPositions[track] + 2];
                        int dy = playerY / 16 - scriptTracks[track][scriptPositions[track] + 3];
                        if (Math.abs(dx) > Math.abs(dy)) {
                           inputDir = dx > 0 ? (byte)3 : (byte)4;
                        } else {
                           inputDir = dy > 0 ? (byte)1 : (byte)2;
                        }

                        // lastCollision 1 prefers the other axis while it still has distance left. For
                        // example, dx 3 and dy 1 picks 1 instead of 3.
                        if (lastCollision == 1) {
                           if (inputDir != 3 && inputDir != 4) {
                              if (dx > 0) {
                                 inputDir = 3;
                              } else if (dx < 0) {
                                 inputDir = 4;
                              } else if (dy > 0) {
                                 inputDir = 1;
                              } else if (dy < 0) {
                                 inputDir = 2;
                              }
                           } else if (dy > 0) {
                              inputDir = 1;
                           } else if (dy < 0) {
                              inputDir = 2;
                           } else if (dx > 0) {
                              inputDir = 3;
                           } else if (dx < 0) {
                              inputDir = 4;
                           }
                        }

                        applyDirection();
                     }
                     break;
                  // Turns the player to face operand 2.
                  case 2:
                     if (facing != scriptTracks[track][scriptPositions[track] + 2]) {
                        this.turnPlayer(scriptTracks[track][scriptPositions[track] + 2]);
                     }

                     scriptPositions[track] += 3;
                     resetScriptState();
                     break;
                  // Waits until item operand 2 is in the bag.
                  case 3:
                     if (this.findItemSlot(scriptTracks[track][scriptPositions[track] + 2])) {
                        scriptPositions[track] += 3;
                        resetScriptState();
                     }
                     break;
                  case 5:
                     // Tests bit operand 2 in the flag byte of operand 1. flagTestResult keeps the
                     // outcome for a later choice menu or text pair.
                     if ((stageFlags[scriptTracks[track][scriptPositions[track] + 2] * 2 + 1] & 1 << scriptTracks[track][scriptPositions[track] + 3]) != 0) {
                        scriptPositions[track] += 4;
                        runNextOpcode = 1;
                        flagTestResult = 1;
                     } else {
                        flagTestResult = 0;
                        scriptPositions[track] += 4;
                        scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                        resetScriptState();
                     }
                     break;
                  // Waits until the player faces operand 2.
                  case 7:
                     if (facing == scriptTracks[track][scriptPositions[track] + 2]) {
                        scriptPositions[track] += 3;
                        resetScriptState();
                     }
                     break;
                  // Makes NPC operand 2 (1-based) visible.
                  case 9:
                     mapObjects[scriptTracks[track][scriptPositions[track] + 2] - 1][4] = 1;
                     scriptPositions[track] += 3;
                     resetScriptState();
                     break;
                  // Waits for the player on a tile with a given facing.
                  case 11:
                     if (playerX / 16 == scriptTracks[track][scriptPositions[track] + 2] && playerY / 16 == scriptTracks[track][scriptPositions[track] + 3] && facing == scriptTracks[track][scriptPositions[track] + 4]) {
                        scriptPositions[track] += 5;
                        resetScriptState();
                     }
                     break;
                  case 13:
                     // Fires only when lastTrigger differs from the operand. It advances without
                     // continuing, so the next opcode runs on the following frame.
                     if (lastTrigger != scriptTracks[track][scriptPositions[track] + 2]) {
                        lastTrigger = scriptTracks[track][scriptPositions[track] + 2];
                        scriptPositions[track] += 3;
                     }
                     break;
                  case 14:
                     // With the flag set, this skips the following text record and four more
                     // bytes. Otherwise only the four-byte header is passed and lastTrigger is reset.
                     if ((stageFlags[scriptTracks[track][scriptPositions[track] + 2] * 2 + 1] & 1 << scriptTracks[track][scriptPositions[track] + 3]) != 0) {
                        scriptPositions[track] += 4;
                        scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                        scriptPositions[track] += 4;
                        runNextOpcode = 1;
                     } else {
                        scriptPositions[track] += 4;
                        lastTrigger = 0;
                        resetScriptState();
                     }
                     break;
                  case 15:
                     if (playerX / 16 == scriptTracks[track][scriptPositions[track] + 2] && playerY / 16 == scriptTracks[track][scriptPositions[track] + 3] && facing == scriptTracks[track][scriptPositions[track] + 4] && lastTrigger != scriptTracks[track][scriptPositions[track] + 5]) {
                        lastTrigger = scriptTracks[track][scriptPositions[track] + 5];
                        scriptPositions[track] += 6;
                        resetScriptState();
                     }
                     break;
                  // Skips four bytes and resets dialogState.
                  case 16:
                     scriptPositions[track] += 4;
                     resetScriptState();
                     dialogState = -1;
                     break;
                  // Pauses the game loop for operand times 10 milliseconds.
                  case 17:
                     this.setTimer(scriptTracks[track][scriptPositions[track] + 2] * 10);
                     scriptPositions[track] += 3;
                     resetScriptState();
                     break;
                  // Waits until flagA equals operand 2.
                  case 18:
                     if (flagA == scriptTracks[track][scriptPositions[track] + 2]) {
                        scriptPositions[track] += 3;
                        resetScriptState();
                     }
                     break;
                  case 19:
                     actionCode = 5;
                     pendingWarp = 5;
                     warpStage = scriptTracks[track][scriptPositions[track] + 2];
                     // Scene change: warpStage is the target and entryDoor the entry node.
                     // stepTick = stepLimit lets updateFrame act on pendingWarp 5 in this same
                     // call.
                     entryDoor = scriptTracks[track][scriptPositions[track] + 3];
                     stepTick = stepLimit;
                     scriptPositions[track] += 4;
                     resetScriptState();
                     this.repaintNow();
                     break;
                  // Text record: operand 2 is the speaker's NPC number (0 for none) and operand 3
                  // the character count. With flagA 1 it marks the flag and skips the text.
                  // Otherwise the text shows, and the record is passed once actionCode returns to
                  // 0.
                  case 20:
                     if (flagA == 1) {
                        scriptTempA = scriptTracks[track][scriptPositions[track] + 2];
                        scriptTempB = scriptTracks[track][scriptPositions[track] + 3];
                        stageFlags[scriptTempA * 2 + 1] |= (byte)(1 << scriptTempB);
                        stageScriptPositions[scriptTempA][scriptTempB] = 24224;
                        scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                        resetScriptState();
                     } else if (busyFlag == 0) {
                        actionCode = 1;
                        if (scriptTracks[track][scriptPositions[track] + 2] == 0) {
                           this.speakerName = null;
                        } else {
                           this.speakerName = this.readUnicode(mapObjects[scriptTracks[track][scriptPositions[track] + 2] - 1], 6, mapObjects[scriptTracks[track][scriptPositions[track] + 2] - 1][5]);
                           if (this.speakerName.equals("路人")) {
                              this.speakerName = null;
                           }
                        }

                        this.wrapText(this.readUnicode(scriptTracks[track], scriptPositions[track] + 4, scriptTracks[track][scriptPositions[track] + 3]));
                        // textPageStart 0 makes drawScene show the text box. The record is passed
                        // only once actionCode is back to 0.
                        textPageStart = 0;
                        busyFlag = 1;
                        actionCode = 1;
                     } else if (actionCode == 0) {
                        scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                        if (flagTestResult == 1) {
                           scriptPositions[track] += (scriptTracks[track][scriptPositions[track] + 3] << 1) + 4;
                        }

                        this.resetScriptState();
                     }
                     break;
                  // Continues when gold is at least operand times 100. Otherwise a shortage
                  // message shows and the track restarts.
                  case 22:
                     if (gold >= scriptTracks[track][scriptPositions[track] + 2] * 100) {
                        scriptPositions[track] += 3;
                        this.resetScriptState();
                     } else {
                        this.showMessage("金钱不足！按右软键进行购买并有礼包哟。", 0);
                        scriptPositions[track] = 0;
                        actionCode = 0;
                     }
                     break;
                  // Opens the purchase screen on the offer in operand 2.
                  case 24:
                     this.initShop();
                     this.audio.selection = scriptTracks[track][scriptPositions[track] + 2];
                     scriptPositions[track] += 3;
                     this.resetScriptState();
                     action = -13;
                     cursor = 2;
                     this.wrapLines(this.descriptions2, 124);
                     break;
                  case 40:
                     // Heal prompt costing 30 gold (see handleMenuInput), then the item shop. The
                     // prompt is skipped when healChoice is already set or gold is short.
                     if (healChoice == 0 && this.hasGold(30) && actionCode != 16) {
                        actionCode = 16;
                        this.menuItems = new String[]{"回复", "不回复"};
                        menuCursor = 0;
                     } else if (blockFlag == 0 && actionCode == 0) {
                        scriptPositions[track] += 3;
                        this.resetScriptState();
                        this.openShop();
                        if (healChoice == 2) {
                           healChoice = 0;
                        }
                     }
                     break;
                  // Sends the track back to its start and frees map input.
                  case 47:
                     scriptPositions[track] = 0;
                     actionCode = 0;
                     break;
                  case 60:
                     this.movementAllowed = false;
                     // State 3 makes drawSprite hide the sprite on its next draw, which sets
                     // movementAllowed back to true.
                     mapObjects[scriptTracks[track][scriptPositions[track] + 2] - 1][4] = 3;
                     scriptPositions[track] += 3;
                     this.resetScriptState();
                     break;
                  default:
                     break;
               }
            } while(runNextOpcode == 1);
         }
      }

   }

   void updateFrame() {
      // Runs the scripts, then completes a pending scene change, opens NPC dialogue (actionCode 2)
      // or starts a random encounter (actionCode 8) once the step is done, and finally advances
      // walking.
      this.runScript();
      this.loadingFlag = false;
      // After opcode 19 and once the current step is done, actionCode passes 5 and then 6 in this
      // same call, so enterScene runs at once.
      if (pendingWarp == 5 && stepTick >= stepLimit) {
         pendingWarp = 0;
         state = 1;
         actionCode = 5;
         clearKeyFlag();
      }

      if (actionCode == 5 && stepTick >= stepLimit) {
         actionCode = 6;
      }

      if (actionCode == 6) {
         this.enterScene();
      } else {
         if (actionCode == 2) {
            // Visibility state 1 shows the NPC's name; the dialogue text follows the name in the
            // row.
            if (mapObjects[currentNode][4] == 1) {
               this.speakerName = this.readUnicode(mapObjects[currentNode], 6, mapObjects[currentNode][5]);
               if (this.speakerName.equals("路人")) {
                  this.speakerName = null;
               }
            } else {
               this.speakerName = null;
            }

            this.wrapText(this.readUnicode(mapObjects[currentNode], 7 + mapObjects[currentNode][5] * 2, mapObjects[currentNode][6 + mapObjects[currentNode][5] * 2]));
            textPageStart = 0;
            actionCode = 1;
         }

         if (actionCode == 8 && stepTick >= stepLimit) {
            this.setBattleKind(1);
            this.characterData = new byte[1][2];
            this.pickMonster(currentStage, this.characterData[0], playerX, playerY);
            this.enterBattle();
            actionCode = 0;
         }

         this.stepMovement();
      }
   }

   void pickUpItemBall() {
      // Gives count [4] of item [3] from the ball row.
      this.receiveItem(itemBalls[currentNode][3], itemBalls[currentNode][4]);
      // -1 marks the entry as used; drawScene draws only state 1. actionCode 11 is the wait state
      // the two-phase opcodes use.
      itemBalls[currentNode][2] = -1;
      actionCode = 11;
   }

   void hideSprite(int index) {
      mapObjects[index][4] = -1;
      this.movementAllowed = true;
   }

   void drawSprite(int index) {
      // State 3, set by script op 60, hides the sprite now. Kind 8 is anchored at its centre
      // instead of its bottom centre.
      if (mapObjects[index][4] == 3) {
         this.hideSprite(index);
      } else {
         int flags = 1 | 32;
         if (mapObjects[index][2] == 8) {
            flags = 1 | 2;
         }

         this.graphics.drawImage(this.npcImages[mapObjects[index][2]], offsetX + (mapObjects[index][0] << 4) + 8, offsetY + (mapObjects[index][1] << 4) + 16, flags);
      }

   }

   void drawLoadingBar() {
      // 64 pixels at phase 8, so phase 1 draws 8 pixels.
      this.graphics.setColor(8947848);
      this.graphics.fillRoundRect(30, 100, 65, 3, 1, 1);
      this.graphics.setColor(16777215);
      this.graphics.drawLine(31, 101, 31 + (animFrame * 64 >> 3), 101);
   }

   void drawScene(Graphics graphics) {
      if (actionCode == 6) {
         this.drawLoadingBar();
      } else {
         this.fillScreen(0);
         int startX;
         // A non-negative offset means the map starts inside the screen, as when a small map is
         // centred. Otherwise firstVisibleCol skips the columns left of the screen. Tiles are
         // anchored at their bottom centre, hence cell x + 8 and y + 15.
         if (offsetX >= 0) {
            firstVisibleCol = 0;
            startX = offsetX + 8;
         } else {
            firstVisibleCol = (byte)(-offsetX / 16);
            startX = offsetX + firstVisibleCol * 16 + 8;
         }

         int startY;
         if (offsetY >= 0) {
            firstVisibleRow = 0;
            startY = offsetY + 16 - 1;
         } else {
            firstVisibleRow = (byte)(-offsetY / 16);
            startY = offsetY + firstVisibleRow * 16 + 16 - 1;
         }

         int rowY = startY;

         int cellX;
         int col;
         int row;
         // The limits let a partly visible last row and column still be drawn. groundCells and
         // overlayCells are indexed [column][row], and -1 is an empty cell.
         for(row = firstVisibleRow; rowY < 144 && row < mapHeight; ++row) {
            cellX = startX;

            for(col = firstVisibleCol; cellX < 136 && col < mapWidth; ++col) {
               if (groundCells[col][row] != -1) {
                  graphics.drawImage(groundLayer.tileImages[groundCells[col][row]], cellX, rowY, 1 | 32);
               }

               if (overlayCells[col][row] != -1) {
                  graphics.drawImage(overlayLayer.tileImages[overlayCells[col][row]], cellX, rowY, 1 | 32);
               }

               cellX += 16;
            }

            rowY += 16;
         }

         for(row = 0; mapObjects != null && row < mapObjects.length; ++row) {
            if (offsetX + (mapObjects[row][0] << 4) >= -16 && offsetX + (mapObjects[row][0] << 4) < 128 && offsetY + (mapObjects[row][1] << 4) >= -16 && offsetY + (mapObjects[row][1] << 4) < 128 && mapObjects[row][4] > 0) {
               this.drawSprite(row);
            }
         }

         // Item balls are drawn with images[2], which battles and menus drop.
         this.loadEffectImage();
         for(row = 0; itemBalls != null && row < itemBalls.length; ++row) {
            if (itemBalls[row][2] == 1 && offsetX + (itemBalls[row][0] << 4) >= -16 && offsetX + (itemBalls[row][0] << 4) < 128 && offsetY + (itemBalls[row][1] << 4) >= -16 && offsetY + (itemBalls[row][1] << 4) < 128) {
               graphics.drawImage(images[2], offsetX + (itemBalls[row][0] << 4) + 8, offsetY + (itemBalls[row][1] << 4) + 16, 1 | 32);
            }
         }

         if (playerFrames == null) {
            this.loadPlayerFrames();
         }

         if (actorType <= 2) {
            if (facing != 4) {
               graphics.drawImage(playerFrames[currentFrame], offsetX + playerX + 8, offsetY + playerY + 15, 1 | 32);
            } else {
               this.directGraphics = DirectUtils.getDirectGraphics(graphics);
               this.directGraphics.drawImage(playerFrames[currentFrame], offsetX + playerX + 8, offsetY + playerY + 15, 1 | 32, 8192);
            }
         } else {
            graphics.setColor(0);
            graphics.fillArc(offsetX + playerX, offsetY + playerY + 5, 16, 6, 0, 360);
         }

         if (textPageStart >= 0) {
            if (this.speakerName != null) {
               this.drawRoundedBox(0, 72, this.speakerName.length() * 12 + 8, 16, -9023, 8421504, 16617574);
               graphics.setColor(0);
               graphics.drawString(this.speakerName, 3, 73, 20);
            }

            this.drawTextBox(4, 94, 128, 40);
            // Reached only if textPageStart went negative during drawTextBox. actionCode 0 then
            // lets opcode 20 move on.
            if (textPageStart < 0) {
               actionCode = 0;
               this.speakerName = null;
            }
         }

         if (actionCode == 13) {
            this.drawMessage(this.textTable[45] + this.statusText + this.textTable[131]);
            if (menuState == 12) {
               // Choosing entry 0 removes the tile at (targetTileX, targetTileY) and records it in the first
               // free slot; with no free slot it is not recorded.
               if (menuCursor == 0) {
                  this.drawMessage(this.statusText);
                  overlayCells[targetTileX][targetTileY] = -1;

                  for(col = 0; col < removedTiles.length; ++col) {
                     if (removedTiles[col][0] == -1) {
                        removedTiles[col][0] = targetTileX;
                        removedTiles[col][1] = targetTileY;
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
               actionCode = 0;
               currentNode = 0;
            }
         }

         this.updateText();
         if (menuCursor != -1) {
            this.drawMenuBox(32, 128 - this.menuItems.length * 16 >> 1, 16, 16);
            if (actionCode == 16) {
               this.drawMessage("花费30金回复所有怪物体力？");
            }
         }

      }
   }

    void clearTileMarks() {
        for (int i = 0; i < this.removedTiles.length; i++) {
            // Each removedTiles row holds a map x and y; -1 in the first field marks an empty slot.
            if (this.removedTiles[i][0] != -1) {
                this.overlayCells[this.removedTiles[i][0]][this.removedTiles[i][1]] = -1;
            }
        }
    }

    void handleMapKey(int key) {
        // inputDir = -key below turns the arrow codes -1 to -4 into directions 1 to 4, the fire
        // key into 5 and the 5 key into -53, which applyDirection treats as interaction.
        if (actionCode == 16 && menuCursor != -1) {
            handleMenuInput();
        }
        if (actionCode == 10) {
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
        if (actionCode == 11) {
            if (key == -6 || key == 53 || key == -5) {
                blockFlag = 0;
            }
            if (blockFlag == 0) {
                actionCode = 0;
            }
            return;
        }
        if (actionCode == 1) {
            actionCode = 14;
            clearKeyFlag();
        }
        // Input is taken only once the current step has finished (stepTick has reached stepLimit)
        // and the map is idle; presses during a step are dropped.
        if (stepTick >= stepLimit && actionCode == 0) {
            if (key == -6 && actionCode == 0 && busyFlag == 0) {
                initMainMenu();
            }
            if (movementAllowed) {
                inputDir = (byte) (-key);
                applyDirection();
            }
            return;
        }
    }

    void applyDirection() {
        // 5 and -53 examine the tile ahead. A direction key first only turns the player; a second
        // press in the same direction moves.
        switch (inputDir) {
            case -53:
            case 5:
                checkAreaAt(moveVectors[actorType][facing][0] * gridStep, moveVectors[actorType][facing][1] * gridStep);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (facing != inputDir) {
                    turnPlayer(inputDir);
                    break;
                }
                tryMove(moveVectors[actorType][inputDir][0], moveVectors[actorType][inputDir][1]);
                break;
            default:
                break;
        }
    }

    void updateBaseFrame() {
        // facing holds the direction as 1..4, so it is used as an index after subtracting 1.
        baseFrame = animTable[actorType][facing - 1];
        currentFrame = baseFrame;
    }

    void turnPlayer(int dir) {
        // A turn takes two ticks without moving, which also delays the next input.
        facing = (byte) dir;
        updateBaseFrame();
        stepLimit = 2;
        stepTick = 0;
        stepX = 0;
        stepY = 0;
    }

    void stepMovement() {
        // Each tick moves stepX and stepY pixels, clamps to the map, and scrolls the camera only
        // while the player is inside the scroll window. The walk frame comes from walkFrameOffsets
        // for this tick.
        if (stepTick < stepLimit) {
            if (stepX > 0 && playerX >= scrollMinX && playerX < scrollMaxX || stepX < 0 && playerX > scrollMinX && playerX <= scrollMaxX) {
                offsetX -= stepX;
            }

            if (stepY > 0 && playerY >= scrollMinY && playerY < scrollMaxY || stepY < 0 && playerY > scrollMinY && playerY <= scrollMaxY) {
                offsetY -= stepY;
            }

            playerX += stepX;
            playerY += stepY;
            if (playerX < 0) {
                playerX = 0;
            }

            if (playerY < 0) {
                playerY = 0;
            }

            if (playerX + 8 >= mapWidth * 16) {
                playerX = mapWidth * 16 - 16;
            }

            if (playerY + 8 > mapHeight * 16) {
                playerY = mapHeight * 16 - 16;
            }

            if (direction == 0) {
                currentFrame = baseFrame;
                currentFrame += walkFrameOffsets[actorType][stepTick];
                direction = 0;
            } else {
                --direction;
            }

            ++stepTick;
        } else {
            // 100 stays at or above any stepLimit, so handleMapKey keeps seeing the step as finished.
            stepTick = 100;
        }
    }

    byte findTileEntry(byte[][] entries) {
        for (byte k = 0; k < entries.length; k++) {
            // Matches the tile in targetTileX/targetTileY, so callers set those first; only the first matching
            // row is returned.
            if (entries[k][0] == targetTileX && entries[k][1] == targetTileY) {
                return k;
            }
        }
        return -1;
    }

    void prepareItemUsePrompt(int itemType) {
        // currentNode gets the bag slot, or -1 when the item is missing, in which case
        // openUseItemMenu does nothing.
        findItemSlot(itemType);
        statusText = new StringBuffer().append("晶晶").append(textTable[1]).append(this.getItemName(itemType)).toString();
        currentNode = bagSlot;
    }

    /**
     * Offers the use prompt (actionCode 13). drawScene removes the tile when entry 0 is chosen.
     */
    void openUseItemMenu() {
        if (currentNode != -1) {
            actionCode = 13;
            menuItems = new String[]{this.textTable[113], this.textTable[112]};
            menuCursor = 0;
        }

    }

    byte applyTileEffect(int x, int y) {
        // Overlay tile kinds 2 and 3 ask to use item 19 or 20. Other kinds are just returned as
        // the tile's type.
        if (overlayCells[x][y] != -1) {
            byte tileKind = overlayLayer.tileTypes[overlayCells[x][y]];
            switch (tileKind) {
                case 1:
                case 4:
                default:
                    break;
                case 2:
                    prepareItemUsePrompt(19);
                    openUseItemMenu();
                    return 2;
                case 3:
                    prepareItemUsePrompt(20);
                    openUseItemMenu();
                    return 3;
            }
            return tileKind;
        }
        return 0;
    }

    byte checkAreaAt(int dx, int dy) {
        // Examines the tile in front of the player. An NPC starts dialogue and returns 99, an item
        // ball is picked up, and anything else falls to the tile's effect.
        targetTileX = (byte) ((playerX + dx) / 16);
        targetTileY = (byte) ((playerY + dy) / 16);
        if (targetTileX >= 0 && targetTileX < mapWidth && targetTileY >= 0 && targetTileY < mapHeight) {
            byte npcIdx = findTileEntry(mapObjects);
            if (actionCode == 0 && npcIdx != -1 && mapObjects[npcIdx][4] > -1 && busyFlag == 0) {
                actionCode = 2;
                clearKeyFlag();
                currentNode = npcIdx;
                return 99;
            } else {
                byte colorIdx = findTileEntry(itemBalls);
                if (colorIdx != -1 && itemBalls[colorIdx][2] != -1) {
                    currentNode = colorIdx;
                    clearKeyFlag();
                    pickUpItemBall();
                    return 0;
                } else {
                    return this.applyTileEffect(targetTileX, targetTileY);
                }
            }
        } else {
            return 0;
        }
    }

    byte checkCollision(int dx, int dy) {
        // Tests the leading edge: moving right or down checks the pixel 15 past the player's
        // position plus the move. A door wins over NPCs, balls and tiles. 0 means free, other
        // values block, and 4 is the special terrain.
        targetTileX = (byte) (dx >= 0 ? (playerX + 15 + dx) / 16 : (playerX + dx) / 16);
        targetTileY = (byte) (dy >= 0 ? (playerY + 15 + dy) / 16 : (playerY + dy) / 16);
        byte doorIdx = findTileEntry(doorData);
        byte doorResult = doorIdx;
        // Actor type 2 never triggers doors. A door fires when its area matches inputDir, or, for
        // door type 2, only when its area field is 0.
        if (doorIdx != -1 && (inputDir == doorData[doorIdx][2] && doorData[doorIdx][5] != 2 || doorData[doorIdx][5] == 2 && doorData[doorIdx][2] == 0) && actorType != 2) {
            // While currentStage is 8, doors 1 to 4 stay shut until mapObjects[0][4] is -1.
            if (currentStage == 8 && doorIdx >= 1 && doorIdx <= 4) {
                if (mapObjects[0][4] == -1) {
                    actionCode = 5;
                    pendingWarp = actionCode;
                    currentNode = doorIdx;
                } else {
                    this.showMessage("不能开启传送门，除非水神许可。", 0);
                }
            } else {
                actionCode = 5;
                pendingWarp = actionCode;
                currentNode = doorIdx;
            }

            return 0;
        } else {
            byte npcIdx = findTileEntry(mapObjects);
            if (npcIdx != -1) {
                clearKeyFlag();
                if (mapObjects[npcIdx][4] != -1) {
                    if (mapObjects[npcIdx][2] == 8) {
                        return 0;
                    }

                    return 1;
                }

                return 0;
            } else {
                byte colorIdx = this.findTileEntry(itemBalls);
                if (colorIdx != -1) {
                    clearKeyFlag();
                    if (itemBalls[colorIdx][2] == 1) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (overlayCells[targetTileX][targetTileY] != -1) {
                        byte tileKind = overlayLayer.tileTypes[overlayCells[targetTileX][targetTileY]];
                        byte tileResult = this.applyTileEffect(targetTileX, targetTileY);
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

                    if (groundCells[targetTileX][targetTileY] != -1) {
                        byte tileKind = groundLayer.tileTypes[groundCells[targetTileX][targetTileY]];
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

    void countEncounterStep() {
        // Counts steps. After encounterStepLimit steps this either ends the dodge effect
        // (repelActive 1) or starts an encounter (actionCode 8), then restarts the count.
        if (encounterSteps < encounterStepLimit) {
            ++encounterSteps;
        } else {
            if (repelActive == 1) {
                repelActive = 0;
                this.showMessage("躲避怪物效果消失了", 0);
            } else {
                actionCode = 8;
            }

            encounterSteps = 0;
            setEncounterMode(0, 0);
        }

    }

    void tryMove(int dx, int dy) {
        stepX = (byte) dx;
        stepY = (byte) dy;
        // The whole 16-pixel sprite must stay on the map after the step. Otherwise the player
        // stops and only a type 0 or 1 door under the player's own tile, matching inputDir, can
        // fire.
        if (playerX + stepX >= 0 && playerX + stepX + 15 < mapWidth * 16 && playerY + stepY >= 0 && playerY + stepY + 15 < mapHeight * 16) {
            lastCollision = checkCollision(stepX, stepY);
            if (0 == lastCollision) {
                stepLimit = gridStep;
                stepTick = 0;
                if (battleData[currentStage].length > 0 && actorType != 2) {
                    countEncounterStep();
                }
            } else if (lastCollision == 4) {
                if (findItemSlot(16) || actorType == 3) {
                    actorType = 3;
                    gridStep = 4;
                    stepLimit = gridStep;
                    stepTick = 0;
                    if (battleData[currentStage].length > 0 && actorType != 2) {
                        countEncounterStep();
                    }
                }
            } else {
                stepX = 0;
                stepY = 0;
            }
        } else {
            stepX = 0;
            stepY = 0;
            targetTileX = (byte) (playerX / 16);
            targetTileY = (byte) (playerY / 16);
            byte doorIdx = findTileEntry(doorData);
            if (doorIdx != -1 && (doorData[doorIdx][5] == 0 || doorData[doorIdx][5] == 1) && inputDir == doorData[doorIdx][2]) {
                actionCode = 5;
                pendingWarp = actionCode;
                currentNode = doorIdx;
            }
        }
    }

    void drawTextBox(int x, int y, int width, int height) {
        // The box frame is drawn 4 pixels left and 5 up of the text origin, and lines are 15
        // pixels apart.
        drawRoundedBox(x - 4, y - 5, width, height - 1, -9023, 8421504, 16617574);
        this.graphics.setColor(4802889);

        // Reveals one more line per frame (revealedLines) within a page of pageLines lines starting
        // at textPageStart.
        for (byte line = 0; line < revealedLines && line + textPageStart < textBuffers.length; line++) {
            if (textPageStart + pageLines >= textBuffers.length) {
                this.graphics.drawString(textBuffers[textPageStart + line].toString(), x, y + line * 15 + 12, Graphics.LEFT | Graphics.BOTTOM);
                // actionCode 14, set by a key press in actionCode 1, advances the page. On the last page it
                // clears the text instead.
                if (actionCode == 14) {
                    textPageStart = -1;
                    revealedLines = 1;
                    textBuffers = null;
                    break;
                }
            } else {
                this.graphics.drawString(textBuffers[textPageStart + line].toString(), x, y + line * 15 + 12, Graphics.LEFT | Graphics.BOTTOM);
                if (actionCode == 14 && line == pageLines - 1) {
                    revealedLines = 1;
                    textPageStart = (byte) (textPageStart + pageLines);
                    actionCode = 1;
                }
            }
        }

        if (revealedLines < pageLines) {
            ++revealedLines;
        }

    }

    void releaseMaps() {
        // Drops every map object, layer, sprite and script, so loadMapData, loadLevel and
        // loadStageScripts must run before the map is used again.
        mapObjects = null;
        itemBalls = null;
        doorData = null;
        groundCells = null;
        npcImages = null;
        overlayCells = null;
        groundLayer = null;
        overlayLayer = null;
        scriptTracks = null;
    }

    void wrapText(String text) {
        // Fixed ten characters per line; 23 characters give 10, 10 and 3.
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

    byte[] encodeObjectTables() {
        // Encodes the three object tables in the layout readObjectTable reads for a saved stage.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeTable(stream, mapObjects);
        writeTable(stream, itemBalls);
        writeTable(stream, doorData);
        return stream.toByteArray();
    }

    void writeTable(ByteArrayOutputStream stream, byte[][] tables) {
        // Row lengths are written minus 100 to match the +100 that readObjectTable adds for saved
        // stages.
        try {
            stream.write(tables.length);

            for (int t = 0; t < tables.length; t++) {
                stream.write(tables[t].length - 100);
                stream.write(tables[t]);
            }
        } catch (Exception exception) {
        }

    }

    // Each row: a length byte, then that many little-endian shorts.
    short[][] readShortTable() {
        ByteArrayInputStream stream = new ByteArrayInputStream(this.accessRecordStore(3, null, 1));
        short[][] table = new short[stream.read()][];

        for (int row = 0; row < table.length; row++) {
            int count = stream.read();
            if (count != 0) {
                table[row] = new short[count];

                for (int col = 0; col < table[row].length; col++) {
                    table[row][col] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }

        return table;
    }

    byte[] writeShortTable(short[][] table) {
        // Inverse of readShortTable: a row count, then per row a length (0 for null) and
        // little-endian shorts.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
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
        // Offer rows are 32 pixels apart from y 38, and the description of the highlighted offer
        // scrolls below them.
        this.drawHeader();
        int top = 1;
        int rowBase = 16;
        int rowH = 32;
        int rowOffset = 22;
        int zero = 0;
        int one = 1;

        this.drawLabelBox("短信购买", 1, top, 126, 15, 30912, 16777215, Graphics.HCENTER | Graphics.TOP);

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
        // The detail text is wrapped lines for the offer at cursor. The helper's status chooses
        // the footer: -1 idle, 1 sending, 2 failed, 3 succeeded.
        this.drawHeader();
        int top = 1;
        int rowBase = 16;
        int rowH = 32;
        int rowOffset = 22;
        int zero = 0;
        int one = 1;
        int extent = itemText[cursor].length * 12 + 4;

        this.drawRoundedBox(0, rowBase, 128, extent, -9023, 8421504, 16617574);
        String title = menuItems[audio.selection];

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
        // Monster shop list, action -14: five kinds from actorIds at level 7, shown four rows at a
        // time.
        if (action == -55) {
            cursor = anchor;
        }

        action = -14;
        refreshUnits();
        shopMonsters = new Actor[actorIds.length];

        for (int idx = 0; idx < actorIds.length; idx++) {
            shopMonsters[idx] = new Actor(this, actorIds[idx], 7, 1);
        }

        buildMenuLabels();
        visibleRows = 4;
        menuState = 4;
        menuCursor = -1;
    }

    void refreshAvatar() {
        // Portrait for the shop monster at cursor.
        images[0] = null;
        images[0] = buildUnitImage(shopMonsters[cursor].stats[16]);
    }

    boolean hasGold(int cost) {
        return gold >= cost;
    }

    // Splits each text into lines of at most maxWidth pixels; '^' forces a line break.
    void wrapLines(String[] texts, int maxWidth) {
        // Each text gets at most 50 lines. Only lines that received a character or a forced break
        // get a buffer.
        itemText = new StringBuffer[texts.length][];

        for (int t = 0; t < texts.length; t++) {
            int lineIdx = 0;
            StringBuffer[] buffers = new StringBuffer[50];
            int lineWidth = 0;
            char[] chars = texts[t].toCharArray();

            for (int c = 0; c < chars.length; c++) {
                if (chars[c] == '^') {
                    lineWidth = 0;
                    ++lineIdx;
                } else {
                    int charWidth = this.font.charWidth(chars[c]);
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

            ++lineIdx;
            itemText[t] = new StringBuffer[lineIdx];

            for (int c = 0; c < lineIdx; ++c) {
                itemText[t][c] = buffers[c];
            }
        }

    }

    public void setScreen(int mode) {
        // Bit 16 loads party[0]'s portrait and resets the cursor. Mode 1 starts the battle and
        // loads the opponent and ball. 3 loads party[cursor], 4 the viewed unit, and bit 32 the
        // opponent. State stays 2 while loading and becomes 3 when done.
        state = 2;
        if ((mode & 16) == 16) {
            cursor = 0;
            loadActiveImage();
        } else if (mode == 1) {
            initBattle();
            loadNewUnitImage();
            this.loadEffectImage();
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
        // Rebuilds the purchase helper and the four offer labels; the first label includes the
        // coin amount.
        audio = null;
        audio = new Audio(this);
        menuItems = new String[]{new StringBuffer().append("金币").append(coins).toString(), "翻倍经验", "开启关卡", "原地复活"};
    }

    protected void updateIntro() {
        // The logo shows for 22 frames, nothing new is drawn for three, and frame 25 releases the
        // logo and starts loading on screen 10.
        if (introTimer >= 0 && introTimer < 22) {
            fillScreen(16777215);
            this.drawLogo(20, introTimer, 0);
        } else if (introTimer == 25) {
            logoImage = null;
            bgImage = null;
            screen = 10;
        }
        introTimer++;
    }

    protected void drawLogo(int offset, int scaleStep, int fadeMode) {
        // Loads the logo on first use, then draws it centred on black. offset, scaleStep and
        // fadeMode do not change the drawing.
        if (null == logoImage) {
            logoImage = loadImage("/logo0.png");
        }
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        this.graphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

}
