package com.npaw.valeria.rtp;

import com.npaw.valeria.GenericRTPDataSource;
import com.npaw.valeria.ValeriaLog;
import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the main RTP stream from a connected unicast socket, an any-source multicast group, or
 * a delegated SSM source. It tracks sequence numbers and timestamps and reports packet counts
 * every second.
 */
public class GenericRTPMainSource {
    //fixed capacity of queue for the incoming packets (each descriptor is max 1500 bytes -> 30 MB max allocation)
    private static final int MAX_BUFFER_CAPACITY = 20000;
    //hostname or IP
    private String host;
    //port
    private int port;
    //array to store contiguous bytes for the incoming packets to continue parsing
    private byte[] inBuffer;
    //previous seq, setting INIT seq with an invalid value
    private int currentSeqNumber = -1;
    //previous timestamp
    private long currentTimestamp = -1L;
    //ssrc from current sender
    private long ssrcSender = -1L;
    //current DatagramSocket
    private DatagramSocket socket;

    /**
     * The same object as socket when a multicast group was joined, kept so close() can leave the
     * group. Null for unicast and SSM.
     */
    private MulticastSocket mcastSocket;
    
    //Datagram packet for receiving incoming packets
    private final DatagramPacket inPacket;
    //resolved IP address of the host
    private InetAddress address;
    //IP socket address of the host
    private InetSocketAddress socketAddress;
    //set true to stop loading in the loop
    private volatile boolean loadCanceled = false;
    //socket timeout for 1 packet in milliseconds
    private final int socketTimeoutMillis;
    //listener for this loader
    private final GenericRTPDataSource.GenericRTPSourceEventListener eventListener;
    
    // Packet statistics tracking
    private int packetsReceived = 0;
    /**
     * Wall-clock milliseconds of the last packet, 0 until the first one, passed into the timeout
     * error.
     */
    private long lastPacketTime = 0;
    
    // Real-time packet statistics
    private final AtomicInteger packetsReceivedThisSecond = new AtomicInteger();
    /**
     * Created by open and cancelled by close.
     */
    private Timer packetStatsTimer = null;
    private static final long STATS_UPDATE_INTERVAL_MS = 1000; // Update stats every second
    
    // SSM support
    private boolean isSSM = false;
    private InetAddress sourceAddress = null;
    private GenericRTPSSMSource ssmSource = null;

    /**
     * socketTimeOut is in milliseconds. 0 makes receive wait with no limit, so load() never raises
     * the timeout error.
     */
    public GenericRTPMainSource(int socketTimeOut, GenericRTPDataSource.GenericRTPSourceEventListener eventListener) {
        this.eventListener = eventListener;
        this.socketTimeoutMillis = socketTimeOut;
        this.inBuffer = new byte[GenericRTPDataSource.MAX_MTU];

        // Datagram packet for receiving incoming packets
        this.inPacket = new DatagramPacket(inBuffer, 0, GenericRTPDataSource.MAX_MTU);
    }


    //Open the socket
    public void open(String host, int port) throws GenericRTPMainSourceException {
        // This overload never uses SSM.
        open(host, port, false, null, null);
    }
    
