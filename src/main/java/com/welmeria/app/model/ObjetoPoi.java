package com.welmeria.app.model;

import java.io.Serializable;

/**
 * Objeto que representa un poi
 */
public interface ObjetoPoi extends Serializable{

    /**
     * Coordenada x del poi
     */
    float xCoord();

    /**
     * Coordenada y del poi
     */
    float yCoord();

    /**
     * Devuelve el nombre del poi
     */
    String name();

    /**
     * Devuelve el tipo del poi.
     */
    int type();

    /**
     * Extra values beyond coordinates, name and type; the interface fixes no meaning for them.
     */
    String extra1();

    String extra2();

    String extra3();
}
