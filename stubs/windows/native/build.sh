#!/bin/sh
# Builds the stand-ins for the Windows host's native layer into <outdir>:
#   libwinpath.so                  Windows path semantics (LD_PRELOAD)
#   libkernel32.so                 kernel32.dll entry points (JNA, jna.library.path)
#   libadvapi32.so, libAdvapi32.so advapi32.dll LogonUserW (JNA asks for "Advapi32")
#   libsigar-<arch>-linux.so       sigar's win32 Service calls (org.hyperic.sigar.path)
# Rebuilds only what is missing or older than its source. Prints nothing on success.
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh <outdir>}
mkdir -p "$out"
out=$(cd "$out" && pwd)
CC=${CC:-gcc}
# a NULL path stays legal (utimensat), so its checks must survive the nonnull declarations
CFLAGS="-shared -fPIC -O2 -U_FORTIFY_SOURCE -fno-delete-null-pointer-checks"

# sigar names its library after java's os.arch
case $(uname -m) in
	x86_64|amd64) arch=amd64 ;;
	aarch64|arm64) arch=aarch64 ;;
	i?86) arch=x86 ;;
	armv*) arch=arm ;;
	*) arch=$(uname -m) ;;
esac

# JNI headers: $JAVA_HOME, else the JDK of the javac on PATH
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
	jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi

stale() { # target sources...
	t=$1; shift
	[ -f "$t" ] || return 0
	for s in "$@" "$src/build.sh"; do [ "$s" -nt "$t" ] && return 0; done
	return 1
}

if stale "$out/libwinpath.so" "$src/winpath.c"; then
	$CC $CFLAGS -o "$out/libwinpath.so" "$src/winpath.c" -ldl
fi
if stale "$out/libkernel32.so" "$src/kernel32.c"; then
	$CC $CFLAGS -o "$out/libkernel32.so" "$src/kernel32.c"
fi
if stale "$out/libadvapi32.so" "$src/advapi32.c" "$out/libkernel32.so"; then
	$CC $CFLAGS -o "$out/libadvapi32.so" "$src/advapi32.c" -L"$out" -lkernel32 -Wl,-rpath,'$ORIGIN'
fi
ln -sf libadvapi32.so "$out/libAdvapi32.so"
if stale "$out/libsigar-$arch-linux.so" "$src/sigar.c"; then
	$CC $CFLAGS -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libsigar-$arch-linux.so" "$src/sigar.c"
fi
