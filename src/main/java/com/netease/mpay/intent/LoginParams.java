/*
 * Login-flow page data. It is either built by the page's starter (game id and uid, then the
 * optional public fields) or rebuilt from an Intent. When rebuilt, every field is copied from the
 * object that writeTo kept under the intent's id.
 */
package com.netease.mpay.intent;

import android.content.Intent;

import com.netease.mpay.storage.module.AccountRecord;

/**
 * A login page's data: the game, the uid the flow is for, and for the flow's pages the page that
 * called them, a guest account to bind and the extra arguments of a web page.
 */
public class LoginParams extends IntentData {
    private final String gameId;
    private final String uid;
    /** The page of the flow that opened this one; null when the game opened it. */
    public String caller;
    public boolean isGuestBind;
    public AccountRecord guestAccount;
    /** Extra query arguments of a web page ("k=v&..."). */
    public String webArgs;

    public LoginParams(String gameId, String uid) {
        this.gameId = gameId;
        this.uid = uid;
    }

    public LoginParams(Intent intent) {
        // read must give a LoginParams or null here. Null leaves both ids null, isGuestBind false
        // and the other fields null.
        this((LoginParams) read(intent));
    }

    /**
     * Package-level copy step, also used by QrCodeParams, so a subclass can rebuild its base
     * fields from kept data.
     */
    LoginParams(LoginParams kept) {
        gameId = kept != null ? kept.gameId : null;
        uid = kept != null ? kept.uid : null;
        if (kept != null) {
            caller = kept.caller;
            isGuestBind = kept.isGuestBind;
            guestAccount = kept.guestAccount;
            webArgs = kept.webArgs;
        }
    }

    public String getGameId() {
        return gameId;
    }

    public String getUid() {
        return uid;
    }

    public String getWebArgs() {
        return webArgs;
    }
}
