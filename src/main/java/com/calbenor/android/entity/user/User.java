/*
 * Holds a user's profile, filled either by fastjson through the JSONField key names or by
 * buildFromJson with org.json. Both paths produce the same fields and a nested Hometown of
 * country, province and city. getHomeTownStr derives a display string from the country name and
 * caches it in homeTownStr. The boolean helpers compare the stored ints with the constants
 * declared at the top.
 */
package com.calbenor.android.entity.user;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /**
     * Values of userType; only GUEST_USER is tested in this class, by isGuestUser.
     */
    public static final int NORMAL_USER = 0;//正常用户
    public static final int ROBOT_USER = 1;//机器人用户
    public static final int GUEST_USER = 2;//游客用户

    /**
     * Values of userSource.
     */
    public static final int USER_SOURCE_ORDINARY = 0;//普通用户
    public static final int USER_SOURCE_AGENCY_PRODUCER = 1;//机构制片人
    public static final String USER_TYPE_GUEST = "guest";
    public static final String USER_TYPE_FACEBOOK = "facebook";
    public static final String USER_TYPE_GOOGLE = "google";

    @JSONField(name = "uid")
    private String uid;

    /**
     * The server key is username, but the value is held as nickname; buildFromJson reads the same
     * key.
     */
    @JSONField(name = "username")
    private String nickname;

    @JSONField(name = "avatarUrl")
    private String avatarUrl;

    @JSONField(name = "gender")
    private int gender;

    @JSONField(name = "identityType")
    private String identityType;

    @JSONField(name = "biography")
    private String biography;

    @JSONField(name = "birthday")
    private String birthday;

    @JSONField(name = "age")
    private int age;

    /**
     * isFollowing counts exactly 1 as following; 0, the default, and any other value mean not
     * following.
     */
    @JSONField(name = "followFlag")
    private int followFlag;

    @JSONField(name = "likeNum")
    private int likeNum;

    @JSONField(name = "videoNum")
    private int videoNum;

    @JSONField(name = "followNum")
    private int followNum;

    @JSONField(name = "followSource")
    private String followSource;

    @JSONField(name = "followedNum")
    private int followedNum;

    @JSONField(name = "likedNum")//我的获赞数
    private int likedNum;

    @JSONField(name = "hometown")
    private Hometown hometown;

    /**
     * shareUrl, register and userSource have no JSONField, so fastjson matches them by their own
     * names.
     */
    private String shareUrl;

    /**
     * Boxed so that an absent value can be told apart. buildFromJson leaves it null when the key
     * is missing, and isGuestUser then returns false.
     */
    @JSONField(name = "userType")
    private Integer userType;       // 用户类型 0:正常用户, 1:机器人用户

    /**
     * isNeedModifyProfile is true only when this is exactly 1.
     */
    private int register;

    private int userSource;       // 用户来源 0:普通用户 1:机构制片人

    /**
     * Cache for getHomeTownStr. It starts empty, so the first call derives the value from
     * hometown.
     */
    private String homeTownStr = "";

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setFollowFlag(int followFlag) {
        this.followFlag = followFlag;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setHometown(Hometown hometown) {
        this.hometown = hometown;
    }

    public void setVideoNum(int videoNum) {
        this.videoNum = videoNum;
    }

    public void setFollowedNum(int followedNum) {
        this.followedNum = followedNum;
    }

    public void setFollowSource(String followSource) {
        this.followSource = followSource;
    }

    public void setFollowNum(int followNum) {
        this.followNum = followNum;
    }

    public void setLikedNum(int likedNum) {
        this.likedNum = likedNum;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setRegister(int register) {
        this.register = register;
    }

    public void setUserSource(int userSource) {
        this.userSource = userSource;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getGender() {
        return gender;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getBiography() {
        return biography;
    }

    public int getAge() {
        return age;
    }

    public int getFollowFlag() {
        return followFlag;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public String getBirthday() {
        return birthday;
    }

    public Hometown getHometown() {
        return hometown;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public int getFollowedNum() {
        return followedNum;
    }

    public int getFollowNum() {
        return followNum;
    }

    public String getFollowSource() {
        return followSource;
    }

    public int getLikedNum() {
        return likedNum;
    }

    public Integer getUserType() {
        return userType;
    }


    public String getShareUrl() {
        return shareUrl;
    }

    public int getRegister() {
        return register;
    }

    public int getUserSource() {
        return userSource;
    }

    /**
     * Any gender other than 1 or 2, including the default 0, makes both isMale and isFemale false.
     */
    public boolean isMale() {
        return GENDER_MALE == gender;
    }

    public boolean isFemale() {
        return GENDER_FEMALE == gender;
    }

    /**
     * A non-empty value set through setHomeTownStr is returned as is. Otherwise the country name
     * is used and cached. If that name is null or empty, the cache stays empty and is worked out
     * again on every call.
     */
    public String getHomeTownStr() {
        if (TextUtils.isEmpty(homeTownStr)) {
            // A missing hometown or country gives null here instead of throwing.
            CountryModel countryModel = hometown != null ? hometown.getCountry() : null;
            homeTownStr = countryModel != null ? countryModel.getName() : null;
        }
        return homeTownStr;
    }

    public void setHomeTownStr(String homeTownStr) {
        this.homeTownStr = homeTownStr;
    }

    public boolean isFollowing() {
        return 1 == followFlag;
    }

    /**
     * Returns null for null or empty input and for any JSONException. A hometown that is absent
     * or lacks city, country or province objects is read as empty objects.
     */
    @Nullable
    public static User buildFromJson(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        User user = new User();
        try {
            // Fields use opt getters, so a missing key gives "" for strings and 0 for ints. Only
            // malformed JSON, here or in a nested object, throws and leads to a null user.
            JSONObject jsonObject = new JSONObject(response);
            user.setUid(jsonObject.optString("uid"));
            user.setNickname(jsonObject.optString("username"));
            user.setAvatarUrl(jsonObject.optString("avatarUrl"));
            user.setGender(jsonObject.optInt("gender"));
            user.setIdentityType(jsonObject.optString("identityType"));
            user.setBiography(jsonObject.optString("biography"));
            user.setAge(jsonObject.optInt("age"));
            user.setFollowFlag(jsonObject.optInt("followFlag"));
            user.setLikeNum(jsonObject.optInt("likeNum"));
            user.setBirthday(jsonObject.optString("birthday"));
            user.setVideoNum(jsonObject.optInt("videoNum"));
            user.setFollowNum(jsonObject.optInt("followNum"));
            user.setFollowedNum(jsonObject.optInt("followedNum"));
            user.setFollowSource(jsonObject.optString("followSource"));
            user.setLikedNum(jsonObject.optInt("likedNum"));

            // has() keeps userType null when the key is absent, unlike the int fields, which
            // default to 0. A present but non-numeric value is read as 0.
            if (jsonObject.has("userType")) {
                user.setUserType(jsonObject.optInt("userType"));
            } else {
                user.setUserType(null);
            }

            // These objects are always created, so a built user always has a hometown with a
            // non-null city, country and province. With no hometown in the JSON, the country name
            // is "", and getHomeTownStr then returns "" instead of null.
            Hometown hometown = new Hometown();
            CityModel city = new CityModel();
            CountryModel country = new CountryModel();
            ProvinceModel province = new ProvinceModel();

            // Each nested object is read back as a string and parsed again. A missing or null one
            // is taken as an empty object.
            JSONObject hometownJson = parseNested(jsonObject, "hometown");
            // hometownJson is never null, since parseNested returns an empty object for a missing
            // key, so these calls need no null check.
            JSONObject cityJson = parseNested(hometownJson, "city");
            JSONObject countryJson = parseNested(hometownJson, "country");
            JSONObject provinceJson = parseNested(hometownJson, "province");

            // A missing id reads as 0 and a missing name or code as "", and the same holds for
            // country and province.
            city.setId(cityJson.optInt("id"));
            city.setName(cityJson.optString("name"));
            city.setCode(cityJson.optString("code"));

            country.setId(countryJson.optInt("id"));
            country.setName(countryJson.optString("name"));
            country.setCode(countryJson.optString("code"));

            province.setId(provinceJson.optInt("id"));
            province.setName(provinceJson.optString("name"));
            province.setCode(provinceJson.optString("code"));

            hometown.setCity(city);
            hometown.setCountry(country);
            hometown.setProvince(province);

            user.setHometown(hometown);
            user.setShareUrl(jsonObject.optString("shareUrl"));
            user.setRegister(jsonObject.optInt("register"));
            user.setUserSource(jsonObject.optInt("userSource"));
        } catch (JSONException e) {
            // The partly filled user is dropped, so callers get either a fully read user or null.
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    /**
     * isNull is true for a missing key or a JSON null. Otherwise the value is turned into text and
     * parsed again. A nested object round-trips to an equal object, but a number or plain string
     * throws JSONException, which buildFromJson turns into a null user.
     */
    private static JSONObject parseNested(JSONObject parent, String key) throws JSONException {
        return parent.isNull(key) ? new JSONObject() : new JSONObject(parent.optString(key));
    }

    /**
     * 是否为游客
     */
    public boolean isGuestUser() {
        // The null check comes before unboxing, so a user without a userType counts as not a guest
        // instead of throwing.
        return userType != null && GUEST_USER == userType;
    }

    /**
     * 是否需要完善用户资料
     */
    public boolean isNeedModifyProfile() {
        return 1 == register;
    }

    @Data
    public static class Hometown implements Serializable {
        private CountryModel country;
        private ProvinceModel province;
        private CityModel city;
    }
}
