// Foliage: seven round leaf clumps (sphere impostors) on top of the trunk.
#include rpre.glsl
#ifdef VS
uniform float uTime;
uniform float treeW;
void main() {
  float i = aPos.z;
  vec3 o = i < 0.5 ? vec3(0.0, 0.5, 0.0) : vec3(0.9 * cos(1.05 * i), 0.8 * fract(0.43 * i) - 0.4, 0.9 * sin(1.05 * i));
  vec3 c = vec3(0.0, flrY + 3.4 * treeW, -3.0) + o * treeW + vec3(0.05 * sin(0.7 * uTime + i), 0.0, 0.0);
  vX = vec4(aPos.xy, 0.0, 0.0);
  gl_Position = place(bill(c, aPos.xy, (i < 0.5 ? 1.0 : 0.75) * treeW), uCamRot[0]);
}
#else
uniform vec3 treeCol;
void main() { FRAG_OUT = opaque(treeCol, ball()); }
#endif
