/**
 * Drives the player character through a per-tick state machine. updateFrame advances the current
 * state's animation and position, render draws the result and finishes an object use once its
 * progress reaches 20, and the key handlers start walks, climbs, pickups and object uses. States
 * are numbered bytes: 1 climbs toward targetY, 2 walks toward targetX or freely, 3 drops to the
 * area floor, 5 plays a long relocation sequence, 6 uses an object, 7 picks up an item, 8 idles, 9
 * works a rope and 10 ends the stage. A typical action runs key '2' picks a target and enters 2,
 * reaching targetX enters 1, reaching targetY enters 6, 7 or 9, then 3 lands and enters 8 or 2.
 * The flags moving, pickingUp, pranking and onRope mark the action in progress and block movement
 * keys until landing clears them; shared static state in GameLevel, MapScreen and Display is read
 * and written throughout.
 */
public final class PlayerCharacter extends Actor
{
    /**
     * Set to 3 by reset; static, so every instance shares it.
     */
    static byte lives;
    /**
     * Static and assigned by each constructor, so all instances use the level passed to the most
     * recent one.
     */
    private static GameLevel game;
    private byte prevState;
    /**
     * frameCount at the moment state 8 was entered; idle timing in updateFrame is measured from it
     * and it is reset after each fidget cycle.
     */
    static int stateStartTick;
    private int speed;
    private int moveStep;
    /**
     * Row of idleSets used in state 8: 0 after a horizontal key, 1 after key '2' or a refused
     * upward exit, 2 after landing, relocation or a refused downward exit.
     */
    private byte moveMode;
    boolean onRope;
    private boolean pickingUp;
    private boolean pranking;
    private boolean settingPrank;
    /**
     * Index into MapScreen.hazardData chosen by key '2'; state 7 reads it for its draw offset, the
     * claim and the per-zone effects.
     */
    private byte itemZone;
    /**
     * Index into MapScreen.targetData chosen by key '2'; it selects the frames in state 6 and the
     * effects applied when the use completes.
     */
    private byte prankSpot;
    private boolean showPopup;
    private boolean popupSuccess;
    /**
     * Counts render calls since the popup appeared.
     */
    private byte popupTimer;

    public PlayerCharacter(GameLevel g)
    {
        game = g;
    }

