package com.netease.ntunisdk;

import androidx.core.content.FileProvider;

/**
 * SdkWebviewOrbit's FileProvider (authority "<package>.WBOrbit.fileprovider"), through which the
 * package installer reads a downloaded APK. Its own class, so that the manifest can declare it
 * beside the other FileProviders.
 */
public class WBOrbitFileProvider extends FileProvider {
}
