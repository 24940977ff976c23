/*
 * Stand-in for libtensorflowlite, the neural-network runtime the real log detector runs its model
 * on. The log-detection stand-in (logdetection.c) needs no model, so this library only has to load;
 * it reports its own name when asked.
 */
const char *tflite_stand_in_version(void) {
    return "tensorflowlite stand-in";
}
