/*
 * Feeds the same sequence numbers to GenericRTPMainSource and GenericRTPSSMSource, with one
 * listener that records each loss as "first+count". This checks that both sources count a packet
 * that arrives late across the 16-bit wrap as a single loss and then refuse it.
 */
package com.npaw.valeria.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.npaw.valeria.GenericRTPDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The sequence tracking of the main and SSM sources, which reports the losses that RET recovers.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericRTPMainSourceTest {

    final List<String> losses = new ArrayList<>();
    final GenericRTPDataSource.GenericRTPSourceEventListener listener = new GenericRTPDataSource.GenericRTPSourceEventListener() {
        @Override
        public void onRTPPacketReceived(RTPPacket packet) {
        }

        @Override
        public void onRTPPacketLoss(int firstLostSeq, int numLostPackets) {
            losses.add(firstLostSeq + "+" + numLostPackets);
        }

        @Override
        public void onRTPSourceError() {
        }

        @Override
        public void onRtpSourceCanceled() {
        }
    };

    @Test
    public void aLatePacketIsNeitherALossNorHandedOn() throws Exception {
        GenericRTPMainSource main = new GenericRTPMainSource(0, listener);
        GenericRTPSSMSource ssm = new GenericRTPSSMSource(0, listener);
        // Jumping from 65534 to 0 skips 65535, so each source reports the loss as "65534+1", the
        // last received number and the count.
        for (int seq : new int[] {65534, 0, 1}) {
            main.processRtpPacket(RTPPacketTest.packet(seq, 0, 1));
            ssm.processRtpPacket(RTPPacketTest.packet(seq, 0, 1));
        }
        // 65535 comes after 0 and 1.
        assertFalse(main.processRtpPacket(RTPPacketTest.packet(65535, 0, 1)));
        assertFalse(ssm.processRtpPacket(RTPPacketTest.packet(65535, 0, 1)));
        // 2 follows 1 without a gap, so it adds no loss, and the list must hold exactly one entry
        // per source.
        main.processRtpPacket(RTPPacketTest.packet(2, 0, 1));
        ssm.processRtpPacket(RTPPacketTest.packet(2, 0, 1));

        assertEquals(List.of("65534+1", "65534+1"), losses);
    }
}
