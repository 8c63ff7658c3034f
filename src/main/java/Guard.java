/**
 * Runs a patrolling guard as a state machine that update advances once per tick: state 18 walks
 * between two stored x bounds via patrol, 19 counts sightings, 20 shoots via chase, 22 raises the
 * hero's alarmTimer, and onHit moves it into 11 (recoil), 21 (timed stun) or 25 (death).
 * hasClearPath is the shared sight test, sampled 18 and 10 pixels above the guard's y. spawnEffect
 * keeps one indicator object above it. Data slots hold the patrol bounds and pause (shorts 0–2), a
 * stun deadline (int 2), a tick counter (byte 14), the patrol phase (byte 15) and an idle counter
 * (byte 13). Flag bit 1 means facing left.
 */
class Guard extends Effect {
   Trigger effect = null;

   Guard(int type, GameObject owner, int x, int y, int leftBound, int rightBound, long pauseTicks, boolean alerted) {
      super(type, owner, x, y, (byte)18);
      // Positions are 8.8 fixed point and + binds tighter than &, so y is rounded to the nearest
      // 16-pixel line and lifted 1 pixel, e.g. 5000 → 7048 & -4096 = 4096 → 3840.
      this.posY = (this.posY + 2048 & -4096) - 256;
      this.writeShort(0, (short)leftBound);
      this.writeShort(1, (short)rightBound);
      this.writeShort(2, (short)pauseTicks);
      this.writeByte(15, (byte)1);
      this.kind = 50331651;
      // An alerted guard idles in state 23 until the hero's alarmTimer becomes nonzero.
      if(alerted) {
         this.setSequence(3);
         this.state = 23;
      }

      this.health = 1;
   }

