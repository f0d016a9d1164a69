/*
 * Stands in for Windows path semantics: the Win32 file layer that accepts `\` as a path separator
 * and knows drive letters. Preloaded (LD_PRELOAD) into the service's JVM and its children, it turns
 * `\` into `/` in the path arguments of the libc file calls, so that `C:\ProgramData\X` (relative to
 * the host root, the working directory) lands in `<root>/C:/ProgramData/X`. Only a path that
 * contains a backslash is touched. Besides that:
 *  - a drive component (`c:`) is upper-cased, as the host root holds the drive as the folder `C:`;
 *  - a path starting with a drive (`C:\...`) is taken from $HOST_ROOT when that is set and absolute
 *    (a drive path is absolute on Windows, whatever the working directory of a child);
 *  - mkdir makes the missing parents of such a path (the code creates nested paths in one call);
 *  - a path that names the host root twice in a row (`<root>/<root>/...`) names it once;
 *  - exec and spawn of a bare name with backslashes (`batches\tool.exe`, `.\batches\x.exe`) search
 *    PATH for the converted name (`<dir>/batches/tool.exe`), while a drive path (`C:\Windows\x`) is
 *    run as a path. A program file literally named with backslashes cannot be run;
 *  - deleting a regular file that the calling process holds open fails (EACCES), as on Windows;
 *  - a folder lists its entries in name order, ignoring case, as NTFS does.
 * Needs glibc >= 2.33 (stat/lstat/fstatat are real exports there).
 */
#define _GNU_SOURCE
#undef _FORTIFY_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <spawn.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statfs.h>
#include <sys/statvfs.h>
#include <sys/time.h>
#include <sys/types.h>
#include <sys/xattr.h>
#include <unistd.h>

#define WP_MAX (PATH_MAX + 256)

static char host_root[PATH_MAX];

__attribute__((constructor)) static void wp_init(void) {
	const char *r = getenv("HOST_ROOT");
	if (r && r[0] == '/' && strlen(r) < sizeof host_root - 1) {
		strcpy(host_root, r);
		size_t n = strlen(host_root);
		while (n > 1 && host_root[n - 1] == '/')
			host_root[--n] = '\0';
	}
}

static void *next(const char *name) {
	void *f = dlsym(RTLD_NEXT, name);
	if (!f) f = dlvsym(RTLD_NEXT, name, "GLIBC_2.2.5");
	if (!f) f = dlvsym(RTLD_NEXT, name, "GLIBC_2.17");
	return f;
}

/* Binds `real` to the next definition of NAME; fails the call with ENOSYS when libc has none. */
#define REAL(type, name, fail) \
	static __typeof__(type) real; \
	if (!real) real = (type)next(name); \
	if (!real) { errno = ENOSYS; return fail; }

/* A drive component: a letter and a colon, ending the path or followed by a separator. */
static int is_drive(const char *s) {
	return ((s[0] | 0x20) >= 'a' && (s[0] | 0x20) <= 'z') && s[1] == ':'
		&& (s[2] == '/' || s[2] == '\\' || s[2] == '\0');
}

/* The converted path in buf, or p itself when it holds no backslash (or would not fit). */
static const char *fix(const char *p, char *buf) {
	if (!p || !strchr(p, '\\'))
		return p;
	size_t n = strlen(p), off = 0;
	if (host_root[0] && is_drive(p)) {
		off = strlen(host_root);
		memcpy(buf, host_root, off);
		buf[off++] = '/';
	}
	if (off + n >= WP_MAX)
		return p;
	for (size_t i = 0; i <= n; i++)
		buf[off + i] = p[i] == '\\' ? '/' : p[i];
	for (char *s = buf + off; *s; s++)
		if ((s == buf + off || s[-1] == '/') && is_drive(s) && s[0] >= 'a')
			s[0] -= 'a' - 'A';
	/* The host root named twice in a row is named once: Java makes `\<root>\C:\x` absolute as
	 * `<root>/\<root>\C:\x`, where Windows, whose drive paths are absolute, never doubles it. */
	size_t r = strlen(host_root);
	if (r > 1 && !strncmp(buf, host_root, r) && buf[r] == '/' && !strncmp(buf + r + 1, host_root, r)
			&& (buf[2 * r + 1] == '/' || buf[2 * r + 1] == '\0'))
		memmove(buf, buf + r + 1, strlen(buf + r + 1) + 1);
	return buf;
}

