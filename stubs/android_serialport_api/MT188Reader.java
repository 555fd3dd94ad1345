/*
 * Stand-in for the card reader device. It answers MT188's frames on one end of a pty pair that
 * socat makes, while the driver opens the other end as its serial port. It keeps the state of the
 * cards that it holds, so that what a command returns is computed from what was sent.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MT188Reader
{
	static final byte[] VERSION = "MT188 stand-in 1.0".getBytes(StandardCharsets.ISO_8859_1);
	/** Answer to reset of the contact CPU card, the SIM card, the type A and the type B card. */
	static final byte[][] ATR = {{0x3B, 0x02, 0x14, 0x50}, {0x3B, 0x16, 0x18, 0x20, 0x02}, {0x05, 0x78, 0x77, 0x70, 0x02}, {0x50, 0x00, 0x00, 0x00, 0x01, 0x00}};
	static final byte[] UID = {0x1A, 0x2B, 0x3C, 0x4D};
	private static final byte[] DONE = {0x59};
	private static final byte[] REFUSED = {0x4E};
	private static final byte[] SW_OK = {(byte) 0x90, 0x00};

	private Process socat;
	private SerialPort device;
	private byte[][] tracks;

	/** Power of the contact CPU card, the SIM card, the type A and the type B card. */
	private final boolean[] powered = new boolean[4];
	/** MIFARE: 16-byte blocks, 4 a sector below sector 32 and 16 from 32 on, and a key a sector. */
	private final byte[][][] sectors = new byte[40][][];
	private final byte[][] keys = new byte[40][];
	private int openSector = -1;
	/** SLE4442: memory, protection bytes, PSC and the PSC's error counter. */
	private final byte[] sle4442 = new byte[256];
	private final byte[] protection = filled(32);
	private byte[] psc = filled(3);
	private byte errorCounter = 3;
	private final ZonedCard at1608 = new ZonedCard(256, 256, 256, 256, 256, 256, 256, 256, 128);
	private final ZonedCard at153 = new ZonedCard(64, 64, 64, 64);
	/** AT102: memory, and its passwords of types 30 (2 bytes), 31 (6) and 32 (4). */
	private final byte[] at102 = new byte[178];
	private final byte[][] at102Passwords = {filled(2), filled(6), filled(4)};
	private final byte[] at2401 = new byte[1024];

	/** AT1608 and AT153: zones from 30 on, a password a zone, 3 fuse bytes and an auth area. */
	private static class ZonedCard
	{
		final byte[][] zones;
		final byte[][] passwords = new byte[16][];
		byte[] fuse = filled(3);
		byte[] auth = new byte[8];

		ZonedCard(int... sizes)
		{
			zones = new byte[sizes.length][];
			for(int i = 0; i < sizes.length; i++)
			{
				zones[i] = new byte[sizes[i]];
			}
			for(int i = 0; i < passwords.length; i++)
			{
				passwords[i] = filled(3);
			}
		}
	}

	public MT188Reader()
	{
		for(int sec = 0; sec < sectors.length; sec++)
		{
			sectors[sec] = new byte[sec < 32 ? 4 : 16][16];
			keys[sec] = filled(6);
		}
	}

	/**
	 * Makes the pty pair PORT and PORT.reader, and answers on PORT.reader with the magnetic
	 * tracks given (text, one byte a character).
	 */
	public void start(String port, String... tracks) throws IOException, InterruptedException
	{
		this.tracks = new byte[tracks.length][];
		for(int i = 0; i < tracks.length; i++)
		{
			this.tracks[i] = tracks[i].getBytes(StandardCharsets.ISO_8859_1);
		}
		socat = ptyPair(port, port + ".reader");
		device = new SerialPort(new File(port + ".reader"), 9600, 0);
		Thread answering = new Thread(this::answer, "MT188Reader");
		answering.setDaemon(true);
		answering.start();
	}

	public void stop() throws InterruptedException
	{
		device.close();
		socat.destroy();
		socat.waitFor();
	}

	/**
	 * args[0] is the port that the driver will open, the rest up to three magnetic tracks. Runs
	 * until killed.
	 */
	public static void main(String[] args) throws Exception
	{
		MT188Reader reader = new MT188Reader();
		reader.start(args[0], Arrays.copyOfRange(args, 1, args.length));
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			try
			{
				reader.stop();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}));
		System.out.println("MT188Reader answers on " + args[0]);
		Thread.currentThread().join();
	}

	/** Starts socat with a pty at each of the two links, and waits until both links exist. */
	static Process ptyPair(String link, String otherLink) throws IOException, InterruptedException
	{
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + otherLink).start();
		while(!new File(link).exists() || !new File(otherLink).exists())
		{
			Thread.sleep(10);
		}
		return socat;
	}

	/** 0x02, length high and low, payload, 0x03, then the XOR of every byte before it. */
	static byte[] frame(byte[] payload)
	{
		byte[] frame = new byte[payload.length + 5];
		frame[0] = 0x02;
		frame[1] = (byte) (payload.length / 256);
		frame[2] = (byte) (payload.length % 256);
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 2] = 0x03;
		for(int i = 0; i < frame.length - 1; i++)
		{
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	/**
	 * Takes request frames; a good one gets 0x06, and the reply frame follows the host's 0x05. A
	 * frame with a wrong end or check byte gets no answer.
	 */
	private void answer()
	{
		InputStream in = device.getInputStream();
		OutputStream out = device.getOutputStream();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] reply = null;
		byte[] chunk = new byte[1024];
		try
		{
			int size;
			while((size = in.read(chunk, 0, chunk.length)) > 0)
			{
				for(int i = 0; i < size; i++)
				{
					if(request.size() == 0 && chunk[i] == 0x05 && reply != null)
					{
						out.write(frame(reply));
						reply = null;
						continue;
					}
					if(request.size() == 0 && chunk[i] != 0x02)
					{
						continue;
					}
					request.write(chunk[i]);
					byte[] f = request.toByteArray();
					if(f.length < 3 || f.length != word(f, 1) + 5)
					{
						continue;
					}
					request.reset();
					byte check = 0;
					for(byte b : f)
					{
						check ^= b;
					}
					if(f[f.length - 2] == 0x03 && check == 0)
					{
						byte[] q = Arrays.copyOfRange(f, 3, f.length - 2);
						try
						{
							reply = reply(q);
						}
						catch(IndexOutOfBoundsException e)
						{
							// An address or a zone that the card doesn't have.
							reply = answer(q, 2, REFUSED);
						}
						out.write(0x06);
					}
				}
			}
		}
		catch(IOException e)
		{
			// The port is gone: the stand-in has stopped.
		}
	}

	private byte[] reply(byte[] q)
	{
		switch(q[0])
		{
		case 0x31:
			if(q[1] == 0x44)
			{
				return answer(q, 2, new byte[] {on(powered[0] || powered[1]), on(powered[2] || powered[3])});
			}
			return answer(q, 2, VERSION);
		case 0x37:
			return card(q, 0, (byte) 0x43, (byte) 0x42);
		case 0x3D:
			return card(q, 1, (byte) 0x43, (byte) 0x42);
		case 0x35:
			return card(q, 3, (byte) 0x41, (byte) 0x42);
		case 0x34:
			if(q[1] >= 0x40 && q[1] <= 0x42)
			{
				return card(q, 2, (byte) 0x41, (byte) 0x42);
			}
			return mifare(q);
		case 0x3B:
			if(q[1] == 0x36)
			{
				tracks = new byte[0][];
				return answer(q, 2, DONE);
			}
			if(tracks.length == 0)
			{
				return answer(q, 2, REFUSED);
			}
			byte[] stripe = {0x59};
			for(int i = 0; i < tracks.length; i++)
			{
				stripe = concat(stripe, i == 0 ? new byte[0] : new byte[1], tracks[i]);
			}
			return answer(q, 2, stripe);
		case 0x38:
			return sle4442(q);
		case 0x3E:
			return zoned(q, at1608);
		case 0x3F:
			return zoned(q, at153);
		case 0x3A:
			return at102(q);
		case 0x36:
			if(q[1] == 0x33)
			{
				return answer(q, 2, DONE);
			}
			return q[1] == 0x31 ? read(q, at2401, word(q, 3), word(q, 5)) : write(q, 7, at2401, word(q, 3), word(q, 5));
		default:
			return answer(q, 2, REFUSED);
		}
	}

	/** 38 38 is power off, which MT188_AT2401PowerOff sends as well. */
	private byte[] sle4442(byte[] q)
	{
		switch(q[1])
		{
		case 0x31:
			return read(q, sle4442, q[2] & 0xFF, q[3] & 0xFF);
		case 0x32:
			return answer(q, 2, DONE, protection);
		case 0x33:
			return answer(q, 2, DONE, new byte[] {errorCounter}, psc);
		case 0x34:
			boolean match = Arrays.equals(psc, Arrays.copyOfRange(q, 2, 5));
			// A match restores the counter to 3 even from 0. A real SLE4442 stays locked after
			// three wrong PSCs.
			errorCounter = (byte) (match ? 3 : Math.max(0, errorCounter - 1));
			return check(q, match);
		case 0x35:
			return write(q, 4, sle4442, q[2] & 0xFF, q[3] & 0xFF);
		case 0x36:
			return write(q, 4, protection, q[2] & 0xFF, q[3] & 0xFF);
		case 0x37:
			psc = Arrays.copyOfRange(q, 2, 5);
			return answer(q, 2, DONE);
		default:
			return answer(q, 2, DONE);
		}
	}

	/** Requests [c0 c1 zone addr len data], the zone counted from 0x30. */
	private byte[] zoned(byte[] q, ZonedCard card)
	{
		switch(q[1])
		{
		case 0x31:
			return check(q, Arrays.equals(card.passwords[q[2] - 0x30], Arrays.copyOfRange(q, 3, 6)));
		case 0x32:
			return read(q, card.zones[q[2] - 0x30], q[3] & 0xFF, q[4] & 0xFF);
		case 0x33:
			return write(q, 5, card.zones[q[2] - 0x30], q[3] & 0xFF, q[4] & 0xFF);
		case 0x34:
			return answer(q, 2, DONE, card.fuse);
		case 0x35:
			// AT153 gives the fuse bytes; AT1608 gives none, and its blown fuse reads 00 00 00.
			card.fuse = Arrays.copyOfRange(q, 2, 5);
			return answer(q, 2, DONE);
		case 0x36:
			card.auth = Arrays.copyOfRange(q, 2, 10);
			return answer(q, 2, DONE);
		case 0x37:
			return check(q, Arrays.equals(card.auth, Arrays.copyOfRange(q, 2, 10)));
		default:
			return answer(q, 2, DONE);
		}
	}

	/** Passwords by type: [3A c1 type len password]. */
	private byte[] at102(byte[] q)
	{
		switch(q[1])
		{
		case 0x31:
			return check(q, Arrays.equals(at102Passwords[q[2] - 0x30], Arrays.copyOfRange(q, 4, 4 + q[3])));
		case 0x32:
			return read(q, at102, q[2] & 0xFF, q[3] & 0xFF);
		case 0x33:
			return write(q, 4, at102, q[2] & 0xFF, q[3] & 0xFF);
		case 0x34:
			at102Passwords[q[2] - 0x30] = Arrays.copyOfRange(q, 4, 4 + q[3]);
			return answer(q, 2, DONE);
		case 0x35:
			// Types 30 to 32 wipe addr..addr+len to FF; 33 and 34 compare the password given.
			if(q[2] == 0x33)
			{
				return check(q, Arrays.equals(at102Passwords[1], Arrays.copyOfRange(q, 3, 9)));
			}
			if(q[2] == 0x34)
			{
				return check(q, Arrays.equals(at102Passwords[2], Arrays.copyOfRange(q, 4, 8)));
			}
			Arrays.fill(at102, q[3] & 0xFF, (q[3] & 0xFF) + (q[4] & 0xFF), (byte) 0xFF);
			return answer(q, 2, DONE);
		default:
			return answer(q, 2, DONE);
		}
	}

	private static byte[] read(byte[] q, byte[] memory, int addr, int len)
	{
		byte[] data = new byte[len];
		System.arraycopy(memory, addr, data, 0, len);
		return answer(q, 2, DONE, data);
	}

	/** Stores len bytes of the request, from dataAt on, at addr. */
	private static byte[] write(byte[] q, int dataAt, byte[] memory, int addr, int len)
	{
		System.arraycopy(q, dataAt, memory, addr, len);
		return answer(q, 2, DONE);
	}

	private static byte[] check(byte[] q, boolean match)
	{
		return answer(q, 2, match ? DONE : REFUSED);
	}

	private static byte on(boolean powered)
	{
		return (byte) (powered ? 0x31 : 0x30);
	}

	/**
	 * A card with an APDU and an off command; its other commands power it on. APDU: [c0 c1 lenH
	 * lenL APDU], answered with the APDU followed by 90 00.
	 */
	private byte[] card(byte[] q, int card, byte apdu, byte off)
	{
		if(q[1] == off)
		{
			powered[card] = false;
			return answer(q, 2, DONE);
		}
		if(q[1] != apdu)
		{
			powered[card] = true;
			return answer(q, 2, DONE, counted(ATR[card]));
		}
		if(!powered[card])
		{
			return answer(q, 2, REFUSED);
		}
		return answer(q, 2, DONE, counted(concat(Arrays.copyOfRange(q, 4, 4 + word(q, 2)), SW_OK)));
	}

	private byte[] mifare(byte[] q)
	{
		if(q[1] == 0x30)
		{
			return answer(q, 2, DONE);
		}
		if(q[1] == 0x31)
		{
			return answer(q, 2, DONE, UID);
		}
		int sec = q[2] & 0xFF;
		if(q[1] == 0x35)
		{
			if(sec != openSector)
			{
				return answer(q, 3, REFUSED);
			}
			keys[sec] = Arrays.copyOfRange(q, 3, 9);
			return answer(q, 3, DONE);
		}
		if(q[1] < 0x33 || q[1] > 0x38)
		{
			// The key check: the second byte is the key type.
			boolean match = sec < keys.length && Arrays.equals(keys[sec], Arrays.copyOfRange(q, 3, 9));
			openSector = match ? sec : -1;
			return answer(q, 3, match ? DONE : REFUSED);
		}
		int blk = q[3] & 0xFF;
		if(sec != openSector || blk >= sectors[sec].length)
		{
			return answer(q, 4, REFUSED);
		}
		byte[] block = sectors[sec][blk];
		byte address = (byte) (sec > 31 ? 0x80 + (sec - 32) * 16 + blk : sec * 4 + blk);
		int value = little(block, 0);
		switch(q[1])
		{
		case 0x33:
			return answer(q, 4, DONE, block);
		case 0x34:
			sectors[sec][blk] = Arrays.copyOfRange(q, 4, 20);
			return answer(q, 4, DONE);
		case 0x36:
			value = little(q, 4);
			break;
		default:
			if(!Arrays.equals(block, valueBlock(value, address)))
			{
				return answer(q, 4, REFUSED);
			}
			value += q[1] == 0x37 ? little(q, 4) : -little(q, 4);
			break;
		}
		sectors[sec][blk] = valueBlock(value, address);
		return answer(q, 4, DONE);
	}

	/** Value, inverted value, value (each low byte first), address, inverse, address, inverse. */
	private static byte[] valueBlock(int value, byte address)
	{
		byte[] block = new byte[16];
		for(int i = 0; i < 4; i++)
		{
			block[i] = (byte) (value >> (8 * i));
			block[i + 4] = (byte) ~block[i];
			block[i + 8] = block[i];
		}
		block[12] = block[14] = address;
		block[13] = block[15] = (byte) ~address;
		return block;
	}

	/** Two bytes, high first. */
	private static int word(byte[] b, int at)
	{
		return (b[at] & 0xFF) * 256 + (b[at + 1] & 0xFF);
	}

	private static int little(byte[] b, int at)
	{
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	/** The first head bytes of the request, then the parts. */
	private static byte[] answer(byte[] q, int head, byte[]... parts)
	{
		return concat(Arrays.copyOf(q, head), parts);
	}

	/** Length high and low, then the data. */
	private static byte[] counted(byte[] data)
	{
		return concat(new byte[] {(byte) (data.length / 256), (byte) (data.length % 256)}, data);
	}

	private static byte[] concat(byte[] first, byte[]... rest)
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(first);
		for(byte[] part : rest)
		{
			all.writeBytes(part);
		}
		return all.toByteArray();
	}

	private static byte[] filled(int length)
	{
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) 0xFF);
		return b;
	}
}
