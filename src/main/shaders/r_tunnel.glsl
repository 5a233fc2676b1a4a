// Tunnel: glass ring bands every tunSpacing (aPos = u around, v across, ring).
#include rpre.glsl
#include tun.glsl
#ifdef VS
uniform float uCi0;
uniform float tunSpacing;
void main() {
  float a = 6.28318 * aPos.x;
  vec3 n = vec3(cos(a), sin(a), 0.0);
  // the rings end 4 past the camera; looking along +z they start 4 before it, mirrored about it
  float i = aPos.z + uCi0, z = tunCamZ();
  if (tunAhead()) i = floor((z - 4.0) / tunSpacing) + floor((z + 4.0) / tunSpacing) - i;
  vec3 q = 2.2 * n + vec3(0.0, 0.0, (i + 0.25 * (aPos.y - 0.5)) * tunSpacing);
  gl_Position = tunPlace(q, n);
}
#endif
