/*
 * Replacement of the serial port library's port finder, on jSerialComm: it lists the serial
 * ports of this machine.
 */
package android_serialport_api;

import com.fazecast.jSerialComm.SerialPort;

public class SerialPortFinder
{
	/**
	 * Port names, such as ttyS0, in the order of getAllDevicesPath.
	 */
	public String[] getAllDevices()
	{
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for(int i = 0; i < ports.length; i++)
		{
			names[i] = ports[i].getSystemPortName();
		}
		return names;
	}

	/**
	 * Device paths, such as /dev/ttyS0, in the order of getAllDevices.
	 */
	public String[] getAllDevicesPath()
	{
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] paths = new String[ports.length];
		for(int i = 0; i < ports.length; i++)
		{
			paths[i] = ports[i].getSystemPortPath();
		}
		return paths;
	}
}
