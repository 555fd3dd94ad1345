package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The port itself: opening and closing it. The device end of the pty pair is left to each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MT188PortTest
{
	private File dir;
	private String port;
	private Process socat;
	private final MT188 reader = new MT188();

	@Before
	public void makePtyPair() throws Exception
	{
		dir = Files.createTempDirectory("mt188").toFile();
		port = new File(dir, "port").getPath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + ".device").start();
		while(!new File(port).exists() || !new File(port + ".device").exists())
		{
			Thread.sleep(10);
		}
	}

	@After
	public void closeAll() throws Exception
	{
		reader.MT188_CloseComm();
		socat.destroy();
		socat.waitFor();
		dir.delete();
	}

	@Test
	public void opensAndClosesAPort() throws Exception
	{
		MT188 other = new MT188();
		assertEquals(1, reader.MT188_OpenComm("", 9600));
		assertEquals(2, reader.MT188_OpenComm(port, 0));
		// Refused before the port was touched: nothing is open to write to.
		assertEquals(1, reader.MT188_GetStatus(new byte[2]));

		assertEquals(0, reader.MT188_OpenComm(port, 9600));
		// A port is held by one opener at a time.
		assertThrows(IOException.class, () -> other.MT188_OpenComm(port, 9600));
		assertEquals(0, reader.MT188_CloseComm());
		assertEquals(0, other.MT188_OpenComm(port, 9600));
		other.MT188_CloseComm();

		assertThrows(IOException.class, () -> reader.MT188_OpenComm(new File(dir, "none").getPath(), 9600));
	}

	@Test
	public void listsThisMachinesPorts()
	{
		String[] names = new SerialPortFinder().getAllDevices();
		String[] paths = new SerialPortFinder().getAllDevicesPath();
		String[] entries = new String[names.length];
		String[] entryValues = new String[paths.length];

		assertEquals(names.length == 0 ? 1 : 0, reader.MT188_GetLocalCommName(entries, entryValues));
		assertArrayEquals(names, entries);
		assertArrayEquals(paths, entryValues);
	}
}
