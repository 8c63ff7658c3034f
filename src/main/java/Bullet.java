import javax.microedition.lcdui.Graphics;

/**
 * A bullet is drawn as a horizontal line of `length` pixels. Positions are 8.8 fixed point, so
 * `posX >> 8` is pixels and `8 << 8` is one 8-pixel tile.
 */
class Bullet extends GameObject
{
Actor		owner; /* Actor who fired this bullet */
boolean		fromPlayer; /* Is this bullet checked against the hero? */
boolean		facingRight; /* Travelling to the right? */
int			color;
byte		lifetime;
int			length;

Bullet(Actor owner, int posX, int posY, boolean facingRight, boolean fromPlayer, int color)
{
	boolean keepBullet = false;
	this.owner       = owner;
	this.posX        = posX;
	this.posY        = posY;
	this.facingRight = facingRight;
	this.fromPlayer = fromPlayer;
	this.color       = color;
	// The line starts 24 pixels long.
	this.length       = 3 * 8;
	// Because of the pre-decrement in update, the bullet is removed on its 8th tick in state 26.
	lifetime     = 8;
	flags       |= 32;
	state        = 26;
	parent      = MainCanvas.level;
	MainCanvas.playSound(6);
	MainCanvas.level.addObject(this, true);

	/* Update the state of visible objects other than the owner */
	for (int o = 0; o < 64; o++)
	{
		if (MainCanvas.level.objects[o] != null)
		{
			if (MainCanvas.level.objects[o] == owner)
				continue;

			if (MainCanvas.level.objects[o].isActive(false) == false)
			  continue;

			if (MainCanvas.level.objects[o].state != 18
			  && MainCanvas.level.objects[o].state != 23
			  && MainCanvas.level.objects[o].state != 19)
			  continue;

		  if (MainCanvas.level.objects[o].state == 23)
		  {
			  /* Put a bullet mark */
			  Trigger mark = new Trigger(4, 20,
				  this.parent, 
				  (MainCanvas.level.objects[o].posX >> 8),
				  (MainCanvas.level.objects[o].posY >> 8) - 28, (byte)25, true, 0, 0, 0);

			  mark.setSequence(1);
			  MainCanvas.level.objects[o].state = 19;
			  continue;
		  }

		  // While the hero's alarmTimer is nonzero, objects in state 18 or 19 are left as they
		  // are.
		  if (MainCanvas.hero.alarmTimer != 0)
			continue;

		  if (MainCanvas.level.objects[o].state == 19)
		  {
			MainCanvas.level.objects[o].state = 22;
			flags &= ~8;
			keepBullet = true;
		  }
		  else
		  {
			MainCanvas.level.objects[o].state = 19;
		  }
		}
	}

	if (keepBullet != false)
	{
		// The stat counts only when alarmTimer was not already positive. Resetting it to 155 keeps
		// a burst of shots from counting more than once.
		if (MainCanvas.hero.alarmTimer <= 0)
		  MainCanvas.score[3]++;

		MainCanvas.hero.alarmTimer = 155;
		MainCanvas.level.alarmPending = true;
	}
}

void update()
{
	int[] hitBox = null;
	int screenX, screenY;
	int step;
	int bulletSize = 4;

	/* Get on-screen coordinates */
	screenX = posX >> 8;
	screenY = posY >> 8;

	{
	  GameObject parentTemp = parent;
	  while (parentTemp != null)
	  {
		screenX += (parentTemp.posX >> 8);
		screenY += (parentTemp.posY >> 8);
		parentTemp = parentTemp.parent;
	  }
	}

	if (facingRight)
	  step = screenX + length;
	else
	  step = screenX - length;

	screenX = MainCanvas.hero.posX >> 15;
	screenY = MainCanvas.hero.posY >> 15;

	switch (state)
	{
	  default: 
		 break;

	  /*
	   *  Bullet travelling through air
	   */
	  case 26: 
		if (--lifetime <= 0)
		{
		  MainCanvas.level.removeObject(this);
		  return;
		}

		/* Let the bullet travel one tile away */
		if (facingRight) posX += 8 << 8;
		else posX -= 8 << 8;
		length -= 2;

		/* Check collision with hero and effects,
		trace bullet flight, tile by tile */
		for (step = 0; step < (bulletSize - 1); step++)
		{
		  int n; /* Misc index */
		  GameObject obj;

		  /* Check collision with hero */
		  if (fromPlayer)
		  {
			hitBox = MainCanvas.hero.getBounds();

			/* Ensure that hit-box is at least one tile wide */
			// Widens the hero box to at least one tile, growing the left edge first. For example,
			// a width of 5 px becomes 8 with the left edge moved 2 and the right edge moved 1.
			while ((hitBox[2] - hitBox[0]) < (8 << 8))
			{
			  hitBox[0] -= 1 << 8;
			  if (hitBox[2] - hitBox[0] < (8 << 8))
				hitBox[2] += 1 << 8;
			  else
			  {
				break;
			  }
			}

			// Left and top edges are inclusive, right and bottom exclusive.
			if (hitBox[0] <= posX && hitBox[2] > posX)
			  if (hitBox[1] <= posY && hitBox[3] > posY)
			  {
				/* Bullet hit the hero */
				state = 27;
				MainCanvas.hero.takeDamage(1);

				/* Different length based on 'step' */
				length -= ((2 - step) * 8);
				// Any remainder under one tile is not drawn.
				if (length < 8)
				  length = 0;
				return;
			  }
		  }

		  /* Second: check collision with effects */
		  for (n = 0; n < 64; n++)
		  {
			if (MainCanvas.level.objects[n] == null)
			  continue;

			/* If this is an effect */
			if ((MainCanvas.level.objects[n].kind & 1) == 0)
			  continue;

			obj = MainCanvas.level.objects[n];
			Effect effect = (Effect)obj;

			// An effect with negative health takes no more hits; Trap.onHit sets -1 after its
			// first hit.
			if (effect.health < 0)
			  continue;

			/* Respect bullet direction */
			if (fromPlayer)
			if (((facingRight == true) && ((obj.flags & 1) != 0)) ||
				((facingRight == false) && ((obj.flags & 1) == 0)))
				continue;

			hitBox = (effect.getBounds());

			/* If bullet hits some specific object */
			if (hitBox[0] <= posX && hitBox[2] > posX)
			{
			  if (hitBox[1] <= posY && hitBox[3] > posY)
			  {
				/* Set the effect's facing from the bullet direction */
				if (facingRight == false)
				  obj.flags |= 1;
				else
				  obj.flags &= ~1;

				((Effect)obj).onHit(1);

				/* Take bullet down! */
				state = 27;

				/* Different length based on 'step' */
				length -= (2 - step) * 8;
				if (length < 8)
				  length = 0;
				return;
			  }
			}
		  }

		  /* Let the bullet travel one tile back */
		  if (facingRight)
			posX -= 8 << 8;
		  else
			posX += 8 << 8;
		  length += 2;

		  /* It didn't hit anything. Check wall! */
		  if (MainCanvas.isWallTile(
			MainCanvas.level.getCollision(
			 (posX >> 11), (posY >> 11))))
		  {
			/* Snap to the edge of the tile we currently touch */
			if (facingRight)
			  posX += 7 << 8;
			// `(~(8 << 8)) + 1` equals -2048, which clears the low 11 bits. For example, 0x1234
			// becomes 0x1000, pixel 16.
			posX  &= (~(8 << 8)) + 1;

			state = 27;

			/* Different length based on 'step' */
			length -= ((2 - step) * 8);
			if (length < 8)
				length = 0;
			return;
		  }
		} 
		break;


	  /*
	   *  Bullet stopped
	   */
	  case 27: 
		// The position is copied before removal so the death effect can be placed at level root
		// coordinates.
		int savedX = posX;
		int savedY = posY;
		boolean savedFlag = facingRight;

		MainCanvas.level.removeObject(this);

		/* Create death effect */
		Trigger effect = new Trigger(4, 21,
		  MainCanvas.level, savedX >> 8, savedY >> 8, (byte)25,
											 (true), (savedFlag == true) ? 1 : 0, 0, 0);
		effect.flags |= 32;
	}
}

void paint(Graphics g)
{
	/* Compute on-screen coordinates */
	int x = posX >> 8;
	int y = posY >> 8;

	{ GameObject parent = this.parent;
	  while (parent != null)
	  {
		x += (parent.posX >> 8);
		y += (parent.posY >> 8);
		parent = parent.parent;
	  }
	}

	// The screen is 128x96. The end point is clamped to columns 0 to 127 and the line is drawn one
	// pixel right and down.
	g.setClip(0, 0, 128, 96);

	if (facingRight != false)
	{
	  if (x >= 128)
		return;

	  int ex = x + length;
	  if (ex > 127)
		ex = 127;
	  if (x < 0)
		x = 0;

	  /* Now draw the bullet */
	  g.setColor(color);
	  g.drawLine(x + 1, y + 1, ex, y + 1);
	}
	else
	{
	  if (x < 0)
		return;

	  int ex = x - length;
	  if (x > 127)
		x = 127;
	  if (ex < 0)
		ex = 0;

	  /* Now draw the bullet */
	  g.setColor(color);
	  g.drawLine(x + 1, y + 1, ex, y + 1);
	}
}
}
