package com.npaw.valeria.rtp;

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
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Requests a burst of RTP packets over unicast UDP from up to three servers. It forwards them to
 * the listener until the burst catches up with the main stream, the servers stay silent longer
 * than timeout, or the load is cancelled.
 */
public class GenericRTPBurstSource {
    //ArrayList of restoration servers to request burst
    private ArrayList<GenericRTPBurstServer> servers = new ArrayList<>();
    //Burst speed set to 140%
    private int burstPercent = 140;
    //Ban timeout after server error
    private int serverBanTimeout = 30000;
    //burst timeout when no packet received and close the burst
    private int timeout = 300;
    //ssrc from request burst
    private long ssrcSender = -1;
    //ip address of main channel packets
    private final InetAddress mainSourceIP;
    //port of main channel packets
    private final int mainSourcePort;
    //cname to create burst request
    private final String cname;
    //ssrc to create burst request
    private final long ssrc;
    //set true to stop the source loading
    private volatile boolean loadCanceled = false;
    //set true when burst packets are in sync with multicast packets
    private boolean syncWithMulticast = false;
    //source events listener
    private final GenericRTPDataSource.GenericRTPBurstSourceEventListener eventListener;

    //stores first main packet to check timestamps in packets
    private RTPPacket firstMainPacket = null;

    /**
     * Gates handlePacket, so packets read before open completes or after close are dropped.
     */
    private boolean isOpen = false;
    // Burst data tracking fields
    private long lastPacketReceivedTime = 0;
    private long burstStartTime = 0;
    private int burstPacketsReceived = 0;
    /**
     * Kept for the life of the source, so each server's unavailable warning is reported once,
     * however many later requests fail on it.
     */
    private final ArrayList<String> failedServers = new ArrayList<>();

    public GenericRTPBurstSource(InetAddress mainSourceIP, int mainSourcePort, GenericRTPDataSource.GenericRTPBurstSourceEventListener eventListener) {
        this.eventListener = eventListener;
        this.mainSourceIP = mainSourceIP;
        this.mainSourcePort = mainSourcePort;

        // The request identity is taken once per instance, so the open and close requests carry
        // the same ssrc.
        this.cname = RTCPUtils.CNAME();
        this.ssrc = RTCPUtils.SSRC();
    }
    
    //Each source will process the packet to handle receiving packets in a different way
    //if the function return true, the packet is returned to the main dataSource
    protected synchronized boolean processRtpPacket(RTPPacket packet) {
        // The default forwards every burst packet. Subclasses override this to filter, and
        // returning false keeps a packet from the listener.
        return true;
    }

    //check timestamp for burst packets and close the source
    public void notifyFirstMainPacket(RTPPacket packet) {
        // Once set, handlePacket ends the burst at the first burst packet whose timestamp reaches
        // this packet's timestamp.
        this.firstMainPacket = packet;
    }

    public void setSSRCSender(long sender) {
        this.ssrcSender = sender;
    }

    //request burst packets to fma servers
    public void sendBurstPacketRequest(boolean add) {
        // With add true this asks for the burst at burstPercent. With false it asks the servers to
        // stop, using the same request builder with the flag cleared.
        if(add)
            ValeriaLog.d(String.format("GenericRTPBurstSource.sendBurstPacketRequest(%d %%)", burstPercent));
        else
            ValeriaLog.d("GenericRTPBurstSource.sendBurstPacketRequest(CLOSE)");

        // Goes only to the first server whose send succeeds, not to all of them.
        byte[] buff = RTCPParser.buildNPAWFMAReqPacket(ssrc, mainSourceIP, mainSourcePort, add, burstPercent);
        sendMessageToBestServer(buff, buff.length);
    }

