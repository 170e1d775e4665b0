#!/usr/bin/env bash
# Builds the JNI libraries into target/native (run by Maven in generate-sources; surefire's
# java.library.path points there). $1: the JDK home (for jni.h).
set -e
J=$1
[ -f "$J/include/jni.h" ] || J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
CF="-shared -fPIC -O2 -I$J/include -I$J/include/linux"
# com.evvevan.xxhash.XxHash3_64Native over Debian's libxxhash (libxxhash-dev).
gcc $CF src/main/c/xxhash3_64_jni.c -o target/native/libxxhash3_64_jni.so -lxxhash
# Stand-in for the binary patcher of com.netease.hdpsv2.HPatch.
gcc $CF stubs/native/hpatchz_uf.c -o target/native/libhpatchz_uf.so
# Stand-in for the apk patcher of com.github.sisong.ApkPatch.
gcc $CF stubs/native/apkpatch.c -o target/native/libapkpatch.so
