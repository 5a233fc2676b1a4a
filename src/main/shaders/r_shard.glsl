// Shards: 24 tumbling stretched octahedra of glass (aPos = corner, index; aNrm = face signs).
#include rpre.glsl
#ifdef VS
uniform float uTime;
void main() {
  float i = aPos.w, a = 2.39996 * i, r = 3.5 + 7.0 * fract(0.37 * i), s = 0.25 + 0.35 * fract(0.53 * i), w = 0.3 * uTime + i;
  vec3 c = vec3(r * cos(a), 0.6 + 4.0 * fract(0.71 * i) + 0.2 * sin(0.5 * uTime + i), r * sin(a) - 2.0), sc = vec3(s, 2.2 * s, s);
  gl_Position = place(c + yaw(aPos.xyz * sc, w), yaw(normalize(aNrm.xyz / sc), w));
}
#else
uniform float shdW;
uniform vec3 shdCol;
void main() { FRAG_OUT = glass(shdCol, shdW, normalize(vN)); }
#endif
