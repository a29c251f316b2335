/*
 * Fills a User from JSON, reusing the instance getObjectFromCache returns or creating one when it
 * returns null, and parses its fishing_areas array with FishingAreaParser.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.User;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends GeneralParser<User> {

    @Override
    public User parseToSingle(JSONObject json) throws JSONException {
        User user = getObjectFromCache(json);

        if (user == null) {
            user = new User();
        }

        user.setFirstName(safeParseString(json, "first_name"));
        user.setLastName(safeParseString(json, "last_name"));
        user.setEmail(safeParseString(json, "email"));
        // Unlike the guarded nested arrays elsewhere, fishing_areas is required: getJSONArray
        // throws JSONException when it is missing.
        user.setMyFishingAreas((new FishingAreaParser()).parseToList(json.getJSONArray("fishing_areas")));

        return user;
    }

    @Override
    protected Class getType() {
        return User.class;
    }
}
