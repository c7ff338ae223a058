import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts EagleEyes in MicroEmulator's headless phone and drives its screens through their own
 * command listeners, as a key press would. Record stores are files under a home of this JVM.
 */
public class Phone
{
	static final File HOME;
	static
	{
		try {
			HOME = Files.createTempDirectory("phone").toFile();
		} catch (Exception e) { throw new RuntimeException(e); }
		System.setProperty("user.home", HOME.getPath());
	}

	/** Starts the MIDlet; keepStore false begins with empty record stores, as a new phone. */
	static EagleEyes start(boolean keepStore) throws Exception
	{
		if (!keepStore)
			delete(HOME);
		// A phone starts each MIDlet in a fresh VM; here only this count outlives the last one.
		IPCamObject.resetTotalNum();
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "EagleEyes" });
		for (int i = 0; i < 100; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != before && m instanceof EagleEyes && Display.getDisplay(m).getCurrent() != null)
				return (EagleEyes) m;
			Thread.sleep(100);
		}
		throw new AssertionError("EagleEyes did not start");
	}

	static void delete(File f)
	{
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in) {
				delete(c);
				c.delete();
			}
	}

	static Displayable current(EagleEyes m)
	{
		return Display.getDisplay(m).getCurrent();
	}

	/** Waits up to ms for a screen of this title (or, for a canvas, this class) and returns it. */
	static Displayable waitFor(EagleEyes m, String title, long ms) throws Exception
	{
		Displayable d = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			d = current(m);
			if (d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getName())))
				return d;
		}
		throw new AssertionError("waited for " + title + ", shown: " + (d == null ? null : d.getTitle() + " " + d.getClass().getName() + " " + message(d)));
	}

	static Object field(Object o, Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The text of a WaitCanvas, or null for another screen. */
	static String message(Displayable d) throws Exception
	{
		return d instanceof WaitCanvas ? (String) field(d, WaitCanvas.class, "m_Message") : null;
	}

	static Command command(Displayable d, String label) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	static void press(Displayable d, String label) throws Exception
	{
		Command c = command(d, label);
		if (c == null)
			throw new AssertionError("no command " + label + " on " + d.getTitle());
		run(d, c);
	}

	static void run(Displayable d, Command c) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) m.invoke(d)).commandAction(c, d);
	}

	static void select(Displayable list, int index) throws Exception
	{
		((List) list).setSelectedIndex(index, true);
		run(list, List.SELECT_COMMAND);
	}

	static String[] rows(Displayable list)
	{
		List l = (List) list;
		String[] r = new String[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = l.getString(i);
		return r;
	}

	/** Fills the address book form (host, user, password, IP, port) and presses OK. */
	static void fill(Displayable form, String... fields) throws Exception
	{
		for (int i = 0; i < fields.length; i++)
			((TextField) ((Form) form).get(i)).setString(fields[i]);
		press(form, "OK");
	}

	/** Adds a camera to an empty book from the main list and opens "Connect Address Book". */
	static Displayable book(EagleEyes m, String... fields) throws Exception
	{
		select(current(m), 0);
		fill(waitFor(m, "Address Book", 2000), fields);
		select(waitFor(m, "Select Item", 2000), 0);
		return waitFor(m, "Connect Address Book", 2000);
	}
}
