import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas; all drawing uses fixed 240x320 coordinates, for example the bottom edge at
 * 320 and the full clip at the end of drawSparkles.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable { 
    private boolean isRunning;
    private byte state;
    private int frameCounter;
    private int tickCount = 0;
    private Image bigScene;
    private Random random;
    private Graphics graphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int FONT_HEIGHT = font.getHeight();
    /**
     * Width of one full-width glyph; drawScoreScreen multiplies it by string length to estimate
     * text width.
     */
    private final int FONT_GETWEITH = font.charWidth('口');
    private Image[][] spriteGroups;
    private String[] loadStringArray;
    private int cursorX;
    private int cursorY;
    private int boardX;
    private int boardY;
    private int pieceWidth;
    private int pieceHeight;
    private int columns;
    private int rows;
    private int selectedPiece;
    private int heldPiece;
    private int dragX;
    private int dragY;
    private int offsetX;
    private int offsetY;
    private int animCounter;
    private int timer;
    private final int boardWidth;
    private final int boardHeight;
    private final int pieceCount;
    private int moveCount;
    private byte battleState;
    private boolean gameOver;
    private boolean newLevelUnlocked;
    private int animFrame;
    private int animTimer;
    private int flashTimer;
    private int shakeTimer;
    private byte[] slotMap;
    private final int slotCount;
    private byte frameType;
    private final byte[] hpCond;
    private byte selectedLevel;
    private byte unlockedLevel;
    private final byte[] condition;
    private int Tile_gid_count;
    private int playerLevel;
    private final short[] cardLevel;
    private int health;
    private int bossHp;
    private final short[] hpCap;
    private int score;
    private int mainMenuIndex;
    private int menuPointerY;
    private final int ItemHeight;
    private final byte[] menuEntries;
    private final byte[] menuItems;
    private final int menuY2Height;
    private final short menuY;
    private int levelMenuIndex;
    private int levelMenuScroll;
    private final int capTemp;
    private final byte[] levelEntries;
    private final byte[] levelItems;
    private final int menuY3Height;
    private final short levelMenuY;
    private int resultTimer;
    private boolean cloudX2;
    private boolean showAbout;
    private final byte[] slotResource;
    private final short[] levelConditions;
    private byte fullScreen;
    private byte[] result;
    private byte winStreak;
    private boolean cloudX;
    private byte comboCount;
    private boolean levelUnlocked;
    private byte level;
    private byte bottomY;
    private boolean bonusActive;
    private final int TEXT_SPACING2;
    private final int menuBottom;
    private final int gridBase;
    private final int panelHeight;
    private byte lastFrame2;
    private boolean isGame;
    private InputStream musicStream;
    private Player musicPlay;
    private static String[] musics = {"/menu.mid", "/map.mid", "/game.mid", "/win.mid", "/lose.mid", "/logostart.mid",
            "/logoquit.mid", "/sound1.mid"};
    private int preMusicIndex;
    private int curMIDI;
    private final short[] level4VertexX;
    private byte[] level3MapIndex;
    private byte[] level3ProcessMaxIndex;
    private int keyCode;
    private int actionCounter2;
    
    
    private void drawMainMenu() {
        paintScene();                                                              
        drawBackgroundLines();                                                      
        drawFramedBox(30 , menuY - 20, 180, menuY2Height + 40);
        // Five rows are shown from menuPointerY, so menuItems needs menuPointerY + 5 entries. The
        // bar is FONT_HEIGHT + 6 tall and starts 2 below the row, with the arrows centred on it;
        // FONT_HEIGHT 14 gives a 20-pixel bar and arrow tops 8 below the row.
        for (int i = menuPointerY; i < 5+ menuPointerY; i++) {                                               
            if (mainMenuIndex == i) {
                graphics.setColor(0xC29143);
                graphics.fillRect( 50,  (menuY + ItemHeight * (i - menuPointerY) + 2), 140, FONT_HEIGHT + 6);        
                drawArrowRight(55,   (menuY + ItemHeight * (i - menuPointerY) + 2  + ((FONT_HEIGHT + 6) >> 1) - 4), 0);
                drawArrowLeft(179,   (menuY + ItemHeight * (i - menuPointerY) + 2  + ((FONT_HEIGHT + 6) >> 1) - 4), 0);
            }
            
            graphics.setColor(0xF8F800);       
            drawStringAligned(loadStringArray[menuItems[i]], 110, menuY + ItemHeight * (i - menuPointerY) + 5, 4);

        }
        
        if (menuPointerY > 0){
            drawArrowUp(186, menuY, 0);                                         
        }
        // The down arrow shows while entries remain below the fifth visible row.
        if (menuPointerY + 5 < (menuEntries.length)){
            drawArrowDown(186, menuY + menuY2Height - 6, 0);                    
        }
    }
    private void resetMenuCursor() {
        stopMusic();
        levelMenuIndex = 0;                                                              
        levelMenuScroll = 0;                                                               
    }
    
    private void drawLevelMenu() {
        paintBoard();                                                              
        drawBackgroundLines();                                                      
        drawBackgroundLines();                                                      

        drawFramedBox(30 , levelMenuY - 20 , 180, menuY3Height + 40);
        // Same layout as the main menu but with four visible rows, so levelItems needs
        // levelMenuScroll + 4 entries.
        for (int i = levelMenuScroll; i < 4+ levelMenuScroll; i++) {                                               
            if (levelMenuIndex == i) {
                graphics.setColor(0xC29143);
                graphics.fillRect( 50,  (levelMenuY + capTemp * (i - levelMenuScroll) + 2), 140, FONT_HEIGHT + 6);        
                drawArrowRight(55,   (levelMenuY + capTemp * (i - levelMenuScroll) + 2  + ((FONT_HEIGHT + 6) >> 1) - 4), 0);
                drawArrowLeft(179,   (levelMenuY + capTemp * (i - levelMenuScroll) + 2  + ((FONT_HEIGHT + 6) >> 1) - 4), 0);
            }
            
            graphics.setColor(0xF8F800);                                       
            drawStringAligned(loadStringArray[levelItems[i]], 110, levelMenuY + capTemp * (i - levelMenuScroll) + 5, 4);

        }
        
        if (levelMenuScroll > 0){
            drawArrowUp(186, levelMenuY, 0);                                         
        }
        if (levelMenuScroll + 4 < (levelEntries.length)){
            drawArrowDown(186, levelMenuY + menuY3Height - 6, 0);                    
        }
    }

    /**
     * Plays "/win.mid" once and sets battleState to selectedLevel + 2. The exception is when
     * cloudX is already set and selectedLevel is 18 or more, which gives 0. newLevelUnlocked is
     * decided before unlockedLevel is raised at the end, so it compares against the old value.
     */
    private void updateBattleState() {
        playSound(3, 1);                                                       
        if (cloudX) {                                                            
            newLevelUnlocked = false;                                                                
            
            if (selectedLevel >= 18) {                                                              
                battleState = 0;                                                             
            } else {
                battleState = (byte) (selectedLevel + 2);                                       
            }
            
            
        } else {
            // The flags are set before the three records are written, so the saved slot-2 record
            // already carries cloudX and gameOver as true.
            if (selectedLevel >= 18) {                                                          
                newLevelUnlocked = true;                                                                
                cloudX = true;                                                                
                battleState = (byte) (selectedLevel + 2);                                          
                gameOver = true;                                                                
                saveRecord(0);                                                                
                saveRecord(1);                                                                
                saveRecord(2);                                                               
            } else if (unlockedLevel > selectedLevel) {  
                newLevelUnlocked = false;                                                            
                battleState = (byte) (selectedLevel + 2);                                       
            } else {
                newLevelUnlocked = true;                                                            
                battleState = (byte) (selectedLevel + 2);                                       
            }
        }
        // Unlock the next level once the furthest unlocked one has been cleared
        if (unlockedLevel < condition[condition.length - 1]) {                                          
            // Only finishing the furthest unlocked level, or one beyond it, raises unlockedLevel.
            // condition is indexed per pair of levels, e.g. selectedLevel 5 reads condition[3], so
            // it needs (selectedLevel >> 1) + 2 entries.
            if (unlockedLevel <= selectedLevel) {
                unlockedLevel = condition[(selectedLevel >> 1) + 1];                              
            }
        }
    }
    /**
     * Plays "/lose.mid" once, adds one to bottomY and clears the win streak. Achievements 17 and
     * 18 test bottomY against 1 and 5, and resultTimer restarts at 20.
     */
    private void advanceTurn() {
        playSound(4, 1);
        bottomY++;                                                            
        winStreak = 0;                                                               
        updateAchievement(17);    
        updateAchievement(18); 
        cloudX2 = false;                                                              
        resultTimer = 20;
    }
    /**
     * Slot i lives in its own store "JigsawRecord" + i, always as record 1. Opening without create
     * first tells whether the store is new. A fresh store gets addRecord, which yields ID 1 in a
     * new RMS store; an existing one is overwritten in place. Any failure is dropped without
     * notice.
     */
    private final void saveRecord(int i) {     
        try {                                                         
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
                    rs.addRecord(slotMap, 0, slotMap.length);
                } else {
                    rs.setRecord(1, slotMap, 0, slotMap.length);
                }
                break;
            case 1:
                if (created) {
                    rs.addRecord(result, 0, result.length);
                } else {
                    rs.setRecord(1, result, 0, result.length);
                }
                break;
            case 2:
                // Slot 2 layout is int score, int unlockedLevel, int battleState, boolean
                // gameOver, boolean cloudX, 14 bytes in all. loadRecord reads the same order, so
                // both must change together.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream ds;

                ds = new DataOutputStream(out);
                ds.writeInt(score);
                ds.writeInt(unlockedLevel);
                ds.writeInt(battleState);
                ds.writeBoolean(gameOver);
                ds.writeBoolean(cloudX);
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
     * record shorter than slotMap or result. In that case those arrays may already be partly
     * overwritten. Returns true only after a complete read.
     */
    private final boolean loadRecord(int i) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JigsawRecord" + i, false);
            byte[] data = rs.getRecord(1);
            switch (i) {
            case 0:
                for (int j = 0; j < slotMap.length; j++) {
                    slotMap[j] = data[j];
                }
                break;
            case 1:
                for (int j = 0; j < result.length; j++) {
                    result[j] = data[j];
                }
                break;
            case 2:
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(is);
                score = ds.readInt();
                // Stored as ints but narrowed back to byte, so only values in -128..127 come back
                // unchanged.
                unlockedLevel = (byte) ds.readInt();
                battleState = (byte) ds.readInt();
                gameOver = ds.readBoolean();
                cloudX = ds.readBoolean();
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
        // spriteGroups[3] is loaded on first need and kept after that.
        if (spriteGroups[3] == null) {                             
            loadImages(3);                                                               
        }
        
    }
    private void ensureBoardImagesResetTick() {
        if (spriteGroups[3] == null) {                             
            loadImages(3);                                                               
        }
        
        actionCounter2 = 0;                                                              
    }

    /**
     * With showAbout false, the left soft key (-6), the centre key (-5) and key 5 (53) set
     * showAbout, and the right soft key (-7) calls stopGame. With showAbout true, any call stops
     * music, pushes 22 and calls loadNetImages.
     */
    private void handleKeyInput() {
        if (!showAbout) {
            
        
        switch (keyCode) {
            case -7:                                                                
                stopGame();                                                             
                showAbout = false; 
                break;
            case -6:                                                                
            case -5:
            case 53:
                showAbout = true;  
                break;
        }
        return;
        }
        
            stopMusic();                                                                   
            pushByte((byte) 22);                                                             
            loadNetImages();                                                            
    }

    // A level has two unlock conditions; -1 marks a condition that is not used
    private boolean isPieceAllowed(int firstCondition, int secondCondition) {
        boolean firstMet, secondMet;  
        // levelConditions is read as rows of eight shorts. The row is slotResource[selectedLevel
        // >> 1] and the column is the condition index, e.g. row 2 and firstCondition 1 give index
        // 17. Both levels of a pair, such as 4 and 5, share one row.
        if (cardLevel[selectedLevel >> 1] == -1 || levelConditions[(slotResource[selectedLevel >> 1] << 3) + firstCondition] == -1) {
            firstMet = true;
        } else if (playerLevel < levelConditions[(slotResource[selectedLevel >> 1]  << 3) + firstCondition]) {
            firstMet = true;
        } else {
            firstMet = false;
        }
        if (hpCap[selectedLevel >> 1] != -1 && levelConditions[(slotResource[selectedLevel >> 1]  << 3) + secondCondition] != -1) {
            // hpCond picks the comparison: 0 needs health at least the limit, any other value
            // needs bossHp at most the limit.
            if (hpCond[selectedLevel >> 1]  == 0) {
                secondMet = health >= levelConditions[(slotResource[selectedLevel >> 1]  << 3) + secondCondition];
            } else {
                secondMet = bossHp <= levelConditions[(slotResource[selectedLevel >> 1]  << 3) + secondCondition];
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
        // Ids outside 0..20 are ignored, so result must hold at least 21 entries.
        if (id < 0 || id > 20) {                                                 
            return;                                                                 
        }
        // Values in result: 0 not earned, 2 earned but pending, 1 confirmed by unlockPending. Once
        // an entry is 1 or 2 it is never re-evaluated here, so it cannot be lost.
        if (result[id ] == 1 || result[id ] == 2) {                                
            return;                                                                  
        }
        switch (id) {
            case 0:                                                            
                if (winStreak > 0) {                                                    
                    result[id ] = 2;                                               
                }
                break;
            case 1:                                                             
                if (winStreak >= 3) {                                                   
                    result[id ] = 2;                                               
                }
                break;
            case 2:                                                              
                if (winStreak >= 10) {                                                  
                    result[id ] = 2;                                               
                }
                break;
            case 3:                                                              
                if (cloudX) {                                                        
                    result[id ] = 2;                                               
                }
                break;
            case 4:                                                             
                if (score > 5000) {                                                    
                    result[id ] = 2;                                               
                }
                break;
            case 5:                                                            
                if (isSlotsFull()) {                                                   
                    result[id ] = 2;                                               
                }
                break;
            case 6:                                                                 
                if (frameType == 1 && fullScreen == 3) {                         
                    result[id ] = 2;                                               
                }
                break;
            case 7:                                                                 
                if (frameType == 1 && fullScreen == 2) {                         
                    result[id ] = 2;                                               
                }
                break;
            case 8:                                                                 
                if (frameType == 1 && fullScreen == 1) {                         
                    result[id ] = 2;                                               
                }
                break;
            case 9:                                                                 
                if (frameType == 1 && fullScreen == 0) {                         
                    result[id ] = 2;                                               
                }
                break;
            case 10:                                                            
                if (comboCount >= 5) {                                             
                    result[id ] = 2;                                               
                }
                break;
            case 11:                                                                
                if (frameType == 0 && fullScreen == 3) {                          
                    result[id ] = 2;                                               
                }
                break;
            case 12:                                                                
                if (frameType == 0 && fullScreen == 2) {                          
                    result[id ] = 2;                                               
                }
                break;
            case 13:                                                                
                if (frameType == 0 && fullScreen == 1) {                          
                    result[id ] = 2;                                               
                }
                break;
            case 14:                                                                
                if (frameType == 0 && fullScreen == 0) {                          
                    result[id ] = 2;                                               
                }
                break;
            case 15:                                                           
                if (levelUnlocked) {                                                      
                    result[id ] = 2;                                               
                }
                break;
            case 16:                                                            
                if (level >= 10) {                                                   
                    result[id ] = 2;                                               
                }
                break;
            // Entries 17 and 18 go straight to 1 and skip the pending state 2, so unlockPending
            // never touches them.
            case 17:                                                             
                if (bottomY >= 1) {                                              
                    result[id ] = 1;                                               
                }
                break;
            case 18:                                                               
                if (bottomY >= 5) {                                               
                    result[id ] = 1;                                               
                }
                break;
            case 19:                                                                
                if (winStreak > 0 && Tile_gid_count <= 50) {              
                    result[id ] = 2;                                               
                }
                break;
            case 20:                                                             
                if (bonusActive) {                                                   
                    result[id ] = 2;                                               
                }
                break;
            default:
                break;
        }
    }
    /**
     * Promotes every pending entry (2) to confirmed (1); entries at 0 or 1 stay as they are.
     */
    private void unlockPending() {
        for (int i = 0; i < result.length; i++) {
            if (result[i] == 2) {
                result[i] = 1;
            }
        }
    }
    private void clearAchievements() {
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;                                                              
        }
    }
    
    /**
     * Besides the lazy load, puts the score screen back on its first entry with the list at the
     * top.
     */
    private void resetEventState() {
        if (spriteGroups[3] == null) {                             
            loadImages(3);                                                               
        }
        

        lastFrame2 = 0;                                                              
        actionCounter2 = 0;                                                              
    }
    private void drawScoreScreen() {
        drawBackdrop();                                                             
        
        drawPanelFrame(10, 30, 220, panelHeight + 40);
        
        drawCornerBox(20 , 40, 200, TEXT_SPACING2 * 5 + 20);
        drawCornerBox(20 , menuBottom - 10, 200, gridBase + 20);
        
        graphics.setColor(0xF8F800);                
        graphics.setFont(font);                                                         
        // Five entries are listed, starting at actionCounter2. lastFrame2 is the absolute selected
        // entry, so the highlight falls on row lastFrame2 - actionCounter2 and is not drawn when
        // that is outside 0..4.
        for (int i = 0; i < 5; i++) {
            if (lastFrame2  - actionCounter2 == i) {                                     
                graphics.setColor(0xC29143);          
                graphics.fillRect( 30,  50 + (lastFrame2 - actionCounter2) * TEXT_SPACING2 - 3  , 180, FONT_HEIGHT + 6);        
                drawArrowRight(120 - (FONT_HEIGHT << 1) - 11,  50 + (lastFrame2 - actionCounter2) * TEXT_SPACING2 - 3  + ((FONT_HEIGHT + 6) >> 1) - 4,  0);
                drawArrowLeft(120 + (FONT_HEIGHT << 1) + 5,  50 + (lastFrame2 - actionCounter2) * TEXT_SPACING2 - 3  + ((FONT_HEIGHT + 6) >> 1) - 4, 0);
               graphics.setColor(0xF8F800); 

            }
           
                // An entry at 0 in result is not earned yet and shows the shared string 112
                // instead of its name.
                if (result[i + actionCounter2 ] == 0) {                                  
                    graphics.drawString(loadStringArray[112], 120, 50 + i * TEXT_SPACING2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // The shift binds looser than the addition, so this is 70 + ((i +
                    // actionCounter2) << 1). Entry names sit at even indices from 70, e.g. entry 3
                    // uses string 76, and its description at line 547 uses 77.
                    graphics.drawString(loadStringArray[70 + (i + actionCounter2 << 1)], 120, 50 + i * TEXT_SPACING2, Graphics.TOP | Graphics.HCENTER);
                }
           
        }
        // Width is estimated as character count times the width of one full-width glyph, so Latin
        // text is overestimated. Text under 180 pixels goes on one centred line; anything wider is
        // wrapped into the 180-wide box.
        if (loadStringArray[71 +  (lastFrame2 << 1)].length() * FONT_GETWEITH < 180) {
            graphics.drawString(loadStringArray[71 + (lastFrame2 << 1)], 120, menuBottom + (gridBase >> 1) - (FONT_HEIGHT >> 1), Graphics.TOP | Graphics.HCENTER);
            
        } else {
            drawWrappedText(loadStringArray[71 + (lastFrame2 << 1)], 0, 30, menuBottom, 180, gridBase);
           
        }
        
        if (actionCounter2  > 0) {                                                      
            drawArrowUp(204, 52, 0);                                          
        }
        // 21 matches the ids 0 to 20 accepted by updateAchievement. The down arrow shows until the
        // last five entries are on screen, i.e. while actionCounter2 < 16.
        if (actionCounter2  + 5 < 21) {                                 
            drawArrowDown(204, 50 + TEXT_SPACING2 * 5 - 8, 0);             
        }

       
        
        drawHeaderImage(0);
        drawChoices(-1, 1);                                                       
      
    }
    /**
     * Does nothing unless isGame is set; m must index musics (0..7). curMIDI changes even if
     * playback then fails, and preMusicIndex keeps the index it replaced. The current player is
     * stopped first, so only one Player is held at a time.
     */
    private final void playSound(int m, int loopCount) {
        if (!isGame) {
            return;
        }
        preMusicIndex = curMIDI;
        curMIDI = m;

        try {
            stopMusic();
            if (musics[m].endsWith(".mid")) {
                musicStream = getClass().getResourceAsStream(musics[m]);                    
                musicPlay = Manager.createPlayer(musicStream, "audio/midi");             
            } else {
                musicStream = getClass().getResourceAsStream(musics[m]);                    
                musicPlay = Manager.createPlayer(musicStream, "audio/x-wav");          
            }
            musicPlay.realize();                                                             
            Thread.sleep(100);
            musicPlay.prefetch();                                                         
            try {
                // A failure here is ignored so playback still starts; in MMAPI a count of 1 plays
                // once and -1 loops without end.
                musicPlay.setLoopCount(loopCount);
            } catch (Exception e1) {
            }
            musicPlay.start();                                                          
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each step is guarded on its own, so a failure in stop still lets deallocate and close run.
     * The fields are nulled afterwards, so a second call does nothing.
     */
    private final void stopMusic() {                                           
        try {
            if (musicPlay != null) {
                try {
                    if (musicPlay.getState() == Player.STARTED) {
                        try {
                            musicPlay.stop();
                        } catch (Exception e1) {
                        }
                    }
                } catch (Exception e1) {
                }
                try {
                    musicPlay.deallocate();
                } catch (Exception e1) {
                }
                try {
                    musicPlay.close();
                } catch (Exception e1) {
                }
                try {
                    musicStream.close();
                } catch (Exception e1) {
                }
                musicPlay = null;
                musicStream = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void drawBackdrop() {
        
        drawBackground(0);
        PuzzleCanvas g = this;
        // State 20 skips the spriteGroups[3] image. States 10 and 16 draw it at the left edge from
        // y 30; every other state centres it on the 240x320 screen.
        if (state != 20) {
            if (g.state == 10 || g.state == 16) {
                g.graphics.drawImage(g.spriteGroups[3][0], 0, 30, Graphics.TOP | Graphics.LEFT);
               
             } else {
                 g.graphics.drawImage(g.spriteGroups[3][0], 120, 160, Graphics.VCENTER  | Graphics.HCENTER);
             }        
        }      
        // Layers are drawn back to front, so this order decides what overlaps what.
        drawGroundLayer(0, -10);                                                        
        drawHillLayer(-30, 0);                                                           

        drawCloudLayer(0, -5);                                                         

        drawEdgeTrees(-20);                                                           

        drawGroundStrip();                                                        
   
        drawFence();                                                        
        
        drawSparkles(0 ,0);                                                        
    }

    private void drawGroundLayer(int offX, int offY) {                      
        int width = spriteGroups[1][1].getWidth();                               
        int height = spriteGroups[1][1].getHeight();                               
        // Precedence gives ((240 / width) >> 1) + 1 pairs, each a plain copy plus a copy through
        // drawRotatedImage. For width 50 that is 4 >> 1 = 2, plus 1, so 3 pairs cover 300 pixels
        // across the 240. The image width must not be zero.
        int imgCount = (240 / width >> 1) + 1;                          
        for (int i = 0; i < imgCount; i++) {                                       
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(spriteGroups[1][1], (i << 1) * width , 320 - height + offY, 20);
            drawRotatedImage(spriteGroups[1][1], ((i << 1) + 1) * width, 320 - height  + offY, 1);
        }
    }
 

    private void drawCloudLayer(int offX, int offY) {                            
        int width = spriteGroups[1][1].getWidth();                               
        int imgCount = (240 / width >> 1) + 1;                         
        for (int i = 0; i < imgCount; i++) {                                      
            drawRotatedImage(spriteGroups[1][1], (i << 1) * width  + offX, 0 + offY, 3);
            drawRotatedImage(spriteGroups[1][1], ((i << 1) + 1) * width + offX, 0 + offY, 2);
        }
    }

    private void drawHillLayer(int offX, int offY) {                              
        int width = spriteGroups[1][0].getWidth();                                 
        int height = spriteGroups[1][0].getHeight();                                
        int imgCount = (240 / width >> 1) + 1;                        
        for (int i = 0; i < imgCount; i++) {                                    
            graphics.drawImage(spriteGroups[1][0], (i << 1) * width + offX, 320 - height + offY, 20);
            drawRotatedImage(spriteGroups[1][0], ((i << 1) + 1) * width + offX, 320 - height + offY, 1);
        }
    }

    private void drawEdgeTrees(int offY) {                                           
        int width = spriteGroups[1][0].getWidth();                                
  
        drawRotatedImage(spriteGroups[1][0], 240 - width, -20, 2);
        drawRotatedImage(spriteGroups[1][0], 0, -20, 3);
    }
   
    private void drawGroundStrip() {                                      
        int grassWidth = spriteGroups[1][2].getWidth();                            
        int grassHeight = spriteGroups[1][2].getHeight();                           
        // One extra tile lets the last partial tile reach the right edge. Bricks start 10 pixels
        // further left, e.g. width 32 gives 8 tiles spanning -10 to 246.
        int grassCount = 240 / grassWidth + 1;                        
        for (int i = 0; i < grassCount; i++) {
            graphics.drawImage(spriteGroups[1][2], i * grassWidth, 320 - grassHeight, 20);
        }
        int brickWidth = spriteGroups[1][3].getWidth();                            
        int brickHeight = spriteGroups[1][3].getHeight();                           
        int brickCount = 240 / brickWidth + 1;                         
        for (int i = 0; i < brickCount; i++) {
            graphics.drawImage(spriteGroups[1][3], i * brickWidth - 10, 320 - brickHeight, 20);
        }
    }

    private void drawFence() {                                               
        int fenceHeight = spriteGroups[1][4].getHeight();                          
        // Three copies 80 apart from x 50, then four copies 60 apart from x 20, all resting on the
        // bottom edge.
        int step = 240 / 3;                                            
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(spriteGroups[1][4], i * step + 50, 320 - fenceHeight, 20);
        }
        fenceHeight = spriteGroups[1][5].getHeight();                             
        step = 240 / 4;                                                 
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(spriteGroups[1][5], i * step + 20, 320 - fenceHeight, 20);
        }
    }

    
    // Each sparkle occasionally jumps to another position and shows one of four frames of the strip
    private void drawSparkles(int offX, int offY) {                             
        // spriteGroups[1][6] is read as a horizontal strip of four equal frames, so one frame is a
        // quarter of its width.
        int listImgWidth = spriteGroups[1][6].getWidth() >> 2;                      
        int listImgHeight = spriteGroups[1][6].getHeight();                         
        // level3MapIndex picks one of six positions in level4VertexX, stored as x,y pairs, so
        // level4VertexX needs at least 12 entries. level3ProcessMaxIndex must be as long as
        // level3MapIndex.
        for (int i = 0; i < level3MapIndex.length; i++) {                          
            if (randomInt(40) == 0) {                                             
                level3MapIndex[i] = (byte) randomInt(6);                 
            }
        }
        for (int j = 0; j < level3MapIndex.length; j++) {                         
            if (randomInt(10) == 0) {                                             
                level3ProcessMaxIndex[j] = (byte) randomInt(4);                
            }
            // Clipping to one frame and shifting the strip left by frame times frame width shows
            // only the chosen frame, e.g. frame 2 of a 64-wide strip is drawn at x - 32.
            graphics.setClip(
                    level4VertexX[level3MapIndex[j] << 1],                    
                    level4VertexX[(level3MapIndex[j] << 1) + 1],              
                    listImgWidth, listImgHeight
            );
            graphics.drawImage(spriteGroups[1][6],             
                    level4VertexX[level3MapIndex[j] << 1] - level3ProcessMaxIndex[j] * listImgWidth,      
                    level4VertexX[(level3MapIndex[j] << 1) + 1], 
                    Graphics.TOP | Graphics.LEFT
            );
        }                                                     
        // Restores the full-screen clip so later drawing is not confined to the last sparkle.
        graphics.setClip(0, 0, 240, 320);          
    }

}
