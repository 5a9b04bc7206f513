package com.dranoro.bean;

import org.json.JSONObject;

/**
 * The signed-in user. Strings read from storage are "" when nothing was saved; headUrl stays null
 * when there is no head picture.
 */
public class User {
	public String id;
	public String name;
	public String phone;
	public String password;
	public String headUrl;
	public String level;
	public String Email;
	public String age;
	public int score;
	public int Z;
	public int heat;
	public int timesOneWeek;
	public int timesOneMonth;

	/**
	 * Reads the login "record" sent by the account server.
	 */
	public static User fromJSON(JSONObject json) {
		User user = new User();
		user.id = json.optString("id");
		user.name = json.optString("nickName");
		user.phone = json.optString("phone");
		user.password = json.optString("password");
		user.age = json.optString("age");
		user.Email = json.optString("email");
		user.level = json.optString("level");
		user.score = json.optInt("score");
		String image = json.optString("image");
		user.headUrl = image.length() > 0 ? image : null;
		return user;
	}

	public int getScore() {
		return score;
	}

	public int getTimesOneMonth() {
		return timesOneMonth;
	}

	public int getTimesOneWeek() {
		return timesOneWeek;
	}

	public int getHeat() {
		return heat;
	}

	public String getLevel() {
		return level;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setName(String name) {
		this.name = name;
	}
}
