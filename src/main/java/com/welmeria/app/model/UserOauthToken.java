package com.welmeria.app.model;

import java.io.Serializable;

/**
 * The "oauth" object of a user. Nothing reads its content, so it keeps no fields.
 */
public class UserOauthToken implements Serializable {
}
