/*
 * Drives one scanner over a serial port, with power, trigger and CTS on GPIO pins. open() releases
 * any earlier instance and opens the port non-blocking; the constructor then powers the module on
 * and starts a thread that polls the port. That thread gathers bytes until 30 ms pass with no new
 * data, then sorts the frame into a parsed packet, printable text, a checksummed command response
 * or other data. It posts the frame as a message to a handler on the creating thread's looper, and
 * the handler calls the registered data or error listener. openWithConfig() sets the static GPIO
 * numbers before open(); sendCommand() holds CTS low while writing, and startDecode() pulses the
 * trigger.
 */
package com.cyvavel.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huayu.io.EMgpio;
import com.cyvavel.hardware.barcode.BarCodeReaderEncoder;
import com.cyvavel.hardware.barcode.ScannerResponseParser;
import com.cyvavel.util.HexUtil;
import com.cyvavel.util.TimingStats;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Barcode reader driven over a serial port, with power, trigger and CTS controlled through GPIO.
 */
public class BarCodeReader2 {

	/**
	 * Shared by every instance. While it is null, as after release(), read() returns 0 and
	 * writeData() does nothing.
	 */
	private static SerialPort serialPort = null;
	/**
	 * The one live reader. open() releases and replaces it, and the read thread posts its events
	 * to this static rather than to its own reader.
	 */
	private static BarCodeReader2 instance = null;
	/**
	 * Each GPIO number stays -1 until openWithConfig() copies it from a ReaderConfig; open() alone
	 * keeps whatever values were set before.
	 */
	private static int powerGpio = -1;
	private static int triggerGpio = -1;
	private static int ctsGpio = -1;

	/**
	 * Set by the read thread once a frame's byte count matches its header length. It sends the
	 * next flushed frame to the packet parser and is cleared after every flush.
	 */
	private static boolean packetMode = false;
	/**
	 * When this value is the frame's second byte, the first byte is taken as the frame length.
	 */
	private static byte syncByte = (byte) 0xF3;

	private ReadThread readThread;
	private byte[] commandPrefix;

	private ScannerResponseParser responseParser;

	private BarCodeReaderEncoder encoder;

	/**
	 * dataBuffer gets the same 10240-byte capacity, which bounds how much one frame can gather
	 * between flushes.
	 */
	private byte[] readBuffer;
	private int bytesRead;
	/**
	 * Bytes gathered for the current frame, header included; it is compared with expectedLength +
	 * 2.
	 */
	private int totalBytes;
	/**
	 * Volatile so that release(), on another thread, can stop the read loop and let join() return.
	 */
	private volatile boolean running;

	private ByteBuffer dataBuffer;
	private int expectedLength;

	private EventHandler eventHandler;

	private DataListener dataListener;
	private ErrorListener errorListener;

	/**
	 * Start time of the last startDecode(). The read thread compares it with timeoutMs and sets it
	 * to 0 after calling stopDecode(), so the timeout fires once per decode.
	 */
	private static long lastCommandTime = 0;
	/***
	 * Time in ms after startDecode() at which decoding is stopped.
	 */
	public static int timeoutMs = 10000;//in ms

	/**
	 * Set by powerOn(); the read thread discards any bytes that arrive within 50 ms of it.
	 */
	private static long powerOnTime = 0;
	private static int loopCount = 0;

	static long pendingTime = 0;

	private static boolean headerSeen = false;

	BarCodeReader2(int fd) {

		readThread = null;
		commandPrefix = new byte[]{0};
		responseParser = new ScannerResponseParser();
		encoder = new BarCodeReaderEncoder();
		readBuffer = new byte[10240];
		bytesRead = 0;
		totalBytes = 0;
		running = true;
		dataBuffer = ByteBuffer.allocate(readBuffer.length);
		expectedLength = 0;
	    eventHandler = null;
		dataListener = null;
		errorListener = null;

		Looper looper;
		// The handler binds to the calling thread's looper if it has one, else to the main looper,
		// so listener callbacks run there and not on the read thread.
		looper = Looper.myLooper();
		if (looper == null)
			looper = Looper.getMainLooper();
		if (looper != null) {
			eventHandler = new EventHandler(this, looper);
		}

		// Power goes on before the read thread starts, so the thread's 50 ms discard window counts
		// from this moment.
		BarCodeReader2.powerOn();

		readThread = new ReadThread();
		readThread.start();
	}


