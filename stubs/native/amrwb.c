/*
 * Stand-in for the AMR-WB codec library (libamrwb.so). The Java code calls none of its functions;
 * LibSip only loads it, so this library exists to be found by System.loadLibrary("amrwb").
 */
int amrwb_stub_version(void) { return 1; }
