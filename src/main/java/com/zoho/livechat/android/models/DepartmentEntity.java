package com.zoho.livechat.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * A department as the server lists it and {@link com.zoho.livechat.android.utils.DepartmentsUtil} stores it:
 * id, name, and whether an operator of the department is online.
 */
public class DepartmentEntity {

    /**
     * Gson sets these final fields by reflection.
     */
    @SerializedName("id")
    private final String id;

    @SerializedName("name")
    private final String name;

    /**
     * With no no-arg constructor, a key missing from the JSON leaves its field null, or false
     * here.
     */
    @SerializedName("available")
    private final boolean available;

    public DepartmentEntity(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether an operator of this department is online to take a chat. */
    public boolean isAvailable() {
        return available;
    }
}
