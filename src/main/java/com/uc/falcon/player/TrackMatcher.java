package com.uc.falcon.player;

/**
 * Predicate on track indices; true means the track matches.
 */
public interface TrackMatcher {

	/**
	 * Check if track matches the &quot;TrackMatcher&quot;.
	 *
	 * @param trackIndex Index of the track to check.
	 */
	boolean accept(int trackIndex);
}
