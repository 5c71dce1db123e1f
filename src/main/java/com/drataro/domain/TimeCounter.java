/*
 * Steps through a day's list of time points that alternate between waiting and matching. Each call
 * reports the delay to the current point and then moves a cyclic index to the next one. TimeUtil
 * builds the list from a server Calendar or from the phone clock. The current phase is kept in a
 * static field, so every instance shares it. resetMark() puts the index on the first point still
 * in the future; setSystime() and correctFinalTimeList() move every point to match the gap between
 * server and phone clocks.
 */
package com.drataro.domain;

import com.drataro.components.MyLog;
import com.drataro.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 *刷新页面定时器刷新时间计算
 */
public class TimeCounter {
	public static int WAIT2MATCH = 0 , MATCHING = 1 ; //标记当前处于匹配状态还是请求状态
	/**
	 * Static, so setMode on any instance changes what getMode returns for all of them.
	 */
	private static int mode = WAIT2MATCH ; 
	
	/**
	 * Index into finalTimeLongs; even positions are waiting phases and odd positions are matching
	 * phases.
	 */
	private int mark = 0 ; //用于finalTimeLongs 计数器
	private List<Long> finalTimeLongs;
	private long systime ;    // 时间戳
	/**
	 * Phone time at the moment setSystime was called; correctFinalTimeList uses it together with
	 * systime.
	 */
	private long systimeReceiveTime ; //收到时间戳时手机的时间戳
	private Calendar systemcCalendar; // 时间戳转Calendar类
	
	/**
	 * Leaves the list null, so set it with setFinalTimeList or setFinalTimeListByArray before
	 * calling any method that reads it.
	 */
	public TimeCounter(){}
	public TimeCounter(Calendar systemCalendar){
		setSystemCalendar(systemCalendar);
		finalTimeLongs = TimeUtil.getTodayMatchTimes(systemCalendar.getTimeInMillis()) ;
		resetMark();
	}
	
	public TimeCounter(Calendar systemCalendar, long phoneTime){
		setSystemCalendar(systemCalendar);
		long minus = phoneTime - systemCalendar.getTimeInMillis();
		
		MyLog.e("TimeCounter", "minus = " + minus);
		MyLog.e("TimeCounter", "minus2 = " + (phoneTime - systime));
		// The phone clock is trusted only if it is within 60,000 ms of server time. Otherwise the
		// schedule is built from server time.
		if (Math.abs(minus) < 1000*60) {
			finalTimeLongs = TimeUtil.getTodayMatchTimesByNow(phoneTime) ;
		} else {
			finalTimeLongs = TimeUtil.getTodayMatchTimes(systemCalendar.getTimeInMillis());
		}
		
		resetMark();
	}
	
	public Calendar getSystemcCalendar() {
		return systemcCalendar;
	}
	public void setSystemCalendar(Calendar systemCalendar) {
		this.systemcCalendar = systemCalendar;
	}
	public void setSystemCalendar(long systemCalendar) {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(systemCalendar);
		this.systemcCalendar = cal;
	}
	public List<Long> getFinalTimeList(){
		return finalTimeLongs ;
	}
	/**
	 * Copies to a primitive array, for example to store the schedule. setFinalTimeListByArray
	 * rebuilds it in a new ArrayList.
	 */
	public long[] getFinalTimeListToArray(){
		long[] res = new long[finalTimeLongs.size()];
		for(int i=0;i<res.length;i++){
			res[i] = this.finalTimeLongs.get(i);
		}
		return res;
	}
	public void setFinalTimeListByArray(long[] array){
		finalTimeLongs = new ArrayList<Long>();
		for(int i=0;i<array.length;i++){
			finalTimeLongs.add(array[i]);
		}
	}
	/**
	 * Does not move mark; call resetMark afterwards so mark indexes the new list.
	 */
	public void setFinalTimeList(List<Long> finalTimeLongs){
		this.finalTimeLongs = finalTimeLongs ;
	}
	
