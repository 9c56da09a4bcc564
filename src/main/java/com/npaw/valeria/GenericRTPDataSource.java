package com.npaw.valeria;

import static android.os.Process.THREAD_PRIORITY_AUDIO;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.Nullable;

import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorFactory;
import com.npaw.valeria.rtp.GenericRTPBackupSource;
import com.npaw.valeria.rtp.GenericRTPBurstSource;
import com.npaw.valeria.rtp.GenericRTPMainSource;
import com.npaw.valeria.rtp.RTPPacket;
import com.npaw.valeria.rtp.RTPPacketList;
import com.npaw.valeria.rtp.RTPPacketListOrdered;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A generic RTP data source.
 */
public class GenericRTPDataSource {

    public static final int MAX_MTU = 1500;

    /**
     * The timeout handed to every GenericRTPMainSource this class creates.
     */
    public static final int RTP_SOURCE_TIMEOUT = 4000;

    @Nullable
    private final GenericTransferListener transferListener;

    @Nullable
    private final GenericRTPDataSourceErrorListener errorListener;

    private String host;
    private int port;
    private boolean isSSM = false;
    private InetAddress sourceAddress = null;
    private InetAddress groupAddress = null;
    /**
     * -1 until the first packet is delivered; after that, the 16-bit RTP sequence number (0–65535)
     * of the last packet handed out.
     */
    private int currentSeqNumber = -1;
    private boolean isOpen = false;
    private boolean startBuffering = true;

    private GenericRTPDataSource.RTPMainHolder mainHolder;
    @Nullable
    private RTPBackupHolder backupHolder;
    @Nullable
    private RTPBurstHolder burstHolder;

    private Map<String, String> configParams;
    private Cipher cipher = null;

    /**
     * null means the next read picks a source. "main", "burst" or "backup" means that source still
     * has bytes of a partly read packet.
     */
    private String nextReadingSource = null;
    private String currentReadingSource = null;

    /**
     * True from open() in burst mode until the handover number is reached or unicast is aborted.
     */
    private boolean inBurstPhase = false;

    /**
     * Flag indicating if a fatal error has occurred
     */
    private boolean fatalErrorOccurred = false;
    
    /**
     * Last ValeriaError that occurred when fatalErrorOccurred is true
     */
    private ValeriaError lastFatalError = null;
    
    /**
     * Counters for descrambling operations
     */
    private int descramblingSuccessCount = 0;
    private int descramblingFailureCount = 0;

    /**
     * Generic constructor
     */
    public GenericRTPDataSource() {
        this.transferListener = null;
        this.errorListener = null;
    }

    /**
     * Generic constructor including a listener for TransferEvents.
     */
    public GenericRTPDataSource(GenericRTPDataSource.GenericTransferListener listener) {
        this.transferListener = listener;
        this.errorListener = null;
    }
    
    /**
     * Generic constructor including a listener for both TransferEvents and ErrorEvents.
     */
    public GenericRTPDataSource(GenericRTPDataSource.GenericTransferListener listener, GenericRTPDataSourceErrorListener errorListener) {
        this.transferListener = listener;
        this.errorListener = errorListener;
    }

    /**
     * @param uri RTP URI (rtp://[source@]group:port?params)
     * @throws IOException
     */
    public void open(Uri uri) throws IOException {
        // Initialize logging properties from environment/system properties
        ValeriaLog.checkAndApplySystemProperty();
        
        ValeriaLog.i(String.format("GenericRTPDataSource.open(%s)", hideDescramblingSecrets(uri.toString())));

        // Parse SSM URL
        parseSSMUrl(uri.toString());

        // parseSSMUrl must leave groupAddress set. host is the group in numeric form, and it is
        // what every holder is given.
        this.host = groupAddress.getHostAddress();
        this.port = extractPortFromUrl(uri.toString());

        // This holder must exist before the burst holder, which attaches its first-packet listener
        // to it.
        this.mainHolder = new GenericRTPDataSource.RTPMainHolder(host, port, isSSM, sourceAddress, groupAddress);

        configParams = new HashMap<>();

        Set<String> queryParams = uri.getQueryParameterNames();
        for (String key : queryParams) {
            // For a repeated key, only the first value is kept.
            String value = uri.getQueryParameter(key);
            configParams.put(key, value);
        }

        // Descrambling is set up only when descrambleAlgorithm is present and not "none". That
        // same parameter, defaulting to AES/CBC/NoPadding, names the Cipher transformation.
        if (!configParams.getOrDefault("descrambleAlgorithm", "none").equals("none")) {
            try {
                // Validate decrypt key exists
                String keyHex = configParams.get("descrambleKey");
                if (keyHex == null || keyHex.isEmpty()) {
                    ValeriaError keyError = ValeriaErrorFactory.createDescramblingKeyInvalid(
                        configParams.getOrDefault("descrambleAlgorithm", "AES/CBC/NoPadding"), "parameter");
                    handleError(keyError);
                    // open() stops here without opening any source or setting isOpen. This line is
                    // reached only when handleError treats the error as non-fatal; otherwise
                    // handleError throws.
                    return;
                }

                // descrambleKey and descrambleIV are hex strings, with two characters per byte.
                byte[] aesKey = hexStringToByteArray(keyHex);
                byte[] iv = hexStringToByteArray(Objects.requireNonNull(configParams.getOrDefault("descrambleIV", "00000000000000000000000000000000")));

                String algorithm = configParams.getOrDefault("descrambleAlgorithm", "AES/CBC/NoPadding");
                this.cipher = Cipher.getInstance(algorithm);
                SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            } catch (RTPDataSourceException e) {
                // The missing-key error above, already reported by handleError
                throw e;
            } catch (Exception e) {
                ValeriaLog.e(">>>>> Impossible to init decryptor: " + e.getMessage());
                
                String algorithm = configParams.getOrDefault("descrambleAlgorithm", "AES/CBC/NoPadding");
                ValeriaError initError;
                
                // Exceptions whose message mentions "algorithm" are reported as an unsupported
                // algorithm. Every other failure, including a bad IV, is reported as an invalid
                // key. If handleError does not throw, open() carries on with the remaining setup.
                if (e.getMessage() != null && e.getMessage().contains("algorithm")) {
                    initError = ValeriaErrorFactory.createDescramblingAlgorithmUnsupported(algorithm);
                } else {
                    initError = ValeriaErrorFactory.createDescramblingKeyInvalid(algorithm, "parameter");
                }
                handleError(initError);
            }
        }

        if (configParams.containsKey("retHost") && configParams.containsKey("retPort")) {
            // Both holders get the multicast group and port. retHost/retPort and fmaHost/fmaPort
            // reach them only through configParams.
            this.backupHolder = new RTPBackupHolder(InetAddress.getByName(host), port);
            backupHolder.open(configParams);
        }

        if (configParams.containsKey("fmaHost") && configParams.containsKey("fmaPort")) {
            this.burstHolder = new RTPBurstHolder(InetAddress.getByName(host), port, mainHolder);
            burstHolder.open(configParams);
            // In burst mode the main holder is not opened here. The burst holder opens it later
            // from onMulticastSync or onUnicastAborted.
            inBurstPhase = true;
        } else {
            this.mainHolder.open();
            inBurstPhase = false;
        }

        if (transferListener != null) {
            transferListener.onTransferStart();
        }

        // isOpen is set only after every source has opened, so an exception above leaves it false
        // and close() will not call onTransferEnd.
        isOpen = true;

    }

