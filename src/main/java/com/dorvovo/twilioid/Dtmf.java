/*
 * Shows the dialpad layout of twelve keys as a Fragment and passes each key press to the hosting
 * activity. onAttach requires the host to implement Onbuttonclicked and stores it as the callback.
 * onCreateView looks up the buttons, and onActivityCreated then calls init to give all of them one
 * shared listener, which the lifecycle order allows only after the views exist.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class Dtmf extends Fragment{


    /**
     * Called with a one-character string taken from the pressed key's label.
     */
    public interface Onbuttonclicked{
        public void onbuttonSelected(String string);
    }
    public static Dtmf newInstance(){
        return new Dtmf();
    }

    private Button Button0;
    private Button Button1;
    private Button Button2;
    private Button Button3;
    private Button Button4;
    private Button Button5;
    private Button Button6;
    private Button Button7;
    private Button Button8;
    private Button Button9;
    private Button Buttonstar;
    private Button Buttonpound;
    Onbuttonclicked mCallback;
    public Context context;
    String THISFILE = "Dtmf";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(THISFILE,"oncreate view");
        View result = inflater.inflate(R.layout.dialpad, container, false);
        Log.d("get_string","frameView");
        Button0 = (Button) result.findViewById(R.id.Button00);

        Button1 = (Button) result.findViewById(R.id.Button01);

        Button2 = (Button) result.findViewById(R.id.Button02);

        Button3 = (Button) result.findViewById(R.id.Button03);

        Button4 = (Button) result.findViewById(R.id.Button04);

        Button5 = (Button) result.findViewById(R.id.Button05);

        Button6 = (Button) result.findViewById(R.id.Button06);

        Button7 = (Button) result.findViewById(R.id.Button07);

        Button8 = (Button) result.findViewById(R.id.Button08);

        Button9 = (Button) result.findViewById(R.id.Button09);

        Buttonstar = (Button) result.findViewById(R.id.ButtonStar);

        Buttonpound = (Button) result.findViewById(R.id.ButtonPound);

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentActivity hostActivity = getActivity();
        context = hostActivity;
        try{
            mCallback=(Onbuttonclicked)hostActivity;
        }
        catch (ClassCastException e){
            // Fails attachment at once when the host lacks the callback, with a message naming the
            // activity.
            throw new ClassCastException(activity.toString()+" must implement Onbuttonclicked");

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * Must run after onCreateView; before then the button fields are null.
     */
    public void init(){
        Log.v(THISFILE,"init");
        View.OnClickListener buttonListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Button b = (Button)v;
                // Only the label's first character is sent, so a key labelled "2ABC" sends "2"; an
                // empty label would make charAt throw.
                String string = (String) b.getText();
                char value = string.charAt(0);
                Log.d("get_string","value as "+value);

                mCallback.onbuttonSelected(String.valueOf(value));
            }

        };

        Button0.setOnClickListener(buttonListener);

        Button1.setOnClickListener(buttonListener);

        Button2.setOnClickListener(buttonListener);

        Button3.setOnClickListener(buttonListener);

        Button4.setOnClickListener(buttonListener);

        Button5.setOnClickListener(buttonListener);

        Button6.setOnClickListener(buttonListener);

        Button7.setOnClickListener(buttonListener);

        Button8.setOnClickListener(buttonListener);

        Button9.setOnClickListener(buttonListener);

        Buttonstar.setOnClickListener(buttonListener);

        Buttonpound.setOnClickListener(buttonListener);

    }
}
