package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The runner's vitals. Height is kept in inches, weight in pounds and age in years; the setters
 * and getters take and give positions on the seek bars of R.array.height, weight and age.
 */
public class UserBio extends BaseModel {

    public static final int HEIGHT_MIN = 48;
    public static final int WEIGHT_MIN = 80;
    public static final int WEIGHT_STEP = 5;
    public static final int AGE_MIN = 10;

    @JsonProperty("name_first")
    public String nameFirst;

    @JsonProperty("name_last")
    public String nameLast;

    @JsonProperty("name_nick")
    public String nameNick;

    @JsonProperty("display_name")
    public String displayName;

    @JsonProperty("height")
    public int height;

    @JsonProperty("weight")
    public int weight;

    @JsonProperty("age")
    public int age;

    @JsonProperty("sex")
    public String sex;

    @JsonIgnore
    public String fullName() {
        return ((nameFirst != null ? nameFirst : "") + " " + (nameLast != null ? nameLast : "")).trim();
    }

    /**
     * @return true once height and weight have been set
     */
    public boolean savedOnce() {
        return height > 0 && weight > 0;
    }

    public void setHeight(int position) {
        height = HEIGHT_MIN + position;
    }

    public int getHeight() {
        return Math.max(0, height - HEIGHT_MIN);
    }

    public void setWeight(int position) {
        weight = WEIGHT_MIN + position * WEIGHT_STEP;
    }

    public int getWeight() {
        return Math.max(0, (weight - WEIGHT_MIN) / WEIGHT_STEP);
    }

    public void setAge(int position) {
        age = AGE_MIN + position;
    }

    public int getAge() {
        return Math.max(0, age - AGE_MIN);
    }

    /**
     * @param female the sex toggle's checked state
     */
    public void setSex(boolean female) {
        sex = female ? "female" : "male";
    }

    public boolean getSex() {
        return "female".equals(sex);
    }
}
