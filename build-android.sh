#!/usr/bin/env bash
# The Android steps Maven cannot do (run by exec-maven-plugin in generate-sources):
# unpack the AARs' classes, make R and target/resources.ap_ with aapt, build the native stand-in with gcc.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"
main_aars=$(tr ':' '\n' < "$T/aars-main.txt")
resdirs=()
packages=com.elronix.sdkdemo:com.elronix.bms:com.elronix.detector.app.generic
for aar in $(tr ':' '\n' < "$T/aars-test.txt"); do
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  if grep -qxF "$aar" <<< "$main_aars"; then out="$T/classes"; else out="$T/test-classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "$(realpath "../../$jar")")
  done
  rm -rf "$out/META-INF"
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    resdirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  stubs/native/detector.c -o "$T/native/libdetector.so" -lm
