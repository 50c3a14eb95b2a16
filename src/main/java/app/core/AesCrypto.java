/*
 * Password-based AES-256 in CBC mode with PKCS5 padding, using keys derived through PBKDF2 and the
 * "BC" provider. Encrypted text is written as uppercase hex fields joined by the separator: salt,
 * IV, ciphertext. encryptDefault uses a fixed salt, password and IV, so the same input always
 * gives the same output. The public encrypt uses a random IV. decrypt splits the three fields,
 * derives the key again and reverses the process.
 */
package app.core;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * The derived key length, giving AES-256 keys of 32 bytes.
     */
    public final static int KEY_BITS = 256;
    public final static int ITERATIONS = 1000;
    public final static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public final static String KDF_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * The byte count of the random salts that ApiClient.setValue makes. It is 16 hex characters
     * once encoded.
     */
    public final static int SALT_LENGTH = 8;
    public final static String SEPARATOR = "]";
    /**
     * A shared generator for random IVs and salts.
     */
    public static java.security.SecureRandom secureRandom = new java.security.SecureRandom();

    /**
     * Deterministic: the salt, password and IV are all fixed, so it works as a stable lookup key.
     * The output still decrypts through decrypt.
     */
    public static String encryptDefault(String plaintext) throws Exception {
        byte[] salt = getStaticSalt();

        SecretKey secureKey = deriveKey(salt, getDefaultPassword());
        return encrypt(plaintext, secureKey, salt, false);
    }

    /**
     * Works only on text made with the default password, including encryptDefault output.
     */
    public static String decrypt(String ciphertext) throws Exception{
        return decryptWithPassword(ciphertext, getDefaultPassword());
    }

    /**
     * Needs exactly three fields. Text with two fields, as made with a null salt, is rejected
     * here.
     */
    public static String decryptWithPassword(String ciphertext, String password) throws Exception{
        // Split the fields
        String[] fields = ciphertext.split(SEPARATOR);

        // This format error is thrown as is. Errors inside the try below are wrapped instead.
        if (fields.length != 3) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }

        try {
            // hexToBytes accepts upper- or lowercase hex, so either case decodes.
            byte[] salt = ApiClient.hexToBytes(fields[0]);
            byte[] iv   = ApiClient.hexToBytes(fields[1]);
            byte[] cipherBytes = ApiClient.hexToBytes(fields[2]);
            SecretKey key = deriveKey(salt, password);

            // A missing "BC" provider, a bad key, a bad IV or bad padding all end up as the
            // wrapped exception.
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, "BC");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] plaintext = cipher.doFinal(cipherBytes);
            return new String(plaintext, "UTF-8");
        } catch (Throwable t) {
            throw new Exception("Error while decryption", t);
        }
    }

    /**
     * Each call gets a new random IV, so equal plaintexts encrypt differently.
     */
    public static String encrypt(String plaintext, SecretKey secret, byte[] salt) throws Exception {
        return encrypt(plaintext, secret, salt, true);
    }

    private static String encrypt(String plaintext, SecretKey secret, byte[] salt, boolean randomIv) throws Exception {
        try {
            // Prepare cipher
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, "BC");

            // Random IV, or a fixed IV where equal plaintexts must give equal ciphertexts
            byte[] iv;
            if (randomIv) {
                // The IV matches the cipher block size, 16 bytes for AES.
                iv = new byte[cipher.getBlockSize()];
                secureRandom.nextBytes(iv);
            } else {
                iv = sequentialBytes(cipher.getBlockSize());
            }

            // Set the cipher to ENCRYPT_MODE with the secret key and IV.
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));

            // Encrypt the message
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));

            // The salt field is written only when a salt is given. Without it the text holds just
            // the IV and the ciphertext.
            String ciphertextString = null;
            // Concatenate fields into message
            if (salt != null) {
                // Example: an 8-byte salt, a 16-byte IV and one 16-byte block give 16 + 32 + 32
                // hex characters, with two separators between them.
                ciphertextString = String.format("%s%s%s%s%s",
                        ApiClient.bytesToHex(salt),
                        SEPARATOR,
                        ApiClient.bytesToHex(iv),
                        SEPARATOR,
                        ApiClient.bytesToHex(ciphertext));
            } else {
                ciphertextString = String.format("%s%s%s",
                        ApiClient.bytesToHex(iv),
                        SEPARATOR,
                        ApiClient.bytesToHex(ciphertext));
            }

            return ciphertextString;
        } catch (Throwable t) {
            throw new Exception("Error while encryption", t);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1 and 1000 rounds gives 256 bits, which are then wrapped as an AES key.
     * The same salt and passphrase always give the same key.
     */
    public static SecretKey deriveKey(byte[] salt, String passphrase) throws Exception {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(),
                    salt,
                    ITERATIONS,
                    KEY_BITS);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KDF_ALGORITHM, "BC");
            byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (Throwable t) {
            throw new Exception("Error while generating key", t);
        }
    }

    /**
     * A fixed salt, used only by encryptDefault.
     */
    public static byte[] getStaticSalt() throws UnsupportedEncodingException {
        return "SALT_PLACEHOLDER".getBytes("UTF-8");
    }

    /**
     * Example: a size of 4 gives bytes 0, 1, 2, 3. For AES the block size makes it 16 bytes, 0 to
     * 15.
     */
    public static byte[] sequentialBytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /**
     * A fixed password, shared by encryptDefault, decrypt and ApiClient.setValue.
     */
    public static String getDefaultPassword() {
        return "PASSWORD_PLACEHOLDER";
    }
}
