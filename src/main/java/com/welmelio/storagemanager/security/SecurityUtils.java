/*
 * Encrypts and decrypts strings with AES in CBC mode, deriving each key by SHA-256 over a random
 * salt, a device-derived password and a package signature held in static state. encrypt(String,
 * Context) draws a fresh salt and builds the key through getPassword and getKey. The private
 * encrypt then draws a fresh IV and joins salt, IV and ciphertext as base64 separated by the
 * delimiter, and decrypt splits that string back and rebuilds the same key from the stored salt.
 * setSignature must be called with a non-null array before either direction, since getKey
 * concatenates it. Output decrypts only where the same password and signature are available.
 */
package com.welmelio.storagemanager.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides methods to deal with security issues ;
 * 
 */
public class SecurityUtils {

    /**
     * Key derivation algorithm name ;
     * 
     */
    public static final String KEY_DERIVATION_ALGORITHM = "PBEWithMD5AndDES";

    /**
     * Length of the generated salt ;
     * 
     */
    private static final int SALT_LENGTH = 16;

    /**
     * Cipher algorithm to use ;
     * 
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Delimiter for cipher text string ;
     * 
     */
    private static final String DELIMITER = "]";

    /**
     * Random generator to use for salt and IV generation ;
     * 
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Signature of the current package ;
     * 
     */
    private static byte[] mSignature;

    /**
     * Encrypt the given text and return the ciphered string. Encryption key is generated from the password given by
     * {@link SecurityUtils#getPassword(Context)}. Salt and iv are generated for each encryption.
     * 
     * @param plainText
     *            the text to encrypt
     * @param context
     *            the context used to retrieve the password
     * @return the encrypted text
     * @throws StorageSecurityException
     *             if an error occurs while encrypting
     */
    public static String encrypt(String plainText, Context context) throws StorageSecurityException {

        // A new 16-byte salt per call means the same text yields a different key and output each
        // time; the salt travels in the output so decrypt can rebuild the key.
        byte[] salt = generateSalt();
        // An exception from getKey here reaches the caller unchanged with ACTION_GENERATE_KEY,
        // since this call sits outside the private encrypt's try block.
        return encrypt(plainText, getKey(salt, getPassword(context)), salt);
    }

