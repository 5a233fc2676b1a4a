// Bloom downsample: 5-tap blur of the source level.
#include enc.glsl
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uTexel;
vec3 T(vec2 o) { return dec(texture2D(uTex, vUv + o * uTexel).rgb); }
void main() {
  vec3 c = 0.5 * T(vec2(0.0)) + 0.125 * (T(vec2(-1.0, -1.0)) + T(vec2(1.0, -1.0)) + T(vec2(-1.0, 1.0)) + T(vec2(1.0, 1.0)));
  FRAG_OUT = vec4(enc(c), 1.0);
}