    //Open the socket with SSM support
    public void open(String host, int port, boolean isSSM, InetAddress sourceAddress, InetAddress groupAddress) throws GenericRTPMainSourceException {
        this.host = host;
        this.port = port;
        this.isSSM = isSSM;
        this.sourceAddress = sourceAddress;

        try {
            this.address = InetAddress.getByName(host);
            this.socketAddress = new InetSocketAddress(address, port);

            if( address.isMulticastAddress() ) {
                // SSM is used only for a multicast host with isSSM true and a non-null
                // sourceAddress. Any other multicast host joins as any-source.
                if (isSSM && sourceAddress != null) {
                    // Use SSM source for Source-Specific Multicast
                    try {
                        ssmSource = new GenericRTPSSMSource(socketTimeoutMillis, eventListener);
                        // The SSM source keeps its own socket and timeout, so this class holds no
                        // socket and load() delegates to it.
                        ssmSource.open(host, port, sourceAddress, address);
                        
                        // For SSM, we don't need to maintain these references
                        this.socket = null;
                        this.mcastSocket = null;
                        
                    } catch (GenericRTPSSMSource.GenericRTPSSMSourceException e) {
                        ValeriaLog.e("SSM source creation failed: " + e.getMessage());
                        // Extract structured error from SSM source or create basic one
                        ValeriaError ssmError = e.getValeriaError() != null ? e.getValeriaError() : 
                            ValeriaErrorFactory.createMulticastJoinFailed(host, port, e);
                        throw new GenericRTPMainSourceException(ssmError);
                    }
                } else {
                    // Regular ASM multicast
                    try {
                        // Binding to the group address and port receives that group's datagrams.
                        // The null interface lets the system pick one.
                        this.mcastSocket = new MulticastSocket(socketAddress);
                        ValeriaLog.i("Joining regular multicast group: " + address.getHostAddress() + ":" + port);
                        mcastSocket.joinGroup(socketAddress, null);
                        ValeriaLog.i("Regular multicast join successful");
                        this.socket = mcastSocket;
                    } catch( IOException e) {
                        ValeriaLog.d("GenericRTPMainSource multicast join failed: " + e);
                        if (mcastSocket != null) mcastSocket.close();
                        ValeriaError joinError = ValeriaErrorFactory.createMulticastJoinFailed(host, port, e);
                        eventListener.onRTPSourceError(joinError);
                        throw new GenericRTPMainSourceException(joinError);
                    }
                }
            } else {
                //Unicast socket
                this.socket =  new DatagramSocket();
                // Connecting limits receives to datagrams from host:port. The local port is
                // ephemeral.
                this.socket.connect(socketAddress);
            }

        } catch (GenericRTPMainSourceException e) {
            // Already reported to the listener with its own error
            throw e;
        } catch (IOException e) {
            // Check if it's a network unreachable error
            if (e.getMessage() != null && e.getMessage().contains("Network is unreachable")) {
                 // Recognized only by the exception message text, which depends on the platform's
                 // wording. Anything else becomes a main-source socket error.
                 ValeriaLog.d("GenericRTPMainSource network unreachable: " + e);
                 ValeriaError networkError = ValeriaErrorFactory.createNetworkUnreachable(host, port, e);
                 eventListener.onRTPSourceError(networkError);
                 throw new GenericRTPMainSourceException(networkError);
            } else {
                 // any other socket error
                 ValeriaLog.d("GenericRTPMainSource socket error: " + e);
                 ValeriaError socketError = ValeriaErrorFactory.createMainSourceSocketError(host, port, e);
                 eventListener.onRTPSourceError(socketError);
                 throw new GenericRTPMainSourceException(socketError);
            }
        }

        // Applies only to unicast and any-source sockets. The stats timer starts only after a
        // successful open, and a repeated open never starts a second one.
        try {
            // Only set socket timeout if socket is available (not for SSM)
            if (socket != null) {
                // Set receive timeout in case RTP comes from unicast
                this.socket.setSoTimeout(socketTimeoutMillis);
            }
        } catch (SocketException e) {
            ValeriaLog.d("GenericRTPMainSource socket timeout setting failed: " + e);
            ValeriaError socketError = ValeriaErrorFactory.createMainSourceSocketError(host, port, e);
            eventListener.onRTPSourceError(socketError);
            throw new GenericRTPMainSourceException(socketError);
        }
        
        // Initialize packet statistics timer
        startPacketStatsTimer();
    }

    public long getSSRCSender() {
        return this.ssrcSender;   
    }

    public int getMaxBufferCapacity() {
        return MAX_BUFFER_CAPACITY;
    }


