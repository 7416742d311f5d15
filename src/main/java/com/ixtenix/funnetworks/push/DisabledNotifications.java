package com.ixtenix.funnetworks.push;

/**
 * Which notifications the grid ("dI"."dNs") switched off.
 */
public enum DisabledNotifications {
    NONE,
    ALL
}
