/*
 * Checks that AesCipher decrypts its own output with a new instance made from the same key string,
 * and that md5 returns lower-case hex.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void encryptThenDecryptGivesTheBytesBack() {
        // Longer than one 16-byte AES block, so more than one block is encrypted and decrypted.
        byte[] plain = "a secret message, longer than one block".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new AesCipher("key").encrypt(plain);
        assertFalse(Arrays.equals(plain, encrypted));
        // A fresh instance with the same key string decrypts, so the key string is all that is
        // needed between encrypt and decrypt.
        assertArrayEquals(plain, new AesCipher("key").decrypt(encrypted));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The expected value is 32 lower-case hex digits, with leading zeros kept.
        assertEquals("5d41402abc4b2a76b9719d911017c592", AesCipher.md5("hello"));
    }
}
