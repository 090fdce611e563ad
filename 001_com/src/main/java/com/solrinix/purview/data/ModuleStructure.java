/*
 * Serves as a code-less root whose direct children are the top-level modules. addModule looks up a
 * module's parent by code anywhere in the tree and attaches the module there, or puts it at the
 * top level when it has no parent. Parents must therefore be added before their children. If the
 * parent is not in the tree yet, addModule returns false and the module is not stored. Code-based
 * lookups recurse to any depth. existsModule(Module) and deleteModule reach only the top two
 * levels.
 */
package com.solrinix.purview.data;

import java.util.Iterator;

/**
 * Root of a module tree; its children are the top-level modules.
 */
public class ModuleStructure extends Module {

    static final long serialVersionUID = 8605126666000207111L;

    public ModuleStructure() {
        super();
    }

    public boolean addModule(Module module) {
        boolean result = false;
        // Example: adding a module whose parent is "A" before "A" itself exists leaves result
        // false.
        if (module.existsParentModule()) {
            Module parent = getModule(module.getParentModule());
            if (parent != null)
                result = parent.addChildModule(module);
        } else {
            if (!childModule.containsKey(module)) {
                childModule.put(module, module);
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks top-level keys, then only the direct children of each top-level module, so modules
     * three or more levels down are not found.
     */
    public boolean existsModule(Module m) {
        boolean result = this.childModule.containsKey(m);
        if (result)
            return result;
        Iterator iter = this.childModule.keySet().iterator();
        while (iter.hasNext()) {
            Module me = (Module) iter.next();
            if (me.existsChildModule(m)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean existsModule(String mkbm) {
        boolean result = (this.childModule.size() > 0);
        if (!result) {
            return result;
        }
        result = false;
        Iterator iter = this.childModule.keySet().iterator();
        while (iter.hasNext()) {
            Module childModule = (Module) iter.next();
            if (childModule.getMkbm().equals(mkbm)
                    || childModule.existsChildModule(mkbm)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Module[] getRootModuleList() {
        return super.getChildModuleList();
    }

    /**
     * A null code returns the root itself.
     */
    public Module getModule(String mkbm) {
        return mkbm != null ? super.getChildModule(mkbm) : this;
    }

    /**
     * Removes a top-level module, or a child of one; deeper modules are not reached. A removed
     * module takes its subtree with it.
     */
    public boolean deleteModule(Module module) {
        if (childModule.containsKey(module)) {
            childModule.remove(module);
            return true;
        } else {
            Iterator iter = childModule.keySet().iterator();
            Module sub;
            while (iter.hasNext()) {
                sub = (Module) iter.next();
                if (sub.deleteChildModule(module)) {
                    return true;
                }
            }
        }
        return false;
    }
}