    //create new fma servers if params in manifest are correct to do burst loading
    private void parseParams(Map<String, String> params) {
        //main fma server
        GenericRTPBurstServer mainServer = new GenericRTPBurstServer(
                params.get("fmaHost"), Integer.parseInt(params.get("fmaPort")));
        // fmaHost and fmaPort are required. A missing or non-numeric fmaPort makes
        // Integer.parseInt throw NumberFormatException out of open.
        servers.add(mainServer);

        //add secondary fma servers if exist (max 3 servers)
        for(int i=1; i<3; i++) {
            // Only fmaHost1/fmaPort1 and fmaHost2/fmaPort2 are checked. A secondary is added only
            // when both of its keys exist, so the list holds one to three servers in priority
            // order.
            if(params.containsKey(("fmaHost" + i)) && params.containsKey("fmaPort" + i)) {
                GenericRTPBurstServer secondaryServer = new GenericRTPBurstServer(
                        params.get("fmaHost" + i), Integer.parseInt(params.get("fmaPort" + i)));
                servers.add(secondaryServer);
            }
        }

        // Milliseconds of silence load() tolerates before giving up on the burst.
        if(params.containsKey("fmaTimeout"))
            timeout = Integer.parseInt(params.get("fmaTimeout"));

        //change default burst percent to new value
        if(params.containsKey("fmaBurstPercent"))
            burstPercent = Integer.parseInt(params.get("fmaBurstPercent"));

        //change default server ban timeout
        if(params.containsKey("fmaServerBanTimeout"))
            serverBanTimeout = Integer.parseInt(params.get("fmaServerBanTimeout"));
    }

    /**
     * Every server socket must open before the request goes out. If one throws, no request is sent
     * and isOpen stays false.
     */
    public void open(Map<String, String> params) throws GenericRTPDataSource.RTPDataSourceException {
        parseParams(params);
        ValeriaLog.d("GenericRTPBurstSource.open()");
        //open udp for every fma server
        for(GenericRTPBurstServer server: servers) {
            server.open();
        }

        sendBurstPacketRequest(true);
        isOpen = true;
        
        // Initialize burst tracking fields
        burstStartTime = System.currentTimeMillis();
        // Starting the silence clock at open lets load() time out even if no packet ever arrives.
        // Left at 0, its timeout check would never fire.
        lastPacketReceivedTime = burstStartTime;
        burstPacketsReceived = 0;
    }

    public void close() {
        // Warns only when the burst delivered packets but never reached sync. Runs from load()'s
        // timeout path, from handlePacket on catch-up, or from outside.
        ValeriaLog.i("GenericRTPBurstSource.close()");
        // Check if burst ended without sync (abnormal ending)
        if (isOpen && !syncWithMulticast && burstPacketsReceived > 0) {
            long burstDuration = System.currentTimeMillis() - burstStartTime;
            // Names the first configured server, whichever one accepted the request.
            String currentServer = servers.isEmpty() ? "unknown" : servers.get(0).host + ":" + servers.get(0).port;
            
            ValeriaError syncFailure = ValeriaErrorFactory.createFMASyncFailed(burstDuration, burstPacketsReceived, currentServer);
            eventListener.onRTPBurstWarning(syncFailure);
        }
        
        //burst load finished, warn servers to release (once: a second close finds the sockets closed)
        if (isOpen) sendBurstPacketRequest(false);

        // The stop request above must go out before the sockets close, since sends on a closed
        // socket fail. This flag ends the load() loop at its next check.
        loadCanceled = true;
        //close
        for(GenericRTPBurstServer server: servers) {
            server.close();
        }
        
        isOpen = false;
    }