	public static BarCodeReader2 openWithConfig(ReaderConfig config) throws IOException {
		// The GPIO numbers must be set before open(), because the constructor's powerOn() drives
		// these pins.
		powerGpio = config.gpioPower;
		triggerGpio = config.gpioTrigger;
		ctsGpio = config.gpioCts;
		return BarCodeReader2.open(config.devicePath, config.baudrate);
	}

	public static BarCodeReader2 open(String devicePath, int baudrate) throws IOException {
		Log.i("BarCodeReader", "BarCodeReader.open ");
		// release() clears the static instance, so the null check below always builds a new
		// reader.
		if (instance != null) {
			instance.release();
		}
		serialPort = new SerialPort(new File(devicePath), baudrate, SerialPort.O_NONBLOCK);
		if (instance == null) {
			instance = new BarCodeReader2(0);
		}
		return instance;
	}

	/**
	 * Called on the read thread. It hands the frame to the reader's handler so that listeners run
	 * on the handler's looper; it drops the event if the reader or its handler is null.
	 */
	private static void postEvent(Object reader, int what, int arg1, int arg2, Object obj) {

		TimingStats.logTiming("postEventFromThread");

		BarCodeReader2 barCodeReader = (BarCodeReader2) reader;
		if (barCodeReader == null)
		{
			return;
		}
		if (barCodeReader.eventHandler != null) {
			Message m = barCodeReader.eventHandler.obtainMessage(what, arg1, arg2, obj);
			barCodeReader.eventHandler.sendMessage(m);
			Log.i("BarCodeReader", "BarCodeReader handleEvent Callback cost1: " + (System.currentTimeMillis() - lastCommandTime));
		}
	}

	/**
	 * Keeps power high and drives CTS low. sendCommand() calls this before writing and setCts()
	 * afterwards, which puts CTS back high.
	 */
	public static void setRts()
	{
		EMgpio.SetGpioOutput(powerGpio);
		EMgpio.SetGpioOutput(ctsGpio);
		EMgpio.SetGpioDataHigh(powerGpio);
		EMgpio.SetGpioDataLow(ctsGpio);
		Log.d("BarCodeReader","rts");
		
	}
	public static void setCts()
	{
		EMgpio.SetGpioOutput(powerGpio);
		EMgpio.SetGpioOutput(ctsGpio);
		EMgpio.SetGpioDataHigh(powerGpio);
		EMgpio.SetGpioDataHigh(ctsGpio);
		Log.d("BarCodeReader","cts");
	}
	// The last two bytes must be the two's complement of the sum of all preceding bytes.
	private static boolean verifyChecksum(byte[] data) {
		// A checksum needs at least two bytes. The caller only passes frames whose first byte
		// equals length - 2 and is positive, so they have at least three.
		int textLength = data.length;
		byte[] actual = new byte[textLength];
		byte[] expected = new byte[textLength];
		int index = 0;
		int sum = 0;
		for (int n = 0; n < textLength; n++) {
			if (n < textLength - 2) {
				byte b = data[n];
				sum += (b & 0xFF);
			} else if (n >= textLength - 2) {
				actual[index] = data[n];
				index++;
			}
		}
		// Example: for {0x03, 0x05, 0xFF, 0xF8} the sum of the first two bytes is 8, and ~8 + 1 =
		// -8 gives 0xFF, 0xF8, which matches. Entries past index 1 stay zero in both arrays, so
		// only the two checksum bytes decide the result.
		int checksum = ~sum + 1;
		expected[0] = (byte) ((checksum >> 8) & 0xFF);
		expected[1] = (byte) ((checksum) & 0xFF);
		return Arrays.equals(actual, expected);
	}

