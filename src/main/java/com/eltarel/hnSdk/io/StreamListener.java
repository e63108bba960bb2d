package com.eltarel.hnSdk.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Callbacks for the streams of a connected socket and for the closing of that socket.
 */
public interface StreamListener {

    /**
     * Called with both streams of the connected socket.
     */
    void onSocketConnected(InputStream in, OutputStream out);

    void onSocketClosed();
}
