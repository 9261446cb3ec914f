// Stand-in for the uni-app X host's file provider (declared in the manifest with
// res/xml/uts_file_paths.xml): UTSAndroid.getFileProviderUri hands files out through it.
package io.dcloud.uts

import androidx.core.content.FileProvider

class UTSFileProvider : FileProvider()
