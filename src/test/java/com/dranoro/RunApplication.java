package com.dranoro;

/**
 * MyApplication as the tests run it. Robolectric calls onTerminate after every test, which a phone never
 * does (it is for emulated processes only); MyApplication's exits the JVM there, so the tests skip it.
 */
public class RunApplication extends MyApplication {
	@Override
	public void onTerminate() {
	}
}
