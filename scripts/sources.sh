#!/usr/bin/env bash
# Source step of the Maven build: src/main/java less the files named in the exclusion list (one path a
# line, relative to the project; blank lines and # comments skipped) -> <out dir>, the compilers' root.
# Files named in the optional include list are built although the exclusion list names them.
#   sources.sh <basedir> <exclusion list> <out dir> [include list]
set -euo pipefail
base=$1; list=$2; out=$3; incl=${4:-/dev/null}
paths() { sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$1"; }
rm -rf "$out"; mkdir -p "$out"
cd "$base"
find src/main/java -type f | sort | grep -vxFf <(paths "$list" | grep -vxFf <(paths "$incl"; echo //)) |
  while read -r f; do
    d=$out/${f#src/main/java/}
    mkdir -p "$(dirname "$d")"; cp -p "$f" "$d"
  done
echo "sources: $(find "$out" -type f | wc -l) files in the build, $(grep -cv '^\s*\(#\|$\)' "$list") left out by the list"
