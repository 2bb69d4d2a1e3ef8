/*
 * Reads the attribute field names of a shapefile from its companion .dbf file with GeoTools'
 * DbaseFileReader, decoding it as ISO-8859-1. Any IO failure is printed and yields an empty list.
 */
package norrania.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.shapefile.dbf.DbaseFileReader;

public class ShapefileUtils {
	public static List<String> getFieldNames(String shapefilePath) {
		List<String> fieldNames = new ArrayList<String>();
		// Only a trailing .shp is swapped for .dbf, so roads.shp becomes roads.dbf. Any other path
		// is opened unchanged.
		File file = new File(shapefilePath.replaceFirst("\\.shp$", ".dbf"));
		try {
			FileInputStream fi = new FileInputStream(file);
			FileChannel in = fi.getChannel();
			DbaseFileReader dbaseFileReader = new DbaseFileReader(in, true, Charset.forName("ISO-8859-1"));
			fi.close();
			// Names are taken by index from the header, from 0 up to its field count.
			int fieldCount = dbaseFileReader.getHeader().getNumFields();
			dbaseFileReader.readRow();
			for (int i = 0; i < fieldCount; i++) {
				fieldNames.add(dbaseFileReader.getHeader().getFieldName(i));
			}
			dbaseFileReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fieldNames;
	}

	public static boolean hasFieldName(String shapefilePath, String fieldName) {
		// Matching uses List.contains, so it is exact and case-sensitive.
		return getFieldNames(shapefilePath).contains(fieldName);
	}
}
