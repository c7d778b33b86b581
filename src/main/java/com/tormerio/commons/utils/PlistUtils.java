package com.tormerio.commons.utils;

import net.vallara.land.utils.MapUtils;

/**
 * Reads plist values along a key path: the same reader as MapUtils.
 */
public class PlistUtils extends MapUtils {
}
