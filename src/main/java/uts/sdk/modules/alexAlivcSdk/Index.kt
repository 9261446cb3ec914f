/*
 * Returns a fixed version string and a constant true link check, each with a ByJs wrapper.
 */
package uts.sdk.modules.alexAlivcSdk

fun getAliVcSdkVersion(): String {
  return "android-native-dependency";
}

fun getAliVcSdkVersionByJs(): String {
  return getAliVcSdkVersion();
}

fun ensureAliVcSdkLinked(): Boolean {
  return true;
}

fun ensureAliVcSdkLinkedByJs(): Boolean {
  return ensureAliVcSdkLinked();
}
