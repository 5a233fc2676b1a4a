package org.norlalio.frutixr;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Renders scenes ROW-INCREMENTALLY across frames: one ray-trace quad scissored
 * to a handful of rows per frame, then a blend quad cross-fading the last two
 * completed scenes. The keyframe build is spread over several frames so its
 * cost stays bounded.
 */
final class SceneRenderer extends GLBase {

    /** Render targets: two cross-fade slots + one building slot. */
    private final Post[] slots = {new Post(), new Post(), new Post()};
    /**
     * -1 marks an empty slot; once both are set, k1 is the newest completed scene and k0 the one
     * it fades in from.
     */
    private int k0 = -1, k1 = -1;     // completed slot indices: k0 = older
    /**
     * building is always the one slot that is neither k0 nor k1; rowDone counts its rows already
     * traced, and 0 means the next keyframe has not been set up yet.
     */
    private int building = 0, rowDone = 0;

    private Prog scene, down, up, comp;
    private boolean ready, targetsOk;
    private int frameNo = 0;
    private int warm = 0;             // frames to wait after (re)creation

    private float rowsPerFrame = 8f;  // adaptive render speed
    private float simTime = 0;        // accumulated animation time
    private float avgPeriod = 1f / 30f; // EMA of the real frame period (s)
    private boolean firstKey = true;

    private long lastStart = 0;

    SceneRenderer(AssetManager a, Schema s, Evolver ev,
                  boolean es3, Config c) {
        super(a, s, ev, es3, c);
    }

    @Override void surfaceCreated() {
        // The context's objects are gone: forget everything about them so the
        // per-frame guards cannot use stale ids, and skip a few frames.
        targetsOk = false;
        ready = false;
        // Counts up again from zero so the first two frames after creation only clear.
        warm = 0;
        // The old context is gone, so ids are only forgotten here, not deleted.
        for (Post p : slots) forgetPost(p);
        scene = down = up = comp = null;
        initGL();
        buildPrograms();
    }

    @Override void surfaceChanged(int w, int h) {
        surfW = w;
        surfH = h;
        allocTargets();
    }

    @Override void configChanged(Config old, Config next) {
        // shaders are tier-specific; targets depend on surface size + detail
        if (!next.tier.equals(old.tier)) buildPrograms();
        // Targets are reallocated for a tier or detail change; reallocating also discards the
        // completed scenes.
        if (!next.tier.equals(old.tier) || next.detail != old.detail) allocTargets();
    }

    @Override void release() {
        for (Post p : slots) freePost(p);
        for (Prog p : new Prog[]{scene, down, up, comp}) deleteProg(p);
        scene = down = up = comp = null;
        releaseBase();
    }

    private void allocTargets() {
        targetsOk = false;
        if (surfW <= 0 || surfH <= 0) return;
        // Targets scale with detail but never drop below 64x36; e.g. 1080x2400 at detail 0.5 gives
        // 540x1200.
        int tw = Math.max(64, Math.round(surfW * cfg.detail));
        int th = Math.max(36, Math.round(surfH * cfg.detail));
        // Stops at the first failure with targetsOk still false, so drawFrame keeps clearing
        // instead of drawing.
        for (Post p : slots) if (!allocPost(p, tw, th)) {
            Log.e("FrutiXr", "could not allocate render targets");
            return;
        }
        targetsOk = true;
        // Fresh targets hold no completed scene, so the rotation starts over.
        resetKeys();
    }

    private void resetKeys() {
        k0 = k1 = -1;
        building = 0;
        rowDone = 0;
    }

    private void buildPrograms() {
        for (Prog p : new Prog[]{scene, down, up, comp}) deleteProg(p);
        scene = down = up = comp = null;
        ready = false;
        // Any tier other than potato or full uses the lite shaders.
        String tier = (cfg.tier.equals("potato") || cfg.tier.equals("full"))
                ? cfg.tier : "lite";
        // es3 is tried first, with es2 as the fallback variant.
        String[] variants = useEs3 ? new String[]{"es3", "es2"} : new String[]{"es2"};
        for (String v : variants) {
            try {
                String suffix = v + "_" + (hdr ? "hdr" : "ldr");
                String vert = asset("shaders/vert_" + v + ".glsl");
                Prog np = link(vert, asset("shaders/scene_" + suffix + "_" + tier + ".glsl"),
                        layout("scene_" + suffix + "_" + tier));
                Prog dp = link(vert, asset("shaders/down_" + suffix + ".glsl"), null);
                Prog up_ = link(vert, asset("shaders/up_" + suffix + ".glsl"), null);
                Prog cp = link(vert, asset("shaders/comp_" + suffix + "_"
                        + (tier.equals("full") ? "full" : "lite") + ".glsl"),
                        layout("comp_" + suffix + "_" + (tier.equals("full") ? "full" : "lite")));
                if (np == null || dp == null || up_ == null || cp == null) {
                    // A partly linked variant is deleted before the next one is tried, so no
                    // program leaks.
                    for (Prog p : new Prog[]{np, dp, up_, cp}) deleteProg(p);
                    continue;
                }
                scene = np;
                down = dp;
                up = up_;
                comp = cp;
                ready = true;
                resetKeys();
                return;
            } catch (IOException e) {
                Log.e("FrutiXr", "asset load failed", e);
            }
        }
        Log.e("FrutiXr", "no shader variant compiled; the wallpaper will stay blank");
    }

