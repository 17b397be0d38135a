package com.welmeria.app.activity;

public class BlockedUsersActivity extends AbstractActivity {
}
