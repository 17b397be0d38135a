package com.welmeria.app.model;

import java.io.Serializable;

/**
 * Objeto que representa un item del grupo.
 */
public interface ObjetoFilter extends Serializable{

    /**
     * Devuelve el nombre del objeto
     */
    String nombre();

    /**
     * Devuelve el identificador del objeto.
     */
    String id();

    /**
     * Group and GroupMenu always return null for this.
     */
    String extra1();

    /**
     * Likewise always null in Group and GroupMenu.
     */
    String extra2();

}
