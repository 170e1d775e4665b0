/*
 * Plays the saved video as wallpaper by driving a GLSurfaceView from a wallpaper engine's
 * callbacks. onCreate builds the view and a GLVideoRenderer for the path stored by
 * NgLiveWallPaperManager. Visibility changes pause and resume rendering, and onDestroy stops the
 * view and releases the renderer. The view draws into the engine's surface rather than into a
 * window.
 */
package com.netease.unisdk.nglivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class NgWallpaperEngine {


    private WallpaperService.Engine engine;
    private Context context;
    private GLVideoRenderer renderer;
    private boolean rendererSet;
    private WallpaperGLSurfaceView glSurfaceView;

    public NgWallpaperEngine(Context context, WallpaperService.Engine engine) {
        this.context = context;
        this.engine = engine;
    }


    // LiveWallPaper Service 利用 GLSurfaceView 进行播放
    class WallpaperGLSurfaceView extends GLSurfaceView {

        public WallpaperGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {

            // The view is never attached to a window, so GL setup uses the wallpaper engine's
            // surface holder instead.
            return engine.getSurfaceHolder();
        }

        // 针对 WallpaperService 对资源的释放，进行重写
        public void onWallpaperDestroy() {
            // Runs GLSurfaceView's detach handling, which ends its render thread; with no window,
            // the system never calls it.
            super.onDetachedFromWindow();
        }
    }


    private String getVideoPath(){

        SharedPreferences preferences = context.getSharedPreferences("ng_ve_live_wall", Context.MODE_PRIVATE);
        // Empty string when no path was saved.
        return preferences.getString("path", "");
    }





    public void onCreate() {
        glSurfaceView = new WallpaperGLSurfaceView(context);
        renderer = new GLVideoRenderer(context, getVideoPath());
        // OpenGL ES 2.0 context; this must be set before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        if (Build.VERSION.SDK_INT >= 11) {
            // Asks to keep the GL context across pause, so hiding the wallpaper need not force the
            // renderer to rebuild its resources.
            glSurfaceView.setPreserveEGLContextOnPause(true);
        }
        glSurfaceView.setRenderer(renderer);
        // Lets onVisibilityChanged act only after the view and renderer exist.
        rendererSet = true;
    }

    /**
     * 壁纸可见性变化时调用，不可见时暂停 GLSurfaceView 的绘制
     */
    public void onVisibilityChanged(boolean visible) {
        if (rendererSet) {
            if (visible) {
                // GLSurfaceView 重绘
                glSurfaceView.onResume();
            } else {
                // GLSurfaceView 暂停
                glSurfaceView.onPause();
            }
        }
    }

    public void onDestroy() {
        glSurfaceView.onWallpaperDestroy();
        renderer.release();
    }


}
