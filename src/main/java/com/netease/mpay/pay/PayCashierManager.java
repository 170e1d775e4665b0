/*
 * Holds the checkout type in one shared instance that every caller reaches through getInstance.
 */
package com.netease.mpay.pay;

/**
 * Which checkout the server opens: 0 its default one.
 */
public class PayCashierManager {
    private static final PayCashierManager sInstance = new PayCashierManager();
    /**
     * An int field starts at 0, which the class comment reads as the server's default checkout.
     */
    private int cashierType;

    public static PayCashierManager getInstance() {
        return sInstance;
    }

    public int getCashierType() {
        return cashierType;
    }
}
