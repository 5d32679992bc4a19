/*
 * Reads a promo code response into PromoCodes: fixed, fee and percent discounts, an error message,
 * a title, and the display names of the cab categories the code covers.
 */
package com.calnovo.entity.json;

import com.calnovo.entity.PromoCodes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeJsonParser implements JsonParser<PromoCodes> {
    /**
     * Each key is optional, but a present discount key holding JSON null makes getDouble throw.
     * Discounts are narrowed from double to float.
     */
    @Override
    public PromoCodes parse(JSONObject jsonObject) throws JSONException {
        PromoCodes promoCodes = new PromoCodes();
        if (jsonObject.has("discount_fix")) {
            promoCodes.setFixedDiscount((float) jsonObject.getDouble("discount_fix"));
        }
        if (jsonObject.has("discount_fee")) {
            promoCodes.setFeeDiscount((float) jsonObject.getDouble("discount_fee"));

        }
        if (jsonObject.has("discount_percent")) {
            promoCodes.setPercentDiscount((float) jsonObject.getDouble("discount_percent"));
        }
        if (jsonObject.has("error")) {
            promoCodes.setErrors(jsonObject.getString("error"));
        }
        if (jsonObject.has("title")) {
            promoCodes.setTitle(jsonObject.getString("title"));
        }
        if (jsonObject.has("category")) {
            JSONObject category = jsonObject.getJSONObject("category");
            // Every array element must be a JSON object or the cast fails. Elements without
            // display_category_name are skipped, so three categories with one unnamed give a list
            // of two.
            if (category.has("cab_category_types")) {
                JSONArray cabTypes = category.getJSONArray("cab_category_types");
                ArrayList<String> cabTypesList = new ArrayList<>(cabTypes.length());
                for (int k = 0; k < cabTypes.length(); k++) {
                    JSONObject cabTypeJson = (JSONObject) cabTypes.get(k);
                    if (cabTypeJson.has("display_category_name")) {
                        cabTypesList.add(cabTypeJson.getString("display_category_name"));
                    }
                }
                promoCodes.setCab_types_desc(cabTypesList);
            }
        }
        return promoCodes;
    }
}
