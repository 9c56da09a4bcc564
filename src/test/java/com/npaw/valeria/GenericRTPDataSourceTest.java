/*
 * Runs GenericRTPDataSource as a player would, over real multicast from the head-end processes
 * that this class launches. Class setup writes a temporary TS file whose packets each end with
 * their own index, then starts three head-ends on different groups from that file. Each test opens
 * a URL, reads through read(), and checks the bytes, the listener events, the errors and the
 * "Valeria" log lines. assertInOrder recovers the packet order from those trailing indexes, so
 * gaps and repeats show up without parsing RTP. JUnit makes a new instance for each test, so every
 * test gets its own Events and data source, while the head-ends stay up until the class ends.
 */
package com.npaw.valeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Log;

import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each job of the library as a player runs it, against the stand-in head-end of stubs/, inside the
 * namespace that the test JVM runs in.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericRTPDataSourceTest {

    /**
     * The file holds this many 188-byte packets. assertInOrder treats the index after 999 as 0, so
     * this count also sets where the sequence wraps.
     */
    static final int TS_PACKETS = 1000;
    static final String KEY = "00112233445566778899aabbccddeeff";
    static final String IV = "0f0e0d0c0b0a09080706050403020100";

    /**
     * input and source are set once in setup and then read by startHeadEnd, assertClear and the
     * SSM URLs; source is the host part of "source@group" there.
     */
    static File input;
    static String source;
    static final List<Process> headEnds = new ArrayList<>();

    @BeforeClass
    public static void startHeadEnds() throws Exception {
        input = File.createTempFile("valeria", ".ts");
        // Byte 0 is the TS sync byte 0x47. In byte 3, the low nibble is the continuity counter,
        // and the high bits select payload only (0x10) or adaptation field plus payload (0x30).
        // For example, packet 5 gets 0x35 and an adaptation length of 7, while packet 6 gets 0x16.
        byte[] data = new byte[TS_PACKETS * 188];
        for (int i = 0; i < TS_PACKETS; i++) {
            int at = i * 188;
            data[at] = 0x47;
            data[at + 1] = 0x01;
            // Every fifth packet has an adaptation field of 7 bytes before its payload.
            data[at + 3] = (byte) ((i % 5 == 0 ? 0x30 : 0x10) | (i % 16));
            if (i % 5 == 0) data[at + 4] = 7;
            // The filler depends on both the packet and the position, so a wrongly descrambled or
            // shifted byte differs from the input and assertClear catches it.
            for (int j = at + 5 + (i % 5 == 0 ? 7 : 0); j < at + 184; j++) data[j] = (byte) (i + j);
            // The last four bytes hold i in big-endian order. For example, packet 300 ends 00 00
            // 01 2C, which assertInOrder reads back from offset 184.
            data[at + 184] = (byte) (i >> 24);
            data[at + 185] = (byte) (i >> 16);
            data[at + 186] = (byte) (i >> 8);
            data[at + 187] = (byte) i;
        }
        Files.write(input.toPath(), data);
        // Keeps the last IPv4 address of eth0, so setup needs an eth0 interface with an IPv4
        // address.
        for (InetAddress address : Collections.list(NetworkInterface.getByName("eth0").getInetAddresses())) {
            if (address instanceof Inet4Address) source = address.getHostAddress();
        }
        // Group 1 has a fast-start server on 6001, group 2 loses datagrams and has a
        // retransmission server on 6002, and group 3 is encrypted with KEY and IV.
        startHeadEnd("239.1.1.1", "5004", "--fma-port", "6001");
        startHeadEnd("239.1.1.2", "5006", "--loss", "10", "--ret-port", "6002");
        startHeadEnd("239.1.1.3", "5008", "--key", KEY, "--iv", IV);
        // Lets the FMA server hold a backlog before the first burst is asked for.
        Thread.sleep(1000);
    }

    /**
     * Launches stubs/HeadEnd.java with the same java binary that runs the tests, streaming the
     * input file to the group for 300 seconds. The process is added to headEnds before the wait,
     * so stopHeadEnds destroys it even when the wait fails.
     */
    static void startHeadEnd(String group, String port, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/HeadEnd.java", "--input", input.getPath(), "--group", group, "--port", port,
                "--source", source, "--seconds", "300"));
        command.addAll(List.of(options));
        // Output and errors go to one log per group under target/, and that log is the only
        // readiness signal.
        File log = new File("target/headend-" + group + ".log");
        Process headEnd = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        headEnds.add(headEnd);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms until the log contains "streaming". It fails if the process has
        // exited or 20 seconds have passed.
        while (!log.exists() || !new String(Files.readAllBytes(log.toPath())).contains("streaming")) {
            if (!headEnd.isAlive() || System.currentTimeMillis() > end) fail("The head-end did not start: " + log);
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopHeadEnds() {
        // Destroys every head-end and deletes the input file, whatever the tests left behind.
        headEnds.forEach(Process::destroy);
        input.delete();
    }

    /** Records every event of both listeners. */
    static class Events implements GenericRTPDataSource.GenericTransferListener,
            GenericRTPDataSource.GenericRTPDataSourceErrorListener {
        /**
         * Synchronized lists, so the data source can add to them from whichever thread it calls
         * the listeners on while the test thread reads them.
         */
        final List<String> transfers = Collections.synchronizedList(new ArrayList<>());
        final List<ValeriaError> fatalErrors = Collections.synchronizedList(new ArrayList<>());
        final List<ValeriaError> warnings = Collections.synchronizedList(new ArrayList<>());
        long bytesTransferred;

        @Override
        public void onTransferStart() {
            transfers.add("start");
        }

        @Override
        public void onBytesTransferred(int bytes) {
            bytesTransferred += bytes;
        }

        @Override
        public void onTransferEnd() {
            transfers.add("end");
        }

        @Override
        public void onFatalError(ValeriaError error) {
            fatalErrors.add(error);
        }

        @Override
        public void onWarning(ValeriaError warning) {
            warnings.add(warning);
        }

        /**
         * True when any warning so far carries the given error code.
         */
        boolean warned(int code) {
            return warnings.stream().anyMatch(w -> w.getErrorCode() == code);
        }
    }

    /**
     * A single object serves as both the transfer listener and the error listener, so every test
     * sees all events in one place.
     */
    final Events events = new Events();
    final GenericRTPDataSource dataSource = new GenericRTPDataSource(events, events);

    /** Reads for the given time, or until read() throws, which is then rethrown. */
    byte[] read(long millis) throws IOException, InterruptedException {
        // Keeps calling read() until the deadline. A read of 0 bytes sleeps 1 ms instead of
        // spinning. Any exception from read() leaves the loop and propagates to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int length = dataSource.read(buffer, 0, buffer.length);
            out.write(buffer, 0, length);
            if (length == 0) Thread.sleep(1);
        }
        return out.toByteArray();
    }

    byte[] play(String url, long millis) throws Exception {
        // close() runs in finally, so it happens even when read throws and the next test can join
        // the same group again.
        dataSource.open(Uri.parse(url));
        try {
            return read(millis);
        } finally {
            dataSource.close();
        }
    }

    /** The TS packets read, as indexes into the input; fails on any gap or repeat. */
    static int[] assertInOrder(byte[] output) {
        // Output must be whole packets. The index comes from bytes 184 to 187 of each packet and
        // must be the previous index plus one, modulo 1000. For example, 999 followed by 0 passes,
        // and 5 followed by 7 fails as a gap.
        assertTrue("nothing was read", output.length > 0);
        assertEquals(0, output.length % 188);
        int[] indexes = new int[output.length / 188];
        for (int i = 0; i < indexes.length; i++) {
            int at = i * 188 + 184;
            indexes[i] = ((output[at] & 0xFF) << 24) | ((output[at + 1] & 0xFF) << 16)
                    | ((output[at + 2] & 0xFF) << 8) | (output[at + 3] & 0xFF);
            if (i > 0) assertEquals("TS packet " + i, (indexes[i - 1] + 1) % TS_PACKETS, indexes[i]);
        }
        return indexes;
    }

    /**
     * Compares each output packet byte for byte with the input packet at the same index, which
     * covers the adaptation-field packets and descrambling.
     */
    static void assertClear(byte[] output) throws IOException {
        byte[] clear = Files.readAllBytes(input.toPath());
        int[] indexes = assertInOrder(output);
        for (int i = 0; i < indexes.length; i++) {
            for (int j = 0; j < 188; j++) {
                assertEquals("byte " + j + " of TS packet " + i, clear[indexes[i] * 188 + j], output[i * 188 + j]);
            }
        }
    }

    /** The error that read() throws within the given time. */
    ValeriaError readUntilFatal(long millis) throws Exception {
        // Returns the ValeriaError carried by the RTPDataSourceException and closes the source in
        // every case. If the time runs out without an exception, it fails.
        try {
            read(millis);
        } catch (GenericRTPDataSource.RTPDataSourceException e) {
            return ValeriaErrorUtils.extractValeriaError(e);
        } finally {
            dataSource.close();
        }
        throw new AssertionError("read() did not throw");
    }

    @Test
    public void anySourceMulticastReadsTheStreamInOrder() throws Exception {
        byte[] output = play("rtp://239.1.1.1:5004", 1500);

        assertClear(output);
        // 1316 bytes is seven 188-byte TS packets, so this asks for more than 150 datagrams' worth
        // of payload in 1.5 seconds.
        assertTrue(output.length > 150 * 1316);
        assertEquals(output.length, events.bytesTransferred);
        // Exactly one start and one end event are expected, the end coming from close().
        assertEquals(List.of("start", "end"), events.transfers);
        assertTrue(logged(Log.INFO, "Regular multicast join successful"));
        // An empty prefix matches any message, so this asserts that no debug line is logged at the
        // default info level.
        assertFalse(logged(Log.DEBUG, ""));
    }

    @Test
    public void sourceSpecificMulticastReceivesAndLogsAtTheLevelSet() throws Exception {
        // Raises the level through the property that ValeriaLog reads. It is cleared in finally so
        // later tests see the default again.
        System.setProperty("valeria.log.level", "debug");
        try {
            assertInOrder(play("rtp://" + source + "@239.1.1.1:5004", 1500));
        } finally {
            System.clearProperty("valeria.log.level");
        }
        assertTrue(logged(Log.DEBUG, "Available network interfaces:"));
    }

    @Test
    public void sourceSpecificMulticastCountsItsPacketsAgainstTheLossThreshold() throws Exception {
        // One datagram in ten is lost, under the threshold of 20%.
        assertInOrder(play("rtp://" + source + "@239.1.1.2:5006?retHost=127.0.0.1&retPort=6002"
                + "&retMaxTotalLosses=20&retMaxTotalLossesPeriod=2", 3500));
        assertTrue(events.fatalErrors.isEmpty());
    }

    /**
     * Searches the log that Robolectric captured for tag "Valeria" for a line of this level that
     * starts with the text.
     */
    static boolean logged(int level, String text) {
        return ShadowLog.getLogsForTag("Valeria").stream().anyMatch(log -> log.type == level && log.msg.startsWith(text));
    }

    @Test
    public void malformedSourceSpecificUrlIsRefused() {
        try {
            // An "@" with nothing before it must make open() throw an IOException that names the
            // empty source, before any transfer starts.
            dataSource.open(Uri.parse("rtp://@239.1.1.1:5004"));
            fail("open() accepted an empty source");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("empty source address"));
        }
        assertTrue(events.transfers.isEmpty());
    }

    @Test
    public void retransmissionFillsTheLosses() throws Exception {
        byte[] output = play("rtp://239.1.1.2:5006?retHost=127.0.0.1&retPort=6002", 1500);

        assertInOrder(output);
        // One datagram in ten is lost on multicast, so a few dozen were recovered here.
        assertTrue(output.length > 150 * 1316);
        assertTrue(events.fatalErrors.isEmpty());
    }

    @Test
    public void gapWiderThanMaxDiscontinuityIsFatal() throws Exception {
        // With retMaxDiscontinuity=0, the gaps in group 2 are expected to end the read with -2002.
        // The same error must be reported to the listener exactly once and map to CONTENT_ERROR.
        dataSource.open(Uri.parse("rtp://239.1.1.2:5006?retHost=127.0.0.1&retPort=6002&retMaxDiscontinuity=0"));
        ValeriaError error = readUntilFatal(3000);

        assertEquals(-2002, error.getErrorCode());
        assertEquals(List.of(error), events.fatalErrors);
        assertEquals("CONTENT_ERROR", ValeriaErrorUtils.mapToPlayerError(error).get("playerErrorType"));
    }

    @Test
    public void fastStartBeginsBeforeTheJoinAndHandsOverToMulticast() throws Exception {
        long begin = System.currentTimeMillis();
        byte[] output = play("rtp://239.1.1.1:5004?fmaHost=127.0.0.1&fmaPort=6001", 2500);
        // The number of datagrams a stream of 200 per second gives over the elapsed time. For
        // example, 2600 ms gives 520, so more than 570 datagrams must have been read.
        long live = (System.currentTimeMillis() - begin) * 200 / 1000;

        assertInOrder(output);
        // The burst starts half a second (100 datagrams) before the open.
        assertTrue(output.length / 1316 + " datagrams in " + live, output.length / 1316 > live + 50);
        // A fast start that works must raise no warning at all.
        assertEquals(List.of(), events.warnings);
    }

    @Test
    public void fastStartWithoutServerGoesOnFromMulticast() throws Exception {
        // Nothing listens on port 6009, so the fast start fails. The test expects warning -3000,
        // no fatal error, and an unbroken stream from multicast.
        byte[] output = play("rtp://239.1.1.1:5004?fmaHost=127.0.0.1&fmaPort=6009", 1500);

        assertInOrder(output);
        assertTrue(events.warned(-3000));
        assertTrue(events.fatalErrors.isEmpty());
    }

    @Test
    public void descramblingGivesTheClearStream() throws Exception {
        assertClear(play("rtp://239.1.1.3:5008?descrambleAlgorithm=AES/CBC/NoPadding&descrambleKey=" + KEY
                + "&descrambleIV=" + IV, 1500));
        // The open is logged with its URL, yet no log message may contain KEY or IV.
        assertTrue(logged(Log.INFO, "GenericRTPDataSource.open(rtp://239.1.1.3:5008?"));
        assertFalse(ShadowLog.getLogsForTag("Valeria").stream().anyMatch(log -> log.msg.contains(KEY) || log.msg.contains(IV)));
    }

    @Test
    public void aJoinThatFailsIsReportedOnceWithItsOwnError() throws Exception {
        // Holding port 5014 with a plain socket makes the join fail, and open() must throw -1002
        // and report it to the listener once.
        try (DatagramSocket taken = new DatagramSocket(5014)) {
            dataSource.open(Uri.parse("rtp://239.1.1.6:5014"));
            fail("open() joined on a port in use");
        } catch (IOException e) {
            assertEquals(-1002, ValeriaErrorUtils.extractValeriaError(e).getErrorCode());
        } finally {
            dataSource.close();
        }
        assertEquals(1, events.fatalErrors.size());
    }

    @Test
    public void missingDescrambleKeyIsFatal() {
        try {
            // Without descrambleKey, open() must fail with -4001. The error is reported once and
            // also kept as getLastFatalError().
            dataSource.open(Uri.parse("rtp://239.1.1.3:5008?descrambleAlgorithm=AES/CBC/NoPadding"));
            fail("open() went on without a key");
        } catch (IOException e) {
            assertEquals(-4001, ValeriaErrorUtils.extractValeriaError(e).getErrorCode());
        }
        assertEquals(1, events.fatalErrors.size());
        assertEquals(-4001, dataSource.getLastFatalError().getErrorCode());
    }

    @Test
    public void noPacketsForFourSecondsIsFatalAndMapsToANetworkError() throws Exception {
        dataSource.open(Uri.parse("rtp://239.1.1.4:5010"));
        ValeriaError error = readUntilFatal(6000);

        assertEquals(List.of(error), events.fatalErrors);
        assertTrue(error.getDetailedMessage(), error.getDetailedMessage().startsWith(
                "[-1000] Main source timeout after 4000ms waiting for packets from 239.1.1.4:5010 - "));
        // The mapping must classify the timeout as NETWORK_ERROR in MAIN_SOURCE, with the group
        // host and timeout in its context.
        Map<String, Object> playerError = ValeriaErrorUtils.mapToPlayerError(error);
        assertEquals("NETWORK_ERROR", playerError.get("playerErrorType"));
        assertEquals("MAIN_SOURCE", playerError.get("category"));
        @SuppressWarnings("unchecked")
        Map<String, Object> context = (Map<String, Object>) playerError.get("context");
        assertNotNull(context);
        assertEquals("239.1.1.4", context.get("host"));
        assertEquals(4000L, context.get("timeoutMs"));
    }
}
