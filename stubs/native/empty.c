/* Stand-in for the native libraries crystax and elnonex-postprocess: an empty shared library. */