    /**
     * Close the RTP data source.
     *
     * @throws IOException
     */
    public void close() throws IOException {
        ValeriaLog.i(">> Requested to close main source");
        // Each holder is closed, open or not, so that its handler thread ends; a holder's close()
        // only closes its source while it is open, so close() also works after a partial open or a
        // second call.
        if (mainHolder != null) {
            ValeriaLog.i(">> Requested to close main holder");
            mainHolder.close();
        }
        if (burstHolder != null) {
            ValeriaLog.i(">> Requested to close burst holder");
            burstHolder.close();
        }
        if (backupHolder != null) {
            ValeriaLog.i(">> Requested to close backup holder");
            backupHolder.close();
        }
        // onTransferEnd fires at most once per successful open.
        if (isOpen) {
            isOpen = false;
            if (transferListener != null) {
                transferListener.onTransferEnd();
            }
        }
        
        // Clean up packet buffer pool resources
        RTPPacket.clearBufferPools();
    }

    /**
     * Reads the next chunk of RTP data
     *
     * @param buffer
     * @param offset
     * @param readLength
     * @return number of bytes read.
     */
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Once handleError has recorded a fatal error, every later read rethrows it instead of
        // reading.
        int length = 0;

        // Check for fatal errors before attempting to read
        if (fatalErrorOccurred && lastFatalError != null) {
            // Re-throw the last fatal error
            throw new RTPDataSourceException(lastFatalError);
        }

        // Called before a source is chosen, so the backup sees the last delivered sequence number
        // on every read, including reads that return 0.
        if (backupHolder != null) {
            backupHolder.tick(currentSeqNumber);
        }

        // Keep reading the current source while it has data pending, otherwise choose the next one
        if (nextReadingSource != null) {
            // A packet larger than readLength is delivered across several calls. This path
            // finishes it from the same source without touching currentSeqNumber, which was
            // already set when the packet's first bytes were read.
            length = readFromCurrentSource(buffer, offset, readLength);
        } else {
            length = selectNextSource(buffer, offset, readLength);
        }

        if (length > 0) {
            ValeriaLog.v("GenericRTPDataSource.read() -> " + length + "B from:" + currentReadingSource
                    + ". nextReadingSource: " + nextReadingSource + ". currentSeqNumber: " + currentSeqNumber + ". inBurstPhase: " + inBurstPhase);
        }

