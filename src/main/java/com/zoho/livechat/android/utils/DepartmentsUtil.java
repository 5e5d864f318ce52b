package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.DepartmentEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The app's departments as the server last listed them (with whether an operator of each is online), stored in
 * the module's preferences under "departments" (a JSON array of {@link DepartmentEntity}) by
 * {@link #setDepartments}.
 */
public class DepartmentsUtil {

    private static final String DEPARTMENTS = "departments";
    private static final Gson gson = new Gson();

    /** Stores the departments the server listed, replacing the ones stored before. */
    public static void setDepartments(List<DepartmentEntity> departments) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        if (preferences != null) {
            // A null list is stored as "[]". A later read then gives an empty list through the
            // parser, the same as when nothing was stored.
            preferences.edit().putString(DEPARTMENTS, gson.toJson(departments == null ? Collections.emptyList() : departments)).apply();
        }
    }

    /** The stored departments, in the server's order; empty when none are stored. */
    public static List<DepartmentEntity> getDepartments() {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        // Without preferences, or with no stored value, the result is the empty list, not null.
        String json = preferences == null ? null : preferences.getString(DEPARTMENTS, null);
        if (json == null) {
            return Collections.emptyList();
        }
        try {
            // The TypeToken keeps the element type, so Gson builds DepartmentEntity objects rather
            // than maps.
            List<DepartmentEntity> departments = gson.fromJson(json, new TypeToken<List<DepartmentEntity>>() { }.getType());
            // Gson returns null for an empty or "null" text; callers always get a list.
            return departments == null ? Collections.<DepartmentEntity>emptyList() : departments;
        } catch (JsonParseException e) {
            LiveChatUtil.log(e);
            return Collections.emptyList();
        }
    }

    /** The stored department with the id {@code deptId}; null when there is none. */
    public static DepartmentEntity getDepartmentEntity(String deptId) {
        if (deptId == null) {
            return null;
        }
        for (DepartmentEntity department : getDepartments()) {
            // The first match in stored order wins when ids repeat.
            if (deptId.equals(department.getId())) {
                return department;
            }
        }
        return null;
    }

    /**
     * The departments the visitor may choose for a chat, in the server's order, limited to {@code departmentIds}
     * when it is not null. A new chat may go to any department (one with nobody online leads to the offline,
     * missed-chat path); a chat that continues ({@code reopen}: a reply to a trigger or a reopened chat) needs
     * an operator now, so only departments with an operator online are valid for it.
     */
    public static List<Department> getValidDepartments(boolean reopen, Collection<String> departmentIds) {
        List<Department> valid = new ArrayList<>();
        for (DepartmentEntity department : getDepartments()) {
            // Entries without an id or a name can be neither matched nor shown, so they are
            // skipped.
            if (department.getId() == null || department.getName() == null) {
                continue;
            }
            // A null departmentIds means no limit. An empty collection allows none, giving an
            // empty result.
            if (departmentIds != null && !departmentIds.contains(department.getId())) {
                continue;
            }
            if (reopen && !department.isAvailable()) {
                continue;
            }
            // Availability is kept, so departments with nobody online stay marked as such for a
            // new chat.
            valid.add(new Department(department.getId(), department.getName(), department.isAvailable()));
        }
        return valid;
    }
}