    //each source will process the packet to check sequence number or handle the first packets
    protected boolean processRtpPacket(RTPPacket packet) {
        // RTP sequence numbers are 16-bit, so distance is taken modulo 65536. With current 65535
        // and received 1: (1 - 65535 + 65536) % 65536 = 2, one packet lost. A duplicate gives 0
        // and no loss event.
        int rtpDistance = 1; //forward main packet
        // -1 means no packet seen yet, so the first packet gets distance 1.
        if(currentSeqNumber != -1) {
            //look sequence distance
            rtpDistance = ((packet.getSequenceNumber() - currentSeqNumber) + 65536) % 65536;
        }
        //first main rtp packet, set ssrc
        if (ssrcSender == -1) this.ssrcSender = packet.getSsrc();
        //debug timestamp rolls over to ZERO
        if(currentTimestamp >= packet.getTimestamp()) {
            ValeriaLog.d("TIMESTAMP ROLLOVER " + currentTimestamp + ", " + packet.getTimestamp());
        }
        // Only the first packet sets ssrcSender, so a later sender change is not tracked. A
        // non-increasing timestamp, equal ones included, is only logged and never dropped.
        this.currentTimestamp = packet.getTimestamp();

        // Update packet statistics
        packetsReceived++;
        lastPacketTime = System.currentTimeMillis();
        packetsReceivedThisSecond.incrementAndGet();
        // A packet older than the last one (distance of half the range or more) arrived late: its
        // loss was already reported when the packets after it came, so it is neither reported nor
        // handed on, and the tracked sequence does not go back.
        if (rtpDistance >= 0x8000) return false;
        if(rtpDistance > 1 ) {
            ValeriaLog.d(String.format("GenericRTPMainSource.processRtpPacket detected sequenceNumber jump. CurrentSeqNumber: %d ReceivedSeqNumber: %d. PacketsLost: %d", this.currentSeqNumber, packet.getSequenceNumber(), rtpDistance-1));
            
            // Report packet loss event
            eventListener.onRTPPacketLoss(this.currentSeqNumber, rtpDistance - 1);
        }


        // Updated after the loss report so the event carries the previous number.
        this.currentSeqNumber = packet.getSequenceNumber();

        //every packet in sequence goes to the listener
        return true;

    }
    //new packet received from main loop, parse it and forward it to the listener
    private void handlePacket(byte[] data, int length) throws RTPPacket.RtpPacketException {

        // Parse errors propagate to load(), which drops the packet and keeps receiving.
        RTPPacket packet = new RTPPacket();
        packet.fromBytes(data, length);
        boolean sendPacket = processRtpPacket(packet);
        if(sendPacket)
            eventListener.onRTPPacketReceived(packet);
    }

    /**
     * Takes effect at the next loop check. A receive already waiting is not interrupted and can
     * still end in the timeout error.
     */
    public final void cancelLoad() {
        loadCanceled = true;
        
        // Cancel SSM source if it exists
        if (ssmSource != null) {
            ssmSource.cancelLoad();
        }
    }

    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    /**
     * With SSM this delegates entirely; otherwise it loops until cancelled. One receive timeout
     * reports the error and throws, with no retry. Other IOExceptions propagate unreported.
     */
    public final void load() throws IOException {
        //SSM using separate source and listener
        if (ssmSource != null) {
            try {
                ssmSource.load();
            } catch (GenericRTPSSMSource.GenericRTPSSMSourceException e) {
                // Extract structured error from SSM source or create basic one
                ValeriaError ssmError = e.getValeriaError() != null ? e.getValeriaError() : 
                    ValeriaErrorFactory.createMainSourceSocketError(host, port, e);
                throw new GenericRTPMainSourceException(ssmError);
            }
        } else {
            //regular RTP, receives directly from socket
            while( ! loadCanceled) {
                try {
                    if (loadCanceled) break;
                    // inPacket and its buffer are reused, so each datagram is handled before the
                    // next receive.
                    socket.receive(inPacket);  // throws SocketTimeoutException or IOException
                    handlePacket(inPacket.getData(), inPacket.getLength());

                } catch(SocketTimeoutException se) {
                    ValeriaLog.d("<<<<<<<<<<<<<<< TIMEOUT EXCEPTION");
                    // Report MainSource Timeout error       
                    ValeriaError timeoutError = ValeriaErrorFactory.createMainSourceTimeout(
                        socketTimeoutMillis, host, port, packetsReceived, lastPacketTime
                    );
                    
                    eventListener.onRTPSourceError(timeoutError);
                    throw new GenericRTPMainSourceException(timeoutError);
                } catch (RTPPacket.RtpPacketException se) {
                    //exception parsing, packet is rejected
                }
            }
        }
    }

