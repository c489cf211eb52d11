/*
 * Stand-in for the native effect renderer library "filter" (the GL effects such as
 * GLSweetEffect, glInputFilter, GLMultiBeautyFilter and the pipelines that chain them),
 * which is outside code. Here every effect is plain: it passes its input through unchanged,
 * so a pipeline's output is the texture given to its input filter as "tex0". Parameters
 * other than tex0 are accepted and ignored. No GL calls are made here: GLFilterBridge draws
 * the returned texture.
 * Also holds EncoderUtils.convertrgba2yuv420p, a real RGBA to YUV 4:2:0 planar (I420)
 * conversion with BT.601 studio-range coefficients.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FILTERS 64

typedef struct filter {
    char name[64];
    int tex0;
    struct filter *prev;
} filter;

typedef struct {
    filter *filters[MAX_FILTERS];
    int count;
} pipeline;

#define PTR(h) ((void *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))

JNIEXPORT jlong JNICALL Java_com_le_video_gles_GLFilterBridge_createrenderpipeline(JNIEnv *env, jclass cls)
{
    return HANDLE(calloc(1, sizeof(pipeline)));
}

JNIEXPORT jlong JNICALL Java_com_le_video_gles_GLFilterBridge_createfilter(JNIEnv *env, jclass cls, jstring name)
{
    filter *f = calloc(1, sizeof(filter));
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(f->name, s, sizeof(f->name) - 1);
    (*env)->ReleaseStringUTFChars(env, name, s);
    f->tex0 = -1;
    return HANDLE(f);
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_setint(JNIEnv *env, jclass cls, jlong h, jstring key, jint value)
{
    filter *f = PTR(h);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    if (strcmp(k, "tex0") == 0)
        f->tex0 = value;
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_setstring(JNIEnv *env, jclass cls, jlong h, jstring key, jstring value)
{
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_connect(JNIEnv *env, jclass cls, jlong from, jlong to)
{
    ((filter *)PTR(to))->prev = PTR(from);
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_addfilter(JNIEnv *env, jclass cls, jlong p, jlong f)
{
    pipeline *pl = PTR(p);
    if (pl->count < MAX_FILTERS)
        pl->filters[pl->count++] = PTR(f);
}

/* newf takes oldf's place and links; oldf is freed. */
JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_replacefilter(JNIEnv *env, jclass cls, jlong p, jlong oldh, jlong newh)
{
    pipeline *pl = PTR(p);
    filter *oldf = PTR(oldh), *newf = PTR(newh);
    int i;
    newf->prev = oldf->prev;
    for (i = 0; i < pl->count; i++) {
        if (pl->filters[i] == oldf)
            pl->filters[i] = newf;
        else if (pl->filters[i]->prev == oldf)
            pl->filters[i]->prev = newf;
    }
    free(oldf);
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_updateframe(JNIEnv *env, jclass cls, jlong p, jint value)
{
}

/* The chain ends at the last filter added; passing through, its output is the first tex0 upstream. */
JNIEXPORT jint JNICALL Java_com_le_video_gles_GLFilterBridge_renderpipeline(JNIEnv *env, jclass cls, jlong p)
{
    pipeline *pl = PTR(p);
    filter *f = pl->count > 0 ? pl->filters[pl->count - 1] : NULL;
    while (f != NULL && f->tex0 < 0)
        f = f->prev;
    return f != NULL ? f->tex0 : 0;
}

JNIEXPORT void JNICALL Java_com_le_video_gles_GLFilterBridge_releasepipeline(JNIEnv *env, jclass cls, jlong p)
{
    pipeline *pl = PTR(p);
    int i;
    for (i = 0; i < pl->count; i++)
        free(pl->filters[i]);
    free(pl);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_encoder_EncoderUtils_convertrgba2yuv420p(JNIEnv *env, jclass cls, jbyteArray input, jbyteArray output, jint width, jint height)
{
    jbyte *rgba = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    jbyte *yuv = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
    uint8_t *src = (uint8_t *)rgba;
    uint8_t *y = (uint8_t *)yuv;
    uint8_t *u = y + width * height;
    uint8_t *v = u + (width / 2) * (height / 2);
    int i, j;
    for (j = 0; j < height; j++) {
        for (i = 0; i < width; i++) {
            const uint8_t *px = src + (j * width + i) * 4;
            int r = px[0], g = px[1], b = px[2];
            y[j * width + i] = (uint8_t)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            /* chroma from the top-left pixel of each 2x2 block */
            if ((i & 1) == 0 && (j & 1) == 0 && i / 2 < width / 2 && j / 2 < height / 2) {
                int c = (j / 2) * (width / 2) + i / 2;
                u[c] = (uint8_t)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[c] = (uint8_t)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, output, yuv, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, rgba, JNI_ABORT);
}
