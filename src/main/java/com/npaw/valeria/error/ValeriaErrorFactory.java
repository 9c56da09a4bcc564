/*
 * Builds ValeriaError objects for main-source, recovery, FMA and descrambling failures. Each pairs
 * one ValeriaErrorCodes constant with a formatted message, a FATAL or NON_FATAL severity and a
 * typed context object. Every builder is a stateless static method that fills the context fields
 * its caller does not supply with fixed values such as 0, null, false or "parameter". Builders
 * that take a Throwable pass it to the five-argument ValeriaError constructor as the cause, and
 * the rest use the four-argument form. ValeriaErrorUtils.getErrorCategory groups codes by the
 * thousand-wide ranges named in the section comments, so a code placed outside its section's range
 * is reported as UNKNOWN.
 */
package com.npaw.valeria.error;

import java.util.List;

/**
 * Factory class for creating Valeria errors with proper context
 */
public class ValeriaErrorFactory {

    // Main Source Errors (-1000 to -1999)
    public static ValeriaError createMainSourceTimeout(long timeoutMs, String host, int port, int packetsReceived, long lastPacketTime) {
        // Only the timeout builder records a real timeout, packet count and last-packet time; the
        // other main-source builders pass zeros there. The sixth argument is "multicast" here and
        // for the join and leave errors, and "unknown" for the socket and unreachable errors.
        MainSourceErrorContext context = new MainSourceErrorContext(timeoutMs, host, port, packetsReceived, lastPacketTime, "multicast");
        // The message for timeoutMs 5000 and port 1234 reads "Main source timeout after 5000ms
        // waiting for packets from <host>:1234", and the error carries no cause.
        return new ValeriaError(
            ValeriaErrorCodes.MAIN_SOURCE_TIMEOUT,
            String.format("Main source timeout after %dms waiting for packets from %s:%d", timeoutMs, host, port),
            ErrorSeverity.FATAL,
            context
        );
    }

    public static ValeriaError createMainSourceSocketError(String host, int port, Throwable cause) {
        // Passes "unknown" rather than "multicast" as the sixth argument, as
        // createNetworkUnreachable also does.
        MainSourceErrorContext context = new MainSourceErrorContext(0, host, port, 0, 0, "unknown");
        // The cause goes in as the fifth constructor argument, so the underlying exception stays
        // attached to the error.
        return new ValeriaError(
            ValeriaErrorCodes.MAIN_SOURCE_SOCKET_ERROR,
            String.format("Socket error connecting to %s:%d", host, port),
            ErrorSeverity.FATAL,
            context,
            cause
        );
    }

    public static ValeriaError createMulticastJoinFailed(String host, int port, Throwable cause) {
        MainSourceErrorContext context = new MainSourceErrorContext(0, host, port, 0, 0, "multicast");
        // A failed join is FATAL, while a failed leave below is built NON_FATAL.
        return new ValeriaError(
            ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_JOIN_FAILED,
            String.format("Failed to join multicast group %s:%d", host, port),
            ErrorSeverity.FATAL,
            context,
            cause
        );
    }

    /**
     * -1004 is the only main-source code built as NON_FATAL.
     */
    public static ValeriaError createMulticastLeaveWarning(String host, int port, Throwable cause) {
        MainSourceErrorContext context = new MainSourceErrorContext(0, host, port, 0, 0, "multicast");
        return new ValeriaError(
            ValeriaErrorCodes.MAIN_SOURCE_MULTICAST_LEAVE_WARNING,
            String.format("Failed to leave multicast group %s:%d (non-fatal)", host, port),
            ErrorSeverity.NON_FATAL,
            context,
            cause
        );
    }

    public static ValeriaError createNetworkUnreachable(String host, int port, Throwable cause) {
        MainSourceErrorContext context = new MainSourceErrorContext(0, host, port, 0, 0, "unknown");
        return new ValeriaError(
            ValeriaErrorCodes.MAIN_SOURCE_NETWORK_UNREACHABLE,
            String.format("Network unreachable for %s:%d", host, port),
            ErrorSeverity.FATAL,
            context,
            cause
        );
    }