    /**
     * Encrypt the given text and return the ciphered string. Iv is generated for each encryption.
     * 
     * @param plainText
     *            the text to encrypt
     * @param key
     *            the key of the algorithm used for encryption
     * @param salt
     *            the salt used during key generation. if <code>null</code> it will not be prefixed with encrypted text
     * @return the encrypted text
     * @throws StorageSecurityException
     *             if an error occurs while encrypting
     */
    private static String encrypt(String plainText, SecretKey key, byte[] salt) throws StorageSecurityException {

        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            // The IV length follows the cipher's block size, 16 bytes for AES, and a new one is
            // drawn on every call so identical texts under one key still encrypt differently.
            byte[] iv = generateIv(cipher.getBlockSize());
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            // Text is encoded as UTF-8 here and decoded as UTF-8 in decrypt; PKCS5 padding fills
            // to a whole block, so a 5-byte text gives 16 cipher bytes and a 16-byte text gives
            // 32.
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

            // The public encrypt always passes a salt, so its output takes this three-field
            // branch, which is the only form decrypt accepts.
            if (salt != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : cipherText) {
                    sb.append(String.format("%02X ", b));
                }
                // Example: a 16-byte salt, a 16-byte IV and a 16-byte ciphertext each encode to 22
                // base64 characters once padding is dropped, giving salt]iv]ciphertext; ']' is
                // outside the base64 alphabet, so the fields stay separable.
                return String.format("%s%s%s%s%s",
                                     new String(Base64.encode(salt, Base64.NO_PADDING)),
                                     DELIMITER,
                                     new String(Base64.encode(iv, Base64.NO_PADDING)),
                                     DELIMITER,
                                     new String(Base64.encode(cipherText, Base64.NO_PADDING)));
            }
            else {
                return String.format("%s%s%s",
                                     new String(Base64.encode(iv, Base64.NO_PADDING)),
                                     DELIMITER,
                                     new String(Base64.encode(cipherText, Base64.NO_PADDING)));
            }

        }
        catch (Throwable t) {
            // Every failure, such as an unknown algorithm, a bad key or an encoding error, is
            // wrapped with ACTION_ENCRYPT so callers see one checked exception type.
            throw new StorageSecurityException("Error while encryption", t, StorageSecurityException.ACTION_ENCRYPT);
        }
    }

    /**
     * Decrypt a given text that have been crypted using method {@link SecurityUtils#encrypt(String, Context)}.
     * 
     * @param cipherText
     *            to decrypt
     * @param context
     *            the context used to retrieve the password
     * @return the decrypted plain text
     * @throws StorageSecurityException
     *             if an error occurs while decrypting
     */
    public static String decrypt(String cipherText, Context context) throws StorageSecurityException {

        // The password is read again from the device, so decryption succeeds only where
        // getPassword returns the value used at encryption time.
        return decrypt(cipherText, getPassword(context));
    }

    /**
     * Decrypt a given text that have been crypted using method {@link SecurityUtils#encrypt(String, Context)}.
     * 
     * @param cipherText
     *            to decrypt
     * @param password
     *            used during encryption
     * @return the decrypted plain text
     * @throws StorageSecurityException
     *             if an error occurs while decrypting
     */
    private static String decrypt(String cipherText, String password) throws StorageSecurityException {

        // A one-character delimiter that is not a regex metacharacter is split on literally;
        // trailing empty fields are dropped, so "a]b]" gives two fields and is rejected.
        String[] fields = cipherText.split(DELIMITER);
        if (fields.length != 3) {
            throw new StorageSecurityException("Invalid encypted text format", StorageSecurityException.ACTION_DECRYPT);
        }
        try {
            byte[] salt;

            // The first field is the salt written by encrypt; feeding it to getKey with the same
            // password and signature reproduces the exact encryption key.
            salt = Base64.decode(fields[0], Base64.NO_PADDING);

            byte[] iv = Base64.decode(fields[1], Base64.NO_PADDING);
            byte[] cipherBytes = Base64.decode(fields[2], Base64.NO_PADDING);

            // Inside this try, a key-generation failure is wrapped a second time and reaches the
            // caller as ACTION_DECRYPT.
            SecretKey key = getKey(salt, password);

            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            // A wrong key or altered data can make doFinal throw when the padding does not check
            // out, and the catch reports it as ACTION_DECRYPT.
            byte[] plaintext = cipher.doFinal(cipherBytes);
            String plainrStr = new String(plaintext, "UTF-8");

            return plainrStr;
        }
        catch (Throwable t) {
            throw new StorageSecurityException("Error while decryption", t, StorageSecurityException.ACTION_DECRYPT);
        }

    }

    /**
     * Provide the password which will be used to generate the encryption key. The device serial number is used on API
     * levels above 8, the android_id device identifier otherwise.
     * 
     * @param context
     *            the context in which the android_id device identifier will be retrieved
     * @return the device serial number or the android_id device identifier
     */
    public static String getPassword(Context context) {

        String result;
        // API levels above FROYO (8) use the hardware serial; older levels fall back to the
        // ANDROID_ID secure setting, the only path that uses the context.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            result = Build.SERIAL;
        }
        else {
            result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return result;
    }

    /**
     * Set the signature of the current package. It will be used during key generation for encryption/decryption
     * 
     * @param signature
     *            the signature to use
     */
    public static void setSignature(byte[] signature) {

        // The array is kept in a static field shared by all calls and read on every key
        // derivation, so replacing it changes the keys and earlier ciphertexts no longer decrypt.
        mSignature = signature;
    }

    /**
     * Helper method to generate key from the given secret password (using sha-256 algorithm), using also : <br>
     * - The given secret salt <br>
     * - Signature of the current package : {@link SecurityUtils#mSignature}
     * 
     * @param salt
     *            the salt to use to generate the key
     * @param secretPassword
     *            the secret password for which a key has to be generated
     * @return generated secret key, it will be used in encryption algorithm
     * @throws StorageSecurityException
     *             if an error occurs
     */
    private static SecretKey getKey(byte[] salt, String secretPassword) throws StorageSecurityException {

        try {

            // Digest salt, password and signature together
            MessageDigest digester;
            
            digester = MessageDigest.getInstance("SHA-256");  

            byte[] rawPasswd = secretPassword.getBytes("UTF-8");
            // SHA-256 yields 32 bytes, so the AES key is 256 bits; the order salt, password bytes,
            // signature must stay the same on both sides or the keys will not match.
            digester.update(concatBytes(salt, rawPasswd, mSignature));
            return new SecretKeySpec(digester.digest(), "AES");

        }

        catch (Throwable t) {
            throw new StorageSecurityException("Error while generating key", t, StorageSecurityException.ACTION_GENERATE_KEY);
        }

    }

    /**
     * Helper method to generate initial iv
     * 
     */
    private static byte[] generateIv(int length) {

        // The random bytes come from the shared SecureRandom; the caller passes the cipher block
        // size as the length.
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /**
     * Helper method to generate random salt
     * 
     */
    private static byte[] generateSalt() {

        byte[] b = new byte[SALT_LENGTH];
        random.nextBytes(b);
        return b;
    }

    /**
     * Helper method to concatenate byte arrays
     * 
     */
    private static byte[] concatBytes(byte[]... arrays) {

        int size = 0;

        // A first pass sums the lengths so the result is allocated once; a null array throws here.
        // Example: 16 salt bytes, 12 password bytes and 8 signature bytes give 36 bytes.
        for (byte[] arr : arrays) {
            size += arr.length;
        }

        byte[] rslt = new byte[size];

        int currentIndex = 0;
        for (byte[] arr : arrays) {
            // Each array lands directly after the previous one, so the layout is plain
            // concatenation with no separators or length prefixes.
            System.arraycopy(arr, 0, rslt, currentIndex, arr.length);
            currentIndex += arr.length;
        }

        return rslt;
    }
}
