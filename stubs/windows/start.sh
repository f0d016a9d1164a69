#!/usr/bin/env bash
# Stands in for the Windows service host's start of the installer service: builds what is missing,
# lays out the host root (the machine: its C: drive, the service's folder and the state of the
# Windows programs) and runs serviceimpl.Main there with the environment and path semantics of
# Windows.   bash stubs/windows/start.sh [service args]
#   HOST_ROOT   the host root (default <repo>/hostroot)
#   BUILD_DIR   the build output folder (default <repo>/target)
set -euo pipefail
repo=$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)
win=$repo/stubs/windows
root=${HOST_ROOT:-$repo/hostroot}
mkdir -p "$root"
root=$(cd "$root" && pwd)
cd "$repo"
build=${BUILD_DIR:-$repo/target}    # the build's output folder (pom property buildDir)

# (a) the service's classes and the dependency class path
if [ ! -d "$build/classes" ] || [ ! -s "$build/classpath.txt" ]; then
	mvn -q -B -DskipTests -DbuildDir="$build" compile
fi

# (b) the native layer: path semantics (preloaded) and the DLL stand-ins
native=$build/native
if [ -f "$win/native/build.sh" ]; then
	sh "$win/native/build.sh" "$native"
else
	echo "start.sh: $win/native/build.sh is missing; running without the native stand-ins" >&2
fi

# (c) the host root
for d in "C:/Program Files/Dalet" "C:/Program Files (x86)/Dalet" "C:/ProgramData/Dalet" "C:/Windows/System32" \
	"C:/Windows/SysWOW64" "C:/Windows/Temp" "C:/Users/Public/Desktop" \
	"C:/ProgramData/Microsoft/Windows/Start Menu/Programs" .windows/services .windows/lib batches; do
	mkdir -p "$root/$d"
done
cp "$win/lib/winhost.py" "$root/.windows/lib/"
for p in cmd reg sc net taskkill subst; do
	ln -sfn "$win/bin/$p" "$root/C:/Windows/System32/$p"
	ln -sfn "$win/bin/$p" "$root/C:/Windows/System32/$p.exe"
done
ln -sfn "$win/bin/reg" "$root/C:/Windows/SysWOW64/reg"
ln -sfn "$win/bin/reg" "$root/C:/Windows/SysWOW64/reg.exe"
ln -sfn "$win/bin/unquoted" "$root/C:/Program"    # "C:\Program Files\..." run unquoted
if [ -d src/main/resources/batches ]; then
	cp -L src/main/resources/batches/* "$root/batches/"
fi
cp -L "$win"/batches/* "$root/batches/"
chmod +x "$root"/batches/*.bat "$root"/batches/*.exe 2>/dev/null || true
if [ -f src/main/resources/DaletInstallerServiceImpl-0.1.chk ]; then
	cp src/main/resources/DaletInstallerServiceImpl-0.1.chk "$root/"
fi
if [ ! -f "$root/.windows/registry" ]; then
	reg() { HOST_ROOT=$root "$win/bin/reg" "$@" >/dev/null; }
	for key in 'HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion' \
		'HKLM\SOFTWARE\Wow6432Node\Microsoft\Windows NT\CurrentVersion'; do
		reg add "$key" /v ProductName /t REG_SZ /d "Windows Server 2012 R2" /f
		reg add "$key" /v CurrentVersion /t REG_SZ /d 6.3 /f
		reg add "$key" /v CurrentBuildNumber /t REG_SZ /d 9600 /f
	done
	reg add 'HKLM\SOFTWARE\ODBC\ODBCINST.INI\ODBC Drivers' /v "SQL Server" /t REG_SZ /d Installed /f
	reg add 'HKLM\SOFTWARE\ODBC\ODBCINST.INI\SQL Server' /v Driver /t REG_SZ /d 'C:\Windows\system32\SQLSRV32.dll' /f
	reg add 'HKLM\SOFTWARE\Wow6432Node\ODBC\ODBCINST.INI\ODBC Drivers' /v "SQL Server" /t REG_SZ /d Installed /f
	reg add 'HKLM\SOFTWARE\Wow6432Node\ODBC\ODBCINST.INI\SQL Server' /v Driver /t REG_SZ \
		/d 'C:\Windows\SysWOW64\SQLSRV32.dll' /f
fi

# (d) the environment as Windows sets it for a service
export HOST_ROOT=$root
export PROGRAMDATA='C:\ProgramData' ALLUSERSPROFILE='C:\ProgramData' ProgramFiles='C:\Program Files'
export ProgramW6432='C:\Program Files' SystemRoot='C:\Windows' windir='C:\Windows' PROCESSOR_ARCHITECTURE=AMD64
export COMPUTERNAME=${COMPUTERNAME:-$(hostname)} TEMP='C:\Windows\Temp' TMP='C:\Windows\Temp'
unset USERDNSDOMAIN PROCESSOR_ARCHITEW6432
export PATH=$win/bin:$root:$PATH

# (e) the service, in the root, with the path layer preloaded into it and its children
preload=()
if [ -f "$native/libwinpath.so" ]; then
	preload=("LD_PRELOAD=$native/libwinpath.so${LD_PRELOAD:+:$LD_PRELOAD}")
else
	echo "start.sh: $native/libwinpath.so is missing; Windows paths will not resolve" >&2
fi
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
cd "$root"
exec env 'ProgramFiles(x86)=C:\Program Files (x86)' "${preload[@]}" "$java" \
	-Djna.library.path="$native" -Dorg.hyperic.sigar.path="$native" \
	-Djava.io.tmpdir="$root/C:/Windows/Temp" \
	-cp "$build/classes:$(cat "$build/classpath.txt")" serviceimpl.Main "$@"
