/*
 * Checks the live wallpaper service end to end through WallpaperHost: show() starts and displays
 * its engine, run() advances the main looper and reports each image the engine swaps in, and
 * drawnOn reads back what reached the surface. The tests cover discovery, the first draw, the
 * ten-second rotation, pausing when hidden or when the surface goes away, and keeping time while
 * the surface can't be locked. Each test starts a fresh engine with show(), and run's second count
 * restarts at zero on every call.
 */
package com.calvatro.guruswallpapers;

import static com.calvatro.guruswallpapers.WallpaperHost.run;
import static com.calvatro.guruswallpapers.WallpaperHost.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {
    /**
     * Locks and posts the surface's canvas and returns the Robolectric shadow's description of
     * what is drawn on it. The tests rely on the holder handing back the canvas the engine drew
     * on, so an empty string means nothing was drawn.
     */
    private static String drawnOn(WallpaperService.Engine engine) {
        Canvas canvas = engine.getSurfaceHolder().lockCanvas();
        engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void isFoundAsLiveWallpaper() throws Exception {
        assertEquals(MyWallpaperService.class.getName(), WallpaperHost.find().getServiceName());
    }

    @Test
    public void drawsWallpaper1AtOnceScaledToTheDisplay() throws Exception {
        WallpaperService.Engine engine = show();
        assertEquals(0, run(engine, 0).get(0).second());
        assertEquals("Bitmap for resource:com.calvatro.guruswallpapers:drawable/wallpaper1 scaled to "
                + Resources.getSystem().getDisplayMetrics().widthPixels + " x "
                + Resources.getSystem().getDisplayMetrics().heightPixels + " with filter true", drawnOn(engine));
    }

    @Test
    public void drawsAnotherWallpaperEvery10Seconds() throws Exception {
        List<WallpaperHost.Frame> frames = run(show(), 60);
        // Seconds 0 through 60 give frames at 0, 10, ..., 60, which is seven in all.
        assertEquals(7, frames.size());
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(10 * i, frames.get(i).second());
            assertTrue(frames.get(i).drawable().matches("wallpaper[1-4]"));
            assertNotEquals(frames.get(i - 1).drawable(), frames.get(i).drawable());
        }
    }

    @Test
    public void pausesWhileHiddenAndStopsWithTheSurface() throws Exception {
        WallpaperService.Engine engine = show();
        run(engine, 0);
        engine.onVisibilityChanged(false);
        assertEquals(0, run(engine, 30).size());
        engine.onVisibilityChanged(true);
        // The frame arrives at run's second 0, so showing the wallpaper again draws at once
        // instead of waiting out the interval.
        assertEquals(0, run(engine, 0).get(0).second());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, run(engine, 30).size());
    }

    @Test
    public void drawsNothingWhileTheSurfaceCannotBeLockedAndGoesOn() throws Exception {
        WallpaperService.Engine engine = show();
        ReflectionHelpers.setField(engine, "mDrawingAllowed", false);
        // The engine still swaps its image at seconds 0 and 10, so its schedule keeps going while
        // drawing is blocked.
        assertEquals(2, run(engine, 10).size());
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        assertEquals("", drawnOn(engine));
    }
}
