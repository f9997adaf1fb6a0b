/*
 * Lets the user set the name stored under Myname in the "namestore" preferences. onCreate prefills
 * the field with the saved name. newname first checks for internet, then accepts only letters,
 * digits and underscores. On success it saves the name, replaces the token in "tokenstore" with
 * "No token", starts TwilioService with the FOREGROUND action and closes the screen.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Changename extends Activity {
    SharedPreferences name;
    SharedPreferences token;
    EditText enteredname;
    String THISFILE = "Changename";
    String namefilename = "namestore";
    String tokenfilename = "tokenstore";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);
        name = getApplicationContext().getSharedPreferences(namefilename,MODE_PRIVATE); // printing existing name
        String existingname = name.getString("Myname","No name");
        if (existingname != "No name") {
            Log.v(" changenaME","existing NAME");
            enteredname = (EditText)findViewById(R.id.Enter_new_id);
            enteredname.setText(existingname);
        }

    }
    /*  Saves the entered name and restarts the service    */
    public void newname(View continueview){

        ConnectedToInternet internet_connection = new ConnectedToInternet(Changename.this);
        // With no connection nothing is saved and the screen stays open.
        if(!internet_connection.getInternetStatus()) {
            Toast.makeText(Changename.this,"Not connected to internet",Toast.LENGTH_SHORT).show();

        }
        else {
            enteredname = (EditText) findViewById(R.id.Enter_new_id);
            String given_name = enteredname.getText().toString();
            // The whole string must match, so an empty entry or one with spaces or symbols is
            // rejected; \p{Alnum} covers ASCII letters and digits only, so "john_2" passes and
            // "john doe" fails.
            if (given_name.matches("[_\\p{Alnum}]+")) {     // _ included in regex to include the _ as names has them
                Log.v("changename", "name correct format" + given_name);
                name = getApplicationContext().getSharedPreferences(namefilename, MODE_PRIVATE); // saving the new name
                SharedPreferences.Editor nameeditor = name.edit();
                nameeditor.putString("Myname", given_name);
                // commit writes synchronously, so the new name is stored before the service is
                // started below.
                nameeditor.commit();

                token = getApplicationContext().getSharedPreferences(tokenfilename, MODE_PRIVATE);
                SharedPreferences.Editor tokeneditor = token.edit();
                // The token stored under tokenkey is overwritten, so the previous token is not
                // kept alongside the new name.
                tokeneditor.putString("tokenkey", "No token");
                tokeneditor.commit();

                Intent i = new Intent(getApplicationContext(), TwilioService.class);
                i.setClass(getApplicationContext(), TwilioService.class);
                i.setAction("com.example.android.apis.FOREGROUND");
                Log.v(" Changename","starting service from changenames");
                // The service is started only after both preference writes have been committed.
                startService(i);
                finish();
            } else {
                // On invalid input the rejected text is replaced with the saved name, as in
                // onCreate, before the message is shown.
                name = getApplicationContext().getSharedPreferences(namefilename,MODE_PRIVATE);
                String existingname = name.getString("Myname","No name");
                if (existingname != "No name") {
                    Log.v(THISFILE,"existing NAME");
                    enteredname = (EditText)findViewById(R.id.Enter_new_id);
                    enteredname.setText(existingname);
                }
                Toast.makeText(Changename.this, "Entered name not correct format.Only alphanumeric " +
                        "charcters and _ allowed", Toast.LENGTH_SHORT).show();

            }


        }


    }

}
