/*
 * Pins down the serial scan engine's framing with JUnit under Robolectric: one test feeds a
 * BarCodeReader2 a scripted queue of serial reads and checks which listener events come out, while
 * the others call ScannerResponseParser, BarCodeReaderEncoder and ReaderConfig directly. Frames
 * are built with EngineLine.frame and bytes, and some tests break a frame's checksum by bumping
 * one of its last bytes. The tests that set statics (BarCodeReader2's instance, Build.MODEL and
 * Build.DISPLAY) depend on TestState.reset running before each of them.
 */
package com.cyvavel.hardware;

import static com.cyvavel.hardware.EngineLine.bytes;
import static com.cyvavel.hardware.EngineLine.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.cyvavel.barcodeadmin.R;
import com.cyvavel.barcodeadmin.TestState;
import com.cyvavel.barcodeadmin.reader.HardwareReader;
import com.cyvavel.hardware.barcode.BarCodeReaderEncoder;
import com.cyvavel.hardware.barcode.ScannerResponseParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The serial engine's rules: frames in and out, and where the read thread cuts them. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new FrameTest for each test method, so each test gets a fresh parser; every
     * call here passes null as the second argument.
     */
    private final ScannerResponseParser parser = new ScannerResponseParser();

    @Before
    public void setUp() {
        // Runs before each test because the tests in this class overwrite static fields of
        // BarCodeReader2 and Build.
        TestState.reset();
    }

    @Test
    public void readThreadCutsFramesAtIdleGapsAndAtThePacketLength() throws Exception {
        // The serial port's reads, one chunk each, so that where the bytes split is fixed.
        ConcurrentLinkedQueue<byte[]> reads = new ConcurrentLinkedQueue<>();
        List<String> events = new ArrayList<>();
        // Overriding read replaces the serial port. Each call hands back exactly one queued chunk,
        // copied whole with count ignored, or 0 when the queue is empty, so every chunk boundary
        // is also a read boundary.
        BarCodeReader2 reader = new BarCodeReader2(0) {
            @Override
            public int read(byte[] data, int offset, int count) {
                byte[] chunk = reads.poll();
                if (chunk == null) {
                    return 0;
                }
                System.arraycopy(chunk, 0, data, offset, chunk.length);
                return chunk.length;
            }
        };
        TestState.setStatic(BarCodeReader2.class, "instance", reader);
        TestState.setStatic(BarCodeReader2.class, "powerOnTime", 0L); // no wait for power-up
        reader.setDataListener(new BarCodeReader2.DataListener() {
            @Override
            public void onData(int type, int length, byte[] data, BarCodeReader2 r) {
                // Each event becomes one string holding its length and data, so await can compare
                // whole events.
                events.add("data " + length + " " + new String(data));
            }

            @Override
            public void onCommand(int type, int length, byte[] data, BarCodeReader2 r) {
                // data[1] is logged, not data[0]: for frame(0xD0, 0x00, 0x00) the expected -48 is
                // 0xD0 (208) read as a signed byte, 208 - 256, so data[1] holds the opcode.
                events.add("command " + data[1]);
            }
        });
        try {
            // Plain text in two reads with no gap is one barcode.
            reads.add("40063".getBytes());
            reads.add("81333931".getBytes());
            // The 5 + 8 bytes arrive back to back and must come out as one 13-byte event.
            await(events, "data 13 4006381333931");
            // A decode packet is cut at its announced length, whichever read brings its type byte.
            byte[] packet = frame(0xF3, 0x04, 0x00, 0x03, 'A', 0x0A, 'B');
            // The first read carries only packet[0]; the rest, type byte included, comes in the
            // next read.
            reads.add(new byte[]{packet[0]});
            reads.add(Arrays.copyOfRange(packet, 1, packet.length));
            // The 0x0A between 'A' and 'B' is dropped, so only the 2 printable bytes remain.
            await(events, "data 2 AB");
            int[] body = new int[134]; // a decode packet that announces more than 127 bytes
            Arrays.fill(body, 'L');
            // Overwrites the first four 'L's with the decode packet header.
            System.arraycopy(new int[]{0xF3, 0x04, 0x00, 0x03}, 0, body, 0, 4);
            reads.add(frame(body));
            // The event holds 134 - 4 = 130 bytes: the header is left out and only the 'L's
            // remain.
            await(events, "data 130 " + "L".repeat(130));
            // Bumps the last byte of the earlier packet so its checksum fails; the packet is still
            // cut at its length, but it comes out as data with length -2 carrying the whole raw
            // frame.
            packet[packet.length - 1]++;
            reads.add(packet);
            await(events, "data -2 " + new String(packet));
            // Other frames end at a gap: with a good checksum a command reply, else data.
            byte[] reply = frame(0xD0, 0x00, 0x00);
            reads.add(reply);
            await(events, "command -48");
            // With its checksum broken, the same reply is no longer a command but plain data: the
            // whole frame at its own length.
            reply[reply.length - 1]++;
            reads.add(reply);
            await(events, "data " + reply.length + " " + new String(reply));
        } finally {
            // release runs even when an await fails, so this reader does not outlive the test.
            reader.release();
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so that
     * work posted there runs, and stops as soon as any new event arrives. It then asserts that
     * exactly one event came and that it matches, so a frame that was split or merged fails here.
     */
    private static void await(List<String> events, String expected) throws InterruptedException {
        int before = events.size();
        for (int i = 0; i < 500 && events.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(expected), events.subList(before, events.size()));
    }

    @Test
    public void decodePacketsNeedTheirChecksumAndGiveThePrintableData() {
        // The body bytes 'A', 0x0A, 'B', 0xFC, 'C' come back as just "AB".
        byte[] packet = frame(0xF3, 0x04, 0x00, 0x03, 'A', 0x0A, 'B', 0xFC, 'C');
        assertArrayEquals("AB".getBytes(), parser.parsePacket(packet, null));
        // The next-to-last byte belongs to the trailing checksum, so bumping it makes the parser
        // refuse the packet with null.
        packet[packet.length - 2]++;
        assertNull(parser.parsePacket(packet, null));
        // Opcode 0xF4 is not accepted as a decode packet, so the result is null even though the
        // frame is well formed.
        assertNull(parser.parsePacket(frame(0xF4, 0x04, 0x00, 0x03, 'A'), null));
    }

    @Test
    public void responsesReadAsText() {
        // 0xA4 revision: the engine code after software revision and board type names the engine
        assertEquals("SE955-IEC825 Class1 ", parse(0xA4, 0x04, 0x00, 'N', 'B', 'R', '1', ' ', 'N', ' ', 0x98, ' '));
        // Engine code 0xAB gives a different engine name.
        assertEquals("SE965", parse(0xA4, 0x04, 0x00, 'N', 'B', 'R', ' ', ' ', 'N', 'N', 'N', 0xAB));
        // Without the engine code byte, the name comes out empty.
        assertEquals("", parse(0xA4, 0x04, 0x00, 'N', 'B', 'R', '1', ' ', 'N', ' '));
        // 0xC6 parameters: one (value of a symbology, laser on time) or the transmission set
        assertEquals("Code-128: Enable", parse(0xC6, 0x04, 0x00, 0xFF, 0x08, 0x01));
        // The value is in tenths of a second: 30 / 10 = 3.0 sec.
        assertEquals("\nLaser On Time:3.0 sec", parse(0xC6, 0x04, 0x00, 0xFF, 0x88, 30));
        // Five parameter/value pairs give five lines; 0x89 with 10 reads as 1.0 sec (tenths
        // again), and 0x9C with 6 reads as 9600 baud.
        assertEquals("Scan Data Transmission Format：<DATA> <SUFFIX 1>\n Packet Format:Send Packeted Decode Data"
                        + "\ntriggerMode：Level\nTime-out Between Same Symbol:1.0 sec\nBaudRate：9600",
                parse(0xC6, 0x04, 0x00, 0xFF, 0xEB, 1, 0xEE, 1, 0x8A, 0, 0x89, 10, 0x9C, 6));
        // 0xD1 NAK with its reason, 0xF6 events
        assertEquals("CMD_NAK Reason:Checksum failure", parse(0xD1, 0x04, 0x00, 0x01));
        assertEquals("CMD_NAK Reason:Denied", parse(0xD1, 0x04, 0x00, 0x06));
        // A NAK built with bytes, with neither a reason byte nor a checksum, gets the parser's
        // illegal-operation text instead of a reason.
        assertEquals("illegal opeation!", parser.parseResponse(bytes(0x04, 0xD1, 0x04, 0x00), null));
        assertEquals("Parameter Event:Parameter stored", parse(0xF6, 0x04, 0x00, 0x08));
        assertEquals("Boot Up Event:System power-up", parse(0xF6, 0x04, 0x00, 0x03));
    }

    /**
     * Wraps the body with frame, so the parser sees it as the engine would send it.
     */
    private String parse(int... body) {
        return parser.parseResponse(frame(body), null);
    }

    @Test
    public void readerConfigPicksTheEntryOfTheModelOrItsDisplayString() {
        assertConfig("PE900", "", "/dev/ttyMT1", 1, 2, 3);
        assertConfig("P1500S", "", "/dev/ttyMT1", 1, 2, 3);
        // Model "X" has no entry of its own, so Build.DISPLAY decides: S5.01.2 and Z3_V1 lead to
        // different ports and pins.
        assertConfig("X", "S5.01.2", "/dev/ttyMT1", 1, 2, 3);
        assertConfig("X", "Z3_V1", "/dev/ttyMT2", 4, 5, 6);
        assertConfig("M6S", "", "/dev/ttyMT1", 1, 2, 3);
        assertConfig("G1-PRO", "", "/dev/ttyS1", 10, 11, 12);
        assertConfig("X", "PD805S_V2", "/dev/ttyS1", 13, 14, 15);
        // A model and display that match no entry give a null config.
        assertNull(config("X", ""));
        // open sees the Build values set on the line before it, so it finds no config and returns
        // false.
        assertFalse(new HardwareReader(app).open());
        config("MSM8909", ""); // configured, but its device isn't there
        assertFalse(new HardwareReader(app).open());
    }

    @Test
    public void parameterFramesCarryEveryByte() {
        List<byte[]> sent = new ArrayList<>();
        BarCodeReader2 reader = new BarCodeReader2(0) {
            @Override
            public int read(byte[] data, int offset, int count) {
                // No incoming bytes, so only what sendCommand records matters.
                return 0;
            }

            @Override
            public void sendCommand(byte[] data) {
                // Captures each command instead of writing it to a port.
                sent.add(data);
            }
        };
        try {
            // Parameter 0x52 goes out behind an 0xF0 byte, and the value (byte) 0xFF, which is -1
            // as a signed byte, must reach the frame unchanged.
            new BarCodeReaderEncoder().setParameter(reader, 8, (byte) 0x52, (byte) 0xFF);
            assertArrayEquals(frame(0xC6, 0x04, 0x00, 0xFF, 0xF0, 0x52, 0xFF), sent.get(0));
        } finally {
            reader.release();
        }
    }

    /**
     * Sets Build.MODEL through Robolectric and the static final Build.DISPLAY by reflection, then
     * parses R.xml.bcr_config; both values stay set for whatever the test calls next.
     */
    private ReaderConfig config(String model, String display) {
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        return ReaderConfig.loadConfig(app.getResources().getXml(R.xml.bcr_config));
    }

    /**
     * Every entry checked here is expected at 9600 baud; the power, trigger and CTS pins are
     * compared as one array, so a mismatch shows all three.
     */
    private void assertConfig(String model, String display, String path, int power, int trigger, int cts) {
        ReaderConfig config = config(model, display);
        assertEquals(path, config.devicePath);
        assertEquals(9600, config.baudrate);
        assertArrayEquals(new int[]{power, trigger, cts},
                new int[]{config.gpioPower, config.gpioTrigger, config.gpioCts});
    }
}
