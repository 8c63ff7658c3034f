import javax.microedition.lcdui.Graphics;

/**
 * `data` is 16 little-endian bytes. Short i uses bytes 2i to 2i+1 and int i uses bytes 4i to 4i+3,
 * so shorts and ints overlap.
 */
class Actor extends GameObject
{
SpriteSheet	animation;	/* Animation set */
byte[]		data;		/* I/O data */
int			sequence;	/* Current animation sequence */
int			frame;		/* Current animation frame */
int			frameTicks;	/* Display ticks in current frame */
int			speedX;
int			speedY;

Actor()
{
	data = new byte[16];
	animation = null;
	speedX = 0;
	speedY = 0;
	frame = 0;
	sequence = 0;
	frameTicks = 0;
}

/**
 * x and y are pixels, stored as 8.8.
 */
Actor(int type, GameObject parent, int x, int y, byte state)
{
	this.animation = SpriteSheet.getById(type);
	this.data	= new byte[16];
	this.speedX  = 0;
	this.speedY = 0;
	/* Reinitialize state */
	this.state = state;
	// `sequence` already starts at 0, so this returns without change and frame and frameTicks keep
	// their default 0.
	setSequence(0);
	/* Bind to object */
	this.parent = parent;
	/* Set position */
	posX = (x << 8);
	posY = (y << 8);
	/* Add to game engine */
	MainCanvas.level.addObject(this, false);
}

Actor(int type, GameObject parent, int x, int y, byte state, boolean putToEnd)
{
	this.animation = SpriteSheet.getById(type);
	this.data	= new byte[16];
	this.speedX  = 0;
	this.speedY = 0;
	/* Reinitialize state */
	this.state = state;
	setSequence(0);
	/* Bind to object */
	this.parent = parent;
	/* Set position */
	posX = (x << 8);
	posY = (y << 8);
	/* Add to game engine */
	MainCanvas.level.addObject(this, putToEnd);
}

void paint(Graphics g)
{
	int xpos;
	int ypos;
	int temp;
	int temp2;
	int ticks;
	GameObject parent;

	// Bit 2 hides drawing but still lets the animation advance.
	if (((this.flags & (1 << 2)) == 0))
	{
	  xpos  = posX >> 8;
	  ypos  = posY >> 8;
	  parent = this.parent;

	  while (parent != null)
	  {
		xpos += (parent.posX >> 8);
		ypos += (parent.posY >> 8);
		parent = parent.parent;
	  }

	  // frameIndex holds two entries per sequence: [2s] is the frame count and [2s+1] is the first
	  // frame record. Each record is 4 frameRecords bytes: image, ticks, tag tick and tag value.
	  temp2 = animation.frameIndex[sequence * 2 + 1];
	  temp  = temp2 + frame;

	  /* Draw current frame */
	  int abs;
	  {
		{
		  int totalFrames = animation.frameRecords[temp * 4];
		  totalFrames &= 0xFF;
		  totalFrames *= 4;
		  totalFrames &= 0xFFF;
		  abs = totalFrames;
		}
	  }

	  animation.draw(g, abs, xpos, ypos, flags, kind);
	}

	/* If game is paused */
	if (Level.paused != false)
	{
		if ((this.flags & ((1 << 4))) == 0)
		  return;
	}

	/* If this object don't need animation */
	if ((this.flags & ((1 << 3))) != 0)
		return;

	/* Ticks of the current frame */
    {
	  temp = animation.frameIndex[sequence * 2 + 1];
	  temp = (temp + frame) * 4;
	  ticks = animation.frameRecords[temp + 1];
	 }
	
	// A tick count of 0 holds the frame indefinitely.
	if (ticks == 0)
	  return;
	frameTicks += 1;

    {
	  temp = animation.frameIndex[sequence * 2 + 1];
	  temp = (temp + frame) * 4 + 1;
	  int tickLimit = animation.frameRecords[temp] & 0xFF;
	  // With a tick count of 3, the frame changes on the third paint.
	  if (tickLimit > frameTicks)
		return;
	}

	frameTicks  = 0;
	frame += 1;

	// Past the last frame the sequence loops back to frame 0.
	if (animation.frameIndex[sequence * 2] > frame)
		return;

	/* Loop back to the first frame */
	frame = 0;
}

void setSequence(int seq)
{
	if (seq > (animation.frameIndex.length / 2))
		return;
	/* Prevent reset if that sequence is already set */
	if (seq == sequence)
		return;
	/* Reset safely */
	sequence = seq;
	frame     = 0;
	frameTicks   = 0;
}

boolean isSequenceDone()
{
	int frame1;

	// True on the last frame once frameTicks equals ticks - 1, for example 3 when ticks is 4. It
	// is true at once if ticks is 0.
	if (frame != (animation.frameIndex[(sequence * 2)] - 1))
		return false;

	/* If there's no delay */
	{
	  frame1 = animation.frameIndex[(sequence * 2) + 1];
	  frame1 = (frame1 + frame) * 4 + 1;
	  if (animation.frameRecords[frame1] == 0)
		return true;
	}

	/* If there's delay */
	{
	  frame1 = animation.frameIndex[(sequence * 2) + 1];
	  frame1 = (frame1 + frame) * 4 + 1;

	  if (frameTicks != ((animation.frameRecords[frame1] - 1) & 0xFF))
		return false;
	}
	return true;
}

boolean isSequence(int seq)
{
	return (sequence == seq);
}

/**
 * Returns byte 3 of the frame only on the tick equal to byte 2. Otherwise it returns 0xFF, which
 * means no tag.
 */
short getTag()
{
	int frame1;

	frame1 = animation.frameIndex[(sequence * 2) + 1];
	frame1 = (frame1 + frame) * 4 + 2;
	if (animation.frameRecords[frame1] == 0xFF)
	  return 0xFF;

	frame1 = animation.frameIndex[(sequence * 2) + 1];
	frame1  = (frame1 + frame) * 4 + 2;
	if (animation.frameRecords[frame1] != frameTicks)
	  return 0xFF;

	frame1 = animation.frameIndex[(sequence * 2) + 1];
	frame1  = (frame1 + frame) * 4 + 3;
	return (short)(animation.frameRecords[frame1] & 0xFF);
}

/**
 * Returns {left, top, right, bottom} in 8.8, taken from frameInfo width, height and offsets. Bits
 * 0 and 1 mirror horizontally and vertically. For example, at pos 100 with width 10 and offset 4,
 * unflipped is 96 to 106 and flipped is 94 to 104.
 */
int[] getBounds()
{
	int[] tbuf = new int[4];
	int posX = this.posX;
	int posY = this.posY;
	int tmat1;

	tmat1 = ((animation.frameRecords[4 * (animation.frameIndex[sequence * 2 + 1] + frame)] & 0xFF) * 4);
	tmat1 &= 0xFFF;
	if ((this.flags & (1 << 0)) != 0)
	{
		tbuf[0] = (posX + (animation.frameInfo[tmat1 + 2] << 8)) - (animation.frameInfo[tmat1 + 0] << 8);
		tbuf[2] = posX + (animation.frameInfo[tmat1 + 2] << 8);
	}
	else
	{
		tbuf[0] = posX - (animation.frameInfo[tmat1 + 2] << 8);
		tbuf[2] = (posX - (animation.frameInfo[tmat1 + 2] << 8)) + (animation.frameInfo[tmat1 + 0] << 8);
	}

	if ((this.flags & (1 << 1)) != 0)
	{
		tbuf[1] = ((posY + (animation.frameInfo[tmat1 + 3] << 8)) - (animation.frameInfo[tmat1 + 1] << 8));
		tbuf[3] = (posY + (animation.frameInfo[tmat1 + 3] << 8));
	}
	else
	{
		tbuf[1] = posY - (animation.frameInfo[tmat1 + 3] << 8);
		tbuf[3] = (posY - (animation.frameInfo[tmat1 + 3] << 8)) + (animation.frameInfo[tmat1 + 1] << 8);
	}

	return tbuf;
}

int readInt(int index)
{
	int	di = (index * 4);
	// The masks stop sign extension of the signed bytes.
	return (data[0 + di]&0xFF) | (data[1 + di] << 8 & 0xFF00) | (data[2 + di] << 16 & 0xFF0000) | (data[3 + di] << 24 & 0xFF000000);
}

short readShort(int index)
{
	int	di = (index * 2);
	return (short)((data[0 + di]&0xFF) | (data[1 + di] << 8 & 0xFF00));
}

byte readByte(int index)
{
	return data[index];
}

void writeInt(int index, int val)
{
	int	di = (index * 4);
	data[0 + di] = (byte)(val & 0xFF);
	data[1 + di] = (byte)((val >> 8) & 0xFF);
	data[2 + di] = (byte)((val >> 16) & 0xFF);
	data[3 + di] = (byte)((val >> 24) & 0xFF);
}

void writeShort(int index, short val)
{
	int	di = (index * 2);
	data[0 + di] = (byte)(val & 0xFF);
	data[1 + di] = (byte)((val >> 8) & 0xFF);
}

void writeByte(int index, byte val)
{
	data[index] = val;
}

boolean isActive(boolean z)
{
	int lx;
	int ly;
    
	/* Get on-screen coordinates */
	lx = (posX >> 8);
	ly = (posY >> 8);

	{
	  GameObject ptr = parent;
	  while (ptr != null)
	  {
		lx += (ptr.posX >> 8);
		ly += (ptr.posY >> 8);
		ptr = ptr.parent;
	  }
	}

	// A cheap rejection for objects more than 64 px outside the 128x96 screen.
	if (lx > (128 + 64))
	  return	false;

	if (lx < -64)
	  return	false;

	if (ly > (96 + 64))
	  return	false;

	if (ly < -64)
	  return	false;

	/* Get object bounding box */
	int[] bounds	= getBounds();
	int temp;

	
	int minX = (bounds[0] >> 8);
	temp = (posX >> 8);
	minX -= temp; /* Remove absolute position */
	temp = lx;
	minX += temp; /* Adjust for on-screen position */
	// Shifting by the screen size means minX > 0 is past the right edge.
	minX -= 128;

	
	int minY = (bounds[1] >> 8);
	temp = (posY >> 8);
	minY -= temp; /* Remove absolute position */
	temp = ly;
	minY += temp; /* Adjust for on-screen position */
	minY -= 96;

	
	int maxX = (bounds[2] >> 8);
	temp = (posX >> 8);
	maxX -= temp; /* Remove absolute position */
	temp = lx;
	maxX += temp; /* Adjust for on-screen position */

	
	int maxY = (bounds[3] >> 8);
	temp = (posY >> 8);
	maxY -= temp; /* Remove absolute position */
	temp = ly;
	maxY += temp; /* Adjust for on-screen position */

	/* Wider margin for this kind of object */
	if (z && (kind == 50331651)) 
	{
      if (minX > 48) return false;
      if (minY > 16) return false;
      if (maxX < -48) return false;
      if (maxY < -16) return false;
	}
    else
	{
	  if (minX > 0) return false;
	  if (minY > 0) return false;
	  if (maxX < 0) return false;
	  if (maxY < 0) return false;
	}

	return	true;
}
}
