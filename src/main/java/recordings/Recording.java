package recordings;

/** A saved recording: a .wav file under files/offline. */
public class Recording {

    /** Its place in the list, from 1. */
    public String index;
    public String title;
    public String path;
    /** When the file was last written, in milliseconds since 1970. */
    public long modified;
}
