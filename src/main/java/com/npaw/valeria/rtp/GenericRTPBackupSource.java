package com.npaw.valeria.rtp;

import android.util.SparseArray;

import com.npaw.valeria.GenericRTPDataSource;
import com.npaw.valeria.ValeriaLog;
import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorFactory;
import com.npaw.valeria.rtcp.RTCPParser;
import com.npaw.valeria.rtcp.RTCPUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Asks backup servers to retransmit lost RTP packets and feeds the recovered ones back through the
 * listener. Pending losses are keyed by the last sequence number received before the gap. Sequence
 * numbers wrap at 65536 throughout.
 */
public class GenericRTPBackupSource {
    /**
     * Servers used to recover the losses
     */
    private ArrayList<GenericRTPBackupServer> servers = new ArrayList<>();

    /**
     * Number of retries
     */
    private int retries = 3;

    /**
     * Timeout used to retry to recover a loss
     */
    private int retryTimeout = 20;

    /**
     * Server ban timeout
     */
    private int serverBanTimeout = 30000;

    /**
     * Maximum discontinuity accepted to auto-recover from. If more packets are lost in a row, an error is created.
     */
    private int maxDiscontinuity = 20;

    /**
     * Maximum percentage of losses per second accepted before counting a threshold violation
     */
    private double maxTotalLosses = 5;

    /**
     * Number of consecutive seconds over the loss threshold before creating an error
     */
    private double maxTotalLossesPeriod = 10;

    /**
     * Protocol to be used on RTCP messages
     */
    private int useRTCPStandard = 0;

    /**
     * Sender synchronisation source,
     */
    private long ssrcSender = -1L;

    /**
     * Main source IP
     */
    private final InetAddress mainSourceIP;

    /**
     * Main source port
     */
    private final int mainSourcePort;

    /**
     * Tracks whether the load is canceled.
     */
    private volatile boolean loadCanceled = false;
    /**
     * Constant used to calculate the bitmasks of the reports
     */
    protected static final int BITMASK_LENGTH = 16;
    /**
     * Event listener
     */
    private final GenericRTPDataSource.GenericRTPBackupSourceEventListener eventListener;
    /**
     * CNAME of this source
     */
    private final String cname;
    /**
     * SSRC of this source
     */
    private final long ssrc;
    /**
     * History of 4096 packets to recover
     */
    private static final int BUFFER_LOSSES = 4096;

        /**
         * Current sequence number of the main source (used to check expirations)
         */
        private int mainSequenceNumber;

        /**
         * Latest positions, hashing sequence number, saving packets to wait for
         */
        private final SparseArray<GenericRTPBackupLoss> losses;
    
    /**
     * Statistics tracking
     */
    private int totalPacketsProcessed = 0;
    private int totalLostPackets = 0;
    private int totalRecoveredPackets = 0;
    private final List<String> failedServers = new ArrayList<>();
    
    /**
     * Packet loss threshold monitoring
     */
    private int packetsLostLastSecond = 0;
    private int consecutiveThresholdViolations = 0;
    private boolean lossThresholdMonitoringEnabled = false;


    public GenericRTPBackupSource(InetAddress host, int port, GenericRTPDataSource.GenericRTPBackupSourceEventListener listener) {
        this.eventListener = listener;
        this.mainSourceIP = host;
        this.mainSourcePort = port;
        this.cname = RTCPUtils.CNAME();
        this.ssrc = RTCPUtils.SSRC();
        this.losses = new SparseArray<>(BUFFER_LOSSES);
    }

    /**
     * Find a loss by the sequence number of a packet
     * @param sequenceNumber Sequence number of the packet to find
     * @return null in case nothing is found the corresponding loss
     */
    private synchronized GenericRTPBackupLoss findLossBySequenceNumber(int sequenceNumber) {
        // Linear scan; the first loss that still has the sequence pending wins.
        for(int i = 0; i < losses.size(); i++) {
            int key = losses.keyAt(i);
            GenericRTPBackupLoss loss = losses.get(key);

            if (loss.hasPacketPending(sequenceNumber)) {
                return loss;
            }
        }

        return null;
    }

