/*
 * Holds a file to send: the outbox copy, the name to show and the MIME type.
 */
package transfer;

import java.io.File;

/** A picked file copied into the outbox, ready to send: the copy, its display name and MIME type. */
public final class OutgoingFile {
    public final File file;
    public final String name;
    public final String mime;

    public OutgoingFile(File file, String name, String mime) {
        this.file = file;
        this.name = name;
        this.mime = mime;
    }
}
