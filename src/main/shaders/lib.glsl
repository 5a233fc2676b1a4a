// Shared fragment code: sky, sun, lighting, fog.
#include enc.glsl
uniform vec3 skyHor;
uniform vec3 skyTop;
uniform float sunElev;
uniform float sunYaw;
uniform vec3 sunCol;
uniform float cloudAmt;
uniform vec3 cloudCol;
uniform float glowAmt;
uniform vec3 glowCol;
vec3 sunDir() {
  float c = cos(sunElev);
  return vec3(c * sin(sunYaw), sin(sunElev), -c * cos(sunYaw));
}
vec3 sky(vec3 d) {
  vec3 L = sunDir();
  float h = max(d.y, 0.0), s = max(dot(d, L), 0.0), e = distance(d, L);
  vec3 c = mix(skyHor, skyTop, sqrt(h)) * (1.0 + 0.5 * min(d.y, 0.0));
  c += glowCol * glowAmt * (0.6 * pow(s, 4.0) + 0.3 * exp(-6.0 * abs(d.y)));
  c = mix(c, cloudCol * (0.6 + 0.4 * s), cloudAmt * 0.4 * exp(-3.0 * h) * (0.7 + 0.3 * sin(9.0 * d.x + 5.0 * d.z)));
  return c + sunCol * (3.0 * (1.0 - smoothstep(0.035, 0.045, e)) * smoothstep(-0.04, 0.0, d.y) + 0.06 * exp(-8.0 * e));
}
// albedo a, normal n, unit vector to the eye v, sun shadow sh
vec3 light(vec3 a, vec3 n, vec3 v, float sh) {
  vec3 L = sunDir();
  vec3 c = a * (0.6 * mix(skyHor, skyTop, 0.5 + 0.5 * n.y) + 0.25 * sh * sunCol * max(dot(n, L), 0.0));
#ifndef POTATO
  c += 0.06 * sh * sunCol * pow(max(dot(reflect(-v, n), L), 0.0), 24.0);
#endif
  return c;
}
float fogf(float d) { return exp(-0.008 * d); }
vec3 fog(vec3 c, float d) { return mix(skyHor, c, fogf(d)); }
