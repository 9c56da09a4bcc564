/*
 * Tests the retransmission requests of GenericRTPBackupSource against a local UDP socket that
 * stands as the server. The constructor opens the backup with one retry and a 20 ms retry timeout.
 * nextRequest receives and decodes each request. The tests report losses, then call tick() after
 * sleeps that outlast the timeout, to see retries, expiry and give-up warnings.
 */
package com.npaw.valeria.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.npaw.valeria.GenericRTPDataSource;
import com.npaw.valeria.error.RecoveryErrorContext;
import com.npaw.valeria.error.ValeriaError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The retransmission requests that the backup source sends for a loss, and its retries.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericRTPBackupSourceTest {

    /**
     * Port 0 takes a free loopback port. The 2-second timeout makes a missing request fail the
     * test instead of blocking.
     */
    final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    final List<ValeriaError> warnings = new ArrayList<>();
    final GenericRTPBackupSource backup;

    public GenericRTPBackupSourceTest() throws Exception {
        server.setSoTimeout(2000);
        backup = new GenericRTPBackupSource(InetAddress.getByName("239.1.2.3"), 5004,
                new GenericRTPDataSource.GenericRTPBackupSourceEventListener() {
                    @Override
                    public void onRTPPacketLostRecovered(RTPPacket packet) {
                    }

                    @Override
                    public void onRTPSourceError() {
                    }

                    @Override
                    public void onRTPBackupWarning(ValeriaError warning) {
                        warnings.add(warning);
                    }

                    @Override
                    public void onRtpSourceCanceled() {
                    }
                });
        // One retry with a 20 ms timeout, so the 30 ms and 50 ms sleeps below each outlast one
        // timeout.
        backup.open(Map.of("retHost", "127.0.0.1", "retPort", String.valueOf(server.getLocalPort()),
                "retRetries", "1", "retRetryTimeout", "20"));
    }

    @After
    public void close() {
        backup.close();
        server.close();
    }

    /** The PID/BLP pairs of the next request, as unsigned 16-bit values. */
    int[] nextRequest() throws Exception {
        DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
        server.receive(request);
        byte[] d = request.getData();
        // Pairs start at byte 20, after the header, the group, the port and two zero bytes. Each
        // pair is two 16-bit values, so a 28-byte request holds 4 values.
        int[] pairs = new int[(request.getLength() - 20) / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = ((d[20 + 2 * i] & 0xFF) << 8) | (d[21 + 2 * i] & 0xFF);
        }
        assertArrayEquals(new byte[] {(byte) 239, 1, 2, 3, 0x13, (byte) 0x8C}, Arrays.copyOfRange(d, 12, 18));
        return pairs;
    }

    @Test
    public void aLossIsRequestedAsPidsWithBitmasksOfTheNextSixteen() throws Exception {
        // The loss covers 101 to 120. PID 101 with mask 0xFFFF covers 101 to 117, and PID 118 with
        // mask 0x0003 adds 119 and 120.
        backup.notifyLossDetected(100, 20);
        assertArrayEquals(new int[] {101, 0xFFFF, 118, 0x0003}, nextRequest());

        backup.notifyLossDetected(65534, 3);
        // Covers 65535, 0 and 1, since the mask bits count past the wrap.
        assertArrayEquals(new int[] {65535, 0x0003}, nextRequest());
    }

    @Test
    public void aLossIsRetriedPacketByPacketThenGivenUp() throws Exception {
        backup.updatePacketStatistics(98);
        backup.notifyLossDetected(100, 2);
        nextRequest();
        // After the 20 ms timeout, tick() resends each still-missing packet in a request of its
        // own, with mask 0.
        Thread.sleep(30);
        backup.tick(100);

        assertArrayEquals(new int[] {101, 0}, nextRequest());
        assertArrayEquals(new int[] {102, 0}, nextRequest());
        // After the one retry also times out, tick() gives up. It warns with -2003, and the packet
        // is no longer pending.
        Thread.sleep(50);
        backup.tick(100);
        assertEquals(-2003, warnings.get(0).getErrorCode());
        // 2 lost of 100 packets
        assertEquals(2.0, ((RecoveryErrorContext) warnings.get(0).getContext()).getLossPercentage(), 0.001);
        assertFalse(backup.isSeqNumberPending(101));
    }

    @Test
    public void aLossExpiresOnceTheMainStreamPassesItAcrossTheWrap() {
        // Pending are 65535, 0 and 1. tick(65534) keeps them all, and tick(0) drops the ones the
        // main stream has reached, 65535 and 0, but keeps 1.
        backup.notifyLossDetected(65534, 3);
        backup.tick(65534);
        assertTrue(backup.isSeqNumberPending(0));
        assertTrue(backup.isSeqNumberPending(65535));

        backup.tick(0);
        assertFalse(backup.isSeqNumberPending(65535));
        assertFalse(backup.isSeqNumberPending(0));
        assertTrue(backup.isSeqNumberPending(1));
    }
}
