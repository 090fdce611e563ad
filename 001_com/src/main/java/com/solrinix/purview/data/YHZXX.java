/*
 * Holds a user group's code, its name and its own module tree. The tree starts empty and can be
 * swapped with setModuleStructure.
 */
package com.solrinix.purview.data;

import java.io.Serializable;

public class YHZXX implements Serializable {
    private String yhzbm;

    private String yhzmc;

    private ModuleStructure moduleStructure = new ModuleStructure();

    static final long serialVersionUID = 8605126666000707041L;

    public String getYhzbm() {
        return yhzbm;
    }

    public String getYhzmc() {
        return yhzmc;
    }

    public ModuleStructure getModuleStructure() {
        return moduleStructure;
    }

    public void setModuleStructure(ModuleStructure v) {
        moduleStructure = v;
    }

    public void setYhzbm(String yhzbm) {
        this.yhzbm = yhzbm;
    }

    public void setYhzmc(String yhzmc) {
        this.yhzmc = yhzmc;
    }

}
