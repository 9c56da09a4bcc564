package com.npaw.valeria.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Specific context implementation for descrambling errors (error codes -4000 to -4999).
 * 
 * It provides information about algorithms, key management, and descrambling failures.
 * 
 * Examples of descrambling error scenarios:
 * - Descrambling failed (-4000)
 * - Descrambling key invalid/missing (-4001)
 * - Descrambling algorithm unsupported (-4002)
 */
public class DescramblingErrorContext extends ErrorContext {
    
    /**
     * Stored as given. isAlgorithmSupported compares it exactly, so case or spacing variants count
     * as unsupported.
     */
    private final String algorithm;
    /**
     * Only whether a key and an IV were supplied is recorded; no key material is held here.
     */
    private final boolean keyProvided;
    private final boolean ivProvided;
    private final String keySource;
    private final int packetsProcessed;
    private final int failedPackets;
    private final String failureReason;
    
    /**
     * Constructs a new DescramblingErrorContext.
     * 
     * @param algorithm The descrambling algorithm being used (e.g., "aes-128-cbc-fixed-key")
     * @param keyProvided Whether an encryption key was provided
     * @param ivProvided Whether an initialization vector was provided (for AES)
     * @param keySource The source of the key
     */
    public DescramblingErrorContext(String algorithm, boolean keyProvided, 
                                  boolean ivProvided, String keySource) {
        // Zero counts and a null reason, so getSuccessRate reads 0.0 and getContextData leaves out
        // "failureReason".
        this(algorithm, keyProvided, ivProvided, keySource, 0, 0, null);
    }
    
    /**
     * Constructs a new DescramblingErrorContext with detailed statistics.
     * 
     * @param algorithm The descrambling algorithm being used
     * @param keyProvided Whether an encryption key was provided
     * @param ivProvided Whether an initialization vector was provided (for AES)
     * @param keySource The source of the key
     * @param packetsProcessed Total number of packets processed before failure
     * @param failedPackets Number of packets that failed descrambling
     * @param failureReason Detailed reason for the failure
     */
    public DescramblingErrorContext(String algorithm, boolean keyProvided, 
                                  boolean ivProvided, String keySource,
                                  int packetsProcessed, int failedPackets, String failureReason) {
        // Every descrambling context reports this fixed source component, whatever the caller.
        super("GenericRTPDataSource");
        this.algorithm = algorithm;
        this.keyProvided = keyProvided;
        this.ivProvided = ivProvided;
        this.keySource = keySource;
        this.packetsProcessed = packetsProcessed;
        this.failedPackets = failedPackets;
        this.failureReason = failureReason;
    }
    
    /**
     * Gets the descrambling algorithm being used.
     * 
     * @return The algorithm (e.g., "aes-128-cbc-fixed-key", "none")
     */
    public String getAlgorithm() {
        return algorithm;
    }
    
    /**
     * Checks if an encryption key was provided.
     * 
     * @return true if a key was provided
     */
    public boolean isKeyProvided() {
        return keyProvided;
    }
    
    /**
     * Checks if an initialization vector was provided.
     * 
     * @return true if an IV was provided (relevant for AES algorithms)
     */
    public boolean isIvProvided() {
        return ivProvided;
    }
    
    /**
     * Gets the source of the encryption key.
     * 
     * @return The key source identifier
     */
    public String getKeySource() {
        return keySource;
    }
    
    /**
     * Gets the number of packets processed at failure time.
     * 
     * @return The packet count
     */
    public int getPacketsProcessed() {
        return packetsProcessed;
    }
    
    /**
     * Gets the number of packets that failed descrambling.
     * 
     * @return The failed packet count
     */
    public int getFailedPackets() {
        return failedPackets;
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
     * Gets the percentage of successfully processed packets.
     * 
     * @return Success rate as percentage (0.0 to 100.0)
     */
    public double getSuccessRate() {
        // No packets yields 0.0, not 100.0. This differs from RecoveryErrorContext, where nothing
        // lost yields 100.0.
        if (packetsProcessed == 0) return 0.0;
        int successfulPackets = packetsProcessed - failedPackets;
        // The double cast keeps the fraction. For example, 200 processed with 10 failed gives 190
        // / 200 * 100 = 95.0.
        return (double) successfulPackets / packetsProcessed * 100.0;
    }
    
    /**
     * Checks if the algorithm is one of the supported ones.
     * 
     * @return true if algorithm is supported
     */
    public boolean isAlgorithmSupported() {
        // Exact, case-sensitive match against two names. A null algorithm counts as unsupported
        // instead of throwing.
        return algorithm != null && (
            algorithm.equals("aes-128-cbc-fixed-key") || 
            algorithm.equals("none")
        );
    }
    
    /**
     * Builds a new map on each call, so callers may add keys freely. Derived values are computed
     * at call time.
     */
    @Override
    public Map<String, Object> getContextData() {
        Map<String, Object> data = new HashMap<>();
        data.put("algorithm", algorithm);
        data.put("keyProvided", keyProvided);
        data.put("ivProvided", ivProvided);
        data.put("keySource", keySource);
        data.put("packetsProcessed", packetsProcessed);
        data.put("failedPackets", failedPackets);
        data.put("successRate", getSuccessRate());
        data.put("algorithmSupported", isAlgorithmSupported());
        // The key is omitted rather than mapped to null, so consumers must test for its presence.
        if (failureReason != null) {
            data.put("failureReason", failureReason);
        }
        data.put("sourceComponent", sourceComponent);
        data.put("timestamp", timestamp);
        return data;
    }
}
