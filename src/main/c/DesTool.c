/*
 * libDesTool: the natives of com.selrelor.airfilter.token.DesTool. DES in ECB mode with PKCS#5
 * padding; the key is the first 8 bytes of the key argument (zero-filled when shorter). The
 * package type does not change the cipher.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/des.h>

static jbyteArray des(JNIEnv *env, jbyteArray data, jbyteArray key, int enc)
{
    if (data == NULL || key == NULL) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jsize keyLen = (*env)->GetArrayLength(env, key);
    if (!enc && (len == 0 || len % 8 != 0)) {
        return NULL;
    }

    DES_cblock keyBlock;
    memset(keyBlock, 0, sizeof(keyBlock));
    (*env)->GetByteArrayRegion(env, key, 0, keyLen < 8 ? keyLen : 8, (jbyte *) keyBlock);
    DES_key_schedule schedule;
    DES_set_key_unchecked(&keyBlock, &schedule);

    jsize outLen = enc ? (len / 8 + 1) * 8 : len;
    unsigned char *buf = malloc(outLen);
    if (buf == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    if (enc) {
        memset(buf + len, outLen - len, outLen - len);
    }
    for (jsize i = 0; i < outLen; i += 8) {
        DES_ecb_encrypt((const_DES_cblock *) (buf + i), (DES_cblock *) (buf + i), &schedule,
                        enc ? DES_ENCRYPT : DES_DECRYPT);
    }

    jbyteArray result = NULL;
    if (!enc) {
        int pad = buf[outLen - 1];
        if (pad < 1 || pad > 8) {
            free(buf);
            return NULL;
        }
        for (int i = 1; i <= pad; i++) {
            if (buf[outLen - i] != pad) {
                free(buf);
                return NULL;
            }
        }
        outLen -= pad;
    }
    result = (*env)->NewByteArray(env, outLen);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, outLen, (const jbyte *) buf);
    }
    free(buf);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_selrelor_airfilter_token_DesTool_encrypt(JNIEnv *env, jclass clazz, jbyteArray data, jbyteArray key, jint packageType)
{
    return des(env, data, key, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_selrelor_airfilter_token_DesTool_decrypt(JNIEnv *env, jclass clazz, jbyteArray data, jbyteArray key, jint packageType)
{
    return des(env, data, key, 0);
}
