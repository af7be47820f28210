import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implementing Runnable lets the canvas itself be handed to a Thread as its body.
 */
public final class PuzzleCanvas extends FullCanvas
        implements Runnable {

    // ══════════════════════════════════════════════════════════
    // SECTION 1 — FIELDS
    // ══════════════════════════════════════════════════════════

    private boolean paused;

    private byte state;

    private int frameCount2;

    private int counter;

    private int counter2 = 0;

    private Image buffer;

    private Random random;

    private Graphics graphics;

    /**
     * The MIDP constants here are FACE_MONOSPACE (32), STYLE_PLAIN (0) and SIZE_SMALL (8). Every
     * text metric below comes from this one font.
     */
    private final Font font = Font.getFont(32, 0, 8);

    /**
     * Instance fields are initialized in declaration order, so this must stay below the font
     * field. Moved above it, font would still be null when this runs and construction would throw.
     */
    private final int fontHeight = font.getHeight();

    /**
     * The width of this single character is measured once and never changes, because the font is
     * final.
     */
    private final int glyphWidth = font.charWidth((char) 21475);

    /**
     * This and the other final fields without an initializer must be assigned exactly once on
     * every constructor path, or the class will not compile.
     */
    private final short mapWidth;

    private final short cellSize, cellHeight;

    private String resourcePaths[];

    private Image images[][];

    private int imageCounts[];

    private String texts[];

    private DirectGraphics directGraphics;

    private int cursor2;

    private boolean loading;

    private byte soundType;

    private int enemy1X;
    private int cursorRow, cursorCol, cursorY2, enemy3X, bottomGap;

    private int gold, hunger, exp, attack, armAngle, armX;

    private int armY, cameraY, dialogX, dialogY, factor, frameIndex2;

    private final int clearAchievements;

    private final byte boardDataA[], levelIds[], boardDataB[], altStepTable[];
    
    private byte activeBoardData[];
    
    private final int boardWidth, boardHeight, limits[];

    private byte cursor, animFrame;

    private boolean loaded, animating;

    private int battleTurn;

    private byte battleState;
    
    private boolean gameOver, animating2, active;

    private int currX;

    private int bestScore;

    private boolean aiming;

    private final byte difficultyOrder[];

    private int coinDrop, combo, encounterRate, endX;

    private int blinkCounter;

    private boolean arrived;

    private byte actionType;

    private byte itemTypes[];

    private short[] flagTable;

    private short flagWord;

    private boolean flashing;

    private byte buyResult;

    private byte itemIds[];

    private byte infoSub2, infoIndex;

    private final int boardStart, boardSize, baseY2;

    private int scrollRow;

    private byte boardPhase;

    private final byte animData[];

    private byte animFrame2;

    private byte armor;

    private final byte eventData[];

    private final byte boardCols, boardDims[];

    private byte board[][];

    private byte bgm, cursorX, cursorY3, ending;

    private int movesLeft;
    
    private int elapsedTicks;
    
    private boolean invincible;
    
    private final short healthMax[];

    private int hintTime, hintCount;

    private final short bonusIds[];

    private int spawnCount;

    private byte chestIndex;

    private boolean chestOpened;

    private int hintTimer;

    private boolean poisoned;

    private int menuCursor;

    private int fadeTimer;

    private final int itemHeight;

    private final byte fontData[];

    private final byte menuOrder[];

    private final int menuHeight;

    private final short menuY;

    private int cursorIndex;

    private int fxY;

    private final int frameCount;

    private final byte levelOrder[];
    
    private final byte classicOrder[];

    private final int cellPitch;

    private final short cellStartX;

    private String message;

    private int delayTimer;

    private boolean dragging;

    private final int cameraMinX, cameraMinY;

    private boolean hasSave;

    private final byte compressedData[];

    private final short colors[];

    private byte music;

    private byte achievements[];

    private byte bitCount;

    private boolean cleared;

    private byte ratingLevel;

    private boolean bonusUnlocked;

    private byte lastMusic, pendingMusic;

    private boolean bonusActive;

    private final int menuGap, menuBottom, gridBase, gridBottom;

    private byte eventState;

    private boolean eventRunning;

    private InputStream musicStream;

    private Player musicPlayer;

    /**
     * Each path starts with a slash, so it is resolved from the root of the application archive.
     * The position of each entry is what identifies it, so reordering the list changes which file
     * every index refers to.
     */
    private static String musicFiles[] = { "/menu.mid", "/map.mid", "/game.mid",
            "/win.mid", "/lose.mid", "/logostart.mid", "/logoquit.mid",
            "/sound1.mid" };

    private int lastSound, currentSound;
    
    private final short buttonCoords[];
    
    private byte cloudShapes[], cloudSizes[];
    
    private int keyCode;
    
    private byte scoreBuffer[], animStep;
    
    private int itemCount;
    
    private int linesPerPage, elapsedTicks2, shopTotal;
    
    private final int frameSize;
    
    private String statusText;
    
    private int lineOffsets[];

    private final int colorPalette[];

    private int colorChanges[];
    
    private String menuLabels[];
    
    private int dataSize, dataPos;
    
    private byte readBuffer[];
    
    private final int boardsPerRow;
    
    private int lineRow, lineX, charPos, cursorY, gridX, activeRow,
            colorValue;
    
    private char charRows[][];
    
    private short charOffsets[][][];
    
    private byte lineModes[];
    
    private int battleLayers[][][];
    
    private final int colorsFinal[];
    
    private boolean flashOn, pulse;
    
    private Image hintImages[];
    
    /**
     * These are DirectGraphics transform values: 8192 is FLIP_HORIZONTAL, 16384 is FLIP_VERTICAL,
     * and 90 and 270 are rotations. Combined entries are sums. 24576 is 8192 + 16384 (both flips),
     * 8462 is 8192 + 270, and 8282 is 8192 + 90. The array is static, so all instances share it.
     */
    private static int rotationTable[] = { 0, 8192, 16384, 24576, 8462, 270, 90, 8282 };

    private boolean assetsReady;

    private final byte dialogRows[][];
    
    private int dialogLine, centerX, centerY, dialogSpeed, dialogDelay;
    
    private final short buttonPositions[];
    
    private int sceneX, frameIndex, animTick;
    
    private final byte dirDeltas[];
    
    private int pixelCount;
    
    private final byte ringOffsets[][][];
    
    private int pieceAnimStates[][][];
    
    private final int boardOffsets[][];
    
    private final int boardSizes[][];
    
    private final int colorTable[];
    
    private int colorCache[];
    
    private final byte columnWidths[];
    
    private int gapWidth, boardOffsetX;
    
    private int colorIndex[];
    
    private boolean colorsReady;
    
    private final byte animationFrames[];
    
    private byte checksum;
    
    private int entries[][];
    
    private Image entryImages[];
    
    private int bannerOffset;
    
    private int blinkTick;
    
    private boolean blinking;
    
    private final byte barOffsets[][];
}
