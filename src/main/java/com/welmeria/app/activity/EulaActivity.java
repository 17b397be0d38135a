package com.welmeria.app.activity;

public class EulaActivity extends AbstractActivity {
}
