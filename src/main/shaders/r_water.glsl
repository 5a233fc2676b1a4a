// Water: big floor quad at y = flrY around the camera.
#include rpre.glsl
#ifdef VS
void main() {
  vec3 p = vec3(uCamPos.x + 200.0 * aPos.x, flrY, uCamPos.z + 200.0 * aPos.y);
  vX = vec4(p.xz, 0.0, 0.0);
  gl_Position = place(p, vec3(0.0, 1.0, 0.0));
}
#else
uniform float uTime;
uniform float flrW;
uniform vec3 waterCol;
void main() {
  vec3 v = normalize(vV), n = vec3(0.0, 1.0, 0.0);
#ifndef POTATO
  n = normalize(n + vec3(0.03 * sin(1.3 * vX.x + 0.9 * uTime) + 0.02 * sin(1.7 * vX.y - 0.7 * uTime), 0.0, 0.03 * sin(1.1 * vX.y + 0.8 * uTime)));
#endif
  vec3 c = light(waterCol, n, v, 1.0) + sky(reflect(-v, n)) * (0.04 + 0.96 * pow(1.0 - max(dot(n, v), 0.0), 5.0));
  FRAG_OUT = vec4(enc(fog(mix(sky(-v), c, flrW), dist())), 1.0);
}
#endif
