/*
 * Drives the game MIDlet in MicroEmulator through a Phone helper, one JUnit test per job, and each
 * test builds a fresh Phone before it sends anything. Each test then sends key presses or holds,
 * waits for game fields, screen pixels or menu labels to reach expected values, and asserts on
 * fields read back from the running game. Some tests write fields directly to force a case:
 * health, the unlock table or the draw pool. The phone field is inherited from Played, and
 * oneHitFromDeath is evaluated inside fight conditions so it can act on every check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import sun.misc.Unsafe;

/** One test a job of ../shared/GAME.md, played through the MIDlet in the emulator. */
public class JobsTest extends Played {
    @Test
    public void startShowsTitleLoadingBarAndMenu() throws Exception {
        phone = new Phone();
        // Both parts must hold in the same check: gameState at 6 and a black pixel at (39, 198),
        // where the loading bar is expected.
        Phone.await("the loading bar on the title", () -> phone.i("gameState") == 6 && phone.pixel(39, 198) == 0);
        assertEquals(0x781414, phone.pixel(88, 100));
        phone.awaitMenu();
        // The menu is awaited first, and then the pixel at (10, 10) must turn to the menu image's
        // colour, because the label alone does not show that the image was drawn.
        Phone.await("the menu image", () -> phone.pixel(10, 10) == 0x142850);
        assertEquals("新游戏", phone.menuLabel());
    }

