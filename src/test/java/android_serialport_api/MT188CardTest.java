package android_serialport_api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card jobs through MT188, against the reader stand-in on a pty pair.
 */
@RunWith(RobolectricTestRunner.class)
public class MT188CardTest
{
	private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
	private static final byte[] CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
	private static final byte KEY_A = 0x60;
	private static final byte REFUSED = 0x4E;

	private File dir;
	private MT188Reader standIn;
	private final MT188 reader = new MT188();
	private final byte[] data = new byte[1024];
	private final int[] len = new int[1];

	interface Apdu
	{
		int send(byte[] apdu, int apduLen, byte[] data, int[] len) throws Exception;
	}

	@Before
	public void connect() throws Exception
	{
		connect("%B1234^CARD?", ";1234=56?", "+7890?");
	}

	private void connect(String... tracks) throws Exception
	{
		dir = Files.createTempDirectory("mt188").toFile();
		String port = new File(dir, "port").getPath();
		standIn = new MT188Reader();
		standIn.start(port, tracks);
		assertEquals(0, reader.MT188_OpenComm(port, 9600));
	}

	@After
	public void disconnect() throws Exception
	{
		reader.MT188_CloseComm();
		standIn.stop();
		dir.delete();
	}

	@Test
	public void statusAndVersion() throws Exception
	{
		byte[] status = new byte[2];
		assertEquals(0, reader.MT188_GetStatus(status));
		assertArrayEquals(new byte[] {0x30, 0x30}, status);
		assertEquals(0, reader.MT188_CPUColdReset(data, len));
		assertEquals(0, reader.MT188_RFBPowerOn(data, len));
		assertEquals(0, reader.MT188_GetStatus(status));
		assertArrayEquals(new byte[] {0x31, 0x31}, status);

		assertEquals(0, reader.MT188_GetVersion(data, len));
		assertArrayEquals(MT188Reader.VERSION, Arrays.copyOf(data, len[0]));
	}

	@Test
	public void contactCpuCard() throws Exception
	{
		assertEquals(0, reader.MT188_CPUColdReset(data, len));
		assertArrayEquals(MT188Reader.ATR[0], Arrays.copyOf(data, len[0]));
		assertEquals(0, reader.MT188_CPUWarmReset(data, len));
		assertArrayEquals(MT188Reader.ATR[0], Arrays.copyOf(data, len[0]));
		assertApdus(reader::MT188_CPUAPDU);
		assertEquals(0, reader.MT188_CPUOff());
		assertEquals(REFUSED, reader.MT188_CPUAPDU(SELECT, SELECT.length, data, len));
	}

	@Test
	public void simCard() throws Exception
	{
		Apdu apdu = (command, length, answer, answerLength) -> reader.MT188_SIMAPDU((byte) 0x31, command, length, answer, answerLength);
		assertEquals(0, reader.MT188_SIMPowerOn((byte) 0x33, (byte) 0x31, data, len));
		assertArrayEquals(MT188Reader.ATR[1], Arrays.copyOf(data, len[0]));
		assertApdus(apdu);
		assertEquals(0, reader.MT188_SIMPowerOff());
		assertEquals(REFUSED, apdu.send(SELECT, SELECT.length, data, len));
	}

	@Test
	public void contactlessTypeACard() throws Exception
	{
		assertEquals(0, reader.MT188_RFAPowerOn(data, len));
		assertArrayEquals(MT188Reader.ATR[2], Arrays.copyOf(data, len[0]));
		assertApdus(reader::MT188_RFAAPDU);
		assertEquals(0, reader.MT188_RFAPowerOff());
		assertEquals(REFUSED, reader.MT188_RFAAPDU(SELECT, SELECT.length, data, len));
	}

	@Test
	public void contactlessTypeBCard() throws Exception
	{
		assertEquals(0, reader.MT188_RFBPowerOn(data, len));
		assertArrayEquals(MT188Reader.ATR[3], Arrays.copyOf(data, len[0]));
		assertApdus(reader::MT188_RFBAPDU);
		assertEquals(0, reader.MT188_RFBPowerOff());
		assertEquals(REFUSED, reader.MT188_RFBAPDU(SELECT, SELECT.length, data, len));
	}