    /**
     * Called once per tick. Each state picks its animation, sets frame from frameIndex, moves
     * posX/posY and copies them into drawX/drawY plus per-frame offsets. Transitions go through
     * setState, which resets frameIndex to 0, so a new state starts on its first frame.
     */
    public final void updateFrame()
    {
        switch (state)
        {
        default:
            break;
        case 1:
            animation = new byte[] {
                17, 18, 19, 20, 21, 22
            };
            frame = animation[frameIndex];
            moveStep = 4;
            // When isBlockedBelow reports overlap, the climb moves only on odd frameCount values,
            // averaging 2 px per tick instead of 4.
            if (!isBlockedBelow() || GameLevel.frameCount % 2 != 0)
            {
                posY -= moveStep;
            }
            // On reaching targetY the pending action picks the next state in this priority: pickup
            // (7), object use (6), rope (9), then an exit climb, which ends in walking during
            // combat or idle otherwise. frameIndex advances only while still climbing.
            if (posY <= targetY)
            {
                posY = targetY;
                if (pickingUp)
                {
                    setState((byte)7);
                } else
                if (pranking)
                {
                    setState((byte)6);
                } else
                if (onRope)
                {
                    setState((byte)9);
                } else
                if (moving)
                {
                    moving = false;
                    if (GameLevel.inCombat)
                    {
                        setState((byte)2);
                    } else
                    {
                        setState((byte)8);
                    }
                }
            } else
            {
                frameIndex++;
                frameIndex %= animation.length;
            }
            drawX = posX;
            drawY = posY;
            break;

        case 2: // '\002'
            animation = (new byte[] {
                2, 3, 4, 5, 6, 7
            });
            speed = 5;
            frame = animation[frameIndex];
            Display.setFrameSize(frame);
            // Applied only when facingRight; a 20 px wide frame gives 13 - 7 = 6.
            int offsetX = 0;
            if (facingRight)
            {
                offsetX = 13 - (Display.width - 13);
            }
            // Vertical bob per walk frame: the row is frame - 2, since animation[0] is 2, and only
            // column 1 is read, so frame 5 uses row 3 and adds -1 to drawY.
            byte offsetY = (new byte[][] {
                new byte[] {
                    0, 0
                }, new byte[] {
                    2, -1
                }, new byte[] {
                    1, -1
                }, new byte[] {
                    -3, -1
                }, new byte[] {
                    1, -3
                }, new byte[] {
                    1, 0
                }
            })[frame - animation[0]][1];
            drawY = posY;
            // facingRight true walks toward smaller posX, false toward larger.
            if (facingRight)
            {
                posX -= speed;
            } else
            {
                posX += speed;
            }
            // With moving set by findExit, the walk stops at targetX and moveDir picks the
            // vertical leg: 0 climbs in state 1, 1 drops in state 3.
            if (moving)
            {
                if (facingRight && posX <= targetX || !facingRight && posX >= targetX)
                {
                    posX = targetX;
                    switch (moveDir)
                    {
                    case 0: // '\0'
                        setState((byte)1);
                        break;

                    case 1: // '\001'
                        setState((byte)3);
                        break;
                    }
                }
            } else
            if (pickingUp || pranking || onRope)
            {
                // Pickup, object and rope walks continue with a climb to targetY; when targetY
                // equals posY, state 1 snaps and dispatches on its first tick.
                if (facingRight && posX <= targetX || !facingRight && posX >= targetX)
                {
                    posX = targetX;
                    setState((byte)1);
                }
            } else
            {
                // Free walking is clamped to the area's horizontal bounds: with bounds 10 and 200
                // and a frame width of 20, posX stays within 10..180.
                if (posX <= areaBounds[area][0])
                {
                    posX = areaBounds[area][0];
                } else
                if (posX >= areaBounds[area][1] - Display.width)
                {
                    posX = areaBounds[area][1] - Display.width;
                }
            }
            drawX = posX;
            drawX += offsetX;
            drawY += offsetY;
            frameIndex++;
            frameIndex %= animation.length;
            break;

        case 3: // '\003'
            animation = new byte[] {
                10, 11, 12, 13, 14, 15
            };
            frame = animation[frameIndex];
            moveStep = 4;
            // Mirror of the climb: when blocked, the drop moves only on even frameCount values.
            if (!isBlockedBelow() || GameLevel.frameCount % 2 != 1)
            {
                posY += moveStep;
            }
            // Landing on the floor (areaBounds[area][2]) ends every action by clearing the four
            // action flags, which re-enables the movement keys.
            if (posY >= areaBounds[area][2])
            {
                posY = areaBounds[area][2];
                if (GameLevel.inCombat)
                {
                    setState((byte)2);
                } else
                {
                    setState((byte)8);
                    moveMode = 2;
                }
                pickingUp = false;
                pranking = false;
                moving = false;
                onRope = false;
            }
            drawX = posX;
            drawY = posY;
            frameIndex++;
            frameIndex %= animation.length;
            break;

        case 4: // '\004'
            // State 4 only loops two frames in place; the key handlers ignore movement and
            // releases while in it.
            animation = new byte[] {
                40, 41
            };
            frame = animation[frameIndex];
            drawX = posX;
            drawY = posY;
            frameIndex++;
            frameIndex %= animation.length;
            break;

        case 5: // '\005'
            // One entry per tick, 97 in all. The single negative entry, -35 at index 47, marks the
            // tick that lifts posY by 37; frame uses its absolute value.
            animation = new byte[] {
                16, 16, 16, 16, 16, 16, 32, 32, 32, 32,
                33, 33, 34, 34, 33, 33, 34, 34, 33, 33,
                34, 34, 33, 33, 34, 34, 33, 33, 34, 34,
                33, 33, 34, 34, 33, 33, 34, 34, 33, 33,
                34, 34, 32, 32, 32, 32, 32, -35, 35, 35,
                35, 35, 35, 35, 35, 35, 35, 35, 35, 35,
                35, 35, 36, 36, 36, 36, 36, 36, 36, 36,
                36, 36, 36, 36, 36, 36, 36, 37, 37, 37,
                37, 37, 37, 37, 37, 37, 37, 37, 37, 37,
                37, 37, 37, 37, 37, 37, 37
            };
            frame = Math.abs(animation[frameIndex]);
            drawX = posX;
            drawY = posY;
            // Raised 5 px for the first 64 ticks.
            if (frameIndex < 64)
            {
                drawY -= 5;
            }
            // Offsets are keyed on the raw entry, so the -35 case fires only at index 47.
            switch (animation[frameIndex])
            {
            case 16: // '\020'
                drawX += 2;
                drawY += 5;
                break;

            case 33: // '!'
                drawX += 7;
                break;

            case 34: // '"'
                drawX += 2;
                break;

            case 37: // '%'
                drawX -= 2;
                break;

            case -35:
                posY -= 37;
                drawY = posY;
                break;
            }
            // Runs once, after the lift at 47 and the rise over 48..52 have moved posY up by 37 +
            // 90 = 127 px.
            if (frameIndex == 53)
            {
                // move to an area not on the enemy's route and not the enemy's own area
                byte occupied[] = new byte[areaBounds.length];
                byte route[] = game.enemy.behavior.path;
                for (int i = 1; i < route.length; i++)
                {
                    occupied[route[i]] = 1;
                }

                occupied[game.enemy.lane] = 1;
                // The start depends on frameCount and the scan wraps modulo length - 1, so the
                // last area index is never chosen. With 6 areas and frameCount 37: 37 / 5 = 7, 7 %
                // 5 = 2, so area 2 is tried first, then 3, 4, 0, 1.
                byte candidate = (byte)(GameLevel.frameCount / 5 % (occupied.length - 1));
                do
                {
                    if (occupied[candidate] != 1)
                    {
                        break;
                    }
                    candidate = (byte)((candidate + 1) % (occupied.length - 1));
                } while (true);
                area = candidate;
                // Centered in the new area, with area 4 shifted 25 px left; posY -50 holds until
                // index 65, where the drop recomputes it from the floor.
                posX = (areaBounds[area][0] + areaBounds[area][1]) / 2;
                if (area == 4)
                {
                    posX -= 25;
                }
                posY = -50;
            }
            if (frameIndex >= 48)
            {
                int step = 0;
                if (frameIndex < 53)
                {
                    // step runs 2..6 over indices 48..52, lifting posY by 4, 9, 16, 25 and 36 px.
                    step = frameIndex - 46;
                    posY -= step * step;
                    drawY = posY;
                } else
                if (frameIndex >= 65 && frameIndex < 73)
                {
                    // step runs 7 down to 0, so posY is floor minus step to the fourth power: 2401
                    // px above at index 65, 16 px at 70 and exactly the floor at 72; the min keeps
                    // it from going below the floor.
                    step = 72 - frameIndex;
                    posY = areaBounds[area][2] - step * step * step * step;
                    posY = Math.min(posY, areaBounds[area][2]);
                    drawY = posY;
                } else
                if (frameIndex >= 73 && frameIndex < 77)
                {
                    // Landing shake on drawY only, raised 0 to 2 px depending on frameCount.
                    drawY -= GameLevel.frameCount / 2 % 3;
                }
            }
            frameIndex++;
            // After the last entry: nudge right 5 px, idle in moveMode 2, clear every action and
            // play sound levelIndex / 2, or 0 on level 6.
            if (frameIndex >= animation.length)
            {
                posX += 5;
                moveMode = 2;
                setState((byte)8);
                pickingUp = false;
                pranking = false;
                moving = false;
                onRope = false;
                SoundPlayer.play(MapScreen.levelIndex != 6 ? MapScreen.levelIndex / 2 : 0);
            }
            break;

        case 6: // '\006'
            // settingPrank turns true only when fire passes checkTrigger; until then the character
            // stands on frame 16. Each tick here advances frameIndex, and render completes the use
            // when it reaches 20.
            if (settingPrank)
            {
                drawX = posX;
                drawY = posY;
                switch (prankSpot)
                {
                case 13: // '\r'
                    // Object 13 sets itemStates[6] to -1 and places the rake at tick 6, sets it to
                    // 1 at tick 12, and adds its own draw offset.
                    if (frameIndex == 6)
                    {
                        MapScreen.itemStates[6] = -1;
                        Display.rakeX = 264;
                        Display.rakeY = 254;
                    } else
                    if (frameIndex == 12)
                    {
                        MapScreen.itemStates[6] = 1;
                    }
                    drawX -= 7;
                    drawY += 10;
                    // falls through to the frames of case 2

                case 2: // '\002'
                    // Frames alternate every two ticks: frameIndex 0 and 1 show 38, 2 and 3 show
                    // 39.
                    frame = 38 + frameIndex / 2 % 2;
                    break;

                case 5: // '\005'
                    frame = 42 + frameIndex / 2 % 2;
                    drawX += 11;
                    drawY += 2;
                    break;

                case 11: // '\013'
                    // Object 11 animates through tick 10, then holds frame 16; itemStates[2] is 0
                    // from the first tick and becomes 1 at tick 12.
                    if (frameIndex <= 10)
                    {
                        frame = 25 + frameIndex / 2 % 2;
                    } else
                    {
                        frame = 16;
                    }
                    if (frameIndex == 0)
                    {
                        MapScreen.itemStates[2] = 0;
                    } else
                    if (frameIndex == 12)
                    {
                        MapScreen.itemStates[2] = 1;
                    }
                    break;

                default:
                    frame = 25 + frameIndex / 2 % 2;
                    break;
                }
                // Per-frame corrections applied after the object-specific offsets.
                if (frame == 26 || frame == 39)
                {
                    drawX -= 3;
                } else
                if (frame == 43)
                {
                    drawY -= 2;
                }
                frameIndex++;
            } else
            {
                drawX = posX;
                drawY = posY;
                frame = 16;
            }
            break;

        case 7: // '\007'
            animation = new byte[] {
                16, 23, 24, 24, 8
            };
            // Shifts the sprite 5 px left for the middle three frames.
            byte shiftX[] = {
                0, 5, 5, 5, 0
            };
            frame = animation[frameIndex];
            drawX = posX;
            drawY = posY;
            drawX -= shiftX[frameIndex];
            // Zone 7 draws 6 px lower.
            if (itemZone == 7)
            {
                drawY += 6;
            }
            frameIndex++;
            // After the fifth frame the claim is resolved once; every outcome then drops back to
            // the floor through state 3.
            if (frameIndex == animation.length)
            {
                boolean unlocked;
                // When tryClaim returns false, the popup is still shown with popupSuccess set,
                // and the item effects in the switch are skipped.
                if (!(unlocked = game.levelView.tryClaim(itemZone)))
                {
                    showPopup = true;
                    popupTimer = 0;
                    popupSuccess = true;
                } else
                {
                    switch (itemZone)
                    {
                    case 1: // '\001'
                        // Zone 1 has an effect only on levels 1 and 4.
                        if (MapScreen.levelIndex == 1 || MapScreen.levelIndex == 4)
                        {
                            MapScreen.itemStates[4] = 1;
                        }
                        break;

                    case 4: // '\004'
                        MapScreen.itemStates[2] = 2;
                        // Moves the display slot tagged 103 to a new position. This assumes
                        // indexOfEntry finds that slot.
                        int slot = Display.indexOfEntry(103);
                        Display.entries[slot][0] = 450;
                        Display.entries[slot][1] = 198;
                        break;

                    case 9: // '\t'
                        MapScreen.itemStates[2] = 2;
                        break;
                    }
                }
                setState((byte)3);
            }
            break;

        case 8: // '\b'
            frameIndex++;
            // Idle runs two phases timed from stateStartTick: for the first 40 ticks it loops
            // idleSets[moveMode], then it plays the 35-entry fidget indexed by elapsed ticks.
            if (GameLevel.frameCount - stateStartTick >= 40)
            {
                animation = new byte[] {
                    8, 9, 8, 30, 30, 31, 31, 30, 30, 31,
                    31, 30, 30, 31, 31, 30, 30, 31, 31, 30,
                    30, 31, 31, 30, 30, 31, 31, 30, 30, 31,
                    31, 30, 30, 31, 31
                };
                frame = animation[(GameLevel.frameCount - stateStartTick - 40) % animation.length];
                // When the last fidget entry shows (elapsed 74), stateStartTick restarts, so the
                // next tick is idle again. With a start of 100, ticks 140..174 show entries 0..34
                // and tick 175 returns to the idle set.
                if (GameLevel.frameCount - stateStartTick >= 40 + animation.length - 1)
                {
                    stateStartTick = GameLevel.frameCount;
                }
            } else
            {
                byte idleSets[][] = {
                    new byte[] {
                        0, 0, 0, 1, 0, 0, 0, 0, 0, 0
                    }, new byte[] {
                        16, 16, 16, 16, 16, 16, 16, 16, 16, 16
                    }, new byte[] {
                        8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 
                        8
                    }
                };
                // frameIndex was already incremented and is wrapped to the chosen row's length,
                // which is 10, 10 or 11.
                animation = idleSets[moveMode];
                frameIndex %= animation.length;
                frame = animation[frameIndex];
            }
            drawX = posX;
            drawY = posY;
            break;

        case 9: // '\t'
            animation = new byte[] {
                16, 27, 28, 29
            };
            drawX = posX;
            drawY = posY;
            byte ropeShiftX[] = {
                -4, -7, -8, -5
            };
            // With moveDir 0 the frame is -1, which render skips drawing; moveDir 1 steps forward
            // through the four frames and -1 steps back.
            if (moveDir == 0)
            {
                frame = -1;
            } else
            {
                frame = animation[frameIndex];
                drawX += ropeShiftX[frameIndex];
                frameIndex += moveDir;
            }
            // Going forward past the end parks on the last index with moveDir 0; stepping back
            // before the first frame drops to the floor through state 3, showing frame 8 this
            // tick.
            if (moveDir == 1 && frameIndex >= animation.length)
            {
                moveDir = 0;
                frameIndex--;
            } else
            if (moveDir == -1 && frameIndex < 0)
            {
                setState((byte)3);
                frame = 8;
            }
            break;

        case 10: // '\n'
            // Stage-end sequence of 24 entries.
            animation = new byte[] {
                44, 44, 45, 45, 44, 44, 45, 45, 44, 44,
                45, 45, 46, 46, 47, 47, 46, 46, 47, 47,
                46, 46, 47, 47
            };
            frame = animation[frameIndex];
            frameIndex++;
            drawX = posX;
            drawY = posY;
            if (frameIndex == 44)
            {
                drawX += facingRight ? 2 : 1;
            }
            // Runs on the tick that shows index 23; that tick's frame is replaced by 8 and the
            // facing flips.
            if (frameIndex >= animation.length)
            {
                GameLevel.stageCleared = true;
                GameLevel.endFrame = GameLevel.frameCount;
                frame = 8;
                facingRight = !facingRight;
            }
            break;
        }
        // Case 2 calls this before computing offsets from Display.width; this call covers the
        // frame every state ends on.
        Display.setFrameSize(frame);
    }

