package com.lanrilin.lanrilin;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
