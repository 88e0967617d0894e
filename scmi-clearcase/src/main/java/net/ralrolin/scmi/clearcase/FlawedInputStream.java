package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class FlawedInputStream extends BufferedReader {
    public FlawedInputStream(Reader r) {
        super(r);
    }

    @Override
    public void close() throws IOException {
        throw new IOException("tool error");
    }
}
