/*
 * Keeps named pairs of encrypt and decrypt Ciphers built from a passphrase with password-based key
 * derivation, and uses them to turn strings into Base64 ciphertext and back. A name must be
 * registered through ensureKey before encryptString or decryptString will work for it. Without a
 * key, or when the cipher throws, they log and return null. All public methods synchronize on the
 * class, so one thread at a time uses the shared Cipher objects in the static maps.
 */
package unnamed;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class StreamCrypt {
	
	/**
	 * Keyed by key name; setupKey fills both maps together and removeKey clears both, so hasKey
	 * checks only the encrypt map.
	 */
	private static Map encryptCiphers = new HashMap();
	private static Map decryptCiphers = new HashMap();
	private static byte[] salt = {
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00
			};

	private static byte[] iv = {
					(byte)0x8e, 0x12,
					0x39, (byte)0x9c, 0x07,
					0x72, 0x6f, 0x5a,
			};

	public static String getDefaultKeyName() {
		return "default";
	}
	
	public static synchronized String encryptString(String keyName, String plaintext) {
		if (encryptCiphers.containsKey(keyName)) {
			try {
				byte[] utf8 = plaintext.getBytes("UTF8");
				byte[] enc = ((Cipher)encryptCiphers.get(keyName)).doFinal(utf8);
				return new String(Base64.encode(enc));
			} catch (Exception e) {
				TaskerLog.error("StreamCrypt", "decryptString: " + e.toString() + ": bad key ?");
			}
		} else {
			TaskerLog.error("StreamCrypt", "decryptString: no passphrase for key " + keyName);
		}
		return null;
	}
	
	public static synchronized boolean hasKey(String keyName) {
		return encryptCiphers.containsKey(keyName);
	}
	
	/**
	 * An existing key is left as it is, even if a different passphrase, algorithm or iteration
	 * count is passed.
	 */
	public static synchronized boolean ensureKey(String keyName, String passphrase, String algorithm, int iterations) {
		if (!encryptCiphers.containsKey(keyName)) {
			return setupKey(keyName, passphrase, algorithm, iterations);
		}
		return true;
	}
		
	
	public static synchronized String decryptString(String keyName, String ciphertextBase64) {
		if (decryptCiphers.containsKey(keyName)) {
			try {
				byte[] enc = Base64.decodeString(ciphertextBase64);
				byte[] utf8 = ((Cipher)decryptCiphers.get(keyName)).doFinal(enc);
				return new String(utf8, "UTF8");
			} catch (Exception e) {
				TaskerLog.error("StreamCrypt", "decryptString: " + e.toString() + ": bad key ?");
			}
		} else {
			TaskerLog.error("StreamCrypt", "decryptString: no passphrase for key " + keyName);
		}
		return null;
	}
	
	public static synchronized void removeKey(String keyName) {
		encryptCiphers.remove(keyName);	
		decryptCiphers.remove(keyName);	
	}
	
	/**
	 * Called only under ensureKey's lock. Both Ciphers are created from the derived key's
	 * algorithm, so the factory algorithm name decides the cipher. Any failure happens before the
	 * puts, so it logs and returns false with neither map changed.
	 */
	private static boolean setupKey(String keyName, String keyPassphrase, String algoType, int iterations) {
			boolean ok = false;
			try {
				KeySpec keySpec = new PBEKeySpec(keyPassphrase.toCharArray(), salt, iterations);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algoType);
				SecretKey key = keyFactory.generateSecret(keySpec);
				Cipher enc = Cipher.getInstance(key.getAlgorithm());
				Cipher dec = Cipher.getInstance(key.getAlgorithm());
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
				// The PBE key brings its own derived IV; newer providers reject the 8-byte one for AES.
				enc.init(Cipher.ENCRYPT_MODE, key);
				dec.init(Cipher.DECRYPT_MODE, key);
				encryptCiphers.put(keyName, enc);
				decryptCiphers.put(keyName, dec);
				ok = true;
			} catch (Exception e) {
				TaskerLog.error("StreamCrypt", "crypt setup: " + e.toString());
			}
			return ok;
	}
	
	
	
}
