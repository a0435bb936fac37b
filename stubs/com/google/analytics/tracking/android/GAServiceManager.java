// Stand-in for Google Analytics v2's GAServiceManager (hit dispatching), which no registry
// serves. It dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return instance;
	}

	/**
	 * Ignored; the library dispatches hits at this period.
	 */
	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
	}
}
