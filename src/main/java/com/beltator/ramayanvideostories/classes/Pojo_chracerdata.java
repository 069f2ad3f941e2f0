/*
 * Serializable pairing of a name with a list of Pojo_charaterchild entries, set through the
 * constructor or the setters.
 */
package com.beltator.ramayanvideostories.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Pojo_chracerdata implements Serializable {

    String Name;
    ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child;

    /**
     * The list is kept by reference, not copied, so the caller and this object share it.
     * getArrayListPojo_Character_Child returns that same list.
     */
    public Pojo_chracerdata(String Name, ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child) {
        this.Name = Name;
        this.arrayListPojo_Character_Child = arrayListPojo_Character_Child;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ArrayList<Pojo_charaterchild> getArrayListPojo_Character_Child() {
        return arrayListPojo_Character_Child;
    }

    public void setArrayListPojo_Character_Child(ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child) {
        this.arrayListPojo_Character_Child = arrayListPojo_Character_Child;
    }
}
