// Tunnel: glass ring bands every tunSpacing (aPos = u around, v across, ring).
#include rpre.glsl
#ifdef VS
uniform float uCi0;
uniform float tunX;
uniform float tunY;
uniform float tunYaw;
uniform float tunSpacing;
void main() {
  float a = 6.28318 * aPos.x;
  vec3 n = vec3(cos(a), sin(a), 0.0);
  vec3 q = 2.2 * n + vec3(0.0, 0.0, (aPos.z + uCi0 + 0.25 * (aPos.y - 0.5)) * tunSpacing);
  gl_Position = place(frame(q, vec3(tunX, tunY, 0.0), tunYaw, uPh[1]), yaw(n, tunYaw));
}
#else
uniform float tunW;
uniform vec3 tunCol;
void main() { FRAG_OUT = glass(tunCol, tunW, normalize(vN)); }
#endif
