#!/bin/bash
# Builds the native stand-in: every stubs/native/*.c into one <out>/native/libaudiomixer.so,
# compiled with gcc against the JNI headers of the JDK whose javac is on the PATH (else JAVA_HOME's).
set -e
out=$1
cd "$(dirname "$0")/.."
javac=$(command -v javac || echo "$JAVA_HOME/bin/javac")
jdk=$(dirname "$(dirname "$(readlink -f "$javac")")")
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/libaudiomixer.so" stubs/native/*.c -lm
