package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static final String PRIMARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SECONDARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String TERTIARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String QUATERNARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String QUINARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SENARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SEPTENARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String OCTAL_KEY = Sensors.decode(TemplateRenderer.decipher(""));

    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject[] sources = new JSONObject[]{obj1, obj2};
        int count = sources.length;

        for (int index = 0; index < count; ++index) {
            JSONObject json = sources[index];
            Iterator iterator = json.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                result.put(key, json.get(key));
            }
        }

        return result;
    }

    public static Integer typeFromName(String name) {
        if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 0;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 1;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 2;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 8;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 7;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 3;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return 4;
        } else {
            return name.equals(Sensors.decode(TemplateRenderer.decipher(""))) ? 5 : 4;
        }
    }

    public static String nameForType(int type) {
        String name;
        switch(type) {
            case 0:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 1:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 2:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 3:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 4:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 5:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 7:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case 8:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            default:
                name = Sensors.decode(TemplateRenderer.decipher(""));
        }

        return name;
    }
}
