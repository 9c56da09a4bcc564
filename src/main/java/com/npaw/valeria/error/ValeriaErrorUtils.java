package com.npaw.valeria.error;

import androidx.annotation.Nullable;

import com.npaw.valeria.GenericRTPDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for integrating Valeria errors with the player error system
 */
public final class ValeriaErrorUtils {
    
    private ValeriaErrorUtils() {
        // Utility class
    }
    
    /**
     * Extracts ValeriaError from IOException if present
     * @param ioException The IOException to extract from
     * @return ValeriaError if present, null otherwise
     */
    @Nullable
    public static ValeriaError extractValeriaError(IOException ioException) {
        // Only RTPDataSourceException carries a ValeriaError. Any other IOException gives null,
        // and so does a null argument, because instanceof is false for null.
        if (ioException instanceof GenericRTPDataSource.RTPDataSourceException) {
            GenericRTPDataSource.RTPDataSourceException rtpException = (GenericRTPDataSource.RTPDataSourceException) ioException;
            return rtpException.getValeriaError();
        }
        return null;
    }
    
    /**
     * Maps ValeriaError to player-specific error information
     * This method provides a standardized way to convert Valeria errors
     * to player-specific error handling
     * 
     * @param valeriaError The Valeria error to map
     * @return Map containing player-specific error information
     */
    public static Map<String, Object> mapToPlayerError(ValeriaError valeriaError) {
        // Each call returns a new mutable map, so callers may add keys without affecting other
        // results.
        Map<String, Object> errorMap = new HashMap<>();
        
        errorMap.put("errorCode", valeriaError.getErrorCode());
        errorMap.put("message", valeriaError.getMessage());
        errorMap.put("detailedMessage", valeriaError.getDetailedMessage());
        errorMap.put("isFatal", valeriaError.isFatal());
        errorMap.put("timestamp", valeriaError.getTimestamp());
        
        // Add error category
        String category = getErrorCategory(valeriaError.getErrorCode());
        errorMap.put("category", category);
        
        // Add player-specific error mapping
        String playerErrorType = mapToPlayerErrorType(valeriaError.getErrorCode());
        errorMap.put("playerErrorType", playerErrorType);
        
        // Add context information
        if (valeriaError.getContext() != null) {
            // The "context" key is left out entirely when the error has no context; it is not
            // stored as null.
            errorMap.put("context", valeriaError.getAllContextData());
        }
        
        return errorMap;
    }
    
    /**
     * Gets the error category based on error code
     * @param errorCode The Valeria error code
     * @return Error category string
     */
    public static String getErrorCategory(int errorCode) {
        // The bounds are inclusive and match the blocks in ValeriaErrorFactory; for example -2005
        // gives "RECOVERY". Positive codes and codes below -4999 give "UNKNOWN".
        if (errorCode >= -1999 && errorCode <= -1000) {
            return "MAIN_SOURCE";
        } else if (errorCode >= -2999 && errorCode <= -2000) {
            return "RECOVERY";
        } else if (errorCode >= -3999 && errorCode <= -3000) {
            return "BURST_FMA";
        } else if (errorCode >= -4999 && errorCode <= -4000) {
            return "DESCRAMBLING";
        } else {
            return "UNKNOWN";
        }
    }
    
    /**
     * Maps Valeria error codes to standard player error types
     * @param errorCode The Valeria error code
     * @return Standard player error type string
     */
    public static String mapToPlayerErrorType(int errorCode) {
        // The codes grouped under each player type here must stay the same as the sets in
        // isNetworkError, isContentError and isDrmError.
        switch (errorCode) {
            // Network-related errors
            case ValeriaErrorCodes.MAIN_SOURCE_TIMEOUT:
            case ValeriaErrorCodes.MAIN_SOURCE_NETWORK_UNREACHABLE:
                return "NETWORK_ERROR";
                
            // Source-related errors
            case ValeriaErrorCodes.MAIN_SOURCE_SOCKET_ERROR:
            case ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_JOIN_FAILED:
                return "SOURCE_ERROR";
                
            // Content-related errors
            case ValeriaErrorCodes.LOSSES_OVER_MAX_DISCONTINUITY:
                return "CONTENT_ERROR";
                
            // Recovery-related errors
            case ValeriaErrorCodes.LOSSES_NOT_RECOVERED:
                return "CONTENT_WARNING";
            case ValeriaErrorCodes.RET_SERVER_UNAVAILABLE:
            case ValeriaErrorCodes.RET_ALL_SERVERS_FAILED:
                return "NETWORK_ERROR";
                
            // FMA-related errors
            case ValeriaErrorCodes.FMA_TIMEOUT:
            case ValeriaErrorCodes.FMA_SERVER_UNAVAILABLE:
            case ValeriaErrorCodes.FMA_ALL_SERVERS_FAILED:
                return "NETWORK_ERROR";
            case ValeriaErrorCodes.FMA_SYNC_FAILED:
                return "CONTENT_WARNING";
                
            // DRM-related errors
            case ValeriaErrorCodes.DESCRAMBLING_FAILED:
            case ValeriaErrorCodes.DESCRAMBLING_KEY_INVALID:
            case ValeriaErrorCodes.DESCRAMBLING_ALGORITHM_UNSUPPORTED:
                return "DRM_ERROR";
                
            // Warning-level errors
            case ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_LEAVE_WARNING:
                return "SOURCE_WARNING";
                
            default:
                return "UNKNOWN_ERROR";
        }
    }
    
