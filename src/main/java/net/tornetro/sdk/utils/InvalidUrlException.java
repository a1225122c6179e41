/*
 * IOException subtype that wraps a URL-syntax cause, so it passes through IOException handling.
 */
package net.tornetro.sdk.utils;

import java.io.IOException;

public class InvalidUrlException extends IOException {

	public InvalidUrlException(Throwable e) {
		super(e);
	}

}
