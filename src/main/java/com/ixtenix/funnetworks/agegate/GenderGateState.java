package com.ixtenix.funnetworks.agegate;

/**
 * The gender the user chose, with the number stored and sent for it (-1 when none was chosen).
 */
public enum GenderGateState {
    NOT_SET(-1),
    OTHER(0),
    MALE(1),
    FEMALE(2);

    public final int code;

    GenderGateState(int code) {
        this.code = code;
    }

    public static GenderGateState fromCode(int code) {
        for (GenderGateState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return NOT_SET;
    }
}
