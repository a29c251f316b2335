package com.pellarel.eco_popper.framework.models;

import java.util.List;

/**
 * The signed-in user as the server gives it, with the fishing areas that user created.
 */
public class User {

    private String firstName;
    private String lastName;
    private String email;
    /**
     * Null until set. The list is stored as given, not copied.
     */
    private List<FishingArea> myFishingAreas;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored list itself, so a caller's changes also change the user's list.
     */
    public List<FishingArea> getMyFishingAreas() {
        return myFishingAreas;
    }

    public void setMyFishingAreas(List<FishingArea> myFishingAreas) {
        this.myFishingAreas = myFishingAreas;
    }
}
