import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PuzzleCanvas extends FullCanvas implements Runnable {

    private int keyCode;

    private boolean paused;

    private int frameCount2;

    private int counter;

    private int counter2 = 0;

    private Graphics g;

    private final Font font = Font.getFont(32, 0, 8);

    private final int fontHeight = font.getHeight();

    /**
     * This is the width of one full-width character, used as a cell measure.
     */
    private final int glyphWidth = font.charWidth('\u53e3');

    private Image[][] images;

    private byte state;

    private int cursor;
    private int cursor2;
    private int cursorCol;

    private int gutterOffset;
    private int enemy3X;

    private int frameIndex2;
    private final int baseY2;

    private int scrollRow;
    private int scrollOffset;

    private int movesLeft;

    private int elapsedTicks;

    private int hintTime;

    private int hintCount;
    private int rowCount;

    private int menuCursor;
    private int fadeTimer;
    private int cursorIndex;
    private int fxY;
    private Image[] hintImages;
    private boolean assetsReady;
    private final byte[][] PLAYER_ANI;
    private int dialogLine;
    private int dialogSpeed;
    private int dialogDelay;
    private final short[] BUTTON_POSITIONS;
    private int sceneX;
    private int frameIndex;
    private int animTick;
    private final byte[] dirDeltas;
    private final byte[][][] ringOffsets;
    private int[][][] pieceAnimStates;
    private final int[][] boardOffsets;
    private final int[][] boardSizes;
    private final int[] colorTable;
    private int[] colorCache;
    private final byte[] animationFrames;
    private byte checksum;
    private int[][] entries;
    private Image[] entryImages;
    private int bannerOffset;
    private int blinkTick;
    private boolean blinking;
    private final byte[][] barOffsets;

    private void drawTextBox(String text, int x, int y, int width) {
        int total = font.stringWidth(text);
        // The line count is rounded up: a width of 250 in a box width of 100 gives 3 lines. The
        // width must be positive.
        int lines = (total + width - 1) / width;
        int boxH = (fontHeight + 2) * lines;
        int pad = 20;
        drawFramedBox(x - pad, y - pad, width + pad + pad, boxH + pad + pad);
        g.setColor(0xf8f800);
        drawWrappedText(text, 0, x, y, width, boxH);
    }

    private void drawBlinkingFrame(int x, int y, int width, int height) {
        g.setColor(0xffff00);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        int gap = 3;
        int bars = width / gap;
        int vbars = height / gap;
        // assetsReady is used here as the phase flag and flips on every call made during a frame
        // where frameCount2 is a multiple of 4. The red squares then swap between alternate
        // 3-pixel cells, so the border appears to march.
        if ((frameCount2 & 3) == 0) { assetsReady = !assetsReady; }
        g.setColor(0xff0000);
        if (assetsReady) {
            for (int i = 0; i < bars; i += 2) {
                g.fillRect(x + i * gap, y, gap, gap);
                g.fillRect(x + i * gap + gap, y + height - gap + 1, gap, gap);
            }
            for (int j = 0; j < vbars; j += 2) {
                g.fillRect(x, y + j * gap, gap, gap);
                g.fillRect(x + width - gap + 1, y + j * gap + gap, gap, gap);
            }
        } else {
            for (int i = 0; i < bars; i += 2) {
                g.fillRect(x + i * gap, y + height - gap + 1, gap, gap);
                g.fillRect(x + i * gap + gap, y, gap, gap);
            }
            for (int j = 0; j < vbars; j += 2) {
                g.fillRect(x + width - gap + 1, y + j * gap, gap, gap);
                g.fillRect(x, y + j * gap + gap, gap, gap);
            }
        }
    }

    private final void drawImageAligned(Image img, int x, int y, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        // These anchor bits are this class's own scheme, not the Graphics constants: bit 2 centres
        // horizontally, bit 3 centres vertically, bit 0 aligns right, bit 1 aligns bottom. The
        // shifts add up when several bits are set.
        if ((anchor & (1 << 2)) != 0) { x -= w >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= h >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= w; }
        if ((anchor & (1 << 1)) != 0) { y -= h; }
        g.drawImage(img, x, y, 0);
        // The clip is always reset to the full 240x320 screen afterwards, so a clip set by the
        // caller does not survive this call.
        g.setClip(0, 0, 240, 320);
    }

    private final void drawClippedImage(Image img, int x, int y, int srcX, int srcY, int w, int h, int transform, int anchor) {
        if ((anchor & (1 << 2)) != 0) { x -= w >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= h >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= w; }
        if ((anchor & (1 << 1)) != 0) { y -= h; }
        // The clip is a w-by-h window at the anchored spot, and the image is shifted by the source
        // offset so only that frame shows. Anchor shifts use the untransformed w and h even for
        // the swapped-axis cases.
        g.setClip(x, y, w, h);
        if (transform == 0) {
            g.drawImage(img, x - srcX, y - srcY, 0);
        } else {
            int iw = img.getWidth();
            int ih = img.getHeight();
            switch (transform) {
                // With bit 0 the source column counts from the right edge: iw 100, srcX 20, w 30
                // places the image 50 pixels left of x.
                case (1 << 0): drawRotatedImage(img, x - (iw - srcX - w), y - srcY, transform); break;
                case (1 << 1): drawRotatedImage(img, x - srcX, y - (ih - srcY - h), transform); break;
                case (1 << 0) | (1 << 1): drawRotatedImage(img, x - (iw - srcX - w), y - (ih - srcY - h), transform); break;
                // Transforms with bit 2 set draw the frame with its axes swapped, so the clip
                // becomes h wide and w high to match the drawn footprint.
                case (1 << 2): g.setClip(x, y, h, w); drawRotatedImage(img, x - srcY, y - srcX, transform); break;
                case (1 << 0) | (1 << 2): g.setClip(x, y, h, w); drawRotatedImage(img, x - (ih - srcY - h), y - srcX, transform); break;
                case (1 << 1) | (1 << 2): g.setClip(x, y, h, w); drawRotatedImage(img, x - srcY, y - (iw - srcX - w), transform); break;
                case (1 << 0) | (1 << 1) | (1 << 2): g.setClip(x, y, h, w); drawRotatedImage(img, x - (ih - srcY - h), y - (iw - srcX - w), transform); break;
                default: /* unknown transform */ break;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private void drawNumber(int value, int x, int y, int kind, int anchor) {
        String str = Integer.toString(value);
        Image srcImage = null;
        int tx = 0;
        int ty = 0;
        switch (kind) {
            case 0: srcImage = images[2][1]; break;
            case 1: srcImage = images[1][10]; break;
            case 2: srcImage = images[1][11]; break;
            default: /* unknown kind */ break;
        }
        byte glyphW = PLAYER_ANI[kind][0];
        byte glyphH = PLAYER_ANI[kind][1];
        // dialogLine is overwritten with the unspaced string width: "123" with glyphW 8 gives 24,
        // and centring moves x left by 12.
        dialogLine = glyphW * str.length();
        if ((anchor & (1 << 2)) != 0) { x -= dialogLine >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= glyphH >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= dialogLine; }
        if ((anchor & (1 << 1)) != 0) { y -= glyphH; }
        for (int i = 0; i < str.length(); i++) {
            int digit = str.charAt(i) - 48;
            if (kind == 0) {
                // Kind 0 digits overlap by 2 pixels each, so with glyphW 10 the fourth digit lands
                // at x + 24, not x + 30.
                drawClippedImage(srcImage, x + i * glyphW - (i << 1), y, digit * glyphW, 0, glyphW, glyphH, 0, 0);
            } else {
                drawClippedImage(srcImage, x + i * glyphW, y, digit * glyphW, 0, glyphW, glyphH, 0, 0);
            }
        }
    }

    private void drawArrowRight(int x, int y, int id) {
        g.setClip(x + (frameCount2 % 3), y, 6, 9);
        g.drawImage(images[1][13], x + (frameCount2 % 3), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private void drawArrowLeft(int x, int y, int id) {
        g.setClip(x - (frameCount2 % 3), y, 6, 9);
        // The image sits 6 pixels left of the clip window, so the left arrow shows image columns 6
        // to 11 while the right arrow shows columns 0 to 5. The frameCount2 % 3 term bobs both by
        // 0 to 2 pixels.
        g.drawImage(images[1][13], x - 6 - (frameCount2 % 3), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private void drawArrowUp(int x, int y, int id) {
        g.setClip(x, y - (frameCount2 % 3), 9, 6);
        // Up shows rows 6 to 11 of the rotated image and down shows rows 0 to 5, matching the
        // left/right split.
        drawRotatedImage(images[1][13], x, y - 6 - (frameCount2 % 3), 6);
        g.setClip(0, 0, 240, 320);
    }

    private void drawArrowDown(int x, int y, int id) {
        g.setClip(x, y + (frameCount2 % 3), 9, 6);
        drawRotatedImage(images[1][13], x, y + (frameCount2 % 3), 6);
        g.setClip(0, 0, 240, 320);
    }

    private final void setScreen(int type, boolean flag) {
        dialogSpeed = type;
        dialogDelay = 0;
        frameIndex = 0;
        animTick = 0;
        sceneX = 148;
        unloadImages(3);
        loadImages(18);
        if (type == 2) {
            // With type 2 and the flag set, the selector skips the sliding halves and starts at
            // the single-image stage.
            if (flag) { dialogDelay = 1; }
        }
        pushByte((byte)20);
    }

    private final void drawSelector() {
        switch (dialogSpeed) {
            case 0:
            case 2:
                switch (dialogDelay) {
                    case 0:
                        for (int i = 0; i < 2; i++) {
                            // `frameIndex + i << 1` parses as `(frameIndex + i) * 2`, so
                            // BUTTON_POSITIONS holds (srcX, width) pairs. The two halves are
                            // mirrored around x = 120.
                            drawClippedImage(images[18][0],
                                i == 0 ? sceneX : 240 - sceneX,
                                155,
                                BUTTON_POSITIONS[frameIndex + i << 1],
                                0,
                                BUTTON_POSITIONS[(frameIndex + i << 1) + 1],
                                60,
                                0,
                                1 << 3 | 1 << 2);
                        }
                        break;
                    case 1:
                        drawImageAligned(images[18][dialogSpeed == 0 ? 1 : 2],
                            120 + dirDeltas[frameIndex],
                            155 + dirDeltas[frameIndex + 1],
                            1 << 3 | 1 << 2);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                drawImageAligned(images[18][3],
                    120 + dirDeltas[frameIndex],
                    155 + dirDeltas[frameIndex + 1],
                    1 << 3 | 1 << 2);
                break;
            default:
                break;
        }
    }

    private void resetSprites() {
        if (images[19] == null) { loadImages(19); }
        for (int i = 0; i < pieceAnimStates.length; i++) {
            for (int j = 0; j < pieceAnimStates[i].length; j++) {
                pieceAnimStates[i][j][0] = boardOffsets[i][0];
                pieceAnimStates[i][j][1] = boardOffsets[i][1];
                pieceAnimStates[i][j][2] = boardOffsets[i][0];
                pieceAnimStates[i][j][3] = boardOffsets[i][1];
            }
        }
        for (int c = 0; c < colorCache.length; c++) { colorCache[c] = colorTable[c]; }
    }

    private void moveSprites() {
        for (int i = 0; i < pieceAnimStates.length; i++) {
            // colorCache is a per-group start delay copied from colorTable. A group starts moving
            // only after its count reaches zero.
            if (colorCache[i] <= 0) {
                for (int j = 0; j < pieceAnimStates[i].length; j++) {
                    pieceAnimStates[i][j][2] = pieceAnimStates[i][j][2] + this.ringOffsets[i][j][0];
                    pieceAnimStates[i][j][3] = pieceAnimStates[i][j][3] + this.ringOffsets[i][j][1];
                }
            } else {
                colorCache[i]--;
            }
        }
    }

    private void drawSprites() {
        for (int i = 0; i < pieceAnimStates.length; i++) {
            if (colorCache[i] <= 0) {
                for (int j = 0; j < pieceAnimStates[i].length; j++) {
                    if (pieceAnimStates[i][j][2] <= 240 && pieceAnimStates[i][j][2] >= 0) {
                        // Once a piece has left its group's range around the origin, break skips
                        // every later piece in that group for this frame.
                        if (pieceAnimStates[i][j][2] > pieceAnimStates[i][j][0] + boardSizes[i][0]
                            || pieceAnimStates[i][j][2] < pieceAnimStates[i][j][0] - boardSizes[i][0]) { break; }
                        if (pieceAnimStates[i][j][3] <= 320 && pieceAnimStates[i][j][3] >= 0) {
                            if (pieceAnimStates[i][j][3] > pieceAnimStates[i][j][1] + boardSizes[i][1]
                                || pieceAnimStates[i][j][3] < pieceAnimStates[i][j][1] - boardSizes[i][1]) { break; }
                            g.drawImage(images[19][0 + i],
                                pieceAnimStates[i][j][2],
                                pieceAnimStates[i][j][3],
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void hideNotify() {
        // frameIndex2 is kept only while in state 4.
        if (state != 4) { frameIndex2 = 0; }
        System.out.println("========" + state);
        switch (state) {
            case 10:
            case 19:
                cursorIndex = 0;
                fxY = 0;
                pushByte((byte)16);
                break;
            case 14:
                menuCursor = 0;
                fadeTimer = 0;
                pushByte((byte)15);
                break;
            default:
                break;
        }
        // State 21 is pushed only when the current state is not already 21.
        if (state != 21) { pushByte((byte)21); }
    }

    protected final void showNotify() {
    }

    private final void drawEntries() {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < checksum; i++) {
            int ex = entries[i][0];
            int ey = entries[i][1];
            if (entries[i][2] == 3 || entries[i][2] == 4) {
                // Modes 3 and 4 draw images[0][7] through the (offset, width) pair that entry[6]
                // selects in animationFrames, and never draw their own entryImages.
                ex -= animationFrames[entries[i][6] << 1];
                g.setClip(ex + animationFrames[entries[i][6] << 1], ey, animationFrames[(entries[i][6] << 1) + 1], 320);
                g.drawImage(images[0][7], ex, ey, 0);
            } else if (entries[i][2] == 2) {
                // The frame index is a1 minus the countdown. When entry[5] is 1 the order
                // reverses: with a1 5 and a2 4, frame 1 becomes 5 - 1 - 2 = 2.
                int rem = entries[i][3] - entries[i][4];
                if (entries[i][5] == 1) { rem = entries[i][3] - rem - 2; }
                ex -= entries[i][6] * rem;
                g.setClip(ex + entries[i][6] * rem, ey, entries[i][6], 320);
            }
            if (entries[i][2] != 3 && entries[i][2] != 4) { g.drawImage(entryImages[i], ex, ey, 0); }
            g.setClip(0, 0, 240, 320);
        }
    }

    private final void addEntry(Image img, int x, int y, int mode, int anchor, int a1, int a2, int a3, int a4, int slot) {
        if (entryImages == null) { entryImages = new Image[26]; }
        // Capacity is 26 entries, and adds beyond that are silently dropped.
        if (checksum < 26) {
            int[] entry = entries[checksum];
            // Entries draw in index order, so inserting at slot puts this image beneath the later
            // ones. The entry that held that slot moves to the end.
            if (slot >= 0 && slot < checksum) {
                entries[checksum] = entries[slot];
                entryImages[checksum] = entryImages[slot];
                entryImages[slot] = img;
                entries[slot] = entry;
                entry = entries[slot];
            } else {
                entryImages[checksum] = img;
            }
            if (mode == 3) {
                entry[6] = a4;
            } else {
                int w = img.getWidth();
                int h = img.getHeight();
                if (mode == 2) {
                    // Mode 2 treats the image as a horizontal strip of a1 frames, so a1 must be
                    // nonzero.
                    w /= a1;
                    entry[6] = w;
                }
                int px = 0;
                int py = 0;
                // Right alignment wins over horizontal centring here, unlike drawImageAligned.
                // Bottom alignment uses h - 1, one pixel lower than drawImageAligned.
                if ((anchor & (1 << 0)) != 0) { px = 0 - w; }
                else if ((anchor & (1 << 2)) != 0) { px = 0 - (w >> 1); }
                if ((anchor & (1 << 1)) != 0) { py = 0 - (h - 1); }
                else if ((anchor & (1 << 3)) != 0) { py = 0 - ((h >> 1) - 1); }
                x += px;
                y += py;
                if (mode == 1) {
                    // The mode 1 target gets the same anchor offset as the start, so both points
                    // refer to the same corner of the image.
                    a2 += px;
                    a3 += py;
                }
            }
            entry[0] = x;
            entry[1] = y;
            entry[2] = mode;
            entry[3] = a1;
            entry[4] = a2;
            entry[5] = a3;
            checksum++;
        }
    }

    private final void updateEntry(int index, int mode, int anchor, int a1, int a2, int a3) {
        if (index < checksum) {
            int[] entry = entries[index];
            if (mode == 1) {
                int w = entryImages[index].getWidth();
                int h = entryImages[index].getHeight();
                if ((anchor & (1 << 0)) != 0) { a2 -= w; }
                else if ((anchor & (1 << 2)) != 0) { a2 -= w >> 1; }
                if ((anchor & (1 << 1)) != 0) { a3 -= h - 1; }
                else if ((anchor & (1 << 3)) != 0) { a3 -= (h >> 1) - 1; }
            }
            entry[2] = mode;
            entry[3] = a1;
            entry[4] = a2;
            entry[5] = a3;
        }
    }

    private final void removeEntry(int index) {
        if (index >= 0) {
            if (index < checksum) {
                int[] entry = entries[index];
                // The last entry is swapped into the freed index, which changes its draw order. A
                // negative index clears every entry.
                entries[index] = entries[--checksum];
                entries[checksum] = entry;
                entryImages[index] = null;
                entryImages[index] = entryImages[checksum];
                entryImages[checksum] = null;
            }
        } else {
            checksum = 0;
            entryImages = null;
        }
    }

    private final void updateEntryMotion() {
        for (int i = checksum - 1; i >= 0; i--) {
            int[] entry = entries[i];
            switch (entry[2]) {
                case 1:
                    if (entry[3] > 0) {
                        // Each tick covers 1/remaining of the distance left, and the step count
                        // reaches 1 on the last tick, so the entry lands exactly on target: 0 to
                        // 90 over 3 steps goes 30, 60, 90.
                        entry[0] += (entry[4] - entry[0]) / entry[3];
                        entry[1] += (entry[5] - entry[1]) / entry[3];
                        entry[3]--;
                    }
                    break;
                case 2:
                    if (entry[4] > 1) { entry[4]--; }
                    break;
                case 3:
                    if (entry[3] > 0) {
                        int dx = (entry[4] - entry[0]) / entry[3];
                        int dy = (entry[5] - entry[1]) / entry[3];
                        entry[0] += dx;
                        entry[1] += dy;
                        if (--entry[3] == 0) {
                            // On arrival, entry[4] and entry[5] become ±8 (or 0) in the direction
                            // the entry was travelling.
                            entry[4] = dx > 0 ? 8 : dx < 0 ? -8 : 0;
                            entry[5] = dy > 0 ? 8 : dy < 0 ? -8 : 0;
                        }
                    } else if (entry[4] == 0) {
                        switch (entry[3]) {
                            case -3: case 0: entry[0] += entry[4]; entry[1] += entry[5]; break;
                            case -2: entry[4] >>= 1; entry[5] >>= 1;
                            case -1: entry[0] -= entry[4]; entry[1] -= entry[5]; break;
                        }
                        entry[3]--;
                    }
                    break;
                case 4:
                    if (entry[3] > 0) {
                        switch (entry[5]) {
                            // The four diagonal steps cancel out (x: -,-,+,+; y: +,-,-,+), so each
                            // full cycle returns the entry to where it started. entry[3] counts
                            // the cycles left.
                            case 0: entry[0] -= entry[4]; entry[1] += entry[4]; break;
                            case 1: entry[0] -= entry[4]; entry[1] -= entry[4]; break;
                            case 2: entry[0] += entry[4]; entry[1] -= entry[4]; break;
                            case 3: entry[0] += entry[4]; entry[1] += entry[4]; break;
                        }
                        if (++entry[5] >= 4) { entry[5] = 0; entry[3]--; }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final void drawTitleBackground() {
        g.setColor(10616063);
        g.fillRect(0, 0, 240, 320);
        // The tiles run to x = 272 so the 32-pixel strip covers the full 240-pixel width.
        for(int i = 0; i <= 272; i+=32)
            g.drawImage(hintImages[0],i,100, 0);
        g.drawImage(hintImages[1],15,30, 0);
        g.drawImage(hintImages[8],74,55, 0);
        g.drawImage(hintImages[2],181,55, 0);
        g.drawImage(hintImages[7],211,55, 0);
        g.setClip(0,173,240,18);
        g.drawImage(hintImages[3],53,173-bannerOffset, 0);
        g.setClip(0,0,240,320);
        g.drawImage(hintImages[4],53,201, 0);
        g.setColor(0xffffff);
        drawStringAligned("wap.gamesite.example", 120,224, 4);
        g.drawImage(hintImages[5],2,302, 0);
        g.drawImage(hintImages[6],207,302, 0);
    }

    private final void updateTitleScreen() {
        if (!blinking) {
            // The banner scrolls 3 pixels per tick and wraps from 75 to 0. At 0, 18, 36 and 54 it
            // holds for 20 ticks, so each hold shows one 18-pixel band through the clip.
            if ((bannerOffset+=3) > 72) {
                bannerOffset = 0;
            }
            if (bannerOffset%18==0&&bannerOffset!=72) {
                blinking = true;
            }
        }
        if (blinking) {
            if (++blinkTick >= 20) {
                blinking = false;
                blinkTick = 0;
            }
        }

        switch (keyCode) {
            default: return;
            case 53: // '5'
            case -6: // left soft key
            case -5: // select
                // If the request throws, the screen stays as it is and the app keeps running.
                try {
                    ((MIDlet)CMIDlet.instance).platformRequest("http://more.gamesite.example/gamecms/go/jpgd");
                    paused = false;
                    CMIDlet.shutdown();
                    return;
                } catch (Exception e) {
                    return;
                }
            case -7: // right soft key
                paused = false;
                break;
        }
    }

    private void drawResultScreen(int type, int id) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (type == 0) {
            // `240 - w >> 1` parses as `(240 - w) / 2`, which centres the image horizontally.
            g.drawImage(images[22][9],240-images[22][9].getWidth()>>1,103, 0);
            g.drawImage(images[22][2],240-images[22][2].getWidth()>>1,176, 0);
            if (id > 10) {
                g.drawImage(images[22][10],240-images[22][10].getWidth()>>1,320-images[22][10].getHeight(), 0);
            }
        } else {
            g.drawImage(images[22][1],32,56, 0);
            if (id < 7) {
                int dy = id == 6 ? 15 : 0;
                g.drawImage(images[22][2],48,136+dy, 0);
                g.drawImage(images[22][8],96,160, Graphics.VCENTER | Graphics.LEFT);
            } else {
                // diff is clamped to 0..14. Each barOffsets row holds (image index, y offset)
                // pairs for columns at x = 42, 94 and 146, and an index of 0 means nothing is
                // drawn.
                int diff = Math.min(14, id-7);
                for (int i = 0; i < 3; i++) {
                    if (barOffsets[i][diff<<1] > 0) {
                        g.drawImage(images[22][barOffsets[i][diff<<1]],42+52*i,129+barOffsets[i][(diff<<1)+1], 0);
                    }
                }
            }
        }
    }
}
