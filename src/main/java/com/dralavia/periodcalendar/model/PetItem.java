package com.dralavia.periodcalendar.model;

/**
 * One pet of the catalogue (core/PetHelper).
 */
public class PetItem {
    public int id;
    // Integer drawable id for a built-in pet, or String path of a downloaded image
    public Object image;
    // 0 initial, 1 locked (egg), 2 unlocked, 3 in use
    public int status;
}
