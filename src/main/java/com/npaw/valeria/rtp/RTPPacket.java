package com.npaw.valeria.rtp;

import java.util.concurrent.ConcurrentLinkedQueue;

/** RTP packet parser. */
public class RTPPacket {

  /** MPEG Transport Stream sync byte (broadcast/DVB content). */
  private static final int MPEG_TS_SIG = 0x47;

  private static final int RTP_MIN_SIZE = 4;
  private static final int RTP_HDR_SIZE = 12;
  private static final int RTP_VERSION = 2;
  /**
   * The extension length is read at offset 14 (after the 12-byte header plus the 2-byte profile
   * field), moved on by 4 bytes for each CSRC, since the extension follows the CSRC list.
   */
  private static final int XTLEN_OFFSET = 14;
  private static final int XTSIZE = 4;
  /**
   * 12 + 2 + 4 = 18 bytes minimum when the extension bit is set.
   */
  private static final int RTP_XTHDRLEN = RTP_HDR_SIZE + 2 + XTSIZE;
  private static final int CSRC_SIZE = 4;

  public static final int RTP_MPA_TYPE = 14; // MPEG Audio-only
  public static final int RTP_MPV_TYPE = 32; // MPEG Video-only
  public static final int RTP_MP2TS_TYPE = 33; // MPEG Audio/Video container
  /**
   * For this type, the sequence number is taken from the first two bytes after all skipped
   * headers.
   */
  public static final int RTP_RET_TYPE = 99; // MPEG Audio/Video container with RET flag in Sequence
  // number
  public static final int RTP_UNI_TYPE = 98; // MPEG Audio/Video container with sed Stream Separator

  // RTP Header fields
  private int version = RTP_VERSION;
  private boolean padding = true;
  private boolean extension;
  private int csrcCount;

  private boolean marker = true;
  private int sequenceNumber;
  private int payloadType;
  private long timestamp;

  private long ssrc = 0;

  private long[] csrc;
  private byte[] headerExtension;
  private byte[] payload;
  private int packetSize;

  /**
   * Global buffer pool for RTP packet payloads to reduce GC pressure. Thread-safe implementation
   * for multiple RTPPacket instances.
   */
  private static class BufferPool {
    /**
     * getBuffer returns an array of at least the requested size, possibly larger and with stale
     * contents. returnBuffer keeps only arrays whose length matches a class exactly, up to 100 per
     * class. After returning an array, the caller must stop using it, as it may be handed out
     * again.
     */
    private static final int MAX_POOL_SIZE = 100;
    private static final int SMALL_BUFFER_SIZE = 512;
    private static final int MEDIUM_BUFFER_SIZE = 1316; // Standard RTP MPEG-TS payload
    private static final int LARGE_BUFFER_SIZE = 1500;

    // Thread-safe pools
    private static final ConcurrentLinkedQueue<byte[]> smallBuffers = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<byte[]> mediumBuffers = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<byte[]> largeBuffers = new ConcurrentLinkedQueue<>();

    // Initialize pools
    static {
      for (int i = 0; i < 10; i++) {
        smallBuffers.offer(new byte[SMALL_BUFFER_SIZE]);
        mediumBuffers.offer(new byte[MEDIUM_BUFFER_SIZE]);
        largeBuffers.offer(new byte[LARGE_BUFFER_SIZE]);
      }
    }

    public static byte[] getBuffer(int size) {
      if (size <= SMALL_BUFFER_SIZE) {
        byte[] buffer = smallBuffers.poll();
        return buffer != null ? buffer : new byte[SMALL_BUFFER_SIZE];
      } else if (size <= MEDIUM_BUFFER_SIZE) {
        byte[] buffer = mediumBuffers.poll();
        return buffer != null ? buffer : new byte[MEDIUM_BUFFER_SIZE];
      } else if (size <= LARGE_BUFFER_SIZE) {
        byte[] buffer = largeBuffers.poll();
        return buffer != null ? buffer : new byte[LARGE_BUFFER_SIZE];
      } else {
        // For very large packets, allocate directly
        return new byte[size];
      }
    }

    public static void returnBuffer(byte[] buffer) {
      if (buffer == null) {
        return;
      }

      // ConcurrentLinkedQueue.size() walks the queue, and check-then-offer is not atomic.
      // Concurrent returns can push a queue slightly past 100.
      if (buffer.length == SMALL_BUFFER_SIZE && smallBuffers.size() < MAX_POOL_SIZE) {
        smallBuffers.offer(buffer);
      } else if (buffer.length == MEDIUM_BUFFER_SIZE && mediumBuffers.size() < MAX_POOL_SIZE) {
        mediumBuffers.offer(buffer);
      } else if (buffer.length == LARGE_BUFFER_SIZE && largeBuffers.size() < MAX_POOL_SIZE) {
        largeBuffers.offer(buffer);
      }
      // Let GC handle other sizes
    }

