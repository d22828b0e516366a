#!/usr/bin/env bash
# Developer aid: compiles the given sources with everything they reach through the source path and prints the
# errors per file: what stands between these files and the build. Usage: tools/needs.sh OUT FILE.java...
set -u
cd "$(dirname "$0")/.."
out="$1"; shift
r="$out/r"; [ -d "$r" ] || r=target/generated-sources/r
rm -rf "$out/needs"; mkdir -p "$out/needs"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -sourcepath "src/main/java:stubs:$r" \
	-cp "$(cat target/classpath.txt):target/classes" -d "$out/needs" "$@" > "$out/needs.log" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/needs.log" | cut -d: -f1 | sort | uniq -c | sort -rn
