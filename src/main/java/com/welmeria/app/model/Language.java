/*
 * One language choice in a filterable list. Through ObjetoFilter, nombre returns the display name,
 * id returns the stored id, and both extras are null.
 */
package com.welmeria.app.model;

/**
 * An entry of the language list in the settings.
 */
public class Language implements ObjetoFilter {

    private String id;

    private String name;

    public Language(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String nombre() {
        return name;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String extra1() {
        return null;
    }

    @Override
    public String extra2() {
        return null;
    }
}
