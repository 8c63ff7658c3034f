/**
 * Level actor that runs one of four behaviours chosen by mode: a contact hazard (1), a lift
 * carrying the hero between two heights (2), a lever that fires a Level event (3), and a one-shot
 * animation that removes itself (4). The constructor puts per-mode data into the Actor's int and
 * byte slots, and update dispatches to the mode's handler each frame. Lifts take kind 33554432 so
 * that Level.onEvent and levers can find them among Level.objects, where a lever's event id
 * matches a lift's target id in slot 2. Lift state lives in slot 3 and lever cooldown in byte 15.
 */
class Trigger extends Actor {

    int mode = 0;

    Actor prompt = null;

    Trigger(int mode, int tag, GameObject parent, int x, int y,
            byte sequence, boolean putToEnd,
            int cellX, int cellY, int target) {
        super(tag, parent, x, y, sequence, putToEnd);
        this.mode = mode;

        switch (this.mode) {
            case 1:
                // Snaps x to the start of its 8-pixel cell (2048 fixed-point units), then adds
                // 768, three pixels.
                posX = (posX & ~0x7FF) + 768;
                break;

            case 2:
                // Slots 0 and 1 hold the top and bottom stops in pixels; slot 3 is the lift state,
                // where 0 means resting at the top.
                writeInt(0, cellX * 16 - 1);
                writeInt(1, cellY * 16 - 1);
                writeInt(2, target);

                // A saved height for this target overrides the start y; if several pairs match,
                // the last one wins.
                for (int i = 0; i < 6; i++) {
                    if (MainCanvas.level.liftPositions[i * 2] == target) {
                        posY = MainCanvas.level.liftPositions[i * 2 + 1] << 8;
                    }
                }

                // Starting below the midpoint of the stops means resting at the bottom, state 3;
                // for example, stops 15 and 79 put a lift at y 60 in state 3.
                if (posY >> 8 > (readInt(0) + readInt(1)) / 2) {
                    writeInt(3, 3);
                }

                setSequence(0);
                kind = 33554432;
                break;

            case 3:
                // Slot 0 is the event id sent to Level.onEvent; byte 15 is a cooldown, and 0 means
                // usable.
                writeInt(0, cellX);
                writeByte(15, (byte)0);
                break;

            case 4:
                // Kind 4 makes Level update and paint the object even while it reports inactive.
                if (tag == 20) {
                    kind = 4;
                }

                // Slot 0 turns to 1 when the sequence ends; see updateAnimation.
                writeInt(0, 0);

                if (cellX != 0) {
                    flags |= 1;
                }

                setSequence(0);
                break;

            default:
                break;
        }
    }

    void update() {
        switch (mode) {
            case 1:
                updateHazard();
                break;

            case 2:
                updateLift();
                break;

            case 3:
                updateLever();
                break;

            case 4:
                updateAnimation();
                break;

            default:
                break;
        }
    }

    // Mode 1: hazard that hurts the hero on contact

    private void updateHazard() {
        // State 13 waits until the hero is within 32 pixels on both axes, 24 plays sequence 1 to
        // its end, 0 is armed, and 11 plays the hit animation before removal.
        switch (state) {
            case 0:
                if (isSequenceDone()) frame = 2;

                int[] bounds = MainCanvas.hero.getBounds();

                // Hero bounds are read as [left, top, right, bottom]; in hero state 0 they widen 3
                // pixels left and 2 pixels right.
                if (MainCanvas.hero.state == 0) {
                    bounds[0] -= 768;
                    bounds[2] += 512;
                }

                if (bounds[0] <= posX && bounds[2] > posX &&
                    bounds[1] <= posY && bounds[3] > posY) {
                    MainCanvas.hero.takeDamage(1000);
                    MainCanvas.hero.sliding = true;

                    // On a fatal hit the hero plays sequence 27 and is pushed away from the hazard
                    // and upward, with flag bit 1 cleared when pushed left and set when pushed
                    // right.
                    if (MainCanvas.hero.health <= 0) {
                        MainCanvas.hero.setSequence(27);

                        if (MainCanvas.hero.posX < posX) {
                            MainCanvas.hero.speedX = -768;
                            MainCanvas.hero.flags &= ~1;
                        } else {
                            MainCanvas.hero.speedX = 768;
                            MainCanvas.hero.flags |= 1;
                        }

                        MainCanvas.hero.speedY = -4096;
                    }

                    animation = SpriteSheet.getById(17);
                    setSequence(0);
                    state = 11;
                }
                break;

            case 11:
                if (isSequenceDone()) {
                    MainCanvas.level.removeObject(this);
                }
                break;

            case 13:
                if (MainCanvas.hero.posX < posX + 8192 &&
                    MainCanvas.hero.posX > posX - 8192 &&
                    MainCanvas.hero.posY < posY + 8192 &&
                    MainCanvas.hero.posY > posY - 8192) {
                    setSequence(1);
                    state = 24;
                }
                break;

            case 24:
                if (!isSequenceDone()) return;
                setSequence(2);
                state = 0;
                break;
        }
    }

    // Mode 2: lift platform moving between two heights

