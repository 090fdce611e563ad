/*
 * Integer codes 0 to 6 for the kinds of maintenance action, shared as interface constants.
 */
package com.solrinix.frame;

public interface MaintainType {
	public static final int SELECT = 0;
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;
	public static final int TO_HISTORY = 4;
	public static final int FINISH = 5;
	public static final int PRINT = 6;
}
