package com.ktplay.open;

/**
 * Stand-in for KTPlay's error of a failed call.
 */
public class KTError {
}
