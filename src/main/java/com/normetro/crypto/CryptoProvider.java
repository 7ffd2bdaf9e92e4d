package com.normetro.crypto;

/**
 * CryptoProvider is a generic interface to cryptographic operations.
 * 
 */
public abstract class CryptoProvider
{
    public static final int RC4 = 1;

    /**
     * Factory method.
     */
    public static CryptoProvider create(int provider) {
        if (provider == RC4) {
            return new RC4Provider();
        }
        return null;
    }
    
    /*
     * Derived classes implement the encryption/decryption methods.
     */
    public abstract void init(byte[] key);
    
    public abstract void encrypt(byte[] input, int inOff, int length, 
        byte[] output, int outOff);

    public abstract void decrypt(byte[] input, int inOff, int length, 
        byte[] output, int outOff);

}
