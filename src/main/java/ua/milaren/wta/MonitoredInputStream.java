package ua.milaren.wta;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from or skipped in the wrapped stream, so the parsers can move the
 * progress dialog; available() still reaches the wrapped stream.
 */
class MonitoredInputStream extends FilterInputStream {
    private long progress = 0;

    MonitoredInputStream(InputStream in) {
        super(in);
    }

    /**
     * Bytes read and skipped so far.
     */
    long getProgress() {
        return progress;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) progress++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) progress += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = super.skip(n);
        if (s > 0) progress += s;
        return s;
    }
}
