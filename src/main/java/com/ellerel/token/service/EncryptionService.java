/*
 * Turns token text into Base64 ciphertext and back with AES in CBC mode. One key and one
 * initialisation vector are read from configuration at construction and reused for every call.
 * encrypt and decrypt each build a fresh Cipher through cipher(). A Cipher carries state from init
 * to doFinal, so sharing one instance across concurrent requests would mix their data.
 */
package com.ellerel.token.service;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Encrypts tokens with AES/CBC/PKCS5Padding; the encrypted form is Base64 text.
 */
@Service
public class EncryptionService {

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private final SecretKeySpec key;
  private final IvParameterSpec initVector;

  /**
   * @param key        AES key text, 16, 24 or 32 bytes in UTF-8.
   * @param initVector initialisation vector text, 16 bytes in UTF-8.
   */
  public EncryptionService(@Value("${com.ellerel.token.encryption.key}") String key,
                           @Value("${com.ellerel.token.encryption.init-vector}") String initVector) {
    // A key of the wrong byte length is not caught here; cipher init throws InvalidKeyException on
    // the first encrypt or decrypt, and an initialisation vector that is not 16 bytes fails there
    // with InvalidAlgorithmParameterException.
    this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    this.initVector = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
  }

  public String encrypt(String value) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    // PKCS5 padding rounds up to the next 16-byte block: a 5-byte value gives 16 bytes (24 Base64
    // characters), and a 16-byte value gains a whole padding block, giving 32 bytes (44
    // characters).
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(encrypted);
  }

  public String decrypt(String value) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    // Text that is not Base64 fails in decode with IllegalArgumentException; decoded bytes whose
    // length is not a multiple of 16 fail in doFinal with IllegalBlockSizeException.
    byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(value));
    return new String(decrypted, StandardCharsets.UTF_8);
  }

  private Cipher cipher(int mode) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(mode, key, initVector);
    return cipher;
  }
}
