// Stand-in for the phone's Nokia UI API, drawn with MIDP 2 Graphics. Colours lose their alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{

	// Sprite.TRANS_* for the rotations 0, 90, 180 and 270 (Nokia turns counter-clockwise), then
	// the same after FLIP_HORIZONTAL (0x2000)
	static final int transforms[] = {
		0, 6, 3, 5, 2, 4, 1, 7
	};
	Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		// FLIP_VERTICAL (0x4000) is dropped here; Nokia's class flips the image.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transforms[(manipulation & 0x2000) / 2048 + (manipulation & 0x1fff) / 90 % 4], x, y, anchor);
	}

	public void fillPolygon(int xs[], int xOff, int ys[], int yOff, int n, int argb)
	{
		int color = g.getColor();
		g.setColor(argb);
		for(int i = 2; i < n; i++)
		{
			g.fillTriangle(xs[xOff], ys[yOff], xs[xOff + i - 1], ys[yOff + i - 1], xs[xOff + i], ys[yOff + i]);
		}
		g.setColor(color);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
	{
		fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
	}

	public void setARGBColor(int argb)
	{
		g.setColor(argb);
	}
}
