/*
 * Gives a test the engine's side of a serial line. The constructor waits for the app's path to be
 * free, starts socat to join it to a fresh pty in a temporary folder, and opens that pty for
 * reading and writing. Tests send what the engine would send with write, build frames with frame
 * and bytes, and read or match what the app sent with read and expectCommand. close ends socat,
 * which removes the link, so a later line can use the same path; being AutoCloseable, it fits
 * try-with-resources.
 */
package com.cyvavel.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The serial engine's end of a line: socat joins two pseudo-terminals, the app opens appPath
 * (a link socat makes and removes), the test writes the engine's bytes and reads the app's.
 */
final class EngineLine implements AutoCloseable {
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    EngineLine(String appPath) throws Exception {
        Path app = Paths.get(appPath);
        Path engine = Files.createTempDirectory("engine").resolve("tty");
        // Waits up to 10 s, 1000 rounds of 10 ms, for the path to be freed.
        for (int i = 0; i < 1000 && Files.exists(app); i++) {
            Thread.sleep(10); // another run's line
        }
        if (Files.isSymbolicLink(app)) {
            Files.delete(app); // left by a run that was killed
        }
        // NOFOLLOW_LINKS also catches a link whose target is gone, which a plain Files.exists
        // would report as absent.
        assertFalse("in use: " + app, Files.exists(app, LinkOption.NOFOLLOW_LINKS));
        // raw with echo=0 keeps both ends from altering or echoing bytes, so what one side writes
        // arrives unchanged. socat's output is discarded so it cannot fill a pipe and stall the
        // process.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + engine)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Gives socat up to 5 s to create both links.
        for (int i = 0; i < 500 && !(Files.exists(app) && Files.exists(engine)); i++) {
            Thread.sleep(10);
        }
        assertTrue("socat made no pty pair", Files.exists(app) && Files.exists(engine));
        in = new FileInputStream(engine.toFile());
        out = new FileOutputStream(engine.toFile());
    }

    /** A frame as the engine protocol has it: length, body, 16-bit two's complement of the sum. */
    static byte[] frame(int... body) {
        byte[] f = new byte[body.length + 3];
        // The length byte counts the body plus itself but not the checksum. For body {0x10, 0x20},
        // the length is 3 and the sum is 3 + 16 + 32 = 51, so the checksum bytes are 0xFF 0xCD.
        int sum = (f[0] = (byte) (body.length + 1)) & 0xFF;
        for (int i = 0; i < body.length; i++) {
            f[i + 1] = (byte) body[i];
            sum += f[i + 1] & 0xFF;
        }
        f[f.length - 2] = (byte) (-sum >> 8);
        // Only the low 16 bits of -sum are kept, so the length, body and checksum add up to a
        // multiple of 0x10000; in the example, 51 + 0xFFCD = 0x10000.
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Lets tests write byte values above 127 as plain ints.
            b[i] = (byte) values[i];
        }
        return b;
    }

    void write(byte[] data) throws Exception {
        out.write(data);
        out.flush();
    }

    /** Reads what the app sent until count bytes are in, or 5 s have passed. */
    byte[] read(int count) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Polls up to 500 times at 10 ms. Reading only what available reports keeps a read from
        // blocking past the limit. The result can be short on timeout, or longer than count if
        // more was waiting.
        for (int i = 0; i < 500 && got.size() < count; i++) {
            int n = in.available();
            if (n > 0) {
                byte[] b = new byte[n];
                got.write(b, 0, in.read(b));
            } else {
                Thread.sleep(10);
            }
        }
        return got.toByteArray();
    }

    /** The app's command as it goes out: the wake-up byte 0, then the frame. */
    void expectCommand(byte[] frame) throws Exception {
        // Index 0 is left at 0 as the wake-up byte, and the frame follows from index 1.
        byte[] sent = new byte[frame.length + 1];
        System.arraycopy(frame, 0, sent, 1, frame.length);
        assertArrayEquals(sent, read(sent.length));
    }

    @Override
    public void close() throws Exception {
        in.close();
        out.close();
        // waitFor after destroy makes sure socat has exited, and its links are gone, before close
        // returns.
        socat.destroy();
        socat.waitFor();
    }
}
