/*
 * Stand-in for the DecoView arc chart library's reveal effects; the stand-in shows the series.
 */
package com.hookedonplay.decoviewlib.a;

public class l {
	public enum a {
		EFFECT_SPIRAL_OUT_FILL, EFFECT_SPIRAL_OUT
	}
}
