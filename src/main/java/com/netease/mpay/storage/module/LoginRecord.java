/*
 * Holds a guest udid and a raw, untyped list that starts out empty rather than null.
 */
package com.netease.mpay.storage.module;

import java.util.ArrayList;
import java.util.List;

/**
 * The remembered guest account and the accounts offered for the next login.
 */
public class LoginRecord {
    public String guestUdid;
    public List exLoginInfos = new ArrayList();
}
