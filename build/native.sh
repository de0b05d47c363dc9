#!/bin/sh
# Builds each folder SRC/NAME of C/C++ sources into OUT/libNAME.so for this machine's architecture.
# usage: native.sh <java.home> <out dir> <src dir>...
set -eu
JH="$1"; OUT="$2"; shift 2
INC="$JH/include"
[ -f "$INC/jni.h" ] || { echo "jni.h not found under $INC (need a JDK, not a JRE)" >&2; exit 1; }
mkdir -p "$OUT/obj"
CFLAGS="-O2 -fPIC -Wall -I$INC -I$INC/linux"
for SRC in "$@"; do
  [ -d "$SRC" ] || continue
  for D in "$SRC"/*/; do
    NAME=$(basename "$D"); OBJS=""
    for F in "$D"*.c "$D"*.cpp; do
      [ -f "$F" ] || continue
      O="$OUT/obj/$NAME-$(basename "$F").o"
      case "$F" in
        *.c) gcc $CFLAGS -std=gnu11 -c "$F" -o "$O" ;;
        *) g++ $CFLAGS -std=c++17 -c "$F" -o "$O" ;;
      esac
      OBJS="$OBJS $O"
    done
    [ -n "$OBJS" ] && g++ -shared -o "$OUT/lib$NAME.so" $OBJS -lpthread
  done
done
