/*
 * Maps operation codes to log names through a switch; codes outside 1 to 5 get a generic name.
 */
package com.netease.ntunisdk.aas;

/**
 * Log names of the operations that AntiBlockQueue holds back (1 to 5, as replayed by stop).
 */
public abstract class OpNames {
    public static String nameOf(int op) {
        switch (op) {
            case 1:
                return "enter";
            case 2:
                return "quit";
            case 3:
                return "timeout_dialog";
            case 4:
                return "notify_timeout";
            case 5:
                return "realname";
            default:
                // For example, 9 gives "op_9", so a code without a name still logs.
                return "op_" + op;
        }
    }
}
