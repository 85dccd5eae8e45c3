#!/usr/bin/env bash
# Opens the AAR libraries that Maven copied to target/aar, puts their classes on the class paths,
# builds the assets (the Quran text from the npm package quran-json) and runs Debian's aapt, which
# writes com.mivirex.ayat.R, the R classes of the libraries that read their own, and target/ayat.ap_.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar/res"

open_aars() {  # $1: folder of .aar files, $2: class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/open/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
open_aars "$target/aar/main" "$target/classes"
open_aars "$target/aar/test" "$target/test-classes"

# aapt 1 cannot take two lines of these libraries' values: drop android:lStar (unknown at API 29)
# and write aapt2's <id name=…/> as <item type="id" …/>.
res_args=()
packages=()
for lib in media3-session:androidx.media3.session media3-exoplayer:androidx.media3.exoplayer \
           media:androidx.media core:androidx.core lifecycle-runtime:androidx.lifecycle.runtime; do
  artifact=${lib%%:*}
  dir=$(ls -d "$target"/aar/open/"$artifact"-[0-9]* | head -n 1)
  out="$target/aar/res/$artifact"
  rm -rf "$out" && cp -r "$dir/res" "$out"
  sed -i -e '/name="android:lStar"/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$out/values/values.xml"
  res_args+=(-S "$out")
  packages+=("${lib#*:}")
done

# Fonts: copies of Debian's fonts-hosny-amiri under the names that the code and public.xml give.
amiri=/usr/share/fonts/opentype/fonts-hosny-amiri
fonts="$target/res-fonts"
mkdir -p "$fonts/font"
cp "$amiri/AmiriQuran.ttf" "$fonts/font/amiri_quran.ttf"
cp "$amiri/Amiri-Bold.ttf" "$fonts/font/amiri_bold.ttf"
res_args=(-S "$fonts" "${res_args[@]}")

# Assets: the committed ones, and the Quran text and surah names made from quran-json.
assets="$target/assets"
mkdir -p "$assets"
cp -r src/main/assets/. "$assets/"
cp "$amiri/Amiri-Bold.ttf" "$assets/Amiri-Bold.ttf"
if [ ! -s "$assets/quran-uthmani.tsv" ]; then
  npm_dir="$target/npm"
  mkdir -p "$npm_dir"
  (cd "$npm_dir" && [ -e quran-json-3.1.2.tgz ] || npm pack --silent quran-json@3.1.2 >/dev/null)
  tar -xzf "$npm_dir/quran-json-3.1.2.tgz" -C "$npm_dir" package/dist/quran.json
  node -e '
    const fs = require("fs");
    const quran = JSON.parse(fs.readFileSync(process.argv[1], "utf8"));
    const lines = [];
    for (const chapter of quran) for (const verse of chapter.verses) lines.push(chapter.id + ":" + verse.id + "\t" + verse.text);
    fs.writeFileSync(process.argv[2] + "/quran-uthmani.tsv", lines.join("\n") + "\n");
    fs.writeFileSync(process.argv[2] + "/surah-index.json", JSON.stringify(quran.map(c => c.name)));
  ' "$npm_dir/package/dist/quran.json" "$assets"
fi

aapt package -f -m --auto-add-overlay -0 ttf \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/ayat.ap_"

# androidx.core reads ColorStateListItem_android_lStar, the attribute dropped above.
core_r="$target/generated-sources/r/androidx/core/R.java"
if ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i 's|^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar=\2;|' "$core_r"
fi
