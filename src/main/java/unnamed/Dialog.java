package unnamed;

import javax.microedition.lcdui.Image;

// One layer of a stage's map: its tiles' images and kinds, and the cells that name them.
public class Dialog
{

	GameCanvas canvas;
	public Image tileImages[];
	public byte tileTypes[];

	public Dialog(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	// Reads [N][N kinds][N sheets][N tile numbers][N transforms][w*h cells, column by column]
	// from the canvas's menuOffset and moves it on past the block.
	public byte[][] readLayer(byte data[], byte w, byte h)
	{
		int offset = canvas.menuOffset;
		int n = data[offset++];
		tileTypes = new byte[n];
		System.arraycopy(data, offset, tileTypes, 0, n);
		tileImages = canvas.loadTiles(data, n, offset);
		// Skips the kinds, sheets, tile numbers and transforms, 4 bytes per tile. For example, 10
		// tiles take 40 bytes.
		offset += n * 4;
		byte cells[][] = new byte[w][h];
		for(int x = 0; x < w; x++)
		{
			// cells[x] is one column of h bytes.
			System.arraycopy(data, offset, cells[x], 0, h);
			offset += h;
		}
		canvas.menuOffset = offset;
		return cells;
	}
}
