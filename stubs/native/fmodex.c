/*
 * Stand-in for FMOD's native audio library (libfmodex). The Java side only loads it; the
 * FMOD device itself is stood in for by stubs/java/org/fmod/FMODAudioDevice.java. It holds
 * nothing.
 */
