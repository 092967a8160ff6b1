package oracle.cloudstorage.ftm.cli.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.internal.FtmConfigParams;

/**
 * Keeps the password of --save-auth-key. storePassword encrypts the password (AES-GCM) under a
 * new random key and writes it to ~/.oscs/ftm/ftmcli.auth; the key, Base64-encoded, is saved as
 * auth-key in the properties file. A later run decodes that auth-key and decrypts the stored
 * password with it. The password is never written as plain text.
 */
public class FTMKeyManager {

  private static final String AUTH_KEY = "auth-key";
  private static final String PASSWORD_FILE = "ftmcli.auth";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  private final SecureRandom random = new SecureRandom();

  /**
   * The key that unlocks the stored password: 32 random bytes as hex.
   */
  private String key;

  /**
   * Encrypts the password under a new key and stores it, replacing any password stored before.
   */
  public void storePassword(char[] password) throws IOException, GeneralSecurityException {
    byte[] keyBytes = new byte[32];
    random.nextBytes(keyBytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : keyBytes) {
      hex.append(String.format("%02x", b));
    }
    key = hex.toString();

    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
    byte[] plainBytes = Arrays.copyOf(plain.array(), plain.limit());
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKey(key.toCharArray()), new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(plainBytes);
    Arrays.fill(plainBytes, (byte) 0);

    File passwordFile = getPasswordFile();
    passwordFile.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(passwordFile)) {
      out.write(iv);
      out.write(encrypted);
    }
    passwordFile.setReadable(false, false);
    passwordFile.setReadable(true, true);
  }

  /**
   * The key of the password last stored, encoded for the properties file.
   */
  public String generateKey() {
    return Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Sets auth-key in the properties file, keeping its other entries; a missing file is created.
   */
  public void saveKey(String propertiesFile, char[] key) throws IOException {
    Properties properties = new Properties();
    File file = new File(propertiesFile);
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
    }
    properties.setProperty(AUTH_KEY, new String(key));
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
  }

  /**
   * The key from its encoded form in the properties file.
   */
  public static String decodeKey(String encodedKey) {
    try {
      return new String(Base64.getDecoder().decode(encodedKey.trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new ClientException("The auth-key in the properties file is not valid.", e);
    }
  }

  /**
   * The stored password, decrypted with the key.
   */
  public char[] getPassword(char[] key) {
    try {
      byte[] stored = Files.readAllBytes(getPasswordFile().toPath());
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
      byte[] plainBytes = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
      CharBuffer plain = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plainBytes));
      Arrays.fill(plainBytes, (byte) 0);
      return Arrays.copyOf(plain.array(), plain.limit());
    } catch (IOException | GeneralSecurityException e) {
      throw new ClientException("Failed to read the saved password with the auth-key. Run again with --save-auth-key.", e);
    }
  }

  private static SecretKeySpec secretKey(char[] key) throws GeneralSecurityException {
    ByteBuffer keyBytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(key));
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    sha256.update(keyBytes);
    return new SecretKeySpec(sha256.digest(), "AES");
  }

  private static File getPasswordFile() {
    return new File(System.getProperty("user.home") + File.separator + FtmConfigParams.FTM_API_HOME_DIR, PASSWORD_FILE);
  }
}
