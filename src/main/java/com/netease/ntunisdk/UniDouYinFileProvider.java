package com.netease.ntunisdk;

import androidx.core.content.FileProvider;

/**
 * SdkDouYinShare's FileProvider (authority "<package>.unidouyin.fileprovider"): the images and
 * videos that a share hands to the DouYin app as content URIs. Its own class, so that the manifest
 * can declare it beside the other FileProviders.
 */
public class UniDouYinFileProvider extends FileProvider {
}
