#!/bin/sh
# Transfer command of the "cmd" destination: "transfer.sh FILE TARGET" copies FILE to TARGET
# (making its folder), "transfer.sh TARGET" removes TARGET.
if [ $# -eq 2 ]; then
  mkdir -p "$(dirname "$2")" && cp "$1" "$2"
else
  rm -f "$1"
fi
