/*
 * Holds one user's data in two places. The first is a Hashtable of Purview entries keyed by module
 * code. The second is a generic field map with typed accessors for the "mm", "sfky", "xm" and
 * "yhm" keys. The static single is the shared instance returned by getInstance, and it is null
 * until code assigns the public field.
 */
package com.solrinix.purview.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserInfoData implements Serializable {
    /**
     * Hashtable rejects null keys, so the purview methods throw NullPointerException for a null
     * module code.
     */
    protected Hashtable purviews = new Hashtable(); // module code -> Purview

    static final long serialVersionUID = 8605126666000506041L;

    protected Map fields = new HashMap();

    public static UserInfoData single;

    public String toString() {
        return getYhm();
    }

    public boolean existsUserPurview(final String moduleID) {
        if (this.purviews.containsKey(moduleID)) {
            return true;
        }
        return false;
    }

    public boolean deleteUserPurview(final String moduleID) {
        if (existsUserPurview(moduleID)) {
            this.purviews.remove(moduleID);
            return true;
        }
        return false;
    }

    public boolean addUserPurview(final Purview qx) {
        // An existing entry is never replaced; to change one, call deleteUserPurview first and
        // then add.
        if (!existsUserPurview(qx.getMkbm())) {
            this.purviews.put(qx.getMkbm(), qx);
            return true;
        }
        return false;
    }

    public Purview getUserPurview(final String moduleID) {
        return (Purview) purviews.get(moduleID);
    }

    public String getComSql(String vals) {
        return null;
    }

    public String getRegionSql(String regionColValues) {
        return null;
    }

    public String getMm() {
        return getString("mm");
    }

    public void setMm(String mm) {
        put("mm", mm);
    }

    public boolean isSfky() {
        Object sfky = get("sfky");
        // True only for a stored Boolean.TRUE; a String "true", such as YHXX stores under "sfky",
        // yields false.
        return Boolean.TRUE.equals(sfky);
    }

    public void setSfky(boolean sfky) {
        put("sfky", sfky ? Boolean.TRUE : Boolean.FALSE);
    }

    public String getXm() {
        return getString("xm");
    }

    public void setXm(String xm) {
        put("xm", xm);
    }

    public String getYhm() {
        return getString("yhm");
    }

    public void setYhm(String yhm) {
        put("yhm", yhm);
    }

    /**
     * Returns the live table, not a copy.
     */
    public Hashtable getPurviews() {
        return this.purviews;
    }

    public void setPurviews(Hashtable v) {
        this.purviews = v;
    }

    public Object get(String field) {
        return fields.get(field);
    }

    public String getString(String field) {
        // Throws ClassCastException when the field holds a non-String, such as the Boolean under
        // "sfky".
        return (String) fields.get(field);
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public Iterator getAllFields() {
        return fields.keySet().iterator();
    }

    public Set getAllFieldsAndValue() {
        return fields.entrySet();
    }

    public static UserInfoData getInstance() {
        return single;
    }

}
