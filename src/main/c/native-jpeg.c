/*
 * native-jpeg: the JNI side of RoxSaverJPEG. The saver renders the export in chunks; each chunk is
 * bound as a framebuffer of chunkHeight x chunkWidth pixels, transposed and already converted to
 * YCbCr by GlProgramShiftOrderAndConvertToYUV. The chunks are put back in row order into one line
 * of chunks, and a line is written as JPEG scanlines when its last chunk is in.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <GLES2/gl2.h>

static struct jpeg_compress_struct cinfo;
static struct jpeg_error_mgr jerr;
static FILE *outFile = NULL;
static JSAMPLE *lineBuffer = NULL;   /* one line of chunks: width x chunkHeight x 3 */
static GLubyte *chunkBuffer = NULL;  /* one chunk as read: chunkHeight x chunkWidth x 4 */
static int imageWidth, imageHeight, chunkWidth, chunkHeight, chunksPerLine, chunkInLine;

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeHeader(
        JNIEnv *env, jobject thiz, jstring filePath, jint width, jint height,
        jint chunkW, jint chunkH, jint quality) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    outFile = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (outFile == NULL) {
        jclass ioException = (*env)->FindClass(env, "java/io/IOException");
        (*env)->ThrowNew(env, ioException, "native-jpeg: can not open the output file");
        return;
    }
    imageWidth = width;
    imageHeight = height;
    chunkWidth = chunkW;
    chunkHeight = chunkH;
    chunksPerLine = (width + chunkW - 1) / chunkW;
    chunkInLine = 0;
    lineBuffer = calloc((size_t) width * chunkH * 3, 1);
    chunkBuffer = calloc((size_t) chunkW * chunkH * 4, 1);

    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, outFile);
    cinfo.image_width = (JDIMENSION) width;
    cinfo.image_height = (JDIMENSION) height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_readChunkInSwappedOrder(
        JNIEnv *env, jobject thiz) {
    if (outFile == NULL) return;
    /* Framebuffer x runs along the chunk's rows, framebuffer y along its columns. */
    glReadPixels(0, 0, chunkHeight, chunkWidth, GL_RGBA, GL_UNSIGNED_BYTE, chunkBuffer);

    int left = chunkInLine * chunkWidth;
    for (int column = 0; column < chunkWidth && left + column < imageWidth; column++) {
        const GLubyte *source = chunkBuffer + (size_t) column * chunkHeight * 4;
        for (int row = 0; row < chunkHeight; row++) {
            JSAMPLE *target = lineBuffer + ((size_t) row * imageWidth + left + column) * 3;
            memcpy(target, source + row * 4, 3);
        }
    }

    if (++chunkInLine >= chunksPerLine) {
        chunkInLine = 0;
        /* The last line is clipped to the image height; lines past it write nothing. */
        for (int row = 0; row < chunkHeight && cinfo.next_scanline < cinfo.image_height; row++) {
            JSAMPROW scanline = lineBuffer + (size_t) row * imageWidth * 3;
            jpeg_write_scanlines(&cinfo, &scanline, 1);
        }
    }
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeEOF(JNIEnv *env, jobject thiz) {
    if (outFile == NULL) return;
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    fclose(outFile);
    outFile = NULL;
    free(lineBuffer);
    free(chunkBuffer);
    lineBuffer = NULL;
    chunkBuffer = NULL;
}
