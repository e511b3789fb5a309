/*
 * Holds shared SimpleDateFormat instances for fixed patterns. It also builds new formatters and
 * parses text into Date, using "yyyy-MM-dd HH:mm:ss" when no pattern is given.
 */
package com.soldevex.core.util;

import android.annotation.SuppressLint;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
	
	/**
	 * Created once when the class loads, so it holds that moment unless a caller changes it.
	 */
	public static Calendar calendar = Calendar.getInstance();
	public static SimpleDateFormat sdftitle = new SimpleDateFormat("yyyy-MM-dd _ HH:mm:ss");
	public static SimpleDateFormat sdfsecond = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat sdfd = new SimpleDateFormat("yyyy/MM/dd");
	public static final SimpleDateFormat sdfh = new SimpleDateFormat("yyyy/MM/dd/HH");
	public static final SimpleDateFormat sdfm = new SimpleDateFormat("yyyy/MM");
	
	public static final SimpleDateFormat sdfy = new SimpleDateFormat("yyyy");
	
	public static SimpleDateFormat getSimpleDateFormat(){
		return getSimpleDateFormat(null);
	}
	
	/**
	 * Only null picks the default here. An empty pattern goes to SimpleDateFormat as is, unlike in
	 * formatStr2Date.
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern){
		SimpleDateFormat sdf = null;
		if(pattern==null)
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		else
			sdf = new SimpleDateFormat(pattern);
		return sdf;
	}
	
	public static Date formatStr2Date(String str){
		return DateUtils.formatStr2Date(str, null);
	}
	
	public static Date formatStr2Date(String str,String pattern){
		Date date = null;
		
		// A null string gives null without building a formatter.
		if(str==null){
			date = null;
		}else{
			SimpleDateFormat sdf = null;
			if(pattern==null||pattern.equals(""))
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			else
				sdf = new SimpleDateFormat(pattern);
			// parse with a ParsePosition returns null instead of throwing when the text doesn't
			// match, for example slash-separated text against the default dash pattern. Text after
			// a successful match is ignored.
			ParsePosition pos = new ParsePosition(0);
			date = sdf.parse(str, pos);
		}
		
		return date;
	}
}
