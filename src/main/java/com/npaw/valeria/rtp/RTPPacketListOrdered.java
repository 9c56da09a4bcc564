package com.npaw.valeria.rtp;

import java.nio.BufferUnderflowException;
import java.util.PriorityQueue;

public class RTPPacketListOrdered {
    public class RTPPacketListOrderedItem {
        public final RTPPacket packet;
        public int length;
        public int offset;
        public RTPPacketListOrderedItem(RTPPacket packet) {
            this.packet = packet;
            this.length = packet != null ? this.packet.getPayload().length : 0;
            this.offset = 0;
        }
    }

    private long total=0;
    private final PriorityQueue<RTPPacketListOrderedItem> packetQueue;

    public RTPPacketListOrdered() {
        packetQueue = new PriorityQueue<>(this::compareTimestampsThenSequenceNumbers);
    }

    /**
     * Orders by timestamp, then by sequence number when timestamps are equal. Both wrap, so the
     * one less than half their range ahead of the other comes later: timestamp 5 after 2^32 - 5,
     * sequence 2 after 65534.
     */
    private int compareTimestampsThenSequenceNumbers(RTPPacketListOrderedItem o1, RTPPacketListOrderedItem o2) {
        long timestamp1 = o1.packet.getTimeStamp();
        long timestamp2 = o2.packet.getTimeStamp();
        if (timestamp1 != timestamp2) {
            return (int) (timestamp1 - timestamp2);
        } else {
            return (short) (o1.packet.getSequenceNumber() - o2.packet.getSequenceNumber());
        }
    }

    /**
     * Returns the payload length added to the total, or -1 for null or an empty payload, which
     * could never be read out of the queue.
     */
    public synchronized int push(RTPPacket el) throws BufferUnderflowException {
        if (el != null && el.getPayload().length > 0) {
            RTPPacketListOrderedItem rtpitem = new RTPPacketListOrderedItem(el);
            packetQueue.offer(rtpitem);
            total+=rtpitem.length;
            return rtpitem.length;
        }
        return -1;
    }

    // Returns {bytes read, bytes left in the head packet, sequence number of the head packet}
    public synchronized int [] get(byte[] buffer, int offset, int length) throws BufferUnderflowException {
        int readed = 0;
        int remaining = 0;
        int readedSeqNumber = -1;

        // With an empty queue or length <= 0, the result is {0, 0, -1}.
        if (length > 0 && !packetQueue.isEmpty()) {
            RTPPacketListOrderedItem rtpitem = packetQueue.peek();
            // Reads only from the head packet, so one call never spans two packets. With a
            // 1000-byte head and length 400 it returns {400, 600, seq}; a later call with length
            // 800 returns {600, 0, seq}.
            readed = Math.min(length, rtpitem.length);

            if (readed > 0) {
                System.arraycopy(rtpitem.packet.getPayload(), rtpitem.offset, buffer, offset, readed);
                // Changing length and offset in place keeps the heap valid, since the ordering
                // reads only packet fields.
                rtpitem.length -= readed;
                if (rtpitem.length == 0) {
                    packetQueue.poll();
                    if(rtpitem.packet != null)rtpitem.packet.cleanup();
                } else {
                    rtpitem.offset += readed;
                }
                total-=readed;
            }

            remaining = rtpitem.length;
            readedSeqNumber = rtpitem.packet.getSequenceNumber();
        }

        return new int[] {readed, remaining, readedSeqNumber};
    }

    public synchronized RTPPacket front() {
        return packetQueue.isEmpty() ? null : packetQueue.peek().packet;
    }

    public synchronized long getTotalBytes() {
        return total;
    }

    public synchronized boolean isDataAvailable() {
        return total > 0 && !packetQueue.isEmpty();
    }

    public synchronized void cleanup() {
        while (!packetQueue.isEmpty()) {
            RTPPacketListOrderedItem item = packetQueue.poll();
            if (item != null && item.packet != null) item.packet.cleanup();
        }
        total = 0;
    }
}
