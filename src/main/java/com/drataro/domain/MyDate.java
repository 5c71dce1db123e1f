/*
 * Countdown value split into hours, minutes and seconds. setCountDown fixes an end time and splits
 * the duration. fresh recomputes the fields from that end time and clamps them to zero once it
 * passes. countDownOneSec only steps the fields down by one second without touching the end time.
 * fresh needs setCountDown to have run first, since endDate starts null.
 */
package com.drataro.domain;

import android.annotation.SuppressLint;

import com.drataro.components.MyLog;

import java.util.Date;

@SuppressLint("DefaultLocale")
public class MyDate {
private	Date endDate;
private int hour = 0;
private int min = 0;
private int sec = 0;

public MyDate()
{
}

public MyDate(int hour,int min,int sec)
{
	this.hour=hour;
	this.min = min;
	this.sec=sec;
}


public int getHour() {
	return hour;
}

public void setHour(int hour) {
	this.hour = hour;
}

public int getMin() {
	return min;
}

public void setMin(int min) {
	this.min = min;
}

public int getSec() {
	return sec;
}

public void setSec(int sec) {
	this.sec = sec;
}

public void setCountDown(long milLi)
{
	Date now=new Date(); 
	endDate=new Date(now.getTime()+milLi);
    // Example: 3725000 ms is 3725 s, giving 1 h, 2 min and 5 s.
    long seconds = milLi/1000;     
    hour = (int) (seconds/3600);     
    min = (int) ((seconds-hour*3600)/60);     
    sec = (int) (seconds%60);
    MyLog.i("setCountDown", "hour="+hour+" min="+min+" sec="+sec);
}


public void setCountDown(int hour,int min,int sec)
{
	// The sum is computed in int before the cast, so totals beyond Integer.MAX_VALUE ms, about 596
	// hours, wrap.
	long milLi=(long) (hour*60*60*1000+min*60*1000+sec*1000);
	setCountDown(milLi);
}
public void countDownOneSec()
{
	if(sec>0||min>0||hour>0)
	{
		int secM=sec+min*60+hour*60*60;
		secM--;
		hour=secM/(60*60);
		min=(secM-hour*3600)/60;
		sec=secM%60;
		 MyLog.i("setCountDown", "hour="+hour+" min="+min+" sec="+sec);
	}
}
public void fresh()
{
	Date now=new Date();  
	long left=endDate.getTime()-now.getTime();
	if(left>0)
	{
		 long seconds = left/1000;
		 hour = (int) (seconds/3600);     
		 min = (int) ((seconds-hour*3600)/60);     
		 sec = (int) (seconds%60); 
	}else
	{
		sec=min=hour=0;
	}
}
public String toStringHMS()
{
	return String.format("%02d:%02d:%02d",hour,min,sec);
}
/**
 * Hours are left out, so 1:02:05 prints as 02:05.
 */
public String toStringMS()
{
	return String.format("%02d:%02d",min,sec);
}
public boolean isCountDownFinish()
{
	if(hour+min+sec == 0)
		return true;
	return false;
}
}
