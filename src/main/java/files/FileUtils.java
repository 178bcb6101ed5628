/*
 * Copies one named file from one folder to another with java.nio, creating the destination folder
 * chain first.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class FileUtils {

    /**
     * Copies srcDir + fileName to destDir + fileName, making destDir when it is missing and
     * replacing a file of that name. Both folder paths end with a slash.
     */
    public static void copyFile(String srcDir, String fileName, String destDir) throws IOException {
        File dest = new File(destDir, fileName);
        // mkdirs returns false when the folder already exists, and that result is ignored. If the
        // folder still could not be made, Files.copy throws the IOException.
        dest.getParentFile().mkdirs();
        Files.copy(new File(srcDir, fileName).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
