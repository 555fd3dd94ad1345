/*
 * Replacement of the serial port library that MySerialPort calls, on jSerialComm. It opens a
 * device (a tty, or a pty that socat made) at a baud rate and hands out its streams.
 */
package android_serialport_api;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
	private final com.fazecast.jSerialComm.SerialPort mPort;

	/**
	 * flags is taken for the callers' sake; jSerialComm opens every port read and write.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		// Unlike the library, this stub never tries su chmod and never throws SecurityException.
		try
		{
			mPort = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
		}
		catch(SerialPortInvalidPortException e)
		{
			throw new IOException("No serial port at " + device, e);
		}
		mPort.setBaudRate(baudrate);
		// A read blocks until some bytes have arrived, then returns what there is.
		mPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
		if(!mPort.openPort())
		{
			throw new IOException("Cannot open " + device);
		}
	}

	public InputStream getInputStream()
	{
		return mPort.getInputStream();
	}

	public OutputStream getOutputStream()
	{
		return mPort.getOutputStream();
	}

	/**
	 * A read that is blocked when the port closes ends, with -1 or an IOException.
	 */
	public void close()
	{
		mPort.closePort();
	}
}
