/*
 * Wraps one named private SharedPreferences file and a single long-lived Editor, choosing the
 * typed setter or getter from a value's runtime type. put stores by the value's class and commits
 * at once. getSharedPreference reads by the default's class, and remove and clear reuse the same
 * editor and commit.
 */
package fun.brariza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {
    private SharedPreferences sharedPreferences; //存储类
    private SharedPreferences.Editor editor;    //编辑存储类
 
    public SharedPreferencesHelper( Context context, String sp_name ){
        // The file is opened from the given Context by name, so different helpers with the same
        // sp_name share the same stored data.
        sharedPreferences = context.getSharedPreferences( sp_name, Context.MODE_PRIVATE );  //打开这个类的话getSharedPreference这个方法就和activity没有关系
        editor = sharedPreferences.edit();
    }
 
 
    public void put(String key, Object value) {
        // Types other than String, Integer, Boolean, Float and Long are stored as their toString()
        // text, so a Double 1.5 is saved as the string "1.5".
        if(value instanceof String)
            editor.putString(key, (String) value);
        else if(value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if(value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if(value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if(value instanceof Long)
            editor.putLong(key, (Long) value);
        else editor.putString(key, value.toString());
 
        editor.commit();
    }
 
    public Object getSharedPreference(String key, Object def_obj) {
        // The default's type picks the getter, so passing 0 reads an int and returns an Integer.
        if(def_obj instanceof String)
            return sharedPreferences.getString(key, (String) def_obj);
        else if(def_obj instanceof Integer)
            return sharedPreferences.getInt(key, (Integer) def_obj);
        else if(def_obj instanceof Boolean)
            return sharedPreferences.getBoolean(key, (Boolean) def_obj);
        else if(def_obj instanceof Float)
            return sharedPreferences.getFloat(key, (Float) def_obj);
        else if(def_obj instanceof Long)
            return  sharedPreferences.getLong(key, (Long) def_obj);
        else
            return sharedPreferences.getString(key, null);
 
    }
 
 
    public void remove(String key) {
 
        // Removal goes through the shared editor and is committed before the method returns.
        editor.remove(key);
        editor.commit();
    }
 
 
    public void clear() {
 
        editor.clear();
        editor.commit();
    }
 
 
    public Boolean contain(String s){
 
        return sharedPreferences.contains(s);
    }
 
    public Map<String, ?> getAll(){
 
        return sharedPreferences.getAll();
 
    }
 
}
