/*
 * Stand-in for libbugsnag-ndk.so, Bugsnag's native crash reporter that the app's JNI classes load
 * beside their own libraries. Nothing here reports native crashes, so this library is empty.
 */
