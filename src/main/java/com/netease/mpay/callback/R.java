package com.netease.mpay.callback;

public final class R {
	private R() {
	}
}
