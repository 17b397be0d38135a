package com.welmeria.app.activity;

public class Register2Activity extends AbstractActivity {
}
