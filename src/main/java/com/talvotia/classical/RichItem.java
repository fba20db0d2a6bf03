package com.talvotia.classical;

/**
 * One track row of the album screen: its title and the id of its state icon.
 */
public class RichItem {
	public String title;
	public int icon;
}