    /**
     * Order matters: stop the timer, close SSM, leave the group while the socket is still open,
     * then close it. A leave failure only warns and cleanup continues.
     */
    public void close() {
        loadCanceled = true;
        
        // Stop packet statistics timer
        stopPacketStatsTimer();
        
        try {
            if (ssmSource != null) {
                ssmSource.close();
                ssmSource = null;
            }

            if (socket != null) {
                // Only leave multicast group if it was joined successfully
                if (mcastSocket != null && address != null && 
                    address.isMulticastAddress()) {
                    try {
                        ValeriaLog.d("GenericRTPMainSource leaving regular multicast group: " + address.getHostAddress());
                        mcastSocket.leaveGroup(socketAddress, null);
                        ValeriaLog.d("Regular multicast leave successful");
                    } catch (IOException e) {
                        ValeriaLog.w("GenericRTPMainSource failed to leave multicast group: " + e.getMessage());
                        // Create structured warning for multicast leave failure
                        ValeriaError leaveWarning = ValeriaErrorFactory.createMulticastLeaveWarning(
                            address.getHostAddress(), port, e
                        );
                        
                        // Report warning through event listener if available
                        if (eventListener != null) {
                            eventListener.onRTPSourceWarning(leaveWarning);
                        }
                        // Don't throw exception as this shouldn't prevent cleanup
                    }
                }
                // Closing also makes a receive blocked in load() throw, ending it with that
                // exception.
                socket.close();
                socket = null;
                mcastSocket = null;
            }
        } catch (Exception e) {
            ValeriaLog.w("GenericRTPMainSource close error: " + e.getMessage());
        }
        this.address = null;
        this.socketAddress = null;

    }
    
    public InetAddress getAddress() {
        return this.address;
    }
    
    public int getPort() {
        return this.port;
    }
    
    /**
     * Get the number of packets received so far
     * @return Total packet count
     */
    public int getPacketsReceived() {
        return packetsReceived;
    }
    
    /**
     * Reset the packet counter (useful for new sessions)
     */
    public void resetPacketsReceived() {
        // Sequence and timestamp tracking are left untouched.
        packetsReceived = 0;
        packetsReceivedThisSecond.set(0);
    }
    
    /**
     * Get the number of packets received in the current second
     * @return Packets received this second
     */
    public int getPacketsReceivedThisSecond() {
        return packetsReceivedThisSecond.get();
    }
    
    /**
     * Reset the per-second packet counter
     */
    public void resetPacketsReceivedThisSecond() {
        packetsReceivedThisSecond.set(0);
    }
    
    /**
     * Start the packet statistics timer
     */
    private void startPacketStatsTimer() {
        if (packetStatsTimer != null) {
            return; // Already started
        }
        
        packetStatsTimer = new Timer("MainSourcePacketStatsTimer", true);
        // A daemon thread, so the timer never keeps the JVM alive. The first report comes after
        // one second, then one per second at a fixed rate.
        packetStatsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reportPacketStatistics();
            }
        }, STATS_UPDATE_INTERVAL_MS, STATS_UPDATE_INTERVAL_MS);
        
        ValeriaLog.i("[MainSource] Started packet statistics timer");
    }
    
    /**
     * Stop the packet statistics timer
     */
    private void stopPacketStatsTimer() {
        if (packetStatsTimer != null) {
            packetStatsTimer.cancel();
            packetStatsTimer = null;
            ValeriaLog.i("[MainSource] Stopped packet statistics timer");
        }
    }
    
    /**
     * Report current packet statistics via event listener
     */
    private void reportPacketStatistics() {
        // Runs on the timer thread. An exception escaping a TimerTask kills java.util.Timer's
        // thread and stops all later reports, so everything is caught here.
        try {
            // Read and reset in one step, so each report covers roughly one interval and no packet
            // counted meanwhile is lost.
            int packetsThisSecond = this.packetsReceivedThisSecond.getAndSet(0);
            // Under SSM the SSM source counts the packets.
            GenericRTPSSMSource ssm = this.ssmSource;
            if (ssm != null) packetsThisSecond = ssm.takePacketsReceivedThisSecond();
            
            if (eventListener != null) {
                eventListener.onRTPStats(packetsThisSecond);
            }
        } catch (Exception e) {
            ValeriaLog.w("[MainSource] Error reporting packet statistics: " + e.getMessage());
        }
    }
    
    /**
     * Extends IOException so it passes through the open and load signatures, carrying the
     * structured error when there is one.
     */
    public static final class GenericRTPMainSourceException extends IOException {

        private final ValeriaError valeriaError;

        /**
         * Wraps a plain IOException with no structured error, so hasValeriaError is false.
         */
        public GenericRTPMainSourceException(IOException cause) {
          super(cause);
          this.valeriaError = null;
        }
        
        public GenericRTPMainSourceException(ValeriaError valeriaError) {
          super(valeriaError.getMessage());
          this.valeriaError = valeriaError;
          // super(String) leaves the cause unset, so initCause succeeds here. It would throw if a
          // cause were already set.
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
          // The structured error's detailed message wins over the constructor message.
          if (valeriaError != null) {
            return valeriaError.getDetailedMessage();
          }
          return super.getMessage();
        }
      }
}
