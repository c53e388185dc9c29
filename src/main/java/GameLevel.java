/*
 * Runs one stage of play. Each frame, update() checks stage progress, advances the player and the
 * Hero, decides when the two meet, and points the camera. render() then queues the map, both
 * characters and the HUD panel into DrawQueue. A meeting either turns the player toward the Hero
 * or, through enterSpecialMode(), switches to a cutaway scene that exitSpecialMode() later undoes
 * by restoring the Hero's saved position. Much of the state is static and shared with MapScreen,
 * GameCanvas and Hero, and reset() must run before the first update or render because it creates
 * messageQueue.
 */
import java.util.Random;
import java.util.Vector;

public final class GameLevel {

    static {
        (GameCanvas.hudPositions = new int[2])[0] = 23;
        GameCanvas.hudPositions[1] = 153;
        random = new Random();
    }

    public static final byte[] textLayout = {5, 12, 15, 12, 7, 20};
    static Random random;
    PlayerCharacter player;
    Hero enemy;
    MapScreen levelView;
    /**
     * Raised once per update() and cleared by reset(). render() counts every 10 of these as one
     * second of the on-screen clock.
     */
    static int frameCount;
    /**
     * frameCount at the moment stageEnded was set. drawStageBanner() and advanceStage() both wait
     * until 40 frames have passed since then.
     */
    static int endFrame;
    static boolean stageCleared;
    static boolean exiting;
    static boolean stageEnded;
    static boolean inCombat;
    boolean menuShown;
    private boolean dashing;
    private byte dashTimer;
    /**
     * While true, update() and render() handle only the cutaway scene with its dash, and skip the
     * map, HUD and catch checks.
     */
    static boolean inCutaway;
    /**
     * The Hero's map position and facing, saved by enterSpecialMode() so exitSpecialMode() can put
     * the Hero back where the cutaway began.
     */
    private int savedEnemyX;
    private int savedEnemyY;
    private boolean savedEnemyFacing;
    /**
     * Count of MapScreen.entries flagged 1 that completes each stage, indexed by
     * MapScreen.levelIndex, so it needs one value for each index from 0 to 6.
     */
    static final byte[] stageTargets = {3, 4, 4, 5, 5, 6, 1};
    /**
     * Set once the flagged count equals the stage target, and cleared only by reset(). While set,
     * the exit sequence can start and enterSpecialMode() no longer opens a cutaway.
     */
    private static boolean allTargetsDone;
    /**
     * Left edge and bottom edge of the visible 176 by 220 panel in map pixels. render() recomputes
     * them each frame and every HUD element is placed relative to them.
     */
    static int viewX;
    static int viewY;
    private static int panelWidth;
    private static int panelHeight;
    private int overlayColor = 0xD7D7D7;
    private final byte[] shadowSprite = {20, 0, 12, 12};
    private final byte[] cornerSprites = {20, 24, 36, 40};
    /**
     * scrollPhase cycles from 0 to 39 while scrolling is on. Phases 0 to 20 show the first five
     * characters of a long name and the rest show the remainder.
     */
    static boolean scrolling;
    static byte scrollPhase;
    /**
     * The speech banner starts when the Hero portrait switches to 5. It runs until speechFrame
     * reaches 40, or stops early on exit, on game over or on leaving a cutaway.
     */
    private boolean speechActive;
    private byte speechFrame;
    /**
     * Holds byte arrays whose first byte picks both the icon cell and the MapScreen.lines entry.
     * firstVisibleMessage is the first of at most five icons shown, and selectedMessage is the
     * highlighted one.
     */
    Vector messageQueue;
    int selectedMessage = 0;
    int firstVisibleMessage = 0;
    /**
     * Rectangles given as x, y, width and height, tested in order by findStairZoneAt(). The index
     * found, 0, 1 or 2, chooses which catch rule update() applies.
     */
    private static short[][] stairZones = {{200, 195, 42, 35}, {118, 80, 52, 125}, {376, 90, 50, 140}};

    /**
     * Builds the player, the Hero and the map view, each with a reference back to this level.
     * reset() still has to be called before play.
     */
    public GameLevel() {
        this.player = new PlayerCharacter(this);
        this.enemy = new Hero(this);
        this.levelView = new MapScreen(this);
    }

