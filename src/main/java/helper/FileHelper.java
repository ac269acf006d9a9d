/*
 * Wraps in a BTPFileResponse whether a path names an existing regular file; a null path or a
 * directory counts as absent.
 */
package helper;

import com.bmob.btp.file.BTPFileResponse;

import java.io.File;

public class FileHelper {

    public static BTPFileResponse checkFile(String path) {
        BTPFileResponse response = new BTPFileResponse();
        response.setExists(path != null && new File(path).isFile());
        return response;
    }
}
