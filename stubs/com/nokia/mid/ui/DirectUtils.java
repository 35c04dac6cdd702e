// Stand-in for the phone's Nokia UI API, on MicroEmulator's MIDP classes.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{

	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}

	/**
	 * A mutable image filled with argb. MicroEmulator's mutable images are opaque, so this one
	 * gets pixels with alpha, transparent where argb's alpha is 0. The field is found through the
	 * image, since MicroEmulator may load this class apart from its own.
	 */
	public static Image createImage(int w, int h, int argb)
	{
		Image image = Image.createImage(w, h);
		BufferedImage pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for(int i = 0; i < w * h; i++)
		{
			pixels.setRGB(i % w, i / w, argb);
		}
		try
		{
			Field img = image.getClass().getDeclaredField("img");
			img.setAccessible(true);
			img.set(image, pixels);
		}
		catch(Exception e) { }
		return image;
	}
}
