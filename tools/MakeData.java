/*
 * Writes the game's data files: src/main/resources/2.dat, p.png and logo0.png.
 * Run from the project root: java tools/MakeData.java
 * The output depends on nothing but this file (no clock, no hash order, PNGs deflated as stored
 * blocks), so the committed files are its output byte for byte. The art is blank placeholders.
 *
 * The world (tiles x,y; NPC numbers are the 1-based ones scripts use):
 *   Stage 0, town, 8x8, no wild monsters. A new game starts at (6,4) facing down; track 0
 *     walks the player to (3,2) under the professor and he speaks.
 *     NPC 1 professor (3,1): starter gift, given once (track 1 ends after it): monster 0 at
 *           level 7, 5 balls (item 8), 3 potions (item 0), 500 gold.
 *     NPC 2 guard (6,2): blocks the door; hidden (op 60) when track 1 has ended, and
 *     NPC 3 guard (6,1) is shown (op 9) in his place.
 *     NPC 4 nurse (1,1): heal for 30 gold, then the item shop (op 40).
 *     NPC 5 PC (1,3): the box menu (op -13).   NPC 6 scholar (1,5): status screen (op -16).
 *     NPC 7 merchant (1,6): SMS shop, entry 2 (op 24).
 *     Item ball (4,6): 2 potions.   Door 0 (7,2), walking right: to stage 1, door 0.
 *   Stage 1, route, 14x9, wild monsters everywhere (grass x2..6,y1..3 has its own list).
 *     Door 0 (0,4), walking left: back to the town's door 0.
 *     NPC 1 trainer (5,5): battle (op -50), then 200 gold and the axe (item 19).
 *     NPC 2 fisherman (3,7): choice (op -40): swim ring (item 16); a boat back to town for
 *           100 gold (only once the trainer is beaten); goodbye.
 *     Water x=9, y1..7 (kind 4), crossed with item 16, to the island x10..12.
 *     Tree (7,6) (overlay kind 2, item 19) shuts in the ball (7,7): the hammer (item 20).
 *     Rock (11,2) (overlay kind 3, item 20) shuts in the ball (11,1): revive pill (item 27).
 *     Hidden item (12,7): a repel (item 21).
 * Fixed item ids: 0/1/23 heal 20/50/80, 8/24/25 balls, 9 move uses, 10 held heal, 16 swim ring,
 * 19 axe, 20 hammer, 21/22 repels, 26 heal all, 27 revive pill, 28 discount card.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class MakeData {

	// ---- bytes -------------------------------------------------------------------------------

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		// The cast keeps only the low 8 bits, so -40 and 216 write the same byte.
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return o.toByteArray();
	}

	static byte[] u16(int n) {
		// Read back as a signed short, so 32768 would come out negative.
		if (n > 32767) throw new IllegalStateException("chunk too long: " + n);
		// Big-endian: high byte first.
		return b(n >> 8, n);
	}

	/** [L][L UTF-16BE chars], as readUnicode reads it. */
	static byte[] str(String s) {
		// 62 keeps say's operand count, 2 + 2 * 62 = 126, within a signed byte; 63 would give 128.
		if (s.length() > 62) throw new IllegalStateException("text too long: " + s);
		// Two bytes per char, so the length byte counts chars, not bytes.
		return cat(b(s.length()), s.getBytes(StandardCharsets.UTF_16BE));
	}

	/** readStringArray: [count - 100] then the strings. */
	static byte[] strings(String... s) {
		byte[][] parts = new byte[s.length + 1][];
		// Biased by 100: eight strings write -92, and none writes -100.
		parts[0] = b(s.length - 100);
		for (int i = 0; i < s.length; i++) parts[i + 1] = str(s[i]);
		return cat(parts);
	}

	/** readByteTable: [rows - 100], per row [length - 100][bytes]. */
	static byte[] table(int[]... rows) {
		byte[][] parts = new byte[rows.length + 1][];
		parts[0] = b(rows.length - 100);
		// Row lengths are biased too; the row's bytes are not.
		for (int i = 0; i < rows.length; i++) parts[i + 1] = cat(b(rows[i].length - 100), b(rows[i]));
		return cat(parts);
	}

	/** readObjectTable on resource data: [rows], per row [length][bytes], no bias. */
	static byte[] objects(byte[]... rows) {
		byte[][] parts = new byte[rows.length + 1][];
		parts[0] = b(rows.length);
		// npc() keeps each row under 128 bytes, so this length stays a positive signed byte.
		for (int i = 0; i < rows.length; i++) parts[i + 1] = cat(b(rows[i].length), rows[i]);
		return cat(parts);
	}

	/** readResource container (2.dat, p.png): a header byte, then [s16 length][bytes] per chunk. */
	static byte[] container(byte[]... chunks) {
		byte[][] parts = new byte[chunks.length + 1][];
		parts[0] = b(0);
		for (int i = 0; i < chunks.length; i++) parts[i + 1] = cat(u16(chunks[i].length), chunks[i]);
		return cat(parts);
	}

	/** getChunk entries (one per stage, or per palette): a header byte, [u16 length][bytes] each. */
	static byte[] perStage(byte[]... entries) {
		return container(entries);
	}

	// ---- scripts (chunk 4): every op is [code][n][n operand bytes], except 47 and -40 ------

	static byte[] op(int code, int... args) {
		// n is the operand count; each operand is cut to a byte.
		return cat(b(code, args.length), b(args));
	}

	static final int RESTART = 47;

	/** Op 20: [20][n][speaker NPC, 0 none][L][text]. */
	static byte[] say(int npc, String text) {
		// n counts the speaker byte, the length byte and two bytes per char: "你好" gives 6.
		return cat(b(20, 2 + 2 * text.length(), npc), str(text));
	}

	/** Op -10: NPC npc's own text becomes text. */
	static byte[] retext(int npc, String text) {
		return cat(b(-10, 2 + 2 * text.length(), npc), str(text));
	}

	/** Op -40: [-40][N][N strings][N jumps], each jump counted from the end of the jump table,
	 * then the branches back to back. */
	static byte[] choice(String[] options, byte[]... branches) {
		byte[][] parts = new byte[options.length + 3][];
		// No length follows the code: N is the number of options.
		parts[0] = b(-40, options.length);
		for (int i = 0; i < options.length; i++) parts[i + 1] = str(options[i]);
		byte[] jumps = new byte[options.length];
		int at = 0;
		for (int i = 0; i < options.length; i++) {
			// Each jump is the sum of the earlier branches' lengths: branches of 5, 9 and 1 bytes
			// give 0, 5 and 14.
			jumps[i] = (byte) at;
			at += branches[i].length;
		}
		parts[options.length + 1] = jumps;
		parts[options.length + 2] = cat(branches);
		return cat(parts);
	}

	/** A stage's scripts: [T][s16 length][bytes] per track. */
	static byte[] tracks(byte[]... t) {
		byte[][] parts = new byte[t.length + 1][];
		// T is one byte; each track's length is capped at 32767, as in container.
		parts[0] = b(t.length);
		for (int i = 0; i < t.length; i++) parts[i + 1] = cat(u16(t[i].length), t[i]);
		return cat(parts);
	}

	// ---- stage objects (chunk 0) -------------------------------------------------------------

	/** [x][y][sprite][0][state][N][name][M][text]. */
	static byte[] npc(int x, int y, int sprite, int state, String name, String text) {
		// The fourth byte is always 0.
		byte[] row = cat(b(x, y, sprite, 0, state), str(name), str(text));
		if (row.length > 127) throw new IllegalStateException("NPC row too long: " + name);
		return row;
	}

	// ---- maps (chunk 7) ----------------------------------------------------------------------

	// Ground tiles: floor, wall, grass, water; each from its own one-colour sheet (p.png 0..3).
	static final byte[] GROUND_TILES = cat(b(4), b(0, 1, 0, 4), b(0, 1, 2, 3), b(0, 0, 0, 0), b(0, 0, 0, 0));
	// Overlay tiles: tree (kind 2, item 19) and rock (kind 3, item 20), sheets 7 and 8.
	static final byte[] OVERLAY_TILES = cat(b(2), b(2, 3), b(7, 8), b(0, 0), b(0, 0));

	/** [w][h], the ground layer then the overlay, cells column by column. Map characters:
	 * '.' floor, '#' wall, 'g' grass, '~' water, 't' tree and 'r' rock on floor. */
	static byte[] map(String... rows) {
		// Every row must be as long as the first; a shorter one throws on charAt.
		int w = rows[0].length(), h = rows.length;
		byte[] ground = new byte[w * h], overlay = new byte[w * h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Cells go column by column: in the 8x8 town, tile (7,2) is at 7 * 8 + 2 = 58.
				char c = rows[y].charAt(x);
				// Trees and rocks stand on floor; an unknown character gives -1 and fails below.
				ground[x * h + y] = (byte) ".#g~".indexOf(c == 't' || c == 'r' ? '.' : c);
				// -1 is no overlay; 0 and 1 are OVERLAY_TILES' tree and rock.
				overlay[x * h + y] = (byte) (c == 't' ? 0 : c == 'r' ? 1 : -1);
				if (ground[x * h + y] < 0) throw new IllegalStateException("map character " + c);
			}
		}
		return cat(b(w, h), GROUND_TILES, ground, OVERLAY_TILES, overlay);
	}

	// ---- PNG ---------------------------------------------------------------------------------

	static byte[] pngChunk(String type, byte[] data) {
		byte[] td = cat(type.getBytes(StandardCharsets.US_ASCII), data);
		CRC32 crc = new CRC32();
		crc.update(td);
		long c = crc.getValue();
		// A PNG chunk: the big-endian data length, the type and data, then the CRC-32 of type and
		// data.
		return cat(b(data.length >> 24, data.length >> 16, data.length >> 8, data.length), td,
			b((int) (c >> 24), (int) (c >> 16), (int) (c >> 8), (int) c));
	}

	static byte[] rgb(int... colours) {
		byte[] r = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; i++) {
			r[3 * i] = (byte) (colours[i] >> 16);
			r[3 * i + 1] = (byte) (colours[i] >> 8);
			r[3 * i + 2] = (byte) colours[i];
		}
		return r;
	}

	/** An indexed 8-bit PNG, every pixel colour 0; the PLTE chunk directly follows IHDR. */
	static byte[] png(int w, int h, int... palette) {
		// Each row is w + 1 bytes, with the filter byte first.
		byte[] raw = new byte[(w + 1) * h]; // each row: filter 0, then w zeros
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// zlib header: deflate with a 32K window; 0x7801 is 30721 = 31 * 991, as the check bits
		// require.
		z.writeBytes(b(0x78, 0x01));
		// A stored block holds at most 65535 bytes; at == 0 still writes one empty final block
		// when raw is empty.
		for (int at = 0; at < raw.length || at == 0; at += 65535) {
			int n = Math.min(65535, raw.length - at);
			// The first byte is 1 only on the last block (BFINAL, type stored); then LEN and its
			// complement NLEN, little-endian.
			z.writeBytes(b(at + n == raw.length ? 1 : 0, n, n >> 8, ~n, ~n >> 8));
			z.write(raw, at, n);
		}
		Adler32 adler = new Adler32();
		adler.update(raw);
		long a = adler.getValue();
		// The Adler-32 of the raw bytes ends the zlib stream, big-endian.
		z.writeBytes(b((int) (a >> 24), (int) (a >> 16), (int) (a >> 8), (int) a));
		// IHDR: bit depth 8, colour type 3 (indexed), then default compression and filter, and no
		// interlace.
		return cat(b(0x89, 'P', 'N', 'G', 13, 10, 26, 10),
			pngChunk("IHDR", b(w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, 3, 0, 0, 0)),
			pngChunk("PLTE", rgb(palette)), pngChunk("IDAT", z.toByteArray()), pngChunk("IEND", new byte[0]));
	}

	/** The 20 colours of p.png 5 with colour 0 replaced. */
	static int[] monsterColours(int first) {
		int[] c = new int[20];
		// Greys: entry 3 is 0x303030, and entries 16..19 repeat 0..3.
		for (int i = 0; i < 20; i++) c[i] = 0x101010 * (i % 16);
		c[0] = first;
		return c;
	}

	/** A chunk 6 palette: "PLTE", 60 bytes of colour, and their CRC, as PNG bytes 37..104. */
	static byte[] palette(int first) {
		byte[] chunk = pngChunk("PLTE", rgb(monsterColours(first)));
		byte[] r = new byte[68];
		// Skips the 4-byte length: type 4 + colours 60 + CRC 4 = 68 bytes. After the 8-byte
		// signature and the 25-byte IHDR, the PLTE's type starts at byte 37, and these bytes end
		// at 104.
		System.arraycopy(chunk, 4, r, 0, 68);
		return r;
	}

	// ---- the game's content -------------------------------------------------------------------

	// Elements 0..7. The code's type pairs make 0>1>4>2>3>0 strong (each resisted the other way
	// round the 5-cycle) and 5, 6 strong against each other.
	static final String[] ELEMENTS = {"金", "木", "水", "火", "土", "光", "暗", "无"};

	// Moves: id = tier * 8 + element; tier t opens at slot t (levels 0, 8, 20, 36).
	static final String[][] MOVE_NAMES = {
		{"金针", "藤条", "水弹", "火苗", "扬沙", "微光", "黑影", "冲撞"},
		{"钢刃", "叶刃", "水柱", "火团", "石块", "光球", "暗牙", "拍打"},
		{"铁拳", "树根缠", "漩涡击", "烈焰冲", "裂地", "光之矛", "夜幕", "猛扑"},
		{"千刃", "森之怒", "巨浪", "焚天", "山崩", "日冕", "深渊", "全力撞"}};
	/**
	 * A move's text is its element's name, then its tier's: move 11 (tier 1, element 3) reads
	 * "火属性的中等攻击".
	 */
	static final String[] TIER_TEXT = {"属性的轻攻击", "属性的中等攻击", "属性的重攻击", "属性的必杀技"};
	/**
	 * Per tier: move 11 has power 18 and 20 uses.
	 */
	static final int[] POWER = {10, 18, 28, 40}, USES = {30, 20, 12, 6};

	static final String[] MONSTERS = {
		"芽芽兽", "火苗狐", "泡泡鱼", "灰尾鼠", "圆石怪", "铁甲虫", "夜翼蝠", "萤火虫", "跳跳兔", "泥泥蛙",
		"铃铛鸟", "刺刺球", "熔岩蜥", "沙沙蝎", "银针蜂", "影子猫", "云朵羊", "冰晶灵", "花仙子", "炭炭熊",
		"月光狼", "岩甲龟", "钢牙鲨", "幽灵灯", "大力猿", "金鬃狮", "青木麟", "沧海龙", "赤焰凤", "玄岩龟"};
	static final int[] ELEMENT = {
		1, 3, 2, 7, 4, 0, 6, 5, 7, 2, 5, 1, 3, 4, 0, 6, 7, 2, 1, 3, 5, 4, 0, 6, 7, 0, 1, 2, 3, 4};
	// Blurbs of the five monsters the PC sells (kinds 25..29).
	static final String[] BLURBS = {
		"金鬃狮：守护矿山的百兽之王。售价2000金钱", "青木麟：只在古老森林深处出现。售价2000金钱",
		"沧海龙：能掀起巨浪的海中霸主。售价2000金钱", "赤焰凤：浴火重生的神鸟。售价2000金钱",
		"玄岩龟：背着一座小山的长寿龟。售价2000金钱"};

	// Items; what the code does with each id is in the header above. 2..7, 11..15, 17 and 18 do
	// nothing in the code and nothing gives them.
	static final String[] ITEMS = {
		"伤药", "好伤药", "红果", "蓝果", "黄果", "绿果", "紫果", "白果", "捕兽球", "技能药",
		"回复铃", "力量带", "守护符", "疾风羽", "幸运币", "旧地图", "游泳圈", "钓竿", "手电筒", "斧头",
		"铁锤", "驱兽香", "强驱兽香", "特效药", "高级球", "必中球", "急救箱", "还魂药丸", "打折卡"};
	static final String[] ITEM_TEXTS = {
		"恢复怪物20点体力", "恢复怪物50点体力", "暂时没有用处", "暂时没有用处", "暂时没有用处",
		"暂时没有用处", "暂时没有用处", "暂时没有用处", "投向野生怪物将其收服，不太容易成功",
		"怪物所有技能的使用次数恢复10", "携带后每回合恢复20点体力", "一条普通的腰带", "一个普通的护身符",
		"一根漂亮的羽毛", "一枚旧硬币", "一张旧地图", "有了它就能在水上前进", "一根旧钓竿",
		"一支手电筒", "能砍倒挡路的小树", "能敲碎挡路的岩石", "30步内不会遇到野生怪物",
		"60步内不会遇到野生怪物", "恢复怪物80点体力", "比捕兽球容易成功", "一定能收服野生怪物",
		"恢复全部怪物的体力，战斗中不能用", "全灭时原地复活并恢复所有怪物", "商店价格打七折，可以叠加"};

	/**
	 * Only stage 1 has battle data: the count 2 - 100 is two stages, biased, and stage 0's table
	 * is empty. The tables are written in the order they are read, so moving one shifts every
	 * later one.
	 */
	static byte[] globalTables() {
		// 1. battleData: stage 0 has none; stage 1: grass, then the whole map.
		byte[] battle = cat(b(2 - 100), table(), table(
			new int[] {2, 6, 1, 3, 0, 13, 0, 8},
			new int[] {40, 75, 99}, new int[] {10, 15, 5}, new int[] {2, 2, 2},
			new int[] {40, 80, 99}, new int[] {3, 8, 20}, new int[] {2, 2, 3}));
		// 2. movePool (learnsets): slot 0 the tier-0 move of an element; slots 1..3 pairs.
		int[][] learn = new int[4][];
		learn[0] = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
		for (int s = 1; s < 4; s++) {
			learn[s] = new int[16];
			for (int e = 0; e < 8; e++) {
				learn[s][2 * e] = s * 8 + e;
				// The pair is the slot's move of the kind's element, then that of element 7, or of
				// element 5 for element 7 itself: slot 1 with element 3 gives 11 and 15; with
				// element 7 it gives 15 and 13.
				learn[s][2 * e + 1] = s * 8 + (e == 7 ? 5 : 7);
			}
		}
		// 3. kindBaseStats: Actor stats [18..29] at level 1 per kind: max HP - 100, speed - 100,
		// experience given, element, bonus per element 0..6, general bonus (also element 7's).
		// 6. moveIndex: each slot's pair is the kind's element.
		int[][] kinds = new int[30][], moveIndex = new int[30][];
		for (int k = 0; k < 30; k++) {
			int e = ELEMENT[k];
			boolean rare = k >= 25;
			kinds[k] = new int[12];
			// Biased by 100: the starter's 22 is written as -78.
			kinds[k][0] = (rare ? 28 : k == 0 ? 22 : 20) - 100;
			kinds[k][1] = (rare ? 14 : k == 0 ? 11 : 10) - 100;
			kinds[k][2] = rare ? 30 : 26;
			kinds[k][3] = e;
			// Element 7 puts its 2 at index 11, the general bonus; kinds 25..29 are elements 0..4,
			// so the +1 below never meets it.
			kinds[k][4 + e] = 2;
			if (rare) kinds[k][11] += 1;
			moveIndex[k] = new int[] {e, 0, 0, e, 0, 0, e, 0, 0, e, 0, 0};
		}
		// 4. attackTable: power, uses, unused, element. 8. pathData: the effect of each move.
		int[][] attacks = new int[32][], paths = new int[32][];
		String[] moveNames = new String[32], moveTexts = new String[32];
		int[][] pathByTier = {{0, 5, 1, 0, 12}, {0, 0, 2, 3, 12}, {1, 3, 3, 3, 14}, {1, 2, 3, 4, 16}};
		for (int t = 0; t < 4; t++) {
			for (int e = 0; e < 8; e++) {
				attacks[t * 8 + e] = new int[] {POWER[t], USES[t], 0, e};
				// Element 7's moves have no effect path.
				paths[t * 8 + e] = e == 7 ? new int[0] : pathByTier[t];
				moveNames[t * 8 + e] = MOVE_NAMES[t][e];
				moveTexts[t * 8 + e] = ELEMENTS[e] + TIER_TEXT[t];
			}
		}
		// 5. imageTable: monster crops {w, h, x - 100, y} of p.png 5 (rows 0..4) and 6 (5..9),
		// then the eight effect frames {w, h, x, y} of p.png 11.
		int[][] crops = new int[18][];
		// x is written minus 100 and restarts at 0 for rows 5..9, which lie on p.png 6: row 7 is
		// at 64, written as -36.
		for (int r = 0; r < 10; r++) crops[r] = new int[] {32, 32, 32 * (r % 5) - 100, 0};
		// Unbiased: frame 7 is at x 112, inside p.png 11's 128 pixels.
		for (int f = 0; f < 8; f++) crops[10 + f] = new int[] {16, 16, 16 * f, 0};
		// 9. layoutData: motion codes, transforms, x starts then y starts.
		byte[] layouts = cat(b(2 - 100),
			table(new int[] {9}, new int[] {0}, new int[] {0, -8}),
			table(new int[] {-12}, new int[] {0}, new int[] {-30, -30}));
		String[] stageNames = {"新芽镇", "一号道路"};
		return cat(battle, table(learn), table(kinds), table(attacks), table(crops), table(moveIndex),
			strings(moveTexts), strings(moveNames), strings(ELEMENTS), strings(MONSTERS),
			strings(ITEM_TEXTS), strings(ITEMS), table(paths), layouts,
			// 10. two string arrays the code reads past: left empty.
			strings(), strings(),
			strings(BLURBS), strings(stageNames));
	}

	static byte[] stageObjects() {
		// State -1 keeps the second guard hidden until op 9 in track 2. An item row is
		// [x][y][shown][item][count]; a door row has the walking direction as its third byte (4
		// right, the arrow's negation) and the stage it leads to as its fifth.
		byte[] town = cat(
			objects(
				npc(3, 1, 0, 1, "博士", "早上好！"),
				npc(6, 2, 1, 1, "守卫", "没有怪物就出镇太危险了，先去找博士吧。"),
				npc(6, 1, 1, -1, "守卫", "祝你一路顺风！"),
				npc(1, 1, 2, 1, "护士", "欢迎来到怪物中心。"),
				npc(1, 3, 3, 2, "电脑", "一台存放怪物的电脑。"),
				npc(1, 5, 4, 1, "学者", "收集怪物是一门学问。"),
				npc(1, 6, 5, 1, "商人", "我这里有好东西卖。")),
			objects(b(4, 6, 1, 0, 2)),
			objects(b(7, 2, 4, 0, 1, 0)));
		// The hidden item at (12,7) has 0 as its third byte; this door is walked through leftwards
		// (3) and leads to stage 0.
		byte[] route = cat(
			objects(
				npc(5, 5, 6, 1, "训练家", "我在等一个对手。"),
				npc(3, 7, 7, 1, "渔夫", "钓鱼真开心。")),
			objects(b(11, 1, 1, 27, 1), b(7, 7, 1, 20, 1), b(12, 7, 0, 21, 1)),
			objects(b(0, 4, 3, 0, 0, 1)));
		return perStage(town, route);
	}

	static byte[] scripts() {
		// Track 1 has no RESTART, so it runs to its end once and the gift is given once; tracks
		// ending in RESTART serve every talk. In track 1, -120 gives kind 0 at level 7, and each
		// -30 gives [item][count].
		byte[] town = tracks(
			// 0: the opening: walk to the professor, who speaks.
			cat(op(13, 1), op(17, 20), op(0, 1, 2), op(1, 3, 2), op(2, 1), op(11, 3, 2, 1),
				say(1, "你醒啦，晶晶！今天起你就是训练家了。过来和我说说话吧。")),
			// 1: the starter gift; the track ends after it, so it is given once.
			cat(op(-100, 1), say(1, "这只芽芽兽交给你了！再送你捕兽球、伤药和一些零用钱。"),
				op(-120, 0, 7), op(-30, 8, 5), op(-30, 0, 3), op(-31, 50),
				retext(1, "路上小心！怪物累了就去找护士休息。")),
			// 2: once track 1 has ended the guard steps aside. (Op 60 blocks the player's moves until
			// the NPC is next drawn, so it is used only here, where the whole town is on screen.)
			cat(op(-80, 0, 1), op(60, 2), op(9, 3), say(3, "博士把怪物交给你了？那就出发吧！")),
			// 3: the nurse: a hint until the route's trainer is beaten, then heal and shop.
			cat(op(-100, 4), op(14, 1, 1), say(4, "听说一号道路上有个训练家很厉害。"), op(16, 0, 0),
				op(40, 0), b(RESTART)),
			// 4: the PC.
			cat(op(-100, 5), op(-13, 0), b(RESTART)),
			// 5: the status screen.
			cat(op(-100, 6), say(6, "让我看看你收集了多少种怪物。"), op(-16, 0, 0), b(RESTART)),
			// 6: the SMS shop.
			cat(op(-100, 7), op(24, 2), b(RESTART)));

		// Built first because the ring branch's -39 jump skips boatHome.length bytes, so that
		// branch does not run on into the boat.
		byte[] boatHome = cat(op(22, 1), op(-31, -1), op(19, 0, 0), b(RESTART));
		byte[] route = tracks(
			// 0: a warning on arrival.
			cat(op(-61, 0, 0, 2, 8), say(0, "这里是一号道路，走着走着就会遇到野生怪物，小心！")),
			// 1: the trainer. The battle leaves the map taking no keys until an op resets
			// actionCode, so a text follows it.
			cat(op(-100, 1), say(1, "你也是训练家吧？来比试一下！"), op(-50, 21, 4, 13, 4),
				say(1, "我输了……这些给你，斧头能砍倒挡路的小树。"), op(-31, 20), op(-30, 19, 1),
				retext(1, "下次我一定会赢你！")),
			// 2: the fisherman; the boat home is offered once the trainer (track 1) is beaten.
			cat(op(-100, 2), op(5, 1, 1),
				say(2, "你赢了那个训练家？真厉害！要游泳圈吗？花100金也可以坐我的船回镇上。"),
				say(2, "钓鱼真开心。要游泳圈吗？有了它就能下水了。"),
				choice(new String[] {"要游泳圈", "坐船回镇", "再见"},
					// the ring; the water hint (track 3) is then done; skip the boat branch
					cat(op(-30, 16, 1), op(-20, 1, 3), b(-39, boatHome.length)),
					boatHome,
					b(RESTART))),
			// 3: a hint at the water's edge, once per visit.
			cat(op(15, 8, 4, 4, 5), say(0, "水很深，没有游泳圈可过不去。"), b(RESTART)),
			// 4: a hint at the rock, once the hammer is found.
			cat(op(3, 20), op(-60, 11, 3), op(7, 1), say(0, "一块大岩石挡住了路，用铁锤可以敲碎它。"),
				op(18, 0)));
		return perStage(town, route);
	}

	static byte[] maps() {
		// Row 2 is open at x=7, the door; the rest of the edge is wall.
		byte[] town = map(
			"########",
			"#......#",
			"#.......",
			"#......#",
			"#......#",
			"#......#",
			"#......#",
			"########");
		// The door gap is (0,4) and the water is x=9, y1..7; 't' at (7,6) and 'r' at (11,2) are
		// the tree and the rock the header lists.
		byte[] route = map(
			"##############",
			"#.ggggg..~#.##",
			"#.ggggg..~.r.#",
			"#.ggggg..~...#",
			".........~...#",
			"#........~...#",
			"#......t.~...#",
			"#.....#.#~...#",
			"##############");
		return perStage(town, route);
	}

	static byte[] statusScreen() {
		// line 0 is [0] + kinds owned + [6]; [7] is the footer
		return strings("已收集", "训练家：晶晶", "世上共有30种怪物", "草丛里常有野生怪物",
			"先削弱它的体力，", "再用捕兽球收服。", "种怪物", "继续加油吧！");
	}

	static byte[] palettes() {
		// Palette 0 repeats p.png 5's own colour 0.
		return perStage(palette(0xE08030), palette(0x40A0E0), palette(0x60C060), palette(0xB050C0));
	}

	public static void main(String[] args) throws Exception {
		// A chunk's number is its place in this list: StatusScreenTest skips five to reach chunk
		// 5, the status lines; chunk 3 is empty.
		byte[] data = container(stageObjects(), strings(TEXT), globalTables(), new byte[0], scripts(),
			statusScreen(), palettes(), maps());
		byte[] images = container(
			png(16, 16, 0xD8C890), // 0 floor
			png(16, 16, 0x505050), // 1 wall
			png(16, 16, 0x58B048), // 2 grass
			png(16, 16, 0x3070D0), // 3 water
			png(16, 144, 0xE04040), // 4 the player's nine frames
			png(160, 32, monsterColours(0xE08030)), // 5 monsters 0..24, recoloured by chunk 6
			png(160, 32, 0xC0A020), // 6 monsters 25..29
			png(16, 16, 0x205020), // 7 tree
			png(16, 16, 0x909090), // 8 rock
			png(144, 16, 0x4060C0), // 9 NPC sprites 0..8
			png(12, 12, 0xF0F0F0), // 10 ball
			png(128, 16, 0xFFE040)); // 11 effect frames
		Path dir = Path.of("src/main/resources");
		Files.createDirectories(dir);
		Files.write(dir.resolve("2.dat"), data);
		Files.write(dir.resolve("p.png"), images);
		Files.write(dir.resolve("logo0.png"), png(64, 64, 0x3060A0));
	}

	// ---- chunk 1: textTable, the fragments the code joins into its messages -----------------

	// [44] ends in a space and [97] is one space: both separate the parts of joined messages.
	static final String[] TEXT = {
		/*   0 */ "做什么", "使用", "技能", "被收服了！", "挣脱了！", "去吧", "倒下了", "无法战斗", "无法", "已经",
		/*  10 */ "出战", "躲开了攻击", "小心", "野生的", "出现了！", "正在治疗", "请稍候…", "备用", "备用", "备用",
		/*  20 */ "携带更多", "所持", "不足", "送走了", "不了", "获得", "点经验", "升到", "，体力", "速度",
		/*  30 */ "道具", "持有", "数量", "价格", "捕捉", "常用", "装备", "特殊", "等级", "没有",
		/*  40 */ "对手", "更换", "怪物", "仓库", "已满 ", "让", "哪只", "对", "购买", "返回",
		/*  50 */ "查看", "确定", "选择", "装备", "战斗", "道具", "逃跑", "携带", "备用", "存入",
		/*  60 */ "交换", "取出", "装上", "卸下", "备用", "备用", "体力", "速度", "属性", "经验",
		/*  70 */ "装备", "无", "状态", "威力", "次数", "信息", "买", "级", "备用", "返回游戏",
		/*  80 */ "保存游戏", "我的", "仓库", "备用", "主菜单", "购买了", "游戏", "保存中", "？", "管理",
		/*  90 */ "，", "！", "+", "/", "(", ")", "至少留一只", " ", "金钱", "+2",
		/* 100 */ "+1", "个", "继续游戏", "新游戏", "声音", "帮助", "关于", "退出", "将被清除", "确定吗",
		/* 110 */ "开", "关", "否", "是", "确定", "备用", "备用", "备用", "备用", "备用",
		/* 120 */ "备用", "备用", "备用", "现在不能", "请", "你的怪物全部倒下了！", "失败了！", "学会了", "进化成了", "学习",
		/* 130 */ "被送往", "吗？", "捡到", "备用", "备用", "备用", "备用", "备用", "放生",
	};
}
