/*
 * Stands in for the sigar native library (sigar 1.6.4) on its Windows side: the service control
 * manager calls of org.hyperic.sigar.win32.Service (OpenSCManager, OpenService, QueryServiceStatus,
 * CloseServiceHandle) and the version calls of Sigar's loading. Services are the state files of the
 * stand-in `sc`/`net` programs: <root>/.windows/services/<Name>, `key=value` lines with
 * `state=RUNNING|STOPPED|...`; the root is $HOST_ROOT when set, else the working directory.
 * Built as libsigar-<arch>-linux.so, the name sigar's loader looks for.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define ERROR_INVALID_HANDLE 6
#define ERROR_SERVICE_DOES_NOT_EXIST 1060

JNIEXPORT jstring JNICALL Java_org_hyperic_sigar_Sigar_getNativeVersion(JNIEnv *env, jclass c) {
	(void)c;
	return (*env)->NewStringUTF(env, "1.6.4.129");
}

JNIEXPORT jstring JNICALL Java_org_hyperic_sigar_Sigar_getNativeBuildDate(JNIEnv *env, jclass c) {
	(void)c;
	return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

JNIEXPORT jstring JNICALL Java_org_hyperic_sigar_Sigar_getNativeScmRevision(JNIEnv *env, jclass c) {
	(void)c;
	return (*env)->NewStringUTF(env, "stand-in");
}

static void throw_win32(JNIEnv *env, int code, const char *msg) {
	jclass cls = (*env)->FindClass(env, "org/hyperic/sigar/win32/Win32Exception");
	if (!cls)
		return;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
	jstring m = (*env)->NewStringUTF(env, msg);
	if (ctor && m) {
		jobject e = (*env)->NewObject(env, cls, ctor, (jint)code, m);
		if (e)
			(*env)->Throw(env, (jthrowable)e);
	}
}

static int manager; /* the one service control manager; its address is the handle */

struct service {
	int *manager;
	char path[PATH_MAX];
};

JNIEXPORT jlong JNICALL Java_org_hyperic_sigar_win32_Service_OpenSCManager(JNIEnv *env, jclass c,
		jstring machine, jint access) {
	(void)env; (void)c; (void)machine; (void)access;
	return (jlong)(intptr_t)&manager;
}

/* The state file of the service, matched without regard to case as Windows does. */
static int find_service(const char *name, char *out, size_t size) {
	const char *root = getenv("HOST_ROOT");
	char dir[PATH_MAX];
	struct stat st;
	if (!name[0] || strchr(name, '/') || strchr(name, '\\'))
		return 0;
	snprintf(dir, sizeof dir, "%s/.windows/services", root && root[0] == '/' ? root : ".");
	if (snprintf(out, size, "%s/%s", dir, name) < (int)size && stat(out, &st) == 0 && S_ISREG(st.st_mode))
		return 1;
	DIR *d = opendir(dir);
	struct dirent *e;
	int found = 0;
	while (d && !found && (e = readdir(d)))
		found = strcasecmp(e->d_name, name) == 0 && snprintf(out, size, "%s/%s", dir, e->d_name) < (int)size
			&& stat(out, &st) == 0 && S_ISREG(st.st_mode);
	if (d)
		closedir(d);
	return found;
}

JNIEXPORT jlong JNICALL Java_org_hyperic_sigar_win32_Service_OpenService(JNIEnv *env, jclass c,
		jlong handle, jstring name, jint access) {
	(void)c; (void)access;
	if ((intptr_t)handle != (intptr_t)&manager) {
		throw_win32(env, ERROR_INVALID_HANDLE, "The handle is invalid.");
		return 0;
	}
	const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	if (name && !n)
		return 0;
	struct service *s = malloc(sizeof *s);
	int ok = s && n && find_service(n, s->path, sizeof s->path);
	if (n)
		(*env)->ReleaseStringUTFChars(env, name, n);
	if (!ok) {
		free(s);
		throw_win32(env, ERROR_SERVICE_DOES_NOT_EXIST, "The specified service does not exist as an installed service.");
		return 0;
	}
	s->manager = &manager;
	return (jlong)(intptr_t)s;
}

/* SERVICE_STOPPED 1 ... SERVICE_PAUSED 7, from the `state=` line; -1 when the query fails. */
JNIEXPORT jint JNICALL Java_org_hyperic_sigar_win32_Service_QueryServiceStatus(JNIEnv *env, jclass c,
		jlong handle) {
	static const char *states[] = { "STOPPED", "START_PENDING", "STOP_PENDING", "RUNNING",
		"CONTINUE_PENDING", "PAUSE_PENDING", "PAUSED" };
	(void)env; (void)c;
	struct service *s = (struct service *)(intptr_t)handle;
	if (!s || s->manager != &manager)
		return -1;
	FILE *f = fopen(s->path, "r");
	if (!f)
		return -1;
	char line[512];
	int status = 1; /* a service never started is stopped */
	while (fgets(line, sizeof line, f)) {
		char *v = line;
		while (isspace((unsigned char)*v)) v++;
		if (strncasecmp(v, "state", 5) != 0)
			continue;
		v += 5;
		while (*v == ' ' || *v == '\t') v++;
		if (*v++ != '=')
			continue;
		while (*v == ' ' || *v == '\t') v++;
		size_t len = strcspn(v, " \t\r\n");
		for (int i = 0; i < 7; i++)
			if (strlen(states[i]) == len && strncasecmp(v, states[i], len) == 0)
				status = i + 1;
	}
	fclose(f);
	return status;
}

JNIEXPORT jboolean JNICALL Java_org_hyperic_sigar_win32_Service_CloseServiceHandle(JNIEnv *env, jclass c,
		jlong handle) {
	(void)env; (void)c;
	if ((intptr_t)handle == (intptr_t)&manager)
		return JNI_TRUE;
	struct service *s = (struct service *)(intptr_t)handle;
	if (!s || s->manager != &manager)
		return JNI_FALSE;
	s->manager = NULL;
	free(s);
	return JNI_TRUE;
}
