// Tunnel family: frame at (tunX, tunY) turned by tunYaw (VS), glass shading (FS).
#ifdef VS
uniform float tunX;
uniform float tunY;
uniform float tunYaw;
// tunnel-local point q, normal n -> clip position
vec4 tunPlace(vec3 q, vec3 n) { return place(frame(q, vec3(tunX, tunY, 0.0), tunYaw, uPh[1]), yaw(n, tunYaw)); }
// The camera's tunnel-local z. The ranges that uCi0 and uZ give run from it toward local -z, the
// way it travels; tunAhead() is true when it looks along local +z instead.
float tunCamZ() { return yaw(uCamPos - vec3(tunX, tunY, 0.0), -tunYaw).z - uPh[1]; }
bool tunAhead() { return yaw(uCamRot[2], -tunYaw).z > 0.0; }
#else
uniform float tunW;
uniform vec3 tunCol;
void main() { FRAG_OUT = glass(tunCol, tunW, normalize(vN)); }
#endif
