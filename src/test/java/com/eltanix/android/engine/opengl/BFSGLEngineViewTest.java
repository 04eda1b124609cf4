/*
 * Tests the GL engine view in two ways. The touch test launches the game, takes the view from the
 * content layout and feeds it MotionEvents. It then checks the lines logged under "game", each
 * "nativeOnTouchEvent type pointerId x y time", where down kinds send 0, moves 1, up kinds 2 and
 * cancel 3. The config tests fetch the EGLConfigChooser the view installed on GLSurfaceView by
 * reflection. They run it against OfferingEgl, a fake EGL10 that offers hand-made Config objects,
 * and check which one comes back.
 */
package com.eltanix.android.engine.opengl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BFSGLEngineViewTest {

    /**
     * The pointer index that a pointer-down or pointer-up acts on sits in the action bits above
     * this shift. For example, 1 << SHIFT means index 1, which touch() gives id 5.
     */
    private static final int SHIFT = MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void touchesReachTheEngineAsItsTouchTypes() {
        NinJumpActivity activity = AppLauncher.launch();
        AppLauncher.drawFrame();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        BFSGLEngineView view = (BFSGLEngineView) layout.getChildAt(0);
        MotionEvent move = touch(30, MotionEvent.ACTION_MOVE, 3, 4, 5, 6);
        // addBatch makes the time-30 sample historical and the time-40 sample current, so one MOVE
        // carries two samples for each of its two pointers.
        move.addBatch(40, coords(3.5f, 4, 5, 6.5f), 0);
        // Drops what the launch and the first frame logged, so game() returns only this test's
        // lines.
        ShadowLog.clear();

        for (MotionEvent event : new MotionEvent[] {
                touch(10, MotionEvent.ACTION_DOWN, 1, 2),
                touch(20, MotionEvent.ACTION_POINTER_DOWN | 1 << SHIFT, 1, 2, 5, 6),
                move,
                touch(50, MotionEvent.ACTION_POINTER_UP | 1 << SHIFT, 3.5f, 4, 5, 6.5f),
                touch(60, MotionEvent.ACTION_UP, 3.5f, 4),
                touch(70, MotionEvent.ACTION_CANCEL, 3.5f, 4) }) {
            assertTrue(view.onTouchEvent(event));
        }
        // A fourth finger's down and up reach the engine as well.
        assertTrue(view.onTouchEvent(touch(80, MotionEvent.ACTION_POINTER_DOWN | 3 << SHIFT, 0, 0, 0, 0, 0, 0, 7, 8)));
        assertTrue(view.onTouchEvent(touch(90, MotionEvent.ACTION_POINTER_UP | 3 << SHIFT, 0, 0, 0, 0, 0, 0, 7, 8)));
        AppLauncher.drawFrame();

        // nativeUpdate comes before every touch line, so onTouchEvent does not call the engine
        // itself; the touches reach it during the frame drawn just above. Down and up kinds send
        // only the acting pointer, while a move sends every pointer for each sample, oldest first.
        // The pointer ids (0, 5, 15) are sent, not the indexes.
        assertEquals(asList("nativeUpdate",
                "nativeOnTouchEvent 0 0 1.0 2.0 10",
                "nativeOnTouchEvent 0 5 5.0 6.0 20",
                "nativeOnTouchEvent 1 0 3.0 4.0 30",
                "nativeOnTouchEvent 1 5 5.0 6.0 30",
                "nativeOnTouchEvent 1 0 3.5 4.0 40",
                "nativeOnTouchEvent 1 5 5.0 6.5 40",
                "nativeOnTouchEvent 2 5 5.0 6.5 50",
                "nativeOnTouchEvent 2 0 3.5 4.0 60",
                "nativeOnTouchEvent 3 0 3.5 4.0 70",
                "nativeOnTouchEvent 0 15 7.0 8.0 80",
                "nativeOnTouchEvent 2 15 7.0 8.0 90"), game());
    }

    @Test
    public void exactConfigWinsAndSlowConfigsAreSkipped() throws Exception {
        // The game's own setting: GL 1, opaque, depth buffer; prefers RGB565 with depth 24, needs 16.
        Config slowExact = new Config(ES1, EGL10.EGL_SLOW_CONFIG, 5, 6, 5, 0, 24);
        Config close = new Config(ES1, EGL10.EGL_NONE, 5, 6, 5, 0, 16);
        Config exact = new Config(ES1, EGL10.EGL_NONE, 5, 6, 5, 0, 24);

        // slowExact has the preferred sizes but carries EGL_SLOW_CONFIG, so it is skipped. Exact
        // then beats close, whose depth of 16 only meets the minimum.
        assertSame(exact, choose(new BFSGL1EngineView(context(), false, true, new BFSEngine(false)), slowExact, close, exact));
    }

    @Test
    public void closestConfigWhenNoneIsExact() throws Exception {
        // GL 2, translucent, depth buffer: ES2 configs only, prefers RGBA8888, depth 16 at least.
        Config es1Exact = new Config(ES1, EGL10.EGL_NONE, 8, 8, 8, 8, 24);
        Config slowExact = new Config(ES2, EGL10.EGL_SLOW_CONFIG, 8, 8, 8, 8, 24);
        Config shallow = new Config(ES2, EGL10.EGL_NONE, 8, 8, 8, 8, 8);
        Config rgb565 = new Config(ES2, EGL10.EGL_NONE, 5, 6, 5, 0, 16);
        Config rgb888 = new Config(ES2, EGL10.EGL_NONE, 8, 8, 8, 0, 16);

        // es1Exact is never offered because the fake EGL filters on the requested ES2 type.
        // slowExact is skipped as slow, and shallow falls below depth 16. Of the two left,
        // rgb888's color sizes are nearer RGBA8888 than rgb565's.
        assertSame(rgb888, choose(new BFSGL2EngineView(context(), true, true, new BFSEngine(false)),
                es1Exact, slowExact, shallow, rgb565, rgb888));
    }

    /**
     * These are EGL's renderable-type bits for OpenGL ES 1 and ES 2. The fake EGL offers a config
     * when its bits share one with the requested type.
     */
    private static final int ES1 = 1;
    private static final int ES2 = 4;
    /**
     * Gives the order of the values passed to Config; any attribute outside this list reads as
     * absent.
     */
    private static final int[] KEYS = { EGL10.EGL_RENDERABLE_TYPE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_RED_SIZE,
            EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE };

    /**
     * A hand-made EGL config whose constructor needs one value per KEYS entry, in KEYS order.
     */
    private static class Config extends EGLConfig {
        final Map<Integer, Integer> attributes = new HashMap<>();

        Config(int... values) {
            for (int i = 0; i < KEYS.length; i++) {
                attributes.put(KEYS[i], values[i]);
            }
        }
    }

    /** Asks the chooser the view set, on an EGL that offers the configs of the requested renderable type. */
    private static EGLConfig choose(GLSurfaceView view, Config... offered) throws Exception {
        Field chooser = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        chooser.setAccessible(true);
        // The display is passed as null, and the fake EGL never reads it.
        return ((GLSurfaceView.EGLConfigChooser) chooser.get(view)).chooseConfig(new OfferingEgl(offered), null);
    }

    /**
     * Only eglChooseConfig and eglGetConfigAttrib do any work; every other method just answers
     * false, null or EGL_SUCCESS.
     */
    private static class OfferingEgl implements EGL10 {
        private final Config[] m_offered;

        OfferingEgl(Config[] offered) {
            m_offered = offered;
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] wanted, EGLConfig[] configs, int size, int[] count) {
            int type = 0;
            // Scans the EGL_NONE-terminated key/value list for the renderable type. If none is
            // given, type stays 0 and no config matches.
            for (int i = 0; wanted[i] != EGL10.EGL_NONE; i += 2) {
                type = wanted[i] == EGL10.EGL_RENDERABLE_TYPE ? wanted[i + 1] : type;
            }
            List<Config> found = new ArrayList<>();
            for (Config config : m_offered) {
                if ((config.attributes.get(EGL10.EGL_RENDERABLE_TYPE) & type) != 0) {
                    found.add(config);
                }
            }
            // Serves both the counting call, made with a null array, and the filling call. toArray
            // writes into configs only when the array has room for every match.
            count[0] = found.size();
            if (configs != null) {
                found.toArray(configs);
            }
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            Integer found = ((Config) config).attributes.get(attribute);
            // An attribute the Config lacks reads as 0 and reports failure.
            value[0] = found == null ? 0 : found;
            return found != null;
        }

        public int eglGetError() { return EGL10.EGL_SUCCESS; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int w) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface r, EGLSurface w, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static PointerCoords[] coords(float... xy) {
        PointerCoords[] coords = new PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return coords;
    }

    /** A touch whose pointers have ids 0, 5, 10...; xy gives each pointer's position. */
    private static MotionEvent touch(long time, int action, float... xy) {
        // Ids are five times the index so the logged ids tell ids and indexes apart; for example,
        // index 3 gives id 15.
        PointerProperties[] pointers = new PointerProperties[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new PointerProperties();
            pointers[i].id = 5 * i;
        }
        // Down time is 0 for every event; only the event time varies, and it becomes the last
        // field of each logged line.
        return MotionEvent.obtain(0, time, action, pointers.length, pointers, coords(xy), 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static List<String> game() {
        List<String> lines = new ArrayList<>();
        // Collects the message of every entry logged under the "game" tag, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
