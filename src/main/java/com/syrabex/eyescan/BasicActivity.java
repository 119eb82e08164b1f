/*
 * Gives screen activities one shared layout. onCreate inflates activity_basic, finds the toolbar
 * and makes its arrow act as the back button. replaceFragment then swaps the single fragment in
 * fragment_container. Subclasses must call super.onCreate before touching the toolbar or calling
 * replaceFragment, because both depend on the layout inflated there.
 */
package com.syrabex.eyescan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

/**
 * An activity with a toolbar above one fragment container. Subclasses show their screens through
 * replaceFragment.
 */
public class BasicActivity extends Activity {

    /**
     * Set in onCreate, so it is null until super.onCreate has run; subclasses hide it or retitle
     * it after that.
     */
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * With addToBackStack, the back button brings the replaced screen back.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // The transaction runs after this returns, so the new fragment is not yet attached when
        // the method ends.
        transaction.commit();
    }
}