	@Test
	public void mifareBlocksAndKeys() throws Exception
	{
		byte[] newKey = {1, 2, 3, 4, 5, 6};
		byte[] uid = new byte[4];
		byte[] first = pattern(0x10, 16);
		byte[] second = pattern(0x40, 16);
		assertEquals(0, reader.MT188_M1Select());
		assertEquals(0, reader.MT188_M1GetUID(uid));
		assertArrayEquals(MT188Reader.UID, uid);

		assertEquals(0, reader.MT188_M1CheckPassword((byte) 1, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1Write((byte) 1, (byte) 0, first));
		assertEquals(0, reader.MT188_M1Write((byte) 1, (byte) 2, second));
		assertEquals(0, reader.MT188_M1Read((byte) 1, (byte) 0, data));
		assertArrayEquals(first, Arrays.copyOf(data, 16));
		assertEquals(0, reader.MT188_M1Read((byte) 1, (byte) 2, data));
		assertArrayEquals(second, Arrays.copyOf(data, 16));

		assertEquals(0, reader.MT188_M1ChangePassword((byte) 1, newKey));
		assertEquals(REFUSED, reader.MT188_M1CheckPassword((byte) 1, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 1, KEY_A, newKey));
	}

	@Test
	public void mifareValueBlocks() throws Exception
	{
		// Sector 33 lies above 31, where the block address counts from 0x80.
		byte[] value = new byte[4];
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 33, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1InitValue((byte) 33, (byte) 2, new byte[] {0, 0, 1, 0}));
		assertEquals(0, reader.MT188_M1ReadValue((byte) 33, (byte) 2, value));
		assertArrayEquals(new byte[] {0, 0, 1, 0}, value);
		assertEquals(0, reader.MT188_M1IncreaseValue((byte) 33, (byte) 2, new byte[] {0, 0, 0, 5}));
		assertEquals(0, reader.MT188_M1DecreaseValue((byte) 33, (byte) 2, new byte[] {0, 0, 1, 0}));
		assertEquals(0, reader.MT188_M1ReadValue((byte) 33, (byte) 2, value));
		assertArrayEquals(new byte[] {0, 0, 0, 5}, value);
	}

	@Test
	public void magneticStripe() throws Exception
	{
		String[] tracks = new String[3];
		assertEquals(0, readTracks(tracks));
		assertArrayEquals(new String[] {"%B1234^CARD?", ";1234=56?", "+7890?"}, tracks);
		assertEquals(0, reader.MT188_ClearMagneticBuff());
		assertEquals(REFUSED, readTracks(tracks));
	}

	@Test
	public void mifareRefusalsAndValueLayout() throws Exception
	{
		byte[] value = new byte[4];
		// A failed key check leaves the sector closed.
		assertEquals(REFUSED, reader.MT188_M1CheckPassword((byte) 5, KEY_A, new byte[6]));
		assertEquals(REFUSED, reader.MT188_M1Read((byte) 5, (byte) 1, data));

		assertEquals(0, reader.MT188_M1CheckPassword((byte) 5, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1Write((byte) 5, (byte) 1, pattern(1, 16)));
		assertEquals(3, reader.MT188_M1ReadValue((byte) 5, (byte) 1, value));
		assertEquals(REFUSED, reader.MT188_M1IncreaseValue((byte) 5, (byte) 1, new byte[] {0, 0, 0, 1}));
	}

	@Test
	public void magneticErrorByteEmptiesItsTrack() throws Exception
	{
		disconnect();
		connect("%B1\u00E1", ";12\u00E2", "+3\u00E3");
		String[] tracks = new String[3];
		assertEquals(0, readTracks(tracks));
		assertArrayEquals(new String[] {"", "", ""}, tracks);
	}

	private int readTracks(String[] tracks) throws Exception
	{
		byte[][] track = new byte[3][128];
		int[][] count = new int[3][1];
		int ret = reader.MT188_ReadMagneticCard(track[0], count[0], track[1], count[1], track[2], count[2]);
		for(int i = 0; i < 3; i++)
		{
			tracks[i] = new String(track[i], 0, count[i][0], ISO_8859_1);
		}
		return ret;
	}

	/** Two APDUs in, each answered with itself followed by 90 00. */
	private void assertApdus(Apdu apdu) throws Exception
	{
		for(byte[] command : new byte[][] {SELECT, CHALLENGE})
		{
			byte[] expected = Arrays.copyOf(command, command.length + 2);
			expected[command.length] = (byte) 0x90;
			assertEquals(0, apdu.send(command, command.length, data, len));
			assertArrayEquals(expected, Arrays.copyOf(data, len[0]));
		}
	}

	private static byte[] pattern(int first, int length)
	{
		byte[] b = new byte[length];
		for(int i = 0; i < length; i++)
		{
			b[i] = (byte) (first + i);
		}
		return b;
	}
}
