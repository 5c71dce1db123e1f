/*
 * Holds a user-info response whose fields arrive as strings, and builds a User from them either as
 * they are or with the free-text fields URL-decoded.
 */
package com.drataro.result;

import com.drataro.domain.User;

import java.net.URLDecoder;
import java.util.Date;

/**
 * 获取用户信息 ,实体返回参数类
 *
 *
 */
public class UserResult {
	int code;
	String nickname;
    String sex;
    String birthday;
    String university;
    String grade;
    String monologue;
    String hobby;
    String major;
    
    

	public UserResult(int code_r, String nickname_r,
			String sex_r, String birthday_r, String university_r,
			String grade_r, String monologue_r, String hoby_, String major_) {
		code = code_r;
		nickname = nickname_r;
		sex = sex_r;
		birthday = birthday_r;
		university = university_r;
		grade = grade_r;
		monologue = monologue_r;
		hobby = hoby_ ;
		major = major_ ;
	}

    public UserResult() {
        super();
    }

    /**
     * Numeric fields go through Integer.valueOf and birthday is taken as epoch milliseconds, so a
     * null or non-numeric value throws NumberFormatException; a birthday of "0" gives the epoch
     * instant.
     */
    public User getUser(){
    	User res = new User();
    	res.setGender(Integer.valueOf(sex));
    	res.setBirthdayDate(new Date(Long.parseLong(birthday)));
    	res.setNickname(nickname);
    	res.setUniversity(Integer.valueOf(university));
    	res.setGrade(Integer.valueOf(grade));
    	res.setMonologue(monologue);
    	res.setHobby(hobby);
    	res.setMajor(Integer.valueOf(major));
    	return res ;
    }
    
    /**
     * Same as getUser, except that nickname, monologue and hobby are URL-decoded with the platform
     * default charset, so "a+b%21" becomes "a b!".
     */
    public User getURLDecodedUser(){
		User res = new User();
    	res.setGender(Integer.valueOf(sex));
    	res.setBirthdayDate(new Date(Long.parseLong(birthday)));
    	res.setNickname(URLDecoder.decode(nickname));
    	res.setUniversity(Integer.valueOf(university));
    	res.setGrade(Integer.valueOf(grade));
    	res.setMonologue(URLDecoder.decode(monologue));
    	res.setHobby(URLDecoder.decode(hobby));
    	res.setMajor(Integer.valueOf(major));
    	return res ;
    }
    
	public int getCode() {
		return code ;
	}
}
