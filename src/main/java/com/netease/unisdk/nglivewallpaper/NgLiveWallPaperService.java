/*
 * Live wallpaper service that hands each engine's create, visibility and destroy events to an
 * NgWallpaperEngine after the framework's own handling. It is the first of two identical services
 * that NgLiveWallPaperManager alternates between, so the running service name changes on every
 * set. The engine reads the video path from shared preferences.
 */
package com.netease.unisdk.nglivewallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class NgLiveWallPaperService extends WallpaperService {


    @Override
    public Engine onCreateEngine() {

        return new WallpaperEngine(this);

    }


    class WallpaperEngine extends Engine {

        private NgWallpaperEngine engine;

        public WallpaperEngine(Context context) {
            super();

            engine = new NgWallpaperEngine(context, this);

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            engine.onCreate();

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            engine.onVisibilityChanged(visible);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            engine.onDestroy();
        }

    }


}
