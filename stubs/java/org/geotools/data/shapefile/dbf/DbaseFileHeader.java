/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** The header of a dBase III file: record count and layout, and the field descriptors. */
public class DbaseFileHeader {

    private final int numRecords;
    private final int headerLength;
    private final int recordLength;
    private final List<String> names = new ArrayList<>();
    private final List<Character> types = new ArrayList<>();
    private final List<Integer> lengths = new ArrayList<>();
    private final List<Integer> decimals = new ArrayList<>();

    /**
     * In GeoTools the header is made empty and filled by readHeader; this stub parses the buffer
     * in its constructor and keeps its record and layout getters package-private.
     */
    DbaseFileHeader(ByteBuffer buffer, Charset charset) throws IOException {
        if (buffer.limit() < 33) {
            throw new IOException("Not a DBF file");
        }
        numRecords = buffer.getInt(4);
        headerLength = buffer.getShort(8) & 0xffff;
        recordLength = buffer.getShort(10) & 0xffff;
        for (int at = 32; at + 32 <= Math.min(headerLength, buffer.limit()) && buffer.get(at) != 0x0D; at += 32) {
            byte[] name = new byte[11];
            buffer.position(at);
            buffer.get(name);
            int end = 0;
            while (end < name.length && name[end] != 0) {
                end++;
            }
            names.add(new String(name, 0, end, charset).trim());
            types.add((char) buffer.get(at + 11));
            lengths.add(buffer.get(at + 16) & 0xff);
            decimals.add(buffer.get(at + 17) & 0xff);
        }
    }

    public int getNumFields() {
        return names.size();
    }

    public String getFieldName(int i) {
        return names.get(i);
    }

    int getNumRecords() {
        return numRecords;
    }

    int getHeaderLength() {
        return headerLength;
    }

    int getRecordLength() {
        return recordLength;
    }

    char getFieldType(int i) {
        return types.get(i);
    }

    int getFieldLength(int i) {
        return lengths.get(i);
    }

    int getFieldDecimalCount(int i) {
        return decimals.get(i);
    }
}
