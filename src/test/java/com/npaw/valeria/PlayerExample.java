/*
 * Runs one playback as a JUnit test. It builds a data source whose listeners print to standard
 * output, opens the URL from the url property, and copies each read() result into the output file.
 * On an IOException it prints the message and, when a ValeriaError is inside, its player error
 * type and category. The source is closed in every case, then the total byte count is printed.
 */
package com.npaw.valeria;

import android.net.Uri;

import com.npaw.valeria.error.ValeriaError;
import com.npaw.valeria.error.ValeriaErrorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The library's example: does a player's part for -Durl, writing every byte read to -Dout for
 * -Dseconds (10 by default) or until read() throws. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws IOException, InterruptedException {
        GenericRTPDataSource source = new GenericRTPDataSource(
                new GenericRTPDataSource.GenericTransferListener() {
                    @Override
                    public void onTransferStart() {
                        System.out.println("EXAMPLE transfer start");
                    }

                    @Override
                    public void onBytesTransferred(int bytesTransferred) {
                    }

                    @Override
                    public void onTransferEnd() {
                        System.out.println("EXAMPLE transfer end");
                    }
                },
                new GenericRTPDataSource.GenericRTPDataSourceErrorListener() {
                    @Override
                    public void onFatalError(ValeriaError error) {
                        System.out.println("EXAMPLE fatal error " + error.getDetailedMessage());
                    }

                    @Override
                    public void onWarning(ValeriaError warning) {
                        System.out.println("EXAMPLE warning " + warning.getDetailedMessage());
                    }
                });
        long total = 0;
        // The deadline is fixed before open(), so the time spent opening counts toward the
        // seconds. For example, -Dseconds=3 stops 3000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
        byte[] buffer = new byte[4096];
        try (OutputStream out = new FileOutputStream(System.getProperty("out", "out.ts"))) {
            source.open(Uri.parse(System.getProperty("url")));
            while (System.currentTimeMillis() < end) {
                int length = source.read(buffer, 0, buffer.length);
                out.write(buffer, 0, length);
                total += length;
                // A read of 0 bytes sleeps 1 ms instead of spinning.
                if (length == 0) Thread.sleep(1);
            }
        } catch (IOException e) {
            // The null check lets an IOException without a ValeriaError, such as one from creating
            // the output file, still print its message.
            ValeriaError error = ValeriaErrorUtils.extractValeriaError(e);
            Map<String, Object> playerError = error != null ? ValeriaErrorUtils.mapToPlayerError(error) : null;
            System.out.println("EXAMPLE read() threw " + e.getMessage());
            if (playerError != null) {
                System.out.println("EXAMPLE player error type " + playerError.get("playerErrorType")
                        + ", category " + playerError.get("category"));
            }
        } finally {
            source.close();
        }
        // Printed after an error too, with the bytes written up to that point.
        System.out.println("EXAMPLE read " + total + " bytes");
    }
}
