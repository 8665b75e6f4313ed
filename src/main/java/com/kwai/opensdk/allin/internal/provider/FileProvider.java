package com.kwai.opensdk.allin.internal.provider;

/**
 * The SDK's own file provider (authority <package>.fileprovider), so it does not clash with the
 * game's.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
