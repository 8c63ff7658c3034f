/*
 * Runs a phone game on a full-screen canvas: one thread repaints about every 75 ms, and paint
 * turns raw key events into per-frame press and release masks before onRender dispatches on
 * gameState to draw and advance the current screen. Resources live in packed files whose header
 * lists 32-bit little-endian offsets; loadHeader reads that header and loadModule reads one entry,
 * and loadData uses them to fill sound buffers, sprite sheets, the level and the player. Menus,
 * pause, mission loading, reports and text pages are all cases of one switch, sharing static
 * fields such as count, menu, menu2 and keyCurrentState. Progress and settings go to a record
 * store in a fixed byte layout, read during loading and written on mission start, option changes
 * and exit.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the canvas and the Runnable that drives it; the constructor shows the canvas and
 * starts the thread that runs run().
 */
public class MainCanvas extends FullCanvas implements Runnable
{

	/**
	 * Path of the packed file whose header loadHeader read last; loadModule reopens this path for
	 * every read.
	 */
	static String fileName;
	static int objectCount;
	/**
	 * Start of each entry, counted from dataStart rather than from the start of the file.
	 */
	static int offsets[];
	/**
	 * Two count bytes plus four bytes per offset, so a file with 13 entries has its data start at
	 * byte 54.
	 */
	static int dataStart;
	/**
	 * sizes[j] is offsets[j+1] - offsets[j]; the last entry has no following offset, so its size
	 * stays 0.
	 */
	static int sizes[];
	/**
	 * Cleared at the start of each gameplay frame and drawn blinking near the bottom if something
	 * sets it during that frame.
	 */
	static String messageText;
	/**
	 * Incremented once per loop pass; the gameplay message blinks on frameNumber / 5, so it is
	 * shown for five frames and hidden for five.
	 */
	static long frameNumber;
	static boolean showFPS = false;
	/**
	 * Glyph widths in pixels, 73 entries; initfont turns them into running x offsets in posX,
	 * which has the same length.
	 */
	static byte width[] = {4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 5, 4, 6, 5, 5, 
		4, 5, 4, 5, 4, 5, 6, 8, 4, 6, 4, 4, 4, 4, 4, 4, 3, 4, 4, 2, 3, 4, 2, 6, 4, 5, 4, 4, 
		3, 4, 3, 5, 4, 6, 4, 4, 4, 2, 2, 3, 2, 4, 2, 2, 6, 8, 2, 4
	};
	static short posX[] = new short[73];
	/**
	 * Save buffer of 36 bytes; loadFromFile and saveToFile use only bytes 0 to 6.
	 */
	static byte record[] = new byte[36];
	/**
	 * Besides holding images, state 16 uses whether this is null as a flag for holding the
	 * completion screen.
	 */
	static Image buffer;
	static Image image0;
	static Image image1;
	/**
	 * Cursor of whichever menu is shown, and also the pause menu cursor; several transitions reset
	 * it to 0 or 1.
	 */
	static byte menu2;
	// 0 when the options menu was opened from the main menu, 1 when opened from the pause menu
	byte optionsOrigin;
	/**
	 * Frame counter for the current state; states treat count == 0 as their one-time setup frame
	 * and set it back to 0 when they switch.
	 */
	static int count;
	/**
	 * 1-based; state 3 loads entry mission - 1 as the map and 9 + mission - 1 as the object list.
	 */
	static int mission = 1;
	/**
	 * When not -1, the next gameplay frame copies it into mission and switches to state 3 to load
	 * that mission.
	 */
	static int pendingMission = -1;
	/**
	 * Highest mission reachable per difficulty index; the mission selector clamps to it and state
	 * 16 raises it.
	 */
	static int levelsUnlocked[] = {
		1, 1, 1
	};
	/**
	 * Per-mission counters shown in the report; score[5] is read as milliseconds and printed as
	 * minutes and seconds.
	 */
	static int score[];
	static int scoreTemp[];
	byte menu3;
	byte helpPage;
	byte levelReport;
	/**
	 * Index into difficulty and levelsUnlocked, ranging from 0 to maxDiff in the difficulty
	 * selector.
	 */
	static int diffLevel = 0;
	/**
	 * Raised to 1 when mission 9 is finished at the top difficulty while it is still 0; the code
	 * caps it at 1.
	 */
	static int maxDiff = 0;
	static boolean beatGame = false;
	/**
	 * Main menu labels indexed by menu2 from 0 to 6; entry 0 resumes the saved mission and is
	 * skipped while tuto is set.
	 */
	String categorieAccueil[] = {
		"\u7EE7\u7EED", "\u65B0\u6E38\u620F", "\u9009\u9879", "\u5E2E\u52A9", "\u5236\u4F5C\u6210\u5458", "\u5173\u4E8E", "\u9000\u51FA"
	};
	/**
	 * Options labels; with menu2 at 0, entry 2 is shown instead of entry 0 while sound is on.
	 */
	String pauseSon[] = {
		"\u58F0\u97F3\uFF1A\u5173\u95ED", "\u8FD4\u56DE", "\u58F0\u97F3\uFF1A\u5F00\u542F"
	};
	String difficulty[] = {
		"\u666E\u901A", "\u56F0\u96BE"
	};
	/**
	 * Four pause entries; entry 1 is rewritten to match the sound state each time pause opens or
	 * sound toggles.
	 */
	String categoriePause[] = {
		"\u56DE\u5230\u6E38\u620F", "\u58F0\u97F3\u5F00\u542F", "\u4E3B\u83DC\u5355", "\u9000\u51FA"
	};
	static Font textFont1 = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	static Font textFont2 = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	static int height1 = textFont1.getHeight();
	static int height2 = textFont2.getHeight();
	/**
	 * True while there is no progress (diffLevel 0 and levelsUnlocked[0] 1), which hides the
	 * resume entry.
	 */
	static boolean tuto = false;
	static Level level;
	static Player hero;
	static int cameraOffset;
	/**
	 * 0 to 100, drawn by state 1 as a bar at most 23 pixels wide.
	 */
	int loadingProgress = 0;
	static Image levelImages[] = new Image[3];
	static int endres;
	/**
	 * loadData sets startres to 0 and endres to 13, the number of sound buffers kept in resbank.
	 */
	static int startres;
	static byte resbank[][];
	static Sound sound = null;
	/**
	 * -1 until the first Sound object exists; after that playSound reinitialises that same object.
	 */
	static int curSoundState = -1;
	/**
	 * 1 means on and 0 off; toggled as 1 - isSoundActive and saved as record byte 6.
	 */
	static int isSoundActive = 1;
	static boolean soundStopped = false;
	/**
	 * Text of the object list being parsed and the read position in it, both cleared when
	 * loadObjects finishes.
	 */
	static String loadFile = null;
	static int pos = 0;
	/**
	 * Current line from readLine and the read position within it, used by getInteger.
	 */
	static String loadLine = null;
	static int posLine = 0;
	/**
	 * Start time of the current frame, set by run and loadData and measured by waitFrame.
	 */
	static long lastTime;
	// frames left during which key presses are ignored
	static int keyLock = 0;
	/**
	 * keyState as it was at the previous paint, used to find presses and releases that are new
	 * this frame.
	 */
	static int prevKeys = 0;
	/**
	 * Keys pressed since the previous paint, computed in paint; all state logic reads this, so a
	 * held key fires once.
	 */
	static int keyCurrentState = 0;
	static int keyFirstReleased = 0;
	/**
	 * Mask of the last key pressed; keyPressed assigns rather than ORs, so it holds one key at a
	 * time.
	 */
	private static int keyState = 0;
	/**
	 * Keys released before any paint saw them pressed; paint clears keyState after that frame so a
	 * quick tap still counts once.
	 */
	private static int keyHold = 0;
	/**
	 * -1 ends the run loop; 18 logo, 8 splash, 1 loading, 4 main menu, 3 mission load, 0 gameplay,
	 * 7 pause, 10 report, 16 mission done, 17 new difficulty, and 5, 6 and 13 are text pages.
	 */
	static int gameState = -1;
	static int menu = 0;
	static boolean hidden = false;
	/**
	 * FPS overlay state, used only when showFPS is true.
	 */
	private static long fpscounter = 0L;
	private static long fpsdisplay = 0L;
	private static long fpschange = 0L;
	private static long lastfps = System.currentTimeMillis() - 100L;

