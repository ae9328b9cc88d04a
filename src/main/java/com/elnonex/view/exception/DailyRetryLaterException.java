package com.elnonex.view.exception;

/**
 * Jobs should be retried the next day.
 */
public class DailyRetryLaterException extends RetryLaterException {
}
