package com.ixtenix.talkingfriends.billing;

/**
 * One order as the store reported it. Only the PurchaseManager interface names it, and nothing in
 * this build implements that interface, so it holds no members.
 */
public class PurchaseStateChangeData {
}
