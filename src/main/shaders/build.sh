#!/bin/bash
# Writes every shader variant into <outdir>/shaders/: bash build.sh <srcdir> <outdir>
# A variant = ['#version 300 es'] + one '#define' per option + stage prelude + the source with
# its '#include file' lines inlined. <name>.layout lists the schema params the program declares
# (uniform float|vec3 names not starting with u).
set -e
src=${1:?srcdir}; out=${2:?outdir}/shaders
mkdir -p "$out"
inc() {
  [ -f "$1" ] || { echo "build.sh: missing $1" >&2; exit 1; }
  local l
  while IFS= read -r l || [ -n "$l" ]; do
    case $l in '#include '*) inc "$src/${l#\#include }" ;; *) printf '%s\n' "$l" ;; esac
  done < "$1"
}
# emit <file> <es2|es3> <vert|frag> <source> <define...>
emit() {
  local f=$1 v=$2 st=$3 s=$4; shift 4
  {
    [ $v = es3 ] && echo '#version 300 es'
    for d; do echo "#define $d"; done
    case $v$st in
      es3vert) printf '#define attribute in\n#define varying out\n' ;;
      es3frag) printf 'precision mediump float;\n#define varying in\n#define texture2D texture\nout vec4 FRAG_OUT;\n' ;;
      es2frag) printf 'precision mediump float;\n#define FRAG_OUT gl_FragColor\n' ;;
    esac
    inc "$src/$s"
  } > "$out/$f"
}
layout() {
  sed -nE 's/^[[:space:]]*uniform[[:space:]]+(float|vec3)[[:space:]]+([a-tv-zA-Z][A-Za-z0-9_]*)[[:space:]]*;.*/\2/p' \
    "$out/$2" | sort -u | xargs > "$out/$1.layout"
}
for v in es2 es3; do
  emit vert_$v.glsl $v vert vert.glsl
  for m in hdr ldr; do
    M=LDR; [ $m = hdr ] && M=HDR
    emit down_${v}_$m.glsl $v frag down.glsl $M
    emit up_${v}_$m.glsl $v frag up.glsl $M
    for t in potato lite full; do
      emit scene_${v}_${m}_$t.glsl $v frag scene.glsl $M ${t^^}
      layout scene_${v}_${m}_$t scene_${v}_${m}_$t.glsl
    done
    for t in lite full; do
      emit comp_${v}_${m}_$t.glsl $v frag comp.glsl $M ${t^^}
      layout comp_${v}_${m}_$t comp_${v}_${m}_$t.glsl
    done
  done
done
for m in hdr lin; do
  M=LDR; [ $m = hdr ] && M=HDR
  emit down_es2_${m}_r.glsl es2 frag down.glsl $M RASTER
  emit up_es2_${m}_r.glsl es2 frag up.glsl $M RASTER
  emit comp_es2_${m}_r.glsl es2 frag comp.glsl $M RASTER LITE
  layout comp_es2_${m}_r comp_es2_${m}_r.glsl
  for n in sky water terrain ribbon ribglow sphere shard shardglow tunnel rail arch archglow \
           block helix trunk foliage door doorglow; do
    for t in potato lite; do
      b=r_${n}_${m}_$t
      emit $b.vert es2 vert r_$n.glsl $M ${t^^} VS
      emit $b.frag es2 frag r_$n.glsl $M ${t^^} FS
      layout $b $b.frag
    done
  done
done
