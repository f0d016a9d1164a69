#!/bin/sh
# Makes a version setup stand-in (a copy of setup-template) named as the product's setup files are:
#   make-setup.sh <version> <revision> <language> <x64|x86> <outdir>
# e.g. make-setup.sh 4.0 276800 English x64 /tmp/setups -> /tmp/setups/DaletPlus_4.0_276800_English_x64.exe
set -e
[ $# -eq 5 ] || { echo "usage: $0 <version> <revision> <language> <x64|x86> <outdir>" >&2; exit 2; }
case $1 in *[!0-9.]*|'') echo "bad version: $1" >&2; exit 2 ;; esac
case $2 in *[!0-9]*|'') echo "bad revision: $2" >&2; exit 2 ;; esac
case $4 in x64|x86) ;; *) echo "bad bitness: $4" >&2; exit 2 ;; esac
mkdir -p "$5"
out="$5/DaletPlus_$1_$2_$3_$4.exe"
cp "$(dirname "$0")/setup-template" "$out"
chmod 755 "$out"
echo "$out"
