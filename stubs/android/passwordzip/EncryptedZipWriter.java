/* Stand-in for the passwordzip library (not available here): hands on to zip4j. */
package passwordzip;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes password-protected entries into one zip file.
 */
public class EncryptedZipWriter {
    private final ZipFile zipFile;
    private final ArchiveOptions options;

    public EncryptedZipWriter(String path, ArchiveOptions options) {
        this.zipFile = new ZipFile(path);
        this.options = options;
    }

    public void addEntry(String name, InputStream input, String password) throws IOException {
        zipFile.setPassword(password.toCharArray());
        zipFile.addStream(input, options.toParameters(name));
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
