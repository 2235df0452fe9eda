// Stand-in for com.starla.smb.server.Authenticator of the com.starla SMB/CIFS server library (served by no registry):
// the logon policy of a server and the check of LAN Manager / NTLM challenge responses.
package com.starla.smb.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class Authenticator
{
	public static final int SHARE_MODE = 0;
	public static final int USER_MODE = 1;
	/** Password algorithms: LAN Manager hash, NT (MD4) hash. */
	public static final int LANMAN = 0;
	public static final int NTLM1 = 1;

	private int m_accessMode = SHARE_MODE;
	private boolean m_encryptedPasswords;
	private boolean m_allowGuest;
	private final byte[] m_challengeKey = new byte[8];

	protected Authenticator()
	{
		new SecureRandom().nextBytes(m_challengeKey);
	}

	public abstract int authenticateShareConnect(ClientInfo p_client, SharedDevice p_share, String p_sharePwd,
		SMBSrvSession p_sess);

	public abstract int authenticateUser(ClientInfo p_client, SMBSrvSession p_sess, int p_alg);

	public int getAccessMode() { return m_accessMode; }
	public void setAccessMode(int p_mode) { m_accessMode = p_mode; }
	public boolean hasEncryptedPasswords() { return m_encryptedPasswords; }
	public void setEncryptedPasswords(boolean p_on) { m_encryptedPasswords = p_on; }
	public boolean allowGuest() { return m_allowGuest; }
	public void setAllowGuest(boolean p_on) { m_allowGuest = p_on; }
	public byte[] getChallengeKey() { return m_challengeKey; }

	/**
	 * Checks the password a client sent against the true password: as plain bytes, or with encrypted
	 * passwords as the 24 byte response to the challenge key, made with the LAN Manager or NT hash.
	 */
	protected boolean validatePassword(String p_password, byte[] p_sent, byte[] p_key, int p_alg)
	{
		if (p_password == null || p_sent == null)
			return false;
		if (!m_encryptedPasswords)
			return Arrays.equals(p_password.getBytes(p_alg == LANMAN ? StandardCharsets.ISO_8859_1
				: StandardCharsets.UTF_16LE), p_sent);
		try
		{
			byte[] l_hash = p_alg == LANMAN ? lanmanHash(p_password) : md4(p_password.getBytes(StandardCharsets.UTF_16LE));
			return Arrays.equals(desResponse(Arrays.copyOf(l_hash, 21), p_key), p_sent);
		}
		catch (GeneralSecurityException l_ex)
		{
			return false;
		}
	}

	private static byte[] lanmanHash(String p_password) throws GeneralSecurityException
	{
		byte[] l_pwd = Arrays.copyOf(p_password.toUpperCase().getBytes(StandardCharsets.ISO_8859_1), 14);
		return desResponse(l_pwd, "KGS!@#$%".getBytes(StandardCharsets.US_ASCII));
	}

	/** DES-encrypts the 8 byte data with each 7 byte part of the key and joins the results. */
	private static byte[] desResponse(byte[] p_key, byte[] p_data) throws GeneralSecurityException
	{
		byte[] l_out = new byte[p_key.length / 7 * 8];
		Cipher l_des = Cipher.getInstance("DES/ECB/NoPadding");
		for (int l_part = 0; l_part < p_key.length / 7; l_part++)
		{
			long l_bits = 0L;
			for (int i = 0; i < 7; i++)
				l_bits = (l_bits << 8) | (p_key[l_part * 7 + i] & 0xFF);
			byte[] l_desKey = new byte[8];
			for (int i = 0; i < 8; i++)
				l_desKey[i] = (byte) (((l_bits >>> (49 - 7 * i)) & 0x7F) << 1);
			l_des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(l_desKey, "DES"));
			l_des.doFinal(p_data, 0, 8, l_out, l_part * 8);
		}
		return l_out;
	}

	/** MD4 message digest (RFC 1320), which the JDK does not provide. */
	private static byte[] md4(byte[] p_in)
	{
		int l_len = (p_in.length + 72) / 64 * 64;
		byte[] l_msg = Arrays.copyOf(p_in, l_len);
		l_msg[p_in.length] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			l_msg[l_len - 8 + i] = (byte) ((p_in.length * 8L) >>> (8 * i));
		int[] l_h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 };
		int[][] l_shift = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };
		int[] l_add = { 0, 0x5A827999, 0x6ED9EBA1 };
		int[] l_x = new int[16];
		for (int l_off = 0; l_off < l_len; l_off += 64)
		{
			for (int i = 0; i < 16; i++)
				l_x[i] = (l_msg[l_off + 4 * i] & 0xFF) | (l_msg[l_off + 4 * i + 1] & 0xFF) << 8
					| (l_msg[l_off + 4 * i + 2] & 0xFF) << 16 | (l_msg[l_off + 4 * i + 3] & 0xFF) << 24;
			int a = l_h[0], b = l_h[1], c = l_h[2], d = l_h[3];
			for (int i = 0; i < 48; i++)
			{
				int l_round = i / 16, t = i % 16;
				int l_f = l_round == 0 ? (b & c) | (~b & d) : l_round == 1 ? (b & c) | (b & d) | (c & d) : b ^ c ^ d;
				int l_k = l_round == 0 ? t : l_round == 1 ? (t % 4) * 4 + t / 4 : Integer.reverse(t) >>> 28;
				int l_new = Integer.rotateLeft(a + l_f + l_x[l_k] + l_add[l_round], l_shift[l_round][t % 4]);
				a = d;
				d = c;
				c = b;
				b = l_new;
			}
			l_h[0] += a;
			l_h[1] += b;
			l_h[2] += c;
			l_h[3] += d;
		}
		byte[] l_out = new byte[16];
		for (int i = 0; i < 16; i++)
			l_out[i] = (byte) (l_h[i / 4] >>> (8 * (i % 4)));
		return l_out;
	}
}
