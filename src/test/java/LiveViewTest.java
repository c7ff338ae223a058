/*
 * Logs in to cameras of several product IDs served by CameraStub and checks what the live view
 * shows. The checks cover frame sizes, the login wait text, buffer writers being woken, failed
 * logins that must not crash, and the Flip, Info and Back commands. Each test starts the phone
 * with an empty book. The @After method clears the active camera's run flag and stops the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class LiveViewTest
{
	CameraStub camera;
	EagleEyes m;

	@After
	public void end()
	{
		// Both checks are needed because some tests end before a camera exists or without one.
		if (m != null && m.ipCamObject != null)
			m.ipCamObject.m_isRun = false;
		if (camera != null)
			camera.stop();
	}

	/** Starts the phone and a stand-in of this product with the test picture, user and "pw". */
	void start(String product, String user) throws Exception
	{
		camera = new CameraStub(0, product, user, "pw", Phone.picture(Phone.QUARTERS));
		m = Phone.start(false);
	}

	/** Logs in to a stand-in of this product and returns the first frame of its live view. */
	Image view(String product, String user) throws Exception
	{
		start(product, user);
		camera.start();
		Phone.login(m, camera, user, "pw");
		return Phone.frame(m, Phone.QUARTERS, 5000);
	}

	@Test
	public void liveViewThroughRtsp() throws Exception
	{
		// The camera starts only after login begins, so the Sys. Login ... wait screen can be seen
		// before any answer.
		start("311", "admin");
		Phone.login(m, camera, "admin", "pw");
		assertEquals("Sys. Login ...", Phone.message(Phone.waitFor(m, "WaitCanvas", 2000)));
		camera.start();
		Image img = Phone.frame(m, Phone.QUARTERS, 5000);
		// The 320x200 picture is scaled to the screen width, keeping its ratio: 200*176/320 = 110.
		assertEquals(176, img.getWidth());
		assertEquals(110, img.getHeight());
	}

	@Test
	public void liveViewFromARecorder() throws Exception
	{
		Image img = view("787E", "admin");
		// recorders' frames are scaled to twice their height, within the rows above the icon bar
		assertEquals(160, img.getHeight());
		assertEquals(128, img.getWidth());
		// Back leaves the list shown while the last frames still come in
		Phone.press(Phone.current(m), "Back");
		Thread.sleep(1000);
		// A second later the list must still be shown, so frames that come in after Back do not
		// bring the canvas back.
		assertEquals("Connect Address Book", Phone.current(m).getTitle());
	}

	@Test
	public void liveViewFromA733() throws Exception
	{
		assertEquals(110, view("9440", "admin").getHeight());
		assertEquals(camera.sessions, camera.keptAlive);	// the UDP keep-alive of the session came
	}

	@Test
	public void liveViewFromAMegapixelCamera() throws Exception
	{
		assertEquals(110, view("940C", "admin").getHeight());
	}

	@Test
	public void emptyingTheBuffersWakesTheWritersThatWait() throws Exception
	{
		m = Phone.start(false);
		// Five adds fill each buffer, and the sixth add, made on its own thread, waits. modify()
		// must wake both writers, or the joins time out with the threads still alive.
		ImageBuffer images = new ImageBuffer();
		StreamBuffer streams = new StreamBuffer();
		streams.modify();
		Image img = Image.createImage(1, 1);
		for (int i = 0; i < 5; i++) {
			images.add(img);
			streams.add(new byte[1]);
		}
		Thread image = new Thread(() -> images.add(img)), stream = new Thread(() -> streams.add(new byte[1]));
		image.start();
		stream.start();
		// Waits until both writers are actually blocked, so the wake-up is what gets tested.
		while (image.getState() != Thread.State.WAITING || stream.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		images.modify();
		streams.modify();
		image.join(2000);
		stream.join(2000);
		assertFalse(image.isAlive() || stream.isAlive());
	}

	@Test
	public void unknownProductOrRefusedStreamEndsTheLoginWithoutACrash() throws Exception
	{
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Collects uncaught exceptions from every thread; the final assert needs the list empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		camera = new CameraStub(0, "311", "admin", "pw", Phone.picture(Phone.QUARTERS));	// its threads run the devices
		try {
			// a device of a type with no stream request, then a recorder that refuses the stream
			for (String product : new String[] { "777W", "787E" }) {
				// Port 0 lets the system pick a free port for each device.
				ServerSocket device = new ServerSocket(0);
				camera.open.add(device);
				camera.thread(() -> {
					while (true)
						try (Socket s = device.accept()) {
							String req = new String(CameraStub.request(s.getInputStream()), StandardCharsets.ISO_8859_1);
							// A login request gets 200 with the product and a 30-digit session ID;
							// every other request gets the 201 refusal.
							s.getOutputStream().write((req.startsWith("Get /Login.cgi") ? "HTTP/1.1 200 OK\r\nProduct-ID=" + product
									+ "\r\nSession-ID=123456789012345678901234567890\r\n" : "HTTP/1.1 201 Too many user login\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						}
				});
				m = Phone.start(false);
				Phone.select(Phone.book(m, "Cam", "admin", "pw", "127.0.0.1", "" + device.getLocalPort()), 0);
				// Waits for login ok. and half a second more, so the stream step can fail before
				// the next product or the final check.
				Phone.waitFor(m, "login ok.", 5000);
				Thread.sleep(500);
			}
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void liveViewFrom732SAsGuestHasNoIconBar() throws Exception
	{
		assertEquals(110, view("732S", "guest").getHeight());
		// A guest gets toolbarHeight 0, which hides the bar and turns off icon taps.
		assertEquals(0, m.ipCamObject.m_cImageCanvas.toolbarHeight);
	}

	@Test
	public void wrongPasswordFailsAndExitReturnsToTheList() throws Exception
	{
		start("311", "admin");
		camera.start();
		Phone.login(m, camera, "admin", "bad");
		Displayable failed = Phone.waitFor(m, "Login failed.", 5000);
		// The failure screen offers EXIT but not MAIN.
		assertNull(Phone.command(failed, "MAIN"));
		Phone.press(failed, "EXIT");
		Phone.waitFor(m, "Connect Address Book", 2000);
	}

	@Test
	public void mainReturnsToTheCanvasAfterALogin() throws Exception
	{
		view("311", "admin");
		// the camera goes away and comes back, still silent: the MIDlet logs in again and waits
		camera.stop();
		// The new server reuses the port but starts only after MAIN, so the app stays on its login
		// text until then.
		camera = new CameraStub(camera.port(), "311", "admin", "pw", Phone.picture(Phone.QUARTERS));
		Thread.sleep(500);
		// MAIN must go back to the canvas while the login is still waiting; frames follow once the
		// camera starts.
		Phone.press(Phone.waitFor(m, "Sys. Login ...", 5000), "MAIN");
		Phone.waitFor(m, "ImageCanvas", 2000);
		camera.start();
		Phone.frame(m, Phone.QUARTERS, 5000);
	}

	@Test
	public void flipInfoAndBackOnTheCanvas() throws Exception
	{
		view("311", "admin");
		ImageCanvas canvas = m.ipCamObject.m_cImageCanvas;
		assertEquals(16, canvas.toolbarHeight);	// an admin gets the icon bar
		// Flip is the first icon of the bar
		java.lang.reflect.Method press = ImageCanvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
		java.lang.reflect.Method release = ImageCanvas.class.getDeclaredMethod("pointerReleased", int.class, int.class);
		press.setAccessible(true);
		release.setAccessible(true);
		// With the bar 16 pixels high, y 170 falls inside it on this screen, and x 4 maps to index
		// 0, Flip.
		press.invoke(canvas, 4, 170);
		release.invoke(canvas, 4, 170);
		int[] q = Phone.QUARTERS;
		// Flip must show the quarters in reverse order, which is the picture turned by 180
		// degrees.
		Phone.frame(m, new int[] { q[3], q[2], q[1], q[0] }, 5000);

		Phone.press(canvas, "Info");
		String info = ((Alert) Phone.waitFor(m, "Info", 2000)).getString();
		assertTrue(info, info.contains("Version:1.07") && info.contains("ProductID=311") && info.contains("User=ADMIN") && info.contains("Quality:75"));
		// The expected size is 629 plus the scan length, divided by 1000 in integer math: a
		// 20000-byte scan gives 20K.
		assertTrue(info, info.contains("JPEG:" + (629 + camera.frames.get(0).scan.length) / 1000 + "K (320x200)"));
		// Pulls the number before fps; the rate must lie strictly between 2 and 6.
		float rate = Float.parseFloat(info.replaceAll("(?s).*Rate:([0-9.]+) fps.*", "$1"));
		assertTrue(info, rate > 2 && rate < 6);

		Phone.press(canvas, "Back");
		Phone.waitFor(m, "Connect Address Book", 2000);
		assertFalse(m.ipCamObject.m_isRun);
	}
}
