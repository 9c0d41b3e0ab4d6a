package com.mivorio.dev137436.app218347;

/**
 * Stand-in for the ad service's settings: only the placement the pages name.
 */
public class AdSettings {

	public enum AdPlacement { BOTTOM }
}
