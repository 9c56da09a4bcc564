package com.npaw.valeria.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Specific context implementation for FMA errors (error codes -3000 to -3999).
 * 
 * This context is used for errors that originate from the FMA burst source.
 * It provides information about burst reception, synchronization status, and burst timing.
 * 
 * Examples of FMA error scenarios:
 * - FMA timeout (-3000)
 * - FMA server unavailable (-3001)
 * - All FMA servers failed (-3002)
 * - FMA sync failed (-3003)
 */
public class FMAErrorContext extends ErrorContext {
    
    private final long burstDurationMs;
    private final int burstPacketsReceived;
    private final String fmaServer;
    private final boolean syncAchieved;
    private final long timeoutConfigured;
    /**
     * Stored as given; nothing here checks that it lies within 0 to 100.
     */
    private final int burstPercentage;
    /**
     * A value of 0 means no packet was received; getTimeSinceLastPacket relies on this.
     */
    private final long lastPacketTime;
    private final String failureReason;
    
    /**
     * Constructs a new FMAErrorContext.
     * 
     * @param burstDurationMs The duration for which the burst was attempted in milliseconds
     * @param burstPacketsReceived Number of packets received during burst acquisition attempt
     * @param fmaServer The FMA server being connected to
     * @param syncAchieved Whether synchronization with main source was achieved
     * @param timeoutConfigured The configured timeout in milliseconds
     */
    public FMAErrorContext(long burstDurationMs, int burstPacketsReceived, 
                          String fmaServer, boolean syncAchieved, long timeoutConfigured) {
        // Defaults to no percentage, no last packet and no reason, so the time since the last
        // packet reads -1.
        this(burstDurationMs, burstPacketsReceived, fmaServer, syncAchieved, 
             timeoutConfigured, 0, 0L, null);
    }
    
    /**
     * Constructs a new FMAErrorContext with additional burst details.
     * 
     * @param burstDurationMs The duration for which the burst was attempted in milliseconds
     * @param burstPacketsReceived Number of packets received during burst acquisition attempt
     * @param fmaServer The FMA server being connected to
     * @param syncAchieved Whether synchronization with main source was achieved
     * @param timeoutConfigured The configured timeout in milliseconds
     * @param burstPercentage Percentage of expected burst data that was received
     * @param lastPacketTime Timestamp of the last received packet (0 if none)
     * @param failureReason Detailed reason for the failure
     */
    public FMAErrorContext(long burstDurationMs, int burstPacketsReceived, 
                          String fmaServer, boolean syncAchieved, long timeoutConfigured,
                          int burstPercentage, long lastPacketTime, String failureReason) {
        // Every FMA context reports this fixed source component.
        super("GenericRTPBurstSource");
        this.burstDurationMs = burstDurationMs;
        this.burstPacketsReceived = burstPacketsReceived;
        this.fmaServer = fmaServer;
        this.syncAchieved = syncAchieved;
        this.timeoutConfigured = timeoutConfigured;
        this.burstPercentage = burstPercentage;
        this.lastPacketTime = lastPacketTime;
        this.failureReason = failureReason;
    }
    
    /**
     * Gets the duration for which the burst was attempted.
     * 
     * @return Burst duration in milliseconds
     */
    public long getBurstDurationMs() {
        return burstDurationMs;
    }
    
    /**
     * Gets the number of packets received during burst acquisition.
     * 
     * @return The packet count
     */
    public int getBurstPacketsReceived() {
        return burstPacketsReceived;
    }
    
    /**
     * Gets the FMA server being connected to.
     * 
     * @return FMA server URL or identifier
     */
    public String getFmaServer() {
        return fmaServer;
    }
    
    /**
     * Checks if synchronization with the main source was achieved.
     * 
     * @return true if sync was achieved, false otherwise
     */
    public boolean isSyncAchieved() {
        return syncAchieved;
    }
    
    /**
     * Gets the configured timeout for burst acquisition.
     * 
     * @return Configured timeout in milliseconds
     */
    public long getTimeoutConfigured() {
        return timeoutConfigured;
    }
    
    /**
     * Gets the percentage of expected burst data that was received.
     * 
     * @return Burst completion percentage (0-100)
     */
    public int getBurstPercentage() {
        return burstPercentage;
    }
    
    /**
     * Gets the timestamp of the last packet received.
     * 
     * @return Timestamp of the last packet (0 if no packets received)
     */
    public long getLastPacketTime() {
        return lastPacketTime;
    }
    
    /**
     * Gets the detailed failure reason.
     * 
     * @return The failure reason, or null if not provided
     */
    public String getFailureReason() {
        return failureReason;
    }
    
    /**
     * Checks if the burst timeout was exceeded.
     * 
     * @return true if timeout was exceeded
     */
    public boolean isTimedOut() {
        // Equality counts as timed out, so a configured timeout of 0 makes this always true for
        // non-negative durations.
        return burstDurationMs >= timeoutConfigured;
    }
    
    /**
     * Gets the time since the last packet was received.
     * 
     * @return Time since last packet in milliseconds, or -1 if no packets received
     */
    public long getTimeSinceLastPacket() {
        // Zero or negative means no packet was received. -1 keeps that case apart from a real gap
        // of 0 ms.
        if (lastPacketTime <= 0) return -1;
        // Uses the inherited creation timestamp, so both values must come from the same clock. For
        // example, 10000 - 7500 gives 2500 ms.
        return timestamp - lastPacketTime;
    }
    
    /**
     * Gets the packet reception rate during the burst.
     * 
     * @return Packets per second
     */
    public double getPacketRate() {
        // Guards against division by zero and against negative rates from a bad duration.
        if (burstDurationMs <= 0) return 0.0;
        // Converts milliseconds to seconds first. For example, 150 packets over 3000 ms gives 150
        // / 3.0 = 50.0 per second.
        return (double) burstPacketsReceived / (burstDurationMs / 1000.0);
    }
    
    /**
     * Returns a new map on each call. fmaServer is put even when null, while failureReason is left
     * out when null.
     */
    @Override
    public Map<String, Object> getContextData() {
        Map<String, Object> data = new HashMap<>();
        data.put("burstDurationMs", burstDurationMs);
        data.put("burstPacketsReceived", burstPacketsReceived);
        data.put("fmaServer", fmaServer);
        data.put("syncAchieved", syncAchieved);
        data.put("timeoutConfigured", timeoutConfigured);
        data.put("isTimedOut", isTimedOut());
        data.put("burstPercentage", burstPercentage);
        data.put("lastPacketTime", lastPacketTime);
        data.put("timeSinceLastPacket", getTimeSinceLastPacket());
        data.put("packetRate", getPacketRate());
        if (failureReason != null) {
            data.put("failureReason", failureReason);
        }
        data.put("sourceComponent", sourceComponent);
        data.put("timestamp", timestamp);
        return data;
    }
}
