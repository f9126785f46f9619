/*
 * libdecoder: the native side of decoder/H264Decoder. One H.264 decoder per pane (which 0 to 3),
 * FFmpeg's libavcodec decoding and libswscale scaling each picture to the pane's Bitmap, which it
 * fills through the Java Bitmap API. The first picture after init is reported through
 * H264Decoder.callBackJni().
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libswscale/swscale.h>

#define PANES 4

typedef struct {
	AVCodecContext *context;
	AVCodecParserContext *parser;
	AVPacket *packet;
	AVFrame *frame;
	struct SwsContext *scaler;
	uint8_t *input;
	int inputSize;
	jintArray pixels; /* global reference, reused for every picture of this size */
	int pixelCount;
	int pictures;
} Pane;

static Pane panes[PANES];
/* Looked up at init, not for every picture. */
static jmethodID getWidth, getHeight, setPixels, callBackJni;

static void freePane(JNIEnv *env, Pane *pane)
{
	if (pane->parser)
		av_parser_close(pane->parser);
	avcodec_free_context(&pane->context);
	av_packet_free(&pane->packet);
	av_frame_free(&pane->frame);
	sws_freeContext(pane->scaler);
	free(pane->input);
	if (pane->pixels)
		(*env)->DeleteGlobalRef(env, pane->pixels);
	memset(pane, 0, sizeof *pane);
}

static Pane *getPane(jint which)
{
	return which >= 0 && which < PANES ? &panes[which] : NULL;
}

JNIEXPORT jint JNICALL Java_evdavel_camerastation_decoder_H264Decoder_init(JNIEnv *env, jobject thiz,
		jint which)
{
	Pane *pane = getPane(which);
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	if (!pane || !codec || !bitmapClass)
		return -1;
	getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
	getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
	setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	callBackJni = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "callBackJni", "()V");
	freePane(env, pane);
	pane->context = avcodec_alloc_context3(codec);
	pane->parser = av_parser_init(AV_CODEC_ID_H264);
	pane->packet = av_packet_alloc();
	pane->frame = av_frame_alloc();
	if (!pane->context || !pane->parser || !pane->packet || !pane->frame
			|| avcodec_open2(pane->context, codec, NULL) < 0) {
		freePane(env, pane);
		return -1;
	}
	return 0;
}

/* Scales the decoded picture to the bitmap's size and writes it there with setPixels. */
static void showPicture(JNIEnv *env, jobject thiz, Pane *pane, jobject bitmap)
{
	jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
	jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
	AVFrame *frame = pane->frame;
	if (width <= 0 || height <= 0)
		return;
	if (pane->pixelCount != width * height) {
		if (pane->pixels)
			(*env)->DeleteGlobalRef(env, pane->pixels);
		jintArray array = (*env)->NewIntArray(env, width * height);
		pane->pixels = array ? (*env)->NewGlobalRef(env, array) : NULL;
		pane->pixelCount = pane->pixels ? width * height : 0;
		(*env)->DeleteLocalRef(env, array);
	}
	pane->scaler = sws_getCachedContext(pane->scaler, frame->width, frame->height, frame->format,
			width, height, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!pane->pixels || !pane->scaler)
		return;
	jint *pixels = (*env)->GetPrimitiveArrayCritical(env, pane->pixels, NULL);
	if (!pixels)
		return;
	uint8_t *planes[4] = { (uint8_t *) pixels, NULL, NULL, NULL };
	int strides[4] = { width * (int) sizeof(jint), 0, 0, 0 };
	sws_scale(pane->scaler, (const uint8_t * const *) frame->data, frame->linesize, 0,
			frame->height, planes, strides);
	(*env)->ReleasePrimitiveArrayCritical(env, pane->pixels, pixels, 0);
	(*env)->CallVoidMethod(env, bitmap, setPixels, pane->pixels, 0, width, 0, 0, width, height);
	if (pane->pictures++ == 0)
		(*env)->CallVoidMethod(env, thiz, callBackJni);
}

/* Feeds len bytes of Annex-B H.264, split anywhere, and shows every picture they complete. */
JNIEXPORT void JNICALL Java_evdavel_camerastation_decoder_H264Decoder_decoder(JNIEnv *env,
		jobject thiz, jbyteArray data, jshort len, jobject bitmap, jint which)
{
	Pane *pane = getPane(which);
	if (!pane || !pane->context || len <= 0)
		return;
	if (pane->inputSize < len) {
		free(pane->input);
		pane->input = malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
		pane->inputSize = pane->input ? len : 0;
		if (!pane->input)
			return;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) pane->input);
	memset(pane->input + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	uint8_t *in = pane->input;
	int left = len;
	while (left > 0 && !(*env)->ExceptionCheck(env)) {
		int used = av_parser_parse2(pane->parser, pane->context, &pane->packet->data,
				&pane->packet->size, in, left, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (used < 0)
			break;
		in += used;
		left -= used;
		if (pane->packet->size > 0 && avcodec_send_packet(pane->context, pane->packet) == 0) {
			while (avcodec_receive_frame(pane->context, pane->frame) == 0
					&& !(*env)->ExceptionCheck(env))
				showPicture(env, thiz, pane, bitmap);
		}
	}
}

JNIEXPORT void JNICALL Java_evdavel_camerastation_decoder_H264Decoder_release(JNIEnv *env,
		jobject thiz, jint which)
{
	Pane *pane = getPane(which);
	if (pane)
		freePane(env, pane);
}