    /**
     * Process a valid RTP packet
     * @param packet Packet to be processed against
     * @return True, if it is recovered
     */
    protected synchronized boolean processRtpPacket(RTPPacket packet) {
        GenericRTPBackupLoss loss = findLossBySequenceNumber(packet.getSequenceNumber());
        if (loss != null) {
            loss.removePacketPending(packet.getSequenceNumber());
            
            totalRecoveredPackets++;
            ValeriaLog.d("[ValeriaRecovery] Recover OK: " + packet.getSequenceNumber() + ". Try: " + loss.retried + ". Time: " + (System.currentTimeMillis() - loss.detectedAt));

            if (loss.numOfPacketsPending() == 0){
                // indexOfValue matches by reference, which finds this exact loss object.
                losses.removeAt(losses.indexOfValue(loss));
            }

            return true;
        } else {
            ValeriaLog.w("[ValeriaRecovery] Recover failed, packet arrived late: " + packet.getSequenceNumber());
        }

        return false;
    }

    /**
     * Checks if a sequence is pending to recover
     * @param sequenceNumber Sequence number to check in existing pending losses
     * @return True if it is pending
     */
    public boolean isSeqNumberPending(int sequenceNumber) {
        // Locking comes from findLossBySequenceNumber, which is synchronized.
        GenericRTPBackupLoss loss = findLossBySequenceNumber(sequenceNumber);
        return loss != null;
    }

    /**
     * Expires, retries or gives up the pending losses
     * @param mainSequenceNumber Current sequence number of the main source
     */
    public synchronized void tick(int mainSequenceNumber) {
        this.mainSequenceNumber = mainSequenceNumber;

        for (int i = 0; i < losses.size(); i++) {
            int key = losses.keyAt(i);
            GenericRTPBackupLoss loss = losses.get(key);

            // Compares against the main source's current sequence, across the wrap. Pending packets
            // at or before it count as too late to be useful.
            if (loss.expirePackets(mainSequenceNumber)) {
                ValeriaLog.w(String.format("[ValeriaRecovery] LOSSES EXPIRED, NOT RECOVERED IN TIME (SEQ: %d)", mainSequenceNumber));
            }

            if (loss.numOfPacketsPending() == 0) {
                ValeriaLog.d("[ValeriaRecovery] EXPIRED LOSS SUCCESS: " + key);
                losses.removeAt(losses.indexOfValue(loss));
                // removeAt shifts later entries down, so the index steps back to avoid skipping
                // the next loss.
                i--;
                continue;
            }

            // Retry n is sent once more than n*retryTimeout ms have passed since detection. The
            // first request, sent at detection, is not counted in retried. With the defaults of 20
            // ms and 3 retries, retries go out after 20, 40 and 60 ms.
            if (loss.retried < retries && System.currentTimeMillis() - loss.detectedAt > ((long) (loss.retried + 1) * retryTimeout)) {
                loss.retried++;

                for (int seqPending: loss.pendingToRecover) {
                    ValeriaLog.d(String.format("[ValeriaRecovery] Sending Recovery Retry (retry: %d) of packet %d: ", loss.retried, seqPending));

                    // The request method takes the last received sequence, not the missing one, so
                    // this passes one less with wraparound. For example, pending 0 is sent as
                    // 65535, which the request turns back into 0.
                    sendRetransmissionPacketRequest((65536 + (seqPending - 1)) % 65536, 1);
                }
            } else if (loss.retried >= retries && System.currentTimeMillis() - loss.detectedAt > ((long) (loss.retried + 2) * retryTimeout)) {
                ValeriaLog.w(String.format("[ValeriaRecovery] Not recovered in time: %s", loss.pendingToRecover.stream().map(String::valueOf).collect(Collectors.joining(","))));

                int unrecoveredCount = loss.numOfPacketsPending();
                // Guarded so that no counted packets yields 0% instead of dividing by zero.
                double lossPercentage = totalPacketsProcessed > 0 ? ((double) totalLostPackets / totalPacketsProcessed) * 100.0 : 0.0;
                ValeriaError lossWarning = ValeriaErrorFactory.createLossesNotRecovered(loss.numPackets, loss.numPackets - unrecoveredCount, loss.retried, lossPercentage);
                eventListener.onRTPBackupWarning(lossWarning);
                
                losses.removeAt(losses.indexOfValue(loss));
                // Same index compensation as above after removal.
                i--;
            }

        }
    }

