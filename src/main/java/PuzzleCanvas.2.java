import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas
        implements Runnable {

    /**
     * Instance fields initialise top to bottom, so every field below that is derived from
     * fontHeight must stay below this line. Read through "this." above it, the value would still
     * be 0.
     */
    private final int fontHeight = font.getHeight();
    /**
     * The width of the full-width glyph '口' serves as the width of one CJK character in text
     * layout.
     */
    private final int glyphWidth = font.charWidth('口');
    /**
     * Two glyphs plus 4 pixels. For example, a glyph width of 12 gives 28.
     */
    private final short mapWidth = (short) ((this.glyphWidth << 1) + 4);
    private final short cellSize = (short) this.fontHeight;
    private final short cellHeight = (short) this.fontHeight;
    private String[] resourcePaths = {"/sflogo", "/ui",
        "/game", "/jigsaw_bg", "/jigsaw_1",
        "/jigsaw_2", "/jigsaw_3", "/jigsaw_4", "/jigsaw_5",
        "/jigsaw_6", "/jigsaw_7", "/jigsaw_8", "/jigsaw_9",
        "/jigsaw_10", "/map", "/menu", "/cg", "/title",
        "/star", "/fireWork", "/load", "/role", "/segalogo"};
    /**
     * The outer array has one slot per resource path (23). Each inner array stays null until it is
     * filled. imageCounts below is parallel, with one count per path in the same order.
     */
    private Image[][] images = new Image[this.resourcePaths.length][];
    private int[] imageCounts = {8, 18, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 26, 8, 4, 9, 4, 3, 3, 2, 11};
    private String[] texts = {"开始游戏", "继续游戏", "成就", "设置",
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
    private int screenWidth = 240;
    private int screenHeight = 320;
    private int clipWidth = 240;
    private int clipHeight = 320;
    private int viewWidth = 240;
    private int viewHeight = 320;
    private int backgroundWidth = 240;
    private int backgroundHeight = 320;
    private int layerWidth = 240;
    private int layerHeight = 320;
    private int panelWidth = 240;
    private int panelHeight = 320;
    private int popupWidth = 240;
    private int popupHeight = 320;
    private int areaWidth = 240;
    private int areaHeight = 320;
    private int cursorIndex = 0;
    private int cursorOffset;
    private final int boardWidth = this.fontHeight + 10;
    private final byte[] boardDataA = {0, 1, 2, 3, 4, 5, 6};
    private final byte[] levelIds = {0, 1, 2, 3, 4, 5, 6};
    private final byte[] boardDataB = {0, 2, 3, 4, 5, 6};
    private final byte[] altStepTable = {0, 2, 3, 4, 5, 6};
    private final int boardHeight = this.fontHeight << 2;
    /**
     * This is the larger of 320 - boardHeight and 267. A fontHeight of 16 gives 320 - 64 = 256, so
     * the result is 267. A fontHeight of 12 gives 272.
     */
    private final int baseY = 320 - this.boardHeight > 267 ? 320
            - this.boardHeight : 267;
    private final int[] bonusValues = {59, 195, 32, 61, 115, 120,
        119, 220, 216, 81, 31, 234, 51, 145, 184, 145, 208, 226, 105, 80};
    private byte animFrame = 60;
    private boolean animating = false;
    private byte battleState;
    private boolean gameOver = false;
    private boolean aiming = true;
    private final byte[] difficultyOrder = {0, 1, 2, 1};
    private byte[] itemTypes = new byte[20];
    private short[] flagTable = {15, 35, 20, 40, 25, 50, 200};
    private byte[] itemIds = new byte[20];
    /**
     * "+" binds tighter than "<<", so this is (fontHeight + 2) * 2. A fontHeight of 16 gives 36.
     */
    private final int boardLeft = this.fontHeight + 2 << 1;
    /**
     * With boardLeft = 36, this is 164 + 66 = 230, and baseY2 below is 35 + 230 - 5 - 36 = 224.
     */
    private final int boardSize = 164 + (this.boardLeft + 30);
    private final int baseY2 = 35 + this.boardSize - 5 - this.boardLeft;
    private byte boardPhase = 0;
    private final byte[] animData = {1, 1, 0, 0, 0, 1, 0, 1, 0, 1};
    private byte animFrame2 = 0;
    private byte armor = 0;
    private final byte[] eventData = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};
    /**
     * This is always eventData.length, which is 10, one per level description in texts.
     */
    private final byte boardCols = (byte) this.eventData.length;
    /**
     * There are 20 entries, giving a board side of 3, 4 or 5. This matches the 3*3, 4*4 and 5*5
     * difficulties in the help text.
     */
    private final byte[] boardDims = {3, 3, 3, 3, 3, 3, 4, 4, 4, 4,
        4, 4, 5, 5, 5, 5, 5, 5, 5, 5};
    private byte bgm = 0;
    private byte ending = 3;
    /**
     * There is one entry per level, in the same order as the level descriptions in texts. Each
     * entry is ten times that level's time limit in seconds. For example, 150 s gives 1500 and 15
     * minutes gives 9000.
     */
    private final short[] healthMax = {1500, 900, 900, 2700, 2400,
        9000, 9000, 9000, 5400, 5400};
    /**
     * This is parallel to healthMax. A value of 3 matches the three lives of a memory level, and
     * 200, 350 and 300 match the step limits of the step-limited logic levels. A value of -1 marks
     * a level with neither.
     */
    private final short[] bonusIds = {-1, -1, 3, 3, 3, 200, 3,
        350, 3, 300};
    private int progress;
    private int tickCount = 0;
    private final int itemHeight = this.fontHeight + 10;
    private final byte[] fontData = {1, 3, 4, 5, 2, 6};
    private final byte[] menuOrder = {1, 3, 4, 5, 2, 6};
    private final int menuHeight = this.itemHeight * 5;
    /**
     * This centres five menu rows in a 320-pixel height. A fontHeight of 16 gives (320 - 130) >> 1
     * = 95.
     */
    private final short menuY = (short) (320 - this.menuHeight >> 1);
    private int menuScroll = 0;
    private final int frameCount = this.fontHeight + 10;
    private final byte[] levelOrder = {1, 3, 4, 5, 6};
    private final byte[] classicOrder = {1, 3, 4, 5, 6};
    private final int cellPitch = this.frameCount << 2;
    /**
     * "-" binds before ">>". A fontHeight of 16 gives a cellPitch of 104, so this is (320 - 104)
     * >> 1 = 108.
     */
    private final short cellStartX = (short) (320 - this.cellPitch >> 1);
    private boolean dragging = false;
    private final int cameraMinX = this.fontHeight + 20;
    private final int cameraMinY = 320 - this.cameraMinX >> 1;
    private boolean hasSave = false;
    private final byte[] compressedData = {1, 3, 0, 2, 2, 3, 4, 5,
        4, 5};
    private final short[] offsets = {50, 3, 150, 3, 200, -1, 300, -1,
        50, 15, 100, 30, 200, 50, 300, -1, 200, 3, 400, 3, 600, -1, 900,
        -1, 200, 50, 300, 70, 600, 100, 900, 200, 600, 3, 900, 3, 900, -1,
        3000, -1, 600, 100, 800, 120, 900, 150, 3000, 350};
    /**
     * There are 21 slots, one per achievement name/condition pair in texts.
     */
    private byte[] achievements = new byte[21];
    private boolean cleared;
    private final int menuGap = this.fontHeight + 10;
    /**
     * A fontHeight of 16 gives 50 + 130 + 30 = 210, so gridBottom below is 210 - 50 + 36 = 196.
     */
    private final int menuBottom = 50 + this.menuGap * 5 + 30;
    private final int gridBase = this.fontHeight + 2 << 1;
    private final int gridBottom = this.menuBottom - 50 + this.gridBase;
    private boolean eventRunning = true;
    private int lastSound = -1;
    private int currentSound = -1;
    private final short[] buttonCoords = {35, 290, 70, 293, 105, 285,
        130, 285, 170, 280, 210, 290};
    private byte[] cloudShapes = {1, 3, 5};
    private byte[] cloudSizes = {0, 1, 3};
    private byte[] scoreBuffer = new byte[10];
    private byte animStep = 0;
    private int itemCount = 0;
    private int elapsedTicks2 = 0;
    private final int frameSize = this.fontHeight + 2;
    private String statusText = "";
    private int[] lineOffsets= new int[200];
    private final int[] colorPalette= {6305566, 32260, 255, 13516032, 9240762};
    private int[] hexTemp= new int[21];
    /**
     * This uses integer division. A fontHeight of 16 gives 40 / 18 = 2, and it drops to 0 once
     * frameSize exceeds 40.
     */
    private final int boardsPerRow = 40 / this.frameSize;
    private final int[] colors = {16316416, 16316416, 16316416};
    private Image[] hintImages = new Image[9];
    private boolean assetsReady = true;
    private final byte[][] dialogRows={{26, 37}, {14, 20}, {8, 9}};
    private int centerX = 50;
    private int centerY = 50;
    private final short[] buttonPositions = {0, 47, 47, 47, 94, 47, 141, 48, 188, 47, 235, 47};
    private final byte[] dirDeltas={-1, 1, -1, -1, 1, -1, 1, 1, 0, 0};
    /**
     * These are three rings of eight offsets each. Every ring starts at +x and turns in 45-degree
     * steps toward +y. pieceAnimStates below is sized to match, with 3 rings × 8 directions.
     */
    private final byte[][][] ringOffsets={{{4, 0}, {3, 3}, {0, 4}, {-3, 3}, {-4, 0}, {-3, -3}, {0, -4}, {3, -3}}, {{5, 0}, {4, 4}, {0, 5}, {-4, 4}, {-5, 0}, {-4, -4}, {0, -5}, {4, -4}}, {{7, 0}, {6, 6}, {0, 7}, {-6, 6}, {-7, 0}, {-6, -6}, {0, -7}, {6, -6}}};
    private int[][][] pieceAnimStates= new int[3][8][4];
    private final int[][] boardOffsets={{80, 90}, {160, 100}, {110, 160}};
    private final int[][] boardSizes={{30, 30}, {50, 50}, {80, 80}};
    private final int[] colorTable = {0, 4, 7};
    private int[] colorCache= new int[3];
    private final byte[] columnWidths= {87, 18, 9};
    private int[] colorIndex2= new int[3];
    /**
     * These are (start, length) pairs, and each start equals the previous start plus the previous
     * length. For example, (0,5) is followed by (5,5) and then (10,4). The 21 pairs cover 81
     * frames.
     */
    private final byte[] animationFrames={0, 5, 5, 5, 10, 4, 14, 7, 21, 4, 25, 3, 28, 3, 31, 4, 35, 3, 38, 4, 42, 4, 46, 4, 50, 4, 54, 3, 57, 3, 60, 4, 64, 2, 66, 2, 68, 4, 72, 4, 76, 5};
    private int[][] entries = new int[26][7];
    private int bannerOffset = 0;
    private int blinkTick = 0;
    private boolean blinking = false;
    private final byte[][] barOffsets={{0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 4, 0, 5, 0, 0, 0, 3, 0, 0, 0, 6, 22, 6, 7, -2, 7, 6, 7, 6, 7}, {0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 2, 22, 2, 3, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7}, {0, 0, 0, 0, 0, 0, 5, 0, 4, 0, 5, 0, 4, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 7, 25, 7, 10, 7, 10}};

    private int frameCount2 = 0;
    private Image buffer;
    private Random random;
    private Graphics graphics;
    private boolean paused;
    private int counter;

    public PuzzleCanvas() {
        Font.getFont(32, 0, 0);
        Font.getFont(32, 0, 16);
        String[] roleNames = {"肚兜兔", "无尾狼", "路人甲"};
        int[] colorChanges = {14725208, 2662640, 16711680, 39321,
            9539985, 255, 255};
        int[] colorIndex = {2236962, 16768893};
        int[] colorEffect = {6662837, 8573870};
        int[] rotationAngles = {0, 45, 90, 135, 180, 225, 270, 315};
        // This holds sine per whole degree, scaled by 4096. Index 30 is 2048 (0.5) and index 90 is
        // 4096 (1.0).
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
        // This holds tangent per whole degree from 0 to 89, scaled by 4096. Index 45 is 4096
        // (1.0). There is no entry for 90, where tangent is undefined.
        int[] ratioTable = {0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252, 1331,
                1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763, 2868,
                2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058, 5243,
                5436, 5638, 5850, 6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138, 10670,
                11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145, 33359, 38971,
                46817, 58576, 78156, 117294, 234660};

        // All drawing goes to this 240×320 off-screen image, which matches the fixed screen size
        // fields. graphics must come from it before any paint.
        this.buffer = Image.createImage(240, 320);
        this.graphics = this.buffer.getGraphics();
        this.random = new Random();
        this.paused = true;

        // Each save record is loaded independently. If one fails to load, only its own state falls
        // back to defaults, so an intact achievements record survives a failed item record.
        if (!this.loadRecord(0)) {
            this.clearItemSlots();
        }
        if (!this.loadRecord(1)) {
            this.clearAchievements();
        }
        // These defaults are applied only when record 2 does not load. Otherwise the values come
        // from the saved record.
        if (!this.loadRecord(2)) {
            this.progress = 0;
            this.armor = 0;
            this.battleState = 0;
            this.gameOver = false;
            this.cleared = false;
        }
        this.pushByte((byte) 1);
        this.counter = 0;
    }

}