    //send a rtcp message to the first available server
    protected void sendMessageToBestServer(byte[] buff, int buffSize) {
        // Tries servers in list order and stops at the first send that does not throw. Success
        // only means the datagram left the socket; UDP gives no acknowledgement.
        ValeriaLog.d("GenericRTPBurstSource.sendMessageToBestServer");
        
        boolean anyServerSucceeded = false;
        ArrayList<String> currentFailedServers = new ArrayList<>();
        
        for(GenericRTPBurstServer server: servers) {
            String serverKey = server.host + ":" + server.port;
            boolean sendSuccess = server.sendMessageFromBytes(buff, buffSize);
            if(sendSuccess) {
                ValeriaLog.d(String.format("GenericRTPBurstSource.sendMessageToBestServer(%s:%d) success", server.host, server.port));
                anyServerSucceeded = true;
                break;

            } else {
                ValeriaLog.w(String.format("GenericRTPBurstSource.sendMessageToBestServer(%s:%d) failed", server.host, server.port));

                // Track failed servers for RET_ALL_SERVERS_FAILED error
                currentFailedServers.add(serverKey);

                // Report ServerUnavailable the first time a server fails
                if (!failedServers.contains(serverKey)) {
                    failedServers.add(serverKey);

                    ValeriaError serverError = ValeriaErrorFactory.createFMAServerUnavailable(
                        serverKey,
                        new IOException("Failed to send message to FMA server")
                    );
                    eventListener.onRTPBurstWarning(serverError);
                }
            }
        }
        
        // Report RET_ALL_SERVERS_FAILED if no servers succeeded
        if (!anyServerSucceeded && !servers.isEmpty()) {
            // Reported on every call where all sends fail, unlike the one-time per-server warning.
            // An empty server list reports nothing.
            ValeriaError allServersError = ValeriaErrorFactory.createRetAllServersFailed(currentFailedServers, currentFailedServers.size());
            eventListener.onRTPBurstWarning(allServersError);
        }
    }


    //packet received from servers, process it
    private synchronized void handlePacket(byte[] data, int length) {
        // Synchronized with processRtpPacket. Empty datagrams are dropped before parsing.
        if(!isOpen) return;
        if(length <= 0) return;

        // Update burst tracking fields
        lastPacketReceivedTime = System.currentTimeMillis();
        
        RTPPacket packet;
        try {
            packet = new RTPPacket();
            packet.fromBytes(data, length);
            
            // Counted only after a successful parse but before the catch-up check, so the packet
            // that ends the burst is counted and not forwarded.
            burstPacketsReceived++;
            
            ValeriaLog.d("[ValeriaFMA] handlePacket " + packet.getSequenceNumber());
            // Stop burst once the first main packet has caught up with the burst timestamps
            if(this.firstMainPacket != null && packet.getTimeStamp() >= this.firstMainPacket.getTimeStamp()) {
                ValeriaLog.i("[ValeriaFMA] Main packet timestamp over burst timestamp, stop burst");
                close();  
                return;              

            }
            //If not discarded by processRtpPacket function, send to main source
            boolean sendPacket = processRtpPacket(packet);
            if(sendPacket)
                eventListener.onRTPPacketReceived(packet);
            //end burst check
            if(!syncWithMulticast && packet.getPayloadType() == RTPPacket.RTP_MP2TS_TYPE) {
                // Payload type 33 marks sync. The flag makes onMulticastSync fire only once, and
                // the burst keeps running until catch-up or timeout.
                ValeriaLog.i("[ValeriaFMA] BURST is finished, we are in sync with multicast");
                syncWithMulticast = true;
                eventListener.onMulticastSync();
            }
        } catch(RTPPacket.RtpPacketException e) {
            ValeriaLog.e("[ValeriaFMA] Error parsing RTP Burst Packet" + e.toString());
        }
    }

    public void cancelLoad() {
        this.loadCanceled = true;
    }

    public boolean isLoadCanceled() {
        return this.loadCanceled;
    }

