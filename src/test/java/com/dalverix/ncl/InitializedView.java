/*
 * Gives each test a fresh initialized view; @After finalizes whatever view holds at that point, so
 * a test that replaces it finalizes the new one.
 */
package com.dalverix.ncl;

import org.junit.After;
import org.junit.Before;

/** Test helper: each test runs on a 1280x720 view initialized as a TV app does, and finalized after it. */
abstract class InitializedView {

	protected TvView view;

	@Before
	public void initialize() {
		view = TvView.initialized(1280, 720);
	}

	@After
	public void finish() {
		view.Browser_Finalize();
	}
}
