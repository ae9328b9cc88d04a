/*
 * A RetryLaterException subtype with no members, so handlers for RetryLaterException also catch
 * it.
 */
package com.elnonex.view.exception;

public class SecondRetryLaterException extends RetryLaterException {
}