    /**
     * Only climbing (1) and dropping (3) call this; a true result makes them move on alternate
     * ticks.
     */
    private boolean isBlockedBelow()
    {
        int top = Display.sizeTable[2];
        // While dropping, the boxes start 7 px higher.
        if (state == 3)
        {
            top -= 7;
        }
        for (int side = 0; side < 2; side++)
        {
            // Tests a 5-pixel strip just above posY against two boxes. Their X values come from
            // sizeTable[0] and sizeTable[1], and they share the Y, width and height.
            if (DrawQueue.intersects(posX, posY - 5, Display.width, 5, Display.sizeTable[side], top, Display.sizeTable[3], Display.sizeTable[4]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the popup and the character from the drawX/drawY set by updateFrame. In state 6 it
     * also draws the progress bar, and once frameIndex reaches 20 it applies the use's effects and
     * drops to state 3, so completion follows the frameIndex that updateFrame advances.
     */
    public final void render()
    {
        if (showPopup)
        {
            int popupX = drawX;
            int baseY = drawY;
            int row;
            // Success selects the top 24 px row of image 19, failure the row below.
            if (popupSuccess)
            {
                row = 0;
            } else
            {
                row = 1;
            }
            int popupY = baseY;
            popupX -= 18;
            popupY -= 35;
            DrawQueue.addImage(18, popupX, popupY, 36, (byte)0, 100);
            popupX += 8;
            popupY -= 46;
            DrawQueue.addSpriteRect(19, popupX, popupY, 0, row * 24, 48, 24, 20, (byte)0, 100);
            popupTimer++;
            // The popup stays for 15 render calls.
            if (popupTimer >= 15)
            {
                showPopup = false;
            }
        }
        // Walking, idle, 4 and 10 keep facingRight as the mirror flag; the states listed below
        // draw unmirrored.
        boolean mirrored = facingRight;
        switch (state)
        {
        case 5: // '\005'
            mirrored = false;
            // frameIndex was already advanced, so animation[frameIndex - 2] is the entry before
            // the one shown, and the star appears from the second tick of the frame-37 run:
            // frameIndex 81 shows entry 80 and checks 79, both 37.
            if (frame == 37 && animation[frameIndex - 2] == 37)
            {
                DrawQueue.addSpriteBytes(87, drawX + 18, drawY - 34, Display.starFrames[frameIndex / 2 % 2], 33, (byte)0, Display.layerBase);
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 7: // '\007'
        case 9: // '\t'
            mirrored = false;
            break;

        case 6: // '\006'
            mirrored = false;
            PlayerCharacter character = this;
            if (character.settingPrank)
            {
                // Bar fills over 20 ticks of frameIndex.
                drawProgressBar(character.frameIndex, 20, character.posX + 15, character.posY - 55);
                // percentage readout drawn right to left, glyph 10 first
                int percent = character.frameIndex * 100 / 20;
                int digits[] = new int[4];
                digits[0] = 10;
                digits[1] = percent % 100 % 10;
                digits[2] = percent % 100 / 10;
                digits[3] = percent / 100;
                int digitX = character.posX + 15 + 8;
                int digitY = character.posY - 55;
                // Glyphs sit 8 px apart leftward, taken from image 61 at x = digit * 8. A nonzero
                // hundreds digit draws every glyph; otherwise glyph 10 and the units always draw
                // and the tens draw only when nonzero. frameIndex 7 gives 35 (glyph 10, 5, 3); 1
                // gives 5 (glyph 10, 5); 20 gives 100 (glyph 10, 0, 0, 1).
                for (int digit = 0; digit < digits.length; digit++)
                {
                    if (digits[3] != 0 || digits[digit] != 0 || digit < 2)
                    {
                        DrawQueue.addSpriteRect(61, digitX - (digit << 3), digitY, digits[digit] << 3, 0, 8, 7, 6, (byte)0, 100);
                    }
                }

                byte entry[];
                // At completion, a selected message whose byte 5 is not -1 names an itemStates
                // slot to set; slot 7 also clears slot 8. elementAt needs selectedMessage to be a
                // valid queue index here.
                if (character.frameIndex >= 20 && (entry = (byte[])game.messageQueue.elementAt(game.selectedMessage))[5] != -1)
                {
                    MapScreen.itemStates[entry[5]] = 1;
                    if (entry[5] == 7)
                    {
                        MapScreen.itemStates[8] = 0;
                    }
                }
                if (character.frameIndex >= 20)
                {
                    int slot;
                    byte message[] = (byte[])game.messageQueue.elementAt(game.selectedMessage);
                    // The used object's flag drops by one; key '2' only offers objects whose flag
                    // is at least 1.
                    MapScreen.targetFlags[character.prankSpot]--;
                    // Objects 5, 11 and 16 only rewrite entries and flags; every other object goes
                    // through default, which removes the selected message.
                    switch (character.prankSpot)
                    {
                    case 5: // '\005'
                        // Object 5 rewrites bytes 0 and 2 of the message in place and enables
                        // object 2 unless byte 4 is already 2.
                        message[0] = 8;
                        message[2] = 2;
                        if (message[4] != 2)
                        {
                            MapScreen.targetFlags[2]++;
                        }
                        break;

                    case 11: // '\013'
                        MapScreen.itemStates[2] = 2;
                        // Object 11 retargets the MapScreen entry found by findEntry(-1, -1, 4)
                        // and enables object 6; the returned slot is used directly.
                        slot = MapScreen.findEntry(-1, -1, 4);
                        MapScreen.entries[slot][0] = 6;
                        MapScreen.entries[slot][2] = 6;
                        MapScreen.targetFlags[6]++;
                        break;

                    case 16: // '\020'
                        slot = MapScreen.findEntry(-1, -1, 9);
                        MapScreen.entries[slot][0] = 6;
                        MapScreen.entries[slot][2] = 1;
                        MapScreen.targetFlags[1]++;
                        break;

                    default:
                        if (character.prankSpot == 6)
                        {
                            // For object 6, message byte 3 chooses which display slot (103 or 68)
                            // moves and which item state changes.
                            if (message[3] == 4)
                            {
                                MapScreen.itemStates[2] = 1;
                                slot = Display.indexOfEntry(103);
                                Display.entries[slot][0] = 497;
                                Display.entries[slot][1] = 114;
                            } else
                            if (message[3] == 1)
                            {
                                MapScreen.itemStates[4] = 0;
                                slot = Display.indexOfEntry(68);
                                Display.entries[slot][0] = 480;
                                Display.entries[slot][1] = 122;
                            }
                        }
                        // The message array stays reachable through the local message after
                        // removal, so cases 8 and 10 below still write its byte 4.
                        message[4] = 2;
                        game.messageQueue.removeElementAt(game.selectedMessage);
                        // Keeps the selection and the 5-row window valid after removal: with 3
                        // messages, selection 2 and window start 1, two messages remain with
                        // selection 1 and window start 0.
                        if (game.messageQueue.size() > 0)
                        {
                            if (game.firstVisibleMessage > 0)
                            {
                                game.firstVisibleMessage--;
                            }
                            if (game.selectedMessage > 0)
                            {
                                game.selectedMessage--;
                            }
                            if (game.selectedMessage - game.firstVisibleMessage < 0)
                            {
                                game.firstVisibleMessage = game.selectedMessage;
                            }
                        }
                        // Follow-up effects per object, mostly raising hazardFlags so new pickup
                        // zones open to key '2'.
                        switch (character.prankSpot)
                        {
                        case 2: // '\002'
                            slot = MapScreen.findEntry(-1, -1, 2);
                            MapScreen.entries[slot][0] = 14;
                            MapScreen.entries[slot][2] = 5;
                            MapScreen.entries[slot][3] = 2;
                            MapScreen.targetFlags[5]++;
                            MapScreen.hazardFlags[2]++;
                            break;

                        case 9: // '\t'
                            MapScreen.hazardFlags[3]++;
                            break;

                        case 7: // '\007'
                            MapScreen.hazardFlags[8]++;
                            break;

                        case 12: // '\f'
                            if (MapScreen.levelIndex == 2 || MapScreen.levelIndex == 4)
                            {
                                MapScreen.hazardFlags[6]++;
                            }
                            break;

                        case 8: // '\b'
                        case 10: // '\n'
                            message[4] = 0;
                            MapScreen.hazardFlags[5] = 1;
                            slot = MapScreen.findEntry(-1, character.prankSpot, -1);
                            MapScreen.entries[slot][4] = 2;
                            break;

                        case 14: // '\016'
                            MapScreen.itemStates[10] = 1;
                            break;
                        }
                        break;
                    }
                    // setState resets frameIndex to 0, so this completion block runs once per use.
                    character.setState((byte)3);
                }
            }
            break;
        }
        if (frame >= 0)
        {
            Display.drawSpriteGroup(drawX, drawY, frame, mirrored);
        }
    }

    /**
     * Restores three lives and places the character at the left edge and floor of area 0, idle,
     * with every action flag and the popup cleared. state becomes -1 first so setState records -1
     * as lastState.
     */
    public final void reset()
    {
        lives = 3;
        prevState = 0;
        popupTimer = 0;
        showPopup = false;
        moving = false;
        pranking = false;
        pickingUp = false;
        settingPrank = false;
        onRope = false;
        speed = 5;
        moveStep = 4;
        area = 0;
        posX = areaBounds[area][0];
        posY = areaBounds[area][2];
        drawX = posX;
        drawY = posY;
        facingRight = false;
        moveMode = 0;
        state = -1;
        setState((byte)8);
    }

    /**
     * Every transition resets frameIndex. Entering walk saves posY as groundY for onKeyReleased to
     * restore, and entering idle restarts the idle timer.
     */
    public final void setState(byte newState)
    {
        lastState = state;
        state = newState;
        frameIndex = 0;
        switch (newState)
        {
        case 2: // '\002'
            groundY = posY;
            break;

        case 8: // '\b'
            stateStartTick = GameLevel.frameCount;
            break;
        }
    }

    /**
     * Each press first unlocks the look target and stops scrolling. The first switch handles fire,
     * '8', '*', '1' and '3' for use, rope, look and message-list actions; the second runs only
     * when no action is in progress and starts walks or picks the target of key '2'.
     */
    public final void onKeyPressed(int keyCode)
    {
        Hero.targetLocked = false;
        GameLevel.scrolling = false;
        switch (keyCode)
        {
        case 53: // '5'
        case -5: 
            if (state == 6 && pranking)
            {
                // Confirming at an object starts the use animation only if checkTrigger allows it.
                // Otherwise a failure popup shows and the character descends.
                settingPrank = game.levelView.checkTrigger(prankSpot);
                if (!settingPrank)
                {
                    showPopup = true;
                    popupTimer = 0;
                    popupSuccess = false;
                    setState((byte)3);
                }
            }
            break;

        case 56: // '8'
        case -2: 
            // Key '8' cancels the use and descends, except when the use is running and the
            // selected message has byte 5 set or the object is 13 or 11; an empty queue always
            // cancels.
            if (state == 6 && pranking)
            {
                if (game.messageQueue.size() == 0)
                {
                    setState((byte)3);
                    break;
                }
                byte message[] = (byte[])game.messageQueue.elementAt(game.selectedMessage);
                if (settingPrank && (message[5] != -1 || prankSpot == 13 || prankSpot == 11))
                {
                    break;
                }
                setState((byte)3);
                break;
            }
            if (state == 9 && onRope)
            {
                moveDir = -1;
            }
            break;

        case 42: // '*'
            Hero.targetLocked = true;
            // Copies the enemy's sub position as the look target.
            Hero.lookX = game.enemy.subX;
            Hero.lookY = game.enemy.subY;
            Hero.lookStepX = 0;
            Hero.lookStepY = 0;
            break;

        case 49: // '1'
            GameLevel.scrolling = true;
            GameLevel.scrollPhase = 0;
            if (state == 6 && settingPrank)
            {
                break;
            }
            // '1' moves up only with more than one message and wraps from the top to the last one,
            // with the 5-row window ending on it: 7 messages, selection 0 becomes 6 and window
            // start 2.
            if (game.messageQueue.size() > 1)
            {
                game.selectedMessage--;
            }
            if (game.selectedMessage < 0)
            {
                game.selectedMessage = game.messageQueue.size() - 1;
                game.firstVisibleMessage = game.selectedMessage - 4;
                game.firstVisibleMessage = Math.max(game.firstVisibleMessage, 0);
            }
            if (game.selectedMessage < game.firstVisibleMessage)
            {
                game.firstVisibleMessage = game.selectedMessage;
            }
            break;

        case 51: // '3'
            GameLevel.scrolling = true;
            GameLevel.scrollPhase = 0;
            if (state == 6 && settingPrank)
            {
                break;
            }
            // '3' moves down and wraps to the top; the window start follows so the selection stays
            // within 4 rows of it.
            game.selectedMessage++;
            if (game.selectedMessage >= game.messageQueue.size())
            {
                game.selectedMessage = 0;
                game.firstVisibleMessage = 0;
            }
            if (game.selectedMessage > game.firstVisibleMessage + 4)
            {
                game.firstVisibleMessage = game.selectedMessage - 4;
            }
            break;
        }
        // movement keys only act while the character is free to move
        if (!moving && !pickingUp && !pranking && !onRope && !GameLevel.inCutaway && state != 4 && state != 5)
        {
            switch (keyCode)
            {
            case 54: // '6'
            case -4: 
                // '6' walks toward larger posX and '4' toward smaller; both set moveMode 0 for the
                // idle pose after release.
                moveMode = 0;
                facingRight = false;
                setState((byte)2);
                break;

            case 52: // '4'
            case -3: 
                moveMode = 0;
                facingRight = true;
                setState((byte)2);
                return;

            case 56: // '8'
            case -2: 
                // '8' tries a downward exit; on success the walk to it begins with moving set.
                moving = findExit(1);
                if (moving)
                {
                    setState((byte)2);
                    return;
                }
                break;

            case 50: // '2'
            case -1: 
                // pickingUp and pranking are already false here, because of the guard above, so this
                // condition always holds.
                if (!pickingUp || !pranking)
                {
                    moveMode = 1;
                    // '2' tries in order an upward exit, the rope in area 4, a pickup zone and a
                    // usable object; the first match wins.
                    moving = findExit(0);
                    if (!moving)
                    {
                        PlayerCharacter climber = this;
                        int ropeZone[] = {
                            295, 335, 214
                        };
                        boolean atRope;
                        // The character's center must lie within 295..335 in area 4; the target
                        // centers it on x 307 and climbs to y 214.
                        int centerX = climber.posX + Display.width / 2;
                        if (climber.area == 4 && centerX >= ropeZone[0] && centerX <= ropeZone[1])
                        {
                            climber.targetX = 307 - Display.width / 2;
                            climber.targetY = ropeZone[2];
                            climber.moveDir = 1;
                            climber.facingRight = true;
                            if (climber.posX <= climber.targetX)
                            {
                                climber.facingRight = false;
                            }
                            atRope = true;
                        } else
                        {
                            atRope = false;
                        }
                        onRope = atRope;
                        if (!onRope)
                        {
                            PlayerCharacter picker = this;
                            // On level 6 while the level is active, pickups are off before stage
                            // 4, objects before stage 5 and exits before stage 3.
                            if (MapScreen.levelIndex != 6 || !GameCanvas.levelActive || GameCanvas.stageIndex >= 4)
                            {
                                for (byte zone = 0; zone < MapScreen.hazardFlags.length; zone++)
                                {
                                    // The probe is a 3 px wide column through the character's
                                    // center, from one frame height above posY to 15 px below it.
                                    if (MapScreen.hazardFlags[zone] >= 1 && DrawQueue.intersects(picker.posX + Display.width / 2 - 1, picker.posY - Display.height, 3, Display.height + 15, MapScreen.hazardData[zone][0], MapScreen.hazardData[zone][1], MapScreen.hazardData[zone][2], MapScreen.hazardData[zone][3]))
                                    {
                                        picker.pickingUp = true;
                                        picker.itemZone = zone;
                                        picker.targetX = MapScreen.hazardData[zone][4] - Display.width / 2;
                                        // Zones 2, 3, 5, 6 and 7 are reached at the current
                                        // height; the others climb to the bottom edge of the
                                        // zone's box.
                                        if (zone != 2 && zone != 3 && zone != 5 && zone != 7 && zone != 6)
                                        {
                                            picker.targetY = MapScreen.hazardData[zone][1] + MapScreen.hazardData[zone][3];
                                        } else
                                        {
                                            picker.targetY = picker.posY;
                                        }
                                        // facingRight is false when the target lies at a larger x,
                                        // matching case 2's direction of travel.
                                        if (picker.posX < picker.targetX)
                                        {
                                            picker.facingRight = false;
                                        } else
                                        {
                                            picker.facingRight = true;
                                        }
                                        break;
                                    }
                                }

                            }
                            if (!pickingUp)
                            {
                                PlayerCharacter user = this;
                                if (MapScreen.levelIndex != 6 || !GameCanvas.levelActive || GameCanvas.stageIndex >= 5)
                                {
                                    for (byte objectId = 0; objectId < MapScreen.targetData.length; objectId++)
                                    {
                                        // An object needs a flag of at least 1 and the character's
                                        // area in column 5; objects 0 and 9 are skipped while the
                                        // enemy is in state 15 with currentPose equal to the
                                        // object id.
                                        if (MapScreen.targetFlags[objectId] >= 1 && MapScreen.targetData[objectId][5] == user.area && (objectId != 0 && objectId != 9 || game.enemy.state != 15 || game.enemy.currentPose != objectId) && DrawQueue.intersects(user.posX + Display.width / 2 - 1, user.posY - Display.height, 3, Display.height + 15, MapScreen.targetData[objectId][0], MapScreen.targetData[objectId][1], MapScreen.targetData[objectId][2], MapScreen.targetData[objectId][3]))
                                        {
                                            user.prankSpot = objectId;
                                            user.pranking = true;
                                            user.settingPrank = false;
                                            user.targetX = MapScreen.targetData[objectId][4] - Display.width / 2;
                                            // Objects 2, 11, 12 and 16 climb to their box's bottom
                                            // edge; the others are used at the current height.
                                            if (objectId != 2 && objectId != 11 && objectId != 12 && objectId != 16)
                                            {
                                                user.targetY = user.posY;
                                            } else
                                            {
                                                user.targetY = MapScreen.targetData[objectId][1] + MapScreen.targetData[objectId][3];
                                            }
                                            if (user.posX < user.targetX)
                                            {
                                                user.facingRight = false;
                                            } else
                                            {
                                                user.facingRight = true;
                                            }
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
                // Every chosen action begins with a walk to targetX in state 2.
                if (moving || pickingUp || pranking || onRope)
                {
                    setState((byte)2);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Only releasing a horizontal key while walking has an effect: posY goes back to the groundY
     * saved when the walk began and the character idles. Releases are ignored during an action, a
     * cutaway, or states 4 and 5.
     */
    public final void onKeyReleased(int keyCode)
    {
        if (moving || pickingUp || pranking || onRope || GameLevel.inCutaway || state == 4 || state == 5)
        {
            return;
        }
        switch (keyCode)
        {
        case -7: // '\uFFF9'
            return;

        case -6: // '\uFFFA'
            return;

        case 53: // '5'
        case -5: // '\uFFFB'
            return;

        case 52: // '4'
        case 54: // '6'
        case -4: // '\uFFFC'
        case -3: // '\uFFFD'
            if (state == 2)
            {
                posY = groundY;
                setState((byte)8);
            }
            break;

        case 49: // '1'
            return;

        case 51: // '3'
            return;
        }
    }

    /**
     * Checks the three slots of the current area in exitIds[direction] for an exit whose span
     * (exitBounds columns 0 and 1, exclusive) contains the character's center; direction 0 is the
     * climb used by key '2', 1 the drop used by key '8'. On success area switches to the exit's
     * room at once, so the walk and vertical leg that follow belong to the new area.
     */
    private boolean findExit(int direction)
    {
        boolean found = false;
        if (MapScreen.levelIndex == 6 && GameCanvas.levelActive && GameCanvas.stageIndex < 3)
        {
            return false;
        }
        for (int slot = 0; slot < 3; slot++)
        {
            exitId = exitIds[direction][3 * area + slot];
            // Exit 6 exists only on levels 1, 2 and 4.
            if (exitId == -1 || exitId == 6 && MapScreen.levelIndex != 1 && MapScreen.levelIndex != 2 && MapScreen.levelIndex != 4)
            {
                continue;
            }
            short low = exitBounds[exitId][0];
            short high = exitBounds[exitId][1];
            int center;
            // posX 100 with width 20 gives center 110, inside an exit spanning 100..130.
            if ((center = posX + Display.width / 2) > low && center < high)
            {
                found = true;
                break;
            }
        }

        if (found)
        {
            byte room = exitRooms[direction][exitId];
            // The exit is refused while the enemy is passing through the same exit; only moveMode
            // changes, to idle row 1 for the climb or 2 for the drop.
            if (game.enemy.betweenAreas && game.enemy.laneLast == exitId)
            {
                moveMode = direction != 0 ? (byte)2 : 1;
                found = false;
            } else
            {
                area = room;
                // targetX centers the sprite on the exit's column 2; targetY is the destination
                // floor.
                targetX = exitBounds[exitId][2] - Display.width / 2;
                targetY = areaBounds[area][2];
                moveDir = (byte)direction;
                facingRight = true;
                if (posX <= targetX)
                {
                    facingRight = false;
                }
            }
        }
        return found;
    }

    /**
     * Draws a 66 px bar centered on x: the full 18 px frame from image 66, then a 14 px fill from
     * source row 18 whose width is value * 66 / max, so 10 of 20 gives 33 px. max must be nonzero.
     */
    public static void drawProgressBar(int value, int max, int x, int y)
    {
        DrawQueue.addSpriteRect(66, x - 33, y, 0, 0, 66, 18, 6, (byte)0, 100);
        DrawQueue.addSpriteRect(66, x - 33, y, 0, 18, value * 66 / max, 14, 6, (byte)0, 100);
    }
}