    /**
     * Update sender synchronisation source (SSRC)
     * @param ssrc New SSRC info
     */
    public void setSSRCSender(long ssrc) {
        this.ssrcSender = ssrc;
    }

    /**
     * Get the size of the losses buffer
     * @return The size of the losses buffer
     */
    public int getBufferLossesSize() {
        return BUFFER_LOSSES;
    }

    /**
     * Register a detected loss and request its retransmission
     */
    public synchronized void notifyLossDetected(int lastSequenceReceived, int numLostPackets) {
        long currentTime = System.currentTimeMillis();
        
        this.totalLostPackets += numLostPackets;
        this.totalPacketsProcessed += numLostPackets;
        this.packetsLostLastSecond += numLostPackets;

        // The fatal error skips registering the loss and sending a request. The counters above are
        // already updated, so the gap still weighs on the per-second threshold.
        if (numLostPackets > this.maxDiscontinuity) {
            ValeriaLog.w(String.format("[ValeriaRecovery] Discontinuity of %d packets, which triggers max maxDiscontinuity configured at: %d, creating fatal error",
                                    numLostPackets, this.maxDiscontinuity));
            
            double lossPercentage = totalPacketsProcessed > 0 ? ((double) totalLostPackets / totalPacketsProcessed) * 100.0 : 0.0;
            ValeriaError fatalError = ValeriaErrorFactory.createLossesOverMaxDiscontinuity(numLostPackets, this.maxDiscontinuity, lossPercentage);
            eventListener.onRTPBackupError(fatalError);
            return;
        }

        // put replaces any existing loss registered after the same sequence number.
        this.losses.put(lastSequenceReceived, new GenericRTPBackupLoss(currentTime, lastSequenceReceived, numLostPackets));
        sendRetransmissionPacketRequest(lastSequenceReceived, numLostPackets);
    }

/**
     * Update packet statistics based on actual received packets and check loss threshold
     * @param packetsReceived Number of packets actually received this second
     */
    public synchronized void updatePacketStatistics(int packetsReceived) {
        // The received packets count towards the whole-life loss percentage, as the lost ones do.
        totalPacketsProcessed += packetsReceived;

        // Monitoring is enabled only by parseParams, so before open it stays off.
        if (!lossThresholdMonitoringEnabled) {
            return;
        }

        // For example, 95 received and 5 lost gives 5%, which is not above the default 5 and
        // resets the streak. 94 received and 6 lost gives 6% and counts as a violation.
        int totalPacketsLastSecond = packetsReceived + packetsLostLastSecond;
        
        if (totalPacketsLastSecond > 0) {
            double lossPercentage = ((double) packetsLostLastSecond / totalPacketsLastSecond) * 100.0;
            
            ValeriaLog.d(String.format("[ValeriaRecovery] Packet stats - Received: %d, Lost: %d, Loss%%: %.2f%%, Threshold: %.2f%%",
                packetsReceived, packetsLostLastSecond, lossPercentage, maxTotalLosses));
            
            if (lossPercentage > maxTotalLosses) {
                consecutiveThresholdViolations++;
                ValeriaLog.w(String.format("[ValeriaRecovery] Loss threshold exceeded! Consecutive violations: %d/%.0f",
                    consecutiveThresholdViolations, maxTotalLossesPeriod));
                
                // The counter is not reset after the error, so every further violating second
                // raises the error again.
                if (consecutiveThresholdViolations >= maxTotalLossesPeriod) {
                    ValeriaLog.e(String.format("[ValeriaRecovery] FATAL: Loss threshold exceeded for %d consecutive seconds",
                        consecutiveThresholdViolations));
                    
                    ValeriaError fatalError = ValeriaErrorFactory.createLossesExceededThreshold(lossPercentage, maxTotalLosses, consecutiveThresholdViolations, (int) maxTotalLossesPeriod);
                    eventListener.onRTPBackupError(fatalError);
                }
            } else {
                if (consecutiveThresholdViolations > 0) {
                    ValeriaLog.i(String.format("[ValeriaRecovery] Loss percentage back below threshold. Resetting consecutive violations from %d to 0",
                        consecutiveThresholdViolations));
                }
                consecutiveThresholdViolations = 0;
            }
        } else {
            ValeriaLog.v("[ValeriaRecovery] No packet activity in the last second");
        }
        
        // Resets the per-second count. Callers are expected to call this once per second. While
        // monitoring is disabled the early return skips this, so the count keeps growing.
        packetsLostLastSecond = 0;
    }

