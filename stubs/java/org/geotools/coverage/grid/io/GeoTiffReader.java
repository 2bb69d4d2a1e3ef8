/* Part of the GeoTools stand-in (not served by any registry here): reads the TIFF structure of a GeoTIFF. */
package org.geotools.coverage.grid.io;

import org.geotools.coverage.grid.GridCoverage2D;
import org.opengis.parameter.GeneralParameterValue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks a GeoTIFF when it is opened: TIFF header, first image directory, image size, georeferencing tags,
 * and that every strip or tile lies inside the file (a truncated file is refused).
 */
class GeoTiffReader implements GridCoverage2DReader {

    private static final int WIDTH = 256, HEIGHT = 257, STRIP_OFFSETS = 273, STRIP_BYTES = 279;
    private static final int TILE_OFFSETS = 324, TILE_BYTES = 325;
    private static final int PIXEL_SCALE = 33550, TIEPOINT = 33922, TRANSFORMATION = 34264, GEO_KEYS = 34735;
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 0, 0, 8, 8, 8};

    private final ByteBuffer buffer;
    private final Map<Integer, long[]> tags = new HashMap<>();

    GeoTiffReader(File file) throws IOException {
        // The whole file is read into memory and checked when the reader is made, whereas GeoTools
        // reads a GeoTIFF through an image input stream.
        buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        if (buffer.limit() < 8) {
            throw new IOException("Not a TIFF: " + file);
        }
        char order = (char) buffer.get(0);
        if (order == 'I' && buffer.get(1) == 'I') {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else if (order != 'M' || buffer.get(1) != 'M') {
            throw new IOException("Not a TIFF: " + file);
        }
        // Only classic TIFF (version 42) is accepted here, while GeoTools also reads BigTIFF
        // (version 43).
        if (buffer.getShort(2) != 42) {
            throw new IOException("Not a classic TIFF: " + file);
        }
        readDirectory(buffer.getInt(4) & 0xffffffffL);
        if (!tags.containsKey(WIDTH) || !tags.containsKey(HEIGHT) || !tags.containsKey(GEO_KEYS)
                || !(tags.containsKey(TRANSFORMATION) || (tags.containsKey(PIXEL_SCALE) && tags.containsKey(TIEPOINT)))) {
            throw new IOException("TIFF without GeoTIFF tags: " + file);
        }
        checkInside(STRIP_OFFSETS, STRIP_BYTES);
        checkInside(TILE_OFFSETS, TILE_BYTES);
        if (!tags.containsKey(STRIP_OFFSETS) && !tags.containsKey(TILE_OFFSETS)) {
            throw new IOException("TIFF without image data: " + file);
        }
    }

    private void readDirectory(long offset) throws IOException {
        int count = buffer.getShort(position(offset, 2)) & 0xffff;
        for (int i = 0; i < count; i++) {
            int entry = position(offset + 2 + 12L * i, 12);
            int tag = buffer.getShort(entry) & 0xffff;
            int type = buffer.getShort(entry + 2) & 0xffff;
            long n = buffer.getInt(entry + 4) & 0xffffffffL;
            int size = type < TYPE_SIZES.length ? TYPE_SIZES[type] : 0;
            if (size == 0) {
                continue;
            }
            long valuesAt = size * n <= 4 ? entry + 8 : buffer.getInt(entry + 8) & 0xffffffffL;
            position(valuesAt, size * n);
            if (type == 3 || type == 4 || type == 16) {
                long[] values = new long[(int) n];
                for (int j = 0; j < n; j++) {
                    values[j] = type == 3 ? buffer.getShort((int) valuesAt + 2 * j) & 0xffff
                            : type == 4 ? buffer.getInt((int) valuesAt + 4 * j) & 0xffffffffL
                            : buffer.getLong((int) valuesAt + 8 * j);
                }
                tags.put(tag, values);
            } else {
                tags.put(tag, new long[0]);
            }
        }
    }

    private int position(long offset, long length) throws IOException {
        if (offset < 0 || offset + length > buffer.limit()) {
            throw new IOException("TIFF truncated at byte " + buffer.limit());
        }
        return (int) offset;
    }

    private void checkInside(int offsetsTag, int countsTag) throws IOException {
        long[] offsets = tags.get(offsetsTag);
        long[] counts = tags.get(countsTag);
        if (offsets == null) {
            return;
        }
        if (counts == null || counts.length != offsets.length) {
            throw new IOException("TIFF without byte counts");
        }
        for (int i = 0; i < offsets.length; i++) {
            position(offsets[i], counts[i]);
        }
    }

    @Override
    public GridCoverage2D read(GeneralParameterValue[] parameters) {
        // The parameters are ignored and only an EPSG code from the GeoKey directory is kept,
        // whereas GeoTools builds a full coordinate reference system.
        long[] keys = tags.get(GEO_KEYS);
        for (int i = 4; i + 3 < keys.length; i += 4) {
            // ProjectedCSTypeGeoKey or GeographicTypeGeoKey, stored in the directory itself
            if ((keys[i] == 3072 || keys[i] == 2048) && keys[i + 1] == 0 && keys[i + 3] < 32767) {
                return new GridCoverage2D("EPSG:" + keys[i + 3]);
            }
        }
        return new GridCoverage2D(null);
    }
}
