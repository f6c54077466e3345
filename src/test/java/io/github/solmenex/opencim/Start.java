/*
 * Not a check but a runner: it launches SetupActivity as the launcher does and prints the heading,
 * the body and the labels of visible buttons, walking the card's view tree depth first.
 */
package io.github.solmenex.opencim;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: `mvn test -Dtest=Start` launches the app as the launcher does and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        System.out.println("== " + a.heading.getText() + "\n" + a.body.getText());
        print(a.card);
    }

    static void print(View v) {
        // A hidden view hides its children too, so the walk stops at it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) System.out.println("[" + ((Button) v).getText() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
