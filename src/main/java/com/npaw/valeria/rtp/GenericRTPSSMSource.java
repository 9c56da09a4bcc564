package com.npaw.valeria.rtp;

import com.npaw.valeria.GenericRTPDataSource;
import com.npaw.valeria.ValeriaLog;
import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives RTP over one source-specific multicast group. open() picks an IPv4 interface, binds and
 * joins. load() polls until it is canceled, times out or is interrupted. close() drops the
 * membership and closes the channel. Each accepted datagram is parsed and passed to the listener.
 */
public class GenericRTPSSMSource {

  private String host;
  private int port;

  // RTP protocol control
  private int currentSeqNumber = -1; // last sequence number received
  /**
   * -1 means no packet seen yet. Parsed timestamps are unsigned 32-bit values held in a long, so
   * they are never negative.
   */
  private long currentTimestamp = -1;
  /**
   * Stays -1 until the first packet is processed. A parsed SSRC is never -1, so -1 can only mean
   * unset.
   */
  private long ssrcSender = -1; // SSRC stream identifier

  // Buffer and channel management
  private ByteBuffer inBuffer;
  private DatagramChannel channel;
  private MembershipKey membershipKey;
  private InetAddress groupAddress;
  private InetAddress sourceAddress;

  // Cancellation control
  private volatile boolean loadCanceled = false;

  // Configuration
  private final int socketTimeoutMillis;
  private final GenericRTPDataSource.GenericRTPSourceEventListener eventListener;

  // Statistics tracking
  private int packetsReceived = 0;
  private long lastPacketTime = 0;
  private final AtomicInteger packetsReceivedThisSecond = new AtomicInteger();

  private static final int MAX_BUFFER_CAPACITY = 20000;

  public GenericRTPSSMSource(int socketTimeoutMillis,
      GenericRTPDataSource.GenericRTPSourceEventListener eventListener) {
    this.eventListener = eventListener;
    this.socketTimeoutMillis = socketTimeoutMillis;
    // DatagramChannel.receive silently discards the part of a datagram that does not fit the
    // buffer's remaining space. Datagrams over 1500 bytes therefore reach the parser truncated.
    this.inBuffer = ByteBuffer.allocate(GenericRTPDataSource.MAX_MTU);
  }

