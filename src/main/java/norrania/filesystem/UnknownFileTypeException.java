package norrania.filesystem;

/**
 * Thrown in the event that an Unknown FileType is passed to the 
 * GeoSpatialFileTester.
 */
public class UnknownFileTypeException extends Throwable {
    
    public UnknownFileTypeException(String msg) {
        super(msg);
    }
}
