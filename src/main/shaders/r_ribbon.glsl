// Ribbons: six twisted glass bands (aPos = u along, v across, band).
#include rpre.glsl
#ifdef VS
uniform float uTime;
vec3 P(float u, float b) {
  float x = 60.0 * (u - 0.5);
  return vec3(x, 1.2 + 0.45 * b + 0.7 * sin(0.21 * x + 1.7 * b + 0.3 * uTime), -4.0 - 1.6 * b + 1.5 * sin(0.13 * x + b + 0.2 * uTime));
}
void main() {
  vec3 c = P(aPos.x, aPos.z), t = normalize(P(aPos.x + 0.002, aPos.z) - c), w0 = normalize(vec3(0.0, 1.0, 0.0) - t * t.y);
  float a = 9.0 * aPos.x + 0.8 * aPos.z + 0.25 * uTime;
  vec3 w = cos(a) * w0 + sin(a) * cross(t, w0);
  gl_Position = place(c + 0.5 * (aPos.y - 0.5) * w, cross(t, w));
}
#else
uniform float ribW;
uniform vec3 ribCol;
void main() { FRAG_OUT = glass(ribCol, ribW, normalize(vN)); }
#endif
