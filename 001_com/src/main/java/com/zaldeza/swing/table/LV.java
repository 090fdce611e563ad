/*
 * Vector filled by copying the slice srcPos..end (end exclusive) of an array, with capacity
 * exactly the slice length and a growth step of 1. get and set read elementData directly, with no
 * synchronization and no check against size.
 */
package com.zaldeza.swing.table;

import java.util.Vector;

/**
 * 
 *  一个高效的一维Vector
 * 
 */
public class LV extends Vector {

    public LV(Object elements[]) {
        this(elements, 0, elements.length);
    }

    public LV(Object elements[], int srcPos, int end) {
        super(end - srcPos, 1);
        System.arraycopy(elements, srcPos, elementData, 0, end - srcPos);
        elementCount = end - srcPos;
    }

    @Override
    public Object get(int index) {
        return elementData[index];
    }

    @Override
    public Object set(int index, Object content) {
        Object old = elementData[index];
        elementData[index] = content;
        return old;
    }
}