    /**
     * Send a retransmission request for the packets following the last one received
     */
    public void sendRetransmissionPacketRequest(int lastSequenceReceived, int numLostPackets) {
        ValeriaLog.d(String.format("[ValeriaRecovery] Sending Recovery Request for packet %d, %d packets", lastSequenceReceived, numLostPackets));

        List<RTCPParser.NackFbElement> fbInformation = new ArrayList<>();

        int numPackets = 0;

        while (numLostPackets > 0) {
            numPackets++;
            // numPackets keeps counting across elements, so each element starts right after the
            // last one covered, wrapping at 65536. For example, 20 lost after sequence s gives two
            // elements: s+1 with bitmask 0xFFFF covering the next 16, then s+18 with bitmask
            // 0x0003.
            int firstSequence = lastSequenceReceived + numPackets < 65536 ? lastSequenceReceived + numPackets : lastSequenceReceived + numPackets - 65536;
            numLostPackets--;
            int bitmaskShift = 0;
            int bitmaskNextSequences = 0;

            // Each element covers its first sequence plus up to 16 following ones, one bitmask bit
            // each, with bit 0 meaning first+1.
            while ((bitmaskShift < BITMASK_LENGTH) && numLostPackets > 0) {
                bitmaskNextSequences |= (0xFFFF & (1 << bitmaskShift));

                bitmaskShift++;
                numLostPackets--;
                numPackets++;
            }

            ValeriaLog.d(String.format("[ValeriaRecovery] Sending Recovery Request for packet %d, %d packets", lastSequenceReceived, numLostPackets));

            fbInformation.add(new RTCPParser.NackFbElement(firstSequence, bitmaskNextSequences));
        }

        if (!fbInformation.isEmpty()) {
            // A positive useRTCPStandard selects the standard NACK with this source's SSRC, CNAME
            // and the sender SSRC. Otherwise the request carries the main source IP and port so
            // the server can match the stream.
            byte[] bytes = useRTCPStandard > 0
                    ? RTCPParser.buildNackPacket(this.ssrc, this.cname, this.ssrcSender, fbInformation)
                    : RTCPParser.buildNPAWRETReqPacket(this.ssrc, mainSourceIP , mainSourcePort, fbInformation);

            sendMessageToBestServer(bytes, bytes.length);
        }
    }

    /**
     * Send a BYE packet to end the retransmission session
     */
    public void sendRetransmissionTerminationRequest() throws IOException {
        byte[] bytes = RTCPParser.buildByePacket(this.ssrc, this.cname);
        sendMessageToBestServer(bytes, bytes.length);
    }

