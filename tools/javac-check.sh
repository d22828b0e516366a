#!/usr/bin/env bash
# Developer aid: makes R from src/main/res into $1/r, compiles every main source (all files, excludes ignored) into $1
# and writes $1/errors.log (aapt's and javac's), then prints the number of errors per file. Needs one
# `mvn generate-sources` (unpacked AARs) and target/classpath.txt
# (mvn dependency:build-classpath -Dmdep.outputFile=target/classpath.txt).
set -u
cd "$(dirname "$0")/.."
out="${1:-target/check}"
rm -rf "$out/r" "$out/classes"; mkdir -p "$out/classes" "$out/r"
res_args=(); packages=()
for dir in target/aar-unpacked/*; do
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$out/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" > "$out/aapt.log" 2>&1 || { echo "aapt failed:"; cat "$out/aapt.log"; }
find src/main/java stubs "$out/r" -name '*.java' 2>/dev/null > "$out/files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -implicit:none -sourcepath "" \
	-cp "$(cat target/classpath.txt):target/classes" -d "$out/classes" @"$out/files.txt" > "$out/errors.log" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/errors.log" | cut -d: -f1 | sort | uniq -c | sort -rn > "$out/per-file.txt"
echo "errors: $(grep -c ': error' "$out/errors.log")  files with errors: $(wc -l < "$out/per-file.txt")"
