package com.ixtenix.funnetworks.agegate;

/**
 * Where the user stands at the age gate.
 */
public enum AgeGateState {
    AGE_GATE_NOT_SHOWN,
    AGE_GATE_PASSED,
    AGE_GATE_FAILED,
    /** Passed on the device; the grid has yet to confirm the age limit. */
    AGE_GATE_GRID_LIMIT_PENDING
}
