package com.welmeria.app.activity;

public class ProfileActivity extends AbstractActivity {
}