#define FIX(var) char var##_b[WP_MAX]; const char *var##_f = fix(var, var##_b)

/* ---- open and create ---- */

#define MODE_ARG(flags) \
	mode_t mode = 0; \
	if (((flags) & O_CREAT) || ((flags) & O_TMPFILE) == O_TMPFILE) { va_list ap; va_start(ap, flags); mode = va_arg(ap, mode_t); va_end(ap); }

int open(const char *path, int flags, ...) {
	MODE_ARG(flags);
	REAL(int (*)(const char *, int, ...), "open", -1);
	FIX(path);
	return real(path_f, flags, mode);
}

int open64(const char *path, int flags, ...) {
	MODE_ARG(flags);
	REAL(int (*)(const char *, int, ...), "open64", -1);
	FIX(path);
	return real(path_f, flags, mode);
}

int openat(int dfd, const char *path, int flags, ...) {
	MODE_ARG(flags);
	REAL(int (*)(int, const char *, int, ...), "openat", -1);
	FIX(path);
	return real(dfd, path_f, flags, mode);
}

int openat64(int dfd, const char *path, int flags, ...) {
	MODE_ARG(flags);
	REAL(int (*)(int, const char *, int, ...), "openat64", -1);
	FIX(path);
	return real(dfd, path_f, flags, mode);
}

