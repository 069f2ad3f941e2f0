package com.beltator.ramayanvideostories.classes;

import java.io.Serializable;

/**
 * Element type of Pojo_chracerdata's list. It carries no fields of its own.
 */
public class Pojo_charaterchild implements Serializable {
}
