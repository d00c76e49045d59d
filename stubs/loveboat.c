/*
 * Stand-in for the game's native library loveboat, which is not part of this repository. The pom
 * builds it into an empty shared library so that Main's System.loadLibrary("loveboat") succeeds.
 */
