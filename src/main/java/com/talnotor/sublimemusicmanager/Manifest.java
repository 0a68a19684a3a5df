package com.talnotor.sublimemusicmanager;

/**
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.talnotor.sublimemusicmanager.permission.C2D_MESSAGE";
	}
}
