package com.kwai.allin.alive.provider;

/**
 * Content URIs for the box's downloaded files (videos, APKs) under the "<package>.fileprovider"
 * authority. The roots come from the provider's android.support.FILE_PROVIDER_PATHS meta-data.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