    @Override void drawFrame() {
        long now = SystemClock.elapsedRealtimeNanos();
        if (lastStart != 0)
            avgPeriod += (Math.min((now - lastStart) / 1e9f, 0.5f) - avgPeriod) * 0.1f;
        lastStart = now;

        // Until shaders and targets exist, and for two frames after creation, only clear the
        // screen.
        if (!ready || !targetsOk || warm < 2) {
            warm++;
            clearScreen();
            pace(now);
            return;
        }

        // ---- build (a few rows per frame) ----
        Post b = slots[building];
        int h = b.scene.h;
        // The keyframe's animation state is snapshotted before its first row, so every row of the
        // build uses the same state.
        if (rowDone == 0) beginKeyframe(h);
        // At least one row, and never past the top; e.g. h 300, rowDone 296, rowsPerFrame 8 traces
        // 4.
        int rows = Math.max(1, Math.min(h - rowDone, Math.round(rowsPerFrame)));
        traceRows(b, rowDone, rows);
        rowDone += rows;
        boolean complete = rowDone >= h;
        // The pyramid passes run once, only after the whole scene is traced.
        if (complete) pyramid(b, down, up);

        // ---- composite the two newest completed scenes ----
        if (k0 < 0) clearScreen();            // nothing ready (only after reset)
        else if (k1 < 0) composite(comp, slots[k0], slots[k0], 0);
        else composite(comp, slots[k0], slots[k1],
                Math.min((float) rowDone / h, 1f));

        // Rotation comes after compositing. The completing frame shows k1 at full weight, and the
        // next frame starts from that same scene as k0 at a weight near 0, so the cross-fade has
        // no jump.
        if (complete) {
            // rotate: building becomes newest-complete, oldest recycled
            if (k0 < 0) k0 = building;
            else if (k1 < 0) k1 = building;
            else { k0 = k1; k1 = building; }
            // With three slots and at most two completed, one slot is always free.
            for (int i = 0; i < slots.length; i++) if (i != k0 && i != k1) { building = i; break; }
            rowDone = 0;
        }

        // ---- adapt speed to the measured frame time vs the frame budget ----
        long frameNs = pace(now);
        // The budget is 75% of the target frame period, with fps floored at 5; e.g. fps 30 gives
        // 25 ms.
        float budget = (1e9f / Math.max(5, cfg.fps)) * 0.75f;
        // Per-frame change is capped to x0.5..x1.25, and frames under 1 ms count as 1 ms; e.g. 20
        // ms against 25 ms gives 1.25, so 8 rows become 10.
        float factor = Math.max(0.5f, Math.min(1.25f, budget / Math.max(frameNs, 1000000L)));
        rowsPerFrame = Math.max(1f, Math.min(4096f, rowsPerFrame * factor));
    }

    @Override String statusExtra() {
        return ", rows/frame " + rowsPerFrame;
    }

    /** Per-keyframe setup: advance animation state, choose time step, snapshot. */
    private void beginKeyframe(int h) {
        float floorDt = 1f / Math.max(5, cfg.fps);
        // expected real time the build of this keyframe will take
        float buildTime = h / Math.max(rowsPerFrame, 1f) * Math.max(avgPeriod, floorDt);
        // The first keyframe does not advance the animation, and no step exceeds 2.5 s.
        float dt = firstKey ? 0f : Math.min(buildTime, 2.5f);
        firstKey = false;
        ev.update(dt);
        simTime += dt * ev.ch.animSpeed;
        snapshot(slots[building], simTime);
    }

    /** Ray-trace scissored rows [y0, y0+rows) into the post's scene target. */
    private void traceRows(Post p, int y0, int rows) {
        Target t = p.scene;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fb);
        GLES20.glViewport(0, 0, t.w, t.h);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Limits the full-screen draw to rows y0..y0+rows in target pixels, counted from the
        // bottom.
        GLES20.glScissor(0, y0, t.w, rows);
        GLES20.glUseProgram(scene.id);
        bindQuad();
        GLES20.glUniform2f(scene.u("uRes"), t.w, t.h);
        GLES20.glUniform1f(scene.u("uTime"), p.time);
        // frameNo advances on every traced batch, not once per keyframe.
        GLES20.glUniform1i(scene.u("uFrame"), ++frameNo);
        GLES20.glUniform1f(scene.u("uPhase"), -1f);
        GLES20.glUniform3fv(scene.u("uCamPos"), 1, p.camPos, 0);
        GLES20.glUniformMatrix3fv(scene.u("uCamRot"), 1, false, p.camRot, 0);
        params(scene, p.g, p.ph);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        // Turned off again so the pyramid and composite passes are not clipped to these rows.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
