/*
 * Declares an activity with no code of its own beyond what AbstractActivity provides.
 */
package com.welmeria.app.activity;

public class MapActivity extends AbstractActivity {
}
