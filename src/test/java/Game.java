import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts GameMidlet in MicroEmulator with no display, delivers keys through the
 * display as the device does, and reads the game's fields through the MIDlet's class loader.
 */
final class Game {
    /**
     * Key codes as the emulated device reports them. Navigation and soft keys are negative, and
     * digits are sent as their characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            BACK = -7, CLEAR = -8;

    final MIDlet midlet;
    final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        // The game's classes come from the MIDlet's class loader. stat, setStat, call and make
        // load them by name through this loader, so they reach the same classes and static fields
        // the running game uses.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game and waits for the title screen. */
    static Game start() throws Exception {
        // The tests read pixels at fixed positions, so they depend on this 240 x 320 screen.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad",
                "src/main/jad/game.jad", "GameMidlet"});
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        game.waitScene(1);
        return game;
    }

    /** Starts the game and opens the main menu, waiting until its buttons take keys. */
    static Game atMenu() throws Exception {
        Game game = start();
        game.press(SELECT);
        game.waitScene(2);
        // Scene 2 is set before the menu's buttons take keys, so this also waits for the menu
        // animation to finish.
        game.waitFor("menu animation", () -> (Boolean) game.call(game.sprite("animMenu"), "isFinished"));
        return game;
    }

    /** Starts a new game in the given mode (0 DARK FALL, 1 SURVIVAL) and waits for play. */
    static Game playing(int mode) throws Exception {
        Game game = atMenu();
        game.press(SELECT);
        game.waitScene(17);
        // SURVIVAL is the second mode item, one DOWN below DARK FALL.
        if (mode == 1) {
            game.press(DOWN);
        }
        game.press(SELECT);
        game.waitScene(8);
        return game;
    }

    void stop() {
        // The MIDlet may have ended already, as after Exit and Yes, and is then left alone.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.notifyDestroyed();
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws InterruptedException {
        hold(key, 150);
    }

    void hold(int key, int ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        // The pause after release lets the game handle the key before the caller reads state or
        // sends the next key.
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms and gives up after 10 seconds with an AssertionError naming what was
        // awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    int scene() throws Exception {
        return num(stat("GameCanvas", "scene"));
    }

    void waitScene(int scene) throws Exception {
        waitFor("scene " + scene, () -> scene() == scene);
    }

    Object canvas() throws Exception {
        return get(midlet, "gameCanvas");
    }

    Object screen() throws Exception {
        return get(canvas(), "gameScreen");
    }

    Object sprite(String index) throws Exception {
        // index names a static GameCanvas field, such as "animMenu", that holds a position in the
        // sprites array.
        return ((Object[]) stat("GameCanvas", "sprites"))[num(stat("GameCanvas", index))];
    }

    static int num(Object value) {
        return ((Number) value).intValue();
    }

    Object stat(String cls, String name) throws Exception {
        return field(loader.loadClass(cls), name).get(null);
    }

    void setStat(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method by name on an object, or a static one on a class given by name. */
    Object call(Object target, String name, Object... args) throws Exception {
        // A String target always names a class, so a method of a String object cannot be reached
        // this way.
        Class<?> cls = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        for (; cls != null; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                // The first method with this name and argument count wins, searching a class
                // before its superclasses. Overloads with equal counts are not told apart, and
                // primitive arguments arrive boxed.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Creates an instance of one of the game's classes, by the number of constructor arguments. */
    Object make(String cls, Object... args) throws Exception {
        // As in call, the first constructor with a matching argument count is used.
        for (Constructor<?> c : loader.loadClass(cls).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // Walking up the superclasses finds inherited private fields. When a subclass shadows a
        // field, its own field is returned.
        for (; cls != null; cls = cls.getSuperclass()) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Counts the pixels of the given colour (RGB) that the display shows in a rectangle. */
    static int pixels(int rgb, int x, int y, int w, int h) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] data = new int[w * h];
        screen.getRGB(data, 0, w, x, y, w, h);
        int count = 0;
        for (int p : data) {
            // Alpha is masked off, so rgb is given without it, as 0xRRGGBB.
            if ((p & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }
}
