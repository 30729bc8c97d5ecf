/*
 * Writer that collects characters and sends each finished line to Log.d with the tag
 * "FragmentManager". A newline emits the buffered line, and flush and close emit any partial line.
 */
package app.fragment;

import android.util.Log;

import java.io.Writer;

@Deprecated
public final class LogWriter extends Writer {
    public StringBuilder mBuilder = new StringBuilder(128);
    public final String mTag;


    public LogWriter() {
        mTag = "FragmentManager";
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char c = buf[offset + i];
            // The newline itself is never buffered. Because flushBuffer skips an empty buffer,
            // blank lines produce no log entry.
            if ( c == '\n') {
                flushBuffer();
            }
            else {
                mBuilder.append(c);
            }
        }
    }

    /**
     * Logs the buffered text and empties the builder so the next line starts fresh. It does
     * nothing when the buffer is empty.
     */
    public void flushBuffer() {
        if (mBuilder.length() > 0) {
            Log.d(mTag, mBuilder.toString());
            mBuilder.delete(0, mBuilder.length());
        }
    }
}
