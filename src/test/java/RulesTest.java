/*
 * Each test starts a fresh Phone, drives the game with key presses and reflective reads and writes
 * of GameScreen and Sprite, and asserts one rule: menu wrapping, moves, extra lives, the end of
 * stage four, pickups, a full sprite pool and the bomb limit. The item helpers change sprites only
 * while the game is paused with the menu key, then resume with 5. Played quits each phone after
 * its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on, played through the MIDlet in the emulator. */
public class RulesTest extends Played {
    @Test
    public void aHeldKeyIsOneFreshPressAndMenusWrap() throws Exception {
        phone = new Phone();
        phone.awaitMenu();
        // Held for 800 ms, many frames, Down still moves the cursor just one entry, from the first
        // label to 继续.
        phone.hold(Phone.DOWN, 800);
        assertEquals("继续", phone.menuLabel());
        // The second Up wraps past the top, so 退出 is the last entry.
        phone.press(Phone.UP, Phone.UP);
        assertEquals("退出", phone.menuLabel());
        // Down wraps from 退出 to the first entry, a second Down reaches 继续, and 5 opens stage
        // selection (state 9).
        phone.press(Phone.DOWN, Phone.DOWN, '5');
        phone.awaitState(9);
        phone.press(Phone.UP);
        // Up from entry 0 wraps to 6, so the stage list has seven entries; Down from 6 wraps back
        // to 0.
        assertEquals(6, phone.i("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.i("menuIndex"));
    }

    @Test
    public void runJumpKickAndDashAttack() throws Exception {
        phone = new Phone();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        phone.down(Phone.RIGHT);
        // With Right held, animation 4 is awaited; Right is released before the next move starts.
        Phone.await("the run", () -> phone.n(phone.player(), "animState") == 4);
        phone.up(Phone.RIGHT);
        Phone.sleep(200);
        // A press of 3 gives animation 2; Left held first and then 5 gives animation 3.
        phone.down('3');
        Phone.await("the jump kick", () -> phone.n(phone.player(), "animState") == 2);
        phone.up('3');
        Phone.sleep(500);
        phone.down(Phone.LEFT);
        Phone.sleep(300);
        phone.down('5');
        Phone.await("the dash attack", () -> phone.n(phone.player(), "animState") == 3);
        phone.up('5');
        phone.up(Phone.LEFT);
    }

    @Test
    public void anExtraLifeEvery10000Points() throws Exception {
        phone = new Phone();
        phone.newGame();
        assertEquals(1, phone.i("life"));
        // 10001 crosses the first multiple of 10000, so life goes from 1 to 2.
        phone.set("score", 10001);
        Phone.await("the first extra life", () -> phone.i("life") == 2);
        // 19999 is in the same band as 10001, so after 300 ms life must still be 2.
        phone.set("score", 19999);
        Phone.sleep(300);
        assertEquals(2, phone.i("life"));
        phone.set("score", 20001);
        Phone.await("the second extra life", () -> phone.i("life") == 3);
    }

    @Test
    public void stageFourEndsOnlyWhenEveryEnemyIsBeaten() throws Exception {
        phone = new Phone();
        // The cheat, and then entry 3 of levelUnlocked set to 1, make stage 4 (counted from 1)
        // selectable.
        phone.cheat();
        ((byte[]) phone.get("levelUnlocked"))[3] = 1;
        phone.selectStage(4);
        Phone.await("the three fighters", () -> phone.live(3).size() + phone.live(4).size() == 3);
        // Marking the type 4 fighters removed beats them without a fight; while the type 3 one
        // lives, play must stay in state 2.
        for (Object beaten : phone.live(4)) {
            phone.setOf(beaten, "removed", true);
        }
        Phone.sleep(300);
        assertEquals(2, phone.i("gameState"));
        // Beating the last enemy by play must bring state 4.
        phone.fight("the last enemy", () -> phone.i("gameState") == 4);
    }

    @Test
    public void whatEachPickupGives() throws Exception {
        phone = new Phone();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        // Item type 11 with animations 0 to 3 adds these points; animations 4 to 6 raise health
        // from 10 to 100, 60 and 30.
        int[] points = {5000, 2000, 1000, 500};
        for (int anim = 0; anim < 4; anim++) {
            int before = phone.i("score");
            pickUp(11, anim);
            assertEquals(before + points[anim], phone.i("score"));
        }
        int[] health = {100, 60, 30};
        for (int anim = 4; anim < 7; anim++) {
            phone.setOf(phone.player(), "health", (short) 10);
            pickUp(11, anim);
            assertEquals(health[anim - 4], phone.n(phone.player(), "health"));
        }
        // Type 12 with animation 0 sets toggleLeft; animation 1 sets toggleRight and clears
        // toggleLeft.
        pickUp(12, 0);
        assertTrue((Boolean) phone.of(null, "toggleLeft"));
        pickUp(12, 1);
        assertTrue((Boolean) phone.of(null, "toggleRight") && !(Boolean) phone.of(null, "toggleLeft"));
        assertEquals(5, phone.n(null, "bonusCount"));
    }

    @Test
    public void anItemTakenWithAnEnemyInContactLeavesThePlayerFree() throws Exception {
        phone = new Phone();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        Object me = phone.player();
        Object item = layItem(11, 4);
        // The player is put into action 13 before the item is taken; action 13 must remain, yet
        // animation 0 returns and Right still moves the player.
        setAction(me, 13);
        take(item);
        assertEquals(13, phone.n(me, "action"));
        Phone.await("animation 0 again", () -> phone.n(me, "animState") == 0);
        int x = phone.n(me, "posX");
        phone.hold(Phone.RIGHT, 500);
        assertTrue(phone.n(me, "posX") > x);
    }

    @Test
    public void aFullSpritePoolLeavesOutTheBossReinforcementsAndAThrownObject() throws Throwable {
        phone = new Phone();
        phone.cheat();
        phone.newGame();
        Phone.await("the player", () -> phone.player() != null);
        phone.press(Phone.MENU);
        // A method handle: past 15 calls a reflective Method would be compiled into the MIDlet's class loader.
        MethodHandle acquire = MethodHandles.publicLookup().unreflect(phone.screen.getMethod("acquireSprite", int.class));
        // The type 5 sprite gets health 99 so it lives; then type 15 sprites are taken until
        // acquireSprite returns null, leaving no free slot.
        Object boss = acquire.invoke(5);
        phone.setOf(boss, "health", (short) 99);
        while (acquire.invoke(15) != null) {
        }
        phone.press('5');
        // The boss must reach its spawned flag although no reinforcement can get a slot.
        Phone.await("the boss past its reinforcements", () -> (Boolean) phone.of(boss, "spawned"));

        // With the cheat on, holding 9 ends the stage (state 4); 5 then goes on to the next.
        phone.hold('9', 600);
        phone.awaitState(4);
        Phone.sleep(1200);
        phone.press('5');
        phone.awaitState(2);
        phone.press(Phone.MENU);
        Object thrower = acquire.invoke(3);
        for (String field : new String[] {"posX", "posY", "prevY"}) {
            // Positions keep 8 fraction bits, so 40 << 8 puts the thrower 40 pixels right of the
            // player, at the player's height.
            phone.setOf(thrower, field, phone.n(phone.player(), field) + (field.equals("posX") ? 40 << 8 : 0));
        }
        setAction(thrower, 3);
        phone.sprite.getMethod("setAnimation", int.class, boolean.class).invoke(thrower, 3, false);
        // With the pool full again, the throw in action 3 and animation 3 must still end in
        // animation 1 without its thrown object.
        while (acquire.invoke(15) != null) {
        }
        phone.press('5');
        Phone.await("the throw ended", () -> phone.n(thrower, "animState") == 1);
    }

    /** Puts a sprite into an action through Sprite's private setAction. */
    private void setAction(Object s, int action) throws Exception {
        // getDeclaredMethod and setAccessible are needed because setAction is private.
        Method setAction = phone.sprite.getDeclaredMethod("setAction", int.class);
        setAction.setAccessible(true);
        setAction.invoke(s, action);
    }

    /** Pauses, lays an item of the type and animation at the player's feet, goes on and takes it with 5. */
    private void pickUp(int type, int anim) throws Exception {
        take(layItem(type, anim));
    }

    /** Goes on from the pause and takes the item with 5. */
    private void take(Object item) {
        phone.press('5');
        phone.press('5');
        // The item's removed flag turning true is the sign that it was taken.
        Phone.await("the item taken", () -> (Boolean) phone.of(item, "removed"));
    }

    /** Pauses and lays an item of the type and animation at the player's feet. */
    private Object layItem(int type, int anim) throws Exception {
        phone.press(Phone.MENU);
        // acquireSprite is static, so it is invoked with a null receiver.
        Object item = phone.screen.getMethod("acquireSprite", int.class).invoke(null, type);
        Method setAnimation = phone.sprite.getMethod("setAnimation", int.class, boolean.class);
        setAnimation.invoke(item, anim, false);
        Object me = phone.player();
        // Copying posX, posY and prevY places the item exactly on the player.
        phone.setOf(item, "posX", phone.n(me, "posX"));
        phone.setOf(item, "posY", phone.n(me, "posY"));
        phone.setOf(item, "prevY", phone.n(me, "prevY"));
        return item;
    }

    @Test
    public void threeBombsAStage() throws Exception {
        phone = new Phone();
        phone.newGame();
        // Each thrown bomb lowers bombs by one, from three to 2, 1 and 0.
        for (int k = 2; k >= 0; k--) {
            phone.bomb();
            assertEquals(k, phone.n(null, "bombs"));
        }
        // A fourth # makes no bomb (type 13) but a floating text (type 17) with the message, and
        // bombs stays 0.
        phone.press('#');
        Phone.await("the message", () -> !phone.live(17).isEmpty());
        assertEquals("携带炸弹已经用完！", phone.of(phone.live(17).get(0), "floatText"));
        assertTrue(phone.live(13).isEmpty());
        assertEquals(0, phone.n(null, "bombs"));
    }
}
