// Stand-in for the Nokia UI API's DirectGraphics: the two drawing calls the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;
	int TYPE_USHORT_4444_ARGB = 4444;
	int TYPE_USHORT_444_RGB = 444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
