// Tunnel: glass ring bands every tunSpacing (aPos = u around, v across, ring).
#include rpre.glsl
#include tun.glsl
#ifdef VS
uniform float uCi0;
uniform float tunSpacing;
void main() {
  float a = 6.28318 * aPos.x;
  vec3 n = vec3(cos(a), sin(a), 0.0);
  vec3 q = 2.2 * n + vec3(0.0, 0.0, (aPos.z + uCi0 + 0.25 * (aPos.y - 0.5)) * tunSpacing);
  gl_Position = tunPlace(q, n);
}
#endif
