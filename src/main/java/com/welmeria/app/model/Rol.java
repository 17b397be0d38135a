package com.welmeria.app.model;

import java.io.Serializable;

/**
 * An entry of a group's "roles". Nothing reads its content, so it keeps no fields.
 */
public class Rol implements Serializable {
}
