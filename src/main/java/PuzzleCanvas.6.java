import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas implements Runnable {
  private boolean paused;
  private byte state;
  private int accumulated;
  private int lastTime = 0;
  private Random random;
  private Graphics graphics;
  private final Font font = Font.getFont(32, 0, 8);
  private final int fontHeight = font.getHeight();
  /**
   * Width of a wide CJK glyph, used as the wrap margin.
   */
  private final int glyphWidth = font.charWidth('\u53e3');
  private String resourcePaths[];
  private Image images[][];
  private int imageCounts[];
  private DirectGraphics directGraphics;
  private int cursorRow;
  private boolean moveLeft;
  private int holdTime;
  private int counter;
  private int counter2;
  private int eventClock;
  private int combo;
  private boolean animating2;
  private int physicsRate;
  private int cursorX;
  private int cursor2;
  private int cursor2Y;
  private int cursor2X;
  private final int enemySize;
  private final int cellSize;
  private byte animFrame2;
  private int movesLeft;
  private final short healthMax[];
  private int keyCode;
  private byte scoreBuffer[];
  private byte animStep;
  private int itemCount;
  private int linesPerPage;
  private int shopTotal;
  private final int frameSize;
  private String statusText;
  private int lineOffsets[];
  private final int colorPalette[];
  private int colorChanges[];
  private String menuLabels[];
  private int dataSize;
  private int dataPos;
  private byte readBuffer[];
  private final int boardsPerRow;
  private int lineRow;
  private int lineX;
  private int charPos;
  private int cursorY;
  private int gridX;
  private int activeRow;
  private int colorValue;
  private char charRows[][];
  private short charOffsets[][][];
  private byte lineModes[];
  private int battleLayers[][][];
  private final int colors[];
  private boolean flashOn;
  private boolean pulse;
  private Image hintImages[];
  /**
   * Flip and rotation constants of DirectGraphics: none, horizontal flip, vertical flip, both,
   * flip plus 270, 270, 90, flip plus 90.
   */
  private static int rotationTable[] = {0, 8192, 16384, 24576, 8462, 270, 90, 8282};

  private void drawChoices(int leftChoice, int rightChoice) {
    if (leftChoice != -1)
      drawClippedImage(images[1][17], 2, 293, leftChoice * 25, 0, 25, 25, 0, 0);
    if (rightChoice != -1)
      drawClippedImage(images[1][17], 238, 293, rightChoice * 25, 0, 25, 25, 0,
          1);
  }

  private void drawStrip(int i, int j, int k) {
    drawTiledImage(images[1][15], i, j, k, 10, 0, 0xa, 0x25);
  }

  private void drawTiledImage(Image image, int i, int j, int k, int l, int i1, int j1, int k1) {
    // Left cap, middle slices j1 wide from source x l, then the right cap mirrored at i + k.
    int l1 = image.getWidth();
    drawClippedImage(image, i, j, 0, i1, l1, k1, 0, 0);
    for (int k2 = i + l1; k2 <= i + k - l1; k2 += j1)
      drawClippedImage(image, k2, j, l, i1, j1, k1, 0, 0);

    drawClippedImage(image, i + k, j, 0, i1, l1, k1, 1, 1);
  }

  private void drawFramedBox(int i, int j, int k, int l) {
    drawPanelFrame(i, j, k, l);
    drawCornerBox(i + 10, j + 10, k - 20, l - 20);
  }

  private void drawPanelFrame(int i, int j, int k, int l) {
    Image image = images[1][15];
    int height = image.getHeight();
    drawTiledImage(image, i, j, k, 10, 0, 25, height);
    drawTiledImage(image, i, (j + l) - height, k, 10, 0, 25, height);
    // Middle rows repeat every 10 px between the top and bottom rows.
    for (int j6 = j + 10; j6 < (j + l) - (height - 5); j6 += 10)
      drawTiledImage(image, i, j6, k, 10, 10, 25, 10);
  }

  private void drawCornerBox(int i, int j, int k, int l) {
    int i1 = i;
    int j1 = j;
    int k1 = k;
    int l1 = l;
    graphics.setColor(0xb06026);
    graphics.fillRect(i1 + 1, j1 + 1, k1 - 2, l1 - 2);
    graphics.drawLine(i1, j1 + 3, i1, (j1 + l1) - 3);
    graphics.drawLine((i1 + k1) - 1, j1 + 3, (i1 + k1) - 1, (j1 + l1) - 3);
    graphics.setColor(0xaf3b27);
    graphics.drawLine(i1 + 3, j1, (i1 + k1) - 3, j1);
    graphics.setColor(0xe8c66e);
    graphics.drawLine(i1 + 3, (j1 + l1) - 1, (i1 + k1) - 3, (j1 + l1) - 1);
    // 4x4 corner pieces, mirrored for the other corners.
    drawClippedImage(images[1][14], i1, j1, 0, 0, 4, 4, 0, 0);
    drawClippedImage(images[1][14], i1, j1 + l1, 0, 4, 4, 4, 0, 2);
    drawClippedImage(images[1][14], i1 + k1, j1, 0, 0, 4, 4, 1, 1);
    drawClippedImage(images[1][14], i1 + k1, j1 + l1, 0, 4, 4, 4, 1, 3);
  }

  private void drawHealthBar(int i, int j) {
    int fill;
    // Percent of the current maximum, capped at 100; 30 of 60 gives 50, one pixel per percent.
    if (movesLeft > healthMax[animFrame2 >> 1])
      fill = 100;
    else
      fill = (movesLeft * 100) / healthMax[animFrame2 >> 1];
    int j2 = 100 - fill;
    drawTiledImage(images[2][5], i, 10, 100, 11, 0, 5, 13);
    if (fill > 0) {
      // Below 16 only part of the left cap fits.
      if (fill < 16) {
        drawClippedImage(images[2][6], i, 10, 0, 0, fill, 13, 0, 0);
        return;
      }
      drawClippedImage(images[2][6], i, 10, 0, 0, 16, 13, 0, 0);
      for (int k1 = i + 16; k1 <= (i + fill) - 3; k1 += 3)
        drawClippedImage(images[2][6], k1, 10, 13, 0, 3, 13, 0, 0);

      // The right cap is drawn only at 100.
      if (j2 == 0)
        drawClippedImage(images[2][6], i + 100, 10, 0, 0, 5, 13, 1, 1);
    }
  }

  private void drawHeaderImage(int i) {
    drawStrip(60, 2, 120);
    drawCornerBox(68, 8, 104, 25);
    graphics.drawImage(images[17][i], 120, 10, 17);
  }

  protected final void keyPressed(int i) {
    keyCode = i;
  }

  private void pushByte(byte byte1) {
    // Grows by 5 while one slot is still free; new slots hold -1.
    if (animStep >= scoreBuffer.length - 1) {
      byte abyte0[] = scoreBuffer;
      scoreBuffer = new byte[scoreBuffer.length + 5];
      for (int i = 0; i < abyte0.length; i++)
        scoreBuffer[i] = abyte0[i];

      for (int j = abyte0.length; j < scoreBuffer.length; j++)
        scoreBuffer[j] = -1;

    }
    scoreBuffer[animStep] = byte1;
    // state always mirrors the top of the stack.
    state = byte1;
    animStep++;
  }

  private void popByte() {
    animStep--;
    // An empty stack never stays empty: it resets the board data and pushes state 4.
    if (animStep > 0) {
      state = scoreBuffer[animStep - 1];
    } else {
      animStep = 0;
      prepareBoardData();
      pushByte((byte) 4);
    }
  }

  private int randomInt(int i) {
    // The unsigned shift clears the sign bit, so the result is 0..i-1; i must be positive.
    return (random.nextInt() >>> 1) % i;
  }

  private void drawBackgroundLines() {
    graphics.setColor(0);
    // Diagonal lines 2 px apart across the 240x320 screen.
    for (int j2 = 319; j2 >= 1; j2 -= 2) {
      graphics.drawLine(-1, 319 - j2, j2 - 2, 318);
      graphics.drawLine(239 - j2, -1, 239, j2 - 1);
    }
  }

  private void drawBackground(int i) {
    switch (i) {
      case 0:
        graphics.setColor(0x2c6685);
        graphics.fillRect(0, 0, 240, 320);
        return;
      case 1:
        graphics.setColor(0x47def4);
        graphics.fillRect(0, 0, 240, 160);
        graphics.setColor(0x7de7ff);
        graphics.fillRect(0, 160, 240, 160);
        break;
      default:
        break;
    }
  }

  private final void drawWrappedText(String s, int i, int j, int k, int l, int height) {
    char c[] = s.toCharArray();
    int l1 = c.length;
    // the line layout is rebuilt only when the text differs from the cached one
    boolean hasTxt = !(shopTotal == l1 && (l1 <= 10 || statusText.compareTo(s.substring(0, 10)) == 0));
    if (hasTxt && l1 > 10)
      statusText = s.substring(0, 10);

    graphics.setFont(font);
    int i2;
    int l3;
    if (hasTxt) {
      shopTotal = l1;
      i2 = 0;
      l3 = 0;
    } else {
      l3 = i2 = lineOffsets[i];
    }
    int k3 = 0;
    int pageLines = height / frameSize;
    linesPerPage = pageLines;
    int i3 = hasTxt ? 0 : i;
    int i4 = l1;
    if (!hasTxt) {
      // The page ends at the offset of the line after the last visible one, clamped to the text
      // length.
      i4 = Math.min(lineOffsets[Math.min(itemCount, i + Math.min(itemCount, pageLines))], l1);
      // The last slot of colorChanges holds the run count and the slots before it hold (position,
      // color) pairs; runs that start before this page are replayed so the page opens in the right
      // color.
      for (int j2 = 0; j2 < colorChanges[colorChanges.length - 1] && i2 > colorChanges[j2 << 1]; j2++)
        graphics.setColor(colorChanges[(j2 << 1) + 1]);
    } else {
      lineOffsets[0] = 0;
      colorChanges[colorChanges.length - 1] = 0;
    }
    while (i2 < i4) {
      int k2 = k + frameSize * (i3 - i);
      char ch = c[i2];
      if (ch == '\n') {
        if (i3 >= i && i3 < i + pageLines && i2 > l3)
          graphics.drawChars(c, l3, i2 - l3, j, k2, 0);
        i3++;
        i2++;
        if (hasTxt)
          lineOffsets[i3] = i2;
        k3 = 0;
        l3 = i2;
        continue;
      }
      if (ch == '&') {
        // '&' followed by a letter switches the palette color
        i2++;
        // The letter after '&' indexes colorPalette from 'a', so "&c" selects colorPalette[2].
        graphics.setColor(colorPalette[c[i2] - 97]);
        l3 = i2 + 1;
        if (hasTxt) {
          colorChanges[colorChanges[colorChanges.length - 1] << 1] = i2;
          colorChanges[(colorChanges[colorChanges.length - 1] << 1) + 1] = colorPalette[c[i2] - 97];
          colorChanges[colorChanges.length - 1]++;
        }
      } else {
        k3 += font.charWidth(ch);
      }
      // The overflowing char is not consumed, so it starts the next line.
      if (k3 > l) {
        if (i3 >= i && i3 < i + pageLines)
          graphics.drawChars(c, l3, i2 - l3, j, k2, 0);
        i3++;
        if (hasTxt)
          lineOffsets[i3] = i2;
        k3 = 0;
        l3 = i2;
        continue;
      }
      i2++;
    }
    if (i2 > l3) {
      if (i3 >= i && i3 < i + pageLines)
        graphics.drawChars(c, l3, i2 - l3, j, k + frameSize * (i3 - i), 0);
      i3++;
      if (hasTxt)
        lineOffsets[i3] = i2;
    }
    if (hasTxt)
      itemCount = i3;
  }

  private final void loadStrings(int i) {
    int readCount = 0;
    String resName = "/str/s" + i;

    readBuffer = new byte[0x1000];
    dataPos = 0;
    InputStream inputStream = getClass().getResourceAsStream(resName);
    try {
      dataSize = inputStream.available();

      gridX = dataSize;
      // At most 20 non-empty lines fit.
      menuLabels = new String[20];
      while (dataPos < dataSize) {
        String s1 = readLine(inputStream);
        if (s1.length() > 0) {
          menuLabels[readCount++] = s1;
          gridX = readCount;
        }
      }
    } catch (Exception exception) {
      // lines read so far are kept
    } finally {
      try {
        inputStream.close();
      } catch (Exception localException7) {}
    }
    readBuffer = null;
  }

  private String readLine(InputStream inputStream) throws Exception {
    String s = null;
    byte byte0 = 0;
    byte byte1 = 0;
    int i = 0;
    int aval = dataSize - dataPos;
    do {
      byte1 = byte0;
      byte0 = (byte) inputStream.read();
      readBuffer[i++] = byte0;
    } while (((byte1 != '\r') || (byte0 != '\n')) && i <= aval);

    dataPos += i;
    // A bare CR LF line yields "", and loadStrings drops empty lines.
    if (i > 2)
      s = new String(readBuffer, 0, i - 1, "UTF-8");
    else {
      s = "";
    }
    return s;
  }

  private final void prepareText() {
    graphics.setFont(font);
    flashOn = false;
    pulse = false;
    lineRow = 0;
    charPos = 0;
    activeRow = 0;
    lineX = 0;
    charRows = new char[gridX][];
    charOffsets = new short[gridX][][];
    lineModes = new byte[gridX];
    battleLayers = new int[gridX][10][2];
    for (int row = 0; row < gridX; row++) {
      int len = menuLabels[row].length();
      charRows[row] = new char[len];
      charOffsets[row] = new short[len][2];
      int col = 0;
      int layer = 0;
      // Row 0 skips its first character.
      for (int i = row != 0 ? 0 : 1; i < len; i++)
        switch (menuLabels[row].charAt(i)) {
          case '&':
            // '&' followed by a digit starts a new color run
            i++;
            if (layer < 9) {
              battleLayers[row][layer][0] = col;
              // The digit after '&' indexes colors, so "&2" gives colors[2]; only 9 runs are kept.
              battleLayers[row][layer][1] = colors[menuLabels[row].charAt(i) - 48];
              layer++;
            }
            break;

          case '%':
            // '%' followed by a letter selects the line's picture mode
            String label = menuLabels[row];
            i++;
            char modeChar = label.charAt(i);
            // The letter after '%' becomes the mode, 'a' = 0; drawText shows images[21][0..1] for
            // 0 and 1, images[16][mode-10] for 10..24, and shifts text 60 px right for 25.
            byte mode = (byte) (modeChar - 97);
            lineModes[row] = mode;
            break;

          default:
            charRows[row][col] = menuLabels[row].charAt(i);
            col++;
            break;
        }
    }

  }

  private final int colorForIndex(int cpos) {
    for (int j = 0; j < 9; j++) {
      // Unused run slots start at 0, which ends the search; with runs at 0 and 5, index 3 gets the
      // first run's color.
      if (cpos >= battleLayers[activeRow][j][0] && cpos < battleLayers[activeRow][j + 1][0])
        return battleLayers[activeRow][j][1];
    }
    return colors[0];
  }

  private final void advanceChar() {
    lineX += font.charWidth(charRows[activeRow][charPos]) + 2;
    charPos++;
    // Wraps before a full-width glyph would pass x = 190; past boardsPerRow rows the page is full,
    // and the char that did not fit is undone so the next page starts with it.
    if (lineX > 190 - glyphWidth) {
      lineX = 0;
      lineRow++;
      if (lineRow > boardsPerRow) {
        flashOn = true;
        lineX = 0;
        lineRow = 0;
        charPos--;
      }
    }
    if (!flashOn) {
      charOffsets[activeRow][charPos][0] = (short) lineX;
      charOffsets[activeRow][charPos][1] = (short) (lineRow * frameSize);
    }
  }

  private final void updateText() {
    // '$' marks the end of a text line
    if (charRows[activeRow][charPos + 1] == '$')
      pulse = true;
    else if (!flashOn)
      advanceChar();

    if (keyCode != 0) {
      // A key on a full page starts the next page at the held-back char.
      if (flashOn) {
        flashOn = false;
        charPos++;
        cursorY = charPos;
        return;
      }
      if (pulse) {
        pulse = false;
        charPos = 0;
        cursorY = 0;
        lineX = 0;
        lineRow = 0;
        // In state 13 only rows 0..3 have a picture; the old one is dropped before the next is
        // loaded.
        if (activeRow < 4) {
          if (state == 13) {
            images[16][activeRow] = null;
          }
        }
        activeRow++;
        if (activeRow < 4) {
          if (state == 13) {
            loadFrameImage(16, activeRow);
          }
        }

        // Past the last row the text is finished and activeRow stays on the last row.
        if (activeRow >= gridX) {
          animating2 = true;
          activeRow = gridX - 1;
          return;
        }
      } else {
        // A key mid-line reveals the rest of the line at once, up to '$' or a full page.
        for (; charRows[activeRow][charPos + 1] != '$' && !flashOn; advanceChar());
        pulse = false;
      }
    }
  }

  private void drawText() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    if (activeRow < gridX) {
      if (lineModes[activeRow] < 10) {
        if (lineModes[activeRow] == 0)
          graphics.drawImage(images[21][0], 120, 70, 17);
        else if (lineModes[activeRow] == 1)
          graphics.drawImage(images[21][1], 120, 70, 17);
        else if (lineModes[activeRow] == 2);
      } else if (lineModes[activeRow] >= 10 && lineModes[activeRow] < 25)
        graphics.drawImage(images[16][lineModes[activeRow] - 10], 120, 70, 17);
    }
    graphics.setColor(colors[0]);
    // Only chars from the current page start up to the typed position are drawn.
    for (int i = cursorY; i <= charPos; i++) {
      colorValue = colorForIndex(i);
      graphics.setColor(colorValue);
      if (activeRow < gridX && lineModes[activeRow] == 25)
        graphics.drawChar(charRows[activeRow][i], 20 + charOffsets[activeRow][i][0] + 60, 225 + charOffsets[activeRow][i][1], 0);
      else
        graphics.drawChar(charRows[activeRow][i], 20 + charOffsets[activeRow][i][0], 225 + charOffsets[activeRow][i][1], 0);
    }

  }

  private final void loadImages(int imgSetId) {
    // A set already loaded is kept as is.
    if (images[imgSetId] != null)
      return;
    try {
      images[imgSetId] = new Image[imageCounts[imgSetId]];
      InputStream inStream = getClass().getResourceAsStream(resourcePaths[imgSetId]);
      byte imgBuf[] = null;
      for (int i = 0; i < imageCounts[imgSetId]; i++) {
        // Each entry is a 2-byte little-endian length then the image bytes; bytes 0x34 0x12 give
        // 0x1234. Lengths above 32767 read as negative.
        short imgLen = readShort(inStream);
        // One buffer is reused and only grows.
        if (imgBuf == null || imgBuf.length < imgLen)
          imgBuf = new byte[imgLen];
        inStream.read(imgBuf, 0, imgLen);
        images[imgSetId][i] = Image.createImage(imgBuf, 0, imgLen);
      }
      inStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadNetImages() {
    try {
      hintImages = new Image[9];
      InputStream inStream = getClass().getResourceAsStream("/netMore");
      byte imgBuf[] = null;
      for (int i = 0; i < 9; i++) {
        short imgLen = readShort(inStream);
        if (imgBuf == null || imgBuf.length < imgLen)
          imgBuf = new byte[imgLen];
        inStream.read(imgBuf, 0, imgLen);
        hintImages[i] = Image.createImage(imgBuf, 0, imgLen);
      }
      inStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadFrameImage(int frameSet, int frameIdx) {
    int frameCount = imageCounts[16];
    if (images[16] == null)
      images[16] = new Image[imageCounts[16]];
    if (images[16][frameIdx] != null)
      return;
    InputStream inputStream = getClass().getResourceAsStream(resourcePaths[16]);
    int imgLen = 0;
    byte imgData[] = null;
    try {
      // An index past the frame count leaves the slot null.
      if (frameIdx < frameCount) {
        // skip the length-prefixed entries before the wanted frame
        for (int j = 0; j < frameIdx; j++) {
          // Read as int, so lengths up to 65535 work here.
          imgLen = ((inputStream.read() & 0xff) | (inputStream.read() << 8 & 0xff00));
          inputStream.skip(imgLen);
        }

        imgLen = ((inputStream.read() & 0xff) | (inputStream.read() << 8 & 0xff00));
        imgData = new byte[imgLen];
        inputStream.read(imgData, 0, imgLen);
        images[16][frameIdx] = Image.createImage(imgData, 0, imgLen);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      try {
        inputStream.close();
      } catch (Exception closeException) {
        closeException.printStackTrace();
      }
    }

  }

  private static short readShort(InputStream inputstream) throws IOException {
    return (short) ((inputstream.read() & 0xff) | (inputstream.read() << 8 & 0xff00));
  }

  private final void unloadImages(int i) {
    // -1 means no set to free.
    if (i == -1) {
      return;
    } else {
      images[i] = null;
      System.gc();
      return;
    }
  }

  // draws the image with one of the flip/rotation modes from rotationTable
  private void drawTransformed(Image image, int x, int y, int transform) {
    directGraphics.drawImage(image, x, y, 0, rotationTable[transform]);
  }

  // anchor bits: 1 right, 4 horizontal center, 2 bottom, 8 vertical center
  private final void drawAnchoredString(String s, int x, int y, int anchor) {
    int stringWidth = font.stringWidth(s);
    // Right wins over center, bottom over middle.
    if ((anchor & 1) != 0) {
      x -= stringWidth;
    } else if ((anchor & 4) != 0) {
      x -= stringWidth >> 1;
    }
    if ((anchor & 2) != 0) {
      y -= fontHeight - 1;
    } else if ((anchor & 8) != 0) {
      y -= (fontHeight >> 1) - 1;
    }
    graphics.drawString(s, x, y, 0);
  }
}
