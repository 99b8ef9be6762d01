/*
 * native-jpeg: the JNI side of RoxSaverJPEG. The saver renders the export in chunks; each chunk is
 * bound as a framebuffer of chunkHeight x chunkWidth pixels, transposed and already converted to
 * YCbCr by GlProgramShiftOrderAndConvertToYUV. The chunks are put back in row order into one line
 * of chunks, and a line is written as JPEG scanlines when its last chunk is in.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <GLES2/gl2.h>

static struct jpeg_compress_struct cinfo;
/* libjpeg's error_exit would end the process: it jumps back to the JNI call instead. */
static struct {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
} jerr;
static FILE *outFile = NULL;
static JSAMPLE *lineBuffer = NULL;   /* one line of chunks: width x chunkHeight x 3 */
static GLubyte *chunkBuffer = NULL;  /* one chunk as read: chunkHeight x chunkWidth x 4 */
static int imageWidth, chunkWidth, chunkHeight, chunksPerLine, chunkInLine;

static void throwIOException(JNIEnv *env, const char *message) {
    jclass ioException = (*env)->FindClass(env, "java/io/IOException");
    (*env)->ThrowNew(env, ioException, message);
}

static void jumpOnError(j_common_ptr info) {
    longjmp(jerr.jump, 1);
}

static void closeExport() {
    jpeg_destroy_compress(&cinfo);
    fclose(outFile);
    outFile = NULL;
    free(lineBuffer);
    free(chunkBuffer);
    lineBuffer = NULL;
    chunkBuffer = NULL;
}

/* Ends the file after a libjpeg error and throws the error as IOException. */
static void failExport(JNIEnv *env) {
    char message[JMSG_LENGTH_MAX];
    (*jerr.pub.format_message)((j_common_ptr) &cinfo, message);
    closeExport();
    throwIOException(env, message);
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeHeader(
        JNIEnv *env, jobject thiz, jstring filePath, jint width, jint height,
        jint chunkW, jint chunkH, jint quality) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    outFile = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (outFile == NULL) {
        throwIOException(env, "native-jpeg: can not open the output file");
        return;
    }
    imageWidth = width;
    chunkWidth = chunkW;
    chunkHeight = chunkH;
    chunksPerLine = chunkW > 0 ? (width + chunkW - 1) / chunkW : 1;
    chunkInLine = 0;
    lineBuffer = calloc((size_t) width * chunkH * 3, 1);
    chunkBuffer = calloc((size_t) chunkW * chunkH * 4, 1);

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jumpOnError;
    jpeg_create_compress(&cinfo);
    if (setjmp(jerr.jump)) {
        failExport(env);
        return;
    }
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
    if (setjmp(jerr.jump)) {
        failExport(env);
        return;
    }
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
    if (setjmp(jerr.jump)) {
        failExport(env);
        return;
    }
    jpeg_finish_compress(&cinfo);
    closeExport();
}