    public static void clearPools() {
      smallBuffers.clear();
      mediumBuffers.clear();
      largeBuffers.clear();
    }
  }

  public RTPPacket() {
    csrcCount = 0;
    timestamp = 0;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public long getTimeStamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getSsrc() {
    return ssrc;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getPayloadType() {
    return payloadType;
  }

  /**
   * Decode an RTP packet from raw UDP datagram bytes.
   *
   * <p>Parses the RTP header (version, padding, CSRC, extensions, sequence number, timestamp, SSRC)
   * and extracts the payload.
   *
   * @param bytes Raw UDP datagram data
   * @param length Number of valid bytes in {@code bytes}
   * @throws RtpPacketException If the packet is malformed or uses an unsupported payload type
   */
  public void fromBytes(final byte[] bytes, final int length) throws RtpPacketException {
    int payloadOffset = 0;
    int payloadSize = 0;
    int xtlen = 0; // RTP x-header length
    int frontSkip = 0;
    int backSkip = 0;

    if (bytes.length < RTP_MIN_SIZE || bytes.length < RTP_HDR_SIZE) {
      throw new RtpPacketException(
          String.format("Inappropriate length (%d) of RTP packet", bytes.length));
    }
    if (length < RTP_HDR_SIZE || length > bytes.length) {
      throw new RtpPacketException(
          String.format("Inappropriate length (%d) of RTP packet", length));
    }
    // Parse flags(first 16 bits)
    version = (bytes[0] & 0xC0) >> 6;
    if (RTP_VERSION != version) {
      throw new RtpPacketException(
          String.format("Wrong RTP version %d, must be %d", version, RTP_VERSION));
    }
    padding = ((bytes[0] & 0x20) >> 5) == 1;
    extension = ((bytes[0] & 0x10) >> 4) == 1;
    // 0 to 15 CSRC entries, i.e. up to 60 bytes after the fixed header.
    csrcCount = bytes[0] & 0x0F;

    payloadOffset += RTP_HDR_SIZE + csrcCount * CSRC_SIZE;

    marker = ((bytes[1] & 0x80) >> 7) == 1;
    payloadType = bytes[1] & 0x7F;

    // extract payload
    if (RTP_MPA_TYPE == payloadType || RTP_MPV_TYPE == payloadType) {
      // MPEG audio/video carries a 4-byte MPEG header before the data.
      payloadOffset += 4; // offset+=MPEG header size(RFC3555)
    } else if (RTP_MP2TS_TYPE != payloadType
        && RTP_RET_TYPE != payloadType
        && RTP_UNI_TYPE != payloadType) {
      throw new RtpPacketException("Unsupported payload type " + payloadType);
    }

    // offset is the actual payload start after skipping all RTP metadata
    frontSkip += payloadOffset;
    // skip on edges from RTP packet
    if (padding) {
      // Padding bit and padding size
      payloadSize = bytes[length - 1] & 0xFF;
      // The last byte is the padding count. Example: a last byte of 4 trims 4 bytes.
      backSkip += payloadSize;
    }

    if (length < frontSkip + backSkip) {
      throw new RtpPacketException(
          String.format(
              "Invalid header (skip %d exceeds packet length %d)", frontSkip + backSkip, length));
    }

    if (extension) {
      if (length < RTP_XTHDRLEN + csrcCount * CSRC_SIZE) {
        throw new RtpPacketException(
            String.format(
                "RTP x-header requires %d bytes, only %d provided", RTP_XTHDRLEN, bytes.length));

      } else {
        // get lenght of the RTP eXtension header extension
        xtlen =
            XTSIZE
                + XTSIZE
                    * (((bytes[XTLEN_OFFSET + csrcCount * CSRC_SIZE] & 0xFF) << 8)
                        + (bytes[XTLEN_OFFSET + csrcCount * CSRC_SIZE + 1] & 0xFF));
        // xtlen = 4 + 4 * N, where N is the 16-bit word count. Example: N = 2 gives 12 bytes.
        frontSkip += xtlen;
        if (length < frontSkip + backSkip) {
          throw new RtpPacketException(
              String.format(
                  "Invalid x-header (skip %d exceeds packet length %d)",
                  frontSkip + backSkip, length));
        }
      }
    }

    // Types 14 and 32 never set sequenceNumber, so it keeps its previous value (0 on a new
    // instance).
    if (payloadType == RTP_MP2TS_TYPE || payloadType == RTP_UNI_TYPE) {
      // use sequence number after RTP sequence number
      // even if RTP sequence number is zero
      sequenceNumber = (bytes[2] & 0xFF) * 256 + (bytes[3] & 0xFF);
    }
    if (RTP_RET_TYPE == payloadType) {
      if (length < frontSkip + 2 + backSkip) {
        throw new RtpPacketException(
            String.format(
                "Invalid header (skip %d exceeds packet length %d)",
                frontSkip + 2 + backSkip, length));
      }
      // Two big-endian bytes right after the skipped headers, then excluded from the payload.
      sequenceNumber = (bytes[frontSkip] & 0xFF) * 256 + (bytes[frontSkip + 1] & 0xFF);
      frontSkip += 2;
    }
    // Held in a long so the unsigned 32-bit value survives. Example: FF FF FF FF gives 4294967295.
    timestamp =
        ((long) (bytes[4] & 0xFF) << 24)
            | ((long) (bytes[5] & 0xFF) << 16)
            | ((long) (bytes[6] & 0xFF) << 8)
            | (bytes[7] & 0xFF);
    ssrc =
        ((long) (bytes[8] & 0xFF) << 24) | ((bytes[9] & 0xFF) << 16) | ((bytes[10] & 0xFF) << 8) | (bytes[11] & 0xFF);
    if (csrcCount > 0) {
      csrc = new long[csrcCount];
      for (int i = 0, pos = 12; i < csrcCount; i++, pos += CSRC_SIZE) {
        csrc[i] =
            ((long) (bytes[pos] & 0xFF) << 24)
                | ((bytes[pos + 1] & 0xFF) << 16)
                | ((bytes[pos + 2] & 0xFF) << 8)
                | (bytes[pos + 3] & 0xFF);
      }
    }

    // copy RTP Header Extension
    if (extension) {
      headerExtension = new byte[xtlen];
      // The extension follows the CSRC list; an MPEG header comes after it.
      System.arraycopy(bytes, RTP_HDR_SIZE + csrcCount * CSRC_SIZE, headerExtension, 0, xtlen);
    }

    payloadSize = length - frontSkip - backSkip;
    // Use buffer pool for payload
    byte[] pooledBuffer = BufferPool.getBuffer(payloadSize);

    // If pooled buffer is larger than needed, create exact-sized payload
    if (pooledBuffer.length > payloadSize) {
      // A pooled array is kept only when its length equals payloadSize exactly. Otherwise it goes
      // back to the pool. So getPayload().length is always the payload size, which
      // RTPPacketList.push relies on.
      payload = new byte[payloadSize];
      System.arraycopy(bytes, frontSkip, payload, 0, payloadSize);
      // Return the larger buffer to pool for reuse
      BufferPool.returnBuffer(pooledBuffer);
    } else {
      // Pooled buffer is exactly the right size
      payload = pooledBuffer;
      System.arraycopy(bytes, frontSkip, payload, 0, payloadSize);
    }

    packetSize = length;
  }

  /** Replaces the payload, returning the previous one to the pool. */
  public void setPayload(final byte[] payload) {
    // Return the current payload to pool if it exists
    if (this.payload != null) {
      // The old array may be handed out again, so no one else may still use it.
      BufferPool.returnBuffer(this.payload);
    }
    this.payload = payload;
  }

  /** Clean up resources and return buffers to pool. Call this when packet is no longer needed. */
  public void cleanup() {
    if (payload != null) {
      // After cleanup getPayload() is null. A repeated call does nothing more.
      BufferPool.returnBuffer(payload);
      payload = null;
    }
    // Clear references to help GC
    headerExtension = null;
    csrc = null;
  }

  /** Clear the static buffer pools. */
  public static void clearBufferPools() {
    BufferPool.clearPools();
  }

  /**
   * Calculate the RTP sequence number distance given two sequence numbers.
   *
   * @param firstPacketSequenceNumber The sequence number of the first packet
   * @param secondPacketSequenceNumber The sequence number of the second packet
   * @return The sequence number distance modulo 65536, or 65534 if the second sequence number is
   *     -99
   */
  public static int calcRTPDistance(
      final int firstPacketSequenceNumber, final int secondPacketSequenceNumber) {
    // -99 is a sentinel for 65534.
    if (secondPacketSequenceNumber == -99) {
      return 65534;
    } else {
      // Example: (65535, 2) gives 3; (10, 9) gives 65535.
      return (0x10000 + (secondPacketSequenceNumber - firstPacketSequenceNumber)) % 0x10000;
    }
  }

  public static final class RtpPacketException extends Exception {

    /**
     * Creates a {@link RtpPacketException}.
     *
     * @param message The message for the cause of the exception.
     */
    public RtpPacketException(String message) {
      super(message);
    }
  }
}
