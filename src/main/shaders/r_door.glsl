// Door: 8 columns x 4 slabs at z = -10 (aPos = corner, column; aNrm = normal, row); the
// inner slabs are a thin recessed panel, the rest the frame. Grows in height with doorW.
#include rpre.glsl
#ifdef VS
uniform float doorW;
void main() {
  float col = aPos.w, row = aNrm.w, inner = col > 0.5 && col < 6.5 && row < 2.5 ? 1.0 : 0.0;
  vec3 hs = mix(vec3(0.25, 0.55, 0.3), vec3(0.24, 0.54, 0.05), inner) * vec3(1.0, doorW, 1.0);
  vec3 c = vec3(0.5 * (col - 3.5), flrY + 1.1 * (row + 0.5) * doorW, -10.0 - 0.1 * inner);
  vX = vec4(inner);
  gl_Position = place(c + aPos.xyz * hs, normalize(aNrm.xyz / hs));
}
#else
uniform vec3 doorCol;
void main() { FRAG_OUT = opaque(doorCol * (vX.x > 0.5 ? 1.0 : 0.6), normalize(vN)); }
#endif
