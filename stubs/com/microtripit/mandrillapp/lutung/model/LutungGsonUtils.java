// Stand-in for lutung's com.microtripit.mandrillapp.lutung.model.LutungGsonUtils: the Gson that writes
// requests to and reads answers from the mail API (its JSON names are lower case with underscores).
package com.microtripit.mandrillapp.lutung.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class LutungGsonUtils {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private LutungGsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
