/*
 * Recognises image suffixes by name and numbers them, so that a range check can tell which ones
 * allow thumbnails.
 */
package protocol;

import java.util.Locale;

public class SuffixUtil {

    public enum Suffix {
        JPG(1), JPEG(2), PNG(3), WEBP(4), GIF(5), BMP(6);

        public final int value;

        Suffix(int value) {
            this.value = value;
        }
    }

    /** The image suffix of a path or url, or null when unknown. */
    public static Suffix getSuffix(String url) {
        // Takes the text after the last dot, upper-cased with Locale.US so the match does not
        // depend on the device locale; with no dot the whole string is compared, so photo.Jpg
        // gives JPG and png gives PNG.
        String suffix = url.substring(url.lastIndexOf('.') + 1).toUpperCase(Locale.US);
        for (Suffix known : Suffix.values()) {
            if (known.name().equals(suffix)) {
                return known;
            }
        }
        return null;
    }

    /** Thumbnails are written as JPEG, PNG or WebP only. */
    public static boolean isThumbnailSupported(int suffix) {
        // Depends on the numbering order: values 1 to 4, JPG through WEBP, pass, while GIF at 5
        // and BMP at 6 do not.
        return suffix >= Suffix.JPG.value && suffix <= Suffix.WEBP.value;
    }
}
