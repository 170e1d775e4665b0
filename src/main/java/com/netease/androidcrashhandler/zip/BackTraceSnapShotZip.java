/*
 * Classifies a set of collected files as a backtrace snapshot only when it holds a ".stack" file,
 * and takes that file's modification time as the action time. It adds no pre-processing, linked
 * files, external files or sub type.
 */
package com.netease.androidcrashhandler.zip;

import java.io.File;

public class BackTraceSnapShotZip extends BaseZip {
    private long mActionTime;

    public BackTraceSnapShotZip(ZipCore zipCore, String zipFileLocation) {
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
        return false;
    }

    /**
     * Stops at the first name in mFileNameList that ends with ".stack" and stores its lastModified
     * time under mTargetDir. With no match it returns false and leaves mActionTime unchanged.
     */
    @Override
    protected boolean checkEffective() {
        boolean _hasStack = false;
        for (String fileName : mFileNameList) {
            if (fileName.endsWith(".stack")) {
                File _file = new File(mTargetDir, fileName);
                _hasStack = true;
                mActionTime = _file.lastModified();
                break;
            }
        }
        return _hasStack;
    }

    @Override
    protected long actionTime() {
        // Only holds a real value after checkEffective has found a ".stack" file.
        return mActionTime;
    }

    @Override
    protected String getSubErrorType() {
        return "";
    }

    @Override
    protected String getErrorType() {
        return "BACKTRACE_SNAPSHOT";
    }

    @Override
    protected int afterOperate() {
        return 1;
    }
}
