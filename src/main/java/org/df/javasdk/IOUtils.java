package org.df.javasdk;

import java.io.Closeable;

public class IOUtils {

    /**
     * Closes the stream if there is one. A failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore exception
            }
        }
    }
}
