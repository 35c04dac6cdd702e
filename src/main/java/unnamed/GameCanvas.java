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

public final class GameCanvas extends FullCanvas
	implements Runnable
{

	private int tickCount2 = 0;
	boolean dirty2 = false;
	DirectGraphics directGraphics;
	Graphics graphics;
	Font font = Font.getFont(0, 0, 8);
	static Random random = new Random();
	Image image;
	RPGMIDlet midlet;
	public int cursorY;
	private int loadStage;
	private byte mode;
	public static boolean keyHandled;
	public static boolean paused;
	public static int lastKey;
	Sound[] sounds;
	public boolean running;
	final int frameCount2 = 128;
	final int viewHeight = 128;
	int frameCount;
	byte animFrame;
	String[] pendingMessages;
	RecordStore recordStore;
	byte[] itemIds = {
		26, 0, 1, 23, 27, 28, 8, 24, 25, 9, 10, 21, 22
	};
	byte flagA;
	byte action;
	byte subState;
	byte animOffsetX;
	byte menuState;
	byte activeUnit;
	byte flagInit;
	byte cursorIndex;
	byte cursor;
	byte anchor;
	byte flagC;
	byte savedScroll;
	byte bonusMode;
	int delay;
	int expAmount;
	int damageDelta;
	int listOffset;
	byte spriteVelX;
	byte nextAction;
	byte count;
	byte animFrame2;
	short cursorY2;
	byte state;
	int gold;
	public Actor party[];
	public byte partySize;
	public Actor benchUnits[];
	public byte benchCount;
	byte characterData[][];
	public Actor npcs[];
	byte reserveCount;
	byte doorCount;
	Actor attacker;
	Actor defender;
	Actor activeChar;
	Image images[];
	Image bgImages2[];
	String menuItems[];
	String currentText;
	byte dialogScripts[][][];
	byte eventData[];
	byte queue[];
	byte bonusLevel;
	int menuOffset;
	byte menuCursor;
	byte flagBytes[] = {
		0, 0, 0, 0, 0
	};
	byte gravity;
	byte layoutData[][][];
	byte pathData[][];
	byte stageOffsets[] = {
		0, 3, 0, 3, 5, 5, 6, 6, 7
	};
	byte subFrame;
	byte grid[][];
	byte currentSkill;
	byte attackDirection;
	byte lastAction;
	int jumpTarget;
	byte layout[][] = {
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
	byte actionPoints;
	byte scrollRow;
	byte direction2;
	short prices[];
	byte cursorDelay;
	byte bossPhase;
	Actor bossSprite;
	final int maxBytes = 2048;
	byte columnWidth;
	int maxLevel;
	int cycle;
	byte itemKind;
	byte defaultIndex;
	int tickCount;
	byte actionFlag;
	byte blockFlag;
	String bottomMessage;
	byte buffer[];
	String statusText;
	byte maxHp;
	byte dirty;
	byte learnable[];
	byte battleData[][][];
	byte itemTable[][];
	byte mapLayerB[][];
	byte attackTable[][];
	byte imageTable[][];
	byte moveIndex[][];
	String labels[];
	String itemNames[];
	String descriptions[];
	String hints2[];
	String itemNames2[];
	String menuLabels[];
	String hintText[];
	String textTable[];
	String hints[];
	byte dialogState;
	Image portraits[];
	Dialog activeDialog;
	Dialog bottomTiles;
	byte mapWidth;
	byte mapHeight;
	byte chapterIndex;
	byte chapterFlag;
	byte areaData[][];
	byte areaLinks[][];
	byte areaIndex;
	int offsetX;
	int offsetY;
	short armor;
	short scrollMaxX;
	short scrollMinY;
	short scrollMaxY;
	int playerX;
	int playerY;
	byte storedValue;
	byte storedFlag;
	byte health;
	byte armorId;
	byte currentFrame;
	byte actionCode;
	byte resultCode;
	byte experience;
	byte lastAction2;
	byte currentNode;
	byte moveDir;
	byte facing;
	byte direction;
	byte stepLimit;
	byte gridStep;
	byte spawnRate;
	byte dirTable[][] = {
		{
			1, 0, 2, 0
		}, new byte[0], new byte[0], {
			1, 0, 2, 0
		}
	};
	byte animTable[][] = {
		{
			6, 0, 3, 3
		}, new byte[0], new byte[0], {
			6, 0, 3, 3
		}
	};
	Image bgImages[];
	byte actorType;
	byte baseStats[];
	byte extraBytes[];
	byte doorData[][];
	byte colorTable[][];
	byte tileGrid[][];
	byte pendingMode;
	byte actionResult;
	byte cursorCol;
	byte cheatFlag;
	byte moveSpeed;
	byte effectDuration;
	byte caseState;
	int effectCount;
	byte classTable[][];
	short stats[];
	short flagTable[][];
	byte bonusValue;
	byte bonusStep;
	StringBuffer textBuffers[];
	byte eventResult;
	byte autoMode;
	byte confirmFlag;
	byte cachedImageData[][];
	byte hintIndex;
	byte gameStage;
	byte busyFlag;
	String speakerName;
	byte stepCounter;
	byte choiceResult;
	boolean loadingFlag;
	int elapsedTime;
	byte itemSlots[][];
	boolean confirmed;
	byte routes[][][];
	byte moveMode;
	Audio audio;
	byte battleSpeed;
	byte newGameFlag;
	byte currentEvent;
	boolean autoFlag;
	byte itemId;
	short coins;
	byte mapId;
	StringBuffer itemText[][];
	Actor reserves[];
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

	public GameCanvas(RPGMIDlet midlet)
	{
		running = true;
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
		actionPoints = 0;
		scrollRow = -1;
		cursorDelay = 8;
		bossPhase = 0;
		columnWidth = 2;
		maxLevel = 0;
		cycle = 8;
		tickCount = 0;
		buffer = null;
		maxHp = 25;
		battleData = (byte[][][])null;
		dialogState = -1;
		gridStep = 4;
		spawnRate = 100;
		actorType = 0;
		pendingMode = 0;
		cursorCol = 0;
		moveSpeed = 30;
		effectDuration = 4;
		caseState = 0;
		eventResult = -1;
		autoMode = -1;
		cachedImageData = new byte[35][];
		hintIndex = 0;
		gameStage = -2;
		stepCounter = 0;
		choiceResult = -1;
		loadingFlag = false;
		elapsedTime = 0;
		itemSlots = (new byte[][] {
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
		confirmed = true;
		routes = (new byte[][][] {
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
		moveMode = 0;
		audio = null;
		battleSpeed = 1;
		newGameFlag = 0;
		currentEvent = 70;
		autoFlag = false;
		itemId = 0;
		coins = 5000;
		mapId = 0;
		itemText = (StringBuffer[][])null;
		reserves = null;
		// built after coins is set, since the texts include it
		descriptions2 = new String[] {
			(new StringBuffer()).append("\u60A8\u53EA\u9700\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u83B7\u5F97").append(coins).append("\u91D1\uFF0C\u5E76\u83B7\u5F97\u4E24\u9897\u4EF7\u503C600\u91D1\u7684\u8FD8\u9B42\u836F\u4E38\uFF0C\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002").toString(), "\u60A8\u53EA\u9700\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u8BA9\u7EC3\u7EA7\u65F6\u95F4\u5927\u5927\u7F29\u77ED\uFF0C\u6C38\u4E45\u6709\u6548\uFF0C\u53EF\u53E0\u52A0\uFF0C\u8FD8\u6709\u793C\u7269\u8D60\u9001\uFF01\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002", (new StringBuffer()).append("\u60A8\u5DF2\u901A\u8FC72%\u5267\u60C5\uFF0C\u53D1\u9001\u77ED\u4FE1\u80FD\u5C06\u4E4B\u540E\u5730\u56FE\u5168\u6253\u5F00\uFF0C\u5E76\u514D\u8D39\u83B7\u5F97").append(coins - 4000).append("\u6E38\u620F\u5E01\uFF0C\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002").toString(), "\u60A8\u53EA\u9700\u8981\u53D1\u9001\u77ED\u4FE1\u5C31\u80FD\u539F\u5730\u590D\u6D3B\uFF0C\u5E76\u4E14\u6062\u590D\u60A8\u7684\u6240\u6709\u602A\u7269\uFF0C\u53E6\u5916\u8FD8\u8D60\u90012500\u91D1,\u8D44\u8D392\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002"
		};
		introTimer = 0;
		this.midlet = midlet;
	}

	/**
	 * Also allocates the images array, which releaseImages() and tick() index into, so this must
	 * run before either of them.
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

	public final void saveRecords()
	{
		if(recordStore != null)
		{
			accessRecordStore(0, null, 4);
		}
	}

	/**
	 * Main game loop on its own thread. It runs until dirty2 is set, which happens on the Exit
	 * menu entry or when paint() throws. When it stops, the MIDlet is destroyed unless cursorY is
	 * 101.
	 */
	public final void run()
	{
		long timer = 0L;
		try
		{
			do
			{
				if(dirty2)
				{
					break;
				}
				long currentTimeMillis = System.currentTimeMillis();
				switch(cursorY)
				{
				// Loading screen: state 10 runs loadAudio() and loadTables() once, then moves
				// straight to state 11, so they are not repeated.
				case 10: // '\n'
					image = null;
					// Both tables must be ready before state 11 draws or handles keys.
					loadAudio();
					loadTables();
					cursorY = 11;
					tickCount2 = 0;
					break;

				case 30: // '\036'
					tick();
					break;
				}
				repaintNow();
				// The non-short-circuit OR of two booleans. paused is cleared after each call, but
				// keyHandled stays true until keyReleased(), so a held key is handled again on
				// every frame.
				if(keyHandled | paused)
				{
					handleKey();
					paused = false;
				}
				System.gc();
				long elapsed = System.currentTimeMillis() - currentTimeMillis;
				// frameCount forces a single longer sleep for this frame and is then cleared.
				// Otherwise frames are padded to at least 80 ms; a 30 ms frame sleeps 50 ms.
				if(frameCount > 0)
				{
					Thread.sleep(frameCount);
					frameCount = 0;
				} else
				if(elapsed < 80L)
				{
					Thread.sleep(80L - elapsed);
				}
			} while(true);
		}
		catch(Exception exception) { while(lastKey != 48) ; }
		// State 101 leaves the MIDlet alive after the loop ends.
		if(cursorY != 101)
		{
			midlet.destroyApp(true);
		}
	}

	void resetToMenu()
	{
		cursorY = 60;
		loadStage = 0;
		mode = 0;
	}

	/**
	 * A shadow draws black at +1,+1 first and red on top. Without a shadow the text is plain
	 * white.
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
	 * Always 128x128, matching viewHeight; nothing outside that area is cleared.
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

	protected final void paint(Graphics graphics)
	{
		this.graphics = graphics;
		graphics.setFont(font);

		try
		{
			switch(cursorY)
			{
			case 0: // '\0'
				updateIntro();
				break;

			case 10: // '\n'
				graphics.drawImage(image, 64, 64, 1 | 2);
				break;

			case 11: // '\013'
				if(mode == 0)
				{
					if(animFrame < 6)
					{
						drawStripedBar(0, 0, 128, 128, 16, 12, 4, 2, -3232257, 0xc49cff);
						graphics.setFont(Font.getFont(0,0,16));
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
						mode = 1;
						graphics.setColor(239);
						graphics.setFont(font);
						graphics.drawArc(110, 43, 18, 14, 0, 360);
						graphics.drawString("蓝", 120, 44, 17);
						animFrame = 0;
					}
				}
				break;

			case 20: // '\024'
				if(menuCursor >= 0)
				{
					drawMessage((new StringBuffer()).append(textTable[86]).append("记录与购买所得").append(textTable[108]).append(textTable[90]).append(textTable[109]).append(textTable[88]).toString());
					drawMenuBox(32, 32, 16, 16);
				}
				break;

			case 21: // '\025'
				fillScreen(0);
				graphics.setColor(0xffffff);
				graphics.drawString(textTable[16], 123, 126, 8 | 0x20);
				break;

			case 30: // '\036'
				updateScene();
				break;

			case 60: // '<'
				switch(loadStage)
				{
				case 0: // '\0'
					if(mode == 0)
					{
						drawBackground();
						mode = 1;
					}
					drawMenu(35, 13);
					break;

				case 3: // '\003'
					fillScreen(0);
					if(eventResult >= 0)
					{
						drawTextBox(4, 0, 128, 134);
					}
					if(eventResult == 0)
					{
						drawSoftKeys("下一页", "返回");
						break;
					}
					drawSoftKeys("上一页", "返回");
					break;

				case 4: // '\004'
					if(mode == 0)
					{
						mode = 1;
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

			case 61: // '='
				if(mode == 0)
				{
					drawBackground();
					mode = 1;
				}
				drawMessage("存储空间不够，请释放一些空间。");
				break;

			default:
				break;
			}
		}
		catch(Exception exception)
		{
			// Any drawing failure stops the game loop on its next iteration and so ends the
			// MIDlet.
			dirty2 = true;
		}
	}

	/**
	 * Leaving the foreground during play switches to state 100 and swaps in the pause menu. The
	 * previous menu is kept in pendingMessages and the action in tickCount2. When action is
	 * already 98, nothing is swapped, so the earlier saved menu stays.
	 */
	protected void hideNotify()
	{
		keyHandled = false;
		if(cursorY == 30)
		{
			cursorY = 100;
			if(action != 98)
			{
				String pauseItems[] = {
					"游戏暂停"
				};
				pendingMessages = menuItems;
				menuItems = pauseItems;
				tickCount2 = action;
			}
		}
	}

	protected void showNotify()
	{
		// Returning from state 100 resumes play with action 98. This is the same value
		// hideNotify() checks to avoid saving the pause menu over the real one.
		if(cursorY == 100)
		{
			cursorY = 30;
			action = 98;
		} else
		{
			mode = 0;
		}
	}

	protected final void keyPressed(int key)
	{
		// Digit keys 2, 8, 4 and 6 are rewritten to the negative arrow codes, so every handler
		// only needs to test -1 to -4.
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
		keyHandled = true;
		paused = true;
		lastKey = key;
	}

	void toggleSound()
	{
		running = !running;
	}

	private final void handleKey()
	{
		switch(cursorY)
		{
		case 11: // '\013'
			clearKeyFlag();
			returnToMenu();
			image = null;
			break;
		case 20: // '\024'
			handleMenuKey(lastKey, false);
			break;
		case 30: // '\036'
			handleKey2(lastKey);
			break;
		case 60: // '<'
			switch(loadStage)
			{
			case 0: // '\0'
				// Selection is accepted from key 5 (53) or from soft key codes -6 or -5.
				if(lastKey == -6 || lastKey == 53 || lastKey == -5)
				{
					switch(cursor)
					{
					case 0: // '\0'
						// Each option goes ahead only when accessRecordStore(0, null, 5) returns
						// null.
						if(accessRecordStore(0, null, 5) == null)
						{
							cursorY = 21;
							repaintNow();
							startNewGame();
						}
						break;

					case 1: // '\001'
						if(accessRecordStore(0, null, 5) == null)
						{
							cursorY = 20;
							String loadItems[] = {
								textTable[112], textTable[113]
							};
							menuItems = loadItems;
							menuCursor = 0;
						}
						repaintNow();
						break;
					case 2: // '\002'
						toggleSound();
						break;
					case 3: // '\003'
						loadStage = 3;
						initIntro();
						break;

					case 4: // '\004'
						loadStage = 4;
						mode = 0;
						break;

					case 5: // '\005'
						// Exit: setting dirty2 ends run(), and run() then calls destroyApp.
						dirty2 = true;
						break;
					}
				} else
				{
					navigate(0, menuItems.length, 1, 0, 0);
				}
				clearKeyFlag();
				break;

			case 3: // '\003'
				if(lastKey == -6 || lastKey == 53 || lastKey == -5)
				{
					// Select toggles eventResult between 0 and bonusLevel. paint() shows the
					// matching soft-key label for each page.
					if(eventResult == 0)
					{
						eventResult += bonusLevel;
						confirmFlag = 1;
					} else
					{
						confirmFlag = 1;
						eventResult = 0;
					}
					clearKeyFlag();
				} else
				if(lastKey == -7)
				{
					clearKeyFlag();
					textBuffers = null;
					eventResult = -1;
					confirmFlag = 1;
					// returnToMenu() resets cursor to 0, so it is set again afterwards to keep the
					// highlight on the entry just left.
					returnToMenu();
					actionCode = 14;
					cursor = 3;
				}
				break;
			case 4: // '\004'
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
		case 61: // '='
			resetToMenu();
			clearKeyFlag();
			break;
		}
	}

	protected final void keyReleased(int key)
	{
		keyHandled = false;
	}

	/**
	 * Returns null on any failure, so callers must check the result before drawing it.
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

	/**
	 * The box extends 15 px past x on each side. The label is centred on x + w/2 at y - 2.
	 * drawMenu uses h = 15 with a 17 px row pitch, leaving a 2 px gap between rows.
	 */
	public void drawDimButton(int x, int y, int w, int h, String symbol)
	{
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

	/**
	 * Tiles the 128x128 screen with 8x8 cells of 16 px, each holding a diamond with points (0,8),
	 * (8,0), (16,8) and (8,16). The colour is ARGB with full alpha, as DirectGraphics expects.
	 */
	public void drawBackground()
	{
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
				// Undo the translate so the next cell is offset from the origin rather than added
				// to the previous one.
				graphics.translate(x * -16, y * -16);
			}
		}
	}

	Sound loadSound(int resourceId)
	{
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
	 * index is 1-based: playSound(1) plays sounds[0]. The running flag is the sound on/off toggle,
	 * not a thread flag.
	 */
	void playSound(int index)
	{
		if(running)
		{
			sounds[index - 1].play(1);
		}
	}

	/**
	 * Masking clears the sign bit, so the result lies in [0, n). For example, -7 & 0x7fffffff =
	 * 2147483641, and % 10 gives 1. n must be positive, because n = 0 throws ArithmeticException.
	 */
	static int randomBelow(int n)
	{
		return (random.nextInt() & 0x7fffffff) % n;
	}

	void loadData()
	{
		byte data[] = readDataChunk(1);
		menuOffset = 0;
		textTable = readStringArray(data);
	}

	/**
	 * The six entries line up with cursor cases 0 to 5 in handleKey(). Reordering them changes
	 * which action each row triggers.
	 */
	void returnToMenu()
	{
		resetToMenu();
		String items[] = {
			textTable[102], textTable[103], textTable[104], textTable[105], textTable[106], textTable[107]
		};
		menuItems = items;
		releaseImages();
		party = null;
		npcs = null;
		activeChar = null;
		cursor = 0;
	}

	void releaseImages()
	{
		releaseMaps();
		images[0] = null;
		images[1] = null;
		clearTables();
	}

	void saveAndExit()
	{
		accessRecordStore(0, null, 3);
		startNewGame();
	}

	/**
	 * Maps are released and the garbage collector run before images and game data are loaded,
	 * which keeps peak heap use lower. gameStage and spawnRate return to their constructor values.
	 */
	void startNewGame()
	{
		releaseMaps();
		stepCounter = 0;
		actionCode = 0;
		resultCode = 0;
		experience = 0;
		lastAction2 = 0;
		currentNode = -1;
		gameStage = -2;
		spawnRate = 100;
		System.gc();
		loadAllImages();
		loadGame();
		resetState();
		bonusLevel = 2;
		loadTables();
		System.gc();
		dirty = 3;
	}

	void restartLevel()
	{
		saveState();
		saveParty(0);
		saveParty(1);
		savePositions();
	}

	public void tick()
	{
		switch(action)
		{
		case -70: 
			if(state == 1)
			{
				setScreen(subState);
			}
			if(subState != 0)
			{
				checkTradeMenu();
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
			if(state == 1 && doorCount > 0)
			{
				setScreen(4);
			}
			break;

		// Deliberately falls through: after the screen switch, case -14 also runs.
		case -35: 
			if(state == 1 && partySize > 0)
			{
				setScreen(3);
			}
			// falls through
		case -14: 
			// state is 2 only while the avatar is refreshed, then becomes 3, so this block runs
			// once per entry with state 1.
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
			if(animFrame >= 100)
			{
				resetSelection();
				resetBattle();
			}
			break;

		case -11: 
			if(animFrame >= 4)
			{
				resetState();
			}
			break;

		case -10: 
			updateFrame();
			break;

		case 100:
			if(animFrame == 1)
			{
				restartLevel();
				animFrame = 0;
				resetState();
			}
			break;
		}
	}

	void drawMenu(int x, int y)
	{
		for(int row = 0; row < menuItems.length; row++)
		{
			if(row != cursor)
			{
				drawDimButton(x, y + 17 * row, 57, 15, menuItems[row]);
			} else
			{
				drawButton(x, y + 17 * row, 57, 15, menuItems[row]);
			}
			// Only the entry whose text equals textTable[104] shows the current sound setting,
			// either textTable[110] or textTable[111].
			if(menuItems[row].equals(textTable[104]))
			{
				graphics.setColor(0xffffff);
				if(running)
				{
					graphics.drawString(textTable[110], x + 57 - 15, (y + 17 * row + 3) - 5, 16 + 4 );
				} else
				{
					graphics.drawString(textTable[111], x + 57 - 15, (y + 17 * row + 3) - 5, 16 + 4 );
				}
			}
		}
	}

}
