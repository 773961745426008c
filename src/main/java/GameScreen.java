/*
 * Runs the whole game on one full-screen canvas. run repaints at most once every 50 ms, and each
 * paint call advances the state machine in gameState by one frame, drawing straight to the screen.
 * setState switches states and does each state's entry work. Long loads are split into one step
 * per frame through stateTimer: loadStep at startup, initLevel for each stage. Key events set bits
 * in rawKeys, key() turns them into held bits (preKeys) and new presses (keys), and the consume
 * helpers act on a press and clear all keys. During play, level data feeds a pool of 25 sprites,
 * the camera follows focus, scrollMap keeps a double-buffered background in step with it, and
 * progress persists in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
    
    /***************************************/
    /**************游戏状态变量**************/
    /***************************************/
    /**是否有保存进度**/
    public static boolean savedGameFound = false;
    /**
     * Row of Sprite.HEALTH_TABLE used for maximum health; loadProgress keeps it between 0 and 2,
     * and saveProgress stores it in byte 1 of the record.
     */
    public static byte difficulty = 0;
    /**
     * The 30-byte save record shared by loadProgress and saveProgress; saveProgress replaces it
     * with a new array and sets it to null when done.
     */
    private static byte[] buffer = new byte[30];
    /**已开启的关卡**/
    private static byte[] levelUnlocked = {1, 0, 0, 0, 0, 0, 0};
    /**开始游戏时间**/
    private static long levelStartTime;
    /**
     * Set to 1 at each level start and to -1 only in section 1 of stage 5.
     */
    public static byte direction = 1;
    /**各关最高分**/
    private static int[] scores = {1000, 1000, 1000, 1000, 1000, 1000, 1000};
    /**
     * Final score of the level just cleared, computed on entry to state 4 and shown on the
     * completion screen.
     */
    public static int nowScore = 0;
    /**
     * Running score across levels; resetGame and entry to level select set it to 0, and drawStatus
     * grants extra lives from it.
     */
    public static int score = 0;
    /**游戏按键**/
    public static int keys = 0;
    /**
     * Key bits held during the previous frame; key() compares the next raw bits with it to find
     * new presses.
     */
    public static int preKeys = 0;
    /**游戏状态标志**/
    public static int gameState = -1;
    /**
     * Frames since the last setState; load steps, wipes, scrolling text and key delays all count
     * against it.
     */
    public static int stateTimer = 0;
    /**
     * Lives left; play switches to the game-over state once it drops below 0.
     */
    public static int life = 0;
    /**
     * Multiplier of 10000 for the next extra-life threshold, so the first extra life comes above
     * 10000 points and the next above 20000.
     */
    private static int extraLifeScoreAnchor = 1;
    /**
     * When set during play, the HUD is hidden after 50 frames and a prompt waits for OK to finish
     * the level.
     */
    public static boolean awaitingContinue = false;
    /**
     * Set once stage 1's closing wipe has started, so it is not restarted and stateTimer keeps
     * counting the bar width.
     */
    public static boolean closingWipe = false;
    /**当前画布**/
    public static Graphics screenGraphics;
    /**
     * Nokia DirectGraphics view of screenGraphics, valid only while paint runs.
     */
    public static DirectGraphics directGraphics;
    
    /*********************************************/
    /*********画布变量*************/
    public static GameScreen instance;
    /**图片资源区**/
    private static Image image;
    /**
     * Second tile sheet of the stage; drawTile picks it for codes with bit 64, and stage 3 also
     * builds its backdrop from it.
     */
    private static Image image2;
    /**
     * Sprite whose health bar drawStatus shows at the bottom; dropped when its health reaches 0
     * and at step 17 of a level load.
     */
    public static Sprite lastHitEnemy = null;
    /**
     * While set, updateSprites leaves the camera alone, and the help screen returns to play
     * instead of the main menu.
     */
    public static boolean pauseMenuOpen = false;
    /**声音播放相关**/
    public static boolean EnableSound = true;
    /**精灵**/
    public static Sprite[] aSprite;
    /**
     * Holds the same 25 sprites as aSprite, copied in by updateSprites each frame and reordered by
     * prevY for drawing.
     */
    public static Sprite[] drawPool;
    /**
     * Zero-based stage, 0 to 6, used to index levelImages, scores and levelUnlocked and to name
     * the level file.
     */
    public static int stage = -1;
    
    /**画布相关**/
    public static int levelWidth;
    /**
     * Vertical walking limits, reset for each stage by initCamera.
     */
    public static int maxWalkY = 208;
    public static int minWalkY = 144;
    /**镜头位置**/
    public static int cameraX;
    /**
     * Camera vertical offset; updateCamera always ends by setting it to 0.
     */
    public static int cameraY;
    /**
     * Sprite the camera follows; with none set, updateCamera aims at x 0.
     */
    public static Sprite focus;
    /**
     * maxX is the level width less one screen; minX starts at 0 in initCamera and updateCamera
     * only raises it, so the camera cannot scroll back past it.
     */
    public static int maxX = 0, minX = 0;
    /**中文字体**/
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    /**
     * Shared image slots: slot 0 and slots 11 to 16 are loaded once at startup, while slots 1 to
     * 10 and 17 belong to the current level and are dropped by clearLevel.
     */
    public static Image[] aImage = new Image[18];
    
    private static Image imgHstatus;
    private static Image imgHball;
    private static Image menuImage;
    
    /**
     * Tile source rectangles from the level file, each as x, y, width, height in the sheet;
     * drawTile indexes it with the low 6 bits of a tile code.
     */
    private static short[][] map;
    private static Random random = new Random();
    
    /**
     * Text shown on the error screen after paint catches an Error.
     */
    private static String error;
    
    /**游戏屏幕宽和高**/
    private static int GameWidth = 176;
    private static int GameHeight = 208;
    /**秘技：长按9键的帧数**/
    private static int skipHoldCount = 0;
    
    /**秘技按键序列**/
    private static final int[] CHEAT_KEYS = {16, 256, 4, 4096};

    /**
     * Set once the full CHEAT_KEYS sequence is entered on the main menu; nothing in this class
     * clears it.
     */
    private static boolean cheatEnabled = false;
    /**秘技按键序列进度**/
    private static int cheatProgress;
    /**
     * Set once the level's scroll buffers exist, so initCamera creates them only once per level;
     * clearLevel resets it.
     */
    private static boolean isInitLevel = false;
    /**
     * Width of the scroll buffers, 176; scrollMap uses it as the right edge of the visible tile
     * window.
     */
    private static int bufferWidth;
    /**
     * Background that scrollMap composes and copies to the screen each frame.
     */
    private static Image backImage;
    /**
     * Copy of the last backImage that scrollMap shifts from; in stage 3 it instead holds the 352
     * by 288 mirrored backdrop built in paint.
     */
    private static Image backImage2;
    private static Graphics backGraphics;
    private static Graphics backGraphics2;
    /**
     * Widest tile of the stage; scrollMap also draws tiles whose left edge lies up to this far
     * left of the window, so partly visible tiles are not missed.
     */
    private static byte tileWidth = 0;
    /**
     * Number of entity records in mapData; resetSprites rereads it from the first two bytes of
     * mapData.
     */
    private static int entityCount;
    /**
     * For each entity record, the aSprite index that currently shows it, or -1 when none does.
     */
    private static int[] spriteSlots;
    /**
     * Tiles placed in the level, each as tile code, world x and screen y.
     */
    private static short[][] placedTiles;
    /**
     * Start offset of each entity record inside mapData.
     */
    private static int[] mapDataIndex;
    /**
     * Entity records of the level; sprites read their state from here when spawned and write it
     * back when released.
     */
    private static byte[] mapData;
    private static Sprite menuSprite;
    /**
     * Lines split out of cachedText by drawChars, with lineCount of them valid; at most 50 fit.
     */
    private static String[] textLines = new String[50];
    private static String cachedText = "";
    private static Image titleimg;
    private static int lineCount = 0;
    /**
     * Cursor of the level-select list, 0 to 6; setState resets it to 0.
     */
    private static int menuIndex;
    /**
     * Bits of keys held right now, set in keyPressed and cleared in keyReleased; paint turns them
     * into keys and preKeys.
     */
    private static int rawKeys = 0;
    /**关卡对话**/
    private static final String[][] dialogs = {
        {"到底是谁出卖了陈警&官，快说！&", "不，我不会说的，&你杀了我吧。&"},
        {"上呀，&兄弟们，打死他。&"},
        {"原来你就是那个叛徒&", "是的，我希望重获新&生，你愿意给我这个&机会吗？", "对不起，我是警察"},
        {"还有一个人知道你的&身份，如果你还想当&警察，除非让他去证&明。", "他在哪？&"},
        {"原来你就是那个在背&后操纵的黑社会老大", "嘿嘿，&如果你想恢复身份，&你就来试试吧。&"}};
    /**
     * Forces scrollMap to redraw every visible tile instead of shifting the buffer.
     */
    private static boolean mustFlushBackgroundBuffer = true;
    /**
     * Camera x before this frame's update.
     */
    private static int prevCameraX = 0;
    private static int scrollDelta = 0;
    /**
     * Screen the camera may not scroll past until canAdvance agrees; each screen is 176 pixels
     * wide.
     */
    private static byte screenIndex = 0;
    /**
     * Request to move to the next section of stage 5; paint handles it and clears it.
     */
    public static boolean sectionChange = false;
    private static byte section = 0;
    /**
     * One-based index into dialogs, 0 when no dialog shows; while it is non-zero, play is frozen.
     */
    public static byte dialogIndex = 0;
    public static int dialogLine = 0;
    /**
     * Resource indexes of the two tile sheets for each stage, loaded into image and image2; -1
     * means the stage has no sheet in that position.
     */
    private static final byte[][] levelImages = {{18, 19}, {20, -1}, {21, 22}, {24, 23}, {25, -1}, {26, 27}, {28, -1}};
    public static int soundCount;
    public static Sound music;

    /**
     * Registers the single instance and starts in state 51, whose entry loads the title image.
     */
    public GameScreen() {
        //设置游戏画面宽和高
        GameWidth = 176;
        GameHeight = 208;
        instance = this;
        setState((byte) 51);
    }
    
    /**游戏主循环**/
    public final void run() {
        long time;
        // The loop runs until gameState becomes 3, then stops music and ends the MIDlet.
        while (gameState != 3) {
            // Each frame lasts at least 50 ms: serviceRepaints makes paint run now, and the busy
            // wait pads out the rest.
            time = System.currentTimeMillis() + 50;
            repaint();
            serviceRepaints();
            Thread.yield();
            while (time > System.currentTimeMillis());
        }
        stopMusic();
        GameMIDlet.instance.destroyApp(true);
    }

    /**
     * One frame per call. stateTimer is incremented first, so the first frame after setState sees
     * 1, or 2 after setState(2), which starts it at 1. Static helpers draw through screenGraphics,
     * which is set for this call and cleared at its end.
     */
    public final void paint(Graphics g) {
        try {
            stateTimer++;
            // key must run before any state reads keys, since it computes this frame's new presses
            // from rawKeys.
            key(rawKeys);
            screenGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            switch (gameState) {
                case 0: {
                    //主菜单，同时检测秘技按键序列
                    if ((keys & CHEAT_KEYS[cheatProgress]) != 0) {
                        cheatProgress++;
                        if (cheatProgress >= 4) {
                            cheatProgress = 0;
                            cheatEnabled = true;
                        }
                    } else if (keys != 0) {
                        cheatProgress = 0;
                    }
                    clearScreen(g);
                    
                    g.drawImage(menuImage, 0, 0, 0);
                    // updateEffects ticks menuSprite and draws it with drawMenu over the menu
                    // image.
                    updateEffects();
                    break;
                }

                case 1: {
                    //加载关卡
                    initLevel();
                    clearScreen(g);
                    g.setColor(0xff);
                    g.setFont(font);
                    g.drawString("加载中...", 38, 178, 0);
                    g.setColor(0xffffff);
                    g.drawRect(38, 197, 100, 3);
                    g.fillRect(38, 197, stateTimer == 17 ? 100 : stateTimer * 6, 3);
                    if (stateTimer == 17) {
                        pauseMenuOpen = false;
                        setState((byte) 2);
                        levelStartTime = System.currentTimeMillis();
                    }
                    break;
                }

                case 2: {
                    //秘技：长按9键跳关，*键回满血
                    if (cheatEnabled) {
                        // preKeys holds keys still down, so holding 9 for more than 6 frames skips
                        // the level; any frame without it resets the count.
                        if ((preKeys & 0x1000) != 0) {
                            ++skipHoldCount;
                        } else {
                            skipHoldCount = 0;
                        }
                        if (skipHoldCount > 6) {
                            /***************通过关卡*************/
                            setState((byte) 4);
                            break;
                        }
                        if ((keys & 0x400) != 0) {
                            Sprite.player.health = Sprite.HEALTH_TABLE[difficulty][0];
                        }
                        // While cheats are on, the player's health is set back to the maximum for
                        // the difficulty every frame.
                        if (Sprite.player != null) {
                            Sprite.player.health = Sprite.HEALTH_TABLE[difficulty][0];
                        }
                    }
                    //关卡对话
                    if (dialogIndex != 0) {
                        // The box opens 5 pixels a frame for 9 frames, then stays 55 high. Even
                        // lines are drawn in blue and odd ones in white, and each OK press moves
                        // to the next line.
                        if (stateTimer < 10) {
                            g.setClip(5, 27, 166, stateTimer * 5);
                            g.setColor(0);
                            g.drawRect(5, 27, 166, stateTimer * 5);
                            g.setColor(0xA9, 0x94, 0x31);
                            g.fillRect(5, 27, 166, stateTimer * 5);
                        } else {
                            g.setClip(5, 27, 166, 55);
                            g.setColor(0);
                            g.drawRect(5, 27, 166, 55);
                            g.setColor(0xA9, 0x94, 0x31);
                            g.fillRect(5, 27, 166, 55);
                            if (dialogLine < dialogs[dialogIndex - 1].length) {
                                if (dialogLine % 2 == 0) {
                                    drawChars(dialogs[dialogIndex - 1][dialogLine], 35, 40, screenGraphics, 2, 0, 0x80, 0xff, 10, 100, false, true);
                                } else {
                                    drawChars(dialogs[dialogIndex - 1][dialogLine], 35, 40, screenGraphics, 2, 0xff, 0xff, 0xff, 10, 100, false, true);
                                }
                                if (consumeOk()) {
                                    dialogLine++;
                                }
                            } else {
                                dialogIndex = 0;
                                dialogLine = 0;
                            }
                        }
                        // The break skips the update, scrolling and sprite drawing, so play stays
                        // frozen until the last line is dismissed.
                        break;
                    }
                    // scrollDelta is the camera movement made by this frame's update.
                    // scrollMap uses it to shift the background buffer.
                    prevCameraX = cameraX;
                    // Sprites and the camera update only while Sprite.paused is clear; the
                    // background and sprites are still drawn.
                    if (!Sprite.paused) {
                        updateSprites();
                    }
                    scrollDelta = cameraX - prevCameraX;
                    if (stage == 3) {
                        // Stage 3 does not use scrollMap. Its backdrop buffer is built once, with
                        // each 80-row band of image2 drawn normally in the left half and mirrored
                        // in the right half, plus a last band of 48 rows.
                        if (backImage2 == null) {
                            backImage2 = Image.createImage(352, 288);
                            backGraphics2 = backImage2.getGraphics();
                            for (int i = 0; i < 3; i++) {
                                backGraphics2.setClip(0, 80 * i, 176, 80);
                                backGraphics2.drawImage(image2, 0, 80 * i, 20);
                                backGraphics2.setClip(176, 80 * i, 176, 80);
                                DirectUtils.getDirectGraphics(backGraphics2).drawImage(image2, 176, 80 * i, 20, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            backGraphics2.setClip(0, 240, 176, 48);
                            backGraphics2.drawImage(image2, 0, 240, 20);
                            backGraphics2.setClip(176, 240, 176, 48);
                            DirectUtils.getDirectGraphics(backGraphics2).drawImage(image2, 176, 240, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        g.setClip(0, 0, 176, 208);
                        // The vertical offset is -(80 - (4*stateTimer) % 80), cycling from -80 to
                        // -4 in steps of 4. At stateTimer 5 it is -60.
                        g.drawImage(backImage2, -cameraX, -(80 - 4 * stateTimer % 80), 20);
                        // The foreground sheet fills the screen from y 40. The part left of 176 -
                        // cameraX shows image normally and the rest shows it mirrored. With
                        // cameraX 100, x 0 to 75 is normal and x 76 to 175 mirrored.
                        if (cameraX == 0) {
                            g.setClip(0, 40, 176 - cameraX, 168);
                            g.drawImage(image, -cameraX, 40, 20);
                        } else if (cameraX >= 176) {
                            
                        } else {
                            g.setClip(0, 40, 176 - cameraX, 168);
                            g.drawImage(image, -cameraX, 40, 20);
                        }
                        if (cameraX > 0) {
                            g.setClip(176 - cameraX, 40, cameraX, 168);
                            directGraphics.drawImage(image, 176 - cameraX, 40, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    } else {
                        g.setClip(0, 0, GameWidth, GameHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, GameWidth, GameHeight);
                        //第6关切换场景
                        if (stage == 5 && sectionChange) {
                            mustFlushBackgroundBuffer = true;
                            Sprite.hintShown = false;
                            ++section;
                            if (section == 1) {
                                direction = -1;
                            } else {
                                direction = 1;
                            }
                            sectionChange = false;
                            if (section == 1) {
                                Sprite.player.posX = 354816;
                                cameraX = 1308;
                                Sprite.player.setFacing(true);
                            } else if (section == 2) {
                                Sprite.player.posX = 366080;
                                cameraX = 1408;
                                Sprite.player.setFacing(false);
                            }
                        } else {
                            scrollMap();
                        }
                    }
                    drawSprites();
                    // A life count below 0 ends play with the game-over state before any HUD or
                    // level-end check runs.
                    if (life < 0) {
                        setState((byte) 5);
                        return;
                    }
                    // Stage 1 ends on screen 8 once no enemy is ahead. stateTimer is reset and
                    // black bars close in from both edges.
                    if ((stage == 1) && (screenIndex == 8) && (!closingWipe) && (noEnemiesAhead())) {
                        stateTimer = 0;
                        closingWipe = true;
                    }
                    if ((stage == 1) && (screenIndex == 8) && (closingWipe)) {                        
                        if (wipeEdges(stateTimer)) {
                            setState((byte) 4);
                            return;
                        }
                        // paint also increments stateTimer, so the bars grow 2 pixels a frame and
                        // wipeEdges finishes after about 45 frames.
                        stateTimer ++;
                        return;
                    }
                    // Stages 2 and 3 end as soon as no enemy is right of minX. Stage 5 also needs
                    // section 2 and the player past pixel 1936, since posX keeps 8 fraction bits,
                    // as the shift in updateCamera shows.
                    if (((stage == 2) || (stage == 3) || ((stage == 5) && (section == 2) && (Sprite.player.posX > 495616))) && noEnemiesAhead()) {
                        setState((byte) 4);
                        return;
                    }
                    // For the first 50 frames the HUD is still drawn; after that the prompt
                    // replaces it until OK is pressed.
                    if (awaitingContinue) {
                        if (stateTimer > 50) {
                            if (consumeOk()) {
                                setState((byte) 4);
                                return;
                            }
                            drawChars("按5键继续", 88, 60, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                            return;
                        }
                    }
                    //显示状态
                    drawStatus(g);
                    updateEffects();
                    break;
                }

                case 4: {
                    //任务完成！！！
                    clearScreen(g);
                    // OK counts only after 20 frames on this screen, then leads to the next stage
                    // or to the ending.
                    if (stateTimer > 20) {
                        if (consumeOk()) {
                            nextLevel();
                            return;
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                    // The score is drawn only when stateTimer is a multiple of 5, so it flashes.
                    if (stateTimer % 5 == 0) {
                        g.setColor(0xff0000);
                        g.setFont(font);
                        g.drawString("得分：" + nowScore, 88, 20, 17);
                    }
                    g.setColor(0xff, 0, 0);
                    g.setFont(largeFont);
                    g.drawString("任务完成", 88, 50, 17);
                    g.setFont(font);
                    g.setColor(255);
                    g.drawString("按5键继续", 88, 190, 17);
                    Sprite.player.draw(-80, -150);
                    break;
                    
                }

                case 5: {
                    //游戏结束
                    clearScreen(g);
                    if (stateTimer > 20) {
                        if (consumeOk()) {
                            setState((byte) 0);
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xff, 0, 0);
                    g.setFont(largeFont);
                    drawChars("国家和人民不会因&为你死而痛心，因&为你没能证明你是&个警察", 10, 35, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                    g.setFont(font);
                    g.setColor(255);
                    g.drawString("按5键返回主菜单", 88, 190, 17);
                    Sprite.player.draw(-80, -150);
                    break;
                }

                case 6: {
                    //加载游戏
                    if (stateTimer == 1) {
                        g.drawImage(titleimg, 0, 0, 20);
                    }
                    loadStep();
                    g.setColor(0);
                    g.drawRect(38, 197, 100, 3);
                    g.fillRect(38, 197, stateTimer == 23 ? 100 : stateTimer * 4, 3);
                    if (stateTimer == 23) {
                        System.gc();
                        setState((byte) 0);
                    }
                    break;
                }

                // The menu key returns to play when pauseMenuOpen is set, otherwise to the main
                // menu.
                case 7: {
                    // menuIndex is 0 here, because setState reset it and this state never moves
                    // it.
                    if (consumeMenu()) {
                        if (menuIndex == 0) {
                            if (pauseMenuOpen) {
                                setState((byte) 2);
                            } else {
                                setState((byte) 0);
                            }
                        }
                    } else {
                        clearScreen(g);
                        
                        drawChars("操作帮助", 10, 15, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                        drawChars("2/4/6/8或导航键移动&5键普通攻击/拾道具&0键损血技,1/3键跳踢&行走或跑动的同时按5键&冲击,#键丢炸弹&每关仅限使用3次&菜单操作：&左软键确定,右软键返回&游戏操作：&右软键调出菜单", 10, 30, g, 0, 255, 255, 255, 0, GameHeight, false, false);
                    }
                    break;
                }

                case 8: {
                    clearScreen(g);
                    drawChars("关于", 10, 15, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                    // The version line is read from the MIDlet-Version application property.
                    drawChars("K版无间道之警匪对决&V" + GameMIDlet.instance.getAppProperty("MIDlet-Version") + "&&示范游戏工作室发行&网址:www.publisher.example&电话：000-00000000&Email:help@publisher.example", 0, 50, g, 0, 255, 255, 255, 0, GameHeight, false, false);
                    if (consumeMenu()) {
                        setState((byte) 0);
                    }
                    break;
                }

                case 9: {
                    
                    clearScreen(g);
                    drawChars("选择关卡", 10, 35, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                    // The selected stage is drawn in white and the others in grey.
                    for (int i = 0; i < 7; i++) {
                        if (i == menuIndex) {
                            drawChars("第" + (i + 1) + "关", 70, 60 + 20 * i, g, 0, 0xff, 0xff, 0xff, 0, GameHeight, false, true);
                            g.setColor(0xffffff);
                        } else {
                            drawChars("第" + (i + 1) + "关", 70, 60 + 20 * i, g, 0, 100, 100, 100, 0, GameHeight, false, true);
                        }
                    }
                    // Bit 4 (2 or up) and bit 8 (8 or down) move the cursor, wrapping between 0
                    // and 6.
                    if ((keys & 4) != 0) {
                        clearKeys();
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 6;
                        }
                    }
                    if ((keys & 8) != 0) {
                        clearKeys();
                        menuIndex++;
                        if (menuIndex == 7) {
                            menuIndex = 0;
                        }
                    }
                    if (consumeMenu()) {
                        setState((byte) 0);
                    }
                    // OK starts only an unlocked stage; choosing a locked one does nothing.
                    if (consumeOk()) {
                        if (levelUnlocked[menuIndex] == 1) {
                            stage = menuIndex;
                            setState((byte) 1);
                        }
                    }
                    break;
                }

                case 10: {
                    clearScreen(g);
                    if (consumeMenu()) {
                        setState((byte) 0);
                    } else {
                        drawChars("最高分", 10, 35, g, 2, 255, 255, 255, 0, GameHeight, false, true);
                        for (int i = 0; i < 7; i++) {
                            g.setColor(0xffffff);
                            drawChars("第" + (i + 1) + "关  " + scores[i], 50, 60 + 20 * i, g, 0, 255, 255, 255, 0, GameHeight, false, true);
                        }
                    }
                    break;
                }

                case 11: {
                    clearScreen(g);
                    // The story rises one pixel per frame from the bottom. Its 7 lines end once
                    // 327 - stateTimer drops below 23, at frame 305, and OK skips it after 10
                    // frames.
                    boolean flag1 = drawScrollingText(g, "10年了，当初为&了自己做警察的念&头来到黑社会做卧&底，如今陈警官也&被人害死了，我只&能靠自己来完成他&的遗愿。", stateTimer);
                    if ((stateTimer > 10 && consumeOk()) || flag1) {
                        setState((byte) 1);
                    }
                    break;
                }

                case 51: {
                    // The title shows for 5 frames, or until OK, before startup loading begins.
                    if (!consumeOk() && stateTimer <= 5) {
                        g.drawImage(titleimg, 0, 0, 20);
                    } else {
                        setState((byte) 6);
                    }
                    break;
                }

                case 99: {
                    clearScreen(g);
                    g.setClip(0, 0, GameWidth, GameHeight);
                    g.setColor(0xff0000);
                    g.setFont(font);
                    g.drawString("系统错误:", 20, 20, 0);
                    g.drawString("总内存：" + Runtime.getRuntime().totalMemory(), 20, 50, 0);
                    g.drawString("剩余内存：" + Runtime.getRuntime().freeMemory(), 20, 80, 0);
                    g.drawString("错误标识：" + error, 20, 100, 0);
                    // Any new key after 100 frames returns to the main menu.
                    if (keys != 0 && stateTimer > 100) {
                        setState((byte) 0);
                    }
                    break;
                }

                case 100: {
                    clearScreen(g);
                    // The ending scrolls like the intro; its 4 lines end once 276 - stateTimer
                    // drops below 23, at frame 254.
                    boolean flag1 = drawScrollingText(g, "陈警官，你可以安&心的去了，我已经&重新成为一名警察&了。", stateTimer);
                    if ((stateTimer > 10 && consumeOk()) || flag1) {
                        setState((byte) 0);
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            screenGraphics = null;
            directGraphics = null;
            return;
        } catch (Exception ex) {
            // An Exception abandons the rest of the frame and leaves screenGraphics set. An Error,
            // such as OutOfMemoryError, switches to the error screen instead.
            ex.printStackTrace();
            return;
        } catch (Error err) {
            error = "内存不足";
            setState((byte) 99);
            return;
        }
    }

    /**
     * Fills black bars of the given width at both screen edges. It returns true instead once the
     * width passes 89, because two 89-pixel bars already cover the 176-pixel screen.
     */
    private static final boolean wipeEdges(int width) {
        if (width > 89) {
            return true;
        }
        screenGraphics.setClip(0, 0, width, GameHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, width, GameHeight);
        screenGraphics.setClip(176 - width, 0, width, GameHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(176 - width, 0, width, GameHeight);
        return false;
    }

    /**
     * Record 1 of TM-SHADES is 30 bytes. Byte 0 has bit n set when stage n is unlocked, byte 1 is
     * difficulty, and bytes 2 to 29 hold the seven best scores as little-endian ints. Returns false
     * when nothing is stored or reading fails.
     */
    private static final boolean loadProgress() {
        boolean loaded = false;
        try {
            RecordStore record;
            record = RecordStore.openRecordStore("TM-SHADES", true);
            // An empty store means there is no saved game.
            if (record.getNumRecords() == 0) {
                record.closeRecordStore();
                return false;
            }
            // The record is read into the shared 30-byte buffer, so a longer record throws and is
            // reported as not loaded.
            record.getRecord(1, buffer, 0);
            if (buffer == null || buffer.length != 30) {
                record.closeRecordStore();
                return false;
            }
            // Bits here can only unlock stages; stage 0 stays unlocked from the field's starting
            // value.
            byte flag2 = buffer[0];
            if ((flag2 & 1) != 0) {
                levelUnlocked[0] = 1;
            }
            if ((flag2 & 2) != 0) {
                levelUnlocked[1] = 1;
            }
            if ((flag2 & 4) != 0) {
                levelUnlocked[2] = 1;
            }
            if ((flag2 & 8) != 0) {
                levelUnlocked[3] = 1;
            }
            if ((flag2 & 0x10) != 0) {
                levelUnlocked[4] = 1;
            }
            if ((flag2 & 0x20) != 0) {
                levelUnlocked[5] = 1;
            }
            if ((flag2 & 0x40) != 0) {
                levelUnlocked[6] = 1;
            }
            // difficulty is a table row; stored values above 2 fall back to 0.
            difficulty = buffer[1] > 2 ? (byte) 0 : buffer[1];
            // Each best score is four little-endian bytes, starting at offset 2; see readInt.
            for (int i = 0; i < scores.length; i++) {
                scores[i] = readInt(buffer, 2 + i * 4);
            }
            record.closeRecordStore();
            loaded = true;
        } catch (Exception ex) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Writes the same 30-byte layout loadProgress reads: the unlock bit mask, the difficulty, then
     * the seven scores low byte first. Example: a score of 1000 becomes bytes E8 03 00 00. Any
     * failure is ignored, and the game goes on without saving.
     */
    private static final void saveProgress() {
        RecordStore svaeGame;
        try {
            buffer = new byte[30];
            byte flag6;
            flag6 = 0;
            if (levelUnlocked[0] == 1) {
                flag6 = 1;
            }
            if (levelUnlocked[1] == 1) {
                flag6 |= 2;
            }
            if (levelUnlocked[2] == 1) {
                flag6 |= 4;
            }
            if (levelUnlocked[3] == 1) {
                flag6 |= 8;
            }
            if (levelUnlocked[4] == 1) {
                flag6 |= 0x10;
            }
            if (levelUnlocked[5] == 1) {
                flag6 |= 0x20;
            }
            if (levelUnlocked[6] == 1) {
                flag6 |= 0x40;
            }
            buffer[0] = flag6;
            buffer[1] = difficulty;
            for (int i = 0; i < 7; i++) {
                buffer[5 + i * 4] = (byte) (scores[i] >> 24 & 0xff);
                buffer[4 + i * 4] = (byte) (scores[i] >> 16 & 0xff);
                buffer[3 + i * 4] = (byte) (scores[i] >> 8 & 0xff);
                buffer[2 + i * 4] = (byte) (scores[i] & 0xff);
            }
            svaeGame = RecordStore.openRecordStore("TM-SHADES", true);
            // The first save adds record 1; later saves overwrite it.
            if (svaeGame.getNumRecords() == 0) {
                svaeGame.addRecord(buffer, 0, buffer.length);
            } else {
                svaeGame.setRecord(1, buffer, 0, buffer.length);
            }
            svaeGame.closeRecordStore();
            buffer = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * keys gets the bits that are held now but were not held last frame. Example: with preKeys
     * 0x20 and eventKey 0x21, keys is 0x01, so a key held down counts as one press.
     */
    private static final void key(int eventKey) {
        keys = ~preKeys & eventKey;
        preKeys = eventKey;
    }

    /**
     * rawKeys is cleared too, so a key still held is not seen again until it is pressed anew, and
     * later checks in the same frame see no keys.
     */
    public static final void clearKeys() {
        keys = 0;
        preKeys = 0;
        rawKeys = 0;
    }

    /**
     * Maps key codes to the bits used by keys. Digit keys arrive as their character codes, 48 for
     * 0 up to 57 for 9, and the navigation codes -1 to -4 share bits with 2, 8, 4 and 6. Each bit
     * stays set until keyReleased clears it.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -11: {
                rawKeys |= 16384;
                break;
            }

            //软键
            case -7: {
                // -7 sets 0x800 and -11 sets 0x4000, the two bits consumeMenu accepts; -6 sets
                // 0x2000, which consumeOk accepts along with 5.
                rawKeys |= 2048;
                break;
            }

            case -6: {
                rawKeys |= 8192;
                break;
            }

            //确定键
            case -5: {
                // -5 and the 5 key set the same bit 32, so either one acts as OK.
                rawKeys |= 32;
                break;
            }

            //导航键与数字键
            case -4:
            case 54: {
                rawKeys |= 2;
                break;
            }

            case -3:
            case 52: {
                rawKeys |= 1;
                break;
            }

            case -2:
            case 56: {
                rawKeys |= 8;
                break;
            }

            case -1:
            case 50: {
                rawKeys |= 4;
                break;
            }

            case 35: {
                rawKeys |= 128;
                break;
            }

            case 42: {
                rawKeys |= 1024;
                break;
            }

            case 48: {
                rawKeys |= 256;
                break;
            }

            case 49: {
                rawKeys |= 16;
                break;
            }

            case 51: {
                rawKeys |= 512;
                break;
            }

            case 53: {
                rawKeys |= 32;
                break;
            }

            case 55: {
                rawKeys |= 64;
                break;
            }

            case 57: {
                rawKeys |= 4096;
                break;
            }

            default: {
                break;
            }

        }
    }

    /**
     * Clears the bit keyPressed set for the same code; each mask is that bit's complement, so -33
     * clears 32.
     */
    public final void keyReleased(int keyEvent) {
        switch (keyEvent) {
            case -11: {
                rawKeys &= -16385;
                break;
            }

            case -7: {
                rawKeys &= -2049;
                break;
            }

            case -6: {
                rawKeys &= -8193;
                break;
            }

            case -5: {
                rawKeys &= -33;
                break;
            }

            case -4:
            case 54: {
                rawKeys &= -3;
                break;
            }

            case -3:
            case 52: {
                rawKeys &= -2;
                break;
            }

            case -2:
            case 56: {
                rawKeys &= -9;
                break;
            }

            case -1:
            case 50: {
                rawKeys &= -5;
                break;
            }

            case 35: {
                rawKeys &= -129;
                break;
            }

            case 42: {
                rawKeys &= -1025;
                break;
            }

            case 48: {
                rawKeys &= -257;
                break;
            }

            case 49: {
                rawKeys &= -17;
                break;
            }

            case 51: {
                rawKeys &= -513;
                break;
            }

            case 53: {
                rawKeys &= -33;
                break;
            }

            case 55: {
                rawKeys &= -65;
                break;
            }

            case 57: {
                rawKeys &= -4097;
                break;
            }

            default: {
                break;
            }

        }
    }

    /**
     * True for a new press of 1 (bit 0x10) or 3 (bit 0x200); it clears all keys.
     */
    public static final boolean consumeCancel() {
        if ((keys & 0x10) != 0 || (keys & 0x200) != 0) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Starts a new run at stage 0 with one life and no score; it does not change the state.
     */
    public static void resetGame() {
        stage = 0;
        life = 1;
        extraLifeScoreAnchor = 1;
        score = 0;
    }

    /**
     * After stage 6 the ending state follows; otherwise the next stage loads.
     */
    private final void nextLevel() {
        if (stage == 6) {
            setState((byte) 100);
        } else {
            stage++;
            setState((byte) 1);
        }
    }

    /*****************************************/
    /***************关于关卡的方法**************/
    /*****************************************/
    private static void initLevel() {
        // One step per frame, with stateTimer running 1 to 17. Steps 3 and 4 load the two
        // levelImages entries, skipping -1. Steps 5 to 15 load only the slots each stage uses.
        switch (stateTimer) {
            case 1: {
                // Step 1 resets per-level state and drops the menu image to free memory before the
                // level data loads.
                section = 0;
                direction = 1;
                Sprite.bombs = 3;
                nowScore = 0;
                menuImage = null;
                System.gc();
                mustFlushBackgroundBuffer = true;
                screenIndex = 0;
                awaitingContinue = false;
                closingWipe = false;
                dialogIndex = 0;
                dialogLine = 0;
                break;
            }

            case 2: {
                loadLevel();
                break;
            }
            case 3: {
                // stateTimer - 3 is 0 here and 1 in step 4, which picks the stage's first or
                // second sheet.
                if (levelImages[stage][stateTimer - 3] != -1) {
                    image = loadImage(levelImages[stage][0]);
                }
                break;
            }

            case 4: {
                if (levelImages[stage][stateTimer - 3] != -1) {
                    image2 = loadImage(levelImages[stage][1]);
                }
                break;
            }

            case 5: {
                if (stage == 0 || stage == 1) {
                    loadImageInto(1, 1);
                }
                break;
            }

            case 6: {
                if (stage == 0 || stage == 1 || stage == 2 || stage == 3) {
                    loadImageInto(2, 2);
                }
                break;
            }

            case 7: {
                if (stage == 1 || stage == 2 || stage == 3 || stage == 4 || stage == 5 || stage == 6) {
                    loadImageInto(3, 3);
                }
                break;
            }

            case 8: {
                if (stage == 3 || stage == 4 || stage == 5 || stage == 6) {
                    loadImageInto(4, 4);
                }
                break;
            }

            case 9: {
                if (stage == 0 || stage == 2 || stage == 5) {
                    loadImageInto(5, 5);
                }
                break;
            }

            case 10: {
                if (stage == 4) {
                    loadImageInto(6, 6);
                }
                break;
            }

            case 11: {
                if (stage == 6) {
                    loadImageInto(7, 7);
                }
                break;
            }

            case 12: {
                if (stage == 0) {
                    loadImageInto(8, 8);
                }
                break;
            }

            case 13: {
                if (stage == 0 || stage == 1) {
                    loadImageInto(9, 9);
                }
                break;
            }

            case 14: {
                if (stage == 0 || stage == 1) {
                    loadImageInto(10, 10);
                }
                break;
            }

            case 15: {
                if (stage == 3 || stage == 4 || stage == 5 || stage == 6) {
                    loadImageInto(17, 17);
                }
                break;
            }

            case 16: {
                initCamera();
                break;
            }

            case 17: {
                lastHitEnemy = null;
                focus = null;
                break;
            }

            default: {
                break;
            }

        }
    }

    /**
     * Drops all level data and level image slots so the GC can reclaim them before the next load;
     * slot 0 and slots 11 to 16, loaded at startup, are kept.
     */
    private static final void clearLevel() {
        map = null;
        placedTiles = null;
        mapData = null;
        mapDataIndex = null;
        spriteSlots = null;
        isInitLevel = false;
        backImage = null;
        image = null;
        image2 = null;
        backImage2 = null;
        backGraphics = null;
        backGraphics2 = null;
        for (int i = 0; i < 18; i++) {
            // The condition matches slots 1 to 10 and 17, the ones initLevel fills.
            if (i == 17 || i > 0 && i < 11) {
                aImage[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Every change resets stateTimer and menuIndex and runs that state's entry work, then a GC.
     */
    public static void setState(byte state) {
        gameState = state;
        stateTimer = 0;
        menuIndex = 0;
        switch (gameState) {
            case 0: {
                clearLevel();
                // The menu sprite is made once, with type 16, and kept across menu visits.
                if (menuSprite == null) {
                    menuSprite = new Sprite();
                    menuSprite.setType(16);
                }
                if (menuImage == null) {
                    try {
                        menuImage = loadImage(30);
                    } catch (Exception e) {
                    }
                }
                
                break;
            }

            case 2: {
                stateTimer = 1;
                break;
            }

            case 4: {
                clearLevel();
                // Running score, plus 100 per point of remaining health, minus 20 per second spent
                // in the level. Example: score 5000, health 80 and 120 seconds give 5000 + 8000 -
                // 2400 = 10600, and the best score is replaced only when this is higher.
                nowScore = score + Sprite.player.health * 100 - (int) (20L * (System.currentTimeMillis() - levelStartTime) / 1000L);
                if (scores[stage] < nowScore) {
                    scores[stage] = nowScore;
                }
                // Clearing a stage unlocks the next one and saves at once.
                if (stage < 6) {
                    levelUnlocked[stage + 1] = 1;
                }
                saveProgress();
                Sprite.player.posX = 0;
                Sprite.player.posY = 0;
                Sprite.player.setAnimation(7 + stage, false);
                break;
            }

            case 5: {
                Sprite.player.posX = 0;
                Sprite.player.posY = 0;
                Sprite.player.setAnimation(10, false);
                
                clearLevel();
                break;
            }

            case 9: {
                // Entering level select starts a fresh run with one life and no score.
                life = 1;
                score = 0;
                break;
            }

            case 51: {
                try {
                    //图片：游戏封面
                    titleimg = loadImage(31);
                } catch (Exception ex) {
                }
                break;
            }

            default: {
                break;
            }
        }
        System.gc();
    }

    private static final void clearScreen(Graphics g) {
        g.setClip(0, 0, GameWidth, GameHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameWidth, GameHeight);
    }

    /**
     * True for a new press of 5, -5 or the -6 soft key; clearing all keys means the same press
     * cannot be used twice.
     */
    public static final boolean consumeOk() {
        if ((keys & 0x20) != 0 || (keys & 0x2000) != 0) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Wraps value + floor into 0 to ceiling - 1. Example: value -1, ceiling 7 and floor 0 give 6,
     * and value 7 gives 0. Values below -(floor + ceiling) still come out negative.
     */
    public static final int wrapIndex(int value, int ceiling, int floor) {
        return (value + floor + ceiling) % ceiling;
    }

    /**
     * Returns a value from minimum to maximum inclusive; randomRange(3, 5) takes |nextInt()| mod 3
     * and adds 3.
     */
    public static final int randomRange(int minimum, int maximum) {
        return Math.abs(random.nextInt()) % (maximum - minimum + 1) + minimum;
    }

    /*****************************************/
    /***************状态栏方法***************/
    /*****************************************/
    private static void drawStatus(Graphics g) {
        if (Sprite.player == null) {
            return;
        }
        // An extra life is given each time score passes the next multiple of 10000, with a
        // floating message.
        if (score > extraLifeScoreAnchor * 10000) {
            life++;
            extraLifeScoreAnchor++;
            Sprite.drawFloatText("获得新的生命力！", 20, 50, 30);
        }

        g.setClip(0, 0, 176, 208);
        g.drawImage(imgHstatus, 5, 5, 0);
        drawHealthBar(g, Sprite.player, 33, 18);

        //生命数
        g.setClip(58, 1, 10, 20);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("" + life, 58, 1, 0);
        //显示积分
        g.setClip(95, 1, 50, 20);
        g.setColor(0xffff00);
        g.setFont(font);
        g.drawString("" + score, 95, 1, 0);
        // imgHball is shown through small clips, so only part of it appears; toggleRight and
        // toggleLeft show another part at x 150.
        g.setClip(143, 5, 30, 20);
        g.drawImage(imgHball, 100, 5, 20);
        if (Sprite.toggleRight) {
            g.setClip(150, 6, 14, 18);
            g.drawImage(imgHball, 150, 5, 20);
        } else if (Sprite.toggleLeft) {
            g.setClip(150, 6, 12, 18);
            g.drawImage(imgHball, 135, 5, 20);
        }

        // The bottom bar shows lastHitEnemy's health, and it is dropped once that reaches 0.
        if (lastHitEnemy == null) {
            return;
        }
        if (lastHitEnemy.health > 0) {
            drawHealthBar(g, lastHitEnemy, 71, 198);
        } else {
            lastHitEnemy = null;
        }
    }

    /**
     * The 100-pixel bar shows health in bands of 100, each band in its own colour; above 200 only
     * the part inside the current band is filled. The lost part, HEALTH_TABLE[difficulty][type]
     * minus health, is drawn from the right. With maximum 100 and health 70, the bar is yellow
     * with 30 red pixels at the right.
     */
    private static final void drawHealthBar(Graphics gg, Sprite s, int startX, int startY) {
        gg.setClip(startX, startY, 100, 5);
        int i = s.health;
        // Example: health 150 fills the whole bar in yellow-green, and health 250 fills 50 pixels
        // in green.
        if (i <= 100) {
            gg.setColor(0xff, 0xf4, 0x00);
            gg.fillRect(startX, startY, 100, 5);
        } else if (i > 100 && i <= 200) {
            gg.setColor(0xba, 0xd7, 0x33);
            gg.fillRect(startX, startY, 100, 5);
        } else if (i > 200 && i <= 300) {
            gg.setColor(0x1b, 0xe6, 0x05);

            gg.fillRect(startX, startY, i - 200, 5);
        } else if (i > 300 && i <= 400) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX, startY, i - 300, 5);
        } else if (i > 400 && i <= 500) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 400, 5);
        } else if (i > 500 && i <= 600) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 500, 5);
        } else if (i > 600 && i <= 700) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 600, 5);
        } else if (i > 700 && i <= 800) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 700, 5);
        } else if (i > 800 && i <= 900) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 800, 5);
        } else if (i > 900 && i <= 1000) {
            gg.setColor(0xff, 0xff, 0xff);
            gg.fillRect(startX, startY, i - 900, 5);
        }
        //已损失的血量
        i = Sprite.HEALTH_TABLE[difficulty][s.type] - s.health;
        if (i <= 100) {
            gg.setColor(0xff, 0x00, 0x00);
            gg.fillRect(startX + (100 - i), startY, i, 5);
        } else if (i > 100 && i <= 200) {
            gg.setColor(0xff, 0xf4, 0x00);
            gg.fillRect(startX + (200 - i), startY, i - 100, 5);
        } else if (i > 200 && i <= 300) {
            gg.setColor(0xba, 0xd7, 0x33);
            gg.fillRect(startX + (300 - i), startY, i - 200, 5);
        } else if (i > 300 && i <= 400) {
            gg.setColor(0x1b, 0xe6, 0x05);
            gg.fillRect(startX + (400 - i), startY, i - 300, 5);
        } else if (i > 400 && i <= 500) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (500 - i), startY, i - 400, 5);
        } else if (i > 500 && i <= 600) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (600 - i), startY, i - 500, 5);
        } else if (i > 600 && i <= 700) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (700 - i), startY, i - 600, 5);
        } else if (i > 700 && i <= 800) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (800 - i), startY, i - 700, 5);
        } else if (i > 800 && i <= 900) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (900 - i), startY, i - 800, 5);
        } else if (i > 900 && i <= 1000) {
            gg.setColor(0x05, 0xa4, 0xe6);
            gg.fillRect(startX + (1000 - i), startY, i - 900, 5);
        }
    }

    /**
     * True for a new press of the -7 or -11 key codes (bits 0x800 and 0x4000).
     */
    private static boolean consumeMenu() {
        if ((keys & 0x800) != 0 || (keys & 0x4000) != 0) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Accepts left (4 or its navigation code, bit 1) and also up (2, bit 4).
     */
    public static final boolean consumeLeft() {
        if ((keys & 1) != 0 || (keys & 4) != 0) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Accepts right (6 or its navigation code, bit 2) and also down (8, bit 8).
     */
    public static final boolean consumeRight() {
        if ((keys & 2) != 0 || (keys & 8) != 0) {
            clearKeys();
            return true;
        }
        return false;
    }

    private static void updateEffects() {
        if (menuSprite != null) {
            menuSprite.tick();
            menuSprite.drawMenu();
        }
    }

    /**
     * Draws s centred with its top line at 208 - i, so the text rises one pixel for each step of
     * i; true once the last line has scrolled above the top.
     */
    private static boolean drawScrollingText(Graphics g, String s, int i) {
        return drawChars(s, 5, 208 - i, g, 2, 255, 255, 255, 0, 208, false, false);
    }

    /**按'&'分行绘制文字，最后一行移出顶部时返回true**/
    public static final boolean drawChars(String s, int startX, int startY, Graphics g, int anchor, int red, int gre, int blu, int clipY1, int clipY2, boolean alone, boolean dPosX) {
        int j;
        int i;
        i = 0;
        j = 0;
        int k2 = startX;
        int Y = startY;
        // The split is cached and redone only when s differs from the last string, so alternating
        // strings are split again on each call. A trailing '&' adds no empty line: "A&B&" gives
        // two lines.
        if (!cachedText.equals(s)) {
            cachedText = s;
            lineCount = 0;
            while (true) {
                if (j < s.length() && s.charAt(j) != '&') {
                    j++;
                    continue;
                }
                textLines[lineCount++] = s.substring(i, j);
                j++;
                i = j;
                if (j >= s.length()) {
                    break;
                }
            }
        }
        for (int k = 0; k < lineCount; k++) {
            if (alone) {
                char ac[] = textLines[k].toCharArray();
                if (anchor == 2) {
                    k2 = (176 - 6 * ac.length) / 2;
                } else if (anchor == 1) {
                    k2 = startX - ac.length * 6;
                }
                for (int l = 0; l < ac.length; l++) {
                    setTileClip(k2, Y, g);
                    k2 += 6;
                }

            } else {
                try {
                    // The clip limits text to rows clipY1 to clipY2 across the full width.
                    g.setClip(0, clipY1, 176, clipY2 - clipY1);
                    g.setFont(font);
                    g.setColor(red, gre, blu);
                    // Anchor 2 centres at x 88 and ignores startX, anchor 1 right-aligns at
                    // startX, and any other value left-aligns. Centred lines with dPosX get an
                    // outline through drawOutlinedText.
                    if (anchor == 2) {
                        if (dPosX) {
                            drawOutlinedText(screenGraphics, red, gre, blu, textLines[k], 1, 41, 190, 88, Y, 17, font);
                        } else {
                            g.drawString(textLines[k], 88, Y, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (anchor == 1) {
                        g.drawString(textLines[k], startX, Y, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.drawString(textLines[k], startX, Y, Graphics.LEFT | Graphics.TOP);
                    }
                } catch (Exception ex) {
                }
            }
            k2 = startX;
            // Each line sits 17 pixels below the one before.
            Y += 17;
        }

        // Y now lies 17 pixels below the last line's top, so true means that top is above y 6.
        if (Y < 20 + 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clips g to a 5 by 7 cell at x, y.
     */
    private static final void setTileClip(int x, int y, Graphics g) {
        g.setClip(x, y, 5, 7);
    }

    /**绘制带描边的文字**/
    public static final void drawOutlinedText(Graphics g, int txtColor, int txtColorG, int txtColorB, String s, int outlineR, int outlineG, int outlineB, int x, int y, int style, Font font) {
        // The four one-pixel offset copies in the outline colour come first and the text colour
        // last, so the text sits on a border. It clips to the whole screen, dropping any clip the
        // caller set.
        g.setClip(0, 0, GameWidth, GameHeight);
        g.setFont(font);
        g.setColor(outlineR, outlineG, outlineB);
        g.drawString(s, x - 1, y, style);
        g.drawString(s, x + 1, y, style);
        g.drawString(s, x, y - 1, style);
        g.drawString(s, x, y + 1, style);
        g.setColor(txtColor, txtColorG, txtColorB);
        g.drawString(s, x, y, style);
    }


    /**********************************/
    /*************精灵设置**************/
    /**********************************/
    /**初始化精灵池**/
    private static void initSprites() {
        // The pool is fixed at 25 and each sprite starts reset. It must exist before any level
        // loads, because resetSprites touches every entry.
        aSprite = new Sprite[25];
        for (int j = 0; j < 25; j++) {
            aSprite[j] = new Sprite();
            aSprite[j].reset();
        }
        drawPool = new Sprite[25];
    }

    /**从精灵池取出一个精灵**/
    public static final Sprite acquireSprite(int index) {
        // Takes a free pool sprite, sets its type and spawns it, or returns null when all 25 are
        // in use. Unlike createSprite, it ties the sprite to no level record.
        int k = findFreeSprite();
        if (k >= 0) {
            Sprite sprite = aSprite[k];
            sprite.setType(index);
            sprite.spawn();
            return sprite;
        } else {
            return null;
        }
    }

    /**查找空闲精灵**/
    public static final int findFreeSprite() {
        // Claims the first removed sprite by clearing its flag, so the caller owns it at once;
        // returns -1 when none is free.
        for (int j = 0; j < 25; j++) {
            Sprite sprite = aSprite[j];
            if (sprite.removed) {
                sprite.removed = false;
                return j;
            }
        }
        return -1;
    }

    /**排序并绘制精灵**/
    private static final void drawSprites() {
        // Sorting by prevY draws sprites higher on the screen first, so lower ones overlap them;
        // while paused, the last order is kept.
        if (!Sprite.paused) {
            qSort(0, drawPool.length - 1);
        }
        for (int i = 0; i < 25; i++) {
            Sprite s = drawPool[i];
            if (!s.removed) {
                s.draw(cameraX, cameraY);
            }
        }
    }

    /**
     * Quicksort of drawPool by prevY with the last element as pivot. i stops at the first entry
     * not below the pivot and j at the last entry not above it, and at the end the pivot is
     * swapped into place at i.
     */
    private static final void qSort(int left, int right) {
        if (right <= left) {
            return;
        }
        int i = left - 1;
        int j = right;
        Sprite s1;
        while (true) {
            int v = drawPool[right].prevY;
            while (drawPool[++i].prevY < v) {
            }
            // j != left keeps j from passing the start of the range; i needs no such bound because
            // the pivot itself stops it.
            while (v < drawPool[--j].prevY && j != left) {
            }
            if (i >= j) {
                break;
            }
            s1 = drawPool[i];
            drawPool[i] = drawPool[j];
            drawPool[j] = s1;
        }
        s1 = drawPool[i];
        drawPool[i] = drawPool[right];
        drawPool[right] = s1;
        qSort(left, i - 1);
        qSort(i + 1, right);
    }

    /**
     * Decides from an entity record whether it should be spawned. The byte at offset 4 must have
     * bit 8, and bit 4 spawns it at once. Otherwise its box must overlap the 176 by 208 view, with
     * left at offset 10, top at 12, right at 14 and bottom at 16, each a big-endian short.
     */
    private static final boolean isOnScreen(int i) {
        if ((mapData[i + 4] & 8) != 0) {
            if ((mapData[i + 4] & 2) != 1) {
                if (0 != (mapData[i + 4] & 4)) {
                    return true;
                }
                int bottom = readUnsignedShort(mapData, i + 16);
                int right = readUnsignedShort(mapData, i + 14);
                // 第6关第二段只判断水平范围
                if (stage == 5 && section == 1) {
                    int left = readUnsignedShort(mapData, i + 10);
                    // Here the whole horizontal span must lie inside the view: with cameraX 800, a
                    // record from 820 to 900 qualifies and one from 780 does not.
                    if (cameraX <= left && cameraX + 176 >= right) {
                        return true;
                    }
                } else {
                    if (cameraX <= right && cameraY <= bottom) {
                        int top = readUnsignedShort(mapData, i + 12);
                        int left = readUnsignedShort(mapData, i + 10);
                        if (cameraX + 176 >= left && cameraY + 208 >= top) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /*****************************************/
    /***************主游戏方法***************/
    /*****************************************/
    /**加载精灵和动画数据**/
    private int loadSpriteData() {
        // Reads sprite definitions from /t.p, then from /a.p a type count byte followed, for each
        // type, by its type byte and its animations.
        try {
            Sprite.loadSprites(new DataInputStream(this.getClass().getResourceAsStream("/t.p")));
            //动画
            DataInputStream datainputstream = new DataInputStream(this.getClass().getResourceAsStream("/a.p"));
            byte typeCount = datainputstream.readByte();
            Sprite.initAnimationTables(typeCount);
            for (int i = 0; i < typeCount; i++) {
                byte type = datainputstream.readByte();
                Sprite.loadAnimations(datainputstream, type);
            }

            datainputstream.close();
            return 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    /**************************************/
    /*************初始化声音****************/
    /**************************************/
    private static void loadSounds() {
        SoundManager.loadPlayers();
    }

    /**
     * Returns the sprite currently showing entity record i, or null for a negative index or a
     * record with no live sprite.
     */
    public static final Sprite spriteAt(int i) {
        if (i < 0 || spriteSlots[i] < 0) {
            return null;
        }
        return aSprite[spriteSlots[i]];
    }

    /**
     * Big-endian unsigned 16-bit read; adding 256 undoes Java's signed bytes. Example: bytes 01 F4
     * give 256 - 12 + 256 = 500.
     */
    public static final int readUnsignedShort(byte abyte0[], int i) {
        int j = abyte0[i++];
        if (j < 0) {
            j += 256;
        }
        j = (j << 8) + abyte0[i];
        if (abyte0[i] < 0) {
            j += 256;
        }
        return j;
    }

    /**
     * Little-endian read used for saved scores, built from the highest byte down. Example: E8 03
     * 00 00 gives 3 * 256 - 24 + 256 = 1000.
     */
    private static final int readInt(byte byte0[], int i) {
        int j = 0;
        for (int k = 3; k >= 0; k--) {
            j = (j << 8) + byte0[k + i];
            if (byte0[k + i] < 0) {
                j += 256;
            }
        }

        return j;
    }

    /**************************************/
    /*************播放声音********************/
    /**************************************/
    // 播放声音
    public static final void playSound(int playThisSoundIndex) {
        // Nothing plays while EnableSound is false; otherwise SoundManager plays the sound.
        if (!EnableSound) {
            return;
        }
        SoundManager.playSound(playThisSoundIndex);
    }

    private static void stopMusic() {
        try {
            // Stops music only when getState reports 0; any exception from the device is ignored.
            if (music != null && music.getState() == 0) {
                music.stop();
            }
        } catch (Exception e) {
        }
    }

    /*****************************************/
    /**********关于游戏资源加载的方法**********/
    /*****************************************/
    private static void loadLevel() {
        // Reads /l<stage>.p in order: a byte count of tile rectangles of four shorts each, a short
        // count of placed tiles (byte code, short x, short y), the entity count, the data length,
        // then the entity data bytes.
        try {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/l" + stage + ".p"));
            int i = datainputstream.readByte();
            map = new short[i][4];
            for (int tix = 0; tix < i; tix++) {
                map[tix][0] = datainputstream.readShort();
                map[tix][1] = datainputstream.readShort();
                map[tix][2] = datainputstream.readShort();
                map[tix][3] = datainputstream.readShort();
            }

            short tileCount = datainputstream.readShort();

            placedTiles = new short[tileCount][3];
            for (int tix = 0; tix < tileCount; tix++) {
                placedTiles[tix][0] = datainputstream.readByte();
                placedTiles[tix][1] = datainputstream.readShort();
                placedTiles[tix][2] = datainputstream.readShort();
            }

            entityCount = datainputstream.readShort();
            short dataLength = datainputstream.readShort();
            mapData = new byte[dataLength];
            datainputstream.readFully(mapData, 0, dataLength);
            mapDataIndex = new int[entityCount];
            // Records start at offset 2 and each begins with its own length, so a first record of
            // length 20 puts the second at offset 22.
            for (int tix = 2, tixc = 0; tixc < entityCount; tixc++) {
                mapDataIndex[tixc] = tix;
                tix += readUnsignedShort(mapData, tix);
            }

            // resetSprites clears the pool and rereads the entity count from the first two bytes
            // of mapData.
            resetSprites();
            datainputstream.close();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Startup load, one step per stateTimer value. Steps 16 to 21 fill image slots 11 to 16.
     */
    private final void loadStep() {
        switch (stateTimer) {

            case 1: {
                titleimg = null;
                // The pool is made first, before any level can load, because resetSprites resets
                // every pool entry.
                initSprites();
                break;
            }
            case 2: {
                loadSounds();
                break;
            }

            case 3: {
                savedGameFound = loadProgress();
                break;
            }

            case 4: {
                loadSpriteData();
                break;
            }

            case 5: {
                loadImageInto(0, 0);
                break;
            }

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            // Steps 6 to 15 and step 22 do no work and only advance the progress bar.
            case 15: {
                break;
            }

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                loadImageInto(stateTimer - 5, stateTimer - 5);
                break;
            }

            case 22: {
                break;
            }

            case 23: {
                //图片：状态栏
                imgHstatus = loadImage(29);
                imgHball = loadImage(32);
                break;
            }

            default: {
                break;
            }

        }
    }

    private static DataInputStream resourceStream;
    private static String openedResource;
    private static int resourceCount;
    private static int HeaderEndOffset;
    private static int[] resourceOffsets = new int[40];
    private static int[] resourceSizes = new int[40];

    /**打开资源包并跳到指定资源的位置**/
    private static void seekResource(int resourceIndex) {
        // Reopens /i.p from its start on each call and skips forward to the resource. The header
        // is one count byte, then one little-endian 4-byte offset per resource, so 33 resources
        // end it at 1 + 4 * 33 = 133, and offsets count from there.
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = new DataInputStream("".getClass().getResourceAsStream("/i.p"));
            int bytesToSkip = 0;

            // The header is parsed only on the first call, which leaves the stream at its end;
            // later calls skip it using HeaderEndOffset and the cached offsets, which hold at most
            // 40 entries.
            if (openedResource != "/i.p") {
                openedResource = "/i.p";
                resourceCount = resourceStream.read();
                HeaderEndOffset = 1 + (resourceCount << 2);

                for (int vari = 0; vari < resourceCount; ++vari) {
                    resourceOffsets[vari] = ((resourceStream.read() & 255) | (resourceStream.read() & 255) << 8 | ((resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24));
                    // Sizes are differences of neighbouring offsets, so the last resource gets
                    // none.
                    if (0 != vari) {
                        resourceSizes[vari - 1] = resourceOffsets[vari] - resourceOffsets[vari - 1];
                    }
                }
            } else {
                bytesToSkip = HeaderEndOffset;
            }

            bytesToSkip += resourceOffsets[resourceIndex];
            byte[] skipBuffer = new byte[1024];

            // Skipping reads 1024-byte chunks; for 133 + 5000 = 5133 bytes that is five chunks and
            // a last read of 13.
            while (bytesToSkip > 1024) {
                resourceStream.readFully(skipBuffer, 0, 1024);
                bytesToSkip -= 1024;
            }

            if (bytesToSkip > 0) {
                resourceStream.readFully(skipBuffer, 0, bytesToSkip);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scratch space for one image; each image's three parts together must fit in its 8000 bytes.
     */
    private static byte[] imageBuffer = new byte[8000];

    /**
     * Each image resource starts with three little-endian 16-bit lengths i, j and k. The i bytes
     * go to the buffer start, the j bytes after a gap of k, and the k bytes fill that gap, so the
     * image is rebuilt as first, third, then second part. A short read returns null.
     */
    private static Image loadImage(int resourceIndex) {
        try {
            seekResource(resourceIndex);
            
            int i = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            int j = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            int k = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            if (resourceStream.read(imageBuffer, 0, i) != i) {
                return null;
            }
            if (resourceStream.read(imageBuffer, i + k, j) != j) {
                return null;
            }
            if (resourceStream.read(imageBuffer, i, k) != k) {
                return null;
            }
            resourceStream.close();
            resourceStream = null;

            return Image.createImage(imageBuffer, 0, i + k + j);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same decoding as loadImage and stores the result in aImage[imageSlot]. The slot is
     * cleared first, so it stays null when a read comes up short.
     */
    private static void loadImageInto(int imageSlot, int resourceIndex) {
        try {
            if (aImage[imageSlot] != null) {
                aImage[imageSlot] = null;
            }
            seekResource(resourceIndex);

            int i = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            int j = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            int k = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;

            if (resourceStream.read(imageBuffer, 0, i) != i) {
                return;
            }

            if (resourceStream.read(imageBuffer, i + k, j) != j) {
                return;
            }

            if (resourceStream.read(imageBuffer, i, k) != k) {
                return;
            }

            //关闭数据流
            resourceStream.close();

            resourceStream = null;
            aImage[imageSlot] = Image.createImage(imageBuffer, 0, i + k + j);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**初始化关卡镜头参数**/
    private static final void initCamera() {
        // Runs at step 16 of a level load and resets the camera and minX.
        cameraX = 0;
        cameraY = 0;
        minX = 0;
        if (!isInitLevel) {
            isInitLevel = true;
            // Stage 3 draws its own backdrop in paint, so it gets no scroll buffers.
            if (stage != 3) {
                createScrollBuffers(176, 208);
            }
        }
        switch (stage) {
            case 0: {
                tileWidth = 48;
                levelWidth = 1872;
                minWalkY = 144;
                maxWalkY = 208;
                break;
            }
            case 1: {
                tileWidth = 48;
                levelWidth = 1728;
                minWalkY = 144;
                maxWalkY = 208;
                break;
            }

            case 2: {
                tileWidth = 88;
                levelWidth = 352;
                minWalkY = 160;
                maxWalkY = 208;
                break;
            }

            case 3: {
                tileWidth = 88;
                levelWidth = 352;
                minWalkY = 170;
                maxWalkY = 208;
                break;
            }

            case 4: {
                tileWidth = 88;
                levelWidth = 352;
                minWalkY = 150;
                maxWalkY = 208;
                break;
            }

            case 5: {
                tileWidth = 48;
                levelWidth = 2112;
                minWalkY = 144;
                maxWalkY = 208;
                break;
            }

            case 6: {
                tileWidth = 88;
                levelWidth = 352;
                minWalkY = 150;
                maxWalkY = 208;
                break;
            }

            default: {
                break;
            }
        }
        // Example: stage 0 is 1872 wide, so maxX is 1696.
        maxX = levelWidth - 176;
    }

    /**创建精灵**/
    private static Sprite createSprite(int i) {
        // Binds a free pool sprite to entity record i both ways, through slot and spriteSlots, and
        // loads its state from the record. It returns null when the pool is full, and
        // updateSprites tries the record again next frame.
        int j = findFreeSprite();
        if (j >= 0) {
            Sprite s = aSprite[j];
            s.slot = i;
            spriteSlots[i] = j;
            s.readFrom(mapData, mapDataIndex[i]);
            s.spawn();
            return s;
        } else {
            return null;
        }
    }

    /**
     * Unbinds the record and writes the sprite's state back into it, so the next spawn of that
     * record reads what writeTo stored.
     */
    public static final void releaseSprite(Sprite s) {
        spriteSlots[s.slot] = -1;
        s.writeTo(mapData, mapDataIndex[s.slot]);
    }

    private static final void resetSprites() {
        // Every pool sprite is reset, and every record starts with no sprite (-1).
        for (int j = 0; j < 25; j++) {
            aSprite[j].reset();
        }
        entityCount = readUnsignedShort(mapData, 0);
        spriteSlots = null;
        System.gc();
        spriteSlots = new int[entityCount];
        for (int k = 0; k < entityCount; k++) {
            spriteSlots[k] = -1;
        }
    }

    private static final void updateSprites() {
        // Spawns each record not yet shown that isOnScreen accepts, ticks every live sprite, and
        // copies the pool into drawPool for sorting.
        for (int i = 0; i < entityCount; i++) {
            if (spriteSlots[i] == -1 && isOnScreen(mapDataIndex[i])) {
                createSprite(i);
            }
        }
        for (int l = 0; l < 25; l++) {
            Sprite s2 = aSprite[l];
            if (!s2.removed) {
                s2.tick();
            }
            drawPool[l] = aSprite[l];
        }
        if (!pauseMenuOpen && life >= 0) {
            updateCamera();
        }
    }

    /******************************************/
    /********************绘图****************/
    /******************************************/
    private static final void drawTile(Graphics g, int code, int x, int y) {
        // A tile code holds the index in its low 6 bits, bit 64 for image2 and bit 128 for a
        // horizontal flip. A flipped tile's source x is mirrored: in a 200-wide sheet, a 48-wide
        // tile at x 40 is taken from x 112.
        int tile = code & 63;
        int transform = 0;
        if ((code & 128) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        Image img = (code & 64) == 0 ? image : image2;
        int srcX = map[tile][0];
        int srcY = map[tile][1];
        g.setClip(x, y, map[tile][2], map[tile][3]);
        if (transform == 0) {
            g.drawImage(img, x - srcX, y - srcY, 20);
        } else {
            int sheetWidth = img.getWidth();
            int flippedX = sheetWidth - srcX - map[tile][2];
            DirectUtils.getDirectGraphics(g).drawImage(img, x - flippedX, y - srcY, 20, transform);
        }
    }

    /**
     * Both buffers get the same size, so either can be copied onto the other.
     */
    private static final void createScrollBuffers(int width, int height) {
        bufferWidth = width;
        backImage = Image.createImage(width, height);
        backGraphics = backImage.getGraphics();
        backImage2 = Image.createImage(width, height);
        backGraphics2 = backImage2.getGraphics();
    }

    ///双缓冲滚动地图
    private static final void scrollMap() {

        int length = placedTiles.length;

        // A full redraw is needed after a level load or a section switch, when backImage2 does not
        // match the current camera.
        if (mustFlushBackgroundBuffer) {
            
            for (int i = 0; i < length; i++) {
                if ((placedTiles[i][1] > cameraX - tileWidth) && (placedTiles[i][1] < cameraX + bufferWidth)) {
                    drawTile(backGraphics, placedTiles[i][0], placedTiles[i][1] - cameraX, placedTiles[i][2]);
                }
            }
            mustFlushBackgroundBuffer = false;
        } else if (scrollDelta > 0) {
            // Scrolling right draws only tiles reaching the newly exposed right strip, then copies
            // last frame's buffer shifted left by scrollDelta into the rest. Example: prevCameraX
            // 100, cameraX 104 and tileWidth 48 draw tiles with x from 229 to 279 and copy the old
            // view into x 0 to 171.
            for (int i = 0; i < length; i++) {
                if ((placedTiles[i][1] > prevCameraX + bufferWidth - tileWidth) && (placedTiles[i][1] < cameraX + bufferWidth)) {
                    drawTile(backGraphics, placedTiles[i][0], placedTiles[i][1] - cameraX, placedTiles[i][2]);
                }
            }
            backGraphics.setClip(0, 0, 176 - scrollDelta, 208);
            backGraphics.drawImage(backImage2, -scrollDelta, 0, 0);
        } else if (scrollDelta < 0) {
            // Scrolling left is the mirror case: tiles in the exposed left strip are drawn, and
            // the old buffer goes 4 pixels right when scrollDelta is -4.
            for (int i = 0; i < length; i++) {
                if ((placedTiles[i][1] > (cameraX - tileWidth)) && (placedTiles[i][1] < prevCameraX)) {
                    drawTile(backGraphics, placedTiles[i][0], placedTiles[i][1] - cameraX, placedTiles[i][2]);
                }
            }
            backGraphics.setClip(-scrollDelta, 0, 176 + scrollDelta, 208);
            backGraphics.drawImage(backImage2, -scrollDelta, 0, 0);
        }

        // backImage2 must be refreshed every frame, or the next shift copies stale pixels.
        backGraphics2.drawImage(backImage, 0, 0, 0);
        screenGraphics.drawImage(backImage, 0, 0, 20);
    }

    /**更新镜头位置**/
    public static final void updateCamera() {
        // Section 1 of stage 5 reverses the look-ahead, keeps the 7-pixel step limit and holds the
        // camera between 704 and 1232, with no minX or screen gate.
        if (stage == 5 && section == 1) {
            int maxX1 = cameraX + 7;
            int minX2 = cameraX - 7;
            int focusPosX; // 焦点的世界坐标X
            int focusPosY; // 焦点的世界坐标Y
            if (focus == null) {
                focusPosX = 0;
                focusPosY = 0;
            } else {
                if (focus.facing[0]) {
                    focusPosX = (focus.posX >> 8) - 58;
                } else {
                    focusPosX = (focus.posX >> 8) - 117;
                }
                focusPosY = (focus.prevY >> 8) - (180 - 42);
            }

            // 确定世界坐标的X的选取范围
            if (focusPosX > maxX1) {
                focusPosX = maxX1;
            } else if (focusPosX < minX2) {
                focusPosX = minX2;
            }
            if (focusPosX > 1232) {
                focusPosX = 1232;
            }
            if (focusPosX < 704) {
                focusPosX = 704;
            }
            if (focusPosY < 0) {
                focusPosY = 0;
            } else if (focusPosY > 0) {
                focusPosY = 0;
            }
            cameraX = focusPosX;
            cameraY = focusPosY;
            return;
        }

        // The camera moves at most 7 pixels a frame toward a target ahead of the focus, 117 or 58
        // pixels left of it depending on facing[0]. Example: cameraX 100 and a target of 242 give
        // 107.
        int maxX1 = cameraX + 7;
        int minX2 = cameraX - 7;
        int focusPosX; // 焦点的世界坐标X
        int focusPosY; // 焦点的世界坐标Y
        if (focus == null) {
            focusPosX = 0;
            focusPosY = 0;
        } else {
            if (focus.facing[0]) {
                focusPosX = (focus.posX >> 8) -117;
            } else {
                focusPosX = (focus.posX >> 8) -58;
            }
            focusPosY = (focus.prevY >> 8) - (208 - 70);
        }
        // 确定世界坐标的X的选取范围
        if (focusPosX > maxX1) {
            focusPosX = maxX1;
        } else if (focusPosX < minX2) {
            focusPosX = minX2;
        }
        // 确保画面不能往回滚动
        int quding = cameraX - 58;
        if (stage == 2 || stage == 3 || stage == 4 || stage == 6) {
            quding = 0;
        }
        if (minX < quding) {
            minX = quding;
        }
        if (focusPosX < minX) {
            focusPosX = minX;
        }

        // 当前屏还有敌人时不能进入下一屏
        if (focusPosX > (screenIndex + 1) * 176) {
            focusPosX = (screenIndex + 1) * 176;
            if (canAdvance()) {
                screenIndex++;
            }
        }
        if (stage == 5 && section == 0 && focusPosX > 528) {
            focusPosX = 528;
        } else if (stage == 5 && section == 1 && focusPosX > 1232) {
            focusPosX = 1232;
        }
        // maxX is the level width less one screen, set in initCamera.
        if (focusPosX > maxX) {
            focusPosX = maxX;
        }
        // Both branches set 0, so cameraY always ends at 0.
        if (focusPosY < 0) {
            focusPosY = 0;
        } else if (focusPosY > 0) {
                focusPosY = 0;
            
        }
        cameraX = focusPosX;
        cameraY = focusPosY;
    }

    /**主角身后的画面内已没有敌人时返回true**/
    private static final boolean canAdvance() {
        // Only live sprites of types 1 to 7 count, and positions are compared in posX units, so
        // minX is shifted left by 8.
        for (int j = 0; j < 25; j++) {
            Sprite s = aSprite[j];
            if (s.removed) {
                continue;
            }
            if (s.type > 0 && s.type < 8) {
                if (s.posX < Sprite.player.posX && s.posX > minX << 8) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every live sprite of type 1 to 7 is at or left of minX; the level-end checks in
     * paint rely on it.
     */
    private static final boolean noEnemiesAhead() {
        for (int i = 0; i < 25; i++) {
            Sprite enemy = aSprite[i];
            if (enemy.removed || enemy.type <= 0 || enemy.type >= 8) {
                continue;
            }
            int offset = minX << 8;
            int position = enemy.posX;
            if (position > offset) {
                return false;
            }
        }
        return true;
    }

    /******************************************/
    /*********************消息模块*************/
    /******************************************/
    public final void hideNotify() {
        // When play is hidden, sets bit 0x800 in rawKeys, so the next frame sees a press of the -7
        // key; the bit stays set until keyReleased or a consume helper clears it.
        if (gameState == 2 && !awaitingContinue && !pauseMenuOpen
                // 过关对话期间是不允许按key操作暂停的。
                && dialogIndex == 0) {
            rawKeys |= 0x800;
        }
        stopMusic();
    }

    public final void showNotify() {
    }
}
