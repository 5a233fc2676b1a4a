// Rails: 12 thin glass tubes along the tunnel wall over uZ (start, length).
#include rpre.glsl
#include tun.glsl
#ifdef VS
uniform vec2 uZ;
uniform float tunRails;
void main() {
  float a = 0.5236 * (aPos.z + 0.5), b = 6.28318 * aPos.y;
  vec3 n = vec3(cos(b), sin(b), 0.0);
  // the span ends 4 past the camera; looking along +z it starts 4 before it, mirrored about it
  float z = uZ.x + aPos.x * uZ.y;
  if (tunAhead()) z = 2.0 * tunCamZ() - z;
  vec3 q = vec3(2.05 * cos(a), 2.05 * sin(a), z) + 0.05 * tunRails * n;
  gl_Position = tunPlace(q, n);
}
#endif
