package com.welmeria.app.activity;

public class LoginActivity extends AbstractActivity {
}
