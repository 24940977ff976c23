#!/usr/bin/env bash
# JNI step of the Maven build: every C file <name>.c in the source dirs -> <out dir>/lib<name>.so, built for
# this machine's own architecture; OpenCV's Java native library from org.openpnp:opencv -> libopencv_java3.so.
#   native.sh <out dir> <java.home> <opencv jar> <src dir>...
set -euo pipefail
out=$1; jh=$2; cvjar=$3; shift 3
inc=$jh/include
[ -f "$inc/jni.h" ] || inc=$(dirname "$(readlink -f "$(command -v javac)")")/../include
mkdir -p "$out"
for dir in "$@"; do
  for c in "$dir"/*.c; do
    [ -f "$c" ] || continue
    n=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$out/lib$n.so" "$c" -lm
  done
done
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
so=$(unzip -Z1 "$cvjar" | grep "nu/pattern/opencv/linux/$arch/.*\.so$" | head -1)
unzip -p "$cvjar" "$so" > "$out/libopencv_java3.so"
