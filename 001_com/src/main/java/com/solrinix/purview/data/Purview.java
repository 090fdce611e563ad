/*
 * Holds one rights entry: a rights bit mask qx for the module mkbm, with a group code and a name.
 * UserInfoData keys these by module code.
 */
package com.solrinix.purview.data;

import java.io.Serializable;

public class Purview implements Serializable, Cloneable {
    static final long serialVersionUID = 8605126666000307041L;
    private String qxName, mkbm, yhzbm;

    private int qx = 0;

    /**
     * Named with a capital C, so it does not override Object.clone; it returns a field-by-field
     * copy.
     */
    public Object Clone() {
        Purview p = null;
        try {
            p = (Purview) super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return p;
    }

    public String getMkbm() {
        return this.mkbm;
    }

    public void setMkbm(String moduleID) {
        this.mkbm = moduleID;
    }

    public int getQx() {
        return this.qx;
    }

    public void setQx(int qx) {
        this.qx = qx;
    }

    public String getQxName() {
        return qxName;
    }

    public void setQxName(String qxName) {
        this.qxName = qxName;
    }


    public String getYhzbm() {
        return yhzbm;
    }

    public void setYhzbm(String yhzbm) {
        this.yhzbm = yhzbm;
    }

}
