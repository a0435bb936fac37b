package com.mivorio.dev86290.app245500;

/**
 * The private constructor plus the package-level byte constructor let only same-package code such
 * as SingletonHolder create instances.
 */
public final class SingletonConstructor {
	private SingletonConstructor() {
	}

	SingletonConstructor(byte b) {
		this();
	}
}
