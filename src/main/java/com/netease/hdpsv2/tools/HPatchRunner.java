/*
 * Applies a patch by calling HPatch.patch directly with file paths, using an old-file range taken
 * from the patch length or from a "-range-old-0-N" argument. StreamDrainer empties an input stream
 * on its own thread.
 */
package com.netease.hdpsv2.tools;

import com.netease.hdpsv2.HPatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HPatchRunner {


    public static int run2(String platformExecutable) throws IOException, InterruptedException {
        return 0;
    }

    public static int patchFallback(String hpatchPath, File oldFile, File newFile, File patchFile, List<String> extraArgs) throws IOException, InterruptedException {
        return -1;
    }

    public static int patchWithRange(String hpatchPath, File oldFile, File newFile, File patchFile, List<String> extraArgs) throws IOException, InterruptedException {
        // The range defaults to the patch file's length when no argument overrides it.
        long patchRange = patchFile.length();
        if (extraArgs != null && extraArgs.size() > 0) {
            // the last parsable range argument wins
            for (String arg : extraArgs) {
                if (arg.startsWith("-range-old-0-")) {
                    try {
                        // Example: "-range-old-0-1024" becomes 1024; a number that fails to parse
                        // prints a stack trace and keeps the previous value.
                        String numStr = arg.trim().replace("-range-old-0-", "");
                        patchRange = Long.parseLong(numStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns HPatch.patch's result unchanged.
        return HPatch.patch(oldFile.getPath(), newFile.getPath(), patchFile.getPath(), 2097152L, 1, 0L, patchRange);
    }


    public static class StreamDrainer implements Runnable {
        public final InputStream input;

        public StreamDrainer(InputStream input) {
            this.input = input;
        }

        @Override
		public void run() {
            try {
                while (input.read(SharedBuffer.BUFFER) != -1);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
