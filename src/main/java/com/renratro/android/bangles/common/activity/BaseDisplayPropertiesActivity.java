/*
 * Lists every stored application preference as a two-column table row of key and value, built in
 * code when the activity is created. The subclass supplies the layout and the id of a TableLayout
 * inside it. Rows are appended in the iteration order of the HashMap, which is not sorted by key.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;

import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseDisplayPropertiesActivity extends Activity implements
        View.OnClickListener
{

    protected ApplicationPreferences mAppPreferences;
    protected RelativeLayout mRootView;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAppPreferences = new ApplicationPreferences(getApplicationContext());
        setContentView(getLayout());

        // This lookup has to follow setContentView, because before that findViewById has nothing
        // to search.
        TableLayout tl = (TableLayout)findViewById(getPropertiesTable());
        HashMap<String,?> pref = (HashMap)mAppPreferences.getAll();
        
        Iterator<String> valueiter = pref.keySet().iterator();

        // i gives each row and its two cells ids in the 100, 200 and 300 ranges. For example, the
        // fourth key (i = 3) gets ids 103, 203 and 303.
        int i=0;
        while (valueiter.hasNext()) {
            String key = valueiter.next();
            
            TableRow tr = new TableRow(this);
            tr.setId(100+i);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT , TableRow.LayoutParams.WRAP_CONTENT));
            TextView labelProp = new TextView(this);
            labelProp.setId(200+i);
            labelProp.setText(key);
            labelProp.setTextColor(Color.BLACK);
            tr.addView(labelProp,0);
            TextView valueProp = new TextView(this);
            valueProp.setId(300+i);
            valueProp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // String.valueOf renders any stored type, and a null value appears as the text "null".
            valueProp.setText(String.valueOf(pref.get(key)));
            valueProp.setTextColor(Color.BLACK);
            valueProp.setPadding(20, 20, 0, 0);
            tr.addView(valueProp,1);
           
            tl.addView(tr,  new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            i++;
        }
        
    }

    // ********* Abstract methods **********
    protected abstract int getLayout();
    protected abstract int getPropertiesTable();
}
