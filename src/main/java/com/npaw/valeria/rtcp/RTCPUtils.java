/*
 * Helpers for the RTCP builders: a random SSRC, a CNAME taken from the network interface's MAC
 * address, byte-array concatenation, big-endian integer encoding and padding to four bytes. All
 * are static; the synchronized ones share the class lock.
 */
package com.npaw.valeria.rtcp;

import com.npaw.valeria.Network;

/**
 * Utils for RTCP packets
 */
public class RTCPUtils {
    public static long SSRC() {
        // Math.random returns a value in [0, 1), so the result always falls between 1 and 65535.
        return (long) (0xFFFF * Math.random()) + 1;
    }

    public static String CNAME() {
        String iface	= "eth0";
        try {
            iface		= Network.isConnectedEthernet() ? "eth0" : "wlan0";
        } catch (Exception e) {
            // keep the default interface
        }

        StringBuilder CNAME = new StringBuilder();
        String MAC = Network.getMACAddress(iface);

        if (MAC == null || MAC.isEmpty()) {
            // With no MAC address, the CNAME falls back to "test-" plus the current milliseconds,
            // "@localhost".
            CNAME = new StringBuilder(String.format("test-%d@localhost", System.currentTimeMillis()));
        }
        else {
            // The MAC's hex digits without the colons, for example "0242AC110002".
            CNAME.append(String.join("", MAC.split(":")));
        }

        return CNAME.toString();
    }

    public static synchronized byte[] append(byte[] packetA, byte[] packetB) {
        byte[] packetAB = new byte[packetA.length + packetB.length];
        int index;

        for (index = 0; index < packetA.length; index++)
            packetAB[index] = packetA[index];
        for (index = 0; index < packetB.length; index++)
            packetAB[index + packetA.length] = packetB[index];

        return packetAB;
    }

    public static synchronized byte[] longToBytes(long ldata, int n) {
        int index;
        byte[] buff = new byte[n];

        for (index = n - 1; index >= 0; index--) {
            // Writes from the last byte backwards, so longToBytes(0x1234, 2) gives {0x12, 0x34}.
            // Bytes above n are dropped.
            buff[index] = (byte) ldata;
            ldata >>= 8;
        }
        return buff;
    }

    public static synchronized int calculatePadLength(int lengthOfUnpaddedPacket) {
        // IEEEremainder rounds the quotient to the nearest integer, ties to even, so the remainder
        // may be negative. 5 gives 1, so 3 pad bytes; 14 gives -2, so 2; 7 gives -1, so 1; 8 gives
        // 0.
        int remain = (int) Math.IEEEremainder(lengthOfUnpaddedPacket, 4);
        int padLen = 0;

        if (remain < 0)
            padLen = Math.abs(remain);
        else if (remain > 0)
            padLen = 4 - remain;

        return padLen;
    }
}
