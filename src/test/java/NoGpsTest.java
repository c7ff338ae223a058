/*
 * Runs the GPS search three times on one screen. The first runs with no Bluetooth stack reachable,
 * the second after this JVM serves its own emulated registry and a GPS process joins it, and the
 * third after that process is stopped. Every search must end with Search back, and OK must be
 * shown only after a search that found the GPS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class NoGpsTest
{
	@Test
	public void searchWithoutStackOrGpsEndsWithSearchBack() throws Exception
	{
		CameraStub camera = new CameraStub(0, "311", "admin", "pw", Phone.picture(Phone.QUARTERS));
		Process gpsStub = null;
		try {
			Displayable gps = GpsTest.gpsScreen(camera);
			// no emulated Bluetooth stack is reachable: its error shows
			assertEquals("", GpsTest.search(gps));
			assertTrue(ImageCanvas.DeviceItem.getText(), ImageCanvas.DeviceItem.getText().startsWith("javax.bluetooth.BluetoothStateException"));

			// this phone serves its own registry, where the GPS stand-in joins it
			File classes = new File("target/gps.properties");
			// The registry file gives the GPS device at 0B1000000001 a device class, and the phone
			// takes 0B1000000002, so the two addresses differ.
			Files.write(classes.toPath(), "0B1000000001.deviceClass=0x1F00\n".getBytes());
			System.setProperty("bluecove.emulator.properties", classes.getPath());
			System.setProperty("bluecove.deviceAddress", "0B1000000002");
			System.setProperty("bluecove.emu.rmiRegistry", "true");
			// Brings up the local stack with these properties before the GPS process is started.
			LocalDevice.getLocalDevice();
			gpsStub = GpsTest.gpsStub("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=false");
			assertEquals("EmuDevice0B1000000001 [GPS]\n[Completed]\n", GpsTest.search(gps));
			assertNotNull(Phone.command(gps, "OK"));

			// the GPS is gone: the next search finds no device
			gpsStub.destroy();
			gpsStub.waitFor();
			// Gives the stack time after the GPS process ends before the next search.
			Thread.sleep(6000);
			assertEquals("[Completed]\n", GpsTest.search(gps));
			assertEquals("[No Device]\n", ImageCanvas.DeviceItem.getText());
			assertNull(Phone.command(gps, "OK"));
		} finally {
			if (gpsStub != null)
				gpsStub.destroy();
			camera.stop();
		}
	}
}
