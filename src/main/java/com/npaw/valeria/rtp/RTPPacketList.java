package com.npaw.valeria.rtp;

import java.nio.BufferUnderflowException;

/**
 * Fixed-size ring of packets read as a byte stream; a slot is free when its length is 0. Pushed
 * packets become owned by the list: consuming or clearing a slot calls packet.cleanup(), which
 * returns the payload to the pool.
 */
public class RTPPacketList {
  private final RTPPacketListItem[] packets;
  private final int capacity;
  private int front; // next packet (to be played)
  private int back; // next empty place in the queue
  private long total; // total length of buffered data

  public RTPPacketList(int capacity) {
    this.capacity = capacity;
    this.back = this.front = 0;
    total = 0;
    packets = new RTPPacketListItem[this.capacity];
    for (int i = 0; i < capacity; i++) {
      packets[i] = new RTPPacketListItem();
    }
  }

  public synchronized int push(RTPPacket packet) throws BufferUnderflowException {
    // Check if we have space for a new packet
    // If back would catch up to front, we're full
    if (packet == null || packet.getPayload().length == 0 || packets[back].length != 0) {
      // Full when the back slot still holds unread bytes. An empty payload is not stored either,
      // as its slot would read as free. Returns -1; the packet is neither stored nor cleaned up.
      return -1;
    }

    // Store packet data (no copying needed)
    int length = packet.getPayload().length;
    packets[back].packet = packet;
    packets[back].length = length;
    packets[back].offset = 0; // Start from beginning of payload

    total += length;
    back = (back + 1) % capacity;
    return length;
  }

  public synchronized int[] get(byte[] data, int offset, int length)
      throws BufferUnderflowException {
    int readed = 0;
    int remaining = 0;
    int readedSeqNumber = -1;

    // Copies from the front packet only and returns {copied, left in that packet, its sequence
    // number or -1}. Example: a 1316-byte packet read with length 1000 gives {1000, 316, seq},
    // then {316, 0, seq}.
    if (length > 0 && packets[front].length > 0) {
      readed = Math.min(length, packets[front].length);

      // Direct access to packet payload with offset tracking
      if (packets[front].length >= 0) {
        // Direct copy from packet payload (no intermediate buffering)
        System.arraycopy(
            packets[front].packet.getPayload(), packets[front].offset, data, offset, readed);
        packets[front].length -= readed;
        remaining = packets[front].length;
        readedSeqNumber = packets[front].packet.getSequenceNumber();

        if (packets[front].length == 0) {
          // Packet fully consumed - clean up and move to next
          packets[front].reset();
          front = (front + 1) % capacity;
        } else {
          // Partial consumption - just update offset
          packets[front].offset += readed;
        }
        total -= readed;
      }
    }
    return new int[] {readed, remaining, readedSeqNumber};
  }

  public synchronized RTPPacket front() {
    return packets[front].packet;
  }

  public synchronized long getTotalBytes() {
    return total;
  }

  public synchronized boolean isDataAvailable() {
    return total > 0 && packets[front].packet != null;
  }

  public synchronized void cleanup() {
    // Clean up all packets to return buffers to pool
    for (int i = 0; i < capacity; i++) {
      if (packets[i].packet != null) {
        packets[i].packet.cleanup();
        packets[i].reset();
      }
    }
    total = 0;
    front = 0;
    back = 0;
  }

  public class RTPPacketListItem {
    public RTPPacket packet = null;
    public int length = 0;
    public int offset = 0; // For partial reads

    public void reset() {
      // Clean up the RTPPacket buffer if it exists
      if (packet != null) {
        packet.cleanup();
      }
      packet = null;
      length = 0;
      offset = 0;
    }
  }
}
