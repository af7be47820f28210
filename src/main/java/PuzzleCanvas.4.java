import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas implements Runnable {
    private boolean paused;
    private byte state;
    private int frameCount2;
    private int counter;
    private int counter2 = 0;
    private Graphics graphics;
    private final int fontHeight = this.font.getHeight();
    private final int glyphWidth = this.font.charWidth('口');
    private final short cellSize;
    private final short cellHeight;
    private Image[][] images;
    private String[] texts;
    private int cursor2;
    private boolean loading;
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
    private int armX;
    private int armY;
    private final byte[] boardDataA;
    private final byte[] boardDataB;
    private final byte[] altStepTable;
    private byte[] activeBoardData;
    private final int baseY;
    private final int[] bonusValues;
    private byte cursor;
    private byte animFrame;
    private boolean loaded;
    private boolean animating;
    private int battleTurn;
    private byte battleState;
    private boolean gameOver;
    private boolean animating2;
    private boolean active;
    private int currX;
    private int bestScore;
    private boolean aiming;
    private final byte[] difficultyOrder;
    private int coinDrop;
    private int combo;
    private int encounterRate;
    private int endX;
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
    private final int boardLeft;
    private final int boardSize;
    private final int baseY2;
    private int scrollRow;
    private byte boardPhase;
    private byte animFrame2;
    private byte armor;
    private final byte[] eventData;
    private final byte boardCols;
    private final byte[] boardDims;
    private byte[][] board;
    private byte bgm;
    private byte cursorX;
    private byte cursorY3;
    private byte ending;
    private int movesLeft;
    private int elapsedTicks;
    private boolean invincible;
    private int hintTime;
    private int hintCount;
    private final short[] bonusIds;
    private int price;
    private byte chestIndex;
    private boolean chestOpened;
    private boolean poisoned;
    private int elapsedTicks2;
    private int charPos;
    private int cursorY;
    private int activeRow;
    private int colorValue;
    private char[][] charRows;
    private short[][][] charOffsets;
    private byte[] lineModes;
    private final int[] colors;

    private final void updateLoading(int target) {
        if (this.images[20] == null) {
            this.loadImages(20);
        }
        // Each step repaints synchronously so every value up to target is shown. A target at or
        // below the current value draws nothing.
        while (this.cursor2 < target) {
            ++this.cursor2;
            this.loading = true;
            this.repaint();
            this.serviceRepaints();
        }
        // At 100 the bar is reset and its images are released. The next call reloads them.
        if (this.cursor2 == 100) {
            this.loading = false;
            this.cursor2 = 0;
            this.unloadImages(20);
        }
    }

    private void prepareBoardData() {
        this.unloadImages(3);
        this.unloadImages(17);
        if (this.images[15] == null) {
            this.loadImages(15);
        }
        if (this.images[21] == null) {
            this.loadImages(21);
        }
        // gameOver selects which board data set is used next.
        if (this.gameOver) {
            this.activeBoardData = this.boardDataA;
        } else {
            this.activeBoardData = this.boardDataB;
        }
    }

    private void setLayoutDefaults() {
        // Negative values and 245 lie outside the 240-wide screen, so these start off screen.
        this.enemy1X = -100;
        this.cursorRow = 30;
        this.cursorCol = 95;
        this.cursorY2 = 105;
        this.enemy3X = 245;
        this.bottomGap = 70;
        this.gold = -25;
        this.hunger = 91;
        this.exp = 135;
        this.attack = 141;
    }

    private void startIntro() {
        if (this.images[14] == null) {
            this.loadImages(14);
        }
        if (this.images[21] == null) {
            this.loadImages(21);
        }
        this.cursor = this.battleState;
        this.loaded = false;
        this.animating2 = false;
        this.battleTurn = 10;
        // battleState is a pair index, so halving it gives the level used for strings.
        this.loadStrings(this.battleState >> 1);
        this.prepareText();
    }

    private void resetSelection() {
        this.unloadImages(14);
        this.unloadImages(21);
        this.aiming = true;
        this.cursor = this.eventData[0];
    }

    private void paintScene() {
        this.drawBackground(1);
        this.graphics.drawImage(this.images[14][0], 0, 25, 20);
        this.graphics.setClip(0, 0, 240, 320);
        for (int slot = 0; slot < this.boardCols; ++slot) {
            // Slots up to armor / 2 use the first image of each pair (3 + 2 * slot), the rest the
            // second.
            if (slot <= this.armor >> 1) {
                // bonusValues holds x,y pairs, so slot s uses entries 2s and 2s + 1. cursor and
                // battleState index these pairs directly and are expected to be even.
                this.graphics.drawImage(this.images[14][3 + (slot << 1)], this.bonusValues[2 * slot], this.bonusValues[2 * slot + 1], 3);
                continue;
            }
            this.graphics.drawImage(this.images[14][4 + (slot << 1)], this.bonusValues[2 * slot], this.bonusValues[2 * slot + 1], 3);
        }
        this.graphics.drawImage(this.images[14][23], 144, 170, 3);
        this.drawGroundLayer(0, 0);
        this.drawHillLayer(-10, 10);
        this.drawCloudLayer(-20, -10);
        this.drawEdgeTrees(-20);
        this.drawLeftPanel();
        this.drawRightPanel();
        this.drawSparkles(0, 0);
        this.drawHeaderImage(6);
        this.drawChoices(0, 2);
        this.drawStrip(50, this.baseY, 140);
        this.drawCornerBox(60, this.baseY + 5, 120, 30);
        this.graphics.setColor(16316416);
        if (this.cursor == this.animFrame) {
            this.graphics.drawString(this.texts[24], 120, this.baseY + 6, 17);
        } else {
            this.graphics.drawString(this.texts[25 + (this.cursor >> 1)], 120, this.baseY + 6, 17);
        }
        for (int y = this.baseY + 37; y < 335; y += 15) {
            this.graphics.drawImage(this.images[1][16], 67, y, 20);
            this.graphics.drawImage(this.images[1][16], 173, y, 24);
        }
        if (!this.active) {
            this.graphics.setClip(0, 0, 240, 320);
            if (this.cursor == this.animFrame) {
                this.drawBobbingImage(this.images[14][25], 144, 165, 5);
            } else {
                this.drawBobbingImage(this.images[14][25], this.bonusValues[this.cursor], this.bonusValues[this.cursor + 1] - 5, 5);
            }
        }
        if (this.loaded) {
            this.drawTextBox(this.texts[35], 50, 80, 140);
        }
        if (this.active) {
            if (this.animating) {
                this.drawText();
                return;
            }
            if (!this.arrived && this.battleState <= 18) {
                // The indexing matches the per-slot image pairs above, and the test keeps it
                // inside the sheet.
                this.graphics.drawImage(this.images[14][4 + this.battleState], this.bonusValues[this.battleState], this.bonusValues[this.battleState + 1], 3);
            }
            if (this.animating2) {
                if (!this.aiming) {
                    PuzzleCanvas self = this;
                    // The clip is one 27x51 frame of the walk sheet. Shifting the sheet left by
                    // frame * 27 brings the frame from difficultyOrder under the clip.
                    self.graphics.setClip(self.currX - 13, self.bestScore - 25, 27, 51);
                    // The sprite is drawn mirrored when the start x lies right of the target, that
                    // is when walking left.
                    if (self.combo > self.endX) {
                        self.drawRotatedImage(self.images[14][1], self.currX - 13 - self.difficultyOrder[self.coinDrop] * 27, self.bestScore - 25, 1);
                    } else {
                        self.graphics.drawImage(self.images[14][1], self.currX - 13 - self.difficultyOrder[self.coinDrop] * 27, self.bestScore - 25, 20);
                    }
                    self.graphics.setClip(0, 0, 240, 320);
                }
            } else {
                PuzzleCanvas self = this;
                self.drawPanelFrame(5, 240, 230, 80);
                self.drawCornerBox(15, 250, 210, 60);
                PuzzleCanvas self1 = self;
                // Line mode 0 shows the left portrait bottom-left, 1 the right portrait
                // bottom-right, and 2 no portrait.
                if (self1.lineModes[self1.activeRow] == 0) {
                    self1.graphics.drawImage(self1.images[21][0], 5, 240, 36);
                } else if (self1.lineModes[self1.activeRow] == 1) {
                    self1.graphics.drawImage(self1.images[21][1], 230, 240, 40);
                } else if (self1.lineModes[self1.activeRow] != 2) {
                    new StringBuffer().append("错误的人物代号: ").append(self1.lineModes[self1.activeRow]);
                }
                self.graphics.setColor(self.colors[0]);
                // Characters from cursorY through charPos are drawn, each with its own colour and
                // offset from (20, 250).
                for (int charIndex = self.cursorY; charIndex <= self.charPos; ++charIndex) {
                    self.colorValue = self.colorForIndex(charIndex);
                    self.graphics.setColor(self.colorValue);
                    self.graphics.drawChar(self.charRows[self.activeRow][charIndex], 20 + self.charOffsets[self.activeRow][charIndex][0], 250 + self.charOffsets[self.activeRow][charIndex][1], 0);
                }
            }
        }
    }

    private void setMoveTarget(int x, int y, int targetX, int targetY) {
        // Only a call made while aiming starts a move. Later calls are ignored until aiming is set
        // again.
        if (this.aiming) {
            this.currX = x;
            this.bestScore = y;
            this.combo = x;
            this.encounterRate = y;
            this.endX = targetX;
            this.blinkCounter = targetY;
            this.coinDrop = 0;
            this.aiming = false;
            this.arrived = false;
        }
    }

    private void updateMotion() {
        boolean reachedX = false;
        boolean reachedY = false;
        if (this.combo >= this.endX && this.currX >= this.endX) {
            // Each axis steps by one twentieth of the start-to-target distance, at least 1 per
            // frame. From 40 to 140 that is 5 per frame, so about 20 frames. The test on currX
            // lets it overshoot by under one step before the axis counts as reached.
            this.currX -= (this.combo - this.endX) / 20 > 0 ? (this.combo - this.endX) / 20 : 1;
        } else if (this.combo < this.endX && this.currX <= this.endX) {
            this.currX += (this.endX - this.combo) / 20 > 0 ? (this.endX - this.combo) / 20 : 1;
        } else {
            reachedX = true;
        }
        if (this.encounterRate >= this.blinkCounter && this.bestScore >= this.blinkCounter) {
            this.bestScore -= (this.encounterRate - this.blinkCounter) / 20 > 0 ? (this.encounterRate - this.blinkCounter) / 20 : 1;
        } else if (this.encounterRate < this.blinkCounter && this.bestScore <= this.blinkCounter) {
            this.bestScore += (this.blinkCounter - this.encounterRate) / 20 > 0 ? (this.blinkCounter - this.encounterRate) / 20 : 1;
        } else {
            reachedY = true;
        }
        // In battle state 0 arrival comes from a 10-frame countdown instead of position.
        // battleTurn is reloaded to 10 for the next use.
        if (this.battleState == 0) {
            if (this.battleTurn <= 0) {
                this.arrived = true;
                this.battleTurn = 10;
            } else {
                --this.battleTurn;
            }
        } else if (reachedX && reachedY) {
            this.arrived = true;
        }
        // The walk frame advances only on even frames and wraps to 0 after the last entry of
        // difficultyOrder.
        if ((this.frameCount2 & 1) == 0) {
            if (this.coinDrop >= this.difficultyOrder.length - 1) {
                this.coinDrop = 0;
                return;
            }
            ++this.coinDrop;
        }
    }

    private void drawBobbingImage(Image image, int x, int y, int anchor) {
        // The image rises 0..4 pixels in a repeating cycle. It is always placed bottom-centre
        // (33), whatever anchor is passed.
        this.graphics.drawImage(image, x, y - this.frameCount2 % 5, 33);
    }

    private void paintItemGrid() {
        int i;
        this.clearScreen();
        this.drawPanelFrame(5, 35, 230, this.boardSize);
        for (i = 0; i < 4; ++i) {
            // Five slots per row and four rows are visible. Slot index is (scrollRow + row) * 5 +
            // col, cut off at the array's end.
            for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.itemTypes.length; ++j) {
                this.drawCornerBox(17 + j * 42, 40 + i * 41 + 10, 36, 36);
            }
        }
        // Mode 1 lists the shop items in itemIds. Modes 0 and 2 list the carried items in
        // itemTypes.
        switch (this.actionType) {
            case 0: 
            case 2: {
                for (i = 0; i < 4; ++i) {
                    for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.itemTypes.length; ++j) {
                        if (this.itemTypes[this.scrollRow * 5 + i * 5 + j] == -1) continue;
                        // The icon is the 32-pixel-wide frame at x = id * 32 of the icon sheet,
                        // centred in its 36x36 box.
                        this.drawClippedImage(this.images[1][8], 17 + j * 42 + 18, 40 + i * 41 + 18 + 10, this.itemTypes[this.scrollRow * 5 + i * 5 + j] << 5, 0, 32, 32, 0, 12);
                    }
                }
                break;
            }
            case 1: {
                for (i = 0; i < 4; ++i) {
                    for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.itemIds.length; ++j) {
                        if (this.itemIds[this.scrollRow * 5 + i * 5 + j] == -1) continue;
                        this.drawClippedImage(this.images[1][8], 17 + j * 42 + 18, 40 + i * 41 + 18 + 10, this.itemIds[this.scrollRow * 5 + i * 5 + j] << 5, 0, 32, 32, 0, 12);
                    }
                }
            }
        }
        // The highlight row is relative to the scroll. With flag 12 and scrollRow 1 it sits at
        // column 2, visible row 1.
        this.drawBlinkingFrame(17 + this.flag % 5 * 42, 40 + (this.flag / 5 - this.scrollRow) * 41 + 10, 36, 36);
        this.drawCornerBox(15, this.baseY2, 210, this.boardLeft);
        this.graphics.setColor(16316416);
        if (this.actionType == 0) {
            this.showItemInfo(this.itemTypes[this.flag]);
        } else if (this.actionType == 1) {
            this.showItemInfo(this.itemIds[this.flag]);
        } else if (this.actionType == 2) {
            this.showItemInfo(this.itemTypes[this.flag]);
        }
        if (this.scrollRow + 4 < 4) {
            i = this.baseY2 - 15;
            this.drawCornerBox(216, i - 2, 15, 15);
            this.drawArrowDown(220, i, 0);
        }
        if (this.scrollRow > 0) {
            this.drawCornerBox(216, 43, 15, 15);
            this.drawArrowUp(220, 45, 0);
        }
        switch (this.actionType) {
            case 0: {
                this.drawChoices(-1, 1);
                this.drawHeaderImage(5);
                break;
            }
            case 1: {
                this.drawChoices(0, 1);
                this.drawHeaderImage(3);
                break;
            }
            case 2: {
                this.drawChoices(0, 1);
                this.drawHeaderImage(5);
            }
        }
        switch (this.actionType) {
            case 0:
            case 1: {
                this.drawStrip(50, 278, 140);
                this.drawCornerBox(74, 286, 104, 25);
                this.drawImageAligned(this.images[1][9], 56, 290, 0);
                this.drawNumber(this.price, 79, 288, 1, 0);
            }
        }
        if (this.flashing) {
            this.promptReplenish();
            switch (this.state) {
                case 18: {
                    switch (this.actionType) {
                        case 1: {
                            switch (this.buyResult) {
                                case 0:
                                    this.drawTextBox(this.texts[68], 50, 80, 140);
                                    break;
                                case 1:
                                    this.drawTextBox(this.texts[69], 50, 80, 140);
                                    break;
                                case 2:
                                    this.drawTextBox(this.texts[66], 50, 80, 140);
                                    break;
                                case 3:
                                    this.drawTextBox(this.texts[67], 50, 80, 140);
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            switch (this.infoSub2) {
                                case 0:
                                    this.drawTextBox(this.texts[116], 50, 80, 140);
                                    break;
                                case 1:
                                    this.drawTextBox(this.texts[117], 50, 80, 140);
                                    break;
                                case 2:
                                    this.drawTextBox(new StringBuffer().append(this.texts[118]).append(this.texts[57 + this.infoIndex]).toString(), 50, 80, 140);
                                    break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void initInventory() {
        if (this.images[3] == null) {
            this.loadImages(3);
        }
        this.flag = 0;
        if (this.itemIds == null) {
            // The shop array is reused after first creation. Ids 0..6 fill the first seven slots
            // and the rest stay empty.
            this.itemIds = new byte[20];
        }
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.itemIds[i] = -1;
        }
        for (int i = 0; i < 7; ++i) {
            this.itemIds[i] = (byte)i;
        }
        this.flashing = false;
        this.buyResult = -1;
        this.infoSub2 = -1;
        this.infoIndex = -1;
        this.scrollRow = 0;
    }

    private void clearItemSlots() {
        if (this.itemTypes == null) {
            this.itemTypes = new byte[20];
        }
        for (int i = 0; i < this.itemTypes.length; ++i) {
            this.itemTypes[i] = -1;
        }
    }

    private void showItemInfo(int itemId) {
        // Ids -1..6 are accepted and -1 shows nothing. Names are at texts[50 + id] and
        // descriptions at texts[57 + id].
        if (itemId > 6 || itemId < -1) {
            return;
        }
        String string = "";
        if (itemId != -1) {
            string = new StringBuffer().append(string).append(this.texts[50 + itemId]).toString();
            switch (this.actionType) {
                case 1: 
                case 2: {
                    // Shop and mode 2 also show texts[64] followed by the item's flagTable value.
                    string = new StringBuffer().append(string).append("   ").append(this.texts[64]).append(this.flagTable[itemId]).toString();
                }
            }
            this.drawWrappedText(new StringBuffer().append(string).append("\n").append(this.texts[57 + itemId]).toString(), this.elapsedTicks2, 23, this.baseY2, 200, this.boardLeft);
        }
    }

    private boolean isSlotsFull() {
        // -1 marks an empty slot. Any single empty slot means not full.
        for (int i = this.itemTypes.length - 1; i >= 0; --i) {
            if (this.itemTypes[i] != -1) continue;
            return false;
        }
        return true;
    }

    private void compactSlots() {
        // This closes each hole by pulling the next item down, keeping item order. [2,-1,-1,5]
        // becomes [2,5,-1,-1]. It stops at the first hole with no item after it.
        boolean nothingAfter = false;
        if (this.isSlotsFull()) {
            return;
        }
        for (int slot = 0; slot < this.itemTypes.length; ++slot) {
            if (this.itemTypes[slot] != -1) continue;
            nothingAfter = true;
            for (int next = slot + 1; next < this.itemTypes.length; ++next) {
                if (this.itemTypes[next] == -1) continue;
                nothingAfter = false;
                this.itemTypes[slot] = this.itemTypes[next];
                this.itemTypes[next] = -1;
                break;
            }
            if (!nothingAfter) continue;
            return;
        }
    }

    private void addItem(int itemType) {
        if (this.isSlotsFull()) {
            return;
        }
        // Only item types 0..6 exist. Anything else, or a full inventory, is dropped silently.
        if (itemType > 6 || itemType < 0) {
            return;
        }
        for (int slot = 0; slot < this.itemTypes.length; ++slot) {
            if (this.itemTypes[slot] != -1) continue;
            this.itemTypes[slot] = (byte)itemType;
            return;
        }
    }

    // Solved when tiles read 1, 2, ... in order with the empty tile (0) last.
    private boolean isSolved() {
        int expected = 1;
        int cells = this.boardDims[this.animFrame2] * this.boardDims[this.animFrame2 + 1];
        for (int r = 0; r < this.board.length; ++r) {
            for (int c = 0; c < this.board[r].length; ++c) {
                // With a 3x3 board, cells is 9 and expected runs 1..9, so the last cell must hold
                // 9 % 9 = 0.
                if (this.board[r][c] != expected++ % cells) {
                    return false;
                }
            }
        }
        return true;
    }

    private void checkSolved() {
        if (this.isSolved()) {
            this.markSolved();
            this.pushByte((byte)11);
            return;
        }
        // The hint is only used when the board is not solved, bit 0 of ending is set, the level
        // has a bonus entry and the hint time has run out.
        if ((this.ending & 1) != 0 && this.bonusIds[this.animFrame2 >> 1] != -1 && this.isHintExpired()) {
            this.useHint();
            this.pushByte((byte)12);
        }
    }

    private void paintBoard() {
        this.clearScreen();
        for (int i = 0; i < this.board.length; ++i) {
            for (int j = 0; j < this.board[i].length; ++j) {
                if (this.board[i][j] != 0) {
                    this.drawTile(this.board[i][j], (byte)i, (byte)j, false);
                    continue;
                }
                if (this.boardPhase != 1) continue;
                this.drawTile(this.board[i][j], (byte)i, (byte)j, false);
            }
        }
        if (this.boardPhase == 0) {
            this.drawTile(this.bgm, this.cursorX, this.cursorY3, true);
        }
        this.graphics.drawImage(this.images[1][7], 0, 0, 20);
        // Levels with a bonus entry show the hint timer. The health bar then moves right to make
        // room.
        if (this.bonusIds[this.animFrame2 >> 1] != -1) {
            this.graphics.drawImage(this.images[2][4], 5, 10, 20);
            this.drawNumber(this.hintTime, 30, 5, 0, 0);
            this.graphics.drawImage(this.images[2][0], 128, 16, 10);
            this.drawHealthBar(130, 10);
        } else {
            this.graphics.drawImage(this.images[2][0], 38, 16, 10);
            this.drawHealthBar(40, 10);
        }
        PuzzleCanvas self = this;
        self.graphics.setClip(40, 273, 160, 47);
        self.images[1][15].getWidth();
        int stripHeight = self.images[1][15].getHeight();
        self.drawStrip(40, 273, 160);
        self.images[1][16].getWidth();
        int sideHeight = self.images[1][16].getHeight();
        for (int y = 273 + stripHeight; y < 320; y += sideHeight) {
            self.graphics.drawImage(self.images[1][16], 60, y, 20);
            self.graphics.drawImage(self.images[1][16], 180, y, 24);
        }
        int half = self.images[2][3].getWidth() >> 1;
        int height = self.images[2][3].getHeight();
        // The two-frame icon sheet is cut in half. The left half is drawn at 50, and the right
        // half at 120 by shifting the sheet left by half its width.
        self.graphics.setClip(50, 273 + (stripHeight - height >> 1), half, height);
        self.graphics.drawImage(self.images[2][3], 50, 273 + (stripHeight - height >> 1), 20);
        self.graphics.setClip(120, 273 + (stripHeight - height >> 1), half, height);
        self.graphics.drawImage(self.images[2][3], 120 - half, 273 + (stripHeight - height >> 1), 20);
        // The left counter box spans from just past the icon to x = 115. The right box copies its
        // width.
        int leftX = 50 + half + 5;
        int leftW = 115 - leftX;
        int leftY = 273 + (stripHeight - 25 >> 1);
        self.graphics.setClip(leftX, leftY, leftW, 25);
        self.drawCornerBox(leftX, leftY, leftW, 25);
        int rightX = 120 + half + 5;
        int rightW = leftW;
        int rightY = 273 + (stripHeight - 25 >> 1);
        self.graphics.setClip(rightX, rightY, rightW, 25);
        self.drawCornerBox(rightX, rightY, rightW, 25);
        self.graphics.drawImage(self.images[2][7], leftX + (leftW >> 1), leftY + 12, 3);
        self.graphics.drawImage(self.images[2][2], rightX + (rightW >> 1), rightY + 12, 3);
        if (self.boardPhase == 0) {
            // The chest count is shown only while the board is in phase 0.
            self.drawNumber(self.chestIndex, rightX + rightW - 2, rightY, 2, 1);
        }
        self.graphics.setClip(0, 0, 240, 320);
        if (this.chestOpened) {
            this.promptReplenish();
            this.drawTextBox(this.texts[119], 50, 80, 140);
        }
        this.drawChoices(-1, 2);
        if (this.poisoned) {
            this.graphics.drawImage(this.images[4 + (this.animFrame2 >> 1)][0], 0, 30, 20);
            this.promptReplenish();
            this.drawTextBox(this.texts[120 + (this.animFrame2 >> 1)], 30, 100, 180);
        }
    }

    private void resetPuzzle() {
        this.unloadImages(2);
        // This must run before animFrame2 is reassigned below, since it picks the picture set of
        // the level being left.
        this.unloadImages(4 + (this.animFrame2 >> 1));
        this.unloadImages(3);
        this.unloadImages(19);
        this.board = null;
        this.bgm = 0;
        this.hintTime = 0;
        this.hintCount = 0;
        this.movesLeft = 0;
        this.elapsedTicks = 0;
        this.invincible = false;
        this.boardPhase = 0;
        this.animFrame2 = this.eventData[0];
    }

    private void drawTile(byte tile, byte row, byte col, boolean blink) {
        // boardDims holds (rows, cols) pairs at animFrame2 and animFrame2 + 1. animFrame2 >> 1
        // picks the level's picture set and bonus entry. Cell size is the picture size divided by
        // the grid.
        short cellW = (short)(this.images[4 + (this.animFrame2 >> 1)][0].getWidth() / this.boardDims[this.animFrame2 + 1]);
        short cellH = (short)(this.images[4 + (this.animFrame2 >> 1)][0].getHeight() / this.boardDims[this.animFrame2]);
        if (tile != 0) {
            this.graphics.setClip(0 + col * cellW, 30 + row * cellH, cellW, cellH);
            // Tile t belongs at column (t-1) % cols and row (t-1) / cols of the picture. The whole
            // picture is shifted so that cell lands under the clip. With 3 columns, tile 5 drawn
            // at row 0, col 2 has home (1, 1), so the picture is offset by +1 cell in x and -1
            // cell in y.
            short srcX = (short)(0 + (col - (tile - 1) % this.boardDims[this.animFrame2 + 1]) * cellW);
            short srcY = (short)(30 + (row - (tile - 1) / this.boardDims[this.animFrame2 + 1]) * cellH);
            this.graphics.drawImage(this.images[4 + (this.animFrame2 >> 1)][0], srcX, srcY, 0);
        }
        // The full-screen clip is restored even when tile 0 draws nothing, so later drawing is not
        // cut off.
        this.graphics.setClip(0, 0, 240, 320);
        if (blink) {
            this.drawBlinkingFrame(0 + col * cellW, 30 + row * cellH, cellW, cellH);
        }
    }

    private void shufflePuzzle() {
        int cellCount = this.boardDims[this.animFrame2] * this.boardDims[this.animFrame2 + 1];
        int attempts = 0;
        int candidate;
        do {
            candidate = this.randomInt(cellCount + 1);
        } while (!this.isValueFree(candidate));
        this.bgm = (byte)candidate;
        // The moving tile starts at the bottom-right cell, with the last row and last column taken
        // from boardDims.
        this.cursorX = (byte)(this.boardDims[this.animFrame2] - 1);
        this.cursorY3 = (byte)(this.boardDims[this.animFrame2 + 1] - 1);
    }

    private boolean isValueFree(int value) {
        for (int r = 0; r < this.board.length; ++r) {
            for (int c = 0; c < this.board[r].length; ++c) {
                if (this.board[r][c] != value) continue;
                return false;
            }
        }
        return true;
    }

    private void swapTiles(int row1, int col1, int row2, int col2) {
        byte temp = this.board[row1][col1];
        this.board[row1][col1] = this.board[row2][col2];
        this.board[row2][col2] = temp;
    }

    private boolean isMovesExhausted() {
        // Negative counts also count as exhausted.
        if (this.movesLeft <= 0) {
            return true;
        }
        return false;
    }

    private boolean isHintExpired() {
        if (this.hintTime <= 0) {
            return true;
        }
        return false;
    }

}
