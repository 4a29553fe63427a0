/*
 * Gives each screen the same start-up order. onCreate calls the subclass's setContentView() hook
 * and only then looks up R.id.toolbar to make it the action bar. onPostCreate, which runs after
 * the subclass's onCreate, reads that toolbar's colours and reports them. The Up button asks
 * ParentNavigation for a parent class on every press, while whether the Up arrow shows is decided
 * separately by isParentReachable().
 */
package com.mivorio.dev675887.app760143;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, makes the
 * layout's Toolbar the action bar, reports the toolbar's colours and sends Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private final ParentNavigation navigation = new ParentNavigation();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of possible parent screens, relative to the package name. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Gets the toolbar's background colour (-1 when it has none) and its text colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById finds nothing until the layout
        // is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Whether the Up arrow shows depends only on the subclass's answer;
                    // onOptionsItemSelected looks the parent up again.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** The swatch is reported once the subclass's onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background gives a colour; a gradient, an image or no background
            // reports -1.
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the title goes to the window instead, so the call works when
            // the toolbar is off.
            setTitle(resId);
        }
    }

    /** Called by subclasses once they have inflated their menu into the given one. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent class is found; otherwise it goes to the
        // platform's default handling.
        if (item.getItemId() == android.R.id.home && navigation.isReachable(this, null)) {
            Intent intent = new Intent(this, navigation.parentClass);
            // CLEAR_TOP closes the screens above the parent when the parent is already in the
            // task, so Up does not pile a second copy onto the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing this screen keeps Back from returning to it after going Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the parent screen an activity can go up to. */
    public static class ParentNavigation {
        /** The parent found by the last isReachable call, or null. */
        Class<?> parentClass;

        /**
         * Whether the activity lists a parent, other than itself, that exists as an Activity
         * class. The style tag does not change the answer.
         */
        boolean isReachable(Activity activity, String tag) {
            // Cleared first so that a failed lookup never leaves the parent from an earlier call.
            parentClass = null;
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            // Names are joined to the app's package name. With the app's package as prefix, the
            // name "Home" becomes prefix + "Home".
            String prefix = activity.getPackageName() + ".";
            String self = activity.getClass().getName();
            for (String name : names) {
                String className = prefix + name;
                // An empty name or this screen's own class is skipped, so a screen never goes up
                // to itself.
                if (name.length() == 0 || className.equals(self)) {
                    continue;
                }
                try {
                    // Passing false loads the class without running its static initialisers, only
                    // to test its type.
                    Class<?> found = Class.forName(className, false, activity.getClassLoader());
                    // The first listed name that is an Activity wins, so the array's order sets
                    // priority.
                    if (Activity.class.isAssignableFrom(found)) {
                        parentClass = found;
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class in this app: try the next name.
                }
            }
            return false;
        }
    }
}
