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
            case -1000:
            case -1003:
                return "NETWORK_ERROR";
                
            // Source-related errors
            case -1001:
            case -1002:
                return "SOURCE_ERROR";
                
            // Content-related errors
            case -2002:
                return "CONTENT_ERROR";
                
            // Recovery-related errors
            case -2003:
                return "CONTENT_WARNING";
            case -2000:
            case -2004:
                return "NETWORK_ERROR";
                
            // FMA-related errors
            case -3000:
            case -3001:
            case -3002:
                return "NETWORK_ERROR";
            case -3003:
                return "CONTENT_WARNING";
                
            // DRM-related errors
            case -4000:
            case -4001:
            case -4002:
                return "DRM_ERROR";
                
            // Warning-level errors
            case -1004:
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
        return errorCode == -1000 ||
               errorCode == -1003 ||
               errorCode == -2000 ||
               errorCode == -2004 ||
               errorCode == -3000 ||
               errorCode == -3001 ||
               errorCode == -3002;
    }
    
    /**
     * Checks if the error is related to content quality or availability
     * @param errorCode The Valeria error code
     * @return true if content-related
     */
    public static boolean isContentError(int errorCode) {
        // This covers both "CONTENT_ERROR" and "CONTENT_WARNING" codes, so fatal and non-fatal
        // content errors both count.
        return errorCode == -2002 ||
               errorCode == -2003 ||
               errorCode == -3003;
    }
    
    /**
     * Checks if the error is related to DRM/content protection
     * @param errorCode The Valeria error code
     * @return true if DRM-related
     */
    public static boolean isDrmError(int errorCode) {
        // This is the same set that mapToPlayerErrorType maps to "DRM_ERROR".
        return errorCode == -4000 ||
               errorCode == -4001 ||
               errorCode == -4002;
    }
    
    /**
     * Gets a user-friendly error description
     * @param errorCode The Valeria error code
     * @return User-friendly error description
     */
    public static String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case -1000:
                return "Multicast source timeout - no packets received within timeout period";
            case -1001:
                return "Socket error - failed to create or bind multicast socket";
            case -1002:
                return "Multicast join failed - unable to join multicast group";
            case -1003:
                return "Network unreachable - connectivity issues detected";
            case -1004:
                return "Multicast leave warning - failed to properly leave multicast group (non-fatal)";
            case -2002:
                return "Excessive packet losses - stream quality severely degraded";
            case -2003:
                return "Some packets could not be recovered - minor quality impact";
            case -2000:
                return "RET server unavailable - recovery server not responding";
            case -2004:
                return "All RET servers failed - no recovery servers available";
            case -3000:
                return "FMA timeout - fast acquisition took too long, switching to multicast";
            case -3001:
                return "FMA server unavailable - fast acquisition server not responding";
            case -3002:
                return "All FMA servers failed - skipping fast acquisition";
            case -3003:
                return "FMA sync failed - burst completed but sync detection failed";
            case -4000:
                return "Descrambling failed - content cannot be decrypted";
            case -4001:
                return "Invalid descrambling key - decryption key is missing or invalid";
            case -4002:
                return "Unsupported descrambling algorithm - encryption method not supported";
            default:
                // Codes with no description still carry the number, so log lines can be traced.
                return "Unknown error - error code: " + errorCode;
        }
    }
}
