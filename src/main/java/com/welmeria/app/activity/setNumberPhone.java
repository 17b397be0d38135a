package com.welmeria.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welmeria.app.R;

/**
 * Lets the user view and change a phone number kept under "phoneNumber" in the private "data"
 * shared preferences. onCreate fills the field with the stored value, or with an empty string when
 * none is stored; SaveNumber writes the field back, confirms with a toast and closes the screen.
 */
public class setNumberPhone extends AppCompatActivity {

    private EditText txtPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_number_phone);

        txtPhoneNumber = findViewById(R.id.txt_phone_number);

        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        txtPhoneNumber.setText(preferences.getString("phoneNumber", ""));
    }

    /**
     * Takes a View so it can act as a click handler; commit writes the value synchronously before
     * finish, and empty text is stored as an empty string.
     */
    public void SaveNumber(View view) {
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phoneNumber", txtPhoneNumber.getText().toString());
        editor.commit();
        Toast.makeText(this, "Numero configurado correctamente", Toast.LENGTH_LONG).show();
        finish();
    }
}
