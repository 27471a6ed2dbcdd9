/*
 * libvpxconv: the native side of com.daldevan.opengl.VpxConv.
 * Decodes VP8 frames with libvpx, converts them from I420 to RGB and uploads them into GLES 1.x
 * textures. An image of w x h is split into (w/1024+1) x (h/1024+1) tiles, row-major; each tile
 * sits at the top-left of its own texture, whose sides are the next powers of two of the tile's.
 * Every GL call runs on the GL thread: VpxConv queues them there.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <GLES/gl.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8dx.h>

#define GLTEX_MAX 1024

typedef struct {
    jbyteArray buf;     /* global reference to the array that Capture fills */
    jint cap;           /* length of that array */
    jint len;           /* bytes of the frame in it */
    GLuint *tex;
} BufferSet;

typedef struct {
    vpx_codec_ctx_t codec;
    int w, h, tiles;
    unsigned char *rgb;
    BufferSet set[2];
} Decoder;

static int textureSize(int n) {
    int m;
    for (m = 1; m < n; m <<= 1);
    return m;
}

static int tileCount(int w, int h) {
    return (w / GLTEX_MAX + 1) * (h / GLTEX_MAX + 1);
}

/* Side of tile i along an axis of length n split into count tiles. */
static int tileSide(int i, int count, int n) {
    return i == count - 1 ? n % GLTEX_MAX : GLTEX_MAX;
}

/* Gives each texture the power-of-two size of its tile, and loads the tiles' pixels if any. */
static void uploadTiles(GLuint *tex, const unsigned char *px, int w, int h, int bpp, GLenum format, int alloc) {
    int cols = w / GLTEX_MAX + 1, rows = h / GLTEX_MAX + 1;
    unsigned char *tile = px ? malloc((size_t)GLTEX_MAX * GLTEX_MAX * bpp) : NULL;
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    for (int ty = 0; ty < rows; ty++) {
        int th = tileSide(ty, rows, h);
        for (int tx = 0; tx < cols; tx++) {
            int tw = tileSide(tx, cols, w);
            glBindTexture(GL_TEXTURE_2D, tex[ty * cols + tx]);
            if (alloc) {
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexImage2D(GL_TEXTURE_2D, 0, format, textureSize(tw), textureSize(th), 0, format,
                             GL_UNSIGNED_BYTE, NULL);
            }
            if (tile && tw > 0 && th > 0) {
                for (int y = 0; y < th; y++) {
                    memcpy(tile + (size_t)y * tw * bpp,
                           px + (((size_t)ty * GLTEX_MAX + y) * w + (size_t)tx * GLTEX_MAX) * bpp,
                           (size_t)tw * bpp);
                }
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, tw, th, format, GL_UNSIGNED_BYTE, tile);
            }
        }
    }
    free(tile);
}

static jintArray toIntArray(JNIEnv *env, const GLuint *tex, int n) {
    jintArray ids = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, ids, 0, n, (const jint *)tex);
    return ids;
}

JNIEXPORT jintArray JNICALL
Java_com_daldevan_opengl_VpxConv_texImage2D(JNIEnv *env, jclass cls, jobject bmp) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    jint w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray argb = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           argb, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    unsigned char *rgba = malloc((size_t)w * h * 4 + 1);
    jint *p = (*env)->GetIntArrayElements(env, argb, NULL);
    for (jint i = 0; i < w * h; i++) {
        uint32_t c = (uint32_t)p[i];
        rgba[i * 4] = c >> 16;
        rgba[i * 4 + 1] = c >> 8;
        rgba[i * 4 + 2] = c;
        rgba[i * 4 + 3] = c >> 24;
    }
    (*env)->ReleaseIntArrayElements(env, argb, p, JNI_ABORT);
    int n = tileCount(w, h);
    GLuint *tex = calloc(n, sizeof(GLuint));
    glGenTextures(n, tex);
    uploadTiles(tex, rgba, w, h, 4, GL_RGBA, 1);
    jintArray ids = toIntArray(env, tex, n);
    free(tex);
    free(rgba);
    return ids;
}

JNIEXPORT jlong JNICALL
Java_com_daldevan_opengl_VpxConv_initDecode(JNIEnv *env, jobject obj, jint w, jint h) {
    Decoder *d = calloc(1, sizeof(Decoder));
    if (w <= 0 || h <= 0 || vpx_codec_dec_init(&d->codec, vpx_codec_vp8_dx(), NULL, 0) != VPX_CODEC_OK) {
        free(d);
        return 0;
    }
    d->w = w;
    d->h = h;
    d->tiles = tileCount(w, h);
    d->rgb = calloc((size_t)w * h, 3);
    for (int s = 0; s < 2; s++) {
        d->set[s].tex = calloc(d->tiles, sizeof(GLuint));
        glGenTextures(d->tiles, d->set[s].tex);
        uploadTiles(d->set[s].tex, NULL, w, h, 3, GL_RGB, 1);
    }
    return (jlong)(intptr_t)d;
}

