/*
 * Lets callers read the bytes written so far without the copy that toByteArray makes, by handing
 * out the stream's own array.
 */
package c0;

import java.io.ByteArrayOutputStream;

/** Exposes the protected buffer of ByteArrayOutputStream. */
public final class ExposingBufferByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposingBufferByteArrayOutputStream(int size) { 
        super(size); 
    }
    /**
     * Returns the live backing array, not a copy; only the first size() bytes are valid.
     */
    public final byte[] getBuffer() {
        return buf; 
    }
}
