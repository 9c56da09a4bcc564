package com.npaw.valeria.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for Valeria error codes.
 * 
 * This class defines all error codes used in the Valeria ERROR system:
 * - Main Source Errors: -1000 to -1999 range
 * - Recovery/Backup Source Errors: -2000 to -2999 range  
 * - Burst/FMA Source Errors: -3000 to -3999 range
 * - Descrambling Errors: -4000 to -4999 range
 */
public class ValeriaErrorCodes {
    
    // Main Source Errors (-1000 to -1999)
    public static final int MAIN_SOURCE_TIMEOUT = -1000;
    /**
     * Every code added to a range also needs an entry in the static block. Without one, it maps to
     * UNKNOWN and fails isValidErrorCode.
     */
    public static final int MAIN_SOURCE_SOCKET_ERROR = -1001;
    public static final int MAIN_SOURCE_MULTICAST_JOIN_FAILED = -1002;
    public static final int MAIN_SOURCE_NETWORK_UNREACHABLE = -1003;
    public static final int MAIN_SOURCE_MULTICAST_LEAVE_WARNING = -1004;
    
    // Recovery/Backup Source Errors (-2000 to -2999)
    public static final int RET_SERVER_UNAVAILABLE = -2000;
    public static final int RET_MAX_RETRIES_EXCEEDED = -2001;
    public static final int LOSSES_OVER_MAX_DISCONTINUITY = -2002;
    public static final int LOSSES_NOT_RECOVERED = -2003;
    public static final int RET_ALL_SERVERS_FAILED = -2004;
    public static final int LOSSES_EXCEEDED_THRESHOLD = -2005;
    
    // Burst/FMA Source Errors (-3000 to -3999)
    public static final int FMA_TIMEOUT = -3000;
    public static final int FMA_SERVER_UNAVAILABLE = -3001;
    public static final int FMA_ALL_SERVERS_FAILED = -3002;
    public static final int FMA_SYNC_FAILED = -3003;
    
    // Descrambling Errors (-4000 to -4999)
    public static final int DESCRAMBLING_FAILED = -4000;
    public static final int DESCRAMBLING_KEY_INVALID = -4001;
    public static final int DESCRAMBLING_ALGORITHM_UNSUPPORTED = -4002;
    
    /**
     * Error categories for quick identification
     */
    public enum ErrorCategory {
        /**
         * The enum only names the groups; the codes are assigned in the static map.
         */
        MAIN_SOURCE,     // -1000 to -1999 range
        RECOVERY,        // -2000 to -2999 range  
        BURST_FMA,       // -3000 to -3999 range
        DESCRAMBLING,    // -4000 to -4999 range
        UNKNOWN
    }
    
    /**
     * Map to help identify error categories from codes
     */
    private static final Map<Integer, ErrorCategory> ERROR_CATEGORY_MAP = new HashMap<>();
    
