// Stand-in for the KTPlay community SDK: an error with its code.
package com.ktplay.open;

public class KTError {
	public static final int NETWORK_UNAVAILABLE = 10101;
	public int code;
	public String description;

	KTError(int code, String description) {
		this.code = code;
		this.description = description;
	}
}
