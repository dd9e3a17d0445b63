/*
 * Serializable bean for one province, shaped like CityModel; getPickerViewText returns the name
 * for the picker row. The empty constructor leaves id at 0 and name and code null until the
 * setters run.
 */
package com.calbenor.android.entity.user;

import com.calbenor.android.ui.widgets.pickerview.model.IPickerViewData;

/**
 * A province or state of a country, as the province-city list sends it.
 */
public class ProvinceModel implements IPickerViewData, java.io.Serializable {
    private int id;
    private String name;
    private String code;

    public ProvinceModel() {
    }

    public ProvinceModel(int id, String name, String code) {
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
        return name;
    }
}
