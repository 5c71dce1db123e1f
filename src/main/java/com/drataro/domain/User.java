/*
 * Models a user profile: name, nickname, gender, free-text fields, voice clip, and university,
 * grade and major stored as indexes into string-array resources. Birthday is kept both as a Date
 * and as a "yyyy-MM-dd" string. setBirthdayDate keeps the two in step and puts a masked string in
 * place when the year gap is under 18. Age, constellation and the display strings are derived from
 * these fields on each call. getSaveBundle and the Bundle constructor save and restore the
 * profile, with the birthday stored as epoch millis.
 */
package com.drataro.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.drataro.R;
import com.drataro.components.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class User {
	
	public static final String USER_STRING_HOBBY = "兴趣";
	public static final String USER_STRING_MONOLOGUE = "心愿";
	public static final String USER_STRING_GENDER = "性别";
	public static final String USER_STRING_NAME = "姓名";
	public static final String USER_STRING_NICKNAME = "昵称";
	public static final String USER_STRING_CONSTELLATION = "星座";
	public static final String USER_STRING_GRADE  = "学历";
	public static final String USER_STRING_MAJOR = "学科";
	public static final String USER_STRING_UNIVERSITY = "学校";
	public static final String USER_STRING_VOICE = "录音";
	public static final String USER_STRING_VOICELEN = "录音长度";
	public static final String USER_STRING_BIRTHDAY = "生日";
	
	/**
	 * Numeric field codes; the values are not contiguous, so do not use them as array positions.
	 */
	public static final int USER_MESSAGE_NAME = 0;
	public static final int USER_MESSAGE_MONOLOGUE = 2;
	public static final int USER_MESSAGE_GENDER = 1;
	public static final int USER_MESSAGE_AGE = 12;
	public static final int USER_MESSAGE_NICKNAME = 11;
	public static final int USER_MESSAGE_CONSTELLATION = 10;
	public static final int USER_MESSAGE_GRADE = 15;
	public static final int USER_MESSAGE_MAJOR = 14;
	public static final int USER_MESSAGE_UNIVERSITY = 13;
	public static final int USER_MESSAGE_HOBBY = 7;
	public static final int USER_MESSAGE_VOICE = 16;
	public static final int USER_MESSAGE_VOICELEN = 17;
	public static final int USER_MESSAGE_BIRTHDAY = 18;
	
	/**
	 * Unused by this class; constructors without an id set id to -1, which makes isLegal false.
	 */
	public static final int DEFAULT_USERID = 1;
	private int id;
	private String name;
	/**
	 * Values other than 0 and 1 occur: constructors use -1 for unknown.
	 */
	private int gender; // 1表示男生    0 表示女生
	private String nickname;
	private String monologue;
	private String hobby ;
	private int university;
	private int grade;
	private String voiceURL;
	private int voicelen;
	private int major;
	private String birthday; // 生日  格式yyyy-MM-dd
	private Date birthdayDate; // 生日
	/**
	 * Stores birthdayDate as millis and not the birthday string. The string is rebuilt on restore,
	 * so a masked value is not kept as-is.
	 */
	public Bundle getSaveBundle(){
		Bundle bundle = new Bundle();
		bundle.putInt("id",id);
		bundle.putInt("gender", gender);
		bundle.putInt("university", university);
		bundle.putInt("major", major);
		bundle.putInt("grade", grade);
		bundle.putInt("voicelen", voicelen);
		bundle.putLong("birthday", birthdayDate.getTime());
		bundle.putString("name", name);
		bundle.putString("nickname", nickname);
		bundle.putString("monologue", monologue);
		bundle.putString("hobby", hobby);
		bundle.putString("voiceURL", voiceURL);
		return bundle;
	}
	public User(Bundle bundle) {
		this.id = bundle.getInt("id");
		this.gender = bundle.getInt("gender");
		this.university = bundle.getInt("university");
		this.grade = bundle.getInt("grade");
		this.voicelen = bundle.getInt("voicelen");
		this.major = bundle.getInt("major");
		this.name = bundle.getString("name");
		this.nickname = bundle.getString("nickname");
		this.monologue = bundle.getString("monologue");
		this.hobby = bundle.getString("hobby");
		this.voiceURL = bundle.getString("voiceURL");
		// Goes through the setter so the birthday string is rebuilt, or masked, from the restored
		// Date.
		setBirthdayDate(new Date(bundle.getLong("birthday")));
	}
	public User() {
		id = -1 ;
		gender = -1 ;
		name = "";
		hobby = "";
		nickname = "";
		monologue = "";
		university = -1 ;
		grade = -1;
		voiceURL = "" ;
		voicelen = -1 ;
		major = -1 ;
		birthday = "" ;
		// Only the no-arg and name constructors set these defaults directly, without
		// setBirthdayDate, so birthday stays "" and not a formatted date.
		birthdayDate = new Date();
	}

	public User(String name, int gender) {
		id = -1 ;
		this.name = name;
		this.gender = gender;
		hobby = "";
		nickname = "";
		monologue = "";
		university = -1 ;
		grade = -1;
		voiceURL = "" ;
		voicelen = -1 ;
		major = -1 ;
		birthday = "" ;
		birthdayDate = new Date();
	}

	public User(int id, String name, int gender) {
		this.id = id;
		this.name = name;
		this.gender = gender;
		hobby = "";
		nickname = "";
		monologue = "";
		university = -1 ;
		grade = -1;
		voiceURL = "" ;
		voicelen = -1 ;
		major = -1 ;
		birthday = "" ;
		birthdayDate = new Date();
	}

	public int getVoicelen() {
		return voicelen;
	}

	public void setVoicelen(int voicelen) {
		this.voicelen = voicelen;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAge() {
		int res = 0;
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		Date date = new Date();
		cal.setTime(date);
		Calendar cal2 = Calendar.getInstance(Locale.CHINA);
		cal2.setTime(birthdayDate);
		// Prefers the Date. If it is null, the method falls back to parsing the string with the
		// deprecated Date(String) constructor. If both are null, it returns 0.
		if(birthdayDate != null)
			res = getAge(birthdayDate);			
		else{
			if(birthday!=null){
				Date birthDay = new Date(birthday);
				cal.setTime(birthDay);
				res = getAge(birthDay);
			}
		}
		return res;
	}

	public int getAge(Date birthDay) {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

		cal.setTime(birthDay);
		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

		// Subtracts one year when this year's birthday has not come yet. For example, a birthday
		// on 5/10 checked on 5/9 gives the year gap minus 1, and checked on 5/10 gives the full
		// gap.
		int age = yearNow - yearBirth;
		if (monthNow == monthBirth) { // 同月 判断是否生日
			if (dayOfMonthNow < dayOfMonthBirth) {
				age--;
			}

		} else if (monthNow < monthBirth) {
			age--;
		}
		return age;
	}

	public String getAgeToString(){
		String s = "";
		// Returns "" for ages under 18, so minors show no age. getAge runs twice here.
		if(this.getAge()<18){
			return s;
		}
		s= "" + this.getAge();
		return s;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGender() {
		return gender;
	}
	
	/**
	 * Swaps 1 and 0; any other value, such as -1, comes back unchanged.
	 */
	public int getReverseGender(){
		int res=1;
		if(gender==1){
			res = 0;
		}else{
			if(gender==0){
				res = 1;
			}else{
				res = gender;
			}
		}
		return res;
	}
	
	public String getGenderToString() {
		String s = "";
		switch (gender) {
		case 0:
			s = "女";
			break;
		case 1:
			s = "男";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMonologue() {
		return monologue;
	}

	public void setMonologue(String monologue) {
		this.monologue = monologue;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getConstellation() {
		// The default is a single space, returned when there is no Date or the age is under 18.
		String str = " ";
		if(birthdayDate==null || getAge()<18){
			return str ;
		}
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTime(birthdayDate);
		int month =  cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		MyLog.w("time", "month="+month +" day="+day);
		// Encodes month and day as one number. For example, March 25 → 325, which falls in 321–420
		// and picks the sign of that range. The last branch wraps across year end, covering ≤120
		// or ≥1222.
		int date = month*100 + day ;
		if(date<=219 && date>=121){
			str = "水瓶座";
		}else if(date<=320 && date>=220){
			str = "双鱼座"; 
		}else if(date<=420 && date>=321){
			str = "白羊座"; 
		}else if(date<=521 && date>=421){
			str = "金牛座"; 
		}else if(date<=621 && date>=522){
			str = "双子座"; 
		}else if(date<=722 && date>=622){
			str = "巨蟹座"; 
		}else if(date<=823 && date>=723){
			str = "狮子座"; 
		}else if(date<=923 && date>=824){
			str = "处女座"; 
		}else if(date<=1023 && date>=924){
			str = "天秤座"; 
		}else if(date<=1122 && date>=1024){
			str = "天蝎座"; 
		}else if(date<=1221 && date>=1123){
			str = "射手座"; 
		}else if(date<=120 || date>=1222){
			str = "魔羯座"; 
		}		
		return  str;
	}

	public int getUniversity() {
		return university;
	}

	public String getUniversityToStr(Context context) {
		String res = "";
		// A negative index means not set and gives an empty string. Otherwise the index must lie
		// inside R.array.universities.
		if(university < 0){
			return res;
		}
		String[] universities = context.getResources().getStringArray(R.array.universities);
		res = universities[university];
		return res;
	}
	
	public void setUniversity(int university) {
		this.university = university;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getVoiceURL() {
		return voiceURL;
	}

	public void setVoiceURL(String voiceURL) {
		this.voiceURL = voiceURL;
	}
	
	public String getBirthday() {
		return birthday;
	}
	public int getMajor() {
		return major;
	}
	public String getMajorToStr(Context context){
		String res = "";
		if(major < 0){
			return res;
		}
		String[] majors = context.getResources().getStringArray(R.array.majors);
		// An index at or beyond the array end falls back to the last entry.
		if (major >= majors.length) {
			res = majors[majors.length-1];
		} else {
			res = majors[major];

		}
		return res;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public String genderToCodedString(){
		// Only 0 maps to "0"; every other value, including -1, maps to "1".
		return gender==0?"0":"1";
	}
	
	public String getGradeToString(Context context){
		String sGrade;
		// A negative index gives an empty string; otherwise the index reads R.array.grades
		// directly.
		if(grade < 0){
			return "";
		}else{
			String[] grades = context.getResources().getStringArray(R.array.grades);
			sGrade = grades[grade];
		}
		return sGrade;
	}
	public Date getBirthdayDate() {
		return birthdayDate;
	}
	public void setBirthdayDate(Date date) {
		Date now = new Date();
		// Compares calendar years only. For example, someone born late in year N is treated as 18
		// from the start of year N+18. The Date is still stored, but the string is masked.
		if(now.getYear()-date.getYear()<18){
			birthday = "XXXX-XX-XX";
			birthdayDate = date ;
			return ;
		}
		birthdayDate = date;
		@SuppressWarnings("deprecation")
		SimpleDateFormat dateDf  = new SimpleDateFormat("yyyy-MM-dd"); 
		birthday = dateDf.format(date); 
	}
	public boolean isLegal() {
		// Needs a positive id, a known gender (0 or above) and a non-null nickname, so
		// default-constructed users fail.
		return id>0 && gender>=0 && nickname!=null;
	}
	
	/**
	 * 拷贝用户信息
	 */
	public static User copyUser(User source){
		if(source==null){
			return new User();
		}
		User target = new User();
		// The setter rebuilds the birthday string, which may be masked. The same Date instance is
		// shared with the source, not duplicated.
		target.setBirthdayDate(source.birthdayDate);
		target.setGender(source.gender);
		target.setGrade(source.grade);
		target.setHobby(source.hobby);
		target.setId(source.id);
		target.setMajor(source.major);
		target.setMonologue(source.monologue);
		target.setName(source.name);
		target.setNickname(source.nickname);
		target.setUniversity(source.university);
		target.setVoicelen(source.voicelen);
		target.setVoiceURL(source.voiceURL);
		return target;
	}

	
	

}