    /**
     * Polls every server in turn. Each receive waits at most the 10 ms socket timeout, so an idle
     * pass over three servers takes about 30 ms against the default 300 ms timeout.
     */
    public void load() {
        while(!loadCanceled) {
            // Check if we should timeout because no packets received for timeout period
            if(lastPacketReceivedTime > 0 && (System.currentTimeMillis() - lastPacketReceivedTime) > timeout) {
                // Order is timeout warning, then onUnicastAborted, then close, so listeners get
                // the reason before the sockets shut.
                ValeriaLog.w("[ValeriaFMA] Burst source timeout after " + timeout + "ms without packets. Opening main source.");
                
                // Report FMA Timeout error
                long burstDuration = System.currentTimeMillis() - burstStartTime;
                String currentServer = servers.isEmpty() ? "unknown" : servers.get(0).host + ":" + servers.get(0).port;
                
                ValeriaError timeoutWarning = ValeriaErrorFactory.createFMATimeout(burstDuration, burstPacketsReceived, currentServer, timeout);
                eventListener.onRTPBurstWarning(timeoutWarning);
                
                // Report Unicast Aborted error - burst source is being aborted
                eventListener.onUnicastAborted();
                
                // Close burst source and let main source take over
                close();
                break;
            }
            //check if any fma server sends a packet
            for(GenericRTPBurstServer server: servers) {
                // If close() ran inside handlePacket, the remaining servers' receive returns false
                // on their closed sockets.
                boolean receivedValidData = server.receive();
                if(receivedValidData) {
                    // The next receive reuses this buffer, so the packet is parsed first. The
                    // length, not the array size, bounds the valid bytes.
                    handlePacket(server.getInPacket().getData(), server.getInPacket().getLength());
                }
            }
        }
    }


    /**
     * One connected UDP socket per server. Connecting limits sends and receives to that host and
     * port.
     */
    private class GenericRTPBurstServer {
        public String host;
        public int port;
        public boolean active = false;
        private DatagramSocket socket;
        private InetAddress address;
        private InetSocketAddress socketAddress;

        private byte[] inBuffer;
        private byte[] outBuffer;
        private final DatagramPacket inPacket;
        private final DatagramPacket outPacket;

        public GenericRTPBurstServer(String host, int port) {
            this.host = host;
            this.port = port;

            this.inBuffer = new byte[GenericRTPDataSource.MAX_MTU];
            // 1500-byte buffers, so a larger datagram is truncated on receive.
            this.outBuffer = new byte[GenericRTPDataSource.MAX_MTU];

            // Datagram packet for receiving incoming packets
            this.inPacket = new DatagramPacket(inBuffer, 0, GenericRTPDataSource.MAX_MTU);
            // Datagram packet for sending outgoing packets
            this.outPacket = new DatagramPacket(outBuffer, 0, GenericRTPDataSource.MAX_MTU);
        }

        /**
         * The host lookup happens here, so an unresolvable host surfaces as RTPDataSourceException
         * from open.
         */
        public void open() throws GenericRTPDataSource.RTPDataSourceException {

            try {
                address = InetAddress.getByName(host);
                socketAddress = new InetSocketAddress(address, port);
                socket = new DatagramSocket();
                // The short receive timeout keeps load() cycling through all servers and checking
                // its timeout and cancel flags.
                socket.setSoTimeout(10);
                socket.connect(socketAddress);

            } catch (IOException e) {
                throw new GenericRTPDataSource.RTPDataSourceException(e);
            }
        }

        /**
         * Can be called repeatedly. Nulling socket makes later receive and send calls return
         * false.
         */
        public void close() {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ignored) {}
            address = null;
            socketAddress = null;
        }


        /**
         * Returns true only for a non-empty datagram. A timeout, any receive error, a closed
         * socket or an empty datagram all return false.
         */
        public boolean receive() {
            if(socket == null || socket.isClosed() ) {
                return false;
            }
            try {
                socket.receive(inPacket); //throws SocketTimeoutException
                if (inPacket.getLength() > 0) {
                    active = true;
                    return true;
                }
            } catch(SocketTimeoutException te ) {
                // no packet within the socket timeout
            } catch(Exception e) {
                // receive errors are treated as no data
            }

            return false;
        }

        public DatagramPacket getInPacket() {
            return inPacket;
        }


        public boolean sendMessageFromBytes(byte[] buff, int buffSize) {
            if (socket == null || socket.isClosed()) {
                return false;
            }

            // Points outPacket at the caller's array, so the 1500-byte outBuffer is only its
            // initial backing.
            outPacket.setData(buff, 0, buffSize);
            try {
                socket.send(outPacket);
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }
}
