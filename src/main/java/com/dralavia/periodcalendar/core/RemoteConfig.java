/*
 * Reads on/off switches and weighted random choices from the remote config JSON string returned by
 * getConfigJson. Every method parses the whole string again on each call. An empty string, a
 * missing key or any parse error falls back to a fixed default for that method. The two pick
 * methods treat a JSON array of integer weights as a distribution and return the index that a
 * random roll lands in.
 */
package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.text.TextUtils;

import com.zjsoft.baseadlib.config.BaseRemoteConfig;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * app 远程参数控制
 */
public class RemoteConfig extends BaseRemoteConfig {

    /**
     * 是否设置非崩溃
     */
    public static boolean isNonCrash(Context context) {
        String value = getConfigJson(context);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("non_crash")) {
                    // Only an explicit 1 turns this on. A missing key, another number or a
                    // non-numeric value all give false.
                    int use = jsonObject.optInt("non_crash", 0);
                    return use == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static int getUseC(Context context) {
        String value = getConfigJson(context);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("use_c")) {
                    // Returns the stored integer as is, or 0 when the key is absent, the value is
                    // not numeric or the JSON does not parse.
                    return jsonObject.optInt("use_c", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 是否设置log
     */
    public static boolean isCrashLogEnabled(Context context) {
        String value = getConfigJson(context);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("crash_log")) {
                    // Unlike isNonCrash, this defaults to on. A missing key, bad JSON or a
                    // non-numeric value all leave logging enabled, and only a numeric value other
                    // than 1 turns it off.
                    int use = jsonObject.optInt("crash_log", 1);
                    return use == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static int pickFunnyEffect(Context context) {
        String value = getConfigJson(context);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("funny_effect")) {
                    // The entry is read as text and parsed as a JSON array. An array with fewer
                    // than two elements, or with non-integer entries, throws, and the catch sends
                    // the call to the random fallback.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("funny_effect"));
                    int weight0 = jsonArray.getInt(0);
                    int weight1 = jsonArray.getInt(1);
                    int totalWeight = weight0 + weight1;
                    // With weights [3,1] the total is 4 and roll is 0..3: rolls 0–2 return 0 and
                    // roll 3 returns 1, so effect 0 comes up 75% of the time. A total of zero or
                    // below makes nextInt throw, which also ends in the fallback.
                    int roll = new Random().nextInt(totalWeight);
                    if (roll < totalWeight) {
                        if (roll < weight0) {
                            return 0;
                        } else if (roll < totalWeight) {
                            return 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fallback: returns 0 or 1 with equal chance.
        return new Random().nextInt(2);
    }

    /**
     * 选择显示的推荐方式
     */
    public static int pickAppWallType(Context context) {
        String value = getConfigJson(context);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("app_wall_type")) {
                    // Exactly ten weights are read. An array shorter than ten throws on getInt and
                    // ends in the fallback; extra elements are ignored.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("app_wall_type"));
                    int weight0 = jsonArray.getInt(0);
                    int weight1 = jsonArray.getInt(1);
                    int weight2 = jsonArray.getInt(2);
                    int weight3 = jsonArray.getInt(3);
                    int weight4 = jsonArray.getInt(4);
                    int weight5 = jsonArray.getInt(5);
                    int weight6 = jsonArray.getInt(6);
                    int weight7 = jsonArray.getInt(7);
                    int weight8 = jsonArray.getInt(8);
                    int weight9 = jsonArray.getInt(9);
                    int totalWeight = weight0 + weight1 + weight2 + weight3 + weight4 + weight5 + weight6 + weight7 + weight8 + weight9;
                    // Each branch compares the roll with a running sum, so index k wins when the
                    // roll falls in [w0+…+w(k-1), w0+…+wk). For example, weights
                    // [1,0,2,0,0,0,0,0,0,0] give a total of 3: roll 0 returns 0, rolls 1 and 2
                    // return 2, and zero-weight indexes are never returned.
                    int roll = new Random().nextInt(totalWeight);
                    if (roll < weight0) {
                        return 0;
                    } else if (roll < weight0 + weight1) {
                        return 1;
                    } else if (roll < weight0 + weight1 + weight2) {
                        return 2;
                    } else if (roll < weight0 + weight1 + weight2 + weight3) {
                        return 3;
                    } else if (roll < weight0 + weight1 + weight2 + weight3 + weight4) {
                        return 4;
                    } else if (roll < weight0 + weight1 + weight2 + weight3 + weight4 + weight5) {
                        return 5;
                    } else if (roll < weight0 + weight1 + weight2 + weight3 + weight4 + weight5 + weight6) {
                        return 6;
                    } else if (roll < weight0 + weight1 + weight2 + weight3 + weight4 + weight5 + weight6 + weight7) {
                        return 7;
                    } else if (roll < weight0 + weight1 + weight2 + weight3 + weight4 + weight5 + weight6+ weight7 + weight8) {
                        return 8;
                    } else if (roll < totalWeight) {
                        return 9;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fallback picks uniformly from 0 to 7 only.
        return new Random().nextInt(8);
    }
}
