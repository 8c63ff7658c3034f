/**
 * Runs the player character of a tile-based platformer as a state machine that advances once per
 * update. update ages the timers, adds to the play-time score and restarts the level when the
 * player falls below the map, then switches on state to handlers such as chooseAction, walk, run,
 * jump and climbLadder, or to inline hanging, climbing and dying steps. Most steps wait for
 * isSequenceDone before moving to the next state, and state 0 makes chooseAction read the keys
 * afresh. Positions and speeds carry 8 fractional bits, so >> 8 gives pixels and >> 11 gives
 * 8-pixel collision cells for getCollision. actionFlags records posture across updates, and score,
 * keys, camera offset and the 64-slot object list live in MainCanvas.
 */
class Player extends Actor
{
	/**
	 * Bits as used below: bit 0 low posture (set by the down key, or when the cell two above is
	 * solid), bit 1 gun out, bit 2 hanging from a ledge, bit 3 makes moveAlongGround do nothing
	 * and is cleared at the end of each update, bit 4 airborne.
	 */
	int								actionFlags;			// posture bit flags of the hero
	int								hurtTimer;				// every hit sets it to 5; while non-zero, hits below 500 are ignored
	int								health;					// starts at 3
	/**
	 * Only ever counts down here; a non-zero value makes the jump sequence start at frame 1.
	 */
	int								invulnerableTimer;
	int								alarmTimer;
	/**
	 * Holds posY at the last point the player stood or grabbed a ledge; a landing measures the
	 * fall in cells from it.
	 */
	int								fallStartY;				// -1 after landing on an enemy
	
	byte							lightIconCount;
	boolean							hasMoved;
	boolean							actionLocked;
	/**
	 * Refreshed each update except in states 17 and 28, so while dying it keeps the height at
	 * which dying began.
	 */
	int								lastY;
	
	/**
	 * Selects how state 17 ends: with a gravity fall when true, or after the death animation when
	 * false.
	 */
	boolean							sliding					= false;
	static long						lastTickMillis			= -1;
	
	
	/**
	 * Loads sprite sheet 13 and then resets to standing state 0 through clear.
	 */
	Player()
	{
		animation = SpriteSheet.getById(13);
		clear();
	}
	
	
	/**
	 * Points parent at the current level, so every later cast of parent to Level reads that
	 * level's collision map. Also restores 3 health and standing sequence 0.
	 */
	void clear()
	{
		parent = MainCanvas.level;
		health = 3;
		actionFlags = 0;
		invulnerableTimer = 0;
		alarmTimer = 0;
		hurtTimer = 0;
		setSequence(0);
		state = 0;
		lightIconCount = 0;
		speedX = 0;
		speedY = 0;
	
		sliding = false;
	}

	
	/**
	 * Bit 3 and actionLocked are cleared after the switch, so setting either one lasts only until
	 * the end of the current update.
	 */
	void update()
	{
		int	i;

		hasMoved = false;
		
		flags |= 0x20;
		
		// Both timers drop by one per update and stop at zero, so a value of 5 runs out after five
		// updates.
		invulnerableTimer--;
		if (invulnerableTimer < 0)
			invulnerableTimer = 0;

		hurtTimer--;
		if (hurtTimer < 0)
			hurtTimer = 0;
		
		// Adds the milliseconds since the previous update to score[5]. lastTickMillis is
		// static and starts at -1, so the first update adds nothing.
		if (lastTickMillis >= 0)
			MainCanvas.score[5] += (int) (System.currentTimeMillis() - lastTickMillis);
		
		lastTickMillis = System.currentTimeMillis();
				
		// below the bottom of the map: restart
		if ((state != 17) && (state != 28))
		{
			// Rows of mapRows are 16 px, which is posY >> 12. The restart fires three rows below
			// the last row: with mapRows 20 it fires once posY >> 12 reaches 23, at pixel 368.
			i = (posY >> 12) - 3;
			if (MainCanvas.level.mapRows <= i)
			{
				state = 28;
				MainCanvas.soundStopped = true;
			}
			lastY = posY;
		}
		
		switch (state)
		{
			// REGULAR STATE
			case 0:
				chooseAction();
				break;
				
			// WALKING
			case 1:
				walk();
				break;

			// RUNNING
			case 2:
				run();
				break;
		
			// DRAW GUN
			case 3:
				drawGun();
				break;

			// FIRE
			case 4:
				fire();
				break;
				
			// Once the sequence ends, puts the player on the cell grid and two cells higher.
			// Facing right from posX 0x1300 (19 px): adding 256 gives 0x1400, the mask gives
			// 0x1000, and adding 1024 gives 0x1400, the 4-px middle of that cell.
			case 5:
				if (!isSequenceDone())
					break;
				
				posX += (flags & 1) != 0 ? -2048 : 256;
				posX &= ~0x7ff;
				posX += 1024;
				posY -= 4096;
				
				if (isSolidTile(((Level) parent).getCollision(posX >> 11, (posY >> 11) - 2)))
				{
					actionFlags |= 1;
					setSequence(4);
				}
				else
					setSequence(0);
				
				state = 0;
				if (!isSequenceDone())
					break;
				
				MainCanvas.cameraOffset *= 2;
				state = 8;
				break;
			
			// Hangs still; waits for the grab animation, or goes on at once when sequence 13 is
			// already showing. A wall tile one cell above starts the climb to state 9; otherwise
			// the player hangs in state 8 with the camera offset doubled.
			case 6:
				speedX = 0;

				if (!isSequenceDone() && !isSequence(13))
					break;

				int tile = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1);
				if (MainCanvas.isWallTile(tile))
				{
					speedY = 0;
					setSequence(10);
					state = 9;
					break;
				}
					
				MainCanvas.cameraOffset *= 2;
				state = 8;
				break;
			
			// Pulls up onto a ledge and kicks whatever is below at frame 2, then checks in state 6
			// whether to climb or hang.
			case 7:
				if (frame == 2)
					kickNearby();
				
				if (!isSequenceDone())
					break;
				
				state = 6;
				break;
				
			// Hanging: the down mask lets go with fall sequence 23. The up mask climbs if the cell
			// five rows above, just ahead, is free. The left or right mask moves along to a ledge
			// tile 9 or 11 two cells over, but only while facing that way. Tile 11 four cells
			// above moves the player without any key.
			case 8:
				setSequence(13);
				int	water = (((Level) parent).getCollision(posX >> 11, (posY >> 11) - 4) == 11) ? 1 : 0;
				if ((MainCanvas.prevKeys & 0x8002) != 0)
				{
					if ((flags & 1) != 0)
						posX += 1024;
					else
						posX -= 768;
					speedY = 0;
					state = 0;
					setSequence(23);
				}
				else if ((MainCanvas.prevKeys & 0x201) != 0)
				{
					// Works in pixels: 4 px behind or 2 px ahead of posX, converted to a cell with
					// >> 3.
					int tx = (posX >> 8) + (((flags & 1) != 0) ? -4 : 2);
					if (!isSolidTile(((Level) parent).getCollision(tx >> 3, (posY >> 11) - 5)))
					{
						speedY = 0;
						setSequence(10);
						state = 9;
					}					
				}
				else if (((MainCanvas.prevKeys & 0x804) != 0 || water != 0) && ((flags & 1) != 0))
				{
					i = ((Level) parent).getCollision((posX >> 11) - 2, (posY >> 11) - 3);
					if ((i == 9) || (i == 11))
					{
						// Moves two cells sideways and 3 px down, leaves low posture and takes on
						// hanging bit 2.
						posX -= 4096;
						posY += 768;
						actionFlags &= ~1;
						actionFlags |= 4;
						setSequence(34);
						state = 11;
					}
				}
				else if (((MainCanvas.prevKeys & 0x2008) != 0 || water != 0) && ((flags & 1) == 0))
				{
					i = ((Level) parent).getCollision((posX >> 11) + 2, (posY >> 11) - 3);
					if ((i == 9) || (i == 11))
					{
						posX += 4096;
						posY += 768;
						actionFlags &= ~1;
						actionFlags |= 4;
						setSequence(34);
						state = 11;
					}
				}
				break;
				
			// Ends a climb like state 5, but rises four cells (8192) to stand on top of the ledge.
			case 9:
				if (!isSequenceDone())
					break;
				
				posX += (flags & 1) != 0 ? -2048 : 256;
				posX &= ~0x7ff;
				posX += 1024;
				posY -= 8192;
				
				if (isSolidTile(((Level) parent).getCollision(posX >> 11, (posY >> 11) - 2)))
				{
					actionFlags |= 1;
					setSequence(4);
				}
				else
					setSequence(0);
				
				state = 0;
				break;
				
			// JUMP
			case 10:
				jump();
				break;
				
			// ALLOW PLAYER TO FINISH ANIM
			case 11:
				if (isSequenceDone())
					state = 0;
				break;
				
			// Climbing down over a ledge: at frame 4, a solid cell just above the feet lets the
			// player stand one cell higher at once. After the animation, if both cells are free
			// the player hangs (sequence 16, state 6); otherwise standing resumes.
			case 12:
				if ((frame == 4) && (isSolidTile(((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1))))
				{
					posY -= 2048;
					state = 0;
					chooseAction();
					break;
				}
				
				if (!isSequenceDone())
					break;
				
				int	f3 = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1);
				int	f4 = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 0);
				if (!isSolidTile(f3) && !isSolidTile(f4))
				{
					setSequence(16);
					state = 6;
				}
				else
				{
					state = 0;
					chooseAction();
				}
				break;
				
