/*
 * The JSON key "data" maps to grupos, and each element is parsed as a GroupMenu; the list stays
 * null when the key is absent.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Respuesta de pedido menu. Lista de grupos.
 */
public class ResponseMenu {

    @SerializedName("data")
    private ArrayList<GroupMenu> grupos;

    public ArrayList<GroupMenu> getGrupos() {
        return grupos;
    }

    public void setGrupos(ArrayList<GroupMenu> grupos) {
        this.grupos = grupos;
    }
}
