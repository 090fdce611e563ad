/*
 * Models one node of a module tree, identified by its code mkbm. Child modules sit in a TreeMap
 * keyed by the module itself, so their order and duplicate checks come from compareTo: shunx
 * first, then mkbm. Lookups by code search the whole subtree depth-first. Add, delete and the
 * Module overload of existsChildModule touch only direct children. The rights bit mask qx is
 * changed only through setRight, addRight and removeRight, and each of them clips it to syqx.
 */
package com.solrinix.purview.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Module implements Serializable, Cloneable, Comparable {
    static final long serialVersionUID = 8605126666000107122L;
    private String mkbm;

    private String parentModule;

    private String mkmc;

    private boolean mkzt;

    public int moduleType;

    private String blsx1;

    private String blsx2;

    private String bz;

    /**
     * Granted rights bit mask; with the setters below it never gains a bit outside syqx.
     */
    private int qx = 0;

    /**
     * Transient, so it comes back null after deserialization.
     */
    public transient List availableRightIDs;

    public int syqx = 0; // rights this module supports; masks every change to qx

    public Comparable shunx; // optional sort key, used before mkbm when both sides have one

    // child modules, each stored as both key and value
    protected Map childModule = new TreeMap();

    /**
     * Leaves mkbm and the other strings null; ModuleStructure uses it for its code-less root.
     */
    protected Module() {
    }

    /**
     * qx and syqx both start at 0, and every rights setter masks with syqx, so syqx must be
     * assigned before any right can be stored.
     */
    public Module(String mkbm, final String parentModule, final String mkmc,
                  final int moduleType, final boolean mkzt, final String blsx1,
                  final String blsx2, final String bz) {
        this.mkbm = mkbm;

        this.parentModule = parentModule;

        this.mkmc = mkmc;

        this.moduleType = moduleType;

        this.mkzt = mkzt;

        this.blsx1 = blsx1;

        this.blsx2 = blsx2;

        this.bz = bz;
    }

    public boolean existsParentModule() {
        // "".equals(null) is false, so checking the empty string before null cannot throw; the
        // result is false for null or "".
        return ((!"".equals(this.parentModule)) && this.parentModule != null);
    }

    public boolean addChildModule(Module module) {
        // Only direct children are checked, so the same module can still be added under a
        // different branch.
        if (!existsChildModule(module)) {
            childModule.put(module, module);
            return true;
        }
        return false;
    }

    /**
     * Checks all direct children first, then recurses into each child in TreeMap order and returns
     * the first hit. Example: with root to A to B, getChildModule("B") misses on A, then
     * A.getChildModule("B") finds B. Returns null when nothing matches.
     */
    public Module getChildModule(String mkbm) {
        if (childModule.size() < 1)
            return null;
        Iterator iter = childModule.keySet().iterator();
        Module curModule;
        while (iter.hasNext()) {
            curModule = (Module) iter.next();
            if (curModule.getMkbm().equals(mkbm))
                return curModule;
        }
        // not a direct child, search deeper levels
        iter = childModule.keySet().iterator();
        Module found;
        while (iter.hasNext()) {
            curModule = (Module) iter.next();
            found = curModule.getChildModule(mkbm);
            if (found != null)
                return found;
        }
        return null;
    }

    public boolean deleteChildModule(Module module) {
        if (existsChildModule(module)) {
            // Removes only a direct child, together with its whole subtree; deeper descendants are
            // not searched.
            return childModule.remove(module) != null;
        }
        return false;
    }

    public Module[] getChildModuleList() {
        // The array follows TreeMap order, i.e. compareTo order.
        return (Module[]) childModule.keySet()
                .toArray(new Module[childModule.size()]);
    }

    public boolean existsChildModule(Module module) {
        // TreeMap matches by compareTo, not equals: a key matches when mkbm is equal and the shunx
        // values are equal or either one is null.
        return this.childModule.containsKey(module);
    }

    /**
     * Unlike the Module overload, this searches every depth through recursion; it returns false at
     * once when there are no children.
     */
    public boolean existsChildModule(String mkbm) {
        boolean result = (this.childModule.size() > 0);
        if (!result) {
            return result;
        }
        result = false;
        Iterator iter = this.childModule.keySet().iterator();
        while (iter.hasNext()) {
            Module childModule = (Module) iter.next();
            if (childModule.mkbm.equals(mkbm)
                    || childModule.existsChildModule(mkbm)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String toString() {
        return mkmc;
    }

    public boolean equals(Object m) {
        return m instanceof Module ? ((Module) m).mkbm.equals(this.mkbm)
                : false;
    }

    /**
     * Example: shunx 1 vs 2 sorts by shunx even if the mkbm order is reversed. If either shunx is
     * null or both are equal, mkbm decides. A non-Module argument throws ClassCastException.
     */
    public int compareTo(Object compare) {
        Module cm = (Module) compare;
        if (this.shunx != null && cm.shunx != null && !this.shunx.equals(cm.shunx)) {
            return this.shunx.compareTo(cm.shunx);
        } else {
            return mkbm.compareTo(cm.mkbm);
        }
    }

    public String getMkmc() {
        return this.mkmc;
    }

    public void setMkmc(String mkmc) {
        this.mkmc = mkmc;
    }

    public String getMkbm() {
        return this.mkbm;
    }

    public void setMkbm(String mkbm) {
        this.mkbm = mkbm;
    }

    public boolean isMkzt() {
        return this.mkzt;
    }

    public void setMkzt(boolean mkzt) {
        this.mkzt = mkzt;
    }

    public int getModuleType() {
        return this.moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public String getParentModule() {
        return parentModule;
    }

    public void setParentModule(String parentModule) {
        this.parentModule = parentModule;
    }

    public String getBz() {
        return bz;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    public String getBlsx2() {
        return blsx2;
    }

    public void setBlsx2(String blsx2) {
        this.blsx2 = blsx2;
    }

    public String getBlsx1() {
        return blsx1;
    }

    public void setBlsx1(String blsx1) {
        this.blsx1 = blsx1;
    }

    /**
     * Shallow copy with its own child map; the child modules themselves are shared.
     */
    @Override
    public Object clone() {
        // super.clone copies every field value, so qx, syqx, shunx and availableRightIDs carry
        // over unchanged; only the child map is replaced.
        Module copy;
        try {
            copy = (Module) super.clone();
            copy.childModule = new TreeMap(this.childModule);
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return copy;
    }

    /**
     * Returns the live map, so direct puts skip the duplicate check in addChildModule.
     */
    public Map getChildModule() {
        return childModule;
    }

    public int getRight() {
        return qx;
    }

    public void setRight(int v) {
        // Example: syqx 0b0101 and v 0b0111 give qx 0b0101; bits the module does not support are
        // dropped.
        this.qx = v & syqx;
    }

    public void addRight(int v) {
        // Keeps the existing bits and ORs in only supported ones.
        this.qx |= (v & syqx);
    }

    public void removeRight(int v) {
        // Clears only bits inside syqx. Example: qx 0b0101, syqx 0b0101, v 0b0100 gives 0b0001.
        this.qx = this.qx & ~(v & syqx);
    }

    public boolean hasChildren() {
        return this.childModule.size() > 0;
    }
}
