import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class GpsTest
{
	/** The shared GPS screen, opened from the live view of a camera of the stand-in. */
	static Displayable gpsScreen(CameraStub camera) throws Exception
	{
		camera.start();
		EagleEyes m = Phone.start(false);
		Phone.login(m, camera, "admin", "pw");
		Phone.frame(m, Phone.QUARTERS, 5000);
		Phone.press(m.ipCamObject.m_cImageCanvas, "GPS");
		return Phone.waitFor(m, "GPS", 2000);
	}

	/** Waits for the search to end and returns each text the search line showed while it ran. */
	static String search(Displayable gps) throws Exception
	{
		ImageCanvas.connectItem.setText("");
		Phone.press(gps, "Search");
		assertNull(Phone.command(gps, "OK"));
		String said = "";
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (!said.endsWith(ImageCanvas.connectItem.getText()))
				said += ImageCanvas.connectItem.getText();
			if (end - System.currentTimeMillis() > 200 && Phone.command(gps, "Search") != null)
				end = System.currentTimeMillis() + 200;	// Search is back, just before the last words
		}
		assertNotNull(Phone.command(gps, "Search"));
		return said;
	}

	/** A GPS stand-in in its own JVM, with a sentence without a fix before each with one. */
	static Process gpsStub(String... jvmOptions) throws Exception
	{
		File nmea = new File("target/gps.nmea");
		Files.write(nmea.toPath(), ("$GPGGA,123518,,,,,0,00,,,M,,M,,*6A\n"
				+ "$GPGGA,123519,2503.1234,N,12131.5678,E,1,08,0.9,545.4,M,46.9,M,,*47\n").getBytes());
		List<String> command = new ArrayList<>();
		Collections.addAll(command, System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"));
		Collections.addAll(command, jvmOptions);
		Collections.addAll(command, "GpsStub", "--pace", "250", nmea.getPath());
		Process gpsStub = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(new BufferedReader(new InputStreamReader(gpsStub.getInputStream())).readLine().startsWith("GPS stand-in"));
		return gpsStub;
	}

	@Test
	public void searchFindsTheGpsAndShowsItsPosition() throws Exception
	{
		Process gpsStub = gpsStub();
		CameraStub camera = new CameraStub(0, "311", "admin", "pw", Phone.picture(Phone.QUARTERS));
		try {
			Displayable gps = gpsScreen(camera);
			String found = search(gps);
			assertEquals("EmuDevice0B1000000001 [GPS]\n[Completed]\n", found);
			assertEquals("EmuDevice0B1000000001\n", ImageCanvas.DeviceItem.getText());
			// the sentence without a fix is passed over; 2503.1234 is 25 degrees 3.1234 minutes
			assertEquals("25.052055,121.52612", ImageCanvas.LocateItem.getText());
			assertEquals("valid", ImageCanvas.SignalItem.getText());

			EagleEyes m = (EagleEyes) org.microemu.MIDletBridge.getCurrentMIDlet();
			Phone.press(gps, "OK");
			Phone.waitFor(m, "ImageCanvas", 2000);
			Phone.press(m.ipCamObject.m_cImageCanvas, "GPS");
			Phone.press(Phone.waitFor(m, "GPS", 2000), "Back");
			Phone.waitFor(m, "ImageCanvas", 2000);
			m.ipCamObject.m_isRun = false;
		} finally {
			gpsStub.destroy();
			gpsStub.waitFor();
			camera.stop();
		}
	}
}