    // Recovery Errors (-2000 to -2999)
    public static ValeriaError createLossesOverMaxDiscontinuity(int lostPackets, int maxDiscontinuity, double lossPercentage) {
        // This is the only builder that fills the last recovery-context slot, with
        // maxDiscontinuity. Recovered count and retry attempts are zero and the server list is
        // null.
        RecoveryErrorContext context = new RecoveryErrorContext(lostPackets, 0, 0, lossPercentage, null, maxDiscontinuity);
        // For 50 lost packets and a maximum of 20, the message reads "Lost 50 consecutive packets,
        // exceeding max discontinuity of 20".
        return new ValeriaError(
            ValeriaErrorCodes.LOSSES_OVER_MAX_DISCONTINUITY,
            String.format("Lost %d consecutive packets, exceeding max discontinuity of %d", lostPackets, maxDiscontinuity),
            ErrorSeverity.FATAL,
            context
        );
    }

    public static ValeriaError createLossesNotRecovered(int lostPackets, int recoveredPackets, int retryAttempts, double lossPercentage) {
        RecoveryErrorContext context = new RecoveryErrorContext(lostPackets, recoveredPackets, retryAttempts, lossPercentage, null, 0);
        // The message derives the unrecovered count as lostPackets minus recoveredPackets. For 10
        // lost, 7 recovered and 2.5 percent, it reads "Failed to recover 3 out of 10 lost packets
        // (2.50% loss)".
        return new ValeriaError(
            ValeriaErrorCodes.LOSSES_NOT_RECOVERED,
            String.format("Failed to recover %d out of %d lost packets (%.2f%% loss)", 
                lostPackets - recoveredPackets, lostPackets, lossPercentage),
            ErrorSeverity.NON_FATAL,
            context
        );
    }

    public static ValeriaError createRetServerUnavailable(String serverAddress, int retryAttempts, Throwable cause) {
        // List.of wraps the single address in an immutable one-element list and throws
        // NullPointerException if serverAddress is null.
        RecoveryErrorContext context = new RecoveryErrorContext(0, 0, retryAttempts, 0, List.of(serverAddress), 0);
        return new ValeriaError(
            ValeriaErrorCodes.RET_SERVER_UNAVAILABLE,
            String.format("RET server %s unavailable after %d attempts", serverAddress, retryAttempts),
            ErrorSeverity.NON_FATAL,
            context,
            cause
        );
    }

    public static ValeriaError createRetAllServersFailed(List<String> failedServers, int totalAttempts) {
        RecoveryErrorContext context = new RecoveryErrorContext(0, 0, totalAttempts, 0, failedServers, 0);
        // The server count comes from failedServers.size(), so a null list throws here, and an
        // empty list gives "All 0 RET servers failed".
        return new ValeriaError(
            ValeriaErrorCodes.RET_ALL_SERVERS_FAILED,
            String.format("All %d RET servers failed after %d total attempts", failedServers.size(), totalAttempts),
            ErrorSeverity.NON_FATAL,
            context
        );
    }

    public static ValeriaError createLossesExceededThreshold(double currentLossPercentage, double maxLossThreshold, int consecutiveSeconds, int maxConsecutiveSeconds) {
        // Only currentLossPercentage reaches the context. The threshold and both second counts
        // appear only in the message text.
        RecoveryErrorContext context = new RecoveryErrorContext(0, 0, 0, currentLossPercentage, null, 0);
        // Inputs 7.5, 5.0, 3 and 2 give "Packet loss 7.50% exceeded threshold 5.00% for 3
        // consecutive seconds (max allowed: 2)". This and the discontinuity case are the two FATAL
        // recovery errors.
        return new ValeriaError(
            ValeriaErrorCodes.LOSSES_EXCEEDED_THRESHOLD,
            String.format("Packet loss %.2f%% exceeded threshold %.2f%% for %d consecutive seconds (max allowed: %d)", 
                currentLossPercentage, maxLossThreshold, consecutiveSeconds, maxConsecutiveSeconds),
            ErrorSeverity.FATAL,
            context
        );
    }

