package com.mivorio.dev86290.app245500;

/**
 * Package-private constructor: only same-package code such as SingletonHolder creates
 * instances.
 */
public final class SingletonConstructor {
	SingletonConstructor() {
	}
}
