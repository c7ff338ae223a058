import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class NoGpsTest
{
	@Test
	public void searchWithoutStackOrGpsEndsWithSearchBack() throws Exception
	{
		CameraStub camera = new CameraStub(0, "311", "admin", "pw", Phone.picture(Phone.QUARTERS));
		try {
			Displayable gps = GpsTest.gpsScreen(camera);
			// no emulated Bluetooth stack is reachable: its error shows
			assertEquals("", GpsTest.search(gps));
			assertTrue(ImageCanvas.DeviceItem.getText(), ImageCanvas.DeviceItem.getText().startsWith("javax.bluetooth.BluetoothStateException"));

			// this phone serves its own registry, where no other device is
			System.setProperty("bluecove.emu.rmiRegistry", "true");
			assertEquals("[Completed]\n", GpsTest.search(gps));
			assertEquals("[No Device]\n", ImageCanvas.DeviceItem.getText());
			assertNull(Phone.command(gps, "OK"));
		} finally {
			camera.stop();
		}
	}
}
