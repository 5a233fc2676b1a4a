// Arches: half vaults on side uSide, one per tier along z (aPos = u along the arc, v, tier,
// part: 0 vault sheet, 1..3 inner ribs, 4 base band over the whole uZ range).
#include rpre.glsl
#ifdef VS
#include arc.glsl
void main() {
  float s = aPos.w;
  vec3 n;
  vec3 q = vault(n);
  if (s < 0.5) q.z += aPos.y - 0.5;
  else if (s < 3.5) q += vec3(0.0, 0.0, 0.25 * s - 0.5 + 0.08 * (aPos.y - 0.5)) - 0.08 * n;
  else {
    q = vec3(uSide * (4.0 + 0.8 * (aPos.y - 0.5)), flrY + 0.02, uZ.x + aPos.x * uZ.y);
    n = vec3(0.0, 1.0, 0.0);
  }
  vX = vec4(s);
  gl_Position = arcPlace(q, n);
}
#else
uniform vec3 arcCol;
void main() { FRAG_OUT = opaque(arcCol * (vX.x < 0.5 ? 1.0 : vX.x < 3.5 ? 1.3 : 0.6), normalize(vN)); }
#endif
