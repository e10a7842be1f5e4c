/*
 * Saves one user profile field by field into the private "user" shared preferences and rebuilds it
 * from them. setUser and getUser must use the same key for each field. Several keys differ from
 * the accessor names, such as "plan" for the plan year, "refer" for the refer year and
 * "major_name" for the major name. Passing null to setUser overwrites the keys it lists with
 * fallback values.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnedex.www.ncee.entity.User;

public class ShareUser {
	
	public static void setUser(Context context, User user){
		SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
		if(user != null){
			editor.putString("tel", user.getTel());
			editor.putString("name", user.getName());
			editor.putString("sex", user.getSex());
			editor.putString("school", user.getSchool());
			editor.putInt("grade", user.getGrade());
			editor.putString("province", user.getProvince());
			editor.putString("city", user.getCity());
			editor.putString("code", user.getCode());
			editor.putInt("score", user.getScore());
			editor.putInt("correct", user.getCorrect());
			editor.putString("type", user.getType());
            editor.putString("batch", user.getBatch());
            editor.putString("major_name", user.getMajorName());
            editor.putString("major_code", user.getMajorCode());
            editor.putInt("plan", user.getPlanYear());
            editor.putInt("refer", user.getReferYear());
            editor.putInt("coin", user.getCoin());
            editor.putInt("vipLevel", user.getVipLevel());
            editor.putInt("vipInt", user.getVipInt());
            editor.putString("picUrl", user.getPicUrl());
            editor.putString("invite", user.getInvite());
		}else{
			editor.putString("tel", null);
			editor.putString("name", null);
			editor.putString("sex", null);
			editor.putString("school", null);
			editor.putInt("grade", 3);
			editor.putString("province", null);
			editor.putString("city", null);
			editor.putString("code", null);
			editor.putInt("correct", -1);
			editor.putString("batch", null);
            editor.putString("major_name", null);
            editor.putString("major_code", null);
            editor.putInt("plan", -1);
            editor.putInt("refer", -1);
            editor.putInt("coin", 0);
            editor.putInt("vipLevel", -1);
            editor.putInt("vipInt", 0);
            editor.putString("picUrl", null);
            editor.putString("invite", null);
		}

		// commit writes to storage synchronously on the calling thread, unlike the apply used by
		// ShareConfig.
		editor.commit();
	}
	
	/**
	 * Returns a new User on every call, never null. A key not yet saved falls back to the default
	 * given in its read, so before any setUser call grade is 3 and score, correct, plan, refer and
	 * vipLevel are -1.
	 */
	public static User getUser(Context context){
		User user = new User();
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		user.setTel(sp.getString("tel", null));
		user.setName(sp.getString("name", null));
		user.setSex(sp.getString("sex", null));
		user.setSchool(sp.getString("school", null));
		user.setGrade(sp.getInt("grade", 3));
		user.setProvince(sp.getString("province", null));
		user.setCity(sp.getString("city", null));
		user.setCode(sp.getString("code", null));
		user.setScore(sp.getInt("score", -1));
		user.setCorrect(sp.getInt("correct", -1));
		user.setType(sp.getString("type", null));
		user.setBatch(sp.getString("batch", null));
        user.setMajorName(sp.getString("major_name", null));
        user.setMajorCode(sp.getString("major_code", null));
        user.setPlanYear(sp.getInt("plan", -1));
        user.setReferYear(sp.getInt("refer", -1));
        user.setCoin(sp.getInt("coin", 0));
        user.setVipLevel(sp.getInt("vipLevel", -1));
        user.setVipInt(sp.getInt("vipInt", 0));
        user.setPicUrl(sp.getString("picUrl", null));
        user.setInvite(sp.getString("invite", null));

		return user;
	}
}
