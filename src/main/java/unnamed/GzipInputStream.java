package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Inflates a gzip member read from its first byte; java.util.zip parses the header and does the
 * inflating. Closing it closes the wrapped stream.
 */
public final class GzipInputStream extends GZIPInputStream {

    public GzipInputStream(InputStream source) throws IOException {
        // The GZIPInputStream constructor reads the header, so a source that is not gzip throws
        // IOException here.
        super(source);
    }

}
