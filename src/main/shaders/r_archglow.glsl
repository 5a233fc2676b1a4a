// Arch glows: a light strip inside each upper tier's vault.
#include rpre.glsl
#ifdef VS
#include arc.glsl
void main() {
  vec3 n;
  vec3 q = vault(n);
  q.z += 0.3 * (aPos.y - 0.5);
  q -= 0.1 * n;
  vX = vec4(2.0 * aPos.y - 1.0, arcW, 0.0, 0.0);
  gl_Position = arcPlace(q, n);
}
#else
uniform float arcLight;
uniform vec3 arcCol;
void main() {
  float x = 1.0 - vX.x * vX.x;
  FRAG_OUT = glow(arcCol * arcLight * vX.y * x * x);
}
#endif