    private void updateLift() {
        boolean heroNearby = false;

        // The hero counts as on the lift within 24 pixels right of its x and 8 pixels above or
        // below its y; the hero's y is then pinned to the lift at the end.
        if (posX <= MainCanvas.hero.posX && posX + 6144 >= MainCanvas.hero.posX &&
            posY - 2048 <= MainCanvas.hero.posY && posY + 2048 >= MainCanvas.hero.posY) {

            MainCanvas.hero.actionFlags |= 8;
            MainCanvas.hero.speedY = 0;
            heroNearby = true;

            // Bit 16 marks a landing, and drop is the fall height in 8-pixel cells: more than 11
            // kills and more than 7 calls takeDamage(1). An 80-pixel fall is 10 cells and takes
            // damage. Either case returns before the state machine and the pin.
            if ((MainCanvas.hero.actionFlags & 16) != 0) {
                MainCanvas.hero.actionFlags &= ~16;

                int drop = MainCanvas.hero.posY - MainCanvas.hero.fallStartY >> 11;

                if (drop > 11) {
                    MainCanvas.hero.setSequence(27);
                    MainCanvas.hero.state = 17;
                    MainCanvas.playSound(10);
                    MainCanvas.soundStopped = true;
                    return;
                }

                if (drop > 7) {
                    if (MainCanvas.hero.takeDamage(1)) {
                        MainCanvas.hero.setSequence(12);
                        MainCanvas.hero.state = 11;
                    }
                    return;
                }
            }
        }

        // States cycle 0 rest top, 1 down, 2 arrived bottom, 3 rest bottom, 4 up, 5 arrived top. A
        // ride starts from the lift's middle 16 pixels in hero state 0, and states 2 and 5 wait
        // for the hero to step off so the lift does not ride straight back.
        switch (readInt(3)) {
            case 0:
                if (heroNearby && MainCanvas.hero.state == 0 &&
                    posX + 1024 <= MainCanvas.hero.posX &&
                    posX + 5120 >= MainCanvas.hero.posX) {
                    MainCanvas.hero.state = 16;
                    writeInt(3, 1);
                }
                break;

            case 1:
                flags |= 32;
                // Moves 4 pixels per update with flag 32 set; at the stop it snaps exactly onto it
                // and returns the hero to state 0.
                posY += 1024;

                if (posY < readInt(1) << 8) break;

                if (heroNearby) {
                    MainCanvas.hero.state = 0;
                }

                posY = readInt(1) << 8;
                writeInt(3, 2);
                break;

            case 2:
                flags &= ~32;
                if (!heroNearby) {
                    writeInt(3, 3);
                }
                break;

            case 3:
                if (heroNearby && MainCanvas.hero.state == 0 &&
                    posX + 1024 <= MainCanvas.hero.posX &&
                    posX + 5120 >= MainCanvas.hero.posX) {
                    MainCanvas.hero.state = 16;
                    writeInt(3, 4);
                }
                break;

            case 4:
                flags |= 32;
                posY -= 1024;

                if (posY >= readInt(0) << 8) break;

                if (heroNearby) {
                    MainCanvas.hero.state = 0;
                }

                posY = readInt(0) << 8;
                writeInt(3, 5);
                break;

            case 5:
                flags &= ~32;
                if (!heroNearby) {
                    writeInt(3, 0);
                }
                break;
        }

        if (heroNearby) {
            MainCanvas.hero.posY = posY;
        }
    }

    // Mode 3: lever that fires an event when the hero uses it

    private void updateLever() {
        // A nonzero cooldown counts down only on updates where the first lift with this lever's id
        // is resting, so the lever stays locked while its lift moves; if no lift matches, the
        // count never falls.
        if (readByte(15) != 0) {
            int i = 0;
            while (i < 64) {
                if (MainCanvas.level.objects[i] != null &&
                    MainCanvas.level.objects[i].kind == 33554432 &&
                    ((Trigger)MainCanvas.level.objects[i]).readInt(2) == readInt(0)) {
                    switch (((Trigger)MainCanvas.level.objects[i]).readInt(3)) {
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                            writeByte(15, (byte)(readByte(15) - 1));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                i++;
            }
        } else if (posX <= MainCanvas.hero.posX &&
            posX + 4352 >= MainCanvas.hero.posX &&
            posY - 2048 <= MainCanvas.hero.posY &&
            posY + 2048 >= MainCanvas.hero.posY) {

            // The prompt is made once per approach and removed on use, when the hero leaves, or
            // while the lever cools down.
            if (prompt == null) {
                prompt = new Actor(22, null, 11, 96, (byte)25, true);
            }

            // Any key in mask 0x1560 uses the lever: hero sequence 26 and state 11, the event
            // fires, and the cooldown is set to 25.
            if ((MainCanvas.keyCurrentState & 0x1560) != 0) {
                if (prompt != null) {
                    MainCanvas.level.removeObject(prompt);
                    prompt = null;
                }

                MainCanvas.playSound(2);
                MainCanvas.hero.setSequence(26);
                MainCanvas.hero.state = 11;
                MainCanvas.level.onEvent(readInt(0));
                writeByte(15, (byte)25);
            }
            return;
        }

        if (prompt != null) {
            MainCanvas.level.removeObject(prompt);
            prompt = null;
        }
    }

    // Mode 4: one-shot animation, removed once it has finished

    private void updateAnimation() {
        // Removal happens on the update after the one that sees the sequence end.
        if (readInt(0) != 0) {
            MainCanvas.level.removeObject(this);
            return;
        }

        if (isSequenceDone()) {
            writeInt(0, 1);
        }
    }
}
