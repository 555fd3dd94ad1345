/*
 * Runs each group of MT188 card commands against an MT188Reader that answers on the other end of a
 * pty pair, and checks return codes and returned bytes against the state MT188Reader keeps. Before
 * each test, connect makes a temp directory, starts MT188Reader with three magnetic tracks and
 * opens the port at 9600. After each test, disconnect closes the port, stops MT188Reader and
 * deletes the directory. All tests share one data buffer and one len cell, and each call
 * overwrites them, so a check reads them right after the call that filled them. assertCard and
 * assertWrittenAndRead take card calls as lambdas or method references, so one sequence of checks
 * serves several card types.
 */
package android_serialport_api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card commands through MT188, against the reader stand-in on a pty pair.
 */
@RunWith(RobolectricTestRunner.class)
public class MT188CardTest
{
	/**
	 * An APDU of seven bytes, sent by assertCard; MT188Reader echoes any APDU back followed by 90
	 * 00, so only its bytes and its length matter here.
	 */
	private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
	private static final byte[] CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
	/**
	 * All FF, the key MT188Reader gives every MIFARE sector when it is built, so checks with it
	 * pass until a sector's key is changed.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
	/** The memory cards' passwords at the start. */
	private static final byte[] FF = {-1, -1, -1};
	/**
	 * MT188Reader compares only the six key bytes, so this key type byte never decides a check.
	 */
	private static final byte KEY_A = 0x60;
	/**
	 * The byte MT188Reader answers in place of 0x59 when it refuses; the tests expect MT188 to
	 * return it as the result code.
	 */
	private static final byte REFUSED = 0x4E;

	private File dir;
	private MT188Reader standIn;
	private final MT188 reader = new MT188();
	/**
	 * 1024 bytes is enough for the longest read here, 16-byte blocks and reads of at most a few
	 * bytes of memory.
	 */
	private final byte[] data = new byte[1024];
	private final int[] len = new int[1];

	/**
	 * Matches the power-on methods' signature, so assertCard can take them as method references.
	 */
	interface PowerOn
	{
		int call(byte[] atr, int[] atrLength) throws Exception;
	}

	interface Apdu
	{
		int send(byte[] apdu, int apduLen, byte[] data, int[] len) throws Exception;
	}

	/** A memory card's read or write: address, length, data. */
	interface Memory
	{
		int call(int addr, int length, byte[] data) throws Exception;
	}

	@Before
	public void connect() throws Exception
	{
		// The tracks that magneticStripe expects back unchanged.
		connect("%B1234^CARD?", ";1234=56?", "+7890?");
	}

	private void connect(String... tracks) throws Exception
	{
		// A fresh directory on each connect, so a reconnect in a test gets new link paths.
		dir = Files.createTempDirectory("mt188").toFile();
		String port = new File(dir, "port").getPath();
		standIn = new MT188Reader();
		standIn.start(port, tracks);
		assertEquals(0, reader.MT188_OpenComm(port, 9600));
	}

	@After
	public void disconnect() throws Exception
	{
		// The driver's end is closed before MT188Reader closes its end and stops socat.
		reader.MT188_CloseComm();
		standIn.stop();
		dir.delete();
	}

	@Test
	public void statusAndVersion() throws Exception
	{
		byte[] status = new byte[2];
		assertEquals(0, reader.MT188_GetStatus(status));
		// MT188Reader reports 0x30 for a slot with no powered card; the CPU reset and the type B
		// power on below make both slots 0x31.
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
		// Cold and warm reset both power card 0, because MT188Reader powers a card on any command
		// that is neither its APDU nor its off command.
		assertCard(0, reader::MT188_CPUColdReset, reader::MT188_CPUAPDU, reader::MT188_CPUOff);
		assertCard(0, reader::MT188_CPUWarmReset, reader::MT188_CPUAPDU, reader::MT188_CPUOff);
	}

	@Test
	public void simCard() throws Exception
	{
		// The lambdas fix the extra leading byte arguments of the SIM calls so that they fit
		// PowerOn and Apdu.
		assertCard(1, (atr, atrLength) -> reader.MT188_SIMPowerOn((byte) 0x33, (byte) 0x31, atr, atrLength),
			(command, length, answer, answerLength) -> reader.MT188_SIMAPDU((byte) 0x31, command, length, answer, answerLength), reader::MT188_SIMPowerOff);
	}