	/**
	 * True only when every byte is in 32..126, the printable ASCII range; an empty array also
	 * passes.
	 */
	private boolean isPrintable(byte[] mData) {
		for (byte b : mData) {
			if (b < 32 || b > 126) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Initialises GPIO and drives power, CTS and trigger high, then records powerOnTime for the
	 * read thread's discard window.
	 */
	public static void  powerOn() {
		Log.d("BarCodeReader","BarcodeReader.powerOn()");
		EMgpio.GPIOInit();
        Log.d("BarCodeReader","BarcodeReader.GPIOInit()");
		EMgpio.SetGpioOutput(powerGpio);
		EMgpio.SetGpioOutput(ctsGpio);
		EMgpio.SetGpioOutput(triggerGpio);
		EMgpio.SetGpioDataHigh(powerGpio);
		EMgpio.SetGpioDataHigh(ctsGpio);
		EMgpio.SetGpioDataHigh(triggerGpio);
		powerOnTime = System.currentTimeMillis();
	}

	/**
	 * True if any byte is a carriage return or a line feed.
	 */
	private boolean containsLineEnd(byte[] data) {
		boolean isLineEnd = false;
		for (byte b : data) {
			if ((b == 0x0D) || (b == 0x0A)) {
				isLineEnd = true;
				break;
			}
		}
		return isLineEnd;
	}

	/**
	 * Only the power line goes low; CTS and trigger are left high.
	 */
	public static void powerOff() {
		Log.d("BarCodeReader","BarcodeReader.powerOff()");
		EMgpio.SetGpioOutput(powerGpio);
		EMgpio.SetGpioOutput(ctsGpio);
		EMgpio.SetGpioOutput(triggerGpio);
		EMgpio.SetGpioDataLow(powerGpio);
		EMgpio.SetGpioDataHigh(ctsGpio);
		EMgpio.SetGpioDataHigh(triggerGpio);
	}

	/**
	 * Raises trigger, waits in an empty loop, then leaves it low. It stays low until triggerOff()
	 * or powerOn() raises it.
	 */
	private void trigger() {
		Log.d("BarCodeReader","BarcodeReader.trigger()");
		EMgpio.SetGpioOutput(triggerGpio);
		EMgpio.SetGpioDataHigh(triggerGpio);
		for (int i = 0; i < 100000; i++);
		EMgpio.SetGpioDataLow(triggerGpio);
	}


	/**
	 * Puts the trigger line back to high, the level powerOn() sets.
	 */
	private void triggerOff() {
		Log.d("BarCodeReader","BarcodeReader.triggerOff()");
		EMgpio.SetGpioOutput(triggerGpio);
		EMgpio.SetGpioDataHigh(triggerGpio);
	}

	public int read(byte[] data, int offset, int count) throws IOException {
		if (serialPort != null) {
			// The port was opened with O_NONBLOCK, so the read thread's poll returns even when no
			// bytes are waiting.
			return serialPort.read(ByteBuffer.wrap(data, offset, count));
		} else
			return 0;
	}

	public final void release() {
		Log.i("BarCodeReader", "BarCodeReader.release()");
		// The thread is stopped and joined before the port closes, so no read runs against a
		// closed port. After that, power goes off and the static instance is cleared.
		if (readThread != null) {
			running = false;
			try {
				readThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			readThread = null;
		}

		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		
		powerOff();
		instance = null;
	}

	public final void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	public final void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	private class EventHandler extends Handler {
		private BarCodeReader2 mBarcodeReader;

		public EventHandler(BarCodeReader2 barCodeReader, Looper looper) {
			super(looper);
			this.mBarcodeReader = barCodeReader;
		}

		public void handleMessage(Message msg){
			Log.i("BarCodeReader", String.format("Event message: %X, arg1=%d, arg2=%d", msg.what, msg.arg1, msg.arg2));
			// Code 1 is an error, with its code in arg1. Codes 0x10000, 0x20000, 0x40000 and
			// 0x80000 reach onData, and 0x100000 reaches onCommand.
			switch (msg.what) {
				case 0x0001:
					Log.e("BarCodeReader", "Error " + msg.arg1);
					if (mBarcodeReader.errorListener != null) {
						Log.e("BarCodeReader", "不为空");
						mBarcodeReader.errorListener.onError(msg.arg1, mBarcodeReader);
					}
					break;

				default:
					if (msg.what == 0x10000) {
						// decoded data
						Log.i("BarCodeReader", "BarCodeReader handleEvent Callback cost: " + (System.currentTimeMillis() - lastCommandTime));
						TimingStats.logTiming("handleMessage");
						if (mBarcodeReader.dataListener != null) {
							mBarcodeReader.dataListener.onData(msg.arg1, msg.arg2, (byte[])msg.obj, this.mBarcodeReader);
						}
					} else if (msg.what == 0x100000) {
						// command response with valid checksum
						if (mBarcodeReader.dataListener != null) {
							mBarcodeReader.dataListener.onCommand(msg.arg1, msg.arg2, (byte[]) msg.obj, this.mBarcodeReader);
						}
					} else if (msg.what == 0x20000) {
						if (mBarcodeReader.dataListener != null) {
							mBarcodeReader.dataListener.onData(msg.arg1, 0, (byte[]) msg.obj, this.mBarcodeReader);
						}
					} else if (msg.what == 0x40000) {
						if (mBarcodeReader.dataListener != null) {
							// The response is parsed only when a listener is set, and then passed
							// on with length -1. Length -2 below marks a packet that parsePacket()
							// returned null for.
							mBarcodeReader.responseParser.parseResponse((byte[]) msg.obj, instance);
							mBarcodeReader.dataListener.onData(0, -1, (byte[]) msg.obj, this.mBarcodeReader);
						}
					} else if (msg.what == 0x80000) {
						// packet could not be parsed
						if (mBarcodeReader.dataListener != null) {
							mBarcodeReader.dataListener.onData(0, -2, (byte[]) msg.obj, this.mBarcodeReader);
						}
					} else {
						Log.e("BarCodeReader", "Unknown message type " + msg.what);
					}
					break;
			}

		}
	}

	public interface DataListener {
		void onData(int packetIndex, int length, byte[] data, BarCodeReader2 barcodeReader);
		void onCommand(int packetIndex, int length, byte[] data, BarCodeReader2 barcodeReader);
	}

	public interface ErrorListener {
		void onError(int error, BarCodeReader2 barcodeReader);
	}

	/**
	 * Drives CTS low, writes the one-byte commandPrefix, pauses 20 ms, then writes the command and
	 * puts CTS back high. The sleep blocks the caller's thread.
	 */
	public void sendCommand(byte[] data) {
		Log.d("BarCodeReader", "send cmd ");
		setRts();
		sendData(commandPrefix);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendData(data);
		setCts();

	}

	public void startDecode() {
		// The timeout clock starts before the trigger pulse; loopCount is reset only so the read
		// thread's log counts loops from here.
		lastCommandTime = System.currentTimeMillis();
		trigger();
		loopCount = 0;
	}

	/**
	 * Write errors are printed and not passed to the caller.
	 */
	public void sendData(byte[] data) {
		if (serialPort == null) {
			Log.e("BarCodeReader", "sendData mSerialPort is null");
		} else {
			try {
				writeData(data,0,data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public  void writeData(byte[] data, int offset, int count) throws IOException {
		if (serialPort != null) {
			serialPort.write(ByteBuffer.wrap(data, offset, count), count);
		}
	}

	private class ReadThread extends Thread {
		int loopCounter = 0;
		long lastDataTime = 0;
		long idleTime = 0;
		/**
		 * A frame counts as complete after 30 ms without new bytes.
		 */
		final int idleTimeoutMs = 30;
		long startTime = 0;
		int packetIndex = 0;
		boolean dataReady = false;
		byte ackOk = (byte) 0xE9;
		byte ackError = (byte) 0xEA;

		public void run() {
			((Buffer) dataBuffer).clear();
			lastDataTime = 0;

			while (running) {
				dataReady = false;
				try {
					// A 3 ms sleep between non-blocking polls keeps the loop from spinning.
					Thread.sleep(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				loopCounter++;
				loopCount++;
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				}
				try {
					// Zeroed first so that a read that throws leaves no count from the previous
					// loop.
					bytesRead = 0;
					bytesRead = read(readBuffer, 0, readBuffer.length);

				} catch (IOException e) {
					Log.i("BarCodeReader", "[SerialPort read] IOEception: " + e.toString());
				}
				if (bytesRead > 0 && (System.currentTimeMillis() - powerOnTime < 50)) {
					Log.i("BarCodeReader", "ignore serial data length: " + bytesRead);
					bytesRead = 0;
				}
				//stop decoding if no result arrived within the timeout
				if (lastCommandTime > 0 && (System.currentTimeMillis() - lastCommandTime > timeoutMs)) {
					// stopDecode() runs here on the read thread; clearing lastCommandTime stops it
					// from firing again.
					stopDecode();
					lastCommandTime = 0;
				}

				if (bytesRead > 0) {

					lastDataTime = System.currentTimeMillis();
					totalBytes += bytesRead;
					// Bytes from several reads pile up in dataBuffer until the idle flush below.
					dataBuffer.put(readBuffer, 0, bytesRead);
					// The header is looked for in the frame's first two bytes, whichever reads
					// brought them. The length byte is read unsigned, up to 255.
					if (!headerSeen && dataBuffer.position() >= 2 && syncByte == dataBuffer.get(1)) {
						// Example: with bytes [0x07, syncByte, ...] expectedLength becomes 7, and
						// the frame is complete once 9 bytes have been gathered.
						headerSeen = true;
						expectedLength = dataBuffer.get(0) & 0xFF;
					}

					// Lengths of 2 or less never count as a packet. Moving lastDataTime back by
					// idleTimeoutMs makes the idle check in this same loop flush the frame at
					// once, without the usual 30 ms wait.
					if (expectedLength == totalBytes - 2 && expectedLength > 2 && headerSeen) {

						totalBytes = 0;
						loopCounter = 0;
						packetMode = true;
						lastDataTime = System.currentTimeMillis() - idleTimeoutMs;
						encoder.storeCommand(instance);
					}

					Log.i("BarCodeReader", "dataBuffer remaining:" + dataBuffer.remaining() + ", limit: " + dataBuffer.limit() + ", data length:" + bytesRead);
				}

				// A lastDataTime of 0 means nothing is pending, so idleTime stays 0 and nothing is
				// flushed.
				if (lastDataTime == 0) {
					idleTime = 0;
				} else {
					idleTime = System.currentTimeMillis() - lastDataTime;
				}
				if (idleTime >= idleTimeoutMs) {
					((Buffer) dataBuffer).flip();
					if (dataBuffer.limit() > 0) {
						byte[] data = new byte[dataBuffer.limit()];
						dataBuffer.get(data);
						Log.i("BarCodeReader", String.format("[SerialPort read done or timeout(%d)]  read cost: %dms, decode cost: %dms, loop: %d, data:[%d]%s",
								idleTime - idleTimeoutMs,
								System.currentTimeMillis() - startTime,
								System.currentTimeMillis() - lastCommandTime,
								loopCount,
								data.length,
								new String(data)));
                        packetIndex++;
						
						Log.d("BarCodeReader","ispacketMode"+packetMode);
						// Checked in order: packet mode, then printable text, then a command
						// response with a matching length byte and checksum. Any other data still
						// goes out as code 0x10000, with or without a line end.
						if (packetMode){//complete packet received from the reader
							byte[] payload = responseParser.parsePacket(data, instance);
							if (payload != null) {
								BarCodeReader2.postEvent(BarCodeReader2.instance, 0x10000, 0, payload.length, payload);
							}
							else{
								BarCodeReader2.postEvent(BarCodeReader2.instance, 0x80000, 0, 0, data);
							}
						}
						else if (isPrintable(data)) {
							BarCodeReader2.postEvent(BarCodeReader2.instance, 0x10000, packetIndex, data.length, data);
						} else
						{
							boolean isCommand = (data[0] == data.length - 2) & (data[0] > 0);
							if(isCommand && verifyChecksum(data)){
								Log.d("BarCodeReader","isCommand true");
								BarCodeReader2.postEvent(BarCodeReader2.instance, 0x100000, packetIndex, data.length, data);
							}
							else
							{
								if (containsLineEnd(data)) {
									BarCodeReader2.postEvent(BarCodeReader2.instance, 0x10000, packetIndex, data.length, data);
								} else {
									Log.d("BarCodeReader","isError"+HexUtil.toHexString(data));
									BarCodeReader2.postEvent(BarCodeReader2.instance, 0x10000, packetIndex, data.length, data);
								}
							}
						}
					}
					//Reset reader
					loopCounter = 0;
					// Per-frame state, including the static headerSeen and packetMode, is reset
					// after every idle flush, even when the buffer was empty.
					lastDataTime = 0;
					startTime = 0;
					((Buffer) dataBuffer).clear();
					expectedLength = 0;
					totalBytes = 0;
					headerSeen = false;
					packetMode = false;
				}
				 else {
					// With nothing buffered, the timing fields are held at zero so the next frame
					// starts from fresh values.
					if (dataBuffer.position() == 0) {
						lastDataTime = 0;
						loopCounter = 0;
						startTime = 0;
					}
				}

			}
			Log.d("BarCodeReader", "[SerialPort readThread] end");
		}
	}

	public void stopDecode() {
		// Puts the trigger back high. The read thread calls this when timeoutMs passes, and
		// callers can also call it directly.
		triggerOff();
		TimingStats.logTiming("stopDecode");
	}
}
