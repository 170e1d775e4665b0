/*
 * Holds a single string resource id as a static int. The private constructor blocks instances.
 */
package com.netease.ntunisdk.pharos;

public final class R$string {
    public static int unisdk_pharos_name = 2131429029;

    private R$string() {}
}
