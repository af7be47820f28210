/*
 * Runs a two-mode jigsaw game on a single canvas. Mode 0 places one shown piece at a time onto an
 * empty board; mode 1 slides tiles around a blank. run() is the game loop: each pass switches on
 * state to read the one stored key code, update that screen and move between screens through
 * pushScreen and popScreen. It then repaints, clears keyCode and waits out the rest of a 100 ms
 * frame. Image groups are read on demand from length-prefixed resources into images[] and freed by
 * nulling the group, so each screen's update path must load the groups its paint path reads. Three
 * record stores keep carried items, achievements, money and level progress, and story text is read
 * line by line and revealed one character per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implementing Runnable lets the canvas itself be handed to a Thread as its body.
 *
 * This is a full-screen Nokia canvas, so the soft keys arrive as key codes -6, -7 and -5 and the
 * arrows as -1 to -4. Digit keys use their character codes: 50 for '2', 52 for '4', 53 for '5', 54
 * for '6' and 56 for '8', with 35 for '#' and 42 for '*'. One thread both updates and paints.
 *
 * Full-screen canvas; all drawing uses fixed 240x320 coordinates, for example the bottom edge at
 * 320 and the full clip at the end of drawSparkles.
 */
public final class PuzzleCanvas extends FullCanvas
        implements Runnable {

    /**
     * run() keeps looping only while this is true. The constructor sets it, and stopGame and the
     * more-games screen clear it, which ends the loop and the game.
     */
    private boolean paused;

    /**
     * Id of the current screen, which is always the entry just below screenDepth in screenStack.
     * Both run() and paint() switch on it, so a new screen needs a case in each.
     */
    private byte state;

    /**
     * Counts finished passes of run(). Animations read its low bits or a remainder, so they stay
     * in step with the update rate rather than with wall-clock time.
     */
    private int frameTick;

    /**
     * Passed to drawSplash as its type. It is 0 while the splash waits for the sound choice and 1
     * afterwards.
     */
    private int splashStage;

    /**
     * Frame counter for the splash. State 9 reuses it as the frame number of its scripted intro
     * sequence.
     */
    private int splashTicks = 0;

    /**
     * A 240x320 off-screen image. Every draw call targets its Graphics, and paint copies the whole
     * image to the screen at the end.
     */
    private Image buffer;

    private Random random;

    /**
     * Graphics of buffer, shared by every draw helper. Helpers that change the clip set it back to
     * the full screen afterwards, and later calls rely on that.
     */
    private Graphics graphics;

    /**
     * Every text measurement and every drawString in the class use this one font, so layout values
     * derived from fontHeight match what is drawn.
     */
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Instance fields are initialized in declaration order, so this must stay below the font
     * field, and every field derived from fontHeight must stay below this line.
     */
    private final int fontHeight = font.getHeight();

    /**
     * The width of the full-width glyph '口' serves as the width of one CJK character: the wrap
     * margin, a cell measure, and times string length an estimate of text width.
     */
    private final int glyphWidth = font.charWidth((char) 21475);

    /**
     * Twice glyphWidth plus 4; a 12-pixel glyph gives 28.
     */
    private final short mapWidth = (short) ((this.glyphWidth << 1) + 4);

    /**
     * Both are fontHeight narrowed to short, e.g. 16 for a 16-pixel font.
     */
    private final short cellSize = (short) this.fontHeight,
            cellHeight = (short) this.fontHeight;

    /**
     * The index into this array is the image-group id used everywhere: 1 holds shared UI parts, 2
     * the puzzle HUD, 3 the backdrop picture, 4 to 13 the ten level pictures chosen by 4 +
     * (currentLevel >> 1), 14 the map and 15 the title sprites.
     */
    private String resourcePaths[] = {"/sflogo", "/ui",
        "/game", "/jigsaw_bg", "/jigsaw_1",
        "/jigsaw_2", "/jigsaw_3", "/jigsaw_4", "/jigsaw_5",
        "/jigsaw_6", "/jigsaw_7", "/jigsaw_8", "/jigsaw_9",
        "/jigsaw_10", "/map", "/menu", "/cg", "/title",
        "/star", "/fireWork", "/load", "/role", "/segalogo"};

    /**
     * One array per group, null until loadImages reads the group. Draw code indexes these without
     * null checks, so each screen must load its groups before it is painted.
     */
    private Image images[][] = new Image[this.resourcePaths.length][];

    /**
     * This array runs parallel to resourcePaths, and both hold 23 entries. Each value is the
     * number of length-prefixed images read from that file, e.g. 26 for the map group and 11 for
     * the last group.
     */
    private int imageCounts[] = {8, 18, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 26, 8, 4, 9, 4, 3, 3, 2, 11};

    /**
     * All UI strings, addressed by fixed index. Achievement k uses 70 + 2k for its name and 71 +
     * 2k for its condition. Item type t uses 50 + t for its name and 57 + t for its effect. Level
     * intros start at 120, map place names at 25, and the sound prompt uses 130 to 132.
     */
    private String texts[] = {"开始游戏", "继续游戏", "成就", "设置",
        "帮助", "关于",
        "退出", "购买金钱", "状态补满", "游戏简介:\n角色大反串“肚兜兔！哥饶不了你！”上作无尾狼被肚兜兔狂轰滥炸一顿后摔下山崖，脸面荡然无存，从此对肚兜兔怀恨在心一直伺机报复肚兜兔。本作与上作角色反串，玩家将扮演无尾狼…哈哈！肚兜兔你死定了！\n\n游戏规则:\n游戏分为2种拼图模式，记忆力拼图与逻辑拼图。\n\n记忆力拼图：\n按某个键可以看整图，给出其中1块选择其摆放的位置。只能看5次整图，可使用道具增加看图次数。\n\n逻辑拼图：\n按某键可以看整图，移动被打乱的图块使之与整图相同。看整图没有次数限制。\n\n游戏难度分为简单（3*3），普通（4*4），困难（5*5）。\n\n逻辑关卡分为2种：限时关卡与限步关卡，限时关卡是在规定的时间内拼完，限步关卡则是在规定的步数内拼完。显示的方式也不一样。\n\n记忆力拼图关卡中有2条显示：1，剩余时间条，2，剩余生命值（当把拼图放错位置的时候将会减少）到0时则游戏失败\n\n游戏操作:\n左方向键/4：向左选择。\n右方向键/6：向右选择。\n上方向键/2：向上选择。\n下方向键/8：向下选择。\n左软键/确定键/5：选择。\n右软键：叫出游戏中菜单/返回。\n按*可使用道具，按井可查看原图。",
        "版权所有：\n示例游戏工作室\nwww.puzzle-studio.example\n手机上网：\nwap.puzzle-studio.example\n\n制作人：张三\n程序：李四\n美术：赵六\n测试：钱七\n\n客服电话：400 000 0000\n客服邮箱：support@puzzle-studio.example\n版本:V1.0.1",
        "声音：", "开", "关", "菜单", "跳过", "返回",
        "购买", "使用", "确认", "原图", "统计", "道具", "商店",
        "道具商店", "大风车", "竞技场", "小民房", "游乐园", "小旅馆",
        "树林", "地窖", "城堡", "墓地", "山洞", "您不能进入该场景",
        "使用时间：", "使用步数：", "评定等级：", "获得金钱：", "获得成就：",
        "剩余生命：", "秒", "步", "无", "按任意键返回", "游戏失败！！！", "时间到", "生命用尽",
        "步数用尽", "小闹钟", "大闹钟", "小娃娃", "大娃娃", "生命药",
        "大生命药", "大还丹", "增加5秒时间", "增加10秒时间", "增加20步",
        "增加50步", "恢复1点生命", "生命回满", "增加20秒，增加100步，生命回满",
        "价格：", "现有资金：", "您的金钱不够，请赚些钱再来吧！",
        "购买成功！", "请选择道具后再购买！", "道具架已满，不能购买更多道具！",
        "初战得胜", "第一次拼图过关", "小试牛刀", "连续3次拼图过关", "无敌快手", "连续10次拼图过关",
        "通关", "出现通关CG后", "富豪", "金钱满5000", "有备无患", "道具栏满", "逻辑菜鸟",
        "逻辑拼图评价达到C", "逻辑高手", "逻辑拼图评价达到B", "逻辑达人", "逻辑拼图评价达到A",
        "逻辑王", "逻辑拼图评价达到S", "5星级拼图王", "连续5次拼图评价达到S", "一般记忆力",
        "记忆力拼图评价达到C", "超常记忆力", "记忆力拼图评价达到B", "超凡记忆力",
        "记忆力拼图评价达到A", "记忆力惊人", "记忆力拼图评价达到S", "人品王",
        "随机图是自动完成拼图", "道具狂", "1关中使用10次道具", "初战失败", "第一次拼图失败",
        "屡战屡败", "连续5次拼图失败", "上帝眷顾", "最后5秒过关", "心浮气躁", "看CG时直接跳过CG",
        "--???--", "新的游戏", "旧的记忆", "进入", "请选择道具后再使用",
        "不能使用该道具", "道具使用成功", "无法查看全图",
        "本关为逻辑拼图，上下左右移动图块，按*可使用道具，按#号键可查看原图，时间限制150秒  ",
        "本关为逻辑拼图，上下左右移动图块，按*可使用道具，按#号键可查看原图，时间限制90秒  ",
        "本关为记忆力拼图，上下左右移动图块，按确认键可将图放在当前位置，按*可使用道具，按#号键可查看原图，时间限制90秒，生命限制3  ",
        "本关为记忆力拼图，上下左右移动图块，按确认键可将图放在当前位置，按*可使用道具，按#号键可查看原图，时间限制270秒，生命限制3  ",
        "本关为记忆力拼图，上下左右移动图块，按确认键可将图放在当前位置，按*可使用道具，按#号键可查看原图，时间限制240秒，生命限制3  ",
        "本关为逻辑拼图，上下左右移动图块，按*可使用道具，按#号键可查看原图，时间限制15分钟，步数限制200步  ",
        "本关为记忆力拼图，上下左右移动图块，按确认键可将图放在当前位置，按*可使用道具，按#号键可查看原图,时间限制15分钟，生命限制3  ",
        "本关为逻辑拼图，上下左右移动图块，按*可使用道具，按#号键可查看原图，时间限制15分钟，步数限制350步  ",
        "本关为记忆力拼图，上下左右移动图块，按确认键可将图放在当前位置，按*号键可使用道具，按#号键可查看原图，时间限制9分钟，生命限制3  ",
        "本关为逻辑拼图，上下左右移动图块，按*可使用道具，按#号键可查看原图，时间限制9分钟，步数限制300步  ", "是否开启声音？", "是",
        "否", "按任意键回到游戏"};

    /**
     * The extended graphics view of the same buffer, used only by drawTransformed to draw flipped
     * or rotated images.
     */
    private DirectGraphics directGraphics;

    /**
     * Progress from 0 to 100 stepped by updateLoading. paint scales the width of the bar clip by
     * this value.
     */
    private int loadingPercent;

    /**
     * True only while updateLoading is stepping, so paint in state 2 draws the bar only during
     * loading.
     */
    private boolean loading;

    /**
     * Title animation phase. Phase 1 slides sprites 0 to 4, phase 2 slides sprites 5 to 7, and
     * phase 3 idles and accepts menu keys. paint draws sprites 5 to 7 from phase 2 on and the menu
     * strip only in phase 3.
     */
    private byte titlePhase;

    /**
     * Every sprite starts at the bottom-right corner, outside the view. resetTitleSprites places
     * sprites 0 to 4, and the end of phase 1 places sprites 5 to 7.
     */
    private int titleSprite0X = 240;
    private int titleSprite0Y = 320,
            titleSprite1X = 240,
            titleSprite1Y = 320,
            titleSprite2X = 240,
            titleSprite2Y = 320;

    private int titleSprite3X = 240,
            titleSprite3Y = 320,
            titleSprite4X = 240,
            titleSprite4Y = 320,
            titleSprite5X = 240,
            titleSprite5Y = 320;

    /**
     * titleMenuIndex is the selected position in titleMenu. titleMenuScroll follows it and is
     * cleared by hideNotify outside state 4.
     */
    private int titleSprite6X = 240,
            titleSprite6Y = 320,
            titleSprite7X = 240,
            titleSprite7Y = 320,
            titleMenuIndex = 0,
            titleMenuScroll;

    /**
     * fontHeight + 10, e.g. 26 for a 16-pixel font.
     */
    private final int clearAchievements = this.fontHeight + 10;

    /**
     * Each value in a title menu is both the texts index of its label and the action code switched
     * on in run() state 4. The variant without continue leaves out entry 1, so positions and codes
     * differ once entry 1 is missing.
     */
    private final byte menuWithContinue[] = {0, 1, 2, 3, 4, 5, 6},
            levelIds[] = {0, 1, 2, 3, 4, 5, 6},
            menuWithoutContinue[] = {0, 2, 3, 4, 5, 6},
            altStepTable[] = {0, 2, 3, 4, 5, 6};
    
    /**
     * Points at one of the two title menu arrays. prepareTitleMenu chooses the array according to
     * hasSavedGame.
     */
    private byte titleMenu[];
    
    /**
     * This is the larger of 320 - bottomPanelHeight and 267. A fontHeight of 16 gives 320 - 64 = 256, so
     * the result is 267. A fontHeight of 12 gives 272.
     */
    private final int bottomPanelHeight = this.fontHeight << 2,
            bottomPanelY = 320 - this.bottomPanelHeight > 267 ? 320
            - this.bottomPanelHeight : 267,
            mapPoints[] = {59, 195, 32, 61, 115, 120,
        119, 220, 216, 81, 31, 234, 51, 145, 184, 145, 208, 226, 105, 80};

    /**
     * shopSlot is 60, outside the even level ids 0 to 18, so mapCursor equal to 60 stands for the
     * shop entry on the map rather than a level.
     */
    private byte mapCursor,
            shopSlot = 60;

    /**
     * lockedMessage shows the locked-level box on the map until the next key. playingEnding is set
     * while the ending text plays over the map.
     */
    private boolean lockedMessage,
            playingEnding = false;

    /**
     * Countdown used only for the level-0 walk, where start and target coincide. enterMap sets it
     * to 10, and updateMotion reloads it to 10 after each use.
     */
    private int walkWaitTicks;

    /**
     * Even level id where the next map walk ends. winLevel sets it to currentLevel + 2, and 20
     * marks the point past level 18 that starts the ending text.
     */
    private byte mapLevel;
    
    /**
     * hasSavedGame adds continue to the title menu. textDone is set by updateText when the last
     * text row has been passed. mapStoryRunning makes the map play text and walk instead of taking
     * cursor keys.
     */
    private boolean hasSavedGame = false,
            textDone,
            mapStoryRunning;

    /**
     * Current walker position on the map. paintMap centres a 27x51 clip on it.
     */
    private int walkerX;

    private int walkerY;

    /**
     * setMoveTarget only accepts new coordinates while this is true. arrival and leaveMap set it
     * again.
     */
    private boolean awaitingTarget = true;

    /**
     * Ping-pong order over three walk frames (0, 1, 2, 1), so the sheet needs only three poses.
     */
    private final byte walkFrames[] = {0, 1, 2, 1};

    /**
     * The walk start and target are fixed when the walk begins. updateMotion derives its per-axis
     * step from their distance.
     */
    private int walkFrame, walkStartX, walkStartY, walkTargetX;

    private int walkTargetY;

    /**
     * Set by updateMotion when the walk is over. The map loop then hands control to the cursor.
     */
    private boolean arrived;

    /**
     * Set to 0 when the inventory is opened from the map (view only), 1 in the shop, 2 when opened
     * during a puzzle (items can be used), and -1 after leaving.
     */
    private byte itemScreenMode;

    /**
     * Twenty item slots holding types 0 to 6, or -1 for empty. The array is saved byte for byte as
     * record 0.
     */
    private byte carriedItems[] = new byte[20];

    /**
     * Price per item type 0 to 6, deducted from money when buying.
     */
    private short[] itemPrices = {15, 35, 20, 40, 25, 50, 200};

    /**
     * Slot index from 0 to 19 in a grid five columns wide, so the column is itemCursor % 5 and the
     * row itemCursor / 5.
     */
    private short itemCursor;

    /**
     * While true, the item screen shows the last buy or use result, and the next key only closes
     * it.
     */
    private boolean showingItemMessage;

    /**
     * Result code of the last buy. paintItemGrid turns 0 to 3 into texts 68, 69, 66 and 67.
     */
    private byte buyResult;

    /**
     * Shop stock laid out like carriedItems. initInventory rebuilds it as types 0 to 6 followed by
     * empty slots.
     */
    private byte shopItems[] = new byte[20];

    /**
     * useResult picks the message shown after using an item. usedItem keeps the type just used so
     * its effect text can be shown.
     */
    private byte useResult, usedItem;

    /**
     * "+" binds tighter than "<<", so this is (fontHeight + 2) * 2. A fontHeight of 16 gives 36.
     *
     * With infoBoxHeight = 36, this is 164 + 66 = 230, and infoBoxY below is 35 + 230 - 5 - 36 = 224.
     */
    private final int infoBoxHeight = this.fontHeight + 2 << 1,
            itemPanelHeight = 164 + (this.infoBoxHeight + 30),
            infoBoxY = 35 + this.itemPanelHeight - 5 - this.infoBoxHeight;

    /**
     * First visible row of the item grid. Four rows of five slots are drawn from scrollRow * 5.
     */
    private int scrollRow;

    /**
     * 0 places pieces one by one and 1 slides tiles. It is copied from levelModes when a level
     * starts.
     */
    private byte puzzleMode = 0;

    /**
     * Mode per level index (currentLevel >> 1). The entries with 1 line up with the intro texts
     * that describe sliding with step or time limits.
     */
    private final byte levelModes[] = {1, 1, 0, 0, 0, 1, 0, 1, 0, 1};

    /**
     * Even level id from 0 to 18. Its half indexes the per-level tables, while the id itself and
     * id + 1 index boardDims for rows and columns.
     */
    private byte currentLevel = 0;

    /**
     * Highest even id the player may enter. winLevel raises it to the next entry of evenLevelIds.
     */
    private byte unlockedLevel = 0;

    /**
     * The ten enterable level ids. Map cursor stepping relies on entry n being 2n.
     */
    private final byte evenLevelIds[] = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};

    /**
     * This is always evenLevelIds.length, which is 10, one per level description in texts.
     *
     * There are 20 entries, giving a board side of 3, 4 or 5. This matches the 3*3, 4*4 and 5*5
     * difficulties in the help text.
     */
    private final byte levelCount = (byte) this.evenLevelIds.length,
            boardDims[] = {3, 3, 3, 3, 3, 3, 4, 4, 4, 4,
        4, 4, 5, 5, 5, 5, 5, 5, 5, 5};

    /**
     * board[row][col] holds piece numbers, where 1 to n are the picture cells in reading order. 0
     * is an empty cell in mode 0 and the blank in mode 1. The array is null between levels.
     */
    private byte board[][];

    /**
     * currentPiece is the mode-0 piece in hand. selectedRow and selectedCol are the cursor, which
     * in mode 1 always sits on the blank. In limitChecks, bit 0 enables life or move failure and
     * bit 1 enables time failure; 3 enables both.
     */
    private byte currentPiece = 0,
            selectedRow,
            selectedCol,
            limitChecks = 3;

    /**
     * Remaining time in frames. It drops once per puzzle pass unless clockStopped, and items can
     * push it above the level limit.
     */
    private int timeLeft;
    
    /**
     * Frames spent in the level, used for the time line of the result and for grading.
     */
    private int timeUsed;
    
    /**
     * Freezes the countdown while an overlay, the pause menu or the inventory is open. Each exit
     * path clears it again.
     */
    private boolean clockStopped;
    
    /**
     * Time limit in frames per level index, e.g. 1500 is 150 s and 9000 is 15 minutes, as the
     * intro texts state.
     */
    private final short timeLimits[] = {1500, 900, 900, 2700, 2400,
        9000, 9000, 9000, 5400, 5400};

    /**
     * In mode 0, livesOrMovesLeft is the remaining lives. In mode 1 it is the remaining moves and
     * can go negative when the level has no move limit. movesMade counts every wrong placement or
     * slide.
     */
    private int livesOrMovesLeft, movesMade;

    /**
     * This is parallel to timeLimits. A value of 3 matches the three lives of a memory level, and
     * 200, 350 and 300 match the step limits of the step-limited logic levels. A value of -1 marks
     * a level with neither.
     */
    private final short lifeOrMoveLimits[] = {-1, -1, 3, 3, 3, 200, 3,
        350, 3, 300};

    /**
     * Coins earned from wins and spent in the shop. It is saved in record 2.
     */
    private int money;

    /**
     * Looks at the whole picture left in this level. A level starts with 5, and '#' spends one.
     */
    private byte viewsLeft;

    /**
     * Shows the no-views box over the board for a few frames after '#' is pressed with no views
     * left.
     */
    private boolean noViewsMessage;

    /**
     * Frames left on the no-views box. '#' sets it to 10.
     */
    private int messageTimer = 0;

    /**
     * True from level start until the first key. paintBoard overlays the level picture and
     * instructions, and the puzzle does not run meanwhile.
     */
    private boolean showingLevelIntro;

    /**
     * Selected row in the map pause menu, counted over all six items.
     */
    private int mapMenuIndex;

    private int mapMenuScroll;

    /**
     * Height of one map-menu row, fontHeight + 10, e.g. 26.
     */
    private final int mapMenuRowHeight = this.fontHeight + 10;

    /**
     * The labels and actions come from mapMenuItems. This copy, with the same values, decides when
     * the down arrow shows.
     */
    private final byte mapMenuEntries[] = {1, 3, 4, 5, 2, 6};

    private final byte mapMenuItems[] = {1, 3, 4, 5, 2, 6};

    /**
     * Five visible rows; a row height of 26 gives 130.
     */
    private final int mapMenuHeight = this.mapMenuRowHeight * 5;

    /**
     * Centres the menu vertically; a height of 130 gives (320 - 130) >> 1 = 95.
     */
    private final short mapMenuY = (short) (320 - this.mapMenuHeight >> 1);

    /**
     * Selected row in the puzzle pause menu.
     */
    private int puzzleMenuIndex;

    private int puzzleMenuScroll = 0;

    private final int puzzleMenuRowHeight = this.fontHeight + 10;

    /**
     * The values are texts indices and action codes: 1 resume, 3 sound, 4 help, 5 about and 6 quit
     * the level.
     */
    private final byte puzzleMenuEntries[] = {1, 3, 4, 5, 6};
    
    private final byte puzzleMenuItems[] = {1, 3, 4, 5, 6};

    private final int puzzleMenuHeight = this.puzzleMenuRowHeight << 2;

    /**
     * "-" binds before ">>". A fontHeight of 16 gives a puzzleMenuHeight of 104, so this is (320 - 104)
     * >> 1 = 108.
     */
    private final short puzzleMenuY = (short) (320 - this.puzzleMenuHeight >> 1);

    /**
     * Result text built once by state 11 and drawn by state 17.
     */
    private String message;

    /**
     * Frames the lose screen waits before returning to the map. loseLevel sets it to 20.
     */
    private int loseDelay;

    /**
     * Lets state 12 start its failure popup only once. loseLevel clears it.
     */
    private boolean loseScreenShown = false;

    /**
     * cameraMinX is fontHeight + 20 and cameraMinY is (320 - cameraMinX) >> 1; a 16-pixel font
     * gives 36 and 142.
     */
    private final int cameraMinX = this.fontHeight + 20,
            cameraMinY = 320 - this.cameraMinX >> 1;

    /**
     * Set after the select key on the exit prompt. handleExitKeys then switches to the more-games
     * page on its next call.
     */
    private boolean moreGamesChosen = false;

    /**
     * Row of gradeLimits per level index. Levels that share a row share grading rules.
     */
    private final byte gradeRows[] = {1, 3, 0, 2, 2, 3, 4, 5,
        4, 5};

    /**
     * Six rows of eight shorts (48 entries). Each row holds pairs of (frames limit, lives or moves
     * limit) for S, A, B and one more grade, and -1 disables that test. Example: row 1, used by
     * level 0, gives S for finishing in under 50 frames, which is 5 seconds.
     */
    private final short gradeLimits[] = {50, 3, 150, 3, 200, -1, 300, -1,
        50, 15, 100, 30, 200, 50, 300, -1, 200, 3, 400, 3, 600, -1, 900,
        -1, 200, 50, 300, 70, 600, 100, 900, 200, 600, 3, 900, 3, 900, -1,
        3000, -1, 600, 100, 800, 120, 900, 150, 3000, 350};

    /**
     * 0 is S, 1 A, 2 B and 3 C. It is set by state 11 and read by the achievement checks and the
     * result text.
     */
    private byte grade;

    /**
     * One byte per achievement 0 to 20: 0 not earned, 2 earned but not yet shown, 1 confirmed. The
     * array is saved as record 1.
     */
    private byte achievements[] = new byte[21];

    /**
     * Wins in a row. loseLevel resets it, and a new game starts it at 0.
     */
    private byte winStreak;

    /**
     * Set when level 18 is first won. Later wins return to the map without the story walk.
     */
    private boolean cleared;

    /**
     * Consecutive S grades, used by achievement 10.
     */
    private byte topGradeStreak;

    /**
     * Set when a sliding shuffle comes out already solved. Achievement 15 reads it.
     */
    private boolean solvedByShuffle;

    /**
     * itemsUsed counts items used in the current level, for achievement 16. loseStreak counts
     * losses in a row, for achievements 17 and 18.
     */
    private byte itemsUsed, loseStreak;

    /**
     * Set when the opening story is skipped with -7. Achievement 20 reads it.
     */
    private boolean storySkipped;

    /**
     * A fontHeight of 16 gives 50 + 130 + 30 = 210, so achievementPanelHeight below is 210 - 50 + 36 = 196.
     */
    private final int achievementRowHeight = this.fontHeight + 10,
            achievementInfoY = 50 + this.achievementRowHeight * 5 + 30,
            achievementInfoHeight = this.fontHeight + 2 << 1,
            achievementPanelHeight = this.achievementInfoY - 50 + this.achievementInfoHeight;

    /**
     * Absolute selected entry in the achievement list, from 0 to 20.
     */
    private byte achievementCursor;

    /**
     * Every playSound call does nothing while this is false. The splash prompt and the sound
     * settings screen set it.
     */
    private boolean soundOn = true;

    /**
     * Resource stream feeding musicPlayer. stopMusic closes it together with the player.
     */
    private InputStream musicStream;

    /**
     * The single active player, or null. playSound always stops the previous one first.
     */
    private Player musicPlayer;

    /**
     * playSound index order: 0 title, 1 map, 2 puzzle, 3 win, 4 lose, 5 and 6 logo sounds, 7 the
     * confirmation after sound is turned on.
     */
    private static String musicFiles[] = { "/menu.mid", "/map.mid", "/game.mid",
            "/win.mid", "/lose.mid", "/logostart.mid", "/logoquit.mid",
            "/sound1.mid" };

    /**
     * playSound updates both before it tries to play, so they change even when playback fails.
     */
    private int lastSound = -1,
            currentSound = -1;
    
    /**
     * Six x,y pairs along the bottom edge, with y from 280 to 293, where sparkles may appear.
     */
    private final short sparklePoints[] = {35, 290, 70, 293, 105, 285,
        130, 285, 170, 280, 210, 290};
    
    /**
     * sparkleSpots holds which of the six points each of the three sparkles uses, and
     * sparkleFrames holds which of four frames each shows.
     */
    private byte sparkleSpots[] = {1, 3, 5},
            sparkleFrames[] = {0, 1, 3};
    
    /**
     * The last key stored by keyPressed. run() sets it to 0 after every pass, so a press acts in
     * at most one pass and the latest press in a pass wins.
     */
    private int keyCode;
    
    /**
     * screenStack holds the screens opened so far, with state equal to the entry just below
     * screenDepth. Setting screenDepth to 0 before a push restarts the stack from that screen.
     */
    private byte screenStack[] = new byte[10],
            screenDepth = 0;
    
    /**
     * Number of wrapped lines in the text drawWrappedText laid out last. The scroll keys compare
     * scrollLine against it.
     */
    private int textLineCount = 0;
    
    /**
     * linesPerPage is set by every drawWrappedText call to the rows that fit. scrollLine is the
     * first row shown, and the item screen reuses it as an auto-scroll position. cachedTextLength
     * is part of the layout cache key.
     */
    private int linesPerPage,
            scrollLine = 0,
            cachedTextLength;
    
    /**
     * One text row is fontHeight + 2 pixels tall, e.g. 18.
     */
    private final int lineHeight = this.fontHeight + 2;
    
    /**
     * The first ten characters of the cached text. Together with cachedTextLength they decide
     * whether drawWrappedText can reuse lineOffsets.
     */
    private String cachedTextStart = "";
    
    /**
     * Start index of each wrapped line of the cached text, so a page can start drawing without
     * measuring the lines before it. The text must wrap to fewer than 200 lines.
     */
    private int lineOffsets[] = new int[200];

    /**
     * Indexed by the letter after '&' in drawWrappedText text, with 'a' as 0, so only '&a' to '&e'
     * are valid.
     */
    private final int colorPalette[] = {6305566, 32260, 255, 13516032, 9240762};

    /**
     * Up to ten (position, colour) pairs from the cached layout, with the pair count in the last
     * slot (index 20).
     */
    private int textColorRuns[] = new int[21];
    
    /**
     * Up to 20 non-empty lines from the last loadStrings call.
     */
    private String storyLines[];
    
    /**
     * dataSize is the resource size when opened and dataPos the bytes consumed so far. readLine
     * uses both to stop at the end.
     */
    private int dataSize, dataPos;
    
    /**
     * Scratch buffer for one line in readLine, which must fit in 4096 bytes. It exists only during
     * loadStrings.
     */
    private byte readBuffer[];
    
    /**
     * This uses integer division. A fontHeight of 16 gives 40 / 18 = 2, and it drops to 0 once
     * lineHeight exceeds 40.
     */
    private final int lastPageRow = 40 / this.lineHeight;
    
    /**
     * Typewriter state for story text. lineRow and lineX are the pen position, charPos the last
     * revealed character, pageStart the first character on the current page, textRowCount the
     * number of lines, activeRow the line being shown, and colorValue the colour last used.
     */
    private int lineRow, lineX, charPos, pageStart, textRowCount, activeRow,
            colorValue;
    
    /**
     * Per story line, the characters with the '&' and '%' codes removed. Slots beyond the copied
     * characters stay '\0'.
     */
    private char charRows[][];
    
    /**
     * Per line and character, the (x, y) pen offset computed by advanceChar when that character is
     * revealed.
     */
    private short charOffsets[][][];
    
    /**
     * Per line, the picture mode from its '%' code. The panel and drawText choose portraits or
     * frames by it.
     */
    private byte lineModes[];
    
    /**
     * Per line, up to ten (start column, colour) runs recorded from '&' codes. Unused runs keep
     * start 0.
     */
    private int colorMarks[][][];
    
    /**
     * The digit after '&' in story text indexes this array. All three entries hold the same value,
     * so every run draws in one colour.
     */
    private final int textColors[] = {16316416, 16316416, 16316416};
    
    /**
     * pageFull stops revealing until a key is pressed. lineFinished marks that the '$' end of the
     * line has been reached.
     */
    private boolean pageFull, lineFinished;
    
    /**
     * The nine images of the more-games page, loaded by loadMoreGamesImages.
     */
    private Image moreGamesImages[] = new Image[9];
    
    /**
     * These are DirectGraphics transform values: 8192 is FLIP_HORIZONTAL, 16384 is FLIP_VERTICAL,
     * and 90 and 270 are rotations. Combined entries are sums. 24576 is 8192 + 16384 (both flips),
     * 8462 is 8192 + 270, and 8282 is 8192 + 90. The array is static, so all instances share it.
     *
     * Flip and rotation constants of DirectGraphics: none, horizontal flip, vertical flip, both,
     * flip plus 270, 270, 90, flip plus 90.
     */
    private static int rotationTable[] = { 0, 8192, 16384, 24576, 8462, 270, 90, 8282 };

    /**
     * Flipped by drawBlinkingFrame on frames where frameTick is a multiple of 4, to swap which
     * cells are red.
     */
    private boolean marchPhase = true;

    /**
     * Width and height of one digit glyph for drawNumber kinds 0, 1 and 2.
     */
    private final byte digitSizes[][] = {{26, 37}, {14, 20}, {8, 9}};
    
    /**
     * textWidth is scratch output of drawNumber. popupTimer counts down in popup mode 2 against
     * popupLimit. popupMode 0 is level start, 1 win and 2 loss, and popupPhase is the stage within
     * a popup.
     */
    private int textWidth,
            popupLimit = 50,
            popupTimer = 50,
            popupMode,
            popupPhase;
    
    /**
     * Six (source x, width) pairs cutting images[18][0] into slices. drawPopup reads them as pairs
     * through popupFrame.
     */
    private final short buttonPositions[] = {0, 47, 47, 47, 94, 47, 141, 48, 188, 47, 235, 47};
    
    /**
     * popupSlideX is how far the two halves have slid toward the centre. popupFrame steps through
     * slices or the shake table, and popupHoldTicks times each pause.
     */
    private int popupSlideX, popupFrame, popupHoldTicks;
    
    /**
     * Read as (dx, dy) at popupFrame and popupFrame + 1. As popupFrame steps by 2, the image
     * shakes through (-1,1), (-1,-1), (1,-1) and (1,1), then rests at (0,0) at frame 8.
     */
    private final byte dirDeltas[] = {-1, 1, -1, -1, 1, -1, 1, 1, 0, 0};
    
    /**
     * Frames the win popup has rested. It opens state 17 after 21.
     */
    private int winPopupTicks;
    
    /**
     * These are three rings of eight offsets each. Every ring starts at +x and turns in 45-degree
     * steps toward +y. fireworkSparks below is sized to match, with 3 rings × 8 directions.
     */
    private final byte ringOffsets[][][] = {{{4, 0}, {3, 3}, {0, 4}, {-3, 3}, {-4, 0}, {-3, -3}, {0, -4}, {3, -3}}, {{5, 0}, {4, 4}, {0, 5}, {-4, 4}, {-5, 0}, {-4, -4}, {0, -5}, {4, -4}}, {{7, 0}, {6, 6}, {0, 7}, {-6, 6}, {-7, 0}, {-6, -6}, {0, -7}, {6, -6}}};
    
    /**
     * Per firework group and spark: origin x, origin y, current x, current y.
     */
    private int fireworkSparks[][][] = new int[3][8][4];
    
    /**
     * Where each of the three groups bursts. resetFireworks starts every spark of a group here.
     */
    private final int fireworkCentres[][] = {{80, 90}, {160, 100}, {110, 160}};
    
    /**
     * Per group, how far a spark may travel on each axis from its origin before drawFireworks
     * stops drawing the group.
     */
    private final int fireworkRadii[][] = {{30, 30}, {50, 50}, {80, 80}};
    
    /**
     * Frames each group waits before moving, so the three bursts are staggered by 0, 4 and 7
     * frames.
     */
    private final int fireworkStartDelays[] = {0, 4, 7};
    
    /**
     * Running copy of the start delays, counted down by moveFireworks.
     */
    private int fireworkDelays[] = new int[3];
    
    /**
     * Pixel heights of the three rows of the intro layout. State 9 stacks and centres them.
     */
    private final byte introRowHeights[] = {87, 18, 9};
    
    /**
     * introRowGap is the vertical gap between rows. introLogoX is the left edge that centres
     * images[0][7].
     */
    private int introRowGap, introLogoX;
    
    private int introRowY[] = new int[3];
    
    /**
     * Set once the intro layout has been computed, so state 9 does it on its first frame only.
     */
    private boolean introLaidOut;
    
    /**
     * Pairs of (x offset, width) cutting images[0][7] into 21 slices. Each offset is the previous
     * offset plus the previous width: 0+5=5, 5+5=10, 10+4=14, and so on. Entry k uses pair k.
     */
    private final byte animationFrames[] = {0, 5, 5, 5, 10, 4, 14, 7, 21, 4, 25, 3, 28, 3, 31, 4, 35, 3, 38, 4, 42, 4, 46, 4, 50, 4, 54, 3, 57, 3, 60, 4, 64, 2, 66, 2, 68, 4, 72, 4, 76, 5};
    
    /**
     * Live entries in entries and entryImages, at most 26.
     */
    private byte entryCount;
    
    /**
     * Each row is x, y, mode, a1, a2, a3 and a slot value (frame width or slice index). Rows are
     * swapped rather than copied on insert and remove.
     */
    private int entries[][] = new int[26][7];
    
    /**
     * Image per entry. It is null for slice entries (modes 3 and 4), which draw from images[0][7].
     */
    private Image entryImages[];
    
    /**
     * Vertical scroll of the more-games banner inside its 18-pixel window, from 0 to 72.
     */
    private int bannerOffset = 0;
    
    private int bannerHoldTicks = 0;
    
    /**
     * While true, the banner holds for 20 frames before scrolling on.
     */
    private boolean bannerHolding = false;
    
    /**
     * Three rows of 15 (image index, dy) pairs for splash stage 1, stepped once per frame from
     * frame 7 and holding the last pair. An image index of 0 draws nothing.
     */
    private final byte barOffsets[][] = {{0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 4, 0, 5, 0, 0, 0, 3, 0, 0, 0, 6, 22, 6, 7, -2, 7, 6, 7, 6, 7}, {0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 2, 22, 2, 3, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7}, {0, 0, 0, 0, 0, 0, 5, 0, 4, 0, 5, 0, 4, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 7, 25, 7, 10, 7, 10}};

    /**
     * Prepares the buffer and random source, restores saved data and makes the splash the current
     * screen. No frame is updated until run() loops.
     */
    public PuzzleCanvas() {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        String[] roleNames = {"肚兜兔", "无尾狼", "路人甲"};
        int[] colorChanges = {14725208, 2662640, 16711680, 39321,
            9539985, 255, 255};
        int[] colorIndex = {2236962, 16768893};
        int[] colorEffect = {6662837, 8573870};
        int[] rotationAngles = {0, 45, 90, 135, 180, 225, 270, 315};
        int[] sinTable = {0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198, 1266,
                1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2290, 2349,
                2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138, 3183, 3228,
                3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
                3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086,
                4090, 4094, 4095, 4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991,
                3974, 3956, 3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547,
                3511, 3474, 3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793,
                2741, 2687, 2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796,
                1731, 1666, 1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570,
                499, 428, 357, 286, 214, 143, 71, 0, -71, -143, -214, -286, -357, -428, -499, -570, -641, -711, -782,
                -852, -921, -991, -1060, -1129, -1198, -1266, -1334, -1401, -1468, -1534, -1600, -1666, -1731, -1796,
                -1860, -1923, -1986, -2048, -2110, -2171, -2231, -2290, -2349, -2408, -2465, -2522, -2578, -2633, -2687,
                -2741, -2793, -2845, -2896, -2946, -2996, -3044, -3091, -3138, -3183, -3228, -3271, -3314, -3355, -3396,
                -3435, -3474, -3511, -3547, -3582, -3617, -3650, -3681, -3712, -3742, -3770, -3798, -3824, -3849, -3873,
                -3896, -3917, -3937, -3956, -3974, -3991, -4006, -4021, -4034, -4046, -4056, -4065, -4074, -4080, -4086,
                -4090, -4094, -4095, -4096, -4095, -4094, -4090, -4086, -4080, -4074, -4065, -4056, -4046, -4034, -4021,
                -4006, -3991, -3974, -3956, -3937, -3917, -3896, -3873, -3849, -3824, -3798, -3770, -3742, -3712, -3681,
                -3650, -3617, -3582, -3547, -3511, -3474, -3435, -3396, -3355, -3314, -3271, -3228, -3183, -3138, -3091,
                -3044, -2996, -2946, -2896, -2845, -2793, -2741, -2687, -2633, -2578, -2522, -2465, -2408, -2349, -2290,
                -2231, -2171, -2110, -2048, -1986, -1923, -1860, -1796, -1731, -1666, -1600, -1534, -1468, -1401, -1334,
                -1266, -1198, -1129, -1060, -991, -921, -852, -782, -711, -641, -570, -499, -428, -357, -286, -214,
                -143, -71};
        int[] ratioTable = {0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252, 1331,
                1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763, 2868,
                2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058, 5243,
                5436, 5638, 5850, 6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138, 10670,
                11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145, 33359, 38971,
                46817, 58576, 78156, 117294, 234660};

        // The buffer and its two graphics views exist for the life of the canvas. paint only
        // copies the buffer, so any drawing made outside paint shows on the next copy.
        this.buffer = Image.createImage(240, 320);
        this.graphics = this.buffer.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.random = new Random();
        // run() loops while this stays true.
        this.paused = true;

        // Each record that cannot be read falls back to its defaults: empty slots, no
        // achievements, or zero money with level 0 as the only open level and no saved game.
        if (!this.loadRecord(0)) {
            this.clearItemSlots();
        }
        if (!this.loadRecord(1)) {
            this.clearAchievements();
        }
        if (!this.loadRecord(2)) {
            this.money = 0;
            this.unlockedLevel = 0;
            this.mapLevel = 0;
            this.hasSavedGame = false;
            this.cleared = false;
        }
        // Pushing 1 makes the splash both the current state and the bottom of screenStack.
        // splashStage 0 waits for the sound choice.
        this.pushScreen((byte) 1);
        this.splashStage = 0;
    }

    // Main loop: updates the current state, repaints and waits out the rest of a 100 ms frame.
    public final void run() {
        try {
            // The frame start is re-read at the top of every pass. The wait below measures 100 ms
            // from here, so a long update leaves less waiting instead of slowing the frame rate
            // further.
            long time = System.currentTimeMillis();
            while (paused) {
                time = System.currentTimeMillis();
                switch (state) {
                    case 1:
                        // The splash ignores keys for the first 10 frames (1 s). Soft key -6 sets
                        // soundOn and plays a sound; -7 clears it. Once splashStage is 1, another
                        // 30 frames pass before loading starts.
                        if (splashStage == 0 && splashTicks > 10) {
                            switch (keyCode) {
                                case -7:
                                    soundOn = false;
                                    splashStage++;
                                    splashTicks = 0;
                                    break;
                                case -6:
                                    splashStage++;
                                    splashTicks = 0;
                                    soundOn = true;
                                    playSound(7, 1);
                                    break;
                                default:
                                    break;
                            }
                        } else if (splashStage == 1 && splashTicks > 30) {
                            splashTicks = 0;
                            state = 2;
                        }
                        splashTicks++;
                        break;
                    // Loading finishes within this one pass. Each updateLoading call animates the
                    // bar with synchronous repaints, groups 15 and 21 load during the first half
                    // and group 1 during the second, and the title opens in the same pass.
                    case 2:
                        updateLoading(0);
                        loadImages(15);
                        loadImages(21);
                        updateLoading(50);
                        loadImages(1);
                        updateLoading(100);
                        // Both branches go to title screen 4. Only the soundOn branch starts
                        // music 0.
                        if (soundOn) {
                            resetTitleSprites();
                            titlePhase = 1;
                            soundOn = true;
                            playSound(0, -1);
                            prepareTitleMenu();
                            pushScreen((byte) 4);
                        } else {
                            soundOn = false;
                            resetTitleSprites();
                            titlePhase = 1;
                            prepareTitleMenu();
                            pushScreen((byte) 4);
                        }
                        break;
                    // State 3 takes the same sound choice as the splash. -7 turns sound off, and
                    // -5, -6 or 5 turn it on and start music 0. Either way the title opens in
                    // phase 1.
                    case 3:
                        switch (keyCode) {
                            case -7:
                                soundOn = false;
                                resetTitleSprites();
                                titlePhase = 1;
                                prepareTitleMenu();
                                pushScreen((byte) 4);
                                break;
                            case -5:
                            case -6:
                            case KEY_NUM5:
                                resetTitleSprites();
                                titlePhase = 1;
                                soundOn = true;
                                playSound(0, -1);
                                prepareTitleMenu();
                                pushScreen((byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Keys are read only in phase 3, so the menu cannot be used while the
                        // sprites are still sliding.
                        switch (titlePhase) {
                            case 1:
                                // slide the pieces into place
                                if (titleSprite3X < 5) {
                                    titleSprite3X += 10;
                                } else {
                                    titleSprite3X = 5;
                                }
                                if (titleSprite3Y > 70) {
                                    titleSprite3Y -= 7;
                                } else {
                                    titleSprite3Y = 70;
                                }
                                if (titleSprite4X > 105) {
                                    titleSprite4X -= 10;
                                } else {
                                    titleSprite4X = 105;
                                }
                                if (titleSprite4Y > 120) {
                                    titleSprite4Y -= 7;
                                } else {
                                    titleSprite4Y = 120;
                                }
                                if (titleSprite0X < 20) {
                                    titleSprite0X += 40;
                                } else {
                                    titleSprite0X = 20;
                                }
                                if (titleSprite0Y < 60) {
                                    titleSprite0Y += 10;
                                } else {
                                    titleSprite0Y = 60;
                                }
                                if (titleSprite1X > 95) {
                                    titleSprite1X = titleSprite1X;
                                } else {
                                    titleSprite1X = 95;
                                }
                                if (titleSprite1Y > 105) {
                                    titleSprite1Y = titleSprite1Y;
                                } else {
                                    titleSprite1Y = 105;
                                }
                                if (titleSprite2X > 125) {
                                    titleSprite2X -= 40;
                                } else {
                                    titleSprite2X = 125;
                                }
                                if (titleSprite2Y < 100) {
                                    titleSprite2Y += 10;
                                } else {
                                    titleSprite2Y = 100;
                                }
                                // completed stays true only if all ten coordinates are at rest.
                                // Sprites 5 to 7 then receive their start positions, and phase 2
                                // slides them in.
                                boolean completed = true;
                                completed &= titleSprite3X >= 5;
                                completed &= titleSprite3Y <= 70;
                                completed &= titleSprite4X <= 105;
                                completed &= titleSprite4Y <= 120;
                                completed &= titleSprite0X >= 20;
                                completed &= titleSprite0Y >= 60;
                                completed &= titleSprite1X >= 95;
                                completed &= titleSprite1Y >= 105;
                                completed &= titleSprite2X <= 125;
                                completed &= titleSprite2Y >= 100;
                                if (completed) {
                                    titleSprite5X = 0;
                                    titleSprite5Y = 291;
                                    titleSprite6X = 110;
                                    titleSprite6Y = 50;
                                    titleSprite7X = 290;
                                    titleSprite7Y = 296;
                                    titlePhase = 2;
                                }
                                break;
                            case 2:
                                // Opposite 3-pixel steps on alternate frames shake titleSprite0X and
                                // titleSprite2X with no net drift.
                                if ((frameTick & 1) == 0) {
                                    titleSprite0X -= 3;
                                    titleSprite2X += 3;
                                } else {
                                    titleSprite0X += 3;
                                    titleSprite2X -= 3;
                                }
                                if (titleSprite5X < 30) {
                                    titleSprite5X += 10;
                                } else {
                                    titleSprite5X = 30;
                                }
                                if (titleSprite5Y > 171) {
                                    titleSprite5Y -= 40;
                                } else {
                                    titleSprite5Y = 171;
                                }
                                if (titleSprite6X < 140) {
                                    titleSprite6X += 10;
                                } else {
                                    titleSprite6X = 140;
                                }
                                if (titleSprite6Y > 20) {
                                    titleSprite6Y -= 10;
                                } else {
                                    titleSprite6Y = 20;
                                }
                                if (titleSprite7X > 110) {
                                    titleSprite7X -= 60;
                                } else {
                                    titleSprite7X = 110;
                                }
                                if (titleSprite7Y > 176) {
                                    titleSprite7Y -= 40;
                                } else {
                                    titleSprite7Y = 176;
                                }
                                // Phase 2 ends once sprites 5 to 7 are all at rest. The shake of
                                // sprites 0 and 2 continues in no later phase, because phase 3
                                // only wobbles sprites 5 and 6.
                                boolean partDone = true;
                                partDone &= titleSprite5X >= 30;
                                partDone &= titleSprite5Y <= 171;
                                partDone &= titleSprite6X >= 140;
                                partDone &= titleSprite6Y <= 20;
                                partDone &= titleSprite7X <= 110;
                                partDone &= titleSprite7Y <= 176;
                                if (partDone) {
                                    titlePhase = 3;
                                }
                                break;
                            case 3:
                                // idle wobble while the menu is shown
                                switch (frameTick & 3) {
                                    // frameTick & 3 cycles through 0 to 3, so each sprite traces a
                                    // one-pixel square and is back at its start every four frames.
                                    case 0:
                                        titleSprite5X++;
                                        titleSprite6Y++;
                                        break;
                                    case 1:
                                        titleSprite5Y++;
                                        titleSprite6X--;
                                        break;
                                    case 2:
                                        titleSprite5X--;
                                        titleSprite6Y--;
                                        break;
                                    case 3:
                                        titleSprite5Y--;
                                        titleSprite6X++;
                                        break;
                                }
                                switch (keyCode) {
                                    case -5:
                                    case -6:
                                    case KEY_NUM5:
                                        // Group 17 holds the header images that drawHeaderImage
                                        // shows on the inner screens. prepareTitleMenu releases it
                                        // on the way back to the title.
                                        loadImages(17);
                                        // The action comes from titleMenu[titleMenuIndex], not
                                        // from the menu position, so entries can be reordered or
                                        // left out.
                                        switch (titleMenu[titleMenuIndex]) {
                                            // A new game wipes everything and saves at once. Items
                                            // are cleared and saved as record 0, streaks and
                                            // achievements as record 1, and money and progress as
                                            // record 2. It then loads the first frame of group 16
                                            // and story block 88 and plays them on screen 13, with
                                            // mapStoryRunning set so the map afterwards plays its
                                            // cut-scene.
                                            case 0:
                                                unloadImages(15);
                                                unloadImages(15);
                                                resetPuzzle();
                                                playSound(1, -1);
                                                clearItemSlots();
                                                saveRecord(0);
                                                winStreak = 0;
                                                topGradeStreak = 0;
                                                solvedByShuffle = false;
                                                itemsUsed = 0;
                                                loseStreak = 0;
                                                storySkipped = false;
                                                clearAchievements();
                                                saveRecord(1);
                                                mapStoryRunning = true;
                                                money = 0;
                                                unlockedLevel = 0;
                                                mapLevel = 0;
                                                hasSavedGame = false;
                                                cleared = false;
                                                saveRecord(2);
                                                loadFrameImage(16, 0);
                                                mapStoryRunning = true;
                                                textDone = false;
                                                loadStrings(88);
                                                prepareText();
                                                pushScreen((byte) 13);
                                                break;
                                            case 1:
                                                unloadImages(15);
                                                playSound(1, -1);
                                                mapStoryRunning = false;
                                                // A stored level beyond the last one in evenLevelIds
                                                // restarts at level 0.
                                                if (mapLevel > evenLevelIds[evenLevelIds.length - 1]) {
                                                    mapLevel = 0;
                                                }
                                                unloadImages(15);
                                                enterMap();
                                                pushScreen((byte) 14);
                                                break;
                                            // Options 2 to 5 stop the title music and open
                                            // achievements, sound settings, help (texts[9]) or
                                            // about (texts[10]). The title stays beneath them on
                                            // the stack, so their back keys pop to state 4, which
                                            // restarts music 0.
                                            case 2:
                                                unloadImages(15);
                                                stopMusic();
                                                openAchievements();
                                                pushScreen((byte) 5);
                                                break;
                                            case 3:
                                                unloadImages(15);
                                                stopMusic();
                                                ensureBoardImages();
                                                pushScreen((byte) 6);
                                                break;
                                            case 4:
                                                unloadImages(15);
                                                stopMusic();
                                                ensureBoardImagesResetScroll();
                                                pushScreen((byte) 7);
                                                break;
                                            case 5:
                                                unloadImages(15);
                                                stopMusic();
                                                ensureBoardImagesResetScroll();
                                                pushScreen((byte) 23);
                                                break;
                                            // Exit only pushes state 8. That screen redraws the
                                            // title under a confirmation box and passes its keys
                                            // to handleExitKeys.
                                            case 6:
                                                pushScreen((byte) 8);
                                                break;
                                        }
                                        break;
                                    case -4:
                                    case -2:
                                    case KEY_NUM6:
                                    case KEY_NUM8:
                                        // Down or right advances the selection and wraps past the
                                        // end. With seven entries, index 6 plus one returns to 0.
                                        titleMenuIndex++;
                                        if (titleMenuIndex > titleMenu.length - 1) {
                                            titleMenuIndex = 0;
                                            titleMenuScroll = 0;
                                            break;
                                        } else if (titleMenuIndex > 0) {
                                            titleMenuScroll++;
                                            if (titleMenuScroll > titleMenu.length - 1) {
                                                titleMenuScroll = titleMenu.length - 1;
                                            }
                                        }
                                        break;
                                    case -3:
                                    case -1:
                                    case KEY_NUM2:
                                    case KEY_NUM4:
                                        // Up or left moves back and wraps from 0 to the last
                                        // entry.
                                        titleMenuIndex--;
                                        if (titleMenuIndex < 0) {
                                            titleMenuIndex = titleMenu.length - 1;
                                            titleMenuScroll = titleMenu.length - 1;
                                            break;
                                        } else if (titleMenuIndex < titleMenu.length - 1) {
                                            titleMenuScroll--;
                                            if (titleMenuScroll < 0) {
                                                titleMenuScroll = 0;
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                    case 5:
                        // The list ends at achievements.length - 1 (20). Moving down past the
                        // fifth visible row scrolls by one, and -7 returns with the scroll reset.
                        switch (keyCode) {
                            case -7:
                                scrollLine = 0;
                                popScreen();
                                if (state == 4) {
                                    prepareTitleMenu();
                                    playSound(0, -1);
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                if (achievementCursor < achievements.length - 1) {
                                    achievementCursor++;
                                    // achievementCursor is the selected row and scrollLine the first
                                    // of 5 visible rows. For example, selecting row 5 while the
                                    // top is 0 moves the top to 1.
                                    if (achievementCursor >= scrollLine + 5) {
                                        scrollLine++;
                                    }
                                }
                                break;
                            case -1:
                            case KEY_NUM2:
                                if (achievementCursor > 0) {
                                    achievementCursor--;
                                    if (achievementCursor < scrollLine) {
                                        scrollLine--;
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (keyCode) {
                            case -3:
                            case KEY_NUM4:
                                // Left and right both flip soundOn, which states 2 and 24
                                // test before starting music.
                                soundOn = !soundOn;
                                break;
                            case -4:
                            case KEY_NUM6:
                                soundOn = !soundOn;
                                break;
                            case -5:
                            case -7:
                            case KEY_NUM5:
                                popScreen();
                                if (state == 4) {
                                    prepareTitleMenu();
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
                            case KEY_NUM2:
                            case KEY_NUM4:
                                if (scrollLine > 0) {
                                    // Pages move by linesPerPage. Moving forward is refused once a
                                    // page would start past textLineCount - linesPerPage.
                                    scrollLine -= linesPerPage;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                if (scrollLine < textLineCount - linesPerPage) {
                                    scrollLine += linesPerPage;
                                }
                                break;
                            case -7:
                                scrollLine = 0;
                                popScreen();
                                if (state == 4) {
                                    prepareTitleMenu();
                                    playSound(0, -1);
                                }
                                break;
                        }
                        break;
                    case 8:
                        handleExitKeys();
                        break;
                    case 9:
                        // State 9 plays a scripted logo sequence that uses splashTicks as its
                        // frame number. On chosen frames entries are added or retargeted, and
                        // updateEntryMotion animates them every frame. After frame 63 the
                        // more-games page is pushed.
                        handleExitKeys();
                        if (++splashTicks <= 63) {
                            int idx = splashTicks;
                            if (!introLaidOut) {
                                loadImages(0);
                                int totalHeight = introRowHeights[0] + introRowHeights[1] + introRowHeights[2];
                                // Shift binds looser than minus, so this is (320 - totalHeight) >>
                                // 2. For example, heights 60, 80 and 100 give total 240, then 80 >>
                                // 2 = 20, capped to a gap of 15. top is then (320 - 240 - 30)
                                // >> 1 = 25, and the centres come out at 55, 100 and 195.
                                introRowGap = Math.min(15, Math.abs(320 - totalHeight >> 2));
                                // The real heights 87, 18 and 9 total 114. The gap is min(15, 206
                                // >> 2 = 51) = 15, top is (320 - 114 - 30) >> 1 = 88, and the rows
                                // sit at y 131, 190 and 223.
                                int top = (320 - totalHeight - (introRowGap << 1)) >> 1;
                                introRowY[0] = top + (introRowHeights[0] >> 1);
                                introRowY[1] = top + introRowHeights[0] + introRowGap;
                                introRowY[2] = introRowY[1] + introRowHeights[1] + introRowGap;
                                // Centres the slice sheet images[0][7] horizontally, so every
                                // slice offset in animationFrames is measured from this x.
                                introLogoX = (240 - images[0][7].getWidth()) >> 1;
                                introLaidOut = true;
                            }
                            updateEntryMotion();
                            // Frames 1 to 17 run the scripted cases. Later frames fall to the
                            // second branch.
                            if (idx < 18) {
                                switch (idx) {
                                    case 1:
                                        playSound(6, 1);
                                        // The arguments after the image are x, y, mode, anchor
                                        // bits, a1, a2, a3, slice and slot. Mode 1 eases toward
                                        // (a2, a3) using a1 (4 here) as its step divisor, so this
                                        // image drops from y 0 to introRowY[0]. Anchor 12 centres
                                        // it on that point.
                                        addEntry(images[0][1], 120, 0, 1, 12, 4, 120, introRowY[0], 0, -1);
                                        break;
                                    case 5:
                                        removeEntry(0);
                                        // Mode 2 divides the image into a1 (4) equal frames. a2
                                        // then counts down from 4 to 1, so the visible frame steps
                                        // from 0 to 3.
                                        addEntry(images[0][0], 120, introRowY[0], 2, 12, 4, 4, 0, 0, -1);
                                        break;
                                    case 8:
                                        // A mode 0 entry has no motion in updateEntryMotion, so
                                        // this image stays where it is placed.
                                        addEntry(images[0][5], 120, introRowY[0] + 2, 0, 12, 0, 0, 0, 0, 0);
                                        addEntry(images[0][2], 90, introRowY[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][3], 120, introRowY[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][4], 150, introRowY[1], 2, 4, 4, 4, 0, 0, -1);
                                        addEntry(images[0][6], 15, introRowY[1], 1, 12, 3, introLogoX, introRowY[2], 0, -1);
                                        break;
                                    case 10:
                                        removeEntry(5);
                                        // Mode 3 entries carry no image. Their slice number (0
                                        // here) selects a pair in animationFrames, and drawEntries
                                        // shows that part of images[0][7].
                                        addEntry(null, introLogoX, introRowY[2], 3, 0, 0, 0, 0, 0, -1);
                                        // Switches entry 5, the slice just added, to mode 4: one
                                        // loop (a1 1) of 2-pixel diagonal steps starting in
                                        // quarter 0, ending where it began.
                                        updateEntry(5, 4, 0, 1, 2, 0);
                                        break;
                                    case 14:
                                        updateEntry(5, 3, 0, 3, introLogoX - 8, introRowY[2]);
                                        updateEntry(6, 3, 0, 3, introLogoX + animationFrames[2] - 4, introRowY[2]);
                                        break;
                                    case 15:
                                        updateEntry(7, 3, 0, 2, introLogoX + animationFrames[4] - 2, introRowY[2]);
                                        break;
                                    case 17:
                                        updateEntry(5, 3, 0, 3, introLogoX, introRowY[2]);
                                        updateEntry(6, 3, 0, 3, introLogoX + animationFrames[2], introRowY[2]);
                                        updateEntry(7, 3, 0, 2, introLogoX + animationFrames[4], introRowY[2]);
                                        break;
                                }
                                // On frames 10 to 12, slices 1 to 3 fly in from x 240 and land at
                                // introLogoX plus their offset. Slice 2 lands at introLogoX + 10.
                                if (idx >= 10 && idx < 13) {
                                    int wordOffset = idx - 9;
                                    addEntry(null, 240, introRowY[2], 3, 0, 4, introLogoX + animationFrames[wordOffset << 1], introRowY[2], wordOffset, -1);
                                } else if (idx >= 14 && idx <= 17) {
                                    // On frames 14 to 17, slices 4 to 7 rise from the bottom edge
                                    // to row 2 in the same way.
                                    int wordOffset = idx - 10;
                                    addEntry(null, introLogoX + animationFrames[wordOffset << 1], 320, 3, 0, 4, introLogoX + animationFrames[wordOffset << 1], introRowY[2], wordOffset, -1);
                                } else if (idx >= 25 && idx <= 31) {
                                    int wordOffset = ((idx - 25) << 1) + 8;
                                    addEntry(null, introLogoX + animationFrames[wordOffset << 1], introRowY[2], 3, 0, 0, introLogoX + animationFrames[wordOffset << 1], introRowY[2], wordOffset, -1);
                                    if (idx < 31) {
                                        wordOffset++;
                                        addEntry(null, introLogoX + animationFrames[wordOffset << 1], introRowY[2], 3, 0, 0, introLogoX + animationFrames[wordOffset << 1], introRowY[2], wordOffset, -1);
                                    }
                                }
                            } else {
                                // Frames 18 to 30 add slices 8 to 20, the remaining pairs of
                                // animationFrames, each rising from y 320.
                                if (idx >= 18 && idx < 31) {
                                    int wordOffset = idx - 10;
                                    addEntry(null, introLogoX + animationFrames[wordOffset << 1], 320, 3, 0, 4, introLogoX + animationFrames[wordOffset << 1], introRowY[2], wordOffset, -1);
                                }
                                // Frames 50 to 52 switch the three strip entries back to mode 2.
                                // Frame 58 sends entry 0 to (1000, 1000) with a1 1, so it leaves
                                // the screen on the next update.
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
                                        updateEntry(15, 3, 0, 4, -10, introRowY[2]);
                                        break;
                                }
                                // Frames 53 to 62 send slices out in pairs, entry charIdx + 4
                                // toward x -10 and entry 26 - charIdx toward x 240, so the word
                                // empties from both ends. Frame 63 moves entry 15, the last one
                                // left.
                                if (idx > 52 && idx < 63) {
                                    int charIdx = idx - 52;
                                    updateEntry(charIdx + 4, 3, 0, 4, -10, introRowY[2]);
                                    updateEntry(26 - charIdx, 3, 0, 4, 240, introRowY[2]);
                                }
                            }
                            break;
                        }
                        // Past frame 63 the more-games page replaces the intro, and its nine
                        // images are read.
                        pushScreen((byte) 22);
                        loadMoreGamesImages();
                        break;
                    case 10:
                        if (puzzleMode == 0) {
                            // place the numbered pieces one by one
                            if (showingLevelIntro) {
                                // The first key closes the intro overlay and starts the
                                // level-start popup (type 0). The popup pushes state 20 and pops
                                // back here when it ends.
                                if (keyCode != 0) {
                                    showingLevelIntro = false;
                                    startPopup(0, true);
                                }
                            } else if (noViewsMessage) {
                                // While noViewsMessage is set, messageTimer counts down once per frame
                                // from 10. At 0 the hint closes and the countdown resumes.
                                if (messageTimer <= 0) {
                                    noViewsMessage = false;
                                    clockStopped = false;
                                } else {
                                    messageTimer--;
                                }
                            } else {
                                // timeLeft and timeUsed count frames, so at 100 ms per frame
                                // ten ticks make one second. Both stand still while clockStopped is
                                // set, as on the search screen, the '#' screen and the item
                                // screen.
                                if (!clockStopped) {
                                    timeLeft--;
                                    timeUsed++;
                                }
                                // Time-out is tested only when bit 0x02 of limitChecks is set and the
                                // level has a limit, meaning its timeLimits entry is not -1.
                                if ((limitChecks & 0x02) != 0 && timeLimits[currentLevel >> 1] != -1 && isTimeUp()) {
                                    loseLevel();
                                    pushScreen((byte) 12);
                                } else {
                                    switch (keyCode) {
                                        // -7 freezes the clock and opens the puzzle menu (state
                                        // 16). Its resume paths clear clockStopped again.
                                        case -7:
                                            clockStopped = true;
                                            resetPuzzleMenu();
                                            pushScreen((byte) 16);
                                            break;
                                        case -6:
                                        case -5:
                                        case KEY_NUM5: {
                                            // A placement is correct when the piece number equals
                                            // the cell's reading-order number, row × columns + col
                                            // + 1. On a 3x3 board, row 1 column 2 needs piece 6.
                                            boolean pieceLocked = currentPiece == selectedRow * boardDims[currentLevel + 1] + selectedCol + 1;
                                            if (pieceLocked) {
                                                board[selectedRow][selectedCol] = currentPiece;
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
                                                    winLevel();
                                                    pushScreen((byte) 11);
                                                } else {
                                                    // A correct but unfinished placement draws the next
                                                    // unplaced number and sends the cursor back to the
                                                    // bottom-right cell.
                                                    pickNextPiece();
                                                }
                                            } else {
                                                // A wrong cell costs one of livesOrMovesLeft and adds one to
                                                // movesMade. It also sends the cursor back to the
                                                // bottom-right cell.
                                                livesOrMovesLeft--;
                                                movesMade++;
                                                selectedRow = (byte) (boardDims[currentLevel] - 1);
                                                selectedCol = (byte) (boardDims[currentLevel + 1] - 1);
                                            }
                                            // state != 11 keeps a winning placement from also
                                            // counting as a loss on the same key. The life test
                                            // applies only when the level has a limit and bit 0 of
                                            // limitChecks is set.
                                            if (state != 11 && (limitChecks & 0x01) != 0 && lifeOrMoveLimits[currentLevel >> 1] != -1
                                                    && isOutOfLivesOrMoves()) {
                                                loseLevel();
                                                pushScreen((byte) 12);
                                            }
                                            break;
                                        }
                                        // selectedRow indexes the first board dimension (rows, moved
                                        // by up/down), and selectedCol the second (columns, moved by
                                        // left/right). Both are clamped to the level's boardDims.
                                        case -4:
                                        case KEY_NUM6:
                                            if (selectedCol < boardDims[currentLevel + 1] - 1) {
                                                selectedCol++;
                                            }
                                            break;
                                        case -3:
                                        case KEY_NUM4:
                                            if (selectedCol > 0) {
                                                selectedCol--;
                                            }
                                            break;
                                        case -2:
                                        case KEY_NUM8:
                                            if (selectedRow < boardDims[currentLevel] - 1) {
                                                selectedRow++;
                                            }
                                            break;
                                        case -1:
                                        case KEY_NUM2:
                                            if (selectedRow > 0) {
                                                selectedRow--;
                                            }
                                            break;
                                        case KEY_POUND:
                                            clockStopped = true;
                                            // '#' sets clockStopped first, so the countdown stops on
                                            // either path. With no views left, it shows a
                                            // 10-frame hint in place through noViewsMessage.
                                            // Otherwise it spends one view and opens screen
                                            // 19, whose any-key exit clears clockStopped.
                                            if (puzzleMode == 0 && viewsLeft <= 0) {
                                                messageTimer = 10;
                                                noViewsMessage = true;
                                                break;
                                            }
                                            viewsLeft--;
                                            pushScreen((byte) 19);
                                            break;
                                        // '*' opens the inventory in use mode and frees the HUD
                                        // and picture groups first. Leaving state 18 back to state
                                        // 10 reloads them.
                                        case KEY_STAR:
                                            unloadImages(2);
                                            unloadImages(4 + (currentLevel >> 1));
                                            initInventory();
                                            itemScreenMode = 2;
                                            pushScreen((byte) 18);
                                            break;
                                    }
                                }
                            }
                        } else {
                            // sliding puzzle
                            if (showingLevelIntro) {
                                if (keyCode != 0) {
                                    showingLevelIntro = false;
                                    startPopup(0, true);
                                }
                            } else {
                                if (!clockStopped) {
                                    timeLeft--;
                                    timeUsed++;
                                }
                                if ((limitChecks & 0x02) != 0 && timeLimits[currentLevel >> 1] != -1 && isTimeUp()) {
                                    loseLevel();
                                    pushScreen((byte) 12);
                                } else {
                                    switch (keyCode) {
                                        case -7:
                                            // -7 opens the puzzle menu. Choosing resume or -7
                                            // there restarts the clock and pushes state 10 again.
                                            resetPuzzleMenu();
                                            pushScreen((byte) 16);
                                            break;
                                        // The cursor always sits on the blank. A direction key
                                        // pulls the neighbouring tile on the opposite side into
                                        // the blank, so the tile travels in the key's direction.
                                        // Right (-4 or 6) takes the tile at column selectedCol - 1.
                                        case -4:
                                        case KEY_NUM6:
                                            if (selectedCol > 0) {
                                                swapTiles(selectedRow, selectedCol, selectedRow, selectedCol - 1);
                                                selectedCol--;
                                                livesOrMovesLeft--;
                                                movesMade++;
                                                checkSolved();
                                            }
                                            break;
                                        case -3:
                                        case KEY_NUM4:
                                            if (selectedCol < boardDims[currentLevel + 1] - 1) {
                                                swapTiles(selectedRow, selectedCol, selectedRow, selectedCol + 1);
                                                selectedCol++;
                                                livesOrMovesLeft--;
                                                movesMade++;
                                                checkSolved();
                                            }
                                            break;
                                        case -2:
                                        case KEY_NUM8:
                                            if (selectedRow > 0) {
                                                swapTiles(selectedRow, selectedCol, selectedRow - 1, selectedCol);
                                                selectedRow--;
                                                livesOrMovesLeft--;
                                                movesMade++;
                                                checkSolved();
                                            }
                                            break;
                                        case -1:
                                        case KEY_NUM2:
                                            if (selectedRow < boardDims[currentLevel] - 1) {
                                                swapTiles(selectedRow, selectedCol, selectedRow + 1, selectedCol);
                                                selectedRow++;
                                                livesOrMovesLeft--;
                                                movesMade++;
                                                checkSolved();
                                            }
                                            break;
                                        case KEY_POUND:
                                            // In mode 1 '#' always opens the full picture.
                                            // viewsLeft still drops, but it is neither tested nor
                                            // shown in this mode.
                                            viewsLeft--;
                                            pushScreen((byte) 19);
                                            break;
                                        case KEY_STAR:
                                            unloadImages(2);
                                            unloadImages(4 + (currentLevel >> 1));
                                            initInventory();
                                            itemScreenMode = 2;
                                            pushScreen((byte) 18);
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    case 11:
                        // puzzle solved: reward, rating and result text
                        money += ((currentLevel >> 1) + 1) * 10;
                        winStreak++;
                        loseStreak = 0;
                        // Grades are tried best first. The first pair that meetsGrade accepts
                        // sets grade from 0 (S) to 3 (C).
                        if (meetsGrade(0, 1)) {
                            grade = 0;
                        } else if (meetsGrade(2, 3)) {
                            grade = 1;
                        } else if (meetsGrade(4, 5)) {
                            grade = 2;
                        } else {
                            grade = 3;
                        }
                        // topGradeStreak counts consecutive S grades and falls to 0 on any other
                        // grade.
                        if (grade == 0) {
                            topGradeStreak++;
                        } else {
                            topGradeStreak = 0;
                        }
                        // The achievement checks come after grade and the streaks are updated,
                        // because several of them read those values.
                        updateAchievement(0);
                        updateAchievement(1);
                        updateAchievement(2);
                        updateAchievement(19);
                        updateAchievement(3);
                        updateAchievement(4);
                        updateAchievement(6);
                        updateAchievement(7);
                        updateAchievement(8);
                        updateAchievement(9);
                        updateAchievement(10);
                        updateAchievement(11);
                        updateAchievement(12);
                        updateAchievement(13);
                        updateAchievement(14);
                        message = "";
                        // Five lines make up the result. A line is left empty when its limit does
                        // not apply, so a level without a time limit shows no time line.
                        for (int i = 0; i < 5; i++) {
                            String line = "";
                            switch (i) {
                                case 0:
                                    if (timeLimits[currentLevel >> 1] == -1) {
                                        line = "";
                                        break;
                                    }
                                    // timeUsed / 10 turns frames into whole seconds, so 257
                                    // frames show 25.
                                    line = new StringBuffer().append(texts[36]).append(timeUsed / 10).append(" ").append(texts[42]).append("\n").toString();
                                    break;
                                case 1:
                                    if (lifeOrMoveLimits[currentLevel >> 1] == -1) {
                                        line = "";
                                        break;
                                    }
                                    // levelModes gives the level's mode. Mode 0 shows the livesOrMovesLeft
                                    // left; other modes show the moves used (movesMade).
                                    if (levelModes[currentLevel >> 1] == 0) {
                                        line = new StringBuffer().append(texts[41]).append(livesOrMovesLeft).append("\n").toString();
                                        break;
                                    }
                                    line = new StringBuffer().append(texts[37]).append(movesMade).append(" ").append(texts[43]).append("\n").toString();
                                    break;
                                case 2:
                                    switch (grade) {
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
                                    line = new StringBuffer().append(texts[39]).append(((currentLevel >> 1) + 1) * 10).append(" ").append("G").append("\n").toString();
                                    break;
                                case 4:
                                    // Only entries still at 2 are listed. Those are the ones
                                    // earned since state 17 last confirmed them through
                                    // acknowledgeAchievements.
                                    String achievementList = texts[40];
                                    for (int k = 0; k < achievements.length; k++) {
                                        if (achievements[k] == 2) {
                                            achievementList = new StringBuffer().append(achievementList).append(texts[70 + (k << 1)]).append("  ").toString();
                                        }
                                    }
                                    line = new StringBuffer().append(achievementList).append("\n").toString();
                                    break;
                            }
                            message = new StringBuffer().append(message).append(line).toString();
                        }
                        // The fireworks restart from their centres and the win popup (mode 1)
                        // opens. That popup ends in state 17, which shows message.
                        resetFireworks();
                        startPopup(1, false);
                        break;
                    case 12:
                        mapStoryRunning = false;
                        // mapLevel records the failed level id, so the map walk starts from
                        // there.
                        mapLevel = currentLevel;
                        // loseScreenShown makes startPopup(2, true) run only once on entering this state.
                        if (!loseScreenShown) {
                            loseScreenShown = true;
                            startPopup(2, true);
                        }
                        // The countdown ends on the frame after loseDelay drops below 0. Starting
                        // from 20 that takes 22 frames, about 2.2 s. The timer is set back to 20
                        // for the next time.
                        if (loseDelay >= 0) {
                            loseDelay--;
                            break;
                        } else {
                            loseDelay = 20;
                            playSound(1, -1);
                            resetPuzzle();
                            enterMap();
                            screenDepth = 0;
                            pushScreen((byte) 14);
                        }
                        break;
                    case 13:
                        // The story screen reveals text through updateText each pass. -7 skips it
                        // and earns achievement 20, and both paths end on the map with group 16
                        // released.
                        switch (keyCode) {
                            case -7:
                                storySkipped = true;
                                updateAchievement(20);
                                playingEnding = false;
                                scrollLine = 0;
                                unloadImages(16);
                                enterMap();
                                pushScreen((byte) 14);
                                break;
                        }
                        updateText();
                        if (textDone) {
                            playingEnding = false;
                            scrollLine = 0;
                            unloadImages(16);
                            enterMap();
                            pushScreen((byte) 14);
                        }
                        break;
                    case 14:
                        // While mapStoryRunning is set, the map plays a cut-scene: the level's
                        // story text first, then the walk to its point, and after level 18 the
                        // ending text instead.
                        if (mapStoryRunning) {
                            if (playingEnding) {
                                updateText();
                                if (textDone) {
                                    playingEnding = false;
                                    leaveMap();
                                    unloadImages(16);
                                    prepareTitleMenu();
                                    pushScreen((byte) 4);
                                }
                            } else if (textDone) {
                                if (!arrived) {
                                    if (mapLevel == 0) {
                                        // Level 0 has the same start and target, so its walk lasts
                                        // only the walkWaitTicks countdown in updateMotion.
                                        setMoveTarget(mapPoints[0], mapPoints[1] - 20, mapPoints[0], mapPoints[1] - 20);
                                        updateMotion();
                                    } else {
                                        // mapPoints holds x, y pairs indexed by even level id.
                                        // The walk runs from the previous level's point to the
                                        // current one and ends 20 pixels above it. Level 0 has no
                                        // predecessor, so its start and end are the same point.
                                        setMoveTarget(mapPoints[mapLevel - 2], mapPoints[mapLevel - 1], mapPoints[mapLevel], mapPoints[mapLevel + 1] - 20);
                                        updateMotion();
                                    }
                                } else {
                                    // On arrival, control passes to the map cursor (mapStoryRunning
                                    // cleared), and arrived is reset for the next walk.
                                    mapStoryRunning = false;
                                    walkFrame = 0;
                                    awaitingTarget = true;
                                    arrived = false;
                                }
                            } else {
                                updateText();
                                // Reaching level 20's point loads text block 99. playingEnding then
                                // makes the end of that text leave the map for screen 4.
                                if (textDone && mapLevel == 20) {
                                    textDone = false;
                                    loadStrings(99);
                                    prepareText();
                                    if (images[16] == null) {
                                        loadImages(16);
                                    }
                                    playingEnding = true;
                                }
                            }
                        } else {
                            // lockedMessage is set when a locked level is chosen. The next key clears it,
                            // and if that key is a select key it is swallowed so it does not
                            // choose again.
                            if (keyCode != 0 && lockedMessage) {
                                lockedMessage = false;
                                if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                                    break;
                                }
                            }
                            switch (keyCode) {
                                case -7:
                                    stopMusic();
                                    mapMenuIndex = 0;
                                    mapMenuScroll = 0;
                                    pushScreen((byte) 15);
                                    break;
                                // '*' on the map opens the inventory in view mode 0, where items
                                // can only be browsed.
                                case KEY_STAR:
                                    initInventory();
                                    itemScreenMode = 0;
                                    pushScreen((byte) 18);
                                    break;
                                case -5:
                                case -6:
                                case KEY_NUM5:
                                    // The shop slot opens the shop with itemScreenMode 1. Levels above
                                    // unlockedLevel are locked.
                                    if (mapCursor == shopSlot) {
                                        unloadImages(14);
                                        initInventory();
                                        itemScreenMode = 1;
                                        pushScreen((byte) 18);
                                    } else if (mapCursor <= unlockedLevel) {
                                        // start the selected level
                                        currentLevel = mapCursor;
                                        puzzleMode = levelModes[currentLevel >> 1];
                                        leaveMap();
                                        playSound(2, -1);
                                        // board and currentPiece are cleared first, so the mode-0
                                        // branch below always builds a fresh empty board and draws
                                        // a new first piece.
                                        board = null;
                                        currentPiece = 0;
                                        // The level's limits seed livesOrMovesLeft and timeLeft. An entry
                                        // of -1 means no limit and turns off the matching failure
                                        // check.
                                        livesOrMovesLeft = lifeOrMoveLimits[currentLevel >> 1];
                                        movesMade = 0;
                                        timeLeft = timeLimits[currentLevel >> 1];
                                        timeUsed = 0;
                                        clockStopped = false;
                                        puzzleMode = levelModes[currentLevel >> 1];
                                        // The HUD group, the backdrop picture and the level's own
                                        // picture are loaded only if missing, since other screens
                                        // may have left them in memory.
                                        if (images[2] == null) {
                                            loadImages(2);
                                        }
                                        if (images[3] == null) {
                                            loadImages(3);
                                        }
                                        if (images[4 + (currentLevel >> 1)] == null) {
                                            loadImages(4 + (currentLevel >> 1));
                                        }
                                        if (puzzleMode == 0) {
                                            if (board == null) {
                                                // In mode 0 every cell starts at 0, meaning empty,
                                                // and pickNextPiece supplies the first currentPiece to
                                                // place.
                                                board = new byte[boardDims[currentLevel]][boardDims[currentLevel + 1]];
                                                for (int i = 0; i < board.length; i++) {
                                                    for (int j = 0; j < board[i].length; j++) {
                                                        board[i][j] = 0;
                                                    }
                                                }
                                            }
                                            if (currentPiece == 0) {
                                                pickNextPiece();
                                            }
                                        } else {
                                            // Mode 1 fills the board with -1 first, so isValueFree
                                            // never mistakes an unfilled cell for a placed tile
                                            // value.
                                            board = null;
                                            board = new byte[boardDims[currentLevel]][boardDims[currentLevel + 1]];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    board[i][j] = -1;
                                                }
                                            }
                                            // Placing the blank first also marks 0 as taken, so
                                            // the random fill never chooses it.
                                            board[board.length - 1][board[0].length - 1] = 0;
                                            int cellCount = boardDims[currentLevel] * boardDims[currentLevel + 1];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    if (i != board.length - 1 || j != board[i].length - 1) {
                                                        int n;
                                                        do {
                                                            // On a 3 x 4 board, cellCount is 12, giving 11
                                                            // numbered tiles. isValueFree rejects values already
                                                            // placed. There are exactly as many values as
                                                            // numbered cells, so a free value always remains and
                                                            // the loop ends.
                                                            n = randomInt(cellCount - 1) + 1;
                                                        } while (!isValueFree(n));
                                                        board[i][j] = (byte) n;
                                                    }
                                                }
                                            }
                                            int[] tiles = new int[board.length * board[0].length];
                                            for (int i = 0; i < board.length; i++) {
                                                for (int j = 0; j < board[i].length; j++) {
                                                    // The board is flattened row by row. The blank,
                                                    // which is placed at the bottom-right, lands in
                                                    // the last slot of tiles, and both loop bounds
                                                    // below leave that slot out.
                                                    tiles[i * board[i].length + j] = board[i][j];
                                                }
                                            }
                                            // count inversions; an odd count makes the puzzle unsolvable
                                            int parity = 0;
                                            for (int i = 0; i < tiles.length - 2; i++) {
                                                int value = tiles[i];
                                                for (int j = i + 1; j < tiles.length - 1; j++) {
                                                    if (value > tiles[j]) {
                                                        parity = 1 - parity;
                                                    }
                                                }
                                            }
                                            // Swapping the first two tiles changes the inversion
                                            // count by exactly one, which turns an odd count even.
                                            // With the blank in the last cell, an even count is
                                            // solvable.
                                            boolean isSolvable = parity == 0;
                                            if (!isSolvable) {
                                                byte first = board[0][0];
                                                board[0][0] = board[0][1];
                                                board[0][1] = first;
                                            }
                                            // The cursor starts on the blank, since sliding always
                                            // moves the tile next to the blank.
                                            selectedRow = (byte) (board.length - 1);
                                            selectedCol = (byte) (board[0].length - 1);
                                            // A shuffle that comes out already solved sets
                                            // solvedByShuffle.
                                            if (isSolved()) {
                                                solvedByShuffle = true;
                                            }
                                            // Achievement 15 is tested right after the shuffle
                                            // because solvedByShuffle is set only here.
                                            updateAchievement(15);
                                        }
                                        itemsUsed = 0;
                                        // Every level starts with five looks at the whole picture,
                                        // no items used and the intro overlay showing.
                                        viewsLeft = 5;
                                        noViewsMessage = false;
                                        showingLevelIntro = true;
                                        pushScreen((byte) 10);
                                    } else {
                                        // A locked level only sets lockedMessage. paintMap shows
                                        // the box, and the next key clears it.
                                        lockedMessage = true;
                                    }
                                    break;
                                case -4:
                                case -1:
                                case KEY_NUM2:
                                case KEY_NUM6:
                                    // Forward stepping assumes a level's position in evenLevelIds is
                                    // mapCursor >> 1. The last entry in evenLevelIds moves on to
                                    // the shop, and the shop wraps to level 0.
                                    if (mapCursor == shopSlot) {
                                        // Stepping forward runs 0, 2, ..., 18, then the shop, then
                                        // back to 0. Stepping back runs in the reverse order.
                                        mapCursor = 0;
                                    } else if (mapCursor == evenLevelIds[evenLevelIds.length - 1]) {
                                        mapCursor = shopSlot;
                                    } else if (mapCursor < evenLevelIds[evenLevelIds.length - 1]) {
                                        mapCursor = evenLevelIds[(mapCursor >> 1) + 1];
                                    }
                                    break;
                                case -3:
                                case -2:
                                case KEY_NUM4:
                                case KEY_NUM8:
                                    if (mapCursor == 0) {
                                        mapCursor = shopSlot;
                                    } else if (mapCursor == shopSlot) {
                                        mapCursor = 18;
                                    } else if (mapCursor > evenLevelIds[0]) {
                                        mapCursor = evenLevelIds[(mapCursor >> 1) - 1];
                                    }
                                    break;
                            }
                        }
                        break;
                    case 15:
                        switch (keyCode) {
                            case -7:
                                playSound(1, -1);
                                popScreen();
                                break;
                            case -2:
                            case KEY_NUM8:
                                // Six items share five visible rows. The view scrolls once the
                                // index passes 2, and mapMenuScroll is capped at 6 - 5 = 1.
                                // Wrapping resets both values to the matching end.
                                mapMenuIndex++;
                                if (mapMenuIndex > mapMenuItems.length - 1) {
                                    mapMenuIndex = 0;
                                    mapMenuScroll = 0;
                                } else if (mapMenuIndex > 2) {
                                    mapMenuScroll++;
                                    if (mapMenuScroll > mapMenuItems.length - 5) {
                                        mapMenuScroll = mapMenuItems.length - 5;
                                    }
                                }
                                break;
                            case -1:
                            case KEY_NUM2:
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
                            case KEY_NUM5:
                                switch (mapMenuItems[mapMenuIndex]) {
                                    // Entry 1 resumes the map and frees the backdrop group.
                                    // Entries 2 to 5 open their screens on top of this menu, so
                                    // backing out returns here.
                                    case 1:
                                        unloadImages(3);
                                        mapMenuIndex = 0;
                                        mapMenuScroll = 0;
                                        playSound(1, -1);
                                        popScreen();
                                        break;
                                    case 2:
                                        openAchievements();
                                        pushScreen((byte) 5);
                                        break;
                                    case 3:
                                        ensureBoardImages();
                                        pushScreen((byte) 6);
                                        break;
                                    case 4:
                                        ensureBoardImagesResetScroll();
                                        pushScreen((byte) 7);
                                        break;
                                    case 5:
                                        ensureBoardImagesResetScroll();
                                        pushScreen((byte) 23);
                                        break;
                                    case 6:
                                        playSound(0, -1);
                                        // Quitting to the title sets hasSavedGame before writing
                                        // records 0, 1 and 2.
                                        hasSavedGame = true;
                                        saveRecord(0);
                                        saveRecord(1);
                                        saveRecord(2);
                                        leaveMap();
                                        prepareTitleMenu();
                                        // screenDepth = 0 drops the whole map stack, so the title
                                        // becomes the bottom screen.
                                        screenDepth = 0;
                                        pushScreen((byte) 4);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 16:
                        switch (keyCode) {
                            // -7 and the resume entry both restart the clock and puzzle music and
                            // push state 10 on top of the menu.
                            case -7:
                                clockStopped = false;
                                playSound(2, -1);
                                puzzleMenuIndex = 0;
                                pushScreen((byte) 10);
                                break;
                            case -1:
                            case KEY_NUM2:
                                // Five entries share four visible rows, so puzzleMenuScroll stays
                                // between 0 and 5 - 4 = 1.
                                puzzleMenuIndex--;
                                if (puzzleMenuIndex < 0) {
                                    puzzleMenuIndex = puzzleMenuEntries.length - 1;
                                    puzzleMenuScroll = puzzleMenuEntries.length - 4;
                                } else if (puzzleMenuIndex < puzzleMenuEntries.length - 1 - 2) {
                                    puzzleMenuScroll--;
                                    if (puzzleMenuScroll < 0) {
                                        puzzleMenuScroll = 0;
                                    }
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                puzzleMenuIndex++;
                                if (puzzleMenuIndex > puzzleMenuEntries.length - 1) {
                                    puzzleMenuIndex = 0;
                                    puzzleMenuScroll = 0;
                                } else if (puzzleMenuIndex > 2) {
                                    puzzleMenuScroll++;
                                    if (puzzleMenuScroll > puzzleMenuEntries.length - 4) {
                                        puzzleMenuScroll = puzzleMenuEntries.length - 4;
                                    }
                                }
                                break;
                            case -5:
                            case -6:
                            case KEY_NUM5:
                                switch (puzzleMenuEntries[puzzleMenuIndex]) {
                                    case 1:
                                        clockStopped = false;
                                        playSound(2, -1);
                                        puzzleMenuIndex = 0;
                                        puzzleMenuScroll = 0;
                                        pushScreen((byte) 10);
                                        break;
                                    case 3:
                                        ensureBoardImages();
                                        pushScreen((byte) 6);
                                        break;
                                    case 4:
                                        ensureBoardImagesResetScroll();
                                        pushScreen((byte) 7);
                                        break;
                                    case 5:
                                        ensureBoardImagesResetScroll();
                                        pushScreen((byte) 23);
                                        break;
                                    case 6:
                                        // Quitting a level goes through the confirmation screen,
                                        // state 24.
                                        pushScreen((byte) 24);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 17:
                        switch (keyCode) {
                            case -7:
                                // The failure screen's soft key -7 resets the level and puzzle and
                                // returns to the map walk from screenDepth 0.
                                acknowledgeAchievements();
                                resetPuzzle();
                                playSound(1, -1);
                                enterMap();
                                screenDepth = 0;
                                pushScreen((byte) 14);
                                break;
                        }
                        break;
                    case 18:
                        // After a buy or use, showingItemMessage holds the result message until any key
                        // arrives. That key is consumed and does nothing else.
                        if ((itemScreenMode == 1 || itemScreenMode == 2) && showingItemMessage && keyCode != 0) {
                            showingItemMessage = false;
                        } else {
                            // With more than two entries, scrollLine advances every 8 frames
                            // (0.8 s) and wraps at textLineCount. Every cursor key below restarts it
                            // at 0.
                            if (textLineCount > 2 && (frameTick & 0x07) == 0) {
                                scrollLine++;
                                if (scrollLine >= textLineCount) {
                                    scrollLine = 0;
                                }
                            }
                            switch (keyCode) {
                                case -7:
                                    clockStopped = false;
                                    popScreen();
                                    // After popScreen, state holds the screen that opened the
                                    // inventory. The image groups it needs, unloaded on entry, are
                                    // reloaded here.
                                    if (state == 14) {
                                        unloadImages(3);
                                    }
                                    // Leaving resets every item-screen field, so the next visit
                                    // starts at slot 0 with no pending result.
                                    itemCursor = 0;
                                    buyResult = -1;
                                    useResult = -1;
                                    itemScreenMode = -1;
                                    usedItem = -1;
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
                                        if (images[4 + (currentLevel >> 1)] == null) {
                                            loadImages(4 + (currentLevel >> 1));
                                        }
                                    }
                                    break;
                                case -6:
                                case -5:
                                case KEY_NUM5:
                                    if (itemScreenMode == 1) {
                                        // buy the selected item
                                        showingItemMessage = true;
                                        // buyResult codes: 0 is an empty slot, 1 is a full
                                        // inventory, 2 is money below the price in itemPrices,
                                        // and 3 is bought. On a buy, the price is deducted before
                                        // addItem, and compactSlots then packs the slots.
                                        if (shopItems[itemCursor] == -1) {
                                            buyResult = 0;
                                        } else if (isSlotsFull()) {
                                            buyResult = 1;
                                        } else if (money < itemPrices[shopItems[itemCursor]]) {
                                            buyResult = 2;
                                        } else {
                                            money -= itemPrices[shopItems[itemCursor]];
                                            addItem(shopItems[itemCursor]);
                                            compactSlots();
                                            buyResult = 3;
                                            updateAchievement(5);
                                        }
                                    } else if (itemScreenMode == 2) {
                                        // use the selected item
                                        showingItemMessage = true;
                                        // useResult codes: 0 is an empty slot, 1 is not usable in
                                        // this level, and 2 is used.
                                        if (carriedItems[itemCursor] == -1) {
                                            useResult = 0;
                                        } else {
                                            boolean usable;
                                            // Types 0 and 1 add to timeLeft and need a level with
                                            // a time limit. Types 2 and 3 need a level outside
                                            // mode 0 that has a move limit. Types 4 and 5 need a
                                            // mode 0 level with a move limit. Type 6 and any other
                                            // type are always allowed.
                                            switch (carriedItems[itemCursor]) {
                                                case 0:
                                                case 1:
                                                    usable = timeLimits[currentLevel >> 1] != -1;
                                                    break;
                                                case 2:
                                                case 3:
                                                    if (puzzleMode == 0) {
                                                        usable = false;
                                                    } else if (puzzleMode == 1 && lifeOrMoveLimits[currentLevel >> 1] == -1) {
                                                        usable = false;
                                                    } else {
                                                        usable = true;
                                                    }
                                                    break;
                                                case 4:
                                                case 5:
                                                    if (puzzleMode == 1) {
                                                        usable = false;
                                                    } else if (puzzleMode == 0 && lifeOrMoveLimits[currentLevel >> 1] == -1) {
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
                                                useResult = 1;
                                            } else {
                                                usedItem = carriedItems[itemCursor];
                                                switch (carriedItems[itemCursor]) {
                                                    case 0:
                                                        timeLeft += 50;
                                                        break;
                                                    case 1:
                                                        timeLeft += 100;
                                                        break;
                                                    case 2:
                                                        livesOrMovesLeft += 20;
                                                        break;
                                                    case 3:
                                                        livesOrMovesLeft += 50;
                                                        break;
                                                    case 4:
                                                        livesOrMovesLeft++;
                                                        break;
                                                    case 5:
                                                        livesOrMovesLeft = lifeOrMoveLimits[currentLevel >> 1];
                                                        break;
                                                    case 6:
                                                        timeLeft += 200;
                                                        if (puzzleMode == 0) {
                                                            livesOrMovesLeft = lifeOrMoveLimits[currentLevel >> 1];
                                                        } else {
                                                            livesOrMovesLeft += 100;
                                                        }
                                                        break;
                                                }
                                                // Using an item empties its slot (-1). itemsUsed
                                                // counts items used in the current level and is
                                                // reset to 0 when a level starts.
                                                carriedItems[itemCursor] = -1;
                                                useResult = 2;
                                                itemsUsed++;
                                                updateAchievement(16);
                                            }
                                        }
                                    }
                                    break;
                                // Right and left move one slot and wrap into the next or previous
                                // row. scrollRow follows the cursor so its row stays among the
                                // four shown.
                                case -4:
                                case KEY_NUM6:
                                    scrollLine = 0;
                                    if (itemCursor < carriedItems.length - 1) {
                                        itemCursor++;
                                        if (itemCursor % 5 == 0 && itemCursor / 5 >= scrollRow + 4) {
                                            scrollRow++;
                                        }
                                    }
                                    break;
                                case -3:
                                case KEY_NUM4:
                                    scrollLine = 0;
                                    if (itemCursor > 0) {
                                        itemCursor--;
                                        if (itemCursor % 5 == 4 && itemCursor / 5 < scrollRow) {
                                            scrollRow--;
                                        }
                                    }
                                    break;
                                case -2:
                                // Down and up move a whole row of five, and the bounds checks keep
                                // the cursor within 0 to 19.
                                case KEY_NUM8:
                                    scrollLine = 0;
                                    if (itemCursor + 5 <= carriedItems.length - 1) {
                                        itemCursor += 5;
                                        if (itemCursor / 5 >= scrollRow + 4) {
                                            scrollRow++;
                                        }
                                    }
                                    break;
                                case -1:
                                case KEY_NUM2:
                                    scrollLine = 0;
                                    if (itemCursor - 5 >= 0) {
                                        itemCursor -= 5;
                                        if (itemCursor / 5 < scrollRow) {
                                            scrollRow--;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 19:
                        // Any key closes the full-picture view and restarts the puzzle clock.
                        if (keyCode != 0) {
                            clockStopped = false;
                            popScreen();
                        }
                        break;
                    case 20:
                        // In the win popup the fireworks advance every frame, ahead of the popup's
                        // own steps.
                        if (popupMode == 1) {
                            moveFireworks();
                        }
                        if (popupMode == 2) {
                            if (popupTimer > 0) {
                                popupTimer--;
                            }
                            if (popupTimer >= popupLimit) {
                                unloadImages(18);
                                break;
                            }
                        }
                        switch (popupMode) {
                            case 0:
                            case 2:
                                switch (popupPhase) {
                                    case 0:
                                        // Phase 0 slides popupSlideX right by 6 up to 120. Then every 6
                                        // frames it steps popupFrame by 2 and jumps popupSlideX to 148,
                                        // which the next frame clamps back to 120. Three steps
                                        // (popupFrame 6) end the phase.
                                        if (popupSlideX == 120) {
                                            popupHoldTicks++;
                                            if (popupHoldTicks > 5) {
                                                popupHoldTicks = 0;
                                                popupFrame += 2;
                                                popupSlideX = 148;
                                                if (popupFrame == 6) {
                                                    popupFrame = 0;
                                                    popupPhase = 1;
                                                }
                                            }
                                        } else {
                                            popupSlideX += 6;
                                            if (popupSlideX > 120) {
                                                popupSlideX = 120;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // Phase 1 steps popupFrame to 2, 4, 6, 8 and 10 on
                                        // successive frames and closes the popup at 10.
                                        popupFrame += 2;
                                        if (popupFrame == 10) {
                                            unloadImages(18);
                                            loadImages(3);
                                            clockStopped = false;
                                            popScreen();
                                            if (popupMode == 2) {
                                                unloadImages(18);
                                                pushScreen((byte) 12);
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                // In mode 1, once popupFrame reaches 10 it alternates between 8
                                // and 10, and winPopupTicks goes up each frame. After 21 such frames,
                                // screen 17 opens.
                                if (popupFrame < 10) {
                                    popupFrame += 2;
                                }
                                if (popupFrame == 10) {
                                    popupFrame = 8;
                                    winPopupTicks++;
                                    if (winPopupTicks > 20) {
                                        winPopupTicks = 0;
                                        unloadImages(18);
                                        loadImages(3);
                                        pushScreen((byte) 17);
                                    }
                                }
                                break;
                        }
                        break;
                    case 21:
                        // State 21 is the pause screen that hideNotify pushes. Music stays stopped
                        // until a key pops back to the screen beneath, whose music is then
                        // restarted.
                        stopMusic();
                        if (keyCode != 0) {
                            popScreen();
                            // popScreen has restored the earlier screen, and the music matching that
                            // screen is started again.
                            switch (state) {
                                case 4:
                                    playSound(0, -1);
                                    break;
                                case 13:
                                    playSound(1, -1);
                                    break;
                                case 18:
                                    switch (itemScreenMode) {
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
                                    if (popupMode == 0) {
                                        playSound(2, -1);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 22:
                        // The more-games page scrolls its banner and handles its own keys.
                        updateMoreGames();
                        break;
                    case 24:
                        // -7 cancels. A select key abandons the level, frees the puzzle groups,
                        // enters the map and restarts the stack from it, without counting a loss.
                        switch (keyCode) {
                            case -7:
                                popScreen();
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                if (soundOn) {
                                    playSound(1, -1);
                                }
                                resetPuzzle();
                                enterMap();
                                screenDepth = 0;
                                pushScreen((byte) 14);
                                break;
                        }
                        break;
                }
                // Clearing the key here makes each stored press act for one pass only, whether or
                // not this state used it.
                keyCode = 0;
                repaint();
                serviceRepaints();
                // The 10 ms sleep gives other threads a turn. The busy yield then holds the pass
                // until 100 ms have passed since time, about ten frames a second. A pass that
                // already took longer is not delayed.
                Thread.sleep(10L);
                Thread.yield();
                while (System.currentTimeMillis() - time < 100L) {
                    Thread.yield();
                }
                // frameTick drives the per-frame alternations such as (frameTick & 1),
                // (frameTick & 3) and (frameTick & 0x07).
                frameTick++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(new StringBuffer().append("--------------").append(paused).toString());
        CMIDlet.shutdown();
    }

    /**
     * Draws the current state into buffer, then shows buffer. run() asks for this once a frame.
     */
    protected void paint(Graphics g) {
        switch (state) {
            case 1:
                // The splash group is loaded on the first splash paint, because state 1 has no
                // loading step of its own.
                if (images[22] == null) {
                    loadImages(22);
                }
                drawSplash(splashStage, splashTicks);
                // The sound prompt shows while the splash takes keys.
                if (splashStage == 0 && splashTicks > 10) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(texts[130], 120, 250, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(texts[131], 4, 318, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(texts[132], 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            case 2:
                // The loading bar draws only while updateLoading is stepping. The centred image
                // above it stays fixed, and only the fill image is clipped.
                if (loading) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(images[20][0], 120, 140, Graphics.VCENTER | Graphics.HCENTER);
                    int barX = 120 - (images[20][1].getWidth() >> 1);
                    graphics.drawImage(images[20][1], barX, 200, Graphics.TOP | Graphics.LEFT);
                    // The fill image is clipped to loadingPercent of its width. At 50, a 120-pixel
                    // bar shows 60 pixels.
                    graphics.setClip(barX, 200, images[20][2].getWidth() * loadingPercent / 100, images[20][2].getHeight());
                    graphics.drawImage(images[20][2], barX, 200, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                }
                break;
            case 4:
            case 8:
                // State 8 repeats the title drawing and adds the exit confirmation over it below.
                drawBackground(1);
                graphics.drawImage(images[15][0], titleSprite0X, titleSprite0Y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[15][1], titleSprite1X, titleSprite1Y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[15][2], titleSprite2X, titleSprite2Y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[15][3], titleSprite3X, titleSprite3Y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[15][4], titleSprite4X, titleSprite4Y, Graphics.TOP | Graphics.LEFT);
                if (titlePhase >= 2) {
                    graphics.drawImage(images[15][5], titleSprite5X, titleSprite5Y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[15][6], titleSprite6X, titleSprite6Y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[15][7], titleSprite7X, titleSprite7Y, Graphics.TOP | Graphics.LEFT);
                }
                if (titlePhase == 3) {
                    // The strip shows only the selected entry's label, with bobbing arrows on both
                    // sides. titleMenu turns the index into the texts entry.
                    drawStrip(50, bottomPanelY, 140);
                    drawCornerBox(60, bottomPanelY + 5, 120, 30);
                    graphics.setColor(16316416);
                    graphics.drawString(texts[titleMenu[titleMenuIndex]], 120, bottomPanelY + 6, 17);
                    drawArrowRight(64, bottomPanelY + 16, 0);
                    drawArrowLeft(170, bottomPanelY + 16, 0);
                }
                if (state == 8) {
                    dimScreen();
                    drawTextBox(texts[6], 50, 140, 140);
                    drawChoices(0, 1);
                }
                break;
            case 5:
                drawAchievements();
                break;
            case 6:
                drawBackdrop();
                drawFramedBox(30, 120, 180, 80);
                graphics.setColor(0xF8F800);
                // The label and its on or off word form one string, centred at x 120 and raised by
                // half the font height to sit on y 160.
                graphics.drawString(texts[11] + texts[soundOn ? 12 : 13], 120, 160 - (fontHeight >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                drawArrowRight(52, 156, 0);
                drawArrowLeft(182, 156, 0);
                break;
            case 7:
            case 23:
                drawBackdrop();
                drawFramedBox(10, 30, 220, 260);
                graphics.setColor(0xF8F800);
                // States 7 and 23 share the scrolling text frame. drawWrappedText also sets
                // textLineCount and linesPerPage, which the arrow tests here and the scroll keys
                // in run() rely on.
                drawWrappedText(texts[state == 7 ? 9 : 10], scrollLine, 30, 50, 180, 220);
                if (scrollLine > 0) {
                    drawArrowUp(204, 44, 0);
                }
                if (scrollLine < textLineCount - linesPerPage) {
                    drawArrowDown(204, 272, 0);
                }
                break;
            case 10:
            case 11:
                paintBoard();
                break;
            case 12:
                paintBoard();
                dimScreen();
                // The failure reason checks time first. A finished timer shows texts[47];
                // otherwise mode 0 shows texts[48] and mode 1 texts[49].
                drawTextBox(texts[46] + texts[isTimeUp() ? 47 : puzzleMode == 0 ? 48 : 49], 50, 130, 140);
                break;
            case 13:
                drawText();
                graphics.setColor(0xffffff);
                graphics.drawString(texts[15], 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 14:
                paintMap();
                break;
            case 15:
                drawMapMenu();
                break;
            case 16:
                drawPuzzleMenu();
                break;
            case 17:
                drawBackdrop();
                drawFramedBox(10, 30, 220, 260);
                graphics.setColor(0xF8F800);
                drawWrappedText(message, 0, 30, 50, 180, 220);
                drawChoices(-1, 1);
                break;
            case 18:
                paintItemGrid();
                break;
            case 19:
                paintBoard();
                // State 19 draws the board and then covers it with the whole level picture at the
                // same origin (0, 30).
                graphics.drawImage(images[4 + (currentLevel >> 1)][0], 0, 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 20:
                drawBackdrop();
                drawPopup();
                if (popupMode == 1) {
                    drawFireworks();
                }
                break;
            case 21:
                dimScreen();
                drawTextBox(texts[133], 50, 140, 140);
                break;
            case 22:
                drawMoreGames();
                break;
            case 24:
                paintBoard();
                dimScreen();
                drawTextBox(texts[6], 50, 140, 140);
                drawChoices(0, 1);
                break;
        }
        // 20 is TOP | LEFT. The finished buffer is copied in one call, so a partly drawn frame
        // never reaches the screen.
        g.drawImage(buffer, 0, 0, 20);
    }

    /**
     * Ends the game as the more-games page's right soft key does: run() leaves its loop and
     * shuts the MIDlet down.
     */
    private void stopGame() {
        paused = false;
    }

    /**
     * Steps loadingPercent one unit at a time up to target and repaints synchronously after each
     * step, so the bar animates while the caller waits. Reaching 100 resets it to 0 and frees the
     * bar group.
     */
    private final void updateLoading(int target) {
        if (this.images[20] == null) {
            this.loadImages(20);
        }
        while (this.loadingPercent < target) {
            ++this.loadingPercent;
            this.loading = true;
            this.repaint();
            this.serviceRepaints();
        }
        if (this.loadingPercent == 100) {
            this.loading = false;
            this.loadingPercent = 0;
            this.unloadImages(20);
        }
    }

    private void prepareTitleMenu() {
        // Groups 3 and 17 belong to the inner screens and are released here. Groups 15 (title
        // sprites) and 21 are loaded if missing.
        this.unloadImages(3);
        this.unloadImages(17);
        if (this.images[15] == null) {
            this.loadImages(15);
        }
        if (this.images[21] == null) {
            this.loadImages(21);
        }
        // hasSavedGame decides whether the title menu offers "continue".
        if (this.hasSavedGame) {
            this.titleMenu = this.menuWithContinue;
        } else {
            this.titleMenu = this.menuWithoutContinue;
        }
    }

    private void resetTitleSprites() {
        // Sprites 0, 2, 3 and 4 start away from their rest positions and slide in during phase 1.
        // Sprite 1 starts at its rest value (95, 105).
        this.titleSprite0X = -100;
        this.titleSprite0Y = 30;
        this.titleSprite1X = 95;
        this.titleSprite1Y = 105;
        this.titleSprite2X = 245;
        this.titleSprite2Y = 70;
        this.titleSprite3X = -25;
        this.titleSprite3Y = 91;
        this.titleSprite4X = 135;
        this.titleSprite4Y = 141;
    }

    private void enterMap() {
        if (this.images[14] == null) {
            this.loadImages(14);
        }
        if (this.images[21] == null) {
            this.loadImages(21);
        }
        // The cursor starts on mapLevel, the point where the coming walk ends.
        this.mapCursor = this.mapLevel;
        this.lockedMessage = false;
        this.textDone = false;
        // Ten frames is the fixed wait for the level-0 walk in updateMotion.
        this.walkWaitTicks = 10;
        // mapLevel is a pair index, so halving it gives the level used for strings.
        this.loadStrings(this.mapLevel >> 1);
        this.prepareText();
    }

    private void leaveMap() {
        // Frees the map and portrait groups. awaitingTarget lets the next visit start a new walk,
        // and the cursor returns to the first level.
        this.unloadImages(14);
        this.unloadImages(21);
        this.awaitingTarget = true;
        this.mapCursor = this.evenLevelIds[0];
    }

    private void paintMap() {
        // The map draws in layers: sky, map image, level markers, shop, scenery, header, soft-key
        // icon, then the place strip and side posts. The cursor, the locked box and the cut-scene
        // draw on top.
        this.drawBackground(1);
        this.graphics.drawImage(this.images[14][0], 0, 25, 20);
        this.graphics.setClip(0, 0, 240, 320);
        for (int slot = 0; slot < this.levelCount; ++slot) {
            // Slots up to unlockedLevel / 2 use the first image of each pair (3 + 2 * slot), the rest the
            // second.
            if (slot <= this.unlockedLevel >> 1) {
                // mapPoints holds x,y pairs, so slot s uses entries 2s and 2s + 1. mapCursor and
                // mapLevel index these pairs directly and are expected to be even.
                this.graphics.drawImage(this.images[14][3 + (slot << 1)], this.mapPoints[2 * slot], this.mapPoints[2 * slot + 1], 3);
                continue;
            }
            this.graphics.drawImage(this.images[14][4 + (slot << 1)], this.mapPoints[2 * slot], this.mapPoints[2 * slot + 1], 3);
        }
        // The shop icon sits at (144, 170), centred by anchor 3. The cursor marker for the shop is
        // drawn just above it at y 165.
        this.graphics.drawImage(this.images[14][23], 144, 170, 3);
        this.drawGroundLayer(0, 0);
        this.drawHillLayer(-10, 10);
        this.drawCloudLayer(-20, -10);
        this.drawEdgeTrees(-20);
        this.drawGroundStrip();
        this.drawFence();
        this.drawSparkles(0, 0);
        this.drawHeaderImage(6);
        this.drawChoices(0, 2);
        this.drawStrip(50, this.bottomPanelY, 140);
        this.drawCornerBox(60, this.bottomPanelY + 5, 120, 30);
        this.graphics.setColor(16316416);
        if (this.mapCursor == this.shopSlot) {
            this.graphics.drawString(this.texts[24], 120, this.bottomPanelY + 6, 17);
        } else {
            // A level's name is texts[25 + id / 2], so level 4 shows texts[27].
            this.graphics.drawString(this.texts[25 + (this.mapCursor >> 1)], 120, this.bottomPanelY + 6, 17);
        }
        // Posts from images[1][16] repeat every 15 pixels below the strip, past the bottom edge.
        // The left one is anchored at its left edge at x 67 and the right one at its right edge at
        // x 173.
        for (int y = this.bottomPanelY + 37; y < 335; y += 15) {
            this.graphics.drawImage(this.images[1][16], 67, y, 20);
            this.graphics.drawImage(this.images[1][16], 173, y, 24);
        }
        if (!this.mapStoryRunning) {
            this.graphics.setClip(0, 0, 240, 320);
            if (this.mapCursor == this.shopSlot) {
                // The marker bobs above the selected point and is hidden while a cut-scene runs.
                this.drawBobbingImage(this.images[14][25], 144, 165, 5);
            } else {
                this.drawBobbingImage(this.images[14][25], this.mapPoints[this.mapCursor], this.mapPoints[this.mapCursor + 1] - 5, 5);
            }
        }
        if (this.lockedMessage) {
            this.drawTextBox(this.texts[35], 50, 80, 140);
        }
        if (this.mapStoryRunning) {
            if (this.playingEnding) {
                this.drawText();
                return;
            }
            // During the walk the destination marker is drawn with its second image (4 + mapLevel)
            // until arrival, covering whatever the loop above drew there.
            if (!this.arrived && this.mapLevel <= 18) {
                this.graphics.drawImage(this.images[14][4 + this.mapLevel], this.mapPoints[this.mapLevel], this.mapPoints[this.mapLevel + 1], 3);
            }
            if (this.textDone) {
                if (!this.awaitingTarget) {
                    // The clip is one 27x51 frame of the walk sheet. Shifting the sheet left by
                    // frame * 27 brings the frame from walkFrames under the clip.
                    this.graphics.setClip(this.walkerX - 13, this.walkerY - 25, 27, 51);
                    if (this.walkStartX > this.walkTargetX) {
                        // A walk toward the left draws the sheet mirrored, through drawTransformed
                        // with transform 1.
                        this.drawTransformed(this.images[14][1], this.walkerX - 13 - this.walkFrames[this.walkFrame] * 27, this.walkerY - 25, 1);
                    } else {
                        this.graphics.drawImage(this.images[14][1], this.walkerX - 13 - this.walkFrames[this.walkFrame] * 27, this.walkerY - 25, 20);
                    }
                    this.graphics.setClip(0, 0, 240, 320);
                }
            } else {
                // Before the walk, the story text plays in a bottom panel. lineModes 0 puts a
                // portrait at the bottom-left and 1 at the bottom-right; anchors 36 and 40 are
                // BOTTOM | LEFT and BOTTOM | RIGHT.
                this.drawPanelFrame(5, 240, 230, 80);
                this.drawCornerBox(15, 250, 210, 60);
                if (this.lineModes[this.activeRow] == 0) {
                    this.graphics.drawImage(this.images[21][0], 5, 240, 36);
                } else if (this.lineModes[this.activeRow] == 1) {
                    this.graphics.drawImage(this.images[21][1], 230, 240, 40);
                } else if (this.lineModes[this.activeRow] != 2) {
                    new StringBuffer().append("错误的人物代号: ").append(this.lineModes[this.activeRow]);
                }
                this.graphics.setColor(this.textColors[0]);
                // Characters from pageStart through charPos are drawn, each with its own colour and
                // offset from (20, 250).
                for (int charIndex = this.pageStart; charIndex <= this.charPos; ++charIndex) {
                    this.colorValue = this.colorForIndex(charIndex);
                    this.graphics.setColor(this.colorValue);
                    this.graphics.drawChar(this.charRows[this.activeRow][charIndex], 20 + this.charOffsets[this.activeRow][charIndex][0], 250 + this.charOffsets[this.activeRow][charIndex][1], 0);
                }
            }
        }
    }

    private void setMoveTarget(int x, int y, int targetX, int targetY) {
        // Only a call made while awaitingTarget starts a move. Later calls are ignored until awaitingTarget is set
        // again.
        if (this.awaitingTarget) {
            // The start point is stored as well as the position, so updateMotion can derive a
            // fixed step from the whole distance.
            this.walkerX = x;
            this.walkerY = y;
            this.walkStartX = x;
            this.walkStartY = y;
            this.walkTargetX = targetX;
            this.walkTargetY = targetY;
            this.walkFrame = 0;
            this.awaitingTarget = false;
            this.arrived = false;
        }
    }

    private void updateMotion() {
        // The flags become true only once the walker has passed its target on that axis. Arrival
        // needs both unless mapLevel is 0.
        boolean reachedX = false;
        boolean reachedY = false;
        if (this.walkStartX >= this.walkTargetX && this.walkerX >= this.walkTargetX) {
            // Each axis steps by one twentieth of the start-to-target distance, at least 1 per
            // frame. From 40 to 140 that is 5 per frame, so about 20 frames. The test on walkerX
            // lets it overshoot by under one step before the axis counts as reached.
            this.walkerX -= (this.walkStartX - this.walkTargetX) / 20 > 0 ? (this.walkStartX - this.walkTargetX) / 20 : 1;
        } else if (this.walkStartX < this.walkTargetX && this.walkerX <= this.walkTargetX) {
            this.walkerX += (this.walkTargetX - this.walkStartX) / 20 > 0 ? (this.walkTargetX - this.walkStartX) / 20 : 1;
        } else {
            reachedX = true;
        }
        if (this.walkStartY >= this.walkTargetY && this.walkerY >= this.walkTargetY) {
            this.walkerY -= (this.walkStartY - this.walkTargetY) / 20 > 0 ? (this.walkStartY - this.walkTargetY) / 20 : 1;
        } else if (this.walkStartY < this.walkTargetY && this.walkerY <= this.walkTargetY) {
            this.walkerY += (this.walkTargetY - this.walkStartY) / 20 > 0 ? (this.walkTargetY - this.walkStartY) / 20 : 1;
        } else {
            reachedY = true;
        }
        // In battle state 0 arrival comes from a 10-frame countdown instead of position.
        // walkWaitTicks is reloaded to 10 for the next use.
        if (this.mapLevel == 0) {
            if (this.walkWaitTicks <= 0) {
                this.arrived = true;
                this.walkWaitTicks = 10;
            } else {
                --this.walkWaitTicks;
            }
        } else if (reachedX && reachedY) {
            this.arrived = true;
        }
        // The walk frame advances only on even frames and wraps to 0 after the last entry of
        // walkFrames.
        if ((this.frameTick & 1) == 0) {
            if (this.walkFrame >= this.walkFrames.length - 1) {
                this.walkFrame = 0;
                return;
            }
            ++this.walkFrame;
        }
    }

    private void drawBobbingImage(Image image, int x, int y, int anchor) {
        // The image rises 0 to 4 pixels with frameTick % 5 and drops back every fifth frame. It is
        // always anchored at 33, BOTTOM | HCENTER.
        this.graphics.drawImage(image, x, y - this.frameTick % 5, 33);
    }

    private void paintItemGrid() {
        int i;
        this.drawBackdrop();
        this.drawPanelFrame(5, 35, 230, this.itemPanelHeight);
        // Cells are 36 pixels square on a 42 by 41 pitch from (17, 50). Slot 7 at scrollRow 0 sits
        // at column 2, row 1, which is x 101 and y 91.
        for (i = 0; i < 4; ++i) {
            for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.carriedItems.length; ++j) {
                this.drawCornerBox(17 + j * 42, 40 + i * 41 + 10, 36, 36);
            }
        }
        // Mode 1 lists the shop items in shopItems. Modes 0 and 2 list the carried items in
        // carriedItems.
        switch (this.itemScreenMode) {
            case 0: 
            case 2: {
                for (i = 0; i < 4; ++i) {
                    for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.carriedItems.length; ++j) {
                        if (this.carriedItems[this.scrollRow * 5 + i * 5 + j] == -1) continue;
                        // images[1][8] is a strip of 32-pixel icons, so type << 5 is the icon's
                        // source x; type 3 starts at 96. Anchor 12 centres the icon on the cell
                        // centre.
                        this.drawClippedImage(this.images[1][8], 17 + j * 42 + 18, 40 + i * 41 + 18 + 10, this.carriedItems[this.scrollRow * 5 + i * 5 + j] << 5, 0, 32, 32, 0, 12);
                    }
                }
                break;
            }
            case 1: {
                for (i = 0; i < 4; ++i) {
                    for (int j = 0; j < 5 && this.scrollRow * 5 + i * 5 + j < this.shopItems.length; ++j) {
                        if (this.shopItems[this.scrollRow * 5 + i * 5 + j] == -1) continue;
                        this.drawClippedImage(this.images[1][8], 17 + j * 42 + 18, 40 + i * 41 + 18 + 10, this.shopItems[this.scrollRow * 5 + i * 5 + j] << 5, 0, 32, 32, 0, 12);
                    }
                }
            }
        }
        // The highlight row is relative to the scroll. With itemCursor 12 and scrollRow 1 it sits at
        // column 2, visible row 1.
        this.drawBlinkingFrame(17 + this.itemCursor % 5 * 42, 40 + (this.itemCursor / 5 - this.scrollRow) * 41 + 10, 36, 36);
        // The info box below the grid shows the name and description of the item under the cursor.
        this.drawCornerBox(15, this.infoBoxY, 210, this.infoBoxHeight);
        this.graphics.setColor(16316416);
        if (this.itemScreenMode == 0) {
            this.showItemInfo(this.carriedItems[this.itemCursor]);
        } else if (this.itemScreenMode == 1) {
            this.showItemInfo(this.shopItems[this.itemCursor]);
        } else if (this.itemScreenMode == 2) {
            this.showItemInfo(this.carriedItems[this.itemCursor]);
        }
        if (this.scrollRow + 4 < 4) {
            i = this.infoBoxY - 15;
            this.drawCornerBox(216, i - 2, 15, 15);
            this.drawArrowDown(220, i, 0);
        }
        if (this.scrollRow > 0) {
            this.drawCornerBox(216, 43, 15, 15);
            this.drawArrowUp(220, 45, 0);
        }
        // Mode 0 offers only the back icon, while modes 1 and 2 add the select icon. Header 3
        // marks the shop and header 5 the carried items.
        switch (this.itemScreenMode) {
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
        // Modes 0 and 1 show money below the grid, a coin image followed by the value in digit
        // kind 1.
        switch (this.itemScreenMode) {
            case 0:
            case 1: {
                this.drawStrip(50, 278, 140);
                this.drawCornerBox(74, 286, 104, 25);
                this.drawImageAligned(this.images[1][9], 56, 290, 0);
                this.drawNumber(this.money, 79, 288, 1, 0);
            }
        }
        // A pending buy or use result dims the grid and shows its message. For a used item, the
        // success text is followed by that item's effect text.
        if (this.showingItemMessage) {
            this.dimScreen();
            switch (this.state) {
                case 18: {
                    switch (this.itemScreenMode) {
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
                            switch (this.useResult) {
                                case 0:
                                    this.drawTextBox(this.texts[116], 50, 80, 140);
                                    break;
                                case 1:
                                    this.drawTextBox(this.texts[117], 50, 80, 140);
                                    break;
                                case 2:
                                    this.drawTextBox(new StringBuffer().append(this.texts[118]).append(this.texts[57 + this.usedItem]).toString(), 50, 80, 140);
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
        // The shop list is rebuilt on every visit: types 0 to 6 in the first seven slots and -1 in
        // the rest.
        if (this.images[3] == null) {
            this.loadImages(3);
        }
        this.itemCursor = 0;
        if (this.shopItems == null) {
            this.shopItems = new byte[20];
        }
        for (int i = 0; i < this.shopItems.length; ++i) {
            this.shopItems[i] = -1;
        }
        for (int i = 0; i < 7; ++i) {
            this.shopItems[i] = (byte)i;
        }
        this.showingItemMessage = false;
        this.buyResult = -1;
        this.useResult = -1;
        this.usedItem = -1;
        this.scrollRow = 0;
    }

    private void clearItemSlots() {
        if (this.carriedItems == null) {
            this.carriedItems = new byte[20];
        }
        // Every slot becomes -1 (empty). The array itself is reused unless it is missing.
        for (int i = 0; i < this.carriedItems.length; ++i) {
            this.carriedItems[i] = -1;
        }
    }

    private void showItemInfo(int itemId) {
        // Ids outside -1 to 6 draw nothing, and so does -1. Otherwise the name line (texts[50 +
        // id]) and the effect line (texts[57 + id]) wrap in the info box from scrollLine, which
        // the item screen advances to scroll long text.
        if (itemId > 6 || itemId < -1) {
            return;
        }
        String string = "";
        if (itemId != -1) {
            string = new StringBuffer().append(string).append(this.texts[50 + itemId]).toString();
            switch (this.itemScreenMode) {
                case 1: 
                case 2: {
                    // Shop and mode 2 also show texts[64] followed by the item's itemPrices value.
                    string = new StringBuffer().append(string).append("   ").append(this.texts[64]).append(this.itemPrices[itemId]).toString();
                }
            }
            this.drawWrappedText(new StringBuffer().append(string).append("\n").append(this.texts[57 + itemId]).toString(), this.scrollLine, 23, this.infoBoxY, 200, this.infoBoxHeight);
        }
    }

    private boolean isSlotsFull() {
        // The inventory is full only if no slot holds -1. The first empty slot found returns
        // false.
        for (int i = this.carriedItems.length - 1; i >= 0; --i) {
            if (this.carriedItems[i] != -1) continue;
            return false;
        }
        return true;
    }

    /**
     * Moves items toward the front so empty slots collect at the end. Each empty slot takes the
     * next item after it, and the scan stops at an empty slot with nothing after it.
     */
    private void compactSlots() {
        boolean nothingAfter = false;
        if (this.isSlotsFull()) {
            return;
        }
        for (int slot = 0; slot < this.carriedItems.length; ++slot) {
            if (this.carriedItems[slot] != -1) continue;
            nothingAfter = true;
            for (int next = slot + 1; next < this.carriedItems.length; ++next) {
                if (this.carriedItems[next] == -1) continue;
                nothingAfter = false;
                this.carriedItems[slot] = this.carriedItems[next];
                this.carriedItems[next] = -1;
                break;
            }
            if (!nothingAfter) continue;
            return;
        }
    }

    /**
     * Types outside 0 to 6 and a full inventory are ignored. Otherwise the item goes into the
     * first empty slot.
     */
    private void addItem(int itemType) {
        if (this.isSlotsFull()) {
            return;
        }
        if (itemType > 6 || itemType < 0) {
            return;
        }
        for (int slot = 0; slot < this.carriedItems.length; ++slot) {
            if (this.carriedItems[slot] != -1) continue;
            this.carriedItems[slot] = (byte)itemType;
            return;
        }
    }

    // Solved when tiles read 1, 2, ... in order with the empty tile (0) last.
    private boolean isSolved() {
        // cells wraps the last expected value to 0. On a 3x3 board the cells must read 1 to 8 and
        // then 9 % 9 = 0, the blank.
        int expected = 1;
        int cells = this.boardDims[this.currentLevel] * this.boardDims[this.currentLevel + 1];
        for (int r = 0; r < this.board.length; ++r) {
            for (int c = 0; c < this.board[r].length; ++c) {
                if (this.board[r][c] != expected++ % cells) {
                    return false;
                }
            }
        }
        return true;
    }

    private void checkSolved() {
        if (this.isSolved()) {
            this.winLevel();
            this.pushScreen((byte)11);
            return;
        }
        // The hint is only used when the board is not solved, bit 0 of limitChecks is set, the level
        // has a bonus entry and the hint time has run out.
        if ((this.limitChecks & 1) != 0 && this.lifeOrMoveLimits[this.currentLevel >> 1] != -1 && this.isOutOfLivesOrMoves()) {
            this.loseLevel();
            this.pushScreen((byte)12);
        }
    }

    private void paintBoard() {
        this.drawBackdrop();
        // In mode 0 empty cells (0) are skipped. In mode 1 the blank still goes through drawTile,
        // which draws no picture for 0 but resets the clip.
        for (int i = 0; i < this.board.length; ++i) {
            for (int j = 0; j < this.board[i].length; ++j) {
                if (this.board[i][j] != 0) {
                    this.drawTile(this.board[i][j], (byte)i, (byte)j, false);
                    continue;
                }
                if (this.puzzleMode != 1) continue;
                this.drawTile(this.board[i][j], (byte)i, (byte)j, false);
            }
        }
        // In mode 0 the piece in hand is drawn at the cursor with the blinking frame, over
        // whatever that cell shows.
        if (this.puzzleMode == 0) {
            this.drawTile(this.currentPiece, this.selectedRow, this.selectedCol, true);
        }
        this.graphics.drawImage(this.images[1][7], 0, 0, 20);
        // A level with a life or move limit shows its counter at the left and moves the time bar
        // right to x 130. Other levels show only the time bar at x 40.
        if (this.lifeOrMoveLimits[this.currentLevel >> 1] != -1) {
            this.graphics.drawImage(this.images[2][4], 5, 10, 20);
            this.drawNumber(this.livesOrMovesLeft, 30, 5, 0, 0);
            this.graphics.drawImage(this.images[2][0], 128, 16, 10);
            this.drawTimeBar(130, 10);
        } else {
            this.graphics.drawImage(this.images[2][0], 38, 16, 10);
            this.drawTimeBar(40, 10);
        }
        // The bottom panel is clipped to the area below y 273, so the strip and its posts cannot
        // spill upward over the board.
        this.graphics.setClip(40, 273, 160, 47);
        int stripHeight = this.images[1][15].getHeight();
        this.drawStrip(40, 273, 160);
        int sideHeight = this.images[1][16].getHeight();
        for (int y = 273 + stripHeight; y < 320; y += sideHeight) {
            this.graphics.drawImage(this.images[1][16], 60, y, 20);
            this.graphics.drawImage(this.images[1][16], 180, y, 24);
        }
        // images[2][3] holds two icons side by side. Each clip shows one half, and the second is
        // shown by drawing the image half its width to the left.
        int half = this.images[2][3].getWidth() >> 1;
        int height = this.images[2][3].getHeight();
        this.graphics.setClip(50, 273 + (stripHeight - height >> 1), half, height);
        this.graphics.drawImage(this.images[2][3], 50, 273 + (stripHeight - height >> 1), 20);
        this.graphics.setClip(120, 273 + (stripHeight - height >> 1), half, height);
        this.graphics.drawImage(this.images[2][3], 120 - half, 273 + (stripHeight - height >> 1), 20);
        // Each icon is followed by a counter box 115 - leftX wide. With a 40-pixel image (half
        // 20), leftX is 75, the boxes are 40 wide, and the right box starts at 145.
        int leftX = 50 + half + 5;
        int leftW = 115 - leftX;
        int leftY = 273 + (stripHeight - 25 >> 1);
        this.graphics.setClip(leftX, leftY, leftW, 25);
        this.drawCornerBox(leftX, leftY, leftW, 25);
        int rightX = 120 + half + 5;
        int rightW = leftW;
        int rightY = 273 + (stripHeight - 25 >> 1);
        this.graphics.setClip(rightX, rightY, rightW, 25);
        this.drawCornerBox(rightX, rightY, rightW, 25);
        this.graphics.drawImage(this.images[2][7], leftX + (leftW >> 1), leftY + 12, 3);
        this.graphics.drawImage(this.images[2][2], rightX + (rightW >> 1), rightY + 12, 3);
        // Only mode 0 shows viewsLeft, right-aligned by anchor 1 against the inner edge of the
        // right box.
        if (this.puzzleMode == 0) {
            this.drawNumber(this.viewsLeft, rightX + rightW - 2, rightY, 2, 1);
        }
        this.graphics.setClip(0, 0, 240, 320);
        if (this.noViewsMessage) {
            this.dimScreen();
            this.drawTextBox(this.texts[119], 50, 80, 140);
        }
        this.drawChoices(-1, 2);
        // The level intro shows the whole picture, dims it, and lays the level's instructions,
        // texts[120 + id / 2], on top.
        if (this.showingLevelIntro) {
            this.graphics.drawImage(this.images[4 + (this.currentLevel >> 1)][0], 0, 30, 20);
            this.dimScreen();
            this.drawTextBox(this.texts[120 + (this.currentLevel >> 1)], 30, 100, 180);
        }
    }

    private void resetPuzzle() {
        this.unloadImages(2);
        // This must run before currentLevel is reassigned below, since it picks the picture set of
        // the level being left.
        this.unloadImages(4 + (this.currentLevel >> 1));
        this.unloadImages(3);
        this.unloadImages(19);
        this.board = null;
        this.currentPiece = 0;
        this.livesOrMovesLeft = 0;
        this.movesMade = 0;
        this.timeLeft = 0;
        this.timeUsed = 0;
        this.clockStopped = false;
        this.puzzleMode = 0;
        this.currentLevel = this.evenLevelIds[0];
    }

    private void drawTile(byte tile, byte row, byte col, boolean blink) {
        // boardDims holds (rows, cols) pairs at currentLevel and currentLevel + 1. currentLevel >> 1
        // picks the level's picture set and bonus entry. Cell size is the picture size divided by
        // the grid.
        short cellW = (short)(this.images[4 + (this.currentLevel >> 1)][0].getWidth() / this.boardDims[this.currentLevel + 1]);
        short cellH = (short)(this.images[4 + (this.currentLevel >> 1)][0].getHeight() / this.boardDims[this.currentLevel]);
        if (tile != 0) {
            this.graphics.setClip(0 + col * cellW, 30 + row * cellH, cellW, cellH);
            // The whole picture is drawn shifted so the tile's home cell lines up with the clipped
            // cell. On a 3-column board, tile 5 (home row 1, column 1) drawn at row 0, column 0
            // puts the picture at x -cellW and y 30 - cellH.
            short srcX = (short)(0 + (col - (tile - 1) % this.boardDims[this.currentLevel + 1]) * cellW);
            short srcY = (short)(30 + (row - (tile - 1) / this.boardDims[this.currentLevel + 1]) * cellH);
            this.graphics.drawImage(this.images[4 + (this.currentLevel >> 1)][0], srcX, srcY, 0);
        }
        this.graphics.setClip(0, 0, 240, 320);
        if (blink) {
            this.drawBlinkingFrame(0 + col * cellW, 30 + row * cellH, cellW, cellH);
        }
    }

    private void pickNextPiece() {
        int cellCount = this.boardDims[this.currentLevel] * this.boardDims[this.currentLevel + 1];
        int attempts = 0;
        int candidate;
        do {
            // randomInt(cellCount + 1) gives 0 to cellCount. 0 is rejected while any cell is still
            // empty, so the result is an unplaced number from 1 upward. The loop ends because the
            // board has an empty cell whenever this is called.
            candidate = this.randomInt(cellCount + 1);
        } while (!this.isValueFree(candidate));
        this.currentPiece = (byte)candidate;
        this.selectedRow = (byte)(this.boardDims[this.currentLevel] - 1);
        this.selectedCol = (byte)(this.boardDims[this.currentLevel + 1] - 1);
    }

    private boolean isValueFree(int value) {
        // Scans every cell. Called with 0, it reports whether the board has no empty cell left.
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

    private boolean isTimeUp() {
        // timeLeft counts frames, so time is up at 0 or any negative value.
        if (this.timeLeft <= 0) {
            return true;
        }
        return false;
    }

    private boolean isOutOfLivesOrMoves() {
        // Lives and moves run out at 0 or below. In mode 1 a step past 0 also counts.
        if (this.livesOrMovesLeft <= 0) {
            return true;
        }
        return false;
    }

    private void drawMapMenu() {
        // The map is redrawn and dimmed each frame under the framed menu, so the menu appears to
        // float over the live map.
        paintMap();                                                              
        dimScreen();                                                      
        drawFramedBox(30 , mapMenuY - 20, 180, mapMenuHeight + 40);
        // Five rows are shown from mapMenuScroll, so mapMenuItems needs mapMenuScroll + 5 entries. The
        // bar is fontHeight + 6 tall and starts 2 below the row, with the arrows centred on it;
        // fontHeight 14 gives a 20-pixel bar and arrow tops 8 below the row.
        for (int i = mapMenuScroll; i < 5+ mapMenuScroll; i++) {                                               
            if (mapMenuIndex == i) {
                graphics.setColor(0xC29143);
                graphics.fillRect( 50,  (mapMenuY + mapMenuRowHeight * (i - mapMenuScroll) + 2), 140, fontHeight + 6);        
                drawArrowRight(55,   (mapMenuY + mapMenuRowHeight * (i - mapMenuScroll) + 2  + ((fontHeight + 6) >> 1) - 4), 0);
                drawArrowLeft(179,   (mapMenuY + mapMenuRowHeight * (i - mapMenuScroll) + 2  + ((fontHeight + 6) >> 1) - 4), 0);
            }
            
            graphics.setColor(0xF8F800);       
            drawAnchoredString(texts[mapMenuItems[i]], 110, mapMenuY + mapMenuRowHeight * (i - mapMenuScroll) + 5, 4);

        }
        
        if (mapMenuScroll > 0){
            drawArrowUp(186, mapMenuY, 0);                                         
        }
        // The down arrow shows while more entries lie below the five visible rows.
        if (mapMenuScroll + 5 < (mapMenuEntries.length)){
            drawArrowDown(186, mapMenuY + mapMenuHeight - 6, 0);                    
        }
    }
    private void resetPuzzleMenu() {
        // Entering the pause menu stops the puzzle music and selects the first entry.
        stopMusic();
        puzzleMenuIndex = 0;                                                              
        puzzleMenuScroll = 0;                                                               
    }
    
    private void drawPuzzleMenu() {
        paintBoard();                                                              
        dimScreen();                                                      
        dimScreen();                                                      

        drawFramedBox(30 , puzzleMenuY - 20 , 180, puzzleMenuHeight + 40);
        // Same layout as the main menu but with four visible rows, so puzzleMenuItems needs
        // puzzleMenuScroll + 4 entries.
        for (int i = puzzleMenuScroll; i < 4+ puzzleMenuScroll; i++) {                                               
            if (puzzleMenuIndex == i) {
                graphics.setColor(0xC29143);
                graphics.fillRect( 50,  (puzzleMenuY + puzzleMenuRowHeight * (i - puzzleMenuScroll) + 2), 140, fontHeight + 6);        
                drawArrowRight(55,   (puzzleMenuY + puzzleMenuRowHeight * (i - puzzleMenuScroll) + 2  + ((fontHeight + 6) >> 1) - 4), 0);
                drawArrowLeft(179,   (puzzleMenuY + puzzleMenuRowHeight * (i - puzzleMenuScroll) + 2  + ((fontHeight + 6) >> 1) - 4), 0);
            }
            
            graphics.setColor(0xF8F800);                                       
            drawAnchoredString(texts[puzzleMenuItems[i]], 110, puzzleMenuY + puzzleMenuRowHeight * (i - puzzleMenuScroll) + 5, 4);

        }
        
        if (puzzleMenuScroll > 0){
            drawArrowUp(186, puzzleMenuY, 0);                                         
        }
        if (puzzleMenuScroll + 4 < (puzzleMenuEntries.length)){
            drawArrowDown(186, puzzleMenuY + puzzleMenuHeight - 6, 0);                    
        }
    }

    /**
     * Plays "/win.mid" once and sets mapLevel to currentLevel + 2. The exception is when
     * cleared is already set and currentLevel is 18 or more, which gives 0. mapStoryRunning is
     * decided before unlockedLevel is raised at the end, so it compares against the old value.
     */
    private void winLevel() {
        // "/win.mid" plays once. The flags below decide whether the next map visit plays the story
        // walk and where it ends.
        playSound(3, 1);                                                       
        if (cleared) {                                                            
            mapStoryRunning = false;                                                                
            
            if (currentLevel >= 18) {                                                              
                mapLevel = 0;                                                             
            } else {
                mapLevel = (byte) (currentLevel + 2);                                       
            }
            
            
        } else {
            // The flags are set before the three records are written, so the saved slot-2 record
            // already carries cleared and hasSavedGame as true.
            if (currentLevel >= 18) {                                                          
                mapStoryRunning = true;                                                                
                cleared = true;                                                                
                mapLevel = (byte) (currentLevel + 2);                                          
                hasSavedGame = true;                                                                
                saveRecord(0);                                                                
                saveRecord(1);                                                                
                saveRecord(2);                                                               
            } else if (unlockedLevel > currentLevel) {  
                mapStoryRunning = false;                                                            
                mapLevel = (byte) (currentLevel + 2);                                       
            } else {
                mapStoryRunning = true;                                                            
                mapLevel = (byte) (currentLevel + 2);                                       
            }
        }
        // Unlock the next level once the furthest unlocked one has been cleared
        if (unlockedLevel < evenLevelIds[evenLevelIds.length - 1]) {                                          
            // Only finishing the furthest unlocked level, or one beyond it, raises unlockedLevel.
            // evenLevelIds is indexed per pair of levels, e.g. currentLevel 5 reads evenLevelIds[3], so
            // it needs (currentLevel >> 1) + 2 entries.
            if (unlockedLevel <= currentLevel) {
                // Unlocking moves one step along evenLevelIds, so winning level 4 opens level 6.
                unlockedLevel = evenLevelIds[(currentLevel >> 1) + 1];                              
            }
        }
    }
    /**
     * Plays "/lose.mid" once, adds one to loseStreak and clears the win streak. Achievements 17 and
     * 18 test loseStreak against 1 and 5, and loseDelay restarts at 20.
     */
    private void loseLevel() {
        // "/lose.mid" plays once. Clearing loseScreenShown makes state 12 start its failure popup
        // again.
        playSound(4, 1);
        loseStreak++;                                                            
        winStreak = 0;                                                               
        updateAchievement(17);    
        updateAchievement(18); 
        loseScreenShown = false;                                                              
        loseDelay = 20;
    }
    private final void saveRecord(int i) {     
        try {                                                         
            // The first open has no create flag, so its outcome tells whether the store is new. A
            // new store gets record 1 through addRecord, and an existing one has record 1
            // overwritten.
            RecordStore rs = null;
            boolean created = true;
            try {
                rs = RecordStore.openRecordStore("JigsawRecord" + i, false);
                created = false;
            } catch (RecordStoreNotFoundException ex) {
                rs = RecordStore.openRecordStore("JigsawRecord" + i, true);
                created = true;
            }
            switch (i) {
            case 0:
                if (created) {
                    // Record 0 is the 20 item bytes as they stand, with -1 marking an empty slot.
                    rs.addRecord(carriedItems, 0, carriedItems.length);
                } else {
                    rs.setRecord(1, carriedItems, 0, carriedItems.length);
                }
                break;
            case 1:
                if (created) {
                    rs.addRecord(achievements, 0, achievements.length);
                } else {
                    rs.setRecord(1, achievements, 0, achievements.length);
                }
                break;
            case 2:
                // Slot 2 layout is int money, int unlockedLevel, int mapLevel, boolean
                // hasSavedGame, boolean cleared, 14 bytes in all. loadRecord reads the same order, so
                // both must change together.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream ds;

                ds = new DataOutputStream(out);
                ds.writeInt(money);
                ds.writeInt(unlockedLevel);
                ds.writeInt(mapLevel);
                ds.writeBoolean(hasSavedGame);
                ds.writeBoolean(cleared);
                if (created) {
                    rs.addRecord(out.toByteArray(), 0, out.size());
                } else {
                    rs.setRecord(1, out.toByteArray(), 0, out.size());
                }
                ds.close();
                out.close();
                break;
            default:
                break;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            
        }
    }

    /**
     * Returns false when the store does not exist or anything fails while reading, including a
     * record shorter than carriedItems or achievements. In that case those arrays may already be partly
     * overwritten. Returns true only after a complete read.
     */
    private final boolean loadRecord(int i) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JigsawRecord" + i, false);
            // Each store uses only record 1.
            byte[] data = rs.getRecord(1);
            switch (i) {
            case 0:
                for (int j = 0; j < carriedItems.length; j++) {
                    carriedItems[j] = data[j];
                }
                break;
            case 1:
                for (int j = 0; j < achievements.length; j++) {
                    achievements[j] = data[j];
                }
                break;
            case 2:
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(is);
                money = ds.readInt();
                // unlockedLevel and mapLevel are stored as ints and narrowed back to byte on load.
                unlockedLevel = (byte) ds.readInt();
                mapLevel = (byte) ds.readInt();
                hasSavedGame = ds.readBoolean();
                cleared = ds.readBoolean();
                ds.close();
                is.close();
                break;
            default:
                break;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {    
                }
            }
            return false;
        }
    }
    
    
    private void ensureBoardImages() {
        // images[3] is loaded on first need and kept after that.
        if (images[3] == null) {                             
            loadImages(3);                                                               
        }
        
    }
    private void ensureBoardImagesResetScroll() {
        if (images[3] == null) {                             
            loadImages(3);                                                               
        }
        
        scrollLine = 0;                                                              
    }

    /**
     * With moreGamesChosen false, the left soft key (-6), the centre key (-5) and key 5 (53) set
     * moreGamesChosen, and the right soft key (-7) calls stopGame. With moreGamesChosen true, any call stops
     * music, pushes 22 and calls loadMoreGamesImages.
     */
    private void handleExitKeys() {
        if (!moreGamesChosen) {
            
        
        switch (keyCode) {
            case -7:                                                                
                stopGame();                                                             
                moreGamesChosen = false; 
                break;
            case -6:                                                                
            case -5:
            case KEY_NUM5:
                moreGamesChosen = true;  
                break;
        }
        return;
        }
        
            stopMusic();                                                                   
            pushScreen((byte) 22);                                                             
            loadMoreGamesImages();                                                            
    }

    // A level has two unlock conditions; -1 marks a condition that is not used
    private boolean meetsGrade(int firstCondition, int secondCondition) {
        // Both tests pass when their limit does not apply. A level only needs to beat the limits
        // its row actually sets.
        boolean firstMet, secondMet;  
        // gradeLimits is read as rows of eight shorts. The row is gradeRows[currentLevel
        // >> 1] and the column is the condition index, e.g. row 2 and firstCondition 1 give index
        // 17. Both levels of a pair, such as 4 and 5, share one row.
        if (timeLimits[currentLevel >> 1] == -1 || gradeLimits[(gradeRows[currentLevel >> 1] << 3) + firstCondition] == -1) {
            firstMet = true;
        } else if (timeUsed < gradeLimits[(gradeRows[currentLevel >> 1]  << 3) + firstCondition]) {
            firstMet = true;
        } else {
            firstMet = false;
        }
        if (lifeOrMoveLimits[currentLevel >> 1] != -1 && gradeLimits[(gradeRows[currentLevel >> 1]  << 3) + secondCondition] != -1) {
            // levelModes picks the comparison: 0 needs livesOrMovesLeft at least the limit, any other value
            // needs movesMade at most the limit.
            if (levelModes[currentLevel >> 1]  == 0) {
                secondMet = livesOrMovesLeft >= gradeLimits[(gradeRows[currentLevel >> 1]  << 3) + secondCondition];
            } else {
                secondMet = movesMade <= gradeLimits[(gradeRows[currentLevel >> 1]  << 3) + secondCondition];
            }
        } else {
            secondMet = true;
        }
        
        if (!firstMet  || !secondMet ) {
            return false;
        }
        return true;
    }

    private void updateAchievement(int id) {
        // Ids outside 0..20 are ignored, so achievements must hold at least 21 entries.
        if (id < 0 || id > 20) {                                                 
            return;                                                                 
        }
        // Values in achievements: 0 not earned, 2 earned but pending, 1 confirmed by acknowledgeAchievements. Once
        // an entry is 1 or 2 it is never re-evaluated here, so it cannot be lost.
        if (achievements[id ] == 1 || achievements[id ] == 2) {                                
            return;                                                                  
        }
        switch (id) {
            case 0:                                                            
                if (winStreak > 0) {                                                    
                    achievements[id ] = 2;                                               
                }
                break;
            case 1:                                                             
                if (winStreak >= 3) {                                                   
                    achievements[id ] = 2;                                               
                }
                break;
            case 2:                                                              
                if (winStreak >= 10) {                                                  
                    achievements[id ] = 2;                                               
                }
                break;
            case 3:                                                              
                if (cleared) {                                                        
                    achievements[id ] = 2;                                               
                }
                break;
            case 4:                                                             
                if (money > 5000) {                                                    
                    achievements[id ] = 2;                                               
                }
                break;
            case 5:                                                            
                if (isSlotsFull()) {                                                   
                    achievements[id ] = 2;                                               
                }
                break;
            case 6:                                                                 
                if (puzzleMode == 1 && grade == 3) {                         
                    achievements[id ] = 2;                                               
                }
                break;
            case 7:                                                                 
                if (puzzleMode == 1 && grade == 2) {                         
                    achievements[id ] = 2;                                               
                }
                break;
            case 8:                                                                 
                if (puzzleMode == 1 && grade == 1) {                         
                    achievements[id ] = 2;                                               
                }
                break;
            case 9:                                                                 
                if (puzzleMode == 1 && grade == 0) {                         
                    achievements[id ] = 2;                                               
                }
                break;
            case 10:                                                            
                if (topGradeStreak >= 5) {                                             
                    achievements[id ] = 2;                                               
                }
                break;
            case 11:                                                                
                if (puzzleMode == 0 && grade == 3) {                          
                    achievements[id ] = 2;                                               
                }
                break;
            case 12:                                                                
                if (puzzleMode == 0 && grade == 2) {                          
                    achievements[id ] = 2;                                               
                }
                break;
            case 13:                                                                
                if (puzzleMode == 0 && grade == 1) {                          
                    achievements[id ] = 2;                                               
                }
                break;
            case 14:                                                                
                if (puzzleMode == 0 && grade == 0) {                          
                    achievements[id ] = 2;                                               
                }
                break;
            case 15:                                                           
                if (solvedByShuffle) {                                                      
                    achievements[id ] = 2;                                               
                }
                break;
            case 16:                                                            
                if (itemsUsed >= 10) {                                                   
                    achievements[id ] = 2;                                               
                }
                break;
            // Entries 17 and 18 go straight to 1 and skip the pending state 2, so acknowledgeAchievements
            // never touches them.
            case 17:                                                             
                if (loseStreak >= 1) {                                              
                    achievements[id ] = 1;                                               
                }
                break;
            case 18:                                                               
                if (loseStreak >= 5) {                                               
                    achievements[id ] = 1;                                               
                }
                break;
            case 19:                                                                
                if (winStreak > 0 && timeLeft <= 50) {              
                    achievements[id ] = 2;                                               
                }
                break;
            case 20:                                                             
                if (storySkipped) {                                                   
                    achievements[id ] = 2;                                               
                }
                break;
            default:
                break;
        }
    }
    private void acknowledgeAchievements() {
        // Promotes every pending entry (2) to confirmed (1), so the next result screen lists only
        // newly earned achievements.
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i] == 2) {
                achievements[i] = 1;
            }
        }
    }
    private void clearAchievements() {
        // Sets all 21 entries to 0, not earned.
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = 0;                                                              
        }
    }
    
    private void openAchievements() {
        // The list opens at entry 0 with scrollLine 0 as its top row. The backdrop group is loaded
        // because drawBackdrop draws it.
        if (images[3] == null) {                             
            loadImages(3);                                                               
        }
        

        achievementCursor = 0;                                                              
        scrollLine = 0;                                                              
    }
    private void drawAchievements() {
        drawBackdrop();                                                             
        
        // The outer frame encloses two boxes: five list rows on top and the description box
        // starting at achievementInfoY.
        drawPanelFrame(10, 30, 220, achievementPanelHeight + 40);
        
        drawCornerBox(20 , 40, 200, achievementRowHeight * 5 + 20);
        drawCornerBox(20 , achievementInfoY - 10, 200, achievementInfoHeight + 20);
        
        graphics.setColor(0xF8F800);                
        graphics.setFont(font);                                                         
        // Five entries are listed, starting at scrollLine. achievementCursor is the absolute selected
        // entry, so the highlight falls on row achievementCursor - scrollLine and is not drawn when
        // that is outside 0..4.
        for (int i = 0; i < 5; i++) {
            if (achievementCursor  - scrollLine == i) {                                     
                graphics.setColor(0xC29143);          
                graphics.fillRect( 30,  50 + (achievementCursor - scrollLine) * achievementRowHeight - 3  , 180, fontHeight + 6);        
                drawArrowRight(120 - (fontHeight << 1) - 11,  50 + (achievementCursor - scrollLine) * achievementRowHeight - 3  + ((fontHeight + 6) >> 1) - 4,  0);
                drawArrowLeft(120 + (fontHeight << 1) + 5,  50 + (achievementCursor - scrollLine) * achievementRowHeight - 3  + ((fontHeight + 6) >> 1) - 4, 0);
               graphics.setColor(0xF8F800); 

            }
           
                // An entry at 0 in achievements is not earned yet and shows the shared string 112
                // instead of its name.
                if (achievements[i + scrollLine ] == 0) {                                  
                    graphics.drawString(texts[112], 120, 50 + i * achievementRowHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // The shift binds looser than the addition, so this is 70 + ((i +
                    // scrollLine) << 1). Entry names sit at even indices from 70, e.g. entry 3
                    // uses string 76, and its description at line 547 uses 77.
                    graphics.drawString(texts[70 + (i + scrollLine << 1)], 120, 50 + i * achievementRowHeight, Graphics.TOP | Graphics.HCENTER);
                }
           
        }
        // A description whose estimated width, length × glyphWidth, stays under 180 is drawn on
        // one centred line. Longer ones wrap inside the box.
        if (texts[71 +  (achievementCursor << 1)].length() * glyphWidth < 180) {
            graphics.drawString(texts[71 + (achievementCursor << 1)], 120, achievementInfoY + (achievementInfoHeight >> 1) - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            
        } else {
            drawWrappedText(texts[71 + (achievementCursor << 1)], 0, 30, achievementInfoY, 180, achievementInfoHeight);
           
        }
        
        if (scrollLine  > 0) {                                                      
            drawArrowUp(204, 52, 0);                                          
        }
        // 21 matches the ids 0 to 20 accepted by updateAchievement. The down arrow shows until the
        // last five entries are on screen, i.e. while scrollLine < 16.
        if (scrollLine  + 5 < 21) {                                 
            drawArrowDown(204, 50 + achievementRowHeight * 5 - 8, 0);             
        }

       
        
        drawHeaderImage(0);
        drawChoices(-1, 1);                                                       
      
    }
    /**
     * Does nothing unless soundOn is set; m must index musicFiles (0..7). currentSound changes even if
     * playback then fails, and lastSound keeps the index it replaced. The current player is
     * stopped first, so only one Player is held at a time.
     */
    private final void playSound(int m, int loopCount) {
        if (!soundOn) {
            return;
        }
        lastSound = currentSound;
        currentSound = m;

        try {
            stopMusic();
            // Files ending in ".mid" play as MIDI and anything else as WAV; all eight listed files
            // are MIDI.
            if (musicFiles[m].endsWith(".mid")) {
                musicStream = getClass().getResourceAsStream(musicFiles[m]);                    
                musicPlayer = Manager.createPlayer(musicStream, "audio/midi");             
            } else {
                musicStream = getClass().getResourceAsStream(musicFiles[m]);                    
                musicPlayer = Manager.createPlayer(musicStream, "audio/x-wav");          
            }
            // The player is realized, given a 100 ms pause, then prefetched before starting. A
            // loop count of -1 repeats without end, and 1 plays once.
            musicPlayer.realize();                                                             
            Thread.sleep(100);
            musicPlayer.prefetch();                                                         
            try {
                musicPlayer.setLoopCount(loopCount);
            } catch (Exception e1) {
            }
            musicPlayer.start();                                                          
        } catch (Exception e) {
            return;
        }
    }

    private final void stopMusic() {                                           
        try {
            // Each release step has its own try, so a failure in one still lets the later steps
            // run and the fields are nulled.
            if (musicPlayer != null) {
                try {
                    if (musicPlayer.getState() == Player.STARTED) {
                        try {
                            musicPlayer.stop();
                        } catch (Exception e1) {
                        }
                    }
                } catch (Exception e1) {
                }
                try {
                    musicPlayer.deallocate();
                } catch (Exception e1) {
                }
                try {
                    musicPlayer.close();
                } catch (Exception e1) {
                }
                try {
                    musicStream.close();
                } catch (Exception e1) {
                }
                musicPlayer = null;
                musicStream = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void drawBackdrop() {
        
        drawBackground(0);
        // State 20 skips the images[3] image. States 10 and 16 draw it at the left edge from
        // y 30; every other state centres it on the 240x320 screen.
        if (state != 20) {
            if (state == 10 || state == 16) {
                graphics.drawImage(images[3][0], 0, 30, Graphics.TOP | Graphics.LEFT);
               
             } else {
                 graphics.drawImage(images[3][0], 120, 160, Graphics.VCENTER  | Graphics.HCENTER);
             }        
        }      
        drawGroundLayer(0, -10);                                                        
        drawHillLayer(-30, 0);                                                           

        drawCloudLayer(0, -5);                                                         

        drawEdgeTrees(-20);                                                           

        drawGroundStrip();                                                        
   
        drawFence();                                                        
        
        drawSparkles(0 ,0);                                                        
    }

    private void drawGroundLayer(int offX, int offY) {                      
        int width = images[1][1].getWidth();                               
        int height = images[1][1].getHeight();                               
        // Precedence gives ((240 / width) >> 1) + 1 pairs, each a plain copy plus a copy through
        // drawTransformed. For width 50 that is 4 >> 1 = 2, plus 1, so 3 pairs cover 300 pixels
        // across the 240. The image width must not be zero.
        int imgCount = (240 / width >> 1) + 1;                          
        for (int i = 0; i < imgCount; i++) {                                       
            graphics.drawImage(images[1][1], (i << 1) * width , 320 - height + offY, 20);
            drawTransformed(images[1][1], ((i << 1) + 1) * width, 320 - height  + offY, 1);
        }
    }
 

    /**
     * Lines the top edge with images[1][1] flipped upside down, alternating both-flip and
     * vertical-flip copies.
     */
    private void drawCloudLayer(int offX, int offY) {                            
        int width = images[1][1].getWidth();                               
        int imgCount = (240 / width >> 1) + 1;                         
        for (int i = 0; i < imgCount; i++) {                                      
            drawTransformed(images[1][1], (i << 1) * width  + offX, 0 + offY, 3);
            drawTransformed(images[1][1], ((i << 1) + 1) * width + offX, 0 + offY, 2);
        }
    }

    /**
     * Alternates plain and mirrored copies of images[1][0] along the bottom edge, shifted by offX
     * and offY.
     */
    private void drawHillLayer(int offX, int offY) {                              
        int width = images[1][0].getWidth();                                 
        int height = images[1][0].getHeight();                                
        int imgCount = (240 / width >> 1) + 1;                        
        for (int i = 0; i < imgCount; i++) {                                    
            graphics.drawImage(images[1][0], (i << 1) * width + offX, 320 - height + offY, 20);
            drawTransformed(images[1][0], ((i << 1) + 1) * width + offX, 320 - height + offY, 1);
        }
    }

    /**
     * Draws images[1][0] upside down in both top corners, vertically flipped at the right and
     * flipped both ways at the left, with 20 pixels above the top edge.
     */
    private void drawEdgeTrees(int offY) {                                           
        int width = images[1][0].getWidth();                                
  
        drawTransformed(images[1][0], 240 - width, -20, 2);
        drawTransformed(images[1][0], 0, -20, 3);
    }
   
    private void drawGroundStrip() {                                      
        int grassWidth = images[1][2].getWidth();                            
        int grassHeight = images[1][2].getHeight();                           
        // One extra tile covers the part left over when 240 is not a multiple of the tile width.
        // The brick row is shifted 10 pixels left, so it starts partly off screen.
        int grassCount = 240 / grassWidth + 1;                        
        for (int i = 0; i < grassCount; i++) {
            graphics.drawImage(images[1][2], i * grassWidth, 320 - grassHeight, 20);
        }
        int brickWidth = images[1][3].getWidth();                            
        int brickHeight = images[1][3].getHeight();                           
        int brickCount = 240 / brickWidth + 1;                         
        for (int i = 0; i < brickCount; i++) {
            graphics.drawImage(images[1][3], i * brickWidth - 10, 320 - brickHeight, 20);
        }
    }

    private void drawFence() {                                               
        int fenceHeight = images[1][4].getHeight();                          
        // Three copies of images[1][4] 80 pixels apart from x 50, and four of images[1][5] 60
        // pixels apart from x 20, all resting on the bottom edge.
        int step = 240 / 3;                                            
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(images[1][4], i * step + 50, 320 - fenceHeight, 20);
        }
        fenceHeight = images[1][5].getHeight();                             
        step = 240 / 4;                                                 
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(images[1][5], i * step + 20, 320 - fenceHeight, 20);
        }
    }

    
    // Each sparkle occasionally jumps to another position and shows one of four frames of the strip
    private void drawSparkles(int offX, int offY) {                             
        // images[1][6] is read as a horizontal strip of four equal frames, so one frame is a
        // quarter of its width.
        int frameWidth = images[1][6].getWidth() >> 2;                      
        int frameHeight = images[1][6].getHeight();                         
        // sparkleSpots picks one of six positions in sparklePoints, stored as x,y pairs, so
        // sparklePoints needs at least 12 entries. sparkleFrames must be as long as
        // sparkleSpots.
        for (int i = 0; i < sparkleSpots.length; i++) {                          
            // Each sparkle jumps to a random point with a 1 in 40 chance per frame, and changes
            // frame with a 1 in 10 chance.
            if (randomInt(40) == 0) {                                             
                sparkleSpots[i] = (byte) randomInt(6);                 
            }
        }
        for (int j = 0; j < sparkleSpots.length; j++) {                         
            if (randomInt(10) == 0) {                                             
                sparkleFrames[j] = (byte) randomInt(4);                
            }
            graphics.setClip(
                    sparklePoints[sparkleSpots[j] << 1],                    
                    sparklePoints[(sparkleSpots[j] << 1) + 1],              
                    frameWidth, frameHeight
            );
            graphics.drawImage(images[1][6],             
                    sparklePoints[sparkleSpots[j] << 1] - sparkleFrames[j] * frameWidth,      
                    sparklePoints[(sparkleSpots[j] << 1) + 1], 
                    Graphics.TOP | Graphics.LEFT
            );
        }                                                     
        graphics.setClip(0, 0, 240, 320);          
    }

  private void drawChoices(int leftChoice, int rightChoice) {
    // images[1][17] is a strip of 25-pixel icons, so the choice value picks an icon column and -1
    // hides that side. The right icon uses anchor 1, so it ends at x 238.
    if (leftChoice != -1)
      drawClippedImage(images[1][17], 2, 293, leftChoice * 25, 0, 25, 25, 0, 0);
    if (rightChoice != -1)
      drawClippedImage(images[1][17], 238, 293, rightChoice * 25, 0, 25, 25, 0,
          1);
  }

  private void drawStrip(int x, int y, int width) {
    // A strip is one 37-pixel row of images[1][15], stretched to width by repeating its 10-pixel
    // slice at source x 10.
    drawTiledImage(images[1][15], x, y, width, 10, 0, 0xa, 0x25);
  }

  private void drawTiledImage(Image image, int x, int y, int width, int sliceX, int srcY, int sliceWidth, int height) {
    // Left cap, middle slices sliceWidth wide from source x sliceX, then the right cap mirrored at x + width.
    int capWidth = image.getWidth();
    // The left cap, the repeated middle slices and the mirrored right cap all come from one image.
    // Only the source y and the height change between calls.
    drawClippedImage(image, x, y, 0, srcY, capWidth, height, 0, 0);
    for (int sliceLeft = x + capWidth; sliceLeft <= x + width - capWidth; sliceLeft += sliceWidth)
      drawClippedImage(image, sliceLeft, y, sliceX, srcY, sliceWidth, height, 0, 0);

    drawClippedImage(image, x + width, y, 0, srcY, capWidth, height, 1, 1);
  }

  private void drawFramedBox(int x, int y, int width, int height) {
    // The inner box is inset 10 pixels on every side, so width and height must exceed 20.
    drawPanelFrame(x, y, width, height);
    drawCornerBox(x + 10, y + 10, width - 20, height - 20);
  }

  private void drawPanelFrame(int x, int y, int width, int height) {
    // The top and bottom rows are full image rows. Between them, 10-pixel slices from source y 10
    // are repeated down to just above the bottom row.
    Image image = images[1][15];
    int rowHeight = image.getHeight();
    drawTiledImage(image, x, y, width, 10, 0, 25, rowHeight);
    drawTiledImage(image, x, (y + height) - rowHeight, width, 10, 0, 25, rowHeight);
    for (int rowY = y + 10; rowY < (y + height) - (rowHeight - 5); rowY += 10)
      drawTiledImage(image, x, rowY, width, 10, 10, 25, 10);
  }

  private void drawCornerBox(int x, int y, int width, int height) {
    // The fill and edge lines stop 3 pixels short of each corner. Each 4x4 corner image from
    // images[1][14] is mirrored or anchored into its corner: the left ones plain, the right ones
    // flipped, the bottom ones from source y 4.
    graphics.setColor(0xb06026);
    graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    graphics.drawLine(x, y + 3, x, (y + height) - 3);
    graphics.drawLine((x + width) - 1, y + 3, (x + width) - 1, (y + height) - 3);
    graphics.setColor(0xaf3b27);
    graphics.drawLine(x + 3, y, (x + width) - 3, y);
    graphics.setColor(0xe8c66e);
    graphics.drawLine(x + 3, (y + height) - 1, (x + width) - 3, (y + height) - 1);
    drawClippedImage(images[1][14], x, y, 0, 0, 4, 4, 0, 0);
    drawClippedImage(images[1][14], x, y + height, 0, 4, 4, 4, 0, 2);
    drawClippedImage(images[1][14], x + width, y, 0, 0, 4, 4, 1, 1);
    drawClippedImage(images[1][14], x + width, y + height, 0, 4, 4, 4, 1, 3);
  }

  private void drawTimeBar(int x, int y) {
    int fill;
    // Items can push timeLeft above the level limit, so the fill is capped at 100. 450 of 900
    // frames gives 50.
    if (timeLeft > timeLimits[currentLevel >> 1])
      fill = 100;
    else
      fill = (timeLeft * 100) / timeLimits[currentLevel >> 1];
    int empty = 100 - fill;
    // The empty track is drawn first. The fill then draws a 16-pixel head, 3-pixel slices from
    // source x 13 up to x + fill, and a mirrored end cap only when full.
    drawTiledImage(images[2][5], x, 10, 100, 11, 0, 5, 13);
    if (fill > 0) {
      if (fill < 16) {
        drawClippedImage(images[2][6], x, 10, 0, 0, fill, 13, 0, 0);
        return;
      }
      drawClippedImage(images[2][6], x, 10, 0, 0, 16, 13, 0, 0);
      for (int sliceLeft = x + 16; sliceLeft <= (x + fill) - 3; sliceLeft += 3)
        drawClippedImage(images[2][6], sliceLeft, 10, 13, 0, 3, 13, 0, 0);

      if (empty == 0)
        drawClippedImage(images[2][6], x + 100, 10, 0, 0, 5, 13, 1, 1);
    }
  }

  private void drawHeaderImage(int titleIndex) {
    // Every header is a 120-pixel strip at the top, a box, and the chosen images[17] entry centred
    // at x 120.
    drawStrip(60, 2, 120);
    drawCornerBox(68, 8, 104, 25);
    graphics.drawImage(images[17][titleIndex], 120, 10, 17);
  }

  protected final void keyPressed(int code) {
    // Only the code is stored. run() acts on it during its next pass.
    keyCode = code;
  }

  private void pushScreen(byte screenId) {
    // The stack grows by five slots before its last slot is used, so the write below always has
    // room. New slots are filled with -1.
    if (screenDepth >= screenStack.length - 1) {
      byte oldStack[] = screenStack;
      screenStack = new byte[screenStack.length + 5];
      for (int i = 0; i < oldStack.length; i++)
        screenStack[i] = oldStack[i];

      for (int j = oldStack.length; j < screenStack.length; j++)
        screenStack[j] = -1;

    }
    screenStack[screenDepth] = screenId;
    state = screenId;
    screenDepth++;
  }

  private void popScreen() {
    screenDepth--;
    // An empty stack never stays empty: it prepares the title menu and pushes state 4.
    if (screenDepth > 0) {
      state = screenStack[screenDepth - 1];
    } else {
      screenDepth = 0;
      prepareTitleMenu();
      pushScreen((byte) 4);
    }
  }

  private int randomInt(int bound) {
    // The unsigned shift clears the sign bit, so the result is 0..bound-1; bound must be positive.
    return (random.nextInt() >>> 1) % bound;
  }

  private void dimScreen() {
    // Black diagonal lines two pixels apart cover the whole screen, darkening it through a hatch
    // pattern without alpha.
    graphics.setColor(0);
    for (int offset = 319; offset >= 1; offset -= 2) {
      graphics.drawLine(-1, 319 - offset, offset - 2, 318);
      graphics.drawLine(239 - offset, -1, 239, offset - 1);
    }
  }

  private void drawBackground(int kind) {
    // Kind 0 is a solid blue fill. Kind 1 is a two-band sky split at y 160. Other kinds draw
    // nothing.
    switch (kind) {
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

  private final void drawWrappedText(String text, int firstLine, int x, int y, int width, int height) {
    char chars[] = text.toCharArray();
    int length = chars.length;
    // the line layout is rebuilt only when the text differs from the cached one
    boolean relayout = !(cachedTextLength == length && (length <= 10 || cachedTextStart.compareTo(text.substring(0, 10)) == 0));
    if (relayout && length > 10)
      cachedTextStart = text.substring(0, 10);

    graphics.setFont(font);
    int pos;
    int lineStart;
    if (relayout) {
      cachedTextLength = length;
      pos = 0;
      lineStart = 0;
    } else {
      // A cached layout starts directly at the first visible line through lineOffsets, skipping
      // the measuring of earlier lines.
      lineStart = pos = lineOffsets[firstLine];
    }
    int lineWidth = 0;
    // pageLines is the number of lineHeight rows that fit in height. Height 220 with lineHeight 18
    // gives 12, which is also stored in linesPerPage for the scroll keys.
    int pageLines = height / lineHeight;
    linesPerPage = pageLines;
    int line = relayout ? 0 : firstLine;
    int end = length;
    if (!relayout) {
      // Drawing from the cache stops at the start of the first line after the page, limited by
      // textLineCount and the text length.
      end = Math.min(lineOffsets[Math.min(textLineCount, firstLine + Math.min(textLineCount, pageLines))], length);
      // The last slot of textColorRuns holds the run count and the slots before it hold (position,
      // color) pairs; runs that start before this page are replayed so the page opens in the right
      // color.
      for (int run = 0; run < textColorRuns[textColorRuns.length - 1] && pos > textColorRuns[run << 1]; run++)
        graphics.setColor(textColorRuns[(run << 1) + 1]);
    } else {
      lineOffsets[0] = 0;
      textColorRuns[textColorRuns.length - 1] = 0;
    }
    while (pos < end) {
      int lineY = y + lineHeight * (line - firstLine);
      char ch = chars[pos];
      // A newline draws the pending line if it is on the visible page, then starts the next line
      // after it and records its start when laying out.
      if (ch == '\n') {
        if (line >= firstLine && line < firstLine + pageLines && pos > lineStart)
          graphics.drawChars(chars, lineStart, pos - lineStart, x, lineY, 0);
        line++;
        pos++;
        if (relayout)
          lineOffsets[line] = pos;
        lineWidth = 0;
        lineStart = pos;
        continue;
      }
      if (ch == '&') {
        // '&' followed by a letter switches the palette color
        pos++;
        graphics.setColor(colorPalette[chars[pos] - 97]);
        lineStart = pos + 1;
        if (relayout) {
          textColorRuns[textColorRuns[textColorRuns.length - 1] << 1] = pos;
          textColorRuns[(textColorRuns[textColorRuns.length - 1] << 1) + 1] = colorPalette[chars[pos] - 97];
          textColorRuns[textColorRuns.length - 1]++;
        }
      } else {
        lineWidth += font.charWidth(ch);
      }
      // When a character overflows the width, the line is drawn without it and pos stays put, so
      // that character starts the next line. With 12-pixel glyphs and width 180, the 16th
      // character overflows at 192, leaving 15 per line.
      if (lineWidth > width) {
        if (line >= firstLine && line < firstLine + pageLines)
          graphics.drawChars(chars, lineStart, pos - lineStart, x, lineY, 0);
        line++;
        if (relayout)
          lineOffsets[line] = pos;
        lineWidth = 0;
        lineStart = pos;
        continue;
      }
      pos++;
    }
    // The final unterminated line is drawn and counted as well, so textLineCount includes it.
    if (pos > lineStart) {
      if (line >= firstLine && line < firstLine + pageLines)
        graphics.drawChars(chars, lineStart, pos - lineStart, x, y + lineHeight * (line - firstLine), 0);
      line++;
      if (relayout)
        lineOffsets[line] = pos;
    }
    if (relayout)
      textLineCount = line;
  }

  private final void loadStrings(int block) {
    int readCount = 0;
    // Blocks name the resources "/str/s" + block. enterMap passes mapLevel / 2, a new game passes
    // 88 and the ending 99.
    String resName = "/str/s" + block;

    readBuffer = new byte[0x1000];
    dataPos = 0;
    InputStream inputStream = getClass().getResourceAsStream(resName);
    try {
      // available() is taken as the whole resource size, and readLine uses it to stop at the end
      // of the data.
      dataSize = inputStream.available();

      textRowCount = dataSize;
      // Up to 20 non-empty lines are kept, and textRowCount ends as the number kept.
      storyLines = new String[20];
      while (dataPos < dataSize) {
        String line = readLine(inputStream);
        if (line.length() > 0) {
          storyLines[readCount++] = line;
          textRowCount = readCount;
        }
      }
    } catch (Exception e) {
      // lines read so far are kept
    } finally {
      try {
        inputStream.close();
      } catch (Exception ignored) {}
    }
    readBuffer = null;
  }

  private String readLine(InputStream inputStream) throws Exception {
    String line = null;
    byte current = 0;
    byte previous = 0;
    int count = 0;
    // aval limits the read to the bytes still left, so a last line without CR LF still ends.
    int aval = dataSize - dataPos;
    do {
      previous = current;
      current = (byte) inputStream.read();
      readBuffer[count++] = current;
    } while (((previous != '\r') || (current != '\n')) && count <= aval);

    dataPos += count;
    // The final byte, the LF, is dropped before decoding as UTF-8. Lines of two bytes or fewer,
    // such as a bare CR LF, become empty.
    if (count > 2)
      line = new String(readBuffer, 0, count - 1, "UTF-8");
    else {
      line = "";
    }
    return line;
  }

  private final void prepareText() {
    graphics.setFont(font);
    pageFull = false;
    lineFinished = false;
    lineRow = 0;
    charPos = 0;
    activeRow = 0;
    lineX = 0;
    charRows = new char[textRowCount][];
    charOffsets = new short[textRowCount][][];
    lineModes = new byte[textRowCount];
    colorMarks = new int[textRowCount][10][2];
    for (int row = 0; row < textRowCount; row++) {
      int len = storyLines[row].length();
      charRows[row] = new char[len];
      charOffsets[row] = new short[len][2];
      int col = 0;
      int layer = 0;
      // The first line is read from its second character, and every later line from its first.
      for (int i = row != 0 ? 0 : 1; i < len; i++)
        switch (storyLines[row].charAt(i)) {
          case '&':
            // '&' followed by a digit starts a new color run
            i++;
            if (layer < 9) {
              colorMarks[row][layer][0] = col;
              // The digit after '&' indexes textColors, so "&2" gives textColors[2]; only 9 runs are kept.
              colorMarks[row][layer][1] = textColors[storyLines[row].charAt(i) - 48];
              layer++;
            }
            break;

          case '%':
            // '%' followed by a letter selects the line's picture mode
            String label = storyLines[row];
            i++;
            char modeChar = label.charAt(i);
            // The letter after '%' becomes the mode, with 'a' as 0.
            byte mode = (byte) (modeChar - 97);
            lineModes[row] = mode;
            break;

          default:
            charRows[row][col] = storyLines[row].charAt(i);
            col++;
            break;
        }
    }

  }

  private final int colorForIndex(int cpos) {
    // Returns the colour of the run j whose start is at or before cpos and whose next run starts
    // after it. Anything else gets textColors[0].
    for (int j = 0; j < 9; j++) {
      if (cpos >= colorMarks[activeRow][j][0] && cpos < colorMarks[activeRow][j + 1][0])
        return colorMarks[activeRow][j][1];
    }
    return textColors[0];
  }

  private final void advanceChar() {
    // Each character advances the pen by its width plus 2 pixels of spacing.
    lineX += font.charWidth(charRows[activeRow][charPos]) + 2;
    charPos++;
    // Wraps before a full-width glyph would pass x = 190; past lastPageRow rows the page is full,
    // and the char that did not fit is undone so the next page starts with it.
    if (lineX > 190 - glyphWidth) {
      lineX = 0;
      lineRow++;
      if (lineRow > lastPageRow) {
        pageFull = true;
        lineX = 0;
        lineRow = 0;
        charPos--;
      }
    }
    if (!pageFull) {
      // The newly revealed character gets its pen position, with rows lineHeight apart, which
      // paintMap and drawText add to their text origin.
      charOffsets[activeRow][charPos][0] = (short) lineX;
      charOffsets[activeRow][charPos][1] = (short) (lineRow * lineHeight);
    }
  }

  private final void updateText() {
    // '$' marks the end of a text line
    if (charRows[activeRow][charPos + 1] == '$')
      lineFinished = true;
    else if (!pageFull)
      advanceChar();

    // A key while the page is full starts the next page at the held character. At the end of a
    // line it moves to the next line, swapping group 16 frames in state 13. Otherwise it reveals
    // the rest of the page at once.
    if (keyCode != 0) {
      if (pageFull) {
        pageFull = false;
        charPos++;
        pageStart = charPos;
        return;
      }
      if (lineFinished) {
        lineFinished = false;
        charPos = 0;
        pageStart = 0;
        lineX = 0;
        lineRow = 0;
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

        // Passing the last line sets textDone and keeps activeRow on the last valid line, so
        // drawing after the end still reads valid arrays.
        if (activeRow >= textRowCount) {
          textDone = true;
          activeRow = textRowCount - 1;
          return;
        }
      } else {
        for (; charRows[activeRow][charPos + 1] != '$' && !pageFull; advanceChar());
        lineFinished = false;
      }
    }
  }

  private void drawText() {
    // Picture modes 0 and 1 show a portrait above the text, and 10 to 24 show group 16 frame mode
    // - 10. Mode 25 shifts the text 60 pixels right.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    if (activeRow < textRowCount) {
      if (lineModes[activeRow] < 10) {
        if (lineModes[activeRow] == 0)
          graphics.drawImage(images[21][0], 120, 70, 17);
        else if (lineModes[activeRow] == 1)
          graphics.drawImage(images[21][1], 120, 70, 17);
        else if (lineModes[activeRow] == 2);
      } else if (lineModes[activeRow] >= 10 && lineModes[activeRow] < 25)
        graphics.drawImage(images[16][lineModes[activeRow] - 10], 120, 70, 17);
    }
    graphics.setColor(textColors[0]);
    for (int i = pageStart; i <= charPos; i++) {
      colorValue = colorForIndex(i);
      graphics.setColor(colorValue);
      if (activeRow < textRowCount && lineModes[activeRow] == 25)
        graphics.drawChar(charRows[activeRow][i], 20 + charOffsets[activeRow][i][0] + 60, 225 + charOffsets[activeRow][i][1], 0);
      else
        graphics.drawChar(charRows[activeRow][i], 20 + charOffsets[activeRow][i][0], 225 + charOffsets[activeRow][i][1], 0);
    }

  }

  private final void loadImages(int imgSetId) {
    // A group already in memory is kept, so callers may call this freely before drawing.
    if (images[imgSetId] != null)
      return;
    try {
      images[imgSetId] = new Image[imageCounts[imgSetId]];
      // The file is a sequence of entries, each a little-endian 16-bit length followed by that
      // many bytes of image data. One buffer is reused and grows only when an entry is larger.
      InputStream inStream = getClass().getResourceAsStream(resourcePaths[imgSetId]);
      byte imgBuf[] = null;
      for (int i = 0; i < imageCounts[imgSetId]; i++) {
        short imgLen = readShort(inStream);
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

  private void loadMoreGamesImages() {
    try {
      // Same entry format as loadImages, read from "/netMore" into nine fresh slots.
      moreGamesImages = new Image[9];
      InputStream inStream = getClass().getResourceAsStream("/netMore");
      byte imgBuf[] = null;
      for (int i = 0; i < 9; i++) {
        short imgLen = readShort(inStream);
        if (imgBuf == null || imgBuf.length < imgLen)
          imgBuf = new byte[imgLen];
        inStream.read(imgBuf, 0, imgLen);
        moreGamesImages[i] = Image.createImage(imgBuf, 0, imgLen);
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
    // A frame already in memory is kept. Other frames are read by reopening the resource and
    // skipping the length-prefixed entries before them.
    if (images[16][frameIdx] != null)
      return;
    InputStream inputStream = getClass().getResourceAsStream(resourcePaths[16]);
    int imgLen = 0;
    byte imgData[] = null;
    try {
      if (frameIdx < frameCount) {
        // skip the length-prefixed entries before the wanted frame
        for (int j = 0; j < frameIdx; j++) {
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
    // Low byte first: the bytes 0x34 then 0x12 give 0x1234.
    return (short) ((inputstream.read() & 0xff) | (inputstream.read() << 8 & 0xff00));
  }

  private final void unloadImages(int group) {
    // -1 means no group. Otherwise the group is dropped and a collection is requested, and the
    // next loadImages reads it again.
    if (group == -1) {
      return;
    } else {
      images[group] = null;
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
    // Anchor bits move the point before drawing at top-left: 1 puts the point at the right, 4
    // centres horizontally, 2 at the bottom, 8 centres vertically. A 60-pixel string with anchor 4
    // moves x left by 30.
    int stringWidth = font.stringWidth(s);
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

    private void drawTextBox(String text, int x, int y, int width) {
        // The line count is estimated from the total width, rounded up: 300 pixels in a 140-pixel
        // box gives 3 lines, so the framed box is 3 × (fontHeight + 2) plus 40 pixels of padding
        // tall.
        int total = font.stringWidth(text);
        int lines = (total + width - 1) / width;
        int boxH = (fontHeight + 2) * lines;
        int pad = 20;
        drawFramedBox(x - pad, y - pad, width + pad + pad, boxH + pad + pad);
        graphics.setColor(0xf8f800);
        drawWrappedText(text, 0, x, y, width, boxH);
    }

    private void drawBlinkingFrame(int x, int y, int width, int height) {
        // Three nested yellow rectangles form a thick border. Red 3-pixel squares on alternate
        // cells then mark the edges; a 36-pixel side has 12 cells, so six are red.
        graphics.setColor(0xffff00);
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        int gap = 3;
        int bars = width / gap;
        int vbars = height / gap;
        // marchPhase flips on every call made during a frame
        // where frameTick is a multiple of 4. The red squares then swap between alternate
        // 3-pixel cells, so the border appears to march.
        if ((frameTick & 3) == 0) { marchPhase = !marchPhase; }
        graphics.setColor(0xff0000);
        if (marchPhase) {
            for (int i = 0; i < bars; i += 2) {
                graphics.fillRect(x + i * gap, y, gap, gap);
                graphics.fillRect(x + i * gap + gap, y + height - gap + 1, gap, gap);
            }
            for (int j = 0; j < vbars; j += 2) {
                graphics.fillRect(x, y + j * gap, gap, gap);
                graphics.fillRect(x + width - gap + 1, y + j * gap + gap, gap, gap);
            }
        } else {
            for (int i = 0; i < bars; i += 2) {
                graphics.fillRect(x + i * gap, y + height - gap + 1, gap, gap);
                graphics.fillRect(x + i * gap + gap, y, gap, gap);
            }
            for (int j = 0; j < vbars; j += 2) {
                graphics.fillRect(x + width - gap + 1, y + j * gap, gap, gap);
                graphics.fillRect(x, y + j * gap + gap, gap, gap);
            }
        }
    }

    private final void drawImageAligned(Image img, int x, int y, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The anchor bits use drawAnchoredString's scheme, but shift by the image size. The clip
        // is reset afterwards for the next caller.
        if ((anchor & (1 << 2)) != 0) { x -= w >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= h >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= w; }
        if ((anchor & (1 << 1)) != 0) { y -= h; }
        graphics.drawImage(img, x, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private final void drawClippedImage(Image img, int x, int y, int srcX, int srcY, int w, int h, int transform, int anchor) {
        // The clip becomes the anchored w × h window, and the whole image is offset so the region
        // (srcX, srcY, w, h) falls inside it.
        if ((anchor & (1 << 2)) != 0) { x -= w >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= h >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= w; }
        if ((anchor & (1 << 1)) != 0) { y -= h; }
        graphics.setClip(x, y, w, h);
        if (transform == 0) {
            graphics.drawImage(img, x - srcX, y - srcY, 0);
        } else {
            // Under a flip the source region is mirrored, so its offset is measured from the far
            // edge. With image width 100, srcX 10 and w 20, a horizontal flip draws the image at x
            // - 70. Rotating values (bit 2 set) swap the clip's width and height.
            int iw = img.getWidth();
            int ih = img.getHeight();
            switch (transform) {
                case (1 << 0): drawTransformed(img, x - (iw - srcX - w), y - srcY, transform); break;
                case (1 << 1): drawTransformed(img, x - srcX, y - (ih - srcY - h), transform); break;
                case (1 << 0) | (1 << 1): drawTransformed(img, x - (iw - srcX - w), y - (ih - srcY - h), transform); break;
                case (1 << 2): graphics.setClip(x, y, h, w); drawTransformed(img, x - srcY, y - srcX, transform); break;
                case (1 << 0) | (1 << 2): graphics.setClip(x, y, h, w); drawTransformed(img, x - (ih - srcY - h), y - srcX, transform); break;
                case (1 << 1) | (1 << 2): graphics.setClip(x, y, h, w); drawTransformed(img, x - srcY, y - (iw - srcX - w), transform); break;
                case (1 << 0) | (1 << 1) | (1 << 2): graphics.setClip(x, y, h, w); drawTransformed(img, x - (ih - srcY - h), y - (iw - srcX - w), transform); break;
                default: /* unknown transform */ break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawNumber(int value, int x, int y, int kind, int anchor) {
        // Each digit is cut from a strip of glyphs by digit × glyph width. Kind 0 overlaps
        // neighbouring digits by 2 pixels (i << 1).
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
        byte glyphW = digitSizes[kind][0];
        byte glyphH = digitSizes[kind][1];
        // textWidth is overwritten with the unspaced string width: "123" with glyphW 8 gives 24,
        // and centring moves x left by 12.
        textWidth = glyphW * str.length();
        if ((anchor & (1 << 2)) != 0) { x -= textWidth >> 1; }
        if ((anchor & (1 << 3)) != 0) { y -= glyphH >> 1; }
        if ((anchor & (1 << 0)) != 0) { x -= textWidth; }
        if ((anchor & (1 << 1)) != 0) { y -= glyphH; }
        for (int i = 0; i < str.length(); i++) {
            int digit = str.charAt(i) - 48;
            if (kind == 0) {
                drawClippedImage(srcImage, x + i * glyphW - (i << 1), y, digit * glyphW, 0, glyphW, glyphH, 0, 0);
            } else {
                drawClippedImage(srcImage, x + i * glyphW, y, digit * glyphW, 0, glyphW, glyphH, 0, 0);
            }
        }
    }

    private void drawArrowRight(int x, int y, int id) {
        // images[1][13] holds the arrow. The 6x9 clip shows its first six columns, and frameTick %
        // 3 bobs it right by 0 to 2 pixels.
        graphics.setClip(x + (frameTick % 3), y, 6, 9);
        graphics.drawImage(images[1][13], x + (frameTick % 3), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawArrowLeft(int x, int y, int id) {
        graphics.setClip(x - (frameTick % 3), y, 6, 9);
        // The image sits 6 pixels left of the clip window, so the left arrow shows image columns 6
        // to 11 while the right arrow shows columns 0 to 5. The frameTick % 3 term bobs both by
        // 0 to 2 pixels.
        graphics.drawImage(images[1][13], x - 6 - (frameTick % 3), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawArrowUp(int x, int y, int id) {
        // Transform 6 rotates the arrow by 90 degrees into a 9x12 image. The 9x6 clip shows its
        // upper half for up (drawn 6 higher) and its lower half for down, each bobbing 0 to 2
        // pixels.
        graphics.setClip(x, y - (frameTick % 3), 9, 6);
        drawTransformed(images[1][13], x, y - 6 - (frameTick % 3), 6);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawArrowDown(int x, int y, int id) {
        graphics.setClip(x, y + (frameTick % 3), 9, 6);
        drawTransformed(images[1][13], x, y + (frameTick % 3), 6);
        graphics.setClip(0, 0, 240, 320);
    }

    private final void startPopup(int type, boolean flag) {
        // Every popup restarts its animation with the halves at 148. The backdrop group is swapped
        // for the popup group 18, and state 20 goes on top of the current screen.
        popupMode = type;
        popupPhase = 0;
        popupFrame = 0;
        popupHoldTicks = 0;
        popupSlideX = 148;
        unloadImages(3);
        loadImages(18);
        if (type == 2) {
            // A failure popup started with flag true skips the sliding halves and goes straight to
            // the shake phase.
            if (flag) { popupPhase = 1; }
        }
        pushScreen((byte)20);
    }

    private final void drawPopup() {
        switch (popupMode) {
            case 0:
            case 2:
                switch (popupPhase) {
                    case 0:
                        // In phase 0 two slices of images[18][0] converge on x 120 from both
                        // sides, anchored at their centres (bits 4 and 8).
                        for (int i = 0; i < 2; i++) {
                            // `popupFrame + i << 1` parses as `(popupFrame + i) * 2`, so
                            // buttonPositions holds (srcX, width) pairs. The two halves are
                            // mirrored around x = 120.
                            drawClippedImage(images[18][0],
                                i == 0 ? popupSlideX : 240 - popupSlideX,
                                155,
                                buttonPositions[popupFrame + i << 1],
                                0,
                                buttonPositions[(popupFrame + i << 1) + 1],
                                60,
                                0,
                                1 << 3 | 1 << 2);
                        }
                        break;
                    case 1:
                        drawImageAligned(images[18][popupMode == 0 ? 1 : 2],
                            120 + dirDeltas[popupFrame],
                            155 + dirDeltas[popupFrame + 1],
                            1 << 3 | 1 << 2);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                drawImageAligned(images[18][3],
                    120 + dirDeltas[popupFrame],
                    155 + dirDeltas[popupFrame + 1],
                    1 << 3 | 1 << 2);
                break;
            default:
                break;
        }
    }

    private void resetFireworks() {
        if (images[19] == null) { loadImages(19); }
        // Every spark starts at its group centre, with origin and current position equal.
        for (int i = 0; i < fireworkSparks.length; i++) {
            for (int j = 0; j < fireworkSparks[i].length; j++) {
                fireworkSparks[i][j][0] = fireworkCentres[i][0];
                fireworkSparks[i][j][1] = fireworkCentres[i][1];
                fireworkSparks[i][j][2] = fireworkCentres[i][0];
                fireworkSparks[i][j][3] = fireworkCentres[i][1];
            }
        }
        for (int c = 0; c < fireworkDelays.length; c++) { fireworkDelays[c] = fireworkStartDelays[c]; }
    }

    private void moveFireworks() {
        for (int i = 0; i < fireworkSparks.length; i++) {
            // fireworkDelays is a per-group start delay copied from fireworkStartDelays. A group starts moving
            // only after its count reaches zero.
            if (fireworkDelays[i] <= 0) {
                for (int j = 0; j < fireworkSparks[i].length; j++) {
                    fireworkSparks[i][j][2] = fireworkSparks[i][j][2] + this.ringOffsets[i][j][0];
                    fireworkSparks[i][j][3] = fireworkSparks[i][j][3] + this.ringOffsets[i][j][1];
                }
            } else {
                fireworkDelays[i]--;
            }
        }
    }

    private void drawFireworks() {
        for (int i = 0; i < fireworkSparks.length; i++) {
            if (fireworkDelays[i] <= 0) {
                for (int j = 0; j < fireworkSparks[i].length; j++) {
                    // A spark is drawn while it is on screen and within its group's radius of the
                    // origin. The first spark out of range stops drawing for the rest of its
                    // group. Group 0 moves 4 pixels a frame, so spark 0 passes x 110 after 8
                    // moves.
                    if (fireworkSparks[i][j][2] <= 240 && fireworkSparks[i][j][2] >= 0) {
                        if (fireworkSparks[i][j][2] > fireworkSparks[i][j][0] + fireworkRadii[i][0]
                            || fireworkSparks[i][j][2] < fireworkSparks[i][j][0] - fireworkRadii[i][0]) { break; }
                        if (fireworkSparks[i][j][3] <= 320 && fireworkSparks[i][j][3] >= 0) {
                            if (fireworkSparks[i][j][3] > fireworkSparks[i][j][1] + fireworkRadii[i][1]
                                || fireworkSparks[i][j][3] < fireworkSparks[i][j][1] - fireworkRadii[i][1]) { break; }
                            graphics.drawImage(images[19][0 + i],
                                fireworkSparks[i][j][2],
                                fireworkSparks[i][j][3],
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

    /**
     * On hide, the puzzle or full-picture view is covered by the puzzle menu and the map by the
     * map menu, then pause screen 21 goes on top. Showing again lands on 21, and any key there
     * pops back to that menu.
     */
    protected final void hideNotify() {
        // titleMenuScroll is kept only while in state 4.
        if (state != 4) { titleMenuScroll = 0; }
        System.out.println("========" + state);
        switch (state) {
            case 10:
            case 19:
                puzzleMenuIndex = 0;
                puzzleMenuScroll = 0;
                pushScreen((byte)16);
                break;
            case 14:
                mapMenuIndex = 0;
                mapMenuScroll = 0;
                pushScreen((byte)15);
                break;
            default:
                break;
        }
        if (state != 21) { pushScreen((byte)21); }
    }

    protected final void showNotify() {
    }

    private final void drawEntries() {
        // Entries draw in index order on white, so lower indices lie beneath higher ones. Modes 3
        // and 4 show a clipped slice of images[0][7], and mode 2 one frame of its strip image.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < entryCount; i++) {
            int ex = entries[i][0];
            int ey = entries[i][1];
            if (entries[i][2] == 3 || entries[i][2] == 4) {
                ex -= animationFrames[entries[i][6] << 1];
                graphics.setClip(ex + animationFrames[entries[i][6] << 1], ey, animationFrames[(entries[i][6] << 1) + 1], 320);
                graphics.drawImage(images[0][7], ex, ey, 0);
            } else if (entries[i][2] == 2) {
                int rem = entries[i][3] - entries[i][4];
                if (entries[i][5] == 1) { rem = entries[i][3] - rem - 2; }
                ex -= entries[i][6] * rem;
                graphics.setClip(ex + entries[i][6] * rem, ey, entries[i][6], 320);
            }
            if (entries[i][2] != 3 && entries[i][2] != 4) { graphics.drawImage(entryImages[i], ex, ey, 0); }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private final void addEntry(Image img, int x, int y, int mode, int anchor, int a1, int a2, int a3, int a4, int slot) {
        // With a slot in range, the new entry takes that index and the old entry moves to the end,
        // which places the new one beneath later entries.
        if (entryImages == null) { entryImages = new Image[26]; }
        if (entryCount < 26) {
            int[] entry = entries[entryCount];
            if (slot >= 0 && slot < entryCount) {
                entries[entryCount] = entries[slot];
                entryImages[entryCount] = entryImages[slot];
                entryImages[slot] = img;
                entries[slot] = entry;
                entry = entries[slot];
            } else {
                entryImages[entryCount] = img;
            }
            if (mode == 3) {
                entry[6] = a4;
            } else {
                // Anchor bits shift x and y by the image size. For mode 1 the target shifts by the
                // same amount, so the anchor also applies to where it lands.
                int w = img.getWidth();
                int h = img.getHeight();
                if (mode == 2) {
                    w /= a1;
                    entry[6] = w;
                }
                int px = 0;
                int py = 0;
                if ((anchor & (1 << 0)) != 0) { px = 0 - w; }
                else if ((anchor & (1 << 2)) != 0) { px = 0 - (w >> 1); }
                if ((anchor & (1 << 1)) != 0) { py = 0 - (h - 1); }
                else if ((anchor & (1 << 3)) != 0) { py = 0 - ((h >> 1) - 1); }
                x += px;
                y += py;
                if (mode == 1) {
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
            entryCount++;
        }
    }

    private final void updateEntry(int index, int mode, int anchor, int a1, int a2, int a3) {
        // Mode 1 targets are shifted by the anchor as in addEntry. Other modes store a1 to a3 as
        // given.
        if (index < entryCount) {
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
        // Removing swaps the last entry into the freed index, so order changes. A negative index
        // clears all entries and the image table.
        if (index >= 0) {
            if (index < entryCount) {
                int[] entry = entries[index];
                entries[index] = entries[--entryCount];
                entries[entryCount] = entry;
                entryImages[index] = null;
                entryImages[index] = entryImages[entryCount];
                entryImages[entryCount] = null;
            }
        } else {
            entryCount = 0;
            entryImages = null;
        }
    }

    private final void updateEntryMotion() {
        for (int i = entryCount - 1; i >= 0; i--) {
            int[] entry = entries[i];
            switch (entry[2]) {
                case 1:
                    if (entry[3] > 0) {
                        // Mode 1 moves 1/a1 of the remaining distance, then lowers a1. Going from
                        // x 0 to 120 with a1 4 moves 30 per step, since (120-0)/4, (120-30)/3,
                        // (120-60)/2 and (120-90)/1 are each 30.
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
                        // Mode 3 overshoots after landing. Once entry[3] hits 0 a step of 8 is set
                        // in the direction of travel, then the following frames apply +8, -8,
                        // halve to 4 and apply -4, then +4, so the net shift is zero.
                        if (--entry[3] == 0) {
                            entry[4] = dx > 0 ? 8 : dx < 0 ? -8 : 0;
                            entry[5] = dy > 0 ? 8 : dy < 0 ? -8 : 0;
                        }
                    } else if (entry[3] > -4) {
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
                        // Mode 4 makes four diagonal moves of a2, to the lower left, upper left,
                        // upper right and lower right, which sum to zero. Each full loop lowers a1
                        // by one.
                        switch (entry[5]) {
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

    private final void drawMoreGames() {
        // The page is a fixed layout. Only the banner moves, clipped to an 18-pixel window at y
        // 173 and shifted up by bannerOffset.
        graphics.setColor(10616063);
        graphics.fillRect(0, 0, 240, 320);
        for(int i = 0; i <= 272; i+=32)
            graphics.drawImage(moreGamesImages[0],i,100, 0);
        graphics.drawImage(moreGamesImages[1],15,30, 0);
        graphics.drawImage(moreGamesImages[8],74,55, 0);
        graphics.drawImage(moreGamesImages[2],181,55, 0);
        graphics.drawImage(moreGamesImages[7],211,55, 0);
        graphics.setClip(0,173,240,18);
        graphics.drawImage(moreGamesImages[3],53,173-bannerOffset, 0);
        graphics.setClip(0,0,240,320);
        graphics.drawImage(moreGamesImages[4],53,201, 0);
        graphics.setColor(0xffffff);
        drawAnchoredString("wap.gamesite.example", 120,224, 4);
        graphics.drawImage(moreGamesImages[5],2,302, 0);
        graphics.drawImage(moreGamesImages[6],207,302, 0);
    }

    private final void updateMoreGames() {
        if (!bannerHolding) {
            // The banner scrolls 3 pixels a frame and holds for 20 frames at every multiple of 18
            // (0, 18, 36, 54). It does not hold at 72, and the next step past 72 wraps to 0.
            if ((bannerOffset+=3) > 72) {
                bannerOffset = 0;
            }
            if (bannerOffset%18==0&&bannerOffset!=72) {
                bannerHolding = true;
            }
        }
        if (bannerHolding) {
            if (++bannerHoldTicks >= 20) {
                bannerHolding = false;
                bannerHoldTicks = 0;
            }
        }

        // A select key asks the platform to open a web address and then stops the game. -7 only
        // ends the run loop. Any other key does nothing.
        switch (keyCode) {
            default: return;
            case KEY_NUM5: // '5'
            case -6: // left soft key
            case -5: // select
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

    private void drawSplash(int type, int id) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (type == 0) {
            // (240 - width) >> 1 centres each image. Stage 0 shows two images, and a third is
            // added along the bottom once the prompt is live.
            graphics.drawImage(images[22][9],240-images[22][9].getWidth()>>1,103, 0);
            graphics.drawImage(images[22][2],240-images[22][2].getWidth()>>1,176, 0);
            if (id > 10) {
                graphics.drawImage(images[22][10],240-images[22][10].getWidth()>>1,320-images[22][10].getHeight(), 0);
            }
        } else {
            graphics.drawImage(images[22][1],32,56, 0);
            if (id < 7) {
                int dy = id == 6 ? 15 : 0;
                graphics.drawImage(images[22][2],48,136+dy, 0);
                graphics.drawImage(images[22][8],96,160, Graphics.VCENTER | Graphics.LEFT);
            } else {
                // From frame 7 each of the three columns takes its (image, dy) pair from
                // barOffsets. The step is capped at 14, so the last pair holds.
                int diff = Math.min(14, id-7);
                for (int i = 0; i < 3; i++) {
                    if (barOffsets[i][diff<<1] > 0) {
                        graphics.drawImage(images[22][barOffsets[i][diff<<1]],42+52*i,129+barOffsets[i][(diff<<1)+1], 0);
                    }
                }
            }
        }
    }

}
