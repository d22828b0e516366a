#!/usr/bin/env bash
# Developer aid: compiles every main source (all files, excludes ignored) into $1 and writes $1/errors.log,
# then prints the number of errors per file. Needs one `mvn generate-sources` and the class path in
# target/classpath.txt (mvn dependency:build-classpath -Dmdep.outputFile=target/classpath.txt).
set -u
cd "$(dirname "$0")/.."
out="${1:-target/check}"
mkdir -p "$out/classes"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > "$out/files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -implicit:none -sourcepath "" \
	-cp "$(cat target/classpath.txt):target/classes" -d "$out/classes" @"$out/files.txt" > "$out/errors.log" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/errors.log" | cut -d: -f1 | sort | uniq -c | sort -rn > "$out/per-file.txt"
echo "errors: $(grep -c ': error' "$out/errors.log")  files with errors: $(wc -l < "$out/per-file.txt")"
