/*
 * Unchecked exception a callback throws to report a failed lookup; DaemonCache catches it and
 * falls back to stale data or a null marker.
 */
package com.eltevel.utils.cache;

public class DaemonCacheDataCallBackException extends RuntimeException {

	public DaemonCacheDataCallBackException() {
		super();
	}

	public DaemonCacheDataCallBackException(final String message) {
		super(message);
	}

	public DaemonCacheDataCallBackException(final Throwable cause) {
		super(cause);
	}

	public DaemonCacheDataCallBackException(final String message,
			final Throwable cause) {
		super(message, cause);
	}

}
