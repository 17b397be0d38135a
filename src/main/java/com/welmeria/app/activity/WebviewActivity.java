package com.welmeria.app.activity;

public class WebviewActivity extends AbstractActivity {
}
