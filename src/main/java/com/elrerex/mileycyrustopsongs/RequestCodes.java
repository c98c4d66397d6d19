package com.elrerex.mileycyrustopsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents and permission requests. */
public final class RequestCodes {
	/**
	 * Static, so the codes start again from 1 in each new process.
	 */
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	/** A new code on each call. */
	static int next() {
		// Atomic, so two threads never get the same code. The first code is 1.
		return last.incrementAndGet();
	}
}
