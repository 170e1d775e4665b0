/*
 * Inherits every behaviour of VideoEditorForPadActivity and changes one answer only: isPadDevice
 * now returns false.
 */
package com.netease.unisdk.ngvideoeditor.core;

/**
 * The portrait (phone) editor: VideoEditorForPadActivity with the phone trim bar (ng_ve_op_view).
 * NgVideoEditor opens it when the flag is "1" and the screen is portrait.
 */
public class VideoEditorActivity extends VideoEditorForPadActivity {

    @Override
    protected boolean isPadDevice() {
        return false;
    }
}
