// Bloom upsample: 4-tap blur, added (ONE,ONE) into the next larger level.
#include enc.glsl
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uTexel;
vec3 T(vec2 o) { return dec(texture2D(uTex, vUv + o * uTexel).rgb); }
void main() {
  vec3 c = enc(0.125 * (T(vec2(-0.5, -0.5)) + T(vec2(0.5, -0.5)) + T(vec2(-0.5, 0.5)) + T(vec2(0.5, 0.5))));
#ifndef HDR
  // compressed levels can't simply be summed: assuming the level below holds about as much,
  // enc(x) + c*(1-c)/(1+c) = enc(2x) keeps the sum in range
  c *= (1.0 - c) / (1.0 + c);
#endif
  FRAG_OUT = vec4(c, 1.0);
}
