/*
 * Shows the main layout and prints the HeartRate field to standard output on creation, or an
 * empty-value message when it is null or blank; back keeps the default behaviour.
 */
package com.ralnevel.finder.antitheftalarmpro;

import android.app.Activity;
import android.os.Bundle;

public class TouchAlarm extends Activity 
{

	String HeartRate ;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        if(HeartRate != null && !HeartRate.isEmpty())
        System.out.println("My Heart Rate is "+ HeartRate);
        else
            System.out.println("My Heart Rate is Empty");
    }

    @Override
    public void onBackPressed() 
    {    	
        super.onBackPressed();      
    }
    

}
