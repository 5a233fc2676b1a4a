// Tree trunk: tapered bent cylinder at (0, flrY, -3), grown by treeW.
#include rpre.glsl
#ifdef VS
uniform float treeW;
void main() {
  float a = 6.28318 * aPos.x, h = aPos.y;
  vec3 n = vec3(cos(a), 0.0, sin(a));
  gl_Position = place(vec3(0.15 * h * h * treeW, flrY + 3.4 * treeW * h, -3.0) + 0.3 * (1.0 - 0.5 * h) * treeW * n, n);
}
#else
uniform vec3 treeCol;
void main() { FRAG_OUT = opaque(mix(treeCol, vec3(0.25, 0.15, 0.08), 0.6), normalize(vN)); }
#endif
