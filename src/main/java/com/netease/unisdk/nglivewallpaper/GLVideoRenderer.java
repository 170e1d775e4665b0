/*
 * Decodes a video with MediaPlayer into a SurfaceTexture attached to an external OES texture, then
 * draws that texture on a full-screen quad each frame. onSurfaceCreated builds the shader program,
 * the texture and the player. onSurfaceChanged sets the viewport and recomputes the crop scale in
 * mvpMatrix. onDrawFrame takes the newest decoded image and draws it. The decoder's frame callback
 * and the GL thread share the frameAvailable flag under this object's lock, and release() frees
 * the player and the SurfaceTexture again at the start of each onSurfaceCreated.
 */
package com.netease.unisdk.nglivewallpaper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.netease.unisdk.ngvideoeditor.livewallpaper.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a video, muted and looping, on the wallpaper: the player decodes into a SurfaceTexture
 * bound to an external (OES) texture, and each frame draws that texture over the whole surface,
 * cropped to keep the video's aspect ratio.
 */
public class GLVideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "NgWallPaper";

    /** x, y, u, v of the four corners, as a triangle strip. */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    /**
     * Four floats of four bytes each per vertex, so 16 bytes separate one vertex from the next;
     * position and texture coordinate read the same interleaved buffer at float offsets 0 and 2.
     */
    private static final int STRIDE_BYTES = 4 * 4;

    private final Context context;
    private final String videoPath;
    private final FloatBuffer vertices;
    /**
     * Holds only the crop scale set by updateCrop; stMatrix holds the texture transform that
     * SurfaceTexture reports for the current image.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by onFrameAvailable, which may run on another thread, and cleared by onDrawFrame; both
     * touch it only while holding this object's lock.
     */
    private boolean frameAvailable;
    private int program;
    private int textureId;
    private int aPosition;
    private int aTextureCoord;
    private int uMVPMatrix;
    private int uSTMatrix;
    private int surfaceWidth;
    private int surfaceHeight;

    public GLVideoRenderer(Context context, String videoPath) {
        this.context = context;
        this.videoPath = videoPath;
        // Direct memory in native byte order, because glVertexAttribPointer reads the buffer from
        // native code: 16 floats × 4 bytes = 64 bytes.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound before the buffer is used.
        vertices.put(VERTICES).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Read and compile failures are only logged, so a program id is returned and drawing still
        // goes ahead with it.
        program = createProgram(readRaw(R.raw.simple_vertex_shader), readRaw(R.raw.simple_fragment_shader));
        // Locations are looked up after linking; the names must match those declared in the raw
        // shader sources.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uSTMatrix = GLES20.glGetUniformLocation(program, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Decoded video frames can only be sampled through the external texture target, not
        // GL_TEXTURE_2D, and that target takes no mipmaps, hence linear filters and edge clamping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // A preserved EGL context calls this again only when the context was lost: the old
        // player then goes, and a new one decodes into the new texture.
        release();
        // Created on the GL thread while the context is current, so the SurfaceTexture attaches to
        // the texture just generated.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            // prepare() is synchronous and blocks the GL thread until the file is opened; any
            // failure in these steps is logged and the renderer keeps drawing without a video.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + videoPath + " : " + e);
        } finally {
            surface.release();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        // The crop needs both the video size, read from the player prepared in onSurfaceCreated,
        // and the surface size stored just above.
        updateCrop();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage must run on the GL thread with the context current; the lock keeps a
        // frame callback from being lost between the test and the reset.
        synchronized (this) {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                // The transform can change from image to image, so it is reread with each new one.
                surfaceTexture.getTransformMatrix(stMatrix);
                // Several callbacks between two draws collapse into one update, because
                // updateTexImage takes only the most recent image.
                frameAvailable = false;
            }
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        // glVertexAttribPointer takes the buffer's position at call time, so moving it to 2 makes
        // the texture coordinates start at u of the first vertex.
        vertices.position(2);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, stMatrix, 0);
        // Four vertices as a strip form two triangles covering clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        frameAvailable = true;
    }

    /**
     * Scales the quad so that the video fills the surface with its aspect ratio kept: the side
     * that overhangs is cut off.
     */
    private void updateCrop() {
        // Reset first so repeated size changes don't compound; identity is also what remains when
        // any size is still unknown.
        Matrix.setIdentityM(mvpMatrix, 0);
        int videoWidth = mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
        int videoHeight = mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
        if (videoWidth <= 0 || videoHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        float videoRatio = (float) videoWidth / videoHeight;
        float surfaceRatio = (float) surfaceWidth / surfaceHeight;
        // Example: a 1920×1080 video (1.778) on a 1080×2340 surface (0.4615) scales x by about
        // 3.85, so only the middle quarter or so of the video's width is visible.
        if (videoRatio > surfaceRatio) {
            Matrix.scaleM(mvpMatrix, 0, videoRatio / surfaceRatio, 1f, 1f);
        } else {
            // A taller video stretches the quad vertically instead, by surfaceRatio / videoRatio,
            // cutting off its top and bottom.
            Matrix.scaleM(mvpMatrix, 0, 1f, surfaceRatio / videoRatio, 1f);
        }
    }

    /**
     * Stops the player and drops its texture. The engine also calls it at destroy, once the GL
     * thread has ended.
     */
    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling both fields makes a second call a no-op.
            mediaPlayer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    private String readRaw(int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read reports end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "cannot read shader " + id + " : " + e);
            return "";
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Returned even if linking failed; the failure shows only in the log.
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        // Returns the shader handle even when compilation failed, after logging its info log.
        return shader;
    }
}