    /**
     * Checks if the error is related to network connectivity
     * @param errorCode The Valeria error code
     * @return true if network-related
     */
    public static boolean isNetworkError(int errorCode) {
        // This is the same set that mapToPlayerErrorType maps to "NETWORK_ERROR".
        return errorCode == ValeriaErrorCodes.MAIN_SOURCE_TIMEOUT ||
               errorCode == ValeriaErrorCodes.MAIN_SOURCE_NETWORK_UNREACHABLE ||
               errorCode == ValeriaErrorCodes.RET_SERVER_UNAVAILABLE ||
               errorCode == ValeriaErrorCodes.RET_ALL_SERVERS_FAILED ||
               errorCode == ValeriaErrorCodes.FMA_TIMEOUT ||
               errorCode == ValeriaErrorCodes.FMA_SERVER_UNAVAILABLE ||
               errorCode == ValeriaErrorCodes.FMA_ALL_SERVERS_FAILED;
    }
    
    /**
     * Checks if the error is related to content quality or availability
     * @param errorCode The Valeria error code
     * @return true if content-related
     */
    public static boolean isContentError(int errorCode) {
        // This covers both "CONTENT_ERROR" and "CONTENT_WARNING" codes, so fatal and non-fatal
        // content errors both count.
        return errorCode == ValeriaErrorCodes.LOSSES_OVER_MAX_DISCONTINUITY ||
               errorCode == ValeriaErrorCodes.LOSSES_NOT_RECOVERED ||
               errorCode == ValeriaErrorCodes.FMA_SYNC_FAILED;
    }
    
    /**
     * Checks if the error is related to DRM/content protection
     * @param errorCode The Valeria error code
     * @return true if DRM-related
     */
    public static boolean isDrmError(int errorCode) {
        // This is the same set that mapToPlayerErrorType maps to "DRM_ERROR".
        return errorCode == ValeriaErrorCodes.DESCRAMBLING_FAILED ||
               errorCode == ValeriaErrorCodes.DESCRAMBLING_KEY_INVALID ||
               errorCode == ValeriaErrorCodes.DESCRAMBLING_ALGORITHM_UNSUPPORTED;
    }
    
    /**
     * Gets a user-friendly error description
     * @param errorCode The Valeria error code
     * @return User-friendly error description
     */
    public static String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case ValeriaErrorCodes.MAIN_SOURCE_TIMEOUT:
                return "Multicast source timeout - no packets received within timeout period";
            case ValeriaErrorCodes.MAIN_SOURCE_SOCKET_ERROR:
                return "Socket error - failed to create or bind multicast socket";
            case ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_JOIN_FAILED:
                return "Multicast join failed - unable to join multicast group";
            case ValeriaErrorCodes.MAIN_SOURCE_NETWORK_UNREACHABLE:
                return "Network unreachable - connectivity issues detected";
            case ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_LEAVE_WARNING:
                return "Multicast leave warning - failed to properly leave multicast group (non-fatal)";
            case ValeriaErrorCodes.LOSSES_OVER_MAX_DISCONTINUITY:
                return "Excessive packet losses - stream quality severely degraded";
            case ValeriaErrorCodes.LOSSES_NOT_RECOVERED:
                return "Some packets could not be recovered - minor quality impact";
            case ValeriaErrorCodes.RET_SERVER_UNAVAILABLE:
                return "RET server unavailable - recovery server not responding";
            case ValeriaErrorCodes.RET_ALL_SERVERS_FAILED:
                return "All RET servers failed - no recovery servers available";
            case ValeriaErrorCodes.FMA_TIMEOUT:
                return "FMA timeout - fast acquisition took too long, switching to multicast";
            case ValeriaErrorCodes.FMA_SERVER_UNAVAILABLE:
                return "FMA server unavailable - fast acquisition server not responding";
            case ValeriaErrorCodes.FMA_ALL_SERVERS_FAILED:
                return "All FMA servers failed - skipping fast acquisition";
            case ValeriaErrorCodes.FMA_SYNC_FAILED:
                return "FMA sync failed - burst completed but sync detection failed";
            case ValeriaErrorCodes.DESCRAMBLING_FAILED:
                return "Descrambling failed - content cannot be decrypted";
            case ValeriaErrorCodes.DESCRAMBLING_KEY_INVALID:
                return "Invalid descrambling key - decryption key is missing or invalid";
            case ValeriaErrorCodes.DESCRAMBLING_ALGORITHM_UNSUPPORTED:
                return "Unsupported descrambling algorithm - encryption method not supported";
            default:
                // Codes with no description still carry the number, so log lines can be traced.
                return "Unknown error - error code: " + errorCode;
        }
    }
}
