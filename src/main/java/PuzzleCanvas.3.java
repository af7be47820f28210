import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * This is a full-screen Nokia canvas, so the soft keys arrive as key codes -6, -7 and -5 and the
 * arrows as -1 to -4. Digit keys use their character codes: 50 for '2', 52 for '4', 53 for '5', 54
 * for '6' and 56 for '8', with 35 for '#' and 42 for '*'. One thread both updates and paints.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {
    private boolean paused;
    private byte state;
    private int frameCount;
    private int counter;
    private int counter2 = 0;
    private Image buffer;
    private Random random;
    private final int charHeight = font.getHeight();
    /**
     * This is measured on a full-width CJK glyph.
     */
    private final int charWidth = font.charWidth('口');

    private final short cellSize;
    private final short cellHeight;
    private Image[][] images;
    private String[] texts;
    private int animCounter;
    private byte soundType;
    private int enemy1X;
    private int cursorRow;
    private int cursorCol;
    private int cursorY2;
    private int enemy3X;
    private int bottomGap;
    private int gold;
    private int hunger;
    private int exp;
    private int attack;
    private int armAngle;
    private int armX;
    private int armY;
    private int cameraY;
    private int dialogX;
    private int dialogY;
    private int menuIndex;
    private int menuScroll;
    private final int boardWidth;
    private final byte[] altStepTable;
    private byte[] activeBoardData;
    private final int baseY;
    private final int[] bonusValues;
    private byte levelCursor;
    private byte shopSlot;
    private boolean loaded;
    private boolean animating;
    private byte battleState;
    private boolean gameOver;
    private boolean animating2;
    private boolean active;
    private boolean aiming;
    private int coinDrop;
    private int encounterRate;
    private int blinkCounter;
    private boolean arrived;
    private byte actionType;
    private byte[] itemTypes;
    private short[] flagTable;
    private short flag;
    private boolean flashing;
    private byte buyResult;
    private byte[] itemIds;
    private byte infoSub2;
    private byte infoIndex;
    private final int boardSize;
    private int scrollRow;
    private byte puzzleMode;
    private final byte[] animData;
    private byte animFrame2;
    private byte armor;
    private final byte[] eventData;
    private final byte[] boardDims;
    private byte[][] board;
    private byte currentPiece;
    private byte cursorX;
    private byte cursorY3;
    private byte ending;
    private int movesLeft;
    private int elapsedTicks;
    private boolean invincible;
    private final short[] healthMax;
    private int hintTime;
    private int hintCount;
    private final short[] bonusIds;
    private int score;
    private byte chestIndex;
    private boolean chestOpened;
    private int hintTimer;
    private boolean poisoned;
    private int mapMenuIndex;
    private int mapMenuScroll;
    private final byte[] mapMenuItems;
    private int puzzleMenuIndex;
    private int puzzleMenuScroll;
    private final byte[] levelOrder;
    private String message;
    private int delayTimer;
    private boolean dragging;
    private byte music;
    private byte[] achievements;
    private byte bitCount;
    private boolean cleared;
    private byte ratingLevel;
    private boolean bonusUnlocked;
    private byte lastMusic;
    private byte pendingMusic;
    private boolean bonusActive;
    private byte eventState;
    private boolean eventRunning;
    private int keyCode;
    private byte animStep;
    private int itemCount;
    private int linesPerPage;
    private int elapsedTicks2;
    private int popupLimit;
    private int popupTimer;
    private int dialogSpeed;
    private int popupPhase;
    private int sceneX;
    private int frameIndex;
    private int animTick;
    private int pixelCount;
    private final byte[] columnWidths;
    private int gapWidth;
    private int boardOffsetX;
    private int[] colorIndex;
    private boolean colorsReady;
    private final byte[] animationFrames;

    // Main loop: updates the current state, repaints and waits out the rest of a 100 ms frame.
    public final void run() {
        try {
            long time = System.currentTimeMillis();
            // The loop runs only while paused is true. Once it is false, the thread falls through
            // to the shutdown below.
            while (paused) {
                time = System.currentTimeMillis();
                switch (state) {
                    case 1:
                        // The splash ignores keys for the first 10 frames (1 s). Soft key -6 sets
                        // eventRunning and plays a sound; -7 clears it. Once counter is 1, another
                        // 30 frames pass before loading starts.
                        if (counter == 0 && counter2 > 10) {
                            switch (keyCode) {
                                case -7:
                                    eventRunning = false;
                                    counter++;
                                    counter2 = 0;
                                    break;
                                case -6:
                                    counter++;
                                    counter2 = 0;
                                    eventRunning = true;
                                    playSound(7, 1);
                                    break;
                                default:
                                    break;
                            }
                        } else if (counter == 1 && counter2 > 30) {
                            counter2 = 0;
                            state = 2;
                        }
                        counter2++;
                        break;
                    case 2:
                        // The loading bar is set to 0, 50 and 100 between the image groups loaded.
                        updateLoading(0);
                        loadImages(15);
                        loadImages(21);
                        updateLoading(50);
                        loadImages(1);
                        updateLoading(100);
                        // Both branches go to title screen 4. Only the eventRunning branch starts
                        // music 0.
                        if (eventRunning) {
                            setLayoutDefaults();
                            soundType = 1;
                            eventRunning = true;
                            playSound(0, -1);
                            prepareBoardData();
                            pushByte((byte) 4);
                        } else {
                            eventRunning = false;
                            setLayoutDefaults();
                            soundType = 1;
                            prepareBoardData();
                            pushByte((byte) 4);
                        }
                        break;
                    case 3:
                        switch (keyCode) {
                            case -7:
                                eventRunning = false;
                                setLayoutDefaults();
                                soundType = 1;
                                prepareBoardData();
                                pushByte((byte) 4);
                                break;
                            case -5:
                            case -6:
                            case 53:
                                setLayoutDefaults();
                                soundType = 1;
                                eventRunning = true;
                                playSound(0, -1);
                                prepareBoardData();
                                pushByte((byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (soundType) {
                            case 1:
                                // slide the pieces into place
                                if (gold < 5) {
                                    gold += 10;
                                } else {
                                    gold = 5;
                                }
                                if (hunger > 70) {
                                    hunger -= 7;
                                } else {
                                    hunger = 70;
                                }
                                if (exp > 105) {
                                    exp -= 10;
                                } else {
                                    exp = 105;
                                }
                                if (attack > 120) {
                                    attack -= 7;
                                } else {
                                    attack = 120;
                                }
                                if (enemy1X < 20) {
                                    enemy1X += 40;
                                } else {
                                    enemy1X = 20;
                                }
                                if (cursorRow < 60) {
                                    cursorRow += 10;
                                } else {
                                    cursorRow = 60;
                                }
                                if (cursorCol > 95) {
                                    cursorCol = cursorCol;
                                } else {
                                    cursorCol = 95;
                                }
                                if (cursorY2 > 105) {
                                    cursorY2 = cursorY2;
                                } else {
                                    cursorY2 = 105;
                                }
                                if (enemy3X > 125) {
                                    enemy3X -= 40;
                                } else {
                                    enemy3X = 125;
                                }
                                if (bottomGap < 100) {
                                    bottomGap += 10;
                                } else {
                                    bottomGap = 100;
                                }
                                boolean completed = true;
                                completed &= gold >= 5;
                                completed &= hunger <= 70;
                                completed &= exp <= 105;
                                completed &= attack <= 120;
                                completed &= enemy1X >= 20;
                                completed &= cursorRow >= 60;
                                completed &= cursorCol >= 95;
                                completed &= cursorY2 >= 105;
                                completed &= enemy3X <= 125;
                                completed &= bottomGap >= 100;
                                // The second phase's positions are set once here, all on the far
                                // side of their targets.
                                if (completed) {
                                    armAngle = 0;
                                    armX = 291;
                                    armY = 110;
                                    cameraY = 50;
                                    dialogX = 290;
                                    dialogY = 296;
                                    soundType = 2;
                                }
                                break;
                            case 2:
                                // Opposite 3-pixel steps on alternate frames shake enemy1X and
                                // enemy3X with no net drift.
                                if ((frameCount & 1) == 0) {
                                    enemy1X -= 3;
                                    enemy3X += 3;
                                } else {
                                    enemy1X += 3;
                                    enemy3X -= 3;
                                }
                                if (armAngle < 30) {
                                    armAngle += 10;
                                } else {
                                    armAngle = 30;
                                }
                                if (armX > 171) {
                                    armX -= 40;
                                } else {
                                    armX = 171;
                                }
                                if (armY < 140) {
                                    armY += 10;
                                } else {
                                    armY = 140;
                                }
                                if (cameraY > 20) {
                                    cameraY -= 10;
                                } else {
                                    cameraY = 20;
                                }
                                if (dialogX > 110) {
                                    dialogX -= 60;
                                } else {
                                    dialogX = 110;
                                }
                                if (dialogY > 176) {
                                    dialogY -= 40;
                                } else {
                                    dialogY = 176;
                                }
                                boolean partDone = true;
                                partDone &= armAngle >= 30;
                                partDone &= armX <= 171;
                                partDone &= armY >= 140;
                                partDone &= cameraY <= 20;
                                partDone &= dialogX <= 110;
                                partDone &= dialogY <= 176;
                                if (partDone) {
                                    soundType = 3;
                                }
                                break;
                            case 3:
                                // idle wobble while the menu is shown
                                switch (frameCount & 3) {
                                    case 0:
                                        armAngle++;
                                        cameraY++;
                                        break;
                                    case 1:
                                        armX++;
                                        armY--;
                                        break;
                                    case 2:
                                        armAngle--;
                                        cameraY--;
                                        break;
                                    case 3:
                                        armX--;
                                        armY++;
                                        break;
                                }
                                switch (keyCode) {
                                    case -5:
                                    case -6:
                                    case 53:
                                        loadImages(17);
                                        // The action comes from activeBoardData[menuIndex], not
                                        // from the menu position, so entries can be reordered or
                                        // left out.
                                        switch (activeBoardData[menuIndex]) {
                                            case 0:
                                                unloadImages(15);
                                                unloadImages(15);
                                                resetPuzzle();
                                                playSound(1, -1);
                                                clearItemSlots();
                                                // A new game clears progress and writes records 0, 1
                                                // and 2 in that order before the opening text from
                                                // strings block 88.
                                                saveRecord(0);
                                                bitCount = 0;
                                                ratingLevel = 0;
                                                bonusUnlocked = false;
                                                lastMusic = 0;
                                                pendingMusic = 0;
                                                bonusActive = false;
                                                clearAchievements();
                                                saveRecord(1);
                                                active = true;
                                                score = 0;
                                                armor = 0;
                                                battleState = 0;
                                                gameOver = false;
                                                cleared = false;
                                                saveRecord(2);
                                                loadFrameImage(16, 0);
                                                active = true;
                                                animating2 = false;
                                                loadStrings(88);
                                                prepareText();
                                                pushByte((byte) 13);
                                                break;
                                            case 1:
                                                unloadImages(15);
                                                playSound(1, -1);
                                                active = false;
                                                // A stored level beyond the last one in eventData
                                                // restarts at level 0.
                                                if (battleState > eventData[eventData.length - 1]) {
                                                    battleState = 0;
                                                }
                                                unloadImages(15);
                                                startIntro();
                                                pushByte((byte) 14);
                                                break;
                                            case 2:
                                                unloadImages(15);
                                                clearDialog();
                                                beginFight();
                                                pushByte((byte) 5);
                                                break;
                                            case 3:
                                                unloadImages(15);
                                                clearDialog();
                                                beginRest();
                                                pushByte((byte) 6);
                                                break;
                                            case 4:
                                                unloadImages(15);
                                                clearDialog();
                                                beginCraft();
                                                pushByte((byte) 7);
                                                break;
                                            case 5:
                                                unloadImages(15);
                                                clearDialog();
                                                beginCraft();
                                                pushByte((byte) 23);
                                                break;
                                            case 6:
                                                pushByte((byte) 8);
                                                break;
                                        }
                                        break;
                                    case -4:
                                    case -2:
                                    case 54:
                                    case 56:
                                        menuIndex++;
                                        // Moving down past the last entry wraps to the top, and
                                        // moving up past the first wraps to the bottom.
                                        if (menuIndex > activeBoardData.length - 1) {
                                            menuIndex = 0;
                                            menuScroll = 0;
                                            break;
                                        } else if (menuIndex > 0) {
                                            menuScroll++;
                                            if (menuScroll > activeBoardData.length - 1) {
                                                menuScroll = activeBoardData.length - 1;
                                            }
                                        }
                                        break;
                                    case -3:
                                    case -1:
                                    case 50:
                                    case 52:
                                        menuIndex--;
                                        if (menuIndex < 0) {
                                            menuIndex = activeBoardData.length - 1;
                                            menuScroll = activeBoardData.length - 1;
                                            break;
                                        } else if (menuIndex < activeBoardData.length - 1) {
                                            menuScroll--;
                                            if (menuScroll < 0) {
                                                menuScroll = 0;
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (keyCode) {
                            case -7:
                                elapsedTicks2 = 0;
                                popByte();
                                if (state == 4) {
                                    prepareBoardData();
                                    playSound(0, -1);
                                }
                                break;
                            case -2:
                            case 56:
                                if (eventState < achievements.length - 1) {
                                    eventState++;
                                    // eventState is the selected row and elapsedTicks2 the first
                                    // of 5 visible rows. For example, selecting row 5 while the
                                    // top is 0 moves the top to 1.
                                    if (eventState >= elapsedTicks2 + 5) {
                                        elapsedTicks2++;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                if (eventState > 0) {
                                    eventState--;
                                    if (eventState < elapsedTicks2) {
                                        elapsedTicks2--;
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (keyCode) {
                            case -3:
                            case 52:
                                // Left and right both flip eventRunning, which states 2 and 24
                                // test before starting music.
                                eventRunning = !eventRunning;
                                break;
                            case -4:
                            case 54:
                                eventRunning = !eventRunning;
                                break;
                            case -5:
                            case -7:
                            case 53:
                                popByte();
                                if (state == 4) {
                                    prepareBoardData();
                                    playSound(0, -1);
                                }
                                break;
                        }
                        break;
                    case 7:
                    case 23:
                        switch (keyCode) {
                            case -3:
                            case -1:
                            case 50:
                            case 52:
                                if (elapsedTicks2 > 0) {
                                    // Pages move by linesPerPage. Moving forward is refused once a
                                    // page would start past itemCount - linesPerPage.
                                    elapsedTicks2 -= linesPerPage;
                                }
                                break;
                            case -4:
                            case -2:
                            case 54:
                            case 56:
                                if (elapsedTicks2 < itemCount - linesPerPage) {
                                    elapsedTicks2 += linesPerPage;
                                }
                                break;
                            case -7:
                                elapsedTicks2 = 0;
                                popByte();
                                if (state == 4) {
                                    prepareBoardData();
                                    playSound(0, -1);
                                }
                                break;
                        }
                        break;
                    case 8:
                        playIntro();
                        break;
                    case 9:
                        playIntro();
                        if (++counter2 <= 0) {
                            int idx = counter2;
                            if (!colorsReady) {
                                loadImages(0);
                                int totalWidth = columnWidths[0] + columnWidths[1] + columnWidths[2];
                                // Shift binds looser than minus, so this is (320 - totalWidth) >>
                                // 2. For example, widths 60, 80 and 100 give total 240, then 80 >>
                                // 2 = 20, capped to a gap of 15. offsetX is then (320 - 240 - 30)
                                // >> 1 = 25, and the centres come out at 55, 100 and 195.
                                gapWidth = Math.min(15, Math.abs(320 - totalWidth >> 2));
                                int offsetX = (320 - totalWidth - (gapWidth << 1)) >> 1;
                                colorIndex[0] = offsetX + (columnWidths[0] >> 1);
                                colorIndex[1] = offsetX + columnWidths[0] + gapWidth;
                                colorIndex[2] = colorIndex[1] + columnWidths[1] + gapWidth;
                                // This centres image 7 of group 0 across 240 pixels.
                                boardOffsetX = (240 - images[0][7].getWidth()) >> 1;
                                colorsReady = true;
                            }
                            updateEntryMotion();
                            if (idx < 18) {
                                switch (idx) {
                                    case 1:
                                        playSound(6, 1);
                                        addEntry(images[0][1], 120, 0, 1, 12, 4, 120, colorIndex[0], 0, -1);
                                        break;
                                    case 5:
                                        removeEntry(0);
                                        addEntry(images[0][0], 120, colorIndex[0], 2, 12, 4, 4, 0, 0, -1);
                                        break;
                                    case 8:
                                        addEntry(images[0][5], 120, colorIndex[0] + 2, 0, 12, 0, 0, 0, 0, 0);
                                        addEntry(images[0][2], 90, colorIndex[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][3], 120, colorIndex[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][4], 150, colorIndex[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][6], 15, colorIndex[1], 1, 12, 3, boardOffsetX, colorIndex[2], 0, -1);
                                        break;
                                    case 10:
                                        removeEntry(5);
                                        addEntry(null, boardOffsetX, colorIndex[2], 3, 0, 0, 0, 0, 0, -1);
                                        updateEntry(5, 4, 0, 1, 2, 0);
                                        break;
                                    case 14:
                                        updateEntry(5, 3, 0, 3, boardOffsetX - 8, colorIndex[2]);
                                        updateEntry(6, 3, 0, 3, boardOffsetX + animationFrames[2] - 4, colorIndex[2]);
                                        break;
                                    case 15:
                                        updateEntry(7, 3, 0, 2, boardOffsetX + animationFrames[4] - 2, colorIndex[2]);
                                        break;
                                    case 17:
                                        updateEntry(5, 3, 0, 3, boardOffsetX, colorIndex[2]);
                                        updateEntry(6, 3, 0, 3, boardOffsetX + animationFrames[2], colorIndex[2]);
                                        updateEntry(7, 3, 0, 2, boardOffsetX + animationFrames[4], colorIndex[2]);
                                        break;
                                }
                                if (idx >= 10 && idx < 13) {
                                    int wordOffset = idx - 9;
                                    addEntry(null, 240, colorIndex[2], 3, 0, 4, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], wordOffset, -1);
                                } else if (idx >= 14 && idx <= 17) {
                                    int wordOffset = idx - 10;
                                    addEntry(null, boardOffsetX + animationFrames[wordOffset << 1], 320, 3, 0, 4, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], wordOffset, -1);
                                } else if (idx >= 25 && idx <= 31) {
                                    int wordOffset = ((idx - 25) << 1) + 8;
                                    addEntry(null, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], 3, 0, 0, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], wordOffset, -1);
                                    if (idx < 31) {
                                        wordOffset++;
                                        addEntry(null, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], 3, 0, 0, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], wordOffset, -1);
                                    }
                                }
                            } else {
                                if (idx >= 18 && idx < 31) {
                                    int wordOffset = idx - 10;
                                    addEntry(null, boardOffsetX + animationFrames[wordOffset << 1], 320, 3, 0, 4, boardOffsetX + animationFrames[wordOffset << 1], colorIndex[2], wordOffset, -1);
                                }
                                switch (idx) {
                                    case 50:
                                        updateEntry(2, 2, 4, 4, 4, 1);
                                        break;
                                    case 51:
                                        updateEntry(3, 2, 4, 4, 4, 1);
                                        break;
                                    case 52:
                                        updateEntry(4, 2, 4, 4, 4, 1);
                                        break;
                                    case 58:
                                        updateEntry(0, 1, 0, 1, 1000, 1000);
                                        updateEntry(1, 2, 4, 4, 4, 1);
                                        break;
                                    case 63:
                                        updateEntry(15, 3, 0, 4, -10, colorIndex[2]);
                                        break;
                                }
                                if (idx > 52 && idx < 63) {
                                    int charIdx = idx - 52;
                                    updateEntry(charIdx + 4, 3, 0, 4, -10, colorIndex[2]);
                                    updateEntry(26 - charIdx, 3, 0, 4, 240, colorIndex[2]);
                                }
                            }
                            break;
                        }
                        pushByte((byte) 22);
                        loadTitleImages();
                        break;
                    case 10:
                        if (puzzleMode == 0) {
                            // place the numbered pieces one by one
                            if (poisoned) {
                                if (keyCode != 0) {
                                    poisoned = false;
                                    setScreen(0, true);
                                }
                            } else if (chestOpened) {
                                // While chestOpened is set, hintTimer counts down once per frame
                                // from 10. At 0 the hint closes and the countdown resumes.
                                if (hintTimer <= 0) {
                                    chestOpened = false;
                                    invincible = false;
                                } else {
                                    hintTimer--;
                                }
                            } else {
                                // movesLeft and elapsedTicks count frames, so at 100 ms per frame
                                // ten ticks make one second. Both stand still while invincible is
                                // set, as on the search screen, the '#' screen and the item
                                // screen.
                                if (!invincible) {
                                    movesLeft--;
                                    elapsedTicks++;
                                }
                                // Time-out is tested only when bit 0x02 of ending is set and the
                                // level has a limit, meaning its healthMax entry is not -1.
                                if ((ending & 0x02) != 0 && healthMax[animFrame2 >> 1] != -1 && isMovesExhausted()) {
                                    clearMarks();
                                    pushByte((byte) 12);
                                } else {
                                    switch (keyCode) {
                                        case -7:
                                            invincible = true;
                                            startSearch();
                                            pushByte((byte) 16);
                                            break;
                                        case -6:
                                        case -5:
                                        case 53: {
                                            // Piece n belongs at row (n - 1) / columns and column
                                            // (n - 1) % columns. For example, with 4 columns the
                                            // cell at row 1, column 2 expects piece 1 * 4 + 2 + 1
                                            // = 7.
                                            boolean pieceLocked = currentPiece == cursorX * boardDims[animFrame2 + 1] + cursorY3 + 1;
                                            if (pieceLocked) {
                                                board[cursorX][cursorY3] = currentPiece;
                                                // every cell must hold 1, 2, 3, ... in reading order
                                                boolean allCorrect = true;
                                                int count = 1;
                                                for (int i = 0; i < board.length; i++) {
                                                    for (int j = 0; j < board[i].length; j++) {
                                                        if (board[i][j] != count) {
                                                            allCorrect = false;
                                                            break;
                                                        }
                                                        count++;
                                                    }
                                                    if (!allCorrect) break;
                                                }
                                                if (allCorrect) {
                                                    onSolved();
                                                    pushByte((byte) 11);
                                                } else {
                                                    nextPiece();
                                                }
                                            } else {
                                                // A wrong cell costs one hintTime and adds one to
                                                // hintCount. It also sends the cursor back to the
                                                // bottom-right cell.
                                                hintTime--;
                                                hintCount++;
                                                cursorX = (byte) (boardDims[animFrame2] - 1);
                                                cursorY3 = (byte) (boardDims[animFrame2 + 1] - 1);
                                            }
                                            // The state != 11 test skips the limit check when this
                                            // placement has just solved the board and pushed
                                            // screen 11.
                                            if (state != 11 && (ending & 0x01) != 0 && bonusIds[animFrame2 >> 1] != -1
                                                    && isHintExpired()) {
                                                clearMarks();
                                                pushByte((byte) 12);
                                            }
                                            break;
                                        }
                                        // cursorX indexes the first board dimension (rows, moved
                                        // by up/down), and cursorY3 the second (columns, moved by
                                        // left/right). Both are clamped to the level's boardDims.
                                        case -4:
                                        case 54:
                                            if (cursorY3 < boardDims[animFrame2 + 1] - 1) {
                                                cursorY3++;
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            if (cursorY3 > 0) {
                                                cursorY3--;
                                            }
                                            break;
                                        case -2:
                                        case 56:
                                            if (cursorX < boardDims[animFrame2] - 1) {
                                                cursorX++;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (cursorX > 0) {
                                                cursorX--;
                                            }
                                            break;
                                        case 35:
                                            invincible = true;
                                            // '#' sets invincible first, so the countdown stops on
                                            // either path. With no chestIndex left, it shows a
                                            // 10-frame hint in place through chestOpened.
                                            // Otherwise it spends one chestIndex and opens screen
                                            // 19, whose any-key exit clears invincible.
                                            if (puzzleMode == 0 && chestIndex <= 0) {
                                                hintTimer = 10;
                                                chestOpened = true;
                                                break;
                                            }
                                            chestIndex--;
                                            pushByte((byte) 19);
                                            break;
                                        case 42:
                                            unloadImages(2);
                                            unloadImages(4 + (animFrame2 >> 1));
                                            initInventory();
                                            actionType = 2;
                                            pushByte((byte) 18);
                                            break;
                                    }
                                }
                            }
                        } else {
                            // sliding puzzle
                            if (poisoned) {
                                if (keyCode != 0) {
                                    poisoned = false;
                                    setScreen(0, true);
                                }
                            } else {
                                if (!invincible) {
                                    movesLeft--;
                                    elapsedTicks++;
                                }
                                if ((ending & 0x02) != 0 && healthMax[animFrame2 >> 1] != -1 && isMovesExhausted()) {
                                    clearMarks();
                                    pushByte((byte) 12);
                                } else {
                                    switch (keyCode) {
                                        case -7:
                                            startSearch();
                                            pushByte((byte) 16);
                                            break;
                                        // The cursor always sits on the blank. A direction key
                                        // pulls the neighbouring tile on the opposite side into
                                        // the blank, so the tile travels in the key's direction.
                                        // Right (-4 or 6) takes the tile at column cursorY3 - 1.
                                        case -4:
                                        case 54:
                                            if (cursorY3 > 0) {
                                                swapTiles(cursorX, cursorY3, cursorX, cursorY3 - 1);
                                                cursorY3--;
                                                hintTime--;
                                                hintCount++;
                                                checkSolved();
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            if (cursorY3 < boardDims[animFrame2 + 1] - 1) {
                                                swapTiles(cursorX, cursorY3, cursorX, cursorY3 + 1);
                                                cursorY3++;
                                                hintTime--;
                                                hintCount++;
                                                checkSolved();
                                            }
                                            break;
                                        case -2:
                                        case 56:
                                            if (cursorX > 0) {
                                                swapTiles(cursorX, cursorY3, cursorX - 1, cursorY3);
                                                cursorX--;
                                                hintTime--;
                                                hintCount++;
                                                checkSolved();
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (cursorX < boardDims[animFrame2] - 1) {
                                                swapTiles(cursorX, cursorY3, cursorX + 1, cursorY3);
                                                cursorX++;
                                                hintTime--;
                                                hintCount++;
                                                checkSolved();
                                            }
                                            break;
                                        case 35:
                                            chestIndex--;
                                            pushByte((byte) 19);
                                            break;
                                        case 42:
                                            unloadImages(2);
                                            unloadImages(4 + (animFrame2 >> 1));
                                            initInventory();
                                            actionType = 2;
                                            pushByte((byte) 18);
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    case 11:
                        // puzzle solved: reward, rating and result text
                        score += ((animFrame2 >> 1) + 1) * 10;
                        bitCount++;
                        pendingMusic = 0;
                        // Grades are tried best first. The first pair that isPieceAllowed accepts
                        // sets music from 0 (S) to 3 (C).
                        if (isPieceAllowed(0, 1)) {
                            music = 0;
                        } else if (isPieceAllowed(2, 3)) {
                            music = 1;
                        } else if (isPieceAllowed(4, 5)) {
                            music = 2;
                        } else {
                            music = 3;
                        }
                        // ratingLevel counts consecutive S grades and falls to 0 on any other
                        // grade.
                        if (music == 0) {
                            ratingLevel++;
                        } else {
                            ratingLevel = 0;
                        }
                        checkAchievement(0);
                        checkAchievement(1);
                        checkAchievement(2);
                        checkAchievement(19);
                        checkAchievement(3);
                        checkAchievement(4);
                        checkAchievement(6);
                        checkAchievement(7);
                        checkAchievement(8);
                        checkAchievement(9);
                        checkAchievement(10);
                        checkAchievement(11);
                        checkAchievement(12);
                        checkAchievement(13);
                        checkAchievement(14);
                        // message is rebuilt from five lines. A limit of -1 leaves its line empty.
                        message = "";
                        for (int i = 0; i < 5; i++) {
                            String line = "";
                            switch (i) {
                                case 0:
                                    if (healthMax[animFrame2 >> 1] == -1) {
                                        line = "";
                                        break;
                                    }
                                    // elapsedTicks / 10 turns frames into whole seconds, so 257
                                    // frames show 25.
                                    line = new StringBuffer().append(texts[36]).append(elapsedTicks / 10).append(" ").append(texts[42]).append("\n").toString();
                                    break;
                                case 1:
                                    if (bonusIds[animFrame2 >> 1] == -1) {
                                        line = "";
                                        break;
                                    }
                                    // animData gives the level's mode. Mode 0 shows the hintTime
                                    // left; other modes show the moves used (hintCount).
                                    if (animData[animFrame2 >> 1] == 0) {
                                        line = new StringBuffer().append(texts[41]).append(hintTime).append("\n").toString();
                                        break;
                                    }
                                    line = new StringBuffer().append(texts[37]).append(hintCount).append(" ").append(texts[43]).append("\n").toString();
                                    break;
                                case 2:
                                    switch (music) {
                                        case 0:
                                            line = new StringBuffer().append(texts[38]).append("S").append("\n").toString();
                                            break;
                                        case 1:
                                            line = new StringBuffer().append(texts[38]).append("A").append("\n").toString();
                                            break;
                                        case 2:
                                            line = new StringBuffer().append(texts[38]).append("B").append("\n").toString();
                                            break;
                                        case 3:
                                            line = new StringBuffer().append(texts[38]).append("C").append("\n").toString();
                                            break;
                                    }
                                    break;
                                case 3:
                                    line = new StringBuffer().append(texts[39]).append(((animFrame2 >> 1) + 1) * 10).append(" ").append("G").append("\n").toString();
                                    break;
                                case 4:
                                    String bonusList = texts[40];
                                    for (int k = 0; k < achievements.length; k++) {
                                        if (achievements[k] == 2) {
                                            // Achievement k's name is texts[70 + 2k], so k = 3
                                            // uses texts[76]. Only entries equal to 2 are listed.
                                            bonusList = new StringBuffer().append(bonusList).append(texts[70 + (k << 1)]).append("  ").toString();
                                        }
                                    }
                                    line = new StringBuffer().append(bonusList).append("\n").toString();
                                    break;
                            }
                            message = new StringBuffer().append(message).append(line).toString();
                        }
                        resetSprites();
                        setScreen(1, false);
                        break;
                    case 12:
                        active = false;
                        // battleState records the failed level id, so the map walk starts from
                        // there.
                        battleState = animFrame2;
                        // dragging makes setScreen(2, true) run only once on entering this state.
                        if (!dragging) {
                            dragging = true;
                            setScreen(2, true);
                        }
                        // The countdown ends on the frame after delayTimer drops below 0. Starting
                        // from 20 that takes 22 frames, about 2.2 s. The timer is set back to 20
                        // for the next time.
                        if (delayTimer >= 0) {
                            delayTimer--;
                            break;
                        } else {
                            delayTimer = 20;
                            playSound(1, -1);
                            resetPuzzle();
                            startIntro();
                            animStep = 0;
                            pushByte((byte) 14);
                        }
                        break;
                    case 13:
                        switch (keyCode) {
                            case -7:
                                bonusActive = true;
                                checkAchievement(20);
                                animating = false;
                                elapsedTicks2 = 0;
                                unloadImages(16);
                                startIntro();
                                pushByte((byte) 14);
                                break;
                        }
                        updateText();
                        if (animating2) {
                            animating = false;
                            elapsedTicks2 = 0;
                            unloadImages(16);
                            startIntro();
                            pushByte((byte) 14);
                        }
                        break;
                    case 14:
                        if (active) {
                            if (animating) {
                                updateText();
                                if (animating2) {
                                    animating = false;
                                    leaveMap();
                                    unloadImages(16);
                                    prepareBoardData();
                                    pushByte((byte) 4);
                                }
                            } else if (animating2) {
                                if (!arrived) {
                                    if (battleState == 0) {
                                        setMoveTarget(bonusValues[0], bonusValues[1] - 20, bonusValues[0], bonusValues[1] - 20);
                                        updateMotion();
                                    } else {
                                        // bonusValues holds x, y pairs indexed by even level id.
                                        // The walk runs from the previous level's point to the
                                        // current one and ends 20 pixels above it. Level 0 has no
                                        // predecessor, so its start and end are the same point.
                                        setMoveTarget(bonusValues[battleState - 2], bonusValues[battleState - 1], bonusValues[battleState], bonusValues[battleState + 1] - 20);
                                        updateMotion();
                                    }
                                } else {
                                    // On arrival, control passes to the map cursor (active
                                    // cleared), and arrived is reset for the next walk.
                                    active = false;
                                    coinDrop = 0;
                                    aiming = true;
                                    arrived = false;
                                }
                            } else {
                                updateText();
                                // Reaching level 20's point loads text block 99. animating then
                                // makes the end of that text leave the map for screen 4.
                                if (animating2 && battleState == 20) {
                                    animating2 = false;
                                    loadStrings(99);
                                    prepareText();
                                    if (images[16] == null) {
                                        loadImages(16);
                                    }
                                    animating = true;
                                }
                            }
                        } else {
                            // loaded is set when a locked level is chosen. The next key clears it,
                            // and if that key is a select key it is swallowed so it does not
                            // choose again.
                            if (keyCode != 0 && loaded) {
                                loaded = false;
                                if (keyCode == -5 || keyCode == 53) {
                                    break;
                                }
                            }
                            switch (keyCode) {
                                case -7:
                                    clearDialog();
                                    mapMenuIndex = 0;
                                    mapMenuScroll = 0;
                                    pushByte((byte) 15);
                                    break;
                                case 42:
                                    initInventory();
                                    actionType = 0;
                                    pushByte((byte) 18);
                                    break;
                                case -5:
                                case -6:
                                case 53:
                                    // The shop slot opens the shop with actionType 1. Levels above
                                    // armor are locked.
                                    if (levelCursor == shopSlot) {
                                        unloadImages(14);
                                        initInventory();
                                        actionType = 1;
                                        pushByte((byte) 18);
                                    } else if (levelCursor <= armor) {
                                        // start the selected level
                                        animFrame2 = levelCursor;
                                        puzzleMode = animData[animFrame2 >> 1];
                                        leaveMap();
                                        playSound(2, -1);
                                        board = null;
                                        currentPiece = 0;
                                        // The level's limits seed hintTime and movesLeft. An entry
                                        // of -1 means no limit and turns off the matching failure
                                        // check.
                                        hintTime = bonusIds[animFrame2 >> 1];
                                        hintCount = 0;
                                        movesLeft = healthMax[animFrame2 >> 1];
                                        elapsedTicks = 0;
                                        invincible = false;
                                        puzzleMode = animData[animFrame2 >> 1];
                                        if (images[2] == null) {
                                            loadImages(2);
                                        }
                                        if (images[3] == null) {
                                            loadImages(3);
                                        }
                                        if (images[4 + (animFrame2 >> 1)] == null) {
                                            loadImages(4 + (animFrame2 >> 1));
                                        }
                                        if (puzzleMode == 0) {
                                            if (board == null) {
                                                // In mode 0 every cell starts at 0, meaning empty,
                                                // and nextPiece supplies the first currentPiece to
                                                // place.
                                                board = new byte[boardDims[animFrame2]][boardDims[animFrame2 + 1]];
                                                for (int i = 0; i < board.length; i++) {
                                                    for (int j = 0; j < board[i].length; j++) {
                                                        board[i][j] = 0;
                                                    }
                                                }
                                            }
                                            if (currentPiece == 0) {
                                                nextPiece();
                                            }
                                        } else {
                                            board = null;
                                            board = new byte[boardDims[animFrame2]][boardDims[animFrame2 + 1]];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    // Cells start at -1 and the bottom-right cell holds
                                                    // 0 as the blank. Candidates run from 1 upward, so
                                                    // they never match an unfilled cell.
                                                    board[i][j] = -1;
                                                }
                                            }
                                            board[board.length - 1][board[0].length - 1] = 0;
                                            int randomRange = boardDims[animFrame2] * boardDims[animFrame2 + 1];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    if (i != board.length - 1 || j != board[i].length - 1) {
                                                        int n;
                                                        do {
                                                            // On a 3 x 4 board, randomRange is 12, giving 11
                                                            // numbered tiles. isValueFree rejects values already
                                                            // placed. There are exactly as many values as
                                                            // numbered cells, so a free value always remains and
                                                            // the loop ends.
                                                            n = randomInt(randomRange - 1) + 1;
                                                        } while (!isValueFree(n));
                                                        board[i][j] = (byte) n;
                                                    }
                                                }
                                            }
                                            int[] tmp = new int[board.length * board[0].length];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    // The board is flattened row by row for square
                                                    // boards. The blank, which is placed at the
                                                    // bottom-right, lands in the last slot of tmp, and
                                                    // both loop bounds below leave that slot out.
                                                    tmp[i * board.length + j] = board[i][j];
                                                }
                                            }
                                            // count inversions; an odd count makes the puzzle unsolvable
                                            int even_odd = 0;
                                            for (int i = 0; i < tmp.length - 2; i++) {
                                                int valI = tmp[i];
                                                for (int j = i + 1; j < tmp.length - 1; j++) {
                                                    if (valI > tmp[j]) {
                                                        even_odd = 1 - even_odd;
                                                    }
                                                }
                                            }
                                            boolean isSolvable = even_odd == 0;
                                            if (!isSolvable) {
                                                // Swapping two numbered tiles flips the inversion
                                                // parity, so this single swap turns an odd count
                                                // even. It needs at least two columns. With the
                                                // blank kept at the bottom-right corner, neither
                                                // swapped cell is the blank.
                                                byte tmpByte = board[0][0];
                                                board[0][0] = board[0][1];
                                                board[0][1] = tmpByte;
                                            }
                                            // The cursor starts on the blank at the bottom-right.
                                            cursorX = (byte) (board.length - 1);
                                            cursorY3 = (byte) (board[0].length - 1);
                                            // A shuffle that comes out already solved sets
                                            // bonusUnlocked.
                                            if (isSolved()) {
                                                bonusUnlocked = true;
                                            }
                                            checkAchievement(15);
                                        }
                                        lastMusic = 0;
                                        chestIndex = 5;
                                        chestOpened = false;
                                        // The level opens behind a start screen that state 10
                                        // dismisses on the first key.
                                        poisoned = true;
                                        pushByte((byte) 10);
                                    } else {
                                        loaded = true;
                                    }
                                    break;
                                case -4:
                                case -1:
                                case 50:
                                case 54:
                                    // Forward stepping assumes a level's position in eventData is
                                    // levelCursor >> 1. The last entry in eventData moves on to
                                    // the shop, and the shop wraps to level 0.
                                    if (levelCursor == shopSlot) {
                                        levelCursor = 0;
                                    } else if (levelCursor == eventData[eventData.length - 1]) {
                                        levelCursor = shopSlot;
                                    } else if (levelCursor < eventData[eventData.length - 1]) {
                                        levelCursor = eventData[(levelCursor >> 1) + 1];
                                    }
                                    break;
                                case -3:
                                case -2:
                                case 52:
                                case 56:
                                    if (levelCursor == 0) {
                                        levelCursor = shopSlot;
                                    } else if (levelCursor == shopSlot) {
                                        levelCursor = 18;
                                    } else if (levelCursor > eventData[0]) {
                                        levelCursor = eventData[(levelCursor >> 1) - 1];
                                    }
                                    break;
                            }
                        }
                        break;
                    case 15:
                        switch (keyCode) {
                            case -7:
                                playSound(1, -1);
                                popByte();
                                break;
                            case -2:
                            case 56:
                                mapMenuIndex++;
                                if (mapMenuIndex > mapMenuItems.length - 1) {
                                    mapMenuIndex = 0;
                                    mapMenuScroll = 0;
                                } else if (mapMenuIndex > 2) {
                                    mapMenuScroll++;
                                    // The map menu shows 5 rows. Scrolling starts after the third
                                    // item and stops at length - 5, so the list needs at least 5
                                    // entries for the scroll to stay non-negative.
                                    if (mapMenuScroll > mapMenuItems.length - 5) {
                                        mapMenuScroll = mapMenuItems.length - 5;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                mapMenuIndex--;
                                if (mapMenuIndex < 0) {
                                    mapMenuIndex = mapMenuItems.length - 1;
                                    mapMenuScroll = mapMenuItems.length - 5;
                                } else if (mapMenuIndex < mapMenuItems.length - 1 - 2) {
                                    mapMenuScroll--;
                                    if (mapMenuScroll < 0) {
                                        mapMenuScroll = 0;
                                    }
                                }
                                break;
                            case -5:
                            case -6:
                            case 53:
                                switch (mapMenuItems[mapMenuIndex]) {
                                    case 1:
                                        unloadImages(3);
                                        mapMenuIndex = 0;
                                        mapMenuScroll = 0;
                                        playSound(1, -1);
                                        popByte();
                                        break;
                                    case 2:
                                        beginFight();
                                        pushByte((byte) 5);
                                        break;
                                    case 3:
                                        beginRest();
                                        pushByte((byte) 6);
                                        break;
                                    case 4:
                                        beginCraft();
                                        pushByte((byte) 7);
                                        break;
                                    case 5:
                                        beginCraft();
                                        pushByte((byte) 23);
                                        break;
                                    case 6:
                                        playSound(0, -1);
                                        // Quitting to the title sets gameOver before writing
                                        // records 0, 1 and 2.
                                        gameOver = true;
                                        saveRecord(0);
                                        saveRecord(1);
                                        saveRecord(2);
                                        leaveMap();
                                        prepareBoardData();
                                        animStep = 0;
                                        pushByte((byte) 4);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 16:
                        switch (keyCode) {
                            case -7:
                                invincible = false;
                                playSound(2, -1);
                                puzzleMenuIndex = 0;
                                pushByte((byte) 10);
                                break;
                            case -1:
                            case 50:
                                puzzleMenuIndex--;
                                if (puzzleMenuIndex < 0) {
                                    puzzleMenuIndex = levelOrder.length - 1;
                                    puzzleMenuScroll = levelOrder.length - 4;
                                } else if (puzzleMenuIndex < levelOrder.length - 1 - 2) {
                                    puzzleMenuScroll--;
                                    if (puzzleMenuScroll < 0) {
                                        puzzleMenuScroll = 0;
                                    }
                                }
                                break;
                            case -2:
                            case 56:
                                puzzleMenuIndex++;
                                if (puzzleMenuIndex > levelOrder.length - 1) {
                                    puzzleMenuIndex = 0;
                                    puzzleMenuScroll = 0;
                                } else if (puzzleMenuIndex > 2) {
                                    puzzleMenuScroll++;
                                    // This follows the same rule as the map menu, with 4 visible
                                    // rows.
                                    if (puzzleMenuScroll > levelOrder.length - 4) {
                                        puzzleMenuScroll = levelOrder.length - 4;
                                    }
                                }
                                break;
                            case -5:
                            case -6:
                            case 53:
                                switch (levelOrder[puzzleMenuIndex]) {
                                    case 1:
                                        invincible = false;
                                        playSound(2, -1);
                                        puzzleMenuIndex = 0;
                                        puzzleMenuScroll = 0;
                                        pushByte((byte) 10);
                                        break;
                                    case 3:
                                        beginRest();
                                        pushByte((byte) 6);
                                        break;
                                    case 4:
                                        beginCraft();
                                        pushByte((byte) 7);
                                        break;
                                    case 5:
                                        beginCraft();
                                        pushByte((byte) 23);
                                        break;
                                    case 6:
                                        pushByte((byte) 24);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 17:
                        switch (keyCode) {
                            case -7:
                                // The failure screen's soft key -7 resets the level and puzzle and
                                // returns to the map walk from animStep 0.
                                resetLevel();
                                resetPuzzle();
                                playSound(1, -1);
                                startIntro();
                                animStep = 0;
                                pushByte((byte) 14);
                                break;
                        }
                        break;
                    case 18:
                        // After a buy or use, flashing holds the result message until any key
                        // arrives. That key is consumed and does nothing else.
                        if ((actionType == 1 || actionType == 2) && flashing && keyCode != 0) {
                            flashing = false;
                        } else {
                            // With more than two entries, elapsedTicks2 advances every 8 frames
                            // (0.8 s) and wraps at itemCount. Every cursor key below restarts it
                            // at 0.
                            if (itemCount > 2 && (frameCount & 0x07) == 0) {
                                elapsedTicks2++;
                                if (elapsedTicks2 >= itemCount) {
                                    elapsedTicks2 = 0;
                                }
                            }
                            switch (keyCode) {
                                case -7:
                                    invincible = false;
                                    popByte();
                                    // After popByte, state holds the screen that opened the
                                    // inventory. The image groups it needs, unloaded on entry, are
                                    // reloaded here.
                                    if (state == 14) {
                                        unloadImages(3);
                                    }
                                    flag = 0;
                                    buyResult = -1;
                                    infoSub2 = -1;
                                    actionType = -1;
                                    infoIndex = -1;
                                    scrollRow = 0;
                                    if (state == 14) {
                                        if (images[14] == null) {
                                            loadImages(14);
                                        }
                                    } else if (state == 10) {
                                        if (images[2] == null) {
                                            loadImages(2);
                                        }
                                        if (images[3] == null) {
                                            loadImages(3);
                                        }
                                        if (images[4 + (animFrame2 >> 1)] == null) {
                                            loadImages(4 + (animFrame2 >> 1));
                                        }
                                    }
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    if (actionType == 1) {
                                        // buy the selected item
                                        flashing = true;
                                        // buyResult codes: 0 is an empty slot, 1 is a full
                                        // inventory, 2 is a score below the price in flagTable,
                                        // and 3 is bought. On a buy, the price is deducted before
                                        // addItem, and compactSlots then packs the slots.
                                        if (itemIds[flag] == -1) {
                                            buyResult = 0;
                                        } else if (isSlotsFull()) {
                                            buyResult = 1;
                                        } else if (score < flagTable[itemIds[flag]]) {
                                            buyResult = 2;
                                        } else {
                                            score -= flagTable[itemIds[flag]];
                                            addItem(itemIds[flag]);
                                            compactSlots();
                                            buyResult = 3;
                                            checkAchievement(5);
                                        }
                                    } else if (actionType == 2) {
                                        // use the selected item
                                        flashing = true;
                                        // infoSub2 codes: 0 is an empty slot, 1 is not usable in
                                        // this level, and 2 is used.
                                        if (itemTypes[flag] == -1) {
                                            infoSub2 = 0;
                                        } else {
                                            boolean usable;
                                            // Types 0 and 1 add to movesLeft and need a level with
                                            // a time limit. Types 2 and 3 need a level outside
                                            // mode 0 that has a move limit. Types 4 and 5 need a
                                            // mode 0 level with a move limit. Type 6 and any other
                                            // type are always allowed.
                                            switch (itemTypes[flag]) {
                                                case 0:
                                                case 1:
                                                    usable = healthMax[animFrame2 >> 1] != -1;
                                                    break;
                                                case 2:
                                                case 3:
                                                    if (puzzleMode == 0) {
                                                        usable = false;
                                                    } else if (puzzleMode == 1 && bonusIds[animFrame2 >> 1] == -1) {
                                                        usable = false;
                                                    } else {
                                                        usable = true;
                                                    }
                                                    break;
                                                case 4:
                                                case 5:
                                                    if (puzzleMode == 1) {
                                                        usable = false;
                                                    } else if (puzzleMode == 0 && bonusIds[animFrame2 >> 1] == -1) {
                                                        usable = false;
                                                    } else {
                                                        usable = true;
                                                    }
                                                    break;
                                                case 6:
                                                    usable = true;
                                                    break;
                                                default:
                                                    usable = true;
                                                    break;
                                            }
                                            if (!usable) {
                                                infoSub2 = 1;
                                            } else {
                                                infoIndex = itemTypes[flag];
                                                switch (itemTypes[flag]) {
                                                    case 0:
                                                        movesLeft += 50;
                                                        break;
                                                    case 1:
                                                        movesLeft += 100;
                                                        break;
                                                    case 2:
                                                        hintTime += 20;
                                                        break;
                                                    case 3:
                                                        hintTime += 50;
                                                        break;
                                                    case 4:
                                                        hintTime++;
                                                        break;
                                                    case 5:
                                                        hintTime = bonusIds[animFrame2 >> 1];
                                                        break;
                                                    case 6:
                                                        movesLeft += 200;
                                                        if (puzzleMode == 0) {
                                                            hintTime = bonusIds[animFrame2 >> 1];
                                                        } else {
                                                            hintTime += 100;
                                                        }
                                                        break;
                                                }
                                                // Using an item empties its slot (-1). lastMusic
                                                // counts items used in the current level and is
                                                // reset to 0 when a level starts.
                                                itemTypes[flag] = -1;
                                                infoSub2 = 2;
                                                lastMusic++;
                                                checkAchievement(16);
                                            }
                                        }
                                    }
                                    break;
                                case -4:
                                case 54:
                                    elapsedTicks2 = 0;
                                    if (flag < itemTypes.length - 1) {
                                        flag++;
                                        // The grid is 5 slots wide with 4 rows shown from
                                        // scrollRow. For example, stepping from slot 19 to 20 with
                                        // scrollRow 0 enters row 4, past visible rows 0 to 3, so
                                        // the view scrolls by one row.
                                        if (flag % 5 == 0 && flag / 5 >= scrollRow + 4) {
                                            scrollRow++;
                                        }
                                    }
                                    break;
                                case -3:
                                case 52:
                                    elapsedTicks2 = 0;
                                    if (flag > 0) {
                                        flag--;
                                        // This mirrors the forward step. Leaving the first slot of
                                        // a row for the last slot of the row above scrolls up once
                                        // that row is above scrollRow.
                                        if (flag % 5 == 4 && flag / 5 < scrollRow) {
                                            scrollRow--;
                                        }
                                    }
                                    break;
                                case -2:
                                case 56:
                                    elapsedTicks2 = 0;
                                    // Up and down move a whole row of 5 and are refused when they
                                    // would leave the slot range.
                                    if (flag + 5 <= itemTypes.length - 1) {
                                        flag += 5;
                                        if (flag / 5 >= scrollRow + 4) {
                                            scrollRow++;
                                        }
                                    }
                                    break;
                                case -1:
                                case 50:
                                    elapsedTicks2 = 0;
                                    if (flag - 5 >= 0) {
                                        flag -= 5;
                                        if (flag / 5 < scrollRow) {
                                            scrollRow--;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 19:
                        if (keyCode != 0) {
                            invincible = false;
                            popByte();
                        }
                        break;
                    case 20:
                        if (dialogSpeed == 1) {
                            movePlayer();
                        }
                        if (dialogSpeed == 2) {
                            if (popupTimer > 0) {
                                popupTimer--;
                            }
                            // In mode 2, while popupTimer is at or above popupLimit, the frame
                            // ends here with image group 18 unloaded and no animation step.
                            if (popupTimer >= popupLimit) {
                                unloadImages(18);
                                break;
                            }
                        }
                        switch (dialogSpeed) {
                            case 0:
                            case 2:
                                switch (popupPhase) {
                                    case 0:
                                        // Phase 0 slides sceneX right by 6 up to 120. Then every 6
                                        // frames it steps frameIndex by 2 and jumps sceneX to 148,
                                        // which the next frame clamps back to 120. Three steps
                                        // (frameIndex 6) end the phase.
                                        if (sceneX == 120) {
                                            animTick++;
                                            if (animTick > 5) {
                                                animTick = 0;
                                                frameIndex += 2;
                                                sceneX = 148;
                                                if (frameIndex == 6) {
                                                    frameIndex = 0;
                                                    popupPhase = 1;
                                                }
                                            }
                                        } else {
                                            sceneX += 6;
                                            if (sceneX > 120) {
                                                sceneX = 120;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // Phase 1 steps frameIndex to 2, 4, 6, 8 and 10 on
                                        // successive frames and closes the popup at 10.
                                        frameIndex += 2;
                                        if (frameIndex == 10) {
                                            unloadImages(18);
                                            loadImages(3);
                                            invincible = false;
                                            popByte();
                                            if (dialogSpeed == 2) {
                                                unloadImages(18);
                                                pushByte((byte) 12);
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                // In mode 1, once frameIndex reaches 10 it alternates between 8
                                // and 10, and pixelCount goes up each frame. After 21 such frames,
                                // screen 17 opens.
                                if (frameIndex < 10) {
                                    frameIndex += 2;
                                }
                                if (frameIndex == 10) {
                                    frameIndex = 8;
                                    pixelCount++;
                                    if (pixelCount > 20) {
                                        pixelCount = 0;
                                        unloadImages(18);
                                        loadImages(3);
                                        pushByte((byte) 17);
                                    }
                                }
                                break;
                        }
                        break;
                    case 21:
                        clearDialog();
                        if (keyCode != 0) {
                            popByte();
                            // popByte has restored the earlier screen, and the music matching that
                            // screen is started again.
                            switch (state) {
                                case 4:
                                    playSound(0, -1);
                                    break;
                                case 13:
                                    playSound(1, -1);
                                    break;
                                case 18:
                                    switch (actionType) {
                                        case 0:
                                        case 1:
                                            playSound(1, -1);
                                            break;
                                        case 2:
                                            playSound(2, -1);
                                            break;
                                    }
                                    break;
                                case 20:
                                    if (dialogSpeed == 0) {
                                        playSound(2, -1);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 22:
                        updateTitleScreen();
                        break;
                    case 24:
                        switch (keyCode) {
                            case -7:
                                popByte();
                                break;
                            case -6:
                            case -5:
                            case 53:
                                if (eventRunning) {
                                    playSound(1, -1);
                                }
                                resetPuzzle();
                                startIntro();
                                animStep = 0;
                                pushByte((byte) 14);
                                break;
                        }
                        break;
                }
                // keyCode is cleared after every update, so a press acts on one frame only.
                keyCode = 0;
                // serviceRepaints returns only after the pending paint has run, so each frame is
                // fully drawn before the timing wait.
                repaint();
                serviceRepaints();
                Thread.sleep(10L);
                Thread.yield();
                // This busy-yields until 100 ms after the frame began. When update and paint take
                // longer there is no wait, and the game slows down rather than skipping frames.
                while (System.currentTimeMillis() - time < 100L) {
                    Thread.yield();
                }
                // frameCount drives the per-frame alternations such as (frameCount & 1),
                // (frameCount & 3) and (frameCount & 0x07).
                frameCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(new StringBuffer().append("--------------").append(paused).toString());
        CMIDlet.shutdown();
    }
}
