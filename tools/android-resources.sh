#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (see README, "Build").
# Called by Maven in generate-sources with the project folder as $1.
set -euo pipefail
base="$1"
target="$base/target"
aars="$target/aars"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar-unpacked/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		if [ -d "$dir/res" ]; then
			# Debian's aapt can't read <id name="x"/> in values
			find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
		fi
	fi
	if [ -f "$dir/classes.jar" ]; then
		(cd "$target/classes" && unzip -q -o "$dir/classes.jar")
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
		packages+=("$pkg")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" -S "$base/src/main/res" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
	-J "$target/generated-sources/r" --extra-packages "$extra"
package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
