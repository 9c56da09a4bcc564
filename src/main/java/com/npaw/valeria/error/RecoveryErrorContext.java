package com.npaw.valeria.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specific context implementation for recovery/backup source errors (error codes -2000 to -2999).
 * 
 * This context is used for errors that originate from the recovery system,
 * including backup server failures and packet loss recovery issues.
 * It provides detailed information about packet loss patterns and backup server status.
 * 
 * Examples of recovery error scenarios:
 * - Backup server unavailable (-2000)
 * - Maximum retries exceeded (-2001)
 * - Packet losses over maximum discontinuity (-2002)  
 * - Packet losses not recovered (-2003)
 * - All backup servers failed (-2004)
 * - Loss threshold exceeded (-2005)
 */
public class RecoveryErrorContext extends ErrorContext {
    
    private final int lostPackets;
    private final int recoveredPackets;
    private final int retryAttempts;
    /**
     * Stored as given; it is not derived from lostPackets or totalPacketsProcessed.
     */
    private final double lossPercentage;
    /**
     * Never null. The constructor always fills it with a private copy.
     */
    private final List<String> failedServers;
    private final int maxDiscontinuity;
    private final int totalPacketsProcessed;
    private final long recoveryDurationMs;
    
    /**
     * Constructs a new RecoveryErrorContext.
     * 
     * @param lostPackets Number of packets that were lost
     * @param recoveredPackets Number of packets that were successfully recovered  
     * @param retryAttempts Number of retry attempts that were made
     * @param lossPercentage Percentage of total packets that were lost
     * @param failedServers List of backup server URLs that failed
     * @param maxDiscontinuity Maximum discontinuity value that was exceeded
     */
    public RecoveryErrorContext(int lostPackets, int recoveredPackets, int retryAttempts,
                              double lossPercentage, List<String> failedServers, int maxDiscontinuity) {
        // Zero total packets and zero duration mean those metrics were not supplied.
        this(lostPackets, recoveredPackets, retryAttempts, lossPercentage, 
             failedServers, maxDiscontinuity, 0, 0L);
    }
    
    /**
     * Constructs a new RecoveryErrorContext with additional metrics.
     * 
     * @param lostPackets Number of packets that were lost
     * @param recoveredPackets Number of packets that were successfully recovered  
     * @param retryAttempts Number of retry attempts that were made
     * @param lossPercentage Percentage of total packets that were lost
     * @param failedServers List of backup server URLs that failed
     * @param maxDiscontinuity Maximum discontinuity value that was exceeded
     * @param totalPacketsProcessed Total number of packets processed
     * @param recoveryDurationMs Duration of recovery attempts in milliseconds
     */
    public RecoveryErrorContext(int lostPackets, int recoveredPackets, int retryAttempts,
                              double lossPercentage, List<String> failedServers, int maxDiscontinuity,
                              int totalPacketsProcessed, long recoveryDurationMs) {
        super("GenericRTPBackupSource");
        this.lostPackets = lostPackets;
        this.recoveredPackets = recoveredPackets;
        this.retryAttempts = retryAttempts;
        this.lossPercentage = lossPercentage;
        // A null list becomes empty. Copying means later changes to the caller's list do not show
        // up here.
        this.failedServers = failedServers != null ? new ArrayList<>(failedServers) : new ArrayList<>();
        this.maxDiscontinuity = maxDiscontinuity;
        this.totalPacketsProcessed = totalPacketsProcessed;
        this.recoveryDurationMs = recoveryDurationMs;
    }
    
    /**
     * Gets the number of packets that were lost.
     * 
     * @return The number of lost packets
     */
    public int getLostPackets() {
        return lostPackets;
    }
    
    /**
     * Gets the number of packets that were successfully recovered.
     * 
     * @return The number of recovered packets
     */
    public int getRecoveredPackets() {
        return recoveredPackets;
    }
    
    /**
     * Gets the number of retry attempts that were made.
     * 
     * @return The retry count
     */
    public int getRetryAttempts() {
        return retryAttempts;
    }
    
    /**
     * Gets the percentage of packets that were lost.
     * 
     * @return The loss percentage
     */
    public double getLossPercentage() {
        return lossPercentage;
    }
    
    /**
     * Gets the list of backup server URLs that failed.
     * 
     * @return A copy of the failed server list
     */
    public List<String> getFailedServers() {
        // A new copy on each call, so callers cannot change the stored list through it.
        return new ArrayList<>(failedServers);
    }
    
    /**
     * Gets the maximum discontinuity value that was exceeded.
     * 
     * @return The maximum discontinuity limit
     */
    public int getMaxDiscontinuity() {
        return maxDiscontinuity;
    }
    
    /**
     * Gets the total number of packets processed.
     * 
     * @return Total packets processed
     */
    public int getTotalPacketsProcessed() {
        return totalPacketsProcessed;
    }
    
    /**
     * Gets the duration of recovery attempts in milliseconds.
     * 
     * @return Recovery duration in milliseconds
     */
    public long getRecoveryDurationMs() {
        return recoveryDurationMs;
    }
    
    /**
     * Calculates the recovery success rate (recovered/lost ratio).
     * 
     * @return Recovery rate as percentage (100.0 if nothing was lost)
     */
    public double getRecoveryRate() {
        // Nothing lost counts as full recovery (100.0), which also avoids division by zero.
        if (lostPackets == 0) return 100.0;
        // For example, 8 recovered of 10 lost gives 8 / 10 * 100 = 80.0.
        return (double) recoveredPackets / lostPackets * 100.0;
    }
    
    /**
     * Gets the number of packets that could not be recovered.
     * 
     * @return Lost packets minus recovered packets, never below zero
     */
    public int getUnrecoveredPackets() {
        // Clamped at zero. For example, 5 lost with 7 recovered gives 0, not -2.
        return Math.max(0, lostPackets - recoveredPackets);
    }
    
    @Override
    public Map<String, Object> getContextData() {
        Map<String, Object> data = new HashMap<>();
        data.put("lostPackets", lostPackets);
        data.put("recoveredPackets", recoveredPackets);
        data.put("unrecoveredPackets", getUnrecoveredPackets());
        data.put("retryAttempts", retryAttempts);
        data.put("lossPercentage", lossPercentage);
        data.put("recoveryRate", getRecoveryRate());
        data.put("failedServers", failedServers);
        data.put("maxDiscontinuity", maxDiscontinuity);
        data.put("totalPacketsProcessed", totalPacketsProcessed);
        data.put("recoveryDurationMs", recoveryDurationMs);
        data.put("sourceComponent", sourceComponent);
        data.put("timestamp", timestamp);
        return data;
    }
}