    /**
     * Parse the parameters passed
     * @param params Parameters to process
     */
    private void parseParams(Map<String, String> params) {
        // retHost and retPort are required; a missing or non-numeric port makes parseInt throw.
        // The main server is added first, so it is always tried first when sending.
        GenericRTPBackupServer mainServer = new GenericRTPBackupServer(params.get("retHost"), Integer.parseInt(params.get("retPort")));
        servers.add(mainServer);

        // Only indices 1 and 2 are read, and a secondary server needs both its host and its port.
        for(int i = 1; i < 3; i++) {
            if(params.containsKey("retHost" + i) && params.containsKey("retPort" + i)) {
                GenericRTPBackupServer secondaryServer = new GenericRTPBackupServer(params.get("retHost" + i), Integer.parseInt(params.get("retPort" + i)));
                servers.add(secondaryServer);
            }
        }

        if(params.containsKey("retRetries")) this.retries = Integer.parseInt(params.get("retRetries"));
        if(params.containsKey("retRetryTimeout")) this.retryTimeout = Integer.parseInt(params.get("retRetryTimeout"));
        if(params.containsKey("retServerBanTimeout")) this.serverBanTimeout = Integer.parseInt(params.get("retServerBanTimeout"));
        if(params.containsKey("retMaxDiscontinuity")) this.maxDiscontinuity = Integer.parseInt(params.get("retMaxDiscontinuity"));
        
        // Parse loss threshold parameters
        if(params.containsKey("retMaxTotalLosses")) this.maxTotalLosses = Double.parseDouble(params.get("retMaxTotalLosses"));
        if(params.containsKey("retMaxTotalLossesPeriod")) this.maxTotalLossesPeriod = Double.parseDouble(params.get("retMaxTotalLossesPeriod"));
        
        // Enable loss threshold monitoring if configured
        if (maxTotalLosses > 0 && maxTotalLossesPeriod >= 1) {
            lossThresholdMonitoringEnabled = true;
            ValeriaLog.i(String.format("[ValeriaRecovery] Loss threshold monitoring enabled: %.2f%% over %.0f seconds", 
                maxTotalLosses, maxTotalLossesPeriod));
        } else {
            ValeriaLog.i("[ValeriaRecovery] Loss threshold monitoring disabled");
        }
    }

    /**
     * Open servers
     * @param params Parameters used to link both sources in the server side
     * @throws GenericRTPDataSource.RTPDataSourceException launched if a server cannot be opened
     */
    public void open(Map<String, String> params) throws GenericRTPDataSource.RTPDataSourceException {
        // Each call appends the configured servers to the list again.
        parseParams(params);

        ValeriaLog.d("[ValeriaRecovery] Opening backup source");

        for(GenericRTPBackupServer server: servers) {
            server.open();
        }
    }

    /**
     * Close servers
     */
    public void close() {
        ValeriaLog.i("[ValeriaRecovery] Closing backup source");

        // Set before closing sockets so the load loop stops. Closed sockets are skipped by receive
        // and send.
        this.loadCanceled = true;

        for(GenericRTPBackupServer server: servers) {
            server.close();
        }
    }

    /**
     * Send a message to the configured servers
     * @param bytes Bytes to send
     * @param limit Number of bytes to send
     */
    protected void sendMessageToBestServer(byte[] bytes, int limit) {
        ValeriaLog.d("[ValeriaRecovery] Sending message to best server");
        boolean anyServerSucceeded = false;
        List<String> currentFailedServers = new ArrayList<>();

        // Servers are tried in list order and sending stops at the first send that does not throw.
        // For UDP that does not confirm delivery.
        for(GenericRTPBackupServer server: servers) {
            String serverKey = server.host + ":" + server.port;

            if (server.sendMessageFromBytes(bytes, limit)) {
                ValeriaLog.d(String.format("[ValeriaRecovery] Sending message to best server (%s:%d) success", server.host, server.port));
                anyServerSucceeded = true;
                break;
            } else {
                ValeriaLog.w(String.format("[ValeriaRecovery] Sending message to best server (%s:%d) failed", server.host, server.port));
                currentFailedServers.add(serverKey);
                // failedServers only grows, so each server raises its unavailable warning at most
                // once per instance.
                if (!failedServers.contains(serverKey)) {
                    failedServers.add(serverKey);
                    ValeriaError serverError = ValeriaErrorFactory.createRetServerUnavailable(serverKey, 1, new IOException("Failed to send message to server"));
                    this.eventListener.onRTPBackupWarning(serverError);
                }
            }
        }

        // Unlike the per-server warning, this one is raised on every call where no server accepted
        // the message.
        if (!anyServerSucceeded && !servers.isEmpty()) {
            ValeriaError allServersError = ValeriaErrorFactory.createRetAllServersFailed(currentFailedServers, currentFailedServers.size());
            this.eventListener.onRTPBackupWarning(allServersError);
        }
    }


