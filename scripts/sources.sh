#!/usr/bin/env bash
# Source step of the Maven build: a source folder (src/main/java or src/test/java) less the files named in
# the exclusion list (one path a line, relative to the project; blank lines and # comments skipped) ->
# <out dir>, the compilers' root. Files named in the include list are built although the list names them.
#   sources.sh <basedir> <exclusion list> <out dir> <include list> <source folder>
set -euo pipefail
base=$1; list=$2; out=$3; incl=$4; src=$5
paths() { sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$1"; }
rm -rf "$out"; mkdir -p "$out"
cd "$base"
[ -d "$src" ] || exit 0
find "$src" -type f | sort | { grep -vxFf <(paths "$list" | grep -vxFf <(paths "$incl"; echo //)) || true; } |
  while read -r f; do
    d=$out/${f#"$src"/}
    mkdir -p "$(dirname "$d")"; cp -p "$f" "$d"
  done
echo "sources: $(find "$out" -type f | wc -l) files of $src in the build"
