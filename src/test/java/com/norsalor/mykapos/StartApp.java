/*
 * Builds LoginActivity under Robolectric and runs pending work. It then prints the services'
 * address, the screen title and every visible view under the content root.
 */
package com.norsalor.mykapos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app here, outside the test run (README): the services' stand-in, then LoginActivity
 * under Robolectric, and prints what the screen shows.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        System.out.println("Services' stand-in at " + GlobalVar.URL);
        System.out.println("Screen: " + login.getTitle());
        print(login.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they print here; an empty field without a
        // hint prints "(null)".
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
