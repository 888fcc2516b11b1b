// Stand-in for the outside statistics SDK com.cs.statistic, which can't be had.
package com.cs.statistic;

public interface OnInsertDBListener {

	void onBeforeInsertToDB();

	void onInsertToDBFinish();
}