			// Holds sequence 25 until a left or right key (0x280c is 0x804 | 0x2008) is down.
			case 13:
				setSequence(25);
				if ((MainCanvas.keyCurrentState & 0x280c) != 0)
					state = 0;
				break;

			case 14:
				climbLadder();
				break;

			// After the animation, drops 28 px onto the ladder, sets flags bit 3 and starts
			// climbing in state 14.
			case 15:
				if (!isSequenceDone())
					break;
				
				posY += 7168;
				setSequence(29);
				flags |= 8;
				state = 14;
				break;
				
			// Only picks the resting sequence for the posture; nothing in this switch leaves state
			// 16.
			case 16:
				if ((actionFlags & 1) != 0)
					setSequence(4);
				else
					setSequence(0);
				break;
				
			// DIE
			case 17:
				// When sliding, falls with a speed growing 3 px per update up to 16 px. The state
				// ends once posY is 24 px (23 in mission 6) above lastY.
				if (sliding)
				{
					speedY += 768;
					if (speedY > 4096)
						speedY = 4096;
					posX += speedX;
					posY += speedY;

					if (MainCanvas.mission != 6)
					{
						if ((posY >> 8) > ((lastY >> 8) - 24))
							break;
					}
					else
					{
						if ((posY >> 8) > ((lastY >> 8) - 23))
							break;
					}
				}
				else
				{
					if (!isSequenceDone())
						break;
				}
					
				state = 28;
				speedX = 0;
				speedY = 0;
				break;

			// RELOAD LEVEL
			case 28:
				// Counts restarts, then loads object list 9 + mission - 1; for example, mission 2
				// loads object list 10.
				MainCanvas.score[4]++;
				
				// The order matters: the old level is unloaded before the mission's object list
				// and the new level are loaded.
				MainCanvas.unloadLevel();
				MainCanvas.loadObjects(9 + MainCanvas.mission - 1);
				MainCanvas.loadLevel();
				
				speedX = 0;
				speedY = 0;
				
