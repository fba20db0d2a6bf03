package com.talvotia.classical;

/**
 * Conversions between player times, their labels and the 0-100 seek bar.
 */
public class Utilities {

	/** 65000 gives "1:05"; hours are shown only when there are any, as in "1:01:05". */
	public String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / 3600000;
		long minutes = milliseconds % 3600000 / 60000;
		long seconds = milliseconds % 60000 / 1000;
		String timer = hours > 0 ? hours + ":" + (minutes < 10 ? "0" : "") : "";
		return timer + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	/** Percent of the track played, 0-100. */
	public double getProgressPercentage(long currentDuration, long totalDuration) {
		return currentDuration * 100.0 / totalDuration;
	}

	/** A 0-100 seek bar position as milliseconds into a track of the given length. */
	public int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}
}
