// Shard glows: one soft sprite around each shard.
#include rpre.glsl
#ifdef VS
uniform float uTime;
void main() {
  float i = aPos.z, a = 2.39996 * i, r = 3.5 + 7.0 * fract(0.37 * i), s = 0.25 + 0.35 * fract(0.53 * i);
  vec3 c = vec3(r * cos(a), 0.6 + 4.0 * fract(0.71 * i) + 0.2 * sin(0.5 * uTime + i), r * sin(a) - 2.0);
  vX = vec4(aPos.xy, 0.0, 0.0);
  gl_Position = place(bill(c, aPos.xy, 4.0 * s), -uCamRot[2]);
}
#else
uniform float shdW;
uniform float shdGlow;
uniform vec3 shdCol;
void main() {
  float m = max(0.0, 1.0 - dot(vX.xy, vX.xy));
  FRAG_OUT = glow(0.3 * shdCol * shdGlow * shdW * m * m * m);
}
#endif
