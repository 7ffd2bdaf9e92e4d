/*
 * Encrypts a fixed plaintext under a fixed key and compares the result with the expected bytes,
 * then decrypts those bytes back. One provider, initialised once, does both, so the test passes
 * only if decryption starts from the beginning of the keystream rather than continuing after
 * encryption.
 */
package com.normetro.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class RC4ProviderTest {

    @Test
    void knownVectorEncryptsAndDecrypts() {
        byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        byte[] vector = HexFormat.of().parseHex("bbf316e8d940af0ad3");
        CryptoProvider rc4 = CryptoProvider.create(CryptoProvider.RC4);
        rc4.init("Key".getBytes(StandardCharsets.US_ASCII));

        byte[] cipher = new byte[plain.length];
        rc4.encrypt(plain, 0, plain.length, cipher, 0);
        byte[] back = new byte[vector.length];
        rc4.decrypt(vector, 0, vector.length, back, 0);

        assertArrayEquals(vector, cipher);
        assertArrayEquals(plain, back);
    }
}