    @Test
    public void newGameGoesThroughDifficultyStoryAndLoadingToPlay() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press('5');
        // The first select press leaves the menu on "普通" as the highlighted difficulty, and one UP
        // moves it to "简单", which the asserts at 44 expect as difficulty 0.
        assertEquals("普通", phone.menuLabel());
        phone.press(Phone.UP);
        assertEquals("简单", phone.menuLabel());
        phone.press('5');
        phone.awaitState(11);
        Phone.sleep(600);
        phone.press('5');
        // The game is expected to pass through state 1 before state 2, and stage 0 confirms a new
        // game starts at the first stage.
        phone.awaitState(1);
        phone.awaitState(2);
        assertEquals(0, phone.i("difficulty"));
        assertEquals(0, phone.i("stage"));
        Phone.await("the player", () -> phone.player() != null && phone.live(0).size() == 1);
    }

    @Test
    public void playWalkBreakACrateAndPickUpItsItem() throws Exception {
        phone = new Phone();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        int x = phone.n(phone.player(), "posX");
        phone.hold(Phone.RIGHT, 300);
        // Holding RIGHT for 300 ms must move the player; only the direction of change is checked,
        // not the distance.
        assertTrue(phone.n(phone.player(), "posX") > x);
        phone.fight("the crate", () -> phone.live(9).isEmpty());
        Phone.await("the crate's item", () -> phone.live(11).size() == 1);
        Object item = phone.live(11).get(0);
        while (!phone.live(11).isEmpty()) {
            // The position difference is shifted right by 8 before comparing. For example, a raw
            // gap of 1792 gives dx 7, which is above 6, so the player steps toward the item; a gap
            // of 1536 gives 6, so 5 is pressed instead.
            int dx = (phone.n(item, "posX") - phone.n(phone.player(), "posX")) >> 8;
            if (Math.abs(dx) > 6) {
                phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, 60);
            } else {
                phone.press('5');
            }
        }
        // Breaking the crate and collecting its item must leave the score at exactly 2000.
        assertEquals(2000, phone.i("score"));
        assertEquals(0xfff400, phone.pixel(34, 19));
    }

    @Test
    public void clearStageOneByBeatingTheBoss() throws Exception {
        phone = new Phone();
        phone.cheat();
        phone.newGame();
        // cheat is called before newGame, and fight keeps going until cameraX passes 240.
        phone.fight("the camera past the scenery", () -> phone.i("cameraX") > 240);
        assertTrue(phone.live(8).isEmpty());
        phone.fight("the boss, its dialogue and 5", () -> phone.i("gameState") == 4);
        Phone.sleep(500);
        int[] scores = (int[]) phone.get("scores");
        assertEquals(phone.i("nowScore"), scores[0]);
        assertTrue(scores[0] > 1000);
        // After stage one is cleared, index 1 of levelUnlocked must be 1, so the table is indexed
        // from the first stage at 0.
        assertEquals(1, ((byte[]) phone.get("levelUnlocked"))[1]);
        byte[] saved = phone.record();
        assertEquals(3, saved[0]);
        // Bytes 2 to 5 hold the best score, least significant byte first. Each of the first three
        // bytes is masked with 255 so its sign is not extended. For example, 2500 is stored as
        // saved[2] = -60 and saved[3] = 9, which gives 196 + 9 × 256 = 2500.
        assertEquals(scores[0], (saved[2] & 255) | (saved[3] & 255) << 8 | (saved[4] & 255) << 16 | saved[5] << 24);
        Phone.sleep(1200);
        phone.press('5');
        phone.awaitState(1);
        assertEquals(1, phone.i("stage"));
        phone.awaitState(2);
    }

    @Test
    public void gameOverWhenTheLivesRunOut() throws Exception {
        phone = new Phone();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        // oneHitFromDeath always returns true, so this condition is decided by life == 0 alone. It
        // is placed first in the && so it runs on every check and lowers the health each time.
        phone.fight("a lost life", () -> oneHitFromDeath() && phone.i("life") == 0);
        assertEquals(2, phone.i("gameState"));
        // The player must still be in state 2 with health back at 100 after losing a life.
        Phone.await("the health refilled", () -> phone.n(phone.player(), "health") == 100);
        phone.fight("the lives run out", () -> oneHitFromDeath() && phone.i("gameState") == 5);
        Phone.await("the message", () -> phone.get("cachedText").toString().startsWith("国家和人民"));
        Phone.sleep(1200);
        phone.press('5');
        phone.awaitMenu();
    }

    /** Keeps the player's health at 1 while it lives. */
    private boolean oneHitFromDeath() {
        // Health is only changed while gameState is 2 and the health is above 1, so a health of 0
        // or 1 is left alone.
        if (phone.i("gameState") == 2 && phone.n(phone.player(), "health") > 1) {
            phone.setOf(phone.player(), "health", (short) 1);
        }
        return true;
    }

    @Test
    public void pauseMenuInPlay() throws Exception {
        phone = new Phone();
        phone.newGame();
        phone.press(Phone.MENU);
        assertEquals("继续", phone.menuLabel());
        // "paused" is read with a null target, so it is a static field of the game class.
        assertTrue((Boolean) phone.of(null, "paused"));
        int x = phone.n(phone.player(), "posX");
        phone.hold(Phone.RIGHT, 300);
        // While paused, holding RIGHT must leave posX unchanged.
        assertEquals(x, phone.n(phone.player(), "posX"));
        // The held RIGHT also moved the pause menu on by one entry, so the loop starts from "主菜单"
        // and its four DOWN presses wrap back to "继续".
        assertEquals("主菜单", phone.menuLabel());
        String[] labels = {"音效 开", "帮助", "退出", "继续"};
        for (String label : labels) {
            phone.press(Phone.DOWN);
            assertEquals(label, phone.menuLabel());
        }
        phone.press('5');
        assertFalse((Boolean) phone.of(null, "paused"));
        phone.hold(Phone.RIGHT, 300);
        assertTrue(phone.n(phone.player(), "posX") > x);

        // Replacing the game screen with a Form and then restoring it must leave the game paused
        // on "继续".
        Displayable game = phone.display().getCurrent();
        phone.display().setCurrent(new Form("call"));
        Phone.sleep(300);
        phone.display().setCurrent(game);
        Phone.await("the pause menu", () -> (Boolean) phone.of(null, "paused"));
        assertEquals("继续", phone.menuLabel());
    }

    @Test
    public void continueSelectsOnlyUnlockedStages() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.DOWN);
        assertEquals("继续", phone.menuLabel());
        phone.press('5');
        phone.awaitState(9);
        // DOWN followed by 5 on the stage list must not start a stage, because gameState is still
        // 9 after 300 ms.
        phone.press(Phone.DOWN, '5');
        Phone.sleep(300);
        assertEquals(9, phone.i("gameState"));
        phone.press(Phone.MENU);
        phone.awaitMenu();
        phone.press(Phone.DOWN, '5');
        phone.awaitState(9);
        phone.press('5');
        phone.awaitState(2);
        assertEquals(0, phone.i("stage"));
    }

    @Test
    public void soundOffSwitchesTheLabelAndStopsEffects() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("音效 开", phone.menuLabel());
        phone.press('5');
        assertEquals("音效 关", phone.menuLabel());
        // Switching the label must also clear the EnableSound field.
        assertFalse((Boolean) phone.get("EnableSound"));
        phone.press(Phone.UP, Phone.UP);
        phone.newGame();
        phone.bomb();
        // With sound off, a bomb leaves the sound's currentIndex at 0. Test 284 shows that the
        // same bomb with sound on gives 2.
        assertEquals(0, phone.sound("currentIndex"));
    }

    @Test
    public void highScoresShowTheSevenBest() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("高分榜", phone.menuLabel());
        phone.press('5');
        phone.awaitState(10);
        // The list is shown as text, and its seventh line must read exactly "第7关  1000".
        Phone.await("the seventh score", () -> "第7关  1000".equals(phone.get("cachedText")));
        phone.press(Phone.MENU);
        phone.awaitMenu();
    }

    @Test
    public void helpFromTheMenuAndFromPlay() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("帮助", phone.menuLabel());
        phone.press('5');
        phone.awaitState(7);
        phone.press(Phone.MENU);
        phone.awaitState(0);
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        phone.newGame();
        phone.press(Phone.MENU, Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        phone.awaitState(7);
        phone.press(Phone.MENU);
        phone.awaitState(2);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.UP, Phone.UP);
        assertEquals("关于", phone.menuLabel());
        phone.press('5');
        phone.awaitState(8);
        Phone.await("the version", () -> phone.get("cachedText").toString().contains("&V1.0.0&"));
        phone.press(Phone.MENU);
        phone.awaitMenu();
    }

    @Test
    public void quitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        phone.press(Phone.UP);
        assertEquals("退出", phone.menuLabel());
        phone.press('5');
        Phone.await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
        // After quit, gameState stays at 3.
        assertEquals(3, phone.i("gameState"));
        phone = null;
    }

    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        phone = new Phone();
        phone.cheat();
        phone.press('5', Phone.DOWN, '5');
        phone.awaitState(11);
        Phone.sleep(600);
        phone.press('5');
        phone.awaitState(2);
        phone.hold('9', 600);
        phone.awaitState(4);
        Phone.sleep(500);
        int best = ((int[]) phone.get("scores"))[0];
        phone.quit();

        // The second Phone is made with true, and the game must find the saved data and restore
        // difficulty 2, the unlock table and the best score.
        phone = new Phone(true);
        phone.awaitMenu();
        assertTrue((Boolean) phone.get("savedGameFound"));
        assertEquals("继续", phone.menuLabel());
        assertEquals(2, phone.i("difficulty"));
        assertEquals(1, ((byte[]) phone.get("levelUnlocked"))[1]);
        // The restored unlock table holds stage two (index 1) but not stage three (index 2).
        assertEquals(0, ((byte[]) phone.get("levelUnlocked"))[2]);
        assertEquals(best, ((int[]) phone.get("scores"))[0]);
    }

    @Test
    public void cheatClearsTheStageKeepsHealthAndAfterStageSevenTheEndingFollows() throws Exception {
        phone = new Phone();
        phone.cheat();
        assertTrue((Boolean) phone.get("cheatEnabled"));
        ((byte[]) phone.get("levelUnlocked"))[6] = 1;
        phone.selectStage(7);
        Phone.await("the player", () -> phone.player() != null);
        phone.setOf(phone.player(), "health", (short) 50);
        // With cheats on, health set to 50 is expected to return to 100.
        Phone.await("full health", () -> phone.n(phone.player(), "health") == 100);
        phone.hold('9', 600);
        phone.awaitState(4);
        Phone.sleep(1200);
        phone.press('5');
        // Clearing the seventh stage leads to state 100 rather than the next stage, and a key from
        // there goes back to the menu.
        phone.awaitState(100);
        Phone.sleep(600);
        phone.press('5');
        phone.awaitMenu();
    }

    @Test
    public void soundLoadsThePlayersAndABlastPlaysClipTwo() throws Exception {
        phone = new Phone();
        phone.newGame();
        Object[] players = (Object[]) phone.soundField("players");
        // The sound holds three players, and every one of them must be non-null once a game
        // starts.
        assertEquals(3, players.length);
        for (Object player : players) {
            assertNotNull(player);
        }
        phone.bomb();
        assertEquals(2, phone.sound("currentIndex"));
    }

    @Test
    public void anErrorInPaintShowsTheErrorScreenUntilAKey() throws Exception {
        phone = new Phone();
        phone.newGame();
        // Paused, the draw list is swapped for one so long and so ordered that paint's quicksort
        // overflows the stack when play goes on: an Error in paint.
        phone.press(Phone.MENU);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // theUnsafe is a static field, so it is read with a null target.
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Object[] deep = (Object[]) Array.newInstance(phone.sprite, 200000);
        for (int k = 0; k < deep.length; k++) {
            // allocateInstance creates each sprite without running a constructor, which keeps the
            // 200000 objects cheap to build.
            deep[k] = unsafe.allocateInstance(phone.sprite);
            // Every prevY is larger than the one before, so the list is already in order, and each
            // sprite is marked removed.
            phone.setOf(deep[k], "prevY", 1000000 + k);
            phone.setOf(deep[k], "removed", true);
        }
        // The first 25 entries of the game's current draw pool are kept at the front of the new
        // array.
        System.arraycopy(phone.get("drawPool"), 0, deep, 0, 25);
        phone.set("drawPool", deep);
        phone.press('5');
        phone.awaitState(99);
        // The Error raised in paint must lead to state 99 with the error text "内存不足".
        assertEquals("内存不足", phone.get("error"));
        Phone.sleep(5500);
        phone.press('5');
        // After the wait, one key press must return the game to the menu.
        phone.awaitMenu();
    }
}
