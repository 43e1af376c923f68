/*
 * The native library block_tea behind Helper/BlockTEA.java: decrypts a book's part or image.
 * Cipher text: Base64 (line breaks skipped) of Corrected Block TEA (XXTEA) words, little-endian.
 * Key: the 16 key characters read as four little-endian 32-bit words. Plain text: UTF-8 padded
 * with NUL bytes to whole words; the NULs are stripped after decrypting.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DELTA 0x9e3779b9
#define MX (((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z)))

static void xxtea_decrypt(uint32_t *v, uint32_t n, const uint32_t key[4]) {
    uint32_t y, z, sum, p, e;
    uint32_t rounds = 6 + 52 / n;
    sum = rounds * DELTA;
    y = v[0];
    do {
        e = (sum >> 2) & 3;
        for (p = n - 1; p > 0; p--) {
            z = v[p - 1];
            y = v[p] -= MX;
        }
        z = v[n - 1];
        y = v[0] -= MX;
        sum -= DELTA;
    } while (--rounds);
}

static int base64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Decodes Base64, skipping every character outside the alphabet; returns the byte count. */
static size_t base64_decode(const char *in, unsigned char *out) {
    size_t length = 0;
    uint32_t buffer = 0;
    int bits = 0;
    for (; *in && *in != '='; in++) {
        int value = base64_value(*in);
        if (value < 0) continue;
        buffer = buffer << 6 | (uint32_t) value;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[length++] = (unsigned char) (buffer >> bits);
        }
    }
    return length;
}

static jstring utf8_string(JNIEnv *env, const unsigned char *bytes, size_t length) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) bytes);
    return (jstring) (*env)->NewObject(env, string_class, constructor, array, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_com_brarenor_cbdreader_Helper_BlockTEA_decrypt(JNIEnv *env, jobject self, jstring encrypted, jstring keyString) {
    const char *cipher = (*env)->GetStringUTFChars(env, encrypted, NULL);
    const char *keyChars = (*env)->GetStringUTFChars(env, keyString, NULL);
    unsigned char keyBytes[16] = {0};
    uint32_t key[4];
    size_t i, keyLength = strlen(keyChars);
    memcpy(keyBytes, keyChars, keyLength < 16 ? keyLength : 16);
    for (i = 0; i < 4; i++) {
        key[i] = keyBytes[4 * i] | keyBytes[4 * i + 1] << 8 | keyBytes[4 * i + 2] << 16 | (uint32_t) keyBytes[4 * i + 3] << 24;
    }

    unsigned char *bytes = malloc(strlen(cipher) + 4);
    size_t length = base64_decode(cipher, bytes);
    (*env)->ReleaseStringUTFChars(env, encrypted, cipher);
    (*env)->ReleaseStringUTFChars(env, keyString, keyChars);

    uint32_t n = (uint32_t) (length / 4);
    if (n < 2) {
        free(bytes);
        return (*env)->NewStringUTF(env, "");
    }
    uint32_t *words = malloc(n * sizeof(uint32_t));
    for (i = 0; i < n; i++) {
        words[i] = bytes[4 * i] | bytes[4 * i + 1] << 8 | bytes[4 * i + 2] << 16 | (uint32_t) bytes[4 * i + 3] << 24;
    }
    xxtea_decrypt(words, n, key);
    for (i = 0; i < n; i++) {
        bytes[4 * i] = (unsigned char) words[i];
        bytes[4 * i + 1] = (unsigned char) (words[i] >> 8);
        bytes[4 * i + 2] = (unsigned char) (words[i] >> 16);
        bytes[4 * i + 3] = (unsigned char) (words[i] >> 24);
    }
    free(words);
    length = n * 4;
    while (length > 0 && bytes[length - 1] == 0) length--;
    jstring result = utf8_string(env, bytes, length);
    free(bytes);
    return result;
}
