/*
 * Decrypts a whole stream with AES in CBC mode with PKCS5 padding, using a key and IV that Secrets
 * supplies as hex text and that the constructor parses once. The public decrypt reads the input
 * fully into memory, decrypts it in one doFinal call and wraps the plaintext in a
 * ByteArrayInputStream.
 */
package com.elronix.detector.app.generic.encryption;

import com.elronix.detector.library.Secrets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleDecryptor {

    private final IvParameterSpec iv;
    private final SecretKeySpec keySpec;

    public SimpleDecryptor() {
        String key = Secrets.key();
        String iv = Secrets.iv();
        this.iv = new IvParameterSpec(hexStringToByteArray(iv));
        this.keySpec = new SecretKeySpec(hexStringToByteArray(key), "AES");
    }

    /**
     * A new Cipher is created on each call, so decryptions share no cipher state. Any exception is
     * printed and null is returned.
     */
    private byte[] decrypt(byte[] source) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            return cipher.doFinal(source);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public InputStream decrypt(InputStream encrypted) throws IOException {
        byte[] bytesEncrypted = readBytes(encrypted);
        byte[] bytesDecrypted = decrypt(bytesEncrypted);
        return new ByteArrayInputStream(bytesDecrypted);
    }

    /**
     * Takes two hex digits per byte, high digit first: "a3" gives (10 << 4) + 3 = 163, stored as
     * byte -93. The input is expected to have an even length.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int l;
            // Reads 1024-byte chunks until read returns -1; the finally block closes the stream
            // even if a read fails.
            while ((l = inputStream.read(buffer)) > -1)
                outputStream.write(buffer, 0, l);
        } finally {
            inputStream.close();
        }
        outputStream.flush();
        return outputStream.toByteArray();
    }
}
