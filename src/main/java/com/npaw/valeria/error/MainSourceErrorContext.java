package com.npaw.valeria.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Specific context implementation for main source errors (error codes -1000 to -1999).
 * 
 * This context is used for errors that originate from the main RTP source,
 * including timeouts, connection failures, and socket issues.
 * It provides information about timeout configuration, server details, and connection state.
 * 
 * Examples of main source error scenarios:
 * - Main source timeout (-1000)
 * - Socket creation/bind errors (-1001)  
 * - Multicast join failures (-1002)
 * - Network unreachable (-1003)
 * - Multicast leave warnings (-1004)
 */
public class MainSourceErrorContext extends ErrorContext {
    
    private final long timeoutMs;
    private final String host;
    private final int port;
    private final int packetsReceived;
    private final long lastPacketTime;
    private final String socketType;
    /**
     * Optional; null means no interface was specified.
     */
    private final String networkInterface;
    
    /**
     * Constructs a new MainSourceErrorContext.
     * 
     * @param timeoutMs The configured timeout in milliseconds
     * @param host The main source host address
     * @param port The main source port
     * @param packetsReceived Number of packets received before the error
     * @param lastPacketTime Timestamp of the last received packet (0 if none)
     * @param socketType The type of socket used
     */
    public MainSourceErrorContext(long timeoutMs, String host, int port, 
                                int packetsReceived, long lastPacketTime, String socketType) {
        // Delegates with a null interface, so getContextData leaves out the "networkInterface"
        // key.
        this(timeoutMs, host, port, packetsReceived, lastPacketTime, socketType, null);
    }
    
    /**
     * Constructs a new MainSourceErrorContext with network interface details.
     * 
     * @param timeoutMs The configured timeout in milliseconds
     * @param host The main source host address
     * @param port The main source port
     * @param packetsReceived Number of packets received before the error
     * @param lastPacketTime Timestamp of the last received packet (0 if none)
     * @param socketType The type of socket used
     * @param networkInterface The network interface being used (can be null)
     */
    public MainSourceErrorContext(long timeoutMs, String host, int port, 
                                int packetsReceived, long lastPacketTime, 
                                String socketType, String networkInterface) {
        // Every main source context reports this fixed source component.
        super("GenericRTPMainSource");
        this.timeoutMs = timeoutMs;
        this.host = host;
        this.port = port;
        this.packetsReceived = packetsReceived;
        this.lastPacketTime = lastPacketTime;
        this.socketType = socketType;
        this.networkInterface = networkInterface;
    }
    
    /**
     * Gets the configured timeout in milliseconds.
     * 
     * @return The timeout in milliseconds
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }
    
    /**
     * Gets the main source host address.
     * 
     * @return The host address
     */
    public String getHost() {
        return host;
    }
    
    /**
     * Gets the main source port.
     * 
     * @return The port number
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Gets the number of packets received before the error.
     * 
     * @return The packet count
     */
    public int getPacketsReceived() {
        return packetsReceived;
    }
    
    /**
     * Gets the timestamp of the last received packet.
     * 
     * @return Timestamp in milliseconds, or 0 if no packets were received
     */
    public long getLastPacketTime() {
        return lastPacketTime;
    }
    
    /**
     * Gets the type of socket used.
     * 
     * @return The socket type
     */
    public String getSocketType() {
        return socketType;
    }
    
    /**
     * Gets the network interface being used.
     * 
     * @return The network interface, or null if not specified
     */
    public String getNetworkInterface() {
        return networkInterface;
    }
    
    /**
     * Gets the time elapsed since the last packet was received.
     * 
     * @return Time in milliseconds since last packet, or -1 if no packets received
     */
    public long getTimeSinceLastPacket() {
        // Zero or negative means no packet arrived. -1 keeps that apart from a real gap of 0 ms.
        if (lastPacketTime <= 0) return -1;
        // Measured from the inherited creation timestamp. For example, 20000 - 15000 gives 5000 ms
        // since the last packet.
        return timestamp - lastPacketTime;
    }
    
    /**
     * Returns a new map on each call. The host and socketType keys are always present, even when
     * null.
     */
    @Override
    public Map<String, Object> getContextData() {
        Map<String, Object> data = new HashMap<>();
        data.put("timeoutMs", timeoutMs);
        data.put("host", host);
        data.put("port", port);
        data.put("packetsReceived", packetsReceived);
        data.put("lastPacketTime", lastPacketTime);
        data.put("timeSinceLastPacket", getTimeSinceLastPacket());
        data.put("socketType", socketType);
        // The key is omitted rather than mapped to null, so consumers must check for its presence.
        if (networkInterface != null) {
            data.put("networkInterface", networkInterface);
        }
        data.put("sourceComponent", sourceComponent);
        data.put("timestamp", timestamp);
        return data;
    }
}
