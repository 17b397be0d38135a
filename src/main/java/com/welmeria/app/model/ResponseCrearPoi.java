package com.welmeria.app.model;

/**
 * Reply to creating or editing a POI: the stored POI.
 */
public class ResponseCrearPoi extends Poi {
}
