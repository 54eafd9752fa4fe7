/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package com.seldevex.game.zambo;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE = "com.seldevex.game.zambo.permission.C2D_MESSAGE";
	}
}
