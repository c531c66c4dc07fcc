/*
 * Acts as the wallpaper's host for tests. find() locates the app's wallpaper service through the
 * package manager, show() creates the service and drives its engine through surface creation,
 * sizing and visibility, and run() advances the main looper to watch what the engine draws. run()
 * reads the engine's private image and currentImage fields by reflection, so it depends on those
 * field names. The run() test method ties these together as a manual viewer that logs each frame
 * and saves it as a PNG file.
 */
package com.calvatro.guruswallpapers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for Android's window manager, the wallpaper's host: mvn test -Dtest=WallpaperHost -Dseconds=35 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    /**
     * One observed draw: the run second at which it appeared, the drawable's resource entry name,
     * and the bitmap itself.
     */
    record Frame(long second, String drawable, Bitmap image) {}

    static WallpaperInfo find() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the first matching service is used, and if there is none, get(0) throws.
        ResolveInfo found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // A wallpaper service must be guarded by BIND_WALLPAPER, and one without it fails here
        // with a SecurityException.
        if (!Manifest.permission.BIND_WALLPAPER.equals(found.serviceInfo.permission)) {
            throw new SecurityException(found + " lacks " + Manifest.permission.BIND_WALLPAPER);
        }
        return new WallpaperInfo(context, found);
    }

    /** Starts the wallpaper found and shows its engine on a surface of the display's size. */
    static WallpaperService.Engine show() throws Exception {
        WallpaperInfo found = find();
        System.out.println("found " + found);
        Service service = Robolectric.buildService(
                Class.forName(found.getServiceName()).asSubclass(Service.class)).create().get();
        WallpaperService.Engine engine = ((WallpaperService) service).onCreateEngine();
        // This is set before the surface callbacks so that drawing can proceed, and the tests
        // clear it to block drawing.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        DisplayMetrics display = service.getResources().getDisplayMetrics();
        // The surface is created, then sized to the display, then made visible, which is the order
        // in which a host calls these.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888,
                display.widthPixels, display.heightPixels);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Runs the main looper second by second and returns the frames that the engine drew. */
    static List<Frame> run(WallpaperService.Engine engine, int seconds) {
        List<Frame> frames = new ArrayList<>();
        // Frames are found by a change of the image reference, so an image already present before
        // the call is never reported.
        Bitmap last = ReflectionHelpers.getField(engine, "image");
        for (int second = 0; second <= seconds; second++) {
            // The first pass idles for zero time and runs only messages already due, so
            // run(engine, 0) reports just what is drawn straight away. Later passes advance one
            // second each, so at most one frame is seen per second.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(second == 0 ? 0 : 1));
            Bitmap image = ReflectionHelpers.getField(engine, "image");
            if (image != last) {
                int drawable = ReflectionHelpers.getField(engine, "currentImage");
                frames.add(new Frame(second, RuntimeEnvironment.getApplication().getResources()
                        .getResourceEntryName(drawable), last = image));
            }
        }
        return frames;
    }

    @Test
    public void run() throws Exception {
        WallpaperService.Engine engine = show();
        for (Frame frame : run(engine, Integer.getInteger("seconds", 35))) {
            System.out.printf("%3d s: %s %dx%d%n", frame.second(), frame.drawable(),
                    frame.image().getWidth(), frame.image().getHeight());
            try (FileOutputStream png = new FileOutputStream("target/frame-" + frame.second() + ".png")) {
                frame.image().compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        System.out.println("frames after hiding: " + run(engine, 20).size());
    }
}