    static {
        // Main Source Errors (-1000 to -1999)
        ERROR_CATEGORY_MAP.put(MAIN_SOURCE_TIMEOUT, ErrorCategory.MAIN_SOURCE);
        // The map is written only in this static block and is read-only afterwards.
        ERROR_CATEGORY_MAP.put(MAIN_SOURCE_SOCKET_ERROR, ErrorCategory.MAIN_SOURCE);
        ERROR_CATEGORY_MAP.put(MAIN_SOURCE_MULTICAST_JOIN_FAILED, ErrorCategory.MAIN_SOURCE);
        ERROR_CATEGORY_MAP.put(MAIN_SOURCE_NETWORK_UNREACHABLE, ErrorCategory.MAIN_SOURCE);
        ERROR_CATEGORY_MAP.put(MAIN_SOURCE_MULTICAST_LEAVE_WARNING, ErrorCategory.MAIN_SOURCE);
        
        // Recovery/Backup Source Errors (-2000 to -2999)
        ERROR_CATEGORY_MAP.put(RET_SERVER_UNAVAILABLE, ErrorCategory.RECOVERY);
        ERROR_CATEGORY_MAP.put(RET_MAX_RETRIES_EXCEEDED, ErrorCategory.RECOVERY);
        ERROR_CATEGORY_MAP.put(LOSSES_OVER_MAX_DISCONTINUITY, ErrorCategory.RECOVERY);
        ERROR_CATEGORY_MAP.put(LOSSES_NOT_RECOVERED, ErrorCategory.RECOVERY);
        ERROR_CATEGORY_MAP.put(RET_ALL_SERVERS_FAILED, ErrorCategory.RECOVERY);
        ERROR_CATEGORY_MAP.put(LOSSES_EXCEEDED_THRESHOLD, ErrorCategory.RECOVERY);
        
        // Burst/FMA Source Errors (-3000 to -3999)
        ERROR_CATEGORY_MAP.put(FMA_TIMEOUT, ErrorCategory.BURST_FMA);
        ERROR_CATEGORY_MAP.put(FMA_SERVER_UNAVAILABLE, ErrorCategory.BURST_FMA);
        ERROR_CATEGORY_MAP.put(FMA_ALL_SERVERS_FAILED, ErrorCategory.BURST_FMA);
        ERROR_CATEGORY_MAP.put(FMA_SYNC_FAILED, ErrorCategory.BURST_FMA);
        
        // Descrambling Errors (-4000 to -4999)
        ERROR_CATEGORY_MAP.put(DESCRAMBLING_FAILED, ErrorCategory.DESCRAMBLING);
        ERROR_CATEGORY_MAP.put(DESCRAMBLING_KEY_INVALID, ErrorCategory.DESCRAMBLING);
        ERROR_CATEGORY_MAP.put(DESCRAMBLING_ALGORITHM_UNSUPPORTED, ErrorCategory.DESCRAMBLING);
    }
    
    /**
     * Gets the error category for a given error code.
     * 
     * @param errorCode The error code
     * @return The error category
     */
    public static ErrorCategory getErrorCategory(int errorCode) {
        // Looks up the exact code, so codes inside a range but not listed give UNKNOWN.
        return ERROR_CATEGORY_MAP.getOrDefault(errorCode, ErrorCategory.UNKNOWN);
    }
    
    /**
     * Checks if an error code is a known Valeria error code.
     * 
     * @param errorCode The error code to check
     * @return true if this is a valid Valeria error code
     */
    public static boolean isValidErrorCode(int errorCode) {
        // True only for listed codes. For example, -1500 is false here but true for
        // isMainSourceError.
        return ERROR_CATEGORY_MAP.containsKey(errorCode);
    }
    
    /**
     * Checks if an error code belongs to the main source error range (-1000 to -1999).
     * 
     * @param errorCode The error code to check
     * @return true if this is a main source error code
     */
    public static boolean isMainSourceError(int errorCode) {
        // Both bounds are inclusive. Because the codes are negative, -1999 is the lower bound and
        // -1000 the upper.
        return errorCode >= -1999 && errorCode <= -1000;
    }
    
    /**
     * Checks if an error code belongs to the recovery/backup source error range (-2000 to -2999).
     * 
     * @param errorCode The error code to check
     * @return true if this is a recovery error code
     */
    public static boolean isRecoveryError(int errorCode) {
        // Inclusive range. It matches any code in the range, whether or not the code is listed.
        return errorCode >= -2999 && errorCode <= -2000;
    }
    
    /**
     * Checks if an error code belongs to the burst/FMA source error range (-3000 to -3999).
     * 
     * @param errorCode The error code to check
     * @return true if this is a burst/FMA error code
     */
    public static boolean isBurstFMAError(int errorCode) {
        // Inclusive range. For example, -3500 is true here although no such code is defined.
        return errorCode >= -3999 && errorCode <= -3000;
    }
    
    /**
     * Checks if an error code belongs to the descrambling error range (-4000 to -4999).
     * 
     * @param errorCode The error code to check
     * @return true if this is a descrambling error code
     */
    public static boolean isDescramblingError(int errorCode) {
        // Inclusive range; -5000 and anything below falls outside every range.
        return errorCode >= -4999 && errorCode <= -4000;
    }
}
