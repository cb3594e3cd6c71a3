package util;

import java.io.File;

/**
 * Finishes a call recording in the recording folder.
 */
public class RecordingFileHelper {
    /** Keeps a recording that holds sound; an empty one is removed. True when it is kept. */
    public static boolean save(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (file.length() == 0) {
            file.delete();
            return false;
        }
        return true;
    }
}
