/*
 * Stands in for kernel32.dll: the entry points the service reaches through JNA's Kernel32
 * (GetFileAttributesW, GetLastError, SetLastError, FormatMessageW, LocalFree), loaded by JNA as
 * libkernel32.so from jna.library.path. Wide strings are the platform's wchar_t, as JNA passes
 * them on Linux. A symbolic link plays the junction (a reparse point).
 * Note: JNA 5.13 on Linux refuses the stdcall convention of jna-platform's Kernel32 once a function
 * is found (IllegalArgumentException "Unrecognized calling convention: 63"); so through Kernel32 the
 * service gets that Exception instead of an UnsatisfiedLinkError. A C-convention mapping reaches
 * these functions.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/xattr.h>
#include <wchar.h>

typedef int BOOL;
typedef uint32_t DWORD;

#define FILE_ATTRIBUTE_READONLY 0x1
#define FILE_ATTRIBUTE_HIDDEN 0x2
#define FILE_ATTRIBUTE_SYSTEM 0x4
#define FILE_ATTRIBUTE_DIRECTORY 0x10
#define FILE_ATTRIBUTE_ARCHIVE 0x20
#define FILE_ATTRIBUTE_REPARSE_POINT 0x400
#define INVALID_FILE_ATTRIBUTES 0xFFFFFFFFu

#define FORMAT_MESSAGE_ALLOCATE_BUFFER 0x100
#define FORMAT_MESSAGE_FROM_SYSTEM 0x1000
#define ERROR_MR_MID_NOT_FOUND 317

static __thread DWORD last_error;

/* JNA on Linux reads errno as the last error, so both carry it. */
void SetLastError(DWORD code) {
	last_error = code;
	errno = (int)code;
}

DWORD GetLastError(void) {
	return last_error;
}

static DWORD win_error(int e) {
	switch (e) {
	case ENOENT: return 2;   /* ERROR_FILE_NOT_FOUND */
	case ENOTDIR: return 3;  /* ERROR_PATH_NOT_FOUND */
	case EACCES:
	case EPERM: return 5;    /* ERROR_ACCESS_DENIED */
	case ENAMETOOLONG: return 206;
	default: return 31;      /* ERROR_GEN_FAILURE */
	}
}

/* The wide path as UTF-8 with `\` turned into `/`; 0 when it does not fit. */
static int to_path(const wchar_t *w, char *out, size_t size) {
	size_t o = 0;
	for (; *w; w++) {
		uint32_t c = (uint32_t)*w == '\\' ? '/' : (uint32_t)*w;
		unsigned char b[4];
		int n;
		if (c < 0x80) { b[0] = c; n = 1; }
		else if (c < 0x800) { b[0] = 0xC0 | c >> 6; b[1] = 0x80 | (c & 0x3F); n = 2; }
		else if (c < 0x10000) { b[0] = 0xE0 | c >> 12; b[1] = 0x80 | (c >> 6 & 0x3F); b[2] = 0x80 | (c & 0x3F); n = 3; }
		else { b[0] = 0xF0 | c >> 18; b[1] = 0x80 | (c >> 12 & 0x3F); b[2] = 0x80 | (c >> 6 & 0x3F); b[3] = 0x80 | (c & 0x3F); n = 4; }
		if (o + n >= size)
			return 0;
		memcpy(out + o, b, n);
		o += n;
	}
	out[o] = '\0';
	return 1;
}

