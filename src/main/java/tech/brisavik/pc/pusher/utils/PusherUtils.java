/*
 * Reflection and regex helpers for building push payloads. replaceEach substitutes map keys in a
 * string in a single regex pass. deepJSONMerge overlays one JSON object onto another in place.
 * convertTemplateToMessage turns a JSON template array into Firebase Message objects. It builds
 * each Message without running its constructor (createInstance), then fills its @Key-annotated
 * fields from JSON (setFields), recursing into nested objects.
 */
package tech.brisavik.pc.pusher.utils;

import com.google.api.client.util.Key;
import com.google.firebase.messaging.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.reflect.ReflectionFactory;

@UtilityClass
public class PusherUtils {

    /**
     * The keys are joined unescaped into one alternation, so each key is treated as a regex. Each
     * match is replaced by the map value for the matched text. Alternatives are tried in keySet
     * iteration order, so an earlier key wins when keys overlap. Values pass through
     * appendReplacement, so '$' and '\' in them are special. For example, {"a":"x","b":"y"} builds
     * "(a|b)", which turns "cab" into "cxy".
     */
    public static String replaceEach(String src,
                                     Map<String, String> replacements) {
        if (replacements.isEmpty()) {
            return src;
        }

        StringBuilder regex = new StringBuilder("(");
        int iteration = 1;
        for (String key : replacements.keySet()) {
            // Inside the loop the upper bound always holds, so this only puts a '|' before every
            // key except the first.
            if (iteration > 1 && iteration <= replacements.size()) {
                regex.append("|");
            }
            iteration++;
            regex.append(key);
        }
        regex.append(")");

        Pattern pattern = Pattern.compile(regex.toString());
        Matcher matcher = pattern.matcher(src);

        StringBuilder finalString = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(finalString, replacements.get(matcher.group(1)));
        }
        matcher.appendTail(finalString);
        return finalString.toString();
    }

    /**
     * Mutates and returns to. Keys from toBeMerged overwrite scalars and arrays, while nested
     * objects are merged recursively. For example, merging {"a":{"y":3},"b":4} into
     * {"a":{"x":1,"y":2}} gives {"a":{"x":1,"y":3},"b":4}. A null argument returns the other
     * argument.
     */
    public static JSONObject deepJSONMerge(JSONObject toBeMerged, JSONObject to) throws JSONException {
        if (null == toBeMerged) {
            return to;
        } else if (null == to) {
            return toBeMerged;
        }
        // getNames returns null for an empty object
        if (toBeMerged.length() == 0) {
            return to;
        }

        for (String key : JSONObject.getNames(toBeMerged)) {
            Object fromBeingMerged = toBeMerged.get(key);
            // The new key receives the same object reference, so the two trees share that value
            // afterwards.
            if (!to.has(key)) {
                to.put(key, fromBeingMerged);
                continue;
            }
            if (fromBeingMerged instanceof JSONObject) {
                // getJSONObject throws JSONException if to holds a non-object under this key.
                deepJSONMerge((JSONObject) fromBeingMerged, to.getJSONObject(key));
            } else {
                to.put(key, fromBeingMerged);
            }
        }
        return to;
    }

    /**
     * Each array element must be a JSONObject with a "message" object, or a ClassCastException or
     * JSONException follows. Messages keep the array order.
     */
    public static List<Message> convertTemplateToMessage(final JSONArray array) {
        List<Message> listToReturn = new ArrayList<>();
        array.forEach(object -> {
            JSONObject message = ((JSONObject) object).getJSONObject("message");
            Message msg;
            try {
                msg = createInstance(Message.class);
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
                     IllegalAccessException e) {
                throw new RuntimeException("Exception while converting fcm messages from template");
            }
            setFields(msg, Message.class, message);
            listToReturn.add(msg);
        });
        return listToReturn;
    }

    static <T> void setFields(Object object, Class<T> tClass, JSONObject message) {
        Arrays.stream(tClass.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(Key.class))
                .toList()
                .forEach(field -> {
            String key = field.getAnnotation(Key.class).value();
            if (message.has(key)) {
               field.setAccessible(true);
               try {
                    if (message.get(key) instanceof JSONArray) {
                        // JSON arrays become plain Lists via toList, whatever the field's declared
                        // element type.
                        field.set(object, message.getJSONArray(key).toList());
                        return;
                    }
                    // An exact class check, so only real JSONObject values go down this path.
                    if (message.get(key).getClass() == JSONObject.class) {
                        if (field.getType() == Map.class) {
                            field.set(object, message.getJSONObject(key).toMap());
                        } else {
                            // Any other object-typed field gets a constructor-less instance,
                            // filled recursively from the nested JSON.
                            Object newObject = createInstance(field.getType());
                            setFields(newObject, field.getType(), message.getJSONObject(key));
                            field.set(object, newObject);
                        }
                        return;
                    }
                    // JSON numbers are not read back as Float, so Float fields need the explicit
                    // getFloat conversion or Field.set would fail.
                    if (field.getType() == Float.class) {
                        field.set(object, message.getFloat(key));
                        return;
                    }
                    field.set(object, message.get(key));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The serialization constructor allocates tClass but runs only Object's no-arg constructor. No
     * constructor of tClass and no field initializer runs, so every field starts at null, zero or
     * false. This works even for classes without an accessible no-arg constructor.
     */
    static <T> T createInstance(Class<T> tClass) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        ReflectionFactory reflectionFactory = ReflectionFactory.getReflectionFactory();
        Constructor<?> objectConstructor = reflectionFactory.newConstructorForSerialization(tClass, Object.class.getDeclaredConstructor());
        return tClass.cast(objectConstructor.newInstance());
    }
}
