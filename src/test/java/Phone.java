import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * GameMIDlet started in MicroEmulator inside the test JVM with no window, as its Headless launcher
 * does, its classes loaded by the emulator's MIDlet class loader. Keys go through the emulator's
 * display; the game's state is read from its own classes.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, MENU = -7;
    private static RecordStoreManager store;
    final Class<?> screen;
    final Class<?> sprite;

    /** A phone whose record store starts empty, or keeps the one of the phone before it. */
    Phone(boolean keepStore) throws Exception {
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "game.jad", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (keepStore && store != null) {
            emulator.setRecordStoreManager(store);
        }
        store = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
        sprite = screen.getClassLoader().loadClass("Sprite");
    }

    Phone() throws Exception {
        this(false);
    }

    /** Ends the game's loop as 退出 does. */
    void quit() throws Exception {
        set("gameState", 3);
        await("the loop to end", () -> MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != screen.getClassLoader());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void down(int key) {
        display().keyPressed(key);
    }

    void up(int key) {
        display().keyReleased(key);
    }

    /** Held for three frames, so the game sees one fresh press. */
    void press(int key) {
        down(key);
        sleep(150);
        up(key);
        sleep(100);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    void hold(int key, long ms) {
        down(key);
        sleep(ms);
        up(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls until the condition holds; fails after 60 s. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            sleep(20);
        }
    }

    void awaitState(int state) {
        await("state " + state, () -> i("gameState") == state);
    }

    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Class<?> c, Object o, String name) {
        try {
            return field(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(Class<?> c, Object o, String name, Object value) {
        try {
            field(c, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of GameScreen. */
    Object get(String name) {
        return read(screen, null, name);
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        write(screen, null, name, value);
    }

    /** A field of a Sprite object, or a static one of Sprite when the object is null. */
    Object of(Object s, String name) {
        return read(sprite, s, name);
    }

    void setOf(Object s, String name, Object value) {
        write(sprite, s, name, value);
    }

    int n(Object s, String name) {
        return ((Number) of(s, name)).intValue();
    }

    Object player() {
        return of(null, "player");
    }

    /** The live pooled sprites of a type. */
    ArrayList<Object> live(int type) {
        ArrayList<Object> found = new ArrayList<>();
        Object pool = get("aSprite");
        for (int k = 0; pool != null && k < Array.getLength(pool); k++) {
            Object s = Array.get(pool, k);
            if (!(Boolean) of(s, "removed") && n(s, "type") == type) {
                found.add(s);
            }
        }
        return found;
    }

    /** The colour last drawn at a point of the screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** A static field of SoundManager. */
    Object soundField(String name) throws Exception {
        return read(screen.getClassLoader().loadClass("SoundManager"), null, name);
    }

    int sound(String name) throws Exception {
        return ((Number) soundField(name)).intValue();
    }

    /** Record 1 of the game's record store TM-SHADES. */
    byte[] record() throws Exception {
        return store.openRecordStore("TM-SHADES", false).getRecord(1);
    }

    /** Throws a bomb with # to the left, where nothing stands, and waits until its blast is over. */
    void bomb() {
        await("the player", () -> player() != null);
        hold(LEFT, 60);
        sleep(300);
        press('#');
        await("the bomb", () -> !live(13).isEmpty());
        await("the blast", () -> live(13).isEmpty());
    }

    /** What a failed wait reports. */
    String state() {
        StringBuilder b = new StringBuilder("state " + i("gameState") + " stage " + i("stage") + " camera " + i("cameraX")
                + " dialog " + i("dialogIndex") + " awaiting " + get("awaitingContinue") + " score " + i("score"));
        Object pool = get("aSprite");
        for (int k = 0; pool != null && k < Array.getLength(pool); k++) {
            Object s = Array.get(pool, k);
            if (!(Boolean) of(s, "removed")) {
                b.append("; type ").append(n(s, "type")).append(" at ").append(n(s, "posX") >> 8).append(',').append(n(s, "posY") >> 8)
                        .append(" anim ").append(n(s, "animState")).append(" action ").append(n(s, "action")).append(" health ").append(n(s, "health"));
            }
        }
        return b.toString();
    }

    /** The label the menu shows. */
    String menuLabel() {
        String[] labels = (String[]) of(null, "MENU_LABELS");
        return labels[((byte[]) of(null, "menuData"))[n(null, "menuIndex")]];
    }

    void awaitMenu() {
        awaitState(0);
        await("the menu", () -> get("menuSprite") != null && n(get("menuSprite"), "animState") == 1);
    }

    /** The cheat's keys in the main menu: 1, 0, Up, 9. */
    void cheat() {
        awaitMenu();
        press('1', '0', UP, '9', DOWN);
    }

    /** From the main menu: 新游戏, 普通, the story skipped, until play starts. */
    void newGame() {
        awaitMenu();
        press('5', '5');
        awaitState(11);
        sleep(600);
        press('5');
        awaitState(2);
    }

    /** From the main menu: 继续, then the stage counted from 1, until play starts. */
    void selectStage(int stage) {
        awaitMenu();
        press(DOWN, '5');
        awaitState(9);
        for (int k = 1; k < stage; k++) {
            press(DOWN);
        }
        press('5');
        awaitState(2);
    }

    /**
     * Plays as a person would, until the condition holds: lines up with the nearest fighter, crate or
     * barrel, turns to it and punches (a boss with the special), walks right when none is left, and
     * reads dialogue and goes on with 5.
     */
    void fight(String what, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 120000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fought in vain for " + what + ": " + state());
            }
            Object me = player();
            if (me == null || i("gameState") != 2) {
                sleep(50);
                continue;
            }
            if (i("dialogIndex") != 0 || (Boolean) get("awaitingContinue")) {
                press('5');
                continue;
            }
            Object near = null;
            for (int type = 1; type < 11; type++) {
                for (Object s : live(type)) {
                    if (type == 8 || n(s, "action") != 0 && type > 8) {
                        continue;
                    }
                    if (near == null || Math.abs(n(s, "posX") - n(me, "posX")) < Math.abs(n(near, "posX") - n(me, "posX"))) {
                        near = s;
                    }
                }
            }
            if (near == null) {
                hold(RIGHT, 200);
                continue;
            }
            int dx = (n(near, "posX") - n(me, "posX")) >> 8;
            int dy = (n(near, "prevY") - n(me, "prevY")) >> 8;
            boolean left = ((boolean[]) of(me, "facing"))[0];
            if (Math.abs(dy) > (n(near, "type") > 8 ? 24 : 10)) {
                hold(dy < 0 ? UP : DOWN, 60);
            } else if (dx > 0 == left) {
                hold(dx > 0 ? RIGHT : LEFT, 60);
            } else if (Math.abs(dx) > 40) {
                hold(dx > 0 ? RIGHT : LEFT, 120);
            } else {
                press(n(near, "type") >= 5 && n(near, "type") <= 7 ? '0' : '5');
            }
        }
    }
}
