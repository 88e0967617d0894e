/*
 * A BufferedReader that reads normally, but whose close always throws an IOException with the
 * message "tool error".
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class FlawedReader extends BufferedReader {
    public FlawedReader(Reader r) {
        super(r);
    }

    @Override
    public void close() throws IOException {
        throw new IOException("tool error");
    }
}
