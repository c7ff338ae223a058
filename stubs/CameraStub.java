/*
 * A stand-in for a network camera or video recorder, so that the MIDlet can be tried and tested
 * without one. It is not such a device: it speaks, on one TCP port, the requests that IPCamObject
 * sends for one family of devices, chosen by the product ID it is given:
 *   RTSP-tunnelled family (e.g. 311, an IP camera; 718, a recorder): cgi-bin requests with Basic
 *     auth, then RTSP over HTTP with the frames as RTP/JPEG (RFC 2435);
 *   recorder family (787E, 783E): Login.cgi, RequestStream.cgi, GetSysCfg.cgi and Getvideo.cgi;
 *     also the megapixel cameras (940C, 940W), whose frame sizes count the frame header too;
 *   733 family (9440, 733;): as the recorders, with the video on a second port in packets;
 *   732S: a binary login and video request.
 * Frames are made from the image files given to it (any format ImageIO reads), each scaled to fit
 * 320x200 and encoded by ImageIO's JPEG writer, and sent in turn four times a second, cycling.
 * The RTSP family also answers SmartMonitor.cgi: once a second, motion ("Start") when the next
 * image differs from the one before it, else "Still".
 * A login with the user named "guest" gets the lowest user level.
 *
 * Usage: CameraStub [--port N] [--product ID] [--user NAME] [--password WORD] IMAGE...
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CameraStub
{
	static final int FPS = 4;
	static final String RTSP = "RTSP", RECORDER = "recorder", F733 = "733", F732S = "732S";

	/** One frame: its picture, its JPEG, and the parts of the JPEG that RTP/JPEG carries. */
	static class Frame
	{
		BufferedImage image;
		byte[] jpeg, qtables = new byte[128], scan;
	}

	final String product, user, password, family;
	final List<Frame> frames = new ArrayList<>();
	final ServerSocket server;
	ServerSocket streamServer;	// the 733 family's video port
	DatagramSocket udp;			// the 733 family's keep-alives, by session in keptAlive
	final Map<String, OutputStream> tunnels = new ConcurrentHashMap<>();
	final Set<String> sessions = ConcurrentHashMap.newKeySet(), keptAlive = ConcurrentHashMap.newKeySet();
	final List<Closeable> open = new CopyOnWriteArrayList<>();
	final Random random = new SecureRandom();

	public CameraStub(int port, String product, String user, String password, File... images) throws IOException
	{
		this.product = product;
		this.user = user;
		this.password = password;
		family = product.equals("732S") ? F732S : product.matches("733;|94[456]0") ? F733
				: product.matches("78[37]E|940[CW]") ? RECORDER : RTSP;
		for (File f : images)
			frames.add(frame(f));
		if (frames.isEmpty())
			throw new IOException("no images");
		server = new ServerSocket(port);
		open.add(server);
		if (family == F733) {
			streamServer = new ServerSocket(0);
			udp = new DatagramSocket(server.getLocalPort());
			open.add(streamServer);
			open.add(udp);
		}
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** Answers on as many connections as are opened, one thread each. */
	public void start()
	{
		accept(server, false);
		if (streamServer != null) {
			accept(streamServer, true);
			thread(() -> {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					udp.receive(p);
					String sid = header(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1), "Session");
					if (sessions.contains(sid))
						keptAlive.add(sid);
				}
			});
		}
	}

	/** Closes the ports and every connection. */
	public void stop()
	{
		for (Closeable c : open)
			try {
				c.close();
			} catch (IOException e) {}
	}

	interface Job { void run() throws Exception; }

	void thread(Job job)
	{
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {}
		});
		t.setDaemon(true);
		t.start();
	}

	void accept(ServerSocket ss, boolean video)
	{
		thread(() -> {
			while (true) {
				Socket s = ss.accept();
				open.add(s);
				thread(() -> {
					try {
						if (video)
							video733(s);
						else
							serve(s);
					} finally {
						s.close();
						open.remove(s);
					}
				});
			}
		});
	}

	/** Scales an image to fit 320x200, in whole blocks of 8 as RTP/JPEG carries them, and encodes it. */
	static Frame frame(File file) throws IOException
	{
		BufferedImage src = ImageIO.read(file);
		if (src == null)
			throw new IOException("not an image: " + file);
		double k = Math.min(320.0 / src.getWidth(), 200.0 / src.getHeight());
		Frame f = new Frame();
		f.image = new BufferedImage(Math.max(8, (int) (src.getWidth() * k) / 8 * 8), Math.max(8, (int) (src.getHeight() * k) / 8 * 8), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = f.image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, f.image.getWidth(), f.image.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(f.image, "jpg", out);
		f.jpeg = out.toByteArray();
		for (int p = 2; ; p += 2 + u16(f.jpeg, p + 2)) {
			int marker = f.jpeg[p + 1] & 0xFF, end = p + 2 + u16(f.jpeg, p + 2);
			if (marker == 0xDB)		// DQT: one or more tables of 64 bytes, each after its number
				for (int q = p + 4; q < end; q += 65)
					System.arraycopy(f.jpeg, q + 1, f.qtables, 64 * (f.jpeg[q] & 0x0F), 64);
			if (marker == 0xDA) {	// SOS: the entropy-coded data follows, up to and with EOI
				f.scan = java.util.Arrays.copyOfRange(f.jpeg, end, f.jpeg.length);
				return f;
			}
		}
	}

	static int u16(byte[] b, int p)
	{
		return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
	}

	String id(int length)
	{
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder b = new StringBuilder();
		while (b.length() < length)
			b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	boolean guest()
	{
		return user.equals("guest");
	}

	/** Reads a request: up to its blank line, or the 96 bytes of a "devicemagic" one. */
	static byte[] request(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) {
			b.write(c);
			String s = b.toString("ISO-8859-1");
			if (s.endsWith("\r\n\r\n") || (s.startsWith("devicemagic") && b.size() == 96))
				return b.toByteArray();
		}
		return null;
	}

	static String param(String text, String name)
	{
		int p = text.indexOf(name + "=");
		if (p < 0)
			return null;
		String v = text.substring(p + name.length() + 1);
		return v.split("[&; \r\n]", 2)[0];
	}

	/** The value of a "Name: value" line. */
	static String header(String text, String name)
	{
		return param(text.replace(name + ": ", name + "="), name);
	}

	/** An HTTP reply, whole in one write. */
	static void reply(OutputStream out, String status, String body) throws IOException
	{
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	boolean authorized(String request)
	{
		String auth = param(request.replace("Authorization: Basic ", "Authorization="), "Authorization");
		return auth != null && new String(Base64.getDecoder().decode(auth), StandardCharsets.ISO_8859_1).equals(user + ":" + password);
	}

	void serve(Socket s) throws Exception
	{
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		byte[] head = request(in);
		if (head == null)
			return;
		String req = new String(head, StandardCharsets.ISO_8859_1);
		if (req.startsWith("devicemagic")) {
			device732S(head, out);
			return;
		}
		String[] line = req.split(" +", 3);
		String path = line[1].split("\\?")[0];
		String sid = param(line[1], "SessionID");
		if (family == RTSP && path.startsWith("/cgi-bin/")) {
			if (!authorized(req))
				reply(out, "401 Unauthorized", "");
			else if (path.equals("/cgi-bin/guest/Login.cgi"))
				reply(out, "200 OK", "Product-ID-Minor=" + product + "\nUser-Level=" + (guest() ? "GUEST" : "ADMIN") + "\n");
			else if (path.equals("/cgi-bin/user/Config.cgi"))
				reply(out, "200 OK", config(param(line[1], "category")));
			else if (path.equals("/cgi-bin/guest/SmartMonitor.cgi")) {
				out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// once a second: "Start" when the next frame differs from the one before it
				for (int n = 1; ; n++) {
					out.flush();
					Thread.sleep(1000);
					boolean motion = difference(frames.get((n - 1) % frames.size()).image, frames.get(n % frames.size()).image) > 10;
					out.write(("SmartMonitor=" + (motion ? "Start" : "Still") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			else
				reply(out, "404 Not Found", "");
		} else if (family == RTSP && path.equals("/live/mjpeg") && line[0].equals("GET")) {
			// The tunnel's replies and video go out here; the POST with the same cookie feeds it.
			tunnels.put(header(req, "x-sessioncookie"), out);
			out.write("HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			while (in.read() != -1) {}
		} else if (family == RTSP && path.equals("/live/mjpeg") && line[0].equals("POST")) {
			rtsp(in, tunnels.get(header(req, "x-sessioncookie")));
		} else if (family == F732S && path.equals("/Login.cgi")) {
			return;		// closes without a byte, which sends the MIDlet to the 732S login
		} else if (family != RTSP && family != F732S && path.equals("/Login.cgi")) {
			if (user.equals(param(line[1], "Username")) && password.equals(param(line[1], "Password"))) {
				sid = id(30);
				sessions.add(sid);
				reply(out, "200 OK", "Product-ID=" + product + "\r\nSession-ID=" + sid + "\r\n");
			} else
				reply(out, "202 Illegal user", "");
		} else if (family != RTSP && family != F732S && sid != null && !sessions.contains(sid)) {
			reply(out, "202 Illegal user", "");
		} else if (family == RECORDER && path.equals("/RequestStream.cgi")) {
			reply(out, "200 OK", ";USERLEVEL=" + (guest() ? 0 : 30) + ";SLAVENUM=1;SID=1;STYPE=0;SPROTOCOL=0;\r\n");
		} else if (family == F733 && path.equals("/RequestStream.cgi")) {
			reply(out, "200 OK", ";USERLEVEL=" + (guest() ? 0 : 30) + ";ExtraOperation-Mode=1;Device-ID0=1;Device-Type0=0;Device-ID1=0;Device-Type1=0;Stream-Port="
					+ streamServer.getLocalPort() + ";\r\n");
		} else if (family == RECORDER && path.equals("/GetSysCfg.cgi")) {
			// The system flags are byte 162 of the reply: none set, no hot point and one channel.
			byte[] top = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			out.write(top);
			out.write(new byte[163 - top.length]);
		} else if (family == RECORDER && path.equals("/Getvideo.cgi")) {
			for (int n = 0; ; n++) {
				byte[] jpeg = frames.get(n % frames.size()).jpeg;
				int size = jpeg.length + (product.startsWith("940") ? 8 : 0);
				out.write(new byte[] { 0, 0, (byte) size, (byte) (size >> 8), 0, 0, 0, 0 });
				out.write(jpeg);
				out.flush();
				Thread.sleep(1000 / FPS);
			}
		} else
			reply(out, "404 Not Found", "");
	}

	/** The mean difference of two pictures' channels, 0 to 255. */
	static double difference(BufferedImage a, BufferedImage b)
	{
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return 255;
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int shift = 0; shift < 24; shift += 8)
					sum += Math.abs((a.getRGB(x, y) >> shift & 0xFF) - (b.getRGB(x, y) >> shift & 0xFF));
		return sum / (3.0 * a.getWidth() * a.getHeight());
	}

	String config(String category)
	{
		if (category.startsWith("Video.I0.Jpeg"))
			return "Video.I0.Jpeg.Quality=75\n";	// the quality ImageIO encodes with
		if (category.startsWith("DVR.Device"))
			return "DVR.Device.CH1.ID=1\nDVR.Device.CH1.Protocol=RTSP\n";
		if (category.startsWith("GPS"))
			return "GPS.Location=\n";				// no receiver here
		return "";
	}

	/** The RTSP requests of a tunnel, each base64-encoded on its own; replies go to the tunnel. */
	void rtsp(InputStream in, OutputStream out) throws Exception
	{
		StringBuilder b64 = new StringBuilder(), text = new StringBuilder();
		String session = null;
		for (int c; out != null && (c = in.read()) != -1; ) {
			b64.append((char) c);
			if (b64.length() < 4)
				continue;
			text.append(new String(Base64.getDecoder().decode(b64.toString()), StandardCharsets.ISO_8859_1));
			b64.setLength(0);
			while (text.length() > 0 && (text.charAt(0) == '\r' || text.charAt(0) == '\n'))
				text.deleteCharAt(0);
			int end = text.indexOf("\r\n\r\n") + 4;
			if (end < 4)
				continue;
			String length = header(text.substring(0, end), "Content-length");
			if (text.length() < end + (length == null ? 0 : Integer.parseInt(length)))
				continue;
			String req = text.substring(0, end);
			text.delete(0, end + (length == null ? 0 : Integer.parseInt(length)));
			String method = req.split(" ")[0], top = "RTSP/1.0 200 OK\r\nCSeq: " + header(req, "CSeq") + "\r\n";
			if (!authorized(req))
				top = top.replace("200 OK", "401 Unauthorized") + "\r\n";
			else if (method.equals("DESCRIBE")) {
				String sdp = "v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=" + product + "\r\nt=0 0\r\nm=video 0 RTP/AVP 26\r\na=control:track1\r\n"
						+ "m=audio 0 RTP/AVP 0\r\na=control:track2\r\n";
				top += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
			} else if (method.equals("SETUP")) {
				session = String.valueOf(10000000 + random.nextInt(90000000));
				top += "Session: " + session + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
			} else if (method.equals("SET_PARAMETER"))
				top += "Session: " + session + "\r\n\r\n";
			else if (method.equals("PLAY")) {
				out.write((top + "Session: " + session + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				play(new DataOutputStream(out));
				return;
			} else
				top = top.replace("200 OK", "405 Method Not Allowed") + "\r\n";
			out.write(top.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	/** RTP/JPEG on interleaved channel 0, one packet a frame, and one RTCP report after the first. */
	void play(DataOutputStream out) throws Exception
	{
		int ssrc = random.nextInt();
		for (int n = 0; ; n++) {
			Frame f = frames.get(n % frames.size());
			out.writeByte('$');
			out.writeByte(0);
			out.writeShort(12 + 8 + 4 + 128 + f.scan.length);
			out.write(new byte[] { (byte) 0x80, (byte) 0x9A });	// RTP version 2; marker, as each packet ends a frame; type 26
			out.writeShort(n);
			out.writeInt(n * 90000 / FPS);
			out.writeInt(ssrc);
			out.writeInt(0);	// type-specific, fragment offset 0
			out.write(new byte[] { 1, (byte) 255, (byte) (f.image.getWidth() / 8), (byte) (f.image.getHeight() / 8) });
			out.writeInt(128);	// the quantisation table header: both tables follow
			out.write(f.qtables);
			out.write(f.scan);
			if (n == 0) {		// a sender report and its source description, on channel 1
				out.write(new byte[] { '$', 1, 0, 52, (byte) 0x80, (byte) 200, 0, 6 });
				out.writeInt(ssrc);
				out.writeLong(System.currentTimeMillis());
				out.writeInt(0);
				out.writeInt(1);
				out.writeInt(f.scan.length);
				out.write(new byte[] { (byte) 0x81, (byte) 202, 0, 5 });
				out.writeInt(ssrc);
				out.write(new byte[] { 1, 12 });
				out.write(String.format("%08x@cam", ssrc).getBytes(StandardCharsets.ISO_8859_1));
				out.write(new byte[2]);
			}
			out.flush();
			Thread.sleep(1000 / FPS);
		}
	}

	/** The 733 family's video port: packets of at most 1600 bytes, the JPEG's byte pairs swapped. */
	void video733(Socket s) throws Exception
	{
		InputStream in = new BufferedInputStream(s.getInputStream());
		String req = new String(request(in), StandardCharsets.ISO_8859_1);
		byte[] body = new byte[Integer.parseInt(header(req, "Content-Length"))];
		for (int got = 0, n; got < body.length && (n = in.read(body, got, body.length - got)) != -1; got += n) {}
		if (!sessions.contains(header(new String(body, StandardCharsets.ISO_8859_1), "Session")))
			return;
		OutputStream out = s.getOutputStream();
		for (int n = 0; ; n++) {
			byte[] jpeg = frames.get(n % frames.size()).jpeg;
			byte[] data = new byte[32 + jpeg.length];
			int len = data.length;
			data[24] = (byte) (((len >> 8) & 0x07) | ((len >> 11) & 0x0F) << 4);
			data[25] = (byte) ((len >> 15) & 0x7F);
			data[27] = (byte) len;
			System.arraycopy(jpeg, 0, data, 32, jpeg.length);
			for (int i = 32; i + 1 < data.length; i += 2) {
				data[i] = jpeg[i - 31];
				data[i + 1] = jpeg[i - 32];
			}
			for (int p = 0; p < data.length; p += 1592) {
				int size = 8 + Math.min(1592, data.length - p);
				out.write(new byte[] { 0, 0, (byte) size, (byte) (size >> 8), 0, 0, 0, 0 });
				out.write(data, p, size - 8);
			}
			out.flush();
			Thread.sleep(1000 / FPS);
		}
	}

	/** The 732S login (user and password at byte 32) and video request (1 at byte 12). */
	void device732S(byte[] req, OutputStream out) throws Exception
	{
		String[] login = new String(req, 32, 64, StandardCharsets.ISO_8859_1).trim().split(";");
		if (req[12] == 1) {
			if (!sessions.contains(new String(req, 16, 15, StandardCharsets.ISO_8859_1)))
				return;
			for (int n = 0; ; n++) {
				byte[] jpeg = frames.get(n % frames.size()).jpeg;
				byte[] head = new byte[32];
				System.arraycopy("****".getBytes(StandardCharsets.ISO_8859_1), 0, head, 0, 4);
				head[4] = (byte) jpeg.length;
				head[5] = (byte) (jpeg.length >> 8);
				out.write(head);
				out.write(jpeg);
				out.flush();
				Thread.sleep(1000 / FPS);
			}
		}
		byte[] answer = new byte[96];
		if (login.length > 2 && login[1].equals(user) && login[2].equals(password)) {
			String sid = id(15);
			sessions.add(sid);
			byte[] text = ("AVC732S       " + sid + "  " + (guest() ? 600 : 0) + ";0;0;1;0;").getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(text, 0, answer, 0, text.length);
		}
		out.write(answer);
		out.flush();
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8080;
		String product = "311", user = "admin", password = "admin";
		List<File> images = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--product"))
				product = args[++i];
			else if (args[i].equals("--user"))
				user = args[++i];
			else if (args[i].equals("--password"))
				password = args[++i];
			else
				images.add(new File(args[i]));
		}
		CameraStub stub = new CameraStub(port, product, user, password, images.toArray(new File[0]));
		System.out.println("camera stand-in, product " + product + " (" + stub.family + " family), on port " + stub.port());
		stub.start();
		Thread.currentThread().join();
	}
}