	//比较当前时间与终值获取匹配时间
	public long getMatchTime(){
		// Returns the first point after now and sets the mode from that point's parity. If every
		// point has passed, it returns point 0, but the mode is left at the parity of the last
		// index. The list must not be empty.
		Date now = new Date();
		for(int i=0;i<finalTimeLongs.size();i++){
			if(i%2 == 0){
				setMode(WAIT2MATCH);
			} else{
				setMode(MATCHING);
			}
			if(now.getTime()<finalTimeLongs.get(i))
				return finalTimeLongs.get(i) ;
		}
		return finalTimeLongs.get(0);
	}
	
	
	//获取到下一次开始匹配的间隔时间(毫秒)
	public long  getNext(){
		if(mark%2 == 0){
			setMode(WAIT2MATCH);
		} else{
			setMode(MATCHING);
		}
			
		long t = TimeUtil.getMinus(TimeUtil.getNextSecond(new Date().getTime()), 
				TimeUtil.getNextSecond(finalTimeLongs.get(mark)));
			MyLog.i("getnext","t="+t);
			MyLog.i("getnext","f="+finalTimeLongs.get(mark));
			// Wraps around. For example, with four points mark goes 3 → 0.
			mark = (mark+1)%finalTimeLongs.size();
			return t;		
	}
	//获取到下一次开始匹配的间隔时间(毫秒)
		public long  getNextFinalTime(){
			if(mark%2 == 0){
				setMode(WAIT2MATCH);
			} else{
				setMode(MATCHING);
			}
				
			// Target minus now. Unlike getNext, this does not go through TimeUtil.getMinus.
			long t =  TimeUtil.getNextSecond(finalTimeLongs.get(mark)) 
					- TimeUtil.getNextSecond(new Date().getTime()) ;
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				MyLog.e("TimeCounter", "finalTimeLongs.get(mark)=" + finalTimeLongs.get(mark) + " data="
						+ simpleDateFormat.format(finalTimeLongs.get(mark)));
				MyLog.e("TimeCounter", "now=" + new Date().getTime() + " data=" + simpleDateFormat.format(new Date().getTime()));
				mark = (mark+1)%finalTimeLongs.size();
				// A point that has already passed today is moved to tomorrow. For example, t =
				// -1,000 becomes 86,399,000 ms.
				if (t < 0) {
					t+=1000*60*60*24;
				}
				return t;		
		}
	
	//计数器移到下一个临界点，返回值恒为0
	public long getNextByCalendar(){
		if(mark%2 == 0){
			setMode(WAIT2MATCH);
		} else{
			setMode(MATCHING);
		}
			
		long t = TimeUtil.getMinus(TimeUtil.getNextSecond(new Date().getTime()), 
				TimeUtil.getNextSecond(finalTimeLongs.get(mark)));
			MyLog.i("getnext","t="+t);
			MyLog.i("getnext","f="+finalTimeLongs.get(mark));
			mark = (mark+1)%finalTimeLongs.size();
		return 0 ;
	}
	/**
	 * Reports the delay to the current point without moving mark or changing the mode.
	 */
	public long freshTime(){
		long t = TimeUtil.getMinus(TimeUtil.getNextSecond(new Date().getTime()), 
				TimeUtil.getNextSecond(finalTimeLongs.get(mark)));
		return t;
	}
	//根据当前时间修正计数器位置
	public void resetMark(){
		Date now = new Date();
		// If no point lies in the future, mark stays 0 and the mode stays WAIT2MATCH.
		mark = 0 ;
		setMode(WAIT2MATCH);
		for(int i=0;i<finalTimeLongs.size();i++){
			if(now.getTime()<finalTimeLongs.get(i)){
				if(i%2 == 0){
					setMode(WAIT2MATCH);
				} else{
					setMode(MATCHING);
				}
				mark = i ;
				MyLog.i("TimeCounter", "resetMark mark="+mark);
				break ;
			}
		}
	}
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		TimeCounter.mode = mode;
	}
	public long getSystime() {
		return systime;
	}
	/**
	 * Records phone time together with the server timestamp so correctFinalTimeList can apply the
	 * offset; call this before correcting.
	 */
	public void setSystime(long systime) {
		this.systime = systime;
		systimeReceiveTime = new Date().getTime();
	}
	
	//根据当前时间戳与systime比较差值 调整匹配队列里面的时间戳
	public void correctFinalTimeList(){
		// Replaces each point in place through TimeUtil.correctTime, using the stored server and
		// phone timestamps.
		for(int i=0;i<finalTimeLongs.size();i++){
			finalTimeLongs.set(i,TimeUtil.correctTime(systime,systimeReceiveTime,finalTimeLongs.get(i)));
		}
	}
}
