/*
 * Serializable point with short coordinates; toString widens them to int, as in "Point(3, -4)".
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class AddSavePointinfo implements Serializable
{
	private static final long serialVersionUID = -5012407744421137737L;

	public short x, y;
	
	public AddSavePointinfo(short X, short Y) 
	{
		this.x = X;
		this.y = Y;
	}
	
	public String toString()
	{
		return "Point(" + (int)x + ", " + (int)y + ")";
	}
}
