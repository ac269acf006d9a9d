/*
 * Pairs each result number with a sentence ending. The reply handlers compare a frame's status
 * with Success's 200, and the codes from 1001 up describe file and thumbnail problems.
 */
package protocol;

public enum StatusCode {
    Success(200, " succeeded."),
    SDK_ERROR_FILE_NOT_EXIST(1001, " does not exist or can not be read."),
    SDK_ERROR_FILE_UPLOADED(1002, " has been uploaded already."),
    SDK_ERROR_FILE_SIZE_LIMIT(1003, " is larger than the file size limit."),
    SDK_ERROR_FILE_DOWNLOADED(1004, " has been downloaded already."),
    SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST(1005, " the scale mode does not exist."),
    SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL(1006, " no scale mode is known yet."),
    SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT(1007, " the file suffix does not allow a thumbnail.");

    private final int value;
    private final String message;

    StatusCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    /** A text to append to a path, so it starts with a space. */
    public static String getMessage(StatusCode code) {
        // Example: a.txt followed by the text of SDK_ERROR_FILE_UPLOADED reads a.txt has been
        // uploaded already.
        return code.message;
    }
}