        if (length > 0 && transferListener != null) {
            transferListener.onBytesTransferred(length);
        }
        return length;
    }

    private int readFromCurrentSource(byte[] buffer, int offset, int readLength) throws IOException {
        int length = 0;
        switch (nextReadingSource) {
            case "main":
                int[] mainResult = mainHolder.read(buffer, offset, readLength);
                length = mainResult[0];
                currentReadingSource = "main";
                nextReadingSource = mainResult[1] > 0 ? "main" : null;
                break;
            case "burst":
                int[] burstResult = burstHolder.read(buffer, offset, readLength);
                length = burstResult[0];
                currentReadingSource = "burst";
                nextReadingSource = burstResult[1] > 0 ? "burst" : null;
                break;
            case "backup":
                int[] backupResult = backupHolder.read(buffer, offset, readLength);
                length = backupResult[0];
                currentReadingSource = "backup";
                nextReadingSource = backupResult[1] > 0 ? "backup" : null;
                break;
            default:
                nextReadingSource = null;
        }

        return length;
    }

    private int selectNextSource(byte[] buffer, int offset, int readLength) throws IOException {

        int length = 0;

        // While in burst phase only the burst queue is read, even if main already holds packets.
        // Main's queue keeps filling meanwhile and takes over after the handover number.
        if (inBurstPhase) {
            int[] burstResult = burstHolder.read(buffer, offset, readLength);
            length = burstResult[0];
            // All holders share this result layout: [0] is the bytes copied, [1] is non-zero while
            // the packet still has bytes left, and [2] is that packet's sequence number. The
            // sequence number only advances when bytes were actually copied, because an empty read
            // returns -1 in [2].
            currentSeqNumber = length > 0 ? burstResult[2] : currentSeqNumber;
            currentReadingSource = "burst";
            nextReadingSource = burstResult[1] > 0 ? "burst" : null;

            // Burst phase ends once the last delivered packet is the one right before the first
            // multicast packet (finalSeqNumber) and no part of it is still pending. finalSeqNumber
            // stays at -99 until main delivers its first packet.
            if (RTPPacket.calcRTPDistance(currentSeqNumber, burstHolder.finalSeqNumber) == 1 && nextReadingSource == null) {
                ValeriaLog.i("BURST PHASE ENDED");
                inBurstPhase = false;
            }
        } else if (mainHolder.isOpen() && mainHolder.hasData()) {
            if (backupHolder == null) {
                int[] mainResult = mainHolder.read(buffer, offset, readLength);
                length = mainResult[0];
                currentSeqNumber = length > 0 ? mainResult[2] : currentSeqNumber;
                currentReadingSource = "main";
                nextReadingSource = mainResult[1] > 0 ? "main" : null;
            } else if (currentSeqNumber > -1 && backupHolder.isOpen() && currentSeqNumber == backupHolder.getFirstSequenceNumber()) {
                int[] backupResult = backupHolder.read(buffer, offset, readLength);
                length = backupResult[0];
                currentSeqNumber = length > 0 ? backupResult[2] : currentSeqNumber;
                currentReadingSource = "backup";
                nextReadingSource = backupResult[1] > 0 ? "backup" : null;
            } else {
                // The main queue's front is neither the packet just delivered nor the one right
                // after it, so there is a gap between them. For example, with currentSeqNumber 100
                // and main front 103, packets 101 and 102 are missing. While the backup is open, main
                // is held back until the backup supplies 101 or 101 is given up. While
                // currentSeqNumber is still -1, or once the backup is closed, main is read directly.
                if (currentSeqNumber != -1 && backupHolder.isOpen() && currentSeqNumber != mainHolder.getFirstSequenceNumber() && RTPPacket.calcRTPDistance(currentSeqNumber, mainHolder.getFirstSequenceNumber()) != 1) {
                    // The backup's front packet is the one right after currentSeqNumber, so it
                    // fills the gap before main resumes.
                    if (RTPPacket.calcRTPDistance(currentSeqNumber, backupHolder.getFirstSequenceNumber()) == 1) {
                        int[] backupResult = backupHolder.read(buffer, offset, readLength);
                        length = backupResult[0];
                        currentSeqNumber = length > 0 ? backupResult[2] : currentSeqNumber;
                        currentReadingSource = "backup";
                        nextReadingSource = backupResult[1] > 0 ? "backup" : null;
                    } else {
                        // Sequence numbers wrap at the 16-bit RTP range, so 65535 + 1 becomes
                        // 0. If the backup still expects the missing number, nothing is read
                        // and this call returns 0, so a later read can pick the packet up.
                        // Otherwise the number is abandoned, and the next call looks one
                        // further.
                        if (!backupHolder.isSeqNumberPending((currentSeqNumber + 1) % 65536)) {
                            ValeriaLog.d("skipping seqNumber:" + ((currentSeqNumber + 1) % 65536));
                            currentSeqNumber = (currentSeqNumber + 1) % 65536;
                        }
                    }
                } else {
                    int[] mainResult = mainHolder.read(buffer, offset, readLength);
                    length = mainResult[0];
                    currentSeqNumber = length > 0 ? mainResult[2] : currentSeqNumber;
                    currentReadingSource = "main";
                    nextReadingSource = mainResult[1] > 0 ? "main" : null;
                }
            }
        }

        return length;
    }

    /**
     * Decrypts each 188-byte MPEG-TS packet of the RTP payload into a new buffer, then puts that
     * buffer back as the payload. Only whole TS packets are processed; for example, a 1316-byte
     * payload holds 7 of them. Packets are copied unchanged when they lack the 0x47 sync byte,
     * have a malformed adaptation field, or have scrambling bits 00. With no cipher, the RTP
     * packet is returned as it is. This method runs on the loading threads of the main, backup and
     * burst holders, which all share this cipher and the descrambling counters, so they take turns.
     */
    private synchronized RTPPacket decryptPacket(RTPPacket packet) throws IOException {
        if (cipher == null) {
            return packet;
        }

        byte[] payload = packet.getPayload();
        byte[] decryptedPayload = new byte[payload.length];
        int tsPacketSize = 188;
        int totalPackets = payload.length / tsPacketSize;
        int packetsDecrypted = 0;
        int packetsWithErrors = 0;

        for (int i = 0; i < totalPackets; i++) {
            int start = i * tsPacketSize;
            byte[] tsPacket = payload;
            int tsPacketStart = start;

            // Asegurarse de que el paquete comienza con el byte de sincronización
            if ((tsPacket[tsPacketStart] & 0xFF) != 0x47) {
                ValeriaLog.e("[decryptPacket] Packet " + i + " does not start with TS sync byte.");
                packetsWithErrors++;
                // Si no comienza con el byte de sincronización, copiar el paquete sin modificar
                System.arraycopy(tsPacket, tsPacketStart, decryptedPayload, start, tsPacketSize);
                continue;
            }

            // Leer el encabezado TS (4 bytes)
            byte[] tsHeader = new byte[] {
                    tsPacket[tsPacketStart],
                    tsPacket[tsPacketStart + 1],
                    tsPacket[tsPacketStart + 2],
                    tsPacket[tsPacketStart + 3]
            };

            // Extraer información del encabezado
            int adaptationFieldControl = (tsHeader[3] & 0x30) >> 4;
            // adaptation_field_control is bits 4–5 of header byte 3. Value 1 means payload only, 2
            // means adaptation field only, and 3 means both; 0 counts as neither.
            boolean hasAdaptationField = (adaptationFieldControl == 2) || (adaptationFieldControl == 3);
            boolean hasPayload = (adaptationFieldControl == 1) || (adaptationFieldControl == 3);

            int encryptedStart = 4; // Los primeros 4 bytes son el encabezado TS
            int adaptationFieldLength = 0;

            if (hasAdaptationField) {
                // Offsets here are absolute within the whole RTP payload, so tsPacket.length is
                // the payload length, not 188.
                if (tsPacket.length < tsPacketStart + 5) {
                    ValeriaLog.e("[decryptPacket] Invalid TS packet " + i + ": too short for adaptation field.");
                    packetsWithErrors++;
                    // Paquete demasiado corto para contener un campo de adaptación
                    System.arraycopy(tsPacket, tsPacketStart, decryptedPayload, start, tsPacketSize);
                    continue;
                }
                adaptationFieldLength = tsPacket[tsPacketStart + 4] & 0xFF;
                if (tsPacket.length < tsPacketStart + 5 + adaptationFieldLength) {
                    ValeriaLog.e("[decryptPacket] Invalid TS packet " + i + ": adaptation field length exceeds packet size.");
                    packetsWithErrors++;
                    // Longitud del campo de adaptación no válida
                    System.arraycopy(tsPacket, tsPacketStart, decryptedPayload, start, tsPacketSize);
                    continue;
                }
                // Skips the length byte plus the field itself. For example, adaptationFieldLength
                // 7 gives encryptedStart 4 + 1 + 7 = 12.
                encryptedStart += 1 + adaptationFieldLength; // Actualizar el inicio de la sección cifrada
            }

            // transport_scrambling_control is the top two bits of header byte 3, and 00 means not
            // scrambled.
            int scramblingControl = (tsHeader[3] & 0xC0) >> 6;

            // Verificar si el paquete está cifrado (scramblingControl != 0)
            if (scramblingControl != 0 && hasPayload) {
                // Calcular la posición de la sección cifrada
                if (encryptedStart >= tsPacketSize) {
                    ValeriaLog.e("[decryptPacket] Invalid TS packet " + i + ": encryptedStart exceeds packet size.");
                    packetsWithErrors++;
                    // No hay datos cifrados para procesar
                    System.arraycopy(tsPacket, tsPacketStart, decryptedPayload, start, tsPacketSize);
                    continue;
                }
                int encryptedLength = tsPacketSize - encryptedStart;

                // Asegurarse de que la longitud de la sección cifrada es múltiplo de 16 bytes (tamaño de bloque de AES)
                int encryptedBlockLength = (encryptedLength / 16) * 16; // Truncar para obtener múltiplo de 16

                // Only whole 16-byte blocks are decrypted, and any tail is copied as received.
                // With no adaptation field, 184 bytes give 11 blocks: 176 bytes are decrypted and
                // 8 stay as they were. With encryptedStart 12, the 176 bytes are exactly 11 blocks
                // and there is no tail.
                byte[] encryptedData = new byte[encryptedBlockLength];
                System.arraycopy(tsPacket, tsPacketStart + encryptedStart, encryptedData, 0, encryptedBlockLength);

                byte[] decryptedData;
                try {
                    // doFinal returns the cipher to its initialized state, so every TS packet is
                    // decrypted from the same key and IV, independently of the packet before it.
                    decryptedData = cipher.doFinal(encryptedData);
                    packetsDecrypted++;
                } catch (Exception e) {
                    // En caso de error en el descifrado, utilizar datos cifrados y continuar
                    ValeriaLog.e("[decryptPacket] Decryption failed for TS packet " + i + ": " + e.getMessage());
                    packetsWithErrors++;
                    decryptedData = encryptedData; // No modificar los datos descifrados en caso de error

                    descramblingFailureCount++;

                    // Failures are reported only after more than 10 in total, and only when
                    // nothing has succeeded yet or failures exceed half of all attempts. For
                    // example, 11 failures with 10 successes gives 11/21 ≈ 0.52 and reports; 11
                    // failures with 20 successes gives 11/31 ≈ 0.35 and does not. Once the
                    // condition holds, each further failure reports again. Both counters cover the
                    // whole life of this object and are never reset. If the resulting error is
                    // fatal, handleError throws out of this method and the RTP packet is not
                    // queued.
                    if (descramblingFailureCount > 10 && (descramblingSuccessCount == 0 || ((double)descramblingFailureCount / (descramblingSuccessCount + descramblingFailureCount)) > 0.5)) {
                        String algorithm = configParams.getOrDefault("descrambleAlgorithm", "AES/CBC/NoPadding");
                        boolean hasKey = configParams.containsKey("descrambleKey");
                        ValeriaError descramblingError = ValeriaErrorFactory.createDescramblingFailed(algorithm, hasKey, e);
                        handleError(descramblingError);
                    }
                }

                // Actualizar el bit de control de scrambling a '00' para indicar que el paquete ya no está cifrado
                tsHeader[3] = (byte) (tsHeader[3] & 0x3F);

                // Construir el paquete TS descifrado
                // Copiar el encabezado TS modificado
                System.arraycopy(tsHeader, 0, decryptedPayload, start, 4);

                // Copiar el campo de adaptación si existe
                if (hasAdaptationField) {
                    // The length byte and the adaptation field are copied as received, between the
                    // header and the decrypted bytes.
                    System.arraycopy(tsPacket, tsPacketStart + 4, decryptedPayload, start + 4, 1 + adaptationFieldLength);
                }

                // Copiar los datos descifrados
                System.arraycopy(decryptedData, 0, decryptedPayload, start + encryptedStart, encryptedData.length);

                // Copiar cualquier dato adicional que no haya sido cifrado (si existe)
                int remainingBytes = tsPacketSize - encryptedStart - encryptedData.length;
                if (remainingBytes > 0) {
                    System.arraycopy(tsPacket, tsPacketStart + encryptedStart + encryptedData.length, decryptedPayload, start + encryptedStart + decryptedData.length, remainingBytes);
                }
            } else {
                // Si el paquete no está cifrado, copiarlo tal cual
                System.arraycopy(tsPacket, tsPacketStart, decryptedPayload, start, tsPacketSize);
            }
        }

        // Update success counter for descrambling operations
        if (packetsDecrypted > 0) {
            descramblingSuccessCount += packetsDecrypted;
        }

        // Todos los paquetes han sido procesados
        // Establecer el payload descifrado al paquete RTP
        packet.setPayload(decryptedPayload);
        return packet;
    }

    /**
     * Produces upper-case output, two digits per byte; for example, byte -1 gives "FF".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Two hex characters make one byte, high nibble first: "A0" gives (10 << 4) + 0 = 160, stored
     * as byte -96. An odd-length string throws StringIndexOutOfBoundsException on the last pair.
     * In open() that exception is caught and reported as an invalid key.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The URL as it may be logged: the values of descrambleKey and descrambleIV become "***".
     */
    private static String hideDescramblingSecrets(String url) {
        return url.replaceAll("(descrambleKey|descrambleIV)=[^&#]*", "$1=***");
    }

    /**
     * Parses RTP URL to detect SSM format: rtp://source@group:port
     */
    private void parseSSMUrl(String urlString) throws IOException {
        if (urlString == null || urlString.isEmpty()) {
            throw new IOException("Invalid URL: null or empty");
        }

        ValeriaLog.i("Parsing URL: " + hideDescramblingSecrets(urlString));

        // Handle RTP URLs manually to support SSM @ syntax
        if (urlString.startsWith("rtp://")) {
            // Extract the authority part (everything after rtp://)
            String remaining = urlString.substring(6);

            // Remove query parameters if present
            String authority = remaining.split("\\?")[0];

            // Check for SSM format: source@group:port
            if (authority.contains("@")) {
                // Exactly one "@" is accepted, and the port after ":" is ignored here.
                String[] parts = authority.split("@");
                if (parts.length != 2) {
                    ValeriaLog.e("Invalid SSM URL format: " + authority + " - expected source@group:port");
                    throw new IOException("Invalid SSM URL format: " + authority + " - expected source@group:port");
                }

                String source = parts[0];
                String groupAndPort = parts[1];

                // Parse group:port (the port is extracted separately by extractPortFromUrl)
                String[] groupPortParts = groupAndPort.split(":");
                if (groupPortParts.length < 1) {
                    ValeriaLog.e("Invalid SSM URL format: " + authority + " - missing port");
                    throw new IOException("Invalid SSM URL format: " + authority + " - missing port");
                }

                String group = groupPortParts[0];

                // Validate that source and group are not empty
                if (group == null || group.trim().isEmpty()) {
                    ValeriaLog.e("Invalid SSM URL format: " + authority + " - empty group address");
                    throw new IOException("Invalid SSM URL format: " + authority + " - empty group address");
                }

                // The group is checked before the source, so a URL with both empty reports the
                // group.
                if (source == null || source.trim().isEmpty()) {
                    ValeriaLog.e("Invalid SSM URL format: " + authority + " - empty source address");
                    throw new IOException("Invalid SSM URL format: " + authority + " - empty source address");
                }

                try {
                    isSSM = true;
                    this.sourceAddress = InetAddress.getByName(source);
                    this.groupAddress = InetAddress.getByName(group);
                    ValeriaLog.i("SSM detected - Source: " + source + ", Group: " + group);
                } catch (Exception e) {
                    ValeriaLog.e("Invalid SSM addresses - Source: " + source + ", Group: " + group + " - " + e.getMessage());
                    throw new IOException("Invalid SSM addresses - Source: " + source + ", Group: " + group, e);
                }
            } else {
                // Regular multicast
                String[] parts = authority.split(":");
                if (parts.length < 1) {
                    ValeriaLog.e("Invalid multicast URL format: " + authority + " - missing group");
                    throw new IOException("Invalid multicast URL format: " + authority + " - missing group");
                }

                String group = parts[0];

                try {
                    isSSM = false;
                    this.sourceAddress = null;
                    this.groupAddress = InetAddress.getByName(group);
                    ValeriaLog.i("Regular multicast detected - Group: " + group);
                } catch (Exception e) {
                    ValeriaLog.e("Invalid multicast group address: " + group + " - " + e.getMessage());
                    throw new IOException("Invalid multicast group address: " + group, e);
                }
            }
        } else {
            // Try using Uri.parse as fallback for other schemes
            Uri uri = Uri.parse(urlString);
            if (uri == null) {
                throw new IOException("Cannot parse URL: " + urlString);
            }

            String host = uri.getHost();
            ValeriaLog.i("Fallback parsing - Host: " + host);

            if (host != null && host.contains("@")) {
                String[] parts = host.split("@");
                if (parts.length != 2) {
                    ValeriaLog.e("Invalid SSM URL format: " + host + " - expected source@group");
                    throw new IOException("Invalid SSM URL format: " + host + " - expected source@group");
                }

                try {
                    isSSM = true;
                    this.sourceAddress = InetAddress.getByName(parts[0]);
                    this.groupAddress = InetAddress.getByName(parts[1]);
                    ValeriaLog.i("SSM detected (fallback) - Source: " + parts[0] + ", Group: " + parts[1]);
                } catch (Exception e) {
                    ValeriaLog.e("Invalid SSM URL format: " + host + " - " + e.getMessage());
                    throw new IOException("Invalid SSM URL format: " + host, e);
                }
            } else {
                isSSM = false;
                this.sourceAddress = null;
                try {
                    // For a URI without a host, groupAddress stays null.
                    this.groupAddress = host != null ? InetAddress.getByName(host) : null;
                    ValeriaLog.i("Regular multicast detected (fallback) - Group: " + host);
                } catch (Exception e) {
                    ValeriaLog.e("Invalid host address: " + host + " - " + e.getMessage());
                    throw new IOException("Invalid host address: " + host, e);
                }
            }
        }
    }

    /**
     * Extracts port from RTP URL
     */
    private int extractPortFromUrl(String urlString) {
        try {
            if (!urlString.startsWith("rtp://")) {
                return Uri.parse(urlString).getPort();
            }
            
            // Same parsing logic as in parseSSMUrl
            String remaining = urlString.substring(6);
            String authority = remaining.split("\\?")[0];
            
            // Find the last colon (port separator)
            int colonIndex = authority.lastIndexOf(":");
            // colonIndex > 0 requires text before the colon, and the upper bound rejects a
            // trailing colon; for example, "S@G:5000" gives 5000. A non-numeric port is logged and
            // gives -1.
            if (colonIndex > 0 && colonIndex < authority.length() - 1) {
                String portString = authority.substring(colonIndex + 1);
                return Integer.parseInt(portString);
            }
        } catch (Exception e) {
            ValeriaLog.e("Failed to extract port from URL: " + hideDescramblingSecrets(urlString) + " - " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns true if the RTP data source is open, false otherwise.
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Handles a ValeriaError by determining if it's fatal or non-fatal
     * and acting accordingly.
     * 
     * @param error The ValeriaError to handle
     * @throws IOException if the error is fatal
     */
    private void handleError(ValeriaError error) throws IOException {
        // A fatal error is recorded before the listener runs and before the throw, so read() keeps
        // rethrowing it. Non-fatal errors only notify the listener and log, then return normally.
        // In both cases the listener runs on the calling thread.
        if (error.isFatal()) {
            fatalErrorOccurred = true;
            lastFatalError = error;
            
            // Notify error listener if available
            if (errorListener != null) {
                errorListener.onFatalError(error);
            }
            
            ValeriaLog.e("Fatal error occurred: " + error.getDetailedMessage());
            
            // For fatal errors, throw an IOException with the error message
            throw new RTPDataSourceException(error);
        } else {
            // Non-fatal errors are logged and handled internally
            if (errorListener != null) {
                errorListener.onWarning(error);
            }
            
            ValeriaLog.w("Non-fatal warning: " + error.getDetailedMessage());
        }
    }

    /**
     * Returns true if a fatal error has occurred
     */
    public boolean hasFatalError() {
        return fatalErrorOccurred;
    }

    /**
     * Returns the last fatal error that occurred, or null if none
     */
    @Nullable
    public ValeriaError getLastFatalError() {
        return lastFatalError;
    }

    /**
     * Receives packets, losses and errors from the main RTP source
     */
    public interface GenericRTPSourceEventListener {
        void onRTPPacketReceived(RTPPacket packet);
        void onRTPPacketLoss(int firstLostSeq, int numLostPackets);
        void onRTPSourceError();

        default void onRTPSourceError(ValeriaError error) {
            // Falls back to the parameterless variant
            onRTPSourceError();
        }

        default void onRTPSourceWarning(ValeriaError warning) {
            // Does nothing by default
        }

        void onRtpSourceCanceled();
        default void onRTPStats(int totalPacketsReceived) {}
    }

    public interface RTPMainHolderEventListener {
        void onFirstRTPPacket(RTPPacket packet);
    }

    public interface GenericRTPBackupSourceEventListener {
        void onRTPPacketLostRecovered(RTPPacket packet);
        void onRTPSourceError();

        default void onRTPBackupError(ValeriaError error) {
            // Falls back to the parameterless error callback
            onRTPSourceError();
        }

        default void onRTPBackupWarning(ValeriaError warning) {
            // Does nothing by default
        }

        void onRtpSourceCanceled();
    }

    public interface GenericRTPBurstSourceEventListener {
        void onRTPPacketReceived(RTPPacket packet);
        void onUnicastAborted();
        void onMulticastSync();

        default void onRTPBurstError(ValeriaError error) {
            // Does nothing by default
        }

        default void onRTPBurstWarning(ValeriaError warning) {
            // Does nothing by default
        }
    }

    public interface GenericTransferListener {
        /**
         * Called when the transfer starts.
         */
        void onTransferStart();

        /**
         * Called incrementally during a transfer.
         *
         * @param bytesTransferred The number of bytes transferred since the previous call to this
         *                         method (or if the first call, since the source was opened).
         */
        void onBytesTransferred(int bytesTransferred);

        /**
         * Called when the transfer ends.
         */
        void onTransferEnd();
    }

    /**
     * Interface for handling fatal errors and warnings during data source operations.
     * Implementations can choose how to respond to different error types.
     */
    public interface GenericRTPDataSourceErrorListener {
        /**
         * Called when a fatal error occurs that should stop the data source.
         * 
         * @param error The fatal ValeriaError that occurred
         */
        void onFatalError(ValeriaError error);

        /**
         * Called when a non-fatal warning occurs that might affect quality but is recoverable.
         * 
         * @param warning The non-fatal ValeriaError that occurred
         */
        void onWarning(ValeriaError warning);
    }

    /**
     * Owns the multicast source and its packet queue. open() joins the stream and posts
     * startLoading to this holder's HandlerThread, which starts a separate thread running load().
     * Packets arrive through onRTPPacketReceived on that thread, where they are decrypted and
     * queued; read() drains the queue from the caller's thread.
     */
    private class RTPMainHolder implements GenericRTPSourceEventListener, Handler.Callback {

        private GenericRTPMainSource mainSource;
        private RTPPacketList packetQueue;
        private RTPMainHolderEventListener eventListener = null;

        private boolean isOpen;
        private boolean error;
        private boolean released;

        private final Handler holderHandler;
        private final HandlerThread holderThread;
        private final String host;
        private final int port;
        private final boolean isSSM;
        private final InetAddress sourceAddress;
        private final InetAddress groupAddress;
        private boolean firstPacketReceived = false;

        public RTPMainHolder(String host, int port, boolean isSSM, InetAddress sourceAddress, InetAddress groupAddress) {
            this.host = host;
            this.port = port;
            this.isSSM = isSSM;
            this.sourceAddress = sourceAddress;
            this.groupAddress = groupAddress;
            this.holderThread = new HandlerThread("Handler:RTPMainHolder", THREAD_PRIORITY_AUDIO);
            this.holderThread.start();
            this.holderHandler = new Handler(holderThread.getLooper(), this);
            this.isOpen = false;
            // The handler thread runs from here, so release() quits it even if open() never ran.
            this.released = false;
            this.mainSource = new GenericRTPMainSource(RTP_SOURCE_TIMEOUT, this);
            this.packetQueue = new RTPPacketList(10000);
        }

        void open() throws IOException {
            if (!isOpen) {
                try {
                    mainSource.open(host, port, isSSM, sourceAddress, groupAddress);
                } catch (GenericRTPMainSource.GenericRTPMainSourceException e) {
                    if (e.hasValeriaError()) {
                        throw new RTPDataSourceException(e.getValeriaError());
                    }
                    throw new IOException(e);
                }
                final Runnable startLoadingTask = new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                };
                isOpen = true;
                released = false;
                holderHandler.post(startLoadingTask);
            }

        }

        void setListener(RTPMainHolderEventListener listener) {
            eventListener = listener;
        }

        private void startLoading() {
            // Failures of load() only set error, and the next read() reports them.
            Thread readingThread = new Thread(() -> {
                try {
                    mainSource.load();
                } catch (GenericRTPMainSource.GenericRTPMainSourceException e) {
                    // Flag the error; read() reports it
                    error = true;
                } catch (IOException e) {
                    // Handle IOException by setting error flag
                    error = true;
                }
            });
            readingThread.start();
        }

        /**
         * An empty queue returns {0, 0, -1}: nothing copied, nothing pending and no sequence
         * number. Once the holder is closed or in error, read() throws even if packets are still
         * queued, using the recorded fatal error when there is one.
         */
        public int[] read(byte[] buffer, int offset, int readLength) throws RTPDataSourceException {
            if (isOpen && !error) {
                if(!packetQueue.isDataAvailable()) {
                    return new int[]{0, 0, -1};
                }
                return packetQueue.get(buffer, offset, readLength);
            }
            
            // Check if there was a fatal error from the data source
            if (fatalErrorOccurred && lastFatalError != null) {
                throw new RTPDataSourceException(lastFatalError);
            }
            
            throw new RTPDataSourceException("RtpDistributionSource is closed");
        }

        void close() {
            if (isOpen) {
                mainSource.close();
                isOpen = false;
            }
            if (packetQueue != null) {
                packetQueue.cleanup();
            }
            release();
        }

        void release() {
            if (!released) {
                holderThread.quit();
                released = true;
            }
        }

        public boolean hasData() {
            return packetQueue != null && packetQueue.isDataAvailable();
        }

        public long getQueueTotalBytes() {
            return packetQueue.getTotalBytes();
        }

        public int getFirstSequenceNumber() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getSequenceNumber(): -1;
        }

        public long getFirstTimestamp() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getTimestamp(): -1;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public boolean isError() {
            return error;
        }

        public GenericRTPMainSource getSource() {
            return mainSource;
        }

        // GenericRTPSourceEventListener implementation
        @Override
        public void onRTPPacketReceived(RTPPacket packet) {
            try {
                packetQueue.push(decryptPacket(packet));
                // The first-packet listener is called after the packet is queued, and only once
                // per holder.
                if (!firstPacketReceived) {
                    firstPacketReceived = true;
                    if (eventListener != null) {
                        eventListener.onFirstRTPPacket(packet);
                    }
                }
            } catch (IOException e) {
                // A fatal descrambling error closes the holder, so the next read() throws.
                error = true;
                close();
                ValeriaLog.e("Fatal descrambling error in main source: " + e.getMessage());
            }
        }

        @Override
        public void onRTPPacketLoss(int sequenceNumber, int lostCount) {
            // Losses are forwarded only while a backup holder exists and is open.
            if (backupHolder != null && backupHolder.isOpen()) {
                backupHolder.lostPacketEvent(sequenceNumber, lostCount);
            }
        }

        @Override
        public void onRTPSourceError() {
            error = true;
            close();
        }

        @Override
        public void onRTPSourceError(ValeriaError error) {
            // Use centralized error handling logic
            try {
                handleError(error);
            } catch (IOException e) {
                // Fatal error occurred and was handled properly
                this.error = true;
                close();
                // The IOException will be thrown by read() method when called next
            }
        }

        @Override
        public void onRTPSourceWarning(ValeriaError warning) {
            // Use centralized error handling logic - should not throw for warnings
            try {
                handleError(warning);
            } catch (IOException e) {
                // This should not happen for non-fatal warnings, but handle it gracefully
                ValeriaLog.e("Unexpected fatal error from warning: " + e.getMessage());
            }
        }

        @Override
        public void onRtpSourceCanceled() {
            close();
        }

        @Override
        public void onRTPStats(int totalPacketsReceived) {
            if (backupHolder != null && backupHolder.isOpen() && backupHolder.backupSource != null) {
                backupHolder.backupSource.updatePacketStatistics(totalPacketsReceived);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 1 is handled; any other message throws.
            if (msg.what == 1) {
                release();
                return true;
            }
            throw new IllegalStateException();
        }
    }

    private class RTPBackupHolder implements GenericRTPBackupSourceEventListener, Handler.Callback {

        private GenericRTPBackupSource backupSource;
        private RTPPacketListOrdered packetQueue;

        private boolean isOpen;
        private boolean error;
        private boolean released;

        private final Handler holderHandler;
        private final HandlerThread holderThread;

        public RTPBackupHolder(InetAddress mainSourceIP, int mainSourcePort) {
            this.holderThread = new HandlerThread("Handler:RTPBackupHolder", THREAD_PRIORITY_AUDIO);
            this.holderThread.start();
            this.holderHandler = new Handler(holderThread.getLooper(), this);
            this.isOpen = false;
            this.released = false;
            this.backupSource = new GenericRTPBackupSource(mainSourceIP, mainSourcePort, this);
            this.packetQueue = new RTPPacketListOrdered();
        }

        void lostPacketEvent(int lastSequenceReceived, int lostPackets) {
            // The main stream's SSRC is set on the backup source before each loss report.
            backupSource.setSSRCSender(mainHolder.mainSource.getSSRCSender());
            backupSource.notifyLossDetected(lastSequenceReceived, lostPackets);
        }

        void open(Map<String, String> configParams) throws IOException {
            if (!isOpen) {
                backupSource.open(configParams);
                final Runnable startLoadingTask = new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                };
                isOpen = true;
                released = false;
                holderHandler.post(startLoadingTask);
            }
        }

        private void startLoading() {
            Thread readingThread = new Thread(() -> backupSource.load());
            readingThread.start();
        }

        public void tick(int mainSequenceNumber){
            backupSource.tick(mainSequenceNumber);
        }

        /**
         * Unlike the main holder, a backup holder in error keeps serving queued packets and throws
         * only once its queue is empty.
         */
        public int[] read(byte[] buffer, int offset, int readLength) throws RTPDataSourceException {
            if (error && !packetQueue.isDataAvailable()) {
                // Check if there was a fatal error from the data source
                if (fatalErrorOccurred && lastFatalError != null) {
                    throw new RTPDataSourceException(lastFatalError);
                }
                throw new RTPDataSourceException("RTPBackup source is in error");
            } else {
                if(!packetQueue.isDataAvailable()) {
                    return new int[]{0, 0, -1};
                }
                return packetQueue.get(buffer, offset, readLength);
            }
        }

        void close() {
            if (isOpen) {
                try {
                    // The termination request is sent before the source is closed, and a failure
                    // to send it does not stop the close.
                    backupSource.sendRetransmissionTerminationRequest();
                } catch (IOException e) {
                    // Ignored: the source is being closed anyway
                }
                backupSource.close();
                isOpen = false;
            }
            if (packetQueue != null) {
                packetQueue.cleanup();
            }
            release();
        }

        void release() {
            if (!released) {
                holderThread.quit();
                released = true;
            }
        }

        public boolean isOpen() {
            return isOpen;
        }

        public boolean hasData() {
            return packetQueue != null && packetQueue.isDataAvailable();
        }

        public int getFirstSequenceNumber() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getSequenceNumber(): -1;
        }

        public long getFirstTimestamp() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getTimestamp(): -1;
        }

        public boolean isSeqNumberPending(int seqNumber) {
            return backupSource.isSeqNumberPending(seqNumber);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                release();
                return true;
            }
            throw new IllegalStateException();
        }

        // GenericRTPBackupSourceEventListener implementation
        @Override
        public void onRTPPacketLostRecovered(RTPPacket packet) {
            try {
                packetQueue.push(decryptPacket(packet));
            } catch (IOException e) {
                error = true;
                close();
                ValeriaLog.e("Fatal descrambling error in backup source: " + e.getMessage());
            }
        }

        @Override
        public void onRTPSourceError() {
            error = true;
            close();
        }

        @Override
        public void onRTPBackupError(ValeriaError error) {
            // Use centralized error handling logic
            try {
                handleError(error);
            } catch (IOException e) {
                // Fatal error occurred and was handled properly
                this.error = true;
                close();
            }
        }

        @Override
        public void onRTPBackupWarning(ValeriaError warning) {
            // Use centralized error handling logic - should not throw for warnings
            try {
                handleError(warning);
            } catch (IOException e) {
                // This should not happen for non-fatal warnings, but handle it gracefully
                ValeriaLog.e("Unexpected fatal error from warning: " + e.getMessage());
            }
        }

        @Override
        public void onRtpSourceCanceled() {
            close();
        }

    }

    private class RTPBurstHolder implements GenericRTPBurstSourceEventListener, Handler.Callback {

        private GenericRTPBurstSource burstSource;
        private RTPPacketList packetQueue;

        private boolean isOpen;
        private boolean error;
        private boolean released;

        private final RTPMainHolder mainHolder;
        private final Handler holderHandler;
        private final HandlerThread holderThread;
        /**
         * -99 means no multicast packet has been seen yet.
         */
        public int finalSeqNumber = -99;

        /**
         * The listener is registered on mainHolder before burstSource is assigned. It can only
         * fire after main is opened, and that happens from burst source callbacks, after this
         * constructor has finished.
         */
        public RTPBurstHolder(InetAddress mainSourceIP, int mainSourcePort, RTPMainHolder mainHolder) {

            this.mainHolder = mainHolder;
            this.mainHolder.setListener(new RTPMainHolderEventListener() {
                @Override
                public void onFirstRTPPacket(RTPPacket packet) {
                    ValeriaLog.d(">>>>> FMA: First multicast packet is: " + packet.getSequenceNumber());
                    // The first multicast sequence number marks the end of the burst:
                    // selectNextSource leaves burst phase after delivering the packet just before
                    // it.
                    finalSeqNumber = packet.getSequenceNumber();
                    burstSource.notifyFirstMainPacket(packet);
                }
            });

            this.holderThread = new HandlerThread("Handler:RTPBurstHolder", THREAD_PRIORITY_AUDIO);
            this.holderThread.start();
            this.holderHandler = new Handler(holderThread.getLooper(), this);
            this.isOpen = false;
            this.released = false;
            this.burstSource = new GenericRTPBurstSource(mainSourceIP, mainSourcePort, this);
            this.packetQueue = new RTPPacketList(10000);
        }

        void open(Map<String, String> configParams) throws IOException {
            if (!isOpen) {
                burstSource.open(configParams);
                final Runnable startLoadingTask = new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                };
                isOpen = true;
                released = false;
                holderHandler.post(startLoadingTask);
            }
        }

        private void startLoading() {
            Thread readingThread = new Thread(() -> burstSource.load());
            readingThread.start();
        }

        /**
         * This read never throws: errors only close the holder, and an empty queue reads as {0, 0,
         * -1}.
         */
        public int[] read(byte[] buffer, int offset, int readLength) throws RTPDataSourceException {
            if(!packetQueue.isDataAvailable()) {
                return new int[]{0, 0, -1};
            }

            return packetQueue.get(buffer, offset, readLength);
        }

        void close() {
            if (isOpen) {
                burstSource.close();
                isOpen = false;
            }
            if (packetQueue != null) {
                packetQueue.cleanup();
            }
            release();
        }

        void release() {
            if (!released) {
                holderThread.quit();
                released = true;
            }
        }

        public boolean hasData() {
            return packetQueue != null && packetQueue.isDataAvailable();
        }

        public long getQueueTotalBytes() {
            return packetQueue.getTotalBytes();
        }

        public int getFirstSequenceNumber() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getSequenceNumber(): -1;
        }

        public long getFirstTimestamp() {
            RTPPacket pkt = packetQueue.front();
            return pkt != null ? pkt.getTimestamp(): -1;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public boolean isError() {
            return error;
        }

        public GenericRTPBurstSource getSource() {
            return burstSource;
        }

        @Override
        public void onRTPPacketReceived(RTPPacket packet) {
            try {
                packetQueue.push(decryptPacket(packet));
            } catch (IOException e) {
                error = true;
                close();
                ValeriaLog.e("Fatal descrambling error in burst source: " + e.getMessage());
            }
        }

        @Override
        public void onMulticastSync() {
            ValeriaLog.i("FMA: Unicast is in sync with multicast");
            try {
                // Main is opened, but inBurstPhase stays true, so reads keep coming from the burst
                // queue until finalSeqNumber is reached. Calling open() on a main holder that is
                // already open does nothing.
                this.mainHolder.open();
            }
            catch (IOException ioException) {
                ValeriaLog.i("FMA: Error when switching to multicast" + ioException);
            }
        }

        @Override
        public void onUnicastAborted() {
            ValeriaLog.i("FMA: Unicast transition aborted, switch to multicast");
            try {
                this.mainHolder.open();
                // Aborting ends burst phase at once, so the next read switches to main regardless
                // of finalSeqNumber.
                inBurstPhase = false;
            }
            catch (IOException ioException) {
                ValeriaLog.i("FMA: Error when switching to multicast" + ioException);
            }
        }

        @Override
        public void onRTPBurstError(ValeriaError error) {
            // Use centralized error handling logic
            try {
                handleError(error);
            } catch (IOException e) {
                // Fatal error occurred and was handled properly
                this.error = true;
                close();
            }
        }

        @Override
        public void onRTPBurstWarning(ValeriaError warning) {
            // Use centralized error handling logic - should not throw for warnings
            try {
                handleError(warning);
            } catch (IOException e) {
                // This should not happen for non-fatal warnings, but handle it gracefully
                ValeriaLog.e("Unexpected fatal error from warning: " + e.getMessage());
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                release();
                return true;
            }
            throw new IllegalStateException();
        }

    }

    /**
     * An IOException that may carry a ValeriaError. Holders throw it from read(), and handleError
     * throws it for fatal errors.
     */
    public static final class RTPDataSourceException extends IOException {

        private final ValeriaError valeriaError;

        public RTPDataSourceException(String error) {
            super(error);
            this.valeriaError = null;
        }

        public RTPDataSourceException(Exception error) {
            super(error);
            this.valeriaError = null;
        }

        /**
         * Keeps the ValeriaError and its cause, and getMessage() then returns the error's detailed
         * message.
         */
        public RTPDataSourceException(ValeriaError valeriaError) {
            super(valeriaError.getMessage());
            this.valeriaError = valeriaError;
            if (valeriaError.getCause() != null) {
                this.initCause(valeriaError.getCause());
            }
        }

        public ValeriaError getValeriaError() {
            return valeriaError;
        }

        public boolean hasValeriaError() {
            return valeriaError != null;
        }

        @Override
        public String getMessage() {
            if (valeriaError != null) {
                return valeriaError.getDetailedMessage();
            }
            return super.getMessage();
        }
    }
}