    // FMA Errors (-3000 to -3999)
    public static ValeriaError createFMATimeout(long burstDurationMs, int packetsReceived, String fmaServer, long timeoutConfigured) {
        // All three FMA builders pass false as the fourth context argument. Only this one records
        // the configured timeout; the other two pass 0.
        FMAErrorContext context = new FMAErrorContext(burstDurationMs, packetsReceived, fmaServer, false, timeoutConfigured);
        return new ValeriaError(
            ValeriaErrorCodes.FMA_TIMEOUT,
            String.format("FMA timeout after %dms, received %d packets from %s", burstDurationMs, packetsReceived, fmaServer),
            ErrorSeverity.NON_FATAL,
            context
        );
    }

    public static ValeriaError createFMAServerUnavailable(String fmaServer, Throwable cause) {
        // No burst has run, so burst duration and packet count are zero, and the error is
        // NON_FATAL like every FMA error here.
        FMAErrorContext context = new FMAErrorContext(0, 0, fmaServer, false, 0);
        return new ValeriaError(
            ValeriaErrorCodes.FMA_SERVER_UNAVAILABLE,
            String.format("FMA server %s unavailable", fmaServer),
            ErrorSeverity.NON_FATAL,
            context,
            cause
        );
    }

    public static ValeriaError createFMASyncFailed(long burstDurationMs, int packetsReceived, String fmaServer) {
        FMAErrorContext context = new FMAErrorContext(burstDurationMs, packetsReceived, fmaServer, false, 0);
        return new ValeriaError(
            ValeriaErrorCodes.FMA_SYNC_FAILED,
            String.format("FMA sync detection failed after %dms burst with %d packets from %s", burstDurationMs, packetsReceived, fmaServer),
            ErrorSeverity.NON_FATAL,
            context
        );
    }

    // Descrambling Errors (-4000 to -4999)
    public static ValeriaError createDescramblingFailed(String algorithm, boolean keyProvided, Throwable cause) {
        // keyProvided comes from the caller, while the third argument is fixed to true and the key
        // source to "parameter".
        DescramblingErrorContext context = new DescramblingErrorContext(algorithm, keyProvided, true, "parameter");
        return new ValeriaError(
            ValeriaErrorCodes.DESCRAMBLING_FAILED,
            String.format("Descrambling failed using algorithm %s (key provided: %s)", algorithm, keyProvided),
            ErrorSeverity.FATAL,
            context,
            cause
        );
    }

    public static ValeriaError createDescramblingKeyInvalid(String algorithm, String keySource) {
        // keySource fills the slot that the other two descrambling builders set to "parameter",
        // and keyProvided is fixed to true.
        DescramblingErrorContext context = new DescramblingErrorContext(algorithm, true, true, keySource);
        return new ValeriaError(
            ValeriaErrorCodes.DESCRAMBLING_KEY_INVALID,
            String.format("Invalid descrambling key for algorithm %s from %s", algorithm, keySource),
            ErrorSeverity.FATAL,
            context
        );
    }

    public static ValeriaError createDescramblingAlgorithmUnsupported(String algorithm) {
        // Both booleans are false here, unlike the other two descrambling builders.
        DescramblingErrorContext context = new DescramblingErrorContext(algorithm, false, false, "parameter");
        // Algorithm "xyz" gives "Descrambling algorithm 'xyz' is not supported". All three
        // descrambling errors are FATAL.
        return new ValeriaError(
            ValeriaErrorCodes.DESCRAMBLING_ALGORITHM_UNSUPPORTED,
            String.format("Descrambling algorithm '%s' is not supported", algorithm),
            ErrorSeverity.FATAL,
            context
        );
    }
}
