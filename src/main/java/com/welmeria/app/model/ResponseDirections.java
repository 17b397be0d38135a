package com.welmeria.app.model;

/**
 * Directions reply parsed by GetDirectionsTask. No listener reads any part of it yet, so it keeps
 * no fields.
 */
public class ResponseDirections {
}
