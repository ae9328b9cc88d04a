/* Stand-in for the passwordzip library (not available here): hands on to zip4j. */
package passwordzip;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Options for each entry: deflated and encrypted with AES.
 */
public class ArchiveOptions {
    ZipParameters toParameters(String name) {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(name);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        return parameters;
    }
}
