// Stand-in for the outside statistics SDK com.cs.statistic, which can't be had.
package com.cs.statistic.beans;

/** An upload option; this stand-in applies none. */
public class OptionBean {

	public OptionBean(int option, boolean value) {
	}
}
