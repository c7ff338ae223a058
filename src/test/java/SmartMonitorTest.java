/*
 * Tests the Smart Monitor book: monitoring on and off, motion alarms with vibration, unsupported
 * products, network errors, reconnecting after silence or a closed connection, the stored alarm
 * setting, and adding, editing and deleting cameras. A test adds a camera through the Smart
 * Monitor row and opens Smart Monitor Book. Selecting row 0 there toggles monitoring, and the
 * row's text and font show the state. The @After method turns off a monitor that is still on by
 * selecting the row again, then stops the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SmartMonitorTest
{
	CameraStub camera;
	EagleEyes m;
	javax.microedition.lcdui.List list;

	@After
	public void end() throws Exception
	{
		if (m != null && m.ipCamObject != null) {
			m.ipCamObject.m_isRun = false;
			// Selecting row 0 toggles monitoring, so it is done only while monitoring is on;
			// otherwise it would turn monitoring on.
			if (m.ipCamObject.GetSMEnable())
				Phone.select(list, 0);
		}
		if (camera != null)
			camera.stop();
	}

	/** Starts the phone, adds a camera at this port through "Smart Monitor" and opens its book. */
	javax.microedition.lcdui.List book(int port) throws Exception
	{
		m = Phone.start(false);
		Phone.select(Phone.current(m), 1);
		Phone.fill(Phone.waitFor(m, "Address Book", 2000), "Cam", "admin", "pw", "127.0.0.1", "" + port);
		Phone.select(Phone.waitFor(m, "Select Item", 2000), 1);
		return list = (javax.microedition.lcdui.List) Phone.waitFor(m, "Smart Monitor Book", 2000);
	}

	/** Starts a stand-in of the RTSP family with these pictures and turns its monitor on. */
	javax.microedition.lcdui.List monitor(File... pictures) throws Exception
	{
		camera = new CameraStub(0, "311", "admin", "pw", pictures);
		camera.start();
		javax.microedition.lcdui.List list = book(camera.port());
		Phone.select(list, 0);
		// Row 0 reads Cam Monitor ON once monitoring is running.
		waitForRow(list, "Cam Monitor ON", 3000);
		return list;
	}

	static void waitForRow(javax.microedition.lcdui.List list, String row, long ms) throws Exception
	{
		// Polls row 0 until it matches or the time runs out; the assert then reports the last
		// text.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !list.getString(0).equals(row); )
			Thread.sleep(50);
		assertEquals(row, list.getString(0));
	}

	/** Asserts that the monitor goes on hearing from its camera. */
	static void listening(IPCamObject cam) throws Exception
	{
		// m_lTime must grow during 2.5 seconds while the monitor stays enabled, showing that data
		// keeps arriving.
		long before = cam.m_lTime;
		Thread.sleep(2500);
		assertTrue(cam.GetSMEnable() && cam.m_lTime > before);
	}

	static void assertClosed(InputStream in)
	{
		try {
			// read() must throw: a return, even -1, means the stream is still open.
			in.read();
			fail("stream still open");
		} catch (IOException e) {}
	}

	@Test
	public void monitorOnAndOff() throws Exception
	{
		javax.microedition.lcdui.List list = monitor(Phone.picture(Phone.QUARTERS));
		// SMSelFont marks an enabled row and SMDisFont a disabled one.
		assertEquals(m.SMSelFont, list.getFont(0));
		listening(m.ipCamObject);

		Phone.select(list, 0);
		assertEquals(m.SMDisFont, list.getFont(0));
		assertClosed(m.ipCamObject.m_is);
	}

	@Test
	public void motionRaisesTheAlarmAndShowsTheCamera() throws Exception
	{
		List<Integer> vibrations = new CopyOnWriteArrayList<>();
		Device device = DeviceFactory.getDevice();
		// A proxy records each vibrate duration and passes every call on to the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, method, args) -> {
			if (method.getName().equals("vibrate"))
				vibrations.add((Integer) args[0]);
			return method.invoke(device, args);
		}));
		try {
			int[] q = Phone.QUARTERS;
			// The second picture swaps the quarters left and right, so the frames alternate and
			// differ. The live view must then show the first picture.
			javax.microedition.lcdui.List list = monitor(Phone.picture(q), Phone.picture(new int[] { q[1], q[0], q[3], q[2] }));
			Phone.frame(m, q, 8000);
			assertEquals(Integer.valueOf(1000), vibrations.get(0));	// "Alarm & Vibrate", the first setting
			// After the alarm, monitoring is off and the row uses the disabled font.
			assertFalse(m.ipCamObject.GetSMEnable());
			assertEquals(m.SMDisFont, list.getFont(0));
		} finally {
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void errorsOfSupportAndNetwork() throws Exception
	{
		camera = new CameraStub(0, "787E", "admin", "pw", Phone.picture(Phone.QUARTERS));
		camera.start();
		javax.microedition.lcdui.List list = book(camera.port());
		Phone.select(list, 0);
		Alert alert = (Alert) Phone.waitFor(m, "Alarm", 3000);
		// A 787E answers but cannot be monitored; the alert puts the camera name on its first
		// line.
		assertEquals("Cam\nNo support the Smart Monitor!", alert.getString());
		assertFalse(m.ipCamObject.GetSMEnable());
		// Dismissing the alert returns to the book.
		Phone.run(alert, Alert.DISMISS_COMMAND);
		Phone.waitFor(m, "Smart Monitor Book", 2000);

		camera.stop();
		// With the server stopped, the next toggle ends in the network error alert and the row
		// stays disabled.
		Phone.select(list, 0);
		assertEquals("Cam\nThe network is error!", ((Alert) Phone.waitFor(m, "Alarm", 3000)).getString());
		assertEquals(m.SMDisFont, list.getFont(0));
	}

	@Test
	public void reconnectsAfterTwentySecondsOfSilenceOrAClose() throws Exception
	{
		camera = new CameraStub(0, "311", "admin", "pw", Phone.picture(Phone.QUARTERS));
		camera.start();
		// a relay to the camera that can hold back what the camera sends on the open connection
		ServerSocket relay = new ServerSocket(0);
		List<Socket> silent = new CopyOnWriteArrayList<>();
		List<Socket> accepted = new CopyOnWriteArrayList<>();
		camera.thread(() -> {
			while (true) {
				// Each phone connection gets its own connection to the camera, and both directions
				// are piped.
				Socket phone = relay.accept(), cam = new Socket("127.0.0.1", camera.port());
				accepted.add(phone);
				camera.thread(() -> pipe(phone, cam, silent));
				camera.thread(() -> pipe(cam, phone, silent));
			}
		});
		javax.microedition.lcdui.List list = book(relay.getLocalPort());
		Phone.select(list, 0);
		waitForRow(list, "Cam Monitor ON", 3000);
		// Putting the first phone socket in silent keeps the camera's bytes from reaching the
		// phone while the connection stays open. Clearing the row text lets waitForRow see ON
		// reported again.
		silent.add(accepted.get(0));
		list.set(0, "Cam", null);

		waitForRow(list, "Cam Monitor ON", 45000);	// the watchdog closes the stream after 20 to 40 s
		// A second accepted connection shows that the monitor reconnected and did not keep using
		// the silenced one.
		assertEquals(2, accepted.size());
		listening(m.ipCamObject);

		// the camera closes the connection: the monitor logs in again at once
		list.set(0, "Cam", null);
		// Closing the phone side of the second connection ends both of its pipes; a third
		// connection must follow within 3 seconds.
		accepted.get(1).close();
		waitForRow(list, "Cam Monitor ON", 3000);
		assertEquals(3, accepted.size());
		listening(m.ipCamObject);
		relay.close();
	}

	static void pipe(Socket from, Socket to, List<Socket> silent) throws IOException
	{
		InputStream in = from.getInputStream();
		OutputStream out = to.getOutputStream();
		byte[] buf = new byte[4096];
		try {
			// Copies until end of stream, dropping bytes bound for a socket in silent. The finally
			// closes both sockets, so a close on either side ends the pair.
			for (int n; (n = in.read(buf)) != -1; )
				if (!silent.contains(to))
					out.write(buf, 0, n);
		} finally {
			from.close();
			to.close();
		}
	}

	@Test
	public void alarmSettingIsStored() throws Exception
	{
		// No server is started; the port only fills the book entry.
		book(1);
		// Each pair is a list index and O for OK or E for EXIT. Index 3 is saved, 1 is cancelled
		// and 2 is saved, so a new SMForm must hold index 2's text, Vibrating alert.
		for (int[] choice : new int[][] { { 3, 'O' }, { 1, 'E' }, { 2, 'O' } }) {
			SMForm form = new SMForm(m);
			Phone.press(form.GetDisplayable(), "SM setting");
			javax.microedition.lcdui.List setting = (javax.microedition.lcdui.List) Phone.waitFor(m, "SM Setting", 2000);
			// Each new form opens the list on the choice saved last, and tempRsStr holds that
			// choice's text.
			assertEquals(form.tempRsStr, setting.getString(setting.getSelectedIndex()));
			setting.setSelectedIndex(choice[0], true);
			Phone.press(setting, choice[1] == 'O' ? "OK" : "EXIT");
			Phone.waitFor(m, "Smart Monitor Book", 2000);
		}
		assertEquals("Vibrating alert", new SMForm(m).tempRsStr);
	}

	@Test
	public void addEditAndDeleteInTheMonitorBook() throws Exception
	{
		javax.microedition.lcdui.List list = book(1);
		Phone.press(list, "Add");
		Phone.fill(Phone.waitFor(m, "Address Book", 2000), "Yard", "guest", "g", "10.0.0.2", "80");
		list.setSelectedIndex(1, true);
		Phone.press(list, "Edit");
		Form form = (Form) Phone.waitFor(m, "Address Book", 2000);
		// Field 3 of the form holds the IP address.
		assertEquals("10.0.0.2", ((TextField) form.get(3)).getString());
		Phone.fill(form, "Yard", "guest", "g", "10.0.0.3", "80");
		assertArrayEquals(new String[] { "Cam  127.0.0.1", "Yard  10.0.0.3" }, Phone.rows(list));
		list.setSelectedIndex(0, true);
		// Two deletes at row 0 empty the book, and the add form opens.
		Phone.press(list, "Del");
		Phone.press(list, "Del");
		assertEquals(0, m.GetAddressBookNum());
		Phone.waitFor(m, "Address Book", 2000);
	}

	@Test
	public void backgroundKeepsMonitorsAndExitClosesThem() throws Exception
	{
		javax.microedition.lcdui.List list = monitor(Phone.picture(Phone.QUARTERS));
		// Monitoring must go on after this command. Exit from the main list must then close the
		// camera's stream.
		Phone.press(list, "Smart Monitor");
		listening(m.ipCamObject);
		Phone.press(list, "Cancel");
		Displayable main = Phone.waitFor(m, "Select Item", 2000);
		Phone.press(main, "Exit");
		assertClosed(m.ipCamObject.m_is);
	}
}