static BufferSet *bufferSet(jlong handle, jboolean first) {
    return &((Decoder *)(intptr_t)handle)->set[first ? 0 : 1];
}

JNIEXPORT jintArray JNICALL
Java_com_daldevan_opengl_VpxConv_getTextureIDs(JNIEnv *env, jobject obj, jlong handle, jboolean first) {
    if (!handle) return NULL;
    return toIntArray(env, bufferSet(handle, first)->tex, ((Decoder *)(intptr_t)handle)->tiles);
}

JNIEXPORT jbyteArray JNICALL
Java_com_daldevan_opengl_VpxConv_updateBuffer(JNIEnv *env, jobject obj, jlong handle, jboolean first, jint buflen) {
    if (!handle) return NULL;
    BufferSet *s = bufferSet(handle, first);
    if (!s->buf || s->cap < buflen) {
        if (s->buf) (*env)->DeleteGlobalRef(env, s->buf);
        jbyteArray local = (*env)->NewByteArray(env, buflen);
        if (!local) return NULL;
        s->buf = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
        s->cap = buflen;
    }
    s->len = buflen;
    return (*env)->NewLocalRef(env, s->buf);
}

static unsigned char clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* BT.601 I420 to packed RGB, stepping each plane by its own stride. */
static void i420ToRgb(const vpx_image_t *img, unsigned char *rgb, int w, int h) {
    int cw = (int)img->d_w < w ? (int)img->d_w : w;
    int ch = (int)img->d_h < h ? (int)img->d_h : h;
    for (int y = 0; y < ch; y++) {
        const unsigned char *py = img->planes[VPX_PLANE_Y] + (size_t)y * img->stride[VPX_PLANE_Y];
        const unsigned char *pu = img->planes[VPX_PLANE_U] + (size_t)(y >> 1) * img->stride[VPX_PLANE_U];
        const unsigned char *pv = img->planes[VPX_PLANE_V] + (size_t)(y >> 1) * img->stride[VPX_PLANE_V];
        unsigned char *out = rgb + (size_t)y * w * 3;
        for (int x = 0; x < cw; x++) {
            int c = 298 * (py[x] - 16), u = pu[x >> 1] - 128, v = pv[x >> 1] - 128;
            out[x * 3] = clamp((c + 409 * v + 128) >> 8);
            out[x * 3 + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
            out[x * 3 + 2] = clamp((c + 516 * u + 128) >> 8);
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_com_daldevan_opengl_VpxConv_decodeFrame(JNIEnv *env, jobject obj, jlong handle, jboolean first) {
    if (!handle) return JNI_FALSE;
    Decoder *d = (Decoder *)(intptr_t)handle;
    BufferSet *s = bufferSet(handle, first);
    if (!s->buf) return JNI_FALSE;
    jbyte *data = (*env)->GetByteArrayElements(env, s->buf, NULL);
    vpx_codec_err_t err = vpx_codec_decode(&d->codec, (const uint8_t *)data, s->len, NULL, 0);
    (*env)->ReleaseByteArrayElements(env, s->buf, data, JNI_ABORT);
    if (err != VPX_CODEC_OK) return JNI_FALSE;
    vpx_codec_iter_t iter = NULL;
    vpx_image_t *img, *last = NULL;
    while ((img = vpx_codec_get_frame(&d->codec, &iter)) != NULL) last = img;
    if (!last || last->fmt != VPX_IMG_FMT_I420) return JNI_FALSE;
    i420ToRgb(last, d->rgb, d->w, d->h);
    uploadTiles(s->tex, d->rgb, d->w, d->h, 3, GL_RGB, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_daldevan_opengl_VpxConv_destroyDecode(JNIEnv *env, jobject obj, jlong handle) {
    if (!handle) return;
    Decoder *d = (Decoder *)(intptr_t)handle;
    vpx_codec_destroy(&d->codec);
    for (int s = 0; s < 2; s++) {
        if (d->set[s].buf) (*env)->DeleteGlobalRef(env, d->set[s].buf);
        glDeleteTextures(d->tiles, d->set[s].tex);
        free(d->set[s].tex);
    }
    free(d->rgb);
    free(d);
}
