/*
 * Serializable bean for one row of a country list, so it can be passed whole. Both constructors
 * leave type at -3, so a row reads as a country unless setType marks it otherwise. The empty
 * constructor leaves id at 0 and name and code null.
 */
package com.calbenor.android.entity.user;

/**
 * A country as the geo lists send it: id, name and dialling or ISO code. type tells the country picker's rows apart: -3 (the default) is a country, -2 an index letter.
 */
public class CountryModel implements java.io.Serializable {
    private int id;
    private String name;
    private String code;
    private int type = -3;

    public CountryModel() {
    }

    public CountryModel(int id, String name, String code) {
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
