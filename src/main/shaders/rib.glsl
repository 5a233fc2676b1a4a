// Ribbon band (VS): path P(u, b) of band b and the twisted frame at aPos.
uniform float uTime;
vec3 P(float u, float b) {
  float x = 60.0 * (u - 0.5);
  return vec3(x, 1.2 + 0.45 * b + 0.7 * sin(0.21 * x + 1.7 * b + 0.3 * uTime), -4.0 - 1.6 * b + 1.5 * sin(0.13 * x + b + 0.2 * uTime));
}
// centre on the path at u = aPos.x of band aPos.z; tangent to t, across the band to w
vec3 band(out vec3 t, out vec3 w) {
  vec3 c = P(aPos.x, aPos.z);
  t = normalize(P(aPos.x + 0.002, aPos.z) - c);
  vec3 w0 = normalize(vec3(0.0, 1.0, 0.0) - t * t.y);
  float a = 9.0 * aPos.x + 0.8 * aPos.z + 0.25 * uTime;
  w = cos(a) * w0 + sin(a) * cross(t, w0);
  return c;
}