DWORD GetFileAttributesW(const wchar_t *name) {
	char path[PATH_MAX];
	struct stat st;
	if (!name || !to_path(name, path, sizeof path)) {
		SetLastError(name ? 206 : 87);
		return INVALID_FILE_ATTRIBUTES;
	}
	if (lstat(path, &st) != 0) {
		DWORD e = win_error(errno);
		char *slash = strrchr(path, '/');
		if (e == 2 && slash && slash != path) { /* a missing folder on the way is a missing path */
			*slash = '\0';
			if (stat(path, &st) != 0)
				e = 3;
		}
		SetLastError(e);
		return INVALID_FILE_ATTRIBUTES;
	}
	DWORD a = 0;
	if (S_ISLNK(st.st_mode)) {
		/* a junction is a directory; a link to a file is a file link */
		struct stat t;
		a = FILE_ATTRIBUTE_REPARSE_POINT
			| (stat(path, &t) == 0 && !S_ISDIR(t.st_mode) ? FILE_ATTRIBUTE_ARCHIVE : FILE_ATTRIBUTE_DIRECTORY);
	} else if (S_ISDIR(st.st_mode)) {
		a = FILE_ATTRIBUTE_DIRECTORY;
	} else {
		a = FILE_ATTRIBUTE_ARCHIVE;
		if (!(st.st_mode & S_IWUSR))
			a |= FILE_ATTRIBUTE_READONLY;
	}
	/* DOS attributes set through the JDK's DosFileAttributeView live in this attribute, as "0x<hex>" */
	char v[32];
	ssize_t n = lgetxattr(path, "user.DOSATTRIB", v, sizeof v - 1);
	if (n > 0) {
		v[n] = '\0';
		DWORD dos = (DWORD)strtoul(v, NULL, 16);
		a |= dos & (FILE_ATTRIBUTE_READONLY | FILE_ATTRIBUTE_HIDDEN | FILE_ATTRIBUTE_SYSTEM);
	}
	return a;
}

static const struct { DWORD code; const char *text; } messages[] = {
	{ 0, "The operation completed successfully." },
	{ 2, "The system cannot find the file specified." },
	{ 3, "The system cannot find the path specified." },
	{ 5, "Access is denied." },
	{ 31, "A device attached to the system is not functioning." },
	{ 87, "The parameter is incorrect." },
	{ 206, "The filename or extension is too long." },
	{ 1326, "The user name or password is incorrect." },
};

/*
 * System messages only (FORMAT_MESSAGE_FROM_SYSTEM), inserts ignored. An HRESULT of the Win32
 * facility (0x8007xxxx) stands for its Win32 code, as on Windows. Like Windows, the text ends with
 * CRLF, and an unknown code fails with ERROR_MR_MID_NOT_FOUND.
 */
DWORD FormatMessageW(DWORD flags, const void *source, DWORD id, DWORD lang, wchar_t *buffer, DWORD size,
		void *args) {
	(void)source; (void)lang; (void)args;
	if (!(flags & FORMAT_MESSAGE_FROM_SYSTEM) || !buffer) {
		SetLastError(87);
		return 0;
	}
	if ((id & 0xFFFF0000u) == 0x80070000u)
		id &= 0xFFFF;
	const char *text = NULL;
	for (size_t i = 0; i < sizeof messages / sizeof *messages; i++)
		if (messages[i].code == id)
			text = messages[i].text;
	if (!text) {
		SetLastError(ERROR_MR_MID_NOT_FOUND);
		return 0;
	}
	size_t n = strlen(text) + 2;
	wchar_t *out;
	if (flags & FORMAT_MESSAGE_ALLOCATE_BUFFER) {
		out = malloc((n + 1) * sizeof *out);
		if (!out) {
			SetLastError(8); /* ERROR_NOT_ENOUGH_MEMORY */
			return 0;
		}
		*(wchar_t **)buffer = out;
	} else {
		if (size < n + 1) {
			SetLastError(122); /* ERROR_INSUFFICIENT_BUFFER */
			return 0;
		}
		out = buffer;
	}
	for (size_t i = 0; i < n - 2; i++)
		out[i] = (unsigned char)text[i];
	out[n - 2] = '\r';
	out[n - 1] = '\n';
	out[n] = 0;
	return (DWORD)n;
}

/* Frees a buffer that FormatMessageW allocated; NULL means success. */
void *LocalFree(void *mem) {
	free(mem);
	return NULL;
}
