/*
 * Replacement of the serial port library's port finder, on jSerialComm: it lists the serial
 * ports of this machine.
 */
package android_serialport_api;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;

public class SerialPortFinder
{
	/**
	 * Port names, such as ttyS0, in the order of getAllDevicesPath.
	 */
	public String[] getAllDevices()
	{
		// Bare names, unlike the library's "name (driver)" entries.
		return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toArray(String[]::new);
	}

	/**
	 * Device paths, such as /dev/ttyS0, in the order of getAllDevices.
	 */
	public String[] getAllDevicesPath()
	{
		return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortPath).toArray(String[]::new);
	}
}
