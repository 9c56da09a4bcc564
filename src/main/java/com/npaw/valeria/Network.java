package com.npaw.valeria;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The device's network interfaces, as RTCPUtils.CNAME() asks about them.
 */
public class Network {

    /**
     * True when the interface eth0 exists and is up.
     */
    public static boolean isConnectedEthernet() throws SocketException {
        NetworkInterface ethernet = NetworkInterface.getByName("eth0");
        return ethernet != null && ethernet.isUp();
    }

    /**
     * The hardware address of the named interface as colon-separated hex pairs, for example
     * "02:42:AC:11:00:02", or null when the interface or its address is missing.
     */
    public static String getMACAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (mac == null) {
                return null;
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                if (address.length() > 0) address.append(':');
                address.append(String.format("%02X", b));
            }
            return address.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
