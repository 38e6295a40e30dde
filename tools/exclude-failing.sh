#!/usr/bin/env bash
# Adds to excluded-sources.txt every file that fails to compile, until the build compiles.
# Run from the repo root: bash tools/exclude-failing.sh (new lines get the reason "${WHY:-depends}").
cd "$(git rev-parse --show-toplevel)"
list=$PWD/excluded-sources.txt
for i in $(seq 1 30); do
  rm -rf target/classes; mkdir -p target; mvn -B -o compile > target/exclude-failing.log 2>&1
  if grep -q "BUILD SUCCESS" target/exclude-failing.log; then echo "iteration $i: success"; break; fi
  new=$( { grep -oE "^\[ERROR\] file://[^:]+" target/exclude-failing.log | sed 's|.*/target/src-included/||'; grep -oE "^\[ERROR\] /[^:]+\.java" target/exclude-failing.log | sed 's|.*/target/src-included/||'; } | sort -u)
  n=$(echo "$new" | grep -c .)
  echo "iteration $i: $n files with errors"
  if [ "$n" = 0 ]; then grep ERROR target/exclude-failing.log | head; break; fi
  for f in $new; do grep -q "^src/main/java/$f " $list 2>/dev/null || echo "src/main/java/$f ${WHY:-depends}" >> $list; done
done
{ grep '^#' "$list"; grep -v '^#' "$list" | sort -u; } > "$list.tmp" && mv "$list.tmp" "$list"
