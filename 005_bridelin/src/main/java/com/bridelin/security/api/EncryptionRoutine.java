package com.bridelin.security.api;

/**
 * Encrypts and decrypts stored secrets (e.g. user authenticators). The class used is
 * configured by name (Parameters.getEncryptionRoutine); decrypt must reverse encrypt.
 */
public interface EncryptionRoutine
{
	public byte[] encrypt(byte[] p_toEncrypt);

	/**
	 * Must accept any array that encrypt returned, including one made from an empty input.
	 */
	public byte[] decrypt(byte[] p_toDecrypt);
}
