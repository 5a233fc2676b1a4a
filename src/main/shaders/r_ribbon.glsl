// Ribbons: six twisted glass bands (aPos = u along, v across, band).
#include rpre.glsl
#ifdef VS
#include rib.glsl
void main() {
  vec3 t, w;
  vec3 c = band(t, w);
  gl_Position = place(c + 0.5 * (aPos.y - 0.5) * w, cross(t, w));
}
#else
uniform float ribW;
uniform vec3 ribCol;
void main() { FRAG_OUT = glass(ribCol, ribW, normalize(vN)); }
#endif
