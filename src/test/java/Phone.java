import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertTrue;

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
			HOME = Files.createTempDirectory(new File("target").toPath(), "phone").toFile();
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

	/** The screen shown once the event queue has caught up with the screens set before. */
	static Displayable current(EagleEyes m) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(m).callSerially(done::countDown);
		done.await(1, TimeUnit.SECONDS);
		return Display.getDisplay(m).getCurrent();
	}

	/** Waits up to ms for a screen of this title, class or (on a WaitCanvas) message and returns it. */
	static Displayable waitFor(EagleEyes m, String title, long ms) throws Exception
	{
		Displayable d = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			d = current(m);
			if (d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getName()) || title.equals(message(d))))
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

	/** Top left, top right, bottom left and bottom right quarters of a test picture. */
	static final int[] QUARTERS = { 0xDC1E1E, 0x1EDC1E, 0x1E1EDC, 0xDCDC1E };

	/** A 320x200 picture of four coloured quarters, with noise so that its JPEG has a real size. */
	static File picture(int[] quarters) throws Exception
	{
		BufferedImage b = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(quarters[0]);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 320; x++)
				b.setRGB(x, y, quarters[(y < 100 ? 0 : 2) + (x < 160 ? 0 : 1)] + r.nextInt(16) * 0x010101);
		File f = File.createTempFile("frame", ".png", new File("target"));
		ImageIO.write(b, "png", f);
		return f;
	}

	/** Adds the stand-in's camera to an empty book and selects it in "Connect Address Book". */
	static void login(EagleEyes m, CameraStub camera, String user, String password) throws Exception
	{
		select(book(m, "Cam", user, password, "127.0.0.1", "" + camera.port()), 0);
	}

	/** Waits for the live view to show a frame whose quarters have these colours, and returns it. */
	static Image frame(EagleEyes m, int[] quarters, long ms) throws Exception
	{
		ImageCanvas canvas = (ImageCanvas) waitFor(m, "ImageCanvas", ms);
		Image img = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			img = (Image) field(canvas, ImageCanvas.class, "m_imgFrame");
			if (img != null && quarters(img, quarters) == null)
				return img;
		}
		assertTrue("frame " + (img == null ? null : quarters(img, quarters)), false);
		return null;
	}

	/** Null when the centres of the image's quarters have the colours, else what differs. */
	static String quarters(Image img, int[] quarters)
	{
		for (int i = 0; i < 4; i++) {
			int[] rgb = new int[1];
			img.getRGB(rgb, 0, 1, img.getWidth() * (1 + 2 * (i % 2)) / 4, img.getHeight() * (1 + 2 * (i / 2)) / 4, 1, 1);
			for (int shift = 0; shift < 24; shift += 8)
				if (Math.abs((rgb[0] >> shift & 0xFF) - (quarters[i] >> shift & 0xFF)) > 48)
					return "quarter " + i + ": " + Integer.toHexString(rgb[0]);
		}
		return null;
	}
}
