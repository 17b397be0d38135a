package com.welmeria.app.activity;

public class CreateGroupActivity extends AbstractActivity {
}
