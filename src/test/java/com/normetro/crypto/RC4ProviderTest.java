package com.normetro.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RC4ProviderTest {

    @Test
    void decryptGivesBackWhatWasEncrypted() {
        byte[] plain = "interleaved media payload".getBytes(StandardCharsets.US_ASCII);
        CryptoProvider rc4 = CryptoProvider.create(CryptoProvider.RC4);
        rc4.init("session key".getBytes(StandardCharsets.US_ASCII));

        byte[] cipher = new byte[plain.length];
        rc4.encrypt(plain, 0, plain.length, cipher, 0);
        byte[] back = new byte[plain.length];
        rc4.decrypt(cipher, 0, cipher.length, back, 0);

        assertFalse(Arrays.equals(plain, cipher));
        assertArrayEquals(plain, back);
    }
}
