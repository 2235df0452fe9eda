package com.bridelin.installer.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode without padding, on the JDK's cipher. The 64-bit IV is taken as 8
 * big-endian bytes; the chaining goes on across calls until the IV is set again. Lengths must be
 * multiples of the 8-byte block size.
 */
public class BlowfishCBC
{
    public BlowfishCBC(byte[] p_key, int p_ofs, int p_len, long p_initCBCIV)
    {
        // Copies p_len key bytes starting at p_ofs. A null key or a range past the array's end
        // throws IllegalArgumentException.
        m_key = new SecretKeySpec(p_key, p_ofs, p_len, "Blowfish");
        setCBCIV(p_initCBCIV);
    }

    /**
     * Sets the IV and restarts the chaining of both directions.
     */
    public void setCBCIV(long p_newCBCIV)
    {
        byte[] l_iv = new byte[8];
        // The lowest byte goes to index 7, so the IV is big-endian: 0x0102030405060708L gives
        // bytes 01 02 ... 08.
        for (int i = 7; i >= 0; i--)
        {
            l_iv[i] = (byte) p_newCBCIV;
            p_newCBCIV >>>= 8;
        }
        try
        {
            // New instances drop any chaining state. Both directions get the same IV, so decrypt
            // reverses encrypt.
            m_encrypt = Cipher.getInstance("Blowfish/CBC/NoPadding");
            m_encrypt.init(Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(l_iv));
            m_decrypt = Cipher.getInstance("Blowfish/CBC/NoPadding");
            m_decrypt.init(Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(l_iv));
        }
        catch (GeneralSecurityException l_gse)
        {
            throw new IllegalStateException("Blowfish is not available", l_gse);
        }
    }

    public void encrypt(byte[] p_inBuf, int p_inPos, byte[] p_outBuf, int p_outPos, int p_len)
    {
        crypt(m_encrypt, p_inBuf, p_inPos, p_outBuf, p_outPos, p_len);
    }

    public void decrypt(byte[] p_inBuf, int p_inPos, byte[] p_outBuf, int p_outPos, int p_len)
    {
        crypt(m_decrypt, p_inBuf, p_inPos, p_outBuf, p_outPos, p_len);
    }

    private static void crypt(Cipher p_cipher, byte[] p_inBuf, int p_inPos, byte[] p_outBuf, int p_outPos, int p_len)
    {
        try
        {
            // Chaining continues from the previous call. A short output buffer ends up as
            // IllegalArgumentException.
            p_cipher.update(p_inBuf, p_inPos, p_len, p_outBuf, p_outPos);
        }
        catch (GeneralSecurityException l_gse)
        {
            throw new IllegalArgumentException("Blowfish CBC failed", l_gse);
        }
    }

    private final SecretKeySpec m_key;
    private Cipher m_encrypt;
    private Cipher m_decrypt;
}
