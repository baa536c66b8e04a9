/*
 * Stand-in for the game's native engine: each call prints one line to stderr. merge also writes
 * the data it is given to save.txt in the activity's getFilesDir() when that data is not empty
 * and save.txt is missing or empty, so a fresh install takes the cloud's progress.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ENGINE(name) JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_##name

ENGINE(native_1gl_1resize)(JNIEnv *env, jobject activity, jint width, jint height) {
	fprintf(stderr, "resize %d %d\n", width, height);
}

ENGINE(native_1gl_1render)(JNIEnv *env, jobject activity) {
	fprintf(stderr, "render\n");
}

ENGINE(native_1update_1touch)(JNIEnv *env, jobject activity, jint id, jint action, jint x, jint y) {
	fprintf(stderr, "touch %d %d %d %d\n", id, action, x, y);
}

static jobject call(JNIEnv *env, jobject object, const char *name, const char *signature) {
	jclass type = (*env)->GetObjectClass(env, object);
	return (*env)->CallObjectMethod(env, object, (*env)->GetMethodID(env, type, name, signature));
}

ENGINE(native_1merge_1save_1conflict)(JNIEnv *env, jobject activity, jstring data) {
	const char *bytes = (*env)->GetStringUTFChars(env, data, NULL);
	size_t size = strlen(bytes);
	fprintf(stderr, "merge %zu bytes\n", size);

	if (size > 0) {
		jobject dir = call(env, activity, "getFilesDir", "()Ljava/io/File;");
		jstring path = call(env, dir, "getAbsolutePath", "()Ljava/lang/String;");
		const char *dirPath = (*env)->GetStringUTFChars(env, path, NULL);
		char savePath[4096];
		snprintf(savePath, sizeof savePath, "%s/save.txt", dirPath);
		(*env)->ReleaseStringUTFChars(env, path, dirPath);

		FILE *file = fopen(savePath, "a+");
		if (file) {
			fseek(file, 0, SEEK_END);
			if (ftell(file) == 0)
				fwrite(bytes, 1, size, file);
			fclose(file);
		}
	}

	(*env)->ReleaseStringUTFChars(env, data, bytes);
}
