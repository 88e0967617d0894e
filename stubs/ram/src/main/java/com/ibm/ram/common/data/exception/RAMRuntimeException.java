// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.common.data.exception;

/** A failure of the RAM session (unchecked, as scmi-ram catches it without declaring it). */
public class RAMRuntimeException extends RuntimeException {

	public RAMRuntimeException(String message) {
		super(message);
	}
}