    /**
     * Runs in this order: the cutaway branch, which returns early; the stage progress and end
     * checks; the character updates; catch detection; and the camera target.
     */
    public final void update() {
        if (inCutaway) {
            // A dash starts only when none is running, the Hero is in state 2 and the player is
            // not in state 5. The Hero is then snapped 5 pixels left of the player, with its
            // render position set to match.
            if (!dashing && enemy.state == 2 && player.state != 5) {
                if (DrawQueue.collides(player.posX, player.posY, Display.width - 5, 15, enemy.subX + 3, enemy.subY,
                        Display.offsetX - 6, 15)) {
                    dashing = true;
                    dashTimer = 0;
                    enemy.subX = player.posX - 5;
                    enemy.subY = player.posY;
                    enemy.renderX = enemy.subX;
                    enemy.renderY = enemy.subY;
                }
            }
            // The dash lasts 12 update calls, while neither character updates. On the twelfth call
            // the player goes to state 5, the Hero to state 31, and combat is cleared.
            if (dashing) {
                ++dashTimer;
                if (dashTimer >= 12) {
                    player.setState((byte) 5);
                    enemy.setState((byte) 31);
                    dashing = false;
                    inCombat = false;
                }
                return;
            } else {
                player.updateFrame();
                enemy.update();
                return;
            }
        }
        // Progress checks run only while the stage has neither ended nor been cleared, and the
        // player is not in state 10, the state the exit sequence uses.
        if (!stageEnded && !stageCleared && this.player.state != 10) {
            if (!allTargetsDone) {
                // Recounted every frame until the target is met. For example, levelIndex 2 needs
                // exactly 4 entries whose second byte is 1.
                int cleared = 0;
                for (int i = 0; i < MapScreen.entries.length; ++i) {
                    if (MapScreen.entries[i][1] == 1) {
                        ++cleared;
                    }
                }
                if (cleared == stageTargets[MapScreen.levelIndex]) {
                    allTargetsDone = true;
                }
            }
            // Exit begins only once the Hero is not engaged and sits in state 2. A player on a
            // rope is given moveDir -1 first, and state 10 is applied only after leaving the rope.
            if (!exiting && !enemy.engaged && enemy.state == 2) {
                if (allTargetsDone) {
                    exiting = true;
                    Hero.targetLocked = false;
                    if (player.onRope) {
                        player.moveDir = (byte) -1;
                    }
                    SoundPlayer.play(3);
                }
            } else if (exiting && !player.onRope && player.state != 10) {
                player.setState((byte) 10);
                // Turns the player around as it enters state 10, and drops any speech banner.
                player.facingRight = !player.facingRight;
                speechActive = false;
            }
            if (!stageEnded) {
                // Game over is detected when no lives remain and the state 5 animation reaches its
                // length minus 15. For a 40-frame animation that is frame 25. endFrame stores when
                // it happened.
                if (PlayerCharacter.lives == 0 && player.state == 5 && player.frameIndex == player.animation.length - 15) {
                    stageEnded = true;
                    endFrame = frameCount;
                    speechActive = false;
                    Hero.targetLocked = false;
                    SoundPlayer.play(4);
                }
            }
        }
        ++frameCount;
        // While the Hero is moving between areas along the same exit the player is using and is
        // within 30 pixels vertically, the player is turned right and put in state 4.
        if (!stageEnded && !inCombat && !stageCleared && !exiting && player.state != 10 && player.state != 4
                && player.state != 5 && enemy.betweenAreas && player.moving && enemy.laneLast == player.exitId) {
            if (Math.abs(enemy.subY - player.posY) <= 30) {
                player.facingRight = true;
                player.setState((byte) 4);
            }
            System.out.println("");
        }
        // On level 6, both characters freeze while GameCanvas.levelActive and GameCanvas.triggered
        // are both set. During the exit only the player keeps moving.
        if ((MapScreen.levelIndex != 6 || !GameCanvas.levelActive || !GameCanvas.triggered)) {
            if (!stageEnded && !stageCleared) {
                player.updateFrame();
                if (!exiting) {
                    enemy.update();
                }
            }
        }
        // Catch detection, skipped during the exit, the cutaway, the stage end, or Hero state 15.
        if (!stageCleared && !stageEnded && !inCutaway && !exiting && this.enemy.state != 15) {
            boolean caught = false;
            // caught is worked out only while inCombat is false. Once inCombat is set it stays
            // until the dash ends, enterSpecialMode() clears it, or reset() runs.
            if (!inCombat) {
                if (!player.moving && !player.onRope && enemy.state != 31 && player.state != 5) {
                    // A Hero standing in the player's own area catches at once. Otherwise both are
                    // looked up in stairZones and only a shared zone counts.
                    if (!enemy.betweenAreas && enemy.lane == player.area) {
                        caught = true;
                    } else {
                        int enemyZone = findStairZoneAt(enemy.subX, enemy.subY);
                        int playerZone = findStairZoneAt(player.posX, player.posY);
                        if (enemyZone >= 0 && enemyZone == playerZone) {
                            // Zone 0 always catches. Zone 2 catches when the Hero is not between
                            // areas. Otherwise zones 1 and 2 only turn the player toward the Hero
                            // in state 4, and only when the Hero's laneLast is 0 or 3, its
                            // direction is 1, and the player is not already in state 4.
                            switch (enemyZone) {
                                case 0:
                                    caught = true;
                                    break;
                                case 1:
                                case 2:
                                    if (!enemy.betweenAreas && enemyZone == 2) {
                                        caught = true;
                                        break;
                                    }
                                    if (enemy.laneLast != 0 && enemy.laneLast != 3 || enemy.direction != 1
                                            || player.state == 4) {
                                        break;
                                    }
                                    if (player.posX < enemy.subX) {
                                        player.facingRight = false;
                                    } else {
                                        player.facingRight = true;
                                    }
                                    player.setState((byte) 4);
                                    break;
                            }
                        }
                    }
                }
                inCombat = caught;
            }
            if (inCombat) {
                // A free Hero in state 2 gets resumeState 2, which exitSpecialMode() restores, and
                // a cutaway starts. Otherwise a standing player just turns to face the Hero in
                // state 4.
                if (!enemy.engaged && !enemy.betweenAreas && enemy.state == 2) {
                    enemy.resumeState = 2;
                    enterSpecialMode();
                } else if (player.state != 4 && !player.moving) {
                    if (player.posX < enemy.subX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                    player.setState((byte) 4);
                }
            }
            // A Hero moving along the player's exit also starts a cutaway when its 10 by 15 box
            // overlaps one placed half a display width ahead of the player. No check is made while
            // a dash is running.
            if (enemy.betweenAreas && player.moving && enemy.laneLast == player.exitId && !dashing && DrawQueue.collides(
                    player.posX + Display.width / 2 - 5, player.posY, 10, 15, enemy.subX + 5, enemy.subY, 10, 15)) {
                enterSpecialMode();
            }
        }
        // With the target locked, the look point moves toward the Hero by the step on each axis,
        // clamped so it never passes the Hero. For example, lookX 100, step 8 and Hero at 104
        // gives 104. An axis with a zero step snaps straight to the Hero.
        if (Hero.targetLocked) {
            byte dx = Hero.lookStepX;
            byte dy = Hero.lookStepY;
            if (dx != 0 || dy != 0) {
                Hero.lookX = dx == 0 ? this.enemy.subX : Hero.lookX + dx;
                if (dx > 0) {
                    Hero.lookX = Math.min(this.enemy.subX, Hero.lookX);
                } else {
                    Hero.lookX = Math.max(this.enemy.subX, Hero.lookX);
                }
                Hero.lookY = dy == 0 ? this.enemy.subY : Hero.lookY + dy;
                if (dy > 0) {
                    Hero.lookY = Math.min(this.enemy.subY, Hero.lookY);
                } else {
                    Hero.lookY = Math.max(this.enemy.subY, Hero.lookY);
                }
                this.levelView.setCamera(Hero.lookX, Hero.lookY);
                return;
            }
            // With both steps zero the camera centres directly on the Hero.
            this.levelView.setCamera(this.enemy.subX, this.enemy.subY);
        } else {
            this.levelView.setCamera(this.player.posX, this.player.posY);
        }
    }

    /**
     * Once every target is done this only clears inCombat. Otherwise it saves the Hero's placement
     * and sets up the cutaway: the Hero enters from x 186 if it was right of the player, else from
     * x -20, and the player stands at x 73 facing it.
     */
    private void enterSpecialMode() {
        if (allTargetsDone) {
            inCombat = false;
        } else {
            savedEnemyX = enemy.subX;
            savedEnemyY = enemy.subY;
            savedEnemyFacing = enemy.flipped;
            inCutaway = true;
            if (enemy.subX > player.posX) {
                enemy.flipped = true;
            } else {
                enemy.flipped = false;
            }
            enemy.subX = enemy.flipped ? 186 : -20;
            enemy.subY = 110 + Display.offsetY / 2;
            enemy.setState((byte) 2);
            enemy.engaged = true;
            player.posX = 73;
            // Places the player one pixel above the Hero's row so the two share a line in the
            // cutaway.
            player.posY = enemy.subY - 1;
            player.moving = false;
            player.facingRight = !this.enemy.flipped;
            player.setState((byte) 4);
            dashing = false;
            SoundPlayer.play(5);
        }
    }

    /**
     * Ends the cutaway by restoring the saved position and facing, including the render position,
     * so the Hero reappears where it was caught, in the resumeState chosen before the cutaway.
     */
    public final void exitSpecialMode() {
        inCutaway = false;
        this.enemy.subX = savedEnemyX;
        this.enemy.subY = savedEnemyY;
        this.enemy.flipped = savedEnemyFacing;
        this.enemy.renderX = this.enemy.subX;
        this.enemy.renderY = this.enemy.subY;
        this.enemy.setState(this.enemy.resumeState);
        this.enemy.engaged = false;
        this.speechActive = false;
    }

    /**
     * Only queues draw calls into DrawQueue. Outside a cutaway it queues the map and characters,
     * then the HUD pieces in a fixed order, all offset from viewX and viewY.
     */
    public final void render() {
        if (!inCutaway) {
            levelView.draw();
            if (!dashing) {
                player.render();
                enemy.draw();
            }
            // Keeps the panel inside the map. For example, cameraX -10 gives viewX 0, and viewY is
            // cameraY plus 220, kept between 0 and mapPixelHeight.
            int clamped = Math.max(MapScreen.cameraX, 0);
            viewX = Math.min(clamped, levelView.mapPixelWidth - 176);
            clamped = Math.max(MapScreen.cameraY + 220, 0);
            viewY = Math.min(clamped, levelView.mapPixelHeight);
            panelWidth = 176;
            panelHeight = 220;
            // Background strip 32 pixels tall across the top of the panel, which holds the minimap
            // and counters.
            DrawQueue.addRect((byte) 1, viewX, viewY - panelHeight, 176, 32, true, 20, 0, 100);
            int[][] lineRects = new int[][]{};
            int[][] fillRects = new int[][]{};
            byte fillLayer = 20;
            int fillColor = 44783;
            for (int i = 0; i < fillRects.length; ++i) {
                DrawQueue.addRect((byte) 1, viewX + fillRects[i][0],
                        viewY - panelHeight + fillRects[i][1], fillRects[i][2], fillRects[i][3], true, fillLayer,
                        fillColor, 100);
            }
            byte lineLayer = 20;
            int lineColor = 65280;
            for (int i = 0; i < lineRects.length; ++i) {
                DrawQueue.addLine((byte) 3, viewX + lineRects[i][0],
                        viewY - panelHeight + lineRects[i][1], viewX + lineRects[i][0] + lineRects[i][2],
                        viewY - panelHeight + lineRects[i][1] + lineRects[i][3], lineLayer, lineColor, 100);
            }
            byte markerLayer = 20;
            int[] values;
            // minimap markers: enemy position first, then player position
            (values = new int[4])[0] = viewX + (enemy.subX * 108 / 544);
            // Map coordinates are scaled by 108/544 across and 30/320 down. For example, x 272
            // lands 54 pixels into the strip, with small row nudges that depend on the area
            // number.
            values[1] = viewY - panelHeight + (enemy.subY * 30 / 320);
            if (enemy.lane < 3) {
                values[1] -= 3;
            } else if (enemy.lane == 4) {
                values[1] += 4;
            }
            if (enemy.betweenAreas && (enemy.laneLast == 3 || enemy.laneLast == 5)) {
                values[0] += 2;
            }
            values[2] = viewX + (player.posX * 108 / 544);
            values[3] = viewY - panelHeight + (player.posY * 30 / 320);
            if (player.area < 3) {
                values[3] -= 3;
            } else if (player.area == 4) {
                values[3] += 4;
            }
            if (player.moving && (player.exitId == 3 || player.exitId == 5)) {
                values[2] += 2;
            }
            // Both markers come from image 51, taking the 3 by 4 cell at source x 0 for the Hero
            // and 3 for the player.
            for (int i = 0; i < 2; ++i) {
                DrawQueue.addSpriteRect(51, values[i << 1] + 1, values[(i << 1) + 1], i * 3, 0, 3,
                        4, markerLayer, (byte) 0, 100);
            }
            byte layer = 40;
            values = new int[5];
            // Clock digits are stored plus one, since cell index times 10 gives the source x, and
            // are drawn right to left 9 pixels apart. For example, frameCount 754 gives 75 seconds
            // and the values 6, 2, 11, 2, 1, with cells 11 and 1 fixed.
            int seconds = frameCount / 10;
            values[2] = 11;
            values[4] = 1;
            int baseX = seconds % 60;
            values[0] = baseX % 10 + 1;
            values[1] = baseX / 10 + 1;
            values[3] = seconds / 60 + 1;
            baseX = viewX + 176 - 20;
            int baseY = viewY - panelHeight + 30;
            for (int i = 0; i < 5; ++i) {
                DrawQueue.addSpriteRect(60, baseX - i * 9, baseY, values[i] * 10, 0, 10, 15,
                        layer, (byte) 0, 100);
            }
            layer = 24;
            (values = new int[3])[0] = MapScreen.stageTarget;
            values[1] = 10;
            values[2] = MapScreen.pranksDone;
            baseX = viewX + 176 - 26;
            baseY = viewY - panelHeight + 3;
            for (int i = 0; i < 3; ++i) {
                DrawQueue.addSpriteRect(62, baseX - i * 10, baseY, values[i] * 10, 0, 10, 10,
                        layer, (byte) 0, 100);
            }
            DrawQueue.addSpriteRect(79, viewX + 176 - 2, viewY - panelHeight + 2, 76, 1, 19,
                    17, layer, (byte) 0, 100);
            byte phaseLayer = 6;
            values = new int[2];
            baseX = viewX + 176 - 21;
            baseY = viewY - panelHeight + 25;
            values[0] = 10;
            // Cell 10 followed by the lives digit, left to right 9 pixels apart.
            values[1] = PlayerCharacter.lives;
            for (int i = 0; i < 2; ++i) {
                DrawQueue.addSpriteRect(59, baseX + 9 * i, baseY, values[i] * 10, 0, 10,
                        10, phaseLayer, (byte) 0, 100);
            }
            DrawQueue.addImage(44, viewX, viewY, 36, (byte) 0, 100);
            int energyHeight = 0;
            int portrait = 0;
            // Portrait priority: 5 when the Hero is past half of its state 5 frames with a
            // prankStreak above 2, which also starts the speech banner; then 4 at energy 80 or
            // more; then 3 for any other positive energy; then 1 in state 15; else 0. Portraits
            // are 42 pixel cells, three per row.
            if (enemy.state == 5 && enemy.counter >= enemy.frames.length / 2 && Hero.prankStreak > 2) {
                portrait = 5;
                if (!speechActive) {
                    speechActive = true;
                    speechFrame = 0;
                }
            } else if (Hero.energy >= 80) {
                portrait = 4;
            } else if (Hero.energy > 0) {
                portrait = 3;
            } else if (enemy.state == 15) {
                portrait = 1;
            }
            int x = viewX + 5;
            int y = viewY - 2;
            DrawQueue.addSpriteRect(47, x, y, portrait % 3 * 42, portrait / 3 * 42, 42, 42,
                    36, (byte) 0, 100);
            // Portrait 1 overlays the next cell with its top cut by counter times 42/69. For
            // example, counter 23 cuts 14 pixels.
            if (portrait == 1) {
                int cropStart = 0;
                int cropHeight = enemy.counter * 42 / 69;
                DrawQueue.addSpriteRect(47, x, y, (portrait + 1) % 3 * 42,
                        (portrait + 1) / 3 * 42 + cropHeight, 42, 42 - cropHeight, 36, (byte) 0, 100);
            } else if (portrait >= 3) {
                // Maps energy, capped at 100, onto the 101 pixel bar. For example, energy 50 gives
                // 50 pixels.
                energyHeight = Math.min(Hero.energy, 100) * 101 / 100;
                if (portrait == 5) {
                    DrawQueue.addSpriteRect(30, x + 21, y - 27, frameCount / 2 % 3 * 39, 0,
                            39, 25, 33, (byte) 0, 105);
                }
            }
            // Energy drains by one on every second rendered frame unless the Hero is in state 5,
            // so the drain rate follows render calls.
            if (enemy.state != 5 && frameCount % 2 == 0 && Hero.energy > 0) {
                --Hero.energy;
            }
            x = viewX + 25;
            y = viewY - 52;
            DrawQueue.addImage(48, x, y, 3, (byte) 0, 100);
            byte[] poseBytes = null;
            byte poseImage = 67;
            // Pose priority: an engaged Hero in states 3 or 5, then state 15, then
            // Hero.lastDirection. A null poseBytes makes the whole image draw, as in case 7,
            // levels 2 and 4 under case 12, and any unlisted direction, which falls back to image
            // 67.
            if (enemy.engaged) {
                switch (enemy.state) {
                    case 3:
                        if (enemy.currentPose != 2 || enemy.counter > Hero.duration / 3) {
                            poseBytes = new byte[]{0, 0, 24, 24};
                            poseImage = 46;
                        }
                        break;
                    case 5:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 46;
                }
            }
            if (poseBytes == null && enemy.state == 15) {
                poseBytes = new byte[]{0, 0, 24, 24};
                poseImage = 20;
            }
            if (poseBytes == null) {
                switch (Hero.lastDirection) {
                    case 0:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 76;
                        break;
                    case 1:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 102;
                        break;
                    case 2:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 100;
                        break;
                    case 3:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 4;
                        break;
                    case 4:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 99;
                        break;
                    case 6:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 22;
                        break;
                    case 7:
                        poseImage = 3;
                        break;
                    case 8:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 81;
                        break;
                    case 9:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 17;
                        break;
                    case 10:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 65;
                        break;
                    case 12:
                        switch (MapScreen.levelIndex) {
                            case 2:
                            case 4:
                                poseImage = 43;
                                break;
                            case 3:
                            case 5:
                                poseBytes = new byte[]{0, 0, 24, 24};
                                poseImage = 56;
                        }
                        break;
                    case 14:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 78;
                        break;
                    case 15:
                        poseBytes = new byte[]{0, 0, 24, 24};
                        poseImage = 64;
                }
            }
            byte anchor = 3;
            x += 2;
            y -= 7;
            if (poseBytes == null) {
                DrawQueue.addImage(poseImage, x, y, anchor, (byte) 0, 100);
            } else {
                DrawQueue.addSpriteBytes(poseImage, x, y, poseBytes, anchor, (byte) 0, 100);
            }
            byte barLayer = 33;
            x = viewX + 6;
            y = viewY - 68;
            DrawQueue.addSpriteRect(45, x, y, 0, 0, 7, 101, barLayer, (byte) 0, 100);
            if (Hero.energy > 0) {
                // The fill takes its source rows from the bottom of the bar image, so it grows
                // upward from the same base as the empty bar.
                DrawQueue.addSpriteRect(45, x, y, 7, 101 - energyHeight, 7, energyHeight, barLayer,
                        (byte) 0, 100);
            }
            if (speechActive) {
                // The banner shows frames 0, 1, 2, 0 over its first four ticks and then holds
                // frame 3. That frame adds text that toggles rows every two ticks until
                // speechFrame reaches 40.
                int bannerFrame = speechFrame >= 4 ? 3 : speechFrame % 3;
                DrawQueue.addSpriteBytes(29, x - ((new byte[]{2, 2, 2, -3})[bannerFrame]),
                        y - 80, Display.bannerFrames[bannerFrame], 36, (byte) 0, 100);
                if (bannerFrame == 3) {
                    DrawQueue.addSpriteRect(28, x + 8, y - 80 - 12, 0,
                            16 * (speechFrame / 2 % 2), 58, 16, 6, (byte) 0, 100);
                }
                ++speechFrame;
                if (speechFrame >= 40) {
                    speechActive = false;
                }
            }
            x = viewX + 70;
            y = viewY - 16;
            // Shows at most five icons, starting at firstVisibleMessage, 22 pixels apart. Each
            // icon's first byte picks a 20 by 20 cell, five per row.
            int count = messageQueue.size();
            for (int i = 0; i < count; ++i) {
                if (i < firstVisibleMessage) {
                    continue;
                }
                if (i >= count || i >= firstVisibleMessage + 5) {
                    break;
                }
                byte[] message = (byte[]) messageQueue.elementAt(i);
                DrawQueue.addSpriteRect(67,
                        x + (i - firstVisibleMessage) * 22, y, message[0] % 5 * 20,
                        message[0] / 5 * 20, 20, 20, 3, (byte) 0, 100);
            }
            if (count > 0) {
                byte cursorStyle = 0;
                int cursorFlip = 0;
                int cursorSlot = selectedMessage - firstVisibleMessage;
                // The wide cursor is the default. The narrow one is used for a selection other
                // than the first that sits at slot 4 or beyond, or at slot 0 or before with more
                // messages after it. At the left edge the narrow cursor is mirrored.
                if (selectedMessage != 0
                        && (selectedMessage != count - 1 || cursorSlot >= 4) && (cursorSlot >= 4 || cursorSlot <= 0)) {
                    cursorStyle = 1;
                    if (cursorSlot <= 0) {
                        cursorFlip = 1;
                    }
                }
                DrawQueue.addSpriteBytes(49, x + cursorSlot * 22, y, (new byte[][]{{0, 0, 22, 22}, {22, 0, 12, 22}})[cursorStyle], 3,
                        (byte) cursorFlip, 100);
                // The name box is made of seven pieces: a left cap, five cells with the cursor's
                // cell highlighted, and a mirrored right cap. The selected message's name is
                // centred above the cells.
                if (scrolling) {
                    scrollPhase = (byte) (++scrollPhase % 40);
                    byte[][] frameBytes = new byte[][]{{0, 0, 5, 26}, {5, 0, 22, 26}, {27, 0, 22, 26}};
                    int boxX = viewX + 53;
                    int boxY = viewY - 66;
                    for (int i = 0; i < 7; ++i) {
                        int style = 1;
                        if (i == 0 || i == 6) {
                            style = 0;
                        } else if (cursorSlot == i - 1) {
                            style = 2;
                        }
                        DrawQueue.addSpriteBytes(50, boxX + (i == 0 ? 0 : 5 + 22 * (i - 1)), boxY,
                                frameBytes[style], 20, i == 6 ? (byte) 1 : (byte) 0, 100);
                    }
                    byte[] selected = (byte[]) messageQueue.elementAt(selectedMessage);
                    String name = "" + MapScreen.lines[selected[0]];
                    byte textAnchor = 17;
                    // long names alternate between their first five characters and the rest
                    name = name.length() <= 5 ? name
                            : (scrollPhase <= 20 ? name.substring(0, 5) : name.substring(5, name.length()));
                    DrawQueue.addText((byte) 4, name, boxX + 59, boxY + 13 - GameCanvas.lineHeight / 2,
                            textAnchor, 0, 100);
                }
            }
            drawStageBanner();
            // Frame of 105 by 78 pixels near the panel centre while the target is locked, with a
            // corner sprite at each corner and a shadow at the lower right.
            if (Hero.targetLocked) {
                x = viewX + 88 - 52;
                y = viewY - 110 - 39;
                DrawQueue.addRect((byte) 1, x, y, 105, 78, false, 20, overlayColor, 100);
                for (int i = 0; i < 4; ++i) {
                    DrawQueue.addSpriteRect(9, x + (i % 2) * 105,
                            y + (i / 2) * 78, i % 2 * 10, i / 2 * 10, 10, 10,
                            cornerSprites[i], (byte) 0, 100);
                }
                DrawQueue.addSpriteBytes(9, x + 105 - 6, y + 78 - 5, shadowSprite, 40, (byte) 0, 100);
            }
        } else {
            // The cutaway draws in screen coordinates, so the camera is zeroed. During a dash the
            // two characters are replaced by a three-frame effect that steps with dashTimer.
            MapScreen.cameraX = 0;
            MapScreen.cameraY = 0;
            GameCanvas.fillBackground(0);
            if (!dashing) {
                player.render();
                enemy.draw();
            } else {
                DrawQueue.addSpriteRect(34, enemy.subX + 12, enemy.subY - 25, 55 * (dashTimer % 3), 0, 55, 55, 3,
                        (byte) 0, 41);
            }
        }
    }

    /**
     * Resets the characters and the map, replaces messageQueue with an empty one, and clears every
     * stage and cutaway flag and the frame counter.
     */
    public final void reset() {
        player.reset();
        levelView.setup();
        enemy.reset();
        messageQueue = new Vector();
        selectedMessage = 0;
        firstVisibleMessage = 0;
        dashing = false;
        frameCount = 0;
        stageEnded = false;
        inCombat = false;
        stageCleared = false;
        exiting = false;
        allTargetsDone = false;
        menuShown = false;
        scrolling = false;
        inCutaway = false;
    }

    /**
     * Input reaches the player only during normal play. While the stage is ending, cleared,
     * exiting or in combat, it is ignored.
     */
    public final void onKeyPressed(int keyCode) {
        if (!stageEnded && !stageCleared && !exiting && !inCombat) {
            player.onKeyPressed(keyCode);
        }
    }

    /**
     * Uses the same gate as onKeyPressed, so a key released during a blocked phase is never passed
     * on.
     */
    public final void onKeyReleased(int keyCode) {
        if (!stageEnded && !stageCleared && !exiting && !inCombat) {
            player.onKeyReleased(keyCode);
        }
    }

    /**
     * Called separately from update(). Once the stage is cleared on levels 0 to 5 and 40 frames
     * have passed since endFrame, level 5 switches to screen 12 and lower levels advance to the
     * next index on screen 10. savedProgress is only ever raised, then saved.
     */
    public static void advanceStage() {
        if (stageCleared && MapScreen.levelIndex <= 5 && frameCount - endFrame >= 40) {
            if (MapScreen.levelIndex == 5) {
                GameCanvas.setScreen((byte) 12);
            } else {
                ++MapScreen.levelIndex;
                GameCanvas.setScreen((byte) 10);
            }
            if (MapScreen.levelIndex > GameCanvas.savedProgress) {
                GameCanvas.savedProgress = MapScreen.levelIndex;
                GameCanvas.saveProgress();
            }

        }
    }

    /**
     * Queues the end-of-stage graphics. The two menu options appear once menuShown is set, with
     * the option matching GameCanvas.stepCounter drawn from the other source row. A cleared stage
     * shows its banner lower on the panel than an ended one.
     */
    private void drawStageBanner() {
        int top = viewY - panelHeight / 2 - 35;
        if (menuShown) {
            for (int i = 0; i < 2; ++i) {
                DrawQueue.addSpriteRect(35, viewX + panelWidth / 2, top + 40 + i * 24, i * 59,
                        GameCanvas.stepCounter != i ? 17 : 0, 59, 17, 3, (byte) 0, 100);
            }
        }
        if (stageCleared || stageEnded) {
            DrawQueue.addSpriteRect(33, viewX + panelWidth / 2, stageEnded ? top : viewY - panelHeight / 2 - 12, 0,
                    stageEnded ? 0 : 44, 79, 44, 3, (byte) 0, 100);
            // The menu appears only for an ended stage, 40 frames after endFrame, with stepCounter
            // reset to the first option.
            if (stageEnded && !menuShown && frameCount - endFrame >= 40) {
                menuShown = true;
                GameCanvas.stepCounter = 0;
            }
        }
    }

    /**
     * Appends to the end of the queue. Nothing here limits its size or moves firstVisibleMessage.
     */
    public final void addMessage(final byte[] message) {
        messageQueue.addElement(message);
    }

    /**
     * Probes a 3 by 3 box at x plus 1 and y minus 21 against each zone in order, and returns the
     * first index hit, or -1 when none overlaps.
     */
    private static int findStairZoneAt(final int x, final int y) {
        int found = -1;
        for (int i = 0; i < stairZones.length; ++i) {
            if (DrawQueue.intersects(x + 1, y - 21, 3, 3, stairZones[i][0], stairZones[i][1],
                    stairZones[i][2], stairZones[i][3])) {
                found = i;
                break;
            }
        }
        return found;
    }
}
