/*
 * Keeps an in-memory JSON object that maps each key to a nested object whose entries are named by
 * number, and mirrors it to the activity's private preferences under "devices". load must run
 * first, because it sets the activity that store uses. Each change (add, delete, clear) rewrites
 * the whole object through store. Reads return an empty object when the key or number is absent.
 */
package de.elvivan.XPower.io;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /**
     * Single shared instance; every static method reads or writes its fields.
     */
    private static Preferences instance = new Preferences();

    private Activity activity;
    private JSONObject devices = new JSONObject();

    public static void load(Activity activity) {
        instance.activity = activity;

        SharedPreferences sharedPref = activity.getPreferences(Activity.MODE_PRIVATE);
        String devicesString = sharedPref.getString("devices", "");

        // Any parse failure, such as stored text that is not a JSON object, leaves devices as a
        // fresh empty object.
        try {
            JSONObject jObject = new JSONObject(devicesString);

            instance.devices = jObject;
        } catch (Exception e){
            instance.devices = new JSONObject();
        }

        list();

    }

    public static void store(){
        SharedPreferences sharedPref = instance.activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        list();

        editor.putString("devices", instance.devices.toString()).apply();
    }

    public static boolean addValue(String key, int nr, JSONObject value){
        // The number becomes the member name, so nr 3 is stored under "3"; getValue and
        // deleteValue must be given the same number.
        String keyNr = Integer.toString(nr);
        try {
            if(instance.devices.has(key)) {
                JSONObject jObject = instance.devices.getJSONObject(key);
                // An existing entry with the same number is replaced.
                jObject.put(keyNr,value);
                instance.devices.put(key, jObject);
            } else {
                JSONObject jObject = new JSONObject();
                jObject.put(keyNr,value);
                instance.devices.put(key,jObject);
            }

            // Persists the entire devices object, not only this entry.
            store();

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static JSONObject getValue(String key, int nr){
        String keyNr = Integer.toString(nr);
        try {

            if(instance.devices.has(key)){
                JSONObject jObject = instance.devices.getJSONObject(key);

                if(jObject.has(keyNr)){
                    return jObject.getJSONObject(keyNr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing key, a missing number and a JSON error all give this empty object, which looks
        // the same as a stored empty value.
        return new JSONObject();
    }

    public static boolean deleteValue(String key, int nr){
        String keyNr = Integer.toString(nr);
        try {

            if(instance.devices.has(key)){
                JSONObject jObject = instance.devices.getJSONObject(key);

                if(jObject.has(keyNr)){
                    jObject.remove(keyNr);
                    instance.devices.put(key, jObject);

                    store();

                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void list(){
        Log.d("AURY", "instance: " + (instance == null));
        Log.d("AURY", "devices: " + (instance.devices == null));

        try {
            // Pretty-prints with two-space indentation.
            Log.d("AURY", instance.devices.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearAll(){
        // store then overwrites the saved data with this empty object.
        instance.devices = new JSONObject();

        store();
    }
}
