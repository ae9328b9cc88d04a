package com.elnonex.view.exception;

/**
 * Retry later.
 */
public class RetryLaterException extends Exception {
}
