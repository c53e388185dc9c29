/*
 * Runs a screen-state machine for a full-screen MIDP canvas. The static screenId decides what
 * paint queues into DrawQueue each frame and how keyPressed reacts. setScreen is the one place
 * that switches screens; it also resets the shared counters and starts the music. Startup shows
 * splash images, then a timed loading screen that builds GameLevel, loads game data and restores
 * progress, then a title animation before the main menu. Level select hands off to a timed
 * level-loading screen and then to play, where GameLevel does the work and this class adds
 * tutorial tips and menus. Every paint ends by depth-sorting and flushing the draw queue, and
 * progress is saved as one int in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen state lives in static fields, so other classes can call static setScreen without a canvas
 * reference. The instance fields hold colours, text layout, menu slide state and text used only
 * while painting.
 */
public final class GameCanvas extends Canvas {
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Current screen. Negative values and 0 are splash images, 14 loading, 16 title animation, 2
     * main menu, 3 pause menu, 4 sound prompt, 5 help, 6 about, 7 play, 9 the screen opened by the
     * right soft key in play, 10 level select, 11 level loading, 12 congratulations, 13 quit
     * prompt, 15 the prompt shown after the canvas was hidden.
     */
    static byte screenId;
    /**
     * Screen active before the last setScreen call. The sound, help, about and quit screens return
     * to it.
     */
    private static byte prevScreenId;
    /**
     * Shared counter that setScreen resets. It is a frame count on timed screens (splash, loading,
     * about scroll, congratulations), the cursor row on menus and the sound prompt, and the page
     * index on paged text.
     */
    static int stepCounter = 0;
    /**
     * Created at loading step 5. Play code dereferences it, so screen 7 must not be reached before
     * the loading screen has passed that step.
     */
    static GameLevel gameState;
    /**
     * Copied from GameLevel.textLayout in the constructor and again at loading step 3. offsetX
     * places the sound prompt's cursor dot; lineHeight spaces the about lines and the prompt
     * cursor.
     */
    private static int offsetX;
    static int lineHeight;
    static Font font;
    private int clearColor = 0x322222, textColor = 0xf8dc08;
    private byte titleSprite = 0;
    /**
     * X positions of the HUD slots, one per column of a hudLayout row. Assigned outside this class
     * and read by drawHud.
     */
    public static int[] hudPositions;
    /**
     * One row per hudRow value. Each entry is the sprite row for that slot: 0 and 1 are drawn, -1
     * leaves the slot empty. drawHud ignores other values, and setScreen never selects row 3.
     */
    private static byte[][] hudLayout = {{0, 1},
    {0, -1},
    {-1, 1},
    {3, 2}};
    /**
     * hudRow is chosen by setScreen (-1 means no HUD); animStep counts title animation frames from
     * 0.
     */
    private static int hudRow, animStep;
    /**
     * Read once per instance from GameLevel.textLayout. textX is passed to drawTextPage as the row
     * spacing, columns as rows per page, and lineLength as characters per help row.
     */
    private int textX = GameLevel.textLayout[2], columns = GameLevel.textLayout[3], lineLength = GameLevel.textLayout[4];
    /**
     * Page total of the text last drawn by drawTextPage. Key handlers clamp stepCounter against
     * it, so it reflects the text of the previous frame.
     */
    private static int pageCount;
    private final String[] aboutLines = {
        "Перевод от Тимур12",
        "Мега сайт любителей SE:",
        "SEclub.ORG",
        "Email:",
        "translator@mail.example",
        "Спасибо за \"спасибо\""
    };
    /**
     * The item list drawChoices is currently showing; keyPressed reads the selected id from it.
     */
    private byte[] menuItems;
    /**
     * Frames since the menu opened; setScreen resets it, which restarts the menu intro.
     */
    private static int menuTimer;
    /**
     * menuState runs 0 to 3 while the cursor slides to its row, and input waits for 3. menuDir is
     * +1 for a downward slide and -1 for upward. menuEnd is the frame where the intro ends.
     */
    private int menuState, menuDir, menuEnd;
    /**
     * Item ids pick rows of the menu label sprite and the action in keyPressed: 0 level select, 1
     * resume, 2 sound, 3 help, 4 about, 5 quit prompt or back to main menu.
     */
    private static final byte[] mainMenuItems = {0, 2, 3, 4, 5};
    private static final byte[] pauseMenuItems = {1, 2, 3, 6};
    /**
     * Highlighted tab on level select. Tab 0 loads the tutorial (levelIndex 6), and tab n loads
     * levelIndex n - 1.
     */
    private static int selectedLevel;
    private int colorIndex;
    /**
     * Frame colour per tab, indexed by selectedLevel. Its 7 entries also set the number of tabs
     * drawn.
     */
    private final int[] palette = {0x52cef8, 0xfc9afd, 0xf85452, 0xfcb100, 0x2167fa, 0xd849fd, 0x2afb6c};
    /**
     * Indexed through colorIndex, so entry 6 describes tab 0 (the tutorial) and entry n - 1
     * describes tab n.
     */
    private String[] levelNames = {
        "Дженнифер избежала поездку чтобы получить выгоду от шалостей. Она отправила всех соседей в ад. Получено удовольствие!",
        "Соседи это первая нога поездки в Китай в начале первой половине дня он будет идти на пляж с нетерпением, думаю, где будут соседи, там будет Дженифер.",
        "Полные очарования и глубокие последствия это китайская культура, она любит когда глупые соседи довольны, Дженнифер должна сохранить свой стиль, чтобы соседи были \"счастливы\".",
        "После прибытия, чувствуется что пляж очень удобен, все соседи в осуществлении этой поездки под его музыку, просто не замечают существование Дженни, какие меры будут приняты, чтобы соседи в путешествие были еще более \"счастливые\" ?",
        "Дженнифер выдержала ряд шалости, соседи были немного нетерпеливы, поэтому, в то время как более крупные тела слона стало штамповка мешок соседей. Однако, животных тоже есть свои собственные права, так Дженни была готова к месту слона.",
        "Соседи и намерены уйти в путешествия, хотя подготовленный очень хороший сосед, думал, что я мог бы потратить счастливый день попусту, очевидно, он не принимает во внимание Дженнифер, которая покажет весь смысл отдыха соседу.",
        "Учебный центр, здесь можно научиться игре, ее основным особенностям."
    };
    private boolean sceneDone;
    /**
     * Screen showing when the canvas was hidden; hidden stops a second hideNotify from overwriting
     * it with 15.
     */
    private byte savedScreenId;
    private boolean hidden;
    /**
     * Tip text indexed by stageIndex 0 to 5. drawTutorial shows the entry once the matching
     * condition in paint fires.
     */
    private String[] tutorialText = {
        "Добро пожаловать в учебный центр, здесь вы научитесь базовым функциям игры, для начала освойтесь в управлении 4/6.",
        "Для начала попробуйте найти предметы для пакостей, они вам пригодятся для доставания соседа. Смотрите что бы он не заметил вас! А  то мало не покажется! Удачи ;)",
        "Здесь есть лестница, что вы обратите внимание на это? На дорожном Отсеке в соответствии с помощью клавиш управления курсором или клавишей 8, вы можете открыть следующую карту.",
        "Зеленая стрелка указывает расположение предметов, которые можно использовать в дальнейших пакостях.",
        "Крассная стрелка указывает на то, что с этим предметом можно сделать какую нибудь пакость!",
        "Вы прошли уровень! Количество выполненных заданий покказано в верхнем правом углу."
    };
    /**
     * Tutorial state. triggered is true while a tip is shown, stageIndex is the stage being waited
     * on, and levelActive marks a running tutorial level. Screen 10 and loading step 12 reset
     * them.
     */
    static boolean triggered;
    static byte stageIndex;
    static boolean levelActive;

