/*
 * Starts the game once per JVM in a headless emulator and gives tests reflective access to its
 * objects. canvas() boots the emulator on a daemon thread and caches the canvas in a static field,
 * and start() also walks through the opening screens. Helpers that touch the canvas call canvas(),
 * so the boot happens on first use. get, set and call find members by name on the class or its
 * superclasses, and take a Class to mean a static member. waitFor polls until a condition holds or
 * time runs out.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SpaceTaxi once in this JVM, in the emulator headless with the phone's device profile, the
 * way a player starts it; its classes come from the emulator's class loader, so they are reached
 * by reflection.
 */
public class Emulator {

	static Object midlet, canvas;

	static synchronized Object canvas() throws Exception {
		if (canvas == null) {
			Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--device", "phone/device.xml",
					"--appclasspath", "target/classes", "SpaceTaxi"}));
			// Daemon, so the emulator thread does not keep the JVM alive after the tests.
			t.setDaemon(true);
			t.start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = get(midlet, "canvas");
		}
		return canvas;
	}

	/** Starts the game and goes on with keys to the attract loop */
	static synchronized Object start() throws Exception {
		// Once the game is running, start returns at once without keys, so only the first caller
		// walks the opening screens.
		if (canvas != null) return canvas;
		Object c = canvas();
		waitFor(() -> (Integer) get(c, "loadProgress") == 100, 20000);
		key(53);
		waitFor(() -> state() == 5, 3000);
		Thread.sleep(300);
		key(53);
		waitFor(() -> state() == 12 && get(c, "aboutForm") != null, 3000);
		return c;
	}

	static void key(int code) throws Exception {
		call(canvas(), "keyPressed", code);
		call(canvas(), "keyReleased", code);
	}

	static Object current() throws Exception {
		return call(get(canvas(), "display"), "getCurrent");
	}

	/** Waits for the display to show d */
	static void shows(Object d) throws Exception {
		// Compares by identity with the displayable now current.
		waitFor(() -> current() == d, 2000);
		// the emulator hides the last one after showing the next
		Thread.sleep(150);
	}

	/** Selects the menu item that starts with the label */
	static void select(String menu, String label) throws Exception {
		Object m = get(canvas(), menu);
		for (int i = 0; i < (Integer) call(m, "size"); i++) {
			// Every item that starts with the label is selected, and then the select command is
			// fired on the list.
			if (((String) call(m, "getString", i)).startsWith(label)) call(m, "setSelectedIndex", i, true);
		}
		call(canvas(), "commandAction", get(canvas(), "selectCommand"), m);
	}

	/** Stops the game loop, so that a test steps the table itself */
	static Object level() throws Exception {
		set(canvas(), "hidden", true);
		Thread.sleep(100);
		return get(canvas(), "level");
	}

	static int getInt(Object o, String name) throws Exception {
		return (Integer) get(o, name);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			// Times out with an AssertionError so it shows as a test failure; the condition is
			// polled every 10 ms.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static Field field(Class<?> c, String name) throws Exception {
		// Searches from the runtime class upward, so private fields of superclasses are found, and
		// the first match wins.
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object o, String name) throws Exception {
		return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		if (o instanceof Class) field((Class<?>) o, name).set(null, value);
		else field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matched by name and argument count only, so the first declared method that fits
				// is invoked; invoke unboxes primitive arguments.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The game's own class of that name, from the emulator's class loader */
	static Class<?> gameClass(String name) throws Exception {
		// Uses the canvas's class loader, because a class loaded by the test's own loader would be
		// a different class.
		return Class.forName(name, true, canvas().getClass().getClassLoader());
	}

	static int state() throws Exception {
		return (Integer) get(canvas(), "state");
	}
}
