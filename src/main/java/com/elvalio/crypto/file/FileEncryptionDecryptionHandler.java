/*
 * Encrypts one file into another and back with AES in GCM mode, with both directions streaming
 * through a shared 8 KB copy loop. Encryption writes a fresh IV first, so decryption can read it
 * back before it builds its cipher. Every failure, a wrong key or a failed tag check included,
 * comes out as an IllegalStateException that wraps the cause.
 */
package com.elvalio.crypto.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files with AES-GCM. An encrypted file is a random 12-byte IV followed by the
 * ciphertext and its tag, so a wrong key or a changed file fails to decrypt.
 */
public class FileEncryptionDecryptionHandler {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static void doEncryptFile(FileEncryptionParameters parameters, File source, File destination) {
        byte[] iv = new byte[IV_LENGTH];
        // Each file gets a new random IV, because GCM must never reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            // The IV goes out unencrypted ahead of the ciphertext; decryption reads exactly these
            // 12 bytes back.
            out.write(iv);
            // copy closes the CipherOutputStream, and that close finishes the cipher and appends
            // the 128-bit (16-byte) tag.
            copy(in, new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, parameters, iv)));
        } catch (Exception e) {
            // Wraps every checked failure so callers need not declare it; the message keeps the
            // cause's text.
            throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
        }
    }

    public static void doDecryptFile(FileEncryptionParameters parameters, File source, File destination) {
        try (InputStream in = new FileInputStream(source)) {
            byte[] iv = new byte[IV_LENGTH];
            // readFully throws when the file is shorter than 12 bytes, so a truncated file fails
            // here.
            new DataInputStream(in).readFully(iv);
            // What follows the IV is the ciphertext plus its tag; the tag is checked when the
            // stream reaches its end, so a wrong key fails there.
            copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, parameters, iv)), new FileOutputStream(destination));
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed: " + e.getMessage(), e);
        }
    }

    private static Cipher cipher(int mode, FileEncryptionParameters parameters, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's length picks the AES size: 16 bytes gives AES-128, 24 gives AES-192 and 32
        // gives AES-256.
        cipher.init(mode, new SecretKeySpec(parameters.getKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // copy takes ownership of out and always closes it, because closing is what flushes the
        // data and, for cipher streams, finalises it.
        try (OutputStream closing = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                closing.write(buffer, 0, read);
            }
        }
    }
}
