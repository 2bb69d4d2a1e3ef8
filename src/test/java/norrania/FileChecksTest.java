/*
 * Checks file validation and DBF field reading against files written to disk. A generated GeoTIFF
 * is accepted, while a truncated copy, a text file and a baseline TIFF rewritten by GDAL are
 * refused. A name with an unhandled extension raises an exception, and a shapefile's DBF gives its
 * field names. The files come from the base class helpers and gdal_translate, so python3 and GDAL
 * must be installed for these tests to run.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;

import norrania.filesystem.GeoSpatialFileTester;
import norrania.filesystem.UnknownFileTypeException;
import norrania.util.ShapefileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The checks of the file scan and the admin forms on real files: GeoTIFFs accepted or refused, DBF field names.
 */
public class FileChecksTest {

    @Test
    public void onlyAReadableGeoTiffIsAccepted() throws Throwable {
        // dir deletes and recreates target/test-data/filechecks, so files from an earlier run
        // cannot affect the checks.
        File dir = NorraNiaTestBase.dir("filechecks");
        File good = NorraNiaTestBase.raster(dir, "data.2020.01.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        assertThat(GeoSpatialFileTester.validate(good)).isTrue();

        File truncated = new File(dir, "data.2020.02.tif");
        byte[] bytes = Files.readAllBytes(good.toPath());
        // The copy keeps the TIFF's name and start but loses its last 20 bytes, so the validator
        // must look past the opening bytes to refuse it.
        Files.write(truncated.toPath(), Arrays.copyOf(bytes, bytes.length - 20));
        assertThat(GeoSpatialFileTester.validate(truncated)).isFalse();

        File text = new File(dir, "data.2020.03.tif");
        Files.write(text.toPath(), "not a tiff".getBytes());
        assertThat(GeoSpatialFileTester.validate(text)).isFalse();

        File plainTiff = new File(dir, "data.2020.04.tif");
        // PROFILE=BASELINE makes GDAL write a plain TIFF without GeoTIFF tags, so a readable TIFF
        // that lacks georeferencing must still be refused.
        Process translate = new ProcessBuilder("gdal_translate", "-q", "-co", "PROFILE=BASELINE",
                good.getPath(), plainTiff.getPath()).inheritIO().start();
        // A non-zero exit code would mean the converted file may not have been written, and the
        // refusal below would then prove nothing.
        assertThat(translate.waitFor()).isZero();
        assertThat(GeoSpatialFileTester.validate(plainTiff)).isFalse();
    }

    @Test(expected = UnknownFileTypeException.class)
    public void aFileOfUnknownTypeIsNotValidated() throws Throwable {
        // regions.csv is never created, so the exception is expected for the name alone, with no
        // content to read.
        GeoSpatialFileTester.validate(new File("regions.csv"));
    }

    @Test
    public void shapefileFieldNamesAreReadFromItsDbf() throws Throwable {
        File dir = NorraNiaTestBase.dir("fieldnames");
        File plain = NorraNiaTestBase.shapes(dir, "plain", false);
        File seasonal = NorraNiaTestBase.shapes(dir, "seasonal", true);
        // containsExactly also checks the order of the fields in the DBF.
        assertThat(ShapefileUtils.getFieldNames(plain.getPath())).containsExactly("FEWS_ID", "NAME");
        assertThat(ShapefileUtils.hasFieldName(plain.getPath(), "SEAS_START")).isFalse();
        assertThat(ShapefileUtils.hasFieldName(seasonal.getPath(), "SEAS_START")).isTrue();
        assertThat(GeoSpatialFileTester.validate(plain)).isTrue();

        File broken = new File(dir, "broken.shp");
        Files.write(broken.toPath(), "not a shapefile".getBytes());
        // A .shp of plain text gives false rather than an exception, unlike the unknown extension
        // above.
        assertThat(GeoSpatialFileTester.validate(broken)).isFalse();
    }
}
