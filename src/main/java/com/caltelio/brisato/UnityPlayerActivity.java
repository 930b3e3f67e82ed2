/*
 * Adds nothing to UnityPlayerNativeActivity; it is the same activity under another name.
 */
package com.caltelio.brisato;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
	
}
