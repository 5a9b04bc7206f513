/*
 * Builds the server endpoint URLs once, when the class loads, from the leai.server system property
 * or a built-in default when it is unset. Every endpoint is that root plus /leAi plus a fixed
 * path, so the property has to be set before first use to take effect.
 */
package com.dranoro;

public class URLs {
    /**
     * The bare root, without the /leAi segment the endpoints below add.
     */
    public static final String DOWN_LOAD_IMAGE_PATH = System.getProperty("leai.server", "http://203.0.113.1:8080");
    private static final String baseUrl = DOWN_LOAD_IMAGE_PATH + "/leAi";
    public static final String LOGIN = baseUrl + "/user/interface/login";
    public static final String REGISTER = baseUrl + "/user/interface/add";
    public static final String GET_INFO = baseUrl + "/user/interface/getMyInfo";
    public static final String VERIFY_PHONE = baseUrl + "/user/interface/checkPhone";
    public static final String TIE_PHONE = baseUrl + "/user/interface/bindPhone";
    public static final String EXIT = baseUrl + "/user/interface/changeLoginStatus";
    public static final String CHANGE_PASSWORD = baseUrl + "/user/interface/resetPwd";
    public static final String UPLOAD_SCENE = baseUrl + "/scene/interface/save";
    /**
     * GET_SCENE ends in userId=, SHOPPING in a slash and GET_HONOURS in a question mark, so
     * callers append the user id, a path segment or query parameters.
     */
    public static final String GET_SCENE = baseUrl + "/scene/interface/getScenes?userId=";
    public static final String UPLOAD_Z = baseUrl + "/love/interface/save";
    public static final String MODIFY_USER = baseUrl + "/user/interface/modify";
    public static final String CHANGE_HEAD = baseUrl + "/user/interface/uploadHeadImg";
    public static final String SHOPPING = baseUrl + "/good/interface/goodList/";
    public static final String DELETE_SCENE = baseUrl + "/scene/interface/deleteMyScence";
    public static final String GET_WEEK_RANK = baseUrl + "/user/interface/weekRanking/0";
    public static final String GET_MONTH_RANK = baseUrl + "/user/interface/monthRanking/0";
    public static final String GET_ALL_HISTORY = baseUrl + "/love/interface/getThisMonthInfo";
    public static final String NEW_GET_ALL_HISTORY = baseUrl + "/love/interface/getAllMonthsAndLastMonthInfo";
    /**
     * Same string as GET_ALL_HISTORY.
     */
    public static final String GET_THIS_MONTH_INFO = baseUrl + "/love/interface/getThisMonthInfo";
    public static final String GET_HONOURS = baseUrl + "/userHonor/interface/getMyHonor?";
}
