import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Runs the real MIDlet once per test JVM in MicroEmulator's headless host and reaches the
 * game's private static state through reflection.
 */
final class Game {
    /** The states seen while the MIDlet started, up to the first menu. */
    static final List<Integer> startStates = new ArrayList<>();
    static int firstMenu;
    private static boolean started;
    private static boolean ready;
    private static final ThreadLocal<Boolean> inLoop = ThreadLocal.withInitial(() -> false);

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "M"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (M.canvas == null || num("state") != 2) {
            if (M.canvas != null && (startStates.isEmpty() || startStates.get(startStates.size() - 1) != num("state"))) {
                startStates.add(num("state"));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach a menu: " + startStates);
            }
            Thread.sleep(2);
        }
        startStates.add(2);
        firstMenu = num("scriptIndex");
        ready = true;
    }

    interface Check {
        void run() throws Exception;
    }

    static Display display() {
        return Display.getDisplay(M.instance);
    }

    /** Runs the call between two ticks of the game loop and returns its result. */
    static <T> T onLoop(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        display().callSerially(() -> {
            inLoop.set(true);
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            } finally {
                inLoop.set(false);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Presses the keys one by one as the phone does, letting the loop take each. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            onLoop(() -> {
                M.canvas.keyPressed(code);
                return null;
            });
            ticks(2);
        }
    }

    static void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            onLoop(() -> null);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        if (!within(20000, condition)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Whether the condition, checked between ticks, holds within the time. */
    static boolean within(long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!onLoop(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits, without the loop, until the host has taken the MIDlet down. */
    static void waitQuit() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == M.instance) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet was not destroyed");
            }
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) {
        return get(GameCanvas.class, name);
    }

    /** Reads between ticks once the loop runs, since paint uses some fields as work variables. */
    static Object get(Class<?> type, String name) {
        if (ready && !inLoop.get()) {
            try {
                return onLoop(() -> get(type, name));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return field(type, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    /** Sets a static field of GameCanvas, converting a number to the field's own type. */
    static void set(String name, Object value) {
        try {
            Field field = field(GameCanvas.class, name);
            Class<?> type = field.getType();
            if (value instanceof Number) {
                Number n = (Number) value;
                value = type == byte.class ? (Object) n.byteValue() : type == short.class ? (Object) n.shortValue()
                        : type == long.class ? (Object) n.longValue() : (Object) n.intValue();
            }
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets name and value pairs between two ticks. */
    static void setAll(Object... pairs) throws Exception {
        onLoop(() -> {
            for (int i = 0; i < pairs.length; i += 2) {
                set((String) pairs[i], pairs[i + 1]);
            }
            return null;
        });
    }

    /** Calls a private static method of GameCanvas; the argument types are taken from the values. */
    static Object call(String name, Object... args) {
        try {
            for (Method method : GameCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String string(int index) {
        return ((String[]) get("strings"))[index];
    }

    /** Opens a menu from the main menu the way the player does: back to it, then across and select. */
    static void mainMenuEntry(int entry) throws Exception {
        onLoop(() -> {
            set("scriptIndex", 0);
            set("scriptCursor", 0);
            return null;
        });
        for (int i = 0; i < entry; i++) {
            keys(-62);
        }
        keys(-1);
    }
}
