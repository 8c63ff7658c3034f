/*
 * Decodes sprite sheets from a byte blob and draws their frames with the Nokia DirectGraphics
 * pixel API. load reads a little-endian palette, a block of packed 4-bit pixels, per-frame size
 * and anchor bytes, and animation part lists. draw unpacks one frame through the palette into a
 * shared buffer and blits it. Loaded sheets are looked up through the static instances table by
 * getById.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class SpriteSheet {
   byte[] frameInfo = null;
   int[] frameOffsets;
   byte[] frameRecords = null;
   short[] frameIndex = null;
   /**
    * The buffer is shared by all sheets and refilled on each draw. It holds 1600 pixels, e.g. one
    * 40x40 frame.
    */
   private static short[] pixelBuffer = new short[1600];
   byte[] pixels = null;
   short[] palette = null;
   int dataSize;
   static SpriteSheet[] instances;
   static int count;
   static int baseIndex;

   SpriteSheet() {
      this.frameOffsets = null;
   }

   /**
    * The layout is a 4-byte size, a 2-byte palette count, the palette shorts, size bytes of
    * pixels, a 2-byte frame count with 4 bytes per frame, then the animation and part tables. The
    * method always returns true.
    */
   boolean load(byte[] data, int offset) {
      int pixelOffset = 0;
      this.dataSize = data[offset++] & 255;
      this.dataSize += (data[offset++] & 255) << 8;
      this.dataSize += (data[offset++] & 255) << 16;
      this.dataSize += (data[offset++] & 255) << 24;
      int paletteSize = ((data[offset + 1] & 255) << 8) + (data[offset + 0] & 255);
      offset += 2;
      this.palette = new short[paletteSize];

      for(int index = 0; index < this.palette.length; ++index) {
         this.palette[index] = (short)(((data[offset + 1] & 255) << 8) + (data[offset + 0] & 255));
         offset += 2;
      }

      this.pixels = new byte[this.dataSize];
      System.arraycopy(data, offset, this.pixels, 0, this.pixels.length);
      offset += this.dataSize;
      System.gc();
      short frameCount = (short)((data[offset + 0] & 255) + (data[offset + 1] & 255) * 256);
      offset += 2;
      this.frameInfo = new byte[frameCount * 4];
      this.frameOffsets = new int[frameCount];
      System.arraycopy(data, offset, this.frameInfo, 0, this.frameInfo.length);
      offset += this.frameInfo.length;

      int frameSize;
      for(short frame = 0; frame < frameCount; ++frame) {
         this.frameOffsets[frame] = pixelOffset;
         // Frame pixel offsets are a running sum of width*height rounded up to even and halved,
         // e.g. 5x3 = 15 → 16 → 8 bytes.
         frameSize = (this.frameInfo[frame * 4] & 255) * (this.frameInfo[frame * 4 + 1] & 255);
         if((frameSize & 1) != 0) {
            ++frameSize;
         }

         // two 4-bit pixels per byte
         pixelOffset += frameSize >> 1;
      }

      frameCount = (short)((data[offset + 0] & 255) + (data[offset + 1] & 255) * 256);
      offset += 2;
      this.frameIndex = new short[frameCount * 2];
      short entryCount = (short)((data[offset + 0] & 255) + (data[offset + 1] & 255) * 256);
      offset += 2;
      this.frameRecords = new byte[entryCount * 4];
      short entryIndex = 0;

      for(int anim = 0; anim < frameCount; ++anim) {
         this.frameIndex[anim * 2] = (short)(data[offset++] & 255);
         // frameIndex holds, for each animation, its part count and the index of its first 4-byte
         // record.
         this.frameIndex[anim * 2 + 1] = entryIndex;

         for(int part = 0; part < this.frameIndex[anim * 2]; ++part) {
            this.frameRecords[entryIndex * 4] = (byte)(data[offset] & 255);
            this.frameRecords[entryIndex * 4 + 1] = (byte)(data[offset + 1] & 255);
            this.frameRecords[entryIndex * 4 + 2] = (byte)(data[offset + 2] & 255);
            this.frameRecords[entryIndex * 4 + 3] = (byte)(data[offset + 3] & 255);
            offset += 4;
            // The second record byte becomes a ceiling division by 6, e.g. 13 → 3.
            this.frameRecords[entryIndex * 4 + 1] = (byte)(((this.frameRecords[entryIndex * 4 + 1] & 255) + 5) / 6);
            ++entryIndex;
         }
      }

      System.gc();
      return true;
   }

   void draw(Graphics graphics, int frame, int x, int y, int transform, int layer) {
      // frame is a byte offset into frameInfo (index × 4), so frame >> 2 selects the pixel offset.
      int pixelStart = this.frameOffsets[frame >> 2];
      // When transform bit 0 mirrors the frame, the x anchor is measured from the right edge
      // instead.
      int left = x - ((transform & 1) == 1?this.frameInfo[frame + 0] - this.frameInfo[frame + 2]:this.frameInfo[frame + 2]);
      int top = y - this.frameInfo[frame + 3];
      int width = this.frameInfo[frame + 0] & 255;
      int height = this.frameInfo[frame + 1] & 255;
      // Frames that lie fully outside a 128×96 area, or that are empty, are skipped.
      if(left + width >= 0 && top + height >= 0 && left < 128 && top < 96 && width > 0 && height > 0) {
         int byteCount = width * height;
         if((byteCount & 1) != 0) {
            ++byteCount;
         }

         byteCount >>= 1;
         int out = 0;

         for(int index = 0; index < byteCount; ++index) {
            // The high nibble is the first pixel of each pair.
            pixelBuffer[out++] = this.palette[(this.pixels[index + pixelStart] & 240) >> 4];
            pixelBuffer[out++] = this.palette[this.pixels[index + pixelStart] & 15];
         }

         DirectUtils.getDirectGraphics(graphics).drawPixels(pixelBuffer, true, 0, width, left, top, width, height, (transform & 1) == 1?DirectGraphics.FLIP_HORIZONTAL:0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
   }

   static SpriteSheet getById(int id) {
      // Ids are global, e.g. baseIndex 10 and count 5 map id 12 to slot 2 and id 15 to null.
      id -= baseIndex;
      return id >= 0 && id < count?instances[id]:null;
   }
}
