/*
 * Trap effect that alternates facing through four phases in state 26, fires a ten-shot burst in
 * state 30 when hasClearPath sees the hero in line, and on its first hit goes to state 31 then 25.
 * Its counters live in the actor data shorts: 0 and 1 are wait lengths, 2 a tick counter, 3 the
 * phase, 4 bullets left and 5 firing ticks.
 */
import javax.microedition.lcdui.Graphics;

class Trap extends Effect
{
Trap(int type, GameObject owner, int x, int y, int phase1Ticks, int phase3Ticks)
{
	super(type, owner, x, y, (byte)26/*state*/);
	writeShort(0, (short)phase1Ticks);
	writeShort(1, (short)phase3Ticks);
	health = 0;
	// Clearing the low 11 bits snaps posX to the left edge of its 8-pixel tile, then 3 pixels are
	// added; an x of 21 px becomes 16, then 19.
	this.posX &= (~(8 * 8 * 32)) + 1;
	this.posX += 3 * 8 * 32;
}

void update()
{
	int timeLimit;
	int temp;

	switch (state)
	{
	  default: 
		break;

	  case 30: /* Firing */
		setSequence(1);
		writeShort(5, (short)(readShort(5) + 1));

		/* Fire on every other tick, at varying heights */
		switch (((readShort(5) - 1) & 7))
		{
		// Counts 1, 3, 5 and 7 reach these cases and fire from 18, 15, 16 or 14 px above posY;
		// even counts return without a shot.
		case 0: temp = 18 * 256; break;
		case 2: temp = 15 * 256; break;
		case 4: temp = 16 * 256; break;
		case 6: temp = 14 * 256; break;
		default:
		  return;
		}

		/* Create bullet */
		new Bullet(this, 
		  this.posX + (((this.flags & 1) != 0) ? 
			   (- 25 * 256) : (25 * 256)),
		  this.posY - temp, /* Vertical */
			(this.flags & 1) != 0,
			(true), 0);
		if (MainCanvas.hero.alarmTimer <= 0) MainCanvas.score[3]++;
		MainCanvas.hero.alarmTimer = 155;
		MainCanvas.level.alarmPending = true;

		/* If shots are done */
		writeShort(4, (short)(readShort(4) - 1));
		// Ten shots over twenty ticks end the burst; phase short 3 is kept, so the trap resumes
		// the phase it fired from.
		if (readShort(4) == 0)
		{
			state = 26;
		}
		break;

	  case 26:
		 switch (readShort(3))
		 {
		 default: break;

		 case 0:
		  setSequence(0);
		  if (isSequenceDone() == true)
		  {
			writeShort(2, (short)0);
			writeShort(3, (short)1);
		  }
		  break;

		 case 1:
		  flags |= 1;
		  setSequence(5);
		  // While the hero's alarmTimer is nonzero the wait is halved, for example 30 ticks
		  // becomes 15.
		  if (MainCanvas.hero.alarmTimer != 0)
			timeLimit = readShort(0) / 2;
		  else
			timeLimit = readShort(0);

		  if ((readShort(2)) >= timeLimit)
		  {
			writeShort(3, (short)2);
		  }
		  writeShort(2, (short)(readShort(2) + 1));

		  /* Can this trap fire? */
		  if (hasClearPath(posY - 32 * 32))
		  {
			/* Yes */
			state = 30;
			writeShort(4, (short)10); /* Bullets left */
			writeShort(2, (short)0);
		  }
		  break;

		 case 2:
		  setSequence(4);
		  if (isSequenceDone() == true)
		  {
			writeShort(2, (short)0);
			writeShort(3, (short)3);
		  }
		  break;

		 case 3:
		  flags &= ~1;
		  setSequence(3);
		  if (MainCanvas.hero.alarmTimer != 0)
			timeLimit = readShort(1) / 2;
		  else
			timeLimit = readShort(1);
		  if ((readShort(2)) >= timeLimit)
		  {
			writeShort(3, (short)0);
		  }
		  writeShort(2, (short)(readShort(2) + 1));

		  /* Can this trap fire? */
		  if (hasClearPath(posY - 32 * 32))
		  {
			/* Yes */
			state = 30;
			writeShort(4, (short)10); /* Bullets left */
			writeShort(2, (short)0);
		  }
		  break;

		 } 
		 break;
	case 31:
		setSequence(2);
		this.state = 25;
		break;
	}
}

void onHit(int damage)
{
	/* If this is not a 'hit' */
	if (damage <= 0)
	  return;

	if (health < 0)
	  return;

	// Negative health makes later hits ignored, both here and in Bullet.
	health = -1;

	if (MainCanvas.hero.alarmTimer <= 0)
	  MainCanvas.score[3]++;

	MainCanvas.hero.alarmTimer = 155;
	MainCanvas.level.alarmPending = true;

	Trigger trigger = new Trigger(4, 17,
	  parent,
	  (posX >> 8),
		(posY >> 8) - 12, (byte)25, (true), 
			0, 0, 0);
	trigger.setSequence(0);
	state = 31;
}

boolean hasClearPath(int y)
{
	if (MainCanvas.hero.state == 13)
	  return false;

	/* Get hero's bounding box */
	int[] hitBox = MainCanvas.hero.getBounds();

	if (hitBox[1] > y || hitBox[3] < y)
	  return false;

	int cx = (hitBox[2] + hitBox[0]) / 2;
	if ((this.flags & 1) != 0)
	  cx = this.posX - cx;
	else
	  cx = cx - this.posX;

	// A hero centre less than 4 px ahead of the trap, or behind it, blocks the shot.
	if (cx < (4 * 256))
	  return false;

	// The distance in pixels is rounded up to tiles, so 20 px checks 3 tiles starting from the
	// trap's own tile.
	cx = ((8 - 1) + ((cx) >> 8));
	cx /= 8;

	/* Check if there is a wall in front */
	if ((this.flags & 1) == 0)
	{
	  for (int x = 0; x < cx; x++)
		if (Player.isSolidTile(MainCanvas.level.getCollision((this.posX >> 11) + x, y >> 11)))
		{
		  return false;
		}
	}
	else
	{
	  for (int x = 0; x < cx; x++)
		if (Player.isSolidTile(MainCanvas.level.getCollision((this.posX >> 11) - x, y >> 11)))
		{
		  return false;
		}
	}

	return true;
}

void paint(Graphics g)
{
	int savedFlags = flags;

	if (isSequence(5) || isSequence(4))
	{
	  // Facing is cleared only while these sequences are drawn and is restored afterwards, so
	  // update still reads the real facing.
	  flags &= ~((1 << 0));
	}

	super.paint(g);
	flags = savedFlags;
}
}
