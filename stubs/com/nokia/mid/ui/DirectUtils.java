// Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws through
// MIDP's Graphics. Pixels go through an RGB image, so transparency, translation and the clip hold.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col] & 0xffff;
						int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
						int c = (a << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15)) * 17;
						int dest = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
						argb[row * width + dest] = c;
					}
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
			{
				int old = g.getColor();
				g.setColor(argbColor & 0xffffff);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(old);
			}
		};
	}
}
