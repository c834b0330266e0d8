/*
 * Stand-in for libddastc.so, the outside ASTC encoder that Textures calls. It scales the RGBA8
 * picture to the size asked for and writes each 6x6 block as an ASTC constant-colour block holding
 * the block's average colour, after the 16-byte .astc header.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL Java_ru_minotra_port_Textures_astcEncode(JNIEnv *env, jclass cls,
        jobject pixels, jint w, jint h, jint dstW, jint dstH, jint threads) {
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, pixels);
    if (src == NULL || w <= 0 || h <= 0 || dstW <= 0 || dstH <= 0) return NULL;
    int bx = (dstW + 5) / 6, by = (dstH + 5) / 6;
    jsize size = 16 + (jsize) bx * by * 16;
    unsigned char *out = calloc(1, size);
    if (out == NULL) return NULL;
    unsigned char head[16] = {0x13, 0xAB, 0xA1, 0x5C, 6, 6, 1,
        dstW & 0xFF, (dstW >> 8) & 0xFF, (dstW >> 16) & 0xFF,
        dstH & 0xFF, (dstH >> 8) & 0xFF, (dstH >> 16) & 0xFF, 1, 0, 0};
    memcpy(out, head, 16);
    unsigned char *block = out + 16;
    for (int j = 0; j < by; j++) {
        for (int i = 0; i < bx; i++, block += 16) {
            unsigned long sum[4] = {0, 0, 0, 0}, n = 0;
            for (int y = j * 6; y < j * 6 + 6 && y < dstH; y++) {
                for (int x = i * 6; x < i * 6 + 6 && x < dstW; x++) {
                    const unsigned char *p = src + 4 * ((long) (y * (long) h / dstH) * w + x * (long) w / dstW);
                    for (int c = 0; c < 4; c++) sum[c] += p[c];
                    n++;
                }
            }
            /* the void-extent header: a constant colour, no extent given */
            static const unsigned char constant[8] = {0xFC, 0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
            memcpy(block, constant, 8);
            for (int c = 0; c < 4; c++) {
                unsigned v = (unsigned) (sum[c] / n) * 257;   /* 8 bits to UNORM16 */
                block[8 + 2 * c] = v & 0xFF;
                block[9 + 2 * c] = v >> 8;
            }
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) out);
    free(out);
    return result;
}
