package com.elnonex.view.exception;

/**
 * No result.
 */
public class NoResultException extends Exception {
}
