/*
 * Drives a multi-card reader over a serial link by sending short command byte sequences through
 * the inherited WriteComm and waiting for one framed reply, which onDataReceived assembles byte by
 * byte into ReadDataNeeded. Each public command builds its request in a fresh 1024-byte array,
 * calls GetResponse, then reads fields at fixed offsets of the shared reply buffer. GetResponse
 * resets the shared receive state, writes the request, polls the volatile IsComplete flag, and
 * checks the frame with DoVerifyData. The receive buffer and counter are shared by every command,
 * so only one command may be outstanding at a time, and a result must be copied out before the
 * next call overwrites it. Results are 0 for success, 1 for write, timeout or frame failure, 2
 * mostly for rejected arguments or a reply length mismatch, or the device's status byte when it is
 * not 0x59.
 */
package android_serialport_api;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;

public class MT188 extends MySerialPort
{
	/**
	 * Number of reply bytes stored so far in ReadDataNeeded, with 0 meaning no frame is open.
	 * After a complete frame it holds the whole frame length, which the command methods compare
	 * against their expected sizes. Abandoned frames leave it at 0, so a later verification fails.
	 */
	private int iReadDatalen = 0;
	/**
	 * Reply frame with the 0x02 start byte at index 0 and the big-endian length at indexes 1 and
	 * 2. Most commands read a status byte at index 5 and data after it.
	 */
	private byte ReadDataNeeded[] = new byte[1024];
	/**
	 * Set by onDataReceived when a frame is finished or abandoned, and polled by GetResponse. It
	 * is volatile so the polling loop sees the receive hook's writes.
	 */
	private volatile boolean IsComplete = false;
	
	// Frame layout: 0x02, length (2 bytes), payload, 0x03, XOR checksum over the whole frame
	private int DoVerifyData(byte Data[], int len)
	{
		// The minimum frame is start byte, two length bytes, three counted bytes, end byte and
		// checksum. That matches the rule in onDataReceived that rejects declared lengths under 3.
		if(len < 8)
		{
			return 1;
		}
		// The end marker sits second to last because the final byte is the checksum.
		if((Data[0] != 2) || (Data[len - 2] != 3))
		{
			return 1;
		}

		int i = 0;
		int ilen = 0;
		int ilen1, ilen2;
		byte bcc = 0;
		// Java bytes are signed, so a length byte of 0xC8 reads as -56, and adding 256 restores
		// 200.
		ilen1 = Data[1];
		ilen2 = Data[2];
		if(ilen1 < 0)
		{
			ilen1 += 256;
		}
		if(ilen2 < 0)
		{
			ilen2 += 256;
		}
		// Big-endian: length bytes 0x00, 0x0A give 10, and 0x01, 0x00 give 256.
		ilen = ilen1 * 256 + ilen2;

		// The declared length counts everything except the start byte, the two length bytes, the
		// end byte and the checksum. A declared length of 10 therefore needs a 15-byte frame.
		if( (ilen + 5) != len)
		{
			return 1;
		}

		// Folding the checksum byte in with all the others gives zero exactly when that byte
		// equals the XOR of the rest, so no separate comparison is needed.
		for(i = 0; i < len; i++)
		{
			bcc ^= Data[i];
		}

		if(bcc != 0)
		{
			return 1;
		}


		return 0;
	}

	/**
	 * Sends one request and waits for its reply. delaytime counts 10 ms sleeps, so every caller's
	 * 300 allows about three seconds plus scheduling delay. Returns 0 only when a verified frame
	 * sits in ReadDataNeeded.
	 */
	private int GetResponse(byte DataWrite[], int lenth, int delaytime) throws IOException, InterruptedException
	{

		int iTimeOut = 0;
		int iret = 0;

		// The reset has to come before the write. Otherwise a completion flag left by the previous
		// command could end this wait at once, and a reply arriving right after the write would be
		// appended to stale bytes.
		IsComplete = false;
		iReadDatalen = 0;

		// Any nonzero result from WriteComm gives 1 straight away, without waiting for a reply.
		iret = super.WriteComm(DataWrite, lenth);
		if(iret != 0)
		{
			return 1;
		}

		// An interrupt during the sleep propagates as InterruptedException and leaves the receive
		// state as it was.
		while(IsComplete == false)
		{
			Thread.sleep(10);
			iTimeOut++;

			if(iTimeOut > delaytime)
			{
				return 1;
			}
		}

		// When onDataReceived abandoned a frame it set the count to 0, so this check fails on the
		// under-8 rule and the call returns 1 instead of timing out.
		iret = DoVerifyData(ReadDataNeeded,iReadDatalen);
		if(iret != 0)
		{
			return 1;
		}

		if(iReadDatalen < 7)
		{
			return 1;
		}

		return 0;
	}


