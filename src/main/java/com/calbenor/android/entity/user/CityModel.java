/*
 * Serializable bean for one city, so it can be passed whole. The picker shows its name through
 * getPickerViewText. The empty constructor leaves id at 0 and name and code null until the setters
 * run.
 */
package com.calbenor.android.entity.user;

import com.calbenor.android.ui.widgets.pickerview.model.IPickerViewData;

/**
 * A city, as the province-city list sends it; its id is what the profile saves as the hometown.
 */
public class CityModel implements IPickerViewData, java.io.Serializable {
    private int id;
    private String name;
    private String code;

    public CityModel() {
    }

    public CityModel(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getPickerViewText() {
        // The name is the only text the picker shows, so two cities with the same name look alike
        // in it.
        return name;
    }
}
