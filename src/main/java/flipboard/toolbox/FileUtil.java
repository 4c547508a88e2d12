package flipboard.toolbox;

import java.io.File;

public final class FileUtil {

    /**
     * Deletes a file or a directory with all it holds. Null does nothing.
     */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
