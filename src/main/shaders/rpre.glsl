// Raster prelude. VS: placement and projection (mirrored in the floor when uMirror is 1).
// FS: lighting and the output of each pass kind (opaque, glass tint/sheen, glow).
#ifdef VS
attribute vec4 aPos;
attribute vec4 aNrm;
attribute vec4 aCell;
uniform vec3 uCamPos;
uniform mat3 uCamRot;
uniform vec4 uProj;
uniform float uPh[2];
uniform float flrY;
#else
uniform float uPass;
#include lib.glsl
#endif
uniform mediump float uMirror;
varying vec3 vN;
varying vec3 vV;
varying vec4 vX;
#ifdef VS
vec4 place(vec3 p, vec3 n) {
  if (uMirror > 0.5) { p.y = 2.0 * flrY - p.y; n.y = -n.y; }
  vN = n;
  vV = 0.01 * (uCamPos - p); // scaled: mediump-safe to normalize
  vec3 c = (p - uCamPos) * uCamRot;
  return vec4(c.x * uProj.x, c.y * uProj.y, c.z * uProj.z + uProj.w, c.z);
}
vec3 yaw(vec3 v, float a) {
  float c = cos(a), s = sin(a);
  return vec3(c * v.x + s * v.z, v.y, c * v.z - s * v.x);
}
// family frame (origin o, yaw a, travelled t along z) -> world
vec3 frame(vec3 q, vec3 o, float a, float t) { return o + yaw(q + vec3(0.0, 0.0, t), a); }
// camera-facing sprite corner
vec3 bill(vec3 c, vec2 xy, float s) { return c + (uCamRot[0] * xy.x + uCamRot[1] * xy.y) * s; }
#else
float mir() { return uMirror > 0.5 ? 0.5 : 1.0; }
float dist() { return 100.0 * length(vV); }
vec4 opaque(vec3 a, vec3 n) {
  vec3 v = normalize(vV);
  if (dot(n, v) < 0.0) n = -n;
  float m = mir();
  return vec4(enc(fog(light(a, n, v, 1.0), dist())) * m, m);
}
// uPass 0: multiplied tint; 1: added sheen
vec4 glass(vec3 col, float w, vec3 n) {
  vec3 v = normalize(vV);
  float f = 1.0 - abs(dot(n, v)), k = w * mir() * fogf(dist());
  if (uPass < 0.5) return vec4(mix(vec3(1.0), col, (0.15 + 0.4 * f) * k), 1.0);
  vec3 s = 0.12 * f * f * f * col;
#ifndef POTATO
  s += 0.04 * sunCol * pow(max(dot(reflect(-v, n), sunDir()), 0.0), 32.0);
#endif
  return vec4(enc(s * k), 1.0);
}
vec4 glow(vec3 c) { return vec4(enc(c * mir() * fogf(dist())), 1.0); }
// sphere-impostor normal on a sprite (vN carries the sprite's right axis)
vec3 ball() {
  float r = dot(vX.xy, vX.xy);
  if (r > 1.0) discard;
  vec3 v = normalize(vV), R = normalize(vN);
  return normalize(vX.x * R + vX.y * cross(v, R) + sqrt(1.0 - r) * v);
}
#endif
