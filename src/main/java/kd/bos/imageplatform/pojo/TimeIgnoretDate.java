/*
 * Represents a time of day, without any date, as one int counting milliseconds since midnight. It
 * can be built from a Date, from a 24-hour clock (with or without milliseconds) or from a 12-hour
 * clock with an AM/PM marker; the clock constructors reject out-of-range parts. The hour, minute
 * and second getters derive their values from the count by division, and each setter swaps one
 * part while keeping the rest. after, before, compareTo and equals all compare the raw count.
 */
package kd.bos.imageplatform.pojo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * the date except year/month/day.
 * 
 */
public class TimeIgnoretDate
{
    public static final String AM="am";
    public static final String PM="pm";
    private static final String SSC_TASK_FORMPLUGIN = "ssc-task-formplugin";
    private static final String BOS_IMAGE_FORMPLUGIN = "bos-image-formplugin";
	/**
	 * Built through the validated constructors, the value lies from 0 to 86,399,999. setTime and
	 * the part setters store whatever they are given.
	 */
	private int time =0;
		
	public TimeIgnoretDate() {
		super();
	}
	
	public TimeIgnoretDate(Date date){
	    // Uses the default Calendar, so the time of day is read in the JVM's default time zone.
	    // For 13:05:07.250 the value is (46800+300+7)*1000+250 = 47,107,250.
	    Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int msecond = cal.get(Calendar.MILLISECOND);
        int time = hour * 3600 + minute * 60 + second;
        this.time = time * 1000 + msecond;
	}

    /**
     * 指定时分秒毫秒产生对象
     * 
     * @param hour
     *            24小时制小时数
     * @param minute
     *            分钟数
     * @param second
     *            秒数
     * @param milliSecond
     *            毫秒数
     */
    public TimeIgnoretDate(int hour, int minute, int second, int milliSecond) {
        this(hour, minute, second);
        // A millisecond value outside 1 to 999 is dropped without an error. For example, 1500
        // leaves the time at whole seconds.
        if (milliSecond > 0 && milliSecond < 1000) {
            this.time += milliSecond;
        }
    }

    /**
     * 指定时分秒产生对象
     * 
     * @param hour
     *            24小时制小时数
     * @param minute
     *            分钟数
     * @param second
     *            秒数
     */
    public TimeIgnoretDate(int hour, int minute, int second) {
        // Each out-of-range part throws IllegalArgumentException with a localized message, so no
        // object is created.
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，需要一个大于等于0小于24的值，hour：%1$s", "TimeIgnoretDate_0", BOS_IMAGE_FORMPLUGIN, new Object[0]), hour));
        }
        if (minute < 0 || minute >= 60) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，0≤参数<60，minute：%1$d。", "TimeIgnoretDate_1", BOS_IMAGE_FORMPLUGIN, new Object[0]), minute));
        }
        if (second < 0 || second >= 60) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，0≤参数<60，second：%1$d。", "TimeIgnoretDate_2", BOS_IMAGE_FORMPLUGIN, new Object[0]), second));
        }
        int time = hour * 3600 + minute * 60 + second;
        this.time = time * 1000;
    }

    /**
     * 指定时分秒以及上下午产生对象
     * 
     * @param hour
     *            12小时制小时数
     * @param minute
     *            分钟数
     * @param second
     *            秒数
     * @param AMorPM
     *            上下午，使用上下午常量
     */
    public TimeIgnoretDate(int hour, int minute, int second, String AMorPM) {
    	int time = 0;
        if (hour < 1 || hour > 12) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，0<参数≤12，hour：%1$s。", "TimeIgnoretDate_3", BOS_IMAGE_FORMPLUGIN, new Object[0]), hour));
        }
        if (minute < 0 || minute >= 60) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，0≤参数<60，minute：%1$s。", "TimeIgnoretDate_1", BOS_IMAGE_FORMPLUGIN, new Object[0]), minute));
        }
        if (second < 0 || second >= 60) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("参数格式不正确，0≤参数<60，second：%1$s。", "TimeIgnoretDate_2", BOS_IMAGE_FORMPLUGIN, new Object[0]), second));
        }
        // hour%12 maps 12 AM to 0 and 12 PM to 12. For example, 3 PM gives (3+12)*3600 = 54,000
        // seconds. Any other marker string, including null, leaves the hour part at zero.
        if (AM.equals(AMorPM))
        {
        	time = (hour%12) * 3600;
        }
        else if (PM.equals(AMorPM))
        {
        	time = (hour%12+12) * 3600;
        }
        time += minute * 60 + second;
        this.time = time * 1000;
    }
    public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
	
	/**
	 * after method.
	 * @param when TimeIgnoretDate to compare with.
	 * @return true or false.
	 */
	public boolean after(TimeIgnoretDate when)
	{
		// Strict comparisons, so for equal times both after and before return false.
		return this.time > when.time;
	}
	
	/**
	 * before method.
	 * @param when TimeIgnoretDate to compare with.
	 * @return true or false.
	 */
	public boolean before(TimeIgnoretDate when)
	{
		return this.time < when.time;
	}

	/**
	 * @return hour
	 */
	public int getHour()
	{
		// Integer division: 47,107,250 / 1000 = 47107 seconds, / 60 = 785 minutes, / 60 = 13
		// hours.
		return time / 1000 / 60 / 60;
	}
	
	/**
	 * @return minute
	 */
	public int getMinute()
	{
		// Continuing the example, 785 % 60 gives 5 minutes.
		return (time / 1000 / 60)%60;
	}
	
	/**
	 * @return second
	 */
	public int getSecond()
	{
		// 47107 % 60 gives 7 seconds.
		return (time / 1000)%60;
	}
	
	/**
	 * @param hour hour
	 */
	public void setHour (int hour)
	{
		// Removes the current hour's milliseconds and adds the new ones, keeping minutes, seconds
		// and milliseconds. setHour(9) on 47,107,250 gives 47,107,250 - 46,800,000 + 32,400,000 =
		// 32,707,250. The argument is not range-checked.
		int temp = time - getHour()*60*60*1000;
		temp += hour*60*60*1000;
		time=temp;
	}
	
	/**
	 *@param minute min 
	 */
	public void setMinute (int minute)
	{
		// Works like setHour, but only the minute part is replaced.
		int temp = time - getMinute()*60*1000;
		temp += minute*60*1000;
		time=temp;		
	}
	
	/**
	 *@param second second 
	 */
	public void setSecond (int second)
	{
		// Only the whole-second part is replaced; milliseconds are kept.
		int temp = time - getSecond()*1000;
		temp += second*1000;
		time=temp;		
	}
	  public int compareTo(TimeIgnoretDate when)
	  {
		  	// Returns the signed difference in milliseconds, so the sign gives the order. Values
		  	// within one day cannot overflow an int.
		  	return this.time - when.time;
	  }
	  
	  @Override
	  public boolean equals(Object when)
	  {
		  if (when == null)
		  {
			  return false;
		  }
		  if (this == when)
		  {
			  return true;
		  }
		  if (when instanceof TimeIgnoretDate)
		  {
			  // Two instances are equal only when their millisecond counts match exactly, so
			  // 13:05:07.000 and 13:05:07.250 differ.
			  return this.time == ((TimeIgnoretDate)when).time;
		  }  
		 
		  return false;		  
	  }

	  @Override
	  public int hashCode()
	  {
		  return this.time;
	  }
}
