/*
 * Stand-in for libc++_shared.so, the Android NDK's shared C++ runtime that the app's JNI classes
 * load before their own libraries. The libraries built here are plain C and need nothing from
 * it, so this library is empty.
 */
