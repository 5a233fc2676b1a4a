// Ribbon glows: a camera-facing strip on each edge and the middle of every band.
#include rpre.glsl
#ifdef VS
#include rib.glsl
void main() {
  vec3 t, w;
  vec3 c = band(t, w) + 0.25 * aPos.w * w;
  vec3 s = normalize(cross(t, uCamPos - c));
  vX = vec4(2.0 * aPos.y - 1.0, aPos.w, 0.0, 0.0);
  gl_Position = place(c + 0.12 * (aPos.y - 0.5) * s, cross(s, t));
}
#else
uniform float ribW;
uniform float ribGlow;
uniform vec3 ribCol;
void main() {
  float x = 1.0 - vX.x * vX.x;
  FRAG_OUT = glow(ribCol * ribGlow * ribW * x * x * (abs(vX.y) > 0.5 ? 1.0 : 0.4));
}
#endif
