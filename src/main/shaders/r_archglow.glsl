// Arch glows: a light strip inside each upper tier's vault.
#include rpre.glsl
#ifdef VS
uniform float uSide;
uniform vec2 uZ;
uniform float arcW;
uniform float arcYaw;
uniform float arcTrav;
uniform float arcOpen;
void main() {
  float S = uZ.y / 24.0, H = 6.0 * arcW, th = 1.5708 * (1.0 + 0.25 * arcOpen) * aPos.x;
  vec3 n = normalize(vec3(uSide * cos(th) / 4.0, sin(th) / H, 0.0));
  vec3 q = vec3(4.0 * uSide * cos(th), flrY + H * sin(th), (floor(uZ.x / S) + aPos.z) * S + 0.3 * (aPos.y - 0.5)) - 0.1 * n;
  vX = vec4(2.0 * aPos.y - 1.0, arcW, 0.0, 0.0);
  gl_Position = place(frame(q, vec3(0.0), arcYaw, uPh[1] * arcTrav), yaw(n, arcYaw));
}
#else
uniform float arcLight;
uniform vec3 arcCol;
void main() {
  float x = 1.0 - vX.x * vX.x;
  FRAG_OUT = glow(arcCol * arcLight * vX.y * x * x);
}
#endif