    /**
     * Handle a packet received from a backup server
     */
    private synchronized void handlePacket(byte[] buffer, int bufferLength) {
        if (buffer == null || bufferLength <= 0) {
            return;
        }

        // 12 bytes is the fixed RTP header size, so anything shorter cannot be parsed as RTP.
        if (bufferLength < 12) {
            ValeriaLog.v("[ValeriaRecovery] Received packet too small to be valid RTP: " + bufferLength + " bytes");
            return;
        }

        // The RTP version is held in the top two bits of the first byte.
        int version = (buffer[0] & 0xC0) >> 6;

        if (version != 2) {
            ValeriaLog.v("[ValeriaRecovery] Received packet with invalid RTP version: " + version + " (expected 2)");
            return;
        }

        try {
            RTPPacket rtpPacket = new RTPPacket();
            rtpPacket.fromBytes(buffer, bufferLength);

            ValeriaLog.v(String.format("[ValeriaRecovery] Handling packet %d", rtpPacket.getSequenceNumber()));

            // processRtpPacket takes the same monitor again, which Java allows because the lock is
            // reentrant.
            if (processRtpPacket(rtpPacket)) {
                this.eventListener.onRTPPacketLostRecovered(rtpPacket);
            }
        } catch (RTPPacket.RtpPacketException e) {
            ValeriaLog.v("Received non-RTP packet in backup source (likely timeout or control message): " + e.getMessage());
        }
    }

    /**
     * Stops the current load
     */
    public void cancelLoad() { this.loadCanceled = true; }

    /**
     * Should the load be canceled?
     * @return True, if it should be canceled
     */
    public boolean isLoadCanceled() { return this.loadCanceled; }

    /**
     * Receive the recovered packets from the backup servers until the load is canceled
     */
    public void load() {
        // Polls every server in turn until close or cancelLoad sets the flag.
        while (!this.loadCanceled) {
            for(GenericRTPBackupServer server: servers) {
                server.receive();

                DatagramPacket packet = server.getInPacket();

                // The shared inPacket is handed over directly, so its data is only valid until the
                // next receive on that server.
                if (packet != null && packet.getLength() > 0) {
                    handlePacket(packet.getData(), packet.getLength());
                }
            }
        }
    }

    /**
     * Represents a loss
     */
    private class GenericRTPBackupLoss {

        /**
         * TimeStamp when a loss was detected, expressed in milliseconds since January 1,1970
         */
        public long detectedAt;

        /**
         * Packet which generated this loss
         */
        public int sequenceNumber;

        /**
         * Number of packets that were lost on this loss
         */
        public int numPackets;

        /**
         * Packets still pending to recover from this loss
         */
        private ArrayList<Integer> pendingToRecover;

        /**
         * Number of times we retried
         */
        public int retried = 0;

        /**
         * Default constructor
         * @param detectedAt TimeStamp when the detection was performed, expressed in milliseconds since January 1,1970
         * @param lastSequenceNumber of the last packet received
         * @param numPackets Number of packets lost
         */
        GenericRTPBackupLoss(long detectedAt, int lastSequenceNumber, int numPackets) {
            this.detectedAt = detectedAt;
            this.numPackets = numPackets;

            this.pendingToRecover = new ArrayList<>();
            for(int i = 0; i < numPackets; i++) {
                // Pending sequences wrap at 65536. For example, 2 lost after 65535 gives 0 and 1.
                this.pendingToRecover.add((lastSequenceNumber + 1 + i) % 65536);
            }
        }

        /**
         * Check if a packet has still to be recovered, without removing the packet
         * @param sequenceNumber Sequence Number of the packet to check
         * @return True if a packet is still pending to be processed
         */
        public boolean hasPacketPending(int sequenceNumber) {
            return this.pendingToRecover.contains(sequenceNumber);
        }

