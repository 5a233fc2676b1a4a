/*
 * Computes the camera for one frame from scene parameters: it orbits a target point at a set
 * distance using yaw and pitch, adds slow sine drift, and keeps the camera above the floor. It
 * then builds the forward, right and up axes with roll applied and copies them into the rows of
 * `rot`. Last, it projects the sun direction onto the screen and sets `sunU`, `sunV` and `sunVis`.
 * `update` must run before any of these fields are read, because the fields are only results of
 * the most recent call.
 */
package org.norlalio.frutixr;

final class Cam {
	float[] f, r, u; // forward, right, up in world space; right/up already roll-applied
	final float[] pos = new float[3];
	final float[] rot = new float[9]; // rows: right, up, forward
	float sunU = 0.5f, sunV = 0.5f; // sun direction projected on screen (0..1)
	float sunVis = 0; // 0..1 sun visibility on screen

	/** Camera evaluated from the scene state plus this playback position. */
	void update(Schema schema, float[] scene, float[] effectState,
				float playbackTime, float aspect, float viewYaw, float drift) {
		// Camera orbits the target and drifts slowly around it.
		float slowDrift = scene[schema.off("camDrift")] * drift;
		// The yaw adds the base yaw, an effect-state phase, `viewYaw` and two slow sine terms. The
		// sine terms scale with camDrift times `drift`, so a `drift` of 0 removes every wobble
		// term here and below.
		double orbitYaw = scene[schema.off("camYaw")] + effectState[schema.idx.get("camOrbit").phase] + viewYaw
				+ 0.12 * slowDrift * Math.sin(0.031 * playbackTime)
				+ 0.05 * slowDrift * Math.sin(0.071 * playbackTime + 2);
		double orbitPitch = scene[schema.off("camPitch")]
				+ 0.04 * slowDrift * Math.sin(0.023 * playbackTime + 1.3);
		float[] target = { (float) (scene[schema.off("camTX")]
				+ 0.3 * slowDrift * Math.sin(0.017 * playbackTime)),
				(float) (scene[schema.off("camTY")] + 0.15 * slowDrift * Math.sin(0.029 * playbackTime + 2)),
				scene[schema.off("camTZ")] };
		float distance = scene[schema.off("camDist")];
		// `horizon` is the radius of the orbit in the horizontal plane. For example, pitch 0, yaw
		// 0 and distance 10 put the camera at target + (0, 0, 10), looking toward -z.
		double horizon = distance * Math.cos(orbitPitch);
		pos[0] = (float) (target[0] + horizon * Math.sin(orbitYaw));
		pos[1] = (float) (target[1] + distance * Math.sin(orbitPitch));
		pos[2] = (float) (target[2] + horizon * Math.cos(orbitYaw));
		// Keep the camera above the floor when the floor weight is high.
		float floorW = scene[schema.off("flrW")];
		// The height floor drops as the weight falls. A weight of 1 gives flrY + 0.25, and a
		// weight of 0.75 gives flrY - 10 + 0.25.
		if (floorW > 0.5f) {
			pos[1] = Math.max(pos[1], scene[schema.off("flrY")] - (1f - floorW) * 40f + 0.25f);
		}
		f = norm(sub(target, pos));
		// If the camera looks straight up or down, this cross product is near zero and `norm`
		// returns its (0, 0, -1) fallback.
		float[] worldRight = norm(cross(f, new float[]{0, 1, 0}));
		// `worldUp` needs no normalising, because it is the cross product of two perpendicular
		// unit vectors.
		float[] worldUp = cross(worldRight, f);
		double camRoll = scene[schema.off("camRoll")] + 0.015 * slowDrift * Math.sin(0.043 * playbackTime);
		float c = (float) Math.cos(camRoll), sRoll = (float) Math.sin(camRoll);
		// Rotates the right and up axes by the roll angle within their own plane, so `f` is left
		// unchanged.
		r = add(mul(worldRight, c), mul(worldUp, sRoll));
		u = add(mul(worldRight, -sRoll), mul(worldUp, c));
		System.arraycopy(r, 0, rot, 0, 3);
		System.arraycopy(u, 0, rot, 3, 3);
		System.arraycopy(f, 0, rot, 6, 3);

		// Sun screen projection (gnomonic)
		float elevation = scene[schema.off("sunElev")],
				azimuth = scene[schema.off("sunYaw")];
		float cosElev = (float) Math.cos(elevation);
		// An azimuth of 0 points the sun toward -z, and rising elevation tilts it toward +y.
		float[] sunDir = { cosElev * (float) Math.sin(azimuth),
				(float) Math.sin(elevation), -cosElev * (float) Math.cos(azimuth) };
		float inAxis = dot(sunDir, f);
		// When the sun is behind the camera or nearly side-on, it is centred and hidden. This also
		// avoids dividing by a tiny `inAxis` below.
		if (inAxis <= 0.02f) {
			sunU = .5f;
			sunV = .5f;
			sunVis = 0;
		} else {
			// `halfAperture` is capped at 1. For example, an aspect of 0.5 gives 0.6.
			float zoom = scene[schema.off("camZoom")], halfAperture = Math.min(1f, 1.2f * aspect);
			// This is the gnomonic step: dividing by the forward component maps the direction onto
			// the image plane.
			float right = dot(sunDir, r) / inAxis * zoom;
			float up = dot(sunDir, u) / inAxis * zoom;
			// With aspect 2, `halfAperture` 1 and `right` 0.5, `sunU` = 0.5 + 0.5 × 1 / 2 = 0.75.
			sunU = .5f + right * halfAperture / aspect;
			sunV = .5f + up * halfAperture;
			float off = Math.max(Math.abs(sunU - .5f), Math.abs(sunV - .5f));
			// Visibility fades in until `inAxis` reaches 0.25, then fades out with the distance
			// from the centre. An `off` of 0.6 or less keeps it at 1, 0.85 gives 0.5, and 1.1 or
			// more gives 0.
			sunVis = Math.min(1f, inAxis * 4f) * Math.max(0f, Math.min(1f, (1.1f - off) / .5f));
		}
	}

	static float[] sub(float[] a, float[] b) {
		return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	static float[] add(float[] a, float[] b) {
		return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	static float[] mul(float[] a, float s) {
		return new float[]{a[0] * s, a[1] * s, a[2] * s};
	}

	static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static float[] cross(float[] a, float[] b) {
		return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	static float[] norm(float[] v) {
		float m = (float) Math.sqrt(dot(v, v));
		// A zero-length input returns (0, 0, -1) instead of dividing by zero.
		return m > 1e-9f ? mul(v, 1f / m) : new float[]{0, 0, -1};
	}
}
