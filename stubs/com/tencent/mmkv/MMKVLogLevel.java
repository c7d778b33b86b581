// Stand-in for MMKV's log level (com.tencent.mmkv), whose native library can't load in the JVM.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelNone
}
