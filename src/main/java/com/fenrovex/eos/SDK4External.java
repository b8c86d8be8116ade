/*
 * Exposes the package-private user-log call publicly; the second method also asserts false.
 */
package com.fenrovex.eos;

public class SDK4External extends SDK {

	static public void OutputUserLog(String inString) {
		SDK.OutputUserLog(inString);
	}

	static public void OutputUserLogAndAssert(String inString) {
		SDK.OutputUserLog(inString);
		assert false;
	}

}
