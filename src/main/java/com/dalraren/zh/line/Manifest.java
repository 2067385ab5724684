package com.dalraren.zh.line;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission Required to be able to receive messages in this application
		 */
		public static final String C2D_MESSAGE="com.dalraren.zh.line.permission.C2D_MESSAGE";
	}
}
