/*
 * The constant names are the stored values, so renaming a constant changes what is stored.
 */
package com.draderen.monstaxalbumoffline;

/**
 * The state of a playlist manager's last request. The managers keep it in shared preferences
 * under its name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
