package com.npaw.valeria.error;

/**
 * Enum representing the severity levels of errors in the Valeria ERROR system.
 * 
 * FATAL: Causes the source to stop and throws an exception
 * NON_FATAL: Results in a log warning but source continues
 */
public enum ErrorSeverity {
    /**
     * Fatal errors that cause the source to stop and throw an exception.
     */
    FATAL,
    
    /**
     * Non-fatal errors that result in warnings but don't stop the source.
     */
    NON_FATAL;
    
    /**
     * Checks if this severity level represents a fatal error.
     * 
     * @return true if this is a fatal error
     */
    public boolean isFatal() {
        // There are only two constants, so isFatal and isNonFatal are always exact opposites.
        return this == FATAL;
    }
    
    /**
     * Checks if this severity level represents a non-fatal error.
     * 
     * @return true if this is a non-fatal error
     */
    public boolean isNonFatal() {
        return this == NON_FATAL;
    }
}
