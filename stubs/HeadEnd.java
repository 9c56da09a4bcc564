/*
 * Stand-in for the operator's head-end, which can't be had here: a multicast RTP streamer, a
 * retransmission (RET) server and a fast-start (FMA) server, written from what the library sends
 * and expects. Run it inside the namespace of stubs/netns.sh, with no build step:
 *
 *   java stubs/HeadEnd.java --input in.ts --group 239.1.1.1 --port 5004 [--source 10.99.0.1]
 *       [--rate 200] [--loss N] [--key HEX --iv HEX] [--ret-port P] [--fma-port P] [--seconds S]
 *
 * The streamer sends the input's 188-byte TS packets, 7 to a datagram, as RTP (payload type 33)
 * to group:port at --rate datagrams a second from --source, looping over the file. --loss N leaves
 * every Nth datagram out of the multicast stream, but the RET server still holds it. --key and
 * --iv scramble each TS packet with a payload as GenericRTPDataSource.decryptPacket undoes it.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HeadEnd {

    static final int TS_SIZE = 188;
    static final int TS_PER_DATAGRAM = 7;
    static final int HISTORY = 4096;
    static final int RTP_MP2TS_TYPE = 33;
    static final int RTP_UNI_TYPE = 98;
    static final int RTP_RET_TYPE = 99;
    static final int RTCP_APP = 204;
    /** How far back an FMA burst starts. */
    static final long BURST_BACKLOG_MS = 500;
    /**
     * How far the FMA server's live edge trails the multicast: it serves from its buffer, so the
     * first multicast packet a client gets after its join comes before that packet's unicast copy.
     */
    static final long FMA_LAG_MS = 200;

    final InetAddress group;
    final int port;
    final int rate;
    final byte[][] tsPackets;
    final int ssrc = new Random().nextInt();
    final int firstSeq = new Random().nextInt(0x10000);

    /** The RTP datagrams of the last HISTORY packets, by packet count modulo HISTORY. */
    final byte[][] history = new byte[HISTORY][];
    /** How many packets have been produced so far. */
    long produced = 0;

    HeadEnd(InetAddress group, int port, int rate, byte[][] tsPackets) {
        this.group = group;
        this.port = port;
        this.rate = rate;
        this.tsPackets = tsPackets;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        byte[] input = Files.readAllBytes(Paths.get(options.get("input")));
        byte[][] tsPackets = new byte[input.length / TS_SIZE][];
        for (int i = 0; i < tsPackets.length; i++) {
            tsPackets[i] = new byte[TS_SIZE];
            System.arraycopy(input, i * TS_SIZE, tsPackets[i], 0, TS_SIZE);
            if (options.containsKey("key")) {
                scramble(tsPackets[i], hex(options.get("key")), hex(options.getOrDefault("iv", "00000000000000000000000000000000")));
            }
        }
        HeadEnd headEnd = new HeadEnd(InetAddress.getByName(options.get("group")),
                Integer.parseInt(options.get("port")), Integer.parseInt(options.getOrDefault("rate", "200")), tsPackets);
        if (options.containsKey("ret-port")) {
            DatagramSocket retSocket = new DatagramSocket(Integer.parseInt(options.get("ret-port")));
            start(() -> headEnd.serveRet(retSocket));
        }
        if (options.containsKey("fma-port")) {
            DatagramSocket fmaSocket = new DatagramSocket(Integer.parseInt(options.get("fma-port")));
            start(() -> headEnd.serveFma(fmaSocket));
        }
        if (options.containsKey("seconds")) {
            Thread stopper = new Thread(() -> {
                try {
                    Thread.sleep(1000L * Integer.parseInt(options.get("seconds")));
                } catch (InterruptedException ignored) {
                }
                System.exit(0);
            });
            stopper.setDaemon(true);
            stopper.start();
        }
        String source = options.get("source");
        headEnd.stream(source == null ? new InetSocketAddress(0) : new InetSocketAddress(source, 0),
                Integer.parseInt(options.getOrDefault("loss", "0")));
    }

    interface Job {
        void run() throws Exception;
    }

    static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Encrypts the whole 16-byte blocks after the header and adaptation field with AES/CBC/NoPadding
     * from the IV, and sets transport_scrambling_control to 10. Packets without a payload stay clear.
     */
    static void scramble(byte[] ts, byte[] key, byte[] iv) throws Exception {
        int adaptationFieldControl = (ts[3] & 0x30) >> 4;
        if (ts[0] != 0x47 || (adaptationFieldControl & 1) == 0) return;
        int start = adaptationFieldControl == 3 ? 5 + (ts[4] & 0xFF) : 4;
        if (start >= TS_SIZE) return;
        int blocks = (TS_SIZE - start) / 16 * 16;
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        cipher.doFinal(ts, start, blocks, ts, start);
        ts[3] = (byte) ((ts[3] & 0x3F) | 0x80);
    }

    int seqOf(long n) {
        return (int) ((firstSeq + n) & 0xFFFF);
    }

    /** Builds the RTP datagram of packet n: version 2, payload type 33, 90 kHz timestamps. */
    byte[] rtp(long n) {
        byte[] datagram = new byte[12 + TS_SIZE * TS_PER_DATAGRAM];
        long timestamp = n * 90000 / rate;
        int seq = seqOf(n);
        byte[] header = {(byte) 0x80, RTP_MP2TS_TYPE, (byte) (seq >> 8), (byte) seq,
                (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                (byte) (ssrc >> 24), (byte) (ssrc >> 16), (byte) (ssrc >> 8), (byte) ssrc};
        System.arraycopy(header, 0, datagram, 0, 12);
        for (int i = 0; i < TS_PER_DATAGRAM; i++) {
            byte[] ts = tsPackets[(int) ((n * TS_PER_DATAGRAM + i) % tsPackets.length)];
            System.arraycopy(ts, 0, datagram, 12 + i * TS_SIZE, TS_SIZE);
        }
        return datagram;
    }

    /** Packet n as held, or null once it has left the history. */
    synchronized byte[] held(long n) {
        return n >= 0 && n < produced && n >= produced - HISTORY ? history[(int) (n % HISTORY)] : null;
    }

    void stream(InetSocketAddress from, int loss) throws Exception {
        MulticastSocket socket = new MulticastSocket(from);
        socket.setTimeToLive(1);
        long period = 1_000_000_000L / rate;
        long begin = System.nanoTime();
        System.out.println("HeadEnd: streaming " + tsPackets.length + " TS packets to " + group.getHostAddress() + ":" + port);
        for (long n = 0; ; n++) {
            byte[] datagram = rtp(n);
            synchronized (this) {
                history[(int) (n % HISTORY)] = datagram;
                produced = n + 1;
                notifyAll();
            }
            if (loss <= 0 || n % loss != loss - 1) {
                socket.send(new DatagramPacket(datagram, datagram.length, group, port));
            }
            long wait = begin + (n + 1) * period - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
    }

    /** The same datagram as another payload type; type 99 puts the sequence number before the payload. */
    static byte[] retype(byte[] datagram, int payloadType) {
        int extra = payloadType == RTP_RET_TYPE ? 2 : 0;
        byte[] copy = new byte[datagram.length + extra];
        System.arraycopy(datagram, 0, copy, 0, 12);
        System.arraycopy(datagram, 2, copy, 12, extra);
        System.arraycopy(datagram, 12, copy, 12 + extra, datagram.length - 12);
        copy[1] = (byte) payloadType;
        return copy;
    }

    /**
     * The data of an NPAW APP request for this channel, after the channel's address and port, or
     * null for any other datagram.
     */
    byte[] npawRequest(DatagramPacket packet) {
        byte[] d = packet.getData();
        int length = packet.getLength();
        if (length < 20 || (d[1] & 0xFF) != RTCP_APP || !new String(d, 8, 4).equals("NPAW")) return null;
        byte[] address = {d[12], d[13], d[14], d[15]};
        int channelPort = ((d[16] & 0xFF) << 8) | (d[17] & 0xFF);
        try {
            if (!InetAddress.getByAddress(address).equals(group) || channelPort != port) return null;
        } catch (IOException e) {
            return null;
        }
        byte[] rest = new byte[length - 18];
        System.arraycopy(d, 18, rest, 0, rest.length);
        return rest;
    }

    /** Answers NPAW RET requests: after a 2-byte separator, PID/BLP pairs of 16 bits each. */
    void serveRet(DatagramSocket socket) throws Exception {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            byte[] data = npawRequest(request);
            if (data == null) continue;
            for (int i = 2; i + 4 <= data.length; i += 4) {
                int pid = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                int blp = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                for (int bit = -1; bit < 16; bit++) {
                    if (bit >= 0 && (blp & (1 << bit)) == 0) continue;
                    int seq = (pid + bit + 1) & 0xFFFF;
                    long n;
                    synchronized (this) {
                        n = produced - 1 - ((seqOf(produced - 1) - seq) & 0xFFFF);
                    }
                    byte[] datagram = held(n);
                    System.out.println("HeadEnd: RET request for " + seq + (datagram == null ? ", no longer held" : ""));
                    if (datagram == null) continue;
                    byte[] answer = retype(datagram, RTP_RET_TYPE);
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            }
        }
    }

    /** Answers NPAW FMA requests: 0x64 and the burst percent / 10 start a burst, 0x65 stops it. */
    void serveFma(DatagramSocket socket) throws Exception {
        Map<SocketAddress, AtomicBoolean> sessions = new HashMap<>();
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            byte[] data = npawRequest(request);
            if (data == null || data.length < 2) continue;
            SocketAddress client = request.getSocketAddress();
            AtomicBoolean previous = sessions.remove(client);
            if (previous != null) previous.set(true);
            System.out.println("HeadEnd: FMA " + ((data[0] & 0xFF) == 0x64 ? "start at " + data[1] * 10 + "%" : "stop") + " for " + client);
            if ((data[0] & 0xFF) != 0x64) continue;
            AtomicBoolean stopped = new AtomicBoolean();
            sessions.put(client, stopped);
            int percent = Math.max(1, data[1] * 10);
            start(() -> burst(socket, client, percent, stopped));
        }
    }

    /**
     * Sends the packets from BURST_BACKLOG_MS back as type 98, faster than live by the percent, then,
     * once caught up with its live edge, each live packet as type 33 until stopped.
     */
    void burst(DatagramSocket socket, SocketAddress client, int percent, AtomicBoolean stopped) throws Exception {
        long interval = 100_000_000_000L / rate / percent;
        long lag = FMA_LAG_MS * rate / 1000;
        long next;
        synchronized (this) {
            next = Math.max(Math.max(0, produced - HISTORY), produced - BURST_BACKLOG_MS * rate / 1000);
        }
        long begin = System.nanoTime();
        for (long sent = 0; !stopped.get(); sent++, next++) {
            boolean live;
            synchronized (this) {
                live = next >= produced - lag;
                while (next >= produced - lag && !stopped.get()) wait(100);
            }
            byte[] datagram = held(next);
            if (datagram == null) continue;
            byte[] answer = live ? datagram : retype(datagram, RTP_UNI_TYPE);
            socket.send(new DatagramPacket(answer, answer.length, client));
            long wait = live ? 0 : begin + (sent + 1) * interval - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
    }
}
