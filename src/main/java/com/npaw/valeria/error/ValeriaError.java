package com.npaw.valeria.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Base exception class for Valeria error handling system.
 * This class wraps errors in the Valeria system and provides a unified
 * error handling mechanism with specific error codes and context information.
 * 
 * The ValeriaError class encapsulates:
 * - Error codes (-1000 to -4999 range)
 * - Error severity (fatal vs non-fatal)
 * - Detailed context information 
 * - Human-readable error messages
 * - Timestamp for debugging
 */
public class ValeriaError extends Exception {
    
    /**
     * Codes are not checked at construction; an unmapped code gives the category UNKNOWN.
     */
    private final int errorCode;
    private final String errorMessage;
    private final ErrorSeverity severity;
    private final ErrorContext context;
    /**
     * This is separate from any timestamp in the context, and is exposed as "errorTimestamp" so
     * both are kept.
     */
    private final long timestamp;
    
    /**
     * Constructs a new ValeriaError with the specified parameters.
     * 
     * @param errorCode The error code (e.g., -1000, -2000, -3000)
     * @param errorMessage Human-readable error message describing the issue
     * @param severity Whether this is a fatal or non-fatal error
     * @param context The context information providing details about the error
     */
    public ValeriaError(int errorCode, String errorMessage, ErrorSeverity severity, ErrorContext context) {
        // The message also goes to Exception, so getMessage and getErrorMessage return the same
        // text.
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.severity = severity;
        this.context = context;
        // Records when the error object was built, not when the underlying failure happened.
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * Constructs a new ValeriaError with an underlying cause.
     * 
     * @param errorCode The error code
     * @param errorMessage Human-readable error message
     * @param severity Whether this is a fatal or non-fatal error
     * @param context The context information
     * @param cause The underlying cause exception
     */
    public ValeriaError(int errorCode, String errorMessage, ErrorSeverity severity, 
                       ErrorContext context, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.severity = severity;
        this.context = context;
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * Gets the error code.
     * 
     * @return The error code
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Gets the human-readable error message.
     * 
     * @return The error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Gets the error severity level.
     * 
     * @return The error severity (FATAL or NON_FATAL)
     */
    public ErrorSeverity getSeverity() {
        return severity;
    }
    
    /**
     * Gets the context information associated with this error.
     * 
     * @return The error context
     */
    public ErrorContext getContext() {
        return context;
    }
    
    /**
     * Gets the timestamp when this error was created.
     * 
     * @return Timestamp in milliseconds since epoch
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Checks if this error is fatal.
     * 
     * @return true if this is a fatal error
     */
    public boolean isFatal() {
        return severity.isFatal();
    }
    
    /**
     * Checks if this error is non-fatal.
     * 
     * @return true if this is a non-fatal error
     */
    public boolean isNonFatal() {
        return severity.isNonFatal();
    }
    
    /**
     * Gets detailed error information combining message and context.
     * 
     * @return Detailed error string with all relevant information
     */
    public String getDetailedMessage() {
        StringBuilder sb = new StringBuilder();
        // For example: "[-1000] Main source timeout - " followed by the context's formatted text.
        sb.append("[").append(errorCode).append("] ");
        sb.append(errorMessage);
        
        if (context != null) {
            sb.append(" - ").append(context.getFormattedContext());
        }
        
        return sb.toString();
    }
    
    /**
     * Gets all context data as a key-value map.
     * 
     * @return Map containing all context information
     */
    public Map<String, Object> getAllContextData() {
        // The error keys are written after the context keys, so they replace any context key with
        // the same name.
        Map<String, Object> data = context != null ? context.getContextData() : new HashMap<>();
        data.put("errorCode", errorCode);
        data.put("errorMessage", errorMessage);
        // Stored as the enum name string. Severity must not be null, or this line and isFatal
        // throw.
        data.put("severity", severity.toString());
        data.put("isFatal", isFatal());
        data.put("errorTimestamp", timestamp);
        return data;
    }
    
    /**
     * Gets the error category based on the error code.
     * 
     * @return The error category (MAIN_SOURCE, RECOVERY, BURST_FMA, DESCRAMBLING, or UNKNOWN)
     */
    public ValeriaErrorCodes.ErrorCategory getCategory() {
        // Looks up the exact code, not its range. An unlisted code such as -1005 returns UNKNOWN.
        return ValeriaErrorCodes.getErrorCategory(errorCode);
    }
    
    @Override
    public String toString() {
        // A null context is printed as the text "null" instead of throwing.
        return String.format("ValeriaError[code=%d, severity=%s, message=%s, context=%s]", 
                           errorCode, severity, errorMessage, 
                           context != null ? context.toString() : "null");
    }
}
