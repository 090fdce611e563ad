/*
 * Represents a user group with code yhzbm and display name yhzmc. Equality and hashCode depend
 * only on the code, and toString shows the name.
 */
package com.solrinix.purview.data;

import java.io.Serializable;

public class UserGroup implements Serializable {
    static final long serialVersionUID = 8605126666000407041L;
    private String yhzbm;
    private String yhzmc;

    public String toString() {
        return yhzmc;
    }

    public boolean equals(Object s) {
        if (s instanceof UserGroup && yhzbm.equals(((UserGroup) s).getYhzbm())) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Consistent with equals(Object); a null code hashes to 0.
        return yhzbm != null ? yhzbm.hashCode() : 0;
    }

    /**
     * An overload, not an override: it is chosen only when the argument's static type is String,
     * and collections never call it.
     */
    public boolean equals(String s) {
        if (yhzbm.equals(s)) {
            return true;
        } else {
            return false;
        }
    }

    public String getYhzbm() {
        return yhzbm;
    }

    public void setYhzbm(String yhzbm) {
        this.yhzbm = yhzbm;
    }

    public String getYhzmc() {
        return yhzmc;
    }

    public void setYhzmc(String yhzmc) {
        this.yhzmc = yhzmc;
    }
}