#define OPEN2(name) \
	int name(const char *path, int flags) { \
		REAL(int (*)(const char *, int), #name, -1); \
		FIX(path); \
		return real(path_f, flags); \
	}
OPEN2(__open_2)
OPEN2(__open64_2)

#define OPENAT2(name) \
	int name(int dfd, const char *path, int flags) { \
		REAL(int (*)(int, const char *, int), #name, -1); \
		FIX(path); \
		return real(dfd, path_f, flags); \
	}
OPENAT2(__openat_2)
OPENAT2(__openat64_2)

#define CREAT(name) \
	int name(const char *path, mode_t mode) { \
		REAL(int (*)(const char *, mode_t), #name, -1); \
		FIX(path); \
		return real(path_f, mode); \
	}
CREAT(creat)
CREAT(creat64)

#define FOPEN(name) \
	FILE *name(const char *path, const char *mode) { \
		REAL(FILE *(*)(const char *, const char *), #name, NULL); \
		FIX(path); \
		return real(path_f, mode); \
	}
FOPEN(fopen)
FOPEN(fopen64)

FILE *freopen(const char *path, const char *mode, FILE *f) {
	REAL(FILE *(*)(const char *, const char *, FILE *), "freopen", NULL);
	FIX(path);
	return real(path_f, mode, f);
}

/* ---- one path, one more argument: stat family, access, chmod, xattrs, ... ---- */

#define PATH1(ret, name, fail, T1) \
	ret name(const char *path, T1 a) { \
		REAL(ret (*)(const char *, T1), #name, fail); \
		FIX(path); \
		return real(path_f, a); \
	}
PATH1(int, stat, -1, struct stat *)
PATH1(int, stat64, -1, struct stat64 *)
PATH1(int, lstat, -1, struct stat *)
PATH1(int, lstat64, -1, struct stat64 *)
PATH1(int, statfs, -1, struct statfs *)
PATH1(int, statfs64, -1, struct statfs64 *)
PATH1(int, statvfs, -1, struct statvfs *)
PATH1(int, statvfs64, -1, struct statvfs64 *)
PATH1(int, access, -1, int)
PATH1(int, eaccess, -1, int)
PATH1(int, euidaccess, -1, int)
PATH1(int, chmod, -1, mode_t)
PATH1(int, truncate, -1, off_t)
PATH1(int, truncate64, -1, off64_t)
PATH1(long, pathconf, -1, int)

#define PATH0(ret, name, fail) \
	ret name(const char *path) { \
		REAL(ret (*)(const char *), #name, fail); \
		FIX(path); \
		return real(path_f); \
	}
PATH0(int, rmdir, -1)
PATH0(int, chdir, -1)

/* ---- delete: Windows refuses to delete a file that is open (the service's own log, say) ---- */

/* Whether this process holds the regular file dfd/path open. */
static int held_open(int dfd, const char *path) {
	struct stat st, o;
	if (fstatat(dfd, path, &st, AT_SYMLINK_NOFOLLOW) != 0 || !S_ISREG(st.st_mode))
		return 0;
	DIR *d = opendir("/proc/self/fd");
	if (!d)
		return 0;
	int held = 0;
	for (struct dirent *e; !held && (e = readdir(d));) {
		int fd = atoi(e->d_name);
		held = e->d_name[0] != '.' && fd != dirfd(d) && fstat(fd, &o) == 0
			&& o.st_dev == st.st_dev && o.st_ino == st.st_ino;
	}
	closedir(d);
	return held;
}

#define HELD(dfd, p) if (held_open(dfd, p)) { errno = EACCES; return -1; }

int unlink(const char *path) {
	REAL(int (*)(const char *), "unlink", -1);
	FIX(path);
	HELD(AT_FDCWD, path_f);
	return real(path_f);
}

int remove(const char *path) {
	REAL(int (*)(const char *), "remove", -1);
	FIX(path);
	HELD(AT_FDCWD, path_f);
	return real(path_f);
}
PATH0(DIR *, opendir, NULL)

/* ---- listing: NTFS gives a folder's entries in name order, ignoring case ---- */

#include <pthread.h>

struct listing { DIR *d; struct dirent **e; size_t n, i; struct listing *next; };
static struct listing *listings;
static pthread_mutex_t listings_lock = PTHREAD_MUTEX_INITIALIZER;

static int by_name(const void *a, const void *b) {
	return strcasecmp((*(struct dirent *const *)a)->d_name, (*(struct dirent *const *)b)->d_name);
}

/* The entries of d, read whole and sorted at the first call, one a call. */
static struct dirent *sorted_readdir(DIR *d) {
	REAL(struct dirent *(*)(DIR *), "readdir", NULL);
	pthread_mutex_lock(&listings_lock);
	struct listing *l = listings;
	while (l && l->d != d)
		l = l->next;
	if (!l && (l = calloc(1, sizeof *l)) != NULL) {
		size_t cap = 0;
		for (struct dirent *e; (e = real(d)) != NULL;) {
			if (l->n == cap && !(l->e = realloc(l->e, (cap = cap * 2 + 16) * sizeof *l->e)))
				abort();
			struct dirent *c = malloc(sizeof *c);
			if (!c)
				abort();
			memcpy(c, e, offsetof(struct dirent, d_name));
			snprintf(c->d_name, sizeof c->d_name, "%s", e->d_name);
			l->e[l->n++] = c;
		}
		qsort(l->e, l->n, sizeof *l->e, by_name);
		l->d = d;
		l->next = listings;
		listings = l;
	}
	struct dirent *r = l && l->i < l->n ? l->e[l->i++] : NULL;
	pthread_mutex_unlock(&listings_lock);
	return r;
}

struct dirent *readdir(DIR *d) { return sorted_readdir(d); }
struct dirent64 *readdir64(DIR *d) { return (struct dirent64 *)sorted_readdir(d); }

int closedir(DIR *d) {
	REAL(int (*)(DIR *), "closedir", -1);
	pthread_mutex_lock(&listings_lock);
	for (struct listing **p = &listings; *p; p = &(*p)->next)
		if ((*p)->d == d) {
			struct listing *l = *p;
			*p = l->next;
			while (l->n)
				free(l->e[--l->n]);
			free(l->e);
			free(l);
			break;
		}
	pthread_mutex_unlock(&listings_lock);
	return real(d);
}

int chown(const char *path, uid_t u, gid_t g) {
	REAL(int (*)(const char *, uid_t, gid_t), "chown", -1);
	FIX(path);
	return real(path_f, u, g);
}

int lchown(const char *path, uid_t u, gid_t g) {
	REAL(int (*)(const char *, uid_t, gid_t), "lchown", -1);
	FIX(path);
	return real(path_f, u, g);
}

int mknod(const char *path, mode_t m, dev_t d) {
	REAL(int (*)(const char *, mode_t, dev_t), "mknod", -1);
	FIX(path);
	return real(path_f, m, d);
}

/* Pre-2.33 entry points, still called by programs built against an older glibc. */
#define XSTAT(name) \
	int name(int ver, const char *path, void *buf) { \
		REAL(int (*)(int, const char *, void *), #name, -1); \
		FIX(path); \
		return real(ver, path_f, buf); \
	}
XSTAT(__xstat)
XSTAT(__xstat64)
XSTAT(__lxstat)
XSTAT(__lxstat64)

#define FXSTATAT(name) \
	int name(int ver, int dfd, const char *path, void *buf, int flags) { \
		REAL(int (*)(int, int, const char *, void *, int), #name, -1); \
		FIX(path); \
		return real(ver, dfd, path_f, buf, flags); \
	}
FXSTATAT(__fxstatat)
FXSTATAT(__fxstatat64)

/* ---- dirfd + path ---- */

#define AT2(ret, name, T1, T2) \
	ret name(int dfd, const char *path, T1 a, T2 b) { \
		REAL(ret (*)(int, const char *, T1, T2), #name, -1); \
		FIX(path); \
		return real(dfd, path_f, a, b); \
	}
AT2(int, fstatat, struct stat *, int)
AT2(int, fstatat64, struct stat64 *, int)
AT2(int, faccessat, int, int)
AT2(int, fchmodat, mode_t, int)
AT2(int, mknodat, mode_t, dev_t)

int unlinkat(int dfd, const char *path, int flags) {
	REAL(int (*)(int, const char *, int), "unlinkat", -1);
	FIX(path);
	if (!(flags & AT_REMOVEDIR))
		HELD(dfd, path_f);
	return real(dfd, path_f, flags);
}

int utimes(const char *path, const struct timeval t[2]) {
	REAL(int (*)(const char *, const struct timeval *), "utimes", -1);
	FIX(path);
	return real(path_f, t);
}

int lutimes(const char *path, const struct timeval t[2]) {
	REAL(int (*)(const char *, const struct timeval *), "lutimes", -1);
	FIX(path);
	return real(path_f, t);
}

int utimensat(int dfd, const char *path, const struct timespec t[2], int flags) {
	REAL(int (*)(int, const char *, const struct timespec *, int), "utimensat", -1);
	FIX(path);
	return real(dfd, path_f, t, flags);
}

int futimesat(int dfd, const char *path, const struct timeval t[2]) {
	REAL(int (*)(int, const char *, const struct timeval *), "futimesat", -1);
	FIX(path);
	return real(dfd, path_f, t);
}

int fchownat(int dfd, const char *path, uid_t u, gid_t g, int flags) {
	REAL(int (*)(int, const char *, uid_t, gid_t, int), "fchownat", -1);
	FIX(path);
	return real(dfd, path_f, u, g, flags);
}

int statx(int dfd, const char *path, int flags, unsigned int mask, struct statx *buf) {
	REAL(int (*)(int, const char *, int, unsigned int, struct statx *), "statx", -1);
	FIX(path);
	return real(dfd, path_f, flags, mask, buf);
}

/* ---- mkdir: a backslash path gets its missing parents ---- */

static void make_parents(int dfd, char *p, int (*mk)(int, const char *, mode_t)) {
	for (char *s = p + 1; *s; s++) {
		if (*s != '/' || s[-1] == '/')
			continue;
		*s = '\0';
		mk(dfd, p, 0777);
		*s = '/';
	}
}

int mkdirat(int dfd, const char *path, mode_t mode) {
	REAL(int (*)(int, const char *, mode_t), "mkdirat", -1);
	FIX(path);
	int r = real(dfd, path_f, mode);
	if (r < 0 && errno == ENOENT && path_f == path_b) {
		make_parents(dfd, path_b, real);
		r = real(dfd, path_f, mode);
	}
	return r;
}

int mkdir(const char *path, mode_t mode) {
	return mkdirat(AT_FDCWD, path, mode);
}

/* ---- two paths ---- */

int rename(const char *a, const char *b) {
	REAL(int (*)(const char *, const char *), "rename", -1);
	FIX(a);
	FIX(b);
	return real(a_f, b_f);
}

int renameat(int da, const char *a, int db, const char *b) {
	REAL(int (*)(int, const char *, int, const char *), "renameat", -1);
	FIX(a);
	FIX(b);
	return real(da, a_f, db, b_f);
}

int renameat2(int da, const char *a, int db, const char *b, unsigned int flags) {
	REAL(int (*)(int, const char *, int, const char *, unsigned int), "renameat2", -1);
	FIX(a);
	FIX(b);
	return real(da, a_f, db, b_f, flags);
}

int link(const char *a, const char *b) {
	REAL(int (*)(const char *, const char *), "link", -1);
	FIX(a);
	FIX(b);
	return real(a_f, b_f);
}

int linkat(int da, const char *a, int db, const char *b, int flags) {
	REAL(int (*)(int, const char *, int, const char *, int), "linkat", -1);
	FIX(a);
	FIX(b);
	return real(da, a_f, db, b_f, flags);
}

/* A link target is kept as written, except that a drive path is made absolute: the link is read
 * from its own folder, while `C:\...` means the drive of the host root. */
static const char *fix_target(const char *t, char *buf) {
	const char *f = fix(t, buf);
	if (f == buf && is_drive(buf)) {
		char cwd[PATH_MAX];
		size_t n = strlen(buf);
		if (getcwd(cwd, sizeof cwd) && strlen(cwd) + 1 + n < WP_MAX) {
			size_t c = strlen(cwd);
			memmove(buf + c + 1, buf, n + 1);
			memcpy(buf, cwd, c);
			buf[c] = '/';
		}
	}
	return f;
}

int symlink(const char *t, const char *l) {
	REAL(int (*)(const char *, const char *), "symlink", -1);
	char t_b[WP_MAX];
	FIX(l);
	return real(fix_target(t, t_b), l_f);
}

int symlinkat(const char *t, int dfd, const char *l) {
	REAL(int (*)(const char *, int, const char *), "symlinkat", -1);
	char t_b[WP_MAX];
	FIX(l);
	return real(fix_target(t, t_b), dfd, l_f);
}

ssize_t readlink(const char *path, char *buf, size_t n) {
	REAL(ssize_t (*)(const char *, char *, size_t), "readlink", -1);
	FIX(path);
	return real(path_f, buf, n);
}

ssize_t __readlink_chk(const char *path, char *buf, size_t n, size_t bn) {
	REAL(ssize_t (*)(const char *, char *, size_t, size_t), "__readlink_chk", -1);
	FIX(path);
	return real(path_f, buf, n, bn);
}

ssize_t readlinkat(int dfd, const char *path, char *buf, size_t n) {
	REAL(ssize_t (*)(int, const char *, char *, size_t), "readlinkat", -1);
	FIX(path);
	return real(dfd, path_f, buf, n);
}

/*
 * Windows keeps a junction in a canonical path: below a drive folder of the root (`.../C:/...`)
 * the path is only made absolute and cleaned of `.`, `..` and double slashes, without following
 * links; the part up to the drive folder is resolved as usual. NULL with ENOENT when it is missing.
 */
static char *drive_realpath(char *(*real)(const char *, char *), const char *p, char *out) {
	char abs[WP_MAX], *drive = NULL;
	if (p[0] == '/')
		snprintf(abs, sizeof abs, "%s", p);
	else if (!getcwd(abs, PATH_MAX) || strlen(abs) + strlen(p) + 2 >= sizeof abs)
		return real(p, out);
	else
		strcat(strcat(abs, "/"), p);
	for (char *s = abs; (s = strchr(s, '/')) != NULL; s++)
		if (is_drive(s + 1)) { drive = s; break; }
	if (!drive)
		return real(p, out);
	char rest[WP_MAX], head[PATH_MAX], res[WP_MAX];
	snprintf(rest, sizeof rest, "%s", drive + 1);
	*drive = '\0';
	if (!real(abs[0] ? abs : "/", head))
		return NULL;
	size_t n = strlen(head);
	memcpy(res, head, n + 1);
	for (char *part = strtok(rest, "/"); part; part = strtok(NULL, "/")) {
		if (!strcmp(part, "."))
			continue;
		if (!strcmp(part, "..")) {
			char *slash = strrchr(res, '/');
			n = slash && slash != res ? (size_t)(slash - res) : 1;
			res[n] = '\0';
			continue;
		}
		if (n + strlen(part) + 2 >= PATH_MAX) { errno = ENAMETOOLONG; return NULL; }
		if (res[n - 1] != '/')
			res[n++] = '/';
		strcpy(res + n, part);
		n += strlen(part);
	}
	struct stat st;
	if (lstat(res, &st) != 0)
		return NULL;
	if (!out && !(out = malloc(PATH_MAX)))
		return NULL;
	return strcpy(out, res);
}

char *realpath(const char *path, char *out) {
	REAL(char *(*)(const char *, char *), "realpath", NULL);
	FIX(path);
	return drive_realpath(real, path_f, out);
}

char *__realpath_chk(const char *path, char *out, size_t n) {
	REAL(char *(*)(const char *, char *), "realpath", NULL);
	(void)n;
	FIX(path);
	return drive_realpath(real, path_f, out);
}

/* ---- extended attributes (the JDK keeps DOS attributes in user.DOSATTRIB) ---- */

#define XGET(name) \
	ssize_t name(const char *path, const char *key, void *v, size_t n) { \
		REAL(ssize_t (*)(const char *, const char *, void *, size_t), #name, -1); \
		FIX(path); \
		return real(path_f, key, v, n); \
	}
XGET(getxattr)
XGET(lgetxattr)

#define XSET(name) \
	int name(const char *path, const char *key, const void *v, size_t n, int flags) { \
		REAL(int (*)(const char *, const char *, const void *, size_t, int), #name, -1); \
		FIX(path); \
		return real(path_f, key, v, n, flags); \
	}
XSET(setxattr)
XSET(lsetxattr)

#define XLIST(name) \
	ssize_t name(const char *path, char *list, size_t n) { \
		REAL(ssize_t (*)(const char *, char *, size_t), #name, -1); \
		FIX(path); \
		return real(path_f, list, n); \
	}
XLIST(listxattr)
XLIST(llistxattr)

#define XREMOVE(name) \
	int name(const char *path, const char *key) { \
		REAL(int (*)(const char *, const char *), #name, -1); \
		FIX(path); \
		return real(path_f, key); \
	}
XREMOVE(removexattr)
XREMOVE(lremovexattr)

/* ---- exec and spawn: the program path and argv[0] ---- */

/* argv with argv[0] converted, in out (n slots); argv itself when nothing changes. */
static char *const *fix_argv(char *const argv[], char **out, size_t n, char *buf) {
	if (!argv || !argv[0] || !strchr(argv[0], '\\'))
		return argv;
	size_t i = 0;
	while (argv[i]) i++;
	if (i + 1 > n)
		return argv;
	memcpy(out, argv, (i + 1) * sizeof *out);
	out[0] = (char *)fix(argv[0], buf);
	return out;
}

/* On the stack: no malloc, as the caller may be a vfork child. */
#define ARGV(argv) \
	size_t argc_ = 0; \
	while (argv && argv[argc_]) argc_++; \
	char *argv_o[argc_ + 1]; \
	char argv_b[WP_MAX]; \
	char *const *argv_f = fix_argv(argv, argv_o, argc_ + 1, argv_b)

int execve(const char *path, char *const argv[], char *const envp[]) {
	REAL(int (*)(const char *, char *const *, char *const *), "execve", -1);
	FIX(path);
	ARGV(argv);
	return real(path_f, argv_f, envp);
}

int execv(const char *path, char *const argv[]) {
	return execve(path, argv, environ);
}

/* A bare name with backslashes: glibc would search PATH for it literally, so the search is done
 * here, with each joined name converted. A drive path is a path, not a name to search. */
static int needs_search(const char *file) {
	return file && strchr(file, '\\') && !strchr(file, '/') && !is_drive(file);
}

/* Calls exec(dir/file) for each PATH entry until one succeeds or fails otherwise than missing. */
static void search_path(const char *file, int (*exec)(const char *, void *), void *ctx) {
	const char *p = getenv("PATH");
	if (!p) p = "/bin:/usr/bin";
	int eacces = 0;
	size_t fn = strlen(file);
	for (;;) {
		const char *e = strchrnul(p, ':');
		size_t dn = e - p;
		char joined[WP_MAX], conv[WP_MAX];
		if (dn + 2 + fn < sizeof joined) {
			memcpy(joined, p, dn);
			if (dn == 0) joined[dn++] = '.';
			joined[dn] = '/';
			memcpy(joined + dn + 1, file, fn + 1);
			if (exec(fix(joined, conv), ctx) == 0)
				return;
			if (errno == EACCES) eacces = 1;
			else if (errno != ENOENT && errno != ENOTDIR) return;
		}
		if (!*e) break;
		p = e + 1;
	}
	errno = eacces ? EACCES : ENOENT;
}

struct exec_ctx { char *const *argv; char *const *envp; };

static int exec_one(const char *path, void *c) {
	static int (*real)(const char *, char *const *, char *const *);
	if (!real) real = (int (*)(const char *, char *const *, char *const *))next("execvpe");
	struct exec_ctx *x = c;
	return real(path, x->argv, x->envp); /* a path with `/`: no search, the shell fallback kept */
}

int execvpe(const char *file, char *const argv[], char *const envp[]) {
	REAL(int (*)(const char *, char *const *, char *const *), "execvpe", -1);
	ARGV(argv);
	if (needs_search(file)) {
		struct exec_ctx c = { argv_f, envp };
		search_path(file, exec_one, &c);
		return -1;
	}
	FIX(file);
	return real(file_f, argv_f, envp);
}

int execvp(const char *file, char *const argv[]) {
	return execvpe(file, argv, environ);
}

typedef int (*spawn_fn)(pid_t *, const char *, const posix_spawn_file_actions_t *,
		const posix_spawnattr_t *, char *const *, char *const *);

struct spawn_ctx {
	pid_t *pid; const posix_spawn_file_actions_t *fa; const posix_spawnattr_t *at;
	char *const *argv; char *const *envp;
};

static int spawn_one(const char *path, void *c) {
	static spawn_fn real;
	if (!real) real = (spawn_fn)next("posix_spawn");
	struct spawn_ctx *x = c;
	errno = real(x->pid, path, x->fa, x->at, x->argv, x->envp);
	return errno ? -1 : 0;
}

int posix_spawn(pid_t *pid, const char *path, const posix_spawn_file_actions_t *fa,
		const posix_spawnattr_t *at, char *const argv[], char *const envp[]) {
	REAL(spawn_fn, "posix_spawn", ENOSYS);
	FIX(path);
	ARGV(argv);
	return real(pid, path_f, fa, at, argv_f, envp);
}

int posix_spawnp(pid_t *pid, const char *file, const posix_spawn_file_actions_t *fa,
		const posix_spawnattr_t *at, char *const argv[], char *const envp[]) {
	REAL(spawn_fn, "posix_spawnp", ENOSYS);
	ARGV(argv);
	if (needs_search(file)) {
		struct spawn_ctx c = { pid, fa, at, argv_f, envp };
		errno = 0;
		search_path(file, spawn_one, &c);
		return errno;
	}
	FIX(file);
	return real(pid, file_f, fa, at, argv_f, envp);
}
