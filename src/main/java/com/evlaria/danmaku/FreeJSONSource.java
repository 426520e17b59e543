/*
 * Parses danmaku JSON text once in the constructor into nested lists, which data then returns as
 * they are.
 */
package com.evlaria.danmaku;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹幕 JSON 数据源：顶层是数组，每一项是一个值数组，值保持 JSON 中的类型（字符串仍为字符串）。
 * 不是数组的项为 null。
 */
public class FreeJSONSource {
    private final List<List<Object>> items = new ArrayList<>();

    public FreeJSONSource(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // For example, [[1,"a"],5] becomes [[1, "a"], null]. Malformed JSON, or a top level
            // that is not an array, throws JSONException from the constructor.
            JSONArray item = array.optJSONArray(i);
            List<Object> values = null;
            if (item != null) {
                values = new ArrayList<>(item.length());
                for (int j = 0; j < item.length(); j++) {
                    // A JSON null inside an item is kept as JSONObject.NULL, not as a Java null.
                    values.add(item.get(j));
                }
            }
            items.add(values);
        }
    }

    public List<List<Object>> data() {
        return items;
    }
}
