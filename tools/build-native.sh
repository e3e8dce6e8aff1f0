#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources): builds the JNI libraries in src/main/c with gcc for
# this machine (x86 or Arm) into target/native, which the tests have on java.library.path. Arg 1: the JDK home.
# Needs gcc and Debian's libopus-dev.
set -euo pipefail
J=$1; O=target/native
mkdir -p $O
F=(-shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux")
gcc "${F[@]}" -o $O/libtm_carplay.so src/main/c/tm_carplay.c
gcc "${F[@]}" -o $O/libtm_wireless_opus.so src/main/c/tm_wireless_opus.c -lopus
