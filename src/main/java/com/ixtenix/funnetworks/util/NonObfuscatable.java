package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose field names must stay as written, because JSON is mapped onto them by name
 * (see Util.JSONToObj).
 */
public interface NonObfuscatable {
}
