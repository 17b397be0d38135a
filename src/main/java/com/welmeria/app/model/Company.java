package com.welmeria.app.model;

/**
 * Clase empresa.
 */
public class Company {
}
