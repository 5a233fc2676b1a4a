// Arches: half vaults on side uSide, one per tier along z (aPos = u along the arc, v, tier,
// part: 0 vault sheet, 1..3 inner ribs, 4 base band over the whole uZ range).
#include rpre.glsl
#ifdef VS
uniform float uSide;
uniform vec2 uZ;
uniform float arcW;
uniform float arcYaw;
uniform float arcTrav;
uniform float arcOpen;
void main() {
  float S = uZ.y / 24.0, s = aPos.w, H = 6.0 * arcW, th = 1.5708 * (1.0 + 0.25 * arcOpen) * aPos.x;
  vec3 n = normalize(vec3(uSide * cos(th) / 4.0, sin(th) / H, 0.0));
  vec3 q = vec3(4.0 * uSide * cos(th), flrY + H * sin(th), (floor(uZ.x / S) + aPos.z) * S);
  if (s < 0.5) q.z += aPos.y - 0.5;
  else if (s < 3.5) q += vec3(0.0, 0.0, 0.25 * s - 0.5 + 0.08 * (aPos.y - 0.5)) - 0.08 * n;
  else {
    q = vec3(uSide * (4.0 + 0.8 * (aPos.y - 0.5)), flrY + 0.02, uZ.x + aPos.x * uZ.y);
    n = vec3(0.0, 1.0, 0.0);
  }
  vX = vec4(s);
  gl_Position = place(frame(q, vec3(0.0), arcYaw, uPh[1] * arcTrav), yaw(n, arcYaw));
}
#else
uniform vec3 arcCol;
void main() { FRAG_OUT = opaque(arcCol * (vX.x < 0.5 ? 1.0 : vX.x < 3.5 ? 1.3 : 0.6), normalize(vN)); }
#endif