	@Test
	public void contactlessTypeACard() throws Exception
	{
		assertCard(2, reader::MT188_RFAPowerOn, reader::MT188_RFAAPDU, reader::MT188_RFAPowerOff);
	}

	@Test
	public void contactlessTypeBCard() throws Exception
	{
		assertCard(3, reader::MT188_RFBPowerOn, reader::MT188_RFBAPDU, reader::MT188_RFBPowerOff);
	}

	@Test
	public void mifareBlocksAndKeys() throws Exception
	{
		byte[] newKey = {1, 2, 3, 4, 5, 6};
		byte[] uid = new byte[4];
		// 0x10..0x1F and 0x40..0x4F, so the two blocks can't be mistaken for each other.
		byte[] first = pattern(0x10, 16);
		byte[] second = pattern(0x40, 16);
		assertEquals(0, reader.MT188_M1Select());
		assertEquals(0, reader.MT188_M1GetUID(uid));
		assertArrayEquals(MT188Reader.UID, uid);

		// MT188Reader keeps a single open sector, and reads and writes in sector 1 pass only after
		// this check succeeds.
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 1, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1Write((byte) 1, (byte) 0, first));
		assertEquals(0, reader.MT188_M1Write((byte) 1, (byte) 2, second));
		assertEquals(0, reader.MT188_M1Read((byte) 1, (byte) 0, data));
		assertArrayEquals(first, Arrays.copyOf(data, 16));
		assertEquals(0, reader.MT188_M1Read((byte) 1, (byte) 2, data));
		assertArrayEquals(second, Arrays.copyOf(data, 16));

