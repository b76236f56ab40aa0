/*
 * Loads the native floodcolor library in a static initializer so that instances can call the two
 * native bitmap methods declared here, whose work runs entirely in native code.
 */
package com.almero.app.skypen.jni;

import android.graphics.Bitmap;

public class FloodColor 
{   
    // Load floodcolor.so
    static 
    {
        try 
        {
            System.loadLibrary("floodcolor");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    private static final String	LIB_NAME	= "floodcolor";
        
	public native void fillColor(Bitmap bitmap, int x, int y, int fillColor, int tolerance);
	public native void oilEffect(Bitmap sourceBitmap, Bitmap effectBitmap); 

}
