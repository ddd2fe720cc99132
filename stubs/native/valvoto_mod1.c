/*
 * Stand-in for the app's native library valvoto_mod1, used because the original library is not
 * served. FineDust's a1()..i4() return this machine's stand-in server addresses, read from a
 * setting: the file named by the environment variable VALVOTO_STANDIN, or stubs/native/standin.conf
 * under the working directory. Each line is name=value; the value is returned as it stands.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring lookup(JNIEnv *env, const char *name) {
	const char *path = getenv("VALVOTO_STANDIN");
	char line[1024];
	size_t n = strlen(name);
	FILE *f;

	if (path == NULL || *path == 0)
		path = "stubs/native/standin.conf";
	f = fopen(path, "r");
	if (f == NULL) {
		fprintf(stderr, "valvoto_mod1: cannot read %s\n", path);
		return (*env)->NewStringUTF(env, "");
	}
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, name, n) == 0 && line[n] == '=') {
			line[strcspn(line, "\r\n")] = 0;
			fclose(f);
			return (*env)->NewStringUTF(env, line + n + 1);
		}
	}
	fclose(f);
	fprintf(stderr, "valvoto_mod1: no %s in %s\n", name, path);
	return (*env)->NewStringUTF(env, "");
}

#define SETTING(name) JNIEXPORT jstring JNICALL Java_my_valvoto_FineDust_##name(JNIEnv *env, jclass c) \
	{ return lookup(env, #name); }

SETTING(a1) SETTING(a2) SETTING(a3) SETTING(a4) SETTING(a5) SETTING(a6) SETTING(a7) SETTING(a8)
SETTING(d4) SETTING(h1) SETTING(i1) SETTING(i2) SETTING(i3) SETTING(i4)
