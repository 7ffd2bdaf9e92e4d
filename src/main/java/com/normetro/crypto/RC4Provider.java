/*
 * Wraps two Bouncy Castle RC4 stream engines, one for each direction, behind the CryptoProvider
 * encrypt and decrypt calls. init must run before either call. Each call continues its own
 * engine's keystream from where the previous call stopped, so data has to be passed in stream
 * order.
 */
package com.normetro.crypto;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * This class provides RC4 encryption and decryption.
 */
public class RC4Provider extends CryptoProvider
{
    /**
     * Separate engines keep the outbound and inbound keystream positions independent of each
     * other.
     */
    private RC4Engine m_rc4Encrypter;
    private RC4Engine m_rc4Decrypter;

    protected RC4Provider() {
        m_rc4Encrypter = new RC4Engine();
        m_rc4Decrypter = new RC4Engine();
    }

    public void init(byte[] key) {
        m_rc4Decrypter.init(false, new KeyParameter(key));
        m_rc4Encrypter.init(false, new KeyParameter(key));
    }

    /**
     * Implements encryption.
     */
    public void encrypt(byte[] input, int inOff, int length, byte[] output, int outOff)
    {
            m_rc4Encrypter.processBytes(input, inOff, length, output, outOff);
    }

    /**
     * Implements decryption.
     */
    public void decrypt(byte[] input, int inOff, int length, byte[] output, int outOff)
    {
            m_rc4Decrypter.processBytes(input, inOff, length, output, outOff);
    }
}
