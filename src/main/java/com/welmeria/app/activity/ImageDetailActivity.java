package com.welmeria.app.activity;

public class ImageDetailActivity extends AbstractActivity {
}
