package com.pellarel.eco_popper.framework.models;

import com.pellarel.eco_popper.framework.managers.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fish from the server's catalogue, of salt or of sweet water. Equal by server id, so the
 * same fish from two downloads is one entry of a set.
 */
public class FishType {

    private String idStr;
    private String name;
    private String description;
    private String imageUrl;
    private int priority;
    private String createdAt;
    private String updatedAt;
    private boolean isSaltWater;

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isSaltWater() {
        return isSaltWater;
    }

    public void setIsSaltWater(boolean isSaltWater) {
        this.isSaltWater = isSaltWater;
    }

    /**
     * Turns a CSV of ids, as FishTypesAdapter writes it ("3,7,"), back into the fish of the salt
     * or the sweet water list, in the CSV's order. Ids that are not in that list are skipped.
     */
    public static List<FishType> getFishTypesFromCsv(boolean isSaltWater, String csv) {
        // A null CSV gives an empty list, never null.
        List<FishType> result = new ArrayList<>();
        if (csv == null) {
            return result;
        }
        List<FishType> all = isSaltWater ? UserManager.getInstance().getSaltWaterFish()
                : UserManager.getInstance().getSweetWaterFish();
        // split drops the trailing empty piece, so "3,7," gives "3" and "7".
        for (String id : csv.split(",")) {
            for (FishType fishType : all) {
                // Ids are trimmed, so "3, 7" matches too. An id that appears twice adds its fish
                // twice.
                if (id.trim().equals(fishType.getIdStr())) {
                    result.add(fishType);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: only the server id counts, and a null id hashes to 0.
        return idStr == null ? 0 : idStr.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;
        // A fish without a server id equals no other object.
        if (idStr == null || ((FishType) obj).getIdStr() == null)
            return false;
        return idStr.equals(((FishType) obj).getIdStr());
    }
}
