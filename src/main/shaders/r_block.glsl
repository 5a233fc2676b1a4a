// Blocks: glass boxes of the lattice around y = blkY, wrapped along z around the camera
// (uCamQ, block frame); a box shrinks as its rank nears blkDensity.
#include rpre.glsl
#ifdef VS
uniform vec3 uCamQ;
uniform float blkY;
uniform float blkYaw;
uniform float blkDensity;
void main() {
  float S = 2.6, L = 25.0 * S, f = mod(uCamQ.z + 0.5 * L - aCell.z * S, L);
  vec3 q = vec3((aCell.x + 0.5) * S, 0.8 * S * aCell.y + aCell.w - 0.5, uCamQ.z + 0.5 * L - f);
  float h = S * (0.12 + 0.2 * aNrm.w) * (1.0 - smoothstep(0.7 * blkDensity, blkDensity, aPos.w))
    * smoothstep(0.0, 0.1, f / L) * (1.0 - smoothstep(0.9, 1.0, f / L)) * smoothstep(1.0, 3.0, length(q.xy - uCamQ.xy));
  vec3 hs = max(h * vec3(1.0, 0.6 + aCell.w, 1.0 + aNrm.w), 1e-4);
  gl_Position = place(frame(q + aPos.xyz * hs, vec3(0.0, blkY, 0.0), blkYaw, uPh[1]), yaw(normalize(aNrm.xyz / hs), blkYaw));
}
#else
uniform float blkW;
uniform vec3 blkCol;
void main() { FRAG_OUT = glass(blkCol, blkW, normalize(vN)); }
#endif
