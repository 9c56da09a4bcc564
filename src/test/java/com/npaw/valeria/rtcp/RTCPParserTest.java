/*
 * Checks the byte layout of each RTCP packet that RTCPParser builds against literal arrays:
 * fast-start requests, retransmission requests, BYE and NACK compounds, and the canonical name
 * from RTCPUtils.
 */
package com.npaw.valeria.rtcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The RTCP packets that the RET and FMA servers are sent.
 */
public class RTCPParserTest {

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** The length word of the RTCP packet at the offset: its size in 32-bit words minus one. */
    static int lengthWord(byte[] packet, int offset) {
        return ((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF);
    }

    @Test
    public void fmaRequestsCarryTheChannelCodeAndBurstPercent() throws Exception {
        InetAddress channel = InetAddress.getByName("239.1.2.3");

        assertArrayEquals(bytes(0x80, 204, 0, 4, 0, 0, 0x12, 0x34, 'N', 'P', 'A', 'W', 239, 1, 2, 3, 0x13, 0x8C, 0x64, 14),
                RTCPParser.buildNPAWFMAReqPacket(0x1234, channel, 5004, true, 140));
        assertArrayEquals(bytes(0x65, 7), Arrays.copyOfRange(
                RTCPParser.buildNPAWFMAReqPacket(0x1234, channel, 5004, false, 75), 18, 20));
    }

    @Test
    public void retRequestsCarryOnePidAndBlpPairPerElement() throws Exception {
        // Two elements give 28 bytes, length word 6. Bytes 12 to 27 are the group, the port, two
        // zero bytes, then PID 101 with BLP 0xFFFF and PID 65535 with BLP 3.
        byte[] packet = RTCPParser.buildNPAWRETReqPacket(0x1234, InetAddress.getByName("239.1.2.3"), 5004,
                List.of(new RTCPParser.NackFbElement(101, 0xFFFF), new RTCPParser.NackFbElement(65535, 3)));

        assertEquals(28, packet.length);
        assertEquals(6, lengthWord(packet, 0));
        assertArrayEquals(bytes(239, 1, 2, 3, 0x13, 0x8C, 0, 0, 0, 101, 0xFF, 0xFF, 0xFF, 0xFF, 0, 3),
                Arrays.copyOfRange(packet, 12, 28));
    }

    @Test
    public void canonicalNameIsTheMacAddressOfTheInterface() {
        // The tests run where eth0 is up.
        assertTrue(RTCPUtils.CNAME().matches("[0-9A-F]{12}"));
    }

    @Test
    public void compoundPacketsStartWithAReceiverReportAndSourceDescription() {
        List<RTCPParser.NackFbElement> nacks = List.of(new RTCPParser.NackFbElement(7, 1));
        // An empty name and a usual one must both give well-formed lengths.
        for (String cname : new String[] {"", "test-1@localhost"}) {
            byte[] bye = RTCPParser.buildByePacket(0x1234, cname);
            byte[] nack = RTCPParser.buildNackPacket(0x1234, cname, 0x5678, nacks);
            // Receiver report, then SDES, each as long as its length word says.
            int sdes = 4 * (lengthWord(bye, 0) + 1);
            int next = sdes + 4 * (lengthWord(bye, sdes) + 1);
            assertArrayEquals(bytes(0x80, 201, 0, 1, 0, 0, 0x12, 0x34), Arrays.copyOf(bye, 8));
            assertArrayEquals(bytes(0x81, 202), Arrays.copyOfRange(bye, sdes, sdes + 2));
            // In SDES, the 4-byte header and the SSRC are followed by the item type at offset 8,
            // the name length at 9 and the name from 10.
            assertEquals(cname, new String(bye, sdes + 10, bye[sdes + 9]));
            // The BYE ends the packet: type 203, count 1, length 2, the SSRC and four zero bytes.
            assertArrayEquals(bytes(0x81, 203, 0, 2, 0, 0, 0x12, 0x34, 0, 0, 0, 0), Arrays.copyOfRange(bye, next, bye.length));
            // The NACK has type 205 and FMT 1, sender 0x1234, media SSRC 0x5678, then PID 7 with
            // BLP 1.
            assertArrayEquals(bytes(0x81, 205, 0, 3, 0, 0, 0x12, 0x34, 0, 0, 0x56, 0x78, 0, 7, 0, 1),
                    Arrays.copyOfRange(nack, next, nack.length));
        }
    }
}
