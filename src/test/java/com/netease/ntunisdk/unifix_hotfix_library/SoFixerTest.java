/*
 * Tests SoFixer.loadNativeLibrary with two library roots: a so fix's lib folder and a patch's lib
 * folder. The call returns false while the first root has no folder for HotfixFixture.ABI. Once
 * both roots have one, it returns true and puts both abi folders at the head of the native search
 * path of SystemClassLoaderAdder.currentClassLoader, the so fix's folder first. The test reads
 * that search path back through reflection.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import dalvik.system.PathClassLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoFixerTest {
    private final HotfixFixture fixture = new HotfixFixture();

    @After
    public void tearDown() {
        // currentClassLoader is static, and the test points it at its own PathClassLoader.
        // Clearing it keeps that loader out of later tests.
        SystemClassLoaderAdder.currentClassLoader = null;
    }

    @Test
    public void patchLibrariesGoFirstInTheSearchPathOfThePatchLoader() throws Exception {
        File lib = new File(fixture.dir("so_uf"), "so_ver_a/lib");
        File second = new File(fixture.patchDir(), "lib");
        HotfixFixture.write(new File(lib, "x86/libgame.so"), "elf");
        // Only an x86 library exists so far, so the call returns false before any loader is
        // touched.
        assertFalse(SoFixer.loadNativeLibrary(fixture.app, lib.getPath(), second.getPath()));

        HotfixFixture.write(new File(lib, HotfixFixture.ABI + "/libgame.so"), "elf");
        HotfixFixture.write(new File(second, HotfixFixture.ABI + "/libother.so"), "elf");
        // The loader has an empty dex path and the test's loader as parent. Only its pathList
        // matters here, because that is what loadNativeLibrary edits through currentClassLoader.
        PathClassLoader loader = new PathClassLoader("", null, getClass().getClassLoader());
        SystemClassLoaderAdder.currentClassLoader = loader;
        assertTrue(SoFixer.loadNativeLibrary(fixture.app, lib.getPath(), second.getPath()));

        // pathList, nativeLibraryDirectories and nativeLibraryPathElements are the private fields
        // of the platform's dex class loader. ShareReflectUtil.findField reaches them.
        Object pathList = ShareReflectUtil.findField(loader, "pathList").get(loader);
        List<?> dirs = (List<?>) ShareReflectUtil.findField(pathList, "nativeLibraryDirectories").get(pathList);
        assertEquals(new File(lib, HotfixFixture.ABI), dirs.get(0));
        assertEquals(new File(second, HotfixFixture.ABI), dirs.get(1));
        Object[] elements = (Object[]) ShareReflectUtil.findField(pathList, "nativeLibraryPathElements").get(pathList);
        assertTrue(elements[0].toString().contains(new File(lib, HotfixFixture.ABI).getPath()));
        // SoFixer also remembers the first root's abi folder in its static nativeLibraryDir.
        assertEquals(new File(lib, HotfixFixture.ABI).getPath(), SoFixer.nativeLibraryDir);
    }
}
