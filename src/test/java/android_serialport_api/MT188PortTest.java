package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The port and the frame layer. The test plays the device itself on the other end of a pty pair.
 */
@RunWith(RobolectricTestRunner.class)
public class MT188PortTest
{
	private File dir;
	private String port;
	private Process socat;
	private SerialPort device;
	private final MT188 reader = new MT188();

	@Before
	public void makePtyPair() throws Exception
	{
		dir = Files.createTempDirectory("mt188").toFile();
		port = new File(dir, "port").getPath();
		socat = MT188Reader.ptyPair(port, port + ".device");
		// The test holds the device end of the pair and answers requests by hand.
		device = new SerialPort(new File(port + ".device"), 9600, 0);
	}

	@After
	public void closeAll() throws Exception
	{
		reader.MT188_CloseComm();
		device.close();
		socat.destroy();
		socat.waitFor();
		dir.delete();
	}

	@Test
	public void opensAndClosesAPort() throws Exception
	{
		MT188 other = new MT188();
		assertEquals(1, reader.MT188_OpenComm("", 9600));
		// An empty path gives 1; a baud rate of 0 gives 2.
		assertEquals(2, reader.MT188_OpenComm(port, 0));
		// Refused before the port was touched: nothing is open to write to.
		assertEquals(1, reader.MT188_GetStatus(new byte[2]));

		assertEquals(0, reader.MT188_OpenComm(port, 9600));
		// A port is held by one opener at a time.
		assertThrows(IOException.class, () -> other.MT188_OpenComm(port, 9600));
		assertEquals(0, reader.MT188_CloseComm());
		// Once closed, the port can be opened by another MT188.
		assertEquals(0, other.MT188_OpenComm(port, 9600));
		other.MT188_CloseComm();

		// A path that doesn't exist throws rather than returning 1.
		assertThrows(IOException.class, () -> reader.MT188_OpenComm(new File(dir, "none").getPath(), 9600));
	}

	@Test
	public void listsThisMachinesPorts()
	{
		String[] names = new SerialPortFinder().getAllDevices();
		String[] paths = new SerialPortFinder().getAllDevicesPath();
		String[] entries = new String[names.length];
		String[] entryValues = new String[paths.length];

		// Result 1 means no ports were found.
		assertEquals(names.length == 0 ? 1 : 0, reader.MT188_GetLocalCommName(entries, entryValues));
		assertArrayEquals(names, entries);
		assertArrayEquals(paths, entryValues);
	}

	@Test
	public void assemblesAReplyThatArrivesInPieces() throws Exception
	{
		byte[] reply = MT188Reader.frame(new byte[] {0x31, 0x44, 0x31, 0x30});
		byte[] status = new byte[2];
		assertEquals(0, reader.MT188_OpenComm(port, 9600));

		// A 9-byte frame, 02 00 04 31 44 31 30 03 plus a check, split after 2 and 5 bytes. The
		// first split falls inside the length field.
		playDevice(Arrays.copyOfRange(reply, 0, 2), Arrays.copyOfRange(reply, 2, 5), Arrays.copyOfRange(reply, 5, reply.length));
		assertEquals(0, reader.MT188_GetStatus(status));
		assertArrayEquals(new byte[] {0x31, 0x30}, status);
	}

	@Test
	public void brokenOrMissingRepliesAndFailedWritesGiveOne() throws Exception
	{
		byte[] wrongCheck = MT188Reader.frame(new byte[] {0x31, 0x44, 0x31, 0x30});
		// Flipping the low bit of the check byte breaks the XOR.
		wrongCheck[wrongCheck.length - 1] ^= 0x01;
		// A length of 1024 is more than the 1019 that a reply may hold.
		byte[] tooLong = {0x02, 0x04, 0x00, 0x31, 0x44, 0x31, 0x30, 0x03, 0x37};
		assertEquals(0, reader.MT188_OpenComm(port, 9600));

		// The last round sends no reply frame at all, so the wait times out.
		for(byte[] reply : new byte[][] {wrongCheck, tooLong, {}})
		{
			playDevice(reply);
			assertEquals(1, reader.MT188_GetStatus(new byte[2]));
		}

		// The device is unplugged: the pty pair is gone, and the write fails.
		socat.destroy();
		socat.waitFor();
		// Result 1 means the write failed.
		assertEquals(1, reader.WriteComm(new byte[] {0x31, 0x44}, 2));
		// The reader thread sees the end of the stream and ends.
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			if(thread.getClass().getName().endsWith("$ReadThread"))
			{
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
	}

	/**
	 * Plays the reader once: takes the 7-byte status request, sends 0x06, waits for the host's
	 * 0x05, then sends the pieces a little apart.
	 */
	private void playDevice(byte[]... pieces)
	{
		Thread player = new Thread(() ->
		{
			try
			{
				InputStream in = device.getInputStream();
				OutputStream out = device.getOutputStream();
				// The status request carries a 2-byte payload, so its frame is 2 + 5 = 7 bytes.
				in.readNBytes(7);
				out.write(0x06);
				in.read();
				for(byte[] piece : pieces)
				{
					out.write(piece);
					// The pause makes each piece arrive as a separate read.
					Thread.sleep(50);
				}
			}
			catch(IOException | InterruptedException e)
			{
				throw new AssertionError(e);
			}
		});
		player.setDaemon(true);
		player.start();
	}
}
