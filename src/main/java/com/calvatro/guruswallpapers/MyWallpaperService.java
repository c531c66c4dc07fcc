/*
 * Runs a live wallpaper that shows one of four drawables stretched to the display size and swaps
 * it every ten seconds while visible. A Handler carries the draw Runnable: visibility changes post
 * or cancel it, and each draw reschedules itself only while the visible flag is true. The first
 * draw shows wallpaper1, and later draws pick a random image that differs from the current one.
 */
package com.calvatro.guruswallpapers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class MyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    private class MyWallpaperEngine extends Engine {
        @Override
        public void onVisibilityChanged(boolean visible) {
            // draw reads this flag after each frame to decide whether to schedule the next one.
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        /**
         * A no-argument Handler binds to the looper of the thread that builds the engine, so every
         * draw runs on that thread.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean visible = true;

        public MyWallpaperEngine() {
            imageCollection[0] = R.drawable.wallpaper1;
            imageCollection[1] = R.drawable.wallpaper2;
            imageCollection[2] = R.drawable.wallpaper3;
            imageCollection[3] = R.drawable.wallpaper4;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag as well as the callback means a draw already running will not post
            // another frame.
            visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            super.onSurfaceChanged(holder, format, width, height);
        }

        public Bitmap image;

        private int width;
        int height;

        public int currentImage = 0;
        public int terminateCondition = 20;
        public int[] imageCollection = new int[4];

        /**
         * While this is false, which is its default, touch events are dropped instead of reaching
         * the base engine.
         */
        private boolean touchEnabled;

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (touchEnabled) {
                super.onTouchEvent(event);
            }
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();

            Canvas canvas = null;
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) MyWallpaperService.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            int Displayheight = metrics.heightPixels;
            int Displaywidth = metrics.widthPixels;
            // The bitmap is decoded on every draw and scaled to exact display pixels, so an image
            // with a different aspect ratio is stretched.
            image = BitmapFactory.decodeResource(getResources(), GetImage());
            image = Bitmap.createScaledBitmap(image, Displaywidth, Displayheight, true);
            try {
                // lockCanvas can return null when the surface is not ready, so the canvas is only
                // drawn on and posted after a successful lock.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawBitmap(image, 0, 0, null);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Removing first keeps at most one draw pending, even when onVisibilityChanged has
            // also posted one.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 1000 * 10);
            }
        }


        // First call shows wallpaper1; later calls pick a random image that differs
        // from the current one, giving up after terminateCondition retries.
        private int GetImage() {
            int newImage = 0;
            int retryCount = 0;
            // newImage is still 0 here, so only currentImage decides this branch; resource IDs are
            // non-zero, so it is 0 only before the first pick.
            if (newImage == 0 && currentImage == 0) {
                newImage = R.drawable.wallpaper1;
                currentImage = R.drawable.wallpaper1;
            } else {
                newImage = GetRandomImage();
                // If every pick matches, retryCount climbs to 21 and the loop exits, so the last
                // pick is unchecked and may repeat the current image.
                do {

                    if (newImage != currentImage)
                        break;
                    else {
                        retryCount++;
                        newImage = GetRandomImage();
                    }

                } while (retryCount <= terminateCondition);
            }
            currentImage = newImage;
            Log.d("LiveWallpaper", "mmAlex - CurrentImage : " + String.valueOf(currentImage));
            return newImage;
        }


        private int GetRandomImage() {
            Random random = new Random();
            // nextInt(4) gives 0 to 3, so after the +1 and -1 the index spans the whole four-entry
            // array.
            int rand = random.nextInt(4) + 1;
            return imageCollection[rand - 1];

        }

    }
}
