// Terrain: gentle heightfield sheet, flat and low near the centre, scrolled by travel.
#include rpre.glsl
#ifdef VS
uniform float uSpan;
uniform float terW;
float H(vec2 q) {
  float m = smoothstep(4.0, 20.0, length(q));
  q.y -= uPh[1];
  return flrY - 0.6 + terW * m * (1.6 * sin(0.13 * q.x) * sin(0.11 * q.y + 1.3) + 0.5 * sin(0.31 * q.x + 0.27 * q.y) + 0.7);
}
void main() {
  vec2 q = (2.0 * aPos.xy - 1.0) * uSpan, e = vec2(0.5, 0.0);
  vec3 n = normalize(vec3(H(q - e) - H(q + e), 1.0, H(q - e.yx) - H(q + e.yx)));
  gl_Position = place(vec3(q.x, H(q), q.y), n);
}
#else
uniform vec3 terCol;
void main() { FRAG_OUT = opaque(terCol, normalize(vN)); }
#endif
