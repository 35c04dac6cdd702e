package unnamed;

// A monster of the player's or an opponent's. stats holds the 30 bytes that writePlayer and
// readPlayer save: [0] move count, [1+2i]/[2+2i] move id and uses left, [11] level, [12] party
// slot, [13] held item (-1 none), [16] kind, [17] HP - 100, [18] max HP - 100, [19] speed - 100,
// [20] experience given when defeated, [21] element, [22..28] bonus per element, [29] bonus.
public class Actor
{

	public byte stats[];
	public int experience;

	public Actor()
	{
	}

	public Actor(GameCanvas canvas, int type, int level, int unitType)
	{
		stats = new byte[30];
		stats[16] = (byte)type;
		stats[11] = (byte)level;
		stats[13] = -1;
		// Copies the kind's 12 values into [18..29], max HP through the element bonuses; the
		// fields not set above start at 0.
		System.arraycopy(canvas.getKindBaseStats(type), 0, stats, 18, 12);
		// Each level above 1 grows the kind's values as a level-up does.
		for(int i = 2; i <= level; i++)
		{
			// For example, a level-7 monster gets 12 more max HP and 3 more speed, from levels 2,
			// 4 and 6.
			stats[18] += 2;
			if((i & 1) == 0)
				stats[19]++;
		}
		canvas.chooseMoves(this, 0);
		canvas.refreshUnitStats(this);
	}
}
