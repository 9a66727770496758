/*
 * Keeps its own copy of the key and hands out only copies, so changing an array later never alters
 * the stored key.
 */
package com.elvalio.crypto.file;

/**
 * The AES key (16, 24 or 32 bytes) that FileEncryptionDecryptionHandler encrypts and decrypts
 * files with. The library's caller makes it.
 */
public class FileEncryptionParameters {
    private final byte[] key;

    public FileEncryptionParameters(byte[] key) {
        this.key = key.clone();
    }

    byte[] getKey() {
        return key.clone();
    }
}
