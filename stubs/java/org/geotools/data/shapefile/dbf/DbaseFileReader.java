/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Reads a dBase III file (the attribute table of a shapefile). The whole file is read when the reader is made,
 * so the channel may be closed right after.
 */
public class DbaseFileReader {

    private final ByteBuffer buffer;
    private final DbaseFileHeader header;
    private final Charset charset;
    private int row = 0;

    public DbaseFileReader(FileChannel channel, boolean useMemoryMappedBuffer, Charset charset) throws IOException {
        buffer = ByteBuffer.allocate((int) channel.size()).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
        }
        buffer.flip();
        this.charset = charset;
        header = new DbaseFileHeader(buffer, charset);
    }

    public DbaseFileHeader getHeader() {
        return header;
    }

    /** @return whether a record is left to read */
    public boolean hasNext() {
        return row < header.getNumRecords();
    }

    /** Reads the next record: numbers as Long or Double, logicals as Boolean, the rest as trimmed text. */
    public Object[] readRow() throws IOException {
        if (!hasNext()) {
            throw new IOException("No more records");
        }
        int at = header.getHeaderLength() + row++ * header.getRecordLength() + 1;
        if (at - 1 + header.getRecordLength() > buffer.limit()) {
            throw new IOException("DBF truncated");
        }
        Object[] values = new Object[header.getNumFields()];
        for (int i = 0; i < values.length; i++) {
            byte[] raw = new byte[header.getFieldLength(i)];
            buffer.position(at);
            buffer.get(raw);
            at += raw.length;
            String text = new String(raw, charset).trim();
            char type = header.getFieldType(i);
            if (text.isEmpty() || text.startsWith("*")) {
                values[i] = null;
            } else if (type == 'N' || type == 'F') {
                values[i] = header.getFieldDecimalCount(i) == 0 && !text.contains(".") ? (Object) Long.valueOf(text) : Double.valueOf(text);
            } else if (type == 'L') {
                values[i] = "YyTt".indexOf(text.charAt(0)) >= 0;
            } else {
                values[i] = text;
            }
        }
        return values;
    }

    public void close() {
    }
}
