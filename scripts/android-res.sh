#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#   android-res.sh <basedir> <build dir> <framework-res.apk>
# Needs: target/aar-files/<groupId>.<artifactId>.aar and target/test-aar-files/<groupId>.<artifactId>.aar (maven-dependency-plugin
# copy-dependencies; its unpack goals have no archiver for .aar).
# Does:
#   0. unzips them to target/aar/<groupId>.<artifactId>/ and target/test-aar/<groupId>.<artifactId>/;
#   1. every AAR's classes.jar (+ libs/*.jar) -> target/classes (test-only AARs -> target/test-classes),
#      so javac, kotlinc and surefire see them with no class-path tricks;
#   2. aapt (v1, Debian's) over src/main/res + every AAR's res/: R.java for the app's package and (with
#      scripts/lib-r.pl) for every AAR package that has R symbols, into target/generated-sources/r, and the
#      binary resource package target/app.ap_ that Robolectric loads (see test_config.properties).
set -euo pipefail
base=$1; target=$2; fw=$3
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"

unzip_aars() { # <dir of .aar files> <dir to unpack into>
  local f n
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    rm -rf "${2:?}/$n"; unzip -qo "$f" -d "$2/$n"
  done
}
unzip_aars "$target/aar-files" "$target/aar"
unzip_aars "$target/test-aar-files" "$target/test-aar"

# AAR res/ is written for aapt2; rewrite the few constructs aapt v1 rejects:
#  - <id name="x"/>                          -> <item type="id" name="x"/>  ("Found tag id where item is expected")
#  - <attr format="..." name="android:y"/>   -> <attr name="android:y"/>    ("Attribute android:y has already been defined")
#  - in layouts, ="@id/z" -> ="@+id/z": aapt2 accepts a reference to an id declared further down the file,
#    aapt v1 doesn't ("No resource found that matches the given name"; material >= 1.3 has such layouts)
find "$target/aar" -path '*/res/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id\s+name=}{<item type="id" name=}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
find "$target/aar" -path '*/res/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'

unpack_classes() { # <dir of unpacked AARs> <classes dir>
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
unpack_classes "$target/aar" "$target/classes"
[ -d "$target/test-aar" ] && unpack_classes "$target/test-aar" "$target/test-classes"

# Resource dirs: the app's first (it wins), then the libraries. aapt v1 treats every -S after the
# first as an overlay with "first one wins" precedence; --auto-add-overlay lets overlays add new names.
# Libraries that build on others (material on appcompat, appcompat on core) go first.
order() { # prints AAR dirs, material/appcompat first, then the rest by name
  local d
  local first="com.google.android.material.material androidx.appcompat.appcompat androidx.appcompat.appcompat-resources"
  for d in $first; do [ -d "$target/aar/$d" ] && echo "$target/aar/$d"; done
  for d in "$target"/aar/*; do
    case " $first " in *" ${d##*/} "*) ;; *) echo "$d" ;; esac
  done
}
res_args=(-S "$base/src/main/res")
libs=()
while read -r d; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  # an R class is needed for every library whose code uses R (its R.txt is not empty)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && libs+=("$p=$d/R.txt")
  fi
done < <(order)

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

rm -rf "$gen" "$target/r-txt"; mkdir -p "$gen" "$target/r-txt"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$fw" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" \
  --output-text-symbols "$target/r-txt" \
  -F "$target/app.ap_"
# The libraries' R classes: only their own symbols, with the app's values. (aapt's --extra-packages would
# write the app's whole R once per library: 23 copies, 43 MB of Java, +8 s of javac here.)
perl "$base/scripts/lib-r.pl" "$target/r-txt/R.txt" "$gen" "${libs[@]}"
echo "aapt: $(find "$gen" -name R.java | wc -l) R.java files, $(stat -c %s "$target/app.ap_") bytes in app.ap_"