		assertEquals(0, reader.MT188_M1ChangePassword((byte) 1, newKey));
		// Refused because the key is now newKey; the failed check also closes the sector, and the
		// next line reopens it.
		assertEquals(REFUSED, reader.MT188_M1CheckPassword((byte) 1, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 1, KEY_A, newKey));
	}

	@Test
	public void mifareValueBlocks() throws Exception
	{
		// Sector 33 lies above 31, where the block address counts from 0x80.
		byte[] value = new byte[4];
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 33, KEY_A, KEY));
		// Taken low byte first, {0,0,1,0} is 65536; MT188Reader stores it as a value block with
		// the address byte 0x80 + (33 - 32) * 16 + 2 = 0x92.
		assertEquals(0, reader.MT188_M1InitValue((byte) 33, (byte) 2, new byte[] {0, 0, 1, 0}));
		assertEquals(0, reader.MT188_M1ReadValue((byte) 33, (byte) 2, value));
		assertArrayEquals(new byte[] {0, 0, 1, 0}, value);
		assertEquals(0, reader.MT188_M1IncreaseValue((byte) 33, (byte) 2, new byte[] {0, 0, 0, 5}));
		assertEquals(0, reader.MT188_M1DecreaseValue((byte) 33, (byte) 2, new byte[] {0, 0, 1, 0}));
		assertEquals(0, reader.MT188_M1ReadValue((byte) 33, (byte) 2, value));
		// 65536 + 0x05000000 - 65536 leaves 0x05000000, which reads back low byte first as
		// {0,0,0,5}.
		assertArrayEquals(new byte[] {0, 0, 0, 5}, value);
	}

	@Test
	public void magneticStripe() throws Exception
	{
		String[] tracks = new String[3];
		assertEquals(0, readTracks(tracks));
		assertArrayEquals(new String[] {"%B1234^CARD?", ";1234=56?", "+7890?"}, tracks);
		assertEquals(0, reader.MT188_ClearMagneticBuff());
		// Clearing empties MT188Reader's tracks, after which it refuses every read.
		assertEquals(REFUSED, readTracks(tracks));
	}

	@Test
	public void mifareRefusalsAndValueLayout() throws Exception
	{
		byte[] value = new byte[4];
		// A failed key check leaves the sector closed.
		assertEquals(REFUSED, reader.MT188_M1CheckPassword((byte) 5, KEY_A, new byte[6]));
		assertEquals(REFUSED, reader.MT188_M1Read((byte) 5, (byte) 1, data));

		// After this, block 1 holds 0x01..0x10, which isn't the value, inverse, value, address
		// layout, so a read as a value gives 3 and MT188Reader refuses the increase.
		assertEquals(0, reader.MT188_M1CheckPassword((byte) 5, KEY_A, KEY));
		assertEquals(0, reader.MT188_M1Write((byte) 5, (byte) 1, pattern(1, 16)));
		assertEquals(3, reader.MT188_M1ReadValue((byte) 5, (byte) 1, value));
		assertEquals(REFUSED, reader.MT188_M1IncreaseValue((byte) 5, (byte) 1, new byte[] {0, 0, 0, 1}));
	}

	@Test
	public void magneticErrorByteEmptiesItsTrack() throws Exception
	{
		// Releases the port and the MT188Reader opened by connect() before reconnecting with other
		// tracks; @After then closes the second connection.
		disconnect();
		// Each track ends in one byte from 0xE1 to 0xE3, and the test expects every such track to
		// come back empty.
		connect("%B1\u00E1", ";12\u00E2", "+3\u00E3");
		String[] tracks = new String[3];
		assertEquals(0, readTracks(tracks));
		assertArrayEquals(new String[] {"", "", ""}, tracks);
	}

	@Test
	public void sle4442MemoryCard() throws Exception
	{
		byte[] newPsc = {0x12, 0x34, 0x56};
		assertEquals(0, reader.MT188_SLE4442Reset());
		// A wrong PSC lowers MT188Reader's error counter from 3 to 2, and the right one next line
		// sets it back to 3.
		assertEquals(REFUSED, reader.MT188_SLE4442VerifyPassword(newPsc));
		assertEquals(0, reader.MT188_SLE4442VerifyPassword(FF));
		// 250 + 6 = 256 reaches the last byte of the 256-byte memory exactly.
		assertWrittenAndRead((addr, length, bytes) -> reader.MT188_SLE4442Write(addr, length, bytes), (addr, length, bytes) -> reader.MT188_SLE4442Read(addr, length, bytes), 32, 250);

		assertEquals(0, reader.MT188_SLE4442WritePro(4, 2, pattern(5, 2)));
		assertEquals(0, reader.MT188_SLE4442ReadPro(data));
		assertArrayEquals(pattern(5, 2), Arrays.copyOfRange(data, 4, 6));

		assertEquals(0, reader.MT188_SLE4442ChangePassword(newPsc));
		// MT188Reader sends the error counter ahead of the PSC, so the PSC sits in data[1..3].
		assertEquals(0, reader.MT188_SLE4442ReadPSC(data));
		assertArrayEquals(newPsc, Arrays.copyOfRange(data, 1, 4));
		assertEquals(REFUSED, reader.MT188_SLE4442VerifyPassword(FF));
		assertEquals(0, reader.MT188_SLE4442VerifyPassword(newPsc));
		assertEquals(0, reader.MT188_SLE4442PowerOff());
	}

	@Test
	public void at1608MemoryCard() throws Exception
	{
		byte[] fuse = new byte[3];
		assertEquals(0, reader.MT188_AT1608Reset());
		assertEquals(REFUSED, reader.MT188_AT1608VerifyPassword((byte) 0x31, new byte[3]));
		assertEquals(0, reader.MT188_AT1608VerifyPassword((byte) 0x31, FF));
		assertWrittenAndRead((addr, length, bytes) -> reader.MT188_AT1608Write((byte) 0x31, addr, length, bytes), (addr, length, bytes) -> reader.MT188_AT1608Read((byte) 0x31, addr, length, bytes), 10, 200);
		// Zone 0x38 holds 128 bytes: 100 + 6 = 106 fits.
		assertWrittenAndRead((addr, length, bytes) -> reader.MT188_AT1608Write((byte) 0x38, addr, length, bytes), (addr, length, bytes) -> reader.MT188_AT1608Read((byte) 0x38, addr, length, bytes), 0, 100);
		// A zone holds 256 bytes, but a request gives the length in one byte.
		assertEquals(2, reader.MT188_AT1608Read((byte) 0x31, 0, 256, data));
		assertEquals(2, reader.MT188_AT1608Write((byte) 0x31, 0, 256, data));

		assertEquals(0, reader.MT188_AT1608ReadFuse(fuse));
		assertArrayEquals(FF, fuse);
		// Sends no fuse bytes, so the fuse reads back as three zero bytes.
		assertEquals(0, reader.MT188_AT1608WriteFuse());
		assertEquals(0, reader.MT188_AT1608ReadFuse(fuse));
		assertArrayEquals(new byte[3], fuse);

		assertEquals(0, reader.MT188_AT1608InitAutharea(pattern(1, 8)));
		assertEquals(0, reader.MT188_AT1608VerifyAutharea(pattern(1, 8)));
		assertEquals(REFUSED, reader.MT188_AT1608VerifyAutharea(pattern(2, 8)));
	}

	@Test
	public void at153MemoryCard() throws Exception
	{
		byte[] fuse = new byte[3];
		assertEquals(0, reader.MT188_AT153Reset());
		assertEquals(REFUSED, reader.MT188_AT153VerifyPassword((byte) 0x33, new byte[3]));
		assertEquals(0, reader.MT188_AT153VerifyPassword((byte) 0x33, FF));
		assertWrittenAndRead((addr, length, bytes) -> reader.MT188_AT153Write((byte) 0x33, addr, length, bytes), (addr, length, bytes) -> reader.MT188_AT153Read((byte) 0x33, addr, length, bytes), 0, 50);

		// Unlike AT1608, AT153 takes the fuse bytes given and reads them back.
		assertEquals(0, reader.MT188_AT153WriteFuse(new byte[] {0x01, 0x02, 0x03}));
		assertEquals(0, reader.MT188_AT153ReadFuse(fuse));
		assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, fuse);

		assertEquals(0, reader.MT188_AT153InitAutharea(pattern(1, 8)));
		assertEquals(0, reader.MT188_AT153VerifyAutharea(pattern(1, 8)));
		assertEquals(REFUSED, reader.MT188_AT153VerifyAutharea(pattern(2, 8)));
	}

	@Test
	public void at102MemoryCard() throws Exception
	{
		byte[] newPassword = pattern(1, 6);
		assertEquals(0, reader.MT188_AT102Reset());
		assertEquals(REFUSED, reader.MT188_AT102VerifyPassword((byte) 0x30, new byte[2], (byte) 2));
		// The length 2 means only the first two of FF's three bytes are compared, against the
		// 2-byte type 30 password.
		assertEquals(0, reader.MT188_AT102VerifyPassword((byte) 0x30, FF, (byte) 2));
		// 170 + 6 = 176 fits the 178-byte memory.
		assertWrittenAndRead(reader::MT188_AT102Write, reader::MT188_AT102Read, 10, 170);

		assertEquals(0, reader.MT188_AT102ChangePassword((byte) 0x31, newPassword, (byte) 6));
		assertEquals(REFUSED, reader.MT188_AT102VerifyPassword((byte) 0x31, KEY, (byte) 6));
		assertEquals(0, reader.MT188_AT102VerifyPassword((byte) 0x31, newPassword, (byte) 6));

		// Fills addresses 10..13 with FF, over the bytes written at 10 above.
		assertEquals(0, reader.MT188_AT102Wipedata((byte) 0x30, 10, 4, null, false));
		assertEquals(0, reader.MT188_AT102Read(10, 4, data));
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, Arrays.copyOf(data, 4));
		assertEquals(0, reader.MT188_AT102Wipedata((byte) 0x33, 0, 0, newPassword, false));
		// Type 34 is compared with the 4-byte type 32 password, still all FF, so newPassword's
		// bytes are refused.
		assertEquals(REFUSED, reader.MT188_AT102Wipedata((byte) 0x34, 0, 0, newPassword, true));
		assertEquals(0, reader.MT188_AT102Fuse((byte) 0x30));
	}

	@Test
	public void at2401MemoryCard() throws Exception
	{
		assertEquals(0, reader.MT188_AT2401Reset());
		// 1000 + 6 = 1006 fits the 1024 bytes; addresses above 255 travel as two bytes.
		assertWrittenAndRead(reader::MT188_AT2401Write, reader::MT188_AT2401Read, 300, 1000);
		assertEquals(0, reader.MT188_AT2401PowerOff());
	}

	@Test
	public void argumentsRefusedBeforeAnythingIsSent() throws Exception
	{
		// Each call breaks a size or a type rule: a 513-byte APDU; SLE4442 250 + 7 = 257 > 256,
		// length 129, protection 30 + 3 = 33 > 32; AT1608 zones 0x40 and 0x39 beyond 0x30..0x38,
		// and 100 + 29 = 129 > 128; AT153 zone 0x34 beyond four zones, 60 + 5 = 65 > 64; AT102
		// types 0x32 with 6 and 0x33 with 2 bytes, 170 + 9 = 179 > 178, length 0, wipe type 0x35,
		// fuse 0x34; AT2401 1000 + 25 = 1025 > 1024, length 129.
		assertEquals(2, reader.MT188_CPUAPDU(new byte[513], 513, data, len));
		assertEquals(2, reader.MT188_SLE4442Read(250, 7, data));
		assertEquals(2, reader.MT188_SLE4442Write(0, 129, data));
		assertEquals(2, reader.MT188_SLE4442WritePro(30, 3, data));
		assertEquals(2, reader.MT188_AT1608VerifyPassword((byte) 0x40, FF));
		assertEquals(2, reader.MT188_AT1608Read((byte) 0x38, 100, 29, data));
		assertEquals(2, reader.MT188_AT1608Write((byte) 0x39, 0, 1, data));
		assertEquals(2, reader.MT188_AT153VerifyPassword((byte) 0x34, FF));
		assertEquals(2, reader.MT188_AT153Read((byte) 0x34, 0, 1, data));
		assertEquals(2, reader.MT188_AT153Write((byte) 0x30, 60, 5, data));
		assertEquals(2, reader.MT188_AT102VerifyPassword((byte) 0x32, FF, (byte) 6));
		assertEquals(2, reader.MT188_AT102ChangePassword((byte) 0x33, FF, (byte) 2));
		assertEquals(2, reader.MT188_AT102Read(170, 9, data));
		assertEquals(2, reader.MT188_AT102Write(0, 0, data));
		assertEquals(2, reader.MT188_AT102Wipedata((byte) 0x31, 170, 9, null, false));
		assertEquals(2, reader.MT188_AT102Wipedata((byte) 0x35, 0, 1, KEY, false));
		assertEquals(2, reader.MT188_AT102Fuse((byte) 0x34));
		assertEquals(2, reader.MT188_AT2401Read(1000, 25, data));
		assertEquals(2, reader.MT188_AT2401Write(0, 129, data));
	}

	/** Writes two items at the two addresses and reads each back. */
	private void assertWrittenAndRead(Memory write, Memory read, int firstAddr, int secondAddr) throws Exception
	{
		byte[] first = pattern(0x21, 4);
		byte[] second = pattern(0x61, 6);
		// Both items are written before either is read, so a second write that overlapped the
		// first would fail the check.
		assertEquals(0, write.call(firstAddr, first.length, first));
		assertEquals(0, write.call(secondAddr, second.length, second));
		assertEquals(0, read.call(firstAddr, first.length, data));
		assertArrayEquals(first, Arrays.copyOf(data, first.length));
		assertEquals(0, read.call(secondAddr, second.length, data));
		assertArrayEquals(second, Arrays.copyOf(data, second.length));
	}

	private int readTracks(String[] tracks) throws Exception
	{
		// One 128-byte buffer and one int[1] count cell for each track, filled by the call.
		byte[][] track = new byte[3][128];
		int[][] count = new int[3][1];
		int ret = reader.MT188_ReadMagneticCard(track[0], count[0], track[1], count[1], track[2], count[2]);
		for(int i = 0; i < 3; i++)
		{
			// ISO-8859-1 maps each byte to one character, as MT188Reader encoded the tracks.
			tracks[i] = new String(track[i], 0, count[i][0], ISO_8859_1);
		}
		return ret;
	}

	/**
	 * Power on gives the stand-in's ATR of that card; two APDUs in, each answered with itself
	 * followed by 90 00; power off, after which an APDU is refused.
	 */
	private void assertCard(int card, PowerOn powerOn, Apdu apdu, Callable<Integer> powerOff) throws Exception
	{
		assertEquals(0, powerOn.call(data, len));
		assertArrayEquals(MT188Reader.ATR[card], Arrays.copyOf(data, len[0]));
		for(byte[] command : new byte[][] {SELECT, CHALLENGE})
		{
			// copyOf pads with zeros, so the trailing 00 of 90 00 is already in place.
			byte[] expected = Arrays.copyOf(command, command.length + 2);
			expected[command.length] = (byte) 0x90;
			assertEquals(0, apdu.send(command, command.length, data, len));
			assertArrayEquals(expected, Arrays.copyOf(data, len[0]));
		}
		// The cast unboxes the Callable's Integer for the comparison.
		assertEquals(0, (int) powerOff.call());
		// Power off clears MT188Reader's powered flag, and it refuses APDUs to an unpowered card.
		assertEquals(REFUSED, apdu.send(SELECT, SELECT.length, data, len));
	}

	/**
	 * Consecutive bytes from first, for example pattern(0x21, 4) is 0x21 0x22 0x23 0x24; values
	 * above 0xFF wrap in the cast.
	 */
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
