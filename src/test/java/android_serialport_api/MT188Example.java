package android_serialport_api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README example: a short sequence as an app calls it, against the reader on the port that
 * the port property names. It prints each result and asserts nothing. The plain test command
 * leaves it out; run it with: mvn -q test -Dtest=MT188Example -Dport=/tmp/mt188
 */
@RunWith(RobolectricTestRunner.class)
public class MT188Example
{
	@Test
	public void run() throws Exception
	{
		MT188 reader = new MT188();
		byte[] data = new byte[1024];
		int[] len = new int[1];

		// The port comes from the port property. Without it, getProperty gives null.
		System.out.println("open: " + reader.MT188_OpenComm(System.getProperty("port"), 9600));

		byte[] status = new byte[2];
		System.out.println("status: " + reader.MT188_GetStatus(status) + ", " + reader.bytesToHexString(status, 2));
		System.out.println("version: " + reader.MT188_GetVersion(data, len) + ", " + new String(data, 0, len[0], ISO_8859_1));

		System.out.println("CPU cold reset: " + reader.MT188_CPUColdReset(data, len) + ", ATR " + reader.bytesToHexString(data, len[0]));
		// An APDU that asks the card for 8 bytes.
		byte[] apdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		System.out.println("CPU APDU: " + reader.MT188_CPUAPDU(apdu, apdu.length, data, len) + ", answer " + reader.bytesToHexString(data, len[0]));

		byte[][] track = new byte[3][128];
		int[][] count = new int[3][1];
		System.out.println("magnetic stripe: " + reader.MT188_ReadMagneticCard(track[0], count[0], track[1], count[1], track[2], count[2]));
		for(int i = 0; i < 3; i++)
		{
			System.out.println("  track " + (i + 1) + ": " + new String(track[i], 0, count[i][0], ISO_8859_1));
		}

		// The SLE4442 PSC as it starts. A card whose PSC was changed refuses this verify, and then
		// the write.
		byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		byte[] written = {0x48, 0x65, 0x6C, 0x6C, 0x6F};
		System.out.println("SLE4442 reset: " + reader.MT188_SLE4442Reset());
		System.out.println("SLE4442 verify PSC: " + reader.MT188_SLE4442VerifyPassword(psc));
		System.out.println("SLE4442 write " + reader.bytesToHexString(written, written.length) + " at 32: " + reader.MT188_SLE4442Write(32, written.length, written));
		System.out.println("SLE4442 read at 32: " + reader.MT188_SLE4442Read(32, written.length, data) + ", " + reader.bytesToHexString(data, written.length));

		System.out.println("close: " + reader.MT188_CloseComm());
	}
}
