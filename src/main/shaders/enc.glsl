// Stored scene/bloom values: linear with HDR, else compressed c/(1+c).
vec3 enc(vec3 c) {
  c = clamp(c, 0.0, 1.0e4);
#ifndef HDR
  c /= 1.0 + c;
#endif
  return c;
}
vec3 dec(vec3 c) {
#ifndef HDR
  c = min(c, vec3(0.95));
  c /= 1.0 - c;
#endif
  return c;
}
