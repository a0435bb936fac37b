/*
 * Holds one SingletonConstructor instance, created once when this class is first initialized.
 */
package com.mivorio.dev86290.app245500;

final class SingletonHolder {
	public static final SingletonConstructor instance = new SingletonConstructor();
}
