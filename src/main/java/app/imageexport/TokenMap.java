/*
 * Maps token names to values and replaces each %NAME% in a text with its value. The static block
 * collects the values of this class's public static fields, the KEY_ names, into one list that
 * getFieldValues shares with every instance.
 */
package app.imageexport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TokenMap extends Hashtable {
    public static final String KEY_REQUIREMENT_GROUP = "REQUIREMENT_GROUP";
    public static final String KEY_LOCALE = "LOCALE";
    public static final String KEY_GAME_SHORT_NAME = "GAMESHORTNAME";
    public static final String KEY_GAME_BASE_NAME = "GAMEBASENAME";
    public static final String KEY_TYPE_CODE = "TYPECODE";
    public static final String KEY_SORT_VALUE = "SORTVAL";
    public static final String KEY_X_RES = "XRES";
    public static final String KEY_Y_RES = "YRES";
    public static final String KEY_PLATFORM = "PLATFORM";

    // values of all public static fields of the filename format class, i.e. the names of the globally defined tokens
    private static ArrayList fieldValues = new ArrayList();

    static {
		// Field.get ignores its object for static fields, so any instance serves. fieldValues is
		// declared above this block, so it already exists when the loop adds to it.
		TokenMap dummy = new TokenMap();
		Field[] fields = TokenMap.class.getDeclaredFields();
    	int mod;
		for (int i=0; i<fields.length; ++i) {
    		mod = fields[i].getModifiers();
    		if (Modifier.isPublic(mod) && Modifier.isStatic(mod)) {
    			try {
	    			fieldValues.add(fields[i].get(dummy));
    			}
    			catch (IllegalAccessException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Returns the shared list itself, so a change by one caller is seen by all.
     */
    public ArrayList getFieldValues() {
    	return fieldValues;
    }

    /**
     * Each %key% is used as a regex by String.replaceAll, so a '$' or '\' in a value is read as
     * replacement syntax. Keys come in Hashtable order, which is unspecified.
     */
    public String substitute(String text) {
    	Enumeration keysEnum = this.keys();
    	String key;
    	while (keysEnum.hasMoreElements()) {
    		key = (String)keysEnum.nextElement();
    		text = text.replaceAll("%"+key+"%", String.valueOf(get(key)));
    	}

    	return text;
    }

    /**
     * Prints PLAT_10x10.
     */
    public static void main(String[] args) {
        TokenMap tm = new TokenMap();
        tm.put(KEY_X_RES, "10");
        tm.put(KEY_Y_RES, "10");
        tm.put("MOO", "PLAT");
        System.out.println(tm.substitute("%MOO%_%XRES%x%YRES%"));
    }

}