				break;
		}

		actionFlags &= ~8;
		
		actionLocked = false;
	}


	/**
	 * Looks four rows above (x, y) for a ledge code that suits the facing: 11, 12 or 13 facing
	 * left; 10, 11 or 13 facing right. If that cell fails, the next cell over in the facing
	 * direction is tried, and a match there also moves posX one cell (2048) toward it. That side
	 * cell accepts only 10 or 11 when facing right. Callers must undo this posX change if they
	 * reject the ledge.
	 */
	boolean findLedge(int x, int y)
	{
		boolean	ret = false;
		int tile = ((Level) parent).getCollision(x, y - 4);
		if ((flags & 1) != 0)
		{
			if ((tile == 12) || (tile == 13) || (tile == 11))
				ret = true;
			else
			{
				int	f1 = ((Level) parent).getCollision(x - 1, y - 4);
				if ((f1 == 12) || (f1 == 13) || (f1 == 11))
				{
					posX -= 2048;
					ret = true;
				}	
			}			
		}
		else
		{
			if ((tile == 10) || (tile == 13) || (tile == 11))
				ret = true;
			else
			{
				int	f1 = ((Level) parent).getCollision(x + 1, y - 4);
				if ((f1 == 10) || (f1 == 11))
				{
					posX += 2048;
					ret = true;
				}	
			}			
		}
		
		return ret;
	}
	
	
	/**
	 * Returns false only when bit 3 is set or the player stands on support; callers then handle
	 * the step themselves. Every other path returns true, meaning gravity, a landing or the start
	 * of a fall has taken over this update. Probes use the two pixel columns x-1 and x.
	 */
	boolean moveAlongGround()
	{
		int			i;
		int			ground;
		
		if ((actionFlags & (1 << 3)) != 0)
		{
			fallStartY = posY;
			return false;
		}
		
		// on the ground: push out of solid tiles and start falling when nothing is below
		else if ((actionFlags & (1 << 4)) == 0)
		{
			// Raises the player one pixel at a time until neither probe at the feet is solid, so
			// the feet rest on the surface.
			i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, posY >> 8);
			ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
			if (isSolidTile(i) || isSolidTile(ground))
				do
				{
					posY -= 256;
					i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, posY >> 8);
					ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
				}
				while (isSolidTile(i) || isSolidTile(ground));
			fallStartY = posY;
			
			// One pixel below the feet: if both columns are empty, the player starts falling with
			// sequence 23 and the gun is put away.
			i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, (posY >> 8) + 1);
			ground = ((Level) parent).getCollisionPixel(posX >> 8, (posY >> 8) + 1);
			if (!isSolidTile(i) && !isSolidTile(ground))
			{
				actionFlags |= 1 << 4;
				setSequence(23);
				actionFlags &= ~2;
				return true;
			}
			
			return false;
		}

		// falling
		else
		{
			// Gravity adds 3 px per update, capped at 15 px (3840).
			speedY += 768;
			if (speedY > 3840)
				speedY = 3840;
			posY += speedY;
			// When falling faster than 8 px per update, a solid pixel 8 px above the feet moves
			// the player back 7 px. The push-up search below then starts above that floor.
			if (speedY > 2048)
			{
				i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, (posY >> 8) - 8);
				ground = ((Level) parent).getCollisionPixel(posX >> 8, (posY >> 8) - 8);
				if (isSolidTile(i) || isSolidTile(ground))
					posY -= 1792;
			}

			i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, posY >> 8);
			ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
			if (isSolidTile(i) || isSolidTile(ground))
			{
				speedY = 0;
				do
				{
					posY -= 256;
					i = ((Level) parent).getCollisionPixel((posX >> 8) - 1, posY >> 8);
					ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
				}
				while (isSolidTile(i) || isSolidTile(ground));
				
				// landed: the fall height decides the damage
				if ((actionFlags & (1 << 4)) != 0)
				{
					actionFlags &= ~(1 << 4);
					// Fall height in cells. From fallStartY 0x10000 to posY 0x16800 the difference
					// is 26624, and >> 11 gives 13 cells, which is fatal. 8 to 11 cells costs one
					// health. fallStartY -1, set after a kick, is tested first and lands without
					// damage.
					i = (posY - fallStartY) >> 11;
					if (fallStartY == -1)
					{
						setSequence(12);
						state = 11;
					}
					else if (i > 11)
					{
						setSequence(27);
						state = 17;
						MainCanvas.playSound(10);
						MainCanvas.soundStopped = true;
					}
					else if (i > 7)
					{
						if (takeDamage(1))
						{
							setSequence(12);
							state = 11;
						}
					}
					return true;
				}
			}
		}
		
		// Horizontal drift only applies above the map bottom (mapRows * 16 px). A blocking pixel 7
		// px ahead pushes the player back one pixel at a time until clear, and then stops the
		// drift.
		if ((speedX != 0) && ((posY >> 8) < ((Level) parent).mapRows * 16))
		{
			posX += speedX;
			i = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -7 : 7),
					posY >> 8);
			if (isBlockingTile(i))
			{
				while (isBlockingTile(i))
				{
					posX += speedX > 0 ? -256 : 256;
					i = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -7 : 7), posY >> 8);
				}
				speedX = 0;
			}
		}
		
		// Early in the fall sequence, the position is put on the grid as a trial and ledges are
		// looked for two and three rows down. If neither probe finds a ledge, the saved ox and oy
		// are restored.
		if (frame < 4)
		{
			int	ox = posX;
			int	oy = posY;
			
			posX += (flags & 1) != 0 ? 0 : 768;
			posX &= ~0x7ff;
			posY &= ~0x7ff;
			posY -= 256;
			
			if (findLedge(posX >> 11, (posY >> 11) + 2) || findLedge(posX >> 11, (posY >> 11) + 3))
			{
				// Moves up one cell when only the lower probe matched. This call can also shift
				// posX by a cell, as findLedge does.
				if (!findLedge(posX >> 11, (posY >> 11) + 3))
					posY -= 2048;
				
				// If any of the three cells one row above is blocking, the player only hangs
				// (sequence 13, state 6); otherwise the player pulls up (sequence 33, state 7).
				i = ((Level) parent).getCollision((posX >> 11) - 1, (posY >> 11) - 1);
				ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1);
				int danger2 = ((Level) parent).getCollision((posX >> 11) + 1, (posY >> 11) - 1);
				if (isBlockingTile(i) || isBlockingTile(ground) || isBlockingTile(danger2))
				{
					setSequence(13);
					state = 6;
				}
				else
				{
					setSequence(33);
					state = 7;
				}
				
				// Puts the hands at the cell edge: 13 px in when facing left, 1 px back when
				// facing right. Then drops two cells and measures any later fall from here.
				posX &= ~0x7ff;
				posX += (flags & 1) != 0 ? 3328 : -256;
				
				posY += 4096;
				fallStartY = posY;
			}
			else
			{
				posX = ox;
				posY = oy;
			}
		}

		// A kick after falling at least 3 cells sets fallStartY to -1, so the following landing
		// does no damage.
		if (((posY - fallStartY) >> 11) >= 3 && kickNearby())
			fallStartY = -1;
		
		return true;
	}


	/**
	 * Returns false only when the hit is fatal. Damage of 500 or more ignores hurtTimer and, if
	 * fatal, plays death sequence 27. A fatal smaller hit goes straight to reload state 28.
	 */
	boolean takeDamage(int damage)
	{
		if ((hurtTimer == 0) || (damage >= 500))
		{
			// Taken before the sequence changes, so the top edge can be kept where it was.
			int[]	check1 = getBounds();
			
			hurtTimer = 5;
			health -= damage;
			if (health <= 0)
			{
				if (damage < 500)
				{
					speedX = 0;
					speedY = 0;
					state = 28;
				}
				else
				{
					state = 17;
					setSequence(27);
					MainCanvas.playSound(10);
				}
				MainCanvas.soundStopped = true;
				return false;
			}

			boolean	pull = false;
			// A hit while hanging drops the player: airborne bit 4 set, fall sequence 23, hanging
			// bit cleared.
			if ((actionFlags & (1 << 2)) != 0)
			{
				actionFlags |= 1 << 4;
				setSequence(23);
				actionFlags &= ~(1 << 2);
			}
			else
			{
				// No top-edge correction while hanging on sequence 13 in state 8.
				pull = (state == 8) && isSequence(13);
				setSequence(28);
				
				// keep the top of the bounds in place
				if (!pull)
				{
					int[]	check2 = getBounds();
					// Example: old top 40 and new top 48 gives posY += -8, so the top edge stays
					// where it was.
					if (check1[1] < check2[1])
					posY += check1[1] - check2[1];
				}
			}
			
			speedX = 0;
			speedY = 0;
		    state = 11;
		    return true;
		}
		
		// Within the hurtTimer window, hits below 500 are ignored and still count as survived.
		return true;
	}


	/**
	 * Lets moveAlongGround handle any fall first and returns if it did. Otherwise snaps to the
	 * cell middle and sets low posture under a solid ceiling. Then it handles up and down (ledges,
	 * ladders, jumps, crouching), the attack mask 0x1560 (takedown, fire or draw), and left or
	 * right (turn, walk or run). With no key, it picks the resting sequence.
	 */
	void chooseAction()
	{
		if (((actionFlags & (1 << 2)) == 0) && moveAlongGround())
			return;
		
		speedX = 0;
		// Example: posX 0x1A37 masks to 0x1800, plus 1024 gives 0x1C00, which is 28 px, the middle
		// of pixels 24 to 31.
		posX &= ~0x7ff;
		posX += 1024;
		if (isSolidTile(((Level) parent).getCollision(posX >> 11, (posY >> 11) - 2)))
			actionFlags |= 1;
		
		if ((actionFlags & (1 << 0)) != 0)
		{
			MainCanvas.cameraOffset = 2048;
			
			if ((MainCanvas.prevKeys & 0x201) != 0)
			{
				actionFlags &= ~((1 << 1) | (1 << 0));
				setSequence(17);				
				return;
			}
			
			// Down in low posture: ledge codes 10, 12 or 13 one cell below start climbing down. 10
			// faces the player right, 12 faces left, and 13 keeps the facing. The climb is refused
			// when the cell on that side is blocking.
			if ((MainCanvas.keyCurrentState & 0x8002) != 0)
			{
				int	danger1 = ((Level) parent).getCollision((posX >> 11) - 1, (posY >> 11) + 1);
				int	ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) + 1);
				int	danger2 = ((Level) parent).getCollision((posX >> 11) + 1, (posY >> 11) + 1);
				if ((ground == 10) || (ground == 13) || (ground == 12))
				{
					if (
						((ground == 10) && isBlockingTile(danger1)) || 
						((ground == 12) && isBlockingTile(danger2))
					)
						return;

					actionFlags &= ~((1 << 1) | (1 << 0));
					if (ground != 13)
						if (ground == 10)
							flags &= ~1;
						else
							flags |= 1;
					setSequence(15);
					posX &= ~0x7ff;
					posX += (flags & 1) != 0 ? 3328 : -256;
					posY += 8192;
					state = 12;
					return;
				}
				else if ((danger1 == 15) || (ground == 15))
				{
					actionFlags &= ~((1 << 1) | (1 << 0));
					setSequence(31);
					if (danger1 == 15)
						posX -= 1024;
					else
						posX += 1024;
					state = 15;
					return;
				}
			}
		}
		else
		{
			MainCanvas.cameraOffset = 0;
			if ((MainCanvas.keyCurrentState & 0x201) != 0)
			{
				// While hanging, up climbs only when the cell four rows above is 9 and the one
				// above that is 0; either way nothing else is tried.
				if ((actionFlags & (1 << 2)) != 0)
				{
					int	ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 4);
					int	danger1 = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 5);
					if ((ground == 9) && (danger1 == 0))
					{
						actionFlags &= ~(1 << 2);
						setSequence(10);
						state = 9;
					}
					return;
				}
				
				int ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1);
				if (ground == 10)
					flags &= ~1;
					
				// A ledge one row down climbs down while hanging (state 6); one found only three
				// rows down climbs down in state 9, four cells lower.
				boolean down = findLedge(posX >> 11, (posY >> 11) + 1);
				boolean canDescend = findLedge(posX >> 11, (posY >> 11) + 3) || down;

				int ladder = ((Level) parent).getCollision((posX >> 11) - 1, posY >> 11);
				ground = ((Level) parent).getCollision(posX >> 11, posY >> 11);
				int	danger2 = ((Level) parent).getCollision((posX >> 11) + 1, posY >> 11);

				if ((ground != 14) && (ladder != 14))
				{
					if (canDescend)
					{
						MainCanvas.cameraOffset = -2048;

						if (down)
						{
							setSequence(9);
							state = 6;
						}					
						else
						{
							setSequence(24);
							state = 9;
							posY += 4096;
						}
						
						posX &= ~0x7ff;
						posX += (flags & 1) != 0 ? 3584 : -256;
						return;
					}
					
					// Code 6 at the feet, or beside them, moves the player onto it and enters
					// state 13 instead of jumping.
					if (ground == 6)
					{
						if (ladder == 6)
							posX -= 1024;
						else if (danger2 == 6)
							posX += 1024;
						
						state = 13;
						return;
					}

					// Sequence 1 in state 11 is set first, so a blocking cell ahead at the feet,
					// one above or two above leaves only that short animation. Otherwise the
					// airborne jump starts in state 10.
					MainCanvas.cameraOffset = -2048;
	
					setSequence(1);
					state = 11;
					
					if ((flags & 1) != 0)
					{
						if (isBlockingTile(ladder))
							return;
						if ((isBlockingTile(((Level) parent).getCollision((posX >> 11) - 1, (posY >> 11) - 1))))
							return;
						if ((isBlockingTile(((Level) parent).getCollision((posX >> 11) - 1, (posY >> 11) - 2))))
							return;
					}
					else
					{
						if (isBlockingTile(danger2))
							return;
						if ((isBlockingTile(((Level) parent).getCollision((posX >> 11) + 1, (posY >> 11) - 1))))
							return;
						if ((isBlockingTile(((Level) parent).getCollision((posX >> 11) + 1, (posY >> 11) - 2))))
							return;
					}

					actionFlags |= 1 << 4;
					actionFlags &= ~(1 << 1);
					
					setSequence(11);
					
					if (invulnerableTimer != 0)
						frame = 1;
					
					speedX = 0;
					state = 10;
					return;
				}
				
				
				// Ladder code 14 at the feet or to the left: moves 4 px onto it, sets flags bit 3
				// and climbs in state 14.
				if ((ground == 14) || (ladder == 14))
				{
					if (ladder == 14)
						posX -= 1024;
					else
						posX += 1024;
					
					setSequence(29);
					flags |= 8;
					state = 14;
					return;
				}
			}
			else if ((MainCanvas.prevKeys & 0x8002) != 0)
			{
				if ((actionFlags & (1 << 2)) != 0)
				{
					actionFlags &= ~(1 << 2);
					return;
				}
					
				setSequence(17);
				actionFlags |= 1;
				actionFlags &= ~(1 << 1);
				return;
			}
		}

		if ((MainCanvas.prevKeys & 0x1560) != 0)
		{
			// Attacks are ignored when locked for this update or while hanging. With the gun out,
			// firing restarts from frame 0 so fire spawns a bullet at once.
			if (actionLocked)
				return;
			
			if ((actionFlags & (1 << 2)) != 0)
				return;
			
			if ((actionFlags & (1 << 1)) != 0)
			{
				state = 4;
				frame = 0;
				frameTicks = 0;
				fire();
				return;
			}
			
			// CHECK IF PLAYER HITS GUARD
			boolean	assault = false;
			int		index = 0;
			int[] check1 = getBounds();
			Guard	guard = null;

			// Scans all 64 object slots for the first guard kind on the player's exact pixel row,
			// skipping guards in state 21 or with negative health.
			while (index < 64)
			{
				if (((MainCanvas.level.objects[index] != null) &&
						(MainCanvas.level.objects[index].kind == 50331651) &&
						((MainCanvas.level.objects[index].posY >> 8) == (posY >> 8))))
					{
	                    guard = (Guard) MainCanvas.level.objects[index];
						if ((guard.state != 21) && (guard.health >= 0))
						{
							// A guard counts as hit when the bounds overlap, or when it faces the
							// same way and stands within 16 px (4096) in front.
							assault |= overlaps(check1, guard.getBounds());

							// same facing, same row and close in front
							assault |= ((flags & 1) ^ (guard.flags & 1)) == 0 && 
										((guard.posY >> 8) == (posY >> 8)) &&
										(((flags & 1) != 0) ? 
											(guard.posX <= posX) && (guard.posX >= posX - 4096) :
											(guard.posX >= posX) && (guard.posX <= posX + 4096));
	
							if (assault)
								break;
						}
					}
					
				index++;
			}
			
			// PLAYER SUCCESSFULLY HITS A GUARD
			if (assault)
			{
				// Puts the guard 6 px in front and turns it to face the same way as the player.
				if ((flags & 1) != 0)
				{
					guard.posX = posX - 1536;
					guard.flags |= 1;
				}
				else
				{
					guard.posX = posX + 1536;
					guard.flags &= ~1;
				}
				
				// RAISE MISSION SCORE
				MainCanvas.score[2]++;
				
				guard.setSequence(10);
				// Stores the current time in seconds plus 30 in the guard's int slot 2.
				guard.writeInt(2, (int)(System.currentTimeMillis() / 1000L) + 30);
				
				setSequence(20);
				state = 11;
				guard.state = 21;
				MainCanvas.playSound(12);
				
				return;
			}
			else if (((MainCanvas.keyCurrentState & 0x1560) != 0) && (MainCanvas.mission != 6) && (MainCanvas.mission != 9))
			{
				state = 3;
				drawGun();
			}
		}

		// Left while facing right only turns the player (sequence 19 or 18); a hanging player
		// turns with no animation.
		if ((MainCanvas.prevKeys & 0x804) != 0)
		{
			if ((flags & 1) == 0)
			{
				flags |= 1;
				if ((actionFlags & (1 << 2)) != 0)
					return;
	
				setSequence((actionFlags & (1 << 0)) != 0 ? 19 : 18);
				state = 11;
				return;
			}
			
			// Probes 5 px ahead at 4 px above the feet in low posture, or at 8 and 16 px above
			// standing; if either is blocking, the player only rests.
			int	danger1 = ((Level) parent).getCollisionPixel((posX >> 8) - 5, (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -8));
			int	danger2 = ((Level) parent).getCollisionPixel((posX >> 8) - 5, (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -16));
			if (isBlockingTile(danger1) || isBlockingTile(danger2))
			{
				setSequence((actionFlags & (1 << 0)) != 0 ? 4 : 0);
				return;
			}

			actionFlags &= ~(1 << 1);
			if ((actionFlags & (1 << 0)) != 0)
			{
				// Speeds per update: 2 px crawling in low posture, 1 px shuffling while hanging,
				// 1.5 px (384) walking.
				speedX = -512;
				state = 2;
				run();
			}
			else if ((actionFlags & (1 << 2)) != 0)
			{
				speedX = -256;
				state = 2;
				run();
			}
			else
			{
				speedX = -384;
				state = 1;
				walk();				
			}
			
			return;
		}
		else if ((MainCanvas.prevKeys & 0x2008) != 0)
		{
			if ((flags & 1) != 0)
			{
				flags &= ~1;
				if ((actionFlags & (1 << 2)) != 0)
					return;
	
				setSequence((actionFlags & (1 << 0)) != 0 ? 19 : 18);
				state = 11;
				return;
			}
			
			int	danger1 = ((Level) parent).getCollisionPixel((posX >> 8) + 4, (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -8));
			int	danger2 = ((Level) parent).getCollisionPixel((posX >> 8) + 4, (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -16));
			if (isBlockingTile(danger1) || isBlockingTile(danger2))
			{
				setSequence((actionFlags & (1 << 0)) != 0 ? 4 : 0);
				return;
			}

			actionFlags &= ~(1 << 1);
			if ((actionFlags & (1 << 0)) != 0)
			{
				speedX = 512;
				state = 2;
				run();
			}
			else if ((actionFlags & (1 << 2)) != 0)
			{
				speedX = 256;
				state = 2;
				run();
			}
			else
			{
				speedX = 384;
				state = 1;
				walk();
			}
			return;
		}

		// idle: choose the resting sequence
		if ((actionFlags & (1 << 1)) != 0)
		{
			// Gun out: the aim sequence is held on its last frame. frameIndex[sequence * 2] is
			// used as the frame count, so the last frame is count - 1.
			if((actionFlags & (1 << 0)) != 0)
				setSequence(8);
			else
				setSequence(6);
			
			frame = animation.frameIndex[this.sequence * 2] - 1;
		}
		else
		{
			if((actionFlags & (1 << 0)) != 0)
				setSequence(4);
			else if ((actionFlags & (1 << 2)) != 0)
				setSequence(22);
			else
				setSequence(0);
		}
	}


	void walk()
	{
		int		oldSpeedX = speedX;
		
		// speedX is zero while moveAlongGround runs, so its airborne drift cannot move the player a
		// second time. It is restored afterwards.
		posX += speedX;
		speedX = 0;
		if (moveAlongGround())
		{
			state = 0;
			return;
		}
		speedX = oldSpeedX;
		
		// Same forward probe as in chooseAction; hitting a wall stops the walk and rests.
		int		danger1 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -5 : 4), (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -8));
		int		danger2 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -5 : 4), (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -16));
		if (isBlockingTile(danger1) || isBlockingTile(danger2))
		{
			speedX = 0;
			state = 0;
			setSequence((actionFlags & (1 << 0)) != 0 ? 4 : 0);
			return;
		}
		
		setSequence(32);
		
		// keep holding the walking direction to start running
		int		mask = ((flags & 1) != 0) ? 2052 : 8200;
		if ((getTag() == 1) && ((MainCanvas.prevKeys & mask) != 0))
		{
			speedX = (flags & 1) != 0 ? -1024 : 1024;
			state = 2;
		}
		
		// Without that switch, a walk lasts one pass of sequence 32.
		if (isSequenceDone())
		{
			speedX = 0;
			state = 0;
		}
	}


	void run()
	{
		int	danger1;
		int danger2;

		// Hanging: moves hand over hand. If the cell four rows above, just ahead, is not a ledge
		// code 9 to 12, the player drops with sequence 23.
		if ((actionFlags & (1 << 2)) != 0)
		{
			posX += speedX;
			danger1 = ((Level) parent).getCollision((posX >> 11) + (((flags & 1) != 0) ? -1 : 1), (posY >> 11) - 4);
			if (
					(danger1 != 9) &&
					(danger1 != 10) &&
					(danger1 != 11) && 
					(danger1 != 12)
				)
			{
				actionFlags &= ~(1 << 2);
				setSequence(23);
				state = 0;
				return;
			}
			
			// A blocking cell two rows above ahead stops the movement and keeps the hang pose 22.
			danger2 = ((Level) parent).getCollision((posX >> 11) + (((flags & 1) != 0) ? -1 : 1), (posY >> 11) - 2);
			if (isBlockingTile(danger2))
			{
				state = 0;
				setSequence(22);
				return;
			}
			
			// At the ledge end (10 facing left, 12 facing right), the player moves two cells and 3
			// px up, turns around and lets go of the ledge, then waits in state 6 with sequence
			// 35.
			danger1 = ((Level) parent).getCollision((posX >> 11) + (((flags & 1) != 0) ? -1 : 1), (posY >> 11) - 4);
			if ((flags & 1) != 0)
			{
				if (danger1 == 10)
				{
					posX -= 4096;
					posY -= 768;
					speedX = 0;
					flags &= ~1;
					actionFlags &= ~(1 << 2);
					setSequence(35);
					state = 6;
					return;
				}
			}
			else
			{
				if (danger1 == 12)
				{
					posX += 4096;
					posY -= 768;
					speedX = 0;
					flags |= 1;
					actionFlags &= ~(1 << 2);
					setSequence(35);
					state = 6;
					return;
				}
			}

			setSequence(21);
		}
		else
		{
			// Ground running works like walk: moveAlongGround runs with speedX zero, and the
			// forward probe stops the run.
			int oldSpeedX = speedX;
			posX += speedX;
			speedX = 0;
			if (moveAlongGround())
			{
				state = 0;
				return;
			}
			speedX = oldSpeedX;
			
			danger1 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -5 : 4), (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -8));
			danger2 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -5 : 4), (posY >> 8) + (((actionFlags & (1 << 0)) != 0) ? -4 : -16));
			if (isBlockingTile(danger1) || isBlockingTile(danger2))
			{
				speedX = 0;
				state = 0;
				setSequence((actionFlags & (1 << 0)) != 0 ? 4 : 0);
				return;
			}
			
			if ((actionFlags & (1 << 0)) != 0)
				setSequence(3);
			else
				setSequence(2);
		}

		// When the tag is not 255 and no left or right key is held, this update's move is undone
		// and the player stops. Up held with all actionFlags clear turns the stop into a jump from
		// frame 1.
		if ((getTag() != 255) && ((MainCanvas.prevKeys & 0x280c) == 0))
		{
			posX -= speedX;
			speedX = 0;
			
			state = 0;
			if (((MainCanvas.prevKeys & 0x201) == 0) || (actionFlags != 0))
				return;
			
			state = 10;
			setSequence(11);
			frame = 1;
			return;
		}
	}

	
	void drawGun()
	{
		// Bit 1 is set once frame 1 is reached, so resting and firing show the gun from then on;
		// fire starts when the draw sequence ends.
		if ((actionFlags & (1 << 0)) != 0)
		{
			setSequence(7);
			if (frame == 1)
				actionFlags |= 1 << 1;
		}
		else
		{
			setSequence(5);
			if (frame == 1)
				actionFlags |= 1 << 1;
		}

		if (!isSequenceDone())
			return;
		
		state = 4;
	}

	
	void fire()
	{
		int	dx;
		int	dy;
		
		// Bullet offset: 19 px ahead, 12 px up in low posture or 18 px up standing, mirrored when
		// facing left.
		if ((actionFlags & (1 << 0)) != 0)
		{
			setSequence(8);
			dx = 4864;
			dy = 3072;
		}
		else
		{
			setSequence(6);
			dx = 4864;
			dy = 4608;
		}
		if ((flags & 1) != 0)
			dx = -dx;

		// CREATE BULLET BUT ONLY IN FIRST TICK OF THE FIRST FRAME
		if (frame == 0 && frameTicks == 0)
		{
			// Spawned only on the first tick of frame 0, so each fire sequence produces one
			// bullet; score[0] counts the shots.
			new Bullet(this, posX + dx, posY - dy, (flags & 1) != 0, false, 0xFF0000);
			MainCanvas.score[0]++;
		}

		if (!isSequenceDone())
			return;
		
		state = 0;
	}


	void jump()
	{
		int	i;
		int	ground;
		
		// Frames tagged 255 or 10 skip ledge grabbing. The others try the same trial grid snap as
		// moveAlongGround, but only two rows down, and restore position if no ledge is found.
		if ((getTag() != 255) && (getTag() != 10))
		{
			posX += speedX;
			
			int	ox = posX;
			int	oy = posY;

			posX += (flags & 1) != 0 ? 0 : 768;
			posX &= ~0x7ff;
			posY &= ~0x7ff;
			posY -= 256;
			
			if (findLedge(posX >> 11, (posY >> 11) + 2))
			{
				i = ((Level) parent).getCollision((posX >> 11) - 1, (posY >> 11) - 1);
				ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 1);
				int danger2 = ((Level) parent).getCollision((posX >> 11) + 1, (posY >> 11) - 1);
				if (isBlockingTile(i) || isBlockingTile(ground) || isBlockingTile(danger2))
				{
					setSequence(13);
					state = 6;
				}
				else
				{
					setSequence(33);
					state = 7;
				}
				
				posX &= ~0x7ff;
				posX += (flags & 1) != 0 ? 3328 : -256;
				
				posY += 2048;
				return;
			}
			else
			{
				posX = ox;
				posY = oy;
			}
		}
		
		// Probes 4 px ahead at 16 and 8 px above the feet; the feet probe is used only while above
		// the take-off height (fallStartY > posY).
		int danger1 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), (posY >> 8) - 16);
		int danger2 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), (posY >> 8) - 8);
		int danger3 = 0;
		if (fallStartY <= posY)
			danger3 = danger1;
		else
			danger3 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), posY >> 8);

		if (isBlockingTile(danger1) || isBlockingTile(danger2) || isBlockingTile(danger3))
		{
			// ground keeps the mid-height probe from the last blocking step. A ledge code there on
			// the facing side grabs the ledge: snap to the cell, 7 px in facing right or 5 px
			// facing left, three cells down, then climb in state 9.
			if (speedX != 0)
			{
				// step back until free, remembering the last blocking tile
				do
				{
					posX += speedX > 0 ? -256 : 256;
					ground = danger2;
					danger1 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), (posY >> 8) - 16);
					danger2 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), (posY >> 8) - 8);
					if (fallStartY <= posY)
						danger3 = danger1;
					else
						danger3 = ((Level) parent).getCollisionPixel((posX >> 8) + (((flags & 1) != 0) ? -4 : 4), posY >> 8);
				}
				while (isBlockingTile(danger1) || isBlockingTile(danger2) || isBlockingTile(danger3));
				
				if (
					((flags & 1) == 0) && 
						((ground == 10) || (ground == 11))
				)
				{
					setSequence(10);
					state = 9;
					posX &= ~0x7ff;
					posX += 1792;
					posY &= ~0x7ff;
					posY += 6144;
					speedX = 0;
					return;
				}
				else if (
						((flags & 1) != 0) && 
							((ground == 12) || (ground == 11))
				)
				{
					setSequence(10);
					state = 9;
					posX &= ~0x7ff;
					posX += 1280;
					posY &= ~0x7ff;
					posY += 6144;
					speedX = 0;
					return;
				}
			}
			
			// Any other wall ends the jump in the middle of the current cell, and chooseAction
			// decides again at once.
			posX &= ~0x7ff;
			posX += 1024;
			speedX = 0;
			state = 0;
			chooseAction();
			return;
		}
		
		// Tag 10 is the landing frame. It descends at most 4 steps of 4 px (danger1 is reused as
		// the counter) looking for ground, then pushes up out of any solid pixels.
		if (getTag() == 10)
		{
			danger1 = 0;
			while (
					(danger1 < 16) && 
					!isSolidTile(((Level) parent).getCollisionPixel(posX >> 8, (posY >> 8) + 1))
				)
			{
				posY += 1024;
				danger1 += 4;
			}
			
			if (isSolidTile(((Level) parent).getCollisionPixel(posX >> 8, (posY >> 8) + 1)))
			{
				speedX = 0;
				ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
				while (isSolidTile(ground))
				{
					posY -= 256;
					ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
				}
				return;
			}

			// No ground found: drift is halved, chooseAction runs, and the fall sequence 23 is
			// forced at frame 2, with a 5 px shift when facing left.
			speedX /= 2;
			MainCanvas.cameraOffset = 8;

			state = 0;
			chooseAction();
			
			setSequence(23);
			frame = 2;
			if ((flags & 1) != 0)
				posX -= 256 + 1024;
		}
		else if (getTag() != 255)
		{
			// Jump flight moves 8 px per update in the facing direction. A ledge tile 11 three
			// cells above catches the player into hanging two cells lower.
			speedX = (flags & 1) != 0 ? -2048 : 2048;
			ground = ((Level) parent).getCollision(posX >> 11, (posY >> 11) - 3);
			if (ground == 11)
			{
				posY += 4096;
				actionFlags |= 1 << 2;
				state = 0;
				return;
			}
			// Per-frame arc: tag 0 rises 3 px, tag 1 rises 2 px, tag 3 falls through into tag 2
			// for a 3 px drop, and tag 2 drops 2 px. A drop into solid ground pushes up and ends
			// the jump.
			switch (getTag())
			{
				default:
					break;
				case 0:
					posY -= 256;
					posY -= 512;
					break;
				case 3:
					posY += 256;
				case 2:
					posY += 512;
					ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
					if (isSolidTile(ground))
					{
						while (isSolidTile(ground))
						{
							posY -= 256;
							ground = ((Level) parent).getCollisionPixel(posX >> 8, posY >> 8);
						}
						
						speedX = 0;
						state = 0;
						chooseAction();
						return;
					}
					break;
				case 1:
					posY -= 512;
					break;
			}
		}

		if (isSequenceDone())
			state = 0;

		// Holding left or right from frame 10 onward ends the jump early.
		if ((frame >= 10) && ((MainCanvas.prevKeys & 0x280c) != 0))
			state = 0;
	}


	void climbLadder()
	{
		// Up: tile 15 two cells above, 7 px left of posX, marks the ladder top. The player exits
		// only if the cell above it is neither -1 nor solid; frame stepping and the 2 px rise
		// still run in that update.
		if ((MainCanvas.prevKeys & 0x201) != 0)
		{
			if (((Level) parent).getCollision((posX - 1792) >> 11, (posY >> 11) - 2) == 15)
			{
				int		ground = ((Level) parent).getCollision((posX - 1792) >> 11, (posY >> 11) - 3);
				if ((ground == -1) || isSolidTile(ground))
					return;
				
				if ((flags & 1) == 0)
					posX -= 512;
				
				posY -= 5120;
				setSequence(30);
				flags &= ~8;
				state = 11;
			}
			frame++;
			if (frame >= animation.frameIndex[this.sequence * 2])
				frame = 0;
			
			posY -= 512;
		}
		else if ((MainCanvas.prevKeys & 0x8002) != 0)
		{
			if (isSolidTile(((Level) parent).getCollision((posX - 1792) >> 11, posY >> 11)))
			{
				if ((flags & 1) == 0)
					posX -= 512;
					
				flags &= ~8;
				state = 0;
			}
			frame--;
			if (frame < 0)
				frame = animation.frameIndex[this.sequence * 2] - 1;
			
			posY += 512;
		}
	}

	
	/**
	 * Codes that hold the player up when checked under the feet: 8, 9, 10, 12 and 15.
	 */
	static boolean isSolidTile(int tile)
	{
		if (tile == 8)
			return true;
		if (tile == 10)
			return true;
		if (tile == 12)
			return true;
		if (tile == 15)
			return true;
		if (tile == 9)
			return true;
		
		return false;
	}


	/**
	 * Codes that stop sideways movement: -1, 8, 10 and 12. 9 and 15 can be stood on but not walked
	 * into, and -1 blocks here but is not solid underfoot.
	 */
	private boolean isBlockingTile(int tile)
	{
		if (tile == -1)
			return true;
		if (tile == 8)
			return true;
		if (tile == 10)
			return true;
		if (tile == 12)
			return true;
		
		return false;
	}
	
	
	/**
	 * Grows A left and up by B's width and height, then tests whether B's top-left corner lies
	 * inside. Example: A {0,0,10,10} and B {8,5,12,9} give {-4,-4,10,10}; 8 and 5 are both inside,
	 * so true.
	 */
	static boolean overlaps(int[] checkA, int[] checkB)
	{
		int[]	newBounds = new int[4];
		
		int dx = checkB[2] - checkB[0];
		int dy = checkB[3] - checkB[1];
		newBounds[0] = checkA[0] - dx;
		newBounds[1] = checkA[1] - dy;
		newBounds[2] = checkA[2];
		newBounds[3] = checkA[3];
		
		if (newBounds[0] <= checkB[0] && newBounds[2] > checkB[0])
			if (newBounds[1] <= checkB[1] && newBounds[3] > checkB[1])
				return true;
		
		return false;
	}
	
	
	// hits the first live effect object below the player that overlaps the narrowed bounds
	boolean kickNearby()
	{
		int 	i = 0;
		int[]	bounds1 = getBounds();
		// Narrows the player's bounds by 1024 on each side, so only objects under the middle of
		// the player are hit.
		bounds1[0] += 1024;
		bounds1[2] -= 1024;
		
		while (i < 64)
		{
			if (MainCanvas.level.objects[i] == null)
			{
				i++;
				continue;
			}
			
			// Objects whose kind has bit 2 set are treated as Effect; a hit also needs the
			// object's bottom edge below the player's.
			if ((MainCanvas.level.objects[i].kind & 2) != 0)
			{
				int[]	bounds2 = ((Effect) MainCanvas.level.objects[i]).getBounds();
				if (
						(((Effect) MainCanvas.level.objects[i]).health >= 0) &&
						(MainCanvas.level.objects[i].state != 21) && 
						(bounds1[3] < bounds2[3]) &&
						overlaps(bounds1, bounds2)
					)
				{
					((Effect) MainCanvas.level.objects[i]).onHit(-1);
					
					// RAISE MISSION SCORE
					MainCanvas.score[2]++;
					return true;
				}
			}
			
			i++;
		}
		
		return false;
	}
}
