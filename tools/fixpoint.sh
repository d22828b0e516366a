#!/usr/bin/env bash
# Developer aid: finds the largest set of main sources that compiles on its own (drops files with errors until none
# are left) and writes the rest to target/fixpoint/excluded.txt, the list that the pom's excludes take.
set -u
cd "$(dirname "$0")/.."
out=target/fixpoint
rm -rf "$out"; mkdir -p "$out/classes"
find src/main/java -name '*.java' | sort > "$out/in.txt"
cp=$(cat target/classpath.txt):target/classes
extra=$(find stubs target/generated-sources/r -name '*.java' 2>/dev/null)
while :; do
	rm -rf "$out/classes"; mkdir -p "$out/classes"
	javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -implicit:none -sourcepath "" -cp "$cp" -d "$out/classes" \
		@"$out/in.txt" $extra > "$out/errors.log" 2>&1
	grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/errors.log" | cut -d: -f1 | sort -u > "$out/bad.txt"
	[ -s "$out/bad.txt" ] || break
	if grep -qvE '^src/main/java/' "$out/bad.txt"; then echo "errors outside src/main/java:"; grep -vE '^src/main/java/' "$out/bad.txt"; exit 1; fi
	comm -23 "$out/in.txt" "$out/bad.txt" > "$out/next.txt"; mv "$out/next.txt" "$out/in.txt"
	echo "dropped $(wc -l < "$out/bad.txt"), $(wc -l < "$out/in.txt") left"
done
find src/main/java -name '*.java' | sort | comm -23 - "$out/in.txt" | sed 's#^src/main/java/##' > "$out/excluded.txt"
echo "compiles: $(wc -l < "$out/in.txt")  excluded: $(wc -l < "$out/excluded.txt")"