	/**
	 * Called with each chunk the superclass receives. A reply may arrive split across several
	 * chunks, so progress lives in the fields, not in locals. ilenthWillNeed is recomputed from
	 * the stored header on every byte once three bytes exist.
	 */
	@Override
	protected void onDataReceived(byte[] buffer, int size) throws IOException
	{
		int i = 0;
		int j, k, ilenthWillNeed = 0;
		// When no frame is open, only the first byte of the chunk is examined. Any byte other than
		// 0x02 makes the whole chunk be dropped.
		if(iReadDatalen == 0)
		{
			if(i < size)
			{
				if(buffer[i] != 0x02)
				{
					// A leading 0x06 is answered by writing a single 0x05 through WriteCommTest,
					// and no frame is opened.
					if(buffer[i] == 0x06)
					{
						byte byWriteData[] = {0x05};
						super.WriteCommTest(byWriteData, 1);
						iReadDatalen = 0;
					}
					return ;
				}
				else
				{
					// The start byte is stored and skipped, so the loop below copies from the
					// second byte of this chunk.
					iReadDatalen = 1;
					ReadDataNeeded[0] = 0x02;
					i++;
					IsComplete = false;
				}
			}
		}

		// Reached when the chunk was empty and no frame was already open.
		if(iReadDatalen == 0)
		{
			return ;
		}

		
		
		for(; i < size; i++)
		{
			if(	i >= 1024 || iReadDatalen >= 1024)
			{
				iReadDatalen = 0;
				IsComplete = true;
			}
			
			ReadDataNeeded[iReadDatalen] = buffer[i];
			iReadDatalen++;
			// The buffer is full with no end in sight. The frame is abandoned with a zero count,
			// so GetResponse fails verification instead of waiting out its timeout.
			if(iReadDatalen >= 1024)
			{
				IsComplete = true;
				iReadDatalen = 0;
				return ;
			}

			// Both length bytes are stored, so the expected size can be decoded with the same
			// signed-to-unsigned correction DoVerifyData uses.
			if(iReadDatalen >= 3)
			{
				j = ReadDataNeeded[1];
				if(j<0)
				{
					j+=256;
				}
				k = ReadDataNeeded[2];
				if(k < 0)
				{
					k += 256;
				}

				ilenthWillNeed = j * 256 + k;
				// 1019 is the largest length that fits, since 1019 + 5 = 1024, the buffer size.
				// Below 3 the frame could never pass DoVerifyData. Either way the frame is
				// abandoned at once.
				if( (ilenthWillNeed > 1019) || (ilenthWillNeed < 3))
				{
					Log.d("TAG","Data len: " + ilenthWillNeed);
					iReadDatalen = 0;
					IsComplete = true;
					return ;
				}
			}

			// The frame ends when the stored count reaches the declared length plus the 5 framing
			// bytes. A length of 0x000A completes on the 15th byte, and any later bytes in the
			// same chunk are not stored.
			if((ilenthWillNeed + 5) == iReadDatalen)
			{
				IsComplete = true;
				return ;
			}
		}
	}


	/**
	 * Returns 1 for an empty port name and 2 for a baud rate of zero or less. Otherwise it returns
	 * whatever the superclass's OpenComm reports.
	 */
	public int MT188_OpenComm(String strComm, int BaudRate ) throws InvalidParameterException, SecurityException, IOException
	{
		
		if(strComm.length() == 0)
		{
			Log.w("warning","Serialport is null");
			return 1;
		}		
		if(BaudRate <= 0)
		{
			Log.w("warning","Baudrate is null");
			return 2;
		}
		
		return(super.OpenComm(strComm,BaudRate));
	}

	/**
	 * Reports 0 whatever CloseComm did.
	 */
	public int MT188_CloseComm()
	{
		super.CloseComm();
		return 0;
	}

	/**
	 * Both arrays are passed straight to the superclass, which fills them and supplies the result.
	 */
	public int MT188_GetLocalCommName(String entries[], String entryValues[])
	{
		return (super.GetExitPortName(entries, entryValues));
	}

