/*
 * Bundles a user record: a Vector of group entries, a ModuleStructure of the user's modules, and a
 * map of named fields. The accessors read and write the "yhm", "mm", "xm", "bz" and "sfky" keys.
 * Unlike UserInfoData, the "sfky" value is stored and returned as a String. get, put and
 * getFieldsValue give untyped access to any key.
 */
package com.solrinix.purview.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class YHXX implements Serializable {
    static final long serialVersionUID = 8605126666000607041L;
    protected Vector userGroupInfo = new Vector();
    protected ModuleStructure moduleStructure = new ModuleStructure();
    protected Map fieldsValue = new HashMap();

    public String getBz() {
        return getString("bz");
    }

    public void setBz(String bz) {
        fieldsValue.put("bz", bz);
    }

    public String getYhm() {
        return getString("yhm");
    }

    public void setYhm(String yhm) {
        fieldsValue.put("yhm", yhm);
    }

    public void setIsUse(String isUse) {
        // Stored as a String, which getString and isUse rely on for their cast.
        fieldsValue.put("sfky", isUse);
    }

    public void setUserGroupInfo(Vector v) {
        userGroupInfo = v;
    }

    public Vector getUserGroupInfo() {
        return userGroupInfo;
    }

    public ModuleStructure getModuleStructure() {
        return moduleStructure;
    }

    public void setModuleStructure(ModuleStructure v) {
        moduleStructure = v;
    }

    public String getPassword() {
        return getString("mm");
    }

    public void setPassword(String password) {
        fieldsValue.put("mm", password);
    }

    public String isUse() {
        return getString("sfky");
    }

    public String getYhxm() {
        return getString("xm");
    }

    public void setYhxm(String yhxm) {
        fieldsValue.put("xm", yhxm);
    }

    public Object get(String field) {
        return fieldsValue.get(field);
    }

    public String getString(String field) {
        return (String) fieldsValue.get(field);
    }

    public void put(String key, Object value) {
        fieldsValue.put(key, value);
    }

    public String[] getAllFields() {
        // Returns a snapshot array, so later puts do not appear in it.
        return (String[]) fieldsValue.keySet().toArray(new String[0]);
    }

    /**
     * The result is aligned with the input: values[i] belongs to fields[i], and an absent key
     * gives null. Example: {"yhm","x"} gives {user name, null}.
     */
    public Object[] getFieldsValue(String[] fields) {
        Object values[] = new Object[fields.length];
        for (int i = 0; i < fields.length; ++i) {
            values[i] = get(fields[i]);
        }
        return values;
    }
}
