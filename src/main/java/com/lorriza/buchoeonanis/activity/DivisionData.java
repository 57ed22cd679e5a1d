/*
 * Holds one class's id, name, student count and students, and can be copied through clone.
 */
package com.lorriza.buchoeonanis.activity;

import java.util.ArrayList;

// One class (division) with its students.
public class DivisionData implements Cloneable {
    public int divisionID;
    public String divisionName;
    public int s_count;
    public ArrayList<StudentData> mDetail = new ArrayList<StudentData>();

    @Override
    public Object clone() {
        try {
            // Object.clone copies the fields shallowly, so the copy shares the same mDetail list
            // with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
