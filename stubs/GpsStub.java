/*
 * A stand-in for a Bluetooth GPS receiver, on BlueCove's emulated stack; it is not one. It serves the
 * emulator's device registry (start it before the MIDlet searches; run with
 * -Dbluecove.emu.rmiRegistry=false, it joins the registry of another JVM), is a device of class 0x1F00,
 * the GPS major class, at address 0B1000000001, offers one serial-port service on RFCOMM channel 1,
 * and writes to each client the NMEA sentences of a text file, one line at a time ending in "\r\n",
 * at the pace given to it, cycling.
 *
 * Usage: GpsStub [--pace MILLISECONDS] FILE
 */
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class GpsStub
{
	static final String ADDRESS = "0B1000000001";

	public static void main(String[] args) throws Exception
	{
		long pace = 1000;
		File file = null;
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("--pace"))
				pace = Long.parseLong(args[++i]);
			else
				file = new File(args[i]);
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
			if (!line.trim().isEmpty())
				lines.add(line.trim());

		File classes = File.createTempFile("gps", ".properties");
		classes.deleteOnExit();
		Files.write(classes.toPath(), (ADDRESS + ".deviceClass=0x1F00\n").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", System.getProperty("bluecove.emu.rmiRegistry", "true"));
		System.setProperty("bluecove.deviceAddress", ADDRESS);
		System.setProperty("bluecove.emulator.properties", classes.getPath());
		StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
		System.out.println("GPS stand-in " + LocalDevice.getLocalDevice().getFriendlyName() + " at " + ADDRESS + ", " + lines.size() + " sentences of " + file);
		long wait = pace;
		while (true) {
			StreamConnection client = server.acceptAndOpen();
			new Thread(() -> {
				try (OutputStream out = client.openOutputStream()) {
					for (int i = 0; ; i = (i + 1) % lines.size()) {
						out.write((lines.get(i) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
						Thread.sleep(wait);
					}
				} catch (Exception e) {}
			}).start();
		}
	}
}
