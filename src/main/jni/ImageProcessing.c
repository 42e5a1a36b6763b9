/*
 * Native part of SharedData: saveAsJpeg re-encodes a JPEG file with libjpeg.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

struct ErrorManager {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
};

static void onError(j_common_ptr info) {
	longjmp(((struct ErrorManager *) info->err)->jump, 1);
}

/* reads the whole JPEG at path; returns its RGB pixels, or NULL */
static unsigned char *readJpeg(const char *path, int *width, int *height) {
	struct jpeg_decompress_struct in;
	struct ErrorManager err;
	unsigned char *volatile pixels = NULL;
	FILE *file = fopen(path, "rb");
	if (file == NULL)
		return NULL;
	in.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = onError;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&in);
		fclose(file);
		free(pixels);
		return NULL;
	}
	jpeg_create_decompress(&in);
	jpeg_stdio_src(&in, file);
	jpeg_read_header(&in, TRUE);
	in.out_color_space = JCS_RGB;
	jpeg_start_decompress(&in);
	*width = in.output_width;
	*height = in.output_height;
	pixels = malloc((size_t) in.output_width * in.output_height * 3);
	while (in.output_scanline < in.output_height) {
		JSAMPROW row = pixels + (size_t) in.output_scanline * in.output_width * 3;
		jpeg_read_scanlines(&in, &row, 1);
	}
	jpeg_finish_decompress(&in);
	jpeg_destroy_decompress(&in);
	fclose(file);
	return pixels;
}

static void writeJpeg(const char *path, unsigned char *pixels, int width, int height, int quality) {
	struct jpeg_compress_struct out;
	struct ErrorManager err;
	FILE *file = fopen(path, "wb");
	if (file == NULL)
		return;
	out.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = onError;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&out);
		fclose(file);
		return;
	}
	jpeg_create_compress(&out);
	jpeg_stdio_dest(&out, file);
	out.image_width = width;
	out.image_height = height;
	out.input_components = 3;
	out.in_color_space = JCS_RGB;
	jpeg_set_defaults(&out);
	jpeg_set_quality(&out, quality, TRUE);
	jpeg_start_compress(&out, TRUE);
	while (out.next_scanline < out.image_height) {
		JSAMPROW row = pixels + (size_t) out.next_scanline * width * 3;
		jpeg_write_scanlines(&out, &row, 1);
	}
	jpeg_finish_compress(&out);
	jpeg_destroy_compress(&out);
	fclose(file);
}

JNIEXPORT void JNICALL Java_com_calravio_bolleplayer_SharedData_saveAsJpeg(JNIEnv *env,
		jclass clazz, jstring oriPath, jstring destPath, jint quality) {
	const char *ori = (*env)->GetStringUTFChars(env, oriPath, NULL);
	const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
	int width, height;
	/* the source is read whole before the destination opens: both may be one file */
	unsigned char *pixels = readJpeg(ori, &width, &height);
	if (pixels != NULL) {
		writeJpeg(dest, pixels, width, height, quality);
		free(pixels);
	}
	(*env)->ReleaseStringUTFChars(env, oriPath, ori);
	(*env)->ReleaseStringUTFChars(env, destPath, dest);
}
