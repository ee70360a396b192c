import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts App in MicroEmulator without a window and presses the phone's keys, with the
 * Siemens key codes of the device in emulator/.
 */
final class Phone {
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int FIRE = -26;

    /** The thread that runs GameScreen's loop. */
    private static Thread loop;

    private Phone() {}

    /** Starts the MIDlet and waits through the splash pages for the main menu. */
    static void boot() {
        Headless.main(new String[] {"--rms", "memory", "--device", System.getProperty("device"), "--appclassloader", "system", "App"});
        waitFor(() -> App.engine != null && App.engine.forms != null && GameCanvas.screen == App.engine.forms[0]);
    }

    static MenuScreen form(int index) {
        return App.engine.forms[index];
    }

    static SolitaireScreen game() {
        return (SolitaireScreen) GameCanvas.screen;
    }

    /** Presses each key as the phone does and waits until a game on screen has handled it. */
    static void press(int... keys) {
        for (int key : keys) {
            // a key that comes while GameScreen switches states is dropped, so wait as a player would
            waitFor(() -> atRest(() -> App.engine.isActive));
            GameCanvas.instance.keyPressed(key);
            if (GameCanvas.screen instanceof SolitaireScreen) {
                SolitaireScreen game = game();
                // until the run loop sleeps with the key taken and no card moving, or the key has
                // taken the game off the screen; a chain of moves (aces going up one by one) sets
                // state 0 only while the loop runs, so it never passes this
                waitFor(() -> atRest(() -> game.pendingKey == -1 && game.state != 1 && game.state != 3) || GameCanvas.screen != game);
            }
        }
    }

    /**
     * True if the condition holds while the thread of GameScreen.run sleeps between two turns of its
     * loop, and the loop did not wake while the condition was read: a state only a key can change.
     */
    private static boolean atRest(BooleanSupplier condition) {
        long sleeps = sleeps();
        return sleeps >= 0 && condition.getAsBoolean() && sleeps() == sleeps;
    }

    /** How many times the loop's thread has slept, if it sleeps in GameScreen.run now; else -1. */
    private static long sleeps() {
        if (loop == null) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (isLoop(frame)) {
                        loop = thread.getKey();
                    }
                }
            }
        }
        // the stack and the count come from one snapshot of the thread
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId(), Integer.MAX_VALUE);
        StackTraceElement[] stack = info.getStackTrace();
        int frame = 0;
        while (frame < stack.length && stack[frame].getClassName().equals("java.lang.Thread")) {
            frame++;
        }
        return frame > 0 && frame < stack.length && isLoop(stack[frame]) ? info.getWaitedCount() : -1;
    }

    private static boolean isLoop(StackTraceElement frame) {
        return frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run");
    }

    /** Digits as the phone's number keys send them. */
    static void digits(String keys) {
        for (char key : keys.toCharArray()) {
            press(key);
        }
    }

    /** Backs out of menus to the main menu; from a game, through the pause menu's Глав. меню. */
    static void home() {
        if (GameCanvas.screen instanceof SolitaireScreen) {
            SolitaireScreen game = game();
            while (GameCanvas.screen == game && game.getSoftKey(2) == null) {
                press(FIRE); // a celebration or the result takes any key
            }
            if (GameCanvas.screen == game) {
                pause();
                choose(5);
            }
        }
        while (GameCanvas.screen != form(0) && ((MenuScreen) GameCanvas.screen).parent != null) {
            press(LEFT_SOFT);
        }
        waitFor(() -> GameCanvas.screen == form(0));
    }

    /** Пауза in a game: waits for the pause menu. */
    static void pause() {
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.screen == form(1));
    }

    /** Moves the cursor of the menu on screen to the item and selects it with the right soft key. */
    static void choose(int item) {
        MenuScreen menu = (MenuScreen) GameCanvas.screen;
        while (menu.cursor > item) {
            press(UP);
        }
        while (menu.cursor < item) {
            press(DOWN);
        }
        press(RIGHT_SOFT);
    }

    /** Main menu -> Новая игра -> the game -> OK on its hint; waits for the round's first message. */
    static SolitaireScreen newGame(int gameType) {
        home();
        choose(0);
        choose(gameType);
        press(RIGHT_SOFT);
        waitFor(() -> GameCanvas.screen instanceof SolitaireScreen && game().messageType == 3);
        return game();
    }

    /** Lays a known deal on one of the game's stacks: the cards bottom up, the first fixed ones face down. */
    static void lay(CardStack stack, int fixed, byte... cards) {
        while (stack.size > 0) {
            stack.pop();
        }
        for (byte card : cards) {
            stack.push(card);
        }
        stack.fixedCount = fixed;
    }

    /** Reads a private field of an object, or a static one of a class. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the phone");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
