import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test harness: boots the MIDlet AppLink in MicroEmulator's Headless host (memory RMS, a 240x320
 * screen) and presses keys through Display2 as the host does. Each test class runs in a JVM of its
 * own (see pom.xml), so the game starts fresh for each.
 */
public final class Phone {
    /**
     * Negative key codes for the navigation and soft keys. The digit, '*' and '#' keys pass their
     * character codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts AppLink and waits for the title's "press any key" screen. */
    public static void boot() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--usesystemclassloader", "AppLink" });
        // Boot is done only when screenState is 4 and the title is the only screen on the stack.
        // It fails after 60 s.
        waitFor(() -> TitleScreen.screenState == 4 && Display2.layerCount == 1, 60000);
    }

    /** Presses and releases a key (a key code: '0'..'9', '*', '#', or one of the constants). */
    public static void key(int code) {
        Display2.instance.keyPressed(code);
        Display2.instance.keyReleased(code);
        // The pause gives the game loop time to act on the key before the caller presses the next
        // one or reads state.
        pause(150);
    }

    /**
     * Keeps the key down for millis so that moves repeating while held run that long. It returns
     * right at release, with no pause after.
     */
    public static void hold(int code, long millis) {
        Display2.instance.keyPressed(code);
        pause(millis);
        Display2.instance.keyReleased(code);
    }

    /** The screen on top of Display2's stack, once it is of the given class. */
    public static <T extends Screen> T top(Class<T> type) {
        // Waits until the top screen is of the wanted type, not merely until some screen is on
        // top, so a screen still closing is never returned.
        waitFor(() -> Display2.layerCount > 0 && type.isInstance(Display2.layers[Display2.layerCount - 1]), 30000);
        return type.cast(Display2.layers[Display2.layerCount - 1]);
    }

    /** The screen of the given class anywhere on Display2's stack, once there is one. */
    public static <T extends Screen> T find(Class<T> type) {
        // Searches bottom to top, so with several matches the lowest one is returned.
        waitFor(() -> layer(type) != null, 60000);
        return layer(type);
    }

    private static <T extends Screen> T layer(Class<T> type) {
        for (int i = 0; i < Display2.layerCount; i++) {
            if (type.isInstance(Display2.layers[i])) {
                return type.cast(Display2.layers[i]);
            }
        }
        return null;
    }

    /**
     * Waits for a menu other than {@code previous} to open fully (phase 5), moves down to the item
     * and, if {@code confirm}, confirms it with FIRE. Returns the menu.
     */
    public static MenuScreen choose(MenuScreen previous, int item, boolean confirm) {
        // Excluding previous stops a menu that is still on top while closing from being taken
        // again. A null previous accepts any menu.
        waitFor(() -> Display2.layerCount > 0 && Display2.layers[Display2.layerCount - 1] instanceof MenuScreen
                && Display2.layers[Display2.layerCount - 1] != previous, 30000);
        MenuScreen menu = (MenuScreen) Display2.layers[Display2.layerCount - 1];
        // Keys are sent only once phase is 5, the fully open state. Keys sent earlier would not be
        // counted against the item.
        waitFor(() -> ((Integer) field(menu, "phase")) == 5, 10000);
        // Moves down from the item the menu opens on, so item counts assume a menu that opens on
        // item 0.
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        if (confirm) {
            key(FIRE);
        }
        return menu;
    }

    /** A private field of the game's object, read as the test needs it. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class. A field declared in a
            // superclass fails here as an AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the title screen: a new game in slot 1 with hints on, through cutscene 0 (skipped) to level 1 in play. */
    public static Gameplay newGame() {
        // Any key leaves the title. Then: main menu item 1, slot item 0, hints item 0.
        key('1');
        MenuScreen menu = choose(null, 1, true);
        menu = choose(menu, 0, true);
        choose(menu, 0, true);
        Cutscene scene = top(Cutscene.class);
        // Presses '#' every 500 ms until the cutscene is no longer on top.
        while (Display2.layers[Display2.layerCount - 1] == scene) {
            key('#');
            pause(500);
        }
        Gameplay game = find(Gameplay.class);
        // find can return a Gameplay that is still loading. gameState 2 is the level in play.
        waitFor(() -> Gameplay.gameState == 2, 60000);
        return game;
    }

    /**
     * Polls every 20 ms. On timeout it fails with the class names of the stacked screens, bottom
     * first.
     */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder stack = new StringBuilder("timed out waiting; screens:");
                for (int i = 0; i < Display2.layerCount; i++) {
                    stack.append(' ').append(Display2.layers[i].getClass().getName());
                }
                throw new AssertionError(stack.toString());
            }
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
