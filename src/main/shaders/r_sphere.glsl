// Spheres: 12 glass sphere impostors on a slowly turning ring.
#include rpre.glsl
#ifdef VS
uniform float uTime;
void main() {
  float i = aPos.z, a = 0.5236 * i + 0.05 * uTime, r = 5.0 + 1.5 * sin(2.1 * i);
  vec3 c = vec3(r * cos(a), 1.8 + 1.2 * sin(1.7 * i), r * sin(a) - 1.0);
  vX = vec4(aPos.xy, 0.0, 0.0);
  gl_Position = place(bill(c, aPos.xy, 0.35 + 0.35 * fract(0.618 * i)), uCamRot[0]);
}
#else
uniform float sphW;
uniform vec3 sphCol;
void main() { FRAG_OUT = glass(sphCol, sphW, ball()); }
#endif
