/*
 * Linear interpolator that remembers the last fraction it was asked for, so getColor can blend two
 * colors in HSV at the animation's current point.
 */
package com.drataro.components;

import android.graphics.Color;
import android.view.animation.LinearInterpolator;

public class MyInterPolator  extends  LinearInterpolator{
	private float temp=0;
	private float[] hsvBefore= new float[3];
	private float[] hsvAfter= new float[3];
	private float hMinus;
	private float sMinus;
	private float vMinus;

	public MyInterPolator(int colorBefore, int colorAfter)
	{
		Color.colorToHSV(colorBefore, hsvBefore);
		Color.colorToHSV(colorAfter, hsvAfter);
		hMinus=hsvAfter[0]-hsvBefore[0];
		sMinus=hsvAfter[1]-hsvBefore[1];
		vMinus=hsvAfter[2]-hsvBefore[2];
	}
	@Override
	public float getInterpolation (float input)
	{
		temp=input;
		return temp;
	}
	public float getTemp()
	{
		return temp;
	}

	/**
	 * Each HSV channel moves in a straight line. Hue 0 to 240 at fraction 0.5 gives 120, and hue
	 * 350 to 10 passes through 180 rather than wrapping through 0.
	 */
	public int getColor()
	{
		float[] temphsv = new float[3];
		temphsv[0]=hsvBefore[0]+hMinus*temp;
		temphsv[1]=hsvBefore[1]+sMinus*temp;
		temphsv[2]=hsvBefore[2]+vMinus*temp;
		return Color.HSVToColor(temphsv);
	}

}
