package com.welmeria.app.activity;

public class DetailPoiActivity extends AbstractActivity {
}
