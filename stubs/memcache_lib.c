/*
 * Stand-in for the native library "memcache_lib" that com.eltevel.utils.lang.MemcachedLibClient
 * loads, which is not in this code: the JNI functions of the native methods the class calls
 * (_init, _get, _set, _finish), handing on to Debian's libmemcached against a real memcached.
 * Built by the 001_com build: gcc -shared -fPIC ... -lmemcached -o libmemcache_lib.so
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libmemcached/memcached.h>

#define MAX_CLIENTS 256

static memcached_st *clients[MAX_CLIENTS];

static memcached_st *client(jint index) {
	return index >= 0 && index < MAX_CLIENTS ? clients[index] : NULL;
}

JNIEXPORT void JNICALL Java_com_eltevel_utils_lang_MemcachedLibClient__1init(JNIEnv *env, jclass cls, jstring ip, jint port, jint index) {
	if (index < 0 || index >= MAX_CLIENTS) {
		return;
	}
	const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
	memcached_st *mc = memcached_create(NULL);
	memcached_behavior_set(mc, MEMCACHED_BEHAVIOR_VERIFY_KEY, 1);
	memcached_server_add(mc, host, (in_port_t) port);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	if (clients[index] != NULL) {
		memcached_free(clients[index]);
	}
	clients[index] = mc;
}

JNIEXPORT jstring JNICALL Java_com_eltevel_utils_lang_MemcachedLibClient__1get(JNIEnv *env, jclass cls, jint index, jstring key) {
	memcached_st *mc = client(index);
	if (mc == NULL) {
		return NULL;
	}
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	size_t len = 0;
	uint32_t flags = 0;
	memcached_return_t rc;
	char *value = memcached_get(mc, k, strlen(k), &len, &flags, &rc);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (value == NULL) {
		return rc == MEMCACHED_SUCCESS ? (*env)->NewStringUTF(env, "") : NULL;
	}
	char *text = malloc(len + 1);
	memcpy(text, value, len);
	text[len] = '\0';
	free(value);
	jstring result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}

JNIEXPORT void JNICALL Java_com_eltevel_utils_lang_MemcachedLibClient__1set(JNIEnv *env, jclass cls, jint index, jstring key, jstring value, jint expTime) {
	memcached_st *mc = client(index);
	if (mc == NULL) {
		return;
	}
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	memcached_set(mc, k, strlen(k), v, strlen(v), (time_t) expTime, 0);
	(*env)->ReleaseStringUTFChars(env, value, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_eltevel_utils_lang_MemcachedLibClient__1finish(JNIEnv *env, jclass cls, jint index) {
	memcached_st *mc = client(index);
	if (mc != NULL) {
		memcached_free(mc);
		clients[index] = NULL;
	}
}