    /**
     * Field initialisers have already read the text layout; the constructor picks the small font
     * and starts the first splash screen.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        font = smallFont;
        offsetX = GameLevel.textLayout[0];
        lineHeight = GameLevel.textLayout[1];
        setScreen((byte) -3);
    }

    /**
     * Switches screens and clears state tied to the old one: camera, counters, menu timer and
     * music. The first switch picks the HUD row and the second does per-screen setup.
     */
    public static void setScreen(byte screen) {
        MapScreen.cameraX = 0;
        MapScreen.cameraY = 0;
        stepCounter = 0;
        // Calling setScreen with the current screen makes prevScreenId that same screen.
        prevScreenId = screenId;
        screenId = screen;
        menuTimer = 0;
        SoundPlayer.stop();
        switch (screenId) {
            case 4:
                {
                    hudRow = 1;
                    break;
                }
            case 5:
            case 6:
                {
                    hudRow = 2;
                    break;
                }
            case 10:
            case 13:
                {
                    hudRow = 0;
                    break;
                }
            default:
                hudRow = -1;
        }
        switch (screen) {
            case 2:
            case 11:
                // Main menu and level loading release cached images before fetching their own.
                DrawQueue.resetImages();
                return;
            case 4:
                // The cursor starts on the current sound mode, so row 0 or row 1 is preselected.
                stepCounter = SoundPlayer.mode;
                return;
            case 7:
                // Music priority: track 3 when exiting or cleared, otherwise 4 after the stage
                // ended, 5 in a cutaway, else the level track. For example, levelIndex 3 gives 3 /
                // 2 = 1, and the tutorial (6) uses 0.
                if (!GameLevel.exiting && !GameLevel.stageCleared) {
                    if (GameLevel.stageEnded) {
                        SoundPlayer.play(4);
                        return;
                    }
                    if (GameLevel.inCutaway) {
                        SoundPlayer.play(5);
                        return;
                    }
                        SoundPlayer.play(MapScreen.levelIndex == 6 ? 0 : MapScreen.levelIndex / 2);
                        return;
                }
                SoundPlayer.play(3);
                break;
            case 10:
                // Tab after the current level: levelIndex 6 gives tab 0 and levelIndex 2 gives tab
                // 3. With levelIndex set by loadProgress this is savedProgress + 1, the last
                // unlocked tab (-1 gives 0).
                selectedLevel = (MapScreen.levelIndex + 1) % 7;
                triggered = false;
                levelActive = false;
                stageIndex = 0;
                GameLevel.frameCount = 0;
                DrawQueue.resetImages();
                break;
            case 16:
                animStep = 0;
        }
    }

    /**
     * Queues a filled rectangle 10 px larger on each side than the 176 x 220 area centred on 88,
     * 110, offset by the camera. It uses depth 0, so anything queued with a higher depth covers
     * it.
     */
    public static void fillBackground(int color) {
        DrawQueue.addRect((byte) 1, MapScreen.cameraX - 10, MapScreen.cameraY - 10, 196, 240, true, 20, color, 0);
    }

