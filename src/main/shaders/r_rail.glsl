// Rails: 12 thin glass tubes along the tunnel wall over uZ (start, length).
#include rpre.glsl
#ifdef VS
uniform vec2 uZ;
uniform float tunX;
uniform float tunY;
uniform float tunYaw;
uniform float tunRails;
void main() {
  float a = 0.5236 * (aPos.z + 0.5), b = 6.28318 * aPos.y;
  vec3 n = vec3(cos(b), sin(b), 0.0);
  vec3 q = vec3(2.05 * cos(a), 2.05 * sin(a), uZ.x + aPos.x * uZ.y) + 0.05 * tunRails * n;
  gl_Position = place(frame(q, vec3(tunX, tunY, 0.0), tunYaw, uPh[1]), yaw(n, tunYaw));
}
#else
uniform float tunW;
uniform vec3 tunCol;
void main() { FRAG_OUT = glass(tunCol, tunW, normalize(vN)); }
#endif
