// Arch vault (VS): tier z spacing uZ.y / 24, half vault of height 6 arcW on side uSide.
uniform float uSide;
uniform vec2 uZ;
uniform float arcW;
uniform float arcYaw;
uniform float arcTrav;
uniform float arcOpen;
// vault point at u = aPos.x in tier aPos.z; its normal goes to n
vec3 vault(out vec3 n) {
  float S = uZ.y / 24.0, H = 6.0 * arcW, th = 1.5708 * (1.0 + 0.25 * arcOpen) * aPos.x;
  n = normalize(vec3(uSide * cos(th) / 4.0, sin(th) / H, 0.0));
  return vec3(4.0 * uSide * cos(th), flrY + H * sin(th), (floor(uZ.x / S) + aPos.z) * S);
}
// arch-local point q, normal n -> clip position
vec4 arcPlace(vec3 q, vec3 n) { return place(frame(q, vec3(0.0), arcYaw, uPh[1] * arcTrav), yaw(n, arcYaw)); }