        /**
         * Remove a packet from the pending list
         * @param sequenceNumber to be removed
         */
        public void removePacketPending(int sequenceNumber) {
            // The cast selects remove(Object). Passing an int would remove by list index instead.
            this.pendingToRecover.remove((Integer) sequenceNumber);
        }

        /**
         * Expire the packets
         * @param sequenceNumber Packets with this sequence number or one up to half the range before it
         *                       are expired; -1, no packet delivered yet, expires none
         * @return True, if some packet was expired
         */
        public boolean expirePackets(int sequenceNumber) {
            // With wraparound: 65535 is before 1, and 0 is after 65534.
            return this.pendingToRecover.removeIf(number -> sequenceNumber != -1 && RTPPacket.calcRTPDistance(number, sequenceNumber) < 0x8000);
        }

        /**
         * Number of packets pending to be recovered
         * @return Pending packets to be recovered
         */
        public int numOfPacketsPending()
        {
            return this.pendingToRecover.size();
        }
    }

    /**
     * Represents a backup server
     */
    private class GenericRTPBackupServer {
        /**
         * Host to be used to send the recovery requests
         */
        public String host;
        /**
         * Port to be used to send the recovery requests
         */
        public int port;
        /**
         * Socket that will be open against the server
         */
        private DatagramSocket socket;
        /**
         * InetAddress converted from the host passed
         */
        private InetAddress address;
        /**
         * Address of the server the socket is connected to
         */
        private InetSocketAddress socketAddress;
        /**
         * Internal buffer where the data received will be stored temporarily
         */
        private byte[] inBuffer;
        /**
         * Internal buffer where the data to be sent will be stored temporarily
         */
        private byte[] outBuffer;
        /**
         * Incoming packet used to process the data read from the socket
         */
        private final DatagramPacket inPacket;

        /**
         * Outgoing packet used to send information through the socket
         */
        private final DatagramPacket outPacket;

        public GenericRTPBackupServer(String host, int port) {
            this.host = host;
            this.port = port;

            // Set a big enough MTU so packets are not mixed
            this.inBuffer = new byte[GenericRTPDataSource.MAX_MTU];
            this.outBuffer = new byte[GenericRTPDataSource.MAX_MTU];

            // Datagrams longer than 1500 bytes are truncated to the buffer length.
            this.inPacket = new DatagramPacket(inBuffer, 0, GenericRTPDataSource.MAX_MTU);
            this.outPacket = new DatagramPacket(outBuffer, 0, GenericRTPDataSource.MAX_MTU);
        }

        public void open() throws GenericRTPDataSource.RTPDataSourceException {
            try {
                address = InetAddress.getByName(host);
                socketAddress = new InetSocketAddress(address, port);
                socket = new DatagramSocket();
                // Connecting limits the socket to this server, so datagrams from other addresses
                // are not received.
                socket.connect(socketAddress);
            } catch (IOException e) {
                throw new GenericRTPDataSource.RTPDataSourceException(e);
            }
        }

        /**
         * Close errors are ignored; the socket reference is cleared so later sends and receives
         * are skipped.
         */
        public void close() {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch(Exception e) {

            }

            address = null;
            socketAddress = null;
        }

        public void receive() {
            if ((socket != null) && !socket.isClosed()) {
                try {
                    // Receive errors are ignored, and the load loop simply moves on to the next
                    // server. The packet is then left empty, so the previous datagram is not
                    // handled again.
                    inPacket.setLength(inBuffer.length);
                    socket.receive(inPacket);
                } catch (Exception e) {
                    inPacket.setLength(0);
                }
            }
        }

        public DatagramPacket getInPacket() {
            return inPacket;
        }

        public boolean sendMessageFromBytes(byte[] buffer, int limit) {
            if (socket != null && !socket.isClosed()) {
                // Points the outgoing packet at the caller's buffer, so that buffer must stay
                // unchanged until send returns.
                outPacket.setData(buffer, 0, limit);

                try {
                    socket.send(outPacket);
                } catch (IOException e) {
                    return false;
                }

                return true;
            }

            return false;
        }
    }
}
