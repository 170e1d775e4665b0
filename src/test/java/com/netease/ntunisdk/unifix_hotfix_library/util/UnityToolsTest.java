/*
 * Tests UnityTools.isUnityProject. It answers from whether the package at the context's
 * getPackageResourcePath holds lib/<abi>/libunity.so, and it keeps the answer in the static
 * cachedIsUnityProject and in the info file. The test clears both, shows a package with that entry
 * giving true, then clears only the static. The plain app, whose own package gives false, now also
 * gets true, so the answer comes from the kept file.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.netease.ntunisdk.unifix_hotfix_library.HotfixFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityToolsTest {
    private final HotfixFixture fixture = new HotfixFixture();

    @Test
    public void theInstalledApkDecidesWhetherTheGameIsUnityAndTheAnswerIsKept() throws Exception {
        // The app's own package has no libunity.so entry.
        assertFalse(UnityTools.isUnityProject(fixture.app));

        UnityTools.cachedIsUnityProject = null;
        UnityTools.getUnityInfoFile(fixture.app).delete();
        final File apk = new File(fixture.app.getCacheDir(), "unity.apk");
        HotfixFixture.zip(apk, "lib/arm64-v8a/libunity.so");
        // Only getPackageResourcePath changes, so the same app data dirs, and the same info file,
        // are used with the one-entry zip.
        Context unityGame = new ContextWrapper(fixture.app) {
            @Override
            public String getPackageResourcePath() {
                return apk.getPath();
            }
        };
        assertTrue(UnityTools.isUnityProject(unityGame));
        // From here only the info file remembers the answer.
        UnityTools.cachedIsUnityProject = null;
        assertTrue(HotfixFixture.read(UnityTools.getUnityInfoFile(fixture.app)).getBoolean("is_unity_project"));
        assertTrue(UnityTools.isUnityProject(fixture.app));
    }
}
