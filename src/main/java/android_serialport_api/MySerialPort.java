/*
 * Wraps a serial port for a subclass: it lists devices, opens a port at a given baud rate, and
 * writes bytes either framed or raw. OpenComm stores the port and its two streams, then starts a
 * background reader. The reader passes each nonempty read to onDataReceived. The write methods
 * return 1 until OpenComm has succeeded, and CloseComm interrupts the reader and closes the port.
 */
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class MySerialPort {


    protected SerialPort mSerialPort;
    protected SerialPortFinder mSerialPortFinder = new SerialPortFinder();
    protected  OutputStream mOutputStream;
    private InputStream mInputStream;

    private ReadThread mReadThread;

    protected abstract void onDataReceived(byte[] buffer, int len) throws IOException;
    public  int GetExitPortName(String[] Entries, String[] EntryValues)  {
        // Fills the caller's arrays with the port names and their paths, as many as each holds.
        String[] Devices = mSerialPortFinder.getAllDevices();
        String[] DevicesPath = mSerialPortFinder.getAllDevicesPath();

        // Returns 1 if either list is empty, leaving the caller's arrays untouched; otherwise it
        // returns 0.
        if(Devices.length == 0  || DevicesPath.length == 0){
            return 1;
        }

        System.arraycopy(Devices, 0, Entries, 0, Math.min(Devices.length, Entries.length));
        System.arraycopy(DevicesPath, 0, EntryValues, 0, Math.min(DevicesPath.length, EntryValues.length));
        return 0;

    }

    public int OpenComm(String Comm, int BaudRate) throws SecurityException, IOException, InvalidParameterException {

        if(Comm.length()==0 || BaudRate==-1)
        {
            throw new InvalidParameterException();
        }

        // Any port opened earlier is closed first, so calling OpenComm again replaces the old port
        // and interrupts its reader.
        CloseComm();
        mSerialPort = new SerialPort(new File(Comm), BaudRate, 0);


        if(mSerialPort == null){

            return 1;
        }

        mOutputStream = mSerialPort.getOutputStream();
        mInputStream = mSerialPort.getInputStream();

        mReadThread = new ReadThread();
        mReadThread.start();
        return 0;
    }
    public void CloseComm(){
        if (mSerialPort != null) {
            // Interrupting only sets a flag, which the reader checks at the top of its loop,
            // between reads.
            mReadThread.interrupt();
            mSerialPort.close();
            mSerialPort = null;
        }
    }


    // Frame: STX, length high byte, length low byte, data, ETX, XOR checksum of all preceding bytes
    private byte[] DoCorrectData(byte[] Data, int len){

        byte[] CorrectData;
        // The buffer has a fixed size of 1024; WriteComm caps len at 512, so at most 517 bytes are
        // used.
        CorrectData = new byte[1024];

        byte bcc = 0;
        CorrectData[0] = 0x02;
        bcc = (byte) (bcc ^  CorrectData[0]);

        // The length is split big-endian; for example, len 300 gives a high byte of 1 and a low
        // byte of 44 (0x2C).
        CorrectData[1] = (byte)(len / 256);
        bcc = (byte) (bcc ^  CorrectData[1]);
        CorrectData[2] = (byte)(len % 256);
        bcc = (byte) (bcc ^  CorrectData[2]);


        int i = 0 ;
        for(i = 0; i<len ; i++){
            CorrectData[3 + i] = Data[i];
            bcc = (byte) (bcc ^ Data[i]);
        }

        CorrectData[3 + i] = 0x03;
        bcc = (byte) (bcc ^  CorrectData[3 + i]);

        // The checksum byte comes after ETX and is not folded into itself, so a frame is always
        // len + 5 bytes.
        CorrectData[4 + i] = bcc;


        return CorrectData;

    }

    /**
     * Each byte is masked to 0..255 and zero-padded to two lowercase hex digits; for example, byte
     * -1 becomes "ff" and byte 5 becomes "05". Returns null for a null array or len <= 0.
     */
    public String bytesToHexString(byte[] src, int len){
        StringBuilder stringBuilder = new StringBuilder();
        if(src == null || len <= 0){
            return null;
        }
        for(int i = 0; i < len; i ++){
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if(hv.length() < 2){
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);

        }
        return stringBuilder.toString();

    }


    /**
     * Returns 0 on success, or 1 when no port is open, when Datalen exceeds 512, or when the write
     * fails. It sends only the Datalen + 5 framed bytes, not the whole 1024-byte buffer.
     */
    public int WriteComm(byte[] byWriteData, int Datalen) throws IOException {

        if (mSerialPort == null) {

            return 1;
        }


        if (Datalen > 512) {

            return 1;
        }

        byte[] Data = DoCorrectData(byWriteData, Datalen);
        try {
            mOutputStream.write(Data, 0, Datalen + 5);

        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        Log.d("TAG", "Write: " + bytesToHexString(Data,Datalen + 5));

      return 0;
    }

    /**
     * Sends the bytes exactly as given, with no STX/ETX framing or checksum, under the same
     * 512-byte cap.
     */
    public int WriteCommTest(byte[] byWriteData, int Datalen) throws IOException {

        if (mSerialPort == null) {

            return 1;
        }


        if (Datalen > 512) {

            return 1;
        }
        try {
            mOutputStream.write(byWriteData,0,Datalen);

        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        Log.d("TAG", "Write: " + bytesToHexString(byWriteData,Datalen));

        return 0;
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                // Locks on the reader thread object itself, so each read and its callback run as
                // one locked step.
                synchronized (this) {
                    int size = 0;
                    try {
                        if (mInputStream == null || mSerialPort == null) return;
                        // A new array is allocated for each read, so the array handed to
                        // onDataReceived is not overwritten by the next read.
                        byte[] b = new byte[1024];
                        size = mInputStream.read(b, 0, 1024);
                        // -1 is the end of the stream: the device is gone, so the reader ends here
                        // as on a read error.
                        if (size < 0) return;
                        if (size > 0) {
                            Log.d("TAG", "Read: " + bytesToHexString(b, size));
                            // An IOException thrown by onDataReceived is caught below and also
                            // ends the reader.
                            onDataReceived(b, size);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }





}
