// Helix: two strands of 200 glass boxes winding up around (0, flrY, -2).
#include rpre.glsl
#ifdef VS
uniform float uTime;
void main() {
  float k = floor(0.5 * aPos.w), a = 0.28 * k + 3.14159 * mod(aPos.w, 2.0) + 0.3 * uTime;
  vec3 r = vec3(cos(a), 0.0, sin(a)), g = vec3(-r.z, 0.0, r.x), hs = vec3(0.1, 0.05, 0.28);
  vec3 l = aPos.xyz * hs, m = aNrm.xyz / hs;
  gl_Position = place(vec3(0.0, flrY + 0.3 + 0.06 * k + l.y, -2.0) + (2.2 + l.x) * r + l.z * g,
    normalize(m.x * r + vec3(0.0, m.y, 0.0) + m.z * g));
}
#else
uniform float hlxW;
uniform vec3 hlxCol;
void main() { FRAG_OUT = glass(hlxCol, hlxW, normalize(vN)); }
#endif
