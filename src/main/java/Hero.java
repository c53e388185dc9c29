/**
 * Moves a scripted character along lanes, through exit links between lanes, to target points, and
 * plays one animation at each target before setMotion plans the next leg. update() runs once per
 * tick and first applies any state requested through setState. One of two state switches then
 * computes spriteFrame, renderX and renderY from counter, and draw() renders that sprite plus any
 * per-state effect sprites. Animations that end with claimTrigger(true, …) mark a MapScreen entry,
 * and the end of state 3 applies that claim to MapScreen counters and item states. Many fields are
 * static and shared with other classes. update() reads behavior, which reset() creates, so reset()
 * must run first.
 */
public final class Hero extends Actor {

    /**
     * Target pose the hero last arrived at, or the level's starting pose from reset(). States 3,
     * 12 and 15 and the end-of-animation branches choose offsets and follow-up plans from it.
     */
    byte currentPose;
    /**
     * Horizontal pixels per tick in state 2 when not engaged; the engaged walk uses its own stride
     * table instead.
     */
    private byte walkingSpeed = 3;
    /**
     * Pixels per tick in states 0 and 1. While collideStage() reports a hit the step is taken only
     * on odd frame counts, which halves the speed.
     */
    private byte verticalSpeed = 3;

    private GameLevel game;

    /**
     * Static, so it is shared by every Hero. State 5 adds to it and caps it at 100, and reset()
     * sets it back to 0.
     */
    static int energy = 0;

    /**
     * Set on the first engaged arrival after reset(), so the look values below are captured only
     * once per reset.
     */
    static boolean targetLocked;

    /**
     * Receives behavior.pose each time update() applies a pending state change.
     */
    static byte lastDirection;

    /**
     * State chosen when a lane change starts: 0 when the next lane's Y is not below the hero, so
     * it climbs, and 1 when it is, so it descends.
     */
    byte resumeState;

    /**
     * Player position captured on the first engaged arrival. lookStepX and lookStepY hold one
     * tenth of the hero-to-player distance on each axis, replaced by 12 when that tenth is within
     * ±1.
     */
    static int lookX;
    static int lookY;
    static byte lookStepX;
    static byte lookStepY;

    /**
     * Variant of the engaged animation, chosen on arrival from currentPose and MapScreen entries;
     * states 10, 11 and 13 branch on it.
     */
    byte prankId;

    /**
     * Raw entry of the current animation table before sentinels and signs are mapped; static
     * scratch shared by all states.
     */
    static int frameCode = -1;
    /**
     * Frame count of the running state 3, 9 or 10 animation. State 3 resets it to 20 each tick,
     * and some poses override that.
     */
    static int duration = -1;
    /**
     * Scratch index from MapScreen.findEntry or Display.indexOfEntry, reused across methods; -1
     * means no match.
     */
    private static int entryIndex = -1;

    /**
     * Current plan from setMotion or reset(). pose is the target to reach, direction the state to
     * enter there, path the lane route with its cursor in path[0], and flip whether to climb with
     * state 0 first.
     */
    Movement behavior;

    /**
     * Counts engaged arrivals and is reset to 0 when a non-engaged arrival finds a matching entry.
     * Above 1 it makes state 5 play its full table.
     */
    static byte prankStreak;

    /**
     * Set true at the start of each update(). States that must not mirror clear it; otherwise it
     * ends up equal to flipped.
     */
    private boolean drawMirrored;

    /**
     * Index of the MapScreen entry claimed by claimTrigger(true, …), or -1. It stays set until a
     * state 3 animation finishes, which applies it and clears it.
     */
    private byte triggerSlot;

    /**
     * Keeps the level so update() can read the player's position and call exitSpecialMode(). All
     * other setup waits for reset().
     */
    public Hero(GameLevel gm) {
        game = gm;
    }

    /**
     * Restores the start-of-level setup. The per-level tables have seven entries, so
     * MapScreen.levelIndex must lie in 0..6. The first state is 15, which overwrites subX and subY
     * on its first tick.
     */
    public final void reset() {
        betweenAreas = false;
        engaged = false;
        targetLocked = false;
        triggerSlot = -1;
        energy = 0;
        prankStreak = 0;
        flipped = false;
        behavior = new Movement();
        // Level 3 starts at pose 9 in lane 4 and the other levels at pose 0 in lane 3. The climb
        // flag is false only for levels 3 and 5.
        byte poses[] = {0, 0, 0, 9, 0, 0, 0};
        currentPose = poses[MapScreen.levelIndex];
        behavior.pose = currentPose;
        boolean flip[] = {true, true, true, false, true, false, true};
        behavior.flip = flip[MapScreen.levelIndex];
        byte lanes[] = {3, 3, 3, 4, 3, 3, 3};
        subX = -1;
        lane = lanes[MapScreen.levelIndex];
        // subY starts at the lane's resting Y, areaBounds[lane][2], the same value states 1 and 2
        // snap to.
        subY = Actor.areaBounds[lane][2];
        laneLast = -1;
        prevState = -1;
        nextState = -1;
        // The change to state 15 takes effect at the start of the next update().
        setState((byte) 15);
    }

    /**
     * Only records the request; update() applies it on its next call and resets counter. If
     * several calls happen in one tick the last one wins, and requesting the current state does
     * not restart its counter.
     */
    public final void setState(byte st) {
        prevState = state;
        nextState = st;
    }