	/**
	 * Copies the two bytes at offsets 5 and 6 without checking for the 0x59 status that most other
	 * commands expect. Status must hold at least 2 bytes.
	 */
	public int MT188_GetStatus(byte Status[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x31;
		DataWrite[1] = 0x44;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		Status[0] = ReadDataNeeded[5];
		Status[1] = ReadDataNeeded[6];

		return 0;
	}


	/**
	 * The version is every counted byte after offsets 3 and 4, so its length is the frame's length
	 * field minus 2. A length field of 12 copies the 10 bytes at offsets 5 through 14, and Version
	 * must be large enough for that.
	 */
	public int MT188_GetVersion(byte Version[], int lenth[]) throws IOException, InterruptedException
	{
		int iret = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x31;
		DataWrite[1] = 0x40;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		int j,k;
		j = ReadDataNeeded[1];
		if(j<0)
		{
			j += 256;
		}
		k = ReadDataNeeded[2];
		if(k < 0)
		{
			k += 256;
		}

		lenth[0] = (j * 256 + k) - 2;

		for(int i = 0; i < lenth[0]; i++)
		{
			Version[i] = ReadDataNeeded[5 + i];
		}

		return 0;
	}

	/**
	 * Shared reply layout for data-returning commands: status at offset 5, a big-endian data
	 * length at offsets 6 and 7, then the data from offset 8.
	 */
	public int MT188_CPUColdReset(byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x37;
		DataWrite[1] = 0x40;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		// A status other than 0x59 is returned as the signed byte value. For example 0x4E gives
		// 78, and a byte of 0x80 or above gives a negative result.
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		int j, k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		// Eight header bytes come before the data and the end byte and checksum follow it, so 20
		// data bytes need a 30-byte frame. Any other size returns 2 before Data is touched.
		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		// Data must hold len[0] bytes; the declared length is not compared with the array size.
		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Same request shape and reply parsing as the cold reset, with a different second command
	 * byte.
	 */
	public int MT188_CPUWarmReset(byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x37;
		DataWrite[1] = 0x41;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		int j, k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * The request is two command bytes, the APDU length as a big-endian pair, then the APDU
	 * itself. An APDU of 300 bytes gets the length bytes 0x01 and 0x2C.
	 */
	public int MT188_CPUAPDU(byte APDU[], int APDUlen, byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x37;
		DataWrite[1] = 0x43;
		DataWrite[2] = (byte) (APDUlen / 256);
		DataWrite[3] = (byte) (APDUlen % 256);
		// The length bytes are already filled in, but nothing is sent when this check fails. That
		// caps the request at 516 bytes.
		if(APDUlen > 512)
		{
			return 2;
		}

		for(int i = 0; i < APDUlen; i++)
		{
			DataWrite[i + 4] = APDU[i];
		}
		// The write length covers the 4 header bytes plus the APDU; the reply is parsed exactly as
		// for the reset commands.
		iret = GetResponse(DataWrite,APDUlen + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;
		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Only the status byte is checked; no data is returned.
	 */
	public int MT188_CPUOff() throws IOException, InterruptedException
	{
		int iret = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x37;
		DataWrite[1] = 0x42;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Here the second and third request bytes come from the caller instead of a fixed subcommand.
	 * The reply uses the same length-prefixed data layout as the CPU reset commands.
	 */
	public int MT188_SIMPowerOn(byte Volate, byte SIMNO, byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3D;
		DataWrite[1] = Volate;
		DataWrite[2] = SIMNO;

		iret = GetResponse(DataWrite,3,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		int j, k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * The request layout matches MT188_CPUAPDU apart from the first command byte.
	 */
	public int MT188_SIMAPDU(byte SIMNO, byte APDU[], int APDUlen, byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3D;
		DataWrite[1] = 0x43;
		DataWrite[2] = (byte) (APDUlen / 256);
		DataWrite[3] = (byte) (APDUlen % 256);
		if(APDUlen > 512)
		{
			return 2;
		}

		for(int i = 0; i < APDUlen; i++)
		{
			DataWrite[i + 4] = APDU[i];
		}
		// The reply is checked with the same status and len[0] + 10 rules as the other data
		// commands.
		iret = GetResponse(DataWrite,APDUlen + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_SIMPowerOff() throws IOException, InterruptedException
	{
		int iret = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3D;
		DataWrite[1] = 0x42;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Same reply parsing as the CPU reset commands, under the 0x34 command group.
	 */
	public int MT188_RFAPowerOn(byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x40;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Built and checked like MT188_CPUAPDU, including the 512-byte cap, with 0x34 and 0x41 as
	 * command bytes.
	 */
	public int MT188_RFAAPDU(byte APDU[], int APDUlen, byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x41;
		DataWrite[2] = (byte) (APDUlen / 256);
		DataWrite[3] = (byte) (APDUlen % 256);
		if(APDUlen > 512)
		{
			return 2;
		}

		for(int i = 0; i < APDUlen; i++)
		{
			DataWrite[i + 4] = APDU[i];
		}
		iret = GetResponse(DataWrite,APDUlen + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_RFAPowerOff() throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x42;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		return 0;
	}

	/**
	 * Same reply parsing as MT188_RFAPowerOn, under the 0x35 command group.
	 */
	public int MT188_RFBPowerOn(byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x35;
		DataWrite[1] = 0x40;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}
		return 0;
	}

	/**
	 * Built and checked like MT188_RFAAPDU, with 0x35 as the first command byte.
	 */
	public int MT188_RFBAPDU(byte APDU[], int APDUlen, byte Data[], int len[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x35;
		DataWrite[1] = 0x41;
		DataWrite[2] = (byte) (APDUlen / 256);
		DataWrite[3] = (byte) (APDUlen % 256);
		if(APDUlen > 512)
		{
			return 2;
		}

		for(int i = 0; i < APDUlen; i++)
		{
			DataWrite[i + 4] = APDU[i];
		}
		iret = GetResponse(DataWrite,APDUlen + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		int j,k;
		j = ReadDataNeeded[6];
		if(j<0)
		{
			j+=256;
		}
		k = ReadDataNeeded[7];
		if(k<0)
		{
			k += 256;
		}
		len[0] = j * 256 + k;

		if((len[0] + 10) != iReadDatalen)
		{
			return 2;
		}

		for(int i = 0; i < len[0]; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_RFBPowerOff() throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x35;
		DataWrite[1] = 0x42;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_M1Select() throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x30;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}
	/**
	 * The 4 bytes copied sit right after the status byte, at offsets 6 through 9.
	 */
	public int MT188_M1GetUID(byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x31;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < 4; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}

		return 0;
	}


	/**
	 * The caller's key type becomes the second command byte, followed by the sector and six key
	 * bytes, 9 bytes in all. Unlike most commands, the status is read at offset 6.
	 */
	public int MT188_M1CheckPassword(byte Sec, byte KeyType,byte  Key[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = KeyType;
		DataWrite[2] = Sec;
		for(int i = 0; i < 6; i++)
		{
			DataWrite[3 + i] = Key[i];
		}
		iret = GetResponse(DataWrite,9,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[6] != 0x59)
		{
			return ReadDataNeeded[6];
		}

		return 0;
	}

	/**
	 * The status is read at offset 7, and the 16 block bytes follow at offsets 8 through 23.
	 */
	public int MT188_M1Read(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x33;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;
		iret = GetResponse(DataWrite,4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}


		for(int i = 0; i < 16; i++)
		{
			Data[i] = ReadDataNeeded[8 + i];
		}

		return 0;
	}


	/**
	 * The 16 data bytes follow the four header bytes, giving a 20-byte request. The status is read
	 * at offset 7.
	 */
	public int MT188_M1Write(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x34;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;

		for(int i = 0; i < 16; i++)
		{
			DataWrite[4 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,20,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}

		return 0;
	}

	/**
	 * Sends the sector and six key bytes, and reads the status at offset 6 as
	 * MT188_M1CheckPassword does.
	 */
	public int MT188_M1ChangePassword(byte Sec, byte Key[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x35;
		DataWrite[2] = Sec;
		for(int i = 0; i < 6; i++)
		{
			DataWrite[3 + i] = Key[i];
		}
		iret = GetResponse(DataWrite,9,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[6] != 0x59)
		{
			return ReadDataNeeded[6];
		}

		return 0;
	}

	/**
	 * The four value bytes are sent in reverse order. Data {0x00, 0x00, 0x01, 0x02} goes out as
	 * 0x02, 0x01, 0x00, 0x00.
	 */
	public int MT188_M1InitValue(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x36;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;

		int i,j;
		j = 3;
		for(i = 0; i < 4; i++)
		{
			DataWrite[4 + i] = Data[j];
			j--;
		}
		iret = GetResponse(DataWrite,8,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}

		return 0;
	}

	/**
	 * Same request layout and byte reversal as MT188_M1InitValue, with subcommand 0x37.
	 */
	public int MT188_M1IncreaseValue(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x37;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;

		int i,j;
		j = 3;
		for(i = 0; i < 4; i++)
		{
			DataWrite[4 + i] = Data[j];
			j--;
		}
		iret = GetResponse(DataWrite,8,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}

		return 0;
	}
	/**
	 * Same request layout and byte reversal as MT188_M1InitValue, with subcommand 0x38.
	 */
	public int MT188_M1DecreaseValue(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret 		 = 0;
		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x38;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;
		int i,j;
		j = 3;
		for(i = 0; i < 4; i++)
		{
			DataWrite[4 + i] = Data[j];
			j--;
		}
		iret = GetResponse(DataWrite,8,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}

		return 0;
	}

	/**
	 * Reads the block with the same subcommand as MT188_M1Read and checks that it is laid out as a
	 * value block. Returns 3 when any part of that layout does not match.
	 */
	public int MT188_M1ReadValue(byte Sec, byte Block, byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		byte Blk1;

		DataWrite[0] = 0x34;
		DataWrite[1] = 0x33;
		DataWrite[2] = Sec;
		DataWrite[3] = Block;

		// A length of 8 also sends the four zero bytes after the block number, because the request
		// array is freshly allocated.
		iret = GetResponse(DataWrite,8,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[7] != 0x59)
		{
			return ReadDataNeeded[7];
		}


		int i = 0,j;

		// Value block: value, inverted value, value again
		for(i = 8; i < 12; i++)
		{
			if(ReadDataNeeded[i] != (byte) ~ReadDataNeeded[i + 4])
			{
				return 3;
			}

			if(ReadDataNeeded[i] != ReadDataNeeded[i + 8])
			{
				return 3;
			}

		}

		// This is the absolute block number. Sectors below 32 hold 4 blocks, so sector 5 block 2
		// gives 22. Higher sectors start at 0x80 with 16 blocks each, so sector 33 block 1 gives
		// 145, which the byte cast stores as -111.
		if(Sec > 31)
		{
			Blk1 = (byte) (0x80 + (Sec - 32) * 16 + Block);
		}
		else
		{
			Blk1 = (byte) (Sec * 4 + Block);
		}

		// After the loop i is 12, so these checks cover offsets 20 to 23: block number, its
		// inverse, the number again, and the inverse again.
		if(ReadDataNeeded[i + 8] != Blk1)
		{
			return 3;
		}

		if(ReadDataNeeded[i + 8] != (byte) ~ReadDataNeeded[i + 9])
		{
			return 3;
		}

		if(ReadDataNeeded[i + 8] != ReadDataNeeded[i + 10])
		{
			return 3;
		}

		if(ReadDataNeeded[i + 9] != ReadDataNeeded[i + 11])
		{
			return 3;
		}

		// The value leaves in reverse order. Stored bytes 0x10, 0, 0, 0 at offsets 8 to 11 give
		// Data {0, 0, 0, 0x10}.
		j = 3;
		for(i = 0; i < 4; i++)
		{
			Data[i] = ReadDataNeeded[8 + j];
			j--;
		}
		return 0;
	}

	/**
	 * Splits the reply into up to three tracks. Each track array must be large enough for its
	 * track, and each count goes to element 0 of its matching int array.
	 */
	public int MT188_ReadMagneticCard(byte FirstTrack[], int[] First, byte SecondTrack[], int[] Second, byte ThirdTrack[], int[] Third) throws IOException, InterruptedException
	{
		int iret = 0;
		int i;
		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3B;
		DataWrite[1] = 0x35;

		i	 = 0;
		int j = 0;
		int len = 0;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		i = ReadDataNeeded[1];
		if(i<0)
		{
			i+=256;
		}
		j = ReadDataNeeded[2];
		if(j<0)
		{
			j+=256;
		}

		// The scan covers every counted byte after offset 5. A length field of 20 gives 17 bytes,
		// at offsets 6 through 22.
		len = i * 256 + j-3;

		j = 0;
		// The counts are cleared first, so a track that never appears reports 0.
		First[0]  = 0;
		Second[0] = 0;
		Third[0]  = 0;

		int MG_ErrCode	  = 0x00;
		int MG_First_Len  = 0;
		int MG_Second_Len = 0;
		int MG_Third_Len  = 0;
		for(i = 6; i < len + 6; i++)
		{
			// A zero byte moves on to the next track and restarts all three write positions.
			if(ReadDataNeeded[i] == 0)
			{
				j++;
				MG_First_Len  = 0;
				MG_Second_Len = 0;
				MG_Third_Len  = 0;
			}
			else if(ReadDataNeeded[i] == 0x03)
			{
				// A 0x03 byte ends the scan before the counted length runs out.
				break;
			}
			else
			{
				switch(j)
				{
				case 0:
					FirstTrack[MG_First_Len] = ReadDataNeeded[i];
					// Only bytes of 0x80 and above update the code, converted to 0 to 255.
					if(FirstTrack[MG_First_Len] < 0)
					{
						MG_ErrCode = FirstTrack[MG_First_Len] + 256;
					}
					// When the track's own code (0xE1 for the first track) is seen, that track is
					// reset to empty, so later bytes overwrite it from the start.
					if(MG_ErrCode == 0xE1)
					{
						MG_ErrCode	 = 0x00;
						First[0]	 = 0;
						MG_First_Len = 0;
					}
					else
					{
						MG_First_Len++;
						First[0] = MG_First_Len;
					}
					break;
				case 1:
					SecondTrack[MG_Second_Len] = ReadDataNeeded[i];
					if(SecondTrack[MG_Second_Len] < 0)
					{
						MG_ErrCode = SecondTrack[MG_Second_Len] + 256;
					}
					if(MG_ErrCode == 0xE2)
					{
						MG_ErrCode	 = 0x00;
						Second[0]	 = 0;
						MG_Second_Len = 0;
					}
					else
					{
						MG_Second_Len++;
						Second[0] = MG_Second_Len;
					}
					break;
				case 2:
					ThirdTrack[MG_Third_Len] = ReadDataNeeded[i];
					if(ThirdTrack[MG_Third_Len] < 0)
					{
						MG_ErrCode = ThirdTrack[MG_Third_Len] + 256;
					}
					if(MG_ErrCode == 0xE3)
					{
						MG_ErrCode	 = 0x00;
						Third[0]	 = 0;
						MG_Third_Len = 0;
					}
					else
					{
						MG_Third_Len++;
						Third[0] = MG_Third_Len;
					}
					break;
				default:
					break;
				}
			}
		}

		// The status is checked only after parsing, so the track arrays may already be filled when
		// a failure status is returned.
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		return 0;

	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_ClearMagneticBuff() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3B;
		DataWrite[1] = 0x36;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		return 0;

	}



	/**
	 * Only the status byte is checked.
	 */
	public int MT188_SLE4442Reset() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x30;

		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Returns 2 unless 1 to 128 bytes are asked for and addr + lenth stays within 256. The data
	 * comes back from offset 6.
	 */
	public int MT188_SLE4442Read(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if( (lenth <= 0) || (lenth > 128) || (addr > 255) || ((addr + lenth) > 256))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x31;
		DataWrite[2] = (byte) addr;
		DataWrite[3] = (byte) lenth;
		iret = GetResponse(DataWrite,4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < lenth; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}

		return 0;
	}

	/**
	 * Copies 32 bytes from offset 6.
	 */
	public int MT188_SLE4442ReadPro(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x32;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < 32; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}
		return 0;
	}

	/**
	 * Copies 4 bytes from offset 6.
	 */
	public int MT188_SLE4442ReadPSC(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x33;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < 4; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}
		return 0;
	}

	/**
	 * Sends the three password bytes after the two command bytes.
	 */
	public int MT188_SLE4442VerifyPassword(byte Password[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x38;
		DataWrite[1] = 0x34;
		DataWrite[2] = Password[0];
		DataWrite[3] = Password[1];
		DataWrite[4] = Password[2];
		iret = GetResponse(DataWrite,5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Checks ranges as MT188_SLE4442Read does, and sends the data after the four header bytes.
	 */
	public int MT188_SLE4442Write(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if( (lenth <= 0) || (lenth > 128) || (addr > 255) || ((addr + lenth) > 256))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x35;
		DataWrite[2] = (byte) addr;
		DataWrite[3] = (byte) lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[4 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Keeps addr + lenth within 32, so a write at address 30 may carry at most 2 bytes.
	 */
	public int MT188_SLE4442WritePro(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if( (lenth > 32) || (lenth <= 0) || (addr > 32) || ((addr + lenth) > 32))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x36;
		DataWrite[2] = (byte) addr;
		DataWrite[3] = (byte) lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[4 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Same request layout as MT188_SLE4442VerifyPassword, with subcommand 0x37.
	 */
	public int MT188_SLE4442ChangePassword(byte Password[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x37;
		DataWrite[2] = Password[0];
		DataWrite[3] = Password[1];
		DataWrite[4] = Password[2];
		iret = GetResponse(DataWrite,5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_SLE4442PowerOff() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x38;
		DataWrite[1] = 0x38;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	public int MT188_AT1608Reset() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x30;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Accepts zone bytes 0x30 through 0x3F and sends three password bytes.
	 */
	public int MT188_AT1608VerifyPassword(byte sec, byte Password[]) throws IOException, InterruptedException
	{
		if(!((sec >= 0x30) && (sec <= 0x3F)))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x31;
		DataWrite[2] = sec;
		DataWrite[3] = Password[0];
		DataWrite[4] = Password[1];
		DataWrite[5] = Password[2];
		iret = GetResponse(DataWrite,6,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Zones 0x30 to 0x37 hold 256 bytes and zone 0x38 holds 128. Any other zone returns 2. The
	 * limits for each zone keep addr + lenth within that zone, and lenth within the one byte that
	 * the request gives it, so a call takes at most 255 bytes.
	 */
	public int MT188_AT1608Read(byte sec,int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((sec >= 0x30) && (sec <= 0x37))
		{
			if((lenth <= 0) || (lenth > 255) || (addr > 255) || ((addr + lenth) > 256))
			{
				return 2;
			}
		}
		else if(sec == 0x38)
		{
			if((lenth <= 0) || (lenth > 128) || (addr > 127) || ((addr + lenth) > 128))
			{
				return 2;
			}
		}
		else
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x32;
		DataWrite[2] = sec;
		DataWrite[3] = (byte) addr;
		DataWrite[4] = (byte) lenth;
		iret = GetResponse(DataWrite,5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		// The requested bytes come back from offset 6, right after the status.
		for(int i = 0; i < lenth; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}

		return 0;
	}



	/**
	 * Applies the same zone limits as MT188_AT1608Read. The data starts at request offset 5, after
	 * the zone, address and length bytes.
	 */
	public int MT188_AT1608Write(byte sec, int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((sec >= 0x30) && (sec <= 0x37))
		{
			if((lenth <= 0) || (lenth > 255) || (addr > 255) || ((addr + lenth) > 256))
			{
				return 2;
			}
		}
		else if(sec == 0x38)
		{
			if((lenth <= 0) || (lenth > 128) || (addr > 127) || ((addr + lenth) > 128))
			{
				return 2;
			}
		}
		else
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x33;
		DataWrite[2] = sec;
		DataWrite[3] = (byte) addr;
		DataWrite[4] = (byte) lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[5 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Copies 3 bytes from offset 6.
	 */
	public int MT188_AT1608ReadFuse(byte Fuse[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x34;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < 3; i++)
		{
			Fuse[i] = ReadDataNeeded[6 + i];
		}
		return 0;
	}

	public int MT188_AT1608WriteFuse() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x35;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Sends 8 bytes after the two command bytes, 10 bytes in all.
	 */
	public int MT188_AT1608InitAutharea(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x36;
		for(int i = 0; i < 8; i++)
		{
			DataWrite[i + 2] = Data[i];
		}
		iret = GetResponse(DataWrite,10,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Same 10-byte request layout as MT188_AT1608InitAutharea, with subcommand 0x37.
	 */
	public int MT188_AT1608VerifyAutharea(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3E;
		DataWrite[1] = 0x37;
		for(int i = 0; i < 8; i++)
		{
			DataWrite[2 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,10,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	public int MT188_AT153Reset() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x30;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Accepts only zone bytes 0x30 through 0x33.
	 */
	public int MT188_AT153VerifyPassword(byte sec, byte Password[]) throws IOException, InterruptedException
	{
		if(!((sec >= 0x30) && (sec <= 0x33)))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x31;
		DataWrite[2] = sec;
		DataWrite[3] = Password[0];
		DataWrite[4] = Password[1];
		DataWrite[5] = Password[2];
		iret = GetResponse(DataWrite,6,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Each zone holds 64 bytes, so addr + lenth may not pass 64.
	 */
	public int MT188_AT153Read(byte sec, int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((!((sec >= 0x30) && (sec <= 0x33))) || (lenth <= 0) || (lenth > 64) || (addr > 63) || ((addr + lenth) > 64))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x32;
		DataWrite[2] = sec;
		DataWrite[3] = (byte) addr;
		DataWrite[4] = (byte) lenth;
		iret = GetResponse(DataWrite,5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < lenth; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}

		return 0;
	}


	/**
	 * Uses the same limits as MT188_AT153Read and sends the data from offset 5.
	 */
	public int MT188_AT153Write(byte sec, int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((!((sec >= 0x30) && (sec <= 0x33))) || (lenth <= 0) || (lenth > 64) || (addr > 63) || ((addr + lenth) > 64))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x33;
		DataWrite[2] = sec;
		DataWrite[3] = (byte) addr;
		DataWrite[4] = (byte) lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[5 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}


	/**
	 * Copies 3 bytes from offset 6.
	 */
	public int MT188_AT153ReadFuse(byte Fuse[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x34;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < 3; i++)
		{
			Fuse[i] = ReadDataNeeded[6 + i];
		}
		return 0;

	}


	/**
	 * Sends the first three bytes of Data.
	 */
	public int MT188_AT153WriteFuse(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x35;
		DataWrite[2] = Data[0];
		DataWrite[3] = Data[1];
		DataWrite[4] = Data[2];
		iret = GetResponse(DataWrite,5,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Sends 8 bytes after the two command bytes.
	 */
	public int MT188_AT153InitAutharea(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x36;
		for(int i = 0; i < 8; i++)
		{
			DataWrite[2 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,10,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Same 10-byte request layout as MT188_AT153InitAutharea, with subcommand 0x37.
	 */
	public int MT188_AT153VerifyAutharea(byte Data[]) throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3F;
		DataWrite[1] = 0x37;
		for(int i = 0; i < 8; i++)
		{
			DataWrite[2 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,10,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_AT102Reset() throws IOException, InterruptedException
	{
		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x30;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Each type has one allowed password length: 0x30 needs 2, 0x31 needs 6 and 0x32 needs 4. Any
	 * other type or length returns 2.
	 */
	public int MT188_AT102VerifyPassword(byte type, byte Password[], byte lenth) throws IOException, InterruptedException
	{
		if(type == 0x30)
		{
			if(lenth != 2)
			{
				return 2;
			}
		}
		else if(type == 0x31)
		{
			if(lenth != 6)
			{
				return 2;
			}
		}
		else if(type == 0x32)
		{
			if(lenth != 4)
			{
				return 2;
			}
		}
		else
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x31;
		DataWrite[2] = type;
		DataWrite[3] = lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[4 + i] = Password[i];
		}
		iret = GetResponse(DataWrite,lenth + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Returns 2 unless the range lies within the 178 addressable bytes, so addr 170 with lenth 10
	 * is rejected.
	 */
	public int MT188_AT102Read(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((lenth <= 0) || (lenth > 178) || (addr > 177) || ((addr + lenth) > 178))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x32;
		DataWrite[2] = (byte) addr;
		DataWrite[3] = (byte) lenth;
		iret = GetResponse(DataWrite,4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < lenth; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}

		return 0;
	}

	/**
	 * Uses the same limits as MT188_AT102Read and sends the data from offset 4.
	 */
	public int MT188_AT102Write(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((lenth <= 0) || (lenth > 178) || (addr > 177) || ((addr + lenth) > 178))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x33;
		DataWrite[2] = (byte) addr;
		DataWrite[3] = (byte) lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[4 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Uses the same type-to-length table as MT188_AT102VerifyPassword.
	 */
	public int MT188_AT102ChangePassword(byte type, byte Password[], byte lenth) throws IOException, InterruptedException
	{
		if(type == 0x30)
		{
			if(lenth != 2)
			{
				return 2;
			}
		}
		else if(type == 0x31)
		{
			if(lenth != 6)
			{
				return 2;
			}
		}
		else if(type == 0x32)
		{
			if(lenth != 4)
			{
				return 2;
			}
		}
		else
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x34;
		DataWrite[2] = type;
		DataWrite[3] = lenth;
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[4 + i] = Password[i];
		}
		iret = GetResponse(DataWrite,lenth + 4,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * The request shape depends on type. 0x30 to 0x32 send an address and length (5 bytes), 0x33
	 * sends 6 password bytes (9), and 0x34 sends a selector byte and 4 password bytes (8). Any
	 * other type returns 2.
	 */
	public int MT188_AT102Wipedata(byte type, int addr, int lenth, byte Password[], boolean isFuseEC2)throws IOException, InterruptedException
	{
		int iret = 0;
		int len = 0;

		byte DataWrite[] = new byte[1024];

		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x35;
		DataWrite[2] = type;

		if(((type == 0x30) || (type == 0x31)) || (type == 0x32))
		{
			if((lenth <= 0) || (lenth > 178) || (addr > 177) || ((addr + lenth) > 178))
			{
				return 2;
			}
			DataWrite[3] = (byte)addr;
			DataWrite[4] = (byte)lenth;
			len = 5;
		}
		else if(type == 0x33)
		{
			for(int i = 0; i < 6; i++)
			{
				DataWrite[3 + i] = Password[i];
			}
			len = 9;
		}
		else if(type == 0x34)
		{
			if(isFuseEC2)
			{
				// The flag picks the selector byte: 0x30 when true, 0x31 when false.
				DataWrite[3] = 0x30;
			}
			else
			{
				DataWrite[3] = 0x31;
			}

			for(int i = 0; i < 4; i++)
			{
				DataWrite[4 + i] = Password[i];
			}
			len = 8;
		}
		else
		{
			return 2;
		}

		iret = GetResponse(DataWrite,len,300);
		if(iret != 0)
		{
			return iret;
		}
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Accepts only type bytes 0x30 through 0x33.
	 */
	public int MT188_AT102Fuse(byte type) throws IOException, InterruptedException
	{
		if((type < 0x30) || (type > 0x33))
		{
			return 2;
		}

		int iret = 0;
		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x3A;
		DataWrite[1] = 0x36;
		DataWrite[2] = type;
		iret = GetResponse(DataWrite,3,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Only the status byte is checked.
	 */
	public int MT188_AT2401Reset() throws IOException, InterruptedException
	{
		int iret = 0;
		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x36;
		DataWrite[1] = 0x33;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Sends the same two command bytes as MT188_SLE4442PowerOff.
	 */
	public int MT188_AT2401PowerOff() throws IOException, InterruptedException
	{
		int iret = 0;
		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x38;
		DataWrite[1] = 0x38;
		iret = GetResponse(DataWrite,2,300);
		if(iret != 0)
		{
			return iret;
		}
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}
		return 0;
	}

	/**
	 * Address and length are each sent as big-endian pairs after a fixed 0x30 byte, so addr 300
	 * becomes 0x01, 0x2C. Reads are capped at 128 bytes within a 1024-byte range.
	 */
	public int MT188_AT2401Read(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((lenth <= 0) || (lenth > 128) || (addr > 1023) || ((addr + lenth) > 1024))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x36;
		DataWrite[1] = 0x31;
		DataWrite[2] = 0x30;
		DataWrite[3] = (byte) (addr / 256);
		DataWrite[4] = (byte) (addr % 256);
		DataWrite[5] = (byte) (lenth / 256);
		DataWrite[6] = (byte) (lenth % 256);
		iret = GetResponse(DataWrite,7,300);
		if(iret != 0)
		{
			return iret;
		}

		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		for(int i = 0; i < lenth; i++)
		{
			Data[i] = ReadDataNeeded[6 + i];
		}


		return 0;
	}

	/**
	 * Uses the same limits and header as MT188_AT2401Read, with the data starting at request
	 * offset 7.
	 */
	public int MT188_AT2401Write(int addr, int lenth, byte Data[]) throws IOException, InterruptedException
	{
		if((lenth <= 0) || (lenth > 128) || (addr > 1023) || ((addr + lenth) > 1024))
		{
			return 2;
		}

		int iret = 0;

		byte DataWrite[] = new byte[1024];
		DataWrite[0] = 0x36;
		DataWrite[1] = 0x32;
		DataWrite[2] = 0x30;
		DataWrite[3] = (byte) (addr / 256);
		DataWrite[4] = (byte) (addr % 256);
		DataWrite[5] = (byte) (lenth / 256);
		DataWrite[6] = (byte) (lenth % 256);
		for(int i = 0; i < lenth; i++)
		{
			DataWrite[7 + i] = Data[i];
		}
		iret = GetResponse(DataWrite,lenth + 7,300);
		if(iret != 0)
		{
			return iret;
		}
		if(ReadDataNeeded[5] != 0x59)
		{
			return ReadDataNeeded[5];
		}

		return 0;
	}

}
