package com.track.sdk;

/**
 * Stand-in for the page-tracking class of the Jinke tracking plugin. LoadClass loads it with the
 * plugin; no call that Initialization makes reaches it, so it has no members.
 */
public class TrackGA {
}
