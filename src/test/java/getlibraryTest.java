import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the applet through the page stand-in against python3 -m http.server as the device.
public class getlibraryTest {

	@ClassRule
	public static TemporaryFolder device = new TemporaryFolder();
	private static Process server;
	private static int port;
	/**
	 * The applet's local copies are read from and written to this directory.
	 */
	private static final File temp = new File(System.getenv("Temp"));
	private static final byte[] dll = "device decoder bytes".getBytes();

	@BeforeClass
	public static void startDevice() throws Exception {
		// The socket is closed before the server starts so that the server can bind the free port
		// it found.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
				"--directory", device.getRoot().getPath()).start();
		// Polls every 100 ms until the server accepts a connection, so tests never race its
		// startup.
		for (;;) {
			try (Socket s = new Socket("127.0.0.1", port)) { return; }
			catch (Exception e) { Thread.sleep(100); }
		}
	}

	@AfterClass
	public static void stopDevice() { server.destroy(); }

	@Before
	public void emptyTemp() throws Exception {
		temp.mkdirs();
		for (File f : temp.listFiles()) f.delete();
		for (File f : device.getRoot().listFiles()) f.delete();
	}

	private void deviceHas(String ver, byte[] data) throws Exception {
		// The version file has the form "version;length", e.g. "0102;20" for the 20-byte dll
		// below.
		write(new File(device.getRoot(), "h264dec.ver"), ver.getBytes());
		write(new File(device.getRoot(), "h264dec.dll"), data);
	}

	private static void write(File f, byte[] data) throws Exception { Files.write(f.toPath(), data); }

	private static byte[] read(String name) throws Exception { return Files.readAllBytes(new File(temp, name).toPath()); }

	private int page(String... params) throws Exception {
		// The code base host is the local server, so without RemoteHost the download goes there.
		return AppletPage.run("http://127.0.0.1:" + port + "/", params);
	}

	@Test
	public void downloadsFromCodeBaseHostWhenNoLocalCopy() throws Exception {
		deviceHas("0102;" + dll.length + "\n", dll);
		assertEquals(0, page("RemotePort=" + port, "DeviceSerialNo=SN1"));
		assertArrayEquals(dll, read("h264dec.dll"));
		assertEquals("0102", new String(read("h264dec.ver")));
	}

	@Test
	public void leavesCurrentCopyUntouched() throws Exception {
		// Local, old and device bytes are all 20 bytes long, so only the version string tells them
		// apart.
		byte[] local = "local decoder bytes!".getBytes();
		deviceHas("0102;" + dll.length + "\n", dll);
		write(new File(temp, "h264dec.ver"), "0102".getBytes());
		write(new File(temp, "h264dec.dll"), local);
		assertEquals(0, page("RemotePort=" + port, "DeviceSerialNo=SN1"));
		assertArrayEquals(local, read("h264dec.dll"));
	}

	@Test
	public void replacesOutdatedVersionFromRemoteHost() throws Exception {
		deviceHas("0102;" + dll.length + "\n", dll);
		write(new File(temp, "h264dec.ver"), "0101".getBytes());
		write(new File(temp, "h264dec.dll"), "old decoder bytes!!!".getBytes());
		// The code base host cannot resolve, so the download only succeeds if RemoteHost is used.
		assertEquals(0, AppletPage.run("http://device.invalid/", "RemoteHost=127.0.0.1",
				"RemotePort=" + port, "DeviceSerialNo=SN1"));
		assertArrayEquals(dll, read("h264dec.dll"));
		assertEquals("0102", new String(read("h264dec.ver")));
	}

	@Test
	public void wrongLengthFailsAndLeavesNoFiles() throws Exception {
		// Declares 21 bytes while 20 are served.
		deviceHas("0102;" + (dll.length + 1) + "\n", dll);
		write(new File(temp, "h264dec.ver"), "0101".getBytes());
		assertEquals(-1, page("RemotePort=" + port, "DeviceSerialNo=SN1"));
		assertFalse(new File(temp, "h264dec.dll").exists());
		assertFalse(new File(temp, "h264dec.ver").exists());
	}

	@Test
	public void deviceWithoutFilesFails() throws Exception {
		assertEquals(-1, page("RemotePort=" + port, "DeviceSerialNo=SN1"));
	}

	@Test
	public void startEndsOnceFinalStatusIsRead() throws Exception {
		// A separate JVM shows whether the process exits on its own once the status is printed;
		// with an empty device it prints -1.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
				"-cp", System.getProperty("java.class.path"), "AppletPage", "http://127.0.0.1:" + port + "/",
				"RemotePort=" + port, "DeviceSerialNo=SN1").start();
		try {
			assertTrue(start.waitFor(30, TimeUnit.SECONDS));
			assertEquals("-1", new BufferedReader(new InputStreamReader(start.getInputStream())).readLine());
		} finally { start.destroy(); }
	}
}
