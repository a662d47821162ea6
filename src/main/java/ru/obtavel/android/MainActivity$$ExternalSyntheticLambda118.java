package ru.obtavel.android;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds a strong reference to the activity and the views until this Runnable is released.
 */
public final class MainActivity$$ExternalSyntheticLambda118 implements Runnable {
    public final MainActivity f$0;
    public final LinearLayout f$1;
    public final TextView f$2;
    public final Button f$3;
    public final Dialog[] f$4;

    public MainActivity$$ExternalSyntheticLambda118(MainActivity mainActivity, LinearLayout linearLayout, TextView textView, Button button, Dialog[] dialogArr) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = textView;
        this.f$3 = button;
        this.f$4 = dialogArr;
    }

    @Override
    public final void run() {
        // Passes the stored values to the MainActivity method in constructor order.
        this.f$0._lambda$renderNotificationsList$203$ru_obtavel_android_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
