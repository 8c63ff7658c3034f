/*
 * Loads a shared tile sheet and a level map. Each frame it scrolls a 144x112 off-screen tile
 * buffer, draws up to 64 game objects and paints the status panel below the 128x96 view. The
 * constructor decodes the sheet's palette and run-length pixel indices, and loadLevel adds the
 * map's per-cell sheet references and collision cells. createBuffer must run before any drawing,
 * since drawTile writes through its DirectGraphics. paint eases the camera toward targetX/targetY;
 * renderView then either shifts the buffer by at most one tile and redraws the exposed row or
 * column, or calls drawMap to rebuild it. onEvent routes numbered events, such as lever ids from
 * Trigger, to lifts, the alarm timer or the game state.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level extends GameObject {

    /**
     * Fixed pool of 64 slots; a null slot is free, and update, paint and clear all walk the full
     * range in slot order.
     */
    GameObject[] objects;

    /**
     * Tile size in pixels; drawTile always copies a 16x16 block, so tiles are expected to be 16
     * pixels square.
     */
    static int tileWidth;
    static int tileHeight;

    int spare;

    int tileCount;

    /**
     * One byte per 8x8 cell of the tile sheet, read by getCollision; it stays null unless
     * loadLevel finds 15 in header byte 4.
     */
    byte[] collisionData;
    int mapCols;
    int mapRows;

    /**
     * Two bytes per map cell: the sheet column and sheet row of the tile drawn there, each masked
     * to 7 bits on load.
     */
    static byte[] tileData;

    /**
     * Tile sheet size in pixels from the resource header; sheetWidth / tileWidth gives the number
     * of tiles per sheet row.
     */
    static int sheetWidth  = 0;
    static int sheetHeight = 0;

    /**
     * Camera goal in the same negated fixed-point form as posX/posY; paint clamps it to the map
     * and eases toward it.
     */
    int targetX;
    int targetY;
    int checkpointFlags = 0;

    int checkpointX = -1;
    int checkpointY = -1;
    int checkpointDiffLevel = -1;

    /**
     * Six pairs of a lift target id and a lift y in pixels, -1 when unused; a lift Trigger whose
     * target matches a pair starts at that height.
     */
    short[] liftPositions;

    /**
     * alarmPending and panelPending each request a one-time redraw of a HUD part that is otherwise
     * left as drawn; blinkToggle makes the light icon draw once after a change.
     */
    boolean alarmPending = true;
    boolean panelPending = true;
    boolean blinkToggle  = true;

    /**
     * Left edge of the 10-pixel slice of the health strip drawn this frame; it steps by 2 from 0
     * to 44 and then wraps to 0.
     */
    byte animPhase;

    /**
     * Scratch pixels for one 16x16 tile in 444 RGB form, reused by every drawTile call.
     */
    static short[] tileBuffer = new short[256];
    /**
     * Colours in the 16-bit 444 RGB form that drawPixels is given; tileIndexMap values index it.
     */
    static short[] palette;
    /**
     * Decoded sheet pixels as palette indices, stored tile after tile, each tile a contiguous
     * block of tileWidth*tileHeight bytes.
     */
    static byte[]  tileIndexMap;

    /**
     * While set, renderView only fills the view with white.
     */
    static boolean paused = false;

    /**
     * Off-screen 144x112 image, one tile wider and taller than the 128x96 view, so a sub-tile
     * scroll offset never exposes an undrawn edge.
     */
    static Image buffer = null;

    static Graphics bufferGraphics = null;
    static DirectGraphics directGraphics = null;

    /**
     * Camera position in pixels at the last buffer update; renderView compares against it to
     * choose between incremental and full redraw.
     */
    static int lastCamX = -128;
    static int lastCamY = -96;

    /**
     * Offset of the view inside the buffer's top-left tile, kept in 0..15; the buffer is blitted
     * at the negated offset.
     */
    static int offsetX;
    static int offsetY;

    /**
     * Map cell that is drawn at the buffer's top-left corner.
     */
    static int tileStartX;
    static int tileStartY;

    /**
     * False until drawMap first fills the buffer, which forces a full redraw on the first frame.
     */
    static boolean bufferValid = false;

    Level() {
        objects = new GameObject[64];
        liftPositions = new short[12];

        for (int i = 0; i < 12; i++) {
            liftPositions[i] = -1;
        }

        tileWidth  = tileHeight = spare = 0;
        tileCount  = 0;
        collisionData = null;
        mapCols  = mapRows = 0;
        animPhase = 0;

        // The resource must fit in 15000 bytes. A failed read is ignored and leaves the header
        // fields zero. read may return fewer bytes than asked, so it runs until the stream ends.
        byte[] data = new byte[15000];

        try {
            InputStream result = this.getClass().getResourceAsStream("/t");
            int got = 0, n;
            while (got < data.length && (n = result.read(data, got, data.length - got)) > 0)
                got += n;
            result.close();
        } catch (Exception ex) {}

        System.gc();

        int pos = 0;

        int packedLen  = 0;
        int dataLen    = 0;
        int paletteLen = 0;
        int maxTile    = 0;

        // Header fields, each little-endian 16-bit: packed run-length byte count, sheet width,
        // sheet height and palette count, followed by the palette entries.
        packedLen = (short)(data[pos++] & 0xff) + (short)((data[pos++] & 0xff) << 8);

        sheetWidth  = (short)(data[pos++] & 0xff);
        sheetWidth += (short)((data[pos++] & 0xff) << 8);

        sheetHeight  = (short)(data[pos++] & 0xff);
        sheetHeight += (short)((data[pos++] & 0xff) << 8);

        paletteLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

        palette = new short[paletteLen];

        for (int i = 0; i < paletteLen; i++) {
            palette[i]  = (short)(data[pos++] & 0xff);
            palette[i] += (short)((data[pos++] & 0xff) << 8);
        }

        tileIndexMap = new byte[sheetWidth * sheetHeight];

        int outIndex = 0;
        // rleEnd counts packed input bytes, so decoding stops after packedLen bytes are consumed,
        // however many pixels they produced.
        int rleEnd = packedLen + pos;

        // run-length decoding: codes above 127 repeat the next byte (code - 128) times
        while (pos < rleEnd) {
            int code = data[pos++] & 0xff;

            if (code > 127) {
                int runValue = data[pos++] & 0xff;

                // The pre-decrement writes code - 128 copies: 0x83 writes 3, while 0x80 writes
                // none but still consumes its value byte.
                while (--code >= 128) {
                    tileIndexMap[outIndex++] = (byte)runValue;
                }
            } else {
                tileIndexMap[outIndex++] = (byte)code;
            }
        }

        // Dropping the 15000-byte read buffer before gc lets it be reclaimed while the decoded
        // palette and pixel arrays remain.
        data = null;
        System.gc();
    }

    /**
     * Must run before drawMap, renderView or drawTile, because drawTile pushes its pixels through
     * this image's DirectGraphics.
     */
    static void createBuffer() {
        buffer = Image.createImage(144, 112);
        bufferGraphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    /**
     * After this call renderView only paints white until createBuffer runs again.
     */
    static void releaseBuffer() {
        directGraphics = null;
        bufferGraphics = null;
        buffer = null;
        System.gc();
    }

    /**
     * Parses a level record: six fixed bytes, an extra block whose length is byte 5, then tile
     * size, map size, two bytes per map cell and, when byte 4 is 15, the collision table. The
     * table's size comes from the sheet that the constructor loaded. It stops vibration first and
     * returns true.
     */
    boolean loadLevel(byte[] data) {
        int pos = 0;

        DeviceControl.stopVibra();

        // Skip the fixed header and the data[5] bytes of the block that follows it.
        pos += 6;
        pos += data[5];

        tileWidth  = data[pos] & 0xFF;
        tileHeight = data[pos + 1] & 0xFF;

        mapCols = data[pos + 2] & 0xFF;
        mapRows = data[pos + 3] & 0xFF;

        tileCount = mapCols * mapRows;

        tileData = new byte[tileCount * 2];

        pos += 4;

        for (int k = 0; k < (tileCount * 2); k++) {
            tileData[k] = (byte)(data[pos + k] & 0x7F);
        }

        pos += (tileCount * 2);

        // One collision byte per 8x8 sheet cell; for example, a 240x64 sheet gives 30 * 8 = 240
        // bytes.
        if (data[4] == (byte)15) {
            int size = ((sheetWidth / 8) * (sheetHeight / 8));

            collisionData = new byte[size];

            for (short k = 0; k < size; k++) {
                collisionData[k] = data[pos + k];
            }
        }

        return true;
    }

    /**
     * fromEnd takes the highest free slot, otherwise the lowest; returns false when all 64 slots
     * are taken. Slot order is also update and paint order.
     */
    boolean addObject(GameObject obj, boolean fromEnd) {
        if (fromEnd) {
            for (int i = 63; i >= 0; i--) {
                if (objects[i] == null) {
                    objects[i] = obj;
                    return true;
                }
            }
            return false;
        } else {
            for (int i = 0; i < 64; i++) {
                if (objects[i] == null) {
                    objects[i] = obj;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Clears every slot holding obj, so an object added twice is fully removed and its slots
     * become free for addObject.
     */
    void removeObject(GameObject obj) {
        for (int i = 0; i < 64; i++) {
            if (objects[i] == obj) {
                objects[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Runs objects that report active, that carry flag 32 (which a moving lift sets on itself) or
     * that are kind 4; paint uses the same filter.
     */
    void update() {
        for (int i = 0; i < 64; i++) {
            if (objects[i] != null && ((objects[i]).isActive(true) || ((objects[i]).flags & 32) != 0 || (objects[i]).kind == 4)) {
                (objects[i]).update();
            }
        }
    }

    /**
     * Converts the referenced sheet tile through the palette and draws it at (x, y) in the buffer.
     * With sheetWidth 240 and 16-pixel tiles, a cell naming column 2, row 1 starts at (2 + 1 * 15)
     * * 256 = 4352.
     */
    static void drawTile(int tileIndex, int x, int y) {
        bufferGraphics.setClip(x, y, 16, 16);

        int tileCol   = tileData[tileIndex * 2];
        int tileRow   = tileData[tileIndex * 2 + 1];
        int tilesPerRow  = sheetWidth / tileWidth;

        int pixelBase = (tileCol + (tileRow * tilesPerRow)) * (tileWidth * tileHeight);

        for (int k = 0; k < 256; k++) {
            tileBuffer[k] = palette[tileIndexMap[pixelBase + k] & 0xFF];
        }

        directGraphics.drawPixels(tileBuffer, false, 0, 16, x, y, 16, 16, 0, DirectGraphics.TYPE_USHORT_444_RGB);
    }

    void drawMap(Graphics graphics) {
        // posX/posY are the negated camera position with 8 fraction bits. For example, posX -10240
        // gives camX 40, tile 40 >> 4 = 2 and offsetX 8.
        int camX = -(posX >> 8);
        int camY = -(posY >> 8);

        tileStartX = camX >> 4;
        tileStartY = camY >> 4;

        // Fills the 9x7 tile grid from the cell under the camera's top-left, stopping at the map's
        // right and bottom edges.
        int row = tileStartY;
        int py  = 0;

        graphics.setClip(0, 0, 128, 96);

        while (row < mapRows && py < 112) {
            int rowBase = row * mapCols;

            int col = tileStartX;
            int px  = 0;

            while (col < mapCols && px < 144) {
                drawTile(col + rowBase, px, py);
                col++;
                px += 16;
            }

            row++;
            py += 16;
        }

        lastCamX = camX;
        lastCamY = camY;

        offsetX = camX % 16;
        offsetY = camY % 16;

        graphics.drawImage(buffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

        bufferValid = true;
    }

    /**
     * Takes the cheap path only when the buffer is filled and the camera moved at most 16 pixels
     * on each axis since the last update; larger jumps call drawMap.
     */
    void renderView(Graphics graphics) {
        int camX = -(posX >> 8);
        int camY = -(posY >> 8);

        int dx = camX - lastCamX;
        int dy = camY - lastCamY;

        if (buffer == null || paused) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 96);
            return;
        }

        if (bufferValid && dx <= 16 && dx >= -16 && dy <= 16 && dy >= -16) {
            int stripX = 0;

            boolean scrolledVert = false;
            boolean scrolledHorz = false;

            bufferGraphics.setClip(0, 0, 144, 112);

            // Moves the sub-tile offset by dx; when it leaves 0..15, the buffer origin moves one
            // tile and the offset wraps. For example, offsetX 3 with dx -5 moves one tile left and
            // gives offsetX 14. At the map edge the tile cannot move and the offset stays
            // unchanged.
            if (dx != 0) {
                if (dx < 0) {
                    if ((offsetX + dx) < 0) {
                        if (tileStartX > 0) {
                            tileStartX--;
                            scrolledHorz = true;
                            offsetX += (16 + dx);
                            // stripX keeps the horizontal one-tile shift so that a diagonal scroll
                            // applies it during the vertical copy.
                            stripX = 16;
                        }
                    } else {
                        offsetX += dx;
                    }
                } else if ((offsetX + dx) > 15) {
                    if (tileStartX < (mapCols - 1)) {
                        tileStartX++;
                        scrolledHorz = true;
                        offsetX += (dx - 16);
                        stripX = -16;
                    }
                } else {
                    offsetX += dx;
                }
            }

            if (dy != 0) {
                if (dy < 0) {
                    if ((offsetY + dy) < 0) {
                        if (tileStartY > 0) {
                            tileStartY--;
                            scrolledVert = true;
                            offsetY += (16 + dy);
                        }
                    } else {
                        offsetY += dy;
                    }
                } else if ((offsetY + dy) > 15) {
                    if (tileStartY < (mapRows - 1)) {
                        tileStartY++;
                        scrolledVert = true;
                        offsetY += (dy - 16);
                    }
                } else {
                    offsetY += dy;
                }
            }

            int pos;

            // Shifts buffer contents by one tile, copying the buffer onto itself in 16-pixel
            // strips. The strips run in the order that reads each source strip before it is
            // overwritten: top-down when content moves up, bottom-up when it moves down.
            if (scrolledHorz || scrolledVert) {
                if (scrolledVert) {
                    if (dy > 0) {
                        // Rows 0..95 take the row below them; the bottom row is redrawn from the
                        // map afterwards.
                        for (pos = 0; pos < 96; pos += 16) {
                            bufferGraphics.setClip(0, pos, 144, 16);
                            bufferGraphics.drawImage(buffer, stripX, -16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // Rows 16..111 take the row above them, bottom first; the top row is
                        // redrawn afterwards.
                        for (pos = 0; pos < 96; pos += 16) {
                            bufferGraphics.setClip(0, 96 - pos, 144, 16);
                            bufferGraphics.drawImage(buffer, stripX, 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // Columns 0..127 take the column to their right; the column at x 128 is
                    // redrawn afterwards.
                    if (dx > 0) {
                        for (pos = 0; pos < 128; pos += 16) {
                            bufferGraphics.setClip(pos, 0, 16, 112);
                            bufferGraphics.drawImage(buffer, -16, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        for (pos = 0; pos < 128; pos += 16) {
                            bufferGraphics.setClip(128 - pos, 0, 16, 112);
                            bufferGraphics.drawImage(buffer, 16, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            // The exposed column and row are drawn from the map using tileStartX/tileStartY as
            // already moved above.
            bufferGraphics.setClip(0, 0, 144, 112);

            if (scrolledHorz) {
                if (dx < 0) {
                    int row = tileStartY;
                    pos = 0;

                    while (pos < 112 && row < mapRows) {
                        drawTile(tileStartX + (row * mapCols), 0, pos);
                        row++;
                        pos += 16;
                    }
                } else if ((tileStartX + 8) < mapCols) {
                    int row = tileStartY;
                    pos = 0;

                    while (pos < 112 && row < mapRows) {
                        drawTile((tileStartX + 8) + (row * mapCols), 128, pos);
                        row++;
                        pos += 16;
                    }
                }
            }

            if (scrolledVert) {
                if (dy < 0) {
                    int col = tileStartX;
                    pos = 0;

                    while (pos < 144 && col < mapCols) {
                        drawTile(col + (tileStartY * mapCols), pos, 0);
                        col++;
                        pos += 16;
                    }
                } else if ((tileStartY + 6) < mapRows) {
                    int col = tileStartX;
                    pos = 0;

                    while (pos < 144 && col < mapCols) {
                        drawTile(col + ((tileStartY + 6) * mapCols), pos, 96);
                        col++;
                        pos += 16;
                    }
                }
            }

            graphics.setClip(0, 0, 128, 96);
            graphics.drawImage(buffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

            // Only the incremental path records the camera here; drawMap records its own.
            lastCamX = camX;
            lastCamY = camY;
        } else {
            drawMap(graphics);
        }
    }

    /**
     * Eases the camera, draws the map and objects in the 128x96 view, then the status panel below
     * it. The frame, the alarm idle graphic and the light icon are drawn only when flagged,
     * relying on those pixels staying from earlier frames.
     */
    void paint(Graphics graphics) {
        int tx = targetX;
        int ty = targetY;
        int prevX = posX;
        int prevY = posY;

        graphics.setClip(0, 0, 128, 96);

        // The clamp range is [-(map width - 128) << 8, 0], so the view never shows past the map;
        // posX/posY get the same limits below.
        if (tx > 0) tx = 0;
        if (tx < -((mapCols * tileWidth - 128) << 8)) tx = -((mapCols * tileWidth - 128) << 8);
        if (ty > 0) ty = 0;
        if (ty < -((mapRows * tileHeight - 96) << 8)) ty = -((mapRows * tileHeight - 96) << 8);

        // Moves halfway to the target, but at most 4096 (16 pixels) per frame horizontally, which
        // stays within renderView's incremental limit. For example, posX 0 toward -20480 averages
        // to -10240 and is capped at -4096. Vertical movement has no cap, so a larger jump
        // rebuilds the buffer.
        posX = (posX + tx) / 2;
        posY = (posY + ty) / 2;

        if (prevX - posX > 4096) {
            posX = prevX - 4096;
        } else if (prevX - posX < -4096) {
            posX = prevX + 4096;
        }

        if (posX > 0) posX = 0;
        if (posX < -((mapCols * tileWidth - 128) << 8)) posX = -((mapCols * tileWidth - 128) << 8);
        if (posY > 0) posY = 0;
        if (posY < -((mapRows * tileHeight - 96) << 8)) posY = -((mapRows * tileHeight - 96) << 8);

        renderView(graphics);

        // Objects are clipped one pixel above the bottom of the view.
        graphics.setClip(0, 0, 128, 95);

        for (int i = 0; i < 64; i++) {
            if (objects[i] != null && ((objects[i]).isActive(true) || ((objects[i]).flags & 32) != 0 || (objects[i]).kind == 4)) {
                (objects[i]).paint(graphics);
            }
        }

        graphics.setClip(0, 98, 128, 30);

        // The panel frame is drawn once; later frames clear only the inner box where the health
        // strip animates.
        if (panelPending) {
            graphics.setColor(7368832);
            graphics.drawRect(0, 98, 101, 26);
            graphics.setColor(4409911);
            graphics.fillRect(2, 100, 97, 22);
            graphics.setColor(5267520);
            graphics.drawRect(5, 103, 44, 16);
            graphics.drawRect(58, 103, 35, 16);
            graphics.setColor(6780757);
            graphics.fillRect(59, 104, 34, 15);
            panelPending = false;
        } else {
            graphics.setColor(4409911);
            graphics.fillRect(6, 107, 42, 10);
        }

        // While the alarm is idle its graphic is drawn once after each reset of alarmPending.
        // While alarmTimer runs, the top six rows use the source at y 94 on three frames of every
        // four, and a bar shrinks with the timer.
        if (MainCanvas.hero.alarmTimer == 0) {
            if (alarmPending) {
                graphics.setClip(61, 106, 29, 12);
                graphics.drawImage(MainCanvas.levelImages[0], 61, 106, 0);
                alarmPending = false;
            }
        } else {
            graphics.setClip(61, 106, 29, 6);

            if (MainCanvas.frameNumber % 4L <= 2L) {
                graphics.drawImage(MainCanvas.levelImages[0], 61, 94, 0);
            } else {
                graphics.drawImage(MainCanvas.levelImages[0], 61, 106, 0);
            }

            graphics.setClip(61, 113, 29, 5);
            graphics.drawImage(MainCanvas.levelImages[0], 61, 106, 0);
            // Scales alarmTimer 155..1 to a width of 31..1 px. For example, 78 gives 16.
            graphics.setClip(61, 113, MainCanvas.hero.alarmTimer * 30 / 155 + 1, 5);
            graphics.drawImage(MainCanvas.levelImages[0], 61, 94, 0);
        }

        // Only a 10x8 slice at x animPhase is drawn each frame over the cleared box, so the
        // visible slice sweeps across it; the image's y offset picks an 8-pixel band by hero
        // health.
        graphics.setClip(animPhase, 106, 10, 8);
        graphics.drawImage(MainCanvas.levelImages[1], 6, 85 + 8 * MainCanvas.hero.health - 2, 0);

        animPhase += 2;

        if (animPhase > 44) {
            animPhase = 0;
        }

        // n starts at 8 and the fall-through cases take off 4, 3, 2 or 1 for collision values 0,
        // 1, 2 or 3; other values, including -1 off the map, take nothing.
        int n = 8;

        // First sample: the 8x8 cell under the hero, since >> 11 turns fixed-point pixels into
        // 8-pixel cells.
        switch (MainCanvas.level.getCollision(MainCanvas.hero.posX >> 11, (MainCanvas.hero.posY) >> 11)) {
            case 0: n--;
            case 1: n--;
            case 2: n--;
            case 3: n--;
            default:
                break;
        }

        // Second sample: subtraction binds tighter than the shift, so this is the cell 8 pixels
        // up, then one cell further up.
        switch (MainCanvas.level.getCollision((MainCanvas.hero.posX) >> 11, (MainCanvas.hero.posY - (8 << 8) >> 11) - 1)) {
            case 0: n--;
            case 1: n--;
            case 2: n--;
            case 3: n--;
            default:
                break;
        }

        // Halving maps the result to 0..4. For example, cells 0 and 2 give 8 - 4 - 2 = 2, so n is
        // 1; n is 0 only for cells 0 and 0, or 0 and 1.
        n >>= 1;

        if (MainCanvas.hero.state == 13) {
            n = 0;
        }

        graphics.setClip(101, 98, 26, 30);

        // While n is 0 the icon is redrawn every frame and lightIconCount counts up to 6.
        // Otherwise lightIconCount cycles -1..-12 and the icon is drawn once after a change, or
        // every frame in the later half of each cycle while alarmTimer runs.
        if (n == 0) {
            if (MainCanvas.hero.lightIconCount < 0) MainCanvas.hero.lightIconCount = 0;

            if (MainCanvas.hero.lightIconCount <= 5) {
                graphics.drawImage(MainCanvas.levelImages[2], 101, 98, 0);
                MainCanvas.hero.lightIconCount++;
                blinkToggle = true;
            } else {
                graphics.drawImage(MainCanvas.levelImages[2], 101, 98, 0);
                blinkToggle = true;
            }
        } else {
            if (MainCanvas.hero.lightIconCount > 0) MainCanvas.hero.lightIconCount = -1;

            if (MainCanvas.hero.alarmTimer > 0 && MainCanvas.hero.lightIconCount < -5) {
                graphics.drawImage(MainCanvas.levelImages[2], 101, 98, 0);
                blinkToggle = true;
            } else if (blinkToggle) {
                graphics.drawImage(MainCanvas.levelImages[2], 101, 98, 0);
                blinkToggle = false;
            }

            MainCanvas.hero.lightIconCount--;

            if (MainCanvas.hero.lightIconCount < -12) {
                MainCanvas.hero.lightIconCount = -1;
            }
        }

        // Four shrinking lines draw a small downward triangle in the panel's bottom-right corner
        // every frame.
        graphics.setColor(-16715776);
        graphics.drawLine(120, 124, 126, 124);
        graphics.drawLine(121, 125, 125, 125);
        graphics.drawLine(122, 126, 124, 126);
        graphics.drawLine(123, 127, 123, 127);

        // Restores the view clip for any drawing done after paint.
        graphics.setClip(0, 0, 128, 96);
    }

    /**
     * Reads the collision byte of an 8x8 cell given in map cell units. Each 16-pixel map cell
     * covers 2x2 collision cells: halving selects the map cell, its sheet column and row are
     * doubled, the low bits pick the quarter, and the table row stride is 30. For example, tileX 5
     * and tileY 3 in a cell naming sheet (4, 1) read index 9 + 3 * 30 = 99. Returns -1 outside the
     * map.
     */
    int getCollision(int tileX, int tileY) {
        if (tileX >= 0 && tileX < (mapCols * 2) && tileY >= 0 && tileY < (mapRows * 2)) {
            byte tileIndex = tileData[(tileX / 2 + (tileY / 2 * mapCols)) * 2];
            byte subIndex  = tileData[(tileX / 2 + (tileY / 2 * mapCols)) * 2 + 1];

            return collisionData[(tileIndex * 2) + (tileX & 1) + ((subIndex * 2) + (tileY & 1)) * 30];
        }

        return -1;
    }

    /**
     * Takes pixel coordinates; >> 3 converts them to 8-pixel cells.
     */
    int getCollisionPixel(int x, int y) {
        return getCollision(x >> 3, y >> 3);
    }

    /**
     * Lets each object run its own clear before its slot is dropped, leaving all 64 slots free.
     */
    @Override
    public void clear() {
        for (int i = 0; i < 64; i++) {
            if (objects[i] != null) {
                (objects[i]).clear();
                objects[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Events 300..399 act on the first lift whose target id equals the event. A lift resting at
     * its top (state 0 or 5) starts down, one resting at its bottom (2 or 3) starts up, and a
     * moving lift is only flagged. Flag 32 keeps the lift updated and painted even while it
     * reports inactive.
     */
    void onEvent(int event) {
        if (event == 200 && event <= 299) {
            // event 200 does nothing
        }
        else if (event >= 300 && event <= 399) {
            for (int k = 0; k < 64; k++) {
                if (MainCanvas.level.objects[k] == null || MainCanvas.level.objects[k].kind != 33554432) {
                    continue;
                }

                Actor actor = (Actor)MainCanvas.level.objects[k];

                if (actor.readInt(2) != event) {
                    continue;
                }

                actor.flags |= 0x20;

                switch (actor.readInt(3)) {
                case 5:
                case 0:
                    actor.writeInt(3, 1);
                    return;
                case 3:
                case 2:
                    actor.writeInt(3, 4);
                    return;
                }

                return;
            }

            return;
        }
        else if (event == 400) {
            if (MainCanvas.hero.alarmTimer <= 0) {
                MainCanvas.score[3]++;
            }

            MainCanvas.hero.alarmTimer = 155;
            alarmPending = true;
        }
        else if (event == 500) {
            MainCanvas.playSound(9);
            MainCanvas.gameState = 16;
            MainCanvas.count     = 0;
        }
    }
}
