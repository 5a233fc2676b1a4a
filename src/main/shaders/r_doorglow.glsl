// Door glows: eight soft sprites filling the door opening.
#include rpre.glsl
#ifdef VS
uniform float doorW;
void main() {
  float i = aPos.z;
  vec3 c = vec3(1.4 * (mod(i, 2.0) - 0.5), flrY + 0.82 * (floor(0.5 * i) + 0.5) * doorW, -9.9);
  vX = vec4(aPos.xy, doorW, 0.0);
  gl_Position = place(bill(c, aPos.xy, 1.1), vec3(0.0, 0.0, 1.0));
}
#else
uniform float doorGlow;
uniform vec3 doorCol;
void main() {
  float m = max(0.0, 1.0 - dot(vX.xy, vX.xy));
  FRAG_OUT = glow(0.3 * doorCol * doorGlow * vX.z * m * m);
}
#endif