    /**
     * Insertion-sorts the queued entry indices by depth, then draws them and empties the queue.
     * The strict less-than keeps equal depths in queue order, so later calls paint over earlier
     * ones; the outer check skips entries already in place.
     */
    private void drawSprites(Graphics gc) {
        for (int i = 1; i < DrawQueue.drawCount; i++) {
            if (DrawQueue.depths[DrawQueue.drawOrder[i]] < DrawQueue.depths[DrawQueue.drawOrder[i - 1]]) {
                int j = DrawQueue.drawOrder[i], k;
                for (k = i - 1; k >= 0 && DrawQueue.depths[j] < DrawQueue.depths[DrawQueue.drawOrder[k]]; k--) {
                    DrawQueue.drawOrder[k + 1] = DrawQueue.drawOrder[k];
                }
                DrawQueue.drawOrder[k + 1] = j;
            }
        }
        for (int i = 0; i < DrawQueue.drawCount; i++) {
            DrawQueue.drawEntry(gc, DrawQueue.drawOrder[i]);
        }
        DrawQueue.drawCount = 0;
    }

    /**
     * Queues HUD icons for hudRow. Each slot whose value is 0 or 1 draws a 32 x 16 cell of image
     * 14 at hudPositions[i], y 209, from source row value * 17. It draws nothing on the main menu,
     * play and hidden-prompt screens.
     */
    private static void drawHud() {
        if (screenId != 15 && screenId != 2 && screenId != 7 && hudRow != -1) {
            for (int i = 0; i < hudLayout[hudRow].length; i++) {
                if (hudLayout[hudRow][i] != -1) {
                    byte layer;
                    switch (layer = hudLayout[hudRow][i]) {
                        case 0:
                        case 1:
                            DrawQueue.addSpriteRect(14, hudPositions[i], 209, 0, layer * 17, 32, 16, 3, (byte) 0, 120);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs once per repaint: first the state changes that must come before drawing, then the
     * current screen's queued draws, then the HUD and the sorted flush.
     */
    public final void paint(Graphics gc) {
        switch (screenId) {
            case 7:
                GameLevel.advanceStage();
                break;
            case 11:
                // Level loading ends after 41 steps. Because the second switch reads screenId
                // again, the first play frame is drawn in this same call.
                if (stepCounter >= 41) {
                    setScreen((byte) 7);
                }
        }
        switch (screenId) {
            case -3:
            case -2:
            case -1:
            case 0:
                {
                    // On the first frame of each splash, its image is loaded and the previous
                    // splash's image is freed, so only one stays cached.
                    if (stepCounter == 0) {
                        byte current = screenId;
                        int sprite = 0;
                        switch (current) {
                            case -3:
                                sprite = 55;
                                DrawQueue.getImage(55);
                                break;
                            case -2:
                                sprite = 86;
                                DrawQueue.clearImage(55);
                                DrawQueue.getImage(86);
                                break;
                            case -1:
                                sprite = 15;
                                DrawQueue.clearImage(86);
                                DrawQueue.getImage(15);
                                break;
                            case 0:
                                sprite = 36;
                                DrawQueue.clearImage(15);
                                DrawQueue.getImage(36);
                        }
                        titleSprite = (byte) sprite;
                    }
                    // Each splash lasts 25 frames: -3, then -2, then -1, and -1 hands over to
                    // loading (14). The frame that switches screens queues nothing for the splash.
                    if (stepCounter >= 25) {
                        switch (screenId) {
                            case -3:
                                setScreen((byte) -2);
                                break;
                            case -2:
                                setScreen((byte) -1);
                                break;
                            case -1:
                                setScreen((byte) 14);
                        }
                        break;
                    }
                        stepCounter++;
                        switch (screenId) {
                            case -1:
                                fillBackground(0);
                                break;
                            default:
                                fillBackground(0xffffff);
                        }
                        switch (screenId) {
                            case 0:
                                DrawQueue.addImage(titleSprite, 0, 0, 20, (byte) 0, 0);
                                break;
                            default:
                                DrawQueue.addImage(titleSprite, 88, 110, 3, (byte) 0, 0);
                        }
                        break;
                }
            case 2:
            case 3:
                fillBackground(0xc2def4);
                drawChoices();
                break;
            case 4:
                {
                    fillBackground(clearColor);
                    DrawQueue.addText((byte) 4, "Включить звук?", 88, 27, 17, textColor, 1);
                    DrawQueue.addText((byte) 4, "ДА", 88, 105, 33, textColor, 2);
                    DrawQueue.addText((byte) 4, "НЕТ", 88, 115, 17, textColor, 3);
                    // The dot sits beside the first answer when stepCounter is 0 and beside the
                    // second when it is 1. The 5 px offset is half the 10 px dot.
                    int rowY = 105 - lineHeight / 2 - 5;
                    if (stepCounter == 1) {
                        rowY = 115 + lineHeight / 2 - 5;
                    }
                    DrawQueue.addArc((byte) 2, 88 - offsetX * 3 - 5, rowY, 10, 10, 0, 360, true, 20, textColor, 4);
                    break;
                }
            case 5:
                {
                    fillBackground(clearColor);
                    // Headings end with :???, which drawTextPage strips before drawing them in
                    // magenta.
                    String[] labels = {"Игра Введение:???", "Методы работы:???"};
                    String[] lines = new String[10];
                    lines[0] = "\u0431\u043b\u0430\u0431\u043b\u0430ЫСосед, каждый раз увидев Дженнифер, наказывает ее очень сурово, по этому надо преподать урок еще еще до того, как развяжется конфликт. Ни то наградитесь оба путевкой в АД ";
                    lines[1] = "Управление происходит путем нажатия клавишь 2/4/6/8. Подтвердить/Использовать клавиша 5. Переключение камеры на соседа клавиша * звездочка. ";
                    lines[2] = "Меню - левая софт клавиша, Пауза - правая софт клавиша.";
                    // The three paragraphs are joined into one string and cut into rows of
                    // lineLength characters.
                    StringBuffer leadInBuffer = new StringBuffer();
                    for (int i = 0; i < 3; i++) {
                        leadInBuffer.append(lines[i]);
                    }
                    String leadInText = leadInBuffer.toString();
                    // Sized for one row per lineLength characters, plus three entries for headings
                    // and blank rows.
                    String[] pages = new String[leadInText.length() / lineLength + 3];
                    int index = 0, labelIndex = 0, pos = 0, spare = 0;
                    int end;
                    // cut the text into fixed-width rows; a blank row starts the next headed section on a new page
                    do {
                        // pos is advanced before the substring, so the first row taken starts at
                        // offset lineLength. With lineLength 20 the rows are 20..40, then 40..60,
                        // and so on.
                        end = Math.min((pos += lineLength) + lineLength, leadInText.length());
                        String line = leadInText.substring(pos, end);
                        boolean isBlank = isBlank(line);
                        pages[index++] = line;
                        if (isBlank) {
                            // filler is the number of blank rows needed to reach the next page
                            // start. For example, columns 8 and index 5 give 3, which puts the
                            // heading at row 8, the top of page two. The first heading is not
                            // padded.
                            int filler = ((columns - (index % columns)) % columns);
                            if (labelIndex > 0) {
                                for (int i = 0; i < filler; i++) {
                                    pages[index++] = line;
                                }
                            }
                            pages[index++] = labels[labelIndex++];
                            pages[index++] = line;
                            // Resumes at the first non-space after the blank row; subtracting
                            // lineLength cancels the += at the top of the loop. skipSpaces needs
                            // 50 characters after end.
                            pos = skipSpaces(leadInText, end) - lineLength;
                        }
                    } while (end < leadInText.length());
                    // stepCounter is the help page. drawTextPage wraps it into range only for
                    // drawing; the keys clamp it.
                    pageCount = drawTextPage(pages, index, textX, 88, GameLevel.textLayout[5], columns, textColor, 215, 100, stepCounter, true);
                    break;
                }
            case 6:
                fillBackground(clearColor);
                drawAbout();
                break;
            case 7:
                fillBackground(0xc8ffff);
                // GameLevel updates and queues its own drawing. The tutorial overlay is added only
                // for levelIndex 6.
                gameState.update();
                gameState.render();
                if (MapScreen.levelIndex == 6 && levelActive) {
                    if (!triggered) {
                        int ready = 0;
                        // Stage 0 fires at once. Stage 1 fires on reaching areaBounds[0][0] + 30
                        // in area 0, or on lastState 2. Stage 2 fires when standing still within 5
                        // px of the exit span. Stage 3 fires when standing still near hazard 1.
                        // Stage 4 fires when standing still in area 5 near target 3. Stage 5 fires
                        // more than 10 frames after the stage was cleared.
                        switch (stageIndex) {
                            case 0:
                                ready = 1;
                                break;
                            case 1:
                                if (gameState.player.area == 0 && gameState.player.posX >= Actor.areaBounds[0][0] + 30 || gameState.player.lastState == 2) {
                                    ready = 1;
                                }
                                break;
                            case 2:
                                if (gameState.player.area == 0 && gameState.player.posX >= Actor.exitBounds[0][0] - 5 && gameState.player.posX <= Actor.exitBounds[0][1] + 5 && !gameState.player.moving) {
                                    ready = 1;
                                }
                                break;
                            case 3:
                                {
                                    // The span runs from x to x plus entry [2], widened by 5 px; x
                                    // 100 with [2] 40 gives 95..145.
                                    int left = MapScreen.hazardData[1][0] - 5,
                                            right = MapScreen.hazardData[1][0] + MapScreen.hazardData[1][2] + 5;
                                    if (gameState.player.area == 0 && gameState.player.posX >= left && gameState.player.posX <= right && !gameState.player.moving) {
                                        ready = 1;
                                    }
                                }
                                break;
                            case 4:
                                {
                                    int left = MapScreen.targetData[3][0] - 5,
                                            right = MapScreen.targetData[3][0] + MapScreen.targetData[3][2] + 5;
                                    if (gameState.player.area == 5 && gameState.player.posX >= left && gameState.player.posX <= right && !gameState.player.moving) {
                                        ready = 1;
                                    }
                                }
                                break;
                            case 5:
                                if (GameLevel.stageCleared && GameLevel.frameCount - GameLevel.endFrame > 10) {
                                    ready = 1;
                                }
                                break;
                        }
                        // When a stage fires, the tip is shown from page 0 and the player is put
                        // in state 8 with frame 9. The tip stays until fire is pressed in
                        // keyPressed.
                        if (ready != 0) {
                            triggered = true;
                            stepCounter = 0;
                            gameState.player.frame = 9;
                            gameState.player.setState((byte) 8);
                        }
                    } else {
                        drawTutorial();
                    }
                }
                break;
            case 9:
                DrawQueue.addSpriteRect(14, 88, 110, 0, 34, 32, 16, 3, (byte) 0, 0);
                sceneDone = false;
                break;
            case 10:
                fillBackground(0x478eef);
                drawLevelSelect();
                break;
            case 11:
                fillBackground(0);
                PlayerCharacter.drawProgressBar(stepCounter, 40, 88, 110);
                // Loading is spread across frames. Step 5 loads the map, step 8 its images, and
                // step 12 resets the level and tutorial flags. Every other step calls
                // drawStage(step - 15), which acts only on steps 15 to 31.
                switch (++stepCounter) {
                    case 5:
                        gameState.levelView.loadMap("mapLayer_0");
                        break;
                    case 8:
                        DrawQueue.loadMapImages(gameState.levelView.labels, 1);
                        break;
                    case 12:
                        triggered = false;
                        levelActive = true;
                        stageIndex = 0;
                        gameState.reset();
                        break;
                    default:
                        drawStage(stepCounter - 15);
                }
                break;
            case 12:
                    fillBackground(clearColor);
                    // Shown for 20 frames, then the main menu opens.
                    stepCounter++;
                    DrawQueue.addText((byte) 4, "Поздравляем", 88, 110, 33, textColor, 100);
                    if (stepCounter > 20) {
                        setScreen((byte) 2);
                    }
                break;
            case 13:
                fillBackground(clearColor);
                DrawQueue.addText((byte) 4, "Вы уверены?", 88, 110, 33, textColor, 100);
                break;
            case 14:
                fillBackground(0);
                stepCounter++;
                DrawQueue.addText((byte) 4, "Идет загрузка", 88, 110, 33, 0xffffff, 120);
                // Bar width is 176 * step / 20, so step 10 gives 88. The * 1000 and / 1000 cancel
                // apart from integer truncation.
                DrawQueue.addRect((byte) 1, 0, 116, 176 * stepCounter * 1000 / 20 / 1000, 2, true, 20, 0xff0000, 120);
                // Startup order: text metrics at step 3, GameLevel at 5, Display.loadGameData at
                // 10, saved progress at 12 (which also sets levelIndex), then the title at 20.
                switch (stepCounter) {
                    case 3:
                        offsetX = GameLevel.textLayout[0];
                        lineHeight = GameLevel.textLayout[1];
                        break;
                    case 5:
                        gameState = new GameLevel();
                        break;
                    case 10:
                        Display.loadGameData();
                        break;
                    case 12:
                        loadProgress();
                }
                if (stepCounter == 20) {
                    setScreen((byte) 16);
                }
                break;
            case 15:
                fillBackground(0);
                DrawQueue.addText((byte) 4, "Подвесные", 88, 100, 17, 0xffffff, 1);
                DrawQueue.addText((byte) 4, "Тыкни на что нибудь...", 88, 130, 17, 0xffffff, 1);
                break;
            case 16:
                {
                    fillBackground(0xFFFFFF);
                    // Steps 68 to 70 draw only the white background, a three-frame flash.
                    if (++animStep >= 68 && animStep <= 70) {
                        break;
                    }
                    DrawQueue.addImage(36, 88, 110, 3, (byte) 0, 0);
                    // Rises fast, then settles: rawY = 438 - 20a - a², so step 7 gives 249 and
                    // step 8 gives 214, clamped to 220 from then on.
                    int rawY = 438 - 20 * animStep - animStep * animStep;
                    int clampedY = Math.max(rawY, 220);
                    int baseY = clampedY - 108;
                    // The source band changes every two steps, cycling through four regions of
                    // image 40.
                    int frameRows = animStep / 2;
                    short[][] frameRegions = {
                        {0, 0, 352, 68},
                        {0, 67, 352, 69},
                        {0, 136, 352, 66},
                        {0, 203, 352, 65}
                    };
                    DrawQueue.addSpriteShorts(40, 88, baseY, frameRegions[frameRows % 4], 33, (byte) 0, 0);
                    DrawQueue.addRect((byte) 1, 0, baseY - 8, 176, 158, true, 20, 0xf8fcd0, 0);
                    // Image 41 shows steadily outside steps 12 to 36. Within that range it blinks,
                    // hidden while animStep / 2 is even.
                    if (animStep < 12 || animStep > 36 || animStep / 2 % 2 != 0) {
                        DrawQueue.addImage(41, 176, clampedY, 40, (byte) 0, 0);
                    }
                    // From step 40, image 38 moves left 30 px a frame from x 186 and stops at 5
                    // (frame 7 would give -24). It blinks during frames 10 to 22.
                    if (animStep >= 40) {
                        int frame = animStep - 40;
                        int raw = 186 - frame * 30;
                        int lineY = Math.max(raw, 5);
                        if (frame < 10 || frame > 22 || animStep / 2 % 2 != 0) {
                            DrawQueue.addImage(38, lineY, 220, 36, (byte) 0, 0);
                        }
                    }
                    // After step 70 the prompt blinks, shown while animStep / 3 is odd; keyPressed
                    // accepts a key after step 74.
                    if (animStep > 70) {
                        if (animStep / 3 % 2 != 0) {
                            DrawQueue.addText((byte) 4, "Тыкни на что нибудь...", 88, 195, 33, 0, 0);
                        }
                        DrawQueue.addImage(37, 88, 0, 17, (byte) 0, 0);
                    }
                    break;
                }
        }
        drawHud();
        drawSprites(gc);
    }

    /**
     * Preloads images at fixed loading steps. Levels 2 and 4 also need image 69, and levels 1, 2
     * and 4 image 22. Index 16 loads the image id in column 2 of every Display.entries row.
     */
    private static void drawStage(int index) {
        switch (index) {
            case 0:
                DrawQueue.getImage(58);
                break;
            case 3:
                DrawQueue.getImage(56);
                break;
            case 5:
                DrawQueue.getImage(79);
                break;
            case 7:
                DrawQueue.getImage(99);
                DrawQueue.getImage(34);
                break;
            case 10:
                if (MapScreen.levelIndex == 2 || MapScreen.levelIndex == 4) {
                    DrawQueue.getImage(69);
                }
                break;
            case 13:
                if (MapScreen.levelIndex == 1 || MapScreen.levelIndex == 2 || MapScreen.levelIndex == 4) {
                    DrawQueue.getImage(22);
                }
                break;
            case 16:
                for (int i = 0; i < Display.entries.length; i++) {
                    DrawQueue.getImage(Display.entries[i][2]);
                }
                break;
        }
    }

    /**
     * Returns from plus the count of leading spaces in the 50 characters starting at from, so it
     * counts at most 50. substring throws StringIndexOutOfBoundsException if fewer than 50
     * characters follow from.
     */
    private static int skipSpaces(String text, int from) {
        String segment = text.substring(from, from + 50);
        char[] chars = segment.toCharArray();
        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') {
                break;
            }
            count++;
        }
        return from + count;
    }

    /**
     * True for a row of spaces and for an empty string; tabs or other whitespace count as not
     * blank.
     */
    private static boolean isBlank(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') {
                return false;
            }
        }
        return true;
    }

    // draws one page of rows with page arrows and returns the page count
    private static int drawTextPage(String[] items, int total, int lineStep,
                                    int x, int y, int columns, int color,
                                    int navY, int extra, int page, boolean markTitles) {
        // columns is rows per page, so this is total divided by columns, rounded up: 10 rows at 3
        // per page give 4 pages. Because integer division truncates toward zero, total 0 still
        // gives 1.
        pageCount = (total - 1) / columns + 1;
        // An out-of-range page wraps: -1 becomes the last page and pageCount becomes 0. Only the
        // local copy changes.
        if (page >= pageCount || page < 0) {
            page = (page + pageCount) % pageCount;
        }
        int start = page * columns;
        for (int i = 0; i < columns && start + i < total; i++) {
            // Rows are trimmed first, so spaces left by fixed-width cutting do not shift centred
            // text.
            String label = items[start + i].trim();
            int rowColor = color;
            if (markTitles && label.endsWith(":???")) {
                label = label.substring(0, label.length() - ":???".length());
                rowColor = 0xff00ff;
            }
            DrawQueue.addText((byte) 4, label, x, y + i * lineStep, 17, rowColor, extra);
        }
        // ">>" appears unless this is the last page, and "<<" unless it is the first.
        if (page != pageCount - 1) {
            DrawQueue.addText((byte) 4, ">>", x + 1, navY, 36, color, extra);
        }
        if (page != 0) {
            DrawQueue.addText((byte) 4, "<<", x - 1, navY, 40, color, extra);
        }
        return pageCount;
    }

    /**
     * Scrolls the credits up 2 px per frame from y 220 and restarts once the block's bottom passes
     * 0. With lineHeight 12, lineStep is 15 and the block is 105 px tall. At stepCounter 163, top
     * is -106, so the sum is -1 and the count resets.
     */
    private void drawAbout() {
        int lineStep = lineHeight + 3;
        int top = 220 - (stepCounter << 1);
        int total = (aboutLines.length + 1) * lineStep;
        DrawQueue.addText((byte) 4, "Об игре", 88, top, 17, textColor, 1);
        for (int i = 0; i < aboutLines.length; i++) {
            DrawQueue.addText((byte) 4, aboutLines[i], 88, top + (i + 1) * lineStep, 17, textColor, 100);
        }
        stepCounter++;
        if (top + total < 0) {
            stepCounter = 0;
        }
    }

    private void drawChoices() {
        switch (screenId) {
            case 2:
                menuItems = mainMenuItems;
                break;
            case 3:
                menuItems = pauseMenuItems;
                break;
        }
        menuTimer++;
        DrawQueue.addImage(39, 88, 110, 3, (byte) 0, 0);
        // This value is used as an x coordinate: the panel slides in 35 px a frame (frame 1 at
        // 191, frame 4 at 86) and stops at 68 from frame 5.
        int rawY = 226 - menuTimer * 35;
        int clampedY = Math.max(rawY, 68);
        for (int i = 0; i < menuItems.length; i++) {
            int rowY = 50 + i * 30;
            DrawQueue.addImage(53, clampedY, rowY, 3, (byte) 0, 0);
            int highlight = 0;
            // The highlight uses menuEnd from the previous frame, because menuEnd is recomputed
            // after this loop.
            if (menuTimer > menuEnd && menuState == 3 && i == stepCounter) {
                highlight = 1;
            }
            // Labels appear one by one, 3 frames apart from frame 8. The highlighted cell is 64 px
            // to the right, and the source row is 16 * item id.
            if (menuTimer >= 8 + i * 3) {
                DrawQueue.addSpriteRect(54, clampedY, rowY, highlight << 6, 16 * menuItems[i], 64, 16, 3, (byte) 0, 0);
            }
        }
        // Intro length: with the 5 items of mainMenuItems this is 8 + 15 + 2 = 25 frames.
        menuEnd = 8 + menuItems.length * 3 + 2;
        if (menuTimer == menuEnd) {
            menuState = 2;
            menuDir = 1;
        }
        // The cursor is drawn 10 * (3 - menuState) px behind its row in the direction of travel.
        // After a key press that is 30, then 20, then 10, then 0 px over four frames. menuState
        // then stays at 3.
        if (menuTimer >= menuEnd) {
            clampedY += 63;
            int shift = 3 - menuState;
            shift = 10 * shift;
            shift *= menuDir;
            DrawQueue.addImage(52, clampedY, 50 + 30 * stepCounter - shift - 3, 20, (byte) 0, 0);
            menuState = Math.min(++menuState, 3);
        }
    }

    private void drawLevelSelect() {
        // (selectedLevel + 13) % 7 is selectedLevel - 1 wrapped, so tab 0 shows entry 6 and tab n
        // shows entry n - 1, matching the level each tab loads.
        colorIndex = (selectedLevel + 6 + 7) % 7;
        DrawQueue.addImage(70, 0, 6, 20, (byte) 0, 100);
        // Three outlines, each 1 px further out, make a 3 px frame in the tab's colour.
        for (int i = 0; i < 3; i++) {
            DrawQueue.addRect((byte) 1, 23 - i, 45 - i, 129 + i * 2, 129 + i * 2, false, 20, palette[selectedLevel], 100);
        }
        DrawQueue.addImage(71, 69, 59, 20, (byte) 0, 100);
        DrawQueue.addSpriteRect(72, 71, 61, colorIndex * 34, 0, 34, 34, 20, (byte) 0, 100);
        for (int i = 0; i < palette.length; i++) {
            // Tabs are 18 px apart. Tabs up to savedProgress + 1 use source row 0 and later ones
            // row 14. The selected tab is drawn one depth higher.
            DrawQueue.addSpriteRect(73, 21 + i * 18, 43, i * 26, i <= savedProgress + 1 ? 0 : 14, 26, 14, 36, (byte) 0, (i == selectedLevel ? 1 : 0) + 100);
        }
        GameLevel.frameCount++;
        // The arrow over the selected tab bobs 3 px, switching every two frames.
        DrawQueue.addImage(74, 21 + 18 * selectedLevel + 17, 27 + (GameLevel.frameCount / 2 % 2) * 3, 33, (byte) 0, 100);
        String banner = levelNames[colorIndex];
        // The description is cut into 6-character rows and shown 3 per page, using stepCounter as
        // the page.
        String[] lines = new String[banner.length() / 6 + 3];
        int index = 0, to;
        do {
            int from = index * 6;
            to = Math.min((index + 1) * 6, banner.length());
            lines[index] = banner.substring(from, to);
            index++;
        } while (to < banner.length());
        pageCount = drawTextPage(lines, index, 20, 88, 111, 3, 0xffff00, 440, 100, stepCounter, false);
        // Image 75 signals that more description pages follow.
        if (stepCounter != pageCount - 1) {
            DrawQueue.addImage(75, 149, 171, 40, (byte) 0, 100);
        }
    }

    /**
     * Dispatches on the current screen. The keyDispatch label lets nested switches leave the whole
     * dispatch after changing screen.
     */
    public final void keyPressed(int keyCode) {
        keyDispatch:
        switch (screenId) {
            case 2:
            case 3:
                // Input is ignored until the intro has finished and the cursor has stopped
                // sliding.
                if (menuTimer <= menuEnd || menuState != 3) {
                    break;
                }
                switch (keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Values above 5 are clamped, so item 6 of pauseMenuItems behaves like 5: quit
                        // confirmation from the main menu, return to the main menu from the pause
                        // menu.
                        switch (Math.min(5, menuItems[stepCounter])) {
                            case 0:
                                setScreen((byte) 10);
                                return;
                            case 1:
                                // Resume frees the menu panel and label images before returning to
                                // play.
                                DrawQueue.clearImage(53);
                                DrawQueue.clearImage(54);
                                setScreen((byte) 7);
                                return;
                            case 2:
                                setScreen((byte) 4);
                                return;
                            case 3:
                                setScreen((byte) 5);
                                return;
                            case 4:
                                setScreen((byte) 6);
                                return;
                            case 5:
                                switch (screenId) {
                                    case 2:
                                        setScreen((byte) 13);
                                        break keyDispatch;
                                    case 3:
                                        setScreen((byte) 2);
                                        break keyDispatch;
                                }
                                return;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Moving the cursor restarts the slide at menuState 0 and records its
                        // direction for drawChoices.
                        if (menuTimer > menuEnd && menuState == 3 && stepCounter < menuItems.length - 1) {
                            menuState = 0;
                            menuDir = 1;
                            stepCounter++;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (menuTimer > menuEnd && menuState == 3 && stepCounter > 0) {
                            menuState = 0;
                            menuDir = -1;
                            stepCounter--;
                        }
                }
                break;
            case 4:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Choosing row 1 while mode is 0 stops the current sound before the mode
                        // is stored. The prompt then returns to the screen that opened it.
                        if (stepCounter == 1 && SoundPlayer.mode == 0) {
                            SoundPlayer.stop();
                        }
                        SoundPlayer.mode = stepCounter;
                        setScreen(prevScreenId);
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // The two rows wrap in both directions.
                        if (++stepCounter == 2) {
                            stepCounter = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (--stepCounter == -1) {
                            stepCounter = 1;
                        }
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        setScreen(prevScreenId);
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Page keys clamp to 0..pageCount - 1 instead of wrapping.
                        if (++stepCounter >= pageCount) {
                            stepCounter = pageCount - 1;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (--stepCounter <= 0) {
                            stepCounter = 0;
                        }
                }
                break;
            case 6:
                switch (keyCode) {
                    case -11:
                    case -7:
                    case -5:
                        setScreen(prevScreenId);
                        break;
                }
                break;
            case 7:
                // While a tutorial tip is shown, fire dismisses it and moves to the next stage,
                // and left/right page through the tip.
                if (MapScreen.levelIndex == 6 && levelActive && triggered) {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            triggered = false;
                            stageIndex++;
                            PlayerCharacter.stateStartTick = GameLevel.frameCount;
                            // Dismissing the sixth tip after the stage is cleared ends the
                            // tutorial. It unlocks tab 1 when nothing was saved, stores progress
                            // and opens level select.
                            if (GameLevel.stageCleared && stageIndex == 6) {
                                MapScreen.levelIndex = 0;
                                if (savedProgress == -1) {
                                    savedProgress = 0;
                                }
                                saveProgress();
                                setScreen((byte) 10);
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (++stepCounter >= pageCount) {
                                stepCounter = pageCount - 1;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (--stepCounter <= 0) {
                                stepCounter = 0;
                            }
                    }
                } else if (gameState.menuShown) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (stepCounter == 0) {
                                setScreen((byte) 11);
                            } else {
                                if (stepCounter == 1) {
                                    setScreen((byte) 2);
                                }
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            stepCounter = 1;
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            stepCounter = 0;
                    }
                } else {
                    gameState.onKeyPressed(keyCode);
                }
                // Checked after the branches above. Unless the stage has ended or been cleared, or
                // the player is in state 2 or 10, right soft opens screen 9 and left soft opens
                // the pause menu.
                if (!GameLevel.stageEnded && !GameLevel.stageCleared && gameState.player.state != 2 && gameState.player.state != 10) {
                    switch (keyCode) {
                        case -7:
                            setScreen((byte) 9);
                            break;
                        case -6:
                            setScreen((byte) 3);
                            break;
                    }
                }
                break;
            case 9:
                switch (keyCode) {
                    case -7:
                        setScreen((byte) 7);
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -7:
                        setScreen((byte) 2);
                        break keyDispatch;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Tab 0 starts the tutorial and sets levelActive early; other tabs load
                        // levelIndex tab - 1.
                        if (selectedLevel == 0) {
                            levelActive = true;
                            MapScreen.levelIndex = 6;
                        } else {
                            MapScreen.levelIndex = selectedLevel - 1;
                        }
                        setScreen((byte) 11);
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Right moves only up to tab savedProgress + 1: -1 allows only the
                        // tutorial, and 2 allows tabs 0 to 3. Changing tab resets the description
                        // page.
                        if (selectedLevel < savedProgress + 1) {
                            stepCounter = 0;
                            selectedLevel++;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (selectedLevel > 0) {
                            stepCounter = 0;
                            selectedLevel--;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (++stepCounter >= pageCount) {
                            stepCounter = pageCount - 1;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (stepCounter > 0) {
                            stepCounter--;
                        }
                }
                break;
            case 13:
                switch (keyCode) {
                    case -7:
                        setScreen(prevScreenId);
                        break;
                    case -6:
                        // Confirming quit shuts down the MIDlet and clears its static instance.
                        GameMIDlet.instance.destroyApp(true);
                        GameMIDlet.instance.notifyDestroyed();
                        GameMIDlet.instance = null;
                        break keyDispatch;
                }
                break;
            case 15:
                {
                    // Restores the interrupted screen directly, keeping its counters. Play and
                    // screen 9 instead open the pause menu, whose prevScreenId becomes the
                    // restored screen.
                    screenId = savedScreenId;
                    switch (savedScreenId) {
                        case 7:
                        case 9:
                            setScreen((byte) 3);
                    }
                    hidden = false;
                    break;
                }
            case 16:
                if (animStep > 74) {
                    setScreen((byte) 2);
                }
                break;
        }
    }

    /**
     * Only play cares about key releases; they go straight to GameLevel.
     */
    public final void keyReleased(int keyCode) {
        switch (screenId) {
            case 7:
                gameState.onKeyReleased(keyCode);
                break;
        }
    }

    /**
     * Stores savedProgress as one big-endian int. Record 1 is overwritten if any record exists;
     * otherwise the record is added, and MIDP gives the first record of a store id 1. The store is
     * closed in finally, and errors are printed and then dropped.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(savedProgress);
            byte[] data = out.toByteArray();
            out.close();
            dos.close();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ignored) {
            ignored.printStackTrace();
            System.out.println("record store write error ");
        } catch (IOException ignored) {
            ignored.printStackTrace();
            System.out.println("io error");
        }
    }

    /**
     * Reads the int in record 1 into savedProgress and levelIndex; an empty store sets both to -1,
     * leaving only the tutorial unlocked. Runs at loading step 12, before screen 10 derives its
     * default tab from levelIndex.
     */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] records = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(records);
                DataInputStream dis = new DataInputStream(bais);
                int progress = dis.readInt();
                savedProgress = progress;
                MapScreen.levelIndex = progress;
                bais.close();
                dis.close();
            } else {
                MapScreen.levelIndex = -1;
                savedProgress = -1;
            }
            store.closeRecordStore();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("io read error ");
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("record store read error ");
        }
    }

    public final void showNotify() {
        SoundPlayer.stop();
    }

    /**
     * Sound stops and screen 15 takes over. savedScreenId is captured only on the first hide, so
     * repeated hides keep the real screen.
     */
    public final void hideNotify() {
        SoundPlayer.stop();
        if (!hidden) {
            savedScreenId = screenId;
        }
        hidden = true;
        screenId = 15;
    }

    /**
     * Draws the tip in a 122 x 32 black box offset from the view origin. It shows one 5-character
     * row per page, centred at left + 61 (the box centre); stepCounter picks the row, and the
     * arrows sit just under the box.
     */
    private void drawTutorial() {
        int top = GameLevel.viewY - 34;
        int left = GameLevel.viewX + 52;
        int y = top + 1;
        DrawQueue.addRect((byte) 1, left, y, 122, 32, true, 20, 0, 100);
        int i = 0;
        String tip = tutorialText[stageIndex];
        String[] lines = new String[tip.length() / 5 + 3];
        int to;
        do {
            int from = i * 5;
            to = Math.min((i + 1) * 5, tip.length());
            lines[i] = tip.substring(from, to);
            i++;
        } while (to < tip.length());
        pageCount = drawTextPage(lines, i, textX, left + 61, y, 1, 0xffff00, y + 32 + 1, 100, stepCounter, false);
    }

    private static final String recordStoreName = "gameHellSeaFif";
    /**
     * -1 when nothing is saved; otherwise tabs up to savedProgress + 1 are unlocked.
     */
    static int savedProgress;
}
