/*
 * Holds one incoming transfer: the metadata fixed when it opens, the target file with its open
 * output stream, and a running byte count.
 */
package R;

import java.io.File;
import java.io.OutputStream;

/**
 * 正在接收的文件：xfer/begin 时打开，二进制分片依次写入，xfer/end 时收尾成文件气泡。
 */
public final class ChunkWriter {
    public final String id;
    public final String kind;
    public final String name;
    public final String mime;
    public final long size;
    public final long duration;
    public final File file;
    public final OutputStream stream;
    /**
     * The only mutable field; the constructor leaves it at Java's default of zero.
     */
    public long bytesWritten;

    public ChunkWriter(String id, String kind, String name, String mime, long size, long duration, File file, OutputStream stream) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.duration = duration;
        this.file = file;
        this.stream = stream;
    }
}