  /**
   * Requires non-null sourceAddress and groupAddress; both are dereferenced for logging and for
   * the join. Any IOException is reported to the listener and then thrown as
   * GenericRTPSSMSourceException. Call close() after a failed open to release the channel.
   */
  public void open(String host, int port, InetAddress sourceAddress, InetAddress groupAddress)
      throws GenericRTPSSMSourceException {

    this.host = host;
    this.port = port;
    this.sourceAddress = sourceAddress;
    this.groupAddress = groupAddress;

    try {
      // Open datagram channel
      channel = DatagramChannel.open(StandardProtocolFamily.INET);
      // Must be set before bind so that other sockets can use the same port.
      channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
      channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 1);

      NetworkInterface networkInterface = null;

      // Log all available network interfaces for debugging
      ValeriaLog.d("Available network interfaces:");
      // A SocketException from the interface enumeration is an IOException, so it ends open()
      // through the outer handler.
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (ni.isUp()) {
          StringBuilder addrs = new StringBuilder();
          for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
            if (addr instanceof Inet4Address) {
              if (addrs.length() > 0) addrs.append(", ");
              addrs.append(addr.getHostAddress());
            }
          }
          ValeriaLog.d(
              "  "
                  + ni.getName()
                  + " - "
                  + ni.getDisplayName()
                  + " [up="
                  + ni.isUp()
                  + ", loopback="
                  + ni.isLoopback()
                  + ", multicast="
                  + ni.supportsMulticast()
                  + ", virtual="
                  + ni.isVirtual()
                  + ", addresses="
                  + addrs
                  + "]");
        }
      }

      // Try to get preferred network interfaces in order of preference (wlan first for SSM)
      String[] preferredInterfaces = {"wlan0", "eth0", "rmnet0", "rmnet_data0"};

      // The first name in the array that is up, multicast-capable, not loopback and has a
      // non-loopback IPv4 address wins. Array order is the preference order.
      for (String ifName : preferredInterfaces) {
        // Any failure looking up one name is swallowed, so the next name is still tried.
        try {
          NetworkInterface ni = NetworkInterface.getByName(ifName);
          if (ni != null && ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
            // Check if this interface has an IPv4 address
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
              if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                networkInterface = ni;
                ValeriaLog.i(
                    "Selected preferred network interface for SSM: "
                        + ni.getName()
                        + " ("
                        + ni.getDisplayName()
                        + ") with IP: "
                        + addr.getHostAddress());
                break;
              }
            }
            // The inner break only leaves the address loop; this one stops the name loop.
            if (networkInterface != null) break;
          }
        } catch (Exception e) {
        }
      }

      // If no preferred interface found, look for any suitable interface
      if (networkInterface == null) {
        // Fallback scan in enumeration order. Unlike the preferred list, it also skips virtual
        // interfaces.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          if (ni.supportsMulticast() && ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
            // Check if this interface has an IPv4 address
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
              if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                networkInterface = ni;
                ValeriaLog.i(
                    "Selected network interface for SSM: "
                        + ni.getName()
                        + " ("
                        + ni.getDisplayName()
                        + ") with IP: "
                        + addr.getHostAddress());
                break;
              }
            }
            if (networkInterface != null) break;
          }
        }
      }

      if (networkInterface == null) {
        ValeriaLog.e("No suitable network interface found for multicast!");
        ValeriaLog.e(
            "This usually means no non-loopback interface with IPv4 address is available");

        throw new IOException("No suitable network interface found for multicast");
      }

      // Get the primary IPv4 address of the selected interface for binding
      InetAddress interfaceAddress = null;
      // Read again for binding; the bind fallback below also copes with a null result.
      for (InetAddress addr : Collections.list(networkInterface.getInetAddresses())) {
        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
          interfaceAddress = addr;
          break;
        }
      }

      // Try binding to the multicast group address first, then to interface address, then to
      // wildcard
      try {
        // The bind order is group address, then the interface's IPv4 address, then the wildcard. A
        // failed bind leaves the channel unbound, so the next attempt can proceed. Only a failure
        // of the wildcard bind ends open().
        channel.bind(new InetSocketAddress(groupAddress, port));
        ValeriaLog.i(
            "Bound to multicast group address: " + groupAddress.getHostAddress() + ":" + port);
      } catch (Exception e) {
        ValeriaLog.d("Cannot bind to multicast address, trying interface address: " + e.getMessage());
        try {
          if (interfaceAddress == null) {
            throw new IOException("No IPv4 address found on interface");
          }
          channel.bind(new InetSocketAddress(interfaceAddress, port));
          ValeriaLog.i("Bound to interface address: " + interfaceAddress.getHostAddress() + ":" + port);
        } catch (Exception e2) {
          ValeriaLog.d("Cannot bind to interface address, using wildcard: " + e2.getMessage());
          // Accepts any datagram sent to the port; load() filters senders by sourceAddress.
          channel.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
          ValeriaLog.w("Bound to wildcard address 0.0.0.0:" + port + " (least restrictive)");
          ValeriaLog.w("Note: This will receive all UDP traffic to port " + port);
        }
      }

      // Join the multicast group for the specific source (SSM)
      ValeriaLog.i(
          "Joining SSM group - Source: "
              + sourceAddress.getHostAddress()
              + ", Group: "
              + groupAddress.getHostAddress()
              + ", Port: "
              + port
              + ", Interface: "
              + networkInterface.getName()
              + " ("
              + networkInterface.getDisplayName()
              + ")");

      try {
        // The source-specific join limits delivery to datagrams from sourceAddress on the chosen
        // interface.
        membershipKey = channel.join(groupAddress, networkInterface, sourceAddress);
        ValeriaLog.i("SSM join successful - membership key: " + membershipKey);

        // Additional debugging after joining
        ValeriaLog.d("Channel info after join:");
        ValeriaLog.d("  Local address: " + channel.getLocalAddress());
        ValeriaLog.d("  Is connected: " + channel.isConnected());
        ValeriaLog.d("  Is open: " + channel.isOpen());
        ValeriaLog.d("  Blocking mode: " + channel.isBlocking());
      } catch (IOException e) {
        ValeriaLog.e("SSM join failed: " + e.getMessage());
        ValeriaLog.e("Make sure:");
        ValeriaLog.e("  1. The network interface supports multicast");
        ValeriaLog.e("  2. The multicast group address is valid: " + groupAddress.getHostAddress());
        ValeriaLog.e("  3. The source address is reachable: " + sourceAddress.getHostAddress());
        throw e;
      }

      // The timeout is enforced by polling in load()
      ValeriaLog.d("SSM timeout configured: " + socketTimeoutMillis + " ms");

    } catch (IOException e) {
      ValeriaLog.e("GenericRTPSSMSource open failed: " + e.getMessage());
      // Every IOException above, including interface lookup and bind failures, is reported as a
      // multicast join failure.
      ValeriaError ssmError = ValeriaErrorFactory.createMulticastJoinFailed(host, port, e);
      eventListener.onRTPSourceError(ssmError);
      throw new GenericRTPSSMSourceException(ssmError);
    }
  }

  public long getSSRCSender() {
    return ssrcSender;
  }

  public int getMaxBufferCapacity() {
    return MAX_BUFFER_CAPACITY;
  }

  /**
   * Updates loss, SSRC and timestamp state from one packet. The fields are unsynchronized and are
   * driven only from load(), but for the per-second count, which the main source's timer takes.
   * Returns false, keeping the packet from the listener, for a packet that arrived late.
   */
  protected boolean processRtpPacket(RTPPacket packet) {
    // Detect packet loss via sequence number gaps
    int rtpDistance = 1;
    // The first packet counts as distance 1, so it never reports loss. The distance wraps at 16
    // bits. Last 65535, next 2: (65536 + 2 - 65535) % 65536 = 3, so 2 are lost. A duplicate gives
    // 0. An older packet (last 10, next 9) gives 65535: half the range or more means it came late.
    if (currentSeqNumber != -1) {
      // calculate number of lost packets
      rtpDistance = (0x10000 + (packet.getSequenceNumber() - currentSeqNumber)) % 0x10000;
    }

    // Remember the SSRC of the first packet received
    if (ssrcSender == -1) {
      // Latched from the first packet only; packets carrying another SSRC are not rejected.
      ssrcSender = packet.getSsrc();
    }

    // Detect timestamp rollover
    if (currentTimestamp >= packet.getTimestamp()) {
      // Also fires on equal timestamps and on reordering. It only logs; the stored value is still
      // replaced below.
      ValeriaLog.d("TIMESTAMP ROLLOVER " + currentTimestamp + ", " + packet.getTimestamp());
    }
    currentTimestamp = packet.getTimestamp();

    // Update statistics
    packetsReceived++;
    lastPacketTime = System.currentTimeMillis();
    packetsReceivedThisSecond.incrementAndGet();

    // A late packet's loss was already reported when the packets after it came, so it is neither
    // reported nor handed on, and the tracked sequence does not go back.
    if (rtpDistance >= 0x8000) {
      return false;
    }

    // Report packet loss if detected
    if (rtpDistance > 1) {
      ValeriaLog.d(
          String.format(
              "GenericRTPSSMSource.processRtpPacket detected sequenceNumber jump. "
                  + "CurrentSeqNumber: %d ReceivedSeqNumber: %d. PacketsLost: %d",
              currentSeqNumber, packet.getSequenceNumber(), rtpDistance - 1));
      // Passes the sequence number before the gap and the missing count, e.g. (65535, 2) for the
      // case above.
      eventListener.onRTPPacketLoss(currentSeqNumber, rtpDistance - 1);
    }

    // Update sequence number for next packet
    currentSeqNumber = packet.getSequenceNumber();

    return true;
  }

  private void handlePacket(ByteBuffer buffer) throws RTPPacket.RtpPacketException {
    // Copies position..limit into a new array, because inBuffer is overwritten by the next
    // receive. Parse errors reach load(), which drops the packet.
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);

    RTPPacket rtpPacket = new RTPPacket();
    rtpPacket.fromBytes(data, data.length);

    if (processRtpPacket(rtpPacket)) {
      eventListener.onRTPPacketReceived(rtpPacket);
    }
  }

  /** Returns the packets received since the last call and restarts that count. */
  public int takePacketsReceivedThisSecond() {
    return packetsReceivedThisSecond.getAndSet(0);
  }

  /** Cancels the current load operation. */
  public final void cancelLoad() {
    loadCanceled = true;
  }

  /** Returns true if the load operation has been canceled. */
  public boolean isLoadCanceled() {
    return loadCanceled;
  }

  /**
   * Requires a successful open(). Non-blocking mode lets the loop check cancellation and the
   * timeout about every 10 ms. It ends on cancelLoad()/close(), on interruption (normal return),
   * on timeout (listener notified, then throws), or on any IOException from receive, such as after
   * the channel is closed.
   */
  public final void load() throws IOException {
    channel.configureBlocking(false); // Non-blocking mode for SSM

    // Track last successful packet reception for timeout detection
    long lastReceiveTime = System.currentTimeMillis();

    while (!loadCanceled) {
      try {
        if (!loadCanceled) {
          // Clear buffer before receiving new packet
          inBuffer.clear();

          // Try to receive packet
          SocketAddress sender = channel.receive(inBuffer);
          // Null means no datagram was queued.
          if (sender != null) {
            // Validate sender (SSM source filtering)
            InetSocketAddress senderAddr = (InetSocketAddress) sender;
            InetAddress senderInetAddr = senderAddr.getAddress();

            // Check if sender matches expected source (if sourceAddress is specified)
            if (sourceAddress != null && !sourceAddress.equals(senderInetAddr)) {
              ValeriaLog.v(
                  "Ignoring packet from unexpected source: "
                      + senderInetAddr.getHostAddress()
                      + " (expected: "
                      + sourceAddress.getHostAddress()
                      + ")");
              // Foreign packets do not reset the timer, so foreign traffic alone still ends in a
              // timeout.
              continue;
            }

            // Reset timeout timer on successful packet reception
            lastReceiveTime = System.currentTimeMillis();

            // Process received packet
            inBuffer.flip();
            // After flip, the limit equals the received length, so only datagram bytes are parsed.
            handlePacket(inBuffer);
          } else {
            // No data available - check timeout
            long currentTime = System.currentTimeMillis();
            // Measured from the last accepted packet, or from the start of load(). With
            // socketTimeoutMillis <= 0, the first empty poll times out.
            long timeSinceLastReceive = currentTime - lastReceiveTime;

            // Check if we should timeout
            if (timeSinceLastReceive >= socketTimeoutMillis) {
              ValeriaLog.d("<<<<<<<<<<<<<<< SSM TIMEOUT EXCEPTION");
              ValeriaError timeoutError =
                  ValeriaErrorFactory.createMainSourceTimeout(
                      socketTimeoutMillis, host, port, packetsReceived, lastPacketTime);
              eventListener.onRTPSourceError(timeoutError);
              // Only RtpPacketException is caught inside the loop, so this ends load().
              throw new GenericRTPSSMSourceException(timeoutError);
            }

            // No data available, sleep briefly and continue
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              // Restores the interrupt flag and returns without reporting an error.
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
      } catch (RTPPacket.RtpPacketException e) {
        // Invalid packet format - skip it and continue
        continue;
      }
    }
  }

  public void close() {
    ValeriaLog.i("GenericRTPSSMSource.close()");
    // Set first so that a running load() stops at its next check.
    loadCanceled = true;

    try {
      // Leave multicast group (drop membership)
      if (membershipKey != null) {
        ValeriaLog.d(
            "GenericRTPSSMSource leaving SSM group - Source: "
                + sourceAddress.getHostAddress()
                + ", Group: "
                + groupAddress.getHostAddress());
        // Membership is dropped before the channel closes. Any error is only logged.
        membershipKey.drop();
        membershipKey = null;
        ValeriaLog.d("SSM leave successful");
      }

      // Close channel
      if (channel != null) {
        channel.close();
        channel = null;
      }
    } catch (Exception e) {
      ValeriaLog.w("GenericRTPSSMSource close error: " + e.getMessage());
    }
  }

  /**
   * Returns the multicast group address used by this source.
   *
   * @return The group address, or null if not set.
   */
  public InetAddress getGroupAddress() {
    return groupAddress;
  }

  /**
   * Returns the source-specific address used by this source.
   *
   * @return The source address, or null if not set.
   */
  public InetAddress getSourceAddress() {
    return sourceAddress;
  }

  /**
   * Returns the port used by this source.
   *
   * @return The port number.
   */
  public int getPort() {
    return port;
  }

  /** Exception thrown when an error occurs in the SSM source. */
  public static final class GenericRTPSSMSourceException extends IOException {

    private final ValeriaError valeriaError;

    /**
     * No ValeriaError; getMessage() falls back to the text built from the cause.
     */
    public GenericRTPSSMSourceException(IOException cause) {
      super(cause);
      this.valeriaError = null;
    }

    public GenericRTPSSMSourceException(ValeriaError valeriaError) {
      super(valeriaError.getMessage());
      this.valeriaError = valeriaError;
      // super(String) leaves the cause unset, so initCause can run once here and chain to the
      // original exception.
      if (valeriaError.getCause() != null) {
        initCause(valeriaError.getCause());
      }
    }

    public ValeriaError getValeriaError() {
      return valeriaError;
    }

    public boolean hasValeriaError() {
      return valeriaError != null;
    }

    @Override
    public String getMessage() {
      if (valeriaError != null) {
        return valeriaError.getDetailedMessage();
      }
      return super.getMessage();
    }
  }
}
