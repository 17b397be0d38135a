package com.welmeria.app.activity;

public class ForgotActivity extends AbstractActivity {
}
