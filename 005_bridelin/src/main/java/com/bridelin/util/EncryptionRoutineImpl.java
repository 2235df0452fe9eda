package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.EncryptionRoutine;

/**
 * Empty encryption routine, users are expected to supply their own implementation of EncryptionRoutine.
 */
public class EncryptionRoutineImpl implements EncryptionRoutine{
	static {
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/EncryptionRoutineImpl.java#1 $");
	}

	@Override
	public byte[] encrypt(byte[] p_toEncrypt) {
		// The data is returned unchanged; encrypt and decrypt are identities.
		return p_toEncrypt;
	}	
	@Override
	public byte[] decrypt(byte[] p_toDecrypt) {
		return p_toDecrypt;
	}
}
