/**
 * Watches one Actor against a fixed rectangle, given in pixels and stored in 8.8 fixed point, and
 * acts on overlap each update. One constructor makes an event zone that posts text and an event id
 * to the canvas and level. The other makes a checkpoint that saves the respawn position, flags,
 * difficulty, scores and lift positions into the level. Both constructors register the object with
 * the parent, which must be a Level.
 */
class Trigger2 extends GameObject {
   Actor target;
   int maxX;
   int maxY;
   int eventId;
   boolean removeAfter;
   String text;
   int respawnX;
   int respawnY;
   boolean triggered = false;
   boolean isCheckpoint;

   Trigger2(GameObject owner, Actor watched, int left, int top, int right, int bottom, int eventId, boolean removeAfter, String text) {
      this.isCheckpoint = false;
      this.parent = owner;
      this.target = watched;
      this.posX = left << 8;
      this.posY = top << 8;
      this.maxX = right << 8;
      this.maxY = bottom << 8;
      this.eventId = eventId;
      this.removeAfter = removeAfter;
      this.text = text;
      this.state = 26;
      ((Level)this.parent).addObject(this, false);
   }

   Trigger2(GameObject owner, Actor watched, int left, int top, int right, int bottom, int respawnX, int respawnY) {
      this.isCheckpoint = true;
      this.parent = owner;
      this.target = watched;
      this.posX = left << 8;
      this.posY = top << 8;
      this.maxX = right << 8;
      this.maxY = bottom << 8;
      this.respawnX = respawnX;
      this.respawnY = respawnY;
      this.state = 26;
      ((Level)this.parent).addObject(this, false);
   }

   void update() {
      int[] overlap = new int[4];
      int[] bounds = this.target.getBounds();
      // Intersects the actor's bounds with the rectangle, and touching edges count as overlap.
      overlap[0] = bounds[0] > this.posX?bounds[0]:this.posX;
      overlap[1] = bounds[1] > this.posY?bounds[1]:this.posY;
      overlap[2] = bounds[2] < this.maxX?bounds[2]:this.maxX;
      overlap[3] = bounds[3] < this.maxY?bounds[3]:this.maxY;
      if(overlap[0] <= overlap[2] && overlap[1] <= overlap[3]) {
         if(this.isCheckpoint) {
            // A checkpoint saves once per entry, because triggered resets only when the actor
            // leaves.
            if(this.triggered) {
               return;
            }

            this.triggered = true;
            ((Level)this.parent).checkpointX = this.respawnX << 8;
            ((Level)this.parent).checkpointY = this.respawnY << 8;
            ((Level)this.parent).checkpointFlags = this.target.flags;
            ((Level)this.parent).checkpointDiffLevel = MainCanvas.diffLevel;

            int slot;
            for(slot = 0; slot < 6; ++slot) {
               MainCanvas.scoreTemp[slot] = MainCanvas.score[slot];
            }

            slot = 0;

            // Stores int 2 and pixel y of each kind-33554432 object in consecutive liftPositions
            // slots.
            for(int objectIndex = 0; objectIndex < 64; ++objectIndex) {
               if(MainCanvas.level.objects[objectIndex] != null && MainCanvas.level.objects[objectIndex].kind == 33554432) {
                  Actor actor = (Actor)MainCanvas.level.objects[objectIndex];
                  MainCanvas.level.liftPositions[slot * 2 + 0] = (short)actor.readInt(2);
                  MainCanvas.level.liftPositions[slot * 2 + 1] = (short)(actor.posY >> 8);
                  ++slot;
               }
            }
         } else {
            // Event zones have no such latch, so unless removed they fire on every overlapping
            // tick. Event 500 is skipped while the hero's health is zero or below.
            if(this.eventId == 500 && MainCanvas.hero.health <= 0) {
               return;
            }

            // Event 800 is not removed here even when removeAfter is set.
            if(this.eventId != 800 && this.removeAfter) {
               MainCanvas.level.removeObject(this);
            }

            MainCanvas.messageText = this.text;
            MainCanvas.level.onEvent(this.eventId);
         }

      } else {
         this.triggered = false;
      }
   }
}