	/**
	 * Reads a 2-byte little-endian entry count and then one 4-byte little-endian offset per entry;
	 * for example bytes 0x0D 0x00 give 13 entries and a dataStart of 54. Any exception, including
	 * a missing resource, returns false and leaves the earlier fields partly overwritten.
	 */
	static boolean loadHeader(String s)
	{
		fileName = s;
		try
		{
			// Resolves the path through the String class, so a path starting with "/" is an
			// absolute resource path.
			InputStream inputstream = s.getClass().getResourceAsStream(s);
			Runtime.getRuntime().gc();
			objectCount = inputstream.read();
			objectCount &= 0xff;
			int i = inputstream.read();
			i &= 0xff;
			objectCount += i << 8;
			dataStart = 2 + 4 * objectCount;
			offsets = new int[objectCount];
			sizes = new int[objectCount];
			for (int j = 0; j < objectCount; j++)
			{
				i = inputstream.read();
				i &= 0xff;
				offsets[j] = i;
				i = inputstream.read();
				i &= 0xff;
				offsets[j] += i << 8;
				i = inputstream.read();
				i &= 0xff;
				offsets[j] += i << 16;
				i = inputstream.read();
				i &= 0xff;
				offsets[j] += i << 24;
				if (j != 0)
					sizes[j - 1] = offsets[j] - offsets[j - 1];
			}

			inputstream.close();
			Runtime.getRuntime().gc();
			return true;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	/**
	 * Opens the file again, skips to dataStart plus the entry's offset and reads sizes[i] bytes;
	 * an index out of range returns null, and a failure to open also leaves the result null.
	 */
	static byte[] loadModule(int i)
	{
		if (i < 0 || i >= objectCount)
			return null;
		byte data[] = null;
		try
		{
			InputStream inputstream = fileName.getClass().getResourceAsStream(fileName);
			inputstream.skip(offsets[i] + dataStart);
			data = new byte[sizes[i]];
			new DataInputStream(inputstream).readFully(data);
			inputstream.close();
			inputstream = null;
		}
		catch (Exception _ex) { }
		return data;
	}

	// waits until the given time has passed since the start of the current frame
	void waitFrame(long delay)
	{
		while (System.currentTimeMillis() - lastTime < delay) 
			Thread.yield();
	}

	/**
	 * Runs inside paint while state 1 is on screen, and repaints after each step so the progress
	 * bar grows. It loads entries of "/d" first, then switches the header to "/l", so every later
	 * loadModule call reads level data.
	 */
	void loadData()
	{
		byte data[] = null;
		loadHeader("/d");
		loadingProgress = 15;
		repaint();
		serviceRepaints();
		startres = 0;
		// 12 - 0 + 1 gives 13 buffers, for entries 0 to 12.
		endres = (12 - startres) + 1;
		try
		{
			// Modules 0 to 12 of "/d" are copied into resbank. playSound indexes into it, for
			// example 7 here and 11 when a mission starts.
			resbank = new byte[endres][];
			for (int i = startres; i <= 12; i++)
			{
				resbank[i - startres] = new byte[sizes[i]];
				data = loadModule(i);
				System.arraycopy(data, 0, resbank[i - startres], 0, sizes[i]);
				data = null;
			}

		}
		catch (Exception _ex) { }
		loadingProgress = 30;
		repaint();
		serviceRepaints();
		// Sheets take entries 13 to 22; each gets a slice of one buffer read in a single pass.
		SpriteSheet.baseIndex = 13;
		SpriteSheet.count = 10;
		SpriteSheet.instances = new SpriteSheet[SpriteSheet.count];
		for (int j = 0; j < SpriteSheet.count; j++)
			SpriteSheet.instances[j] = new SpriteSheet();

		loadingProgress = 40;
		repaint();
		serviceRepaints();
		int total = 0;
		// Sums entries 13 to 23 so a single contiguous read covers all the sheet data.
		for (int l = 13; l < 24; l++)
			total += sizes[l];

		try
		{
			InputStream inputstream = fileName.getClass().getResourceAsStream(fileName);
			inputstream.skip(offsets[13] + dataStart);
			data = new byte[total];
			new DataInputStream(inputstream).readFully(data);
			inputstream.close();
			inputstream = null;
			Runtime.getRuntime().gc();
		}
		catch (Exception _ex) { }
		loadingProgress = 60;
		repaint();
		serviceRepaints();
		// Slices run end to end, so sheet 0 starts at offset 0 and sheet 1 at sizes[13].
		int offset = 0;
		for (int k = 13; k < 23; k++)
		{
			SpriteSheet.instances[k - 13].load(data, offset);
			offset += sizes[k];
		}

		data = null;
		loadingProgress = 80;
		repaint();
		serviceRepaints();
		Runtime.getRuntime().gc();
		level = new Level();
		loadingProgress = 90;
		repaint();
		serviceRepaints();
		hero = new Player();
		// From here loadModule reads "/l", where maps are entries 0 to 8 and object lists start at
		// entry 9.
		loadHeader("/l");
		loadFromFile();
		// A saved mission of 0 is turned into a fresh game at mission 1 with no checkpoint.
		if (mission == 0)
		{
			menu2 = 1;
			initGame();
		}
		score = new int[6];
		scoreTemp = new int[6];
		loadingProgress = 100;
		repaint();
		serviceRepaints();
		image0 = null;
		playSound(7);
		repaint();
		serviceRepaints();
		lastTime = System.currentTimeMillis();
		// Keeps the full loading bar on screen for 1.5 s.
		waitFrame(1500L);
		gameState = 4;
		// Selects resume (0) when any progress exists, otherwise new game (1).
		menu2 = menu != 0 || maxDiff != 0 || levelsUnlocked[0] > 1 ? (byte)0 : (byte)1;
		count = 0;
		keyCurrentState = 0;
		// Ignores keys for six frames so a key still held does not fire in the menu.
		keyLock = 6;
	}

	/**
	 * Called once per paint; stops vibration, then draws and advances the state in gameState. Key
	 * tests use keyCurrentState: 0x805 (codes -1, -3 and 4) moves back, 0x200a (codes -2, -4 and
	 * 6) moves forward, and 0x1070 (codes -6, -7, -10 and 5) confirms.
	 */
	void onRender(Graphics g)
	{
		DeviceControl.stopVibra();
		switch (gameState)
		{
		default: break;
		case 0:
		{
			g.setClip(0, 0, 128, 128);
			// Mask 0x20, from key code -7, opens the pause menu after setting its sound label.
			if ((keyCurrentState & 0x20) != 0)
			{
				if (isSoundActive == 1)
					categoriePause[1] = "\u58F0\u97F3\u5F00\u542F";
				else
					categoriePause[1] = "\u58F0\u97F3\u5173\u95ED";
				gameState = 7;
				break;
			}
			messageText = null;
			level.update();
			int bounds[] = hero.getBounds();
			// Positions use 8 fractional bits, so 10752 and 21504 keep the player 42 or 84 pixels
			// from the left, chosen by bit 0 of flags; 14336 is 56 pixels.
			level.targetX = -hero.posX + ((hero.flags & 1) == 0 ? 10752 : 21504);
			level.targetY = -bounds[3] + 14336 - cameraOffset;
			// State 28 shows a failure screen and returns early, skipping the alarm and
			// pendingMission handling.
			if (hero.state == 28)
			{
				g.fillRect(0, 0, 128, 96);
				g.setColor(0x00ff00);
				g.drawString("\u4EFB\u52A1\u5931\u8D25", 64, 30, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u8BF7\u91CD\u8BD5", 64, 56, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0);
				return;
			}
			level.paint(g);
			// While the timer is above 140 on a positive difficulty a banner is drawn; on each
			// frame where it has fallen below 140, score[4] goes up and the mission's object list
			// is reloaded with the player stopped.
			if (hero.alarmTimer > 0)
			{
				if (diffLevel > 0 && hero.alarmTimer > 140)
				{
					g.setFont(textFont2);
					g.setColor(0);
					g.drawString("\u88AB\u53D1\u73B0\uFF01", 64, 30, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xff0000);
					g.drawString("\u88AB\u53D1\u73B0\uFF01", 64, 31, Graphics.TOP | Graphics.HCENTER);
				}
				hero.alarmTimer--;
				if (hero.alarmTimer < 140 && diffLevel > 0)
				{
					score[4]++;
					loadObjects(9 + mission - 1);
					hero.speedX = 0;
					hero.speedY = 0;
				}
			}
			// Drawn twice one pixel apart to give a shadow.
			if (messageText != null && (frameNumber / 5L & 1L) != 0L)
			{
				g.setColor(0xffff0000);
				g.drawString(messageText, 65, 82, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff00);
				g.drawString(messageText, 64, 81, Graphics.HCENTER | Graphics.TOP);
			}
			if (pendingMission != -1)
			{
				mission = pendingMission;
				pendingMission = -1;
				gameState = 3;
			}
			break;
		}

		// Three pages of 25 frames each: counts 0 to 24, 26 to 49 and 51 to 74; counts 25 and 50
		// draw nothing, and at 75 the state becomes 1.
		case 8:
			try
			{
				if (count == 0)
				{
					Runtime.getRuntime().gc();
					// Builds posX once, on the first splash frame.
					initfont();
				}
				if (count < 25)
				{
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0xffffff);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString("2003 \u661F\u6CB3\u5DE5\u4F5C\u5BA4", 64, 35, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u7248\u6743\u6240\u6709\uFF0CNorthwind\u53CA", 64, 50, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u661F\u6CB3\u5DE5\u4F5C\u5BA4\u7684\u6807\u5FD7\u5747\u4E3A\u661F", 64, 65, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u6CB3\u5DE5\u4F5C\u5BA4\u7684\u6CE8\u518C\u5546\u6807\u3002", 64, 80, Graphics.TOP | Graphics.HCENTER);
				}
				else
				if (count > 25 && count < 50)
				{
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0xffffff);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString("\u79D8\u5BC6\u6F5C\u5165", 64, 40, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u662F\u84DD\u5CF0\u516C\u53F8\u5728\u7F8E\u56FD\u548C", 64, 60, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u5176\u5B83\u56FD\u5BB6\u7684\u6267\u7167\u5546\u6807", 64, 80, Graphics.TOP | Graphics.HCENTER);
				}
				else
				if (count > 50)
				{
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(255, 255, 255);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					g.drawString("\u8FDC\u822A\u4F20\u5A92", 64, 40, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u4EE3\u7406\u53D1\u884C", 64, 60, Graphics.TOP | Graphics.HCENTER);
				}
			}
			catch (Exception _ex) { }
			count++;
			if (count == 75)
			{
				gameState = 1;
				count = 0;
			}
			break;

		case 4:
			// The first menu frame releases level buffers and images so the menu runs with less
			// memory in use.
			if (count == 0)
			{
				unloadLevel();
				buffer = null;
				image0 = null;
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("\u79D8\u5BC6\u6F5C\u5165", 64, 40, Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString("<", 25, 111, Graphics.LEFT | Graphics.TOP);
			g.drawString(">", 97, 111, Graphics.LEFT | Graphics.TOP);
			DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
			g.setColor(0xffffff);
			g.setFont(textFont1);
			count++;
			switch (menu)
			{
			case 0:
				g.drawString(categorieAccueil[menu2], 64, 109, Graphics.TOP | Graphics.HCENTER);
				if ((keyCurrentState & 0x805) != 0)
				{
					// With tuto set, moving back from 1 lands on 0 and then jumps to 6, so resume
					// is never shown; for example 1 goes to 6.
					menu2--;
					if (menu2 == 0 && tuto)
					{
						menu2 = 6;
						break;
					}
					if (menu2 < 0)
						menu2 = 6;
					break;
				}
				if ((keyCurrentState & 0x200a) != 0)
				{
					menu2++;
					// Wrapping past 6 lands on 1 instead of 0 when tuto is set.
					if (menu2 > 6)
					{
						if (tuto)
							menu2 = 1;
						else
							menu2 = 0;
					}
					break;
				}
				if ((keyCurrentState & 0x1070) != 0)
				{
					if (menu2 == 0)
					{
						gameState = 3;
					}
					else if (menu2 == 1)
					{
						initGame();
						menu = 2;
					}
					else if (menu2 == 2)
					{
						menu = 1;
						optionsOrigin = 0;
					}
					else if (menu2 == 3)
					{
						gameState = 13;
						optionsOrigin = 0;
					}
					else if (menu2 == 4)
					{
						gameState = 5;
					}
					else if (menu2 == 5)
					{
						gameState = 6;
						menu3 = 0;
					}
					else
					{
						gameState = -1;
					}
					// Every choice resets menu2 to 0, so the options screen opens on its sound
					// entry.
					menu2 = 0;
					count = 0;
					menu3 = 0;
				}
				break;

			// Options screen with two entries: 0 toggles sound and 1 returns to where it came
			// from, which optionsOrigin tells.
			case 1:
				if (menu2 == 0 && isSoundActive == 1)
					g.drawString(pauseSon[2], 64, 109, Graphics.TOP | Graphics.HCENTER);
				else
					g.drawString(pauseSon[menu2], 64, 109, Graphics.TOP | Graphics.HCENTER);
				if ((keyCurrentState & 0x805) != 0)
				{
					menu2--;
					if (menu2 < 0)
						menu2 = 1;
				}
				else
				if ((keyCurrentState & 0x200a) != 0)
				{
					menu2++;
					if (menu2 > 1)
						menu2 = 0;
				}
				else
				if ((keyCurrentState & 0x1070) != 0)
				{
					switch (menu2)
					{
					case 0:
						isSoundActive = 1 - isSoundActive;
						break;

					default:
						if (optionsOrigin == 0)
							menu = 0;
						else
						if (optionsOrigin == 1)
						{
							gameState = 7;
							if (isSoundActive == 1)
								categoriePause[1] = "\u58F0\u97F3\u5F00\u542F";
							else
								categoriePause[1] = "\u58F0\u97F3\u5173\u95ED";
						}
						break;
					}
					// Settings are saved after every choice on this screen.
					saveToFile();
					menu2 = menu != 0 || maxDiff != 0 || levelsUnlocked[0] > 1 ? (byte)0 : (byte)1;
					count = 0;
					helpPage = 0;
				}
				break;

			case 2:
				// The difficulty choice appears only once a second difficulty is unlocked;
				// otherwise the code falls through straight to mission selection.
				if (maxDiff != 0)
				{
					g.setColor(0);
					g.fillRect(0, 0, 128, 40);
					g.setColor(0x76a709);
					g.drawString("\u8BF7\u9009\u62E9", 64, 5, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u96BE\u5EA6\u7B49\u7EA7:", 64, 18, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffffff);
					g.drawString(difficulty[diffLevel], 64, 109, Graphics.TOP | Graphics.HCENTER);
					if ((keyCurrentState & 0x805) != 0)
					{
						diffLevel--;
						if (diffLevel < 0)
							diffLevel = maxDiff;
					}
					else
					if ((keyCurrentState & 0x200a) != 0)
					{
						diffLevel++;
						if (diffLevel > maxDiff)
							diffLevel = 0;
					}
					else
					if ((keyCurrentState & 0x1070) != 0)
					{
						menu = 4;
						menu2 = 0;
					}
					break;
				}
				menu = 4;
				menu2 = 0;
				// fall through to the mission selection

			case 4:
				// With at most one mission unlocked there is nothing to choose, so loading starts
				// at once.
				if (levelsUnlocked[diffLevel] <= 1)
				{
					gameState = 3;
					// -1 makes state 3 and loadObjects keep the diffLevel chosen here rather
					// than a stored one.
					level.checkpointDiffLevel = -1;
					count = 0;
					g.setColor(0);
					g.fillRect(0, 0, 128, 96);
				}
				else
				{
					g.drawString((new StringBuffer()).append("\u4EFB\u52A1 ").append(mission).toString(), 64, 111, Graphics.TOP | Graphics.HCENTER);
					if ((keyCurrentState & 0x805) != 0)
					{
						// Going back wraps from 1 to 9 and then clamps to the unlocked count; with
						// 4 unlocked, 1 goes to 9 and then 4.
						mission--;
						if (mission < 1)
							mission = 9;
						if (mission > levelsUnlocked[diffLevel])
							mission = levelsUnlocked[diffLevel];
					}
					else
					if ((keyCurrentState & 0x200a) != 0)
					{
						// Going forward past the unlocked count wraps to 1; with 4 unlocked, 4
						// goes to 5 and then to 1.
						mission++;
						if (mission > 9)
							mission = 1;
						if (mission > levelsUnlocked[diffLevel])
							mission = 1;
					}
					else
					if ((keyCurrentState & 0x1070) != 0)
					{
						gameState = 3;
						count = 0;
						level.checkpointDiffLevel = -1;
					}
				}
				break;
			}
			break;

		// Two-page text screen: keys in 0xaa0f flip the page and confirm moves on; confirm on page
		// 1 returns to the main menu, and that frame draws only the black background.
		case 5:
			g.setFont(textFont1);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			if ((keyCurrentState & 0x1070) != 0)
			{
				menu3++;
				if (menu3 > 1)
				{
					menu3 = 0;
					gameState = 4;
					menu = 0;
					if (tuto)
						menu2 = 1;
					count = 0;
				}
				break;
			}
			if ((keyCurrentState & 0xaa0f) != 0)
			{
				menu3++;
				if (menu3 > 1)
					menu3 = 0;
			}
			switch (menu3)
			{
			case 0:
				g.setFont(textFont2);
				g.drawString("\u5236\u4F5C\u6210\u5458", 64, 2, Graphics.HCENTER | Graphics.TOP);
				g.setFont(textFont1);
				g.drawString("\u6E38\u620F/\u5173\u5361 \u8BBE\u8BA1", 3, 25, Graphics.LEFT | Graphics.TOP);
				g.drawString("Jean Marchand", 10, 40, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u7A0B\u5E8F", 3, 60, Graphics.LEFT | Graphics.TOP);
				g.drawString("Paul Girard", 10, 75, Graphics.LEFT | Graphics.TOP);
				g.drawString("Marc Lefort", 10, 85, Graphics.LEFT | Graphics.TOP);
				g.drawString("Luc Perrin", 10, 95, Graphics.LEFT | Graphics.TOP);
				g.drawString("Ion Vasile", 10, 105, Graphics.LEFT | Graphics.TOP);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;

			case 1:
				g.setFont(textFont2);
				g.drawString("\u5236\u4F5C\u6210\u5458", 64, 2, Graphics.HCENTER | Graphics.TOP);
				g.setFont(textFont1);
				g.drawString("2D \u7F8E\u672F", 3, 25, Graphics.LEFT | Graphics.TOP);
				g.drawString("Remi Caron", 10, 40, Graphics.LEFT | Graphics.TOP);
				g.drawString("Yves Morel", 10, 50, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u6C49\u5316\u5236\u4F5C", 3, 65, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u738B\u660E", 10, 81, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u9648\u65B9", 10, 94, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u8D75\u6797", 10, 107, Graphics.LEFT | Graphics.TOP);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;

			default:
				break;
			}
			break;

		// Same two-page flow as state 5, with different text.
		case 6:
			g.setFont(textFont1);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			if ((keyCurrentState & 0x1070) != 0)
			{
				menu3++;
				if (menu3 > 1)
				{
					menu3 = 0;
					gameState = 4;
					menu = 0;
					if (tuto)
						menu2 = 1;
					count = 0;
				}
				break;
			}
			if ((keyCurrentState & 0xaa0f) != 0)
			{
				menu3++;
				if (menu3 > 1)
					menu3 = 0;
			}
			switch (menu3)
			{
			default:
				break;
			case 0:
				g.setFont(textFont1);
				g.drawString("\u8FDC\u822A\u4F20\u5A92\u4EE3\u7406\u53D1\u884C", 64, 22, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u53D1\u884C\u5546\u7F51\u7AD9\uFF1A", 64, 35, Graphics.TOP | Graphics.HCENTER);
				g.drawString("http://www.publisher.example", 63, 48, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u5BA2\u670D\u7535\u8BDD\uFF1A", 63, 61, Graphics.TOP | Graphics.HCENTER);
				g.drawString("010-55500001", 63, 77, Graphics.TOP | Graphics.HCENTER);
				g.drawString("020-55500002", 63, 93, Graphics.TOP | Graphics.HCENTER);
				g.drawString("021-55500003", 63, 109, Graphics.TOP | Graphics.HCENTER);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;

			case 1:
				g.setFont(textFont1);
				g.drawString("\u79D8\u5BC6\u6F5C\u5165", 63, 5, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u7248\u672C1.2.1", 63, 22, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Bluecrest \u7248\u6743\u6240\u6709", 63, 35, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Interactive Ltd", 63, 48, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u4FDD\u7559\u6240\u6709\u6743\u5229", 63, 61, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u4FE1\u606F\u548C\u652F\u6301", 63, 77, Graphics.TOP | Graphics.HCENTER);
				g.drawString("www.northwind.example", 63, 93, Graphics.TOP | Graphics.HCENTER);
				g.drawString("support@northwind.example", 63, 106, Graphics.TOP | Graphics.HCENTER);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;
			}
			break;

		case 3:
			// Loading takes two frames: this first frame draws the loading screen and returns so
			// it appears, and the next frame does the slow work.
			if (count == 0)
			{
				buffer = null;
				image0 = null;
				image1 = null;
				Runtime.getRuntime().gc();
				g.setClip(0, 0, 128, 128);
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.setColor(0x00ff00);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString("\u8BFB\u53D6\u4E2D...", 64 + 1, 35, Graphics.TOP | Graphics.HCENTER);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				g.drawString((new StringBuffer()).append("\u4EFB\u52A1 ").append(mission).toString(), 64 + 1, 55, Graphics.TOP | Graphics.HCENTER);
			
				// A stored checkpoint difficulty wins over the one chosen in the menu.
				if (level.checkpointDiffLevel != -1)
				{
					diffLevel = level.checkpointDiffLevel;
				}
				
				if (mission == 6 || mission == 9)
				{
					g.setFont(textFont1);
					g.drawString("\u6CA1\u6709\u6B66\u5668", 64, 80, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u53EF\u7528!", 64, 93, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					if (diffLevel > 0)
					{
						g.setFont(textFont1);
						g.drawString("\u4E0D\u8981\u89E6\u54CD", 64, 80, Graphics.TOP | Graphics.HCENTER);
						g.drawString("\u8B66\u62A5!", 64, 93, Graphics.TOP | Graphics.HCENTER);
					}
				}
				
				count++;
				buffer = null;
				Runtime.getRuntime().gc();
				
				break;
			}
	
			waitFrame(1500L);
			DeviceControl.stopVibra();
			// For example, mission 3 loads map entry 2 and object list entry 11.
			level.loadLevel(loadModule(0 + (mission - 1)));
			loadObjects(9 + (mission - 1));
			loadLevel();
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			gameState = 0;
			// Saves progress at each mission start, then locks keys for six frames and plays sound
			// 11.
			saveToFile();
			keyLock = 6;
			playSound(11);
			break;

		// Pause menu: only masks 1 and 2 move the cursor and 0x30 confirms; the cursor triangle
		// sits at 31 + 13 * menu2, beside rows drawn at 28 + 13 * j.
		case 7:
			g.setClip(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 13);
			g.fillRect(6, 13, 116, 70);
			g.setColor(0);
			g.fillRect(0, 13, 128, 1);
			g.setFont(textFont1);
			g.drawString("\u79D8\u5BC6\u6F5C\u5165", 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawString((new StringBuffer()).append("v").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 128, 0, Graphics.RIGHT | Graphics.TOP);
			g.drawRect(6, 13, 116, 70);
			g.drawString((new StringBuffer()).append("\u96BE\u5EA6: ").append(difficulty[diffLevel]).toString(), 20, 15, Graphics.TOP | Graphics.LEFT);
			DirectUtils.getDirectGraphics(g).fillTriangle(10, 31 + menu2 * 13, 10, 37 + menu2 * 13, 15, 34 + menu2 * 13, 0xff000000);
			for (int j = 0; j < 4; j++)
				g.drawString(categoriePause[j], 20, 28 + j * 13, Graphics.TOP | Graphics.LEFT);

			if ((keyCurrentState & 1) != 0)
			{
				menu2--;
				if (menu2 < 0)
					menu2 = 3;
			}
			else
			if ((keyCurrentState & 2) != 0)
			{
				menu2++;
				if (menu2 > 3)
					menu2 = 0;
			}
			else
			if ((keyCurrentState & 0x30) != 0)
			{
				if (menu2 == 0)
				{
					gameState = 0;
					buffer = null;
					Runtime.getRuntime().gc();
					menu2 = menu != 0 || maxDiff != 0 || levelsUnlocked[0] > 1 ? (byte)0 : (byte)1;
					count = 0;
				}
				else if (menu2 == 1)
				{
					isSoundActive = 1 - isSoundActive;
					if (isSoundActive == 1)
						categoriePause[1] = "\u58F0\u97F3\u5F00\u542F";
					else
						categoriePause[1] = "\u58F0\u97F3\u5173\u95ED";
				}
				else if (menu2 == 2)
				{
					gameState = 4;
					menu = 0;
					menu2 = menu != 0 || maxDiff != 0 || levelsUnlocked[0] > 1 ? (byte)0 : (byte)1;
					count = 0;
				}
				else if (menu2 == 3)
				{
					// -1 ends the run loop, which saves and then closes the application.
					gameState = -1;
					menu2 = menu != 0 || maxDiff != 0 || levelsUnlocked[0] > 1 ? (byte)0 : (byte)1;
					count = 0;
				}
			}
			break;

		// Mission report: rows are height1 + 3 apart, and confirm either loads the next mission
		// or, once mission has reached 10, finishes the game.
		case 10:
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			int left = 17;
			g.setColor(0x76a709);
			g.setFont(textFont2);
			g.fillRect(0, 2, 128, 1);
			g.drawString("\u4EFB\u52A1\u62A5\u544A", 64, 4, Graphics.TOP | Graphics.HCENTER);
			g.fillRect(0, 5 + height2, 128, 1);
			g.setFont(textFont1);
			int top = 3 + height2 + 10;
			switch (levelReport)
			{
			case 0:
				g.drawString("\u8B66\u536B\u51FB\u6655\u6570\uFF1A", left, top, Graphics.LEFT | Graphics.TOP);
				g.drawString((new StringBuffer()).append("").append(score[2]).toString(), left + 94, top, Graphics.RIGHT | Graphics.TOP);
				top += height1 + 3;
				g.drawString("\u5B50\u5F39\u5C04\u51FB\u6570\uFF1A", left, top, Graphics.LEFT | Graphics.TOP);
				g.drawString((new StringBuffer()).append("").append(score[0]).toString(), left + 94, top, Graphics.RIGHT | Graphics.TOP);
				top += height1 + 3;
				g.drawString("\u8B66\u536B\u6D88\u706D\u6570\uFF1A", left, top, Graphics.LEFT | Graphics.TOP);
				g.drawString((new StringBuffer()).append("").append(score[1]).toString(), left + 94, top, Graphics.RIGHT | Graphics.TOP);
				top += height1 + 3;
				g.drawString("\u8B66\u62A5\u89E6\u53D1\u6570\uFF1A", left, top, Graphics.LEFT | Graphics.TOP);
				g.drawString((new StringBuffer()).append("").append(score[3]).toString(), left + 94, top, Graphics.RIGHT | Graphics.TOP);
				top += height1 + 3;
				g.drawString("\u4E3B\u89D2\u6B7B\u4EA1\u6570\uFF1A", left, top, Graphics.LEFT | Graphics.TOP);
				g.drawString((new StringBuffer()).append("").append(score[4]).toString(), left + 94, top, Graphics.RIGHT | Graphics.TOP);
				top += height1 + 3;
				g.drawString("\u65F6\u95F4\uFF1A", left, top + 10, Graphics.LEFT | Graphics.TOP);
				// the time blinks every other frame
				if ((count++ & 1) == 0)
				{
					// score[5] is milliseconds; for example 125000 gives 2 minutes and 5 seconds,
					// drawn as " 02:05".
					int minutes = score[5] / 1000 / 60;
					int seconds = (score[5] / 1000) % 60;
					g.drawString((new StringBuffer()).append(" ").append(((minutes / 10) % 10)).append((minutes % 10)).append(":").append(((seconds / 10) % 10)).append((seconds % 10)).toString(), left + 94, top + 10, Graphics.RIGHT | Graphics.TOP);
				}
				break;

			default:
				break;
			}
			
			DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
			if ((keyCurrentState & 0x1070) != 0)
			{
				levelReport = 0;
				// State 16 has already moved mission past 9, so 10 here means the last mission was
				// just finished.
				if (mission == 10)
				{
					count = 0;
					if (beatGame)
					{
						gameState = 17;
						keyLock = 6;
					}
					else
					{
						gameState = 16;
					}
				}
				else
				{
					// Counters are cleared only between missions, so the final report keeps its
					// numbers.
					for (int i = 0; i < 6; i++)
						score[i] = 0;

					count = 0;
					gameState = 3;
					Player.lastTickMillis = -1L;
				}
			}
			break;

		// Two help pages: keys in 0x280f flip the page, and confirm past page 1 returns to the
		// main menu.
		case 13:
			g.setFont(textFont1);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			if ((keyCurrentState & 0x1070) != 0)
			{
				helpPage++;
				if (helpPage > 1)
				{
					helpPage = 0;
					gameState = 4;
					menu = 0;
					if (tuto)
						menu2 = 1;
					count = 0;
					break;
				}
			}
			else
			if ((keyCurrentState & 0x280f) != 0)
			{
				helpPage++;
				if (helpPage > 1)
					helpPage = 0;
			}
			switch (helpPage)
			{
			default:
				break;
			case 0:
				g.drawString("\uFF0D\u63A7\u5236\uFF0D", 64, 5, Graphics.HCENTER | Graphics.TOP);
				g.drawString("\u63094/6\u952E\u4E3A\u79FB\u52A8", 10, 20, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u63092\u952E\u4E3A\u8DF3\u8DC3", 10, 33, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u63098\u952E\u4E3A\u8E72\u4E0B", 10, 46, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u518D\u6309\u4E0B\u4E00\u6B21\u53EF\u60AC\u6302", 10, 59, Graphics.LEFT | Graphics.TOP);
				g.drawString("\uFF0D\u9690\u853D\uFF0D", 64, 75, Graphics.HCENTER | Graphics.TOP);
				g.drawString("\u5728\u9ED1\u6697\u7684\u89D2\u843D\u6309", 10, 90, Graphics.LEFT | Graphics.TOP);
				g.drawString("2\u952E\u53EF\u4EE5\u9690\u853D\u8D77\u6765", 10, 103, Graphics.LEFT | Graphics.TOP);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;

			case 1:
				g.drawString("\uFF0D\u64CD\u4F5C\uFF0D", 64, 5, Graphics.HCENTER | Graphics.TOP);
				g.drawString("\u63091,3\u62165\u952E\u4E3A\u5C04\u51FB", 10, 20, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u4E5F\u53EF\u4EE5\u64CD\u4F5C\u8BA1\u7B97\u673A", 10, 33, Graphics.LEFT | Graphics.TOP);
				g.drawString("\uFF0D\u83DC\u5355\uFF0D", 64, 60, Graphics.HCENTER | Graphics.TOP);
				g.drawString("\u6309\u5DE6\u83DC\u5355\u952E", 10, 75, Graphics.LEFT | Graphics.TOP);
				g.drawString("\u6253\u5F00\u6E38\u620F\u83DC\u5355", 10, 88, Graphics.LEFT | Graphics.TOP);
				DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
				break;
			}
			break;

		case 16:
			// First frame: frees level memory and draws the completion text, setting buffer to a
			// 1x1 image as a flag when the text is shown.
			if (count == 0)
			{
				try
				{
					unloadLevel();
					buffer = null;
					g.setClip(0, 0, 128, 128);
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					if (mission == 11 && diffLevel < 2)
					{
						buffer = null;
					} else {
						g.setColor(0xffffff);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
						g.drawString("\u4EFB\u52A1\u5B8C\u6210", 64, 100, Graphics.TOP | Graphics.HCENTER);
						// Marks the screen as shown, so the next frame holds it for 3.5 s.
						buffer = Image.createImage(1, 1);
					}
					
					count++;
				}
				catch (Exception _ex) { }
				break;
			}
			// The next frame holds the completion screen for 3.5 s only if the flag was set.
			if (buffer != null)
			{
				buffer = null;
				Runtime.getRuntime().gc();
				waitFrame(3500L);
			}
			// Unlocks the next mission if this one was the furthest reached, up to 9; finishing
			// mission 3 with 3 unlocked gives 4.
			if (levelsUnlocked[diffLevel] <= mission)
				if (levelsUnlocked[diffLevel] < 9)
					levelsUnlocked[diffLevel]++;
			// The finished mission's checkpoint and lift positions must not carry over into the
			// next mission.
			level.checkpointX = -1;
			level.checkpointY = -1;
			for (int j = 0; j < 12; j++)
				level.liftPositions[j] = -1;

			// Back here from the final report: returns to the main menu at mission 1 with all key
			// state cleared.
			if (mission == 10)
			{
				gameState = 4;
				count = 0;
				menu2 = 1;
				keyCurrentState = 0;
				prevKeys = 0;
				keyFirstReleased = 0;
				menu3 = 0;
				mission = 1;
				menu = 0;
				buffer = null;
				Runtime.getRuntime().gc();
			}
			else
			{
				mission++;
				pendingMission = -1;
				count = 0;
				gameState = 10;
				keyLock = 6;
				beatGame = false;
				// Finishing mission 9 at the highest difficulty while maxDiff is 0 unlocks a
				// second difficulty and leads to state 17 after the report.
				if (mission == 10 && diffLevel == maxDiff && maxDiff < 1)
				{
					beatGame = true;
					maxDiff++;
					if (maxDiff > 1)
						maxDiff = 1;
				}
			}
			break;

		case 1:
			// Frame 0 frees memory and draws; frame 1 calls loadData, which itself repaints as
			// progress grows and leaves the state at 4.
			if (count == 0)
			{
				buffer = null;
				image0 = null;
				Runtime.getRuntime().gc();
				count++;
			}
			else
			if (count == 1)
			{
				count++;
				loadData();
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("\u79D8\u5BC6\u6F5C\u5165", 64, 40, Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString("(c)Northwind 2003", 64, 115, Graphics.TOP | Graphics.HCENTER);
			// For example, progress 60 draws a bar 60 * 23 / 100 = 13 pixels wide.
			g.fillRect(54, 110, (loadingProgress * 23) / 100, 3);
			Runtime.getRuntime().gc();
			break;

		// Logo screen: loads "/logo" on frame 0, shows it for 25 frames and then moves to the
		// splash state 8.
		case 18:
			try
			{
				if (count == 0)
				{
					buffer = null;
					Runtime.getRuntime().gc();
					buffer = Image.createImage("/logo");
				}
				if (count < 25)
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(buffer, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (count == 25)
				{
					gameState = 8;
					count = 0;
					Runtime.getRuntime().gc();
					break;
				}
			}
			catch (Exception _ex) { }
			count++;
			break;

		// Shown after the last report when a new difficulty was unlocked; confirm goes on to state
		// 16 to finish.
		case 17:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0x76a709);
			g.setFont(textFont2);
			g.fillRect(0, 2, 128, 1);
			g.drawString("\u795D\u8D3A\u901A\u5173", 64, 4, Graphics.TOP | Graphics.HCENTER);
			g.fillRect(0, 5 + height2, 128, 1);
			g.setFont(textFont1);
			
			int k = 3 + height2;
			k += 30;
			g.drawString("\u589E\u52A0\u4E86\u65B0\u7684", 64, k, Graphics.HCENTER | Graphics.TOP);
			k += height1 + 3;
			g.drawString("\u6E38\u620F\u96BE\u5EA6", 64, k, Graphics.HCENTER | Graphics.TOP);
			
			DirectUtils.getDirectGraphics(g).fillTriangle(1, 123, 4, 126, 7, 123, 0xff76a709);
			if ((keyCurrentState & 0x1070) != 0)
			{
				count = 0;
				gameState = 16;
			}
			break;
		}
	}

	/**
	 * True only for ids 8, 10 and 12.
	 */
	static boolean isWallTile(int id)
	{
		if (id == 8)
			return true;
		if (id == 10)
			return true;
		return id == 12;
	}

	/**
	 * Starts a new game at mission 1 with no checkpoint; checkpointFlags is cleared and all 12
	 * lift positions are set to -1.
	 */
	void initGame()
	{
		soundStopped = false;
		mission = 1;
		level.checkpointFlags = 0;
		level.checkpointX = -1;
		level.checkpointY = -1;
		for (int i = 0; i < 12; i++)
			level.liftPositions[i] = -1;

	}

	/**
	 * Record 1 holds mission, diffLevel, maxDiff, the three unlock counts and the sound flag in
	 * bytes 0 to 6, and all of them are read back. On the first run a 36-byte record is created,
	 * with byte 6 already set to 1 so sound starts on.
	 */
	static void loadFromFile()
	{
		record[6] = 1;
		try
		{
			// Passing true creates the store on the first run.
			RecordStore recordstore = RecordStore.openRecordStore("SplinterCell", true);

			if (recordstore.getNumRecords() > 0)
			{
				recordstore.getRecord(1, record, 0);
				mission = record[0];
				diffLevel = record[1];
				maxDiff = record[2];
				levelsUnlocked[0] = record[3];
				levelsUnlocked[1] = record[4];
				levelsUnlocked[2] = record[5];
				isSoundActive = record[6];
				if (diffLevel == 0 && levelsUnlocked[0] == 1)
					tuto = true;
			}
			else
			{
				tuto = true;
				menu2 = 1;
				recordstore.addRecord(record, 0, record.length);
			}
			recordstore.closeRecordStore();
		}
		catch (Exception _ex) { }
		// Any failure is ignored, leaving the defaults already in the fields.
		Runtime.getRuntime().gc();
	}

	/**
	 * Recomputes tuto from the current progress, then overwrites record 1 with bytes 0 to 6 cast
	 * to byte.
	 */
	static void saveToFile()
	{
		try
		{
			if (diffLevel == 0 && levelsUnlocked[0] == 1)
				tuto = true;
			else
				tuto = false;
			// Opened with false, so the store is not created here; a missing store throws and
			// nothing is saved.
			RecordStore recordstore = RecordStore.openRecordStore("SplinterCell", false);
			if (recordstore.getNumRecords() > 0)
			{
				record[0] = (byte)mission;
				record[1] = (byte)diffLevel;
				record[2] = (byte)maxDiff;
				record[3] = (byte)levelsUnlocked[0];
				record[4] = (byte)levelsUnlocked[1];
				record[5] = (byte)levelsUnlocked[2];
				record[6] = (byte)isSoundActive;
				recordstore.setRecord(1, record, 0, record.length);
			}
			recordstore.closeRecordStore();
		}
		catch (Exception _ex) { }
		Runtime.getRuntime().gc();
	}

	// parses the object list of a level: one object per line, fields separated by blanks
	static void loadObjects(int module)
	{
		// Clears the level's objects before the list is rebuilt; reloading is also how an alarm
		// sends the player back.
		level.clear();
		keyLock = 6;
		loadFile = new String(loadModule(module));
		pos = 0;
		soundStopped = false;
		do
		{
			if (!readLine())
				break;
			// Each line reads type, x, y and three parameters, then an option and one more value
			// that is skipped; missing fields read as 0.
			int type = getInteger();
			int x = getInteger();
			int y = getInteger();
			int param1 = getInteger();
			int param2 = getInteger();
			int param3 = getInteger();
			String s = null;
			int option;
			// Type 10 with param3 800 reads no option field and uses a fixed text with option 1.
			if (type == 10 && param3 == 800)
			{
				loadLine.length();
				while (posLine < loadLine.length() && (loadLine.charAt(posLine) == ' ' || loadLine.charAt(posLine) == '\t')) 
					posLine++;
				s = "\u63092\u952E\u9690\u85CF";
				option = 1;
			}
			else
			{
				option = getInteger();
				getInteger();
			}
			// Types 1, 2, 3, 4, 6, 10 and 13 create objects, type 0 places the player, and any
			// other type is skipped.
			switch (type)
			{
			case 1:
				new Guard(14, level, x, y, param1, param2, param3, option != 0);
				break;

			case 10:
				new Trigger2(level, hero, x, y, param1, param2, param3, true, s);
				break;

			case 13:
				new Trigger2(level, hero, x, y, param1, param2, param3, option);
				break;

			case 4:
				new Trigger(3, 15, level, x, y, (byte)26, false, param1, 0, 0);
				break;

			case 6:
				new Trigger(1, 19, level, x, y, (byte)13, false, 0, 0, 0);
				break;

			case 3:
				new Trigger(2, 16, level, x, y, (byte)26, false, param1, param2, param3);
				break;

			case 2:
				new Trap(18, level, x, y, param1, param2);
				break;

			// Type 0 is the player start, and a 0,0 entry is ignored. The first start seen becomes
			// the checkpoint. Later loads keep the earlier checkpoint and reset score[1] and
			// score[2]. diffLevel comes from checkpointDiffLevel, or is stored there if that is
			// -1.
			case 0:
				if (x == 0 && y == 0)
					break;
				if (level.checkpointX == -1 && level.checkpointY == -1)
				{
					// Pixel coordinates become 8.8 fixed point, so x 40 becomes 10240.
					level.checkpointX = x << 8;
					level.checkpointY = y << 8;
					// The start's facing, which each load restores below, as a checkpoint's is.
					level.checkpointFlags = param1 != 0 ? 1 : 0;
				}
				else
				{
					score[2] = 0;
					score[1] = 0;
					Player.lastTickMillis = -1L;
				}
				if (level.checkpointDiffLevel != -1)
					diffLevel = level.checkpointDiffLevel;
				else
					level.checkpointDiffLevel = diffLevel;
				hero.posX = level.checkpointX;
				hero.posY = level.checkpointY;
				if (param1 != 0)
					hero.flags |= 1;
				hero.parent = level;
				level.addObject(hero, false);
				// Puts the view so the player is 32 or 64 pixels from the left, by facing, and 56
				// pixels from the top.
				level.posX = -hero.posX + ((hero.flags & 1) == 0 ? 8192 : 16384);
				level.posY = -hero.posY + 14336;
				if (level.checkpointX != -1 || level.checkpointY != -1)
					hero.flags = level.checkpointFlags;
				int cellLeft = level.getCollisionPixel((hero.posX >> 8) - 1, hero.posY >> 8);
				int cellRight = level.getCollisionPixel(hero.posX >> 8, hero.posY >> 8);
				// move the player down until it stands on an obstacle
				for (; !Player.isSolidTile(cellLeft) && !Player.isSolidTile(cellRight); cellRight = level.getCollisionPixel(hero.posX >> 8, hero.posY >> 8))
				{
					// Moves down one pixel (256 in fixed point) per step until the pixel under
					// either foot is solid.
					hero.posY += 256;
					cellLeft = level.getCollisionPixel((hero.posX >> 8) - 1, hero.posY >> 8);
				}
				break;
			}
		} while (true);
		// Clears the parse state so the text can be freed and the next call starts fresh.
		loadFile = null;
		loadLine = null;
		pos = 0;
		posLine = 0;
	}

	/**
	 * Plays resbank[soundIndex] once in format 1; the first call creates the Sound object and
	 * later calls stop it if it is playing and reload it. Nothing plays while soundStopped is set
	 * or sound is off.
	 */
	static void playSound(int soundIndex)
	{
		if (soundStopped)
			return;
		if (isSoundActive == 1)
		{
			if (curSoundState == -1)
			{
				sound = new Sound(resbank[soundIndex], 1);
				sound.play(1);
				curSoundState = soundIndex;
			}
			else
			{
				if (sound.getState() == Sound.SOUND_PLAYING)
					sound.stop();
				sound.init(resbank[soundIndex], 1);
				sound.play(1);
			}
		}
		DeviceControl.stopVibra();
	}

	/**
	 * Skips spaces, tabs and line breaks first, so blank lines never come back; then collects
	 * characters up to the next line break. If only whitespace remained, loadLine stays the empty
	 * literal and false is returned.
	 */
	static boolean readLine()
	{
		if (loadFile == null || pos >= loadFile.length())
			return false;
		for (; pos < loadFile.length() && (loadFile.charAt(pos) == ' ' || loadFile.charAt(pos) == '\n' || loadFile.charAt(pos) == '\r' || loadFile.charAt(pos) == '\t'); pos++);
		loadLine = "";
		for (; pos < loadFile.length() && loadFile.charAt(pos) != '\n' && loadFile.charAt(pos) != '\r'; pos++)
		{
			loadLine = (new StringBuffer()).append(loadLine).append(loadFile.charAt(pos)).toString();
		}

		posLine = 0;
		return loadLine != "";
	}

	/**
	 * Returns the next blank-separated token as an int; a missing or unparsable token gives 0, so
	 * "12 -3 x" gives 12, -3 and then 0.
	 */
	static int getInteger()
	{
		if (loadLine == null || posLine >= loadLine.length())
			return 0;
		String s = "";
		int i = 0;
		for (; posLine < loadLine.length() && (loadLine.charAt(posLine) == ' ' || loadLine.charAt(posLine) == '\t'); posLine++);
		while (posLine < loadLine.length() && loadLine.charAt(posLine) != ' ' && loadLine.charAt(posLine) != '\t') 
		{
			s = (new StringBuffer()).append(s).append(loadLine.charAt(posLine)).toString();
			posLine++;
		}
		try
		{
			i = Integer.parseInt(s);
		}
		catch (Exception _ex) { }
		s = null;
		return i;
	}

	/**
	 * Shows this canvas and starts the thread running run(), which drives all later frames.
	 */
	MainCanvas()
	{
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		
		(new Thread(this)).start();
	}

	/**
	 * Presses are ignored while keyLock counts down after a state change.
	 */
	protected void keyPressed(int i)
	{
		if (keyLock > 0)
			return;
		keyState = getMask(i);
	}

	protected void keyRepeated(int i)
	{
		if (keyLock > 0)
			return;
		keyState = getMask(i);
	}

	/**
	 * If a paint already saw the key pressed, it is cleared now; otherwise the release is
	 * postponed through keyHold so the press still registers for one frame.
	 */
	protected void keyReleased(int i)
	{
		if ((prevKeys & getMask(i)) != 0)
			keyState &= ~getMask(i);
		else
			keyHold |= getMask(i);
	}

	/**
	 * Maps key codes to single bits; unmapped codes give 0 and so have no effect.
	 */
	private int getMask(int i)
	{
		switch (i)
		{
		case -1:
			return 1;

		case -2:
			return 2;

		case -3:
			return 4;

		case -4:
			return 8;

		case -6:
			return 16;

		case -7:
			return 32;

		case -10: 
			return 64;

		case KEY_STAR:
			return 0x40000;

		case KEY_POUND:
			return 0x80000;

		case KEY_NUM0:
			return 0x20000;

		case KEY_NUM1:
			return 256;

		case KEY_NUM2:
			return 512;

		case KEY_NUM3:
			return 1024;

		case KEY_NUM4:
			return 2048;

		case KEY_NUM5:
			return 4096;

		case KEY_NUM6:
			return 8192;

		case KEY_NUM7:
			return 16384;

		case KEY_NUM8:
			return 32768;

		case KEY_NUM9:
			return 65536;
		}
		return 0;
	}

	public void resume()
	{
		if (hidden)
		{
			hidden = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public void onIdle()
	{
	}

	/**
	 * Drops the references to large data and releases the Sound object before a final garbage
	 * collection.
	 */
	public void releaseResources()
	{
		levelsUnlocked = null;
		offsets = null;
		sizes = null;
		level = null;
		hero = null;
		record = null;
		buffer = null;
		image0 = null;
		score = null;
		scoreTemp = null;
		categorieAccueil = null;
		pauseSon = null;
		difficulty = null;
		categoriePause = null;
		textFont1 = null;
		textFont2 = null;
		if (sound != null)
			sound.release();
		sound = null;
		resbank = null;
		levelImages = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Starts at the logo state and repaints each frame, at least 75 ms apart, while the canvas is
	 * visible; keyLock counts down once per frame. On leaving the loop it saves and closes the
	 * application.
	 */
	public void run()
	{
		gameState = 18;
		frameNumber = 0L;

		while (gameState != -1)
		{
			Thread.yield();
			if (keyLock > 0)
				keyLock--;
			lastTime = System.currentTimeMillis();
			if (!hidden)
			{
				repaint();
				serviceRepaints();
			}
			waitFrame(75L);
			frameNumber++;
		}
		
		saveToFile();
		cMIDlet.instance.destroyApp(true);
	}

	protected void paint(Graphics g)
	{
		// Edge detection: with prevKeys 0 and keyState 0x200, keyCurrentState becomes 0x200 for
		// this frame only, since next frame prevKeys already holds it.
		keyCurrentState = ~prevKeys & keyState;
		keyFirstReleased = prevKeys & ~keyState;
		prevKeys = keyState;
		// prevKeys is updated even while hidden, so presses made then are not replayed later.
		if (hidden)
			return;

		onRender(g);
		if (keyHold != 0)
			keyState = 0;
		keyHold = 0;

		if (showFPS)
		{
			fpschange -= lastfps;
			lastfps = System.currentTimeMillis();
			fpschange += lastfps;
			if (fpschange >= 1000L)
			{
				// Frames counted times 10000 over elapsed milliseconds gives tenths of a frame per
				// second; 13 frames in 1000 ms shows 130.
				fpsdisplay = ((frameNumber - fpscounter) * 10000L) / fpschange;
				fpschange = 0L;
				fpscounter = frameNumber;
			}
			g.setColor(0x00ff0000);
			g.drawString((new StringBuffer()).append("").append(fpsdisplay).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Prefix sums of width: posX[0] is 0, posX[1] is 4 and posX[2] is 7.
	 */
	static void initfont()
	{
		short offset = 0;
		for (int i = 0; i < width.length; i++)
		{
			posX[i] = offset;
			offset += width[i];
		}

	}

	/**
	 * Sets the level flags, builds its draw buffer and marks it invalid so the first frame redraws
	 * it fully; the three images load only when missing, and failures are ignored.
	 */
	static void loadLevel()
	{
		try
		{
			level.alarmPending = true;
			level.panelPending = true;
			level.blinkToggle = true;
			Level.createBuffer();
			Level.bufferValid = false;
			if (levelImages[0] == null)
				levelImages[0] = Image.createImage("/p0");
			if (levelImages[1] == null)
				levelImages[1] = Image.createImage("/p2");
			if (levelImages[2] == null)
				levelImages[2] = Image.createImage("/p3");
		}
		catch (Exception _ex) { }
	}
	
	/**
	 * Frees the draw buffer and the three level images; loadLevel reloads them for the next
	 * mission.
	 */
	static void unloadLevel()
	{
		Level.releaseBuffer();
		for (int i = 0; i < 3; i++)
			levelImages[i] = null;

		Runtime.getRuntime().gc();
	}

	/**
	 * Leaving the screen during gameplay switches to the pause menu, so play does not resume
	 * without the player.
	 */
	protected void hideNotify()
	{
		if (gameState == 0)
		{
			if (isSoundActive == 1)
				categoriePause[1] = "\u58F0\u97F3\u5F00\u542F";
			else
				categoriePause[1] = "\u58F0\u97F3\u5173\u95ED";
			gameState = 7;
		}
		hidden = true;
	}

	/**
	 * Clears hidden only; resume also shows the canvas again before repainting.
	 */
	protected void showNotify()
	{
		hidden = false;
	}
}