    public final void update() {
        // States that draw unmirrored clear this below; the value is resolved against flipped at
        // the end of update().
        drawMirrored = true;
        // A state requested during the previous tick starts here at counter 0. The rest of that
        // previous tick still ran under the old state.
        if (nextState != state) {
            lastDirection = behavior.pose;
            counter = 0;
            state = nextState;
        }
        // States 3 and 8 to 18 are one-off animations. Each computes spriteFrame and the render
        // position from counter. When its table runs out it claims the trigger if engaged, then
        // picks the next state and plan.
        states:
        switch (state) {
            // Short animation whose frames depend on currentPose. With the default duration of 20,
            // 'duration / 3 << 1' is (20 / 3) << 1 = 12 and 'duration / 2' is 10, the ticks at
            // which item states change.
            case 3:
                drawMirrored = false;
                duration = 20;
                renderX = subX;
                renderY = subY;
                poses:
                switch (currentPose) {
                    case 1:
                        renderX -= 6;
                        // Alternates between 23 and 24 every three ticks: counter 0-2 gives 23 and
                        // counter 3-5 gives 24.
                        spriteFrame = 23 + counter / 3 % 2;
                        if (counter == duration / 2) {
                            MapScreen.itemStates[9] = 0;
                        }
                        break;
                    case 2:
                        // Pose 2 runs 60 ticks when engaged and 100 otherwise. Between tick 21 and
                        // 20 ticks before the end it shows the engaged or plain middle frames.
                        duration = engaged ? 60 : 100;
                        if (counter > 20 && counter < duration - 20) {
                            if (engaged) {
                                spriteFrame = 37 + counter / 3 % 2;
                                break;
                            }
                            spriteFrame = 35 + counter / 3 % 2;
                            renderX -= 5;
                            renderY += 3;
                            break;
                        }
                        spriteFrame = 23 + counter / 3 % 2;
                        break;
                    case 8:
                        if (!engaged && counter == duration / 3 << 1) {
                            MapScreen.itemStates[3] = 1;
                        }
                        spriteFrame = 23 + counter / 3 % 2;
                        break;
                    case 10:
                        spriteFrame = 23 + counter / 3 % 2;
                        if (!engaged && counter == duration / 3) {
                            // Item state 5 is set only when that entry's column 6 is 2, one of the
                            // two values the arrival code in state 2 alternates between.
                            entryIndex = MapScreen.findEntry(-1, 10, -1);
                            if (MapScreen.entries[entryIndex][6] == 2) {
                                MapScreen.itemStates[5] = 1;
                            }
                        }
                        break;
                    case 12:
                        // Pose 12 animates only in levels 2 and 4, over 60 ticks, and holds frame
                        // 22 one pixel right for ticks 21 to 49.
                        switch (MapScreen.levelIndex) {
                            case 2:
                            case 4:
                                duration = 60;
                                if (counter > 20 && counter < duration - 10) {
                                    spriteFrame = 22;
                                    renderX++;
                                    break poses;
                                }
                                spriteFrame = 20 + counter / 3 % 2;
                                break poses;
                            default:
                                break poses;
                        }
                    // Pose 13 is the pose the encounter in state 2 forces. Item state 6 goes to -1
                    // at tick 6 of the default 20.
                    case 13:
                        renderY += 7;
                        spriteFrame = 23 + counter / 3 % 2;
                        if (counter == duration / 3) {
                            MapScreen.itemStates[6] = -1;
                        }
                        break;
                    case 15:
                        // At tick 12 of 20, unless engaged, item state 8 turns on and the Display
                        // entry returned by indexOfEntry(6) gets 512 and 193 in columns 0 and 1.
                        renderX += 9;
                        if (!engaged && counter == duration / 3 << 1) {
                            MapScreen.itemStates[8] = 1;
                            entryIndex = Display.indexOfEntry(6);
                            Display.entries[entryIndex][0] = 512;
                            Display.entries[entryIndex][1] = 193;
                        }
                        spriteFrame = 23 + counter / 3 % 2;
                        break;
                    default:
                        spriteFrame = 20 + counter / 3 % 2;
                        break;
                }
                // Frames 21 and 24 draw 3 pixels right and frame 38 draws 2 pixels right,
                // whichever pose produced them.
                if (spriteFrame != 21 && spriteFrame != 24) {
                    if (spriteFrame == 38) {
                        renderX += 2;
                    }
                } else {
                    renderX += 3;
                }
                counter++;
                // While betweenAreas is set the animation loops from 0 instead of finishing.
                if (counter >= duration) {
                    if (betweenAreas) {
                        counter = 0;
                        break;
                    }
                    // Chooses the next state and plan per pose. Every inner level switch leaves
                    // through 'break arrival', so no case falls into the next.
                    arrival:
                    switch (currentPose) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 7:
                        case 9:
                        case 13:
                            // These poses always go to state 5 and keep the current plan.
                            setState((byte) 5);
                            break;
                        case 2:
                            // An engaged pose-2 visit claims and goes to state 5; otherwise the
                            // hero goes to state 1. The level then picks the next plan either way.
                            if (engaged) {
                                claimTrigger(true, currentPose);
                                setState((byte) 5);
                            } else {
                                setState((byte) 1);
                            }
                            switch (MapScreen.levelIndex) {
                                case 0:
                                    flipped = true;
                                    setMotion((byte) 0, (byte) 15, new byte[]{1, 4, 3}, true);
                                    break arrival;
                                case 5:
                                    setMotion((byte) 15, (byte) 127, new byte[]{1}, false);
                                    break arrival;
                                default:
                                    break arrival;
                            }
                        case 8:
                            if (engaged) {
                                setState((byte) 5);
                                break;
                            }
                            setState((byte) 2);
                            switch (MapScreen.levelIndex) {
                                case 1:
                                    flipped = false;
                                    setMotion((byte) 9, (byte) 15, new byte[]{1, 4}, false);
                                    break arrival;
                                case 3:
                                    flipped = true;
                                    setMotion((byte) 14, (byte) 17, new byte[]{1}, false);
                                    break arrival;
                                case 5:
                                    flipped = true;
                                    setMotion((byte) 0, (byte) 15, new byte[]{1}, true);
                                    break arrival;
                                default:
                                    break arrival;
                            }
                        case 10:
                            flipped = false;
                            if (engaged) {
                                setState((byte) 5);
                            } else {
                                setState((byte) 2);
                            }
                            switch (MapScreen.levelIndex) {
                                case 1:
                                    setMotion((byte) 0, (byte) 15, new byte[]{1, 3}, true);
                                    break arrival;
                                case 3:
                                    setMotion((byte) 1, (byte) 10, new byte[]{1, 3, 4, 2}, false);
                                    break arrival;
                                case 4:
                                    flipped = true;
                                    setMotion((byte) 12, (byte) 3, new byte[]{1}, true);
                                    break arrival;
                                default:
                                    break arrival;
                            }
                        // Only in levels 2 and 4 does pose 12 pick a new state and plan here.
                        case 12:
                            switch (MapScreen.levelIndex) {
                                case 2:
                                case 4:
                                    flipped = false;
                                    setMotion((byte) 0, (byte) 15, new byte[]{1, 3}, true);
                                    if (engaged) {
                                        claimTrigger(true, currentPose);
                                        setState((byte) 5);
                                        break arrival;
                                    }
                                    setState((byte) 1);
                                    break arrival;
                                default:
                                    break arrival;
                            }
                        case 15:
                            if (engaged) {
                                setState((byte) 5);
                                break;
                            }
                            flipped = true;
                            setState((byte) 2);
                            switch (MapScreen.levelIndex) {
                                case 3:
                                case 5:
                                    setMotion((byte) 8, (byte) 127, new byte[]{1, 4, 3}, false);
                                    break arrival;
                                default:
                                    break arrival;
                            }
                        default:
                            break;
                    }
                    // Applies the claim made by claimTrigger(true, …) once. Column 2 of the entry
                    // selects how MapScreen.targetFlags is counted, and column 5 names an item
                    // state to clear. triggerSlot returns to -1 so the next finished animation
                    // does not apply it again.
                    if (triggerSlot != -1) {
                        byte kind;
                        switch (kind = MapScreen.entries[triggerSlot][2]) {
                            case 2:
                                // Kind 2 counts only when the entry returned by findEntry(-1, -1,
                                // 2) has 8 in column 0. Column 4 stays as claimTrigger set it.
                                entryIndex = MapScreen.findEntry(-1, -1, 2);
                                if (MapScreen.entries[entryIndex][0] == 8) {
                                    MapScreen.targetFlags[kind]++;
                                }
                                break;
                            case 7:
                            case 9:
                                MapScreen.entries[triggerSlot][4] = 1;
                                MapScreen.targetFlags[kind]++;
                                break;
                            case 8:
                            case 10: {
                                // Same effect as kinds 7 and 9: column 4 becomes 1 and
                                // targetFlags[kind] goes up by one.
                                MapScreen.entries[triggerSlot][4] = 1;
                                byte slotKind = MapScreen.entries[triggerSlot][2];
                                MapScreen.targetFlags[slotKind]++;
                                break;
                            }
                            case 12:
                                if (MapScreen.levelIndex != 2 && MapScreen.levelIndex != 4) {
                                    break;
                                }
                                MapScreen.entries[triggerSlot][4] = 1;
                                MapScreen.targetFlags[kind]++;
                                break;
                            default:
                                // Other kinds only move column 4 from 2 to 3, the value
                                // claimTrigger also writes.
                                if (MapScreen.entries[triggerSlot][4] == 2) {
                                    MapScreen.entries[triggerSlot][4] = 3;
                                }
                                break;
                        }
                        byte flagIndex;
                        if ((flagIndex = MapScreen.entries[triggerSlot][5]) != -1) {
                            MapScreen.itemStates[flagIndex] = 0;
                        }
                        triggerSlot = -1;
                    }
                }
                break;
            // Animation placed relative to Display.rakeX and rakeY. Negative entries select the
            // alt group: -1 becomes 71, and -2 to -6 become 72 to 76. These are also shifted left
            // by (7 + code) * 5, so -2 moves 25 pixels and -6 moves 5.
            case 8:
                renderX = Display.rakeX + 10;
                renderY = Display.rakeY - 5;
                frames = new byte[]{-1, -1, -1, 46, 45, 47, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48,
                        48, 48, 48, 48, 48, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, -2, -3, -4,
                        -5, -6};
                // For the first six ticks item state 6 steps through 2, 2, 3, 3, 3, 3.
                if (counter < 6) {
                    byte flagSteps[] = {2, 2, 3, 3, 3, 3};
                    MapScreen.itemStates[6] = flagSteps[counter];
                }
                frameCode = frames[counter];
                spriteFrame = Math.abs(frameCode);
                if (frameCode < 0) {
                    spriteFrame += 70;
                }
                // Frames 45 to 49 read an x,y pair at index (frame - 45) * 2: frame 45 gives
                // (0,0), 47 gives (-4,2) and 49 gives (-8,6).
                if (frameCode >= 45) {
                    byte offsets[] = {0, 0, -2, 0, -4, 2, -6, 4, -8, 6};
                    renderX += offsets[spriteFrame - 45 << 1];
                    renderY += offsets[(spriteFrame - 45 << 1) + 1];
                } else if (frameCode >= -6 && frameCode <= -2) {
                    renderX -= (7 + frameCode) * 5;
                }
                // selectSprite() runs before Display.offsetX is subtracted, so the subtraction
                // uses whatever value Display holds after that call.
                selectSprite();
                renderX -= Display.offsetX;
                counter++;
                // After the last frame the hero claims and hands over to state 3, which then plays
                // pose 13, set when this encounter began.
                if (counter >= frames.length) {
                    flipped = false;
                    claimTrigger(true, currentPose);
                    setState((byte) 3);
                }
                break;
            // Engaged: frames 20/21 up to tick 24, 33/34 for ticks 25-30, then 31/32 until tick
            // 49. Not engaged, over 72 ticks: 20/21 for ticks 0-16, 29-52 and 65-71, and 33/34 in
            // the gaps. Frames alternate every two ticks.
            case 9:
                flipped = false;
                if (engaged) {
                    duration = 50;
                    if (counter <= 24) {
                        spriteFrame = 20 + counter / 2 % 2;
                    } else if (counter > 30) {
                        spriteFrame = 31 + counter / 2 % 2;
                    } else {
                        spriteFrame = 33 + counter / 2 % 2;
                    }
                } else {
                    duration = 72;
                    if (counter <= 16 || counter >= duration / 2 - 7 && counter <= duration / 2 + 16 || counter >= duration - 7) {
                        spriteFrame = 20 + counter / 2 % 2;
                    } else {
                        spriteFrame = 33 + counter / 2 % 2;
                    }
                }
                renderX = subX;
                renderY = subY;
                // Frames 33 and 34 draw 5 pixels left; frame 21 draws 3 pixels right.
                if (spriteFrame != 33 && spriteFrame != 34) {
                    if (spriteFrame == 21) {
                        renderX += 3;
                    }
                } else {
                    renderX -= 5;
                }
                counter++;
                if (counter >= duration) {
                    flipped = false;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 2:
                        case 4:
                            setMotion((byte) 3, (byte) 14, new byte[]{1, 4, 5}, false);
                            break;
                        case 5:
                            setMotion((byte) 12, (byte) 18, new byte[]{1, 0}, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Drawn at fixed x 466 on the hero's subY. The engaged table holds frame 0, then two
            // frame-5 entries, then 127 entries whose look prankId picks. prankId 3 shows frame 6
            // bobbing by one pixel, and prankId 6 shows alt frames 36/37 four pixels lower.
            case 10:
                flipped = false;
                renderX = 466;
                renderY = subY;
                if (engaged) {
                    frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 127, 127, 127,
                            127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127,
                            127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
                    duration = frames.length;
                    frameCode = frames[counter];
                    spriteFrame = frameCode;
                    if (frameCode == 127) {
                        switch (prankId) {
                            case 3:
                                spriteFrame = 6;
                                renderY += counter / 2 % 2;
                                break;
                            case 6:
                                spriteFrame = 36 + counter / 2 % 2;
                                spriteFrame += 70;
                                renderY += 4;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    spriteFrame = 0;
                    duration = 60;
                }
                // Frame 0 becomes alt 0 (70). Frame 5 shifts 7 left, bobs 0 or 3 pixels on
                // alternate ticks, and sets item state 9 to 1 on each tick it shows.
                switch (spriteFrame) {
                    case 0:
                        spriteFrame += 70;
                        break;
                    case 5:
                        renderX -= 7;
                        renderY += counter % 2 * 3;
                        MapScreen.itemStates[9] = 1;
                        break;
                    default:
                        break;
                }
                counter++;
                if (counter >= duration) {
                    flipped = true;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 3:
                        case 5:
                            setMotion((byte) 9, (byte) 15, new byte[]{1, 4}, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Fixed at (451, 118) and never mirrored. Only prankIds 6 and 12 have tables here.
            // When not engaged the hero simply holds alt frame 0 for 35 ticks.
            case 11: {
                drawMirrored = false;
                renderX = 451;
                renderY = 118;
                int length;
                if (engaged) {
                    prankMoves:
                    switch (prankId) {
                        case 6:
                            frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45, 45, 45, 45, 45,
                                    45, 45, 45, 45};
                            spriteFrame = frames[counter];
                            if (spriteFrame == 45) {
                                renderX -= 9;
                            }
                            break;
                        case 12: {
                            frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45, 45, 45, 46,
                                    45, 45, 45, 46, 45, 45, 45, 45, 47, 48, 48, 48, 48, 48, 48, 48, 49, 49, 49,
                                    49, 49, 49, 49, 49};
                            // The table has 42 leading zeros, so tick 41 is the last 0 frame, and
                            // item state 4 turns on just before the 45 run starts at tick 42.
                            if (counter == 41) {
                                MapScreen.itemStates[4] = 1;
                            }
                            // During the first four frames of the run (ticks 42-45) the hero
                            // slides by (-2,0), (-4,0), (-6,1) and (-8,2). Outside that range step
                            // is off the table and no shift applies.
                            int step = counter - 42;
                            byte offsets[] = {-2, 0, -4, 0, -6, 1, -8, 2};
                            if (step >= 0 && step < offsets.length / 2) {
                                renderX += offsets[step << 1];
                                renderY += offsets[(step << 1) + 1];
                            }
                            spriteFrame = frames[counter];
                            // Frames 48 and 49 need larger fixed shifts: 14 left and 2 down, and
                            // 26 left and 9 down.
                            switch (spriteFrame) {
                                case 48:
                                    renderX -= 14;
                                    renderY += 2;
                                    break prankMoves;
                                case 49:
                                    renderX -= 26;
                                    renderY += 9;
                                    break prankMoves;
                                default:
                                    break prankMoves;
                            }
                        }
                        default:
                            break;
                    }
                    length = frames.length;
                } else {
                    spriteFrame = 0;
                    length = 35;
                }
                // Frame 0 is drawn only through the alt group, so it becomes 70.
                if (spriteFrame == 0) {
                    spriteFrame += 70;
                }
                counter++;
                if (counter >= length) {
                    flipped = true;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 5);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 1:
                            setMotion((byte) 10, (byte) 127, new byte[]{1, 2, 4, 3, 0}, false);
                            break;
                        case 4:
                            setMotion((byte) 4, (byte) 13, new byte[]{1, 2}, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Places the hero at a fixed point for pose 8 (150, 212) or pose 10 (102, 103), then
            // plays the engaged or plain table. Entries -128 and 127 are per-pose markers: pose 8
            // turns them into frames 4 and 5, and pose 10 into 45 and 43.
            case 12: {
                switch (currentPose) {
                    case 8:
                        subX = 150;
                        subY = 212;
                        break;
                    case 10:
                        subX = 102;
                        subY = 103;
                        break;
                    default:
                        break;
                }
                drawMirrored = false;
                if (engaged) {
                    frames = new byte[]{14, 14, 23, 23, 24, 24, 23, 23, 24, 24, 15, 16, 0, 0, 0, 0, 50, 50, 51, 51, 52, 52, 53, 53, 53, 53, 53, 53, 53, 53, 53,
                            53, 53, 53, 54, 54, 54, 54, 54, 54, 0, 0, 0, 0, 8};
                } else {
                    frames = new byte[]{14, 14, 23, 23, 24, 24, 23, 23, 24, 24, 23, 23, 24, 24, 23, 23, 24, 24, 23,
                            23, 15, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -128, -128, -128, 127, 127, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8};
                }
                frameCode = frames[counter];
                switch (currentPose) {
                    case 8:
                        if (frameCode == -128) {
                            frameCode = 4;
                            break;
                        }
                        if (frameCode == 127) {
                            frameCode = 5;
                        }
                        break;
                    case 10:
                        if (frameCode == -128) {
                            frameCode = 45;
                            break;
                        }
                        if (frameCode == 127) {
                            frameCode = 43;
                        }
                        break;
                    default:
                        break;
                }
                // Frames up to 16 come from the alt group, so frame 14 draws as alt 14 while frame
                // 23 stays in the other group.
                spriteFrame = Math.abs(frameCode);
                if (spriteFrame <= 16) {
                    spriteFrame += 70;
                }
                switch (currentPose) {
                    case 8:
                        // Fires on the first of the two 127 entries, because the look-ahead at
                        // counter + 1 still sees the second one; item state 3 clears there.
                        if (frameCode == 5 && frames[counter + 1] == 127) {
                            MapScreen.itemStates[3] = 0;
                        }
                        break;
                    default:
                        break;
                }
                renderX = subX;
                renderY = subY;
                // Per-frame offsets with fall-through. Frames 15 and 16 shift 16 left then 16
                // right, for no net X change. Frame 24 shifts 3 + 17 = 20 and frame 23 shifts 17.
                // Each of these also snaps renderY to the lane's areaBounds Y.
                switch (frameCode) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        renderY = Actor.areaBounds[lane][2];
                    case -1:
                        renderX -= 35;
                        renderX -= frameCode * 10;
                        break;
                    case 5:
                        renderX += 5;
                        renderY--;
                        break;
                    case 15:
                    case 16:
                        renderX -= 16;
                    case 14:
                        renderX += 16;
                        renderY = Actor.areaBounds[lane][2];
                        break;
                    case 24:
                        renderX += 3;
                    case 23:
                        renderX += 17;
                        renderY = Actor.areaBounds[lane][2];
                        break;
                    case 45:
                        renderX -= 10;
                        break;
                    case 50:
                        renderX -= 12;
                        renderY -= 3;
                        break;
                    case 51:
                        renderX -= 20;
                        renderY -= 6;
                        break;
                    case 52:
                        renderX -= 30;
                        renderY -= 6;
                        break;
                    case 53:
                        if (frames[counter] != 53) {
                            renderX -= 45;
                            renderY -= 4;
                            break;
                        }
                        renderX -= 50;
                        renderY += 4;
                        break;
                    case 54:
                        renderX -= 55;
                        renderY += 12;
                        break;
                    default:
                        break;
                }
                counter++;
                // At the end the hero returns to its lane Y. Pose 8 moves 12 right only when
                // engaged, and pose 10 always moves 15 right and goes to state 3.
                if (counter >= frames.length) {
                    flipped = false;
                    subY = Actor.areaBounds[lane][2];
                    switch (currentPose) {
                        case 8:
                            MapScreen.itemStates[3] = 0;
                            if (engaged) {
                                claimTrigger(true, currentPose);
                                subX += 12;
                                setState((byte) 3);
                                break;
                            }
                            setState((byte) 2);
                            break;
                        case 10:
                            if (engaged) {
                                claimTrigger(true, currentPose);
                            }
                            subX += 15;
                            setState((byte) 3);
                            break;
                        default:
                            break;
                    }
                    // Only pose 8 plans here, with the same per-level routes state 3 uses for pose
                    // 8.
                    if (currentPose == 8) {
                        switch (MapScreen.levelIndex) {
                            case 1:
                                setMotion((byte) 9, (byte) 15, new byte[]{1, 4}, false);
                                break;
                            case 3:
                                flipped = true;
                                setMotion((byte) 14, (byte) 17, new byte[]{1}, false);
                                break;
                            case 5:
                                flipped = true;
                                setMotion((byte) 0, (byte) 15, new byte[]{1}, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            // Fixed base (371, 95). Entry 127 becomes 1 or 2, alternating per tick, for engaged
            // prankId 10, and 7 otherwise. Entry -128 becomes 1 for engaged prankId 4, and -14
            // otherwise. Absolute codes of 7 and above draw from the alt group, and -3 draws frame
            // 3 mirrored by setting flipped.
            case 13: {
                flipped = false;
                frames = new byte[]{14, 15, 16, -7, -7, -7, -7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        -3, -3, 7, 7, 7, 7, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127,
                        127, 127, -3, -3, 7, 7, 4, 4, 3, 3, 4, 4, 3, 3, 4, 4, -128, -128, -128, -128, -128, -128,
                        -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128,
                        -128, -128, -128, 8, 9, 14};
                if ((frameCode = frames[counter]) == 127) {
                    if (engaged && prankId == 10) {
                        frameCode = counter % 2 + 1;
                    } else {
                        frameCode = 7;
                    }
                } else if (frameCode == -128) {
                    if (engaged && prankId == 4) {
                        frameCode = 1;
                    } else {
                        frameCode = -14;
                    }
                }
                spriteFrame = Math.abs(frameCode);
                if (spriteFrame >= 7) {
                    spriteFrame += 70;
                } else if (frameCode == -3) {
                    flipped = true;
                }
                renderX = 371;
                renderY = 95;
                // offsets holds x,y pairs chosen by step. For frameCode 8, step = 10 - 8 = 2 reads
                // offsets[4] and offsets[5] and puts the hero at (375, 91); for 15, step 1 gives
                // (373, 93).
                byte offsets[] = {0, 0, 2, -2, 4, -4, 6, -6, 0, -10, 3, 0, 2, 2, 0, 4, 4, 6, 2, 8, 0, 10};
                int step = 0;
                switch (frameCode) {
                    case -14:
                        step = 8;
                        break;
                    case -7:
                        step = 3;
                        break;
                    case -3:
                        step = 5;
                        break;
                    case 1:
                    case 2:
                        step = 7;
                        break;
                    case 3:
                    case 4:
                        step = 6;
                        break;
                    case 7:
                        step = 4;
                        break;
                    case 8:
                    case 9:
                        step = 10 - frameCode;
                        break;
                    case 14:
                    case 15:
                    case 16:
                        step = frameCode - 14;
                        break;
                    default:
                        break;
                }
                renderX += offsets[step * 2];
                renderY += offsets[step * 2 + 1];
                counter++;
                if (counter >= frames.length) {
                    flipped = true;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 0:
                            setMotion((byte) 2, (byte) 3, new byte[]{1, 4, 5}, true);
                            break;
                        case 2:
                            setMotion((byte) 12, (byte) 3, new byte[]{1, 4, 3, 0}, true);
                            break;
                        case 4:
                            setMotion((byte) 10, (byte) 127, new byte[]{1, 4, 3, 0}, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Fixed base (474, 219). Negative codes are alt frames (-14 draws as 84 and -7 as 77).
            // 77 is already in the alt range, so 77 and -7 show the same image, but -7 also drops
            // 5 pixels.
            case 14:
                if (engaged) {
                    frames = new byte[]{-14, -14, 77, 77, 77, 7, 7, 7, 8, 8, 8, 8, 9, 9, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 9, 9, 8, 8, 7,
                            7, 77, 77, -7, -7};
                } else {
                    frames = new byte[]{-14, -14, 77, 77, 77, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10, 11, 11, 11, 11, 11,
                            11, 10, 9, 9, 9, 9, 9, 9, 9, 9, 10, 11, 11, 11, 11, 11, 11, 10, 9, 9, 9, 8, 8, 8, 8, 7, 7,
                            7, 77, 77, 77, -7, -7};
                }
                frameCode = frames[counter];
                spriteFrame = Math.abs(frameCode);
                if (frameCode < 0) {
                    spriteFrame += 70;
                }
                renderX = 474;
                renderY = 219;
                switch (frameCode) {
                    case -14:
                    case -7:
                        renderX += 19;
                        renderY += 5;
                        break;
                    case 7:
                    case 8:
                    case 77:
                        renderX += 19;
                        break;
                    case 9:
                        renderY += 5;
                        break;
                    case 15:
                        renderY += 15;
                        break;
                    default:
                        break;
                }
                counter++;
                if (counter >= frames.length) {
                    flipped = true;
                    // subX moves 5 right as the hero leaves, whether or not it is engaged.
                    subX += 5;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 0:
                        case 2:
                            setMotion((byte) 4, (byte) 13, new byte[]{1, 4, 2}, false);
                            break;
                        case 4:
                            setMotion((byte) 6, (byte) 11, new byte[]{1, 4, 2, 6}, false);
                            break;
                        case 6:
                            setMotion((byte) 0, (byte) 15, new byte[]{1, 4, 3}, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // First state after reset(). It places the hero at (345, 240) for pose 9 or at (69,
            // 220) otherwise, overwriting the reset position.
            case 15:
                if (currentPose == 9) {
                    subX = 345;
                    subY = 240;
                } else {
                    subX = 69;
                    subY = 220;
                }
                drawMirrored = false;
                if (engaged) {
                    frames = new byte[]{77, -17, 17, 18, 18, 19, 19, 18, 18, 19, 19, 18, 18, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 17, -17, 77};
                } else {
                    frames = new byte[]{77, -17, 17, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
                            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
                            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
                            17, -17, 77};
                }
                frameCode = frames[counter];
                spriteFrame = Math.abs(frameCode);
                renderX = subX;
                renderY = subY;
                // Only other-group frames move. All of them rise 3, frames 17 and up rise 2 more,
                // and the raw -17 entry rises 4 beyond that, so with subY 220 it draws at 211.
                // Frame 16 goes 6 left and 4 up.
                if (spriteFrame < 70) {
                    renderY -= 3;
                    if (spriteFrame >= 17) {
                        renderY -= 2;
                        if (frames[counter] == -17) {
                            renderY -= 4;
                        }
                    } else if (spriteFrame == 16) {
                        renderX -= 6;
                        renderY -= 4;
                    }
                }
                counter++;
                // In levels 1 and 5, 'break states' exits the whole state switch. Here that has
                // the same effect as a plain break, since nothing follows in this case.
                if (counter >= frames.length) {
                    flipped = false;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 3);
                    } else {
                        setState((byte) 1);
                    }
                    switch (MapScreen.levelIndex) {
                        case 0:
                        case 6:
                            setMotion((byte) 3, (byte) 14, new byte[]{1, 4, 5}, false);
                            break;
                        case 1:
                            switch (currentPose) {
                                case 0:
                                    setMotion((byte) 8, (byte) 127, new byte[]{1}, false);
                                    break states;
                                case 9:
                                    setMotion((byte) 6, (byte) 11, new byte[]{1, 2, 6}, false);
                                    break states;
                                default:
                                    break states;
                            }
                        case 2:
                        case 4:
                            flipped = true;
                            setMotion((byte) 7, (byte) 9, new byte[]{1}, false);
                            break;
                        case 3:
                            setMotion((byte) 15, (byte) 127, new byte[]{1, 5}, false);
                            break;
                        case 5:
                            switch (currentPose) {
                                case 0:
                                    flipped = true;
                                    setMotion((byte) 7, (byte) 9, new byte[]{1}, false);
                                    break states;
                                case 9:
                                    setMotion((byte) 2, (byte) 3, new byte[]{1, 5}, true);
                                    break states;
                                default:
                                    break states;
                            }
                        default:
                            break;
                    }
                }
                break;
            // Fixed base (495, 211). Frames 0 to 15 and 30/31 are alt frames; the +70 is applied
            // after counter moves on, so the offsets switch still sees the raw numbers.
            case 16:
                renderX = 495;
                renderY = 211;
                if (engaged) {
                    frames = new byte[]{23, 23, 24, 24, 23, 23, 24, 24, 23, 23, 24, 24, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            45, 43, 43, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44,
                            44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44,
                            44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 30, 30, 31, 31, 30, 30,
                            31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 8, 23, 23, 24, 24, 23, 23, 24, 24, 23, 23, 24, 24};
                } else {
                    frames = new byte[]{23, 23, 24, 24, 23, 23, 24, 24, 23, 23, 24, 24, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 8, 23, 23, 24, 24};
                }
                spriteFrame = frames[counter];
                switch (spriteFrame) {
                    case 0:
                        renderX -= 9;
                        break;
                    case 8:
                    case 15:
                        renderX -= 9;
                        renderY += 10;
                        break;
                    case 23:
                    case 24:
                        renderX += 6;
                        renderY += 12;
                        if (spriteFrame == 24) {
                            renderX += 3;
                        }
                        break;
                    case 30:
                    case 31:
                        // The parity term makes frame 30 shift 22 left and frame 31 shift 23 left.
                        renderX -= 22 + spriteFrame % 2;
                        break;
                    case 43:
                        renderX -= 12;
                        break;
                    case 44:
                        renderX -= 25;
                        renderY -= 4;
                        break;
                    case 45:
                        renderX -= 22;
                        break;
                    default:
                        break;
                }
                // Not engaged: item state 8 counts from 2 to 7 over ticks 24 to 29. Engaged: item
                // state 7 clears five ticks before the end.
                if (!engaged && counter >= 24 && counter <= 29) {
                    MapScreen.itemStates[8] = (byte) (counter - 22);
                } else if (engaged && counter == frames.length - 5) {
                    MapScreen.itemStates[7] = 0;
                }
                counter++;
                if (spriteFrame <= 15 || spriteFrame == 30 || spriteFrame == 31) {
                    spriteFrame += 70;
                }
                if (counter >= frames.length) {
                    flipped = true;
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 5);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 3:
                        case 5:
                            setMotion((byte) 8, (byte) 127, new byte[]{1, 4, 3}, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // The engaged table is a jump: frame 39 follows a parabola around subY, frame 40 uses
            // an absolute Y, frame 41 bobs and frame 42 holds.
            case 17:
                flipped = false;
                if (engaged) {
                    frames = new byte[]{14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 24, 24, 25, 25,
                            25, 24, 24, 24, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 40, 40, 40, 40, 40,
                            40, 40, 40, 40, 40, 40, 40, 41, 41, 41, 41, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42,
                            42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42};
                } else {
                    frames = new byte[]{14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 24, 24, 25, 25,
                            25, 24, 24, 24, 24, 24, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
                }
                spriteFrame = frames[counter];
                renderX = subX;
                renderY = subY;
                // Fires once, on the first 39 frame at tick 24, because only there is the previous
                // entry 24; counter - 1 is always in range then.
                if (engaged && spriteFrame == 39 && frames[counter - 1] == 24) {
                    MapScreen.itemStates[10] = 0;
                }
                switch (spriteFrame) {
                    case 14:
                        spriteFrame += 70;
                        break;
                    case 25:
                        renderX -= 2;
                        break;
                    case 39:
                        renderX -= 6;
                        // Works out to subY + 36 - (counter - 19)^2: subY + 11 at counter 24 and
                        // subY - 288 at counter 37, the last 39 frame.
                        renderY = subY - 7 - (counter - 19) * (counter - 19) + 43;
                        break;
                    case 40:
                        renderX -= 7;
                        // Absolute Y, not relative to subY: -30 + (counter - 33)^2 gives -5 at
                        // counter 38 and 226 at counter 49.
                        renderY = -30 + (counter - 33) * (counter - 33);
                        break;
                    case 41:
                        renderX -= 7;
                        // (2 * (counter / 2 % 2) - 1) << 1 is -2 or 2. With the extra -2 the frame
                        // alternates between subY and subY - 4 every two ticks.
                        renderY -= 2 * (counter / 2 % 2) - 1 << 1;
                        renderY -= 2;
                        break;
                    case 42:
                        renderX -= 8;
                        break;
                    default:
                        break;
                }
                counter++;
                if (counter >= frames.length) {
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 5);
                    } else {
                        setState((byte) 2);
                    }
                    switch (MapScreen.levelIndex) {
                        case 3:
                            setMotion((byte) 12, (byte) 18, new byte[]{1, 0}, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // When engaged, the 127 entries are filled per level: level 3 alternates 29/30 every
            // two ticks, and level 5 holds 28 five pixels left. When not engaged they show 27.
            case 18:
                flipped = false;
                frames = new byte[]{14, 14, 14, 14, 14, 14, 14, 14, 22, 22, 22, 20, 20, 21, 21, 20, 20, 21, 21, 26, 26,
                        26, 26, 26, 26, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127,
                        127, 127, 127, 127, 127, 127, 127, 127, 26, 26, 26, 26, 22, 22, 22, 20, 20, 21, 21, 20, 20, 21,
                        21, 20, 20, 21, 21, 20, 20, 21, 21};
                renderX = subX;
                renderY = subY;
                spriteFrame = frames[counter];
                frameSelect:
                switch (spriteFrame) {
                    case 14:
                        spriteFrame += 70;
                        break;
                    case 20:
                        renderX -= 3;
                        break;
                    case 22:
                        renderX -= 2;
                        break;
                    case 26:
                        renderX--;
                        break;
                    case 127:
                        if (engaged) {
                            switch (MapScreen.levelIndex) {
                                case 3:
                                    spriteFrame = 29 + counter / 2 % 2;
                                    break frameSelect;
                                case 5:
                                    spriteFrame = 28;
                                    renderX -= 5;
                                    break frameSelect;
                                default:
                                    break frameSelect;
                            }
                        }
                        spriteFrame = 27;
                        break;
                    default:
                        break;
                }
                counter++;
                if (counter >= frames.length) {
                    if (engaged) {
                        claimTrigger(true, currentPose);
                        setState((byte) 5);
                    } else {
                        setState((byte) 1);
                    }
                    switch (MapScreen.levelIndex) {
                        case 3:
                            setMotion((byte) 10, (byte) 127, new byte[]{1}, false);
                            break;
                        case 5:
                            setMotion((byte) 1, (byte) 10, new byte[]{1, 3, 4, 2}, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Handles states 0, 1 and 2 (climb, descend and walk) and states 5 and 31. Their tables
        // hold alt-group indices that get +70 in the next switch.
        switch (state) {
            // Climbs: subY falls by verticalSpeed until it reaches resX. After a lane change the
            // hero turns using isPastLimit() and walks; after reaching a target it enters
            // behavior.direction.
            case 0: {
                frames = new byte[]{15, 16, 17, 18, 19, 20};
                spriteFrame = frames[counter];
                if (!collideStage() || GameLevel.frameCount % 2 != 0) {
                    subY -= verticalSpeed;
                }
                counter++;
                counter %= frames.length;
                // resX holds the Y to stop at: the new lane's areaBounds Y after a lane change, or
                // the target's Y from targetData after an arrival.
                if (subY <= resX) {
                    subY = resX;
                    if (betweenAreas) {
                        flipped = isPastLimit();
                        setState((byte) 2);
                        betweenAreas = false;
                    } else {
                        setState(behavior.direction);
                    }
                }
                renderX = subX;
                renderY = subY;
                break;
            }
            // Descends until the lane's areaBounds Y and then always walks; after a lane change it
            // also turns toward the target.
            case 1: {
                frames = new byte[]{8, 9, 10, 11, 12, 13};
                if (!collideStage() || GameLevel.frameCount % 2 != 0) {
                    subY += verticalSpeed;
                }
                if (subY >= Actor.areaBounds[lane][2]) {
                    subY = Actor.areaBounds[lane][2];
                    setState((byte) 2);
                    if (betweenAreas) {
                        flipped = isPastLimit();
                        betweenAreas = false;
                    }
                }
                renderX = subX;
                renderY = subY;
                spriteFrame = frames[counter];
                counter++;
                counter %= frames.length;
                break;
            }
            // Walks left when flipped and right otherwise. The engaged walk cycles eight frames
            // with strides 2,2,3,3 repeating, 20 pixels per cycle. The plain walk moves
            // walkingSpeed (3) pixels per tick over six frames.
            case 2: {
                int turnSpeed = flipped ? -1 : 1;
                if (engaged) {
                    frames = new byte[]{21, 21, 22, 22, 23, 23, 24, 24};
                    int strides[] = {2, 2, 3, 3, 2, 2, 3, 3};
                    subX += turnSpeed * strides[counter];
                } else {
                    frames = new byte[]{1, 2, 3, 4, 5, 6};
                    subX += turnSpeed * walkingSpeed;
                }
                spriteFrame = frames[counter];
                // Called before the third switch adds 70, so it receives the raw table value.
                selectSprite();
                renderX = subX;
                renderY = subY;
                if (engaged) {
                    int rise[] = {0, -1, -1, 0, 0, -1, -1, 0};
                    renderY += rise[counter];
                    if (!flipped) {
                        int shift[] = {2, 2, 3, 3, 2, 2, 3, 3};
                        renderX -= shift[counter];
                    }
                } else {
                    int pedalPattern[] = {0, -2, -2, -2, -1, -1};
                    renderY += pedalPattern[counter];
                    if (flipped) {
                        int shift[] = {3, 3, 3, 3, 3, 3};
                        renderX += shift[counter];
                    }
                }
                counter++;
                counter %= frames.length;
                // No lane or target checks run while a lane change is in progress or
                // GameLevel.inCutaway is set.
                if (!betweenAreas && !GameLevel.inCutaway) {
                    // The encounter below fires only in level 2 or 4, on lane 4, walking right,
                    // with item state 6 at 1 and subX within 5 of Display.rakeX. With rakeX 200,
                    // for example, subX must be 195 to 205. If any condition fails, the normal
                    // route and target checks run instead.
                    if (MapScreen.levelIndex != 2 && MapScreen.levelIndex != 4 || lane != 4 || flipped
                            || MapScreen.itemStates[6] != 1 || subX < Display.rakeX - 5
                            || subX > Display.rakeX + 5) {
                        byte branchPoint;
                        // path[0] is a cursor into path that starts at 1. For {1, 4, 3} the hero
                        // first heads for lane 4, then lane 3, and once the cursor reaches the
                        // array length only the target check remains.
                        if ((branchPoint = behavior.path[0]) < behavior.path.length) {
                            byte dest0 = behavior.path[branchPoint];
                            direction = 0;
                            // direction is 1 (descend, state 1) when the next lane's Y is below
                            // subY, and 0 (climb, state 0) otherwise; it also selects the exit
                            // tables.
                            if (subY < Actor.areaBounds[dest0][2]) {
                                direction = 1;
                            }
                            byte actorDest0 = dest0;
                            byte actorNum = direction;
                            int i = 0;
                            boolean switched;
                            // look for a link from the current lane that leads to the next waypoint lane
                            while (true) {
                                if (i >= 3) {
                                    switched = false;
                                    break;
                                }
                                // Each lane has three exit slots per direction in exitIds, and -1
                                // marks an empty slot.
                                laneLast = exitIds[actorNum][3 * lane + i];
                                if (laneLast != -1) {
                                    short actorDest2 = exitBounds[laneLast][2];
                                    int front = subX + 15;
                                    // An exit is taken once the point 15 pixels right of subX has
                                    // passed the exit's X in the walking direction and the exit
                                    // leads to the wanted lane. subX then snaps so that this point
                                    // sits exactly on the exit X.
                                    if (flipped && front < actorDest2 || !flipped && front > actorDest2) {
                                        byte path2 = exitRooms[actorNum][laneLast];
                                        if (actorDest0 == path2) {
                                            subX = actorDest2 - 15;
                                            renderX = subX;
                                            lane = path2;
                                            resX = Actor.areaBounds[lane][2];
                                            switched = true;
                                            break;
                                        }
                                    }
                                }
                                i++;
                            }
                            // On a switch the path cursor advances and the hero climbs or
                            // descends. betweenAreas stays set until state 0 or 1 reaches its Y.
                            betweenAreas = switched;
                            if (betweenAreas) {
                                resumeState = direction == 0 ? (byte) 0 : (byte) 1;
                                behavior.path[0]++;
                                setState(resumeState);
                                break;
                            }
                        }
                        byte pose = behavior.pose;
                        boolean transition;
                        // A target counts only on its own lane (targetData column 5). Its X
                        // (column 4) is nudged 15 right for pose 1 and 19 left for pose 6, then
                        // compared with subX plus half of Display.offsetX.
                        if (lane == MapScreen.targetData[pose][5]) {
                            int closeTo = MapScreen.targetData[pose][4];
                            switch (pose) {
                                case 1:
                                    closeTo += 15;
                                    break;
                                case 6:
                                    closeTo -= 19;
                                    break;
                                default:
                                    break;
                            }
                            int edgeX = subX + Display.offsetX / 2;
                            // Crossing that X in the walking direction snaps the hero to it: with
                            // closeTo 300 and offsetX 20, subX becomes 290. resX becomes the sum
                            // of targetData columns 1 and 3.
                            if (flipped && edgeX <= closeTo || !flipped && edgeX >= closeTo) {
                                subX = closeTo - Display.offsetX / 2;
                                renderX = subX;
                                resX = MapScreen.targetData[pose][1] + MapScreen.targetData[pose][3];
                                transition = true;
                            } else {
                                transition = false;
                            }
                        } else {
                            transition = false;
                        }
                        if (transition) {
                            currentPose = behavior.pose;
                            // A dry run of claimTrigger: it reports whether an open entry matches,
                            // without claiming it.
                            engaged = claimTrigger(false, currentPose);
                            if (!targetLocked && engaged) {
                                targetLocked = true;
                                lookX = game.player.posX;
                                lookY = game.player.posY;
                                // The distance tenths are cast to byte, so they wrap outside
                                // -128..127. subX 300 with lookX 150 gives 15; subX 160 gives 1,
                                // which is replaced by 12.
                                lookStepX = (byte) (Math.abs((subX - lookX) / 10) <= 1 ? 12 : (subX - lookX) / 10);
                                lookStepY = (byte) (Math.abs((subY - lookY) / 10) <= 1 ? 12 : (subY - lookY) / 10);
                            }
                            if (engaged) {
                                // Pose 1 in level 5 sets prankId 6 only when findEntry(6, -1, -1)
                                // finds an entry, and otherwise keeps the old value. Pose 4
                                // prefers 10 over 4, and pose 6 prefers 6 over 12, when their
                                // entries are found.
                                switch (currentPose) {
                                    case 1:
                                        if (MapScreen.levelIndex == 5) {
                                            if ((entryIndex = MapScreen.findEntry(6, -1, -1)) != -1) {
                                                prankId = 6;
                                            }
                                            break;
                                        }
                                        prankId = 3;
                                        break;
                                    case 4:
                                        prankId = 4;
                                        if ((entryIndex = MapScreen.findEntry(10, -1, -1)) != -1) {
                                            prankId = 10;
                                        }
                                        break;
                                    case 6:
                                        prankId = 12;
                                        if ((entryIndex = MapScreen.findEntry(-1, -1, 4)) != -1
                                                && MapScreen.entries[entryIndex][4] == 2) {
                                            prankId = 6;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // For poses 8, 10 and 15 the entry's column 6 flips between 0 and 2 on
                            // every arrival. setMotion reads it when planning a trip there, so
                            // visits alternate between state 3 (column 6 at 0) and the pose's own
                            // animation, 12 or 16.
                            switch (currentPose) {
                                case 8:
                                case 10:
                                case 15:
                                    entryIndex = MapScreen.findEntry(-1, currentPose, -1);
                                    if (MapScreen.entries[entryIndex][6] == 0) {
                                        MapScreen.entries[entryIndex][6] = 2;
                                        break;
                                    }
                                    MapScreen.entries[entryIndex][6] = 0;
                                    break;
                                default:
                                    break;
                            }
                            // With the flip flag the hero first climbs to resX in state 0, which
                            // then enters behavior.direction; otherwise it enters that state at
                            // once.
                            if (behavior.flip) {
                                setState((byte) 0);
                            } else {
                                setState(behavior.direction);
                            }
                            if (engaged) {
                                prankStreak++;
                                break;
                            }
                            // A non-engaged arrival clears prankStreak when the pose has a
                            // MapScreen entry. This is skipped at poses 8, 10 and 15 on a visit
                            // that goes to state 3.
                            if (behavior.direction == 3 && (currentPose == 10 || currentPose == 8 || currentPose == 15)) {
                                entryIndex = -1;
                            } else {
                                entryIndex = MapScreen.findEntry(-1, currentPose, -1);
                            }
                            if (entryIndex != -1) {
                                prankStreak = 0;
                            }
                        }
                        break;
                    }
                    // Encounter: the hero is forced to engaged, pose 13 and state 8, and it counts
                    // toward prankStreak like any engaged arrival.
                    engaged = true;
                    currentPose = 13;
                    setState((byte) 8);
                    prankStreak++;
                }
                break;
            }
            // On ticks where GameLevel.frameCount % 3 == 2, during the first 20 frames, energy
            // grows by (counter + 11)^2 / 26. That is 4 at counter 0 and 34 at counter 19, and the
            // total is capped at 100.
            case 5: {
                if (GameLevel.frameCount % 3 == 2 && counter < 20) {
                    int energyGain = (counter + 11) * (counter + 11) / 26;
                    energy += energyGain;
                    energy = (byte) Math.min(energy, (byte) 100);
                }
                drawMirrored = false;
                // The table ends with 127 entries, shown as alt frames 30/31 alternating per tick.
                frames = new byte[]{25, 26, 25, 26, 25, 26, 25, 26, 25, 26, 25, 26, 25, 26, 25, 26, 28, 28, 29, 29, 28, 28, 29, 29, 127, 127, 127,
                        127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
                spriteFrame = frames[counter];
                if (spriteFrame == 127) {
                    spriteFrame = 31 - counter % 2;
                }
                renderX = subX - 12;
                renderY = subY;
                // The first 16 ticks shake through four x,y offsets. Later frames 28/29 sit 14
                // right, and frames 30/31 sit 6 or 7 left.
                if (counter < 16) {
                    byte shakeX[] = {0, 2, 0, -2};
                    renderX += shakeX[counter % 4];
                    byte shakeY[] = {0, -1, 0, 1};
                    renderY += shakeY[counter % 4];
                } else if (spriteFrame != 28 && spriteFrame != 29) {
                    if (spriteFrame == 30 || spriteFrame == 31) {
                        renderX -= 6 + spriteFrame % 2;
                    }
                } else {
                    renderX += 14;
                }
                counter++;
                // With prankStreak at most 1 the state ends on reaching the first 127 entry at
                // tick 24, skipping the tail; above 1 all 40 frames play. The hero then descends
                // for poses 0, 2, 9 and 12 and walks otherwise, and engaged is dropped.
                if (counter < frames.length && (frames[counter] != 127 || prankStreak > 1)) {
                    break;
                }
                switch (currentPose) {
                    case 0:
                    case 2:
                    case 9:
                    case 12:
                        setState((byte) 1);
                        break;
                    default:
                        setState((byte) 2);
                        break;
                }
                engaged = false;
                break;
            }
            // Plays a fixed table drawn 2 pixels above subY. After the last frame one life is
            // taken from PlayerCharacter.lives and the level's exitSpecialMode() runs.
            case 31:
                drawMirrored = false;
                frames = new byte[]{7, 7, 7, 7, 7, 7, 32, 32, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33,
                        33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 34, 34, 34, 34, 35,
                        35, 35, 7, 7, 7, 7, 7, 7, 7};
                spriteFrame = frames[counter];
                counter++;
                renderX = subX;
                renderY = subY - 2;
                switch (spriteFrame) {
                    case 32:
                        renderX -= 7;
                        break;
                    case 33:
                    case 35:
                        renderX += 3;
                        break;
                    case 34:
                        renderX -= 8;
                        break;
                    default:
                        break;
                }
                if (counter >= frames.length) {
                    PlayerCharacter.lives--;
                    game.exitSpecialMode();
                }
                break;
            default:
                break;
        }
        // States whose tables hold alt-group indices get +70 here so that draw() routes them to
        // drawAltGroup.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 31:
                spriteFrame += 70;
                break;
            default:
                break;
        }
        // Layer against the player: 41 when the hero's renderY is greater than the player's drawY,
        // and 37 when it is smaller or the player is in state 5. An equal Y keeps the previous
        // layerBase.
        if (game.player.state != 5 && renderY >= game.player.drawY) {
            if (renderY > game.player.drawY) {
                Display.layerBase = 41;
            }
        } else {
            Display.layerBase = 37;
        }
        // States that cleared drawMirrored stay unmirrored; the rest mirror exactly when flipped.
        if (drawMirrored) {
            drawMirrored = flipped;
        }
    }

    /**
     * Builds a fresh plan, so the path cursor restarts at settings[0]. For poses 8, 10 and 15 the
     * caller's direction is replaced: state 16 for pose 15, 12 for poses 8 and 10, or 3 when that
     * pose's entry has 0 in column 6.
     */
    private void setMotion(byte pose, byte direction, byte settings[], boolean flip) {
        behavior = new Movement();
        switch (pose) {
            case 8:
            case 10:
            case 15:
                entryIndex = MapScreen.findEntry(-1, pose, -1);
                if (pose == 15) {
                    direction = 16;
                } else {
                    direction = 12;
                }
                if (MapScreen.entries[entryIndex][6] == 0) {
                    direction = 3;
                }
                break;
            default:
                break;
        }
        behavior.pose = pose;
        behavior.direction = direction;
        behavior.path = settings;
        behavior.flip = flip;
    }

    /**
     * Returns true on the first DrawQueue.intersects hit against two candidates built from
     * Display.sizeTable entries 0 and 1. Both share sizeTable[2] (7 less in state 1), sizeTable[3]
     * and sizeTable[4]. States 0 and 1 use the result to move only on odd frames while it holds.
     */
    private boolean collideStage() {
        int collAdj = Display.sizeTable[2];
        if (state == 1) {
            collAdj -= 7;
        }
        for (int c = 0; c < 2; c++) {
            if (DrawQueue.intersects(subX, subY - 5, Display.offsetX, 5, Display.sizeTable[c], collAdj, Display.sizeTable[3], Display.sizeTable[4])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when subX lies right of the target X in targetData column 4. After a lane change it
     * becomes flipped, so the hero walks back toward that X.
     */
    private boolean isPastLimit() {
        byte pose = behavior.pose;

        short limit = MapScreen.targetData[pose][4];
        if (subX > limit) {
            return true;
        }
        return false;
    }

    /**
     * Values from 70 up address the alt group, so Display.setOffset gets the index minus 70;
     * smaller values go to Display.loadOffsetTable unchanged.
     */
    private void selectSprite() {
        if (spriteFrame >= 70) {
            Display.setOffset(spriteFrame - 70);
            return;
        }
        Display.loadOffsetTable(spriteFrame);
    }

    /**
     * Frames 0-54 go to drawOtherGroup, and frames 70-107 go to drawAltGroup with 70 removed; any
     * other value draws no hero sprite. Effect sprites for the current state follow.
     */
    public final void draw() {
        if (spriteFrame >= 0 && spriteFrame <= 54) {
            Display.drawOtherGroup(renderX, renderY, spriteFrame, drawMirrored);
        } else if (spriteFrame >= 70 && spriteFrame <= 107) {
            Display.drawAltGroup(renderX, renderY, spriteFrame - 70, drawMirrored);
        }
        switch (state) {
            case 8:
            case 11:
                // update() has already advanced counter, so frames[counter - 1] is the frame on
                // screen and frames[counter - 2] the one before. The star therefore appears from
                // the second consecutive 48 onward.
                if (engaged && spriteFrame == 48 && frames[counter - 2] == 48) {
                    DrawQueue.addSpriteBytes(87, renderX + 12, renderY - 33, Display.starFrames[counter / 2 % 2], 33, (byte) 0, Display.layerBase);
                }
                break;
            case 9:
                // Sparks for engaged ticks 31-35 use sparkFrames index counter - 31, from 0 to 4.
                if (engaged && counter >= 31 && counter <= 35) {
                    int sparkIndex = counter - 31;
                    DrawQueue.addSpriteBytes(26, subX + 12, subY - 35, Display.sparkFrames[sparkIndex], 3, (byte) 0, Display.layerBase);
                    return;
                }
                break;
            case 10:
                if (engaged && counter >= 21 && counter <= 26) {
                    // Draws two copies, the second with flag 1 and 36 in place of 40. Over
                    // counters 21-26 the splash frame goes 0, 0, 1, 1, 0, 0, and frame 1 sits 3
                    // pixels lower.
                    int splash = (counter - 21) / 2 % 2;
                    for (int side = 0; side < 2; side++) {
                        DrawQueue.addSpriteBytes(25, 488, 128 + splash * 3, Display.splashFrames[splash], side == 0 ? 40 : 36, side == 0 ? (byte) 0 : (byte) 1, Display.layerBase);
                    }
                    return;
                }
                break;
            case 12:
                switch (currentPose) {
                    case 8:
                        if (!engaged && counter >= 39 && counter <= 43) {
                            int dpFrame = counter - 39;
                            // Five x,y steps scaled by 3 over counters 39-43; step 2, for example,
                            // draws at subX + 36, subY - 18.
                            byte dartOffset[] = {0, 0, 1, -1, 2, -1, 3, 0, 4, 1};
                            DrawQueue.addImage(82, subX + 30 + dartOffset[dpFrame << 1] * 3, subY - 15 + dartOffset[(dpFrame << 1) + 1] * 3, 36, (byte) 0, Display.layerBase);
                        }
                        break;
                    case 10:
                        // Item state 5 clears from counter 40 (plain) or 36 (engaged) on every
                        // later draw of this state.
                        if (!engaged && counter >= 40 || engaged && counter >= 36) {
                            MapScreen.itemStates[5] = 0;
                        }
                        if (!engaged && counter >= 40) {
                            DrawQueue.addImage(106, 137, 86, 33, (byte) 0, 30);
                        }
                        break;
                    default:
                        break;
                }
                if (engaged) {
                    // Engaged smoke steps through smokeFrames 0-4 over counters 33-37, and the
                    // star shows on repeated 53 frames, as in the 48 case.
                    if (counter >= 33 && counter <= 37) {
                        int smokeIndex = counter - 33;
                        DrawQueue.addSpriteBytes(27, subX + 35, subY - 15, Display.smokeFrames[smokeIndex], 33, (byte) 0, Display.layerBase);
                    }
                    if (spriteFrame == 53 && frames[counter - 2] == 53) {
                        DrawQueue.addSpriteBytes(87, renderX + 12, renderY - 33, Display.starFrames[counter / 2 % 2], 33, (byte) 0, Display.layerBase);
                        return;
                    }
                }
                break;
            case 15:
                if (spriteFrame == 16) {
                    // Frame 16 appears only in the plain table of state 15, so this overlay,
                    // cycling through dogFrames with GameLevel.frameCount, shows during its long
                    // hold.
                    DrawQueue.addSpriteBytes(20, renderX + 4, renderY - 41, Display.dogFrames[GameLevel.frameCount % Display.dogFrames.length], 36, (byte) 0, Display.layerBase);
                    return;
                }
                break;
            case 16:
                if (spriteFrame == 44 && frames[counter - 2] == 44) {
                    DrawQueue.addSpriteBytes(87, renderX + 50, renderY - 30, Display.starFrames[counter / 2 % 2], 33, (byte) 0, Display.layerBase);
                    return;
                }
                break;
            case 17:
                if (spriteFrame == 42 && frames[counter - 2] == 42) {
                    DrawQueue.addSpriteBytes(87, renderX + 23, renderY - 38, Display.starFrames[counter / 2 % 2], 33, (byte) 0, Display.layerBase);
                }
                if (counter >= 20) {
                    int rise;
                    // The overlay's Y falls with the square of the ticks since counter 20: at
                    // counter 25 it is 25 less than at counter 20.
                    int lift = (rise = counter - 20) * rise;
                    DrawQueue.addSpriteRect(78, subX + 14, subY - 7 - lift, 0, 0, 12, 35, 33, (byte) 0, 30);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first entry whose column 4 is 2 and whose column 2 equals the pose, or 5 as well
     * for pose 2; a 127 in matches means no second value. With assign it sets column 4 to 3,
     * counts MapScreen.pranksDone once per entry through column 1, and stores triggerSlot. In
     * level 5, pose 1 skips entries with 3 in column 0, and fails while findEntry(3, -1, -1)
     * returns an entry whose column 4 is not 2.
     */
    private boolean claimTrigger(boolean assign, byte player) {
        for (byte i = 0; i < MapScreen.entries.length; ++i) {
            if (MapScreen.entries[i][4] == 2) {
                byte matches[] = {player, 127};
                if (player == 2) {
                    matches[1] = 5;
                } else if (player == 1
                        && MapScreen.entries[i][0] == 3
                        && MapScreen.levelIndex == 5) {
                    continue;
                }
                for (int j = 0; j < matches.length; ++j) {
                    if (matches[j] != 127 && MapScreen.entries[i][2] == matches[j]) {
                        int slot;
                        if (MapScreen.levelIndex == 5 && player == 1
                                && (slot = MapScreen.findEntry(3, -1, -1)) != -1
                                && MapScreen.entries[slot][4] != 2) {
                            return false;
                        }
                        if (assign) {
                            MapScreen.entries[i][4] = 3;
                            if (MapScreen.entries[i][1] == 0) {
                                MapScreen.pranksDone++;
                                MapScreen.entries[i][1] = 1;
                            }
                            triggerSlot = i;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
