/*
 * Classifies a file set as a game-freeze snapshot when it holds a "game_froze" file or a
 * "heart_beat" ".tombstone" file, and records that file's modification time as the crash time.
 * checkEffective also remembers an "action_data_" file name, and afterOperate later passes it to
 * changeScreenShotFileSuffix. needExternalFile accepts every file name.
 */
package com.netease.androidcrashhandler.zip;

import java.io.File;

public class GameFrozeZip extends BaseZip {
    private long mCrashTime;
    private String mScreenShotFile;

    public GameFrozeZip(ZipCore zipCore, String zipFileLocation) {
        super(zipCore, zipFileLocation);
    }

    @Override
    protected void preOprate() {

    }

    @Override
    protected void connectFile() {

    }

    @Override
    protected boolean needExternalFile(String fileName) {
        //使用截图
        return true;
    }

    /**
     * The loop never breaks, so each matching tombstone overwrites mCrashTime and the last one in
     * list order wins. The continue stops a tombstone name from also being taken as the
     * screenshot, and the last "action_data_" name wins.
     */
    @Override
    protected boolean checkEffective() {
        boolean _hasTombstone = false;
        for (String fileName : mFileNameList) {
            if (fileName.startsWith("game_froze") || (fileName.startsWith("heart_beat") && fileName.endsWith(".tombstone"))) {
                File _file = new File(mTargetDir, fileName);
                _hasTombstone = true;
                mCrashTime = _file.lastModified();
                continue;
            }
            if (fileName.startsWith("action_data_")){
                mScreenShotFile = fileName;
            }
        }
        return _hasTombstone;
    }

    @Override
    protected long actionTime() {
        return mCrashTime;
    }

    @Override
    protected String getSubErrorType() {
        return "";
    }

    @Override
    protected String getErrorType() {
        return "SNAPSHOT";
    }

    @Override
    protected int afterOperate() {
        // mScreenShotFile keeps its earlier value, null at first, when no "action_data_" name was
        // listed.
        changeScreenShotFileSuffix(mScreenShotFile);
        return 1;
    }
}