   /**
    * True only if the hero is not in state 13, this guard is active, row y lies within the hero's
    * vertical bounds, the hero's centre is ahead in the facing direction, and no solid tile lies
    * on row y between them.
    */
   boolean hasClearPath(int y) {
      if(MainCanvas.hero.state != 13 && this.isActive(false)) {
         int[] bounds = MainCanvas.hero.getBounds();
         if(bounds[1] <= y && bounds[3] >= y) {
            int offset = (bounds[2] + bounds[0]) / 2;
            if((this.flags & 1) != 0) {
               offset = this.posX - offset;
            } else {
               offset -= this.posX;
            }

            if(offset < 0) {
               return false;
            } else {
               // horizontal distance to the hero, in tiles
               int tiles = (offset >> 8) + 7 >> 3;
               // The pixel distance is rounded up to whole 8-pixel tiles, e.g. 20 px → (20+7)>>3 =
               // 3, and the scan starts at the guard's own column and steps toward the hero.
               if((this.flags & 1) == 0) {
                  for(offset = 0; offset < tiles; ++offset) {
                     if(Player.isSolidTile(MainCanvas.level.getCollision((this.posX >> 11) + offset, y >> 11))) {
                        return false;
                     }
                  }

                  return true;
               } else {
                  for(offset = 0; offset < tiles; ++offset) {
                     if(Player.isSolidTile(MainCanvas.level.getCollision((this.posX >> 11) - offset, y >> 11))) {
                        return false;
                     }
                  }

                  return true;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   void spawnEffect(int sequence) {
      // The previous indicator is taken out of the level before the new one replaces the
      // reference, so at most one is tracked.
      if(this.effect != null) {
         MainCanvas.level.removeObject(this.effect);
         this.effect = null;
      }

      this.effect = new Trigger(4, 20, this.parent, this.posX >> 8, (this.posY >> 8) - 20, (byte)25, true, 0, 0, 0);
      this.effect.setSequence(sequence);
      this.effect.flags |= 32;
   }

   void update() {
      // After death the flag-32 bit is cleared once the death sequence ends.
      if((this.state == 25) && (this.isSequenceDone())) {
         this.flags &= -33;
      }

      switch(this.state) {
      case 11:
         if(!this.isSequenceDone()) {
            break;
         }

         this.flags &= -33;
         // Clock bit 4 acts as a coin flip: one side counter-attacks at once, the other raises or
         // renews the alarm first.
         if((System.currentTimeMillis() & 16L) != 0L) {
            if(this.posX > MainCanvas.hero.posX) {
               this.flags |= 1;
            } else {
               this.flags &= -2;
            }

            this.state = 20;
            break;
         }

         if(MainCanvas.hero.alarmTimer == 0) {
            this.state = 22;
            break;
         }

         // alarmTimer is nonzero here, so this counts only negative values.
         if(MainCanvas.hero.alarmTimer <= 0) {
            MainCanvas.score[3]++;
         }

         MainCanvas.hero.alarmTimer = 155;
         MainCanvas.level.alarmPending = true;
         if(this.posX > MainCanvas.hero.posX) {
            this.flags |= 1;
         } else {
            this.flags &= -2;
         }

         this.state = 20;
         break;
      case 18:
         this.patrol();
         break;
      case 19:
         // Each tick the hero is seen at either sample height adds one to the sighting counter.
         if(this.hasClearPath(this.posY - 4608) || this.hasClearPath(this.posY - 2560)) {
            this.writeByte(14, (byte)(this.readByte(14) + 1));
         }

         // At 6 sightings, clock bit 0 picks between shooting straight away and raising the alarm.
         if(this.readByte(14) >= 6) {
            if((System.currentTimeMillis() & 1L) == 0L) {
               this.spawnEffect(1);
               MainCanvas.playSound(1);
               if(this.posX > MainCanvas.hero.posX) {
                  this.flags |= 1;
               } else {
                  this.flags &= -2;
               }

               this.flags &= -9;
               this.state = 20;
               break;
            }

            this.state = 22;
         }

         // This check still runs after state 22 is chosen above, so a finished suspicion sequence
         // returns the guard to patrol in the same tick.
         if(this.isSequenceDone()) {
            this.spawnEffect(3);
            MainCanvas.playSound(5);
            this.state = 18;
         }
         break;
      case 20:
         this.chase();
         break;
      case 21:
         this.flags |= 32;
         if(this.getTag() == 0) {
            this.spawnEffect(5);
         }

         // Recovers only when inactive and once the 30-second deadline set in onHit has passed.
         if(this.isActive(false) || (int)(System.currentTimeMillis() / 1000L) < this.readInt(2)) {
            break;
         }

         this.flags &= -33;
         this.state = 18;
         break;
      case 22:
         this.setSequence(5);
         // Sequence 5 is set every tick, but the alarm indicator spawns only on a frame's first
         // tick.
         if(this.frameTicks == 0) {
            this.spawnEffect(4);
         }

         if(!this.isSequenceDone()) {
            break;
         }

         if(MainCanvas.hero.alarmTimer <= 0) {
            MainCanvas.score[3]++;
         }

         MainCanvas.hero.alarmTimer = 155;
         MainCanvas.level.alarmPending = true;
         this.state = 18;
         // Patrol resumes walking in the current facing direction: phase 3 leftward, phase 1
         // rightward.
         if((this.flags & 1) != 0) {
            this.writeByte(15, (byte)3);
            break;
         }

         this.writeByte(15, (byte)1);
         break;
      case 23:
         if(MainCanvas.hero.alarmTimer != 0) {
            this.state = 18;
            break;
         }

         // Byte 13 counts idle ticks, and an indicator spawns on every sixth.
         if(this.readByte(13) % 6 == 0) {
            this.spawnEffect(0);
         }

         this.writeByte(13, (byte)(this.readByte(13) + 1));
      }

   }

   void patrol() {
      // Byte 15 is the patrol phase: 0 pause at the left bound, 1 walk right, 2 pause at the right
      // bound, 3 walk left. Byte 14 counts pause ticks.
      switch(this.readByte(15)) {
      case 0:
         this.setSequence(3);
         this.writeByte(14, (byte)(this.readByte(14) + 1));
         // While alarmTimer is nonzero, the pause is cut to 5 ticks.
         if(MainCanvas.hero.alarmTimer != 0) {
            if(this.readByte(14) >= 5) {
               this.flags &= -2;
               this.writeByte(15, (byte)1);
            }
            break;
         }

         // Without an alarm the guard turns at two thirds of the pause and leaves at its end, e.g.
         // pause 30 turns at tick 20 and walks at tick 30. Sequence 9 plays only if it was facing
         // the other way.
         if(this.readByte(14) >= this.readShort(2) * 2 / 3) {
            if((this.flags & 1) != 0) {
               this.setSequence(9);
            }

            this.flags &= -2;
         }

         if(this.readByte(14) >= this.readShort(2)) {
            this.writeByte(15, (byte)1);
         }
         break;
      case 1:
         this.writeByte(14, (byte)0);
         this.setSequence(0);
         // The guard moves one pixel per tick. Bounds are stored in pixels and shifted into fixed
         // point for the clamp.
         this.posX += 256;
         if(this.posX >= this.readShort(1) << 8) {
            this.posX = this.readShort(1) << 8;
            this.writeByte(15, (byte)2);
         }
         break;
      case 2:
         this.setSequence(3);
         this.writeByte(14, (byte)(this.readByte(14) + 1));
         if(MainCanvas.hero.alarmTimer != 0) {
            if(this.readByte(14) >= 5) {
               this.flags |= 1;
               this.writeByte(15, (byte)3);
            }
            break;
         }

         if(this.readByte(14) >= this.readShort(2) * 2 / 3) {
            if((this.flags & 1) == 0) {
               this.setSequence(9);
            }

            this.flags |= 1;
         }

         if(this.readByte(14) >= this.readShort(2)) {
            this.writeByte(15, (byte)3);
         }
         break;
      case 3:
         this.writeByte(14, (byte)0);
         this.setSequence(0);
         this.posX -= 256;
         if(this.posX <= this.readShort(0) << 8) {
            this.posX = this.readShort(0) << 8;
            this.writeByte(15, (byte)0);
         }
      }

      // The hero must be within 3 tile rows and 10 tile columns (80 pixels) of the guard, compared
      // by tile index.
      if(MainCanvas.hero.posY >> 11 <= (this.posY >> 11) + 3 && MainCanvas.hero.posY >> 11 >= (this.posY >> 11) - 3 && MainCanvas.hero.posX >> 11 >= (this.posX >> 11) - 10 && MainCanvas.hero.posX >> 11 <= (this.posX >> 11) + 10) {
         if(this.hasClearPath(this.posY - 4608) || this.hasClearPath(this.posY - 2560)) {
            // During an alarm the guard chases at once. Otherwise it enters suspicion (state 19)
            // with a reset counter.
            if(MainCanvas.hero.alarmTimer != 0) {
               this.spawnEffect(1);
               if(this.posX > MainCanvas.hero.posX) {
                  this.flags |= 1;
               } else {
                  this.flags &= -2;
               }

               this.state = 20;
            } else {
               this.writeByte(14, (byte)0);
               this.setSequence(4);
               this.spawnEffect(2);
               MainCanvas.playSound(8);
               this.state = 19;
            }

         }
      }
   }

   void chase() {
      // A bullet is fired on every tick whose frame tag is not 255, 10 pixels ahead. It starts 14
      // pixels up in sequence 2 and 19 pixels up otherwise.
      if(this.getTag() != 255) {
         if(this.isSequence(2)) {
            new Bullet(this, this.posX + (((this.flags & 1) != 0)?-2560:2560), this.posY - 3584, (this.flags & 1) != 0, true, 11141120);
         } else {
            new Bullet(this, this.posX + (((this.flags & 1) != 0)?-2560:2560), this.posY - 4864, (this.flags & 1) != 0, true, 11141120);
         }
      }

      if(!this.isSequence(2)) {
         this.setSequence(1);
      }

      // Aim is chosen only when a sequence loop ends: sequence 2 when the hero's top is lower than
      // 20 pixels above the guard's y, else sequence 1.
      if(this.isSequenceDone()) {
         if(this.hasClearPath(this.posY - 4608) || this.hasClearPath(this.posY - 2560)) {
            if(MainCanvas.hero.getBounds()[1] > this.posY - 5120) {
               this.setSequence(2);
            } else {
               this.setSequence(1);
            }

         } else {
            // When sight is lost the guard tries facing the other way, and restores its facing if
            // the hero is not visible there either.
            this.flags ^= 1;
            if(!this.hasClearPath(this.posY - 4608) && !this.hasClearPath(this.posY - 2560)) {
               this.flags ^= 1;
               // Without an alarm the guard raises one. During an alarm it drops to state 19 and
               // resumes its patrol walk in the facing direction.
               if(MainCanvas.hero.alarmTimer == 0) {
                  this.state = 22;
               } else {
                  this.writeByte(14, (byte)0);
                  this.state = 19;
                  this.setSequence(0);
                  if((this.flags & 1) != 0) {
                     this.writeByte(15, (byte)3);
                  } else {
                     this.writeByte(15, (byte)1);
                  }
               }

            } else {
               if(MainCanvas.hero.getBounds()[1] > this.posY - 5120) {
                  this.setSequence(2);
               } else {
                  this.setSequence(1);
               }

            }
         }
      }
   }

   void onHit(int damage) {
      // Negative damage stuns instead of hurting, for 30 seconds from the current wall-clock
      // second, unless the guard is already stunned.
      if(damage < 0 && this.state != 21) {
         MainCanvas.playSound(4);
         this.setSequence(7);
         this.writeInt(2, (int)(System.currentTimeMillis() / 1000L) + 30);
         this.state = 21;
      } else {
         this.flags |= 32;
         this.health -= damage;
         // Health 0 still survives into recoil. The recoil sequence is 6 if sequence 2 or 5 was
         // playing, else 8.
         if(this.health >= 0) {
            if(!this.isSequence(2) && !this.isSequence(5)) {
               this.setSequence(8);
            } else {
               this.setSequence(6);
            }

            this.state = 11;
         } else {
            MainCanvas.score[1]++;
            this.setSequence(7);
            // Death keeps only the low 24 flag bits and drops the indicator reference without
            // removing the indicator from the level.
            this.flags &= 16777215;
            this.state = 25;
            this.effect = null;
         }

      }
   }
}
