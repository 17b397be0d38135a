/*
 * Empty class with no fields or methods; its instances carry no data.
 */
package com.welmeria.app.model;

public class Position {
}
