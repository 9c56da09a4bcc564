/*
 * Checks RTPPacket parsing with hand-built datagrams, including malformed ones, and 16-bit
 * sequence distance. It also checks the two queues that hand payloads to readers: RTPPacketList in
 * arrival order with a capacity, and RTPPacketListOrdered by timestamp then sequence. Both queues
 * return {bytes copied, bytes left in the packet, sequence} from get().
 */
package com.npaw.valeria.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The RTP parsing and the packet queues that every source rests on.
 */
public class RTPPacketTest {

    /** A datagram: the 12-byte header of the given first byte and type, then the given bytes. */
    static byte[] datagram(int first, int payloadType, int seq, long timestamp, int... rest) {
        // For example, datagram(0x80, 33, 1, 0) gives 80 21 00 01 00 00 00 00 CA FE 12 34. The
        // SSRC is always 0xCAFE1234.
        byte[] d = new byte[12 + rest.length];
        d[0] = (byte) first;
        d[1] = (byte) payloadType;
        d[2] = (byte) (seq >> 8);
        d[3] = (byte) seq;
        for (int i = 0; i < 4; i++) d[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        d[8] = (byte) 0xCA;
        d[9] = (byte) 0xFE;
        d[10] = 0x12;
        d[11] = 0x34;
        for (int i = 0; i < rest.length; i++) d[12 + i] = (byte) rest[i];
        return d;
    }

    static RTPPacket parse(byte[] d) throws RTPPacket.RtpPacketException {
        RTPPacket packet = new RTPPacket();
        packet.fromBytes(d, d.length);
        return packet;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void readsTheHeaderFieldsAndPayload() throws Exception {
        // 0xA1 has the marker bit set, and its low seven bits give type 33. The timestamp
        // 0xFFFFFFFF must come back unsigned.
        RTPPacket packet = parse(datagram(0x80, 0xA1, 0xBEEF, 0xFFFFFFFFL, 0x47, 1, 2));

        assertEquals(2, packet.getVersion());
        assertEquals(33, packet.getPayloadType());
        assertEquals(0xBEEF, packet.getSequenceNumber());
        assertEquals(0xFFFFFFFFL, packet.getTimestamp());
        assertEquals(0xCAFE1234L, packet.getSsrc());
        assertArrayEquals(bytes(0x47, 1, 2), packet.getPayload());
    }

    @Test
    public void skipsCsrcsExtensionAndPadding() throws Exception {
        // One CSRC, then the payload with 3 bytes of padding whose count is the last byte.
        assertArrayEquals(bytes(7, 8), parse(datagram(0xA1, 33, 1, 0, 9, 9, 9, 9, 7, 8, 0, 0, 3)).getPayload());
        // An extension of one word: profile, length 1, then 4 bytes.
        assertArrayEquals(bytes(5, 6), parse(datagram(0x90, 33, 1, 0, 0, 0, 0, 1, 9, 9, 9, 9, 5, 6)).getPayload());
        // The extension follows the CSRC list.
        assertArrayEquals(bytes(5, 6), parse(datagram(0x91, 33, 1, 0, 9, 9, 9, 9, 0, 0, 0, 1, 9, 9, 9, 9, 5, 6)).getPayload());
    }

    @Test
    public void takesTheSequenceNumberOfARetransmissionFromThePayload() throws Exception {
        // For type 99 the sequence number is taken from the first two payload bytes, 0x1234
        // instead of header 7, and those bytes are removed. Type 98 keeps the header number.
        RTPPacket packet = parse(datagram(0x80, 99, 7, 0, 0x12, 0x34, 0x47));

        assertEquals(0x1234, packet.getSequenceNumber());
        assertArrayEquals(bytes(0x47), packet.getPayload());
        assertEquals(0x0007, parse(datagram(0x80, 98, 7, 0, 0x47)).getSequenceNumber());
        // MPEG audio and video carry a 4-byte header before the data.
        assertArrayEquals(bytes(5), parse(datagram(0x80, 14, 7, 0, 1, 2, 3, 4, 5)).getPayload());
    }

    @Test
    public void refusesMalformedPackets() {
        // Each datagram must make fromBytes throw RtpPacketException.
        for (byte[] d : new byte[][] {
                bytes(0x80, 33, 0, 1),                         // shorter than a header
                datagram(0x40, 33, 1, 0, 0x47),                // version 1
                datagram(0x80, 96, 1, 0, 0x47),                // a dynamic payload type
                datagram(0xA0, 33, 1, 0, 0x47, 40),            // padding longer than the packet
                datagram(0x90, 33, 1, 0, 0, 0, 0, 9),          // extension longer than the packet
                datagram(0x80, 99, 1, 0, 0x12)}) {             // no room for the RET sequence
            try {
                parse(d);
                fail("accepted " + java.util.Arrays.toString(d));
            } catch (RTPPacket.RtpPacketException expected) {
            }
        }
    }

    @Test
    public void measuresSequenceDistanceAcrossTheWrap() {
        // The first three cases equal (to - from) mod 65536. For example, 65535 to 2 is 3, and 10
        // to 9 is 65535.
        assertEquals(1, RTPPacket.calcRTPDistance(100, 101));
        assertEquals(3, RTPPacket.calcRTPDistance(65535, 2));
        assertEquals(65535, RTPPacket.calcRTPDistance(10, 9));
        assertEquals(65534, RTPPacket.calcRTPDistance(10, -99));
    }

    /**
     * A type-33 packet whose payload is the given number of zero bytes.
     */
    static RTPPacket packet(int seq, long timestamp, int length) throws Exception {
        return parse(datagram(0x80, 33, seq, timestamp, new int[length]));
    }

    @Test
    public void listDeliversPacketsInArrivalOrderAcrossPartialReads() throws Exception {
        // Capacity 2, so the third push gets -1. Packets come out in arrival order, 5 before 4,
        // and one get() never reads past the end of a packet. For example, 1316 bytes read with
        // room for 1000 leaves 316, and the next call returns only those 316.
        RTPPacketList list = new RTPPacketList(2);
        list.push(packet(5, 0, 1316));
        list.push(packet(4, 0, 10));
        byte[] buffer = new byte[2000];

        assertEquals(-1, list.push(packet(6, 0, 10)));
        assertArrayEquals(new int[] {1000, 316, 5}, list.get(buffer, 0, 1000));
        assertArrayEquals(new int[] {316, 0, 5}, list.get(buffer, 1000, 1000));
        assertArrayEquals(new int[] {10, 0, 4}, list.get(buffer, 0, 1000));
        assertArrayEquals(new int[] {0, 0, -1}, list.get(buffer, 0, 1000));
        assertNull(list.front());
    }

    @Test
    public void orderedListDeliversByTimestampThenSequence() throws Exception {
        RTPPacketListOrdered list = new RTPPacketListOrdered();
        list.push(packet(3, 200, 10));
        list.push(packet(9, 100, 10));
        list.push(packet(8, 100, 20));
        byte[] buffer = new byte[100];

        // 8 and 9 share timestamp 100, so 8 comes first. 15 of its 20 bytes are read first, then
        // the last 5.
        assertArrayEquals(new int[] {15, 5, 8}, list.get(buffer, 0, 15));
        assertArrayEquals(new int[] {5, 0, 8}, list.get(buffer, 0, 15));
        assertEquals(9, list.front().getSequenceNumber());
        assertArrayEquals(new int[] {10, 0, 9}, list.get(buffer, 0, 15));
        assertArrayEquals(new int[] {10, 0, 3}, list.get(buffer, 0, 15));
        assertArrayEquals(new int[] {0, 0, -1}, list.get(buffer, 0, 15));

        // Timestamps and then sequence numbers wrap.
        list.push(packet(7, 5, 1));
        list.push(packet(6, 0xFFFFFFFBL, 1));
        list.push(packet(1, 9, 1));
        list.push(packet(65535, 9, 1));
        // 0xFFFFFFFB counts as before 5, and 65535 as before 1 at the same timestamp 9.
        for (int seq : new int[] {6, 7, 65535, 1}) {
            assertEquals(seq, list.get(buffer, 0, 15)[2]);
        }
    }

    @Test
    public void emptyPayloadsAreLeftOutOfBothLists() throws Exception {
        RTPPacketList list = new RTPPacketList(2);
        RTPPacketListOrdered ordered = new RTPPacketListOrdered();
        byte[] buffer = new byte[100];

        // An empty payload is refused with -1 and never delivered, so the next get() returns
        // packet 2.
        assertEquals(-1, list.push(packet(1, 0, 0)));
        assertEquals(-1, ordered.push(packet(1, 0, 0)));
        list.push(packet(2, 0, 10));
        ordered.push(packet(2, 0, 10));
        assertArrayEquals(new int[] {10, 0, 2}, list.get(buffer, 0, 15));
        assertArrayEquals(new int[] {10, 0, 2}, ordered.get(buffer, 0, 15));
    }
}
